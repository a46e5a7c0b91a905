/*
 * Applies shared window styling and sizing to Dialogs. initDialogStyle removes the title and the
 * default background. Each size method takes the dialog's Window, sets its gravity and calls
 * setLayout in pixels, using dimension resources on tablets (DimensionTool.isPad) and screen-based
 * sizes from DimensionTool elsewhere. Float sizes are truncated to int by the casts.
 */
package com.bravano.vvportal.tools;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.bravano.vvportal.R;
import com.bravano.vvportal.uidimension.DimensionTool;

public class DialogTool {

    /**
     * Must run before the dialog's content view is set, because requestWindowFeature is rejected
     * once content has been added. The transparent background lets the layout's own shape show
     * through.
     */
    public static void initDialogStyle(Dialog dialog, boolean cancelOutSide) {
        //设置Dialog标题隐藏
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //点击外面是否消失
        dialog.setCanceledOnTouchOutside(cancelOutSide);
        //去掉Dialog的默认背景，使背景透明
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public static void setViewerMenuDialogSize(Dialog dialog, Resources res) {
        float widthPx;
        // Height is always the full screen height. Tablets get a resource width and phones the
        // full screen width, and the window is pinned to the left edge.
        float heightPx = DimensionTool.getHeightPX();
        if (DimensionTool.isPad()) {
            widthPx = res.getDimension(R.dimen.viewer_menu_dialog_width);
        } else {
            widthPx = DimensionTool.getWidthPX();
        }
        Window w = dialog.getWindow();
        w.setGravity(Gravity.LEFT);
        w.setLayout((int) widthPx, (int) heightPx);
    }

    public static void setLoginDialogSize(Dialog dialog, Resources res, int type, boolean isLandWide) {
        Window w = dialog.getWindow();

        float widthPx;
        float heightPx;

        if (DimensionTool.isPad()) {
            // On tablets, type picks the size: 0 uses the login dimens, 1 the password-change
            // dimens, and any other value a raw 900x800 pixels. Off tablets, type is ignored.
            switch (type) {
                case 0:
                    heightPx = res.getDimension(R.dimen.login_dialog_height);
                    widthPx = res.getDimension(R.dimen.login_dialog_width);
                    break;
                case 1:
                    heightPx = res.getDimension(R.dimen.mod_password_dialog_height);
                    widthPx = res.getDimension(R.dimen.mod_password_dialog_width);
                    break;
                default:
                    heightPx = 800;
                    widthPx = 900;
                    break;
            }
        } else if (isLandWide) {
            widthPx = DimensionTool.getWidthPX();
            heightPx = DimensionTool.getHeightPX();
        } else {
            // Leaves a 5% margin; for example, a 1080x1920 screen gives 1026x1824.
            widthPx = DimensionTool.getWidthPX() * 0.95f;
            heightPx = DimensionTool.getHeightPX() * 0.95f;
        }

        w.setLayout((int) widthPx, (int) heightPx);
    }

    public static void setPayDialogSize(Dialog dialog, Resources resources) {
        Window w = dialog.getWindow();
        w.setGravity(Gravity.CENTER);
        w.setLayout((int) resources.getDimension(R.dimen.pay_dialog_width),
                    (int) resources.getDimension(R.dimen.pay_dialog_height));
    }

    public static void setShareDialogSize(Dialog dialog, Resources resources) {
        Window w = dialog.getWindow();
        w.setGravity(Gravity.CENTER);
        // Height wraps the content, so only the width is fixed.
        w.setLayout((int) resources.getDimension(R.dimen.share_dialog_width),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static void setAlertDialogSize(Dialog dialog, Resources resources) {
        Window w = dialog.getWindow();
        w.setGravity(Gravity.CENTER);
        w.setLayout((int) resources.getDimension(R.dimen.alert_dialog_width),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static void setBottomDialogSize(Dialog dialog, Resources resources) {
        Window w = dialog.getWindow();
        int w2;

        // Tablets use the resource width, other devices the full screen width; the height wraps
        // the content.
        if (DimensionTool.isPad()) {
            w2 = (int) resources.getDimension(R.dimen.bottom_dialog_width);
        }
        else {
            w2 = DimensionTool.getWidthPX();
        }

        w.setGravity(Gravity.BOTTOM);
        w.setLayout(w2, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static void setAudioPlaylistSize(Dialog dialog) {
        Window w = dialog.getWindow();

        float widthPx = DimensionTool.getWidthPX();
        // Takes 70% of the screen height, so 1920 px gives 1344 px, at full width and anchored to
        // the bottom.
        float heightPx = (DimensionTool.getHeightPX() * 0.7f);

        w.setGravity(Gravity.BOTTOM);
        w.setLayout((int) widthPx, (int) heightPx);
    }

    public static void setAudioProgressSize(Dialog dialog, Resources resources) {
        Window w = dialog.getWindow();

        float width = resources.getDimension(R.dimen.viewer_audio_progress_view_width);
        float height = resources.getDimension(R.dimen.viewer_audio_progress_view_height);

        w.setGravity(Gravity.CENTER);
        w.setLayout((int) width, (int) height);
    }

    public static void setDialogAnim(Dialog dialog, int anim) {
        Window w = dialog.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        // Writes windowAnimations, which takes a style resource id, onto the LayoutParams object
        // returned by getAttributes.
        lp.windowAnimations = anim;
    }
}
