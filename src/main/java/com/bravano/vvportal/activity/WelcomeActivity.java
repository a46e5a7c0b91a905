/*
 * Launch screen. Without mounted storage it shows only an alert whose quit button ends the
 * process. Otherwise it shows the welcome layout, resets the mobile-download flags on a fresh
 * start, and leaves the token and member chain to VVPTokenActivity.
 */
package com.bravano.vvportal.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.tools.FileTool;

public class WelcomeActivity extends VVPBookshelfActivity implements VVPAlertDialog.OnAlertBtnClickListener{
	private final static String TAG_DIALOG_ALERT = "dialog_alert";

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Without storage the token flow does not start (VVPTokenActivity); the only way out is the
		// alert's quit button.
		super.onCreate(savedInstanceState);
		if (!FileTool.sdCardIsMounted()) {
			VVPAlertDialog dialog = (VVPAlertDialog) getFragmentManager()
					.findFragmentByTag(TAG_DIALOG_ALERT);

			// A dialog restored after recreation is reused instead of shown again; its listener is
			// set again either way.
			if (dialog == null) {
				Resources res = getResources();
				dialog = VVPAlertDialog
						.newInstance(TAG_DIALOG_ALERT,
								res.getString(R.string.quit), null,
								res.getString(R.string.sd_card_error), null,
								false, false);
				dialog.show(getFragmentManager(), TAG_DIALOG_ALERT);
			}
			dialog.setPosBtnListener(this);

		} else {
			// The flags are reset only on a fresh launch, not when the activity is recreated.
			if (savedInstanceState == null) {
				MyApplication.instance.mobileDownload = false;
				MyApplication.instance.mobileDownloadChecked = false;
			}

			setContentView(R.layout.activity_welcome);
		}
	}

	@Override
	public void onAlertPosClick(String tag, View v) {
		System.exit(0);
	}

	@Override
	public void onAlertNegClick(String tag, View v) {
	}
}
