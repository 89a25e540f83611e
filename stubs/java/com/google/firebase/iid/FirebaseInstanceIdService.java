// Stand-in for Firebase's FirebaseInstanceIdService (com.google.firebase:firebase-iid; the real one
// needs an initialised FirebaseApp and Play services): the Service the app's token service extends.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
