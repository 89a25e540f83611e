/*
 * Robolectric test of the alarm settings screen of a type 4 hub seeded with alarm type 0b0010 and
 * armed. Each box is tapped in turn and the hub's type byte is read back once the wait dialog
 * closes. msg sets bit 0 (0b0011), e-mail clears bit 1 (0b0001) and flash sets bit 3 (0b1001),
 * while the arm state stays 1. A second visit shows the saved bits, and a visit while the hub is
 * offline refuses a tap.
 */
package com.velvinix.activity.alarm;

import static com.velvinix.activity.alarm.AlarmHub.alarmInfo;
import static com.velvinix.activity.alarm.AlarmHub.checked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
public class AlarmSettingsJobTest {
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
     * Each box writes its bit of the alarm type and keeps the others; the next visit shows them.
     * Before the hub has answered, a box sends nothing.
     */
    @Test
    public void notificationSettingsWriteEachBitAndKeepTheRest() {
        Device device = AppRun.devices.addDevice(HUB, 4);
        device.hub.handle(0x0A0B, new byte[] {0b0010, 1});
        WIFIAlarmDeviceNewMainActivity hub = AlarmHub.open(HUB, 4, WIFIAlarmDeviceNewMainActivity.class);
        hub.findViewById(R.id.alarm_set_layout).performClick();
        AlarmWIFISettingActivity settings = AppRun.next(hub, AlarmWIFISettingActivity.class);
        // E-mail is bit 1 of the seeded 0b0010, so its box turning on shows the hub's values have
        // loaded.
        assertTrue(AppRun.waitFor(() -> checked(settings, R.id.onoff_checkBox_email)));
        settings.findViewById(R.id.onoff_checkBox_msg).performClick();
        assertTrue(AppRun.waitFor(AlarmHub::answered));
        assertEquals(0b0011, alarmInfo(device)[0]);
        settings.findViewById(R.id.onoff_checkBox_email).performClick();
        assertTrue(AppRun.waitFor(AlarmHub::answered));
        assertEquals(0b0001, alarmInfo(device)[0]);
        settings.findViewById(R.id.shanguang_checkBox).performClick();
        assertTrue(AppRun.waitFor(AlarmHub::answered));
        assertEquals(0b1001, alarmInfo(device)[0]);
        // the hub stays armed
        assertEquals(1, alarmInfo(device)[1]);

        settings.finish();
        hub.findViewById(R.id.alarm_set_layout).performClick();
        AlarmWIFISettingActivity again = AppRun.next(hub, AlarmWIFISettingActivity.class);
        // Waits for the flash box, the last bit written, so all four boxes reflect the hub before
        // they are compared.
        assertTrue(AppRun.waitFor(() -> checked(again, R.id.shanguang_checkBox)));
        // Order msg, e-mail, sound, flash: msg and flash on, e-mail and sound off, as last
        // written.
        assertEquals(Arrays.asList(true, false, false, true), Arrays.asList(checked(again, R.id.onoff_checkBox_msg),
                checked(again, R.id.onoff_checkBox_email), checked(again, R.id.shengyin_checkBox),
                checked(again, R.id.shanguang_checkBox)));

        // opened while the hub doesn't answer: a box takes back its click and sends nothing
        again.finish();
        device.online = false;
        hub.findViewById(R.id.alarm_set_layout).performClick();
        AlarmWIFISettingActivity unloaded = AppRun.next(hub, AlarmWIFISettingActivity.class);
        // The load times out first, so the tap below comes while nothing has been read, and the
        // box ends up unchecked again.
        assertTrue(AppRun.waitFor(AlarmHub::answered));
        unloaded.findViewById(R.id.shengyin_checkBox).performClick();
        assertFalse(checked(unloaded, R.id.shengyin_checkBox));
    }
}
