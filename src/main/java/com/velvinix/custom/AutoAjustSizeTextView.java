/*
 * A text view that shrinks its font until the current text fits its width. The font drops one
 * pixel at a time, and it never goes below a floor of 10. The starting size is taken once, at
 * construction. A width change and a text change both rerun the fit. Each fit starts again from
 * that starting size, so shorter text can grow back.
 */
package com.velvinix.custom;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoAjustSizeTextView extends TextView {
	
	private Paint paint;
	private static float minSize = 10;
	private static float defaultSize=16;
	private float minTextSize;
	private float currentTextSize;
	
	public AutoAjustSizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSize();
	}
	
	private void initSize(){
		paint = new Paint();
		paint.set(getPaint());
		currentTextSize = getTextSize();
		// A starting size at or below the floor becomes 16. fitTextToWidth applies it as pixels,
		// so a 9 px start gives 16 px.
		if (currentTextSize <= minSize) {
			currentTextSize = defaultSize;
		}
		minTextSize = minSize;
	}

	// shrinks the text size step by step until the text fits the given width
	private void fitTextToWidth(String str, int width) {
		if (width <= 0)
			return;
		int givenWidth = width - getPaddingLeft() - getPaddingRight();
		// we are going to apply current text size
		float textSize = currentTextSize;
		paint.setTextSize(textSize);
		// Each pass measures the text and drops 1 px on a miss. For example, with a start of 20, a
		// floor of 10 and text that first fits at 17, it tries 20, 19, 18 and 17, then applies 17.
		while (textSize > minTextSize) {
			if (paint.measureText(str) <= givenWidth)
				break;
			textSize -= 1;
			if (textSize <= minTextSize) {
				textSize = minTextSize;
				break;
			}
			paint.setTextSize(textSize);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize); // apply text size
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw) {
			String text = getText().toString();
			fitTextToWidth(text, w);
		}
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {
		super.onTextChanged(text, start, before, after);
		// Before layout, getWidth() is 0. The early return then skips fitting until onSizeChanged
		// supplies a real width.
		fitTextToWidth(text.toString(), getWidth());
	}
}
