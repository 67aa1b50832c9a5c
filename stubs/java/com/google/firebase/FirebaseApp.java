// Stand-in for Firebase's FirebaseApp (com.google.firebase.FirebaseApp), which needs Google Play
// services. It only holds the application context that FirebaseInstanceId uses; the app's
// Application.onCreate calls initializeApp(this).
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Each call replaces the app, so a new Application (as in each test) brings its own context. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext();
        instance = new FirebaseApp(app != null ? app : context);
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException(
                    "FirebaseApp is not initialized; call FirebaseApp.initializeApp(Context) first.");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
