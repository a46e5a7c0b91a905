/*
 * Shows a service web page whose URL, id and type come from the launching intent, adding the
 * signed-in member's id to the URL when there is one. The activity closes at once if the URL or
 * the id is missing. Alongside the page it asks PersonalWorker for the service info at most once
 * per activity, even across recreation, because hasSendRequest is kept in the saved state. On
 * destroy it broadcasts quit_service_activity and cancels the Volley requests that carry this
 * instance's tag.
 */
package com.bravano.vvportal.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.PersonalWorker;

public class ServiceWebActivity extends Activity implements View.OnClickListener {

	private WebView webView;
	private View btnReturn,btnRefresh;
	
	private String url,volleyTag;
	private int id,serviceType;
	
	/**
	 * Set to true as soon as getServiceInfo sends its request; it is saved and restored so that a
	 * recreated activity does not send the request again.
	 */
	private boolean hasSendRequest;
	
	@Override
	protected void onDestroy() {
		BroadcastTool.sendLocalBroadcast(new Intent("quit_service_activity"));
		MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("hasSendRequest", hasSendRequest);
	}

	private void restoreData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			hasSendRequest = savedInstanceState.getBoolean("hasSendRequest");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UITool.setScreenPortAtPhone(this);
		setContentView(R.layout.activity_service);

		getViews();
		setViews();

		Intent i = getIntent();
		// The timestamp makes the tag differ between instances, so cancelAll in onDestroy touches
		// only requests tagged for this one.
		volleyTag = "service_activity" + System.currentTimeMillis();

		if (i != null) {
			url = i.getStringExtra("bundle_key_service_url");
			id = i.getIntExtra("bundle_key_service_id", -1);
			serviceType = i.getIntExtra("bundle_key_service_type", -1);
		}

		if (!TextUtils.isEmpty(url) && id != -1) { // 跳转的地址
			if (MyApplication.instance.member != null) { // 用户不为空
				url = UIWorker.setUrlWithUserId(url, id, MyApplication.instance.member.id, false);
			}

			// Restoring before getServiceInfo is what lets a recreated activity skip a request it
			// has already sent.
			restoreData(savedInstanceState);
			loadUrl(url);
			getServiceInfo();
		} else {
			finish();
		}
	}

	private void setViews() {
		btnRefresh.setOnClickListener(this);
		btnReturn.setOnClickListener(this);

		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setJavaScriptEnabled(true);

		webView.setWebViewClient(new ServiceWebViewClient());
	}

	private void getViews() {
		webView = (WebView)findViewById(R.id.web_view_service);
		btnReturn = findViewById(R.id.btn_service_return);
		btnRefresh = findViewById(R.id.btn_service_refresh);
	}

	/**
	 * Sends nothing when offline, when a request was already sent, or when serviceType is -1 (no
	 * type extra). The flag is never cleared, so the refresh button sends a request only if every
	 * earlier attempt was skipped, for example while offline.
	 */
	private void getServiceInfo() {
		if (RequestWorker.networkIsAvailable() && !hasSendRequest && serviceType != -1) {
			hasSendRequest = true;
			PersonalWorker.getServiceInfo(id, serviceType);
		}
	}

	private void loadUrl(String url) {
		webView.loadUrl(url);
		webView.requestFocus();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_service_return:
				finish();
				break;
			case R.id.btn_service_refresh:
				webView.reload();
				getServiceInfo();
				break;
			default:
				break;
		}
	}

	class ServiceWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

	}

}
