package com.velvinix.activity.alarm;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.velvinix.AppRun;
import com.velvinix.activity.DevListMainFragmentActivity;
import com.velvinix.activity.DevWiFiListFragment;
import com.velvinix.wifi.R;

import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.host.Device;
import stubs.host.HubState;

/**
 * What the alarm job tests share: the user's way to a device screen, and reading what the screens
 * show. The user is remembered in @BeforeClass, before the Application starts.
 */
final class AlarmHub {
    static final String USER = "user@example.com";

    private AlarmHub() {
    }

    /** The user's only device is online; the user signs in, waits for it in the list and taps it. */
    static <T extends Activity> T open(String mac, int type, Class<T> screen) {
        AppRun.http.addDevice(USER, mac, type, "Device " + type);
        DevListMainFragmentActivity main = AppRun.launchSignedIn();
        assertTrue(AppRun.waitFor(() -> DevWiFiListFragment.adapter != null
                && DevWiFiListFragment.adapter.getGateways().size() == 1
                && DevWiFiListFragment.adapter.getGateways().get(0).isCheckOnline()));
        ((ListView) main.findViewById(R.id.list)).performItemClick(null, 0, 0);
        return AppRun.next(main, screen);
    }

    /** The hub's alarm type and arm state, as 0x0A03 reports them. */
    static byte[] alarmInfo(Device device) {
        return Arrays.copyOfRange(device.hub.handle(0x0A03, null, device), 1, 3);
    }

    /** A sensor of that type, paired and enabled before; its RF id. */
    static byte[] pair(HubState hub, int type, String name) {
        byte[] add = new byte[22];
        add[2] = (byte) type;
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(text, 0, add, 5, text.length);
        byte[] id = Arrays.copyOfRange(hub.handle(0x0605, add, null), 1, 5);
        hub.handle(0x0601, new byte[] {id[0], id[1], id[2], id[3], 1}, null);
        return id;
    }

    /** The wait dialog of the last request is gone: the app has its answer. */
    static boolean answered() {
        Dialog dialog = ShadowDialog.getLatestDialog();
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

    /** Clicks the dialog's button with that text. */
    static void click(Dialog dialog, String button) {
        ArrayList<View> views = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(views, button, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (((TextView) view).getText().toString().equals(button)) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + button);
    }
}
