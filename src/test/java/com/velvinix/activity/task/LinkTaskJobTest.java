/*
 * Drives scenes and linkage tasks on an alarm hub's RF screen against a stub hub. The stub cloud
 * lists the hub for the user, and the stub device host pairs a switch, a transmitter and a
 * dimmable bulb on it. The scene helper seeds one scene through the hub's own commands. The
 * helpers links and isOn read the hub's state back, so each UI step is checked on the hub as well
 * as on screen. The steps build on each other: the task is added, triggered, switched off, edited
 * and deleted in turn, and its saved record is restored at the end for the task list screen.
 */
package com.velvinix.activity.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.core.net.model.RFDevUtil;
import com.velvinix.AppRun;
import com.velvinix.activity.WIFIRFDevCmdSelectAcitivty;
import com.velvinix.activity.WIFIRFLinkMainActivity;
import com.velvinix.device.RfDataCache;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;
import com.velvinix.wifi.WIFIAlarmDeviceNewMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.Arrays;

import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class LinkTaskJobTest {
    private static final String USER = "linktask@example.com";
    private static final String HUB = "AA:BB:CC:00:0B:03";

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        AppRun.rememberUser(USER, "pass1234");
        // The cloud lists the hub with type 4, the same type the test gives the stub device.
        AppRun.http.addDevice(USER, HUB, 4, "Alarm hub");
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    /** The hub's link tasks (20 bytes each: id flag trigger4 cmd other4 execute4 cmd other4) as it lists them. */
    private static byte[] links(Device hub) {
        // The reply's first byte is skipped, leaving only the task records, so an empty task list
        // gives length 0.
        byte[] reply = hub.hub.handle(0x0904, null);
        return Arrays.copyOfRange(reply, 1, reply.length);
    }

    private static boolean isOn(Device hub, byte[] id) {
        // Bit 0 of byte 22 in the hub's 0x0604 reply for a device id is read as that device's on
        // state.
        return BitUtil.isBitSet(hub.hub.handle(0x0604, id)[22], 0);
    }

    /** A scene made on the hub before, with one action (0x0705, then 0x070C as the app sends them). */
    private static void scene(Device hub, String name, byte[] dev, int cmd, int parm) {
        // The 20-byte payload is: a zero byte, the name in 17 bytes, then 1 and 0.
        byte[] add = ByteBuffer.allocate(20).put((byte) 0).put(BitUtil.stringToBytes(name, 17)).put((byte) 1)
                .put((byte) 0).array();
        // Byte 1 of the reply is taken as the new scene's id, which the action below refers to.
        byte sceneId = hub.hub.handle(0x0705, add)[1];
        // The 11-byte action is: scene id, 0, the 4-byte device id, the command, the parameter,
        // then three zero bytes.
        hub.hub.handle(0x070C, ByteBuffer.allocate(11).put(sceneId).put((byte) 0).put(dev).put((byte) cmd)
                .put((byte) parm).put(new byte[3]).array());
    }

    /** Signs in and opens the alarm hub's RF screen once its devices are loaded. */
    private static WIFIRFLinkMainActivity openRfScreen() {
        WIFIAlarmDeviceNewMainActivity alarm = AppRun.openDevice(HUB, WIFIAlarmDeviceNewMainActivity.class);
        alarm.findViewById(R.id.rfdev_layout).performClick();
        WIFIRFLinkMainActivity rf = AppRun.next(alarm, WIFIRFLinkMainActivity.class);
        // Waiting for the cache to hold one device makes sure the hub's devices are loaded before
        // any tab or add screen reads them.
        assertTrue(AppRun.waitFor(() -> RfDataCache.getInstance().getTypeOneDevs().size() == 1));
        return rf;
    }

    /**
     * On the alarm hub's RF screen: the scene tab lists the hub's scene and runs it (it dims a
     * light to its level); on the linkage tab, add a
     * task (a transmitter's "on" switches a device on), see the trigger switch the device, switch
     * the task off so the trigger does nothing, change its action, then delete it. A switch the
     * hub doesn't answer is taken back, on the tab and on the task list screen.
     */
    @Test
    public void addTriggerDisableEditAndDeleteALinkageTask() {
        Device hub = AppRun.devices.addDevice(HUB, 4);
        byte[] lamp = hub.hub.pair(RFDevUtil.Switch, "Lamp");
        byte[] remote = hub.hub.pair(RFDevUtil.TRANSMITTER, "Remote");
        byte[] ceiling = hub.hub.pair(RFDevUtil.LEDBulbDim, "Ceiling");
        scene(hub, "Evening", ceiling, RFDevUtil.MD_LED, RFDevUtil.MD_LV3);
        WIFIRFLinkMainActivity rf = openRfScreen();
        rf.findViewById(R.id.tab2).performClick();
        assertTrue(AppRun.waitFor(() -> rf.fragments.get(1).getView() != null
                && ((GridView) rf.fragments.get(1).getView().findViewById(R.id.gridView)).getAdapter() != null));
        GridView grid = rf.fragments.get(1).getView().findViewById(R.id.gridView);
        // The scene tab grid has two items, with the seeded scene at position 0.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Evening", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.name_textView))
                .getText().toString());
        grid.performItemClick(null, 0, 0);
        assertTrue(AppRun.waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.QJ_情景执行成功)
                .equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(isOn(hub, ceiling));
        // Byte 24 of the same reply holds the bulb's level, which the scene set to MD_LV3.
        assertEquals(RFDevUtil.MD_LV3, hub.hub.handle(0x0604, ceiling)[24]);

        rf.findViewById(R.id.tab4).performClick();
        assertTrue(AppRun.waitFor(() -> rf.fragments.get(3).getView() != null
                && rf.fragments.get(3).getView().findViewById(R.id.kongkong_layout).getVisibility() == View.VISIBLE));
        View tab = rf.fragments.get(3).getView();
        tab.findViewById(R.id.add).performClick();
        LinkTaskAddActivity add = AppRun.next(rf, LinkTaskAddActivity.class);
        // The add screen preselects Remote as the trigger and Lamp as the target, so confirming at
        // once saves that pair.
        assertEquals("Remote", ((TextView) add.findViewById(R.id.textview_trans_name)).getText().toString());
        assertEquals("Lamp", ((TextView) add.findViewById(R.id.textview_devname)).getText().toString());
        add.findViewById(R.id.newmodconfirm).performClick();
        assertTrue(AppRun.waitFor(add::isFinishing));
        byte[] link = links(hub);
        // One record, laid out as id(0) flag(1) trigger(2–5) cmd(6) other(7–10) execute(11–14)
        // cmd(15) other(16–19), so the ids are compared at offsets 2 and 11.
        assertEquals(20, link.length);
        // Bit 7 of the flag byte is set for a new task; switching the task off later is checked by
        // this same bit being cleared.
        assertTrue(BitUtil.isBitSet(link[1], 7));
        assertTrue(Arrays.equals(remote, Arrays.copyOfRange(link, 2, 6)));
        assertTrue(Arrays.equals(lamp, Arrays.copyOfRange(link, 11, 15)));

        hub.hub.trigger(remote, RFDevUtil.MD_ON);
        // The stub hub runs matching tasks inside trigger, so the lamp is on as soon as the call
        // returns.
        assertTrue(isOn(hub, lamp));

        // the list row; switch the task off
        ListView list = tab.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Remote", ((TextView) row.findViewById(R.id.trans_name)).getText().toString());
        assertEquals("Lamp", ((TextView) row.findViewById(R.id.dev_name)).getText().toString());
        row.findViewById(R.id.onoff_checkBox).performClick();
        assertTrue(AppRun.waitFor(() -> !BitUtil.isBitSet(links(hub)[1], 7)));
        // a switch the hub doesn't answer is taken back, in the row and in the task the edit sends
        AppRun.switchUnanswered(hub, list, row);
        // The lamp is switched off directly on the hub, so a lamp that is on after the trigger
        // could only mean the disabled task ran.
        hub.hub.handle(0x060B, new byte[]{lamp[0], lamp[1], lamp[2], lamp[3], RFDevUtil.MD_OFF});
        hub.hub.trigger(remote, RFDevUtil.MD_ON);
        assertFalse(isOn(hub, lamp));

        // change its action
        list.performItemClick(null, 0, 0);
        LinkTaskAddActivity edit = AppRun.next(rf, LinkTaskAddActivity.class);
        edit.findViewById(R.id.row4).performClick();
        // Position 1 of the command list is chosen; the check below shows that this saves MD_OFF
        // as the execute command in byte 15.
        AppRun.choose(edit, WIFIRFDevCmdSelectAcitivty.class, R.id.list, 1);
        edit.findViewById(R.id.newmodconfirm).performClick();
        assertTrue(AppRun.waitFor(edit::isFinishing));
        assertEquals(RFDevUtil.MD_OFF, links(hub)[15]);

        // delete it
        link = links(hub);
        list.performItemClick(null, 0, 0);
        LinkTaskAddActivity delete = AppRun.next(rf, LinkTaskAddActivity.class);
        delete.findViewById(R.id.devaddbottom_panel).performClick();
        AppRun.tapDialogButton(delete.getString(R.string.确定));
        assertTrue(AppRun.waitFor(delete::isFinishing));
        // After the delete, the hub holds no records and the tab's list is empty.
        assertEquals(0, links(hub).length);
        assertEquals(0, list.getAdapter().getCount());

        // the task list screen shows a task the hub has, and takes back a switch the hub doesn't
        // answer
        hub.hub.handle(0x0905, link);
        LinkTaskListActivity screen = Robolectric.buildActivity(LinkTaskListActivity.class).setup().get();
        ListView tasks = screen.findViewById(R.id.list);
        assertTrue(AppRun.waitFor(() -> tasks.getAdapter() != null));
        assertEquals(1, tasks.getCount());
        AppRun.switchUnanswered(hub, tasks, tasks.getAdapter().getView(0, null, tasks));
    }
}
