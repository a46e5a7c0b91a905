/*
 * Acts as a second client that posts form-encoded requests straight to the harness server's data
 * API on the loopback address, so tests can create accounts and sign them in or out without the
 * app's screens. Every request starts with this device's token and its userId, then adds the
 * caller's name/value pairs, and the JSON reply is returned whole. register chains three calls in
 * order: request a code, check it, then create the account. logout and login send whatever userId
 * is held, so before register they send -1.
 */
package com.bravano.vvportal.login;

import com.bravano.vvportal.AppHarness;
import com.bravano.vvportal.tools.VVPMD5;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;

/** A second phone talking to the replacement server with its own device token (no app). */
final class OtherDevice {
    private final String token;
    /**
     * Set only by register, from the reply's user_id; login leaves it unchanged.
     */
    int userId = -1;

    OtherDevice(String token) {
        this.token = token;
        // Touches the harness server at construction and drops the result; call looks the server
        // up again for each request.
        AppHarness.server();
    }

    /** Registers the account with a code as the app would (password sent as its MD5); this device then holds the session. */
    OtherDevice register(String account, String pwd) throws Exception {
        call("getCode", "account", account, "action", "1");
        // Reads the code the server last issued for this account, so getCode must have run first.
        call("verifyCode", "account", account, "code", AppHarness.server().lastCode(account));
        // The password goes as its MD5 digest, as in login, and the nested user object's user_id
        // becomes this device's userId.
        userId = call("regist", "account", account, "password", VVPMD5.md5(pwd)).getJSONObject("user").getInt("user_id");
        return this;
    }

    int logout() throws Exception {
        return call("logout").getInt("status");
    }

    int login(String account, String pwd) throws Exception {
        return call("login", "account", account, "password", VVPMD5.md5(pwd)).getInt("status");
    }

    /**
     * kv alternates names and values, and an odd count makes kv[i + 1] throw
     * ArrayIndexOutOfBoundsException. Only values are URL-encoded. For example, call("logout")
     * after register gave userId 7 posts token=phone-b&userId=7.
     */
    JSONObject call(String api, String... kv) throws Exception {
        StringBuilder b = new StringBuilder("token=" + token + "&userId=" + userId);
        for (int i = 0; i < kv.length; i += 2) b.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        // The request goes to the server's httpPort on the loopback address, under
        // /index.php/manager/data/ followed by the API name.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + AppHarness.server().httpPort() + "/index.php/manager/data/" + api).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = c.getOutputStream()) {
            o.write(b.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            // Copies the reply in 4096-byte chunks until read stops returning data; the UTF-8 body
            // must be one JSON object or the JSONObject constructor throws.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return new JSONObject(out.toString("UTF-8"));
    }
}
