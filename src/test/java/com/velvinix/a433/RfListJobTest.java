/*
 * Checks the bridge's RF list. It loads the hub's paired devices in pairing order, picks up a
 * newly paired one on refresh, reloads through the retry alert after the hub stops answering, and
 * holds a single list after recreation. The ActivityController returned by AppRun.started is kept
 * so the same screen can be recreated at the end.
 */
package com.velvinix.a433;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.core.net.model.RFDevUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.velvinix.AppRun;
import com.velvinix.wifi.R;
import com.velvinix.wifi.WIFI14DeviceNewMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class RfListJobTest {
    private static final String USER = "rf@example.com";
    private static final String HUB = "AA:BB:CC:00:0A:01";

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

    /** The bridge's RF list (0x0604), a pull to refresh, and a failed load retried from its alert. */
    @Test
    public void bridgeListsItsRfDevicesAndRefreshes() {
        Device hub = AppRun.devices.addDevice(HUB, 14);
        // Paired before the screen opens, so the first load already returns both, in this order.
        hub.hub.pair(RFDevUtil.Switch, "Lamp");
        hub.hub.pair(RFDevUtil.TRANSMITTER, "Remote");
        WIFI14DeviceNewMainActivity bridge = AppRun.openDevice(HUB, WIFI14DeviceNewMainActivity.class);
        bridge.findViewById(R.id.rfdev_layout).performClick();
        ActivityController<WIFIRFListActivity> rfRun = AppRun.started(bridge, WIFIRFListActivity.class);
        WIFIRFListActivity rf = rfRun.get();
        ListView list = rf.findViewById(R.id.list);
        // Waits on the adapter count because the list fills only after the hub answers.
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 2));
        assertEquals("Lamp", RfRun.rowName(list, 0));
        assertEquals("Remote", RfRun.rowName(list, 1));
        // With rows present, the empty layout is hidden.
        assertEquals(View.GONE, rf.findViewById(R.id.kongkong_layout).getVisibility());

        // Paired after the first load, so only a refresh shows it, as the third row.
        hub.hub.pair(RFDevUtil.Curtain, "Blind");
        SmartRefreshLayout refresh = rf.findViewById(R.id.refresh_layout);
        refresh.autoRefresh();
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 3));
        // rowName builds the row through the adapter, so this holds before layout; the next check
        // waits for three laid-out children before it measures the name's width.
        assertEquals("Blind", RfRun.rowName(list, 2));
        // Laid out, the curtain row's buttons leave its name room.
        assertTrue(AppRun.waitFor(() -> list.getChildCount() == 3
                && list.getChildAt(2).findViewById(R.id.device_name).getWidth() > 0));

        // The hub doesn't answer: the retry alert reloads once it does.
        hub.online = false;
        // Waits until the previous refresh has finished before starting the next one.
        assertTrue(AppRun.waitFor(() -> refresh.getState() == RefreshState.None));
        refresh.autoRefresh();
        // Retry is tapped while the hub is still offline, and the hub comes back online right
        // after.
        AppRun.tapDialogButton(rf.getString(R.string.TS_重试));
        hub.online = true;
        // The list ends up with the same three devices.
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 3));

        // Turned, the screen shows one list.
        rfRun.recreate();
        // After recreation, the tab content holds exactly one child.
        assertEquals(1, ((ViewGroup) rfRun.get().findViewById(R.id.tab_content)).getChildCount());
    }
}
