/*
 * Checks the type 18 device's alarm settings screen from end to end. The test registers the device
 * with AppRun.http and AppRun.devices, signs in, opens the screen from the device's main screen,
 * changes the reminder and the switch, and saves. It then checks the bytes the device stored.
 * Reopening the screen shows those values read back. With the device offline, taps on the rows and
 * confirm leave those bytes as they were.
 */
package com.velvinix.wifi;

import static com.velvinix.wifi.DeviceScreenRun.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvinix.AppRun;
import com.velvinix.activity.DevListMainFragmentActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class GarageAlarmJobTest {
    private static final String USER = "user@example.com";
    private static final String GARAGE = "AA:BB:CC:DD:EE:18";

    /**
     * The hosts start once for the class and stop after it, so every test here shares their state.
     */
    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        AppRun.rememberUser(USER, "pass1234");
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    @Test
    public void garageAlarmSettingsAreReadAndSaved() {
        // The account on AppRun.http lists the MAC with type 18, which is what the signed-in list
        // shows and opens as WIFI18DeviceNewMainActivity.
        AppRun.http.addDevice(USER, GARAGE, 18, "Garage");
        Device garage = AppRun.devices.addDevice(GARAGE, 18);
        DevListMainFragmentActivity main = AppRun.signIn(GARAGE);
        WIFI18DeviceNewMainActivity door = AppRun.tapDevice(main, GARAGE, WIFI18DeviceNewMainActivity.class);
        door.findViewById(R.id.gaojing_layout).performClick();
        WIFI18AlarmSettingActivity settings = AppRun.next(door, WIFI18AlarmSettingActivity.class);
        String seconds = settings.getString(R.string.秒);
        // The screen reads the device after it opens, so the label is polled; 10 is the value
        // before any change.
        assertTrue(AppRun.waitFor(() -> text(settings, R.id.guanmentixing_text).equals("10" + seconds)));

        // The reminder after 25 s (the picker lists 10 to 120), shown in the row tapped, the alarm switched on.
        settings.findViewById(R.id.row3).performClick();
        // The options start at 10, so index 15 gives 10 + 15 = 25.
        AppRun.pickOption(15);
        assertEquals("25" + seconds, text(settings, R.id.guanmentixing_text));
        // The label sits inside row3, the row that opened the picker.
        assertEquals(settings.findViewById(R.id.row3), settings.findViewById(R.id.guanmentixing_text).getParent());
        settings.findViewById(R.id.onoff_checkBox).performClick();
        settings.findViewById(R.id.newmodconfirm).performClick();
        // The success toast appears only after the device has answered the save, so the test waits
        // for it.
        assertTrue(AppRun.waitFor(() -> settings.getString(R.string.TS_操作成功).equals(ShadowToast.getTextOfLatestToast())));
        // copyOfRange's end is exclusive, so bytes 2 to 6 are compared, five in all; the 25 is the
        // seconds picked above.
        assertArrayEquals(new byte[] {0, 25, 0, 0, 1}, Arrays.copyOfRange(garage.runSet, 2, 7));

        // Opened again, the screen shows what the device keeps.
        settings.finish();
        door.findViewById(R.id.gaojing_layout).performClick();
        WIFI18AlarmSettingActivity again = AppRun.next(door, WIFI18AlarmSettingActivity.class);
        assertTrue(AppRun.waitFor(() -> text(again, R.id.guanmentixing_text).equals("25" + seconds)));
        assertTrue(((android.widget.CheckBox) again.findViewById(R.id.onoff_checkBox)).isChecked());

        // The device doesn't answer: the rows and confirm have no setting to edit and change nothing.
        again.finish();
        // From here the device gives no answer, so the screen never gets settings to edit.
        garage.online = false;
        door.findViewById(R.id.gaojing_layout).performClick();
        WIFI18AlarmSettingActivity unread = AppRun.next(door, WIFI18AlarmSettingActivity.class);
        unread.findViewById(R.id.row2).performClick();
        unread.findViewById(R.id.row3).performClick();
        unread.findViewById(R.id.newmodconfirm).performClick();
        // These are the same five bytes as before, so nothing was written while the device was
        // offline.
        assertArrayEquals(new byte[] {0, 25, 0, 0, 1}, Arrays.copyOfRange(garage.runSet, 2, 7));
    }
}
