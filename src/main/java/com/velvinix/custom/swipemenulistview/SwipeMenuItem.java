/*
 * Holds the look of one swipe-menu button, set through the setters, and turns it into a centred
 * TextView when SwipeMenuListView builds a row's menu. getWidth gives the pixel width the row
 * reserves for the button.
 */
package com.velvinix.custom.swipemenulistview;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One button of a swipe menu: a title on a background, width in pixels, title size in sp.
 */
public class SwipeMenuItem {
    /**
     * Used only to open the font asset in setTitleFont; createView takes its own context.
     */
    private Context context;
    private Drawable background;
    private int width;
    private String title;
    /**
     * Left at 0, the title is fully transparent, since 0 is an ARGB colour with zero alpha.
     */
    private int titleColor;
    private int titleSize;
    private Typeface titleFont;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    /**
     * Sets the title's typeface from a font file in the app's assets, such as the icon font
     * "iconfont.ttf".
     */
    public void setTitleFont(String fontAsset) {
        this.titleFont = Typeface.createFromAsset(context.getAssets(), fontAsset);
    }

    int getWidth() {
        return width;
    }

    /**
     * Each call makes a fresh view from the current settings, so later setter calls change only
     * views made afterwards.
     */
    TextView createView(Context context) {
        TextView view = new TextView(context);
        view.setBackground(background);
        view.setGravity(Gravity.CENTER);
        view.setText(title);
        view.setTextColor(titleColor);
        view.setTextSize(titleSize);
        view.setTypeface(titleFont);
        return view;
    }
}
