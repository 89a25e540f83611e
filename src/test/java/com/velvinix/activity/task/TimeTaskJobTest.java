package com.velvinix.activity.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.contrarywind.view.WheelView;
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.core.net.model.RFDevUtil;
import com.velvinix.AppRun;
import com.velvinix.activity.DevListMainFragmentActivity;
import com.velvinix.activity.WIFIRFDevCmdSelectAcitivty;
import com.velvinix.activity.WIFIRFMainActivity;
import com.velvinix.device.RfDataCache;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;
import com.velvinix.wifi.WIFIDeviceNewMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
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
        AppRun.http.addDevice(USER, HUB, 3, "Bridge");
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    /** A device paired on the hub before (0x0605 as the app sends it); its 4-byte id. */
    private static byte[] paired(Device hub, int type, String name) {
        byte[] add = ByteBuffer.allocate(22).put((byte) 0).putShort((short) type).put(new byte[2])
                .put(BitUtil.stringToBytes(name, 17)).array();
        return Arrays.copyOfRange(hub.hub.handle(0x0605, add, hub), 1, 5);
    }

    /** The hub's RF timers (20 bytes each: id flag type time8 dev4 cmd other4) as it lists them. */
    private static byte[] timers(Device hub) {
        byte[] reply = hub.hub.handle(0x0804, null, hub);
        return Arrays.copyOfRange(reply, 1, reply.length);
    }

    /** Signs in, opens the hub's RF screen once its devices are loaded, and shows the timed task tab. */
    private static WIFIRFMainActivity openTimedTaskTab() {
        DevListMainFragmentActivity main = AppRun.launchSignedIn();
        assertTrue(AppRun.waitFor(() -> {
            Gateway gw = GatewayCache.getInstance().getGatewayForMac(HUB);
            return gw != null && gw.isCheckOnline();
        }));
        ((ListView) main.findViewById(R.id.list)).performItemClick(null, 0, 0);
        WIFIDeviceNewMainActivity bridge = AppRun.next(main, WIFIDeviceNewMainActivity.class);
        bridge.findViewById(R.id.rfdev_layout).performClick();
        WIFIRFMainActivity rf = AppRun.next(bridge, WIFIRFMainActivity.class);
        assertTrue(AppRun.waitFor(() -> RfDataCache.getInstance().getTypeZeroDevs().size() == 1));
        rf.findViewById(R.id.tab3).performClick();
        return rf;
    }

    /** Follows a startActivityForResult, lets the chooser take the rows, and hands its result back. */
    private static void choose(Activity from, Class<? extends Activity> chooser, int listId, int... rows) {
        Activity picker = AppRun.next(from, chooser);
        ListView list = picker.findViewById(listId);
        for (int row : rows) {
            list.performItemClick(null, row, 0);
        }
        picker.findViewById(R.id.newmodconfirm).performClick();
        shadowOf(from).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
    }

    /** Sets the hour and minute wheels of the time picker that is showing and submits it. */
    private static void pickTime(int hour, int minute) {
        ViewGroup layout = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) layout.getChildAt(0);
        ViewGroup wheels = (ViewGroup) root.getChildAt(1);
        ((WheelView) wheels.getChildAt(3)).setCurrentItem(hour);
        ((WheelView) wheels.getChildAt(4)).setCurrentItem(minute);
        ((ViewGroup) root.getChildAt(0)).getChildAt(2).performClick();
    }

    /** Taps the button with that text in the dialog that is showing. */
    private static void confirm(int text) {
        String label = RuntimeEnvironment.getApplication().getString(text);
        ViewGroup root = (ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView();
        findButton(root, label).performClick();
    }

    private static Button findButton(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
            if (child instanceof ViewGroup) {
                Button found = findButton((ViewGroup) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * From the timed task tab: add a weekly timer (days through TimeTypeActivity, time through the
     * picker), see it listed, switch it off, change its action, then delete it.
     */
    @Test
    public void addDisableEditAndDeleteATimedTask() {
        Device hub = AppRun.devices.addDevice(HUB, 3);
        byte[] lamp = paired(hub, RFDevUtil.Switch, "Lamp");
        WIFIRFMainActivity rf = openTimedTaskTab();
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
        choose(add, TimeTypeActivity.class, R.id.week, 0, 2);
        add.findViewById(R.id.row3).performClick();
        pickTime(7, 30);
        add.findViewById(R.id.newmodconfirm).performClick();
        assertTrue(AppRun.waitFor(add::isFinishing));
        byte[] timer = timers(hub);
        assertEquals(20, timer.length);
        assertEquals(2, timer[2]);
        assertTrue(BitUtil.isBitSet(timer[1], 7));
        assertTrue(Arrays.equals(lamp, Arrays.copyOfRange(timer, 11, 15)));
        assertEquals(RFDevUtil.MD_ON, timer[15]);

        // the list row, read back from the gateway's form
        ListView list = tab.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("07:30", ((TextView) row.findViewById(R.id.date_text)).getText().toString());
        String[] days = rf.getResources().getStringArray(R.array.day_of_week);
        assertEquals(days[0] + ", " + days[2], ((TextView) row.findViewById(R.id.time_type)).getText().toString());
        assertEquals("Lamp", ((TextView) row.findViewById(R.id.dsname)).getText().toString());

        // switch it off
        row.findViewById(R.id.onoff_checkBox).performClick();
        assertTrue(AppRun.waitFor(() -> !BitUtil.isBitSet(timers(hub)[1], 7)));

        // change its action
        list.performItemClick(null, 0, 0);
        TimeTaskAddActivity edit = AppRun.next(rf, TimeTaskAddActivity.class);
        edit.findViewById(R.id.devrow2).performClick();
        choose(edit, WIFIRFDevCmdSelectAcitivty.class, R.id.list, 1);
        edit.findViewById(R.id.newmodconfirm).performClick();
        assertTrue(AppRun.waitFor(edit::isFinishing));
        timer = timers(hub);
        assertEquals(RFDevUtil.MD_OFF, timer[15]);
        assertFalse(BitUtil.isBitSet(timer[1], 7));
        assertEquals("07:30", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.date_text))
                .getText().toString());

        // delete it
        list.performItemClick(null, 0, 0);
        TimeTaskAddActivity delete = AppRun.next(rf, TimeTaskAddActivity.class);
        delete.findViewById(R.id.devaddbottom_panel).performClick();
        confirm(R.string.确定);
        assertTrue(AppRun.waitFor(delete::isFinishing));
        assertEquals(0, timers(hub).length);
        assertEquals(0, list.getAdapter().getCount());
    }
}
