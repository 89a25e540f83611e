// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu, not served): a FrameLayout that takes
// the activity's content view and puts a menu beside it; toggle() slides the content aside to show
// the menu and back. The menu is inflated into the activity's window, so activity.findViewById finds
// its views. Only the members this app calls.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int SLIDING_CONTENT = 1;

    private final FrameLayout menuFrame;
    private final FrameLayout contentFrame;
    private int behindOffset;
    private boolean menuShowing;

    public SlidingMenu(Activity activity) {
        super(activity);
        menuFrame = new FrameLayout(activity);
        menuFrame.setVisibility(View.INVISIBLE);
        addView(menuFrame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentFrame = new FrameLayout(activity);
        addView(contentFrame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The menu is at the left edge (LEFT, the one mode offered).
     */
    public void setMode(int mode) {
    }

    /**
     * The stand-in opens the menu only through toggle(), never by swiping, which is what the app's
     * mode (2, TOUCHMODE_NONE) asks for.
     */
    public void setTouchModeAbove(int touchMode) {
    }

    /**
     * The content stays visible by this many pixels beside the open menu.
     */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    public void setMenu(int layoutResId) {
        LayoutInflater.from(getContext()).inflate(layoutResId, menuFrame, true);
    }

    /**
     * Moves the activity's content view into this layout and puts this layout in its place
     * (SLIDING_CONTENT, the one style offered).
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View contentView = content.getChildAt(0);
        content.removeView(contentView);
        contentFrame.addView(contentView);
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void toggle() {
        menuShowing = !menuShowing;
        menuFrame.setVisibility(menuShowing ? View.VISIBLE : View.INVISIBLE);
        // The content jumps at once, without the slide animation that SlidingMenu's toggle()
        // plays.
        contentFrame.setTranslationX(menuShowing ? getWidth() - behindOffset : 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        menuFrame.getLayoutParams().width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - behindOffset);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * While the menu is open, a touch on the content beside it closes the menu.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return menuShowing && isOnContent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (menuShowing && isOnContent(event)) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                toggle();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean isOnContent(MotionEvent event) {
        return event.getX() >= getWidth() - behindOffset;
    }
}
