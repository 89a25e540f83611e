/*
 * Robolectric test of the alarm screen that the gateway menu's lock opens on a type 4 hub. The hub
 * is seeded with alarm type 0b0110 and disarmed, so the screen shows e-mail on, push off and the
 * unlock icon green. Each tap is then checked against the hub through alarmInfo once the wait
 * dialog closes. With the hub offline a change is taken back and a toast shows. A screen opened
 * offline refuses its boxes, but its lock still arms the hub once the hub answers.
 */
package com.velvinix.activity.alarm;

import static com.velvinix.activity.alarm.AlarmHub.alarmInfo;
import static com.velvinix.activity.alarm.AlarmHub.checked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.velvinix.AppRun;
import com.velvinix.wifi.R;
import com.velvinix.wifi.WIFIAlarmDeviceNewMainActivity;
import com.velvinix.wifi.WIFIDeviceMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class AlarmJobTest {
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
     * The gateway menu's lock opens the alarm screen: it arms and disarms the hub and sets push and
     * e-mail; a change the hub doesn't answer is taken back, and so is a box tapped before the hub
     * has answered.
     */
    @Test
    public void armDisarmAndAlarmTypeFromTheLock() {
        Device device = AppRun.devices.addDevice(HUB, 4);
        // Seeds alarm type 0b0110 and arm state 0: bit 1 shows as e-mail on, bit 0 as push off,
        // and bit 2 has no box on this screen.
        device.hub.handle(0x0A0B, new byte[] {0b0110, 0});
        AlarmHub.open(HUB, 4, WIFIAlarmDeviceNewMainActivity.class);
        // The gateway menu is built directly, on top of the alarm device screen that open left.
        WIFIDeviceMainActivity menu = Robolectric.buildActivity(WIFIDeviceMainActivity.class).setup().get();
        menu.findViewById(R.id.lock).performClick();
        AlarmInfiWifiActivity alarm = AppRun.next(menu, AlarmInfiWifiActivity.class);
        // The e-mail box turning on shows that the hub's values have reached the screen.
        assertTrue(AppRun.waitFor(() -> checked(alarm, R.id.onoff_checkBox_email)));
        assertFalse(checked(alarm, R.id.onoff_checkBox_push));
        int on = alarm.getResources().getColor(R.color.主题绿);
        // The hub is disarmed, so the unlock icon is the one drawn in the theme green.
        assertEquals(on, ((TextView) alarm.findViewById(R.id.unlockicn)).getCurrentTextColor());

        alarm.findViewById(R.id.lockicn).performClick();
        assertTrue(AppRun.waitFor(AlarmHub::answered));
        assertEquals(1, alarmInfo(device)[1]);
        assertEquals(on, ((TextView) alarm.findViewById(R.id.lockicn)).getCurrentTextColor());
        alarm.findViewById(R.id.onoff_checkBox_push).performClick();
        assertTrue(AppRun.waitFor(AlarmHub::answered));
        // push set, e-mail and the bits this screen doesn't show kept, still armed
        assertEquals(0b0111, alarmInfo(device)[0]);
        assertEquals(1, alarmInfo(device)[1]);
        alarm.findViewById(R.id.unlockicn).performClick();
        assertTrue(AppRun.waitFor(AlarmHub::answered));
        assertEquals(0, alarmInfo(device)[1]);

        device.online = false;
        alarm.findViewById(R.id.onoff_checkBox_email).performClick();
        assertTrue(AppRun.waitFor(AlarmHub::answered));
        // The click is taken back: the box is checked again and the hub still holds 0b0111.
        assertTrue(checked(alarm, R.id.onoff_checkBox_email));
        assertEquals(0b0111, alarmInfo(device)[0]);
        assertNotNull(ShadowToast.getTextOfLatestToast());

        // opened while the hub doesn't answer: a box takes back its click and sends nothing, and
        // the lock still arms the hub once it answers
        alarm.finish();
        menu.findViewById(R.id.lock).performClick();
        AlarmInfiWifiActivity unloaded = AppRun.next(menu, AlarmInfiWifiActivity.class);
        // The screen's first read times out before the box is tapped, so nothing has been loaded.
        assertTrue(AppRun.waitFor(AlarmHub::answered));
        unloaded.findViewById(R.id.onoff_checkBox_push).performClick();
        assertFalse(checked(unloaded, R.id.onoff_checkBox_push));
        device.online = true;
        unloaded.findViewById(R.id.lockicn).performClick();
        assertTrue(AppRun.waitFor(AlarmHub::answered));
        // The lock still sends and arms the hub, unlike the boxes.
        assertEquals(1, alarmInfo(device)[1]);
    }
}
