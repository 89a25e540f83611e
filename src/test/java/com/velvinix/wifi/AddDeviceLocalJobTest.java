/*
 * Drives the add-device flow end to end under Robolectric for an account signed in locally,
 * against stub hosts that AppRun starts once for the class and stops after it. Each test joins the
 * test network, registers a simulated device, signs in through the local option on the login
 * screen, and reaches the router screen through the type chooser. It then walks either the AP-mode
 * steps or the smart-config screen. Success shows as result code 1 on the finishing screen plus a
 * WiFi-device row keyed by MAC in the local database, and failure shows as the status icons on the
 * last AP-mode step.
 */
package com.velvinix.wifi;

import static com.velvinix.wifi.DeviceScreenRun.imageOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.core.net.model.GatewayCache;
import com.velvinix.AppRun;
import com.velvinix.activity.DevListMainFragmentActivity;
import com.velvinix.activity.LoginActivity;
import com.velvinix.sqlite.DBHelper;
import com.velvinix.wifi.apmode.AddWiFiApModeLANStep4Activity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.host.Device;

/** Adding a WiFi device on a local account: the device is kept in the phone's database. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceLocalJobTest {

    @BeforeClass
    public static void startHosts() throws Exception {
        // The stub hosts are shared by every test in the class, so each test registers its device
        // under its own MAC ending in 31, 32 or 33 to keep them apart.
        AppRun.startHosts();
        // The tests submit this same SSID and password; the third test submits another password
        // and ends with the device neither online nor the screen finished.
        AppRun.devices.networkSsid = AddDeviceJobTest.SSID;
        AppRun.devices.networkPassword = AddDeviceJobTest.WIFI_PASSWORD;
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    @Test
    public void apModeFindsTheDeviceOnTheLanOnceThePhoneIsBackOnTheNetwork() {
        // The phone starts on the test network; the AP-mode steps leave it on the device's AP,
        // which is why it joins the network again further down.
        AddDeviceJobTest.joinWifi(AddDeviceJobTest.SSID);
        AppRun.devices.addApDevice("AA:BB:CC:DD:EE:31", 1);
        ActivityController<DevListMainFragmentActivity> main = launchLocally();
        AddWiFiRouterActivity router = openRouter(main.get());
        // apModeSteps hands back the intermediate step screens in order, and index 2 is the one
        // that opens step 4.
        Activity[] steps = AddDeviceJobTest.apModeSteps(router, AddDeviceJobTest.WIFI_PASSWORD);
        AddWiFiApModeLANStep4Activity step4 = AppRun.next(steps[2], AddWiFiApModeLANStep4Activity.class);
        step4.findViewById(R.id.bottom_layout).performClick();

        // The phone is still on the device's AP, so the second step waits for the network.
        assertTrue(AppRun.waitFor(() -> imageOf(step4, R.id.status1_img) == R.drawable.new_check_doing));
        // The first status row is already ticked while the second still waits, so joining the
        // network again is what lets the flow go on.
        assertEquals(R.drawable.new_check_right, imageOf(step4, R.id.status0_img));
        AddDeviceJobTest.joinWifi(AddDeviceJobTest.SSID);
        assertTrue(AppRun.waitFor(step4::isFinishing));
        // Each screen in this chain reports 1 on success, and handing that result back step by
        // step is what makes the router screen finish as well.
        assertEquals(1, shadowOf(step4).getResultCode());
        assertNotNull(DBHelper.daoSession.getWiFiDevDao().load("AA:BB:CC:DD:EE:31"));
        AddDeviceJobTest.passResult(step4, steps[2]);
        AddDeviceJobTest.passResult(steps[2], steps[1]);
        AddDeviceJobTest.passResult(steps[1], steps[0]);
        AddDeviceJobTest.passResult(steps[0], router);
        assertTrue(router.isFinishing());

        // The list screen goes through pause and resume before the gateway cache is checked for
        // the new MAC.
        main.pause().resume();
        assertNotNull(GatewayCache.getInstance().getGatewayForMac("AA:BB:CC:DD:EE:31"));
    }

    @Test
    public void smartConfigKeepsTheDeviceOnThePhone() {
        AddDeviceJobTest.joinWifi(AddDeviceJobTest.SSID);
        Device device = AppRun.devices.addSmartConfigDevice("AA:BB:CC:DD:EE:32", 1);
        AddWiFiRouterActivity router = openRouter(launchLocally().get());
        AddWiFiActivity adding = AppRun.next(AddDeviceJobTest.submitPassword(router, AddDeviceJobTest.WIFI_PASSWORD),
                AddWiFiActivity.class);
        adding.findViewById(R.id.bottom_layout).performClick();
        assertTrue(AppRun.waitFor(adding::isFinishing));
        assertEquals(1, shadowOf(adding).getResultCode());
        // Both the stub device and the database row are looked up by the MAC the device was
        // registered with.
        assertTrue(device.online);
        assertEquals("AA:BB:CC:DD:EE:32", DBHelper.daoSession.getWiFiDevDao().load("AA:BB:CC:DD:EE:32").getMacAddress());
    }

    @Test
    public void apModeWithAWrongPasswordFindsNoDeviceOnTheLan() {
        AddDeviceJobTest.joinWifi(AddDeviceJobTest.SSID);
        Device device = AppRun.devices.addApDevice("AA:BB:CC:DD:EE:33", 1);
        Activity[] steps = AddDeviceJobTest.apModeSteps(openRouter(launchLocally().get()), "wrongpass");
        AddWiFiApModeLANStep4Activity step4 = AppRun.next(steps[2], AddWiFiApModeLANStep4Activity.class);
        // Here the phone joins the network before step 4 starts, so the flow gets past the network
        // wait and fails later, at the third status row.
        AddDeviceJobTest.joinWifi(AddDeviceJobTest.SSID);
        step4.findViewById(R.id.bottom_layout).performClick();

        assertTrue(AppRun.waitFor(() -> imageOf(step4, R.id.status2_img) == R.drawable.new_check_doing));
        // Advancing the main looper by 15 seconds lets the third row reach its error icon without
        // a real wait.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(R.drawable.new_check_error, imageOf(step4, R.id.status2_img));
        assertFalse(step4.isFinishing() || device.online);
        // Clears the stub device's AP flag, since the hosts stay up for the rest of the class.
        device.apMode = false;
    }

    /** Launches the app and signs in locally from the login screen. */
    private static ActivityController<DevListMainFragmentActivity> launchLocally() {
        LoginActivity login = AppRun.launchToLogin();
        // The local sign-in text skips the account login and leads to the device list.
        login.findViewById(R.id.login_loca_textView).performClick();
        return AppRun.started(login, DevListMainFragmentActivity.class);
    }

    /** A local account's add goes straight to the type chooser; then the WiFi switch. */
    private static AddWiFiRouterActivity openRouter(DevListMainFragmentActivity main) {
        main.findViewById(R.id.add).performClick();
        AddWiFiSelectTypeActivity chooser = AppRun.next(main, AddWiFiSelectTypeActivity.class);
        // The switch row of the chooser leads to the router screen, where the network password is
        // entered.
        chooser.findViewById(R.id.switch_layout).performClick();
        return AppRun.next(chooser, AddWiFiRouterActivity.class);
    }
}
