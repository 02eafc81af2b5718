/*
 * A ProgressDialog subclass that adds nothing beyond its constructor.
 */
package com.oblara.common;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 下载新版本时的进度对话框
 */
public class CommonProgressDialog extends ProgressDialog {

    public CommonProgressDialog(Context context) {
        super(context);
    }
}
