/* Stand-in for the old WeChat SDK's WXAPIFactory and its IWXAPI (a sign-in and share service; the SDK was never
 * served). It reports WeChat installed; sendReq records each request in sentRequests, oldest first, and starts
 * nothing. handleIntent reads what WeChat would hand the callback activity from plain int/String extras:
 * "reqType" (a request of that type, to onReq; 4 gives a ShowMessageFromWX.Req), else "type" with "errCode"
 * (default 0 = ERR_OK) and, for type 1 (sign-in), "token" (to onResp as a SendAuth.Resp). It returns false and
 * calls nothing when the intent has none of them. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
	public static final List<BaseReq> sentRequests = new ArrayList<BaseReq>();

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new Api();
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new Api();
	}

	private static class Api implements IWXAPI {
		@Override
		public boolean isWXAppInstalled() {
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			sentRequests.add(req);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent.hasExtra("reqType")) {
				int type = intent.getIntExtra("reqType", 0);
				handler.onReq(type == 4 ? new ShowMessageFromWX.Req() : new BaseReq(type));
				return true;
			}
			if (!intent.hasExtra("type")) {
				return false;
			}
			int type = intent.getIntExtra("type", 0);
			BaseResp resp;
			if (type == 1) {
				SendAuth.Resp auth = new SendAuth.Resp();
				auth.token = intent.getStringExtra("token");
				resp = auth;
			} else {
				resp = new BaseResp(type);
			}
			resp.errCode = intent.getIntExtra("errCode", BaseResp.ErrCode.ERR_OK);
			handler.onResp(resp);
			return true;
		}
	}
}
