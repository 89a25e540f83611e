/*
 * Models a wireless timer, which runs a device and command at a stored time, and converts it to
 * and from gateway frames. Builders for add (0x805), edit (0x807), delete (0x806) and list (0x804)
 * pack a payload and pass it, with the gateway's key, to FrameCodec.buildFrame, then copy the
 * frame out as bytes. getRFTimerList slices a reply into 20-byte records and decodes each
 * non-empty one with getRFTimer, so the builders and the parser must agree on the record layout.
 */
package com.core.net.model;

import com.core.net.NetUtils;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** 定时对象类 */
public class RFTimer implements Cloneable {
	/**
	 * Slot number carried in byte 0; records with id 0 are skipped when a list is decoded.
	 */
	private byte id;
	private byte flge;
	/**
	 * Held as a short, but the parser fills it from a single unsigned byte, 0 to 255.
	 */
	private short type;
	/**
	 * Expected to be 8 bytes long, which is the length RFTimerUtil checks before reading it.
	 */
	private byte[] time;
	private byte[] devId;
	private int cmd;
	private byte[] other = new byte[] { 0, 0, 0, 0 };

	/** 新增无线定时 */
	public static byte[] addRFTimer(short sequence, Gateway gateway, RFTimer timer) {

		String key = NetUtils.getEncryptKey(gateway);
		// Exactly 20 bytes must be written, otherwise put overflows or the get into bs underflows.
		byte[] bs = new byte[20];
		ByteBuffer b = ByteBuffer.allocate(20);
		// Byte 0 is 0 for a new timer; eidtRFTimer sends the timer's own id here instead.
		b.put((byte) 0);
		b.put(timer.getFlge());
		b.put(BitUtil.shortToByte(timer.getType()));
		b.put(timer.getTime());
		b.put(timer.getDevId());
		b.put(BitUtil.shortToByte((short) timer.getCmd()));
		b.put(timer.getOther());
		b.flip();
		b.get(bs);
		b.clear();

		ByteBuffer bb = FrameCodec.buildFrame(2, gateway.getType(), AppUtils.getMacAddress(),
				gateway.getMac(), bs, sequence, BitUtil.shortToBytes((short) 0x805), key);
		bb.flip();
		byte[] frame = new byte[bb.limit()];
		bb.get(frame);
		bb.clear();
		return frame;
	}

	/** 删除无线定时 */
	public static byte[] delRFTimer(short sequence, Gateway gateway, byte index) {

		String key = NetUtils.getEncryptKey(gateway);
		// The payload is only the one-byte slot index.
		ByteBuffer bb = FrameCodec.buildFrame(2, gateway.getType(), AppUtils.getMacAddress(),
				gateway.getMac(), new byte[] { index }, sequence, BitUtil.shortToBytes((short) 0x806),
				key);
		bb.flip();
		byte[] frame = new byte[bb.limit()];
		bb.get(frame);
		bb.clear();
		return frame;
	}

	/** 编辑无线定时 */
	public static byte[] eidtRFTimer(short sequence, Gateway gateway, RFTimer timer) {

		String key = NetUtils.getEncryptKey(gateway);
		byte[] bs = new byte[20];
		ByteBuffer b = ByteBuffer.allocate(20);
		b.put(timer.getId());
		b.put(timer.getFlge());
		b.put(BitUtil.shortToByte(timer.getType()));
		b.put(timer.getTime());
		b.put(timer.getDevId());
		b.put(BitUtil.shortToByte((short) timer.getCmd()));
		b.put(timer.getOther());
		b.flip();
		b.get(bs);
		b.clear();

		ByteBuffer bb = FrameCodec.buildFrame(2, gateway.getType(), AppUtils.getMacAddress(),
				gateway.getMac(), bs, sequence, BitUtil.shortToBytes((short) 0x807), key);
		bb.flip();
		byte[] frame = new byte[bb.limit()];
		bb.get(frame);
		bb.clear();
		return frame;
	}

	/** 获取单个无线定时 */
	public static RFTimer getRFTimer(byte[] payload) {

		// Reads 1 id, 1 flge, 1 type, 8 time, 4 device, 1 cmd and 4 other, 20 bytes in all. A
		// shorter payload throws BufferUnderflowException, and extra bytes are ignored.
		ByteBuffer b = ByteBuffer.allocate(payload.length);
		b.put(payload);
		byte[] id = new byte[1];
		byte[] flge = new byte[1];
		byte[] type = new byte[1];
		byte[] time = new byte[8];
		byte[] devid = new byte[4];
		byte[] cmd = new byte[1];
		byte[] other = new byte[4];

		b.flip();
		b.get(id);
		b.get(flge);
		b.get(type);
		b.get(time);
		b.get(devid);
		b.get(cmd);
		b.get(other);

		RFTimer timer = new RFTimer();
		timer.setId(id[0]);
		timer.setFlge(flge[0]);
		timer.setType((short) BitUtil.unsignedByteToInt(type[0]));
		timer.setTime(time);
		timer.setDevId(devid);
		timer.setCmd(BitUtil.unsignedByteToInt(cmd[0]));
		timer.setOther(other);
		b.clear();
		return timer;
	}

	/** 获取所有无线定时 */
	public static byte[] getTimerList(short sequence, Gateway gateway) {

		String key = NetUtils.getEncryptKey(gateway);
		ByteBuffer bb = FrameCodec.buildFrame(2, gateway.getType(), AppUtils.getMacAddress(),
				gateway.getMac(), null, sequence, BitUtil.shortToBytes((short) 0x804), key);
		bb.flip();
		byte[] frame = new byte[bb.limit()];
		bb.get(frame);
		bb.clear();
		return frame;
	}

	/** 获取无线定时对象 */
	public static List<RFTimer> getRFTimerList(MessageParser.Packet pac) {
		byte[] payload = pac.payload;
		if (payload.length == 0) {
			return new ArrayList<RFTimer>();
		}
		ByteBuffer b = ByteBuffer.allocate(payload.length);
		b.put(pac.payload);
		List<RFTimer> list = new ArrayList<RFTimer>();
		b.flip();
		// Takes one 20-byte record per pass until position meets the limit, so a 60-byte reply
		// yields up to three timers. A length that is not a multiple of 20 ends in
		// BufferUnderflowException.
		while (true) {
			byte[] timer = new byte[20];
			b.get(timer);
			if (timer[0] != 0) {
				list.add(getRFTimer(timer));
			}
			if (b.position() == b.limit()) {
				break;
			}
		}
		b.clear();
		return list;
	}

	/**
	 * Shallow copy: the time, devId and other arrays are shared with the original.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public int getCmd() {
		return cmd;
	}

	public byte[] getDevId() {
		return devId;
	}

	public byte getFlge() {
		return flge;
	}

	public byte getId() {
		return id;
	}

	public byte[] getOther() {
		return other;
	}

	public byte[] getTime() {
		return time;
	}

	public short getType() {
		return type;
	}

	public void setCmd(int cmd) {
		this.cmd = cmd;
	}

	public void setDevId(byte[] devId) {
		this.devId = devId;
	}

	public void setFlge(byte flge) {
		this.flge = flge;
	}

	public void setId(byte id) {
		this.id = id;
	}

	public void setOther(byte[] other) {
		this.other = other;
	}

	public void setTime(byte[] time) {
		this.time = time;
	}

	public void setType(short type) {
		this.type = type;
	}

}
