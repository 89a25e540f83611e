// Stand-in for PictureSelector's OnImageCompleteCallback (io.github.lucksiege:pictureselector; the
// real AAR drags in appcompat, camera alphas and an okio 3 that clashes with okhttp 3's okio 1).
package com.luck.picture.lib.listener;

public interface OnImageCompleteCallback {
    void onShowLoading();

    void onHideLoading();
}
