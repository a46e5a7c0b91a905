/*
 * Lazily created singleton that parses the recommendation page response on the shared executor. It
 * reports the outcome as a local broadcast: rec_success, or rec_fail with error code 0.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.ResponseWorker;

public class RecommendWorker {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private volatile static RecommendWorker instance = null;

    public static RecommendWorker getInstance() {
        if (instance == null) {
            synchronized (RecommendWorker.class) {
                if (instance == null) {
                    instance = new RecommendWorker();
                }
            }
        }
        return instance;
    }

    private RecommendWorker() {}

    public void parseRecData(final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //推荐页版本号为0
                    int result = ResponseWorker.parsePageData(response, 0, 1);

                    if (result == 1) {
                        RecommendWorker.this.onSuccess();
                    } else {
                        RecommendWorker.this.onFail(0);
                    }

                } catch (Exception e) {
                    LogTool.error(e);
                    RecommendWorker.this.onFail(0);
                }
            }
        });
    }

    private void onFail(int errorCode) {
        Intent i = new Intent("rec_fail");
        i.putExtra("key_worker_error_code", errorCode);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void onSuccess() {
        Intent i = new Intent("rec_success");
        BroadcastTool.sendLocalBroadcast(i);
    }
}
