// Stand-in for PictureSelector's PictureMimeType (io.github.lucksiege:pictureselector; the real AAR
// drags in appcompat, camera alphas and an okio 3 that clashes with okhttp 3's okio 1).
package com.luck.picture.lib.config;

public final class PictureMimeType {

    /**
     * The choose mode for images, the only one offered.
     */
    public static int ofImage() {
        return 1;
    }
}
