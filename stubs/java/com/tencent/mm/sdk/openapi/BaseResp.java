/* Stand-in for the old WeChat SDK's BaseResp (never served): WeChat's answer to a request of getType(). */
package com.tencent.mm.sdk.openapi;

public class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
	final int type;

	BaseResp(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
