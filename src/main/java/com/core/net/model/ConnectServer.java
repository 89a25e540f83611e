/*
 * Decodes the server's reply to a liveness check and builds the frame that announces a user as
 * online. sendOnline differs from the other model classes in three ways: it passes 1 where they
 * pass gw.getType(), it sends to the broadcast MAC FF:FF:FF:FF:FF:FF, and it encrypts with the key
 * from NetConfig instead of a gateway's key.
 */
package com.core.net.model;

import com.core.net.NetConfig;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;

import java.nio.ByteBuffer;

public class ConnectServer {
	private int length;
	private String key;
	
	/**
	 * 服务器存活发现
	 * */
	public static ConnectServer getConnectServer(MessageParser.Packet packet) {
		// One byte is the shortest payload accepted. A 1-byte payload yields the length byte and
		// an empty key.
		if (packet.payload == null || packet.payload.length < 1) {
			return null;
		}
		ByteBuffer resp = ByteBuffer.allocate(packet.payload.length);
		resp.put(packet.payload);
		byte[] length_byte = new byte[1];
		// The key takes every byte after the first, whatever the length byte says. A 10-byte
		// payload gives a 9-byte key even if length reads 5.
		byte[] key_byte = new byte[packet.payload.length - 1];
		resp.flip();
		resp.get(length_byte);
		resp.get(key_byte);
		
		ConnectServer connectServer = new ConnectServer();
		connectServer.setLength(BitUtil.unsignedByteToInt(length_byte[0]));
		connectServer.setKey(BitUtil.bytesToString(key_byte));
		resp.clear();
		return connectServer;
	}

	/**
	 * 设备在线协议
	 * */
	public static byte[] sendOnline(short sq, String userId) {
		byte[] userId_byte = BitUtil.stringToBytes(userId);
		byte[] data = new byte[1 + userId_byte.length];
		ByteBuffer bb = ByteBuffer.allocate(data.length);
		// The prefix is the encoded byte count narrowed to one byte, so it matches the body while
		// the count is under 256.
		bb.put(BitUtil.shortToByte((short) userId_byte.length));
		bb.put(userId_byte);
		bb.flip();
		bb.get(data);
		bb.clear();
		ByteBuffer req = FrameCodec.buildFrame(2, 1,
				AppUtils.getMacAddress(), 
				"FF:FF:FF:FF:FF:FF", 
				data,
				sq, 
				BitUtil.shortToBytes((short) 514), NetConfig.getConfig().encryptKey);
		req.flip();
		byte[] result = new byte[req.limit()];
		req.get(result);
		req.clear();
		return result;
	}

	
	public String getKey() {
		return key;
	}
	public int getLength() {
		return length;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public void setLength(int length) {
		this.length = length;
	}

}
