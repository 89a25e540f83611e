/*
 * Helpers the wifi device tests share on top of AppRun. They work the info screen's rename dialog
 * through the latest dialog Robolectric has shown, and they read a view's text or the resource its
 * image was created from.
 */
package com.velvinix.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvinix.AppRun;

import org.robolectric.shadows.ShadowDialog;

/**
 * What the device job tests do on the device screens beyond AppRun's steps: rename a device, read
 * what a screen shows.
 */
class DeviceScreenRun {

    /** Opens WIFIInfoActivity's name dialog, enters the name and confirms; returns the name the dialog showed. */
    static String rename(WIFIInfoActivity info, String name) {
        info.findViewById(R.id.wifi_edit).performClick();
        // The click above has to be what opened the latest dialog, so no other dialog may open
        // between the click and this lookup.
        EditText edit = ShadowDialog.getLatestDialog().findViewById(R.id.devname_edit);
        // The text is read before it is replaced, so the caller can check the name the dialog was
        // prefilled with.
        String shown = edit.getText().toString();
        edit.setText(name);
        AppRun.tapDialogButton(info.getString(R.string.确定));
        return shown;
    }

    /** The text of the screen's text view (or field) with that id. */
    static String text(Activity screen, int id) {
        // EditText extends TextView, so fields work too; any other view type fails the cast.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The drawable resource the screen's image view with that id shows. */
    static int imageOf(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
