package com.velvinix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.velvinix.AppRun;
import com.velvinix.wifi.R;
import com.velvinix.wifi.WIFIDeviceNewMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceListJobTest {
    private static final String USER = "user@example.com";
    private static final String SOCKET = "AA:BB:CC:DD:EE:01";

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
    public void listShowsDevicesOnlineWithTheirStatusAndOpensTheirScreen() {
        AppRun.http.addDevice(USER, SOCKET, 1, "Lamp");
        AppRun.devices.addDevice(SOCKET, 1).status = 1;
        DevListMainFragmentActivity main = AppRun.launchSignedIn();
        assertTrue(AppRun.waitFor(() -> DevWiFiListFragment.adapter != null
                && DevWiFiListFragment.adapter.getGateways().size() == 1
                && DevWiFiListFragment.adapter.getGateways().get(0).isCheckOnline()
                && DevWiFiListFragment.adapter.getGateways().get(0).getStatus() == 1));
        ListView list = main.findViewById(R.id.list);
        list.performItemClick(null, 0, 0);
        WIFIDeviceNewMainActivity screen = AppRun.next(main, WIFIDeviceNewMainActivity.class);
        assertEquals("Lamp", ((android.widget.TextView) screen.findViewById(R.id.page_title_text)).getText().toString());
    }
}
