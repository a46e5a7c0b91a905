// Stand-in for the QQ sign-in SDK entry point (com.tencent.tauth.Tencent); only what the app calls.
// No QQ client is present: a login answers at once as a user who cancelled, unless a test has
// set an identity with setTestIdentity, which the login then answers with.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    /** The sign-in token handed to UserInfo: openid, access token and the profile nickname. */
    public static class QQToken {
        public final String openId;
        public final String accessToken;
        public final String nickname;

        QQToken(String openId, String accessToken, String nickname) {
            this.openId = openId;
            this.accessToken = accessToken;
            this.nickname = nickname;
        }
    }

    private static QQToken testIdentity;

    private QQToken token;

    /** Test hook: the identity the next logins answer with; null restores the cancelled answer. */
    public static void setTestIdentity(String openId, String accessToken, String nickname) {
        testIdentity = openId == null ? null : new QQToken(openId, accessToken, nickname);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /**
     * Calls the listener before returning; the SDK answers only after the QQ client or sign-in
     * page hands back a result.
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        QQToken identity = testIdentity;
        if (identity == null) {
            listener.onCancel();
            return 0;
        }
        token = identity;
        try {
            JSONObject json = new JSONObject();
            json.put("ret", 0);
            json.put("openid", identity.openId);
            json.put("access_token", identity.accessToken);
            listener.onComplete(json);
        } catch (JSONException e) {
            listener.onError(new UiError());
        }
        return 0;
    }

    /** No QQ client ever returns a result, so there is nothing to hand on. */
    public static boolean handleResultData(Intent data, IUiListener listener) {
        return false;
    }

    public QQToken getQQToken() {
        return token;
    }

    public String getOpenId() {
        return token == null ? null : token.openId;
    }
}
