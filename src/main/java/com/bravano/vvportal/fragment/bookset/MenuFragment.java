/*
 * Shows a side menu dialog that slides in from the left, with two buttons that report to a
 * registered OnMenuClickListener and then close the dialog. The layout is inflated and wired in
 * onCreateView, and the window's width, height, gravity and animation are set in onStart. A host
 * must call setOnMenuClickListener before the user taps, because onClick calls the listener
 * directly.
 */
package com.bravano.vvportal.fragment.bookset;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.bravano.vvportal.R;
import com.bravano.vvportal.fragment.VVPBaseDialogFragment;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.uidimension.DimensionTool;

public class MenuFragment extends VVPBaseDialogFragment implements View.OnClickListener {

    /**
     * Receives the menu choice. It is set by the host through setOnMenuClickListener.
     */
    private OnMenuClickListener menuClickListener;

    private View btnPersonal,btnPrimary;

    public static MenuFragment getInstance() {
        return new MenuFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogTool.initDialogStyle(getDialog(), true);
        View view = inflater.inflate(R.layout.fragment_book_set_menu, container, false);

        setViews(view);

        setListeners();
        return view;
    }

    private void setListeners() {
        btnPersonal.setOnClickListener(this);
        btnPrimary.setOnClickListener(this);
    }

    private void setViews(View view) {
        btnPersonal = view.findViewById(R.id.btn_book_set_menu_personal);
        btnPrimary = view.findViewById(R.id.btn_book_set_menu_primary);
    }

    @Override
    public void onStart() {
        super.onStart();

        // This runs on every start, so the window is sized again each time the dialog becomes
        // visible.
        setDialogSize();
    }


    private void setDialogSize() {
        DisplayMetrics dm = DimensionTool.getDisplayMetrics();

        //弹窗尺寸
        Resources resources = getResources();
        Dialog dialog = getDialog();

        //菜单尺寸
        int dialogHeight = dm.heightPixels;
        int dialogWidth;
        if (!DimensionTool.isPad()) {
            // On phones the width is 70% of the screen, e.g. 1080 px wide gives (int)(756.0) = 756
            // px. Pads use a fixed dimension resource instead.
            dialogWidth = (int) (dm.widthPixels * 0.7);
        } else {
            dialogWidth = (int) resources.getDimension(R.dimen.window_book_set_menu_width);
        }

        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.left_menu_anim);
        // The window is pinned to the left edge and plays the left_menu_anim style, so the panel
        // behaves as a side drawer.
        window.setGravity(Gravity.LEFT);

        window.setLayout(dialogWidth, dialogHeight);
    }

    public void setOnMenuClickListener(OnMenuClickListener menuClickListener) {
        this.menuClickListener = menuClickListener;
    }

    @Override
    public void onClick(View v) {
        // UITool.quickClick filters rapid repeat taps. When it returns true, the tap is ignored
        // entirely.
        if (!UITool.quickClick()) {
            switch (v.getId()) {
                case R.id.btn_book_set_menu_primary:
                    // The listener is told before dismissAllowingStateLoss, which dismisses even
                    // if the host's state has already been saved.
                    menuClickListener.onHomePageClick();
                    dismissAllowingStateLoss();
                    break;
                case R.id.btn_book_set_menu_personal:
                    menuClickListener.onPersonalPageClick();
                    dismissAllowingStateLoss();
                    break;
            }
        }
    }

    /**
     * Callback contract for the two menu entries: the primary button maps to onHomePageClick and
     * the personal button to onPersonalPageClick.
     */
    public interface OnMenuClickListener {
        void onHomePageClick();
        void onPersonalPageClick();
    }

}
