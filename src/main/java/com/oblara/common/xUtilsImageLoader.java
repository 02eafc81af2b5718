/*
 * Loads images into ImageViews through xUtils BitmapUtils and fades each loaded bitmap in from
 * transparent; the callback leaves load failures and progress unhandled.
 */
package com.oblara.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;

/**
 * 图片加载类
 * 使用方法:
 * xUtilsImageLoader  mBitmapUtils = new xUtilsImageLoader(this);
 * mBitmapUtils.display(holder.pic, post.getThumbnail());
 */
public class xUtilsImageLoader {

    /**
     * Being static, one instance is shared by every fade; it only supplies the transparent start
     * layer.
     */
    private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(android.graphics.Color.TRANSPARENT);
    private BitmapUtils bitmapUtils;
    private Context mContext;

    public xUtilsImageLoader(Context context) {
        this.mContext = context;
        this.bitmapUtils = new BitmapUtils(mContext);
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888 and drops alpha, so a
        // 1000x1000 bitmap takes about 2 MB rather than 4 MB.
        this.bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
    }

    /**
     * 清除全部缓存
     */
    public void clearCache(String uriString) {
        // uriString is ignored; the whole BitmapUtils cache is cleared.
        this.bitmapUtils.clearCache();
    }

    private void fadeInDisplay(ImageView imageView, Bitmap bitmap) {
        final TransitionDrawable transitionDrawable =
                new TransitionDrawable(new Drawable[]{
                        TRANSPARENT_DRAWABLE,
                        new BitmapDrawable(imageView.getResources(), bitmap)
                });
        imageView.setImageDrawable(transitionDrawable);
        // Cross-fades over 500 ms from the transparent layer to the bitmap layer.
        transitionDrawable.startTransition(500);
    }

    public void display(ImageView imageView, String uriString) {
        this.bitmapUtils.display(imageView, uriString, new CustomBitmapLoadCallBack());
    }

    /**
     * Inner, not static, so it can call the enclosing loader's fadeInDisplay; display creates a
     * new instance on every call.
     */
    public class CustomBitmapLoadCallBack extends DefaultBitmapLoadCallBack<ImageView> {

        @Override
        public void onLoadCompleted(ImageView imageView, String s, Bitmap bitmap, BitmapDisplayConfig bitmapDisplayConfig, BitmapLoadFrom bitmapLoadFrom) {
            fadeInDisplay(imageView, bitmap);
        }

        /**
         * Empty: on failure nothing is set, so the view keeps whatever drawable it already had.
         */
        @Override
        public void onLoadFailed(ImageView imageView, String s, Drawable drawable) {
        }

        @Override
        public void onLoading(ImageView imageView, String s, BitmapDisplayConfig bitmapDisplayConfig, long l, long l2) {
        }
    }
}
