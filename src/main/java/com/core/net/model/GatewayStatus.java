/*
 * Builds a status query frame with an empty payload for one gateway. It also decodes a status
 * reply into one unsigned command byte plus any remaining bytes as parameters.
 */
package com.core.net.model;

import com.core.net.NetUtils;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;

import java.nio.ByteBuffer;

public class GatewayStatus {

    private int cmd;
    private byte[] params;

    public static byte[] getGWStatus(short sn, Gateway gateway){
        String key = NetUtils.getEncryptKey(gateway);

        // Uses the per-gateway key from NetUtils, and the MAC pair is the local device first, then
        // the gateway.
        ByteBuffer tmpBuffer = FrameCodec.buildFrame(2,gateway.getType(),
                AppUtils.getMacAddress(),
                gateway.getMac(),
                null,
                sn,
                BitUtil.shortToBytes((short)0x050c),key);

        tmpBuffer.flip();

        byte[] result = new byte[tmpBuffer.limit()];
        tmpBuffer.get(result);
        tmpBuffer.clear();
        return result;

    }

    public static GatewayStatus getGatewayStatus(MessageParser.Packet packet){
        // The first byte is always read, so an empty payload makes get throw
        // BufferUnderflowException.
        ByteBuffer temp = ByteBuffer.allocate(packet.payload.length);
        temp.put(packet.payload);
        temp.flip();
        byte[] cmd = new byte[1];
        GatewayStatus result = new GatewayStatus();
        temp.get(cmd);
        result.setCmd(BitUtil.unsignedByteToInt(cmd[0]));
        // With a one-byte payload, params stays null. For {0x01, 0x05, 0x06}, cmd is 1 and params
        // is {0x05, 0x06}.
        if(packet.payload.length>1){
            byte[] params = new byte[packet.payload.length-1];
            temp.get(params);
            result.setParams(params);
        }
        temp.clear();
        return result;
    }



    public int getCmd() {
        return cmd;
    }

    public byte[] getParams() {
        return params;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public void setParams(byte[] params) {
        this.params = params;
    }
}
