/*
 * Models a timer entry and builds the frames that list, add, delete and update timers, plus
 * decoders for the replies. Each timer travels as an 8-byte record: id, flag, hour, minute,
 * command and three control bytes. addTimer and updateTimer write that record, differing only in
 * whether the id byte is 0 or the timer's own id. getTimerTaskList(Packet) cuts a reply into
 * 8-byte records, and getTimerTask decodes each one.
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
 * The bytes array defaults to three zeros. Clone is shallow, so a copy shares that array with the
 * original.
 */
public class TimerTask implements Cloneable {

    // 任务id
    private byte id;
    // 控制标志
    private byte flg;
    // 小时数
    private int hours;
    // 分钟数
    private int minutes;
    // 执行的命令
    private int cmd;
    // 指令控制数
    private byte[] bytes = {0, 0, 0};

    // 添加一个定时任务
    public static byte[] addTimer(short serialNumber, Gateway gateway, TimerTask timerTask){
        // The id byte is sent as 0 for a new timer. Hours, minutes and cmd each go into one byte,
        // so only values 0 to 255 can come back unchanged through getTimerTask. getBytes() must
        // hold at least three bytes, or the indexing throws.
        String key = NetUtils.getEncryptKey(gateway);

        byte[] data = new byte[8];
        data[0] = (byte)0;
        data[1] = timerTask.getFlg();
        data[2] = BitUtil.shortToByte((short) timerTask.getHours());
        data[3] = BitUtil.shortToByte((short) timerTask.getMinutes());
        data[4] = BitUtil.shortToByte((short) timerTask.getCmd());
        data[5] = timerTask.getBytes()[0];
        data[6] = timerTask.getBytes()[1];
        data[7] = timerTask.getBytes()[2];

        // 构造数据帧
        ByteBuffer buffer = FrameCodec.buildFrame(2, gateway.getType(), AppUtils.getMacAddress(),
                gateway.getMac(), data, serialNumber, BitUtil.shortToBytes((short)1295), key);

        ((Buffer) buffer).flip();
        byte[] bytes = new byte[buffer.limit()];
        buffer.get(bytes);
        ((Buffer) buffer).clear();

        return bytes;
    }

    // 删除一个定时任务
    public static byte[] delTimer(short serialNumber, Gateway gateway, int timerId){
        String key = NetUtils.getEncryptKey(gateway);

        // timerId is carried in a single byte, so at most 256 distinct ids can be addressed, and
        // that byte is the whole payload.
        byte[] data = new byte[]{BitUtil.shortToByte((short) timerId)};

        // 构造数据帧
        ByteBuffer buffer = FrameCodec.buildFrame(2, gateway.getType(), AppUtils.getMacAddress(),
                gateway.getMac(), data, serialNumber, BitUtil.shortToBytes((short)1296), key);

        ((Buffer) buffer).flip();
        byte[] bytes = new byte[buffer.limit()];
        buffer.get(bytes);
        ((Buffer) buffer).clear();

        return bytes;
    }

    // 根据字节数据获取TimerTask对象
    public static TimerTask getTimerTask(byte[] data){

        // Expects at least 8 bytes. Fields are read in record order, with hour, minute and cmd
        // unsigned. For example, bytes 01 80 17 1E 05 00 00 00 give id 1, flag -128, time 23:30
        // and command 5.
        ByteBuffer bb = ByteBuffer.allocate(data.length);
        bb.put(data);

        byte[] bt_id = new byte[1];
        byte[] bt_flag = new byte[1];
        byte[] bt_hour = new byte[1];
        byte[] bt_mintues = new byte[1];
        byte[] bt_cmd = new byte[1];
        byte[] bt_other = new byte[3];

        ((Buffer) bb).flip();
        bb.get(bt_id); bb.get(bt_flag); bb.get(bt_hour); bb.get(bt_mintues); bb.get(bt_cmd); bb.get(bt_other);

        TimerTask timerTask = new TimerTask();
        timerTask.setId(bt_id[0]);
        timerTask.setFlg(bt_flag[0]);
        timerTask.setHours(BitUtil.unsignedByteToInt(bt_hour[0]));
        timerTask.setMinutes(BitUtil.unsignedByteToInt(bt_mintues[0]));
        timerTask.setCmd(BitUtil.unsignedByteToInt(bt_cmd[0]));
        timerTask.setBytes(bt_other);

        return timerTask;
    }

    // 获取定时任务列表
    public static byte[] getTimerTaskList(short serialNumber, Gateway gateway){
        // The list request carries no payload, hence the null data.
        String key = NetUtils.getEncryptKey(gateway);

        // 构造数据帧
        ByteBuffer buffer = FrameCodec.buildFrame(2, gateway.getType(), AppUtils.getMacAddress(),
                gateway.getMac(), null, serialNumber, BitUtil.shortToBytes((short)1294), key);

        ((Buffer) buffer).flip();
        byte[] bytes = new byte[buffer.limit()];
        buffer.get(bytes);
        ((Buffer) buffer).clear();

        return bytes;
    }

    // 设置定时任务
    public static byte[] updateTimer(short serialNumber, Gateway gateway, TimerTask timerTask){
        // Uses the same 8-byte layout as addTimer, but the first byte is the timer's id, which
        // names the timer to change.
        String key = NetUtils.getEncryptKey(gateway);

        byte[] data = new byte[8];
        data[0] = BitUtil.shortToByte((short) timerTask.getId());
        data[1] = timerTask.getFlg();
        data[2] = BitUtil.shortToByte((short) timerTask.getHours());
        data[3] = BitUtil.shortToByte((short) timerTask.getMinutes());
        data[4] = BitUtil.shortToByte((short) timerTask.getCmd());
        data[5] = timerTask.getBytes()[0];
        data[6] = timerTask.getBytes()[1];
        data[7] = timerTask.getBytes()[2];

        // 构造数据帧
        ByteBuffer buffer = FrameCodec.buildFrame(2, gateway.getType(), AppUtils.getMacAddress(),
                gateway.getMac(), data, serialNumber, BitUtil.shortToBytes((short)1297), key);

        ((Buffer) buffer).flip();
        byte[] bytes = new byte[buffer.limit()];
        buffer.get(bytes);
        ((Buffer) buffer).clear();

        return bytes;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getCmd() {
        return cmd;
    }

    public byte getFlg() {
        return flg;
    }

    public int getHours() {
        return hours;
    }

    public byte getId() {
        return id;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public void setFlg(byte flg) {
        this.flg = flg;
    }

    public void setHours(int hours) {
        this.hours = hours;
    }

    public void setId(byte id) {
        this.id = id;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    /**
     * Payloads under 8 bytes return an empty list. Otherwise, records with id byte 0 are skipped
     * and a tail under 8 bytes is ignored. A 16-byte payload with ids 0 and 4 yields one timer, id
     * 4.
     */
    public static List<TimerTask> getTimerTaskList(MessageParser.Packet packet){

        byte[] data = packet.payload;
        if(data.length < 8){
            return new ArrayList<>();
        }

        ByteBuffer bb = ByteBuffer.allocate(data.length);
        bb.put(packet.payload);    // 有效数据

        List<TimerTask> list = new ArrayList<>();
        ((Buffer) bb).flip();    // 切换为读数据模式
        while(bb.remaining() >= 8){

            // 定时任务数据内容
            byte[] bt_timerData = new byte[8];
            bb.get(bt_timerData);
            // 判断是否为有效数据
            if(bt_timerData[0] == 0){
                if(bb.position() == bb.limit()){
                    break;
                }else{
                    continue;
                }
            }

            TimerTask timerTask = getTimerTask(bt_timerData);
            list.add(timerTask);

            if(bb.position() == bb.limit()){
                break;
            }
        }

        return list;
    }

}
