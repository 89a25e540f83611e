// Stand-in for PictureSelector's long-image ImageSource (io.github.lucksiege:pictureselector; the real
// AAR drags in appcompat, camera alphas and an okio 3 that clashes with okhttp 3's okio 1).
package com.luck.picture.lib.widget.longimage;

import android.graphics.Bitmap;

public final class ImageSource {

    final Bitmap bitmap;

    private ImageSource(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static ImageSource cachedBitmap(Bitmap bitmap) {
        return new ImageSource(bitmap);
    }
}
