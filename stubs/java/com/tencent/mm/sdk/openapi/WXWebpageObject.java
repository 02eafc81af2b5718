/* Stand-in for the old WeChat SDK's WXWebpageObject (never served): a shared web page. */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
	public String webpageUrl;
}
