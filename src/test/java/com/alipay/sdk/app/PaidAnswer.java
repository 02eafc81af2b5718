package com.alipay.sdk.app;

/** Test side of the Alipay stand-in: makes the next PayTask.pay() answer paid, as Alipay does once the payer has paid. */
public final class PaidAnswer {
	private PaidAnswer() {
	}

	public static void next() {
		PayTask.nextResult = "resultStatus={9000};result={};memo={}";
	}

	/** Whether a pay() has taken the answer. */
	public static boolean taken() {
		return PayTask.nextResult == null;
	}
}
