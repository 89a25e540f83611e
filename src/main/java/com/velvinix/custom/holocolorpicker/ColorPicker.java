/*
 * A custom View for picking a hue. onSizeChanged sizes the ring and the centre disc and installs
 * the sweep shader. onDraw paints the ring, the centre and the pointer from the stored angle and
 * colours. onTouchEvent turns a drag on the ring into a new angle and colour and calls the
 * listener once, on release. The wheel only encodes hue, so the pointer shows a full-saturation
 * colour, while the centre shows whatever colour was set or picked. onSizeChanged must run before
 * the ring can be touched, because until then wheelRadius is 0.
 */
package com.velvinix.custom.holocolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velvinix.util.BitUtil;

/**
 * A hue wheel: a ring of the fully saturated colours, a pointer that is dragged round the ring,
 * and a centre disc that shows the picked colour. Angles are in radians, counter-clockwise from
 * the wheel's right-hand side (3 o'clock), as Math.atan2 gives them for a point on the ring.
 */
public class ColorPicker extends View {

    /**
     * The ring's colours clockwise on screen from 3 o'clock, so that hue grows counter-clockwise.
     */
    private static final int[] WHEEL_COLORS = {Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN,
            Color.GREEN, Color.YELLOW, Color.RED};

    private Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float ringWidth;
    private float pointerRadius;
    private float wheelRadius;
    private RectF centerBounds = new RectF();
    private float angle;
    private int color;
    /**
     * The colour last given to setColor. With showOldCenterColor it fills the centre's left half
     * and the picked colour the right half.
     */
    private int oldCenterColor;
    private boolean showOldCenterColor = true;
    private boolean dragging;
    private OnColorSelectedListener onColorSelectedListener;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // The stroke is centred on wheelRadius, so the ring extends half of ringWidth to each side
        // of that radius.
        ringWidth = 8 * density;
        pointerRadius = 14 * density;
        wheelPaint.setStyle(Paint.Style.STROKE);
        wheelPaint.setStrokeWidth(ringWidth);
    }

    /**
     * The colour of the wheel at the given angle.
     */
    public int calculateColor(float angle) {
        // Example: an angle of π/2 gives hue 90, and -π/2 gives -90, which is shifted to 270.
        // Saturation and value are always 1.
        float hue = (float) Math.toDegrees(angle);
        if (hue < 0) {
            hue += 360;
        }
        return Color.HSVToColor(new float[]{hue, 1f, 1f});
    }

    /**
     * Shows the colour in the centre, as the old colour too, and moves the pointer to its hue.
     */
    public void setColor(int color) {
        this.angle = BitUtil.colorToPosition(color);
        this.color = color;
        this.oldCenterColor = color;
        invalidate();
    }

    public void setShowOldCenterColor(boolean showOldCenterColor) {
        this.showOldCenterColor = showOldCenterColor;
        invalidate();
    }

    public void setOnColorSelectedListener(OnColorSelectedListener onColorSelectedListener) {
        this.onColorSelectedListener = onColorSelectedListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view prefers a 300 dp square. The smaller resolved side is used for both width and
        // height so the wheel stays round.
        int preferred = (int) (300 * getResources().getDisplayMetrics().density);
        int size = Math.min(resolveSize(preferred, widthMeasureSpec), resolveSize(preferred, heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float cx = w / 2f;
        float cy = h / 2f;
        // A margin of pointerRadius keeps the pointer disc inside the view. Example: a 300 px view
        // with pointerRadius 42 gives wheelRadius 108 and a centre disc of radius 54.
        wheelRadius = Math.min(cx, cy) - pointerRadius;
        float centerRadius = wheelRadius / 2;
        centerBounds.set(cx - centerRadius, cy - centerRadius, cx + centerRadius, cy + centerRadius);
        // SweepGradient spreads the colours evenly, clockwise from 3 o'clock, around the centre
        // passed in, so the shader has to be rebuilt whenever the centre moves.
        wheelPaint.setShader(new SweepGradient(cx, cy, WHEEL_COLORS, null));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, wheelRadius, wheelPaint);

        if (showOldCenterColor) {
            fillPaint.setColor(oldCenterColor);
            // drawArc measures angles clockwise from 3 o'clock, so 90 to 270 fills the left half
            // and 270 to 90 the right half.
            canvas.drawArc(centerBounds, 90, 180, true, fillPaint);
            fillPaint.setColor(color);
            canvas.drawArc(centerBounds, 270, 180, true, fillPaint);
        } else {
            fillPaint.setColor(color);
            canvas.drawOval(centerBounds, fillPaint);
        }

        // The pointer: a white disc on the ring holding the colour under it.
        float px = cx + wheelRadius * (float) Math.cos(angle);
        // Screen y grows downward, so the sine is subtracted. This keeps angles counter-clockwise,
        // matching atan2(-dy, dx) in onTouchEvent.
        float py = cy - wheelRadius * (float) Math.sin(angle);
        fillPaint.setColor(Color.WHITE);
        canvas.drawCircle(px, py, pointerRadius, fillPaint);
        fillPaint.setColor(calculateColor(angle));
        canvas.drawCircle(px, py, pointerRadius * 0.7f, fillPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the ring, within the pointer's radius of it, picks a colour.
                dragging = Math.abs(Math.hypot(dx, dy) - wheelRadius) <= pointerRadius;
                if (!dragging) {
                    // Returning false on ACTION_DOWN lets a touch off the ring go to other views,
                    // and no later events of that gesture come back here.
                    return false;
                }
                // This stops a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The touched point is the first pick.
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Negating dy flips screen y to match onDraw. Example: a touch straight above
                    // the centre has dx 0 and negative dy, giving angle π/2 and hue 90.
                    angle = (float) Math.atan2(-dy, dx);
                    color = calculateColor(angle);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    if (onColorSelectedListener != null) {
                        // Only ACTION_UP after a drag that started on the ring calls the listener;
                        // moves and cancels never do.
                        onColorSelectedListener.onColorSelected(color);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag leaves the last colour shown but never reports it.
                dragging = false;
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view once the down event
        // landed on the ring.
        return true;
    }

    /**
     * Called with the picked colour when the finger leaves the wheel.
     */
    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
