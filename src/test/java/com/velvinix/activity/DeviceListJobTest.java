/*
 * Checks the WiFi device list. A device registered in the cloud shows up online, its switch image
 * follows the device's status at load and on a pushed change, and tapping it opens its own screen.
 * A device added after the load appears only after a pull to refresh. The socket is created once
 * for the class with status 1, so both tests start with it listed and on. Row lookups go through
 * the fragment's static adapter, mapping each group header to its gateway.
 */
package com.velvinix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.core.net.model.Gateway;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.velvinix.AppRun;
import com.velvinix.devicelist.GatewayListAdapter;
import com.velvinix.wifi.R;
import com.velvinix.wifi.WIFIDeviceNewMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class DeviceListJobTest {
    private static final String USER = "user@example.com";
    private static final String SOCKET = "AA:BB:CC:DD:EE:01";
    private static final String PLUG = "AA:BB:CC:DD:EE:02";
    /**
     * Shared by both tests, so a status change made in one remains for the other.
     */
    private static Device socket;

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        AppRun.rememberUser(USER, "pass1234");
        AppRun.http.addDevice(USER, SOCKET, 1, "Lamp");
        socket = AppRun.devices.addDevice(SOCKET, 1);
        // Set before any test launches the app, so the first load shows the switch as on.
        socket.status = 1;
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    /** The list's position of the device's row, or -1. */
    private static int position(String mac) {
        // The adapter is null until the list fragment builds it, and then the method returns -1.
        GatewayListAdapter rows = DevWiFiListFragment.adapter;
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            // Only group header rows stand for devices; getGroupPosition maps a header row to its
            // index in getGateways.
            if (rows.isGroupHeader(i) && rows.getGateways().get(rows.getGroupPosition(i)).getMac().equals(mac)) {
                return i;
            }
        }
        return -1;
    }

    private static Gateway gateway(String mac) {
        int i = position(mac);
        // The same lookup as position, returning the gateway, or null when there is no row.
        return i < 0 ? null : DevWiFiListFragment.adapter.getGateways().get(DevWiFiListFragment.adapter.getGroupPosition(i));
    }

    /** The drawable of the switch image in the device's row as the list shows it; 0 before it's laid out. */
    private static int switchImage(ListView list, String mac) {
        // Child views exist only for visible rows, so the adapter position is shifted by the first
        // visible one; a row scrolled away or not yet laid out gives null here.
        View row = list.getChildAt(position(mac) - list.getFirstVisiblePosition());
        if (row == null) {
            return 0;
        }
        // Compares by the resource id the drawable was created from, as recorded by Robolectric's
        // shadow.
        return shadowOf(((ImageView) row.findViewById(R.id.switch_on_off_img)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listShowsDevicesOnlineWithTheirLiveStatusAndOpensTheirScreen() {
        DevListMainFragmentActivity main = AppRun.launchSignedIn();
        ListView list = main.findViewById(R.id.list);
        // Polled until the device is online and its row shows the on image.
        assertTrue(AppRun.waitFor(() -> gateway(SOCKET) != null && gateway(SOCKET).isCheckOnline()
                && switchImage(list, SOCKET) == R.drawable.new_switch_on));
        // Already online after login, the screen shows tab 0's title and highlight.
        assertEquals(main.getString(R.string.WGLB_WiFi设备), ((TextView) main.findViewById(R.id.roomName_textView)).getText().toString());
        // Tab 0's label takes the highlight colour.
        assertEquals(main.getColor(R.color.new蓝色文字), ((TextView) main.findViewById(R.id.text1)).getCurrentTextColor());

        // Switched off from elsewhere: the device's push reaches the row.
        socket.handle(0x050B, new byte[] {0});
        // Status 0 from the device turns the row's image to off without a reload.
        assertTrue(AppRun.waitFor(() -> switchImage(list, SOCKET) == R.drawable.new_switch_off));

        // Clicking the device's header row opens the socket's screen, titled with its cloud name.
        list.performItemClick(null, position(SOCKET), 0);
        WIFIDeviceNewMainActivity screen = AppRun.next(main, WIFIDeviceNewMainActivity.class);
        assertEquals("Lamp", ((TextView) screen.findViewById(R.id.page_title_text)).getText().toString());
    }

    @Test
    public void pullToRefreshShowsADeviceAddedSinceTheListLoaded() {
        DevListMainFragmentActivity main = AppRun.launchSignedIn();
        // Waits for the first load so that the plug's absence is checked against a finished list.
        assertTrue(AppRun.waitFor(() -> gateway(SOCKET) != null && gateway(SOCKET).isCheckOnline()));
        AppRun.http.addDevice(USER, PLUG, 2, "Plug");
        AppRun.devices.addDevice(PLUG, 2);
        // Added after the load, the plug has no row yet.
        assertEquals(-1, position(PLUG));

        // The list sits directly inside the refresh layout; autoRefresh starts the same reload a
        // pull would.
        ListView list = main.findViewById(R.id.list);
        ((SmartRefreshLayout) list.getParent()).autoRefresh();
        assertTrue(AppRun.waitFor(() -> gateway(PLUG) != null && gateway(PLUG).isCheckOnline()));
    }
}
