package com.velvinix.a433;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.velvinix.AppRun;
import com.velvinix.activity.DevListMainFragmentActivity;
import com.velvinix.devicelist.GatewayListAdapter;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;

import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;

import stubs.host.Device;

/**
 * What the RF job tests do as the user: open a hub's screen from the list, read and tap rows, tap a
 * dialog button.
 */
class RfRun {

    /** Signs in and waits for the hub to be online in the device list. */
    static DevListMainFragmentActivity signIn(String mac) {
        DevListMainFragmentActivity main = AppRun.launchSignedIn();
        assertTrue(AppRun.waitFor(() -> {
            Gateway gw = GatewayCache.getInstance().getGatewayForMac(mac);
            return gw != null && gw.isCheckOnline();
        }));
        return main;
    }

    /** The list row of the hub's header. */
    static int hubRow(ListView list, String mac) {
        GatewayListAdapter rows = (GatewayListAdapter) list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.isGroupHeader(i) && rows.getGateways().get(rows.getGroupPosition(i)).getMac().equalsIgnoreCase(mac)) {
                return i;
            }
        }
        throw new AssertionError("no row for " + mac);
    }

    /** Signs in, waits for the hub to be online and taps its row. */
    static <T extends Activity> T openHub(String mac, Class<T> screen) {
        DevListMainFragmentActivity main = signIn(mac);
        ListView list = main.findViewById(R.id.list);
        list.performItemClick(null, hubRow(list, mac), 0);
        return AppRun.next(main, screen);
    }

    /** A device paired on the hub before (0x0605 as the app sends it). */
    static void paired(Device hub, int type, String name) {
        byte[] add = ByteBuffer.allocate(22).put((byte) 0).putShort((short) type).put(new byte[2])
                .put(BitUtil.stringToBytes(name, 17)).array();
        hub.hub.handle(0x0605, add, hub);
    }

    /** The names the hub keeps, in its order (0x0604 as the app asks). */
    static String hubNames(Device hub) {
        byte[] reply = hub.hub.handle(0x0604, new byte[0], hub);
        StringBuilder names = new StringBuilder();
        for (int at = 1; at + 28 <= reply.length; at += 28) {
            names.append(names.length() == 0 ? "" : ",")
                    .append(BitUtil.bytesToString(BitUtil.trimTrailingZeros(java.util.Arrays.copyOfRange(reply, at + 4, at + 21))));
        }
        return names.toString();
    }

    /** Byte 21 of the hub's record for the device named: bit 0 on, bit 1 learned. */
    static int hubInfo(Device hub, String name) {
        return hubRecord(hub, name)[21];
    }

    /** The hub's 28-byte record for the device named: id4 (type in byte 1) name17 info1 class1, then a dimmer's level. */
    static byte[] hubRecord(Device hub, String name) {
        byte[] reply = hub.hub.handle(0x0604, new byte[0], hub);
        for (int at = 1; at + 28 <= reply.length; at += 28) {
            String n = BitUtil.bytesToString(BitUtil.trimTrailingZeros(java.util.Arrays.copyOfRange(reply, at + 4, at + 21)));
            if (n.equals(name)) {
                return java.util.Arrays.copyOfRange(reply, at, at + 28);
            }
        }
        throw new AssertionError("no " + name + " on the hub");
    }

    static String rowName(ListView list, int row) {
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.device_name)).getText().toString();
    }

    /** Taps the button with that text in the dialog shown last. */
    static void tapDialog(String text) {
        Button[] button = new Button[1];
        assertTrue("no button " + text, AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && (button[0] = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text)) != null));
        button[0].performClick();
    }

    private static Button find(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
