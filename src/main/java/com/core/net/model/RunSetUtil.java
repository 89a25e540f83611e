/*
 * Two named type codes, 1 and 2, for run settings.
 */
package com.core.net.model;

/** 运转设置工具 */
public class RunSetUtil {
	public static final int TYPE_GARAGE = 2;
	public static final int TYPE_UP_ADN_DOWN = 1;
}
