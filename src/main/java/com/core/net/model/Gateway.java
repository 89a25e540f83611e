/*
 * Models one gateway and builds the protocol frames sent to it. Its state covers MAC, IP, key,
 * name, type and online flags, and it can be backed by a WiFiDev. Each static builder passes a
 * payload and a command code to FrameCodec.buildFrame, flips the result and copies it out as a
 * byte array. The control builders take the key from NetUtils.getEncryptKey(gw), the search
 * builders use the NetConfig key, and updKeepLive uses the gateway's stored key. getGateway parses
 * a payload into a new instance. getMac, getName and getType fall back to, or prefer, the attached
 * WiFiDev.
 */
package com.core.net.model;

import com.core.net.NetConfig;
import com.core.net.NetUtils;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.velvinix.MyApplication;
import com.velvinix.model.http.WiFiDev;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;

import java.nio.ByteBuffer;
import java.util.List;

public class Gateway
{
	private WiFiDev dev;

	public boolean isCheckGWSwitchStatus;// 网关切片交换状态查询

	public boolean isTcpCheckGWStatus;// TCP网关在线状态

	public boolean isUdpCheckGWStatus;// UDP网关在线状态

	public static final int LAN_TCP_PORT = 28536;
	
	public int groupActionStatus = 0;

	public int groupActionTo = 0;

	private String encryptKey;
	private String ip;
	private String mac;

	private String name;

	private int status;
	private List<RFDev> rfDevs;

	private int type = 0;

	private int tcpOnline;

	private int udpOnline;

	/**
	 * Defaults to two zero bytes; getStatusParam restores this default if the field is set to
	 * null.
	 */
	private byte[] statusParam = new byte[] {0x00,0x00}; // 通用查询参数

	public int keepLiveErrorNub;
	
	
	public int keepLiveInterval;



	/**
	 * The payload is one area byte followed by controllData. It shares command code 1291 with
	 * gatewaySwithController, which sends a single value byte instead.
	 */
	public static byte[] gatewayRGBController(short n, Gateway gw, int area, byte[] controllData)
	{
		String encryptKey = NetUtils.getEncryptKey( gw);

		ByteBuffer payBuffer = ByteBuffer.allocate( 1 + controllData.length);

		payBuffer.put( BitUtil.shortToByte( ( short)area));

		payBuffer.put( controllData);

		payBuffer.flip();

		byte[] payload = new byte[payBuffer.limit()];

		payBuffer.get( payload);

		payBuffer.clear();

		ByteBuffer outBuf =
				FrameCodec.buildFrame( 2, gw.getType(), AppUtils.getMacAddress(), gw.getMac(),
						payload, n, BitUtil.shortToBytes( ( short)1291), encryptKey);
		outBuf.flip();

		byte[] data = new byte[outBuf.limit()];

		outBuf.get( data);

		outBuf.clear();

		return data;
	}

	public static byte[] gatewaySwithController(short n, Gateway gw, int val)
	{
		String encryptKey = NetUtils.getEncryptKey( gw);

		// The cast keeps only the low 8 bits of val, so 257 is sent as 1.
		byte[] payload = new byte[] {( byte)val};

		ByteBuffer outBuf =
				FrameCodec.buildFrame( 2, gw.getType(), AppUtils.getMacAddress(), gw.getMac(),
						payload, n, BitUtil.shortToBytes( ( short)1291), encryptKey);
		outBuf.flip();

		byte[] data = new byte[outBuf.limit()];

		outBuf.get( data);

		outBuf.clear();

		return data;
	}

	public static byte[] gatewaySwithStatus(short n, Gateway gw)
	{
		String encryptKey = NetUtils.getEncryptKey( gw);

		ByteBuffer outBuf =
				FrameCodec.buildFrame( 2, gw.getType(), AppUtils.getMacAddress(), gw.getMac(),
						null, n, BitUtil.shortToBytes( ( short)1292), encryptKey);
		outBuf.flip();

		byte[] data = new byte[outBuf.limit()];

		outBuf.get( data);

		outBuf.clear();

		return data;
	}

	/**
	 * Reads 6 MAC bytes, 4 IP bytes, a key length byte, the key, a name length byte and the name.
	 * 11 bytes is the minimum before the variable parts, and any length that overruns the
	 * remaining bytes returns null.
	 */
	public static Gateway getGateway(MessageParser.Packet pkt)
	{
		byte[] data = pkt.payload;

		if (data.length < 11)
		{
			return null;
		}

		ByteBuffer byteBuffer = ByteBuffer.allocate( data.length);

		byteBuffer.put( pkt.payload);

		byte[] macBytes = new byte[6];
		byte[] ipBytes = new byte[4];
		byte[] keyLengthBytes = new byte[1];
		byte[] keyBytes;
		byte[] nameBytes;

		byteBuffer.flip();

		byteBuffer.get( macBytes);
		byteBuffer.get( ipBytes);
		byteBuffer.get( keyLengthBytes);

		Gateway gw = new Gateway();

		gw.setMac( BitUtil.bytesToMac( macBytes));
		gw.setIp( BitUtil.bytesToIp( ipBytes));
		// The type comes from the packet's first status byte, not from the payload.
		gw.setType( BitUtil.unsignedByteToInt( pkt.status[0]));

		// 密钥
		int keyLength = BitUtil.unsignedByteToInt( keyLengthBytes[0]);

		// The extra 1 reserves the name-length byte after the key: a 16-byte key needs 17 bytes
		// left.
		if (byteBuffer.remaining() < keyLength + 1)
		{
			return null;
		}

		keyBytes = new byte[keyLength];

		byteBuffer.get( keyBytes);

		gw.setEncryptKey( BitUtil.bytesToString( keyBytes));
		// 网关名称
		int nameLength = BitUtil.unsignedByteToInt( byteBuffer.get());

		if (byteBuffer.remaining() < nameLength)
		{
			return null;
		}

		nameBytes = new byte[nameLength];

		byteBuffer.get( nameBytes);

		// Trailing zero padding is trimmed from the name before it is decoded.
		gw.setName( BitUtil.bytesToString( BitUtil.trimTrailingZeros( nameBytes)));

		byteBuffer.clear();

		return gw;
	}

	/**
	 * Takes a type but no Gateway, and addresses FF:FF:FF:FF:FF:FF with the NetConfig key. The
	 * payload is a 32-byte SSID field, a 64-byte password field, one zero byte and six zero bytes,
	 * 103 in total. stringToBytes must return each field at that fixed width, or the final get
	 * fails.
	 */
	public static byte[] searchGWAPModalUDP(short n, int type, String ssid, String password)
	{
		byte[] payload = new byte[103];

		ByteBuffer payloadBuf = ByteBuffer.allocate( payload.length);

		payloadBuf.put( BitUtil.stringToBytes( ssid, 32));// ssid

		payloadBuf.put( BitUtil.stringToBytes( password, 64));// 密码

		payloadBuf.put( new byte[] {0x00});

		payloadBuf.put( new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00});

		payloadBuf.flip();

		payloadBuf.get( payload);

		payloadBuf.clear();

		ByteBuffer outBuf =
				FrameCodec.buildFrame( 2, type, AppUtils.getMacAddress(), "FF:FF:FF:FF:FF:FF",
						payload, n, BitUtil.shortToBytes( ( short)1048), NetConfig.getConfig().encryptKey);

		outBuf.flip();

		byte[] data = new byte[outBuf.limit()];

		outBuf.get( data);

		outBuf.clear();

		return data;
	}

	public static byte[] searchGWOnLineTcp(short n, Gateway gw)
	{
		// Uses the NetConfig key rather than the gateway's own, and sends no payload.
		ByteBuffer outBuf =
				FrameCodec.buildFrame( 2, gw.getType(), AppUtils.getMacAddress(), gw.getMac(),
						null, n, BitUtil.shortToBytes( ( short)517), NetConfig.getConfig().encryptKey);
		outBuf.flip();

		byte[] data = new byte[outBuf.limit()];

		outBuf.get( data);

		outBuf.clear();

		return data;
	}

	public static byte[] searchGWUDP(short n, Gateway gw)
	{
		ByteBuffer outBuf = FrameCodec.buildFrame( 2, gw.getType(), AppUtils.getMacAddress(),
				gw.getMac(), null, n, BitUtil.shortToBytes( ( short)1035), NetConfig.getConfig().encryptKey);
		outBuf.flip();

		byte[] data = new byte[outBuf.limit()];

		outBuf.get( data);

		outBuf.clear();

		return data;
	}

	/**
	 * Builds the same frame as searchGWUDP(short, Gateway) for callers that hold only a type and a
	 * MAC.
	 */
	public static byte[] searchGWUDP(short n, int type, String mac)
	{
		ByteBuffer outBuf = FrameCodec.buildFrame( 2, type, AppUtils.getMacAddress(), mac,
				null, n, BitUtil.shortToBytes( ( short)1035), NetConfig.getConfig().encryptKey);
		outBuf.flip();

		byte[] data = new byte[outBuf.limit()];

		outBuf.get( data);

		outBuf.clear();

		return data;
	}

	public static byte[] setGWSetDef(short n, Gateway gw)
	{
		String encryptKey = NetUtils.getEncryptKey( gw);

		ByteBuffer outBuf =
				FrameCodec.buildFrame( 2, gw.getType(), AppUtils.getMacAddress(), gw.getMac(),
						null, n, BitUtil.shortToBytes( ( short)1047), encryptKey);
		outBuf.flip();

		byte[] data = new byte[outBuf.limit()];

		outBuf.get( data);

		outBuf.clear();

		return data;
	}

	/**
	 * The payload is four zero bytes and then the current time in whole seconds, in the byte order
	 * intToBytes returns; a clock of 12,345 ms gives 12. The key is gw.getEncryptKey() used
	 * directly, without NetUtils.
	 */
	public static byte[] updKeepLive(short n, Gateway gw)
	{
		byte[] payload = new byte[8];

		payload[0] = 0x00;
		payload[1] = 0x00;
		payload[2] = 0x00;
		payload[3] = 0x00;

		byte[] timeBytes = BitUtil.intToBytes( ( int)( System.currentTimeMillis() / 1000));

		payload[4] = timeBytes[0];
		payload[5] = timeBytes[1];
		payload[6] = timeBytes[2];
		payload[7] = timeBytes[3]; // 当前时间

		ByteBuffer outBuf =
				FrameCodec.buildFrame( 2, gw.getType(), AppUtils.getMacAddress(), gw.getMac(),
						payload, n, BitUtil.shortToBytes( ( short)1037), gw.getEncryptKey());
		outBuf.flip();

		byte[] data = new byte[outBuf.limit()];

		outBuf.get( data);

		outBuf.clear();

		return data;
	}

	public WiFiDev getDev()
	{
		return dev;
	}

	public String getEncryptKey()
	{
		return encryptKey;
	}

	public String getIp()
	{
		return ip;
	}

	public String getMac()
	{
		// An empty or null mac falls back to the WiFiDev's MAC, which is returned without
		// uppercasing; a stored mac is returned uppercased.
		if (mac == null || "".equals( mac))
		{
			if ( dev != null)
			{
				return dev.getMacAddress();
			}
		}
		return this.mac.toUpperCase();
	}

	public String getName()
	{
		// A WiFiDev's name takes priority over the name parsed by getGateway.
		if (dev != null)
		{
			return dev.getDeviceName();
		}

		return name;
	}

	public List<RFDev> getRfDevs()
	{
		return rfDevs;
	}

	public int getStatus()
	{
		return status;
	}

	/**
	 * 返回通用查询参数，为空时返回默认值。
	 * 
	 * @return
	 */
	public byte[] getStatusParam()
	{

		if ( statusParam == null )
		{
			statusParam = new byte[]{0x00,0x00};
		}

		return statusParam;

	}
	
	/**
	 * 自适应参数长度，返回去掉第一个字节后的数据
	 * 
	 * @param data
	 * @return
	 */
	public byte[] getStatusParamByData(byte[] data)
	{
		// Copies data[1..] into a new array, so {5, 1, 2} gives {1, 2}. An empty array gives a
		// size of -1 and throws NegativeArraySizeException.
		byte[] temp = new byte[ data.length-1];
		for (int j = 1; j < data.length; j++) {
			temp[j-1]=data[j];
		}
		return temp;
	}


	public int getTcpOnline()
	{
		return tcpOnline;
	}

	public int getType()
	{
		// Zero means unset. In that case the type is parsed from the WiFiDev's device type string
		// and cached, so a non-numeric string throws NumberFormatException.
		if (type != 0)
			return type;

		if (dev != null)
			type = Integer.parseInt( dev.getDeviceType());

		return type;
	}

	public int getUdpOnline()
	{
		return udpOnline;
	}

	public boolean isCheckOnline()
	{
		// In local mode either channel counts as online; otherwise only TCP does. Online is the
		// value 1.
		if (MyApplication.instance.userInfo.isLearned())
		{
			return getUdpOnline() == 1||getTcpOnline() ==1;
		}
		else
		{
			return (getTcpOnline() == 1);
		}
	}

	public void setDev(WiFiDev dev)
	{
		this.dev = dev;
	}

	public void setEncryptKey(String encryptKey)
	{
		this.encryptKey = encryptKey;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public void setMac(String mac)
	{
		// Stored uppercased; a null mac throws NullPointerException.
		this.mac = mac.toUpperCase();
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setRfDevs(List<RFDev> rfDevs)
	{
		this.rfDevs = rfDevs;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public void setStatusParam(byte[] statusParam)
	{
		this.statusParam = statusParam;
	}

	public void setTcpOnline(int tcpOnline)
	{
		this.tcpOnline = tcpOnline;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setUdpOnline(int udpOnline)
	{
		this.udpOnline = udpOnline;
	}
}
