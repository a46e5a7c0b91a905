// Stand-in for the QQ sign-in SDK's error object (com.tencent.tauth.UiError).
package com.tencent.tauth;

/**
 * Has no errorCode, errorMessage or errorDetail, unlike the SDK's UiError.
 */
public class UiError {
}
