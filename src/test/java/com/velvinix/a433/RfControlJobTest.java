package com.velvinix.a433;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.core.net.model.RFDevUtil;
import com.velvinix.AppRun;
import com.velvinix.activity.devcontrol.DevSwitchControlAcitvity;
import com.velvinix.activity.devcontrol.DevTransControlActivity;
import com.velvinix.wifi.R;
import com.velvinix.wifi.WIFI14DeviceNewMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class RfControlJobTest {
    private static final String USER = "rfctl@example.com";
    private static final String HUB = "AA:BB:CC:00:0A:31";

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        AppRun.rememberUser(USER, "pass1234");
        AppRun.http.addDevice(USER, HUB, 14, "Bridge");
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    /**
     * A switch's screen: on and off (0x060B), rename (0x0607), learn again, delete (0x0606); then a
     * door sensor's screen learns again on its own screen.
     */
    @Test
    public void controlRenameRepairAndDelete() {
        Device hub = AppRun.devices.addDevice(HUB, 14);
        RfRun.paired(hub, RFDevUtil.Switch, "Lamp");
        RfRun.paired(hub, RFDevUtil.Doormag, "Door");
        WIFI14DeviceNewMainActivity bridge = RfRun.openHub(HUB, WIFI14DeviceNewMainActivity.class);
        bridge.findViewById(R.id.rfdev_layout).performClick();
        WIFIRFListActivity rf = AppRun.next(bridge, WIFIRFListActivity.class);
        ListView list = rf.findViewById(R.id.list);
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 2));

        list.performItemClick(null, 0, 0);
        DevSwitchControlAcitvity lamp = AppRun.next(rf, DevSwitchControlAcitvity.class);
        lamp.findViewById(R.id.on).performClick();
        assertTrue(AppRun.waitFor(() -> (RfRun.hubInfo(hub, "Lamp") & 1) == 1));
        lamp.findViewById(R.id.off).performClick();
        assertTrue(AppRun.waitFor(() -> (RfRun.hubInfo(hub, "Lamp") & 1) == 0));

        lamp.findViewById(R.id.edit_font).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.devname_edit)).setText("Desk");
        RfRun.tapDialog(lamp.getString(R.string.确定));
        TextView name = lamp.findViewById(R.id.roomName_textView);
        assertTrue(AppRun.waitFor(() -> "Desk".equals(name.getText().toString())));
        assertEquals("Desk,Door", RfRun.hubNames(hub));

        lamp.findViewById(R.id.learn_again).performClick();
        AddDev433SwitchActivity learn = AppRun.next(lamp, AddDev433SwitchActivity.class);
        assertEquals("Desk", ((TextView) learn.findViewById(R.id.room_name)).getText().toString());
        learn.findViewById(R.id.back).performClick();
        assertTrue(learn.isFinishing());

        lamp.findViewById(R.id.devaddbottom_panel).performClick();
        RfRun.tapDialog(lamp.getString(R.string.确定));
        assertTrue(AppRun.waitFor(lamp::isFinishing));
        assertEquals("Door", RfRun.hubNames(hub));
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        DevTransControlActivity door = AppRun.next(rf, DevTransControlActivity.class);
        assertEquals(RFDevUtil.devTypeToString(RFDevUtil.Doormag),
                ((TextView) door.findViewById(R.id.trans_type)).getText().toString());
        door.findViewById(R.id.learn_again).performClick();
        AddDev433DoormagActivity sensor = AppRun.next(door, AddDev433DoormagActivity.class);
        assertEquals("Door", ((TextView) sensor.findViewById(R.id.room_name)).getText().toString());
    }
}
