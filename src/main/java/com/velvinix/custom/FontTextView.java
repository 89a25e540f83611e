/*
 * An auto-scaling text view whose every constructor sets its typeface from the iconfont.ttf asset.
 * The parent's width fitting still applies to the text.
 */
package com.velvinix.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class FontTextView extends AutoScaleTextView {

	public FontTextView(Context context) {
		super(context);
		setFace(context);
	}


	public FontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFace(context);
	}

	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFace(context);
	}

	private void setFace(Context context) {
		 // The font is loaded from assets on each construction. If the asset is missing,
		 // createFromAsset throws.
		 Typeface face = Typeface.createFromAsset(context.getAssets(), 
				 "iconfont.ttf");
		this.setTypeface(face);
	}
}
