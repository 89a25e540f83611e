package com.velvinix.a433;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.core.net.model.RFDevUtil;
import com.velvinix.AppRun;
import com.velvinix.activity.WIFIRFLinkMainActivity;
import com.velvinix.activity.WIFIRFMainActivity;
import com.velvinix.wifi.R;
import com.velvinix.wifi.WIFIAlarmDeviceNewMainActivity;
import com.velvinix.wifi.WIFIDeviceNewMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class RfAddJobTest {
    private static final String USER = "rfadd@example.com";
    private static final String SOCKET_HUB = "AA:BB:CC:00:0A:11";
    private static final String ALARM_HUB = "AA:BB:CC:00:0A:12";

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        AppRun.rememberUser(USER, "pass1234");
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    /** Name and type (0x0605), then the type's learning screen pairs it (0x060B) and tests it. */
    @Test
    public void addACurtainByNameAndTypeThenPairIt() {
        AppRun.http.addDevice(USER, SOCKET_HUB, 3, "Socket hub");
        Device hub = AppRun.devices.addDevice(SOCKET_HUB, 3);
        WIFIDeviceNewMainActivity socket = AppRun.openDevice(SOCKET_HUB, WIFIDeviceNewMainActivity.class);
        socket.findViewById(R.id.rfdev_layout).performClick();
        WIFIRFMainActivity rf = AppRun.next(socket, WIFIRFMainActivity.class);
        // The add button is tapped only after kongkong_layout shows.
        assertTrue(AppRun.waitFor(() -> rf.findViewById(R.id.kongkong_layout).getVisibility() == View.VISIBLE));

        rf.findViewById(R.id.add).performClick();
        DevAdd433Activity add = AppRun.next(rf, DevAdd433Activity.class);
        add.findViewById(R.id.bottom_layout).performClick();
        // Submitting with no name only shows this toast, and the screen stays.
        assertEquals(add.getString(R.string.XZRFSB_请输入设备名字), ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.devaddmod_devname_edit)).setText("Blind");
        add.findViewById(R.id.dev_type_linear).performClick();
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Row 2 of the type dialog, which the assertion below ties to the Curtain type.
        types.performItemClick(null, 2, 0);
        AppRun.tapDialogButton(add.getString(R.string.确定));
        assertEquals(RFDevUtil.devTypeToString(RFDevUtil.Curtain),
                ((android.widget.TextView) add.findViewById(R.id.devaddmod_devstats_show)).getText().toString());
        // The second submit, with a name and a type, goes to the hub and opens pairing.
        add.findViewById(R.id.bottom_layout).performClick();

        AddDev433CurtainActivity pair = AppRun.next(add, AddDev433CurtainActivity.class);
        assertTrue(add.isFinishing());
        assertEquals("Blind", RfRun.hubNames(hub));
        // Right after adding, bit 2 (value 2) of the device's info is clear.
        assertEquals(0, RfRun.hubInfo(hub, "Blind") & 2);
        pair.findViewById(R.id.pair_text_view).performClick();
        assertTrue(AppRun.waitFor(() -> pair.findViewById(R.id.test_layout).getVisibility() == View.VISIBLE));
        // After pairing, both of the low two bits are set (value 3).
        assertEquals(3, RfRun.hubInfo(hub, "Blind") & 3);
        pair.findViewById(R.id.off).performClick();
        // off clears bit 0.
        assertTrue(AppRun.waitFor(() -> (RfRun.hubInfo(hub, "Blind") & 1) == 0));
        pair.findViewById(R.id.back).performClick();
        assertTrue(pair.isFinishing());
        ListView list = rf.findViewById(R.id.list);
        // Back on the RF list, the one added device is its only row.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Blind", RfRun.rowName(list, 0));
    }

    /** An alarm hub asks first whether to add a receiver by type or to learn a sensor. */
    @Test
    public void alarmHubAsksWhatToAddFirst() {
        // Type 4 opens WIFIAlarmDeviceNewMainActivity, and its add goes through
        // AddDevSelectTypeActivity first.
        AppRun.http.addDevice(USER, ALARM_HUB, 4, "Alarm hub");
        Device hub = AppRun.devices.addDevice(ALARM_HUB, 4);
        WIFIAlarmDeviceNewMainActivity alarm = AppRun.openDevice(ALARM_HUB, WIFIAlarmDeviceNewMainActivity.class);
        alarm.findViewById(R.id.rfdev_layout).performClick();
        WIFIRFLinkMainActivity rf = AppRun.next(alarm, WIFIRFLinkMainActivity.class);
        assertTrue(AppRun.waitFor(() -> rf.findViewById(R.id.kongkong_layout).getVisibility() == View.VISIBLE));
        rf.findViewById(R.id.add).performClick();
        AddDevSelectTypeActivity select = AppRun.next(rf, AddDevSelectTypeActivity.class);
        select.findViewById(R.id.switch_layout).performClick();
        DevAdd433Activity add = AppRun.next(select, DevAdd433Activity.class);
        ((EditText) add.findViewById(R.id.devaddmod_devname_edit)).setText("Siren");
        add.findViewById(R.id.bottom_layout).performClick();
        AppRun.next(add, AddDev433SwitchActivity.class);
        // The name reaches the hub as soon as the add screen submits.
        assertEquals("Siren", RfRun.hubNames(hub));
        // The add screen's result code is handed back to select, and select then finishes.
        shadowOf(select).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), null);
        assertTrue(select.isFinishing());
    }
}
