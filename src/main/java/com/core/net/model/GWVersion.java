/*
 * Holds a gateway version and an update URL, and builds the frames that query the version and send
 * the URL. gwVersion parses a payload of three version bytes, a one-byte URL length and the URL.
 * up writes the stored length byte and URL bytes back out as a payload, so a parsed instance can
 * be sent as it is.
 */
package com.core.net.model;

import com.core.net.NetUtils;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;

import java.nio.ByteBuffer;

public class GWVersion
{
	private byte[] version; // 版本 0-1-2
	private byte lengthByte; // url长度
	private short length; // url长度
	private byte[] urlByte; // 更新地址url
	private String url; // 更新地址url
	private String versionStr; // 版本

	public static GWVersion gwVersion(MessageParser.Packet packet)
	{
		byte[] data = packet.payload;

		// Fewer than 4 bytes cannot hold the version and the length byte, so null is returned.
		if (data.length < 4)
		{
			return null;
		}

		ByteBuffer byteBuffer = ByteBuffer.allocate( data.length);

		byteBuffer.put( packet.payload);

		byte[] versionBytes = new byte[3];
		byte[] lengthBytes = new byte[1];

		byteBuffer.flip();

		byteBuffer.get( versionBytes);

		byteBuffer.get( lengthBytes);

		GWVersion gv = new GWVersion();

		gv.setVersion( versionBytes);

		gv.setLengthByte( lengthBytes[0]);

		// The length byte is read unsigned: 0xC8 gives 200, not -56.
		gv.setLength( ( short)BitUtil.unsignedByteToInt( lengthBytes[0]));

		// A declared length longer than the bytes left yields null rather than an underflow; any
		// bytes after the URL are ignored.
		if (byteBuffer.remaining() < gv.getLength())
		{
			return null;
		}

		byte[] urlBytes = new byte[gv.getLength()];

		byteBuffer.get( urlBytes);

		gv.setUrlByte( urlBytes);

		gv.setUrl( BitUtil.bytesToString( urlBytes));

		byteBuffer.clear();

		return gv;
	}

	/**
	 * 参数：1 字节url长度 + url
	 */
	public static byte[] up(short n, Gateway gw, GWVersion ver)
	{
		// The length byte is sent as stored and not recomputed, so lengthByte must match urlByte's
		// length for the receiver to read it correctly. urlByte must not be null.
		String encryptKey = NetUtils.getEncryptKey( gw);

		byte[] payload = new byte[1 + ver.getUrlByte().length];

		ByteBuffer verBuf = ByteBuffer.allocate( payload.length);

		verBuf.put( ver.getLengthByte());

		verBuf.put( ver.getUrlByte());

		verBuf.flip();

		verBuf.get( payload);

		verBuf.clear();

		ByteBuffer outBuf =
				FrameCodec.buildFrame( 2, gw.getType(), AppUtils.getMacAddress(), gw.getMac(),
						payload, n, BitUtil.shortToBytes( ( short)1039), encryptKey);
		outBuf.flip();

		byte[] data = new byte[outBuf.limit()];

		outBuf.get( data);

		outBuf.clear();

		return data;
	}

	public short getLength()
	{
		return length;
	}

	public byte getLengthByte()
	{
		return lengthByte;
	}

	public String getUrl()
	{
		return url;
	}

	public byte[] getUrlByte()
	{
		return urlByte;
	}

	public byte[] getVersion()
	{
		return version;
	}

	public String getVersionStr()
	{
		return versionStr;
	}

	public void setLength(short length)
	{
		this.length = length;
	}

	public void setLengthByte(byte lengthByte)
	{
		this.lengthByte = lengthByte;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public void setUrlByte(byte[] urlByte)
	{
		this.urlByte = urlByte;
	}

	public void setVersion(byte[] version)
	{
		this.version = version;
	}

	public void setVersionStr(String versionStr)
	{
		this.versionStr = versionStr;
	}

	/**
	 * 参数 0
	 */
	public static byte[] getVersion(short n, Gateway gw)
	{
		// Unlike the instance getVersion(), this static overload builds a query frame with a null
		// payload.
		String encryptKey = NetUtils.getEncryptKey( gw);

		ByteBuffer outBuf =
				FrameCodec.buildFrame( 2, gw.getType(), AppUtils.getMacAddress(), gw.getMac(),
						null, n, BitUtil.shortToBytes( ( short)519), encryptKey);
		outBuf.flip();

		byte[] data = new byte[outBuf.limit()];

		outBuf.get( data);

		outBuf.clear();

		return data;
	}
}
