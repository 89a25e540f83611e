// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid; the real one needs an
// initialised FirebaseApp and Play services): the instance id and push token are made here, once per
// process, and kept, so they are never empty.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String id = UUID.randomUUID().toString();
    /**
     * Never null here; Firebase's getToken returns null until a token has been fetched.
     */
    private final String token = id + ":" + UUID.randomUUID();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }
}
