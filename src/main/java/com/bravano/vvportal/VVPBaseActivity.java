/*
 * Hides the soft keyboard on every touch-down in the activity, then passes the event on to normal
 * dispatch.
 */
package com.bravano.vvportal;

import android.app.Activity;
import android.view.MotionEvent;

import com.bravano.vvportal.tools.UITool;

public class VVPBaseActivity extends Activity {


	/**
	 * 隐藏输入框
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			UITool.hideInput(this);
		}
		return super.dispatchTouchEvent(ev);
	}
}
