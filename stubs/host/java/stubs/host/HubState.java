// Stand-in for the 433 MHz / alarm hub inside a gateway: its RF sub-devices, scenes, RF timers, link
// tasks, alarm state, alarm timers, alarm log and run log, kept in memory and served by command in
// the byte layouts of the app's builders and parsers (com.core.net.model). A learn request (0x060C)
// opens a learn window that only a sub-device pressed during it (press) answers.
package stubs.host;

import com.core.net.model.AlarmLogUtil;
import com.core.net.model.RFDevUtil;
import com.velvinix.util.BitUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HubState {
    private static final int DEV_LEN = 28;      // id4 name17 info1 class1 +5
    private static final int SCENE_LEN = 70;    // id1 name17 type1 count1 + 5 tasks of 10
    private static final int TASK_LEN = 10;     // id1 dev4 cmd1 other4
    private static final int LOG_PAGE = 20;     // log records per reply
    private static final int LEVEL = 23;        // a dimmer's level, in the first spare byte of its record
    private static final long LEARN_WINDOW_MS = 20000;
    /** What handle returns for a request the hub keeps quiet about (the cloud sends no reply). */
    private static final byte[] NO_ANSWER = new byte[0];

    private final List<byte[]> devs = new ArrayList<>();
    private final List<byte[]> scenes = new ArrayList<>();
    private final List<byte[]> timers = new ArrayList<>();      // 20-byte RF timers
    private final List<byte[]> links = new ArrayList<>();       // 20-byte link tasks
    private final List<byte[]> alarmTimers = new ArrayList<>(); // 8-byte alarm timer tasks
    private final List<byte[]> alarmLogs = new ArrayList<>();   // 16-byte records, newest first
    private final List<byte[]> runLogs = new ArrayList<>();     // 16-byte records, newest first
    private int devCount;
    private byte alarmType;
    private byte alarm;
    private boolean learning;
    private int pressed = -1;

    /** The result byte followed by the reply payload, or null for a cmd the hub does not serve. */
    public synchronized byte[] handle(int cmd, byte[] payload) {
        byte[] p = payload == null ? new byte[0] : payload;
        switch (cmd) {
            case 0x0604:
                if (p.length < 4) {
                    return ok(join(devs));
                }
                return reply(findDev(p));
            case 0x0605:
                return ok(addDev(p));
            case 0x0606:
                return done(devs.remove(findDev(p)));
            case 0x0607: {
                byte[] dev = findDev(p);
                if (dev != null) {
                    System.arraycopy(p, 4, dev, 4, 17);
                }
                return reply(dev);
            }
            case 0x060B: {
                // id4 + para (1 on, 2 off), or id4 + 0x10 (dimming) + level
                byte[] dev = findDev(p);
                if (dev != null) {
                    dev[21] = BitUtil.setBit(dev[21], 1, true);
                    apply(dev, p[4], p.length > 5 ? p[5] : 0);
                }
                return done(dev != null);
            }
            case 0x060C:
                return learn(p);
            case 0x0601: {
                byte[] dev = findDev(p);
                if (dev != null) {
                    dev[21] = BitUtil.setBit(dev[21], 0, p[4] != 0);
                }
                return done(dev != null);
            }
            case 0x0704:
                return ok(join(scenes));
            case 0x0705:
                return reply(addScene(p));
            case 0x0706:
                return done(scenes.remove(find(scenes, p[0])));
            case 0x0707: {
                byte[] scene = find(scenes, p[0]);
                if (scene != null) {
                    System.arraycopy(p, 1, scene, 1, 18);
                }
                return reply(scene);
            }
            case 0x070B:
                return done(runScene(find(scenes, p[0])));
            case 0x070C:
                return reply(addSceneTask(p));
            case 0x070D:
                return done(delSceneTask(p));
            case 0x070E:
                return reply(editSceneTask(p));
            case 0x0804:
                return ok(join(timers));
            case 0x0805:
                return reply(addRecord(timers, p));
            case 0x0806:
                return done(timers.remove(find(timers, p[0])));
            case 0x0807:
                return reply(editRecord(timers, p));
            case 0x0904:
                return ok(join(links));
            case 0x0905:
                return reply(addRecord(links, p));
            case 0x0906:
                return done(links.remove(find(links, p[0])));
            case 0x0907:
                return reply(editRecord(links, p));
            case 0x0A01:
                alarm = p[0];
                addAlarmLog(alarm != 0 ? AlarmLogUtil.BF : AlarmLogUtil.CF, new byte[4]);
                return ok(new byte[0]);
            case 0x0A03:
                return ok(new byte[]{alarmType, alarm});
            case 0x0A0B:
                alarmType = p[0];
                alarm = p[1];
                return ok(new byte[]{alarmType, alarm});
            case 0x0A0F:
                return reply(addRecord(alarmTimers, p));
            case 0x0A10:
                return reply(editRecord(alarmTimers, p));
            case 0x0A11:
                return done(alarmTimers.remove(find(alarmTimers, p[0])));
            case 0x0A12:
                return ok(join(alarmTimers));
            case 0x0B0D:
                alarmLogs.clear();
                return ok(new byte[0]);
            case 0x0B0E:
                return ok(page(alarmLogs, BitUtil.bytesToInt(p)));
            case 0x0520:
                return ok(page(runLogs, BitUtil.bytesToInt(p)));
            case 0x0521:
                runLogs.clear();
                return ok(new byte[0]);
            default:
                return null;
        }
    }

    /** A sub-device paired on the hub before, added as the app adds it (0x0605); its 4-byte id. */
    public synchronized byte[] pair(int type, String name) {
        byte[] add = ByteBuffer.allocate(22).put((byte) 0).putShort((short) type).put(new byte[2])
                .put(BitUtil.stringToBytes(name, 17)).array();
        return Arrays.copyOf(addDev(add), 4);
    }

    /**
     * A transmitter sends cmd: while the alarm is armed an enabled transmitter logs an alarm, and
     * every enabled link task it triggers switches its device.
     */
    public synchronized void trigger(byte[] rfId, int cmd) {
        byte[] dev = findDev(rfId);
        if (dev == null) {
            return;
        }
        if (alarm != 0 && BitUtil.isBitSet(dev[21], 0)) {
            addAlarmLog(alarmEvent(BitUtil.unsignedByteToInt(rfId[1]), cmd), rfId);
        }
        for (byte[] link : links) {
            // flag1 trigger4 cmd1 other4 execute4 cmd1 other4; bit 7 of the flag enables the task
            if (BitUtil.isBitSet(link[1], 7) && Arrays.equals(Arrays.copyOfRange(link, 2, 6), rfId)
                    && BitUtil.unsignedByteToInt(link[6]) == cmd) {
                byte[] target = findDev(Arrays.copyOfRange(link, 11, 15));
                if (target != null) {
                    apply(target, link[15], link[16]);
                }
            }
        }
    }

    /**
     * A sub-device of that type is pressed (a sensor trips, a remote's key is held) near the hub.
     * Only a learn window hears it: the learn request waiting in it is answered. False when no
     * window is open, so the press is lost.
     */
    public synchronized boolean press(int type) {
        if (!learning) {
            return false;
        }
        pressed = type;
        notifyAll();
        return true;
    }

    /**
     * The device ran a gateway command (0x050B): cmd and the status params it reports after it,
     * as the run log screen reads them (GatewayUtil.getCmdToString).
     */
    public synchronized void runLog(int cmd, byte[] params) {
        // time8 cmd1 params7
        runLogs.add(0, ByteBuffer.allocate(16).put(now()).put((byte) cmd).put(Arrays.copyOf(params, 7))
                .array());
    }

    private static int alarmEvent(int devType, int cmd) {
        switch (devType) {
            case RFDevUtil.Doormag:
                return cmd == RFDevUtil.MD_ON ? AlarmLogUtil.MCOPEN : AlarmLogUtil.MCCLOSE;
            case RFDevUtil.Pyroelectric:
                return cmd == RFDevUtil.MD_ON ? AlarmLogUtil.PIRYXH : AlarmLogUtil.PIRWXH;
            case RFDevUtil.WaterInduc:
                return AlarmLogUtil.SJ;
            case RFDevUtil.Vibration:
                return AlarmLogUtil.ZD;
            case RFDevUtil.SOS:
                return AlarmLogUtil.SOS;
            default:
                return AlarmLogUtil.BJ;
        }
    }

    /** Payload 0, type2, 0, 0, name17 (the last 17 bytes): a fresh id whose 2nd byte is the type. */
    private byte[] addDev(byte[] p) {
        devCount++;
        byte type = p[2];
        byte[] dev = new byte[DEV_LEN];
        dev[0] = (byte) (devCount >> 8);
        dev[1] = type;
        dev[2] = (byte) devCount;
        dev[3] = 1;
        System.arraycopy(p, p.length - 17, dev, 4, 17);
        // Transmitters (class 1) are learned before they are added; receivers learn on control.
        boolean transmitter = BitUtil.unsignedByteToInt(type) >= RFDevUtil.TRANSMITTER;
        dev[21] = BitUtil.setBit((byte) 0, 1, transmitter);
        dev[22] = (byte) (transmitter ? 1 : 0);
        devs.add(dev);
        return dev;
    }

    /**
     * Opens the learn window and waits in it for a press. A known device then learns and answers
     * with its id; id 0 answers with the pressed device's type in the id's 2nd byte. Nothing
     * pressed: no answer at all.
     */
    private byte[] learn(byte[] p) {
        learning = true;
        pressed = -1;
        long end = System.currentTimeMillis() + LEARN_WINDOW_MS;
        try {
            for (long left = LEARN_WINDOW_MS; pressed < 0 && left > 0; left = end - System.currentTimeMillis()) {
                wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            learning = false;
        }
        if (pressed < 0) {
            return NO_ANSWER;
        }
        byte[] dev = findDev(p);
        if (dev == null) {
            return ok(new byte[]{0, (byte) pressed, 0, 0});
        }
        dev[21] = BitUtil.setBit(dev[21], 1, true);
        return ok(Arrays.copyOf(dev, 4));
    }

    /** cmd 2 switches off; the dimming cmd 0x10 sets the level (0 is off); any other cmd switches on. */
    private static void apply(byte[] dev, byte cmd, byte level) {
        boolean on = cmd != RFDevUtil.MD_OFF;
        if (cmd == RFDevUtil.MD_LED) {
            dev[LEVEL] = level;
            on = level != 0;
        }
        dev[21] = BitUtil.setBit(dev[21], 0, on);
    }

    private byte[] findDev(byte[] p) {
        if (p == null || p.length < 4) {
            return null;
        }
        for (byte[] dev : devs) {
            if (dev[0] == p[0] && dev[1] == p[1] && dev[2] == p[2] && dev[3] == p[3]) {
                return dev;
            }
        }
        return null;
    }

    private byte[] addScene(byte[] p) {
        byte id = freeId(scenes);
        if (id == 0) {
            return null;
        }
        byte[] scene = new byte[SCENE_LEN];
        System.arraycopy(p, 0, scene, 0, 20);
        scene[0] = id;
        scene[19] = 0;
        scenes.add(scene);
        return scene;
    }

    private boolean runScene(byte[] scene) {
        if (scene == null) {
            return false;
        }
        for (int at = 20; at < SCENE_LEN; at += TASK_LEN) {
            byte[] dev = findDev(Arrays.copyOfRange(scene, at + 1, at + 5));
            if (scene[at] != 0 && dev != null) {
                apply(dev, scene[at + 5], scene[at + 6]);
            }
        }
        return true;
    }

    /** Payload sceneId1 taskId1 dev4 cmd1 other4; the reply is the same 11 bytes with the new task id. */
    private byte[] addSceneTask(byte[] p) {
        byte[] scene = find(scenes, p[0]);
        if (scene == null) {
            return null;
        }
        for (int at = 20; at < SCENE_LEN; at += TASK_LEN) {
            if (scene[at] == 0) {
                byte[] task = Arrays.copyOf(p, 11);
                task[1] = (byte) ((at - 20) / TASK_LEN + 1);
                System.arraycopy(task, 1, scene, at, TASK_LEN);
                scene[19]++;
                return task;
            }
        }
        return null;
    }

    private boolean delSceneTask(byte[] p) {
        int at = taskAt(p);
        if (at < 0) {
            return false;
        }
        byte[] scene = find(scenes, p[0]);
        Arrays.fill(scene, at, at + TASK_LEN, (byte) 0);
        scene[19]--;
        return true;
    }

    private byte[] editSceneTask(byte[] p) {
        int at = taskAt(p);
        if (at < 0) {
            return null;
        }
        System.arraycopy(p, 1, find(scenes, p[0]), at, TASK_LEN);
        return Arrays.copyOf(p, 11);
    }

    /** The offset of task p[1] in scene p[0], or -1. */
    private int taskAt(byte[] p) {
        byte[] scene = find(scenes, p[0]);
        if (scene == null || p[1] == 0) {
            return -1;
        }
        for (int at = 20; at < SCENE_LEN; at += TASK_LEN) {
            if (scene[at] == p[1]) {
                return at;
            }
        }
        return -1;
    }

    /** A record sent with id 0 is stored under a fresh id and returned. */
    private static byte[] addRecord(List<byte[]> table, byte[] p) {
        byte id = freeId(table);
        if (id == 0) {
            return null;
        }
        byte[] record = p.clone();
        record[0] = id;
        table.add(record);
        return record;
    }

    private static byte[] editRecord(List<byte[]> table, byte[] p) {
        byte[] record = find(table, p[0]);
        if (record != null) {
            System.arraycopy(p, 0, record, 0, record.length);
        }
        return record;
    }

    private static byte[] find(List<byte[]> table, byte id) {
        for (byte[] record : table) {
            if (id != 0 && record[0] == id) {
                return record;
            }
        }
        return null;
    }

    /** The lowest id 1..255 not in use, or 0 when the table is full. */
    private static byte freeId(List<byte[]> table) {
        for (int id = 1; id <= 255; id++) {
            if (find(table, (byte) id) == null) {
                return (byte) id;
            }
        }
        return 0;
    }

    /** event4 time8 rfId4 */
    private void addAlarmLog(int event, byte[] rfId) {
        alarmLogs.add(0, ByteBuffer.allocate(16).put(BitUtil.intToBytes(event)).put(now()).put(rfId)
                .array());
    }

    /** Seconds since the epoch in the low 4 bytes of an 8-byte field. */
    private static byte[] now() {
        return BitUtil.longToBytes(System.currentTimeMillis() / 1000);
    }

    private static byte[] page(List<byte[]> log, int from) {
        return join(log.subList(Math.min(from, log.size()), Math.min(from + LOG_PAGE, log.size())));
    }

    private static byte[] join(List<byte[]> records) {
        int size = records.isEmpty() ? 0 : records.size() * records.get(0).length;
        ByteBuffer out = ByteBuffer.allocate(size);
        for (byte[] record : records) {
            out.put(record);
        }
        return out.array();
    }

    private static byte[] ok(byte[] payload) {
        return ByteBuffer.allocate(1 + payload.length).put((byte) 0).put(payload).array();
    }

    /** The record on success, result 1 when there is none. */
    private static byte[] reply(byte[] record) {
        return record == null ? new byte[]{1} : ok(record);
    }

    private static byte[] done(boolean success) {
        return success ? new byte[]{0} : new byte[]{1};
    }
}
