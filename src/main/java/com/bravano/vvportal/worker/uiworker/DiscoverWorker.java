/*
 * Parses discover-page responses on the app's shared executor and reports each outcome as a local
 * broadcast. flag 30 marks category data and 31 marks rank data, and the flag selects the action
 * name. The error code sent is 0 in every failure case.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.ResponseWorker;

public class DiscoverWorker {

    /**
     * 解析发现页的分类数据
     */
    public static void parseCategory(final String data) {
        final int flag = 30;
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Success means only that parsing did not throw, since parseCategory returns
                    // nothing.
                    ResponseWorker.parseCategory(data);
                    onSuccess(flag);
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0, flag);
                }
            }
        });
    }

    /**
     * 解析rank分页数据
     */
    public static void parseRankData(final String data) {
        final int flag = 31;
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only a result of exactly 1 counts as success; any other value is reported as
                    // a failure with code 0.
                    int rel = ResponseWorker.parsePageData(data, 2, 2);
                    if (rel == 1) {
                        onSuccess(flag);
                    } else {
                        onFail(0, flag);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0, flag);
                }
            }
        });
    }

    /**
     * Flag 31 maps to the rank actions and any other flag to the index ones. For example, flag 30
     * yields "dis_index_fail".
     */
    private static void onFail(int errorCode, int flag) {
        Intent intent = new Intent();
        if (flag == 31) {
            intent.setAction("dis_rank_fail");
        } else {
            intent.setAction("dis_index_fail");
        }
        intent.putExtra("key_worker_error_code", errorCode);
        intent.putExtra("key_worker_flag", flag);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    /**
     * Uses the same flag mapping as onFail; the success intent carries only the flag.
     */
    private static void onSuccess(int flag) {
        Intent intent = new Intent();
        if (flag == 31) {
            intent.setAction("dis_rank_success");
        } else {
            intent.setAction("dis_index_success");
        }
        intent.putExtra("key_worker_flag", flag);
        BroadcastTool.sendLocalBroadcast(intent);
    }

}
