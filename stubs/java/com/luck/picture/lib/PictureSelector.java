// Stand-in for PictureSelector (io.github.lucksiege:pictureselector; the real AAR drags in appcompat,
// camera alphas and an okio 3 that clashes with okhttp 3's okio 1): picks images through the system's
// ACTION_GET_CONTENT picker and returns them as LocalMedia with a compressed copy in the cache
// directory.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * openGallery ignores chooseMode. obtainMultipleResult decodes and re-encodes every picked image
 * on the calling thread, and it needs forResult to have set context first. The library's version
 * instead reads back the list its gallery placed in the result intent.
 */
public final class PictureSelector {

    // Like the library's selection config, the last request's choices are kept for its result.
    static Context context;
    static int maxSelectNum;
    static int compressQuality;

    private final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    /**
     * Only images are offered (PictureMimeType.ofImage()).
     */
    public PictureSelectionModel openGallery(int chooseMode) {
        return new PictureSelectionModel(activity);
    }

    /**
     * Compresses each picked image into the cache directory; an image that cannot be read is left
     * out.
     */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data != null && data.getClipData() != null) {
            ClipData clipData = data.getClipData();
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data != null && data.getData() != null) {
            uris.add(data.getData());
        }

        List<LocalMedia> result = new ArrayList<>();
        for (Uri uri : uris) {
            if (result.size() >= maxSelectNum) {
                break;
            }
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    continue;
                }
                File file = File.createTempFile("picture", ".jpg", context.getCacheDir());
                try (OutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, out);
                }
                result.add(new LocalMedia(uri.toString(), file.getAbsolutePath()));
            } catch (IOException e) {
                // An image that cannot be read is left out.
            }
        }
        return result;
    }
}
