/*
 * A LinearLayout that listens to its own clicks and reports a caller-assigned index to an optional
 * callback; setIndex and the listener setter may be called in any order before a click.
 */
package com.oblara.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class MyLiLinearLayout extends LinearLayout implements View.OnClickListener{
    /**
     * Defaults to 0 until setIndex is called, and this is the value passed to the callback on each
     * click.
     */
    private int index;
	public MyLiLinearLayout(Context context) {
        super(context);
        // Each constructor registers the view as its own listener, so a tap anywhere on the layout
        // reaches onClick.
        setOnClickListener(this);
    }



    public MyLiLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }



    public MyLiLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(this);
    }



    public OnHorizontalScrollViewItemClickListener onHorizontalScrollViewItemClickListener;

	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public void onClick(View v) {
        if (onHorizontalScrollViewItemClickListener != null) {
            int itemIndex = getIndex();
            onHorizontalScrollViewItemClickListener.onHorizontalScrollViewItemClick(itemIndex);
        }
	}
	
	public void setOnHorizontalScrollViewItemClickListener(OnHorizontalScrollViewItemClickListener listener) {
    	this.onHorizontalScrollViewItemClickListener = listener;
    }
	
	public interface OnHorizontalScrollViewItemClickListener {

        public void onHorizontalScrollViewItemClick(final int index);
    }

}
