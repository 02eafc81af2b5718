package com.oblara.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button whose icon is set in code with setCompoundDrawables (the play and pause buttons).
 */
public class IconButton extends Button {
    public IconButton(Context context) {
        super(context);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
