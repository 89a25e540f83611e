/*
 * Requests and changes a gateway's run setting, a tag-length-value item, using command 0x51F to
 * read and 0x51E to write, and decodes the reply into a RunSet.
 */
package com.core.net.model;

import com.core.net.NetUtils;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;

import java.nio.ByteBuffer;

/** 运转设置 */
public class RunSet {

	private int type;
	/**
	 * Must equal bytes.length before setRunSet is called; getRunSetObj sets it from the length
	 * byte.
	 */
	private int length;
	private byte[] bytes;

	/** 获取运转设置 */
	public static byte[] get(short sequence, Gateway gateway) {
		String key = NetUtils.getEncryptKey(gateway);
		ByteBuffer bb = FrameCodec.buildFrame(2, gateway.getType(), AppUtils.getMacAddress(),
				gateway.getMac(), null, sequence, BitUtil.shortToBytes((short) 0x51F), key);
		bb.flip();
		byte[] frame = new byte[bb.limit()];
		bb.get(frame);
		bb.clear();
		return frame;
	}

	/** 获取运转设置对象 */
	public static RunSet getRunSetObj(MessageParser.Packet pac) {
		// The layout is one tag byte, one length byte, then that many value bytes, with tag and
		// length read unsigned. Tag 2 with length 3 needs a payload of at least 5 bytes, or get
		// throws BufferUnderflowException.
		ByteBuffer b = ByteBuffer.allocate(pac.payload.length);
		b.put(pac.payload);
		byte[] tag = new byte[1];
		byte[] len = new byte[1];

		b.flip();
		b.get(tag);
		b.get(len);

		RunSet set = new RunSet();
		set.setType(BitUtil.unsignedByteToInt(tag[0]));
		set.setLength(BitUtil.unsignedByteToInt(len[0]));

		byte[] value = new byte[set.getLength()];
		b.get(value);

		set.setBytes(value);

		return set;
	}

	/** 修改运转设置 */
	public static byte[] setRunSet(short sequence, Gateway gateway, RunSet set) {
		String key = NetUtils.getEncryptKey(gateway);
		// bytes must hold exactly length entries, or the 2+length buffer overflows or the get into
		// bs underflows.
		byte[] bs = new byte[2 + set.getLength()];
		ByteBuffer b = ByteBuffer.allocate(2 + set.getLength());
		b.put(BitUtil.shortToByte((short) set.getType()));
		b.put(BitUtil.shortToByte((short) set.getLength()));
		b.put(set.getBytes());
		b.flip();
		b.get(bs);
		b.clear();

		ByteBuffer bb = FrameCodec.buildFrame(2, gateway.getType(), AppUtils.getMacAddress(),
				gateway.getMac(), bs, sequence, BitUtil.shortToBytes((short) 0x51E), key);
		bb.flip();
		byte[] frame = new byte[bb.limit()];
		bb.get(frame);
		bb.clear();
		return frame;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public int getLength() {
		return length;
	}

	public int getType() {
		return type;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setType(int type) {
		this.type = type;
	}

}
