/*
 * Gallery that takes over touches from its children and moves exactly one item per fling. The move
 * does not depend on fling speed.
 */
package com.oblara.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * MyGallary
 */
public class MyGallary extends Gallery {
    private float gTouchStartX;
    private float gTouchStartY;

    public MyGallary(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyGallary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyGallary(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                gTouchStartX = ev.getX();
                gTouchStartY = ev.getY();
                // Gallery gets the down event directly so it has the start of the gesture.
                // Returning true then routes the rest of the gesture to this view, not its
                // children.
                super.onTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                float mMoveX = Math.abs(ev.getX() - gTouchStartX);
                float mMoveY = Math.abs(ev.getY() - gTouchStartY);
                // Drags are intercepted when horizontal travel is more than twice vertical, e.g.
                // dx 30 and dy 10 gives 20 < 30, which is true.
                return mMoveY * 2 < mMoveX;
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A swipe toward the right moves to the previous item, and any other swipe moves to the
        // next.
        if (e2.getX() > e1.getX()) {
            onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
        } else {
            onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
        }
        return false;
    }
}
