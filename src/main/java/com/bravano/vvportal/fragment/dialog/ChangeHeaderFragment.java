/*
 * Offers camera, photo and cancel buttons in a bottom dialog. The host registers an
 * OnHeaderClickListener through setOnHeaderClickListener; a click on camera or photo is forwarded
 * to it, and any accepted click then dismisses the dialog. Views are found and listeners bound in
 * onCreateView, and the bottom size is applied on each onStart.
 */
package com.bravano.vvportal.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.fragment.VVPBaseDialogFragment;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.UITool;

public class ChangeHeaderFragment extends VVPBaseDialogFragment implements View.OnClickListener {
    private View btnCamera,btnPhoto,btnCancel;

    private OnHeaderClickListener mOnHeaderClickListener;

    public static ChangeHeaderFragment newInstance() {
        ChangeHeaderFragment frag = new ChangeHeaderFragment();
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogTool.initDialogStyle(getDialog(),true);
        View view = inflater.inflate(R.layout.dialog_change_header ,container,false);
        getViews(view);
        setListeners();
        return view;
    }

    private void setListeners() {
        btnCamera.setOnClickListener(this);
        btnPhoto.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        setBtnClickable(true);
    }

    /**
     * Sets clickability of all three buttons together; it is called with true once the listeners
     * are bound.
     */
    private void setBtnClickable(boolean clickable) {
        btnCamera.setClickable(clickable);
        btnPhoto.setClickable(clickable);
        btnCancel.setClickable(clickable);
    }

    private void getViews(View view) {
        btnCamera = view.findViewById(R.id.btn_head_dialog_camera);
        btnPhoto = view.findViewById(R.id.btn_head_dialog_photo);
        btnCancel = view.findViewById(R.id.btn_head_dialog_cancel);
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogTool.setBottomDialogSize(getDialog(),getResources());
    }

    @Override
    public void onClick(View v) {
        // A tap that UITool.quickClick flags is dropped entirely, so the dialog stays open and no
        // callback fires.
        if (UITool.quickClick()) return;

        // Cancel has no case and goes straight to the dismiss; the listener must be set before a
        // camera or photo tap, or the call throws NullPointerException.
        switch (v.getId()) {
            case R.id.btn_head_dialog_camera:
                mOnHeaderClickListener.onCameraClick();
                break;

            case R.id.btn_head_dialog_photo:
                mOnHeaderClickListener.onPhotoClick();
                break;

        }
        dismissAllowingStateLoss();
    }

    public void setOnHeaderClickListener(OnHeaderClickListener mOnHeaderClickListener) {
        this.mOnHeaderClickListener = mOnHeaderClickListener;
    }

    /**
     * Receives which source the user picked; the dialog is already closing when either method is
     * called.
     */
    public interface OnHeaderClickListener {
        void onCameraClick();

        void onPhotoClick();
    }
}
