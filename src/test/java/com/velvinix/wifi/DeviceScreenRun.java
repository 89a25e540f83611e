package com.velvinix.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.contrarywind.view.WheelView;
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.velvinix.AppRun;
import com.velvinix.activity.DevListMainFragmentActivity;
import com.velvinix.devicelist.GatewayListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * What the device job tests do as the user: open a device from the list, follow screens, pick a
 * time, tap a dialog button.
 */
class DeviceScreenRun {

    /** Signs in and waits until each device is online in the list. */
    static DevListMainFragmentActivity signIn(String... macs) {
        DevListMainFragmentActivity main = AppRun.launchSignedIn();
        for (String mac : macs) {
            assertTrue(AppRun.waitFor(() -> {
                Gateway gw = GatewayCache.getInstance().getGatewayForMac(mac);
                return gw != null && gw.isCheckOnline();
            }));
        }
        return main;
    }

    /** Taps the device's row in the list. */
    static <T extends Activity> T tapDevice(DevListMainFragmentActivity main, String mac, Class<T> screen) {
        ListView list = main.findViewById(R.id.list);
        GatewayListAdapter rows = (GatewayListAdapter) list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.isGroupHeader(i) && rows.getGateways().get(rows.getGroupPosition(i)).getMac().equalsIgnoreCase(mac)) {
                list.performItemClick(null, i, 0);
                return AppRun.next(main, screen);
            }
        }
        throw new AssertionError("no row for " + mac);
    }

    static <T extends Activity> T openDevice(String mac, Class<T> screen) {
        return tapDevice(signIn(mac), mac, screen);
    }

    /** Waits for the screen that the given one starts and runs it to resumed. */
    static <T extends Activity> ActivityController<T> started(Activity from, Class<T> screen) {
        Intent[] intent = new Intent[1];
        assertTrue(AppRun.waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null));
        assertEquals(screen.getName(), intent[0].getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent[0]).setup();
    }

    /** Sets the hour and minute wheels of the time picker that is showing and submits it. */
    static void pickTime(int hour, int minute) {
        submitPicker(3, hour, 4, minute);
    }

    /** Chooses the option at that index in the options picker that is showing and submits it. */
    static void pickOption(int index) {
        submitPicker(0, index);
    }

    /** The picker dialog: a bar (cancel, title, submit) above a row of wheels; pairs of wheel, item. */
    private static void submitPicker(int... wheelItems) {
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ViewGroup picker = (ViewGroup) content.getChildAt(0);
        ViewGroup wheels = (ViewGroup) picker.getChildAt(1);
        for (int i = 0; i < wheelItems.length; i += 2) {
            ((WheelView) wheels.getChildAt(wheelItems[i])).setCurrentItem(wheelItems[i + 1]);
        }
        ((ViewGroup) picker.getChildAt(0)).getChildAt(2).performClick();
    }

    /** Opens WIFIInfoActivity's name dialog, enters the name and confirms; returns the name the dialog showed. */
    static String rename(WIFIInfoActivity info, String name) {
        info.findViewById(R.id.wifi_edit).performClick();
        EditText edit = ShadowDialog.getLatestDialog().findViewById(R.id.devname_edit);
        String shown = edit.getText().toString();
        edit.setText(name);
        tapDialogButton(info.getString(R.string.确定));
        return shown;
    }

    /** Taps the button with that text in the dialog that is showing. */
    static void tapDialogButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }
}
