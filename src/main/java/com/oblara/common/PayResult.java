/*
 * Pulls the resultStatus value out of a raw payment result string, leaving it empty when absent.
 */
package com.oblara.common;

/**
 * 支付宝返回的 resultStatus={9000};result={...};memo={...}，9000 已支付，8000 确认中
 */
public class PayResult {
    private String resultStatus = "";

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        String prefix = "resultStatus={";
        int start = rawResult.indexOf(prefix);
        if (start >= 0) {
            start += prefix.length();
            // Takes the text up to the next closing brace, so resultStatus={9000};memo={} gives
            // 9000.
            resultStatus = rawResult.substring(start, rawResult.indexOf("}", start));
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
