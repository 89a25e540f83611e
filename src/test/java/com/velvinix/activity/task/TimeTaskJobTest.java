/*
 * Drives the timed task screens end to end against a simulated hub. Each test signs in, pairs one
 * RF switch on the hub, opens the hub's RF screen, and then creates, disables, edits and deletes a
 * weekly timer through the UI. After each step it reads the hub's own timer list through timers(),
 * so every check compares what the screens sent with what the hub stored. The class setup starts
 * the hosts once and puts the hub on the account. openTimedTaskTab must run after the hub device
 * exists, because it waits for the paired switch to reach RfDataCache.
 */
package com.velvinix.activity.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.core.net.model.RFDevUtil;
import com.core.net.model.RFTimerUtil;
import com.velvinix.AppRun;
import com.velvinix.activity.WIFIRFDevCmdSelectAcitivty;
import com.velvinix.activity.WIFIRFMainActivity;
import com.velvinix.device.RfDataCache;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;
import com.velvinix.wifi.WIFIDeviceMainActivity;
import com.velvinix.wifi.WIFIDeviceNewMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class TimeTaskJobTest {
    private static final String USER = "timetask@example.com";
    private static final String HUB = "AA:BB:CC:00:0B:02";

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        AppRun.rememberUser(USER, "pass1234");
        // The hub is put on the account in the cloud stub once. The test itself creates the
        // matching simulated device through AppRun.devices, so both calls must use HUB.
        AppRun.http.addDevice(USER, HUB, 3, "Bridge");
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    /** The hub's RF timers (20 bytes each: id flag type time8 dev4 cmd other4) as it lists them. */
    private static byte[] timers(Device hub) {
        // Byte 0 of the reply is dropped and the rest kept, so an empty list gives length 0 and
        // one timer gives 20 bytes. A timer's fields then sit at id 0, flag 1, type 2, time 3 to
        // 10, device 11 to 14, command 15 and other 16 to 19.
        byte[] reply = hub.hub.handle(0x0804, null);
        return Arrays.copyOfRange(reply, 1, reply.length);
    }

    /** Signs in, opens the hub's RF screen once its devices are loaded, and shows the timed task tab. */
    private static WIFIRFMainActivity openTimedTaskTab() {
        WIFIDeviceNewMainActivity bridge = AppRun.openDevice(HUB, WIFIDeviceNewMainActivity.class);
        bridge.findViewById(R.id.rfdev_layout).performClick();
        WIFIRFMainActivity rf = AppRun.next(bridge, WIFIRFMainActivity.class);
        // The tab is switched only after exactly one type-zero device is cached, the lamp paired
        // by the test, because the add screen shows that device's name.
        assertTrue(AppRun.waitFor(() -> RfDataCache.getInstance().getTypeZeroDevs().size() == 1));
        rf.findViewById(R.id.tab3).performClick();
        return rf;
    }

    /**
     * From the timed task tab: add a weekly timer (days through TimeTypeActivity, time through the
     * picker), see it listed, switch it off, change its action, then delete it. A switch the hub
     * doesn't answer is taken back, on the tab and on the gateway menu's timed task list.
     */
    @Test
    public void addDisableEditAndDeleteATimedTask() {
        Device hub = AppRun.devices.addDevice(HUB, 3);
        byte[] lamp = hub.hub.pair(RFDevUtil.Switch, "Lamp");
        WIFIRFMainActivity rf = openTimedTaskTab();
        // The third fragment's empty-state layout becomes visible once the hub has listed no
        // timers, and that fragment's view is then used for the whole test.
        assertTrue(AppRun.waitFor(() -> rf.fragments.get(2).getView() != null
                && rf.fragments.get(2).getView().findViewById(R.id.kongkong_layout).getVisibility() == View.VISIBLE));
        View tab = rf.fragments.get(2).getView();

        tab.findViewById(R.id.add).performClick();
        TimeTaskAddActivity add = AppRun.next(rf, TimeTaskAddActivity.class);
        assertEquals("Lamp", ((TextView) add.findViewById(R.id.textview_devname)).getText().toString());
        // a new timer has no time until one is picked: nothing is sent
        add.findViewById(R.id.newmodconfirm).performClick();
        assertEquals(add.getString(R.string.TS_请选择时间), ShadowToast.getTextOfLatestToast());
        assertEquals(0, timers(hub).length);
        add.findViewById(R.id.row2).performClick();
        // Picks week mode with days 0 and 2 of day_of_week, which the row later shows as those two
        // names joined by a comma and a space.
        AppRun.choose(add, TimeTypeActivity.class, R.id.week, 0, 2);
        add.findViewById(R.id.row3).performClick();
        AppRun.pickTime(7, 30);
        add.findViewById(R.id.newmodconfirm).performClick();
        assertTrue(AppRun.waitFor(add::isFinishing));
        byte[] timer = timers(hub);
        // Exactly one 20-byte timer is stored: week type, flag bit 7 set for a new enabled timer,
        // the lamp's 4-byte id at 11 to 14, and the on command at 15 since no action was chosen.
        assertEquals(20, timer.length);
        assertEquals(RFTimerUtil.EVERY_WEEK, timer[2]);
        assertTrue(BitUtil.isBitSet(timer[1], 7));
        assertTrue(Arrays.equals(lamp, Arrays.copyOfRange(timer, 11, 15)));
        assertEquals(RFDevUtil.MD_ON, timer[15]);

        // the list row, read back from the gateway's form
        ListView list = tab.findViewById(R.id.list);
        // The row is built from the timer the gateway lists back, so the time, the days and the
        // name show that the stored form reads back the same.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("07:30", ((TextView) row.findViewById(R.id.date_text)).getText().toString());
        String[] days = rf.getResources().getStringArray(R.array.day_of_week);
        assertEquals(days[0] + ", " + days[2], ((TextView) row.findViewById(R.id.time_type)).getText().toString());
        assertEquals("Lamp", ((TextView) row.findViewById(R.id.dsname)).getText().toString());

        // switch it off
        row.findViewById(R.id.onoff_checkBox).performClick();
        // Switching off clears only flag bit 7 on the hub, and waitFor polls the hub until it
        // does.
        assertTrue(AppRun.waitFor(() -> !BitUtil.isBitSet(timers(hub)[1], 7)));
        // a switch the hub doesn't answer is taken back, in the row and in the timer the edit sends
        AppRun.switchUnanswered(hub, list, row);

        // change its action
        list.performItemClick(null, 0, 0);
        // Tapping the row reopens the add screen for that timer.
        TimeTaskAddActivity edit = AppRun.next(rf, TimeTaskAddActivity.class);
        edit.findViewById(R.id.devrow2).performClick();
        // Entry 1 of the command list becomes the action, which the checks below show is the off
        // command. The disabled flag set by the earlier switch is sent again unchanged.
        AppRun.choose(edit, WIFIRFDevCmdSelectAcitivty.class, R.id.list, 1);
        edit.findViewById(R.id.newmodconfirm).performClick();
        assertTrue(AppRun.waitFor(edit::isFinishing));
        timer = timers(hub);
        assertEquals(RFDevUtil.MD_OFF, timer[15]);
        assertFalse(BitUtil.isBitSet(timer[1], 7));
        // Changing the action leaves the time as it was.
        assertEquals("07:30", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.date_text))
                .getText().toString());

        // delete it
        list.performItemClick(null, 0, 0);
        TimeTaskAddActivity delete = AppRun.next(rf, TimeTaskAddActivity.class);
        // Delete sits in the edit screen's bottom panel and needs the dialog's confirm before
        // anything is sent.
        delete.findViewById(R.id.devaddbottom_panel).performClick();
        AppRun.tapDialogButton(delete.getString(R.string.确定));
        assertTrue(AppRun.waitFor(delete::isFinishing));
        assertEquals(0, timers(hub).length);
        assertEquals(0, list.getAdapter().getCount());

        // the gateway menu's timed task list shows a timer the hub has, and takes back a switch
        // the hub doesn't answer
        hub.hub.handle(0x0805, timer);
        // The gateway menu is built directly, and its list item at position 7 opens
        // TimeTaskListActivity.
        WIFIDeviceMainActivity menu = Robolectric.buildActivity(WIFIDeviceMainActivity.class).setup().get();
        ((ListView) menu.findViewById(R.id.list)).performItemClick(null, 7, 0);
        TimeTaskListActivity screen = AppRun.next(menu, TimeTaskListActivity.class);
        ListView timersList = screen.findViewById(R.id.list);
        // The test waits for the list's adapter to be set before counting rows.
        assertTrue(AppRun.waitFor(() -> timersList.getAdapter() != null));
        assertEquals(1, timersList.getCount());
        AppRun.switchUnanswered(hub, timersList, timersList.getAdapter().getView(0, null, timersList));
    }
}
