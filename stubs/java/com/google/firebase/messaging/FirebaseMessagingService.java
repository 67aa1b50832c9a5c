// Stand-in for Firebase's FirebaseMessagingService
// (com.google.firebase.messaging.FirebaseMessagingService), which needs Google Play services. A
// plain Service: nothing delivers messages to it on its own; onNewToken and onMessageReceived are
// for subclasses and do nothing here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
