/*
 * Forwards the QQ SDK's share callbacks to the given Handler as messages, so they are handled on
 * that handler's thread; the context argument is not kept.
 */
package com.oblara.Activity;

import android.content.Context;
import android.os.Handler;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * QQ 分享的回调转给 handler：what 0 完成(obj 为返回的 JSONObject)，1 出错(obj 为 UiError)，2 取消
 */
public class BaseUIListener implements IUiListener {
	private static final int ON_COMPLETE = 0;
	private static final int ON_ERROR = 1;
	private static final int ON_CANCEL = 2;

	private Handler mHandler;

	public BaseUIListener(Context context, Handler handler) {
		mHandler = handler;
	}

	@Override
	public void onComplete(Object response) {
		mHandler.obtainMessage(ON_COMPLETE, response).sendToTarget();
	}

	@Override
	public void onError(UiError e) {
		mHandler.obtainMessage(ON_ERROR, e).sendToTarget();
	}

	@Override
	public void onCancel() {
		// Cancel sends no object, only its what code.
		mHandler.obtainMessage(ON_CANCEL).sendToTarget();
	}
}
