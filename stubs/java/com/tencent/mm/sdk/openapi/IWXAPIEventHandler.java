/* Stand-in for the old WeChat SDK's IWXAPIEventHandler (never served): gets what WeChat hands the app. */
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
