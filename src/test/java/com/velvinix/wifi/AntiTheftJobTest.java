/*
 * Covers a socket's anti-theft schedule: setting its start, end and interval, the refusal when the
 * end lies before the start, reading the saved schedule back, and deleting it. The stub device
 * keeps the schedule in its antiTheft bytes, which are null when none is set, and the test decodes
 * them with a ByteBuffer. Expected times come from today, which builds the epoch second for a
 * given hour and minute of the current day, the same way both the screen text and the stored
 * record are checked.
 */
package com.velvinix.wifi;

import static com.velvinix.AppRun.openDevice;
import static com.velvinix.AppRun.pickOption;
import static com.velvinix.AppRun.pickTime;
import static com.velvinix.AppRun.pickTimeToday;
import static com.velvinix.AppRun.tapDialogButton;
import static com.velvinix.wifi.DeviceScreenRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.velvinix.AppRun;
import com.velvinix.util.TimeUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.Calendar;

import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class AntiTheftJobTest {
    private static final String USER = "antitheft@example.com";
    private static final String MAC = "AA:BB:CC:00:08:05";

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        AppRun.rememberUser(USER, "pass1234");
        AppRun.http.addDevice(USER, MAC, 1, "Socket");
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    /** Today at that time, in epoch seconds. */
    private static long today(int hour, int minute) {
        // Works in the default time zone on today's date and zeroes seconds and milliseconds, so
        // today(20, 0) is the epoch second of 20:00:00 local time today.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    /** Set from, to and interval (to before from is refused), see them again, delete them. */
    @Test
    public void setSeeAndDeleteAntiTheft() {
        Device device = AppRun.devices.addDevice(MAC, 1);
        WIFIDeviceNewMainActivity deviceScreen = openDevice(MAC, WIFIDeviceNewMainActivity.class);
        deviceScreen.findViewById(R.id.absence_task_layout1).performClick();
        AntiThiefAddActivity add = AppRun.next(deviceScreen, AntiThiefAddActivity.class);
        // Waits until the screen has loaded and hidden its delete panel, which is the state for a
        // device with no schedule.
        assertTrue(AppRun.waitFor(() -> add.findViewById(R.id.devaddbottom_panel).getVisibility() == View.GONE));

        add.findViewById(R.id.row1).performClick();
        pickTime(20, 0);
        // "To" opens on its default, an hour from now: tomorrow after 23:00.
        add.findViewById(R.id.row2).performClick();
        // An end of 06:00 today lies before the 20:00 start, so confirming only shows the
        // choose-time toast and the device stays without a schedule.
        pickTimeToday(6, 0);
        add.findViewById(R.id.newmodconfirm).performClick();
        assertEquals(add.getString(R.string.RFDSRW_选择时间), ShadowToast.getTextOfLatestToast());
        assertNull(device.antiTheft);

        add.findViewById(R.id.row2).performClick();
        pickTimeToday(23, 30);
        add.findViewById(R.id.row3).performClick();
        // Option 29 of the interval picker is 30 minutes, as the interval text checked below
        // shows.
        pickOption(29);
        assertEquals(TimeUtils.formatShortTimestamp(today(20, 0)), text(add, R.id.new_wifi_from_text));
        assertEquals(TimeUtils.formatShortTimestamp(today(23, 30)), text(add, R.id.new_wifi_to_text));
        assertEquals("30" + add.getString(R.string.分钟), text(add, R.id.new_wifi_interval_text));
        add.findViewById(R.id.newmodconfirm).performClick();
        assertTrue(AppRun.waitFor(add::isFinishing));
        // The record is a leading byte of 1, then start and end as 8-byte epoch seconds, then the
        // interval in minutes as one byte, 18 bytes in all.
        ByteBuffer record = ByteBuffer.wrap(device.antiTheft);
        assertEquals(1, record.get());
        assertEquals(today(20, 0), record.getLong());
        assertEquals(today(23, 30), record.getLong());
        assertEquals(30, record.get());

        deviceScreen.findViewById(R.id.absence_task_layout1).performClick();
        AntiThiefAddActivity current = AppRun.next(deviceScreen, AntiThiefAddActivity.class);
        // With a schedule present the screen shows its delete panel and fills the three rows from
        // the device.
        assertTrue(AppRun.waitFor(() -> current.findViewById(R.id.devaddbottom_panel).getVisibility() == View.VISIBLE));
        assertEquals(TimeUtils.formatShortTimestamp(today(20, 0)), text(current, R.id.new_wifi_from_text));
        assertEquals(TimeUtils.formatShortTimestamp(today(23, 30)), text(current, R.id.new_wifi_to_text));
        assertEquals("30" + add.getString(R.string.分钟), text(current, R.id.new_wifi_interval_text));
        current.findViewById(R.id.devaddbottom_panel).performClick();
        // Confirming the dialog deletes the schedule, after which the stub holds null again.
        tapDialogButton(current.getString(R.string.确定));
        assertTrue(AppRun.waitFor(current::isFinishing));
        assertNull(device.antiTheft);
    }
}
