/*
 * Parses responses for the code request, code verification, phone binding and password change on
 * the shared executor, then broadcasts the outcome. Whatever integer the parser returns is
 * broadcast as success data, so the receiver has to check that value itself. Only a thrown
 * exception produces a failure broadcast, with error code 0. The caller's flag picks the action:
 * 40, 41 and 45 share the step-one actions, 43 uses step two, and 44 uses the password-change
 * actions.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.ResponseWorker;

import java.io.Serializable;

public class RegisterWorker {

    //解析获取验证码
    public static void parseGetCode(final int flag, final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = ResponseWorker.parseGetCode(response);
                    // The result is boxed to an Integer, which is Serializable, so the cast in
                    // onSuccess holds.
                    onSuccess(result, flag);
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0, flag);
                }
            }
        });
    }

    //解析验证验证码
    public static void parseVerify(final int flag, final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = ResponseWorker.parseVerify(response);
                    onSuccess(result, flag);
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0, flag);
                }
            }
        });
    }

    //解析绑定手机号
    public static void parseBindPN(final int flag, final byte[] response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Unlike the other parsers here, this one receives the response as raw bytes.
                    int result = ResponseWorker.parseBindPN(response);
                    onSuccess(result, flag);
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0, flag);
                }
            }
        });
    }

    //解析忘记/修改密码;
    public static void parseChange(final int flag, final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = ResponseWorker.parseChange(response);
                    onSuccess(result, flag);
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0, flag);
                }
            }
        });
    }

    private static void onFail(int errorCode, int workerFlag) {
        Intent i = new Intent();

        // Any flag outside 40, 41, 43, 44 and 45 leaves the intent without an action, yet the
        // intent is still sent.
        if (workerFlag == 40
                || workerFlag == 41
                || workerFlag == 45)
            i.setAction("register_one_fail");
        else if (workerFlag == 43)
            i.setAction("register_two_fail");
        else if (workerFlag == 44)
            i.setAction("register_modify_pass_fail");

        // The flag is attached as well as the error code, so a receiver of the shared step-one
        // actions can tell 40, 41 and 45 apart.
        i.putExtra("key_worker_error_code", errorCode);
        i.putExtra("key_worker_flag", workerFlag);

        BroadcastTool.sendLocalBroadcast(i);
    }

    private static void onSuccess(Object data, int workerFlag) {
        Intent i = new Intent();

        if (workerFlag == 40
                || workerFlag == 41
                || workerFlag == 45)
            i.setAction("register_one_success");
        else if (workerFlag == 43)
            i.setAction("register_two_success");
        else if (workerFlag == 44)
            i.setAction("register_modify_pass_success");

        i.putExtra("key_worker_data", (Serializable) data);
        i.putExtra("key_worker_flag", workerFlag);

        BroadcastTool.sendLocalBroadcast(i);
    }
}
