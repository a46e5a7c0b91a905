// Stand-in for the Alipay payment SDK's pay call (com.alipay.sdk.app.PayTask); only what the app calls.
// Nothing is paid: pay answers the result string of a payment the user cancelled, unless a test
// has set another answer with setTestResult.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    /** resultStatus 6001: the user cancelled; no result body. */
    public static final String RESULT_CANCELLED = "resultStatus={6001};memo={user cancelled};result={}";

    private static volatile String testResult;

    public PayTask(Activity activity) {
    }

    /** Test hook: the result string the next payments answer with; null restores the cancelled answer. */
    public static void setTestResult(String result) {
        testResult = result;
    }

    public String pay(String orderInfo, boolean showLoading) {
        String result = testResult;
        return result != null ? result : RESULT_CANCELLED;
    }
}
