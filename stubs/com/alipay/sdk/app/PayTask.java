// Stand-in for the Alipay payment SDK's pay call (com.alipay.sdk.app.PayTask); only what the app calls.
// Nothing is paid: pay answers the result string of a payment the user cancelled, unless a test
// has set another answer with setTestResult.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    /** resultStatus 6001: the user cancelled; no result body. */
    public static final String RESULT_CANCELLED = "resultStatus={6001};memo={user cancelled};result={}";

    /** In a test's answer, stands for the order string pay was given (a result echoes its order). */
    public static final String ORDER = "<order>";

    private static volatile String testResult, lastOrder;

    public PayTask(Activity activity) {
    }

    /** Test hook: the result string the next payments answer with; null restores the cancelled answer. */
    public static void setTestResult(String result) {
        testResult = result;
    }

    /** Test hook: the order string of the latest payment, or null. */
    public static String lastOrder() {
        return lastOrder;
    }

    public String pay(String orderInfo, boolean showLoading) {
        lastOrder = orderInfo;
        String result = testResult;
        return result != null ? result.replace(ORDER, orderInfo) : RESULT_CANCELLED;
    }
}
