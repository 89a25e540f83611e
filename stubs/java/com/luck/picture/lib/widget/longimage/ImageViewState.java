// Stand-in for PictureSelector's long-image ImageViewState (io.github.lucksiege:pictureselector; the
// real AAR drags in appcompat, camera alphas and an okio 3 that clashes with okhttp 3's okio 1).
// SubsamplingScaleImageView here has no zoom, so a state of scale, centre and orientation keeps
// nothing it would use.
package com.luck.picture.lib.widget.longimage;

import android.graphics.PointF;

public class ImageViewState {

    public ImageViewState(float scale, PointF center, int orientation) {
    }
}
