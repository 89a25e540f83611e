/*
 * Subclasses the Firebase instance-ID service without overriding anything, so all behaviour is
 * inherited.
 */
package com.velvinix.fcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

}
