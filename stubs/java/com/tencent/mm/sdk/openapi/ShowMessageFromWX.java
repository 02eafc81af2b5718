/* Stand-in for the old WeChat SDK's ShowMessageFromWX (never served): WeChat's request to show a message. */
package com.tencent.mm.sdk.openapi;

public class ShowMessageFromWX {
	public static class Req extends BaseReq {
		public Req() {
			super(4);
		}
	}
}
