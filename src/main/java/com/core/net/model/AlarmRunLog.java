/*
 * Requests and decodes the running log of the alarm device behind a gateway. getRunLogs and delAll
 * build encrypted frames with the gateway's key. A reply payload goes to getAlarmRunLogList, which
 * cuts it into 16-byte records. Each record is decoded by getAlarmRunLog into time, cmd and seven
 * raw bytes.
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

/**
 * 报警器运行日志
 *
 */
public class AlarmRunLog {
	private long time;
	private int cmd; 
	/**
	 * Holds the seven bytes that follow the command byte, kept exactly as read.
	 */
	private byte[] bytes;
	
	/**
	 * Clears the log with a frame that carries no payload, under command code 1313.
	 */
	public static byte[] delAll(short sq, Gateway gw) {
		String key = NetUtils.getEncryptKey(gw);
		ByteBuffer req = FrameCodec.buildFrame(
				2,
				gw.getType(),
				AppUtils.getMacAddress(),
				gw.getMac(),
				null,
				sq,
				BitUtil.shortToBytes((short) 1313), key);
		req.flip();
		byte[] data = new byte[req.limit()];
		req.get(data);
		req.clear();
		return data;
	}
	
	/**
	 * Expects a 16-byte record: an 8-byte time field, one command byte (read into cmd_byte) and 7
	 * raw bytes. Fewer bytes throw BufferUnderflowException.
	 */
	public static AlarmRunLog getAlarmRunLog(byte[] data) {
		ByteBuffer resp = ByteBuffer.allocate(data.length);
		resp.put(data);
		byte[] longData = new byte[8];
		byte[] cmd_byte = new byte[1];
		byte[] bytesData = new byte[7];
		resp.flip();
		resp.get(longData);
		resp.get(cmd_byte);
		resp.get(bytesData);
		
		// As in AlarmLog, time comes only from the last four bytes of the 8-byte field.
		byte[] data_4 = new byte[4];
		System.arraycopy(longData, 4, data_4, 0, 4);
		
		AlarmRunLog log = new AlarmRunLog();
		log.setTime(BitUtil.bytesToInt(data_4));
		// The command byte goes to cmd, not to time.
		log.setCmd(BitUtil.unsignedByteToInt(cmd_byte[0]));
		log.setBytes(bytesData);
		
		resp.clear();
		return log;
	}
	
	public static List<AlarmRunLog> getAlarmRunLogList(MessageParser.Packet packet) {
		ByteBuffer resp = ByteBuffer.allocate(packet.payload.length);
		resp.put(packet.payload);
		List<AlarmRunLog> alarmRunLogList = new ArrayList<>();
		resp.flip();
		// A trailing piece shorter than 16 bytes is skipped. A 35-byte payload yields two entries
		// and leaves 3 bytes unread.
		while(resp.limit() - resp.position() >= 16){
			byte[] data = new byte[16];
			resp.get(data);
			AlarmRunLog log = getAlarmRunLog(data);
			alarmRunLogList.add(log);
			if(resp.position() == resp.limit()){
				break;
			}
		}
		resp.clear();
		return alarmRunLogList;
	}
	
	/**
	 * index is sent as the 4-byte payload of BitUtil.intToBytes, with command code 1312.
	 */
	public static byte[] getRunLogs(short sq, Gateway gw, int index) {
		String key = NetUtils.getEncryptKey(gw);
		ByteBuffer req = FrameCodec.buildFrame(
				2,
				gw.getType(),
				AppUtils.getMacAddress(),
				gw.getMac(),
				BitUtil.intToBytes(index),
				sq,
				BitUtil.shortToBytes((short) 1312), key);
		req.flip();
		byte[] data = new byte[req.limit()];
		req.get(data);
		req.clear();
		return data;
	}
	public byte[] getBytes() {
		return bytes;
	}

	public int getCmd() {
		return cmd;
	}

	public long getTime() {
		return time;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public void setCmd(int cmd) {
		this.cmd = cmd;
	}

	public void setTime(long time) {
		this.time = time;
	}
	
	
}
