// Stand-in for one WiFi device or gateway as the app reaches it through the cloud or on the LAN:
// its switch, curtain, garage-door or RGB state, timers, countdown, anti-theft period, run
// settings, firmware and server settings, kept in memory and served per command in the byte
// layouts of the app's builders and parsers (com.core.net.model). A 433 MHz / alarm hub hands the
// commands it doesn't serve here to its HubState.
package stubs.host;

import com.core.net.NetConfig;
import com.core.net.model.GatewayUtil;
import com.core.net.model.RunSetUtil;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Device {
    /** As many as wifi/TimerTaskListActivity lets the user add. */
    private static final int MAX_TIMERS = 50;
    private static final byte[] FAILED = {1};

    public final String mac;
    public final int type;
    public final String key;
    public String name;
    /**
     * Switch 0 off / 1 on; curtain 2 stop, 3 up, 4 down; garage door 8 (the door is in doorOpen);
     * RGB 0 off, 1 on, 0x10 brightness, 0x11 colour, 0x12 colour temperature, 0x13 seven colours.
     */
    public int status;
    public boolean doorOpen;
    public int brightness;
    /** RGB colour temperature, red, green, blue. */
    public byte[] colour;
    public int speed;
    /** 8-byte timer records by id. */
    public final TreeMap<Integer, byte[]> timers = new TreeMap<>();
    /** The running countdown's 8-byte record (minutes as set), or null. */
    public byte[] countdown;
    /** The 18-byte anti-theft record, or null. */
    public byte[] antiTheft;
    /** Run settings: tag, length, value. */
    public byte[] runSet;
    public byte[] version = {1, 0, 0};
    public String firmwareUrl = "";
    public String serverHost = "127.0.0.1";
    public int serverPort;
    public String ssid;
    public String password;
    /** Joined to the cloud: it answers relayed and LAN commands and UDP searches. */
    public volatile boolean online;
    /** Waiting in AP mode for 0x0418. */
    public volatile boolean apMode;
    /** Listening for SmartConfig. */
    public volatile boolean smartConfig;
    public HubState hub;

    private final DeviceStub stub;
    private ScheduledFuture<?> countdownRun;
    private long countdownEnd;

    Device(DeviceStub stub, String mac, int type, int serverPort) {
        this.stub = stub;
        this.mac = mac.toUpperCase();
        this.type = type;
        this.key = NetConfig.getConfig().encryptKey;
        this.name = GatewayUtil.getDefName(type);
        this.serverPort = serverPort;
        reset();
    }

    /** The result byte and the reply payload. */
    public synchronized byte[] handle(int cmd, byte[] p) {
        switch (cmd) {
            case 0x0207:
                return ok(version, new byte[] {(byte) firmwareUrl.length()}, firmwareUrl.getBytes(StandardCharsets.UTF_8));
            case 0x040B:
                return ok(AppUtils.macToBytes(mac), new byte[] {127, 0, 0, 1},
                        new byte[] {(byte) key.length()}, key.getBytes(StandardCharsets.UTF_8),
                        new byte[] {(byte) name.getBytes(StandardCharsets.UTF_8).length}, name.getBytes(StandardCharsets.UTF_8));
            case 0x040D:
                // the app sets the device's clock
                return ok();
            case 0x040F:
                firmwareUrl = new String(p, 1, p[0] & 0xFF, StandardCharsets.UTF_8);
                return ok();
            case 0x0410:
                // version, time, all and new log counts
                return ok(version, new byte[9]);
            case 0x0412:
                serverPort = ((p[0] & 0xFF) << 8) | (p[1] & 0xFF);
                serverHost = new String(p, 3, p[2] & 0xFF, StandardCharsets.UTF_8);
                return ok();
            case 0x0414: {
                byte[] host = serverHost.getBytes(StandardCharsets.UTF_8);
                return ok(new byte[] {(byte) (serverPort >> 8), (byte) serverPort, (byte) host.length}, host);
            }
            case 0x0417:
                reset();
                stub.leaveCloud(this);
                return ok();
            case 0x0418:
                ssid = text(Arrays.copyOfRange(p, 0, 32));
                password = text(Arrays.copyOfRange(p, 32, 96));
                stub.joinNetwork(this);
                return ok();
            case 0x050B: {
                byte[] before = status();
                control(p);
                byte[] after = status();
                if (!Arrays.equals(before, after)) {
                    stub.push(mac, 2, after[0] & 0xFF, Arrays.copyOfRange(after, 1, after.length));
                }
                if (hub != null) {
                    hub.runLog(after[0] & 0xFF, Arrays.copyOfRange(after, 1, after.length));
                }
                return ok(after);
            }
            case 0x050C:
                return ok(status());
            case 0x050E:
                return ok(timers.values().toArray(new byte[0][]));
            case 0x050F:
                for (int id = 1; id <= MAX_TIMERS; id++) {
                    if (!timers.containsKey(id)) {
                        byte[] timer = Arrays.copyOf(p, 8);
                        timer[0] = (byte) id;
                        timers.put(id, timer);
                        return ok(timer);
                    }
                }
                return FAILED;
            case 0x0510:
                return timers.remove(p[0] & 0xFF) != null ? ok() : FAILED;
            case 0x0511:
                return timers.replace(p[0] & 0xFF, Arrays.copyOf(p, 8)) != null ? ok() : FAILED;
            case 0x0512:
                return ok(countdownLeft());
            case 0x0513:
                startCountdown(p);
                return ok(countdownLeft());
            case 0x0514:
                if (countdown == null || countdown[0] != p[0]) {
                    return FAILED;
                }
                stopCountdown();
                return ok();
            case 0x0515:
                return antiTheft == null ? ok() : ok(antiTheft);
            case 0x0516:
                antiTheft = Arrays.copyOf(p, 18);
                antiTheft[0] = 1;
                return ok(antiTheft);
            case 0x0517:
                if (antiTheft == null || antiTheft[0] != p[0]) {
                    return FAILED;
                }
                antiTheft = null;
                return ok();
            case 0x051E:
                runSet = p.clone();
                return ok();
            case 0x051F:
                return ok(runSet);
            default:
                byte[] reply = hub == null ? null : hub.handle(cmd, p);
                return reply == null ? FAILED : reply;
        }
    }

    /**
     * 0x050B: val, or area + data. The garage door takes 8 with 3 (open), 4 (close) or 0 (toggle)
     * after it, or 3 / 4 alone; RGB takes 0x10 brightness, 0x11 temperature R G B, 0x12 temperature,
     * 0x13 speed.
     */
    private void control(byte[] p) {
        int cmd = p[0] & 0xFF;
        if (type == GatewayUtil.Type18) {
            int to = cmd == GatewayUtil.GW_PARAMS && p.length > 1 ? p[1] & 0xFF : cmd;
            doorOpen = to == GatewayUtil.GW_PARAM_OPEN || (to != GatewayUtil.GW_PARAM_CLOSE && !doorOpen);
            status = GatewayUtil.GW_PARAMS;
            return;
        }
        status = cmd;
        if (cmd == GatewayUtil.GW_TIAOGUANG && p.length > 1) {
            brightness = p[1] & 0xFF;
        } else if (cmd == GatewayUtil.GW_TIAOSE && p.length > 4) {
            System.arraycopy(p, 1, colour, 0, 4);
        } else if (cmd == GatewayUtil.GW_TIAOWEN && p.length > 1) {
            colour[0] = p[1];
        } else if (cmd == GatewayUtil.GW_QICAI && p.length > 1) {
            speed = p[1] & 0xFF;
        }
    }

    /** 0x050C: the status byte and, per type, what the device screens read after it. */
    private byte[] status() {
        if (type == GatewayUtil.Type18) {
            // door 3 open / 4 closed, then 1 = it got there
            return new byte[] {(byte) status, (byte) (doorOpen ? GatewayUtil.GW_PARAM_OPEN : GatewayUtil.GW_PARAM_CLOSE), 1};
        }
        if (GatewayUtil.isRGB(type)) {
            switch (status) {
                case GatewayUtil.GW_TIAOGUANG:
                    return new byte[] {(byte) status, (byte) brightness};
                case GatewayUtil.GW_TIAOSE:
                case GatewayUtil.GW_TIAOWEN:
                    return concat(new byte[] {(byte) status}, colour);
                case GatewayUtil.GW_QICAI:
                    return new byte[] {(byte) status, (byte) speed};
            }
        }
        return new byte[] {(byte) status};
    }

    /** id 1, countdown in minutes, cmd, 3 params, other; the minutes still to run, 0 for none. */
    private void startCountdown(byte[] p) {
        stopCountdown();
        countdown = Arrays.copyOf(p, 8);
        countdown[0] = 1;
        int minutes = ((p[1] & 0xFF) << 8) | (p[2] & 0xFF);
        countdownEnd = System.currentTimeMillis() + minutes * 60000L;
        final byte[] command = Arrays.copyOfRange(countdown, 3, 7);
        countdownRun = stub.timer.schedule(() -> {
            synchronized (Device.this) {
                countdown = null;
                handle(0x050B, command);
            }
        }, minutes, TimeUnit.MINUTES);
    }

    private void stopCountdown() {
        if (countdownRun != null) {
            countdownRun.cancel(false);
        }
        countdown = null;
    }

    private byte[] countdownLeft() {
        if (countdown == null) {
            return new byte[8];
        }
        byte[] left = countdown.clone();
        long minutes = (countdownEnd - System.currentTimeMillis() + 59999) / 60000;
        left[1] = (byte) (minutes >> 8);
        left[2] = (byte) minutes;
        return left;
    }

    /** Factory settings; the hub forgets its RF devices too. */
    private void reset() {
        status = 0;
        doorOpen = false;
        brightness = 0;
        colour = new byte[] {0, (byte) 255, (byte) 255, (byte) 224};
        speed = 0;
        timers.clear();
        stopCountdown();
        antiTheft = null;
        int tag = GatewayUtil.isUpDown(type) ? RunSetUtil.TYPE_UP_ADN_DOWN : RunSetUtil.TYPE_GARAGE;
        // door alarm after 10 s, delay 0 min, switch off
        runSet = new byte[] {(byte) tag, 5, 0, 10, 0, 0, 0};
        hub = isHub(type) ? new HubState() : null;
    }

    /** The types whose screens reach 433 MHz devices, the alarm or the run log (the garage). */
    private static boolean isHub(int type) {
        return GatewayUtil.isRFDevs(type) || type == GatewayUtil.Type9 || type == GatewayUtil.Type14
                || type == GatewayUtil.Type33 || type == GatewayUtil.Type34 || type == GatewayUtil.Type35
                || type == GatewayUtil.Type36 || type == GatewayUtil.Type44 || type == GatewayUtil.Type18;
    }

    /** A reply frame from this device: its type and MAC in the header, encrypted with its key. */
    byte[] frame(short seq, int cmd, byte[] resultAndPayload) {
        return DeviceStub.frame(type, mac, seq, cmd, resultAndPayload, key);
    }

    /** A string field as the app fills it (BitUtil.stringToBytes with a length). */
    private static String text(byte[] zeroPadded) {
        return BitUtil.bytesToString(BitUtil.trimTrailingZeros(zeroPadded));
    }

    private static byte[] ok(byte[]... parts) {
        return concat(new byte[] {0}, concat(parts));
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
