// Stand-in for PictureSelector's LocalMedia (io.github.lucksiege:pictureselector; the real AAR drags
// in appcompat, camera alphas and an okio 3 that clashes with okhttp 3's okio 1): one picked image.
package com.luck.picture.lib.entity;

public class LocalMedia {

    private final String path;
    private final String androidQToPath;
    private final String compressPath;

    /**
     * path is the picked image's uri; the file copy is either androidQToPath (as picked) or
     * compressPath (compressed), the other one is null.
     */
    public LocalMedia(String path, String androidQToPath, String compressPath) {
        this.path = path;
        this.androidQToPath = androidQToPath;
        this.compressPath = compressPath;
    }

    public String getPath() {
        return path;
    }

    public String getAndroidQToPath() {
        return androidQToPath;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public boolean isCompressed() {
        return compressPath != null;
    }

    /**
     * The stand-in offers no cropping, so no image is cut and there is no crop path.
     */
    public boolean isCut() {
        return false;
    }

    public String getCutPath() {
        return null;
    }
}
