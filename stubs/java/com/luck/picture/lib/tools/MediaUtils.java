// Stand-in for PictureSelector's MediaUtils (io.github.lucksiege:pictureselector; the real AAR drags
// in appcompat, camera alphas and an okio 3 that clashes with okhttp 3's okio 1).
package com.luck.picture.lib.tools;

public final class MediaUtils {

    /**
     * A long image is more than three times as high as it is wide.
     */
    public static boolean isLongImg(int width, int height) {
        return width > 0 && height > width * 3;
    }
}
