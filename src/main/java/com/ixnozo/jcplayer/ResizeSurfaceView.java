/*
 * Sizes a transparent SurfaceView so that it keeps the width-to-height ratio of the current video,
 * whose size it reads from JCMediaManager.intance() on every measure pass. Until both video
 * dimensions are positive, it keeps the default SurfaceView size. Once both are known, it derives
 * the missing or oversized side from the other, depending on which measure-spec modes the parent
 * imposes.
 */
package com.ixnozo.jcplayer;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class ResizeSurfaceView extends SurfaceView {
    public ResizeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Requests a translucent pixel format for the surface buffer instead of the default opaque
        // one.
        getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width, height, widthSpecSize, heightSpecSize;
        // The shared video size is read fresh on each onMeasure, so the view takes a new video
        // size on its next layout pass.
        int surfaceWidth = JCMediaManager.intance().currentVideoWidth;
        int surfaceHeight = JCMediaManager.intance().currentVideoHeight;
        // These defaults stand when either video dimension is zero or negative, because the
        // aspect-ratio branch below is then skipped.
        width = getDefaultSize(surfaceWidth, widthMeasureSpec);
        height = getDefaultSize(surfaceHeight, heightMeasureSpec);

        if (surfaceWidth > 0 && surfaceHeight > 0) {
            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
            if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
                width = widthSpecSize;
                height = heightSpecSize;
                // Cross-multiplying compares the two ratios without division. For example, a
                // 1920x1080 video in an exact 1000x1000 box gives 1080000 < 1920000, so the next
                // branch sets height to 1000*1080/1920 = 562 and width stays 1000.
                if (surfaceWidth * height < width * surfaceHeight) {
                    width = height * surfaceWidth / surfaceHeight;
                } else if (surfaceWidth * height > width * surfaceHeight) {
                    height = width * surfaceHeight / surfaceWidth;
                }
            } else if (widthSpecMode == MeasureSpec.EXACTLY) {
                width = widthSpecSize;
                height = width * surfaceHeight / surfaceWidth;
                // Under an AT_MOST height limit, the height is clipped to that limit and the width
                // is not recomputed.
                if (heightSpecMode == MeasureSpec.AT_MOST && height > heightSpecSize) {
                    height = heightSpecSize;
                }
            } else if (heightSpecMode == MeasureSpec.EXACTLY) {
                height = heightSpecSize;
                width = height * surfaceWidth / surfaceHeight;
                if (widthSpecMode == MeasureSpec.AT_MOST && width > widthSpecSize) {
                    width = widthSpecSize;
                }
            } else {
                // With neither side exact, the view starts at the video's own pixel size. It
                // shrinks proportionally first to fit the height limit and then to fit the width
                // limit.
                width = surfaceWidth;
                height = surfaceHeight;
                if (heightSpecMode == MeasureSpec.AT_MOST && height > heightSpecSize) {
                    height = heightSpecSize;
                    width = height * surfaceWidth / surfaceHeight;
                }
                if (widthSpecMode == MeasureSpec.AT_MOST && width > widthSpecSize) {
                    width = widthSpecSize;
                    height = width * surfaceHeight / surfaceWidth;
                }
            }
        }
        setMeasuredDimension(width, height);
    }
}
