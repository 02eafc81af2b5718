/* Stand-in for the old WeChat SDK's BaseReq (never served): a request, of type 1 sign-in, 2 send message,
 * 3 get message, 4 show message. */
package com.tencent.mm.sdk.openapi;

public class BaseReq {
	public String transaction;
	final int type;

	BaseReq(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
