// Stand-in for PictureSelector's PictureSelectionModel (io.github.lucksiege:pictureselector; the real
// AAR drags in appcompat, camera alphas and an okio 3 that clashes with okhttp 3's okio 1): collects
// the choices and opens the system's image picker in place of the library's own gallery.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;

import com.luck.picture.lib.engine.ImageEngine;

/**
 * Copies the application context, limit and quality into PictureSelector's static fields when
 * forResult runs, and obtainMultipleResult later reads them, so forResult must come first. The
 * limit only trims the result afterwards because the system picker is never told it, whereas the
 * library's own gallery stops the user at maxSelectNum while picking.
 */
public class PictureSelectionModel {

    private final Activity activity;
    private int maxSelectNum = Integer.MAX_VALUE;
    private int compressQuality = 80;

    PictureSelectionModel(Activity activity) {
        this.activity = activity;
    }

    /**
     * At most this many of the picked images are returned.
     */
    public PictureSelectionModel maxSelectNum(int maxSelectNum) {
        this.maxSelectNum = maxSelectNum;
        return this;
    }

    /**
     * The system picker returns at least one image or cancels, so this changes nothing.
     */
    public PictureSelectionModel minSelectNum(int minSelectNum) {
        return this;
    }

    /**
     * The system picker lays out its own grid, so this changes nothing.
     */
    public PictureSelectionModel imageSpanCount(int imageSpanCount) {
        return this;
    }

    /**
     * The app asks for several images (PictureConfig.MULTIPLE), which the system picker is always
     * asked to allow, so this changes nothing.
     */
    public PictureSelectionModel selectionMode(int selectionMode) {
        return this;
    }

    /**
     * The system picker offers its own camera entry where it has one, so this changes nothing.
     */
    public PictureSelectionModel isCamera(boolean isCamera) {
        return this;
    }

    /**
     * The app asks for compression, which is always done, so this changes nothing.
     */
    public PictureSelectionModel isCompress(boolean isCompress) {
        return this;
    }

    /**
     * The images are returned as JPEG copies at this quality.
     */
    public PictureSelectionModel compressQuality(int compressQuality) {
        this.compressQuality = compressQuality;
        return this;
    }

    /**
     * The engine draws the library's own gallery, which the system picker replaces, so it is not
     * used.
     */
    public PictureSelectionModel imageEngine(ImageEngine engine) {
        return this;
    }

    public void forResult(int requestCode) {
        PictureSelector.context = activity.getApplicationContext();
        PictureSelector.maxSelectNum = maxSelectNum;
        PictureSelector.compressQuality = compressQuality;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(intent, requestCode);
    }
}
