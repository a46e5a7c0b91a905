/*
 * Shows one lesson of a course in a video playlist row and turns its download and play state into
 * icons, colors, a progress bar and an action label. bindModel picks the lesson by position from
 * course.mLessons, computes freeType from the book's charge and payed flags, then calls one
 * set...State method, which sets actionType and resets each view it touches so recycled rows carry
 * nothing over. onClick reads actionType and lesson to choose the OnPlaylistClickListener
 * callback, so a row must be bound before it is clicked. Tapping the row plays the lesson, while
 * tapping the action area pays, logs in, pauses or downloads.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.BookDownloadProgressBar;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.OnPlaylistClickListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.entiry.Lesson;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.uiworker.MultiMediaWorker;

public class VideoPlaylistHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Action codes stored in actionType; NOTHING matches no branch in onClick, so the action area
     * ignores taps.
     */
    private static final int PAUSE = 2;
    private static final int DOWNLOAD = 3;
    private static final int NOTHING = 4;
    private static final int BUY = 5;
    private static final int LOGIN = 6;

    /**
     * The row root; its clicks are matched against R.id.group_video_playlist, so the layout root
     * must carry that id for row taps to be handled.
     */
    private final View group;

    private TextView tvName;
    private TextView tvDuration;
    private ImageView ivDuration;
    public BookDownloadProgressBar pb;
    private ImageView ivAction;

    private TextView tvAction;
    private View rlAction;
    private ImageView ivPlaying;

    private OnPlaylistClickListener listener;

    /**
     * Result of UIWorker.getFreeType; a value of 1 or 2 together with a position at or past the
     * trial count locks the lesson.
     */
    private int freeType;
    private int actionType;
    private Lesson lesson;

    public VideoPlaylistHolder(View itemView, OnPlaylistClickListener listener) {
        super(itemView);
        group = itemView;
        this.listener = listener;

        getViews(itemView);
        setViews();
    }

    private void getViews(View itemView) {
        tvName = (TextView) itemView.findViewById(R.id.tv_video_playlist_name);
        tvDuration = (TextView) itemView.findViewById(R.id.tv_video_playlist_duration);

        ivDuration = (ImageView) itemView.findViewById(R.id.iv_video_playlist_duration);
        pb = (BookDownloadProgressBar) itemView.findViewById(R.id.pb_video_playlist);
        ivAction = (ImageView) itemView.findViewById(R.id.btn_video_playlist_action);

        tvAction = (TextView) itemView.findViewById(R.id.tv_video_playlist_action);
        rlAction = itemView.findViewById(R.id.rl_video_playlist_action);

        ivPlaying = (ImageView) itemView.findViewById(R.id.iv_video_playlist_playing);
    }

    private void setViews() {
        rlAction.setOnClickListener(this);
        group.setOnClickListener(this);
    }

    public void bindModel(Course course, Book book, int position) {
        // position indexes course.mLessons directly, so it must lie within that list's size.
        lesson = course.mLessons.get(position);

        TextTool.setText(tvName, lesson.lessonName);
        MultiMediaWorker.setDurTimeMilli(tvDuration, lesson.lessonDuration);

        freeType = UIWorker.getFreeType(book.charge, book.payed);

        // lessons past the trial range are locked unless the book is free or paid
        if ((freeType == 2 || freeType == 1) && (position >= course.courseTrial)) {
            // For example with courseTrial 3, positions 0 to 2 stay open and position 3 onward is
            // locked when freeType is 1 or 2.
            setDisableState();
        } else {
            // lessonDownloadState 1 is downloading, 4 waiting, 2 stopped, 3 done and 5 error; any
            // other value is shown as not downloaded.
            if (lesson.lessonDownloadState == 1) {
                setDownloadingState();
            } else if (lesson.lessonDownloadState == 4) {
                setWaitState();
            } else if (lesson.lessonDownloadState == 2) {
                setStopState();
            } else if (lesson.lessonDownloadState == 3) {
                setOKState();
            } else if(lesson.lessonDownloadState == 5){
                setErrorState();
            } else {
                setNoState();
            }
        }
    }

    private void setDisableState() {
        // Only freeType 1 maps to LOGIN; a locked row with freeType 2 falls to BUY.
        if (freeType == 1) {
            //未登录
            actionType = LOGIN;
        } else {
            //未付费
            actionType = BUY;
        }

        pb.setVisibility(View.INVISIBLE);
        setNameDurationUnDownloaded();
        ivAction.setVisibility(View.VISIBLE);
        ivAction.setImageResource(R.mipmap.btn_video_playlist_lock);
        setTVActionNoText();

        // Locked rows pass the dark color, so a locked lesson's name is dimmed unless it is the
        // one playing.
        setPlayingState(R.color.video_playlist_dark);
    }

    private void setOKState() {
        // A finished download has no action, so the icon is hidden and taps on the action area do
        // nothing.
        actionType = NOTHING;
        pb.setVisibility(View.INVISIBLE);
        setNameDurationDownloaded();
        ivAction.setVisibility(View.INVISIBLE);
        setTVActionNoText();

        setPlayingState(R.color.video_playlist_def);
    }

    private void setNoState() {
        actionType = DOWNLOAD;
        pb.setVisibility(View.INVISIBLE);
        setNameDurationDownloaded();
        ivAction.setVisibility(View.VISIBLE);
        ivAction.setImageResource(R.mipmap.btn_video_playlist_undownload);
        setTVActionNoText();

        setPlayingState(R.color.video_playlist_def);
    }

    /**
     * Error and stopped states keep the bar at the last progress in the default color and offer
     * DOWNLOAD to restart; only the label color and text differ.
     */
    private void setErrorState(){
        actionType = DOWNLOAD;
        setPBVisible(R.color.video_playlist_def);
        setNameDurationUnDownloaded();
        ivAction.setVisibility(View.VISIBLE);
        ivAction.setImageResource(R.mipmap.btn_video_playlist_undownload);
        setTVActionUnDownloaded(R.color.video_playlist_red, R.string.download_error);

        setPlayingState(R.color.video_playlist_def);
    }

    private void setStopState() {
        actionType = DOWNLOAD;
        setPBVisible(R.color.video_playlist_def);
        setNameDurationUnDownloaded();
        ivAction.setVisibility(View.VISIBLE);
        ivAction.setImageResource(R.mipmap.btn_video_playlist_undownload);
        setTVActionUnDownloaded(R.color.video_playlist_dark, R.string.download_continue);

        setPlayingState(R.color.video_playlist_def);
    }

    /**
     * Waiting and downloading both set PAUSE so an action tap pauses; only downloading tints the
     * bar blue and shows the pause icon.
     */
    private void setWaitState() {
        actionType = PAUSE;
        setPBVisible(R.color.video_playlist_def);
        setNameDurationUnDownloaded();
        ivAction.setVisibility(View.VISIBLE);
        ivAction.setImageResource(R.mipmap.btn_video_playlist_download);
        setTVActionUnDownloaded(R.color.video_playlist_dark, R.string.download_wait);

        setPlayingState(R.color.video_playlist_def);
    }

    private void setDownloadingState() {
        actionType = PAUSE;
        setPBVisible(R.color.blue);
        setNameDurationUnDownloaded();
        ivAction.setVisibility(View.VISIBLE);
        ivAction.setImageResource(R.mipmap.btn_video_playlist_pause);
        setTVActionUnDownloaded(R.color.video_playlist_dark, R.string.download_stop);

        setPlayingState(R.color.video_playlist_def);
    }

    private void setTVActionUnDownloaded(int color, int text) {
        setTVColor(tvAction, color);
        tvAction.setText(text);
    }

    private void setNameDurationUnDownloaded() {
        ivDuration.setImageResource(R.mipmap.iv_video_playlist_dura_undown);
        setTVColor(tvDuration, R.color.video_playlist_dark);
    }

    private void setNameDurationDownloaded() {
        ivDuration.setImageResource(R.mipmap.iv_video_playlist_dura_down);
        setTVColor(tvDuration, R.color.video_playlist_def_duration);
    }

    private void setPlayingStatePlaying() {
        setTVColor(tvName, R.color.blue);
        ivPlaying.setVisibility(View.VISIBLE);
    }

    private void setPlayingStateNotPlaying(int notPlayingColor) {
        setTVColor(tvName, notPlayingColor);
        ivPlaying.setVisibility(View.INVISIBLE);
    }

    /**
     * playState 1 turns the name blue and shows the playing indicator whatever the download or
     * lock state is.
     */
    private void setPlayingState(int notPlayingColor) {
        if (lesson.playState == 1) {
            setPlayingStatePlaying();
        } else {
            setPlayingStateNotPlaying(notPlayingColor);
        }
    }

    private void setTVActionNoText() {
        tvAction.setText("                ");
    }

    /**
     * The bar's progress is read from the bound lesson on each rebind, so it reflects
     * lessonDownloadProgress at bind time.
     */
    private void setPBVisible(int colorRes) {
        pb.setVisibility(View.VISIBLE);
        pb.setProgressColor(MyApplication.instance.getResources().getColor(colorRes));
        pb.setProgress(lesson.lessonDownloadProgress);
    }

    private void setTVColor(TextView tv, int colorRes) {
        tv.setTextColor(MyApplication.instance.getResources().getColor(colorRes));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Row taps on a locked lesson go to pay or login; otherwise they start playback,
            // except when this lesson is already playing, where nothing happens.
            case R.id.group_video_playlist:
                if (actionType == BUY) {
                    listener.onPlaylistPayClick();
                } else if (actionType == LOGIN) {
                    listener.onPlaylistLoginClick();
                }else if (lesson.playState != 1) {
                    listener.onPlaylistPlayClick(lesson);
                }
                break;
            // The action area follows actionType alone; a finished download (NOTHING) matches no
            // branch and the tap is ignored.
            case R.id.rl_video_playlist_action:
                if (actionType == BUY) {
                    //点击购买
                    listener.onPlaylistPayClick();
                } else if (actionType == LOGIN) {
                    //点击登录
                    listener.onPlaylistLoginClick();
                } else if (actionType == PAUSE) {
                    //点击暂停
                    listener.onPlaylistPauseClick(lesson);
                } else if (actionType == DOWNLOAD) {
                    //点击下载
                    listener.onPlaylistDownloadClick(lesson);
                }
                break;
        }
    }
}
