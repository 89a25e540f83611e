/*
 * Checks local mode, where the device list comes from the phone's database. A WiFiDev row inserted
 * before launch is listed and renamed through the info screen's dialog. The new name is written to
 * that row and shows on the list once it resumes. No account is added to AppRun.http, since the
 * login's local-mode link is what opens the list.
 */
package com.velvinix.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.velvinix.AppRun;
import com.velvinix.activity.DevListMainFragmentActivity;
import com.velvinix.activity.LoginActivity;
import com.velvinix.model.http.WiFiDev;
import com.velvinix.sqlite.DBHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A local (LAN-only) account: its devices are the phone's database rows. */
@RunWith(RobolectricTestRunner.class)
public class LocalModeJobTest {
    private static final String SOCKET = "AA:BB:CC:00:09:01";

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    @Test
    public void renamingADeviceWritesThePhonesDatabase() {
        // added on this phone before, in local mode
        DBHelper.daoSession.getWiFiDevDao().insert(new WiFiDev(SOCKET, "1", "0", "Lamp", "2.png", 1, 0L, null, null, null));
        // The app launches after the insert, so the list's first load already finds the row.
        LoginActivity login = AppRun.launchToLogin();
        login.findViewById(R.id.login_loca_textView).performClick();
        // started hands back the controller, not just the activity, so the list can be paused and
        // resumed later to reload.
        ActivityController<DevListMainFragmentActivity> main = AppRun.started(login, DevListMainFragmentActivity.class);

        WIFIDeviceNewMainActivity screen = AppRun.tapDevice(main.get(), SOCKET, WIFIDeviceNewMainActivity.class);
        screen.findViewById(R.id.edit).performClick();
        WIFIInfoActivity info = AppRun.next(screen, WIFIInfoActivity.class);
        assertEquals("Lamp", DeviceScreenRun.rename(info, "Desk lamp"));
        assertEquals("Desk lamp", ((TextView) info.findViewById(R.id.wifi_name_text)).getText().toString());
        // The info screen sets result code 1 after a rename; the test pins that value.
        assertEquals(1, shadowOf(info).getResultCode());
        assertEquals("Desk lamp", DBHelper.daoSession.getWiFiDevDao().load(SOCKET).getDeviceName());

        // Back on the list, which reloads the database.
        info.finish();
        screen.finish();
        // Pausing and then resuming reruns the lifecycle, which makes the list read the database
        // again.
        main.pause().resume();
        ListView list = main.get().findViewById(R.id.list);
        // The inserted row is the only device, so it is child 0; waitFor covers a reload that
        // finishes after resume.
        assertTrue(AppRun.waitFor(() -> "Desk lamp".equals(((TextView) list.getChildAt(0).findViewById(R.id.dev_name_text)).getText().toString())));
    }
}
