// Stand-in for PictureSelector's LocalMedia (io.github.lucksiege:pictureselector; the real AAR drags
// in appcompat, camera alphas and an okio 3 that clashes with okhttp 3's okio 1): one picked image.
package com.luck.picture.lib.entity;

/**
 * Its values are fixed at construction with no setters, unlike the library's LocalMedia, which is
 * Parcelable and has a setter for each field.
 */
public class LocalMedia {

    private final String path;
    private final String compressPath;

    /**
     * path is the picked image's uri, compressPath its compressed copy.
     */
    public LocalMedia(String path, String compressPath) {
        this.path = path;
        this.compressPath = compressPath;
    }

    public String getPath() {
        return path;
    }

    /**
     * The stand-in always compresses, so there is no uncompressed copy.
     */
    public String getAndroidQToPath() {
        return null;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public boolean isCompressed() {
        return true;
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
