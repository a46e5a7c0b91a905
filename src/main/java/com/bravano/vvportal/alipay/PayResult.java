/*
 * Turns a raw payment result string of semicolon-separated key={value} items into a status and a
 * result. Each field stays null when the input is null, its item is missing or its braces are
 * malformed.
 */
package com.bravano.vvportal.alipay;

/**
 * 支付宝支付结果: resultStatus={...};memo={...};result={...}
 */
public class PayResult {

    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        if (rawResult == null) return;
        // Items are matched by prefix, so resultStatus must be tested first, because its item also
        // starts with "result". For "resultStatus={9000};memo={};result={a=1}" the status is
        // "9000", the result is "a=1", and the memo item is skipped.
        for (String item : rawResult.split(";")) {
            if (item.startsWith("resultStatus")) {
                resultStatus = getValue(item, "resultStatus");
            } else if (item.startsWith("result")) {
                result = getValue(item, "result");
            }
        }
    }

    private static String getValue(String content, String key) {
        String prefix = key + "={";
        // The value runs to the last closing brace, so braces inside it survive. An item with no
        // brace after the prefix gives null.
        int end = content.lastIndexOf("}");
        if (!content.startsWith(prefix) || end < prefix.length()) return null;
        return content.substring(prefix.length(), end);
    }

    /** 9000: 成功, 8000: 确认中, 其他: 失败 */
    public String getResultStatus() {
        return resultStatus;
    }

    /** 订单信息, &分隔的key="value" */
    public String getResult() {
        return result;
    }
}
