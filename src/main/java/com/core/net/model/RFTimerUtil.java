/*
 * Turns the 8-byte timer time field and the timer mode codes (EVERYDAY 1, EVERY_WEEK 2, ONCE 3)
 * into display strings, and checks that a chosen time suits its mode.
 */
package com.core.net.model;

import com.velvinix.MyApplication;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;

import java.util.Map;

public class RFTimerUtil {

	public static final int EVERYDAY = 1;
	public static final int EVERY_WEEK = 2;
	public static final int ONCE = 3;

	/**
	 * Uses the same order as getTimetypes1, so label i names mode i of that array.
	 */
	public static String[] getTimetypeStrings1() {
		return new String[] { MyApplication.appContext.getString(R.string.RFDSRW_每天),
				MyApplication.appContext.getString(R.string.RFDSRW_一次) };
	}

	public static int[] getTimetypes() {
		return new int[] { EVERYDAY, EVERY_WEEK, ONCE };
	}

	public static int[] getTimetypes1() {
		return new int[] { EVERYDAY, ONCE };
	}

	/** time.length=8 从第五位开始是时间戳 */
	public static String getTimer(byte[] timer) {
		if (timer.length != 8) {
			return "";
		}
		// Bytes 4 to 7 are joined into a number and formatted as a timestamp; any length other
		// than 8 returns an empty string.
		byte[] time = new byte[] { timer[4], timer[5], timer[6], timer[7] };
		return com.velvinix.util.TimeUtils.formatShortTimestamp(BitUtil.bytesToLong(time));
	}

	
	/**将时间戳改为通信专用格式
	 * @param timer
	 * @return
	 */
	public static String getTimerHM(byte[] timer) {
		if (timer == null || timer.length != 8) {
			return "";
		}
		// Byte 6 is the hour and byte 7 the minute, each read unsigned and zero-padded to two
		// digits: 9 and 5 give "09:05".
		byte[] timer1 = new byte[] { timer[6], timer[7] };
		int hour = BitUtil.unsignedByteToInt(timer1[0]);
		int minute = BitUtil.unsignedByteToInt(timer1[1]);
		return (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute);
	}

	
	/**将时间戳改为本地时间
	 * @param timer
	 * @return
	 */
	public static String getTimerHMLocal(byte[] timer) {
		if (timer == null || timer.length != 8) {
			return "";
		}
		byte[] timer1 = new byte[] { timer[6], timer[7] };
		// Passes the raw hour and minute to TimeUtils.getTargetTimeInfo and prints the converted
		// hour and minute read from its map.
		Map<String, Integer> map = com.velvinix.util.TimeUtils.getTargetTimeInfo(BitUtil.unsignedByteToInt(timer1[0]),
				BitUtil.unsignedByteToInt(timer1[1]));
		int h = map.get("targetHour");
		int m = map.get("targetMinute");
		int d = map.get("distance");
		return (h < 10 ? "0" + h : h) + ":" + (m < 10 ? "0" + m : m);
	}

	
	/**获取定时模式
	 * @param type
	 * @return
	 */
	public static String getTimeType(int type) {
		String string = "";
		switch (type) {
		case EVERYDAY:
			string = MyApplication.appContext.getString(R.string.RFDSRW_每天);
			break;
		case ONCE:
			string = MyApplication.appContext.getString(R.string.RFDSRW_一次);
			break;
		case EVERY_WEEK:
			string = MyApplication.appContext.getString(R.string.RFDSRW_每周);
			break;

		default:
			break;
		}
		return string;
	}

	
	/**判断定时时间是合法的
	 * @param timer
	 * @param type
	 * @return
	 */
	public static boolean checkTimeSelected(byte[] timer, int type) {
		if (timer == null || timer.length != 8) {
			return false;
		}
		// The repeating modes accept any 8-byte field. A one-time timer needs at least one nonzero
		// byte among bytes 4 to 7, and an unknown mode is rejected.
		if (type == EVERYDAY || type == EVERY_WEEK) {
			return timer != null;
		} else if (type == ONCE) {
			return timer[4] != 0 || timer[5] != 0 || timer[6] != 0 || timer[7] != 0;
		}
		return false;
	}
}
