/*
 * Image-loading engine for the picture selector library, with every request run through Glide. A
 * single shared instance is handed out by getInstance. The long-image loaders decode to a bitmap
 * and then pick at runtime between the plain ImageView and a SubsamplingScaleImageView, showing
 * one and hiding the other. The callback variant also reports loading start and end so the caller
 * can show and hide a spinner. Grid and folder thumbnails are downscaled and center-cropped, with
 * a placeholder shown while they load.
 */
package com.velvinix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.tools.MediaUtils;
import com.luck.picture.lib.widget.longimage.ImageSource;
import com.luck.picture.lib.widget.longimage.ImageViewState;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

/**
 * Implements the library's ImageEngine so the selector can delegate all its image display to
 * Glide.
 */
public class PictureImageLoader implements ImageEngine {
    /**
     * Set once, on the first getInstance call; the constructor is private, so this is the only
     * instance.
     */
    private static PictureImageLoader instance;
    private PictureImageLoader(){

    }
    public static PictureImageLoader getInstance()
    {
        // The first null check avoids taking the lock once the instance exists; the second, inside
        // the lock, stops two threads that both saw null from each creating one.
        if(instance == null)
        {
            synchronized (PictureImageLoader.class) {
                if (instance == null) {
                    instance = new PictureImageLoader();
                }
            }
        }
        return instance;
    }
     /**
     * 加载图片
     *
     * @param context   上下文
     * @param url       资源url
     */
    @Override
    public void loadImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        // Plain load: Glide picks the size from the target ImageView.
        Glide.with(context)
                .load(url)
                .into(imageView);
    }

    /**
     * 加载图片列表图片
     *
     * @param context   上下文
     * @param url       图片路径
     * @param imageView 展示图片控件ImageView
     */
    @Override
    public void loadGridImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        // Grid cells are decoded at 200x200 px and center-cropped, so large photos are never
        // decoded at full size for thumbnails.
        Glide.with(context)
                .load(url)
                .override(200, 200)
                .centerCrop()
                .placeholder(com.velvinix.wifi.R.drawable.picture_image_placeholder)
                .into(imageView);
    }

    /**
     * 加载长图
     *
     * @param context   上下文
     * @param url       长图路径
     * @param imageView 预览小图控件ImageView
     * @param longImg   加载长图SubsamplingScaleImageView控件
     * @param callback  ImageView回调事件
     */
    @Override
    public void loadImage(@NonNull Context context, String url, ImageView imageView, SubsamplingScaleImageView longImg, @Nullable OnImageCompleteCallback callback) {
        // Loads as a Bitmap so its width and height can be checked before choosing a view. The
        // callback's onShowLoading fires when loading starts, and onHideLoading fires on success
        // or failure.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .into(new ImageViewTarget<Bitmap>(imageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        if (callback != null) {
                            // Loading is hidden as soon as a result arrives, even a null one, so
                            // the spinner never stays up.
                            callback.onHideLoading();
                        }
                        if(resource != null) {
                            //判断是否是长图，是的话用longImg加载
                            if (MediaUtils.isLongImg(resource.getWidth(), resource.getHeight())) {
                                // MediaUtils.isLongImg decides from the bitmap's size; long images
                                // go to the zoomable view and the ImageView is hidden.
                                longImg.setVisibility(View.VISIBLE);
                                imageView.setVisibility(View.GONE);
                                longImg.setQuickScaleEnabled(true);
                                longImg.setZoomEnabled(true);
                                // Double-tap zoom runs for 100 ms, and double-tap zooms toward the
                                // center.
                                longImg.setDoubleTapZoomDuration(100);
                                longImg.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                                longImg.setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER);
                                // The decoded bitmap is reused as a cached source, with an initial
                                // state of scale 0, center (0,0) and orientation 0.
                                longImg.setImage(ImageSource.cachedBitmap(resource), new ImageViewState(0, new PointF(0, 0), 0));
                            } else {
                                // Short images use the ordinary ImageView; the zoomable view is
                                // hidden so only one of them is visible.
                                longImg.setVisibility(View.GONE);
                                imageView.setVisibility(View.VISIBLE);
                                imageView.setImageBitmap(resource);
                            }
                        }
                    }

                    @Override
                    public void onLoadStarted(@Nullable Drawable placeholder) {
                        // super is called first so the base target still shows the placeholder.
                        super.onLoadStarted(placeholder);
                        if (callback != null) {
                            callback.onShowLoading();
                        }
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // super is called first so the base target still shows the error drawable,
                        // then loading is hidden.
                        super.onLoadFailed(errorDrawable);
                        if (callback != null) {
                            callback.onHideLoading();
                        }
                    }
                });
    }

    /**
     * 加载长图
     *
     * @param context   上下文
     * @param url       长图路径
     * @param imageView 预览小图控件ImageView
     * @param longImg   加载长图SubsamplingScaleImageView控件
     */
    @Override
    public void loadImage(@NonNull Context context, String url, ImageView imageView, SubsamplingScaleImageView longImg) {
        // Same view choice as the callback variant, without loading notifications; a failed load
        // leaves both views as they were.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .into(new ImageViewTarget<Bitmap>(imageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        if(resource != null) {
                            //判断是否是长图，是的话用longImg加载
                            if (MediaUtils.isLongImg(resource.getWidth(), resource.getHeight())) {
                                longImg.setVisibility(View.VISIBLE);
                                imageView.setVisibility(View.GONE);
                                longImg.setQuickScaleEnabled(true);
                                longImg.setZoomEnabled(true);
                                longImg.setDoubleTapZoomDuration(100);
                                longImg.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                                longImg.setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER);
                                longImg.setImage(ImageSource.cachedBitmap(resource), new ImageViewState(0, new PointF(0, 0), 0));
                            } else {
                                longImg.setVisibility(View.GONE);
                                imageView.setVisibility(View.VISIBLE);
                                imageView.setImageBitmap(resource);
                            }
                        }
                    }
                });
    }

    @Override
    public void loadAsGifImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView) {
        // asGif keeps the animation instead of decoding only the first frame.
        Glide.with(context)
                .asGif()
                .load(url)
                .into(imageView);
    }

    @Override
    public void loadFolderImage(@NonNull Context context, @NonNull String url, @NonNull final ImageView imageView) {
        // The 180x180 override is scaled by sizeMultiplier 0.5, so folder covers are decoded at
        // about 90x90 px, then center-cropped.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .override(180, 180)
                .centerCrop()
                .sizeMultiplier(0.5f)
                .placeholder(com.velvinix.wifi.R.drawable.picture_image_placeholder)
                .into(new BitmapImageViewTarget(imageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        // The decoded bitmap is wrapped so it is drawn with corners rounded by 8
                        // px.
                        circularBitmapDrawable.setCornerRadius(8);
                        imageView.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

}
