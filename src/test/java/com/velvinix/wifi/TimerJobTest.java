/*
 * Takes a socket's timer through add, edit, enable toggle and delete. Each step is checked on the
 * screens and in the timers the device holds. The list is driven through its ActivityController,
 * and a pause and resume after each change makes it show the device's current timers. Rows are
 * read by building their views from the adapter.
 */
package com.velvinix.wifi;

import static com.velvinix.AppRun.openDevice;
import static com.velvinix.AppRun.pickTime;
import static com.velvinix.AppRun.started;
import static com.velvinix.AppRun.tapDialogButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.velvinix.AppRun;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class TimerJobTest {
    private static final String USER = "timer@example.com";
    private static final String MAC = "AA:BB:CC:00:08:01";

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

    /** List, add (the time label shows the picked time), edit, enable and delete a timer. */
    @Test
    public void addEditEnableAndDeleteATimer() {
        Device device = AppRun.devices.addDevice(MAC, 1);
        WIFIDeviceNewMainActivity deviceScreen = openDevice(MAC, WIFIDeviceNewMainActivity.class);
        deviceScreen.findViewById(R.id.timer_task_layout1).performClick();
        ActivityController<TimerTaskListActivity> listScreen = started(deviceScreen, TimerTaskListActivity.class);
        TimerTaskListActivity list = listScreen.get();
        // The empty-list layout shows once the device's empty timer list has been read.
        assertTrue(AppRun.waitFor(() -> list.findViewById(R.id.kongkong_layout).getVisibility() == View.VISIBLE));

        list.findViewById(R.id.add).performClick();
        TimerTaskAddActivity add = AppRun.next(list, TimerTaskAddActivity.class);
        add.findViewById(R.id.select_time_layout).performClick();
        // The picked 7:30 shows as 07:30: the label pads both fields to two digits.
        pickTime(7, 30);
        assertEquals("07:30", ((TextView) add.findViewById(R.id.time_text)).getText().toString());
        // A confirm with a time but no day is refused with RFDSRW_选择时间, and nothing reaches the
        // device.
        add.findViewById(R.id.newmodconfirm).performClick();
        assertEquals(add.getString(R.string.RFDSRW_选择时间), ShadowToast.getTextOfLatestToast());
        assertTrue(device.timers.isEmpty());
        // Choosing tv_day1 is enough for the save to go through.
        add.findViewById(R.id.tv_day1).performClick();
        add.findViewById(R.id.newmodconfirm).performClick();
        assertTrue(AppRun.waitFor(add::isFinishing));
        assertEquals(1, device.timers.size());

        listScreen.pause().resume();
        ListView rows = list.findViewById(R.id.list);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("07:30", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // tv_day1 shows as entry 1 of day_of_week on the row.
        assertEquals(list.getResources().getStringArray(R.array.day_of_week)[1],
                ((TextView) row.findViewById(R.id.time)).getText().toString());
        // With no command chosen, a new timer shows CMD_打开.
        assertEquals(list.getString(R.string.CMD_打开), ((TextView) row.findViewById(R.id.dscmd)).getText().toString());

        // Tapping the row opens the edit screen for that timer, prefilled with its time.
        rows.performItemClick(row, 0, 0);
        TimerTaskEditActivity edit = AppRun.next(list, TimerTaskEditActivity.class);
        assertEquals("07:30", ((TextView) edit.findViewById(R.id.time_text)).getText().toString());
        edit.findViewById(R.id.select_time_layout).performClick();
        pickTime(21, 5);
        assertEquals("21:05", ((TextView) edit.findViewById(R.id.time_text)).getText().toString());
        // After the save with off_radio chosen, the device's byte 4 for the timer is 0.
        edit.findViewById(R.id.off_radio).performClick();
        edit.findViewById(R.id.newmodconfirm).performClick();
        assertTrue(AppRun.waitFor(edit::isFinishing));
        // There is a single timer, so firstEntry is the one just edited.
        byte[] timer = device.timers.firstEntry().getValue();
        assertEquals(0, timer[4]);

        listScreen.pause().resume();
        row = rows.getAdapter().getView(0, null, rows);
        assertEquals("21:05", ((TextView) row.findViewById(R.id.name)).getText().toString());
        CheckBox enabled = row.findViewById(R.id.onoff_checkBox);
        // The timer is enabled after the edit; its row's checkbox changes that straight from the
        // list, with no edit screen.
        assertTrue(enabled.isChecked());
        enabled.performClick();
        // The mask keeps only the top bit of byte 1; the wait ends once the device has stored that
        // bit as clear.
        assertTrue(AppRun.waitFor(() -> (device.timers.firstEntry().getValue()[1] & 0x80) == 0));

        rows.performItemClick(row, 0, 0);
        TimerTaskEditActivity delete = AppRun.next(list, TimerTaskEditActivity.class);
        // devaddbottom_panel on the edit screen asks for a delete, and 确定 confirms it.
        delete.findViewById(R.id.devaddbottom_panel).performClick();
        tapDialogButton(delete.getString(R.string.确定));
        assertTrue(AppRun.waitFor(delete::isFinishing));
        assertTrue(device.timers.isEmpty());
        listScreen.pause().resume();
        // After the reload the device has no timers, so the empty-list layout shows again.
        assertEquals(View.VISIBLE, list.findViewById(R.id.kongkong_layout).getVisibility());
    }
}
