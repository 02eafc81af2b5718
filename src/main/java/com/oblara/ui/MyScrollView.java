/*
 * ScrollView that passes each new vertical scroll offset to a single registered listener and also
 * prints it to standard output.
 */
package com.oblara.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {


	private onScrollChangedListener mListener;

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyScrollView(Context context) {
		super(context);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		System.out.println("onScrollChanged:" + t);

		if (mListener != null) {
			// Only the top offset t is passed on; the horizontal and old offsets are dropped.
			mListener.onScrollChanged(t);
		}
	}

	/**
	 * 回调接口
	 */
	public interface onScrollChangedListener {
		void onScrollChanged(int height);
	}

	/**
	 * Replaces any earlier listener, and passing null stops the callbacks.
	 */
	public void addOnScrollChangedListener(onScrollChangedListener mListener) {
		this.mListener = mListener;
	}
}
