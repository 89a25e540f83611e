/*
 * Builds the gateway info query frame and parses an info payload. getInfo sends a frame with no
 * payload under the NetUtils key. getGatewayInfo reads a fixed 12-byte layout into version, time
 * and two log-count fields.
 */
package com.core.net.model;

import com.core.net.NetUtils;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;

import java.nio.ByteBuffer;

public class GatewayInfo
{
	private byte[] version;
	private byte[] time;
	private int allLogCount;
	private int newLogCount;

	/**
	 * Reads 3 version bytes, 1 time byte, then two 4-byte counts through BitUtil.bytesToInt. There
	 * is no length check, so a payload under 12 bytes throws BufferUnderflowException, and extra
	 * bytes are ignored.
	 */
	public static GatewayInfo getGatewayInfo(MessageParser.Packet pkt)
	{
		ByteBuffer byteBuffer = ByteBuffer.allocate( pkt.payload.length);

		byteBuffer.put( pkt.payload);

		byte[] versionBytes = new byte[3];
		byte[] timeBytes = new byte[1];
		byte[] allLogCountBytes = new byte[4];
		byte[] newLogCountBytes = new byte[4];

		byteBuffer.flip();

		byteBuffer.get( versionBytes);
		byteBuffer.get( timeBytes);
		byteBuffer.get( allLogCountBytes);
		byteBuffer.get( newLogCountBytes);

		GatewayInfo gw = new GatewayInfo();

		gw.setVersion( versionBytes);
		gw.setTime( timeBytes);
		gw.setAllLogCount( BitUtil.bytesToInt( allLogCountBytes));
		gw.setNewLogCount( BitUtil.bytesToInt( newLogCountBytes));

		byteBuffer.clear();

		return gw;
	}

	/**
	 * 获取网关信息
	 */
	public static byte[] getInfo(short n, Gateway gw)
	{
		String encryptKey = NetUtils.getEncryptKey( gw);

		ByteBuffer outBuf =
				FrameCodec.buildFrame( 2, gw.getType(), AppUtils.getMacAddress(), gw.getMac(),
						null, n, BitUtil.shortToBytes( ( short)1040), encryptKey);
		outBuf.flip();

		byte[] data = new byte[outBuf.limit()];

		outBuf.get( data);

		outBuf.clear();

		return data;
	}

	public int getAllLogCount()
	{
		return allLogCount;
	}

	public int getNewLogCount()
	{
		return newLogCount;
	}

	public byte[] getTime()
	{
		return time;
	}

	public byte[] getVersion()
	{
		return version;
	}

	public void setAllLogCount(int allLogCount)
	{
		this.allLogCount = allLogCount;
	}

	public void setNewLogCount(int newLogCount)
	{
		this.newLogCount = newLogCount;
	}

	public void setTime(byte[] time)
	{
		this.time = time;
	}

	public void setVersion(byte[] version)
	{
		this.version = version;
	}
}
