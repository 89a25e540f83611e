/*
 * Holds one scheduled alarm command and builds the frames that add, update, delete and list
 * schedules on a gateway. Every schedule travels as the same 8-byte record: id, flg, hours,
 * minutes, cmd, then three raw bytes. addTimer and updateTimer write this record and getTimerTask
 * reads it back. The getTimerTaskList overload that takes a Packet walks a reply in 8-byte steps
 * and keeps only records whose id is not zero. The overload that takes a Gateway only sends the
 * query.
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

public class AlarmTimerTask implements Cloneable {
	private byte id;
	private byte flg;
	private int hours;
	private int minutes;
	private int cmd;
	/**
	 * Starts as three zero bytes, so a new task can be sent without setting it. addTimer and
	 * updateTimer read elements 0 to 2, so an array shorter than three throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private byte[] bytes = {0x00,0x00,0x00};
	
	/**
	 * Object.clone copies fields shallowly, so a clone shares the bytes array with its source.
	 * Writing into that array's elements changes both tasks, but calling setBytes on one of them
	 * does not affect the other.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * 增加时间计划
	 * */
	public static byte[] addTimer(short sq, Gateway gw, AlarmTimerTask timerTask) {
		String key = NetUtils.getEncryptKey(gw);
		byte[] data = new byte[8];
		// Adding a task always sends id 0, the value the list parser treats as an empty slot.
		// updateTimer puts the task's own id in this byte instead.
		data[0] = 0x00;
		data[1] = timerTask.getFlg();
		// Hours, minutes and cmd are each narrowed to one byte here. getTimerTask reads them back
		// through unsignedByteToInt rather than as signed bytes.
		data[2] = BitUtil.shortToByte((short) timerTask.getHours());
		data[3] = BitUtil.shortToByte((short) timerTask.getMinutes());
		data[4] = BitUtil.shortToByte((short) timerTask.getCmd());
		data[5] = timerTask.getBytes()[0];
		data[6] = timerTask.getBytes()[1];
		data[7] = timerTask.getBytes()[2];
		ByteBuffer req = FrameCodec.buildFrame(
				2, 
				gw.getType(),
				AppUtils.getMacAddress(),
				gw.getMac(),
				data, 
				sq, 
				BitUtil.shortToBytes((short) 2575), key);
		req.flip();
		byte[] result = new byte[req.limit()];
		req.get(result);
		req.clear();
		return result;
	}
	
	/**
	 * 删除时间计划
	 * */
	public static byte[] delTimer(short sq, Gateway gw, int id) {
		String key = NetUtils.getEncryptKey(gw);
		ByteBuffer req = FrameCodec.buildFrame(
				2,
				gw.getType(),
				AppUtils.getMacAddress(),
				gw.getMac(),
				new byte[] {BitUtil.shortToByte((short) id)}, 
				sq,
				BitUtil.shortToBytes((short) 2577), key);
		req.flip();
		byte[] data = new byte[req.limit()];
		req.get(data);
		req.clear();
		return data;
	}
	
	/**
	 * Expects at least 8 bytes, and fewer throw BufferUnderflowException. id and flg stay raw
	 * bytes, while hours, minutes and cmd become ints.
	 */
	public static AlarmTimerTask getTimerTask(byte[] data) {
		ByteBuffer resp = ByteBuffer.allocate(data.length);
		resp.put(data);
		byte[] id_byte = new byte[1];
		byte[] flg_byte = new byte[1];
		byte[] hours_byte = new byte[1];
		byte[] minutes_byte = new byte[1];
		byte[] cmd_byte = new byte[1];
		byte[] bytes = new byte[3];
		resp.flip();
		resp.get(id_byte);
		resp.get(flg_byte);
		resp.get(hours_byte);
		resp.get(minutes_byte);
		resp.get(cmd_byte);
		resp.get(bytes);
		
		AlarmTimerTask timerTask = new AlarmTimerTask();
		timerTask.setId(id_byte[0]);
		timerTask.setFlg(flg_byte[0]);
		timerTask.setHours(BitUtil.unsignedByteToInt(hours_byte[0]));
		timerTask.setMinutes(BitUtil.unsignedByteToInt(minutes_byte[0]));
		timerTask.setCmd(BitUtil.unsignedByteToInt(cmd_byte[0]));
		timerTask.setBytes(bytes);
		return timerTask;
	}
	
	/**
	 * 查询时间计划
	 * */
	public static byte[] getTimerTaskList(short sq, Gateway gw) {
		String key = NetUtils.getEncryptKey(gw);
		ByteBuffer req = FrameCodec.buildFrame(
				2,
				gw.getType(),
				AppUtils.getMacAddress(),
				gw.getMac(),
				null, 
				sq,
				BitUtil.shortToBytes((short) 2578), key);
		req.flip();
		byte[] data = new byte[req.limit()];
		req.get(data);
		req.clear();
		return data;
	}
	
	/**
	 * 更新时间计划
	 * */
	public static byte[] updateTimer(short sq, Gateway gw, AlarmTimerTask timerTask) {
		String key = NetUtils.getEncryptKey(gw);
		byte[] data = new byte[8];
		data[0] = BitUtil.shortToByte((short) timerTask.getId());
		data[1] = timerTask.getFlg();
		data[2] = BitUtil.shortToByte((short) timerTask.getHours());
		data[3] = BitUtil.shortToByte((short) timerTask.getMinutes());
		data[4] = BitUtil.shortToByte((short) timerTask.getCmd());
		data[5] = timerTask.getBytes()[0];
		data[6] = timerTask.getBytes()[1];
		data[7] = timerTask.getBytes()[2];
		ByteBuffer req = FrameCodec.buildFrame(
				2, 
				gw.getType(),
				AppUtils.getMacAddress(),
				gw.getMac(),
				data, 
				sq, 
				BitUtil.shortToBytes((short) 2576), key);
		req.flip();
		byte[] result = new byte[req.limit()];
		req.get(result);
		req.clear();
		return result;
	}
	
	public byte[] getBytes() {
		return bytes;
	}
	public int getCmd() {
		return cmd;
	}
	public byte getFlg() {
		return flg;
	}
	public int getHours() {
		return hours;
	}
	public byte getId() {
		return id;
	}
	public int getMinutes() {
		return minutes;
	}
	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}
	public void setCmd(int cmd) {
		this.cmd = cmd;
	}
	public void setFlg(byte flg) {
		this.flg = flg;
	}
	public void setHours(int hours) {
		this.hours = hours;
	}
	public void setId(byte id) {
		this.id = id;
	}
	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}
	
	public static List<AlarmTimerTask> getTimerTaskList(MessageParser.Packet packet) {
		// A payload shorter than one record gives an empty list, never null.
		if(packet.payload.length < 8) {
			return new ArrayList<>();
		}
		ByteBuffer resp = ByteBuffer.allocate(packet.payload.length);
		resp.put(packet.payload);
		List<AlarmTimerTask> taskList = new ArrayList<>();
		resp.flip();
		
		// For example, a 20-byte payload yields two records and leaves 4 bytes unread. If those
		// records have ids 3 and 0, the list holds one task.
		while(resp.remaining() >= 8) {
			byte[] data = new byte[8];
			resp.get(data);
			// an id of 0 marks an empty slot
			if(data[0] != 0x00) {
				AlarmTimerTask task = getTimerTask(data);
				taskList.add(task);
			}
			if(resp.position() == resp.limit()) {
				break;
			}
		}
		return taskList;	
	}
	

}
