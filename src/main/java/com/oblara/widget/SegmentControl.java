/*
 * Builds one TextView segment per text inside this LinearLayout. A tap restyles every segment so
 * that only the tapped one is filled, then tells the listener. The chosen index is kept across
 * setText, so new texts show the same position filled if it exists, while -1 or an index past the
 * end fills none. setDirection switches between a row and a column.
 */
package com.oblara.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row (or column) of text segments of which at most one is chosen. A tap chooses a segment and
 * tells the listener its index; index -1 chooses none.
 */
public class SegmentControl extends LinearLayout {
    private static final int COLOR = 0xFF2D9BF0;
    private OnSegmentControlClickListener mListener;
    /**
     * -1 means no segment is chosen; the value stays when setText replaces the segments.
     */
    private int mSelectedIndex = -1;

    public enum Direction {
        HORIZON, VERTICAL
    }

    public interface OnSegmentControlClickListener {
        void onSegmentControlClick(int index);
    }

    public SegmentControl(Context context) {
        super(context);
    }

    public SegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String[] texts) {
        removeAllViews();
        // 8 dp in pixels; at density 2 this is 16 px.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < texts.length; i++) {
            // A final copy of the loop index, for use inside the click listener.
            final int index = i;
            TextView segment = new TextView(getContext());
            segment.setText(texts[i]);
            segment.setGravity(Gravity.CENTER);
            segment.setPadding(padding, padding, padding, padding);
            segment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The segments are restyled before the listener runs, so it sees the new
                    // choice.
                    setSelectedIndex(index);
                    if (mListener != null) {
                        mListener.onSegmentControlClick(index);
                    }
                }
            });
            // Weight 1 on every segment shares the spare space equally along the orientation.
            addView(segment, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        }
        // Applies the kept index to the new segments; index 2 with only two texts leaves none
        // filled.
        setSelectedIndex(mSelectedIndex);
    }

    public void setDirection(Direction direction) {
        setOrientation(direction == Direction.HORIZON ? HORIZONTAL : VERTICAL);
    }

    public void setSelectedIndex(int index) {
        mSelectedIndex = index;
        // Every segment is outlined; the chosen one is filled.
        for (int i = 0; i < getChildCount(); i++) {
            TextView segment = (TextView) getChildAt(i);
            // Each segment gets its own drawable, so changing one fill does not affect the others.
            GradientDrawable shape = new GradientDrawable();
            // The outline is 2 px wide, whatever the screen density.
            shape.setStroke(2, COLOR);
            shape.setColor(i == index ? COLOR : Color.TRANSPARENT);
            segment.setBackground(shape);
            segment.setTextColor(i == index ? Color.WHITE : COLOR);
            // The selected state is also set, not only the colours, for views that check it.
            segment.setSelected(i == index);
        }
    }

    public void setOnSegmentControlClickListener(OnSegmentControlClickListener listener) {
        mListener = listener;
    }
}
