/*
 * AppCompat button whose two constructors turn off automatic all-caps, so the label keeps the case
 * it was given.
 */
package com.oblara.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * MyButton
 */
public class MyButton extends AppCompatButton {
    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSupportAllCaps(false);
    }

    public MyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSupportAllCaps(false);
    }
}
