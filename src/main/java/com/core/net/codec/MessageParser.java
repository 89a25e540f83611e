/*
 * Turns received frame bytes into Packet objects, and Packets into model objects. decodeFrame
 * splits a frame into header and body, parses the header with parseHeader and picks the decryption
 * key. decryptInto then decrypts the body and fills the extended fields and payload of that same
 * Packet. parseMessage dispatches on the 2-byte command to the matching model builder. Each stage
 * returns null when its input is too short, fails to decrypt or has an unknown command.
 */
package com.core.net.codec;

import com.core.net.NetConfig;
import com.core.net.model.AlarmTimerTask;
import com.core.net.model.AntiThief;
import com.core.net.model.ConnectServer;
import com.core.net.model.CountdownTimeTask;
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.core.net.model.KeepLive;
import com.core.net.model.RFDev;
import com.core.net.model.Scene;
import com.core.net.model.TimerTask;
import com.core.net.model.WorkServer;
import com.velvinix.util.BitUtil;

import java.nio.ByteBuffer;

public class MessageParser {
    /**
     * A mutable holder filled in two passes: parseHeader sets the header fields, then decryptInto
     * sets the extended fields and the payload. The fixed array sizes decide how many bytes each
     * ByteBuffer.get call consumes.
     */
    public static class Packet {
        /* frame head answer */
    	public byte[] flag = new byte[1];
        public byte[] msgType = new byte[1];
        public byte[] reserved = new byte[1];
        public byte[] status = new byte[1];
        public byte[] destMac = new byte[6];
        public byte[] mac = new byte[6];
        public byte[] lengthBytes = new byte[2];
        /**
         * Decoded from lengthBytes; it is the number of encrypted bytes that follow the header.
         */
        public int payloadLength;
        
        /* extended frame head answer */
        public byte[] sequence = new byte[2];
        public byte[] deviceType = new byte[2];
        public byte[] deviceId = new byte[2];
        public byte[] command = new byte[2];
        public byte[] resultBytes = new byte[1];
        /**
         * The unsigned value of resultBytes[0], in the range 0..255.
         */
        public int result;
        
        /* data */
        public byte[] payload;
    }
    
    public static Object parseMessage(Packet packet) {
        // The two command bytes are read as one short. Unknown commands return null; some builders
        // receive the whole packet and others only its payload.
        short opcode = BitUtil.bytesToShort(packet.command);
        switch(opcode) {
            case 0x0201:
                return WorkServer.getWorkServerObj(packet);
            case 0x0202:
                return ConnectServer.getConnectServer(packet);
            case 0x0203:
                return KeepLive.getKeepLive(packet);
            case 0x040B:
                return Gateway.getGateway(packet);
            case 0x0704:
                return Scene.getSceneList(packet);
            case 0x0604:
                return RFDev.getRFList(packet);
            case 0x0605:
                return RFDev.getRF(packet.payload);
            case 0x050E:
                return TimerTask.getTimerTaskList(packet);
            case 0x050F:
                return TimerTask.getTimerTask(packet.payload);
            case 0x0A0F:
                return AlarmTimerTask.getTimerTask(packet.payload);
            case 0x0A12:
                return AlarmTimerTask.getTimerTaskList(packet);
            case 0x0512:
            case 0x0513:
                return CountdownTimeTask.getCountdown(packet);
            case 0x0515:
            case 0x0516:
                return AntiThief.getAntiThief(packet);
            default:
                return null;
        }
    }
    
    /**
     * The header must be at least 18 bytes and any bytes beyond that are ignored. Fields are read
     * in buffer order, so the first 6-byte address goes into destMac and the second into mac.
     */
    public static Packet parseHeader(byte[] header) {
    	ByteBuffer bf = ByteBuffer.allocate(header.length);
    	
    	bf.put(header);
    	
    	Packet p = new Packet();

        bf.flip();

        bf.get(p.flag);
        bf.get(p.msgType);
        bf.get(p.reserved);
        bf.get(p.status);
        bf.get(p.destMac);
        bf.get(p.mac);
        bf.get(p.lengthBytes);
                
        p.payloadLength = BitUtil.bytesToShort(p.lengthBytes);
        return p;
    }
    
    public static Packet decryptInto(byte[] encBytes, String key, Packet packet) {
    	ByteBuffer bf;
    	
    	byte[] dataDec = AesUtil.decryptAes(encBytes, key);
        // Nine bytes are needed for the four 2-byte fields and the result byte. Shorter plaintext,
        // or a failed decryption, returns null before the passed packet is modified.
        if (dataDec == null || dataDec.length < 9) {
            return null;
        }

        bf = ByteBuffer.allocate(dataDec.length);
        bf.put(dataDec);

        bf.flip();

        bf.get(packet.sequence);
        bf.get(packet.deviceType);
        bf.get(packet.deviceId);
        bf.get(packet.command);
        bf.get(packet.resultBytes);

        // Bytes after offset 9 become the payload; exactly 9 bytes give an empty, non-null
        // payload.
        if ((dataDec.length - 9) > 0) {
            /* get payload data */
            byte[] payload = new byte[dataDec.length - 9];
            bf.get(payload);
            packet.payload = payload;
        } else {
            packet.payload = new byte[0];
        }
        packet.result = BitUtil.unsignedByteToInt(packet.resultBytes[0]);
        bf.clear();
    	return packet;
    }

    /**
     * Decode one frame, return null if no enough frame data or it does not decrypt.
     * @param frameData			Frame data
     * @param headerLen int			Header length
     * @return the decoded packet
     */
    public static MessageParser.Packet decodeFrame(byte[] frameData, int headerLen) {
        // parseHeader always reads 18 bytes, so headerLen must be at least 18.
        if (frameData == null || frameData.length < headerLen) {
            return null;
        }
        ByteBuffer bf;
        bf = ByteBuffer.allocate(frameData.length);
        bf.put(frameData);
    	byte[] head = new byte[headerLen];
        bf.flip();
        bf.get(head);
        
        MessageParser.Packet packet = MessageParser.parseHeader(head);
        // Returns null while the frame is shorter than the header plus the declared length; for
        // example, headerLen 18 with payloadLength 32 needs 50 bytes. Any bytes beyond that are
        // ignored, so one call decodes only the first frame.
        if (frameData.length < (headerLen + packet.payloadLength)) {
            bf.clear();
            return null;
        }
    	byte[] dataEnc = new byte[packet.payloadLength];
        bf.get(dataEnc);

        // Uses the globally configured key unless the gateway cached for the header's mac field
        // has a non-empty key of its own.
        String encryptKey = NetConfig.getConfig().encryptKey;
        String macString = BitUtil.bytesToMac(packet.mac);
        Gateway gw = GatewayCache.getInstance().getGatewayForMac(macString);
        if (gw != null && gw.getEncryptKey() != null && !"".equals(gw.getEncryptKey())) {
            encryptKey = gw.getEncryptKey();
        }
        // decryptInto either fills this same packet or returns null, in which case the parsed
        // header is discarded too.
        packet = MessageParser.decryptInto(dataEnc, encryptKey, packet);
        bf.clear();
        
        return packet;
    }
   
}
