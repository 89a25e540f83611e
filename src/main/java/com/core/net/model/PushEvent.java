/*
 * Holds one pushed event (a source MAC, a code, a cmd and optional extra bytes) and passes it
 * between Android components as a Parcelable. getPushEvent reads a code byte and a cmd byte from
 * the payload, while getPushEventUdp reads only a cmd byte. Both pick the MAC the same way.
 * pushEvent builds the outgoing frame with the key from the global NetConfig and a fixed five-byte
 * payload.
 */
package com.core.net.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.core.net.NetConfig;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class PushEvent implements Parcelable {
    public final static int GATEWAY_EVENT=1;
    public final static int GATEWAY_SWITCH_EVENT=2;

    private String mac;

    private int code;

    private int cmd;

    private byte[] bytes;


    public PushEvent(){}

    public static PushEvent getPushEvent(MessageParser.Packet packet) {
        // A payload under 2 bytes gives null. For {0x01, 0x82, 0xAA}, code is 1, cmd is 130
        // because the byte is read unsigned, and bytes is {0xAA}.
        if (packet.payload.length<2)return null;
        int len = packet.payload.length;
            ByteBuffer temp = ByteBuffer.allocate(packet.payload.length);
        temp.put(packet.payload);
        byte[] code = new byte[1];
        byte[] cmd = new byte[1];

        temp.flip();
        temp.get(code);
        temp.get(cmd);

        PushEvent result = new PushEvent();
        result.setCode(BitUtil.unsignedByteToInt(code[0]));
        result.setCmd(BitUtil.unsignedByteToInt(cmd[0]));
        // A zero first byte in destMac makes the event report packet.mac as its source; otherwise
        // destMac is used. Either one is turned into text by BitUtil.bytesToMac.
        if(packet.destMac[0]==0){
            result.setMac(BitUtil.bytesToMac(packet.mac));
        }else{
            result.setMac(BitUtil.bytesToMac(packet.destMac));
        }
        // With exactly 2 bytes, bytes stays null, and writeToParcel and the Parcel constructor
        // carry it through as null.
        if(len>2){
            byte[] tmp = new byte[len-2];
            temp.get(tmp);
            result.setBytes(tmp);
        }
        temp.clear();
        return result;
    }

    /**
     * Payload: a cmd byte, read unsigned, then optional extra bytes as bytes. code stays 0. An
     * empty payload gives null. Exactly 1 byte leaves bytes null.
     */
    public static PushEvent getPushEventUdp(MessageParser.Packet packet) {
        if (packet.payload.length<1)return null;
        PushEvent result = new PushEvent();
        result.setCmd(BitUtil.unsignedByteToInt(packet.payload[0]));
        if(packet.payload.length>1){
            // copyOfRange gives bytes its own array, so later writes to the packet payload do not
            // reach this event.
            result.setBytes(Arrays.copyOfRange(packet.payload,1,packet.payload.length));
        }
        if(packet.destMac[0]==0){
            result.setMac(BitUtil.bytesToMac(packet.mac));
        }else{
            result.setMac(BitUtil.bytesToMac(packet.destMac));
        }
        return result;
    }

    public static byte[] pushEvent(short index,String mac,int type) {
        String key = NetConfig.getConfig().key;
        // The payload is type in the first byte, then three zero bytes, then 1. type goes through
        // a short cast before BitUtil.shortToByte.
        byte[] params = new byte[5];
        params[0] = BitUtil.shortToByte((short)type);
        params[1] = BitUtil.shortToByte((short)0x0000);
        params[2] = BitUtil.shortToByte((short)0x0000);
        params[3] = BitUtil.shortToByte((short)0x0000);
        params[4] = BitUtil.shortToByte((short)0x0001);
        ByteBuffer tmpBuffer = FrameCodec.buildFrame(2,1,
                AppUtils.getMacAddress(),
                    mac,
                params,
                index,
                BitUtil.shortToBytes((short)0x0204),key);

        tmpBuffer.flip();

        byte[] result = new byte[tmpBuffer.limit()];
        tmpBuffer.get(result);
        tmpBuffer.clear();
        return result;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getCmd() {
        return cmd;
    }

    public int getCode() {
        return code;
    }

    public String getMac() {
        return mac;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor, which reads mac, code, cmd and
        // bytes back in that same sequence.
        dest.writeString(this.mac);
        dest.writeInt(this.code);
        dest.writeInt(this.cmd);
        dest.writeByteArray(this.bytes);
    }

    protected PushEvent(Parcel in) {
        this.mac = in.readString();
        this.code = in.readInt();
        this.cmd = in.readInt();
        this.bytes = in.createByteArray();
    }

    /**
     * Android looks up CREATOR to rebuild a PushEvent from a Parcel through the protected
     * constructor.
     */
    public static final Parcelable.Creator<PushEvent> CREATOR = new Parcelable.Creator<PushEvent>() {
        @Override
        public PushEvent createFromParcel(Parcel source) {
            return new PushEvent(source);
        }

        @Override
        public PushEvent[] newArray(int size) {
            return new PushEvent[size];
        }
    };
}
