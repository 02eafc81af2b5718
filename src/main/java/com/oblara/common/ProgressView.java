/*
 * Wraps a ProgressDialog with a message and passes a back-key cancel on to a ProgressView
 * listener.
 */
package com.oblara.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 提交、登录等请求进行中的等待框，可按返回键取消
 */
public class ProgressView {
    private ProgressDialog mDialog;
    private OnCancelListener mOnCancelListener;

    public interface OnCancelListener {
        void onCancel(ProgressView progressView);
    }

    public ProgressView(Context context, String message) {
        mDialog = new ProgressDialog(context);
        mDialog.setMessage(message);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // The listener is called without a null check, so it must be set before the dialog
                // can be cancelled.
                mOnCancelListener.onCancel(ProgressView.this);
            }
        });
    }

    public ProgressView(Context context, int resId) {
        // Looks up the string resource and hands the text to the message constructor.
        this(context, context.getResources().getString(resId));
    }

    public void setOnCancelListener(OnCancelListener listener) {
        mOnCancelListener = listener;
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
