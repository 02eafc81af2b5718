/*
 * Lays out every adapter item side by side at the view's full height and scrolls the content
 * sideways by dragging, kept between the left edge and the end of the content. A GestureDetector
 * handles all touches: drags move the scroll offset, and taps map the touched x back to a child. A
 * data change or a new adapter triggers a new layout, which rebuilds all children and records
 * mContentWidth for the scroll limit. Selection is not supported.
 */
package com.oblara.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list laid out from left to right that scrolls sideways with a drag. A tap on an item goes to
 * the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter mAdapter;
    /**
     * Sum of the children's measured widths, recorded in onLayout and read when scrolling.
     */
    private int mContentWidth;
    private GestureDetector mGestureDetector;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the detector receive the rest of the
                // gesture, so scrolls and taps arrive.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Content 900 wide in a 400-wide view gives max 500; content narrower than the
                // view gives 0, so it cannot scroll.
                int max = Math.max(0, mContentWidth - getWidth());
                // distanceX is positive when the finger moves left. From scrollX 480, a distance
                // of 50 is clamped to 500.
                scrollTo(Math.max(0, Math.min(max, getScrollX() + (int) distanceX)), 0);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Children are placed in content coordinates, so the scroll offset is added to the
                // touch x.
                float x = e.getX() + getScrollX();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()) {
                        // The child index equals the adapter position because onLayout adds the
                        // items in order from 0.
                        performItemClick(child, i, mAdapter.getItemId(i));
                        break;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            // Dropping the old adapter's observer stops its changes from laying out this view
            // again.
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        // New content starts at the left edge.
        scrollTo(0, 0);
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        // No item is ever selected here.
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Every item is made again on each layout and placed after the one before it, at full height.
        removeAllViewsInLayout();
        int x = 0;
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View child = mAdapter.getView(i, null, this);
            LayoutParams params = child.getLayoutParams();
            // Items without layout params get wrap-content width and match-parent height.
            addViewInLayout(child, -1, params != null ? params
                    : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT), true);
            // An unspecified width lets each item take its natural width, and the exact height
            // fills the view.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
            // Each child starts where the one before it ended; for widths 120 and 80, the second
            // spans 120 to 200.
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        mContentWidth = x;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes through the detector, and its result decides whether this view keeps
        // getting the gesture.
        return mGestureDetector.onTouchEvent(event);
    }
}
