/*
 * A Robolectric test that drives the app from its first page through login against in-process
 * hosts started by AppRun. It first points the work-server lookup at a one-shot local socket and
 * checks that sends made before the link exists fail with their codes. It then logs in and checks
 * the online state, the session key and push token, and one heartbeat after the looper clock is
 * advanced. Finally it checks pushes over TCP and UDP, and that the link drops when the cloud
 * stops. The helpers record failure codes, answer that one lookup and unpack pushed events.
 */
package com.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.connection.TcpConnection;
import com.core.net.model.Gateway;
import com.core.net.model.PushEvent;
import com.google.firebase.iid.FirebaseInstanceId;
import com.velvinix.AppRun;
import com.velvinix.activity.DevListMainFragmentActivity;
import com.velvinix.activity.FirstPageActivity;
import com.velvinix.activity.LoginActivity;
import com.velvinix.model.http.WiFiDev;
import com.velvinix.util.BitUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectionJobTest {
    private static final String USER = "user@example.com";
    private static final String MAC = "AA:BB:CC:DD:EE:07";

    /**
     * The hosts start once for the whole class, and rememberUser stores the account that the later
     * checks look up under USER.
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

    /**
     * Work server, TCP link, online with the session key (push token sent at login), heartbeat
     * under that key, then a device's status change pushed over the link and over LAN UDP.
     */
    @Test
    public void appGoesOnlineKeepsTheLinkAndReceivesPushes() throws Exception {
        // Before the link is up: a work-server reply without an address is asked again, a send to
        // the cloud fails (-403), and in the test settings' LAN-only mode a send to a gateway that
        // doesn't answer fails (-404).
        int cloudPort = NetConfig.getConfig().port;
        // Port 0 takes any free port, and a backlog of 1 is enough for the single lookup. The
        // config port is swapped so the app's first lookup reaches this socket.
        ServerSocket lookup = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        NetConfig.getConfig().port = lookup.getLocalPort();
        new Thread(() -> answerWithoutAddress(lookup, cloudPort)).start();
        FirstPageActivity first = AppRun.launch();
        // Slot 0 receives the cloud send's failure code and slot 1 the gateway send's.
        Integer[] failed = new Integer[2];
        NetSender.sendDefault(new byte[0], 1, failure(failed, 0), 3);
        Gateway away = new Gateway();
        away.setMac(MAC);
        // Nothing listens at this loopback address, so the gateway send can only fail.
        away.setIp("127.0.0.2");
        away.setEncryptKey("0123456789abcdef");
        away.setDev(new WiFiDev());
        away.getDev().setMacAddress(MAC);
        NetConfig.getConfig().netType = 1;
        NetSender.sendToGateway(new byte[0], 2, failure(failed, 1), 3, away);
        assertTrue(AppRun.waitFor(() -> failed[0] != null && failed[1] != null));
        // The mode is set back only after both codes are in, so the gateway send saw LAN-only mode
        // the whole time.
        NetConfig.getConfig().netType = 0;
        assertEquals(-403, (int) failed[0]);
        assertEquals(-404, (int) failed[1]);
        assertTrue(AppRun.waitFor(() -> ConnectionManager.getInstance().getState() == ConnectionManager.LoadState.FINISHED));

        // The lists are taken before login so they already exist when the broadcasts arrive; the
        // later checks read their sizes.
        List<Intent> online = AppRun.received("com.velvinix.gw.online");
        List<Intent> pushed = AppRun.received("com.velvinix.dev.status");
        List<Intent> udp = AppRun.received("com.velvinix.dev.status.udp");
        AppRun.next(AppRun.next(first, LoginActivity.class), DevListMainFragmentActivity.class);
        assertTrue(AppRun.waitFor(() -> NetConfig.getConfig().onlineState == NetConfig.OnlineState.ONLINE));
        assertTrue(AppRun.waitFor(() -> !online.isEmpty()));
        assertEquals(TcpConnection.ConnectionState.CONNECT, TcpConnection.state);
        assertTrue(AppRun.devices.online(USER));
        // The session key is 16 characters long.
        assertEquals(16, NetConfig.getConfig().key.length());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), AppRun.http.regSn(USER));

        // The first heartbeat is due 20 s after the link connected. Its timer is a HandlerThread's
        // looper, which runs on Robolectric's clock: move the clock on rather than wait.
        assertEquals(0, AppRun.devices.heartbeats(USER));
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        // The count was 0 just above, so exactly one heartbeat went out in those 20 seconds.
        assertTrue(AppRun.waitFor(() -> AppRun.devices.heartbeats(USER) == 1));

        // Added, the device pushes it is online (code 1); switched on at the device, its status
        // arrives over the link (code 2) and from the device over UDP.
        AppRun.devices.addDevice(MAC, 1).handle(0x050B, new byte[] {1});
        // Waits for both pushes over the link and one UDP status before reading them; the first
        // pushed event is the online one.
        assertTrue(AppRun.waitFor(() -> pushed.size() == 2 && udp.size() == 1));
        assertEquals(1, event(pushed.get(0)).getCode());
        PushEvent status = event(pushed.get(1));
        assertEquals(MAC, status.getMac());
        assertEquals(2, status.getCode());
        assertEquals(1, status.getCmd());
        PushEvent lan = event(udp.get(0));
        assertEquals(MAC, lan.getMac());
        assertEquals(1, lan.getCmd());

        // Idle for longer than the heartbeat's 2 s send timeout, the link stays up.
        Thread.sleep(2500);
        assertEquals(TcpConnection.ConnectionState.CONNECT, TcpConnection.state);

        // The cloud closes the link: the app sees it at once, with the clock (and so the
        // heartbeat) standing still.
        AppRun.devices.stop();
        // Polls up to 40 times at 50 ms each, 2 seconds of real time, while the heartbeat clock
        // stands still.
        for (int i = 0; i < 40 && TcpConnection.state == TcpConnection.ConnectionState.CONNECT; i++) {
            Thread.sleep(50);
        }
        assertEquals(TcpConnection.ConnectionState.DISCONNECT, TcpConnection.state);
    }

    /**
     * Only onFailure is recorded, into codes[index]. A result leaves the slot null, so the wait in
     * the test would not succeed.
     */
    private static ResultCallback failure(Integer[] codes, int index) {
        return new ResultCallback() {
            @Override
            public void onResult(Object result, MessageParser.Packet packet) {
            }

            @Override
            public void onFailure(Integer code) {
                codes[index] = code;
            }
        };
    }

    /** Answers one work-server lookup without an address, then points the app back at the cloud. */
    private static void answerWithoutAddress(ServerSocket lookup, int cloudPort) {
        // try-with-resources closes both the accepted socket and the listener after one exchange.
        try (ServerSocket server = lookup; Socket socket = server.accept()) {
            // Reads the request, up to 64 bytes, without parsing it.
            socket.getInputStream().read(new byte[64]);
            // The port is restored before the reply is written, so the repeated lookup reaches the
            // cloud host.
            NetConfig.getConfig().port = cloudPort;
            // The payload is shortToBytes(0x0201), the bytes 0x02 and 0x01, framed with the
            // configured encrypt key.
            ByteBuffer reply = FrameCodec.buildFrame(1, 1, MAC, "FF:FF:FF:FF:FF:FF", new byte[] {0}, (short) 1,
                    BitUtil.shortToBytes((short) 0x0201), NetConfig.getConfig().encryptKey);
            // Writes only reply.position() bytes, the part of the buffer the frame filled.
            socket.getOutputStream().write(reply.array(), 0, reply.position());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static PushEvent event(Intent intent) {
        // Each pushed Intent carries its PushEvent as the parcelable extra "event".
        return intent.getParcelableExtra("event");
    }
}
