/*
 * Sets up process-wide state at application start: keeps the application context in a static
 * field, then initializes Firebase and, once per process, the Places SDK.
 */
package com.cylenex.moveit.app;

import android.app.Application;
import android.content.Context;

import com.cylenex.moveit.R;
import com.google.android.libraries.places.api.Places;
import com.google.firebase.FirebaseApp;

public class MoveIt extends Application {

    private static Context appContext;

    /**
     * Null until onCreate has stored it.
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        FirebaseApp.initializeApp(this);
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), getString(R.string.places_api_key));
        }
    }
}
