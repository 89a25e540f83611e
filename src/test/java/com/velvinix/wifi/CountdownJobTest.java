/*
 * Checks the countdown screen for a plain socket and for the garage door: setting a duration and a
 * command, reading back the running countdown, and cancelling it. The stub devices keep the
 * countdown bytes they were sent, null once cancelled, and the test compares the leading bytes
 * with fixed arrays. The socket and the garage reach the same add screen from differently named
 * rows of their own device screens. The garage's countdown carries two extra bytes for its
 * parameter command.
 */
package com.velvinix.wifi;

import static com.velvinix.AppRun.pickTime;
import static com.velvinix.AppRun.signIn;
import static com.velvinix.AppRun.tapDevice;
import static com.velvinix.AppRun.tapDialogButton;
import static com.velvinix.wifi.DeviceScreenRun.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.velvinix.AppRun;
import com.velvinix.activity.DevListMainFragmentActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class CountdownJobTest {
    private static final String USER = "countdown@example.com";
    private static final String SOCKET = "AA:BB:CC:00:08:03";
    private static final String DOOR = "AA:BB:CC:00:08:04";

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        AppRun.rememberUser(USER, "pass1234");
        AppRun.http.addDevice(USER, SOCKET, 1, "Socket");
        // Both devices belong to one account, so a single sign-in lists them together.
        AppRun.http.addDevice(USER, DOOR, 18, "Garage");
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    /** Set a countdown, see it, cancel it; the garage door's countdown opens and closes the door. */
    @Test
    public void setSeeAndCancelACountdown() {
        Device socket = AppRun.devices.addDevice(SOCKET, 1);
        Device door = AppRun.devices.addDevice(DOOR, 18);
        DevListMainFragmentActivity main = signIn(SOCKET, DOOR);
        WIFIDeviceNewMainActivity socketScreen = tapDevice(main, SOCKET, WIFIDeviceNewMainActivity.class);
        socketScreen.findViewById(R.id.countdown_task_layout1).performClick();
        CountdownTimeTaskAddActivity add = AppRun.next(socketScreen, CountdownTimeTaskAddActivity.class);
        // A hidden delete panel means no countdown is running yet.
        assertTrue(AppRun.waitFor(() -> add.findViewById(R.id.devaddbottom_panel).getVisibility() == View.GONE));
        // Before any choice, the command row of the socket shows the close-command string.
        assertEquals(add.getString(R.string.CMD_关闭), text(add, R.id.cmd2_text));
        add.findViewById(R.id.newmodconfirm).performClick();
        // Confirming before a time is picked only shows the choose-time toast.
        assertEquals(add.getString(R.string.RFDSRW_选择时间), ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.select_time_layout).performClick();
        // 01:30 is held as 1 × 60 + 30 = 90 minutes, the value that reaches the device.
        pickTime(1, 30);
        assertEquals("01:30", text(add, R.id.time_text));
        add.findViewById(R.id.off_radio).performClick();
        add.findViewById(R.id.newmodconfirm).performClick();
        assertTrue(AppRun.waitFor(add::isFinishing));
        // 90 minutes, then off
        assertArrayEquals(new byte[] {1, 0, 90, 0}, Arrays.copyOf(socket.countdown, 4));

        socketScreen.findViewById(R.id.countdown_task_layout1).performClick();
        CountdownTimeTaskAddActivity current = AppRun.next(socketScreen, CountdownTimeTaskAddActivity.class);
        // While a countdown runs, the current layout shows its duration and command together on
        // one line.
        assertTrue(AppRun.waitFor(() -> current.findViewById(R.id.new_wifi_current_layout).getVisibility() == View.VISIBLE));
        assertEquals("01:30 " + add.getString(R.string.CMD_关闭), text(current, R.id.new_wifi_current_text));
        current.findViewById(R.id.devaddbottom_panel).performClick();
        tapDialogButton(current.getString(R.string.确定));
        assertTrue(AppRun.waitFor(current::isFinishing));
        // Cancelling leaves the stub's countdown null.
        assertNull(socket.countdown);

        socketScreen.finish();
        WIFI18DeviceNewMainActivity doorScreen = tapDevice(main, DOOR, WIFI18DeviceNewMainActivity.class);
        // The garage screen's countdown row has a different id from the socket's.
        doorScreen.findViewById(R.id.countdown_task_layout).performClick();
        CountdownTimeTaskAddActivity doorAdd = AppRun.next(doorScreen, CountdownTimeTaskAddActivity.class);
        assertTrue(AppRun.waitFor(() -> doorAdd.findViewById(R.id.devaddbottom_panel).getVisibility() == View.GONE));
        doorAdd.findViewById(R.id.select_time_layout).performClick();
        // No command is picked here, yet the stored bytes end with the open parameter, while 0, 10
        // is the ten-minute duration.
        pickTime(0, 10);
        doorAdd.findViewById(R.id.newmodconfirm).performClick();
        assertTrue(AppRun.waitFor(doorAdd::isFinishing));
        // the parameter command 8 with 3: open the door
        assertArrayEquals(new byte[] {1, 0, 10, 8, 3}, Arrays.copyOf(door.countdown, 5));
    }
}
