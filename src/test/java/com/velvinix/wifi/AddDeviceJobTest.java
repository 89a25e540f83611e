/*
 * Walks the add-a-WiFi-device flows through the real screens against simulated hosts. The phone is
 * put on a WiFi network, a simulated device waits in SmartConfig or AP mode, and the test signs
 * in, opens the type chooser and steps through the router, confirm and pairing screens. Success is
 * checked on the simulated device (the password it received, whether it came online), on the
 * result code each screen returns, and on GatewayCache after the main screen resumes. Result code
 * 1, handed back through passResult, closes the whole chain, and 2 ends a cancelled pairing.
 * Devices left waiting are switched off after each test, so pairing in the next test finds only
 * its own device.
 */
package com.velvinix.wifi;

import static com.velvinix.wifi.DeviceScreenRun.imageOf;
import static com.velvinix.wifi.DeviceScreenRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.core.net.model.GatewayCache;
import com.velvinix.AppRun;
import com.velvinix.activity.DevListMainFragmentActivity;
import com.velvinix.wifi.apmode.AddWiFiApModeStep1Activity;
import com.velvinix.wifi.apmode.AddWiFiApModeStep2Activity;
import com.velvinix.wifi.apmode.AddWiFiApModeStep3Activity;
import com.velvinix.wifi.apmode.AddWiFiApModeStep4Activity;
import com.velvinix.wifi.blue.AddWiFiBlueStep1Activity;
import com.velvinix.wifi.blue.AddWiFiBlueStep2Activity;
import com.velvinix.wifi.blue.AddWiFiBlueStep3Activity;
import com.velvinix.wifi.blue.AddWiFiBlueStep4Activity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceJobTest {
    private static final String USER = "user@example.com";
    static final String SSID = "HomeNet";
    static final String WIFI_PASSWORD = "wifipass1";
    /**
     * Devices a test left listening for pairing; waitingDevice fills it and it is emptied after
     * every test.
     */
    private static final List<Device> waiting = new ArrayList<>();

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        AppRun.rememberUser(USER, "pass1234");
        // These are the network credentials the simulated devices need to join. A device given
        // another password stays offline, which the wrong-password tests rely on.
        AppRun.devices.networkSsid = SSID;
        AppRun.devices.networkPassword = WIFI_PASSWORD;
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    /** The devices a test set waiting are switched off, so the next test's pairing finds only its own. */
    @After
    public void switchOffWaitingDevices() {
        for (Device device : waiting) {
            // Clearing both modes stops the device answering either pairing method.
            device.apMode = false;
            device.smartConfig = false;
        }
        waiting.clear();
    }

    @Test
    public void smartConfigAddsTheDeviceToTheAccountAndTheList() {
        // Joining comes before the router screen opens, since that screen fills the network name
        // from the current connection.
        joinWifi(SSID);
        waitingDevice(AppRun.devices.addSmartConfigDevice("AA:BB:CC:DD:EE:21", 1));
        ActivityController<DevListMainFragmentActivity> main = launchSignedIn();
        AddWiFiSelectTypeActivity chooser = openChooser(main.get());
        chooser.findViewById(R.id.switch_layout).performClick();
        AddWiFiRouterActivity router = AppRun.next(chooser, AddWiFiRouterActivity.class);
        assertEquals(SSID, text(router, R.id.add_wifi_name));

        AddWiFiConfirmActivity confirm = submitPassword(router, WIFI_PASSWORD);
        AddWiFiActivity adding = AppRun.next(confirm, AddWiFiActivity.class);
        adding.findViewById(R.id.bottom_layout).performClick();

        // Pairing ends by finishing the screen with result 1, and the device has stored the
        // password that was typed.
        assertTrue(AppRun.waitFor(adding::isFinishing));
        assertEquals(1, shadowOf(adding).getResultCode());
        assertEquals(WIFI_PASSWORD, AppRun.devices.device("AA:BB:CC:DD:EE:21").password);
        // Result 1 closes each screen of the chain.
        passResult(adding, confirm);
        passResult(confirm, router);
        passResult(router, chooser);
        assertTrue(confirm.isFinishing() && router.isFinishing() && chooser.isFinishing());

        // The test relies on the main screen's resume to bring the new device into GatewayCache.
        main.pause().resume();
        assertTrue(AppRun.waitFor(() -> GatewayCache.getInstance().getGatewayForMac("AA:BB:CC:DD:EE:21") != null));

        // The password stays with the network for the next device.
        AddWiFiSelectTypeActivity again = openChooser(main.get());
        again.findViewById(R.id.new_wifi_led_layout).performClick();
        AddWiFiRouterActivity next = AppRun.next(again, AddWiFiRouterActivity.class);
        // The second router screen already holds the password typed for the first device.
        assertEquals(WIFI_PASSWORD, text(next, R.id.add_wifi_pwd));

        // Back while it pairs: the pairing ends with the screen and adds nothing.
        waitingDevice(AppRun.devices.addSmartConfigDevice("AA:BB:CC:DD:EE:25", 1));
        // started keeps the controller, so the pairing screen can be paused, stopped and destroyed
        // below.
        ActivityController<AddWiFiActivity> left = AppRun.started(submitPassword(next, WIFI_PASSWORD), AddWiFiActivity.class);
        left.get().findViewById(R.id.bottom_layout).performClick();
        left.get().findViewById(R.id.back).performClick();
        left.pause().stop().destroy();
        // waitFor is expected to time out here, because the second device must never reach the
        // account.
        assertFalse(AppRun.waitFor(() -> AppRun.http.device(USER, "AA:BB:CC:DD:EE:25") != null));
    }

    @Test
    public void smartConfigWithAWrongPasswordEndsInAFailedFirstStep() {
        joinWifi(SSID);
        Device device = waitingDevice(AppRun.devices.addSmartConfigDevice("AA:BB:CC:DD:EE:22", 1));
        AddWiFiSelectTypeActivity chooser = openChooser(launchSignedIn().get());
        chooser.findViewById(R.id.switch_layout).performClick();
        AddWiFiRouterActivity router = AppRun.next(chooser, AddWiFiRouterActivity.class);
        router.findViewById(R.id.bottom_layout).performClick();
        // Going on with an empty password only shows a toast and stays on the router screen.
        assertEquals(router.getString(R.string.XZWIFI_请输入WLAN密码), ShadowToast.getTextOfLatestToast());

        AddWiFiActivity adding = AppRun.next(submitPassword(router, "wrongpass"), AddWiFiActivity.class);
        adding.findViewById(R.id.bottom_layout).performClick();
        // The device heard the credentials but can't join the network, so it never answers.
        assertTrue(AppRun.waitFor(() -> "wrongpass".equals(device.password)));
        // Seventy simulated seconds on the main looper let the pairing's pending timeouts run out
        // without any real waiting.
        ShadowLooper.idleMainLooper(70, TimeUnit.SECONDS);
        // Step one is marked failed and step two is left untouched.
        assertEquals(R.drawable.new_check_error, imageOf(adding, R.id.status1_img));
        assertEquals(R.drawable.new_check_normal, imageOf(adding, R.id.status2_img));
        assertFalse(adding.isFinishing() || device.online);
    }

    @Test
    public void apModeAddsTheDeviceThroughTheCloud() {
        joinWifi(SSID);
        waitingDevice(AppRun.devices.addApDevice("AA:BB:CC:DD:EE:23", 1));
        ActivityController<DevListMainFragmentActivity> main = launchSignedIn();
        AddWiFiSelectTypeActivity chooser = openChooser(main.get());
        chooser.findViewById(R.id.switch_layout).performClick();
        AddWiFiRouterActivity router = AppRun.next(chooser, AddWiFiRouterActivity.class);
        Activity[] steps = apModeSteps(router, WIFI_PASSWORD);
        AddWiFiApModeStep4Activity step4 = AppRun.next(steps[2], AddWiFiApModeStep4Activity.class);
        step4.findViewById(R.id.bottom_layout).performClick();

        assertTrue(AppRun.waitFor(step4::isFinishing));
        // AP mode also ends with result 1. Passing it back up through steps 3, 2 and 1, the router
        // and the chooser closes them all.
        assertEquals(1, shadowOf(step4).getResultCode());
        passResult(step4, steps[2]);
        passResult(steps[2], steps[1]);
        passResult(steps[1], steps[0]);
        passResult(steps[0], router);
        passResult(router, chooser);
        assertTrue(steps[0].isFinishing() && router.isFinishing() && chooser.isFinishing());
        main.pause().resume();
        assertTrue(AppRun.waitFor(() -> GatewayCache.getInstance().getGatewayForMac("AA:BB:CC:DD:EE:23") != null));
    }

    @Test
    public void apModeWithAWrongPasswordFailsTheCloudStepAndAsksAboutTheLinkLed() {
        joinWifi(SSID);
        Device device = waitingDevice(AppRun.devices.addApDevice("AA:BB:CC:DD:EE:24", 1));
        AddWiFiSelectTypeActivity chooser = openChooser(launchSignedIn().get());
        chooser.findViewById(R.id.switch_layout).performClick();
        Activity[] steps = apModeSteps(AppRun.next(chooser, AddWiFiRouterActivity.class), "wrongpass");
        AddWiFiApModeStep4Activity step4 = AppRun.next(steps[2], AddWiFiApModeStep4Activity.class);
        step4.findViewById(R.id.bottom_layout).performClick();

        // The device takes the credentials, then stays off the cloud: five online checks 3 s apart.
        assertTrue(AppRun.waitFor(() -> {
            // Each poll moves the looper 3 simulated seconds, so the spaced online checks keep
            // running until step two is marked failed.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            return imageOf(step4, R.id.status2_img) == R.drawable.new_check_error;
        }));
        assertEquals("wrongpass", device.password);
        assertFalse(device.online);
        // Once the cloud step has failed, the bottom button opens a dialog asking about the
        // device's link LED.
        step4.findViewById(R.id.bottom_layout).performClick();
        assertTrue(AppRun.dialogShows(step4.getString(R.string.XZWIFI_设备link灯是否常亮)));
    }

    @Test
    public void apModeWithoutADeviceFailsTheConnectStepAndThenCancels() {
        joinWifi(SSID);
        // No device is waiting, so nothing answers on the device's access point.
        AddWiFiSelectTypeActivity chooser = openChooser(launchSignedIn().get());
        // Location is off as the router screen opens: cancelled, turned on elsewhere, then the AP link.
        ShadowLocationManager location = shadowOf((LocationManager) chooser.getSystemService(Context.LOCATION_SERVICE));
        // With location off when the router screen opens, a dialog appears, and the test cancels
        // it.
        location.setLocationEnabled(false);
        chooser.findViewById(R.id.switch_layout).performClick();
        AddWiFiRouterActivity router = AppRun.next(chooser, AddWiFiRouterActivity.class);
        AppRun.tapDialogButton(router.getString(R.string.取消));
        location.setLocationEnabled(true);
        Activity[] steps = apModeSteps(router, WIFI_PASSWORD);
        AddWiFiApModeStep4Activity step4 = AppRun.next(steps[2], AddWiFiApModeStep4Activity.class);
        step4.findViewById(R.id.bottom_layout).performClick();

        // Nothing answers 0x0418 at the AP address within the request's 15 s (two waits of 15 s).
        assertTrue(AppRun.waitFor(() -> imageOf(step4, R.id.status0_img) == R.drawable.new_check_error)
                || AppRun.waitFor(() -> imageOf(step4, R.id.status0_img) == R.drawable.new_check_error));
        // After the failure the bottom button offers to try again, and pressing it closes step 4
        // with result 2.
        assertEquals(step4.getString(R.string.XZWIFI_在试一次), text(step4, R.id.login_loca_textView));
        step4.findViewById(R.id.bottom_layout).performClick();
        assertTrue(step4.isFinishing());
        assertEquals(2, shadowOf(step4).getResultCode());
    }

    @Test
    public void bluetoothStepsOpenFromTheChooserOneAfterAnother() {
        AddWiFiSelectTypeActivity chooser = openChooser(launchSignedIn().get());
        chooser.findViewById(R.id.new_wifi_blue_layout).performClick();
        Activity step = AppRun.next(chooser, AddWiFiBlueStep1Activity.class);
        Class<?>[] next = {AddWiFiBlueStep2Activity.class, AddWiFiBlueStep3Activity.class, AddWiFiBlueStep4Activity.class};
        for (Class<?> type : next) {
            // Every Bluetooth step shows its first status image before its bottom button opens the
            // next step.
            assertTrue(step.findViewById(R.id.status1_img).isShown());
            step.findViewById(R.id.bottom_layout).performClick();
            step = AppRun.next(step, type.asSubclass(Activity.class));
        }
        assertTrue(step.findViewById(R.id.status1_img).isShown());
    }

    /**
     * Records the device for switchOffWaitingDevices and passes it through, so the test can keep
     * using it.
     */
    private static Device waitingDevice(Device device) {
        waiting.add(device);
        return device;
    }

    /** The phone is on this WiFi network, as Android reports it (quoted SSID, this machine's address). */
    static void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(info);
    }

    /** AppRun.launchSignedIn, keeping the main screen's controller to pause and resume it. */
    private static ActivityController<DevListMainFragmentActivity> launchSignedIn() {
        return AppRun.started(AppRun.launchToLogin(), DevListMainFragmentActivity.class);
    }

    /** The main screen's add, then "add a WiFi device" in its action sheet. */
    private static AddWiFiSelectTypeActivity openChooser(DevListMainFragmentActivity main) {
        main.findViewById(R.id.add).performClick();
        // The add button opens an action sheet, and the WiFi-device entry is picked by its visible
        // text.
        AppRun.tapDialogButton(main.getString(R.string.XZWIFI_新增WiFi设备));
        return AppRun.next(main, AddWiFiSelectTypeActivity.class);
    }

    /** Types the password on the router screen and goes on to the confirm screen. */
    static AddWiFiConfirmActivity submitPassword(AddWiFiRouterActivity router, String password) {
        ((EditText) router.findViewById(R.id.add_wifi_pwd)).setText(password);
        // The confirm screen's own bottom button is also pressed before returning, so the caller's
        // next screen is the pairing screen.
        router.findViewById(R.id.bottom_layout).performClick();
        AddWiFiConfirmActivity confirm = AppRun.next(router, AddWiFiConfirmActivity.class);
        confirm.findViewById(R.id.bottom_layout).performClick();
        return confirm;
    }

    /**
     * The router screen's AP-mode link, steps 1 and 2 (the user joins the device's AP), and step 3
     * with the network filled in and the password typed; returns steps 1-3, step 3 submitted.
     */
    static Activity[] apModeSteps(AddWiFiRouterActivity router, String password) {
        TextView link = router.findViewById(R.id.app_mode_text);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        AddWiFiApModeStep1Activity step1 = AppRun.next(router, AddWiFiApModeStep1Activity.class);
        step1.findViewById(R.id.bottom_layout).performClick();
        AddWiFiApModeStep2Activity step2 = AppRun.next(step1, AddWiFiApModeStep2Activity.class);
        // The phone moves to the device's network between steps 2 and 3, yet step 3 still offers
        // the home SSID remembered earlier.
        joinWifi("Device-AP");
        step2.findViewById(R.id.bottom_layout).performClick();
        AddWiFiApModeStep3Activity step3 = AppRun.next(step2, AddWiFiApModeStep3Activity.class);
        assertEquals(SSID, text(step3, R.id.add_wifi_name));
        step3.findViewById(R.id.bottom_layout).performClick();
        // Submitting step 3 empty shows a toast first; the password is then typed and submitted.
        assertEquals(step3.getString(R.string.XZWIFI_请输入WLAN密码), ShadowToast.getTextOfLatestToast());
        ((EditText) step3.findViewById(R.id.add_wifi_pwd)).setText(password);
        step3.findViewById(R.id.bottom_layout).performClick();
        return new Activity[] {step1, step2, step3};
    }

    /** Hands the finished screen's result back to the one that started it for a result. */
    static void passResult(Activity child, Activity parent) {
        // The returned intent names the child's class and carries no data; only the child's result
        // code is passed on.
        shadowOf(parent).receiveResult(new Intent(parent, child.getClass()), shadowOf(child).getResultCode(), null);
    }
}
