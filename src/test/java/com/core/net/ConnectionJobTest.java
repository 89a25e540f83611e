package com.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.core.net.connection.TcpConnection;
import com.core.net.model.PushEvent;
import com.google.firebase.iid.FirebaseInstanceId;
import com.velvinix.AppRun;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectionJobTest {
    private static final String USER = "user@example.com";
    private static final String MAC = "AA:BB:CC:DD:EE:07";

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        AppRun.rememberUser(USER, "pass1234");
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    /**
     * Work server, TCP link, online with the session key (push token sent at login), heartbeat
     * under that key, then a device's status change pushed over the link and over LAN UDP.
     */
    @Test
    public void appGoesOnlineKeepsTheLinkAndReceivesPushes() {
        List<Intent> online = AppRun.received("com.velvinix.gw.online");
        List<Intent> pushed = AppRun.received("com.velvinix.dev.status");
        List<Intent> udp = AppRun.received("com.velvinix.dev.status.udp");
        AppRun.launchSignedIn();
        assertTrue(AppRun.waitFor(() -> NetConfig.getConfig().onlineState == NetConfig.OnlineState.ONLINE));
        assertTrue(AppRun.waitFor(() -> !online.isEmpty()));
        assertEquals(TcpConnection.ConnectionState.CONNECT, TcpConnection.state);
        assertTrue(AppRun.devices.online(USER));
        assertEquals(16, NetConfig.getConfig().key.length());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), AppRun.http.regSn(USER));

        // The first heartbeat is due 20 s after the link connected. Its timer is a HandlerThread's
        // looper, which runs on Robolectric's clock: move the clock on rather than wait.
        assertEquals(0, AppRun.devices.heartbeats(USER));
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertTrue(AppRun.waitFor(() -> AppRun.devices.heartbeats(USER) == 1));

        // Added, the device pushes it is online (code 1); switched on at the device, its status
        // arrives over the link (code 2) and from the device over UDP.
        AppRun.devices.addDevice(MAC, 1).handle(0x050B, new byte[] {1});
        assertTrue(AppRun.waitFor(() -> pushed.size() == 2 && udp.size() == 1));
        assertEquals(1, event(pushed.get(0)).getCode());
        PushEvent status = event(pushed.get(1));
        assertEquals(MAC, status.getMac());
        assertEquals(2, status.getCode());
        assertEquals(1, status.getCmd());
        PushEvent lan = event(udp.get(0));
        assertEquals(MAC, lan.getMac());
        assertEquals(1, lan.getCmd());
    }

    private static PushEvent event(Intent intent) {
        return intent.getParcelableExtra("event");
    }
}
