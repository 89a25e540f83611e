/*
 * Decodes a keep-alive reply into an interval and a time value, and builds the outgoing keep-alive
 * frame.
 */
package com.core.net.model;

import com.core.net.NetConfig;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;

import java.nio.ByteBuffer;

public class KeepLive {
    private int interval;
    private int time;


    public static KeepLive getKeepLive(MessageParser.Packet packet) {
        // Needs 2 interval bytes plus 8 time bytes. Shorter payloads give null, and any bytes past
        // the tenth are ignored.
        if(packet.payload.length<10)return null;
        ByteBuffer temp = ByteBuffer.allocate(packet.payload.length);
        temp.put(packet.payload);
        byte[] interval = new byte[2];
        byte[] time = new byte[8];
        temp.flip();
        temp.get(interval);
        temp.get(time);
        KeepLive result = new KeepLive();
        result.setInterval(BitUtil.bytesToInt(interval));
        // Casting the 8-byte long to int keeps only its low 32 bits.
        result.setTime((int)BitUtil.bytesToLong(time));
        temp.clear();
        return result;
    }



    public static byte[] sendKeepLive(short sn){
        // Unlike the per-gateway builders, this takes the key from the global NetConfig. The
        // destination MAC is the all-FF string, the type is fixed at 1, and there is no payload.
        String key = NetConfig.getConfig().key;
        ByteBuffer tmpBuffer = FrameCodec.buildFrame(2,1,
                AppUtils.getMacAddress(),
                "FF:FF:FF:FF:FF:FF",
                null,
                sn,
                BitUtil.shortToBytes((short)0x0203),key);

        tmpBuffer.flip();

        byte[] result = new byte[tmpBuffer.limit()];
        tmpBuffer.get(result);
        tmpBuffer.clear();
        return result;
    }

    public int getInterval() {
        return interval;
    }

    public int getTime() {
        return time;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
