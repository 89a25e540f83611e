/*
 * Walks the device info screen for two devices on one account. On the first it covers a firmware
 * update offered on opening, renaming with its empty and length checks, moving the device to
 * another server host, and deleting it. On the second it covers an up-to-date firmware check and a
 * factory reset. Each change is checked in three places: the screen's text and toasts, the stub
 * device's fields, and the account record on the HTTP stub. Result code 1 from the info screen
 * means the device was changed, and 2 means it is gone, which also makes the device screen finish.
 */
package com.velvinix.wifi;

import static com.velvinix.AppRun.signIn;
import static com.velvinix.AppRun.tapDevice;
import static com.velvinix.AppRun.tapDialogButton;
import static com.velvinix.wifi.DeviceScreenRun.rename;
import static com.velvinix.wifi.DeviceScreenRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.velvinix.AppRun;
import com.velvinix.activity.DevListMainFragmentActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoJobTest {
    private static final String USER = "info@example.com";
    private static final String SOCKET = "AA:BB:CC:00:08:06";
    private static final String PLUG = "AA:BB:CC:00:08:07";

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        AppRun.rememberUser(USER, "pass1234");
        AppRun.http.addDevice(USER, SOCKET, 1, "Socket");
        AppRun.http.addDevice(USER, PLUG, 2, "Plug");
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    /**
     * Waits until the latest toast shows the text of that resource; the wording is compared, not
     * the id.
     */
    private static boolean toastShown(Activity screen, int id) {
        return AppRun.waitFor(() -> screen.getString(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Firmware update offered on opening, rename, device server host, delete; on a second device
     * the firmware is up to date and a factory reset removes it.
     */
    @Test
    public void renameUpdateSetServerDeleteAndReset() {
        Device socket = AppRun.devices.addDevice(SOCKET, 1);
        Device plug = AppRun.devices.addDevice(PLUG, 2);
        String firmwareUrl = AppRun.http.url() + "/firmware/01.bin";
        // The offered version is newer than the V01.00.00 the screen first shows, so opening the
        // info screen asks whether to update.
        AppRun.http.offerFirmware("01", "01.00.01", firmwareUrl);
        DevListMainFragmentActivity main = signIn(SOCKET, PLUG);
        WIFIDeviceNewMainActivity socketScreen = tapDevice(main, SOCKET, WIFIDeviceNewMainActivity.class);
        socketScreen.findViewById(R.id.edit).performClick();
        WIFIInfoActivity info = AppRun.next(socketScreen, WIFIInfoActivity.class);
        assertEquals(SOCKET, text(info, R.id.wifi_mac_text));
        assertTrue(AppRun.waitFor(() -> AppRun.dialogShows(info.getString(R.string.TS_发现新版本是否升级))));
        assertEquals("V01.00.00", text(info, R.id.wifi_version_text));
        tapDialogButton(info.getString(R.string.TS_升级));
        assertTrue(toastShown(info, R.string.TS_操作成功));
        // The stub device receives exactly the offered URL, and the version text moves to the new
        // version.
        assertEquals(firmwareUrl, socket.firmwareUrl);
        assertEquals("V01.00.01", text(info, R.id.wifi_version_text));

        // The empty name is refused with a toast, and the name returned is still the registered
        // one.
        assertEquals("Socket", rename(info, ""));
        assertEquals(info.getString(R.string.XZRFSB_请输入设备名字), ShadowToast.getTextOfLatestToast());
        // Kitchen socket 17 has 17 characters, one over the 16-character limit, so it is refused;
        // Kitchen socket has 14 and is accepted.
        rename(info, "Kitchen socket 17");
        assertEquals(info.getString(R.string.TS_设备名称不能超过n个字符, 16), ShadowToast.getTextOfLatestToast());
        rename(info, "Kitchen socket");
        assertTrue(AppRun.waitFor(() -> "Kitchen socket".equals(text(info, R.id.wifi_name_text))));
        // The new name is saved to the account on the HTTP stub as well as shown on screen.
        assertEquals("Kitchen socket", AppRun.http.device(USER, SOCKET).get("deviceName"));
        assertEquals(1, shadowOf(info).getResultCode());

        info.findViewById(R.id.wifi_set_server_host).performClick();
        WiFiSettingGWServerActivity server = AppRun.next(info, WiFiSettingGWServerActivity.class);
        // The server screen loads the device's current host and port from the stub.
        assertTrue(AppRun.waitFor(() -> "127.0.0.1".equals(text(server, R.id.gw_server_host))));
        assertEquals("" + socket.serverPort, text(server, R.id.gw_server_prot));
        ((EditText) server.findViewById(R.id.gw_server_host)).setText("");
        server.findViewById(R.id.savePassword_imageView).performClick();
        assertEquals(server.getString(R.string.WGSZ_IP地址), ShadowToast.getTextOfLatestToast());
        ((EditText) server.findViewById(R.id.gw_server_host)).setText("cloud.example.net");
        ((EditText) server.findViewById(R.id.gw_server_prot)).setText("9O00");
        server.findViewById(R.id.savePassword_imageView).performClick();
        assertEquals(server.getString(R.string.WGSZ_端口), ShadowToast.getTextOfLatestToast());
        ((EditText) server.findViewById(R.id.gw_server_prot)).setText("9000");
        server.findViewById(R.id.savePassword_imageView).performClick();
        assertTrue(toastShown(server, R.string.TS_操作成功));
        assertEquals("cloud.example.net", socket.serverHost);
        // Only the valid host and port reach the stub device.
        assertEquals(9000, socket.serverPort);

        info.findViewById(R.id.wifi_del).performClick();
        tapDialogButton(info.getString(R.string.确定));
        assertTrue(AppRun.waitFor(info::isFinishing));
        // Result code 2 marks the device as deleted, and the account on the HTTP stub no longer
        // lists it.
        assertEquals(2, shadowOf(info).getResultCode());
        assertNull(AppRun.http.device(USER, SOCKET));
        // Result 2 is fed back to the device screen by hand, and that makes the device screen
        // finish.
        shadowOf(socketScreen).receiveResult(new Intent(socketScreen, WIFIInfoActivity.class), 2, null);
        assertTrue(socketScreen.isFinishing());

        // Gives the plug a timer directly through the stub, so the reset below can be seen to
        // clear it.
        plug.handle(0x050F, new byte[] {0, (byte) 0x81, 12, 0, 1, 0, 0, 0});
        WIFIDeviceNewMainActivity plugScreen = tapDevice(main, PLUG, WIFIDeviceNewMainActivity.class);
        plugScreen.findViewById(R.id.edit).performClick();
        WIFIInfoActivity plugInfo = AppRun.next(plugScreen, WIFIInfoActivity.class);
        // Opening the plug's info shows the up-to-date toast instead of the update dialog.
        assertTrue(toastShown(plugInfo, R.string.TS_已是最新版本));
        plugInfo.findViewById(R.id.wifi_set_def_layout).performClick();
        // Confirming the reset clears the plug's timers, takes it offline and removes it from the
        // account, ending with result code 2 as a delete does.
        tapDialogButton(plugInfo.getString(R.string.恢复));
        assertTrue(AppRun.waitFor(plugInfo::isFinishing));
        assertTrue(plug.timers.isEmpty());
        assertFalse(plug.online);
        assertNull(AppRun.http.device(USER, PLUG));
        assertEquals(2, shadowOf(plugInfo).getResultCode());
    }
}
