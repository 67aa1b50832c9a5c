// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid.FirebaseInstanceId), which
// needs Google Play services. The id and token are made on the device once (random UUIDs) and
// kept in the app's SharedPreferences; FirebaseApp.initializeApp must have run.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFERENCES = "com.google.firebase.iid.stand_in";
    private static final String KEY_ID = "id";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /**
     * A new object is built on each call, over the context of the last initializeApp.
     */
    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
    }

    /**
     * The Task is already complete, and the token is a random string made on the device, so no
     * messaging server has issued it.
     */
    public Task<InstanceIdResult> getInstanceId() {
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String id = preferences.getString(KEY_ID, null);
            String token = preferences.getString(KEY_TOKEN, null);
            if (id == null || token == null) {
                id = UUID.randomUUID().toString();
                token = id + ":" + UUID.randomUUID().toString().replace("-", "");
                preferences.edit().putString(KEY_ID, id).putString(KEY_TOKEN, token).apply();
            }
            return Tasks.forResult(new Result(id, token));
        }
    }

    private static final class Result implements InstanceIdResult {

        private final String id;
        private final String token;

        Result(String id, String token) {
            this.id = id;
            this.token = token;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getToken() {
            return token;
        }
    }
}
