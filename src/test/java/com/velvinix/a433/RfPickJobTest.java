/*
 * Follows a timed task's device picker and command picker on a hub of type 3, opened on the plain
 * socket screen. The task starts on the first paired device. The device picker offers only
 * receivers and keeps a single choice. The command picker returns a command and a parameter in its
 * result intent. Each picker's result is delivered to the task screen by hand with receiveResult,
 * passing the picker's own intent as the request, and the task screen updates its labels from it.
 */
package com.velvinix.a433;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.core.net.model.RFDevUtil;
import com.velvinix.AppRun;
import com.velvinix.activity.WIFIRFDevCmdSelectAcitivty;
import com.velvinix.activity.WIFIRFMainActivity;
import com.velvinix.activity.task.TimeTaskAddActivity;
import com.velvinix.activity.task.TimeTaskListFragment;
import com.velvinix.wifi.R;
import com.velvinix.wifi.WIFIDeviceNewMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class RfPickJobTest {
    private static final String USER = "rfpick@example.com";
    private static final String HUB = "AA:BB:CC:00:0A:41";

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        AppRun.rememberUser(USER, "pass1234");
        AppRun.http.addDevice(USER, HUB, 3, "Socket hub");
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    private static boolean checked(ListView list, int row) {
        // Builds a fresh row view through the adapter instead of reading an on-screen child, so it
        // works whether or not the list is laid out, and returns that row's checkbox state.
        return ((CheckBox) list.getAdapter().getView(row, null, list).findViewById(R.id.radiobutton)).isChecked();
    }

    /** A timed task picks its RF device ("devId") and then a dimming level ("cmd", "parm"). */
    @Test
    public void pickADeviceAndACommandForATimedTask() {
        Device hub = AppRun.devices.addDevice(HUB, 3);
        // Pairing order fixes the rows; the fan comes first, so a new task starts on it.
        hub.hub.pair(RFDevUtil.Switch, "Fan");
        hub.hub.pair(RFDevUtil.LEDBulbDim, "Light");
        hub.hub.pair(RFDevUtil.TRANSMITTER, "Remote");
        WIFIDeviceNewMainActivity socket = AppRun.openDevice(HUB, WIFIDeviceNewMainActivity.class);
        socket.findViewById(R.id.rfdev_layout).performClick();
        WIFIRFMainActivity rf = AppRun.next(socket, WIFIRFMainActivity.class);
        // The RF main screen lists all three paired devices, the transmitter included.
        assertTrue(AppRun.waitFor(() -> ((ListView) rf.findViewById(R.id.list)).getAdapter().getCount() == 3));
        rf.findViewById(R.id.tab3).performClick();
        // tab3 shows the third fragment, index 2, which holds the timed tasks; its view exists
        // only once it is shown, hence the wait.
        TimeTaskListFragment timers = (TimeTaskListFragment) rf.fragments.get(2);
        assertTrue(AppRun.waitFor(() -> timers.getView() != null && timers.getView().isShown()));
        timers.getView().findViewById(R.id.add).performClick();
        TimeTaskAddActivity task = AppRun.next(rf, TimeTaskAddActivity.class);
        assertEquals("Fan", ((TextView) task.findViewById(R.id.textview_devname)).getText().toString());

        task.findViewById(R.id.devrow1).performClick();
        SelectRFDevActivity devices = AppRun.next(task, SelectRFDevActivity.class);
        ListView devList = devices.findViewById(R.id.list);
        // Only receivers: the transmitter is not offered; the task's device is checked.
        assertEquals(2, devList.getAdapter().getCount());
        // Row 0 is the fan, the task's current device.
        assertTrue(checked(devList, 0));
        // Clicking row 1 moves the check from the fan to the light, so only one device is chosen
        // at a time.
        devList.performItemClick(null, 1, 0);
        assertTrue(checked(devList, 1) && !checked(devList, 0));
        devices.findViewById(R.id.newmodconfirm).performClick();
        // Confirm sets the result read here, and the picker's own intent stands in as the request
        // intent.
        shadowOf(task).receiveResult(devices.getIntent(), shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
        // The task label now names the chosen device.
        assertEquals("Light", ((TextView) task.findViewById(R.id.textview_devname)).getText().toString());

        task.findViewById(R.id.devrow2).performClick();
        WIFIRFDevCmdSelectAcitivty cmds = AppRun.next(task, WIFIRFDevCmdSelectAcitivty.class);
        ListView cmdList = cmds.findViewById(R.id.list);
        // On, off and the eight levels; the third level is row 4.
        assertEquals(10, cmdList.getAdapter().getCount());
        // Rows run on, off, then the levels: 0 on, 1 off, 2 level 1, 3 level 2, 4 level 3, up to 9
        // for level 8.
        cmdList.performItemClick(null, 4, 0);
        cmds.findViewById(R.id.newmodconfirm).performClick();
        Intent chosen = shadowOf(cmds).getResultIntent();
        // The command comes back as MD_LED, with the chosen level in "parm".
        assertEquals(RFDevUtil.MD_LED, chosen.getIntExtra("cmd", -1));
        assertEquals(RFDevUtil.MD_LV3, chosen.getIntExtra("parm", -1));
        shadowOf(task).receiveResult(cmds.getIntent(), shadowOf(cmds).getResultCode(), chosen);
        // The task shows the level 3 string as its status.
        assertEquals(task.getString(R.string.CMD_LV3), ((TextView) task.findViewById(R.id.textview_devstatus)).getText().toString());
    }
}
