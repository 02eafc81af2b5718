/*
 * Shows a drawable through an image matrix that fits it inside the view, multiplies that fit by a
 * zoom clamped to 1..4 and shifts it by a pan offset. Pinches feed setZoom and one-finger scrolls
 * feed the pan. Both, along with a new drawable or a size change, go through updateMatrix, which
 * rebuilds the whole matrix from this state and clamps the pan so no empty border shows past a
 * picture edge.
 */
package com.oblara.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its picture to the view and zooms it with two fingers (1 to 4 times); a
 * zoomed picture is moved with one finger.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;
    private float mZoom = 1f;
    // Offset of the picture's centre from the view's centre, in pixels.
    private float mPanX, mPanY;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setImageMatrix only takes effect under the MATRIX scale type; under other scale types
        // the ImageView computes its own matrix.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setZoom(mZoom * detector.getScaleFactor());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the old position minus the new one, so subtracting it moves the
                // picture with the finger; updateMatrix then clamps the sum.
                mPanX -= distanceX;
                mPanY -= distanceY;
                updateMatrix();
                return true;
            }
        });
    }

    public void setZoom(float zoom) {
        mZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom));
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Returning true keeps the rest of each gesture coming; both detectors see every event, so
        // a pinch and a drag can overlap.
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // A zoomed picture keeps sideways drags from a surrounding pager.
        return mZoom > 1f;
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || getWidth() == 0) {
            return;
        }
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        // Example: a 1000x500 picture in a 500x500 view fits at min(0.5, 1) = 0.5, and at zoom 2
        // the scale is 1, so it is drawn at 1000x500.
        float scale = Math.min((float) getWidth() / dw, (float) getHeight() / dh) * mZoom;
        // The picture may move only as far as it is larger than the view.
        float maxX = Math.max(0, (dw * scale - getWidth()) / 2);
        // For that picture, maxX = (1000 - 500) / 2 = 250 and maxY = 0, so it pans 250 px either
        // way sideways and not at all vertically.
        float maxY = Math.max(0, (dh * scale - getHeight()) / 2);
        mPanX = Math.max(-maxX, Math.min(maxX, mPanX));
        mPanY = Math.max(-maxY, Math.min(maxY, mPanY));
        Matrix matrix = new Matrix();
        // The order matters: the picture's centre goes to the origin, is scaled there so it grows
        // about its centre, and is then placed at the view's centre plus the pan.
        matrix.postTranslate(-dw / 2f, -dh / 2f);
        matrix.postScale(scale, scale);
        matrix.postTranslate(getWidth() / 2f + mPanX, getHeight() / 2f + mPanY);
        setImageMatrix(matrix);
    }
}
