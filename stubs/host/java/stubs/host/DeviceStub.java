// Stand-in for the vendor's cloud TCP server and for the gateways and WiFi devices the app reaches
// through it or on the LAN, all on 127.0.0.1: the cloud port (the one-shot work-server lookup
// 0x0201, which points at this same server, and the app's persistent link: online 0x0202,
// heartbeat 0x0203 under the link's session key, online check 0x0205, gateway commands relayed to
// the device by the frame's dst MAC, pushes with seq 0; a device's status change also goes to the
// app's UDP port as 0x050D, as a device on the LAN sends it), LAN TCP 28536 (frames to a device by
// dst MAC, AP-mode config 0x0418),
// the UDP search 0x040B on 27531 and on the cloud port (where the add-device screens send it), and
// SmartConfig on UDP 28538. Frames are decoded and built with the app's own codec.
package stubs.host;

import com.core.net.NetConfig;
import com.core.net.codec.AesUtil;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.velvinix.checksum.Crc8Checksum;
import com.velvinix.util.BitUtil;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class DeviceStub {
    private static final int LAN_PORT = 28536;
    private static final int SEARCH_PORT = 27531;
    private static final int SMARTCONFIG_PORT = 28538;
    private static final int SMARTCONFIG_REPLY_PORT = 28539;
    private static final int HEARTBEAT_SECONDS = 20;
    /**
     * The cloud's round trip. The app files its reply callback only after its write returned
     * (TcpConnection.SendCallback.onWriteSuccess), so an instant reply on loopback is dropped.
     */
    private static final long CLOUD_DELAY_MS = 50;
    private static final String BROADCAST = "FF:FF:FF:FF:FF:FF";

    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(DeviceStub::daemon);
    private final int cloudPort;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private final Set<String> sessionKeys = ConcurrentHashMap.newKeySet();
    private final Set<String> accounts = ConcurrentHashMap.newKeySet();
    private final List<Closeable> sockets = new CopyOnWriteArrayList<>();
    /** The WiFi network in the devices' reach: a device that is given other credentials can't join it. */
    public volatile String networkSsid;
    public volatile String networkPassword;

    /** One TCP connection from the app; it receives pushes once it went online. */
    private static class Link {
        final Socket socket;
        volatile String account;
        /** The session key the online reply gave this link; its heartbeats are encrypted with it. */
        volatile String session;
        final AtomicInteger heartbeats = new AtomicInteger();

        Link(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(byte[] frame) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                // the app closed it; its reader ends the link
            }
        }
    }

    private DeviceStub(int cloudPort) {
        this.cloudPort = cloudPort;
    }

    public static DeviceStub start(int cloudPort) throws IOException {
        DeviceStub stub = new DeviceStub(cloudPort);
        try {
            stub.listen(cloudPort, true);
            stub.listen(LAN_PORT, false);
            stub.udp(SEARCH_PORT, stub::search);
            if (cloudPort != SEARCH_PORT) {
                stub.udp(cloudPort, stub::search);
            }
            stub.udp(SMARTCONFIG_PORT, stub::smartConfig);
        } catch (IOException e) {
            stub.stop();
            throw e;
        }
        return stub;
    }

    public void stop() {
        timer.shutdownNow();
        for (Closeable socket : sockets) {
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    /** A device or gateway of that type, online to the cloud. */
    public Device addDevice(String mac, int type) {
        Device device = add(mac, type);
        joinCloud(device);
        return device;
    }

    /** A device waiting in AP mode for 0x0418; then it joins the cloud. */
    public Device addApDevice(String mac, int type) {
        Device device = add(mac, type);
        device.apMode = true;
        return device;
    }

    /** A device listening for SmartConfig; once it has the credentials it answers and joins the cloud. */
    public Device addSmartConfigDevice(String mac, int type) {
        Device device = add(mac, type);
        device.smartConfig = true;
        return device;
    }

    public Device device(String mac) {
        synchronized (devices) {
            return devices.get(mac.toUpperCase());
        }
    }

    /**
     * Server push (seq 0, payload code cmd bytes) to every app link that went online. A status
     * change (code 2) of an online device also goes from the device to the app's UDP port on the
     * LAN: 0x050D with the status cmd and bytes.
     */
    public void push(String mac, int code, int cmd, byte[] bytes) {
        Device device = device(mac);
        byte[] rest = bytes == null ? new byte[0] : bytes;
        byte[] frame = frame(device == null ? 1 : device.type, mac.toUpperCase(), (short) 0, 0x0204,
                Device.concat(new byte[] {0, (byte) code, (byte) cmd}, rest), NetConfig.getConfig().encryptKey);
        for (Link link : links) {
            if (link.account != null) {
                link.send(frame);
            }
        }
        if (code == 2 && device != null && device.online) {
            try (DatagramSocket socket = new DatagramSocket()) {
                send(socket, device.frame((short) 0, 0x050D, Device.concat(new byte[] {0, (byte) cmd}, rest)),
                        InetAddress.getLoopbackAddress(), appUdpPort());
            } catch (IOException e) {
                // no socket for the datagram
            }
        }
    }

    /** The heartbeats accepted from the app links of that account id. */
    public int heartbeats(String account) {
        int count = 0;
        for (Link link : links) {
            if (account.equals(link.account)) {
                count += link.heartbeats.get();
            }
        }
        return count;
    }

    /** True once an app link with that account id went online (0x0202). */
    public boolean online(String account) {
        return accounts.contains(account);
    }

    void joinCloud(Device device) {
        device.apMode = false;
        device.smartConfig = false;
        device.online = true;
        push(device.mac, 1, 1, null);
    }

    /** A device joins the network, and so the cloud, only with the network's SSID and password. */
    boolean joinNetwork(Device device) {
        if (!device.ssid.equals(networkSsid) || !device.password.equals(networkPassword)) {
            return false;
        }
        joinCloud(device);
        return true;
    }

    void leaveCloud(Device device) {
        device.online = false;
        device.apMode = true;
        push(device.mac, 1, 0, null);
    }

    private Device add(String mac, int type) {
        Device device = new Device(this, mac, type, cloudPort);
        synchronized (devices) {
            devices.put(device.mac, device);
        }
        return device;
    }

    private List<Device> devices() {
        synchronized (devices) {
            return new ArrayList<>(devices.values());
        }
    }

    private void listen(int port, boolean cloud) throws IOException {
        ServerSocket server = new ServerSocket();
        sockets.add(server);
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        daemon(() -> {
            while (true) {
                Socket socket;
                try {
                    socket = server.accept();
                } catch (IOException e) {
                    return;
                }
                sockets.add(socket);
                daemon(() -> serve(socket, cloud)).start();
            }
        }).start();
    }

    private void udp(int port, Consumer<DatagramSocket> receiver) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        sockets.add(socket);
        daemon(() -> receiver.accept(socket)).start();
    }

    private static Thread daemon(Runnable run) {
        Thread thread = new Thread(run, "DeviceStub");
        thread.setDaemon(true);
        return thread;
    }

    /** Reads frames until the app closes the connection, answering each one. */
    private void serve(Socket socket, boolean cloud) {
        Link link = new Link(socket);
        links.add(link);
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int b;
                // A frame starts with 0x02; this also skips the heartbeat's urgent byte if it
                // arrives inline.
                while ((b = in.read()) != 0x02) {
                    if (b < 0) {
                        return;
                    }
                }
                byte[] head = new byte[18];
                head[0] = 0x02;
                in.readFully(head, 1, 17);
                int length = ((head[16] & 0xFF) << 8) | (head[17] & 0xFF);
                byte[] frame = Arrays.copyOf(head, 18 + length);
                in.readFully(frame, 18, length);
                Request request = decode(frame);
                if (request == null) {
                    continue;
                }
                byte[] reply = cloud ? cloud(link, request) : lan(request.packet);
                if (reply != null) {
                    if (cloud) {
                        Thread.sleep(CLOUD_DELAY_MS);
                    }
                    link.send(reply);
                }
            }
        } catch (IOException | InterruptedException e) {
            // connection closed
        } finally {
            links.remove(link);
            sockets.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    /** A decoded frame and the key it was encrypted with. */
    private static class Request {
        final MessageParser.Packet packet;
        final String key;

        Request(MessageParser.Packet packet, String key) {
            this.packet = packet;
            this.key = key;
        }
    }

    /**
     * A request, decoded with the frame key or a session key issued (the app's source id tells the
     * right one).
     */
    private Request decode(byte[] frame) {
        List<String> keys = new ArrayList<>();
        keys.add(NetConfig.getConfig().encryptKey);
        keys.addAll(sessionKeys);
        for (String key : keys) {
            MessageParser.Packet packet = FrameCodec.decodeFrame(frame, key);
            if (packet != null && BitUtil.bytesToShort(packet.deviceType) == NetConfig.getConfig().appId) {
                return new Request(packet, key);
            }
        }
        return null;
    }

    private byte[] cloud(Link link, Request request) {
        MessageParser.Packet packet = request.packet;
        short seq = BitUtil.bytesToShort(packet.sequence);
        int cmd = BitUtil.bytesToShort(packet.command) & 0xFFFF;
        String dst = BitUtil.bytesToMac(packet.mac);
        String key = NetConfig.getConfig().encryptKey;
        switch (cmd) {
            case 0x0201:
                return frame(1, dst, seq, cmd, new byte[] {0, 127, 0, 0, 1, (byte) (cloudPort >> 8), (byte) cloudPort}, key);
            case 0x0202: {
                String account = new String(packet.payload, 1, packet.payload.length - 1, StandardCharsets.UTF_8);
                String session = AesUtil.randomAlphanumeric();
                sessionKeys.add(session);
                link.session = session;
                link.account = account;
                accounts.add(account);
                return frame(1, dst, seq, cmd, Device.concat(new byte[] {0, (byte) session.length()},
                        session.getBytes(StandardCharsets.UTF_8)), key);
            }
            case 0x0203:
                // a heartbeat counts, and is answered, only under the session key of this link
                if (link.session == null || !link.session.equals(request.key)) {
                    return null;
                }
                link.heartbeats.incrementAndGet();
                return frame(1, dst, seq, cmd, ByteBuffer.allocate(11).put((byte) 0).putShort((short) HEARTBEAT_SECONDS)
                        .putLong(System.currentTimeMillis() / 1000).array(), key);
            case 0x0204:
                // the app's push ack
                return null;
            default:
                return toDevice(packet, seq, cmd, dst);
        }
    }

    private byte[] lan(MessageParser.Packet packet) {
        short seq = BitUtil.bytesToShort(packet.sequence);
        int cmd = BitUtil.bytesToShort(packet.command) & 0xFFFF;
        String dst = BitUtil.bytesToMac(packet.mac);
        if (cmd == 0x0418 && dst.equals(BROADCAST)) {
            for (Device device : devices()) {
                if (device.apMode) {
                    return device.frame(seq, cmd, device.handle(cmd, packet.payload));
                }
            }
            return null;
        }
        return toDevice(packet, seq, cmd, dst);
    }

    /** 0x0205 is the cloud's own answer; a device that isn't online doesn't answer at all. */
    private byte[] toDevice(MessageParser.Packet packet, short seq, int cmd, String dst) {
        Device device = device(dst);
        if (cmd == 0x0205) {
            boolean online = device != null && device.online;
            return frame(device == null ? 1 : device.type, dst, seq, cmd, new byte[] {0, (byte) (online ? 1 : 0)},
                    NetConfig.getConfig().encryptKey);
        }
        if (device == null || !device.online) {
            return null;
        }
        byte[] reply = device.handle(cmd, packet.payload);
        return reply.length == 0 ? null : device.frame(seq, cmd, reply); // empty: the device keeps quiet
    }

    /** 0x040B: every online device the search is for answers to the app's UDP port. */
    private void search(DatagramSocket socket) {
        byte[] buffer = new byte[2048];
        while (true) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(datagram);
            } catch (IOException e) {
                return;
            }
            Request request = datagram.getLength() < 18 ? null : decode(Arrays.copyOf(buffer, datagram.getLength()));
            MessageParser.Packet packet = request == null ? null : request.packet;
            if (packet == null || BitUtil.bytesToShort(packet.command) != 0x040B) {
                continue;
            }
            String dst = BitUtil.bytesToMac(packet.mac);
            short seq = BitUtil.bytesToShort(packet.sequence);
            for (Device device : devices()) {
                if (device.online && (dst.equals(device.mac) || dst.equals(BROADCAST))) {
                    byte[] reply = device.frame(seq, 0x040B, device.handle(0x040B, packet.payload));
                    send(socket, reply, datagram.getAddress(), appUdpPort());
                }
            }
        }
    }

    /**
     * Decodes what SmartConfigTask encodes in datagram lengths (600 = a round starts, 300 + i =
     * index i, 20 + v = its value): ssid length, password length, phone IPv4, ssid, password,
     * CRC-8. Each device listening answers its IPv4 and key (its MAC, which the app searches for)
     * to the sender's reply port, then joins the cloud.
     */
    private void smartConfig(DatagramSocket socket) {
        byte[] buffer = new byte[1024];
        Map<Integer, Integer> data = new HashMap<>();
        int index = -1;
        while (true) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(datagram);
            } catch (IOException e) {
                return;
            }
            int length = datagram.getLength();
            if (length >= 600) {
                index = -1;
            } else if (length >= 300) {
                index = length - 300;
            } else if (length >= 20 && index >= 0) {
                data.put(index, length - 20);
                index = -1;
                byte[] settings = smartConfigData(data);
                if (settings == null) {
                    continue;
                }
                data.clear();
                for (Device device : devices()) {
                    if (device.smartConfig) {
                        device.ssid = new String(settings, 6, settings[0] & 0xFF, StandardCharsets.UTF_8);
                        device.password = new String(settings, 6 + (settings[0] & 0xFF), settings[1] & 0xFF,
                                StandardCharsets.UTF_8);
                        if (joinNetwork(device)) {
                            byte[] reply = Device.concat(new byte[] {127, 0, 0, 1}, device.mac.getBytes(StandardCharsets.US_ASCII));
                            send(socket, reply, datagram.getAddress(), SMARTCONFIG_REPLY_PORT);
                        }
                    }
                }
            }
        }
    }

    /** The whole SmartConfig data once every byte came and the CRC-8 matches, else null. */
    private static byte[] smartConfigData(Map<Integer, Integer> data) {
        if (!data.containsKey(0) || !data.containsKey(1)) {
            return null;
        }
        int total = 7 + data.get(0) + data.get(1);
        byte[] bytes = new byte[total];
        for (int i = 0; i < total; i++) {
            if (!data.containsKey(i)) {
                return null;
            }
            bytes[i] = (byte) (int) data.get(i);
        }
        Crc8Checksum crc = new Crc8Checksum();
        crc.updateBytes(Arrays.copyOf(bytes, total - 1));
        return (byte) crc.getValue() == bytes[total - 1] ? bytes : null;
    }

    /** The phone's UDP port, where the app's UdpReceiver listens. */
    private static int appUdpPort() {
        return NetConfig.getConfig().productId;
    }

    private static void send(DatagramSocket socket, byte[] bytes, InetAddress address, int port) {
        try {
            socket.send(new DatagramPacket(bytes, bytes.length, address, port));
        } catch (IOException e) {
            // the app isn't listening
        }
    }

    /**
     * A reply or push frame: type 3, the device type in the status byte, its MAC in both MAC
     * fields, and seq|x|y|cmd|result|payload encrypted with the key.
     */
    static byte[] frame(int type, String mac, short seq, int cmd, byte[] resultAndPayload, String key) {
        ByteBuffer buffer = FrameCodec.buildFrame(3, type, mac, mac, resultAndPayload, seq,
                BitUtil.shortToBytes((short) cmd), key);
        buffer.flip();
        byte[] frame = new byte[buffer.limit()];
        buffer.get(frame);
        return frame;
    }
}
