/*
 * HorizontalScrollView that decides from the direction of each drag whether its parent may take
 * over the touch.
 */
package com.oblara.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * 自定义的HorizontalScrollView
 * 
 *
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	public MyHorizontalScrollView(Context context) {
		super(context);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	// 上次触发ACTION_DOWN时的屏幕坐标
	private float downX;
	private float downY;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.View#dispatchTouchEvent(android.view.MotionEvent)
	 */

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Each event first asks the parent not to intercept. On a move the switch below may
		// reverse this.
		getParent().requestDisallowInterceptTouchEvent(true);

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);

			// 记录触点初始位置
			downX = ev.getX();
			downY = ev.getY();

			break;
		case MotionEvent.ACTION_MOVE:
			// 获取触点当前的位置
			float moveX = ev.getX();
			float moveY = ev.getY();

			// 计算偏移量
			float offX = moveX - downX;
			float offY = moveY - downY;

			// 谁的偏移量大，就表示向哪个方向移动
			if (Math.abs(offX) > Math.abs(offY)) {
				// 水平滚动
				getParent().requestDisallowInterceptTouchEvent(true);
			} else {
				// 垂直滚动
				getParent().requestDisallowInterceptTouchEvent(false);
			}

			break;
		}
		
		return super.dispatchTouchEvent(ev);
	}
}
