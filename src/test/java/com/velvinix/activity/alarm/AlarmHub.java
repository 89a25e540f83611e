/*
 * Helpers shared by the alarm job tests. startHosts belongs in @BeforeClass, and open registers a
 * device with the HTTP host and walks the user to its screen. pair and alarmInfo talk to the hub
 * directly, while answered, checked and row read what the screens show. answered looks only at the
 * latest dialog, so callers poll it through waitFor after an action that opens a new wait dialog.
 */
package com.velvinix.activity.alarm;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.velvinix.AppRun;
import com.velvinix.wifi.R;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.host.Device;
import stubs.host.HubState;

/**
 * What the alarm job tests share: the hosts with the user remembered (in @BeforeClass, before the
 * Application starts), the user's way to a device screen, and reading what the screens show.
 */
final class AlarmHub {
    /**
     * Both the remembered login and every device added through open belong to this account.
     */
    static final String USER = "user@example.com";

    private AlarmHub() {
    }

    /** Starts the host stand-ins with the user remembered. */
    static void startHosts() throws IOException {
        AppRun.startHosts();
        AppRun.rememberUser(USER, "pass1234");
    }

    /** The user's only device is online; the user signs in, waits for it in the list and taps it. */
    static <T extends Activity> T open(String mac, int type, Class<T> screen) {
        AppRun.http.addDevice(USER, mac, type, "Device " + type);
        // The HTTP host lists the device by the name "Device " followed by its type, for example
        // "Device 4".
        return AppRun.openDevice(mac, screen);
    }

    /** The hub's alarm type and arm state, as 0x0A03 reports them. */
    static byte[] alarmInfo(Device device) {
        // The reply's first byte is dropped and the next two are kept: index 0 holds the alarm
        // type bits, index 1 the arm state, 1 when armed and 0 when disarmed.
        return Arrays.copyOfRange(device.hub.handle(0x0A03, null), 1, 3);
    }

    /** A sensor of that type, paired and enabled before; its RF id. */
    static byte[] pair(HubState hub, int type, String name) {
        byte[] id = hub.pair(type, name);
        // The payload is the four id bytes followed by 1.
        hub.handle(0x0601, new byte[] {id[0], id[1], id[2], id[3], 1});
        return id;
    }

    /** The wait dialog of the last request is gone: the app has its answer. */
    static boolean answered() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // False while no dialog has shown yet or the latest one is still showing, so waitFor keeps
        // polling until the request completes.
        return dialog != null && !dialog.isShowing();
    }

    static boolean checked(Activity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    /** The texts that row i shows, as its adapter draws it, without the time. */
    static List<String> row(ListView list, int i) {
        List<String> texts = new ArrayList<>();
        collect(list.getAdapter().getView(i, null, list), texts);
        return texts;
    }

    /**
     * Walks the row depth-first, so texts come in layout order; an invisible view and all its
     * children, the time view and empty texts are skipped, leaving short lists such as ["Hall",
     * text].
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && view.getId() != R.id.time && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
