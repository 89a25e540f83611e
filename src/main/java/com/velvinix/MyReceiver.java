/*
 * Broadcast receiver whose onReceive does nothing with the intents it is given.
 */
package com.velvinix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
