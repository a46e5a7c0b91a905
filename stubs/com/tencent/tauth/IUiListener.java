// Stand-in for the QQ sign-in SDK's callback interface (com.tencent.tauth.IUiListener); only what the app calls.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();
}
