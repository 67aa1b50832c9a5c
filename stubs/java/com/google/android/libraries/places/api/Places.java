// Stand-in for the Places SDK's entry point (com.google.android.libraries.places.api.Places), which
// needs Google Play services and the Places backend. The key is kept but never sent anywhere.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {

    private static Context appContext;
    private static String apiKey;

    private Places() {
    }

    public static synchronized void initialize(Context context, String apiKey) {
        Context app = context.getApplicationContext();
        Places.appContext = app != null ? app : context;
        Places.apiKey = apiKey;
    }

    public static synchronized boolean isInitialized() {
        return appContext != null;
    }

    public static synchronized PlacesClient createClient(Context context) {
        if (appContext == null) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new PlacesClient(context);
    }
}
