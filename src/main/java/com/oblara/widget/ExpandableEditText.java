/*
 * Plain EditText with a tap-to-clear icon. A TextWatcher keeps the left drawable and shows the
 * delete icon on the right only while the text is non-empty. A release near the right edge, within
 * the icon, clears the text and cancels the event.
 */
package com.oblara.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.oblara.Activity.R;
import com.oblara.common.StringUtil;

/**
 * ExpandableEditText
 */
public class ExpandableEditText extends EditText {
    /**
     * 右侧的图片
     */
    private Drawable rightDrawable;
    private Rect rect;

    public ExpandableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 绑定事件
        changeEvent(context, attrs);
    }

    public ExpandableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 绑定事件
        changeEvent(context, attrs);
    }

    public ExpandableEditText(Context context) {
        super(context);
        // 绑定事件
        changeEvent(context, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                if (rightDrawable != null) {
                    rect = rightDrawable.getBounds();
                    // 点击的x坐标要大于控件的宽度-还有size的右边距离，这样才是点击在删除按钮的位置上
                    int x = (int) event.getX();
                    // getX is in pixels from the view's left edge. With width 500 and a 40-pixel
                    // icon, any release beyond x 450 clears the field.
                    if (x > this.getWidth() - rect.width() - 10) {
                        this.setText("");
                        event.setAction(MotionEvent.ACTION_CANCEL);// 设置事件为取消，这样没有点击事件的效果。
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // Only a non-null right drawable is remembered, so this field keeps the last delete icon
        // set.
        if (right != null) {
            rightDrawable = right;
        }
        super.setCompoundDrawables(left, top, right, bottom);
    }

    @Override
    protected void finalize() throws Throwable {
        // 回收工作
        rightDrawable = null;
        rect = null;
        super.finalize();
    }

    /**
     * 绑定事件 根据输入状态来改变右侧的图标。
     */
    private void changeEvent(Context context, AttributeSet attrs) {
        // The attribute array is released right away and none of its values are read.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ExpandableEditText);
        array.recycle();

        addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Element 0 of getCompoundDrawables is the left drawable, so a left icon set
                // elsewhere survives the toggle.
                Drawable drawable = ExpandableEditText.this.getCompoundDrawables()[0];
                String input = ExpandableEditText.this.getText().toString();
                if (StringUtil.isEmpty(input)) {
                    ExpandableEditText.this.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                } else {
                    ExpandableEditText.this.setCompoundDrawablesWithIntrinsicBounds(drawable, null,
                            getResources().getDrawable(R.drawable.delete_icon_normal), null);
                }
            }
        });
    }
}
