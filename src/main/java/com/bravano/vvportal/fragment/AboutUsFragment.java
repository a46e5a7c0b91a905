/*
 * Shows the company logo, app version, mail and phone number, first from values cached in
 * preferences and then, when the cache is more than a day old and the network is up, from a fresh
 * server response. onCreate registers the local receiver and loads the cache, and onCreateView
 * inflates and fills the views before asking the server. The response is parsed on the
 * application's executor, written back to preferences, and a local broadcast returns control to
 * AboutUsReceiver, which redraws the views from the updated fields. The receiver is unregistered
 * in onDestroy.
 */
package com.bravano.vvportal.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.VVPTokenActivity;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.worker.PrefsWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.network.ResponseWorker;

public class AboutUsFragment extends VVPBaseFragment {

    private NetworkImageView ivLogo;
    private TextView tvVersion;
    private TextView tvMail;
    private TextView tvTel;

    private String name;
    private String logo;
    private String tel;
    private String mail;

    private VVPTokenActivity mActivity;
    private AboutUsReceiver mReceiver;

    public static AboutUsFragment newInstance() {
        return new AboutUsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must be a VVPTokenActivity, or this cast throws ClassCastException.
        mActivity = (VVPTokenActivity) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate so it no longer gets company info
        // broadcasts after the fragment is gone.
        BroadcastTool.unregisterLocalReceiver(mReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initReceiver();
        // Indices 0 to 3 are read as name, logo, tel and mail, the same order doRequest takes from
        // the parsed response and passes to putCompanyInfo.
        String[] companyInfo = PrefsWorker.getCompanyInfo();
        name = companyInfo[0];
        logo = companyInfo[1];
        tel = companyInfo[2];
        mail = companyInfo[3];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_about_us, container, false);
        getViews(view);
        setViews();
        getServerData();
        return view;
    }

    private void getViews(View view) {
        ivLogo = (NetworkImageView) view.findViewById(R.id.iv_about_us_company_logo);
        tvVersion = (TextView) view.findViewById(R.id.iv_about_us_company_version);
        tvMail = (TextView) view.findViewById(R.id.iv_about_us_company_mail);
        tvTel = (TextView) view.findViewById(R.id.iv_about_us_company_tel);
    }

    private void setViews() {
        ImageTool.setImageUrl(ivLogo, logo, false, -1);

        // The version shown is this literal, formatted into the company_version string resource.
        TextTool.setText(tvVersion, String.format(getString(R.string.company_version), "2.10.2"));
        TextTool.setText(tvMail, String.format(getString(R.string.company_mail), mail));
        TextTool.setText(tvTel, String.format(getString(R.string.company_tel), tel));
    }

    private void getServerData() {
        if (RequestWorker.networkIsAvailable()) {
            long lastTime = PrefsWorker.getCompanyTime();
            // Both sides are in seconds, and 24 * 60 * 60 = 86400, so with a last time of 1000 a
            // refresh happens once the current time passes 87400. Within that window no request
            // and no broadcast is made, and the cached values stay on screen.
            if ((System.currentTimeMillis() / 1000) - lastTime > 24 * 60 * 60)
                doRequest();
        } else
            getServiceDataFail();
    }

    private void doRequest() {
        RequestWorker.getCompanyInfo(null, new VVPRequestCallback() {
            @Override
            public void onResponse(final String response) {
                // Parsing and caching run on the application's executor, not on the main thread;
                // the result reaches the views only through the local broadcast sent afterwards.
                MyApplication.instance.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String[] infoStr = ResponseWorker.parseGetCompanyInfo(response);
                            // A null result from the parser is treated like a failed request: no
                            // field or cache is touched.
                            if (infoStr!=null) {
                                name = infoStr[0];
                                logo = infoStr[1];
                                tel = infoStr[2];
                                mail = infoStr[3];
                                // 写入网络层数据缓存文件
                                PrefsWorker.putCompanyInfo(name, logo, tel, mail);
                                // 发消息反馈成功信息
                                getServiceDataSuccess();
                            } else
                                getServiceDataFail();
                        } catch (Exception e) {
                            // Any exception while parsing or caching is logged and reported as a
                            // failure broadcast, so the cached values remain in use.
                            LogTool.error(e);
                            getServiceDataFail();
                        }
                    }
                });
            }

            @Override
            public void onError() {
                getServiceDataFail();
            }
        });
    }

    private void getServiceDataSuccess() {
        // The action string must match the one added in initReceiver, or the receiver never sees
        // it.
        BroadcastTool.sendLocalBroadcast(new Intent("get_company_info_success"));
    }

    private void getServiceDataFail() {
        BroadcastTool.sendLocalBroadcast(new Intent("get_company_info_fail"));
    }

    private void initReceiver() {
        mReceiver = new AboutUsReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("get_company_info_success");
        mFilter.addAction("get_company_info_fail");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    /**
     * 本地广播
     *
     */
    class AboutUsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "get_company_info_success":
                    // Redraws with the fields just replaced by doRequest.
                    setViews();
                    break;
                // A failure changes nothing on screen; the values already shown stay.
                case "get_company_info_fail":
                default:
                    break;
            }
        }
    }

}
