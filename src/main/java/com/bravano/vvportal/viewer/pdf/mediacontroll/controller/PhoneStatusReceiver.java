/*
 * Sets the shared MediaManager's audio play mode to 0 when an outgoing call is placed, or when the
 * phone is ringing or off-hook; an idle call state changes nothing.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * 电话切换状态接收器
 * 
 */
public class PhoneStatusReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
			// 暂停音频播放
			MediaManager.getInstance().changeAudioPlayMode(0);
		} else {
			// Any other action falls through to the current call state read from TelephonyManager.
			TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			switch (telManager.getCallState()) {
			case TelephonyManager.CALL_STATE_RINGING:
				// 来电时暂停音频播放
				MediaManager.getInstance().changeAudioPlayMode(0);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// 暂停音频播放
				MediaManager.getInstance().changeAudioPlayMode(0);
				break;
			}
		}
	}
}
