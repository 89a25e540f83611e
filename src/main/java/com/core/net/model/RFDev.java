/*
 * Builds encrypted command frames for a gateway about its 433 devices and parses device records
 * out of the gateway's replies. Each builder gets the key from NetUtils.getEncryptKey, assembles a
 * payload, and passes it to FrameCodec.buildFrame along with the constant 2, the gateway type,
 * this phone's MAC, the gateway MAC, the caller's index and a two-byte command code. It then flips
 * the returned buffer and copies it into an array. On the receiving side, getRFList cuts a packet
 * payload into 28-byte records and hands each one to getRF, whose setInfo call derives the learn
 * and on/off flags from the info byte.
 */
package com.core.net.model;

import android.util.Log;

import com.core.net.NetUtils;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Instances come only from getRF or the setters. The static methods hold no state, so they can be
 * called in any order.
 */
public class RFDev {
    /**
     * Byte 1 of this array is also stored in type and typeInt by getRF.
     */
    private byte[] id;// 设备识别码[4]
    private String name;// 键名称[17]
    private byte devClass;// 设备类别[1]
    private byte info;// 设备信息[1]
    /**
     * Filled by setInfo from isBitSet(info, 1), so it only matches the info byte if setLearn is
     * not called afterwards.
     */
    private int learn;//0表示可以学习 1表示已经学习
    /**
     * Filled by setInfo from isBitSet(info, 0), in the same way as learn.
     */
    private int onOrOff;//0表示关闭 1表示打开
    private byte status;// 这里全为设备状态
    private byte type;
    /**
     * Unsigned copy of type (0 to 255), so it can be compared with the RFDevUtil codes. For
     * example, id[1] = (byte) 0x84 gives type -124 but typeInt 132, which equals Doormag.
     */
    private int typeInt;

    /**
     * 添加设备发射器
     */
    public static byte[] addRFDev(short index,Gateway gateway, String name, int devNumber) {
        String key = NetUtils.getEncryptKey(gateway);
        // The payload is 22 bytes: 0x00, devNumber as two bytes, 0x00, 0x00, then the name fitted
        // to 17 bytes (1 + 2 + 1 + 1 + 17 = 22). Keep the sum equal to the array size, or get(dev)
        // fails.
        byte dev[] = new byte[22];
        // The buffer has exactly the payload size, so after flip its limit is 22 and get(dev)
        // fills the array with no bytes left over.
        ByteBuffer b = ByteBuffer.allocate(dev.length);
        b.put((byte) 0x00);
        // The int is cast to short first, so only its low 16 bits are sent; for example, 65537
        // goes out as 1.
        b.put(BitUtil.shortToBytes((short) devNumber));
        b.put((byte) 0x00);
        b.put((byte) 0x00);
        b.put(BitUtil.stringToBytes(name, 17));
        // flip sets the limit to the write position, so get copies exactly the bytes that were
        // put.
        b.flip();
        b.get(dev);
        b.clear();
        Log.e("fsq发射器数据部分=", BitUtil.bytesToHex(dev));

        //加密后的帧
        ByteBuffer frameBuffer = FrameCodec.buildFrame(2, gateway.getType(),
                AppUtils.getMacAddress(), gateway.getMac(), dev, index, BitUtil.shortToBytes((short) 0x0605), key);
        // buildFrame returns a buffer in write mode; flip makes limit equal the frame length used
        // to size the array.
        frameBuffer.flip();
        byte frame[] = new byte[frameBuffer.limit()];
        frameBuffer.get(frame);
        frameBuffer.clear();
        Log.e("fsq发射器加密和全部=", BitUtil.bytesToHex(frame));
        return frame;
    }

    /**
     * 删除数据
     */
    public static byte[] delRF(byte[] dev, short index, Gateway gateway) {
        String key = NetUtils.getEncryptKey(gateway);
        // dev is sent unchanged as the payload under command 0x0606, so the caller decides which
        // device bytes identify the target.
        ByteBuffer byteBuffer = FrameCodec.buildFrame(2, gateway.getType(),
                AppUtils.getMacAddress(), gateway.getMac(), dev, index, BitUtil.shortToBytes((short) 0x0606), key);
        byteBuffer.flip();
        byte frame[] = new byte[byteBuffer.limit()];
        byteBuffer.get(frame);
        byteBuffer.clear();
        return frame;
    }

    /**
     * 修改姓名
     *
     * @param dev      一个模块的字节
     */
    public static byte[] editRFName(byte[] dev, String name, short index, Gateway gateway) {
        String key = NetUtils.getEncryptKey(gateway);
        byte[] nameBytes = BitUtil.stringToBytes(name, 17);
        // The payload is dev followed by the 17 name bytes; a 4-byte dev gives a 21-byte payload
        // under command 0x0607.
        ByteBuffer b = ByteBuffer.allocate(dev.length + nameBytes.length);
        b.put(dev);
        b.put(nameBytes);
        byte[] data = new byte[dev.length + nameBytes.length];
        b.flip();
        b.get(data);
        ByteBuffer frameBuffer = FrameCodec.buildFrame(2, gateway.getType(),
                AppUtils.getMacAddress(), gateway.getMac(), data, index, BitUtil.shortToBytes((short) 0x0607), key);
        // Clearing after buildFrame is fine because data already holds its own copy of the bytes.
        b.clear();
        frameBuffer.flip();
        byte[] frame = new byte[frameBuffer.limit()];
        frameBuffer.get(frame);
        frameBuffer.clear();
        return frame;
    }

    /**
     * 取得一个设备的信息
     */
    public static RFDev getRF(byte[] rf) {
        // A record is 28 bytes, but only the first 23 are read below (4 + 17 + 1 + 1); the
        // remaining 5 are ignored. Shorter input yields null rather than an underflow.
        if (rf == null || rf.length < 28) { //已一个模块最小28字节
            return null;
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(rf.length);
        byteBuffer.put(rf);
        byte[] id = new byte[4];//设备识别码
        byte[] name = new byte[17];//键名称
        byte[] info = new byte[1];//设备信息
        byte[] devClass = new byte[1];//设备类别
        byteBuffer.flip();
        // The reads must stay in this order (id, name, info, devClass), since info comes before
        // devClass on the wire even though the fields are declared the other way round.
        byteBuffer.get(id);
        byteBuffer.get(name);
        byteBuffer.get(info);
        byteBuffer.get(devClass);

        RFDev rfDev = new RFDev();
        rfDev.setId(id);
        // Trailing zero padding is stripped first, so a 5-character name does not carry 12 zero
        // bytes into the String.
        rfDev.setName(BitUtil.bytesToString(BitUtil.trimTrailingZeros(name)));
        // This goes through setInfo rather than assigning the field, so that learn and onOrOff are
        // derived from the same byte.
        rfDev.setInfo(info[0]);
        rfDev.setDevClass(devClass[0]);
        rfDev.setType(id[1]);
        rfDev.setTypeInt(BitUtil.unsignedByteToInt(rfDev.getType()));
        return rfDev;
    }

    /**
     * 返回433设备列表
     */
    public static List<RFDev> getRFList(MessageParser.Packet packet) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(packet.payload.length);
        byteBuffer.put(packet.payload);
        List<RFDev> rfs = new ArrayList<RFDev>();
        byteBuffer.flip();
        // Only whole 28-byte records are taken. For example, a 60-byte payload yields two records,
        // and the last 4 bytes are dropped.
        while (byteBuffer.limit() - byteBuffer.position() >= 28) {
            byte[] rfBytes = new byte[28];
            byteBuffer.get(rfBytes);
            // A record whose 4-byte id is all zero is skipped, so it never appears in the list.
            if (rfBytes[0] == 0x00 && rfBytes[1] == 0x00 && rfBytes[2] == 0x00 && rfBytes[3] == 0x00) {
                if (byteBuffer.position() == byteBuffer.limit()) break;
                continue;
            }
            // rfBytes is always 28 bytes long, so getRF cannot return null here.
            rfs.add(getRF(rfBytes));
            if (byteBuffer.position() == byteBuffer.limit()) break;
        }
        byteBuffer.clear();

        return rfs;
    }

    /**
     * 获取发送433设备的报文
     */
    public static byte[] getSendDevController(byte[] dev, int para, short index, Gateway gateway) {
        String key = NetUtils.getEncryptKey(gateway);
        // The payload is dev plus one byte for para, which is cast to short and then passed
        // through BitUtil.shortToByte; it is sent under command 0x060b.
        ByteBuffer buffer = ByteBuffer.allocate(dev.length + 1);
        buffer.put(dev);
        buffer.put(BitUtil.shortToByte((short) para));
        byte[] data = new byte[dev.length + 1];
        buffer.flip();
        buffer.get(data);
        ByteBuffer frameBuffer = FrameCodec.buildFrame(2, gateway.getType(), AppUtils.getMacAddress(), gateway.getMac(), data, index, BitUtil.shortToBytes((short) 0x060b), key);
        buffer.clear();
        frameBuffer.flip();
        byte[] frame = new byte[frameBuffer.limit()];
        frameBuffer.get(frame);
        frameBuffer.clear();
        return frame;
    }

    /**
     * 获取LED灯指令报文
     */
    public static byte[] getSendDevControllerLed(byte[] dev, int para, short index, Gateway gateway) {
        // RFDevUtil.MD_LED (0x10) is the dimming mode. para follows it as the second-level
        // value.
        short mode = RFDevUtil.MD_LED;
        String key = NetUtils.getEncryptKey(gateway);
        // It uses the same command 0x060b as getSendDevController but has two extra bytes. For
        // level MD_LV3, the bytes after dev come from 0x10 and then 3.
        ByteBuffer buffer = ByteBuffer.allocate(dev.length + 2);
        buffer.put(dev);
        buffer.put(BitUtil.shortToByte(mode));
        buffer.put(BitUtil.shortToByte((short) para));
        byte[] data = new byte[dev.length + 2];
        buffer.flip();
        buffer.get(data);
        ByteBuffer frameBuffer = FrameCodec.buildFrame(2, gateway.getType(), AppUtils.getMacAddress(), gateway.getMac(), data, index, BitUtil.shortToBytes((short) 0x060b), key);
        buffer.clear();
        frameBuffer.flip();
        byte[] frame = new byte[frameBuffer.limit()];
        frameBuffer.get(frame);
        frameBuffer.clear();
        return frame;
    }

    /**
     * 获取控制发射器数据
     * 包括开和关
     */
    public static byte[] getSendTransOnOrOff(byte[] data, int onOrOff, short index, Gateway gateway) {
        String key = NetUtils.getEncryptKey(gateway);
        // The payload is data plus one on/off byte, sent under command 0x0601.
        ByteBuffer buffer = ByteBuffer.allocate(data.length + 1);
        buffer.put(data);
        buffer.put(BitUtil.shortToByte((short) onOrOff));
        byte[] payload = new byte[data.length + 1];
        buffer.flip();
        buffer.get(payload);
        ByteBuffer frameBuffer = FrameCodec.buildFrame(2, gateway.getType(), AppUtils.getMacAddress(), gateway.getMac(), payload, index, BitUtil.shortToBytes((short) 0x0601), key);
        frameBuffer.flip();
        byte[] frame = new byte[frameBuffer.limit()];
        frameBuffer.get(frame);
        frameBuffer.clear();
        return frame;
    }

    /**
     * 获取发射器撤防布防报文
     */
    public static byte[] getSendTransTemp(byte[] data, short index, Gateway gateway) {
        String key = NetUtils.getEncryptKey(gateway);
        // data goes out unchanged as the payload under command 0x060c.
        ByteBuffer frameBuffer = FrameCodec.buildFrame(2, gateway.getType(),
                AppUtils.getMacAddress(), gateway.getMac(), data, index, BitUtil.shortToBytes((short) 0x060c), key);
        frameBuffer.flip();
        byte frame[] = new byte[frameBuffer.limit()];
        frameBuffer.get(frame);
        frameBuffer.clear();
        return frame;
    }

    /**
     * 搜索信息报文
     */
    public static byte[] searchRFInfo(short index, Gateway gateway, byte[] dev) {
        String key = NetUtils.getEncryptKey(gateway);
        // It shares command 0x0604 with searchRFList; the only difference is that dev is sent as
        // the payload instead of none.
        ByteBuffer frameBuffer = FrameCodec.buildFrame(2, gateway.getType(),
                AppUtils.getMacAddress(), gateway.getMac(), dev, index, BitUtil.shortToBytes((short) 0x0604), key);
        frameBuffer.flip();
        byte frame[] = new byte[frameBuffer.limit()];
        frameBuffer.get(frame);
        frameBuffer.clear();
        return frame;
    }

    /**
     * 获取433设备
     */
    public static byte[] searchRFList(short index, Gateway gateway) {
        String key = NetUtils.getEncryptKey(gateway);
        // The payload is null, so this frame carries only the 0x0604 command. The reply is what
        // getRFList parses.
        ByteBuffer frameBuffer = FrameCodec.buildFrame(2, gateway.getType(),
                AppUtils.getMacAddress(), gateway.getMac(), null, index, BitUtil.shortToBytes((short) 0x0604), key);
        frameBuffer.flip();
        byte frame[] = new byte[frameBuffer.limit()];
        frameBuffer.get(frame);
        frameBuffer.clear();
        return frame;
    }

    public byte getDevClass() {
        return devClass;
    }

    public byte[] getId() {
        return id;
    }

    public byte getInfo() {
        return info;
    }

    public int getLearn() {
        return learn;
    }

    public String getName() {
        return name;
    }

    public int getOnOrOff() {
        return onOrOff;
    }

    public byte getStatus() {
        return status;
    }

    public byte getType() {
        return type;
    }

    public int getTypeInt() {
        return typeInt;
    }

    public void setDevClass(byte devClass) {
        this.devClass = devClass;
    }

    public void setId(byte[] id) {
        this.id = id;
    }

    /**
     * Setting info also overwrites learn and onOrOff, so any earlier setLearn or setOnOrOff value
     * is lost.
     */
    public void setInfo(byte info) {
        this.info = info;
        //判断是是否学习好
        if (BitUtil.isBitSet(info, 1)) {
            learn = 1;
        } else {
            learn = 0;
        }

        if (BitUtil.isBitSet(info, 0)) {
            onOrOff = 1;
        } else {
            onOrOff = 0;
        }

    }

    public void setLearn(int learn) {
        this.learn = learn;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOnOrOff(int onOrOff) {
        this.onOrOff = onOrOff;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setTypeInt(int typeInt) {
        this.typeInt = typeInt;
    }
}
