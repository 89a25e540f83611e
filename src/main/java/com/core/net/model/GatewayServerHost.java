/*
 * Decodes a host-and-port reply payload into an instance that keeps both the raw bytes and the
 * decoded values. It also encodes two outgoing frames for a gateway: a query with no payload, and
 * a set request that carries a port and a host. Both builders take the key from
 * NetUtils.getEncryptKey for that gateway and pass the local MAC plus the gateway's MAC and type
 * to FrameCodec.buildFrame. They then copy the flipped buffer into a fresh array. The set request
 * writes the same port, length, host layout that getServerHost reads.
 */
package com.core.net.model;

import com.core.net.NetUtils;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;

import java.nio.ByteBuffer;

public class GatewayServerHost {
    private byte[] host;
    private String hostStr;
    private byte[] port;
    private int portInt;


    public static GatewayServerHost getServerHost(MessageParser.Packet packet) {
        // An empty payload gives null. A payload shorter than its 3-byte header, or shorter than
        // the host length it declares, makes a later get throw BufferUnderflowException.
        if (packet.payload.length==0) return null;
        ByteBuffer temp = ByteBuffer.allocate(packet.payload.length);
        temp.put(packet.payload);
        byte[] port = new byte[2];
        byte[] hostLength = new byte[1];
        temp.flip();
        temp.get(port);
        temp.get(hostLength);

        GatewayServerHost result = new GatewayServerHost();
        result.setPort(port);
        result.setPortInt(BitUtil.bytesToInt(port));

        // The length byte is read unsigned, so a host of up to 255 bytes fits. For payload {p0,
        // p1, 0x04, h0, h1, h2, h3} this reads four host bytes.
        byte[] host = new byte[BitUtil.unsignedByteToInt(hostLength[0])];
        temp.get(host);
        result.setHost(host);
        result.setHostStr(BitUtil.bytesToString(host));
        temp.clear();
        return result;
    }



    public static byte[] selectGWHost(short sn, Gateway gateway){
        String key = NetUtils.getEncryptKey(gateway);

        ByteBuffer tmpBuffer = FrameCodec.buildFrame(2,gateway.getType(),
                AppUtils.getMacAddress(),
                    gateway.getMac(),
                null,
                sn,
                BitUtil.shortToBytes((short)0x0414),key);

        // Flipping sets the limit to the end of what buildFrame wrote, so result is sized to
        // exactly the frame.
        tmpBuffer.flip();

        byte[] result = new byte[tmpBuffer.limit()];
        tmpBuffer.get(result);
        tmpBuffer.clear();
        return result;
    }

    public byte[] getHost() {
        return host;
    }

    public String getHostStr() {
        return hostStr;
    }

    public byte[] getPort() {
        return port;
    }

    public int getPortInt() {
        return portInt;
    }

    public void setHost(byte[] host) {
        this.host = host;
    }

    public void setHostStr(String hostStr) {
        this.hostStr = hostStr;
    }

    public void setPort(byte[] port) {
        this.port = port;
    }

    public void setPortInt(int portInt) {
        this.portInt = portInt;
    }

    public static byte[] setHost(short sn, Gateway gateway,int port,String host){
        String key = NetUtils.getEncryptKey(gateway);
        byte[] bytes = BitUtil.stringToBytes(host);
        // payload: port (2 bytes), host length (1 byte), host
        int len = 3 + bytes.length;
        byte[] tmp = new byte[len];
        ByteBuffer temp = ByteBuffer.allocate(len);
        // The port is cast to short, so only its low 16 bits are sent, matching the 2 bytes that
        // getServerHost reads back.
        temp.put(BitUtil.shortToBytes((short) port));
        temp.put(BitUtil.shortToByte((short)bytes.length));
        temp.put(bytes);
        temp.flip();
        temp.get(tmp);

        temp.clear();

        ByteBuffer tmpBuffer = FrameCodec.buildFrame(2,gateway.getType(),
                AppUtils.getMacAddress(),
                gateway.getMac(),
                tmp,
                sn,
                BitUtil.shortToBytes((short)0x0412),key);

        tmpBuffer.flip();

        byte[] result = new byte[tmpBuffer.limit()];
        tmpBuffer.get(result);
        tmpBuffer.clear();
        return result;
    }
}
