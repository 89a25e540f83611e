/*
 * Robolectric test of a type 4 hub's alarm log. The test pairs and enables a door contact and four
 * sensors, arms the hub from its screen, fires the sensors, then disarms it. It then opens the
 * log, which lists the newest event first with the sensor's name and the event's text. The 25
 * events fill one page of 20, loading more brings the rest, and a confirmed delete empties both
 * the list and the hub.
 */
package com.velvinix.activity.alarm;

import static com.velvinix.activity.alarm.AlarmHub.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.core.net.model.RFDevUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.velvinix.AppRun;
import com.velvinix.wifi.R;
import com.velvinix.wifi.WIFIAlarmDeviceNewMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class AlarmLogJobTest {
    private static final String HUB = "AA:BB:CC:DD:EE:04";

    @BeforeClass
    public static void startHosts() throws Exception {
        AlarmHub.startHosts();
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    /**
     * Arming, disarming and each sensor that fires while armed log an event; the log names the
     * sensor, shows the event's text, pages by 20 and is deleted after the confirmation.
     */
    @Test
    public void alarmLogShowsEventsWithDeviceNamesLoadsMoreAndDeletes() {
        Device device = AppRun.devices.addDevice(HUB, 4);
        byte[] door = AlarmHub.pair(device.hub, RFDevUtil.Doormag, "Front door");
        byte[][] sensors = {AlarmHub.pair(device.hub, RFDevUtil.Pyroelectric, "Hall"),
                AlarmHub.pair(device.hub, RFDevUtil.WaterInduc, "Basement"),
                AlarmHub.pair(device.hub, RFDevUtil.Vibration, "Shed"),
                AlarmHub.pair(device.hub, RFDevUtil.SOS, "Panic")};
        WIFIAlarmDeviceNewMainActivity hub = AlarmHub.open(HUB, 4, WIFIAlarmDeviceNewMainActivity.class);
        assertTrue(AppRun.waitFor(AlarmHub::answered));
        // Arms the hub so the sensors below log their events; every tap waits for the wait dialog
        // to close before the next step.
        hub.findViewById(R.id.wifi_controller_lock).performClick();
        assertTrue(AppRun.waitFor(AlarmHub::answered));
        // Nine on/off pairs give 18 door events, so with arming, four sensors, the motion-off and
        // disarming the log holds 1 + 18 + 4 + 1 + 1 = 25 events.
        for (int i = 0; i < 9; i++) {
            device.hub.trigger(door, RFDevUtil.MD_ON);
            device.hub.trigger(door, RFDevUtil.MD_OFF);
        }
        for (byte[] sensor : sensors) {
            device.hub.trigger(sensor, RFDevUtil.MD_ON);
        }
        // the motion sensor's off state
        device.hub.trigger(sensors[0], RFDevUtil.MD_OFF);
        hub.findViewById(R.id.wifi_controller_unlock).performClick();
        assertTrue(AppRun.waitFor(AlarmHub::answered));

        hub.findViewById(R.id.logs_layout).performClick();
        AlarmLogActivity log = AppRun.next(hub, AlarmLogActivity.class);
        ListView list = log.findViewById(R.id.list);
        // The first page holds 20 of the 25 events.
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 20));
        // Row 0 is the disarm, the last event; rows 1 to 5 go back through the sensors in reverse
        // order of firing, and rows 6 and 7 are the last door pair, off before on.
        assertEquals(Arrays.asList(log.getString(R.string.RZ_撤防)), row(list, 0));
        assertEquals(Arrays.asList("Hall", log.getString(R.string.RZ_PIROff)), row(list, 1));
        assertEquals(Arrays.asList("Panic", log.getString(R.string.RZ_报警)), row(list, 2));
        assertEquals(Arrays.asList("Shed", log.getString(R.string.RZ_振动)), row(list, 3));
        assertEquals(Arrays.asList("Basement", log.getString(R.string.RZ_水浸)), row(list, 4));
        assertEquals(Arrays.asList("Hall", log.getString(R.string.RZ_PIROn)), row(list, 5));
        assertEquals(Arrays.asList("Front door", log.getString(R.string.RZ_门磁OFF)), row(list, 6));
        assertEquals(Arrays.asList("Front door", log.getString(R.string.RZ_门磁ON)), row(list, 7));

        ((SmartRefreshLayout) log.findViewById(R.id.refresh_layout)).autoLoadMore();
        // Loading more brings the other 5, so row 24, the oldest, is the arm.
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 25));
        assertEquals(Arrays.asList(log.getString(R.string.RZ_布防)), row(list, 24));

        log.findViewById(R.id.delAll).performClick();
        AppRun.tapDialogButton(log.getString(R.string.确定));
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 0));
        // The hub's own log reply is one byte long after the delete, so the delete reached the hub
        // and not only the list.
        assertEquals(1, device.hub.handle(0x0B0E, new byte[4]).length);
    }
}
