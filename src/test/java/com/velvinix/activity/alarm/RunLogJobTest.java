/*
 * Drives the garage-door run log from end to end in Robolectric. A stub device is opened from the
 * WIFI18 screen, clicked once, and then toggled by repeated 0x050B frames. The log screen is then
 * checked for paging, load-more, pull-to-refresh and delete-all. The hosts are started by AlarmHub
 * and stopped by AppRun for the whole class, and every step reads the state the earlier steps left
 * behind, so the steps must run in the shown order.
 */
package com.velvinix.activity.alarm;

import static com.velvinix.activity.alarm.AlarmHub.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.core.net.model.GatewayUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.velvinix.AppRun;
import com.velvinix.wifi.R;
import com.velvinix.wifi.WIFI18DeviceNewMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class RunLogJobTest {
    private static final String GARAGE = "AA:BB:CC:DD:EE:18";

    @BeforeClass
    public static void startHosts() throws Exception {
        AlarmHub.startHosts();
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    /**
     * Every run of the garage door is logged with its text; the log pages by 20, refreshes and is
     * deleted after the confirmation.
     */
    @Test
    public void runLogShowsGarageRunsLoadsMoreAndDeletes() {
        // The device is registered on the stub host before the screen opens, so the screen can
        // find it.
        Device device = AppRun.devices.addDevice(GARAGE, GatewayUtil.Type18);
        WIFI18DeviceNewMainActivity garage = AlarmHub.open(GARAGE, GatewayUtil.Type18, WIFI18DeviceNewMainActivity.class);
        garage.findViewById(R.id.wifi_controller_img).performClick();
        // Waiting on the device's own flag makes the first run, an open, be logged before the
        // toggles start, which gives 21 runs in all.
        assertTrue(AppRun.waitFor(() -> device.doorOpen));
        // then the remote toggles it 20 times: closed, open, ..., open
        for (int i = 0; i < 20; i++) {
            device.handle(0x050B, new byte[] {(byte) GatewayUtil.GW_PARAMS, 0});
        }

        garage.findViewById(R.id.logs_layout).performClick();
        AlarmRunLogActivity log = AppRun.next(garage, AlarmRunLogActivity.class);
        ListView list = log.findViewById(R.id.list);
        // Of the 21 runs, only 20 fit on the first page, newest first. Row 0 is the 20th toggle
        // (open) and row 1 is the 19th (closed).
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 20));
        assertEquals(log.getString(R.string.CMD_打开), row(list, 0).get(0));
        assertEquals(log.getString(R.string.CMD_关闭), row(list, 1).get(0));

        SmartRefreshLayout refresh = log.findViewById(R.id.refresh_layout);
        refresh.autoLoadMore();
        // Load-more appends the one remaining run, the opening click, as row 20. Waiting for
        // RefreshState.None makes sure the load has finished before that row is read.
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 21 && refresh.getState() == RefreshState.None));
        assertEquals(log.getString(R.string.CMD_打开), row(list, 20).get(0));

        // one more run: pulling down shows the first page again, newest first
        device.handle(0x050B, new byte[] {(byte) GatewayUtil.GW_PARAMS, 0});
        // The 22nd run is a close. Refresh drops the appended row, so the list goes back to one
        // page of 20 with that close on top.
        refresh.autoRefresh();
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 20
                && row(list, 0).get(0).equals(log.getString(R.string.CMD_关闭))));

        log.findViewById(R.id.delAll).performClick();
        AppRun.tapDialogButton(log.getString(R.string.确定));
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 0));
        // Once the log is cleared, the device's reply to 0x0520 is checked to be one byte long.
        assertEquals(1, device.handle(0x0520, new byte[4]).length);
    }
}
