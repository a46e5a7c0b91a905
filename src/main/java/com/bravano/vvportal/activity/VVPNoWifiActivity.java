package com.bravano.vvportal.activity;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.VVPBaseActivity;
import com.bravano.vvportal.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;
import com.bravano.vvportal.worker.uiworker.DialogFragmentWorker;

/**
 * Base activity that owns the fragment manager and asks, once per launch, whether downloads may
 * use the mobile network. RequestWorker.getSendNoWifiFlag reads the answer from
 * MyApplication.mobileDownloadChecked/mobileDownload.
 */
public class VVPNoWifiActivity extends VVPBaseActivity implements VVPAlertDialog.OnAlertBtnClickListener {
    private static final String TAG_NOT_WIFI = "frag_tag_not_wifi";

    public FragmentManager fragmentManager;

    private NoWifiReceiver noWifiReceiver;

    /**
     * Subclasses may call this before super.onCreate; onCreate calls it when they did not.
     */
    protected void initFragmentManager() {
        fragmentManager = getFragmentManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A manager a subclass set before super.onCreate is kept; the lookup below needs one
        // either way.
        if (fragmentManager == null) {
            initFragmentManager();
        }
        super.onCreate(savedInstanceState);

        // A prompt restored after recreation still points at the old instance.
        VVPAlertDialog dialog = (VVPAlertDialog) fragmentManager.findFragmentByTag(TAG_NOT_WIFI);
        if (dialog != null) {
            dialog.setPosBtnListener(this);
            dialog.setNegBtnListener(this);
        }
    }

    /**
     * Only the activity in front listens, so one prompt is shown and never after state is saved.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A fresh receiver on each resume; onPause unregisters this same instance, so each resume
        // and pause pair registers once.
        noWifiReceiver = new NoWifiReceiver();
        BroadcastTool.registerLocalReceiver(noWifiReceiver, new IntentFilter("action_net_connection_no_wifi"));
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, so no prompt is started once this activity has left
        // the front.
        BroadcastTool.unregisterLocalReceiver(noWifiReceiver);
        super.onPause();
    }

    protected void showNoWifiDialog() {
        DialogFragmentWorker.showNoWifiDialog(getResources(), fragmentManager, TAG_NOT_WIFI, this);
    }

    /**
     * Yes: downloads may use mobile data for the rest of this launch; the waiting download goes on
     * and tells a waiting loading screen when its book can open.
     */
    @Override
    public void onAlertPosClick(String tag, View v) {
        // This activity listens to every alert it shows; only the no-wifi tag changes the download
        // choice.
        if (TAG_NOT_WIFI.equals(tag)) {
            MyApplication.instance.mobileDownloadChecked = true;
            MyApplication.instance.mobileDownload = true;
        }
    }

    /**
     * No: the choice is kept for this launch and a waiting loading screen closes.
     */
    @Override
    public void onAlertNegClick(String tag, View v) {
        if (TAG_NOT_WIFI.equals(tag)) {
            // Both flags are set together: Checked marks that an answer exists for RequestWorker
            // to read.
            MyApplication.instance.mobileDownloadChecked = true;
            MyApplication.instance.mobileDownload = false;
            BroadcastTool.finishLoadingNotOpenBook(-1);
        }
    }

    class NoWifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While a loading screen is open, it alone asks (the screens under it do not).
            if (!MyApplication.instance.notShowNoWifiDialog || VVPNoWifiActivity.this instanceof ViewerLoadingActivity) showNoWifiDialog();
        }
    }
}
