/*
 * Shows a full-screen translucent dialog that holds only a centered indeterminate spinner and
 * cannot be cancelled. newInstance sets the cancel flag, and onCreateDialog builds the view in
 * code without a layout resource.
 */
package com.bravano.vvportal.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.bravano.vvportal.fragment.VVPBaseDialogFragment;

/**
 * 支付等待框: 生成订单/支付期间显示, 不可取消, 由AlipayWorker.hidePayProgressDialog关闭
 */
public class PayProgressDialog extends VVPBaseDialogFragment {

    public static PayProgressDialog newInstance() {
        PayProgressDialog frag = new PayProgressDialog();
        // With cancelling turned off, Back and touches outside the dialog do nothing, so the
        // dialog closes only through an explicit dismiss.
        frag.setCancelable(false);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        FrameLayout content = new FrameLayout(getActivity());
        content.addView(new ProgressBar(getActivity()), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        dialog.setContentView(content);
        return dialog;
    }
}
