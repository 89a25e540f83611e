/*
 * An image view that draws its image, then a one-pixel stroke rectangle in a border color on top
 * of it. Only the two-argument constructor reads that color, from a "BorderColor" attribute in a
 * custom namespace. The other constructors leave the color at 0, which is fully transparent.
 */
package com.velvinix.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BorderColorImageView extends ImageView {
	
	private String xmlNamespace = "http://shadow.com";
	
	private int borderColor;
	
	public BorderColorImageView(Context context) {
		super(context);
	}

	public BorderColorImageView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public BorderColorImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The attribute value must be a format Color.parseColor accepts, such as "#FF0000". Any
		// other value makes it throw IllegalArgumentException.
		String color = attrs.getAttributeValue(xmlNamespace, "BorderColor");
		if (color != null)
			borderColor = Color.parseColor(color);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {   
        super.onDraw(canvas);
        Rect rect = canvas.getClipBounds();
        // The right and bottom clip edges are exclusive. Moving them in by one keeps those stroke
        // lines inside the drawable area.
        rect.bottom--;
        rect.right--;
        Paint paint = new Paint();
        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(rect, paint);
    }   

}
