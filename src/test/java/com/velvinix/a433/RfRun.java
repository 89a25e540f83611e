/*
 * Helpers shared by the RF tests. They ask the device host's hub for its record list directly and
 * parse the reply, and they build list rows through the adapter to read device names.
 */
package com.velvinix.a433;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;

import java.util.Arrays;

import stubs.host.Device;

/**
 * What the RF job tests read: the hub's records (0x0604 as the app asks) and the RF list's rows.
 */
class RfRun {

    /** The names the hub keeps, in its order. */
    static String hubNames(Device hub) {
        // Asks with an empty payload, the same request the app sends.
        byte[] reply = hub.hub.handle(0x0604, new byte[0]);
        StringBuilder names = new StringBuilder();
        // The reply's first byte is skipped, records follow as 28-byte blocks from offset 1, and a
        // tail shorter than 28 bytes is ignored. A 57-byte reply gives records at 1 and 29, then
        // stops at 57 because 85 > 57. With no records the result is the empty string.
        for (int at = 1; at + 28 <= reply.length; at += 28) {
            names.append(names.length() == 0 ? "" : ",").append(name(reply, at));
        }
        return names.toString();
    }

    /** Byte 21 of the hub's record for the device named: bit 0 on, bit 1 learned. */
    static int hubInfo(Device hub, String name) {
        // The byte is sign-extended when widened to int.
        return hubRecord(hub, name)[21];
    }

    /** The hub's 28-byte record for the device named: id4 (type in byte 1) name17 info1 class1, then a dimmer's level. */
    static byte[] hubRecord(Device hub, String name) {
        byte[] reply = hub.hub.handle(0x0604, new byte[0]);
        // Walks the records the same way as hubNames.
        for (int at = 1; at + 28 <= reply.length; at += 28) {
            // The first record with a matching name wins, so with duplicate names only the
            // earliest is returned, and as a copy.
            if (name(reply, at).equals(name)) {
                return Arrays.copyOfRange(reply, at, at + 28);
            }
        }
        // Fails the calling test when no record carries that name.
        throw new AssertionError("no " + name + " on the hub");
    }

    /** The name in the record at that offset. */
    private static String name(byte[] reply, int at) {
        // The name is bytes 4 to 20 of the record, 17 bytes, with trailing zeros trimmed before
        // conversion.
        return BitUtil.bytesToString(BitUtil.trimTrailingZeros(Arrays.copyOfRange(reply, at + 4, at + 21)));
    }

    static String rowName(ListView list, int row) {
        // getView with no view to reuse builds a new row, independent of what is on screen.
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.device_name)).getText().toString();
    }
}
