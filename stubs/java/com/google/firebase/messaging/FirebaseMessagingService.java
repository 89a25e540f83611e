// Stand-in for Firebase's FirebaseMessagingService (com.google.firebase:firebase-messaging; the real
// one needs an initialised FirebaseApp and Play services): a push arrives as an intent that starts
// this service and is handed to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start gives an empty message; Firebase builds it from the intent's extras.
        onMessageReceived(new RemoteMessage());
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
