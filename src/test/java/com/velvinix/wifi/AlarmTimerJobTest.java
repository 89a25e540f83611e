/*
 * Exercises the alarm hub's timer list against a stub device. It opens the list empty, adds a
 * timer at a picked time and day, edits it, toggles its switch, deletes it, and finally hits the
 * limit of twenty. After each change the hub's stored timers are read straight from the stub
 * through hubTimers, and the screen's rows are read through the list adapter after the list screen
 * is paused and resumed. A single test runs the whole sequence, so each step depends on the state
 * the one before left on the hub.
 */
package com.velvinix.wifi;

import static com.velvinix.AppRun.openDevice;
import static com.velvinix.AppRun.pickTime;
import static com.velvinix.AppRun.started;
import static com.velvinix.AppRun.tapDialogButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.velvinix.AppRun;
import com.velvinix.wifi.alarmtimer.TimerTaskAddActivity;
import com.velvinix.wifi.alarmtimer.TimerTaskEditActivity;
import com.velvinix.wifi.alarmtimer.TimerTaskListActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class AlarmTimerJobTest {
    private static final String USER = "alarm@example.com";
    /**
     * The same MAC is registered with the HTTP stub in setup and used for the device stub the test
     * creates, so both describe one hub.
     */
    private static final String MAC = "AA:BB:CC:00:08:02";

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        AppRun.rememberUser(USER, "pass1234");
        // The hub is added to the account on the HTTP stub before any test signs in.
        AppRun.http.addDevice(USER, MAC, 9, "Alarm hub");
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    /** The alarm timer records the hub keeps (0x0A12 without the result byte). */
    private static byte[] hubTimers(Device hub) {
        // Sends the command with an empty payload and drops the first reply byte, so one stored
        // timer yields 8 bytes and no timer yields an empty array.
        byte[] reply = hub.handle(0x0A12, new byte[0]);
        return Arrays.copyOfRange(reply, 1, reply.length);
    }

    /** Arm at a picked time, edit it to disarm, switch it off, delete it; at 20 schedules no more are added. */
    @Test
    public void armAndDisarmSchedules() {
        Device hub = AppRun.devices.addDevice(MAC, 9);
        WIFIAlarmDeviceNewMainActivity hubScreen = openDevice(MAC, WIFIAlarmDeviceNewMainActivity.class);
        hubScreen.findViewById(R.id.time_layout).performClick();
        ActivityController<TimerTaskListActivity> listScreen = started(hubScreen, TimerTaskListActivity.class);
        TimerTaskListActivity list = listScreen.get();
        // The empty-list layout becomes visible once the hub has answered with no timers.
        assertTrue(AppRun.waitFor(() -> list.findViewById(R.id.kongkong_layout).getVisibility() == View.VISIBLE));

        list.findViewById(R.id.add).performClick();
        TimerTaskAddActivity add = AppRun.next(list, TimerTaskAddActivity.class);
        add.findViewById(R.id.select_time_layout).performClick();
        // Picking 22:00 in the time dialog shows up on the add screen as the zero-padded string
        // 22:00.
        pickTime(22, 0);
        assertEquals("22:00", ((TextView) add.findViewById(R.id.time_text)).getText().toString());
        // The row later shows entry 5 of the day-of-week array, so this day view and that array
        // index line up.
        add.findViewById(R.id.tv_day5).performClick();
        add.findViewById(R.id.newmodconfirm).performClick();
        assertTrue(AppRun.waitFor(add::isFinishing));
        // One timer takes exactly 8 bytes on the hub; byte 4 holds 1 here and becomes 0 after the
        // edit below picks the off radio.
        assertEquals(8, hubTimers(hub).length);
        assertEquals(1, hubTimers(hub)[4]);

        // The list screen is paused and resumed before its rows are read, so the rows reflect the
        // hub after the add.
        listScreen.pause().resume();
        ListView rows = list.findViewById(R.id.list);
        // getView builds row 0 straight from the adapter with no recycled view, so the row can be
        // checked without laying out the list.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("22:00", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(list.getString(R.string.CMD_布防), ((TextView) row.findViewById(R.id.dscmd)).getText().toString());
        assertEquals(list.getResources().getStringArray(R.array.day_of_week)[5],
                ((TextView) row.findViewById(R.id.time)).getText().toString());

        rows.performItemClick(row, 0, 0);
        TimerTaskEditActivity edit = AppRun.next(list, TimerTaskEditActivity.class);
        assertEquals("22:00", ((TextView) edit.findViewById(R.id.time_text)).getText().toString());
        edit.findViewById(R.id.select_time_layout).performClick();
        pickTime(6, 45);
        // The off radio switches the command to disarm, which the hub stores as 0 at byte 4 and
        // the row shows with the disarm string.
        edit.findViewById(R.id.off_radio).performClick();
        edit.findViewById(R.id.newmodconfirm).performClick();
        assertTrue(AppRun.waitFor(edit::isFinishing));
        assertEquals(0, hubTimers(hub)[4]);

        listScreen.pause().resume();
        row = rows.getAdapter().getView(0, null, rows);
        assertEquals("06:45", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(list.getString(R.string.CMD_撤防), ((TextView) row.findViewById(R.id.dscmd)).getText().toString());
        CheckBox enabled = row.findViewById(R.id.onoff_checkBox);
        // The row's checkbox sends the change directly from the list, and the success toast is the
        // sign that the hub answered.
        enabled.performClick();
        assertTrue(AppRun.waitFor(() -> list.getString(R.string.TS_操作成功).equals(ShadowToast.getTextOfLatestToast())));
        // The top bit of byte 1 is clear once the timer is switched off.
        assertEquals(0, hubTimers(hub)[1] & 0x80);

        rows.performItemClick(row, 0, 0);
        TimerTaskEditActivity delete = AppRun.next(list, TimerTaskEditActivity.class);
        // On the edit screen the bottom panel is the delete action, and a dialog confirms it.
        delete.findViewById(R.id.devaddbottom_panel).performClick();
        tapDialogButton(delete.getString(R.string.确定));
        assertTrue(AppRun.waitFor(delete::isFinishing));
        // After the delete the hub returns no timer bytes at all, and the list falls back to its
        // empty layout.
        assertEquals(0, hubTimers(hub).length);
        listScreen.pause().resume();
        assertEquals(View.VISIBLE, list.findViewById(R.id.kongkong_layout).getVisibility());

        // Twenty timers are written into the stub directly, without the app, to fill the hub up to
        // the limit.
        for (int i = 0; i < 20; i++) {
            hub.handle(0x0A0F, new byte[] {0, (byte) 0x81, 12, 0, 1, 0, 0, 0});
        }
        hubScreen.findViewById(R.id.time_layout).performClick();
        ActivityController<TimerTaskListActivity> fullScreen = started(hubScreen, TimerTaskListActivity.class);
        // Waits on the list screen's static timerTasks until all twenty are loaded.
        assertTrue(AppRun.waitFor(() -> TimerTaskListActivity.timerTasks.size() == 20));
        fullScreen.get().findViewById(R.id.add).performClick();
        assertEquals(list.getString(R.string.TS_最多添加n个定时任务, 20), ShadowToast.getTextOfLatestToast());
        // At the limit the add button shows a toast with the count 20 and starts no screen.
        assertNull(shadowOf(fullScreen.get()).getNextStartedActivity());
    }
}
