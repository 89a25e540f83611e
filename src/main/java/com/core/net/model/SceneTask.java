/*
 * Describes one task inside a scene and builds the frames that add, delete and edit such tasks,
 * plus decoders for task bytes. Add and edit share an 11-byte payload: scene id, task id, a 4-byte
 * device id, a command byte and a 4-byte control count. getSceneTask reads the 10-byte slot format
 * used inside scene records, which has no scene id. getAddRevSceneTask reads the 11-byte format
 * that starts with the scene id.
 */
package com.core.net.model;

import com.core.net.NetUtils;
import com.core.net.codec.FrameCodec;
import com.velvinix.util.BitUtil;
import com.velvinix.util.AppUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Clone is shallow through Object.clone: a copy shares the devId and other arrays with the
 * original, so changing bytes in one changes both.
 */
public class SceneTask implements Cloneable {

    // 任务id
    private byte id;
    // 设备id
    private byte[] devId;
    // 设备执行命令
    private int cmd;
    // 任务控制数
    private byte[] other = {0, 0, 0, 0};

    /**
     * Sends task id 0 in the second byte. devId and other must each be exactly 4 bytes: a longer
     * array overflows the 11-byte buffer, and a shorter one leaves bb.get(data) without 11
     * readable bytes. devId has no default value, so it must be set before this call.
     */
    public static byte[] addSceneTask(short serialNumber, Gateway gateway, byte sceneId, SceneTask sceneTask) {
        String key = NetUtils.getEncryptKey(gateway);

        byte[] data = new byte[11];
        ByteBuffer bb = ByteBuffer.allocate(11);
        bb.put(sceneId);    // 场景id
        bb.put((byte)0);    // 让id为0
        bb.put(sceneTask.getDevId());    // 设备id
        bb.put(BitUtil.shortToByte((short)sceneTask.getCmd()));    // 命令
        bb.put(sceneTask.getOther());    // 控制数

        ((Buffer) bb).flip();
        bb.get(data);
        ((Buffer) bb).clear();

        // 构造数据帧
        ByteBuffer buffer = FrameCodec.buildFrame(2, gateway.getType(), AppUtils.getMacAddress(),
                gateway.getMac(), data, serialNumber, BitUtil.shortToBytes((short)1804), key);

        ((Buffer) buffer).flip();
        byte[] bytes = new byte[buffer.limit()];
        buffer.get(bytes);
        ((Buffer) buffer).clear();

        return bytes;
    }

    public static byte[] delSceneTask(short serialNumber, Gateway gateway, byte sceneId,
                                      byte taskId) {
        String key = NetUtils.getEncryptKey(gateway);

        // Deletion addresses a task by its scene id and task id only.
        byte[] data = new byte[]{sceneId, taskId};    // sceneId 场景id; taskId：任务id

        // 构造数据帧
        ByteBuffer buffer = FrameCodec.buildFrame(2, gateway.getType(), AppUtils.getMacAddress(),
                gateway.getMac(), data, serialNumber, BitUtil.shortToBytes((short)1805), key);

        ((Buffer) buffer).flip();
        byte[] bytes = new byte[buffer.limit()];
        buffer.get(bytes);
        ((Buffer) buffer).clear();

        return bytes;
    }

    /**
     * Unlike addSceneTask, the task's own id goes in the second byte, so the request names an
     * existing task; the same 4-byte length rule for devId and other applies.
     */
    public static byte[] editSceneTask(short serialNumber, Gateway gateway, byte sceneId, SceneTask sceneTask) {
        String key = NetUtils.getEncryptKey(gateway);

        byte[] data = new byte[11];
        ByteBuffer bb = ByteBuffer.allocate(11);
        bb.put(sceneId);        // 场景id
        bb.put(sceneTask.getId());
        bb.put(sceneTask.getDevId());        // 设备id
        bb.put(BitUtil.shortToByte((short)sceneTask.getCmd()));                    // 命令
        bb.put(sceneTask.getOther());        // 控制数

        ((Buffer) bb).flip();
        bb.get(data);
        ((Buffer) bb).clear();

        // 构造数据帧
        ByteBuffer buffer = FrameCodec.buildFrame(2, gateway.getType(), AppUtils.getMacAddress(),
                gateway.getMac(), data, serialNumber, BitUtil.shortToBytes((short)1806), key);

        ((Buffer) buffer).flip();
        byte[] bytes = new byte[buffer.limit()];
        buffer.get(bytes);
        ((Buffer) buffer).clear();

        return bytes;
    }

    /**
     * Reads the 11-byte layout that begins with the scene id. That id is read only to move past it
     * and is not kept. Input shorter than 11 bytes makes a get throw BufferUnderflowException.
     */
    public static SceneTask getAddRevSceneTask(byte[] data){

        ByteBuffer bb = ByteBuffer.allocate(data.length);
        bb.put(data);

        byte[] bt_sceneId = new byte[1];
        byte[] bt_taskId = new byte[1];
        byte[] bt_devId = new byte[4];
        byte[] bt_cmd = new byte[1];
        byte[] bt_controlNum = new byte[4];

        ((Buffer) bb).flip();
        bb.get(bt_sceneId); bb.get(bt_taskId); bb.get(bt_devId); bb.get(bt_cmd); bb.get (bt_controlNum);

        SceneTask sceneTask = new SceneTask();
        sceneTask.setId(bt_taskId[0]);
        sceneTask.setDevId(bt_devId);
        sceneTask.setCmd(BitUtil.unsignedByteToInt(bt_cmd[0]));
        sceneTask.setOther(bt_controlNum);

        return sceneTask;
    }

    // 获取任务对象
    public static SceneTask getSceneTask(byte[] data){

        // Reads one 10-byte slot: id(1), devId(4), cmd(1), control count(4). The cmd byte is read
        // unsigned, so 0x80 gives 128. The arrays are new for each call, so each task owns its own
        // devId and other.
        ByteBuffer bb = ByteBuffer.allocate(data.length);
        bb.put(data);

        byte[] bt_id = new byte[1];
        byte[] bt_devId = new byte[4];
        byte[] bt_cmd = new byte[1];
        byte[] bt_controlNum = new byte[4];

        ((Buffer) bb).flip();
        bb.get(bt_id); bb.get(bt_devId); bb.get(bt_cmd); bb.get(bt_controlNum);

        SceneTask sceneTask = new SceneTask();
        sceneTask.setId(bt_id[0]);
        sceneTask.setDevId(bt_devId);
        sceneTask.setCmd(BitUtil.unsignedByteToInt(bt_cmd[0]));
        sceneTask.setOther(bt_controlNum);

        return sceneTask;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public int getCmd() {
        return cmd;
    }

    public byte[] getDevId() {
        return devId;
    }

    public byte getId() {
        return id;
    }

    public byte[] getOther() {
        return other;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public void setDevId(byte[] devId) {
        this.devId = devId;
    }

    public void setId(byte id) {
        this.id = id;
    }

    public void setOther(byte[] other) {
        this.other = other;
    }

}
