/*
 * Opens each kind of device screen from one signed-in device list and checks that its controls
 * reach a stub device: a socket, an alarm hub, a curtain, a garage door and an RGB strip. Through
 * add, every device is registered both with the account on the HTTP stub and as a live device on
 * the device stub, so the list and the device agree on MAC and type. Results are polled with
 * AppRun.waitFor against the stub's fields, and the hub's state is read back by a direct command.
 * The sections run in order on the same list screen, and each leaves its device screen before the
 * next opens.
 */
package com.velvinix.wifi;

import static com.velvinix.wifi.DeviceScreenRun.imageOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.core.net.model.GatewayCache;
import com.core.net.model.GatewayUtil;
import com.core.net.model.PushEvent;
import com.velvinix.AppRun;
import com.velvinix.activity.DevListMainFragmentActivity;
import com.velvinix.custom.holocolorpicker.ColorPicker;
import com.warkiz.widget.IndicatorSeekBar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlJobTest {
    private static final String USER = "user@example.com";
    private static final String SOCKET = "AA:BB:CC:DD:EE:21";
    private static final String ALARM = "AA:BB:CC:DD:EE:24";
    private static final String CURTAIN = "AA:BB:CC:DD:EE:27";
    private static final String GARAGE = "AA:BB:CC:DD:EE:28";
    private static final String RGB = "AA:BB:CC:DD:EE:30";

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        AppRun.rememberUser(USER, "pass1234");
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    private static Device add(String mac, int type, String name) {
        AppRun.http.addDevice(USER, mac, type, name);
        // Hands back the device stub, so the test can read its state and set it offline or online.
        return AppRun.devices.addDevice(mac, type);
    }

    /** The alarm state the hub reads back to 0x0A03 (result, alarm type, alarm). */
    private static int armed(Device hub) {
        // Reads the state straight from the stub, so the check does not rest on what the screen
        // shows.
        return hub.handle(0x0A03, new byte[0])[2];
    }

    /** Lifts a finger from the seek bar at that value. */
    private static void slide(IndicatorSeekBar bar, int value) {
        bar.setProgress(value);
        // After setting the progress, calls the registered listener's stop-tracking callback
        // directly, as a lifted finger would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** Taps the colour wheel's ring to the right of its centre. */
    private static void tapRing(ColorPicker picker) {
        float y = picker.getHeight() / 2f;
        // Steps right from the centre one pixel at a time and takes the first point whose DOWN
        // event the picker accepts as the ring.
        for (float x = picker.getWidth() / 2f; x < picker.getWidth(); x++) {
            long now = SystemClock.uptimeMillis();
            // An accepted DOWN is followed by an UP at the same point to complete the tap.
            if (picker.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))) {
                picker.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        // Fails the test if no point between the centre and the right edge accepts a touch.
        throw new AssertionError("no ring");
    }

    @Test
    public void eachDeviceScreenControlsItsDevice() {
        Device socket = add(SOCKET, 1, "Lamp");
        Device alarm = add(ALARM, 4, "Hub");
        Device curtain = add(CURTAIN, 7, "Blind");
        Device garage = add(GARAGE, 18, "Garage");
        Device rgb = add(RGB, 20, "Strip");
        DevListMainFragmentActivity main = AppRun.signIn(SOCKET, ALARM, CURTAIN, GARAGE, RGB);

        // Socket: on, seen by the device; then the device drops off and the banner shows.
        WIFIDeviceNewMainActivity lamp = AppRun.tapDevice(main, SOCKET, WIFIDeviceNewMainActivity.class);
        assertEquals(View.GONE, lamp.findViewById(R.id.wifi_offline_layout).getVisibility());
        lamp.findViewById(R.id.wifi_controller_img).performClick();
        // The first tap turns the socket on and the second turns it off, each proven by the stub's
        // status field.
        assertTrue(AppRun.waitFor(() -> socket.status == GatewayUtil.GW_ON));
        assertEquals(lamp.getString(R.string.CMD_打开), ((TextView) lamp.findViewById(R.id.status_text)).getText().toString());
        lamp.findViewById(R.id.wifi_controller_img).performClick();
        assertTrue(AppRun.waitFor(() -> socket.status == GatewayUtil.GW_OFF));
        socket.online = false;
        // After the stub is marked offline, a status push for the socket is what makes the screen
        // show its offline banner.
        AppRun.devices.push(SOCKET, 1, 0, null);
        assertTrue(AppRun.waitFor(() -> lamp.findViewById(R.id.wifi_offline_layout).getVisibility() == View.VISIBLE));
        lamp.findViewById(R.id.back).performClick();

        // Alarm hub: its info query goes unanswered; then arm, then disarm; the hub keeps the state
        // it reads back (0x0A03).
        alarm.online = false;
        // The toast count is taken before the screen opens, so any new toast raised by the
        // unanswered info query can be detected.
        int toasts = ShadowToast.shownToastCount();
        WIFIAlarmDeviceNewMainActivity hub = AppRun.tapDevice(main, ALARM, WIFIAlarmDeviceNewMainActivity.class);
        assertTrue(AppRun.waitFor(() -> ShadowToast.shownToastCount() > toasts));
        // The hub is back online before the arm tap, so the command gets an answer.
        alarm.online = true;
        hub.findViewById(R.id.wifi_controller_lock).performClick();
        assertTrue(AppRun.waitFor(() -> imageOf(hub, R.id.wifi_controller_lock) == R.drawable.new_wifi_control_lock));
        // armed returns the same state constant that the screen sent.
        assertEquals(GatewayUtil.GW_LOCK, armed(alarm));
        hub.findViewById(R.id.wifi_controller_unlock).performClick();
        assertTrue(AppRun.waitFor(() -> imageOf(hub, R.id.wifi_controller_unlock) == R.drawable.new_wifi_control_unlock_s));
        assertEquals(GatewayUtil.GW_UNLOCK, armed(alarm));
        hub.finish();

        // Curtain: up, then stop.
        WIFICurtianDeviceNewMainActivity blind = AppRun.tapDevice(main, CURTAIN, WIFICurtianDeviceNewMainActivity.class);
        blind.findViewById(R.id.up_img).performClick();
        // Up and stop each show up as the curtain stub's status.
        assertTrue(AppRun.waitFor(() -> curtain.status == GatewayUtil.GW_UP));
        blind.findViewById(R.id.stop_img).performClick();
        assertTrue(AppRun.waitFor(() -> curtain.status == GatewayUtil.GW_STOP));
        blind.finish();

        // Garage, left open since the list read it: the screen shows it open once its own status
        // query (0x050C) is answered, and a tap closes it; the device's LAN status message
        // (0x050D) that follows keeps it shown closed.
        garage.doorOpen = true;
        // LAN status broadcasts are collected from before the screen opens, so none sent after the
        // tap is missed.
        List<Intent> lan = AppRun.received("com.velvinix.dev.status.udp");
        WIFI18DeviceNewMainActivity door = AppRun.tapDevice(main, GARAGE, WIFI18DeviceNewMainActivity.class);
        assertTrue(AppRun.waitFor(() -> imageOf(door, R.id.wifi_controller_img) == R.drawable.new_wifi_garage_open));
        door.findViewById(R.id.wifi_controller_img).performClick();
        assertTrue(AppRun.waitFor(() -> !garage.doorOpen));
        // Waits for a broadcast whose PushEvent carries the garage's MAC.
        assertTrue(AppRun.waitFor(() -> lan.stream()
                .anyMatch(intent -> GARAGE.equals(((PushEvent) intent.getParcelableExtra("event")).getMac()))));
        // Runs the work posted to the main thread, so the screen has handled that message before
        // it is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, door.findViewById(R.id.status_text).getVisibility());
        // After the LAN message, the current gateway's first status parameter is still the close
        // constant.
        assertEquals(GatewayUtil.GW_PARAM_CLOSE, GatewayCache.getInstance().getCurrentGateway().getStatusParam()[0]);
        door.finish();

        // RGB: brightness, colour, colour temperature, seven colours.
        DevLedRGBControllerActivity strip = AppRun.tapDevice(main, RGB, DevLedRGBControllerActivity.class);
        slide(strip.findViewById(R.id.liangdu_bar), 60);
        // Brightness 60 reaches the stub together with the dimming status.
        assertTrue(AppRun.waitFor(() -> rgb.status == GatewayUtil.GW_TIAOGUANG && rgb.brightness == 60));
        tapRing(strip.findViewById(R.id.picker));
        // Any colour on the ring will do, because only the status is checked.
        assertTrue(AppRun.waitFor(() -> rgb.status == GatewayUtil.GW_TIAOSE));
        slide(strip.findViewById(R.id.sewen_bar), 40);
        // Colour temperature 40 lands in the first colour byte.
        assertTrue(AppRun.waitFor(() -> rgb.status == GatewayUtil.GW_TIAOWEN && rgb.colour[0] == 40));
        strip.findViewById(R.id.qicai).performClick();
        // The seven-colour button sends a speed of 5 along with its status.
        assertTrue(AppRun.waitFor(() -> rgb.status == GatewayUtil.GW_QICAI && rgb.speed == 5));
    }
}
