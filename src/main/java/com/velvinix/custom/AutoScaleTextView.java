/*
 * A text view that shrinks its font one pixel at a time until the text fits the width left after
 * horizontal padding. The starting size is captured once, at construction. The fit runs again
 * whenever the width changes or the text changes. Each fit restarts from the captured size, so the
 * text can grow back when it becomes shorter.
 */
package com.velvinix.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class AutoScaleTextView extends TextView {

	private Paint paint;
	/**
	 * With a floor of 0, only a non-positive starting size is replaced by 48. The shrink loop can
	 * go all the way down to a 0 px size.
	 */
	private static float minSize = 0;
	private static float defaultSize = 48;
	private float minTextSize;
	private float currentTextSize;

	/**
	 * All three constructors call initSize, so the starting size is captured whether the view
	 * comes from code or from XML.
	 */
	public AutoScaleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSize();
	}

	public AutoScaleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSize();
	}

	public AutoScaleTextView(Context context) {
		super(context);
		initSize();
	}
	private void initSize() {
		paint = new Paint();
		paint.set(getPaint());
		currentTextSize = getTextSize();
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
		// Example: a 200 px width with 10 px padding on each side leaves 180 px. If the text
		// measures more than 180 at the start size, each pass lowers the size by 1 and remeasures.
		// It stops once the text measures 180 or less.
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
		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Only a width change triggers a refit. A change in height alone leaves the size as it is.
		if (w != oldw) {
			String text = getText().toString();
			fitTextToWidth(text, w);
		}
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {
		super.onTextChanged(text, start, before, after);
		// getWidth() is 0 until layout. The early return in fitTextToWidth then defers the fit to
		// onSizeChanged.
		fitTextToWidth(text.toString(), getWidth());
	}
}
