/*
 * Email field whose suggestion search runs only while the text contains an @. It inherits the
 * clear icon and popup from BaseExpandableEditText.
 */
package com.oblara.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.oblara.common.Helper;

/**
 * MailEditText
 */
public class MailEditText extends BaseExpandableEditText {

    public MailEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MailEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MailEditText(Context context) {
        super(context);
    }

    @Override
    void inputChanged(String input) {
        // Example: bob gives false and sends no request, while bob@g gives true and searches for
        // bob@g.
        mIsShowSearch = input.contains("@");
    }

    @Override
    protected boolean isShowSearch(){
        return mIsShowSearch;
    }

    @Override
    protected String getSearchUrl() {
        // Resolves to the configured server's endpoint, replacing the base default.
        return String.format("%s/http/emailprovider", Helper.getHostIp(getContext()));
    }
}
