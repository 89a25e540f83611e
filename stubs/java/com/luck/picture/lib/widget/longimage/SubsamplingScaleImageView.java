// Stand-in for PictureSelector's SubsamplingScaleImageView (io.github.lucksiege:pictureselector; the
// real AAR drags in appcompat, camera alphas and an okio 3 that clashes with okhttp 3's okio 1): an
// ImageView that shows the whole bitmap. It has no zoom or pan gestures, so the zoom settings are
// accepted and change nothing.
package com.luck.picture.lib.widget.longimage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * setImage ignores the state, which the library uses to restore scale and centre. Every minimum
 * scale type except SCALE_TYPE_CENTER_CROP becomes FIT_CENTER.
 */
public class SubsamplingScaleImageView extends ImageView {

    public static final int SCALE_TYPE_CENTER_CROP = 2;
    public static final int ZOOM_FOCUS_CENTER = 2;

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setQuickScaleEnabled(boolean quickScaleEnabled) {
    }

    public void setZoomEnabled(boolean zoomEnabled) {
    }

    public void setDoubleTapZoomDuration(int durationMs) {
    }

    public void setDoubleTapZoomStyle(int zoomStyle) {
    }

    public void setMinimumScaleType(int scaleType) {
        setScaleType(scaleType == SCALE_TYPE_CENTER_CROP ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
    }

    public void setImage(ImageSource imageSource, ImageViewState state) {
        setImageBitmap(imageSource.bitmap);
    }
}
