/*
 * A swipe-menu list view subclass that only forwards the three standard view constructors to its
 * parent. It adds no behavior of its own.
 */
package com.velvinix.custom;

import android.content.Context;
import android.util.AttributeSet;

import com.velvinix.custom.swipemenulistview.SwipeMenuListView;

public class TestListView extends SwipeMenuListView {
	public TestListView(Context context) {
		super(context);
	}

	public TestListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TestListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
