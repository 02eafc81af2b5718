/*
 * ListView subclass that adds no behavior; its three constructors pass their arguments straight to
 * the matching ListView constructors.
 */
package com.oblara.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListViewNested
 */
public class ListViewNested extends ListView {
    public ListViewNested(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ListViewNested(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewNested(Context context) {
        super(context);
    }

}
