/*
 * Builds short, centered toasts from custom layouts: one with a success or failure icon beside the
 * text, one with text only. Each call inflates a fresh view and creates a new Toast, so nothing is
 * shared between calls. As with any Toast, calls must run on a thread with a Looper, normally the
 * main thread.
 */
package com.bravano.vvportal.worker;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravano.vvportal.R;

public class ToastWorker {

    /**
     * 支付成功 或者支付失败的toast
     */
    public static void showPayToast(Context context, String str, boolean success) {
        Toast payToast = new Toast(context);
        // Inflated with a null parent because the toast owns the view; the layout must contain
        // tv_toast and iv_toast for the lookups below to find them.
        View toastView = LayoutInflater.from(context).inflate(R.layout.layout_toast, null);
        TextView tv = (TextView) toastView.findViewById(R.id.tv_toast);
        ImageView iv = (ImageView) toastView.findViewById(R.id.iv_toast);
        payToast.setGravity(Gravity.CENTER, 0, 0);
        payToast.setDuration(Toast.LENGTH_SHORT);
        payToast.setView(toastView);
        tv.setText(str);
        // The icon is the only part that depends on success; text, position and duration are the
        // same for both outcomes.
        if (success) {
            iv.setImageResource(R.mipmap.ic_pay_toast_success);
        } else {
            iv.setImageResource(R.mipmap.ic_pay_toast_fail);
        }
        payToast.show();
    }

    public static void showNoImgToast(Context context, String str) {
        Toast payToast = new Toast(context);
        // Uses the text-only layout, so only tv_toast is looked up.
        View toastView = LayoutInflater.from(context).inflate(R.layout.layout_toast_no_img, null);
        TextView tv = (TextView) toastView.findViewById(R.id.tv_toast);
        payToast.setGravity(Gravity.CENTER, 0, 0);
        payToast.setDuration(Toast.LENGTH_SHORT);
        payToast.setView(toastView);
        tv.setText(str);
        payToast.show();
    }
}
