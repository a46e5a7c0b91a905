/*
 * Accepts only strings made of digits whose value fits a non-negative int, so no sign or spaces.
 */
package com.bravano.vvportal.viewer.pdf.util;

/**
 * 数字校验
 */
public class NumberValidationUtil {

    /** 是否为自然数（0或正整数，只含数字，且在int范围内） */
    public static boolean isNatureNumber(String str) {
        if (str == null || str.length() == 0 || str.length() > 10) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        // Ten digits always fit a long, so parsing cannot overflow; "2147483648" is then rejected
        // here.
        return Long.parseLong(str) <= Integer.MAX_VALUE;
    }
}
