/*
 * Passes the connectivity check straight to the activity's checkNetworkState.
 */
package com.oblara.Activity.util;

import com.oblara.Activity.FragmentActivityBase;

/**
 * 网络状态
 */
public class NetWorkUtils {

	public static boolean isNetConnected(FragmentActivityBase activity) {
		return activity.checkNetworkState();
	}
}
