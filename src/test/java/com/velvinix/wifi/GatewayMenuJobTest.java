/*
 * Opens a type 19 gateway's menu, follows its fifth item to the settings page and then to the
 * server page. It checks that the MAC, the firmware version and the server host come from what the
 * device and AppRun.http hold.
 */
package com.velvinix.wifi;

import static com.velvinix.wifi.DeviceScreenRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.velvinix.AppRun;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Device;

/** The gateway menu that the list opens for type 19, and its settings page. */
@RunWith(RobolectricTestRunner.class)
public class GatewayMenuJobTest {
    private static final String USER = "menu@example.com";
    private static final String GATEWAY = "AA:BB:CC:00:13:01";

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        AppRun.rememberUser(USER, "pass1234");
        // The gateway is added to the account once for the class, before any sign-in reads the
        // list.
        AppRun.http.addDevice(USER, GATEWAY, 19, "Hall gateway");
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    @Test
    public void settingsShowTheGatewaysMacFirmwareAndServer() {
        Device gateway = AppRun.devices.addDevice(GATEWAY, 19);
        // The version bytes {2, 1, 7} are shown as V02.01.07, each byte as two digits joined by
        // dots.
        gateway.version = new byte[] {2, 1, 7};
        gateway.serverHost = "cloud.example.net";
        WIFIDeviceMainActivity menu = AppRun.openDevice(GATEWAY, WIFIDeviceMainActivity.class);
        assertEquals("Hall gateway", text(menu, R.id.title_textView));

        ((ListView) menu.findViewById(R.id.list)).performItemClick(null, 4, 0);
        WiFiSettingActivity settings = AppRun.next(menu, WiFiSettingActivity.class);
        assertEquals(GATEWAY, text(settings, R.id.mac_address_text));
        assertTrue(AppRun.waitFor(() -> "V02.01.07".equals(text(settings, R.id.version_text))));
        // No firmware is offered for type 19 in this class, so the fmversion call answers with the
        // device's own version and the app toasts TS_已是最新版本.
        assertTrue(AppRun.waitFor(() -> settings.getString(R.string.TS_已是最新版本).equals(ShadowToast.getTextOfLatestToast())));

        settings.findViewById(R.id.seting_gw_server_host).performClick();
        WiFiSettingGWServerActivity server = AppRun.next(settings, WiFiSettingGWServerActivity.class);
        // The host is read from the device after the page opens, hence the wait.
        assertTrue(AppRun.waitFor(() -> "cloud.example.net".equals(text(server, R.id.gw_server_host))));
    }
}
