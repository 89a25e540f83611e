/*
 * Requests and decodes the alarm event log kept by a gateway. del and getAll build encrypted
 * frames for FrameCodec with the gateway's key. getAlarmLogList splits a reply payload into
 * 16-byte records and hands each one to getAlarmLog. devName and devType are not filled by any
 * parsing here, so they stay null and 0 until a caller sets them.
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

public class AlarmLog {
	private int event;
	private long time;
	private byte[] rfId;
	private String devName;
	private int devType;

	/**
	 * Sends a frame with no payload under command code 2829.
	 */
	public static byte[] del(short sq, Gateway gw) {
		String key = NetUtils.getEncryptKey(gw);
		ByteBuffer req = FrameCodec.buildFrame(
				2,
				gw.getType(),
				AppUtils.getMacAddress(),
				gw.getMac(),
				null,
				sq,
				BitUtil.shortToBytes((short) 2829), key);
		req.flip();
		byte[] data = new byte[req.limit()];
		req.get(data);
		req.clear();
		return data;
	}

	/**
	 * Reads 4 bytes of event, an 8-byte time field and 4 bytes of rfId, 16 bytes in all. An array
	 * shorter than that throws BufferUnderflowException.
	 */
	public static AlarmLog getAlarmLog(byte[] data) {
		ByteBuffer resp = ByteBuffer.allocate(data.length);
		resp.put(data);
		byte[] event_byte = new byte[4];
		byte[] time_byte = new byte[8];
		byte[] rfId_byte = new byte[4];
		resp.flip();
		resp.get(event_byte);
		resp.get(time_byte);
		resp.get(rfId_byte);
		
		// Only the last four bytes of the 8-byte time field become time: they are converted
		// through bytesToInt and then widened to long.
		byte[] data4 = new byte[4];
		System.arraycopy(time_byte, 4, data4, 0, 4);
		
		AlarmLog log = new AlarmLog();
		log.setEvent(BitUtil.bytesToInt(event_byte));
		log.setTime(BitUtil.bytesToInt(data4));
		log.setRfId(rfId_byte);
		
		resp.clear();
		return log;
	}

	public static List<AlarmLog> getAlarmLogList(MessageParser.Packet packet) {
		ByteBuffer resp = ByteBuffer.allocate(packet.payload.length);
		resp.put(packet.payload);
		List<AlarmLog> alarmLogList = new ArrayList<>();
		resp.flip();
		// Reads whole 16-byte records only. A 40-byte payload gives two logs and its last 8 bytes
		// are dropped, and an empty payload gives an empty list.
		while(resp.limit() - resp.position() >= 16) {
			byte[] data = new byte[16];
			resp.get(data);
			AlarmLog log = getAlarmLog(data);
			alarmLogList.add(log);
			if(resp.position() == resp.limit()) {
				break;
			}
		}
		resp.clear();
		return alarmLogList;
	}

	/**
	 * bai travels as the 4-byte payload from BitUtil.intToBytes, under command code 2830.
	 */
	public static byte[] getAll(short sq, Gateway gw, int bai) {
		String key = NetUtils.getEncryptKey(gw);
		ByteBuffer req = FrameCodec.buildFrame(
				2,
				gw.getType(),
				AppUtils.getMacAddress(),
				gw.getMac(),
				BitUtil.intToBytes(bai),
				sq,
				BitUtil.shortToBytes((short) 2830), key);
		req.flip();
		byte[] data = new byte[req.limit()];
		req.get(data);
		req.clear();
		return data;
	}

	public String getDevName() {
		return devName;
	}

	public int getDevType() {
		return devType;
	}

	public int getEvent() {
		return event;
	}

	public byte[] getRfId() {
		return rfId;
	}

	public long getTime() {
		return time;
	}

	public void setDevName(String devName) {
		this.devName = devName;
	}

	public void setDevType(int devType) {
		this.devType = devType;
	}

	public void setEvent(int event) {
		this.event = event;
	}

	public void setRfId(byte[] rfId) {
		this.rfId = rfId;
	}

	public void setTime(long time) {
		this.time = time;
	}

}
