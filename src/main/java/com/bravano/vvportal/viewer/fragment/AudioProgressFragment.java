/*
 * A dialog over a BookActivity with a seek bar and time labels for the audio that is playing; it
 * dismisses itself after three idle seconds. Creating the view registers a local broadcast
 * receiver and then asks MediaPlayerModel for play info. The info reply sets the start offset,
 * current and total times, link id and url index, and raises isResponseInfo. Only after that do
 * progress broadcasts move the bar and drags seek. Times are kept relative to the start offset and
 * made absolute again when a seek is sent. bookState.isShowAudioControl is true from view creation
 * until onDestroy.
 */
package com.bravano.vvportal.viewer.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.fragment.VVPBaseDialogFragment;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaPlayerModel;
import com.bravano.vvportal.worker.uiworker.MultiMediaWorker;

public class AudioProgressFragment extends VVPBaseDialogFragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * 2000 + 1000 = 3000 ms of no interaction before the dialog dismisses itself.
     */
    private static final long AUDIO_PROGRESS_HIDE_TIME = 2000 + 1000;

    private int maxPro;
    /**
     * Gates progress updates and seeks until the first info reply has been parsed.
     */
    private boolean isResponseInfo;
    /**
     * True only when the latest progress change during a drag came from the user; it decides
     * whether releasing the thumb sends a seek.
     */
    private boolean isFromUser;
    private boolean isTrackingProgress;

    private int audioStartTime;
    /**
     * Current and total times are relative to audioStartTime, which is added back when a seek is
     * sent.
     */
    private int audioCrtTime;
    private int audioTotalTime;
    private float audioVolume;
    private int audioLinkId;
    private int audioUrlIndex;

    private Handler audioProgressHandler;
    private AutoHideViewRunnable autoHideRunnable;
    private BookActivity mActivity;
    private AudioProgressViewReceiver mReceiver;

    private TextView tvCurTime;
    private SeekBar sbAudioProgress;
    private TextView tvTotalTime;

    public static AudioProgressFragment newInstance() {
        return new AudioProgressFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BookActivity) activity;
    }

    @Override
    public void onDestroy() {
        if (mReceiver != null) {
            BroadcastTool.unregisterLocalReceiver(mReceiver);
        }

        // 释放Handler
        audioProgressHandler.removeCallbacksAndMessages(null);

        // Clears the flag that onCreateView set, so the activity knows the control is gone.
        mActivity.bookState.isShowAudioControl = false;
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogTool.initDialogStyle(getDialog(), true);
        View view = inflater.inflate(R.layout.fragment_audio_progress, container, false);
        // initField has to run before autoHideView because it creates the handler and runnable.
        // The receiver is registered before the info request so the reply is not missed.
        initField();
        getViews(view);
        setViews();
        initAudioProgressReceive();
        // The reply comes back as the info.response broadcast, which readAudioPlayInfo handles.
        MediaPlayerModel.getInstance().getAudioPlayInfo();
        autoHideView();
        mActivity.bookState.isShowAudioControl = true;
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogTool.setAudioProgressSize(getDialog(), getResources());
    }

    private void initField() {
        // The bar's full-scale value, used to convert between bar progress and time.
        maxPro = getResources().getInteger(R.integer.seek_bar_max);
        isResponseInfo = false;

        audioProgressHandler = new Handler();
        autoHideRunnable = new AutoHideViewRunnable();
    }

    private void getViews(View view) {
        tvCurTime = (TextView) view.findViewById(R.id.tv_audio_prg_cur_time);
        sbAudioProgress = (SeekBar) view.findViewById(R.id.sb_audio_progress);
        tvTotalTime = (TextView) view.findViewById(R.id.tv_audio_prg_total_time);

    }

    private void initAudioProgressReceive() {
        mReceiver = new AudioProgressViewReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bravano.vvportal.viewer.media.audio.info.response");
        filter.addAction("com.bravano.vvportal.viewer.media.audio.progress.response");

        BroadcastTool.registerLocalReceiver(mReceiver, filter);
    }

    /**
     * Accepts exactly six strings and ignores any other length; an empty field counts as 0. If
     * parsing fails, the fields assigned before the bad value keep their new values and the rest
     * are skipped.
     */
    private void readAudioPlayInfo(String[] result) {
        if (result != null && result.length == 6) {
            try {
                audioStartTime = TextUtils.isEmpty(result[0]) ? 0 : Integer.parseInt(result[0]);
                int crtTime = TextUtils.isEmpty(result[1]) ? 0 : Integer.parseInt(result[1]);
                int totalTime = TextUtils.isEmpty(result[2]) ? 0 : Integer.parseInt(result[2]);
                audioVolume = TextUtils.isEmpty(result[3]) ? 0 : Float.parseFloat(result[3]);
                audioLinkId = TextUtils.isEmpty(result[4]) ? 0 : Integer.parseInt(result[4]);
                audioUrlIndex = TextUtils.isEmpty(result[5]) ? 0 : Integer.parseInt(result[5]);

                isResponseInfo = true;

                // For example, start 10000, current 25000 and total 70000 display as 15000 and
                // 60000.
                audioCrtTime = crtTime - audioStartTime;
                audioTotalTime = totalTime - audioStartTime;

                MultiMediaWorker.setDurTimeMilli(tvCurTime, audioCrtTime);
                MultiMediaWorker.setDurTimeMilli(tvTotalTime, audioTotalTime);

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    private void setViews() {
        sbAudioProgress.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Before the info reply audioTotalTime has no value, so changes to the bar are ignored.
        if (isResponseInfo) {
            isFromUser = fromUser;
            audioCrtTime = MultiMediaWorker.getMediaPosition(progress, maxPro, audioTotalTime);
            MultiMediaWorker.setDurTimeMilli(tvCurTime, audioCrtTime);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // isFromUser is reset so that only a change made during this drag leads to a seek.
        // Auto-hide stays cancelled while the thumb is held.
        isTrackingProgress = true;
        isFromUser = false;
        cancelHideView();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (isResponseInfo) {
            isTrackingProgress = false;
            if (isFromUser) {
                audioCrtTime = MultiMediaWorker.getMediaPosition(sbAudioProgress.getProgress(), maxPro, audioTotalTime);
                // The absolute play time sent is the start offset plus the relative position, with
                // the link id and url index that identify the audio.
                MediaPlayerModel.getInstance().changeTimePlay(audioStartTime + audioCrtTime, audioLinkId, audioUrlIndex);
            }
            // Restarts the three-second countdown after the drag ends.
            autoHideView();
        }
    }

    class AutoHideViewRunnable implements Runnable {
        @Override
        public void run() {
            dismissAllowingStateLoss();
        }
    }

    private void autoHideView() {
        // Cancelling first keeps no more than one dismissal pending.
        cancelHideView();
        audioProgressHandler.postDelayed(autoHideRunnable, AUDIO_PROGRESS_HIDE_TIME);
    }

    private void cancelHideView() {
        audioProgressHandler.removeCallbacks(autoHideRunnable);
    }

    /**
     * Unlike waiting for the timer, this dismisses at once and drops the pending auto-hide.
     */
    public void hideViewImmediately() {
        cancelHideView();
        dismissAllowingStateLoss();
    }

    class AudioProgressViewReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == "com.bravano.vvportal.viewer.media.audio.info.response") {
                // The play info array is read under this key as it stands.
                String[] result = intent.getStringArrayExtra("KEY_SEARCH_ONE_PAGE_RESULT");
                readAudioPlayInfo(result);

            } else if (action == "com.bravano.vvportal.viewer.media.audio.progress.response") {
                // If no time is sent, the current relative time is used as the default.
                int time = intent.getIntExtra("KEY_AUDIO_PARAM_CURRENT_TIME", audioCrtTime);
                int linkId = intent.getIntExtra("KEY_AUDIO_PARAM_LINK_ID", 0);
                int urlIndex = intent.getIntExtra("KEY_AUDIO_PARAM_URL_INDEX", 0);
                // Skips updates while the user drags, before info arrives, or for a different link
                // id or url index. For example, maxPro 100, start 10000, time 40000 and total
                // 60000 give relative 30000, ratio 0.5 and progress 50.
                if (!isTrackingProgress && isResponseInfo && audioLinkId == linkId && audioUrlIndex == urlIndex) {
                    audioCrtTime = time - audioStartTime;
                    float per = (float)audioCrtTime / audioTotalTime;
                    int progress = (int) (maxPro * per);
                    sbAudioProgress.setProgress(progress);
                }
            }
        }
    }

}
