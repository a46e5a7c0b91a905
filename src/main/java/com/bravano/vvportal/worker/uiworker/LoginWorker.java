/*
 * Completes login and logout by turning their outcomes into local broadcasts. A login response is
 * parsed on the shared executor, and its int result is broadcast with the account and password. A
 * non-empty password gives "login_worker_success". An empty or null password gives
 * "third_login_success" with key_is_third_kick_member set. Any exception during parsing broadcasts
 * "login_worker_fail" with code 0. Logout calls stopDownloadAll before sending "logout_success".
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.ResponseWorker;

public class LoginWorker {

    public static void sendLogoutBroadcast() {
        BookViewerWorker.getInstance().stopDownloadAll();
        Intent i = new Intent("logout_success");
        BroadcastTool.sendLocalBroadcast(i);
    }

    public static void parseLogin(final String response, final String account, final String password, boolean isRegister) {
        MyApplication.instance.executorService.execute(new Runnable() {
                                                           @Override
                                                           public void run() {
                                                               try {
                                                                   // Whatever int the parser returns is broadcast as a
                                                                   // success, and receivers interpret the value. Only a
                                                                   // thrown exception leads to the fail path.
                                                                   int result = ResponseWorker.parseLogin(response);
                                                                   onSuccess(result, account, password);
                                                               } catch (Exception e) {
                                                                   LogTool.error(e);
                                                                   onFail(0);
                                                               }
                                                           }
                                                       }
        );
    }

    private static void onSuccess(int result, String account, String password) {
        Intent i = new Intent();
        i.putExtra("key_worker_data", result);
        i.putExtra("key_login_account", account);
        i.putExtra("key_login_pwd", password);
        // TextUtils.isEmpty is true for both null and "". So a login with password "abc" takes the
        // normal action, while one with null takes the third-party action.
        if(!TextUtils.isEmpty(password))
            i.setAction("login_worker_success");
        else {
            i.setAction("third_login_success");
            i.putExtra("key_is_third_kick_member", true);
        }
        BroadcastTool.sendLocalBroadcast(i);

    }

    /**
     * The error code is passed through unchanged, and the parse path here always sends 0.
     */
    public static void onFail(int errorCode) {
        Intent i = new Intent();
        i.setAction("login_worker_fail");
        i.putExtra("key_worker_error_code", errorCode);
        BroadcastTool.sendLocalBroadcast(i);
    }
}
