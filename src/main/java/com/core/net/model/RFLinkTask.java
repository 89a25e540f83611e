/*
 * Models a wireless linkage task, which pairs a trigger device and command with an execute device
 * and command, and converts it to and from gateway frames. The add, edit, delete and list methods
 * each pack a payload and pass it, with the gateway's key and a command code (0x905, 0x907, 0x906,
 * 0x904), to FrameCodec.buildFrame. They then copy the built frame out as a byte array. Replies
 * are decoded by getLinkTasks, which slices the payload into 20-byte records and hands each
 * non-empty one to getLinkTask, so the layout the builders write must match the one getLinkTask
 * reads.
 */
package com.core.net.model;

import com.core.net.codec.FrameCodec;
import com.core.net.NetUtils;
import com.core.net.codec.MessageParser;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** 软联动对象 */
public class RFLinkTask implements Cloneable {

	/**
	 * Slot number sent as byte 0 of a record; getLinkTasks drops records whose id is 0.
	 */
	private byte id;
	private byte flag;
	/**
	 * Has no default, so both device ids must be set before encoding, or ByteBuffer.put throws
	 * NullPointerException.
	 */
	private byte[] triggerDevId;
	private int triggerCmd;
	/**
	 * Four zero bytes by default, so an unset value still fills its 4-byte slot.
	 */
	private byte[] triggerOther = new byte[] { 0, 0, 0, 0 };
	private byte[] executeDevId;
	private int executeCmd;
	private byte[] executeOther = new byte[] { 0, 0, 0, 0 };

	/** 新增无线联动任务 */
	public static byte[] addRFTLink(short sequence, Gateway gateway, RFLinkTask task) {

		String key = NetUtils.getEncryptKey(gateway);
		byte[] bs = new byte[20];
		// The record must come to exactly 20 bytes: more makes put throw BufferOverflowException,
		// and fewer makes the get into bs throw BufferUnderflowException.
		ByteBuffer b = ByteBuffer.allocate(20);
		// A new task has no slot yet, so byte 0 is 0; eidtRFTimer sends the task's own id here
		// instead.
		b.put((byte) 0);
		b.put(task.getFlag());
		b.put(task.getTriggerDevId());
		b.put(BitUtil.shortToByte((short) task.getTriggerCmd()));
		b.put(task.getTriggerOther());
		b.put(task.getExecuteDevId());
		b.put(BitUtil.shortToByte((short) task.getExecuteCmd()));
		b.put(task.getExecuteOther());
		b.flip();
		b.get(bs);
		b.clear();

		ByteBuffer bb = FrameCodec.buildFrame(2, gateway.getType(), AppUtils.getMacAddress(),
				gateway.getMac(), bs, sequence, BitUtil.shortToBytes((short) 0x905), key);
		// flip sets the limit to the bytes written, so the copy holds the frame and none of the
		// unused capacity.
		bb.flip();
		byte[] frame = new byte[bb.limit()];
		bb.get(frame);
		bb.clear();
		return frame;
	}

	/** 删除无线联动任务 */
	public static byte[] delRFTimer(short sequence, Gateway gateway, byte index) {

		String key = NetUtils.getEncryptKey(gateway);
		ByteBuffer bb = FrameCodec.buildFrame(2, gateway.getType(), AppUtils.getMacAddress(),
				gateway.getMac(), new byte[] { index }, sequence, BitUtil.shortToBytes((short) 0x906),
				key);
		bb.flip();
		byte[] frame = new byte[bb.limit()];
		bb.get(frame);
		bb.clear();
		return frame;
	}

	/** 编辑无线联动任务 */
	public static byte[] eidtRFTimer(short sequence, Gateway gateway, RFLinkTask task) {

		String key = NetUtils.getEncryptKey(gateway);
		byte[] bs = new byte[20];
		ByteBuffer b = ByteBuffer.allocate(20);
		b.put(task.getId());
		b.put(task.getFlag());
		b.put(task.getTriggerDevId());
		b.put(BitUtil.shortToByte((short) task.getTriggerCmd()));
		b.put(task.getTriggerOther());
		b.put(task.getExecuteDevId());
		b.put(BitUtil.shortToByte((short) task.getExecuteCmd()));
		b.put(task.getExecuteOther());
		b.flip();
		b.get(bs);
		b.clear();

		ByteBuffer bb = FrameCodec.buildFrame(2, gateway.getType(), AppUtils.getMacAddress(),
				gateway.getMac(), bs, sequence, BitUtil.shortToBytes((short) 0x907), key);
		bb.flip();
		byte[] frame = new byte[bb.limit()];
		bb.get(frame);
		bb.clear();
		return frame;
	}

	/** 获取无线联动任务 */
	public static RFLinkTask getLinkTask(byte[] payload) {

		// Fixed 20-byte layout: 1 id, 1 flag, 4 trigger device, 1 trigger cmd, 4 trigger other, 4
		// execute device, 1 execute cmd, 4 execute other. A shorter payload throws
		// BufferUnderflowException, and extra bytes are ignored.
		ByteBuffer b = ByteBuffer.allocate(payload.length);
		b.put(payload);
		byte[] id = new byte[1];
		byte[] flag = new byte[1];
		byte[] triggerdevid = new byte[4];
		byte[] triggercmd = new byte[1];
		byte[] triggerother = new byte[4];
		byte[] executedevid = new byte[4];
		byte[] executecmd = new byte[1];
		byte[] executeother = new byte[4];

		b.flip();
		b.get(id);
		b.get(flag);
		b.get(triggerdevid);
		b.get(triggercmd);
		b.get(triggerother);
		b.get(executedevid);
		b.get(executecmd);
		b.get(executeother);

		RFLinkTask task = new RFLinkTask();

		task.setId(id[0]);
		task.setFlag(flag[0]);
		task.setTriggerDevId(triggerdevid);
		// Read unsigned, so a command byte of 0xFF becomes 255, not -1.
		task.setTriggerCmd(BitUtil.unsignedByteToInt(triggercmd[0]));
		task.setTriggerOther(triggerother);
		task.setExecuteDevId(executedevid);
		task.setExecuteCmd(BitUtil.unsignedByteToInt(executecmd[0]));
		task.setExecuteOther(executeother);
		b.clear();
		return task;
	}

	/** 获取所有无线联动 */
	public static byte[] getLinkTaskList(short sequence, Gateway gateway) {

		String key = NetUtils.getEncryptKey(gateway);
		ByteBuffer bb = FrameCodec.buildFrame(2, gateway.getType(), AppUtils.getMacAddress(),
				gateway.getMac(), null, sequence, BitUtil.shortToBytes((short) 0x904), key);
		bb.flip();
		byte[] frame = new byte[bb.limit()];
		bb.get(frame);
		bb.clear();
		return frame;
	}

	/** 转化无线LINK对象 */
	public static List<RFLinkTask> getLinkTasks(MessageParser.Packet pac) {
		byte[] payload = pac.payload;
		// An empty reply means no tasks, so an empty list is returned before any read.
		if (payload.length == 0) {
			return new ArrayList<RFLinkTask>();
		}
		ByteBuffer b = ByteBuffer.allocate(payload.length);
		b.put(pac.payload);
		List<RFLinkTask> list = new ArrayList<RFLinkTask>();
		b.flip();
		// Each pass takes one 20-byte record and stops once position reaches the limit, so a
		// 40-byte payload gives two passes. A length that is not a multiple of 20 ends in
		// BufferUnderflowException.
		while (true) {
			byte[] task = new byte[20];
			b.get(task);
			if (task[0] != 0) {
				list.add(getLinkTask(task));
			}
			if (b.position() == b.limit()) {
				break;
			}
		}
		b.clear();
		return list;
	}

	/**
	 * Object.clone is shallow, so a clone shares the device id and other arrays with the original.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public int getExecuteCmd() {
		return executeCmd;
	}

	public byte[] getExecuteDevId() {
		return executeDevId;
	}

	public byte[] getExecuteOther() {
		return executeOther;
	}

	public byte getFlag() {
		return flag;
	}

	public byte getId() {
		return id;
	}

	public int getTriggerCmd() {
		return triggerCmd;
	}

	public byte[] getTriggerDevId() {
		return triggerDevId;
	}

	public byte[] getTriggerOther() {
		return triggerOther;
	}

	public void setExecuteCmd(int executeCmd) {
		this.executeCmd = executeCmd;
	}

	public void setExecuteDevId(byte[] executeDevId) {
		this.executeDevId = executeDevId;
	}

	public void setExecuteOther(byte[] executeOther) {
		this.executeOther = executeOther;
	}

	public void setFlag(byte flag) {
		this.flag = flag;
	}

	public void setId(byte id) {
		this.id = id;
	}

	public void setTriggerCmd(int triggerCmd) {
		this.triggerCmd = triggerCmd;
	}

	public void setTriggerDevId(byte[] triggerDevId) {
		this.triggerDevId = triggerDevId;
	}

	public void setTriggerOther(byte[] triggerOther) {
		this.triggerOther = triggerOther;
	}

}
