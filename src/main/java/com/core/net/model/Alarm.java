/*
 * Builds encrypted request frames that read or change a gateway's alarm settings, and parses the
 * two-byte reply into an Alarm holding alarmType and alarm. Each static builder gets the gateway's
 * key from NetUtils. It hands FrameCodec.buildFrame the local MAC, the gateway MAC, a payload, the
 * sequence number sq and a two-byte command code. It then copies the finished buffer into a plain
 * array. edit and getAlarm(Packet) share one layout: alarmType first, alarm second.
 */
package com.core.net.model;

import com.core.net.NetUtils;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;

import java.nio.ByteBuffer;

/**
 * 报警器信息
 *
 */
public class Alarm {
	private byte alarmType;
	private byte alarm;
	/**
	 * Sends the single byte index as the whole payload, with command code 2561.
	 */
	public static byte[] alarm(short sq, Gateway gw, byte index) {
        String key = NetUtils.getEncryptKey(gw);
        ByteBuffer req = FrameCodec.buildFrame(
                2, gw.getType(),
                AppUtils.getMacAddress(), gw.getMac(),
                new byte[]{index},
                sq, BitUtil.shortToBytes((short) 2561),
                key);
        // flip sets the limit to the bytes buildFrame wrote, so the copied array is exactly the
        // frame and nothing more.
        req.flip();
        byte[] data = new byte[req.limit()];
        req.get(data);
        req.clear();
        return data;
    }
	
	public static byte[] edit(short sq, Gateway gw, Alarm alarm) {
	        String key = NetUtils.getEncryptKey(gw);
	        // The two fields go out in the same order that getAlarm(Packet) reads them back.
	        byte[] data = new byte[2];
	        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
	        byteBuffer.put(alarm.getAlarmType());
	        byteBuffer.put(alarm.getAlarm());
	        byteBuffer.flip();
	        byteBuffer.get(data);
	        byteBuffer.clear();
	        ByteBuffer req = FrameCodec.buildFrame(2, gw.getType(),
	                AppUtils.getMacAddress(),gw.getMac(),data,
	                sq,BitUtil.shortToBytes((short) 2571), key);
	        req.flip();
	        byte[] array = new byte[req.limit()];
	        req.get(array);
	        req.clear();
	        return array;
	}
	
	/**
	 * Builds a query frame that carries no payload, under command code 2563.
	 */
	public static byte[] getInfoData(short sq, Gateway gw) {
        String key = NetUtils.getEncryptKey(gw);
        ByteBuffer req = FrameCodec.buildFrame(2, gw.getType(),
                AppUtils.getMacAddress(), gw.getMac(),null,
                sq,BitUtil.shortToBytes((short) 2563), key);
        req.flip();
        byte[] data = new byte[req.limit()];
        req.get(data);
        req.clear();
        return data;
    }
	
	
	public byte getAlarm() {
		return alarm;
	}
	public byte getAlarmType() {
		return alarmType;
	}
	public void setAlarm(byte alarm) {
		this.alarm = alarm;
	}
	public void setAlarmType(byte alarmType) {
		this.alarmType = alarmType;
	}
	
	
	  public static Alarm getAlarm(MessageParser.Packet packet) {
	        // Payloads under two bytes give null. Bytes past the second are ignored, so a 5-byte
	        // payload still yields one Alarm built from bytes 0 and 1.
	        if (packet.payload.length < 2) {
	            return null;
	        }
	        ByteBuffer resp = ByteBuffer.allocate(packet.payload.length);
	        resp.put(packet.payload);
	        
	        byte[] alarmType = new byte[1];
	        byte[] alarm = new byte[1];
	        resp.flip();
	        resp.get(alarmType);
	        resp.get(alarm);
	        Alarm result = new Alarm();
	        result.setAlarmType(alarmType[0]);
	        result.setAlarm(alarm[0]);
	        resp.clear();
	        return result;
	    }
}
