/* Stand-in for the Alipay SDK's PayTask (billing; the served SDK has no pay(String)): pay() always answers unpaid,
 * resultStatus 6001 (the payer left the payment). Main code has no way to change that. Only a test may: a test class
 * in package com.alipay.sdk.app (under src/test/java) sets the package-private nextResult, which the next pay()
 * returns once instead. */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	static volatile String nextResult;

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		String result = nextResult;
		nextResult = null;
		return result != null ? result : "resultStatus={6001};result={};memo={用户中途取消}";
	}
}
