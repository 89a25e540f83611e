/*
 * A LinearLayout subclass with only a Context constructor, so layout XML cannot inflate it.
 */
package com.velvinix.custom;

import android.content.Context;
import android.widget.LinearLayout;

public class NoTouckLinearLayout extends LinearLayout{

	public NoTouckLinearLayout(Context context) {
		super(context);
	}
}
