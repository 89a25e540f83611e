/*
 * Describes one anti-theft period (from, to and an interval) and builds the frames that query, add
 * and delete it on a gateway. addAnti and getAntiThief share an 18-byte record: one id byte, 8
 * bytes each of from and to, and one interval byte. Each builder encrypts with the gateway's key
 * from NetUtils. It then copies the buffer produced by FrameCodec.buildFrame into a byte array.
 */
package com.core.net.model;

import com.core.net.NetUtils;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;

import java.nio.ByteBuffer;

public class AntiThief  {
	private byte id;
	private long from; // 开始时间
	private long to; // 结束时间
	private int interval;

	public static byte[] addAnti(short sq, Gateway gw, AntiThief antiThief) {
		String key = NetUtils.getEncryptKey(gw);
		// 1 + 8 + 8 + 1 = 18, so the buffer is filled exactly and data receives every byte.
		byte[] data = new byte[18];
        ByteBuffer byteBuffer = ByteBuffer.allocate(18);
        // A new period is always sent with id 0, whereas delAnti sends an id chosen by the caller.
        byteBuffer.put((byte) 0x00);
        byteBuffer.put(BitUtil.longToBytes(antiThief.getFrom()));
        byteBuffer.put(BitUtil.longToBytes(antiThief.getTo()));
        // interval is narrowed to a single byte, and getAntiThief reads it back through
        // unsignedByteToInt.
        byteBuffer.put(BitUtil.shortToByte((short) antiThief.getInterval()));
        byteBuffer.flip();
        byteBuffer.get(data);
        byteBuffer.clear();
        ByteBuffer req = FrameCodec.buildFrame(
        		2,
				gw.getType(),
				AppUtils.getMacAddress(),
				gw.getMac(),
				data, 
				sq,
				BitUtil.shortToBytes((short) 1302), key);
        req.flip();
        byte[] array = new byte[req.limit()];
        req.get(array);
        req.clear();
		return array;
	}
	
	public static byte[] delAnti(short sq, Gateway gw, byte id) {
		String key = NetUtils.getEncryptKey(gw);
        ByteBuffer req = FrameCodec.buildFrame(
        		2,
				gw.getType(),
				AppUtils.getMacAddress(),
				gw.getMac(),
				new byte[] {id}, 
				sq,
				BitUtil.shortToBytes((short) 1303), key);
        req.flip();
        byte[] data = new byte[req.limit()];
        req.get(data);
        req.clear();
		return data;
	}
	
	public static AntiThief getAntiThief(MessageParser.Packet packet) {
        // A null or short payload returns null rather than throwing, and bytes after the 18th are
        // ignored.
        if (packet.payload == null || packet.payload.length < 18) {
            return null;
        }
        ByteBuffer resp = ByteBuffer.allocate(packet.payload.length);
        resp.put(packet.payload);
        
        byte[] id_byte = new byte[1];
        byte[] from_byte = new byte[8];
        byte[] to_byte = new byte[8];
        byte[] interval_byte = new byte[1];
        resp.flip();
        resp.get(id_byte);
        resp.get(from_byte);
        resp.get(to_byte);
        resp.get(interval_byte);
        
        AntiThief antiThief = new AntiThief();
        antiThief.setId(id_byte[0]);
        // from and to go out through longToBytes and come back through bytesToLong, so both
        // directions use the matching BitUtil conversion.
        antiThief.setFrom(BitUtil.bytesToLong(from_byte));
        antiThief.setTo(BitUtil.bytesToLong(to_byte));
        antiThief.setInterval(BitUtil.unsignedByteToInt(interval_byte[0]));
        
        return antiThief;
    }
	/**
	 * Builds a query frame with no payload, under command code 1301.
	 */
	public static byte[] selectAntiThief(short sq, Gateway gw) {
    	String key = NetUtils.getEncryptKey(gw);
        ByteBuffer req = FrameCodec.buildFrame(2, gw.getType(),
			AppUtils.getMacAddress(),
			gw.getMac(),
			null, 
			sq,
			BitUtil.shortToBytes((short) 1301), key);
        req.flip();
        byte[] data = new byte[req.limit()];
        req.get(data);
        req.clear();
        return data;
	}
	
	public long getFrom() {
		return from;
	}

	public byte getId() {
		return id;
	}

	public int getInterval() {
		return interval;
	}

	public long getTo() {
		return to;
	}

	public void setFrom(long from) {
		this.from = from;
	}

	public void setId(byte id) {
		this.id = id;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void setTo(long to) {
		this.to = to;
	}
}
