package com.bravano.vvportal.viewer.pdf.mediacontroll.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaBaseEntity;

/**
 * Hosts a PageLinkVideoBox that fills the screen for one media entity. newInstance packs the
 * entity, two style flags and a start position into the arguments, and onCreate reads them back.
 * onCreateView builds the box, hands it the book state, orientation and start position, and shows
 * its toolbar. The host then drives playback through startVideo, pauseVideo and getPlayPosition.
 * Each of these does nothing, or returns 0, until the view has been created.
 */
public class FullScreenVideo extends Fragment{

    //fields
    private BookActivity mActivity;
    /**
     * Playback position to resume from; copied into the box in setView.
     */
    private int startPosition;

    //controls
    private RelativeLayout mRootGroup;
    private PageLinkVideoBox pageLinkVideoBox;
    private MediaBaseEntity mMediaEntity;

    //flag 全屏样式，全屏状态
    private boolean isFullscreenStyle;
    private boolean isFullscreenState;

    /**
     * The entity goes in as a Serializable, so the bundle keeps its own copy under "mediaEntity".
     */
    public static FullScreenVideo newInstance(boolean isFullscreenStyle, boolean isFullscreenState,MediaBaseEntity mediaEntity, int startPos) {
        FullScreenVideo frag = new FullScreenVideo();
        Bundle data = new Bundle();
        data.putSerializable("mediaEntity", mediaEntity);
        data.putBoolean("fullscreenStyle", isFullscreenStyle);
        data.putBoolean("fullscreenState", isFullscreenState);
        data.putInt("startPosition", startPos);
        frag.setArguments(data);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BookActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if(data != null){
            mMediaEntity = (MediaBaseEntity) data.getSerializable("mediaEntity");
            // Both flags default to true when their keys are missing.
            isFullscreenStyle = data.getBoolean("fullscreenStyle", true);
            isFullscreenState = data.getBoolean("fullscreenState", true);
            // With no stored position, playback starts from 0.
            startPosition = data.getInt("startPosition", 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootGroup = (RelativeLayout) inflater.inflate(R.layout.viewer_layout_fullscreen_video, container, false);

        //设置控件
        setView();
        return mRootGroup;
    }

    private void setView() {
        //屏蔽点击背景事件
        mRootGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The box is built in code and added to the inflated root before its layout params are
        // set.
        pageLinkVideoBox = new PageLinkVideoBox(mActivity);
        mRootGroup.addView(pageLinkVideoBox);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        pageLinkVideoBox.setLayoutParams(layoutParams);
        // The orientation flag and the book state come from the host activity.
        pageLinkVideoBox.initParameter(mActivity, mActivity.bookState, mMediaEntity, mActivity.isLand);
        pageLinkVideoBox.showToolBar();
        // The resume point is set as a field on the box after initParameter and showToolBar have
        // run.
        pageLinkVideoBox.startPosition = startPosition;
    }

    //开始视频
    public void startVideo() {
        // The box is null before onCreateView, so early calls are ignored.
        if (pageLinkVideoBox != null) {
            pageLinkVideoBox.startVideo();
        }
    }

    //暂停视频
    public void pauseVideo() {
        if (pageLinkVideoBox != null) {
            pageLinkVideoBox.pauseVideo();
        }
    }

    //返回当前播放时间节点
    public int getPlayPosition() {
        // Reports 0 when no box exists yet.
        if(pageLinkVideoBox != null){
            return pageLinkVideoBox.currentPlayPosition();
        }
        return 0;
    }
}
