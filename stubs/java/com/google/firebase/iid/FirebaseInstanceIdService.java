// Stand-in for Firebase's FirebaseInstanceIdService (com.google.firebase:firebase-iid; the real one
// needs an initialised FirebaseApp and Play services): a Service that would hear of a new token. The
// stand-in's token never changes, so onTokenRefresh is not called.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
