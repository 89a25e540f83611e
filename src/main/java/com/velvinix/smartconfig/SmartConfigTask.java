/*
 * Runs on a background thread started by execute. send resolves the broadcast and phone addresses,
 * encodes the data in buildData, then loops: it sends a round through sendLength and waits briefly
 * for a reply on the same socket. Results reach the callback on the main thread through post. stop
 * can be called from any thread; it sets the volatile flag and closes the socket, which makes a
 * pending send or receive throw so the loop ends without a failed result.
 */
package com.velvinix.smartconfig;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.core.net.NetUtils;
import com.velvinix.checksum.Crc8Checksum;
import com.velvinix.checksum.IpAddressUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Hands the Wi-Fi settings to devices in pairing mode, which hear the air but are on no network
 * yet, so the data goes in the lengths of UDP broadcasts on the LAN (to SEND_PORT).
 * <p>
 * The data: SSID length, password length, the phone's IPv4 address, the SSID, the password, and a
 * CRC-8 of all of these. Each round sends one datagram of SYNC_LENGTH bytes, then for the byte at
 * index i one datagram of INDEX_LENGTH + i bytes and one of VALUE_LENGTH + the byte's value.
 * Rounds repeat until stop() or until the asked number of devices have answered.
 * <p>
 * A device that joined the network answers with one datagram to REPLY_PORT on the phone: its
 * IPv4 address (4 bytes), then its key (ASCII). Each answer is a successful result; a run that
 * can't send gives one failed result.
 */
public class SmartConfigTask {
    private static final int SEND_PORT = 28538;
    private static final int REPLY_PORT = 28539;
    private static final int SYNC_LENGTH = 600;
    private static final int INDEX_LENGTH = 300;
    private static final int VALUE_LENGTH = 20;
    private static final long SEND_GAP_MS = 5L;
    private static final int REPLY_WAIT_MS = 500;

    private final Context context;
    private final SmartConfigCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean stopped = false;
    /**
     * Assigned by the worker thread and read by stop, hence volatile; it is null until send opens
     * it.
     */
    private volatile DatagramSocket socket;

    public SmartConfigTask(Context context, SmartConfigCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * @param params the target SSID, the phone's current SSID, the password, "YES"/"NO" for a
     *               hidden SSID and how many devices to wait for. The SSID always goes in the
     *               data, so the second and fourth are not needed here.
     */
    public void execute(final String... params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A count of 0 or less sends no round at all and returns at once.
                    send(params[0], params[2], Integer.parseInt(params[4]));
                } catch (IOException e) {
                    // An IOException after stop() comes from the socket being closed and is
                    // swallowed; any other IOException becomes a single failed result.
                    if (!stopped) {
                        post(new SmartConfigResult(false, null, null));
                    }
                }
            }
        }).start();
    }

    public void stop() {
        stopped = true;
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
    }

    private void send(String ssid, String password, int resultCount) throws IOException {
        InetAddress broadcast = NetUtils.getBroadcastAddress();
        InetAddress phone = IpAddressUtil.getLocalIp(context);
        if (broadcast == null || phone == null) {
            throw new IOException("no Wi-Fi address");
        }
        byte[] data = buildData(ssid, password, phone);
        // Bound to REPLY_PORT, so the same socket both broadcasts and receives device answers. If
        // the port is taken, binding throws an IOException, which ends as a failed result.
        socket = new DatagramSocket(REPLY_PORT);
        try {
            socket.setBroadcast(true);
            // A receive waits at most 500 ms per round, so the loop returns to check stopped and
            // to resend instead of blocking.
            socket.setSoTimeout(REPLY_WAIT_MS);
            int results = 0;
            byte[] reply = new byte[128];
            while (!stopped && results < resultCount) {
                sendLength(SYNC_LENGTH, broadcast);
                for (int i = 0; i < data.length; i++) {
                    sendLength(INDEX_LENGTH + i, broadcast);
                    // The & 0xFF turns a signed byte into 0..255, so value lengths run 20..275,
                    // always below the 300 where index lengths start and apart from the sync
                    // length of 600. Example: byte value 2 at index 0 is sent as a 300-byte
                    // datagram, then a 22-byte one.
                    sendLength(VALUE_LENGTH + (data[i] & 0xFF), broadcast);
                }
                DatagramPacket packet = new DatagramPacket(reply, reply.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    // A round with no reply simply repeats. One reply is read per round, and
                    // further answers wait in the socket for the following rounds.
                    continue;
                }
                // Replies of 4 bytes or fewer carry no key and are ignored without being counted.
                // The first 4 bytes are the address and the rest is the ASCII key, up to 124
                // characters in the 128-byte buffer.
                if (packet.getLength() > 4) {
                    results++;
                    post(new SmartConfigResult(true,
                            new String(reply, 4, packet.getLength() - 4, StandardCharsets.US_ASCII),
                            IpAddressUtil.bytesToAddress(reply, 0, 4)));
                }
            }
        } finally {
            // Also runs on the stop path, where the socket is already closed; a second close does
            // nothing.
            socket.close();
        }
    }

    /**
     * For SSID "ab" and password "1234", the data is 1 + 1 + 4 + 2 + 4 + 1 = 13 bytes. A round is
     * then 1 + 2 × 13 = 27 datagrams, with at least 135 ms of gaps.
     */
    private static byte[] buildData(String ssid, String password, InetAddress phone) {
        byte[] ssidBytes = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] pwdBytes = password.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // write(int) keeps only the low 8 bits, so each length field holds the byte count modulo
        // 256.
        out.write(ssidBytes.length);
        out.write(pwdBytes.length);
        // Only the first 4 address bytes are written, which is the size of an IPv4 address.
        out.write(phone.getAddress(), 0, 4);
        out.write(ssidBytes, 0, ssidBytes.length);
        out.write(pwdBytes, 0, pwdBytes.length);
        Crc8Checksum crc = new Crc8Checksum();
        // The checksum covers every byte written so far and is appended as the last byte.
        crc.updateBytes(out.toByteArray());
        out.write((int) crc.getValue());
        return out.toByteArray();
    }

    private void sendLength(int length, InetAddress broadcast) throws IOException {
        socket.send(new DatagramPacket(new byte[length], length, broadcast, SEND_PORT));
        try {
            // Each datagram is followed by a 5 ms pause, which spaces the datagrams apart.
            Thread.sleep(SEND_GAP_MS);
        } catch (InterruptedException e) {
            // An interrupt does not end the task: the flag is restored and sending goes on,
            // leaving the end to stop() or to the result count.
            Thread.currentThread().interrupt();
        }
    }

    private void post(final SmartConfigResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
