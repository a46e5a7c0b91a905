/*
 * Bound service that plays one course's lesson audio in the background; the bound client supplies
 * the course, its state and a listener through setParams and setAudioServiceListener before any
 * play call. Starting a lesson checks for the downloaded file. If the file is missing, the service
 * asks the download manager for it and waits for a local lesson_download_ok broadcast. Otherwise a
 * worker thread resolves a decoded cache file and sends a decode-success broadcast, which resets
 * and prepares the MediaPlayer; the prepared and seek-complete listeners then seek to the saved
 * position, request audio focus and start. A Handler polls progress every 200 ms, reports it to
 * the listener and can end a lesson at its stated duration, while completion repeats, advances or
 * stops according to the repeat mode. isStopLessonCommand carries a pause request across the
 * asynchronous prepare, so a lesson paused meanwhile stays paused once it is ready.
 */
package com.bravano.vvportal.viewer.course;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.entiry.Lesson;
import com.bravano.vvportal.viewer.course.variables.ViewerCourseState;
import com.bravano.vvportal.viewer.pdf.util.FileUtil;
import com.bravano.vvportal.worker.MultiMediaPrefsWorker;
import com.bravano.vvportal.worker.uiworker.MultiMediaWorker;

import java.io.File;

public class LessonAudioPlayService extends Service implements AudioFocusHelper.AudioFocusChangeCallBack {
    /**
     * Delay in milliseconds between progress polls; each poll reposts itself with this delay while
     * the player exists.
     */
    private final int UPDATE_PROGRESS_TIME_INTERVAL = 200;
    protected final static int MESSAGE_LESSON_UPDATE_PROGRESS = 1;
    private Course course;
    private ViewerCourseState courseState;
    private MediaPlayer player;

    /**
     * Duration in milliseconds, read when the player is prepared. It is the denominator of the
     * reported progress fraction and is compared with the lesson's stated duration.
     */
    private int audioTotalTime;
    /**
     * Position in milliseconds to seek to after preparing; during playback it holds the last
     * polled position.
     */
    private int audioCurrentTime;

    /**
     * Set by pause requests and checked after each completed seek, so a pause issued while
     * preparing keeps the player paused; start paths clear it before decoding.
     */
    public boolean isStopLessonCommand;

    private AudioPlayerReceiver mReceiver;
    /**
     * Absolute path of the current lesson's downloaded source. decodeMedia compares it with a
     * freshly resolved path to decide whether the old cache is deleted.
     */
    private String audioSrcPath;
    /**
     * Decoded playable file returned by FileUtil.getCacheFile; the decode-success receiver hands
     * it to the player.
     */
    private String audioCachePath;
    private Handler mHandler;
    private AudioFocusHelper audioFocusHelper;

    private NoisyAudioStreamReceiver noisyAudioStreamReceiver;
    private ComponentName remoteControlComponentName;
    private OnLessonAudioServiceListener lessonAudioServiceListener;

    /**
     * Set when a transient focus loss paused playback, so that regaining focus restarts it.
     */
    private boolean isResumePlay;
    /**
     * Set together with volumeValueRecord when a duckable loss lowered the volume.
     * onGainAudioFocus restores that level and then resets all three fields.
     */
    private boolean isResumeVolume;
    private float volumeValueRecord;

    public Course getCourse() {
        return course;
    }

    public int getCurTime() {
        return audioCurrentTime;
    }

    public void setAudioServiceListener(OnLessonAudioServiceListener serviceListener) {
        this.lessonAudioServiceListener = serviceListener;
    }

    public void setParams(Course course, ViewerCourseState courseState) {
        this.course = course;
        this.courseState = courseState;
    }

    public boolean isPlayAudio() {
        return player != null && player.isPlaying();
    }

    /**
     * Pauses and records the old lesson's position before switching. Numbers out of range are
     * ignored here, whereas startPlayAudio reports them through playError.
     */
    public void startPlaylistPlayClick(int lessonNo) {
        if (lessonNo > 0 && lessonNo <= courseState.validLessonNo) {
            pauseAudioAndKeepIcon(true);
            startPlayAudio(lessonNo);
        }
    }

    /**
     * Lesson numbers are 1-based, so lesson 3 is read from index 2. A number outside
     * 1..validLessonNo, a missing lesson or an exception ends in playError, which zeroes the saved
     * position and shows the play icon.
     */
    public void startPlayAudio(int lessonNo) {
        if (lessonNo > 0 && lessonNo <= courseState.validLessonNo) {
            try {
                Lesson curLesson = MultiMediaWorker.getCurLesson(course, lessonNo - 1);
                if (curLesson != null) {
                    if (course.lastLesson != lessonNo) {
                        course.lastLesson = lessonNo;

                        if (lessonAudioServiceListener != null) {
                            lessonAudioServiceListener.switchLesson(course.lastLesson);
                        }
                    }

                    // Resumes from the lesson's saved position. recordPlayPercent zeroes every
                    // other lesson, so only the lesson last touched keeps a place.
                    audioCurrentTime = curLesson.lastPosition;
                    audioSrcPath = FileTool.getLocalFileByUrl(curLesson.lessonCourseId, curLesson.lessonFileUrl).getAbsolutePath();

                    //判断文件是否存在
                    File audioFile = new File(audioSrcPath);
                    // With no local file, playback stops and a download is requested. The stop
                    // flag is cleared again after pausePlayAudio set it, so the lesson plays once
                    // lesson_download_ok triggers decodeMedia.
                    if (!audioFile.exists()) {
                        pausePlayAudio();
                        isStopLessonCommand = false;

                        // 跳转下载音频文件
                        jumpDownloadAudioFile();
                    }else {
                        isStopLessonCommand = false;
                        decodeMedia();
                    }
                } else {
                    playError();
                }
            } catch (Exception e) {
                e.printStackTrace();
                playError();
            }
        }else {
            playError();
        }
    }

    /**
     * User pause: releases focus, blocks a pending start, saves the position and reports it to the
     * listener.
     */
    public void pausePlayAudio() {
        audioFocusHelper.abandonFocus();

        isStopLessonCommand = true;
        pauseAudioAndKeepIcon(true);

        if (lessonAudioServiceListener != null) {
            lessonAudioServiceListener.switchPlayIcon(true);
        }
    }

    /**
     * Same as pausePlayAudio, except that the position is kept in memory only and is not passed to
     * recordPlayPosition; used at the end of the list and in onDestroy.
     */
    public void pausePlayAudioNotRecord() {
        audioFocusHelper.abandonFocus();

        isStopLessonCommand = true;
        pauseAudioAndKeepIcon(false);

        if (lessonAudioServiceListener != null) {
            lessonAudioServiceListener.switchPlayIcon(true);
        }
    }

    /**
     * Pauses and records only when the player is actually playing. In every case it clears all
     * queued handler work, including posted error runnables and the progress poll.
     */
    private void pauseAudioAndKeepIcon(boolean isRecord) {
        if (player != null && player.isPlaying()) {
            player.pause();
            recordPlayPercent(player.getCurrentPosition(), isRecord);
            if (mHandler != null) {
                mHandler.removeMessages(MESSAGE_LESSON_UPDATE_PROGRESS);
            }
        }
        clearFinishHandler();
    }

    /**
     * Example: with lastLesson 4 and validLessonNo 4, no switch happens and tipsLastLesson fires
     * instead.
     */
    public void nextPlayAudio() {
        if (course.lastLesson < courseState.validLessonNo) {
            pauseAudioAndKeepIcon(true);
            startPlayAudio(course.lastLesson + 1);
        } else if (lessonAudioServiceListener != null) {
            lessonAudioServiceListener.tipsLastLesson();
        }
    }

    public void prePlayAudio() {
        if (course.lastLesson > 1) {
            pauseAudioAndKeepIcon(true);
            startPlayAudio(course.lastLesson - 1);
        } else if (lessonAudioServiceListener != null) {
            lessonAudioServiceListener.tipsFirstLesson();
        }
    }

    private void oneAudioPlayEnd() {
        //单曲循环
        if(MultiMediaPrefsWorker.getAudioRepeatMode() == 2) {
            startPlayAudio(course.lastLesson);
        }
        else {
            // After the last valid lesson, playback stops without reporting a position and the
            // listener is told.
            if (course.lastLesson < courseState.validLessonNo) {
                nextPlayAudio();
            } else {
                pausePlayAudioNotRecord();
                if (lessonAudioServiceListener != null) {
                    lessonAudioServiceListener.tipsLastLesson();
                }
            }
        }
    }

    /**
     * Only seeks; playback begins in the seek-complete listener.
     */
    private void audioSeekToAndStartPlay() {
        player.seekTo(audioCurrentTime);
    }

    /**
     * Runs after every completed seek, including seeks made during playback by changeTimeHandler.
     * Those seeks therefore also re-request focus and restart the progress poll.
     */
    private void audioStartPlayHandler() {
        if (isStopLessonCommand) {
            pausePlayAudioNotRecord();
        } else {
            try {
                // Playback starts only if focus is granted immediately; a refusal is handled as an
                // error.
                if(audioFocusHelper.requestFocus()) {
                    audioStart();
                }else {
                    playError();
                }
            } catch (Exception e) {
                e.printStackTrace();
                playError();
            }
        }
    }

    private void audioStart() {
        player.start();
        // Removing the queued poll first keeps a single poll chain even when audioStart runs
        // repeatedly.
        mHandler.removeMessages(MESSAGE_LESSON_UPDATE_PROGRESS);
        mHandler.sendEmptyMessageDelayed(MESSAGE_LESSON_UPDATE_PROGRESS, UPDATE_PROGRESS_TIME_INTERVAL);

        if (lessonAudioServiceListener != null) {
            lessonAudioServiceListener.switchPlayIcon(false);
        }
    }

    /**
     * Saves 0 for the current lesson and reports it, shows the play icon and drops all pending
     * handler work.
     */
    private void playError() {
        recordPlayPercent(0, true);

        if (lessonAudioServiceListener != null) {
            lessonAudioServiceListener.switchPlayIcon(true);
        }
        clearFinishHandler();
    }

    private void playCompleted() {
        recordPlayPercent(0, true);
        oneAudioPlayEnd();
    }

    /**
     * Clears every lesson's saved position, then sets only the current lesson's. With isRecord
     * false the value stays in memory and is not sent to the listener.
     */
    private void recordPlayPercent(int playPosition, boolean isRecord) {
        for (int i = 0; i < course.mLessons.size(); i++) {
            course.mLessons.get(i).lastPosition = 0;
        }

        Lesson curLesson = MultiMediaWorker.getCurLesson(course, course.lastLesson - 1);
        if (curLesson != null) {
            // Keeps lastLesson equal to the lesson's own number, since lookups use index
            // lastLesson - 1.
            course.lastLesson = curLesson.lessonNo;
            curLesson.lastPosition = playPosition;
            if (lessonAudioServiceListener != null && isRecord) {
                lessonAudioServiceListener.recordPlayPosition(curLesson.lessonNo, playPosition);
            }
        }
    }

    /**
     * While playing, the seek happens at once and the seek-complete listener keeps playback going.
     * While paused, only the saved position changes, so the next start begins there.
     */
    public void changeTimeHandler(int currentTime) {
        audioCurrentTime = currentTime;

        if (player != null && player.isPlaying()) {
            player.seekTo(currentTime);
        } else {
            Lesson curLesson = MultiMediaWorker.getCurLesson(course, course.lastLesson - 1);
            if (curLesson != null) {
                curLesson.lastPosition = currentTime;
            }
        }
    }

    /**
     * Like changeTimeHandler, except that when the player is not playing it clears the stop flag
     * and decodes again. That leads to prepare, a seek to currentTime and a start.
     */
    public void changeTimePlayHandler(int currentTime) {
        audioCurrentTime = currentTime;

        if (player != null && player.isPlaying()) {
            player.seekTo(currentTime);
        } else {
            Lesson curLesson = MultiMediaWorker.getCurLesson(course, course.lastLesson - 1);
            if (curLesson != null) {
                curLesson.lastPosition = currentTime;
                isStopLessonCommand = false;

                decodeMedia();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 移除Handler
        removeFinishHandler();
        // The Handler is already gone, so this pause queues no further work. The pause runs before
        // removePlayer because it reads the player's position.
        pausePlayAudioNotRecord();
        // 释放播放器
        removePlayer();
        // 移除receiver
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        unregisterReceiver(noisyAudioStreamReceiver);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Undoes the registration made in initReceiver, so AudioRemoteControlReceiver stops
        // receiving key events for this app.
        audioManager.unregisterMediaButtonEventReceiver(remoteControlComponentName);
    }

    private void removeFinishHandler() {
        clearFinishHandler();
        // With the handler null, postPlayError drops errors that a still-running decode reports
        // later.
        mHandler = null;
    }

    public void clearFinishHandler() {
        if (mHandler != null) {
            // A null token removes every callback and message, not only progress polls.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private void removePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public LessonAudioPlayService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isResumePlay = false;
        isResumeVolume = false;

        audioFocusHelper = new AudioFocusHelper(this, this);
        // The Handler is created on the thread running onCreate, and polls and posted errors run
        // there.
        mHandler = new Handler(new LessonPlayCallBack());
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // 设置播放中设备唤醒
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);

            // Listeners and receivers are set up only in the branch that creates the player.
            initAudioListener();
            initReceiver();
        }
    }

    /**
     * The listeners form the start chain. Prepared reads the duration and seeks. Seek-complete
     * starts playback or keeps it paused. Completion saves 0 and moves on. Any error resets
     * through playError, and returning true marks the error handled so the completion listener is
     * not also called.
     */
    private void initAudioListener() {
        if (player != null) {
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mediaPlayer) {
                    audioTotalTime = player.getDuration();
                    // seek 播放位置
                    audioSeekToAndStartPlay();
                }
            });

            player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                public void onSeekComplete(MediaPlayer mp) {
                    audioStartPlayHandler();
                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playCompleted();
                }
            });

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    playError();
                    return true;
                }
            });
        }
    }

    /**
     * The local receiver handles download completion and decode success. The system receiver
     * pauses when audio becomes noisy, such as when headphones are unplugged. Media-button events
     * are routed to AudioRemoteControlReceiver.
     */
    private void initReceiver() {
        mReceiver = new AudioPlayerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("lesson_download_ok");
        filter.addAction("com.bravano.vvportal.viewer.lesson.audio.decode.Success");
        BroadcastTool.registerLocalReceiver(mReceiver, filter);

        //注册耳机插拔时的广播接收者
        noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyAudioStreamReceiver, intentFilter);

        //注册锁屏按键的接收者
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        remoteControlComponentName = new ComponentName(getPackageName(), AudioRemoteControlReceiver.class.getName());
        audioManager.registerMediaButtonEventReceiver(remoteControlComponentName);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    private void jumpDownloadAudioFile() {
        // Requests the current lesson's download; completion is awaited through the
        // lesson_download_ok broadcast.
        DownloadManager.getInstance().courseLessonJump(course.courseId, 2, courseState.isOffLineRead, course.lastLesson);
    }

    /**
     * File work runs on the shared executor. Success returns as a decode-success local broadcast,
     * and failure returns as playError posted to mHandler.
     */
    private void decodeMedia() {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Lesson curLesson = MultiMediaWorker.getCurLesson(course, course.lastLesson - 1);
                    if (curLesson != null) {
                        String currentSrcPath = FileTool.getLocalFileByUrl(curLesson.lessonCourseId, curLesson.lessonFileUrl).getAbsolutePath();
                        // The old cache is deleted and the stored path updated only when both
                        // paths are non-empty and differ and a previous cache path exists.
                        if (!TextUtils.isEmpty(audioSrcPath) && !TextUtils.isEmpty(currentSrcPath) && !audioSrcPath.equals(currentSrcPath) && !TextUtils.isEmpty(audioCachePath)) {
                            FileTool.deleteDir(new File(audioCachePath));
                            audioSrcPath = currentSrcPath;
                        }

                        // Playback proceeds only if the resolved cache path is non-empty and the
                        // file exists.
                        audioCachePath = FileUtil.getCacheFile(course.courseId, audioSrcPath, "DECODE_PASSWORD_PLACEHOLDER");
                        if (!TextUtils.isEmpty(audioCachePath)) {
                            File decodeFile = new File(audioCachePath);
                            boolean isExist = decodeFile.exists();
                            if (true == isExist){
                                sendDecodeSuccess();
                            }else {
                                postPlayError();
                            }
                        } else {
                            postPlayError();
                        }
                    } else {
                        postPlayError();
                    }
                } catch (Exception e) {
                    // An exception here is only logged; no playError follows.
                    LogTool.error(e);
                }
            }
        });
    }

    private void sendDecodeSuccess() {
        Intent i = new Intent("com.bravano.vvportal.viewer.lesson.audio.decode.Success");
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void postPlayError() {
        // The field is copied first, so the null check and the post use the same Handler even if
        // onDestroy clears the field meanwhile.
        Handler handler = mHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playError();
                }
            });
        }
    }
    
    @Override
    public void onGainAudioFocus() {
        if(isResumePlay && player != null) {
            audioStart();
        }

        if (isResumeVolume && volumeValueRecord > 0 && player != null) {
            player.setVolume(volumeValueRecord, volumeValueRecord);
        }

        isResumePlay = false;
        isResumeVolume = false;
        volumeValueRecord = 0;
    }

    @Override
    public void onLossAudioFocus() {
        // Permanent loss is handled as a user pause: focus is released and the position is saved
        // and reported.
        pausePlayAudio();
    }

    @Override
    public void onLossTransientAudioFocus() {
        // Pauses without releasing focus, so the system can hand focus back through
        // onGainAudioFocus.
        if(player != null && player.isPlaying()) {
            isResumePlay = true;
            isStopLessonCommand = true;
            pauseAudioAndKeepIcon(true);
            if (lessonAudioServiceListener != null) {
                lessonAudioServiceListener.switchPlayIcon(true);
            }
        }
    }

    @Override
    public void onLossTransientCanDuckAudioFocus() {
        // Lowers both channels to 0.1 and records 1.0 as the level to restore when focus returns.
        if(player != null && player.isPlaying()) {
            isResumeVolume = true;
            volumeValueRecord = 1.0f;
            player.setVolume(0.1f,0.1f);
        }
    }

    /**
     * Gives bound clients this service instance directly, so they call its public methods.
     */
    public class LocalBinder extends Binder {
        public LessonAudioPlayService getService() {
            return LessonAudioPlayService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // Pauses like a user pause when audio is about to switch to the device speaker.
                pausePlayAudio();
            }
        }
    }

    class LessonPlayCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_LESSON_UPDATE_PROGRESS:
                    if (player != null && player.isPlaying()) {
                        audioCurrentTime = player.getCurrentPosition();
                        if (lessonAudioServiceListener != null) {
                            lessonAudioServiceListener.onAudioPlayerProgressChange(course.lastLesson - 1, (float) audioCurrentTime / (float) audioTotalTime);
                        }
                        Lesson curLesson = MultiMediaWorker.getCurLesson(course, course.lastLesson - 1);
                        if (curLesson != null) {
                            // A lesson can end before its media does. With a 100000 ms file and a
                            // lessonDuration of 60000, a poll at 60100 ms pauses playback and
                            // completes the lesson.
                            if (audioTotalTime > curLesson.lessonDuration && audioCurrentTime >= curLesson.lessonDuration) {
                                pausePlayAudioNotRecord();
                                playCompleted();
                            }
                        }
                    }

                    // The poll reposts while the player exists, even when paused, until a handler
                    // clear removes it.
                    if (player != null) {
                        mHandler.sendEmptyMessageDelayed(MESSAGE_LESSON_UPDATE_PROGRESS, UPDATE_PROGRESS_TIME_INTERVAL);
                    }
                    break;
            }
            return true;
        }
    }

    class AudioPlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context mContext, Intent mIntent) {
            String action = mIntent.getAction();

            switch (action) {
                case "lesson_download_ok":
                    int prmCourseId = mIntent.getIntExtra("KEY_PARAM_COURSE_ID", 0);
                    int prmLessonNo = mIntent.getIntExtra("KEY_PARAM_LESSON_NO", 0);
                    // Acts only when both the course id and the lesson number match the selected
                    // lesson; a missing extra reads as 0.
                    if (prmCourseId == course.courseId && prmLessonNo == course.lastLesson) {
                        // 通知下载完成
                        if (lessonAudioServiceListener != null) {
                            lessonAudioServiceListener.setLrc();
                        }

                        decodeMedia();
                    }
                    break;

                case "com.bravano.vvportal.viewer.lesson.audio.decode.Success":
                    try {
                        // reset returns the player to its idle state, which setDataSource requires
                        // when a previous lesson was loaded. prepareAsync then hands control to
                        // the prepared listener.
                        player.reset();
                        player.setDataSource(audioCachePath);
                        player.prepareAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                        playError();
                    }
                    break;
            }
        }
    }

    /**
     * Progress uses a zero-based lesson index, while switchLesson and recordPlayPosition use
     * one-based lesson numbers. switchPlayIcon receives true when playback stops or fails and
     * false when it starts.
     */
    public interface OnLessonAudioServiceListener {
        void lessonListPlayEnd();

        void setLrc();

        void switchPlayIcon(boolean isPlay);

        void switchLesson(int lessonNo);

        void tipsFirstLesson();

        void tipsLastLesson();

        void onAudioPlayerProgressChange(int validLessonIndex, float progress);

        void recordPlayPosition(int lessonNo, int playPosition);
    }
}
