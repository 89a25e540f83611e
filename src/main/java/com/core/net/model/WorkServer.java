/*
 * Requests a work server's address and decodes the reply into an IP string and a port.
 * getWorkServer needs no gateway: it addresses the broadcast MAC with gateway type 1, uses the key
 * from NetConfig, and sends no payload. getWorkServerObj reads the first six payload bytes of the
 * reply.
 */
package com.core.net.model;

import com.core.net.NetConfig;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.velvinix.util.BitUtil;
import com.velvinix.util.AppUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class WorkServer {

    private String ip;
    private int port;

    public static byte[] getWorkServer(short serialNumber){

        // 构造数据帧
        ByteBuffer buffer = FrameCodec.buildFrame(2, 1, AppUtils.getMacAddress(),
                "FF:FF:FF:FF:FF:FF", null, serialNumber, BitUtil.shortToBytes((short)513), NetConfig.getConfig().encryptKey);

        ((Buffer) buffer).flip();
        byte[] bytes = new byte[buffer.limit()];
        buffer.get(bytes);
        ((Buffer) buffer).clear();

        return bytes;
    }

    public static WorkServer getWorkServerObj(MessageParser.Packet packet){

        byte[] data = packet.payload;
        // Replies shorter than 6 bytes give null, so callers must check for it; bytes past the
        // sixth are ignored.
        if(data.length < 6){
            return null;
        }

        ByteBuffer bb = ByteBuffer.allocate(data.length);
        bb.put(packet.payload);    // 有效数据

        byte[] bt_ip = new byte[4];
        byte[] bt_port = new byte[2];

        ((Buffer) bb).flip();    // 切换为读数据模式

        bb.get(bt_ip);

        bb.get(bt_port);

        WorkServer workServer = new WorkServer();
        String ip = "";

        // Each address byte is read unsigned and joined with dots, so C0 A8 01 0A gives
        // 192.168.1.10.
        for(int ii = 0; ii < 4; ii ++){
            if(ii == 3){
                ip += BitUtil.unsignedByteToInt(bt_ip[ii]);
            }else{
                ip += BitUtil.unsignedByteToInt(bt_ip[ii]) + ".";
            }
        }

        workServer.setIp(ip);
        workServer.setPort(BitUtil.bytesToInt(bt_port));

        ((Buffer) bb).clear();

        return workServer;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
