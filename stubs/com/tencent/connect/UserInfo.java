// Stand-in for the QQ SDK's profile request (com.tencent.connect.UserInfo); only what the app calls.
// Answers with the signed-in identity's profile as a JSONObject, or an error without a sign-in.
package com.tencent.connect;

import android.content.Context;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final Tencent.QQToken token;

    public UserInfo(Context context, Tencent.QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        if (token == null) {
            listener.onError(new UiError());
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("ret", 0);
            json.put("nickname", token.nickname);
            listener.onComplete(json);
        } catch (JSONException e) {
            listener.onError(new UiError());
        }
    }
}
