package com.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.core.net.connection.TcpConnection;
import com.core.net.model.PushEvent;
import com.velvinix.AppRun;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionJobTest {

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        AppRun.rememberUser("user@example.com", "pass1234");
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    /** Work server, TCP link, online with the session key, then a pushed status as a broadcast. */
    @Test
    public void appGoesOnlineAndReceivesPushes() {
        AppRun.launchSignedIn();
        assertTrue(AppRun.waitFor(() -> NetConfig.getConfig().onlineState == NetConfig.OnlineState.ONLINE));
        assertEquals(TcpConnection.ConnectionState.CONNECT, TcpConnection.state);
        assertTrue(AppRun.devices.online("user@example.com"));
        assertEquals(16, NetConfig.getConfig().key.length());

        List<PushEvent> events = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add((PushEvent) intent.getParcelableExtra("event"));
            }
        }, new IntentFilter("com.velvinix.dev.status"));
        AppRun.devices.addDevice("AA:BB:CC:DD:EE:07", 1);
        AppRun.devices.push("AA:BB:CC:DD:EE:07", 2, 1, new byte[0]);

        // Adding the device pushes it online (code 1); then its status arrives (code 2).
        assertTrue(AppRun.waitFor(() -> events.size() == 2));
        assertEquals(1, events.get(0).getCode());
        PushEvent status = events.get(1);
        assertEquals("AA:BB:CC:DD:EE:07", status.getMac());
        assertEquals(2, status.getCode());
        assertEquals(1, status.getCmd());
    }
}
