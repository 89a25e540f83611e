/*
 * Builds outgoing frames and decodes incoming ones. A frame is an 18-byte clear header (flag,
 * message type, reserved, status, two 6-byte MAC addresses, 2-byte length) followed by an
 * AES-encrypted body. The body starts with an 8-byte prefix of four 2-byte fields, followed by the
 * payload. buildFrame calls encryptPayload, which fills the prefix from the sequence, the
 * configured app id, the configured product id and the command. decodeFrame reverses this using
 * MessageParser.parseHeader and AesUtil, and nextSequence supplies rolling sequence numbers.
 */
package com.core.net.codec;

import android.util.Log;

import com.core.net.NetConfig;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;

import java.nio.ByteBuffer;

/**
 * Message encoding and decoding for transport.
 */
public class FrameCodec {

    /**
     * Static counter for the next sequence number; nextSequence keeps the returned values within
     * 1..1024.
     */
    private static short counter = 1;
    public static MessageParser.Packet decodeFrame(byte[] buffer, String key) {
        ByteBuffer bf;
        // The fixed header is 1+1+1+1+6+6+2 = 18 bytes.
        byte[] frameData = new byte[18];

        // Get frame head
        bf = ByteBuffer.allocate(buffer.length);
        bf.put(buffer);
        bf.flip();
        bf.get(frameData);
        
        // Get frame data
        byte[] dataEnc = new byte[buffer.length - frameData.length];
        // Everything after the header is treated as ciphertext; the header's length field is not
        // checked here.
        bf.get(dataEnc);
        
        bf.clear();
        
        // Decode frame head
        MessageParser.Packet header = MessageParser.parseHeader(frameData);
        
        // Decrypt frame data
        byte[] dataDec = AesUtil.decryptAes(dataEnc, key);
        // Fewer than 8 plaintext bytes cannot hold the prefix, so the frame is rejected, just as
        // it is when decryption fails.
        if (dataDec == null || dataDec.length < 8) {
            return null;
        }

        bf = ByteBuffer.allocate(dataDec.length);
        bf.put(dataDec);

        bf.flip();

        bf.get(header.sequence);
        bf.get(header.deviceType);
        bf.get(header.deviceId);
        bf.get(header.command);

        // Unlike MessageParser.decryptInto, this layout has no result byte, so the payload starts
        // directly after the command at offset 8.
        if ((dataDec.length - 8) > 0) {
            // Get payload data
            byte[] payload = new byte[dataDec.length - 8];
            bf.get(payload);
            header.payload = payload;
        } else {
            header.payload = new byte[0];
        }

        bf.clear();
        return header;
    }

    private static byte[] encryptPayload(byte[] payload, short sequence, byte[] command,
            String key) {
        // Encrypt data: encryptedData[8] = sequence|sourceId|destId|command
        byte[] encryptedData = null;

        try {
        
            // Create encrypted data buffer
            int encryptedLength = 8 + ((payload != null && payload.length > 0) ? payload.length : 0);
            ByteBuffer bb = ByteBuffer.allocate(encryptedLength);

            bb.put(BitUtil.shortToBytes(sequence));
            Log.e("加密前 num == ",""+sequence);
            bb.put(BitUtil.shortToBytes(NetConfig.getConfig().appId));
            bb.put(BitUtil.shortToBytes((short) NetConfig.getConfig().productId));
            bb.put(command);
            
            if (payload != null && payload.length > 0) {
                bb.put(payload);
            }

            bb.flip();
            byte[] dataEnc = new byte[bb.limit()];
            bb.get(dataEnc);
            
            // Activate the buffer for re-use
            bb.clear();
            
            // Get encrypted data
            encryptedData = AesUtil.encryptAes(dataEnc, key);
        } catch (Exception e) {
      
        }
        
        return encryptedData;
    }
    
    public static short nextSequence() {
    	// When counter is 1024, the call returns 1024 and leaves counter at 1025; the next call
    	// resets it and returns 1, so values cycle through 1..1024.
    	if(counter>1024){
    		counter=1;
    	}
        return counter++;
    }

    public static ByteBuffer buildFrame(int msgType, int status, String srcMac,
            String destMac, byte[] payload, short sequence, byte[] command, String key) {
        ByteBuffer frame = null;

        // Encrypt payload data
        byte[] data = encryptPayload(payload, sequence, command, key);

        // payloadLength + 18-byte head + 8
        int length = data.length + 26;
        // For a 16-byte ciphertext this allocates 42 bytes; the header and data written below fill
        // 18 + 16 = 34 of them.
        frame = ByteBuffer.allocate(length);

        // Append frame
        byte[] flag = new byte[1];
        flag[0] = 0x02;
        frame.put(flag);

        // Append message type
        byte[] msgTypeBytes = new byte[1];
        msgTypeBytes[0] = (byte) msgType;
        frame.put(msgTypeBytes);

        // Append reserved field
        byte[] reserved = new byte[1];
        reserved[0] = 0x00;
        frame.put(reserved);

        // Append status
        byte[] statusBytes = new byte[1];
        statusBytes[0] = (byte) status;
        frame.put(statusBytes);

        // Append source mac address
        frame.put(AppUtils.macToBytes(srcMac));

        // Append destination mac address.
        if(destMac == null || "".equals(destMac)){
        	// A null or empty destination defaults to the all-FF broadcast address.
        	destMac="FF:FF:FF:FF:FF:FF";
        }
        frame.put(AppUtils.macToBytes(destMac));

        // Append length
        byte[] lengthBytes = BitUtil.shortToBytes((short) data.length);
        // The length field holds only the ciphertext length, which MessageParser.decodeFrame reads
        // back as payloadLength.
        frame.put(lengthBytes);

        // Append data
        frame.put(data);
        // Returned without flip, so the position still sits at 18 plus the ciphertext length.
        return frame;
    }

}
