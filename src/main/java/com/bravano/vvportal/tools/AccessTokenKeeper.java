/*
 * Saves a Weibo OAuth2 token's uid, token string and expiry time in a private preferences file,
 * and rebuilds the token only when a token string was saved.
 */
package com.bravano.vvportal.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 微博授权token保存在SharedPreferences中
 */
public final class AccessTokenKeeper {

    private static final String PREFS_NAME = "weibo_access_token";
    private static final String KEY_UID = "uid";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EXPIRES_TIME = "expires_time";

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        if (context == null || token == null) return;
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A readAccessToken call right after this therefore already sees the new values.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_UID, token.getUid())
                .putString(KEY_ACCESS_TOKEN, token.getToken())
                .putLong(KEY_EXPIRES_TIME, token.getExpiresTime())
                .apply();
    }

    /**
     * @return 没有保存过时返回null
     */
    public static Oauth2AccessToken readAccessToken(Context context) {
        if (context == null) return null;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Whether a token exists is judged by the token key alone. A missing uid or expiry then
        // falls back to the defaults given below.
        if (!prefs.contains(KEY_ACCESS_TOKEN)) return null;
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.setUid(prefs.getString(KEY_UID, ""));
        token.setToken(prefs.getString(KEY_ACCESS_TOKEN, ""));
        token.setExpiresTime(prefs.getLong(KEY_EXPIRES_TIME, 0));
        return token;
    }
}
