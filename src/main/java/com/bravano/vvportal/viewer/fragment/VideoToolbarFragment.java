/*
 * Provides the playback control bar for the video players, inflating a PDF or a regular layout
 * depending on the isPdf argument. Every widget is looked up by id and any of them may be absent
 * from the chosen layout, so each use is guarded by a null check. Button clicks and seek bar
 * events are forwarded to one OnVideoToolbarClickListener, while the host activity pushes state
 * back through the public setters for the play icon, times, progress, buffer, subtitle and
 * download views. onProgressChanged also reads duration and maxPro straight from the host activity
 * to keep the current-time label in step with the bar.
 */
package com.bravano.vvportal.viewer.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.viewer.activity.ContentVideoActivity;
import com.bravano.vvportal.viewer.activity.PDFVideoActivity;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.uiworker.MultiMediaWorker;

public class VideoToolbarFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static final String KEY_COURSER_DATA = "KEY_COURSE_DATA";
    private static final String KEY_IS_PDF = "KEY_IS_PDF";
    /**
     * Both flags default to false when absent, so a toolbar made with the Course factory gets the
     * regular layout and no return or zoom hiding.
     */
    private static final String KEY_IS_ZOOM = "KEY_IS_ZOOM";

    private boolean isPdf;

    private boolean isZoom;

    public interface OnVideoToolbarClickListener {
        void onReturnClick();

        void onPlaylistClick();

        void onShareClick();

        void onPlayClick();

        void onUserChangeProgress(int progress);

        void onPlayNext();

        void onSubtitleClick();

        void onProgressBarChange(int progress, boolean fromUser);

        void startTackingTouch();

        void stopTackingTouch();

        void toolbarDownloadClick();

        void toolbarZoomClick();
    }

    public static VideoToolbarFragment newInstance(Course course) {
        VideoToolbarFragment videoToolbarFragment = new VideoToolbarFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_COURSER_DATA, course);
        videoToolbarFragment.setArguments(args);
        return videoToolbarFragment;
    }

    public static VideoToolbarFragment newInstance(boolean isPdf, boolean isZoom) {
        VideoToolbarFragment videoToolbarFragment = new VideoToolbarFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_IS_PDF, isPdf);
        args.putBoolean(KEY_IS_ZOOM, isZoom);
        videoToolbarFragment.setArguments(args);
        return videoToolbarFragment;
    }

    private ImageView btnReturn;
    private ImageView btnPlay;
    private ImageView btnSubtitle;
    private ImageView btnNext;
    private ImageView btnPlaylist;
    private ImageView btnShare;
    private SeekBar seekBar;
    private TextView tvCurTime;
    private TextView tvTotalTime;
    private TextView tvTitle;
    private TextView tvDownload;
    private ImageView btnDownload;
    /**
     * The single receiver for every click and seek bar event; while it is null, clicks and
     * progress changes are not forwarded.
     */
    private OnVideoToolbarClickListener listener;
    private View btnZoom;

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the other toolbar items stay in
     * place.
     */
    public void setBtnReturn() {
        if (btnReturn != null) {
            btnReturn.setVisibility(View.INVISIBLE);
        }
    }

    public void setBtnZoom() {
        if (btnZoom != null) {
            btnZoom.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            isPdf = args.getBoolean(KEY_IS_PDF, false);
            isZoom = args.getBoolean(KEY_IS_ZOOM, false);
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        if (isPdf) {
            view = inflater.inflate(R.layout.fragment_video_toolbar_pdf, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_video_toolbar, container, false);
        }


        getViews(view);
        setViews();
        return view;
    }

    private void setViews() {
        if (btnReturn != null) {
            UIWorker.setReturnImage(btnReturn);
        }

        // Starts with the play icon, so the toolbar shows a paused player until startState is
        // called.
        pauseState();

        // Hosts other than the two player activities get the enabled subtitle icon.
        boolean subtitleEnable = true;
        Activity activity = getActivity();

        if (activity instanceof ContentVideoActivity) {
            subtitleEnable = ((ContentVideoActivity) activity).subtitleEnable;
        } else if (activity instanceof PDFVideoActivity) {
            subtitleEnable = ((PDFVideoActivity) activity).subtitleEnable;
        }

        if(subtitleEnable) {
            subtitleEnableState();
        } else {
            subtitleDisableState();
        }

        if (btnReturn != null) {
            btnReturn.setOnClickListener(this);
        }
        if (btnPlay != null) {
            btnPlay.setOnClickListener(this);
        }
        if (btnSubtitle != null) {
            btnSubtitle.setOnClickListener(this);
        }
        if(btnNext != null) {
            btnNext.setOnClickListener(this);
        }

        if (btnPlaylist != null) {
            btnPlaylist.setOnClickListener(this);
        }

        if (btnShare != null) {
            btnShare.setOnClickListener(this);
            UIWorker.setShareBtnVisible(btnShare);
        }

        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(this);
        }

        // Both time labels start at 0 until the host supplies real values through setCurTime and
        // setTotalTime.
        if (tvCurTime != null) {
            MultiMediaWorker.setDurTimeMilli(tvCurTime, 0);
        }

        if (tvTotalTime != null) {
            MultiMediaWorker.setDurTimeMilli(tvTotalTime, 0);
        }

        if (btnDownload != null) {
            btnDownload.setOnClickListener(this);
        }

        if (btnZoom != null) {
            btnZoom.setOnClickListener(this);
        }

        // In the PDF layout only one of the return and zoom buttons stays visible: a zoomed
        // toolbar hides return, an unzoomed one hides zoom.
        if (isPdf) {
            if (isZoom) {
                setBtnReturn();
            } else {
                setBtnZoom();
            }
        }
    }

    private void getViews(View view) {
        btnReturn = (ImageView) view.findViewById(R.id.btn_content_video_return);
        btnPlay = (ImageView) view.findViewById(R.id.btn_content_video_play);
        btnSubtitle = (ImageView) view.findViewById(R.id.btn_content_video_subtitle);
        btnNext = (ImageView) view.findViewById(R.id.btn_content_video_next);
        btnPlaylist = (ImageView) view.findViewById(R.id.btn_content_video_playlist);
        btnShare = (ImageView) view.findViewById(R.id.btn_content_video_share);
        seekBar = (SeekBar) view.findViewById(R.id.sb_content_video);
        tvCurTime = (TextView) view.findViewById(R.id.tv_content_video_cur_time);
        tvTotalTime = (TextView) view.findViewById(R.id.tv_content_video_total_time);
        tvTitle = (TextView) view.findViewById(R.id.tv_content_video_title);
        tvDownload = (TextView) view.findViewById(R.id.tv_video_download);
        btnDownload = (ImageView) view.findViewById(R.id.btn_video_download);
        btnZoom = view.findViewById(R.id.btn_content_video_zoom);
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped while no listener is set; each button id maps to one listener call.
        if (listener != null) {
            switch (v.getId()) {
                case R.id.btn_content_video_return:
                    listener.onReturnClick();
                    break;
                case R.id.btn_content_video_playlist:
                    listener.onPlaylistClick();
                    break;
                case R.id.btn_content_video_share:
                    listener.onShareClick();
                    break;
                case R.id.btn_content_video_play:
                    listener.onPlayClick();
                    break;
                case R.id.btn_content_video_next:
                    listener.onPlayNext();
                    break;
                case R.id.btn_content_video_subtitle:
                    listener.onSubtitleClick();
                    break;
                case R.id.btn_video_download:
                    listener.toolbarDownloadClick();
                    break;
                case R.id.btn_content_video_zoom:
                    listener.toolbarZoomClick();
                default:
                    break;
            }
        }
    }

    public void setDownloadImg(int r) {
        if (btnDownload != null) {
            btnDownload.setImageResource(r);
        }
    }

    /**
     * Writes "0%" only while the label is empty, so a progress value already shown is not
     * overwritten.
     */
    public void initDownloadProgress() {
        if (tvDownload != null && TextUtils.isEmpty(tvDownload.getText())) {
            TextTool.setText(tvDownload, "0%");
        }
    }

    public void setDownloadProgress(String progress) {
        if (tvDownload != null) {
            TextTool.setText(tvDownload, progress);
        }
    }

    private void setDownloadButtonTextVisibility(int btnVisibility, int tvVisibility) {
        if (btnDownload != null) {
            btnDownload.setVisibility(btnVisibility);
        }

        if (tvDownload != null) {
            tvDownload.setVisibility(tvVisibility);
        }
    }

    /**
     * Maps a status code to the download widgets: 0 shows only the download icon, 1 and 4 show the
     * pause icon with the progress text, 2 and 5 show the download icon with the progress text,
     * and 3 hides both. Any other value leaves the views unchanged, and case 3 keeps whatever
     * image was set before.
     */
    public void setDownloadStatus(int s) {
        switch (s) {
            case 0:
                setDownloadButtonTextVisibility(View.VISIBLE, View.INVISIBLE);
                setDownloadImg(R.mipmap.btn_video_playlist_download);
                break;
            case 1:
            case 4:
                setDownloadButtonTextVisibility(View.VISIBLE, View.VISIBLE);
                setDownloadImg(R.mipmap.btn_video_playlist_pause);
                break;
            case 2:
            case 5:
                setDownloadButtonTextVisibility(View.VISIBLE, View.VISIBLE);
                setDownloadImg(R.mipmap.btn_video_playlist_download);
                break;
            case 3:
                setDownloadButtonTextVisibility(View.INVISIBLE, View.INVISIBLE);
                break;
        }
    }

    public void setTitle(String title) {
        if (tvTotalTime != null) {
            TextTool.setText(tvTitle, title);
        }
    }

    public void subtitleEnableState() {
        if (btnSubtitle != null) {
            btnSubtitle.setImageResource(R.mipmap.btn_video_enable_subtitle);
        }
    }

    public void showBtnSubtitle() {
        if (btnSubtitle != null) {
            btnSubtitle.setVisibility(View.VISIBLE);
        }
    }

    public void hideBtnSubtitle() {
        if (btnSubtitle != null) {
            btnSubtitle.setVisibility(View.INVISIBLE);
        }
    }

    public void subtitleDisableState() {
        if (btnSubtitle != null) {
            btnSubtitle.setImageResource(R.mipmap.btn_video_disable_subtitle);
        }
    }

    public void startState() {
        if (btnPlay != null) {
            btnPlay.setImageResource(R.mipmap.btn_video_pause);
        }
    }

    public void pauseState() {
        if (btnPlay != null) {
            btnPlay.setImageResource(R.mipmap.btn_video_play);
        }
    }

    public void setTotalTime(int duration) {
        if (tvTotalTime != null) {
            MultiMediaWorker.setDurTimeMilli(tvTotalTime, duration);
        }
    }

    public void setCurTime(int duration) {
        if (tvCurTime != null) {
            MultiMediaWorker.setDurTimeMilli(tvCurTime, duration);
        }
    }

    /**
     * Draws the buffered part of the track as the seek bar's secondary progress, on the same scale
     * as the main progress.
     */
    public void setBuffer(int bufferPercentage) {
        if (seekBar != null) {
            seekBar.setSecondaryProgress(bufferPercentage);
        }
    }

    /**
     * A programmatic change also runs onProgressChanged with fromUser false, so the listener is
     * told and the current-time label is updated too.
     */
    public void setProgress(int percentage) {
        if (seekBar != null) {
            seekBar.setProgress(percentage);
        }
    }

    /**
     * Fills the bar by setting progress to the seek_bar_max integer resource.
     */
    public void setProgressMax() {
        if (seekBar != null) {
            int max = getResources().getInteger(R.integer.seek_bar_max);
            seekBar.setProgress(max);
        }
    }

    /**
     * Clears both the buffered and the played part of the bar.
     */
    public void resetSeekBar() {
        if (seekBar != null) {
            seekBar.setSecondaryProgress(0);
            seekBar.setProgress(0);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // onProgressBarChange fires for every change, onUserChangeProgress only for drags by the
        // user, so the listener can tell the two apart.
        if (listener != null) {
            listener.onProgressBarChange(progress, fromUser);
            if (fromUser) {
                listener.onUserChangeProgress(progress);
            }
        }

        int duration = 0;
        int maxPro = 0;


        Activity act = getActivity();
        if (act instanceof ContentVideoActivity) {
            duration = ((ContentVideoActivity) act).duration;
            maxPro = ((ContentVideoActivity) act).maxPro;
        } else if (act instanceof PDFVideoActivity) {
            duration = ((PDFVideoActivity) act).duration;
            maxPro = ((PDFVideoActivity) act).maxPro;
        }

        // A duration of 0, the default when the host is neither player activity or the host holds
        // no duration yet, skips the label update; otherwise the progress, maxPro and duration go
        // to MultiMediaWorker.getMediaPosition and the result is shown as the current time.
        if (duration != 0) {
            int position = MultiMediaWorker.getMediaPosition(progress, maxPro, duration);
            setCurTime(position);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.startTackingTouch();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.stopTackingTouch();
        }
    }

    public void setOnVideoToolbarClickListener(OnVideoToolbarClickListener listener) {
        this.listener = listener;
    }
}
