/*
 * Builds the outgoing frames for scene requests and parses scene data coming back. Each request
 * method packs a payload and passes it to FrameCodec.buildFrame along with the gateway's type and
 * MACs, the serial number, a command code and the key from NetUtils.getEncryptKey. It then copies
 * the finished frame into a byte array. On the receive side, getSceneList(Packet) cuts the payload
 * into 70-byte records, getScene decodes each record's 20-byte header, and settingTasks turns the
 * remaining bytes into SceneTask entries on that scene.
 */
package com.core.net.model;

import com.core.net.NetUtils;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.velvinix.util.BitUtil;
import com.velvinix.util.AppUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one decoded scene; sceneTasks starts as an empty list, so settingTasks can append to it
 * without a null check.
 */
public class Scene {

    // 场景id
    private byte id;
    // 场景名称
    private String name;
    // 场景类型
    private int type;
    // 场景控制数
    private byte other;
    // 任务列表
    private List<SceneTask> sceneTasks = new ArrayList<>();

    // 添加一个场景
    public static byte[] addScene(short serialNumber, Gateway gateway, Scene scene) {
        // Packs a new scene into the fixed 20-byte layout id(1) + name(17) + type(1) + control
        // count(1). The id and control count are sent as 0; only the name and type come from the
        // scene argument.
        String key = NetUtils.getEncryptKey(gateway);

        byte[] data = new byte[20];
        ByteBuffer bb = ByteBuffer.allocate(20);
        bb.put((byte)0);          // 置场景id为0
        // BitUtil.stringToBytes must return exactly 17 bytes here. A longer array overflows the
        // 20-byte buffer, and a shorter one leaves bb.get(data) without 20 readable bytes, so it
        // throws.
        bb.put(BitUtil.stringToBytes(scene.getName(), 17));
        bb.put(BitUtil.shortToByte((short)scene.getType()));
        bb.put((byte) 0);    // 置场景控制数为0

        ((Buffer) bb).flip();
        bb.get(data);
        ((Buffer) bb).clear();

        // 构造数据帧
        ByteBuffer buffer = FrameCodec.buildFrame(2, gateway.getType(), AppUtils.getMacAddress(),
                gateway.getMac(), data, serialNumber, BitUtil.shortToBytes((short)1797), key);

        ((Buffer) buffer).flip();
        // The flip above set limit to the number of bytes buildFrame wrote, assuming buildFrame
        // leaves the buffer positioned after the frame. This array therefore holds exactly the
        // frame, and every request method here copies it out the same way.
        byte[] bytes = new byte[buffer.limit()];
        buffer.get(bytes);
        ((Buffer) buffer).clear();

        return bytes;
    }

    // 删除一个场景
    public static byte[] delScene(short serialNumber, Gateway gateway, byte id) {
        // Deletion sends only the one-byte scene id as payload.
        String key = NetUtils.getEncryptKey(gateway);

        byte[] data = new byte[]{id};

        // 构造数据帧
        ByteBuffer buffer = FrameCodec.buildFrame(2, gateway.getType(), AppUtils.getMacAddress(),
                gateway.getMac(), data, serialNumber, BitUtil.shortToBytes((short)1798), key);

        ((Buffer) buffer).flip();
        byte[] bytes = new byte[buffer.limit()];
        buffer.get(bytes);
        ((Buffer) buffer).clear();

        return bytes;
    }

    // 编辑一个场景
    public static byte[] editScene(short serialNumber, Gateway gateway, byte id, String name, int type) {
        // Uses the same 20-byte layout as addScene, but puts the caller's id in the first byte so
        // the request names an existing scene; the control count is still sent as 0.
        String key = NetUtils.getEncryptKey(gateway);

        byte[] nameFiled = BitUtil.stringToBytes(name, 17);
        ByteBuffer bb_nameFiled = ByteBuffer.allocate(20);

        bb_nameFiled.put(id);
        bb_nameFiled.put(nameFiled);
        bb_nameFiled.put(BitUtil.shortToByte((short) type));
        bb_nameFiled.put((byte) 0x00);    // 控制数为0

        byte[] data = new byte[20];
        ((Buffer) bb_nameFiled).flip();
        bb_nameFiled.get(data);

        // 构造数据帧
        ByteBuffer buffer = FrameCodec.buildFrame(2, gateway.getType(), AppUtils.getMacAddress(), gateway.getMac(),
                data, serialNumber, BitUtil.shortToBytes((short)1799), key);

        ((Buffer) bb_nameFiled).clear();

        ((Buffer) buffer).flip();
        byte[] bytes = new byte[buffer.limit()];
        buffer.get(bytes);
        ((Buffer) buffer).clear();

        return bytes;
    }

    // 根据字节数据获取场景对象
    public static Scene getScene(byte[] data){

        // Data must hold at least 20 bytes: a shorter array gives bt_tasksData a negative size and
        // the allocation throws. For the 70-byte records from getSceneList, the task area is 70 -
        // 20 = 50 bytes.
        ByteBuffer bb = ByteBuffer.allocate(data.length);
        bb.put(data);

        byte[] bt_id = new byte[1];
        byte[] bt_name = new byte[17];
        byte[] bt_type = new byte[1];
        byte[] bt_controlNum = new byte[1];
        byte[] bt_tasksData = new byte[data.length - 20];    // 任务包数据

        ((Buffer) bb).flip();
        bb.get(bt_id); bb.get(bt_name); bb.get(bt_type);
        bb.get(bt_controlNum); bb.get(bt_tasksData);

        Scene scene = new Scene();
        scene.setId(bt_id[0]);
        // Zero padding after the name is stripped before decoding. The type is read unsigned, so
        // byte 0xFF becomes 255, not -1.
        scene.setName(BitUtil.bytesToString(BitUtil.trimTrailingZeros(bt_name)));
        scene.setType(BitUtil.unsignedByteToInt(bt_type[0]));
        scene.setOther(bt_controlNum[0]);

        settingTasks(bt_tasksData, scene);    // 设置任务列表

        ((Buffer) bb).clear();

        return scene;
    }

    // 获取场景列表数据
    public static byte[] getSceneList(short serialNumber, Gateway gateway) {
        // The list request carries no payload, hence the null data.
        String key = NetUtils.getEncryptKey(gateway);

        // 构造数据帧
        ByteBuffer buffer = FrameCodec.buildFrame(2, gateway.getType(), AppUtils.getMacAddress(),
                gateway.getMac(), null, serialNumber, BitUtil.shortToBytes((short)1796), key);

        ((Buffer) buffer).flip();
        byte[] bytes = new byte[buffer.limit()];
        buffer.get(bytes);
        ((Buffer) buffer).clear();

        return bytes;
    }

    // 执行场景
    public static byte[] sceneCRTL(short serialNumber, Gateway gateway, byte id) {
        // Running a scene works like delScene: the payload is just the scene id, and only the
        // command code differs.
        String key = NetUtils.getEncryptKey(gateway);

        byte[] data = new byte[]{id};

        // 构造数据帧
        ByteBuffer buffer = FrameCodec.buildFrame(2, gateway.getType(), AppUtils.getMacAddress(),
                gateway.getMac(), data, serialNumber, BitUtil.shortToBytes((short)1803), key);

        ((Buffer) buffer).flip();
        byte[] bytes = new byte[buffer.limit()];
        buffer.get(bytes);
        ((Buffer) buffer).clear();

        return bytes;
    }

    // 设置场景的所有任务列表
    private static void settingTasks(byte[] data, Scene scene){

        // Walks the task area in 10-byte slots. A slot whose first byte (the task id) is 0 counts
        // as empty and is skipped; the others go through SceneTask.getSceneTask. Fewer than 10
        // leftover bytes end the loop unread. For example, 50 bytes give five slots, and with ids
        // 3, 0, 0, 7, 0 the scene gets two tasks.
        ByteBuffer bb = ByteBuffer.allocate(data.length);
        bb.put(data);

        ((Buffer) bb).flip();
        while(true){

            if(bb.limit() - bb.position() >= 10){

                byte[] bytes = new byte[10];
                bb.get(bytes);

                // 判断该数据是否为有效数据
                if(bytes[0] == 0){
                    if(bb.position() == bb.limit()){
                        break;
                    }else{
                        continue;
                    }
                }

                // 获取task对象
                SceneTask sceneTask = SceneTask.getSceneTask(bytes);
                scene.getSceneTasks().add(sceneTask);

                if(bb.position() == bb.limit()){
                    break;
                }

            }else{
                break;
            }

        }

    }

    public byte getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public byte getOther() {
        return other;
    }

    /**
     * Returns the live list, so settingTasks and callers add to the scene's own tasks.
     */
    public List<SceneTask> getSceneTasks() { return sceneTasks; }

    public int getType() {
        return type;
    }

    public void setId(byte id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOther(byte other) {
        this.other = other;
    }

    public void setSceneTasks(List<SceneTask> sceneTasks) {
        this.sceneTasks = sceneTasks;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Parses a list reply. An empty payload returns an empty list; otherwise the payload is read
     * as 70-byte scene records, skipping those whose id byte is 0 and ignoring any tail shorter
     * than 70. A 140-byte payload whose first record has id 0 yields one scene, built from bytes
     * 70 to 139.
     */
    public static List<Scene> getSceneList(MessageParser.Packet packet){

        byte[] data = packet.payload;
        if(data.length == 0){
            return new ArrayList<>();
        }

        ByteBuffer bb = ByteBuffer.allocate(data.length);
        bb.put(packet.payload);    // 有效数据

        List<Scene> list = new ArrayList<>();
        ((Buffer) bb).flip();    // 切换为读数据模式
        while(bb.remaining() >= 70){

            // 定义场景数据内容
            byte[] bt_sceneData = new byte[70];
            bb.get(bt_sceneData);
            // 判断是否为有效数据
            if(bt_sceneData[0] == 0){
                if(bb.position() == bb.limit()){
                    break;
                }else{
                    continue;
                }
            }

            Scene scene = getScene(bt_sceneData);
            list.add(scene);

            if(bb.position() == bb.limit()){
                break;
            }
        }

        ((Buffer) bb).clear();

        return list;
    }
}
