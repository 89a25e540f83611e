// Stand-in for Firebase's RemoteMessage (com.google.firebase:firebase-messaging; the real one needs
// an initialised FirebaseApp and Play services): a push message. The app reads none of its fields,
// so it carries none.
package com.google.firebase.messaging;

public class RemoteMessage {
}
