/*
 * Describes one countdown entry on a gateway, builds the frames that add, delete or query entries,
 * and reads an entry back. addCountdown, delCountdown and selectCountdown each wrap a payload with
 * FrameCodec.buildFrame under their own command code and the key from NetUtils.getEncryptKey, then
 * copy the frame out as a byte array. getCountdown reads the same 8-byte layout that addCountdown
 * writes back into a new instance.
 */
package com.core.net.model;

import com.core.net.NetUtils;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;

import java.nio.ByteBuffer;

public class CountdownTimeTask
{
	// id 倒计时key
	private byte id;
	// 倒计时
	private int countdown;
	// 执行倒计时命令
	private int cmd;
	// 执行倒计时命令参数
	private byte[] params;
	// 其他参数
	private byte other;

	/**
	 * Only countdown, cmd and params are taken from couTask; the id slot and the trailing other
	 * byte are always sent as zero.
	 */
	public static byte[] addCountdown(short n, Gateway gw, CountdownTimeTask couTask)
	{
		String encryptKey = NetUtils.getEncryptKey( gw);

		byte[] payload = new byte[8];

		ByteBuffer taskBuf = ByteBuffer.allocate( payload.length);

		taskBuf.put( ( byte)0);

		taskBuf.put( BitUtil.shortToBytes( ( short)couTask.getCountdown()));

		taskBuf.put( BitUtil.shortToByte( ( short)couTask.getCmd()));

		// params must be exactly 3 bytes: more overflows the 8-byte buffer, and fewer leaves the
		// limit below 8 after flip, so get(payload) underflows. A null params is padded with three
		// zeros instead.
		if (couTask.getParams() != null)
		{
			taskBuf.put( couTask.getParams());
		}
		else
		{
			taskBuf.put( ( byte)0);
			taskBuf.put( ( byte)0);
			taskBuf.put( ( byte)0);
		}

		taskBuf.put( ( byte)0);

		taskBuf.flip();

		taskBuf.get( payload);

		taskBuf.clear();

		ByteBuffer outBuf =
				FrameCodec.buildFrame( 2, gw.getType(), AppUtils.getMacAddress(), gw.getMac(),
						payload, n, BitUtil.shortToBytes( ( short)1299), encryptKey);
		// flip sets the limit to the bytes the frame holds, so data is sized to exactly that
		// frame.
		outBuf.flip();

		byte[] data = new byte[outBuf.limit()];

		outBuf.get( data);

		outBuf.clear();

		return data;
	}

	public static byte[] delCountdown(short n, Gateway gw, byte id)
	{
		String encryptKey = NetUtils.getEncryptKey( gw);

		// The payload is only the given id byte.
		byte[] payload = new byte[] {id};

		ByteBuffer outBuf =
				FrameCodec.buildFrame( 2, gw.getType(), AppUtils.getMacAddress(), gw.getMac(),
						payload, n, BitUtil.shortToBytes( ( short)1300), encryptKey);
		outBuf.flip();

		byte[] data = new byte[outBuf.limit()];

		outBuf.get( data);

		outBuf.clear();

		return data;
	}

	public static byte[] selectCountdown(short n, Gateway gw)
	{
		String encryptKey = NetUtils.getEncryptKey( gw);

		ByteBuffer outBuf =
				FrameCodec.buildFrame( 2, gw.getType(), AppUtils.getMacAddress(), gw.getMac(),
						null, n, BitUtil.shortToBytes( ( short)1298), encryptKey);
		outBuf.flip();

		byte[] data = new byte[outBuf.limit()];

		outBuf.get( data);

		outBuf.clear();

		return data;
	}

	public int getCmd()
	{
		return cmd;
	}

	public int getCountdown()
	{
		return countdown;
	}

	public byte getId()
	{
		return id;
	}

	public byte getOther()
	{
		return other;
	}

	public byte[] getParams()
	{
		return params;
	}

	public void setCmd(int cmd)
	{
		this.cmd = cmd;
	}

	public void setCountdown(int countdown)
	{
		this.countdown = countdown;
	}

	public void setId(byte id)
	{
		this.id = id;
	}

	public void setOther(byte other)
	{
		this.other = other;
	}

	public void setParams(byte[] params)
	{
		this.params = params;
	}

	/**
	 * Reads 1 id byte, 2 countdown bytes, 1 cmd byte, 3 param bytes and 1 other byte in that
	 * order. A payload shorter than 8 bytes throws BufferUnderflowException, and extra bytes are
	 * ignored. cmd is read unsigned, so 0xFF becomes 255, not -1.
	 */
	public static CountdownTimeTask getCountdown(MessageParser.Packet pkt)
	{
		ByteBuffer buf = ByteBuffer.allocate( pkt.payload.length);

		buf.put( pkt.payload);

		byte[] idBytes = new byte[1];
		byte[] countdownBytes = new byte[2];
		byte[] cmdBytes = new byte[1];
		byte[] paramsBytes = new byte[3];
		byte[] otherBytes = new byte[1];

		buf.flip();

		buf.get( idBytes);
		buf.get( countdownBytes);
		buf.get( cmdBytes);
		buf.get( paramsBytes);
		buf.get( otherBytes);

		CountdownTimeTask task = new CountdownTimeTask();

		task.setId( idBytes[0]);

		task.setCountdown( BitUtil.bytesToInt( countdownBytes));

		task.setCmd( BitUtil.unsignedByteToInt( cmdBytes[0]));

		task.setParams( paramsBytes);

		task.setOther( otherBytes[0]);

		return task;
	}
}
