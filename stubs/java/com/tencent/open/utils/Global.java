/* Stand-in for the QQ SDK's com.tencent.open.utils.Global (not served): the application's SharedPreferences by name.
 * The Context comes from setContext, which MyApplication.onCreate calls (and Tencent.createInstance). */
package com.tencent.open.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Global {
	private static Context context;

	public static void setContext(Context applicationContext) {
		context = applicationContext;
	}

	public static SharedPreferences getSharedPreferences(String name, int mode) {
		return context.getSharedPreferences(name, mode);
	}
}
