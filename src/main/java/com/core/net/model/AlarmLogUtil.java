/*
 * Maps an integer log type code to a localized description, looked up in the application's string
 * resources through MyApplication.appContext.
 */
package com.core.net.model;

import com.velvinix.MyApplication;
import com.velvinix.wifi.R;

public class AlarmLogUtil {
	/** 重启 */
	public static final int XTCQ = 2;
	/** 门磁ON */
	public static final int MCOPEN = 0x0100;
	/** 门磁OFF */
	public static final int MCCLOSE = 0x0101;
	/** 振动 */
	public static final int ZD = 0x0102;
	/** 破拆 */
	public static final int FC = 0x0103;
	/** PIRON */
	public static final int PIRYXH = 0x0104;
	/** PIROFF */
	public static final int PIRWXH = 0x0105;
	/** 报警事件 */
	public static final int BJ = 0x0107;
	/** 布防 */
	public static final int BF = 0x1000;
	/** 撤防 */
	public static final int CF = 0x1001;
	public static final int SOS = 0x0106;//SOS
	public static final int SJ = 0x0108;//WATER LEAK

	/**
	 * 得到对应的描述
	 * */
	public static String getLogtypeToSting(int logType) {
		// The RZ_报警 text is the starting value. Any code without a case returns that same string,
		// and so do BJ and SOS.
		String message = MyApplication.appContext.getString(
				R.string.RZ_报警);
		// Each case only replaces message and nothing is cached, so every call reads the resource
		// again.
		switch (logType) {
		case XTCQ:
			message = MyApplication.appContext.getString(
					R.string.RZ_系统重启);
			break;
		case MCOPEN:
			message = MyApplication.appContext.getString(
					R.string.RZ_门磁ON);
			break;
		case MCCLOSE:
			message = MyApplication.appContext.getString(
					R.string.RZ_门磁OFF);
			break;
		case ZD:
			message = MyApplication.appContext.getString(
					R.string.RZ_振动);
			break;
		case FC:
			message = MyApplication.appContext.getString(
					R.string.RZ_破拆);
			break;
		case PIRYXH:
			message = MyApplication.appContext.getString(
					R.string.RZ_PIROn);
			break;
		case PIRWXH:
			message = MyApplication.appContext.getString(
					R.string.RZ_PIROff);
			break;
		case BJ:
			message = MyApplication.appContext.getString(
					R.string.RZ_报警);
			break;
		case SOS:
			message = MyApplication.appContext.getString(
					R.string.RZ_报警);
			break;
		case BF:
			message = MyApplication.appContext.getString(
					R.string.RZ_布防);
			break;
		case CF:
			message = MyApplication.appContext.getString(
					R.string.RZ_撤防);
			break;
		case SJ:
			message = MyApplication.appContext.getString(
					R.string.RZ_水浸);
			break;
		default:
			break;
		}
		// The result is not null as long as the resource lookups succeed, because message is
		// assigned before the switch.
		return message;
	}
}
