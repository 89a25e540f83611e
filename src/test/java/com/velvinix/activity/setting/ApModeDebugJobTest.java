/*
 * Checks the settings debug screen that sends WiFi credentials to a device waiting in AP mode over
 * TCP. A stub AP device is registered along with the host network's name and password, and the
 * signed-in app opens the screen from the settings row. Each press of the bottom button is then
 * checked against the toast, the status text and the hex dumps the screen shows. The screen
 * validates the name, then the password, then the port, and only then connects, so each field is
 * filled only after its own message has been asserted.
 */
package com.velvinix.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.velvinix.AppRun;
import com.velvinix.activity.DevListMainFragmentActivity;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class ApModeDebugJobTest {
    private static final String DEVICE = "AA:BB:CC:DD:EE:18";
    /** In the hex dumps: the command sits after 24 bytes (header, seq, type, id), then the payload. */
    private static final int CMD_AT = 48;

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        AppRun.rememberUser("user@example.com", "pass1234");
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    /**
     * Settings menu debug entry: the WiFi name and password go to the device waiting in AP mode
     * as 0x0418 over TCP; the screen shows the frame sent and the device's decoded reply. Empty
     * fields, an empty port and an AP port nobody listens on get their messages.
     */
    @Test
    public void apModeFrameReachesTheDeviceOverTcp() throws Exception {
        Device device = AppRun.devices.addApDevice(DEVICE, 1);
        AppRun.devices.networkSsid = "HomeNet";
        AppRun.devices.networkPassword = "secret99";
        DevListMainFragmentActivity main = AppRun.launchSignedIn();
        main.findViewById(R.id.test_row).performClick();
        AppModalTestActivity screen = AppRun.next(main, AppModalTestActivity.class);
        TextView status = screen.findViewById(R.id.status_text);

        screen.findViewById(R.id.bottom_layout).performClick();
        assertEquals(screen.getString(R.string.TS_请输入名字), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.add_wifi_name)).setText("HomeNet");
        screen.findViewById(R.id.bottom_layout).performClick();
        assertEquals(screen.getString(R.string.XZWIFI_请输入WLAN密码), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.add_wifi_pwd)).setText("secret99");
        ((CheckBox) screen.findViewById(R.id.is_tcp_checkbox)).setChecked(true);

        EditText port = screen.findViewById(R.id.tcp_prot_edit);
        // The port field starts at 28536, and restoring that value later is what reaches the stub
        // AP device.
        assertEquals("28536", port.getText().toString());
        port.setText("");
        screen.findViewById(R.id.bottom_layout).performClick();
        assertEquals("TCP端口无效", status.getText().toString());
        // An empty port is rejected before any connection is made: the status is set and the
        // latest dialog is not showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A port that was free moments ago has no listener, so this send fails by timeout and not
        // by input validation.
        port.setText(String.valueOf(closedPort()));
        screen.findViewById(R.id.bottom_layout).performClick();
        assertTrue(AppRun.waitFor(() -> status.getText().toString().startsWith("TCP超时没收到网关回复数据")));

        port.setText("28536");
        screen.findViewById(R.id.bottom_layout).performClick();
        assertTrue(AppRun.waitFor(() -> status.getText().toString().equals("TCP收到网关回复")));
        assertEquals("HomeNet", device.ssid);
        assertEquals("secret99", device.password);
        assertTrue(device.online);

        String sent = ((TextView) screen.findViewById(R.id.send_data_text)).getText().toString();
        // After the command 0418 comes "HomeNet" in UTF-8, which is 7 bytes or 14 hex digits; that
        // is why the slice is 4 + 14 long.
        assertEquals("0418" + BitUtil.bytesToHex("HomeNet".getBytes(StandardCharsets.UTF_8)),
                sent.substring(CMD_AT, CMD_AT + 4 + 14));
        String mac = DEVICE.replace(":", "");
        // The same colon-free MAC is shown as both the source and the destination address.
        assertEquals("源mac地址:" + mac + "   目的mac地址:" + mac,
                ((TextView) screen.findViewById(R.id.mac_text)).getText().toString());
        String reply = ((TextView) screen.findViewById(R.id.review_data_text)).getText().toString();
        // the command, then result 0
        assertEquals("041800", reply.substring(CMD_AT, CMD_AT + 6));
    }

    /**
     * Binding port 0 lets the OS pick a free port. The try-with-resources closes the socket, so
     * nothing is listening on the port that is returned.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }
}
