/*
 * Renders one lesson row of an audio playlist and turns taps on it into listener callbacks.
 * bindModel picks the lesson by position, fills in its name and duration, and works out freeType
 * from the book's charge and payed values. It then calls one state method, which sets every view's
 * visibility and colour and records actionType. A lesson that is currently playing is then
 * overlaid with the playing state. onClick reads actionType to decide between the pay, login and
 * play callbacks.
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

public class AudioPlaylistHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
    private static final int PLAYING = 1;
    private static final int PAUSE = 2;
    private static final int DOWNLOAD = 3;
    private static final int NOTHING = 4;
    private static final int BUY = 5;
    private static final int LOGIN = 6;

    /**
     * Written by every state method during bindModel and read only by onClick; the state methods
     * here assign only PLAYING, BUY or LOGIN.
     */
    private int actionType;

    private TextView tvName;
    private TextView tvDuration;
    private ImageView ivDuration;
    public BookDownloadProgressBar pb;
    private ImageView ivPlaying;
    private ImageView btnAction;
    private final View group;
    private OnPlaylistClickListener listener;
    /**
     * The lesson from the last bindModel call; setPBVisible reads its download progress and
     * onClick passes it to onPlaylistPlayClick, so it must be assigned before any state method
     * runs.
     */
    private Lesson lesson;
    /**
     * Result of UIWorker.getFreeType; when a row is locked, 1 leads to the login action and any
     * other locking value to the buy action.
     */
    private int freeType;

    public AudioPlaylistHolder(View itemView, OnPlaylistClickListener listener) {
        super(itemView);
        group = itemView;
        this.listener = listener;
        // getViews must come first because setViews registers this holder on btnAction, which
        // getViews looks up.
        getViews(itemView);
        setViews();
    }

    private void getViews(View itemView) {
        ivPlaying = itemView.findViewById(R.id.iv_audio_playlist_playing);
        tvName = itemView.findViewById(R.id.tv_audio_playlist_name);
        tvDuration = itemView.findViewById(R.id.tv_audio_playlist_duration);
        ivDuration = itemView.findViewById(R.id.iv_audio_playlist_duration);
        pb = itemView.findViewById(R.id.pb_audio_playlist);
        btnAction = itemView.findViewById(R.id.btn_audio_playlist_action);
    }

    private void setViews() {
        btnAction.setOnClickListener(this);
        group.setOnClickListener(this);
    }

    /**
     * position indexes course.mLessons, so it must be within that list. For example, with
     * courseTrial 3 and freeType 2, positions 0 to 2 get download or play states, while position 3
     * and later are disabled with the BUY action.
     */
    public void bindModel(Course course, Book book, int position) {
        lesson = course.mLessons.get(position);

        TextTool.setText(tvName, lesson.lessonName);
        MultiMediaWorker.setDurTimeMilli(tvDuration, lesson.lessonDuration);

        freeType = UIWorker.getFreeType(book.charge, book.payed);

        // lessons beyond the trial range are locked unless the book is free
        if ((freeType == 2 || freeType == 1) && position >= course.courseTrial) {
            setDisableState();
        } else {
            if (lesson.lessonDownloadState == 1) { //正在下载
                setDownloadingState();
            } else if (lesson.lessonDownloadState == 4) { //等待下载
                setWaitState();
            } else if (lesson.lessonDownloadState == 2) { //暂停下载
                setStopState();
            } else if (lesson.lessonDownloadState == 3) { //下载成功
                setOKState();
            } else if (lesson.lessonDownloadState == 5) { //下载失败
                setErrorState();
            } else { //从未下载
                setNoState();
            }
            //同时判断播放状态
            if (lesson.playState == 1) {
                setPlayingState();
            }
        }
    }

    /**
     * This is the only state that shows btnAction. freeType 1 maps to LOGIN and anything else to
     * BUY, so a tap on the row or the button goes to the login or pay callback instead of playing.
     */
    private void setDisableState() {
        if (freeType == 1) {
            actionType = LOGIN;
        } else {
            actionType = BUY;
        }

        setTVColor(tvName, R.color.video_playlist_def);
        ivPlaying.setVisibility(View.INVISIBLE);
        btnAction.setVisibility(View.VISIBLE);
        pb.setVisibility(View.INVISIBLE);
        ivDuration.setImageResource(R.mipmap.iv_video_playlist_dura_down);
        setTVColor(tvDuration, R.color.video_playlist_def);
    }

    /**
     * Finished download: the only state with the dark name colour, and the progress bar is hidden.
     */
    private void setOKState() {
        actionType = PLAYING;
        setTVColor(tvName, R.color.video_playlist_dark);
        ivPlaying.setVisibility(View.INVISIBLE);
        btnAction.setVisibility(View.INVISIBLE);
        pb.setVisibility(View.INVISIBLE);
        ivDuration.setImageResource(R.mipmap.iv_video_playlist_dura_down);
        setTVColor(tvDuration, R.color.video_playlist_def);
    }

    /**
     * Never downloaded: the same as the finished state except that the name keeps the default
     * colour.
     */
    private void setNoState() {
        actionType = PLAYING;
        setTVColor(tvName, R.color.video_playlist_def);
        ivPlaying.setVisibility(View.INVISIBLE);
        btnAction.setVisibility(View.INVISIBLE);
        pb.setVisibility(View.INVISIBLE);
        ivDuration.setImageResource(R.mipmap.iv_video_playlist_dura_down);
        setTVColor(tvDuration, R.color.video_playlist_def);
    }

    /**
     * The error, paused and waiting states all show the progress bar in the default colour at the
     * lesson's stored progress; only the downloading state uses blue.
     */
    private void setErrorState() {
        actionType = PLAYING;
        setTVColor(tvName, R.color.video_playlist_def);
        ivPlaying.setVisibility(View.INVISIBLE);
        btnAction.setVisibility(View.INVISIBLE);
        setPBVisible(R.color.video_playlist_def);
        ivDuration.setImageResource(R.mipmap.iv_video_playlist_dura_down);
        setTVColor(tvDuration, R.color.video_playlist_def);
    }

    private void setStopState() {
        actionType = PLAYING;
        setTVColor(tvName, R.color.video_playlist_def);
        ivPlaying.setVisibility(View.INVISIBLE);
        btnAction.setVisibility(View.INVISIBLE);
        setPBVisible(R.color.video_playlist_def);
        ivDuration.setImageResource(R.mipmap.iv_video_playlist_dura_down);
        setTVColor(tvDuration, R.color.video_playlist_def);
    }

    private void setWaitState() {
        actionType = PLAYING;
        setTVColor(tvName, R.color.video_playlist_def);
        ivPlaying.setVisibility(View.INVISIBLE);
        btnAction.setVisibility(View.INVISIBLE);
        setPBVisible(R.color.video_playlist_def);
        ivDuration.setImageResource(R.mipmap.iv_video_playlist_dura_down);
        setTVColor(tvDuration, R.color.video_playlist_def);
    }

    private void setDownloadingState() {
        actionType = PLAYING;
        setTVColor(tvName, R.color.video_playlist_def);
        ivPlaying.setVisibility(View.INVISIBLE);
        btnAction.setVisibility(View.INVISIBLE);
        setPBVisible(R.color.blue);
        ivDuration.setImageResource(R.mipmap.iv_video_playlist_dura_down);
        setTVColor(tvDuration, R.color.video_playlist_def);
    }

    private void setPlayingState() {
        actionType = PLAYING;
        setTVColor(tvName, R.color.blue);
        ivPlaying.setVisibility(View.VISIBLE);
        btnAction.setVisibility(View.INVISIBLE);
        pb.setVisibility(View.INVISIBLE);
        ivDuration.setImageResource(R.mipmap.iv_video_playlist_dura_down);
        setTVColor(tvDuration, R.color.video_playlist_def);
    }

    /**
     * Reads lesson.lessonDownloadProgress, so lesson must already be set by bindModel.
     */
    private void setPBVisible(int colorRes) {
        pb.setVisibility(View.VISIBLE);
        pb.setProgressColor(MyApplication.instance.getResources().getColor(colorRes));
        pb.setProgress(lesson.lessonDownloadProgress);
    }

    /**
     * Resolves the colour through the application instance's resources, not the view's context.
     */
    private void setTVColor(TextView tv, int colorRes) {
        tv.setTextColor(MyApplication.instance.getResources().getColor(colorRes));
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            switch (v.getId()) {
                case R.id.group_video_playlist:
                    if (actionType == BUY) {
                        listener.onPlaylistPayClick();
                    } else if (actionType == LOGIN) {
                        listener.onPlaylistLoginClick();
                    } else {
                        listener.onPlaylistPlayClick(lesson);
                    }
                    break;
                case R.id.btn_audio_playlist_action:
                    if (actionType == BUY) {
                        listener.onPlaylistPayClick();
                    } else if (actionType == LOGIN) {
                        listener.onPlaylistLoginClick();
                    } else {
                        listener.onPlaylistPlayClick(lesson);
                    }
                    break;
            }
        }
    }
}
