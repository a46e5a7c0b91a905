// Stand-in for the Weibo SDK's access token (com.sina.weibo.sdk.auth.Oauth2AccessToken): the app's
// callers plus the plain accessors a token store needs.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    private String uid = "";
    private String token = "";
    private long expiresTime;

    /** Reads access_token, expires_in (seconds) and uid from an auth answer. */
    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        Oauth2AccessToken t = new Oauth2AccessToken();
        if (bundle != null) {
            t.setToken(bundle.getString("access_token", ""));
            t.setUid(bundle.getString("uid", ""));
            String expiresIn = bundle.getString("expires_in");
            if (!TextUtils.isEmpty(expiresIn) && TextUtils.isDigitsOnly(expiresIn)) {
                t.setExpiresTime(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L);
            }
        }
        return t;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && expiresTime > System.currentTimeMillis();
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        this.expiresTime = expiresTime;
    }
}
