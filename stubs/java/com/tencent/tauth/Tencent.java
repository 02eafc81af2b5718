/* Stand-in for the QQ SDK's Tencent (a sign-in and share service; the SDK is not served). shareToQQ records the
 * share's parameters in shares, oldest first, and answers the listener at once as complete with {"ret":0}, as QQ does
 * after a share; no QQ screen is started, so onActivityResultData never has a result to hand on. createInstance also
 * gives Global the application Context. */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.open.utils.Global;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tencent {
	public static final List<Bundle> shares = new ArrayList<Bundle>();

	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		Global.setContext(context.getApplicationContext());
		return new Tencent();
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		shares.add(params);
		listener.onComplete(new JSONObject(Collections.singletonMap("ret", 0)));
	}

	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}
}
