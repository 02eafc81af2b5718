/*
 * Shows short toasts centred on the screen, using the application-wide context.
 */
package com.oblara.ui;

import android.view.Gravity;
import android.widget.Toast;

import com.oblara.Activity.MyApplication;

public class ScreenUtils {

	/**
	 * 屏幕中间的短提示
	 */
	public static void showDefaultToast(String text) {
		// With the application context, a caller can show a toast without an Activity.
		Toast toast = Toast.makeText(MyApplication.mContext, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
