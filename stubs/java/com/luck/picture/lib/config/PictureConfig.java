// Stand-in for PictureSelector's PictureConfig (io.github.lucksiege:pictureselector; the real AAR
// drags in appcompat, camera alphas and an okio 3 that clashes with okhttp 3's okio 1).
package com.luck.picture.lib.config;

public final class PictureConfig {
    public static final int MULTIPLE = 2;
    public static final int CHOOSE_REQUEST = 188;
}
