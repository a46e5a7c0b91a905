/*
 * Plays a course's lesson audio through a started and bound LessonAudioPlayService and mirrors its
 * state in a player screen with a seek bar, play, previous, next, repeat, share and playlist
 * controls. onCreate restores the book, course and course state, starts and binds the service, and
 * builds the views. Once connected, the service gets the course and state and calls back here on
 * lesson switches, progress and play-icon changes. Lyrics go through ParseLrcTask into vvpLrc, and
 * GetLrcIndexTask maps the play position to a line. Local broadcasts update lesson download states
 * in the playlist, and running tasks are parked in the viewer data fragment so they survive
 * recreation.
 */
package com.bravano.vvportal.viewer.activity;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.download.DownloadSingleFileTask;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.interfaces.OnPlaylistClickListener;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.viewer.audio.AdapterContentAudio;
import com.bravano.vvportal.viewer.audio.AudioInfoFragment;
import com.bravano.vvportal.viewer.audio.AudioLrcFragment;
import com.bravano.vvportal.viewer.audio.GetLrcIndexTask;
import com.bravano.vvportal.viewer.audio.ParseLrcTask;
import com.bravano.vvportal.viewer.audio.VVPLrc;
import com.bravano.vvportal.viewer.course.LessonAudioPlayService;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.entiry.Lesson;
import com.bravano.vvportal.viewer.course.variables.ViewerCourseState;
import com.bravano.vvportal.viewer.fragment.AudioPlaylistFragment;
import com.bravano.vvportal.viewer.pdf.util.FileUtil;
import com.bravano.vvportal.viewer.video.MultiMediaGetBookTask;
import com.bravano.vvportal.worker.MultiMediaPrefsWorker;
import com.bravano.vvportal.worker.ToastWorker;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;
import com.bravano.vvportal.worker.uiworker.MultiMediaWorker;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;

public class ContentAudioActivity extends ViewerBaseActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener,
        OnPlaylistClickListener, DownloadSingleFileTask.LoadSingleFileListener, GetLrcIndexTask.OnGetLrcListener,
        LessonAudioPlayService.OnLessonAudioServiceListener, ServiceConnection {
    /**
     * Saved-state key for isBoundService, so a recreated activity knows it was already bound and
     * onServiceConnected does not start playback again.
     */
    private static final String KEY_BOUND_SERVICE = "KEY_BOUND_SERVICE";

    /**
     * Local broadcast actions for lesson download events, all registered in
     * initContentAudioReceiver and mapped to download states in ContentAudioReceiver.
     */
    private static final String LESSON_DOWNLOAD_START = "lesson_download_start";
    private static final String LESSON_DOWNLOAD_STOP = "lesson_download_stop";
    private static final String LESSON_DOWNLOAD_UPDATE_PROGRESS = "lesson_download_update_progress";
    private static final String LESSON_DOWNLOAD_OK = "lesson_download_ok";
    private static final String LESSON_DOWNLOAD_WAIT = "lesson_download_wait";
    private static final String LESSON_DOWNLOAD_ERROR = "lesson_download_error";

    /**
     * Remote playback actions; the receiver handles these before any course or lesson filtering.
     */
    private static final String LESSON_REMOTE_SWITCH_PLAY = "lesson_remote_switch_play";
    private static final String LESSON_REMOTE_NEXT_PLAY = "lesson_remote_next_play";
    private static final String LESSON_REMOTE_PREV_PLAY = "lesson_remote_prev_play";

    private Book book;
    /**
     * Parsed lyrics for the current lesson; initLrc compares its url with the lesson's subtitle
     * url to decide whether it can be reused.
     */
    public VVPLrc vvpLrc;
    public Course course;
    private TextView tvTitle;
    private TextView tvCurTime;
    private TextView tvDurTime;
    private TextView tvAudioHint;
    private ViewPager vpAudio;
    private ImageView btnNext;
    private ImageView btnPre;
    private ImageView btnPlay;
    private SeekBar sbAudio;
    private AdapterContentAudio vpAdapter;
    private CirclePageIndicator indicator;
    private ParseLrcTask parseLrcTask;
    private ImageView btnPlaylist;
    private ImageView btnRepeatSwitch;
    private ImageView btnReturn;
    private ImageView btnShare;
    private ViewerCourseState viewerCourseState;
    private DownloadSingleFileTask downloadLrcTask;
    /**
     * True while the user drags the seek bar; audioPlayerProgressChange skips its updates
     * meanwhile so playback does not fight the drag.
     */
    private boolean isTrackingProgress;
    /**
     * Play position in milliseconds, used as the lookup time when GetLrcIndexTask picks the lyric
     * line.
     */
    private int currentTime;
    /**
     * Result of UIWorker.getFreeType; checkLoginAndBuy opens the purchase flow for 2 and the login
     * flow for 1.
     */
    private int freeType;

    private LessonAudioPlayService mService;
    private boolean isBoundService;

    /**
     * Starting the service, not only binding it, keeps it alive when this activity unbinds;
     * quitActivity stops it explicitly.
     */
    private void startLessonAudioService() {
        Intent serviceIntent = new Intent(this, LessonAudioPlayService.class);
        startService(serviceIntent);
    }

    private void stopLessonAudioService() {
        Intent serviceIntent = new Intent(this, LessonAudioPlayService.class);
        stopService(serviceIntent);
    }

    /**
     * This activity is itself the ServiceConnection, so the result arrives in onServiceConnected
     * on the main thread after onCreate has returned.
     */
    private void bindLessonAudioService() {
        Intent serviceIntent = new Intent(this, LessonAudioPlayService.class);
        bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        LessonAudioPlayService.LocalBinder binder = (LessonAudioPlayService.LocalBinder) service;
        mService = binder.getService();
        // The course and state must already be set by restoreData, which onCreate runs before
        // binding.
        mService.setParams(course, viewerCourseState);
        mService.setAudioServiceListener(this);

        //已经绑定过服务，unbind后不需要再发送startPlay
        if (!isBoundService && !mService.isPlayAudio()) mService.startPlayAudio(course.lastLesson);
        isBoundService = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // mService is left as is; only the flag changes, so unbindLessonAudioService will not
        // unbind again.
        isBoundService = false;
    }

    private void unbindLessonAudioService() {
        if (isBoundService) {
            // The listener is cleared first so the service stops calling back into an activity
            // that is going away.
            mService.setAudioServiceListener(null);
            unbindService(this);
            isBoundService = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindLessonAudioService();
        // Drops the pending hint-hide runnable and any delayed lesson-name retry posted by
        // switchLesson.
        audioHandler.removeCallbacksAndMessages(null);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
    }

    @Override
    protected void loginSuccess() {
        // Reloads the book after login; the result comes back through multiMediaGetNewBook, and
        // the task is stored in the viewer data fragment like the other tasks.
        getBookTask = new MultiMediaGetBookTask(this);
        getBookTask.executeOnExecutor(MyApplication.instance.executorService, book.id);
        getViewerDataFragment().setGetBookTask(getBookTask);
    }

    @Override
    protected void buySuccess(int bookId) {
        // A purchase only reloads this screen when it is for the book being played.
        if (bookId == book.id) {
            getBookTask = new MultiMediaGetBookTask(this);
            getBookTask.executeOnExecutor(MyApplication.instance.executorService, book.id);
            getViewerDataFragment().setGetBookTask(getBookTask);
        }
    }

    @Override
    protected void bookRefreshViewReadState() {
    }

    @Override
    protected void bookRefreshViewBuyStatus() {
    }

    @Override
    public void multiMediaGetNewBook(Book book) {
        this.book = book;

        // A book with charge 3 and payed 1 goes straight to the purchase flow, which also pauses
        // playback without recording.
        if (book.charge == 3 && book.payed == 1) {
            buyBook();
        }

        // charge and payed may have changed, so both the free type and the trial state are
        // recomputed before the playlist and downloads are refreshed.
        setFreeType();
        setCourseState();

        AudioPlaylistFragment frag = getAudioPlaylistFragment();
        if (frag != null) frag.refreshBookObj(book);

        setBookTaskNull();
        //刷新可下载范围
        DownloadManager.getInstance().refreshCourseDownloadRange(course.courseId, course.courseType, viewerCourseState.isOffLineRead);
    }

    /**
     * Checks run in order: payed 2 always clears the trial flag, then charge 3 sets it, then
     * charge 2 sets it for a member of type 2. The flag picks validLessonNo, e.g. trial with
     * courseTrial 3 gives 3. A lastLesson outside 1..validLessonNo, say 5 with 3 valid, is reset
     * to 1.
     */
    private void setCourseState() {
        if (book.payed == 2) {
            //已购 可用全部课程
            viewerCourseState.shidu = false;
        } else if (book.charge == 3) {
            //收费 试读
            viewerCourseState.shidu = true;
        } else if (book.charge == 2 && MyApplication.instance.member != null && MyApplication.instance.member.type == 2) {
            viewerCourseState.shidu = true;
        } else {
            viewerCourseState.shidu = false;
        }

        if (viewerCourseState.shidu)
            viewerCourseState.validLessonNo = course.courseTrial;
        else
            viewerCourseState.validLessonNo = course.courseLessonCount;

        if (course.lastLesson < 1 || course.lastLesson > viewerCourseState.validLessonNo)
            course.lastLesson = 1;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: restoreData fills book, course and state, which the service connection,
        // setFreeType and setViews all read; getViews must precede setListeners, setViews and
        // initHintAnim; initLrc needs the adapter made in setViews.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_audio);
        restoreData(savedInstanceState);
        startLessonAudioService();
        bindLessonAudioService();
        initFragment();

        setFreeType();

        getViews();
        setListeners();

        initContentAudioReceiver();

        setViews();
        initHintAnim();
        initLrc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A task detached by onSaveInstanceState is attached again when the same instance resumes.
        if (parseLrcTask != null) parseLrcTask.setActivity(this);
        if (downloadLrcTask != null) downloadLrcTask.resetCompleteListener(this);
    }

    private ContentAudioReceiver mReceiver;

    /**
     * The receiver is registered with the local broadcast helper and unregistered in onDestroy.
     */
    private void initContentAudioReceiver() {
        mReceiver = new ContentAudioReceiver();

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(LESSON_REMOTE_SWITCH_PLAY);
        intentFilter.addAction(LESSON_REMOTE_NEXT_PLAY);
        intentFilter.addAction(LESSON_REMOTE_PREV_PLAY);

        intentFilter.addAction(LESSON_DOWNLOAD_START);
        intentFilter.addAction(LESSON_DOWNLOAD_STOP);
        intentFilter.addAction(LESSON_DOWNLOAD_UPDATE_PROGRESS);
        intentFilter.addAction(LESSON_DOWNLOAD_OK);
        intentFilter.addAction(LESSON_DOWNLOAD_WAIT);
        intentFilter.addAction(LESSON_DOWNLOAD_ERROR);

        BroadcastTool.registerLocalReceiver(mReceiver, intentFilter);
    }

    private void setFreeType() {
        freeType = UIWorker.getFreeType(book.charge, book.payed);
    }

    /**
     * A playlist dialog restored by the FragmentManager after recreation still points at the old
     * activity, so it gets this instance as its listener again.
     */
    private void initFragment() {
        AudioPlaylistFragment frag = getAudioPlaylistFragment();
        if (frag != null) frag.setOnPlaylistClickListener(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Tasks kept in the viewer data fragment outlive the old activity; reattaching them lets
        // their results reach this instance.
        parseLrcTask = getViewerDataFragment().getParseLrcTask();
        if (parseLrcTask != null) parseLrcTask.setActivity(this);

        downloadLrcTask = getViewerDataFragment().getDownloadTask();
        if (downloadLrcTask != null) downloadLrcTask.resetCompleteListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Tasks are detached here so they do not report into an instance that may be destroyed;
        // onResume or onRestoreInstanceState attaches them again.
        outState.putBoolean(KEY_BOUND_SERVICE, isBoundService);
        outState.putSerializable("KEY_BOOK_DATA", book);
        outState.putSerializable("KEY_MEDIA_STATE_DATA", viewerCourseState);
        if (parseLrcTask != null) {
            parseLrcTask.setActivity(null);
        }

        if (downloadLrcTask != null) {
            downloadLrcTask.resetCompleteListener(null);
        }
    }

    private void restoreData(Bundle savedInstanceState) {
        // Besides the data, this sets up the hint height, seek bar maximum, handler, hide runnable
        // and the repeat mode read from preferences.
        hintH = getResources().getDimension(R.dimen.tv_audio_hint);
        maxPro = getResources().getInteger(R.integer.seek_bar_max);
        audioHandler = new Handler();
        hideHintRunnable = new HideHintRunnable();

        isTrackingProgress = false;
        repeatMode = MultiMediaPrefsWorker.getAudioRepeatMode();
        if (savedInstanceState != null) {
            isBoundService = savedInstanceState.getBoolean(KEY_BOUND_SERVICE);
            book = (Book) savedInstanceState.getSerializable("KEY_BOOK_DATA");
            viewerCourseState = (ViewerCourseState) savedInstanceState.getSerializable("KEY_MEDIA_STATE_DATA");
            if (mService != null)//可以直接从服务中获取最新course进度
                course = mService.getCourse();
            else
                course = getIntent().getParcelableExtra("KEY_COURSE_DATA");
        } else {
            book = (Book) getIntent().getSerializableExtra("KEY_BOOK_DATA");
            viewerCourseState = (ViewerCourseState) getIntent().getSerializableExtra("KEY_MEDIA_STATE_DATA");
            course = getIntent().getParcelableExtra("KEY_COURSE_DATA");
        }

        if (mService != null)
            currentTime = mService.getCurTime();
        else
            currentTime = 0;
    }

    public Course getCourse() {
        return course;
    }

    private void getViews() {
        tvTitle = (TextView) findViewById(R.id.tv_audio_title);
        tvCurTime = (TextView) findViewById(R.id.tv_audio_cur_time);
        tvDurTime = (TextView) findViewById(R.id.tv_audio_duration_time);
        tvAudioHint = (TextView) findViewById(R.id.tv_audio_hint);
        sbAudio = (SeekBar) findViewById(R.id.sb_content_audio);
        btnNext = (ImageView) findViewById(R.id.btn_audio_next);
        btnPre = (ImageView) findViewById(R.id.btn_audio_pre);
        btnPlay = (ImageView) findViewById(R.id.btn_audio_play);
        btnPlaylist = (ImageView) findViewById(R.id.btn_audio_playlist);
        btnRepeatSwitch = (ImageView) findViewById(R.id.btn_audio_repeat_switch);
        btnReturn = (ImageView) findViewById(R.id.btn_audio_return);
        btnShare = (ImageView) findViewById(R.id.btn_audio_share);

        vpAudio = (ViewPager) findViewById(R.id.vp_content_audio);
        indicator = (CirclePageIndicator) findViewById(R.id.indicator_content_audio);
    }

    private void setListeners() {
        sbAudio.setOnSeekBarChangeListener(this);
        btnNext.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        btnPlaylist.setOnClickListener(this);
        btnPre.setOnClickListener(this);
        btnRepeatSwitch.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnReturn.setOnClickListener(this);
    }

    /**
     * Builds the info/lyrics pager and shows the current lesson's duration, position and progress
     * through setLessonInfo.
     */
    private void setViews() {
        vpAdapter = new AdapterContentAudio(getFragmentManager());
        vpAudio.setAdapter(vpAdapter);
        indicator.setViewPager(vpAudio);
        UIWorker.setShareBtnVisible(btnShare);
        setRepeatView();
        setLessonInfo(null);
        //设置标题为课程名
        TextTool.setText(tvTitle, course.courseName);
    }

    /**
     * When the current lesson has subtitles the pager shows two pages and the indicator; otherwise
     * one page and no indicator. Cached lyrics are reused only when their url matches. If the
     * local subtitle file is absent, no parsing starts here and singleFileLoadCompleted starts it
     * once a download finishes.
     */
    private void initLrc() {
        Lesson curLesson = getCurLesson();
        if (vpAdapter != null && curLesson != null && curLesson.lessonHasSubtitle == 1) {
            //有LRC文件
            if (vvpLrc != null) {
                //url不同，当前保存的vvpLrc不属于这一课
                if (!vvpLrc.url.equals(curLesson.lessonSubtitleUrl)) {
                    vvpLrc = null;
                }
            }

            if (vvpLrc == null) {
                try {
                    File localFile = FileTool.getSubtitleFile(book.id, curLesson.lessonSubtitleUrl);
                    // A null file from FileTool also goes on to parsing.
                    if (localFile == null || localFile.exists()) {
                        //解析字幕文件
                        if (parseLrcTask == null) {
                            parseLrcTask = new ParseLrcTask(book.id, curLesson.lessonSubtitleUrl, this);
                            parseLrcTask.executeOnExecutor(MyApplication.instance.executorService);
                            getViewerDataFragment().setParseLrcTask(parseLrcTask);
                        }
                    }
                } catch (SdCardNotMountException e) {
                    e.printStackTrace();
                }
            } else {
                //找到相同LRC，开始播放
                startLrc();
            }

            indicator.setVisibility(View.VISIBLE);
            vpAdapter.setCountTwo();
            // showLRC gates both startLrc and onGetLrcIndex, so lyrics stop updating once a lesson
            // without subtitles is current.
            showLRC = true;
        } else {
            indicator.setVisibility(View.INVISIBLE);
            vpAdapter.setCountOne();
            showLRC = false;
        }
        vpAdapter.notifyDataSetChanged();
    }

    private boolean showLRC;

    /**
     * Runs the line lookup on the shared executor; it is called on every seek bar progress change,
     * so each tick starts one GetLrcIndexTask and its result arrives in onGetLrcIndex.
     */
    private void startLrc() {
        if (vvpLrc != null && showLRC) {
            GetLrcIndexTask task = new GetLrcIndexTask(vvpLrc.lrcList, currentTime, this);
            task.executeOnExecutor(MyApplication.instance.executorService);
        }
    }

    @Override
    public void onGetLrcIndex(int index) {
        // Checked again because the lesson may have switched to one without lyrics while the task
        // ran.
        if (showLRC) {
            AudioLrcFragment lrcFragment = getLrcFragment();
            if (lrcFragment != null) lrcFragment.setLrcPos(index);
        }
    }

    @Override
    public void singleFileLoadError(int bookId, String zipUrl) {
        setDownloadTaskNull();
    }

    @Override
    public void singleFileLoadCompleted(int bookId, String zipUrl) {
        // The finished download is dropped from the data fragment first; it is parsed only if it
        // is still the current lesson's subtitle.
        setDownloadTaskNull();

        Lesson curLesson = getCurLesson();
        if (curLesson != null && curLesson.lessonHasSubtitle == 1) {
            if (curLesson.lessonSubtitleUrl.equals(zipUrl)) {
                //解析文件
                parseLrcTask = new ParseLrcTask(bookId, zipUrl, this);
                parseLrcTask.executeOnExecutor(MyApplication.instance.executorService);
                getViewerDataFragment().setParseLrcTask(parseLrcTask);
            }
        }
    }

    /**
     * Called by ParseLrcTask. Results for another book or another lesson's url are dropped. The
     * lyrics are stored even when the lyrics page has no views yet, and line tracking starts only
     * once the page exists.
     */
    public void onLrcParseFinish(int bookId, String url, VVPLrc vvpLrc) {
        setParseTaskNull();

        Lesson curLesson = getCurLesson();
        if (curLesson != null && curLesson.lessonHasSubtitle == 1) {
            if (bookId == book.id && curLesson.lessonSubtitleUrl.equals(url)) {
                //确认解析的是当前课的歌词
                if (vvpLrc != null) {
                    this.vvpLrc = vvpLrc;
                    AudioLrcFragment fragment = getLrcFragment();
                    if (fragment != null) {
                        fragment.setNewData(vvpLrc);
                        fragment.setIndexDef();
                        startLrc();
                    }
                }
            }
        }
    }

    private Lesson getCurLesson() {
        // lastLesson counts from 1, so lesson 1 maps to index 0.
        return MultiMediaWorker.getCurLesson(course, course.lastLesson - 1);
    }

    private void setParseTaskNull() {
        getViewerDataFragment().setParseLrcTask(null);
        parseLrcTask = null;
    }

    public boolean setLessonName(Lesson curLesson) {
        if (curLesson == null) curLesson = getCurLesson();

        if (curLesson != null) {
            // Index lastLesson is one past the current lesson, so this fetches the next lesson; if
            // it is null, setTrackName shows the last-track text instead.
            Lesson nextLesson = MultiMediaWorker.getCurLesson(course, course.lastLesson);
            String nextLessonName = null;
            if (nextLesson != null) nextLessonName = nextLesson.lessonName;
            // Returns false when the info page is not ready or refuses the name, and switchLesson
            // retries once on that result.
            return setTrackName(curLesson.lessonName, nextLessonName);
        } else
            return setTrackName(null, null);
    }

    private void setLessonInfo(Lesson curLesson) {
        if (curLesson == null) curLesson = getCurLesson();

        if (curLesson != null) {
            MultiMediaWorker.setDurTimeMilli(tvDurTime, curLesson.lessonDuration);
            MultiMediaWorker.setDurTimeMilli(tvCurTime, curLesson.lastPosition);
            changePlaylistStatus(curLesson);
            // Progress is the saved position as a fraction of the duration scaled to maxPro, e.g.
            // 30000 of 120000 ms with a maxPro of 1000 gives 250.
            sbAudio.setProgress((int) (((float) curLesson.lastPosition / (float) curLesson.lessonDuration) * maxPro));
        } else {
            MultiMediaWorker.setDurTimeMilli(tvDurTime, 0);
            MultiMediaWorker.setDurTimeMilli(tvCurTime, 0);
            sbAudio.setProgress(0);
        }
        // Secondary progress shows download progress; it is cleared here and set again by
        // updatePro for the current lesson.
        sbAudio.setSecondaryProgress(0);
    }

    private boolean setTrackName(String curName, String nextName) {
        AudioInfoFragment infoFragment = getInfoFragment();
        if (infoFragment != null) {
            if (nextName != null)
                infoFragment.setNextTrackName(getString(R.string.next_lesson) + nextName);
            else
                infoFragment.setNextTrackName(getString(R.string.last_track));

            return infoFragment.setCurTrackName(curName);
        }
        return false;
    }

    private AudioInfoFragment getInfoFragment() {
        // instantiateItem returns the pager's existing fragment for page 0 or creates it, so the
        // cast always sees the info page.
        return (AudioInfoFragment) vpAdapter.instantiateItem(vpAudio, 0);
    }

    private AudioLrcFragment getLrcFragment() {
        AudioLrcFragment fragment = (AudioLrcFragment) vpAdapter.instantiateItem(vpAudio, 1);
        // Before the pager's first layout the page has no views yet; it takes the lyrics from vvpLrc when built.
        return fragment.getView() != null ? fragment : null;
    }

    private void changePlaylistStatus(Lesson lesson) {
        AudioPlaylistFragment audioPlaylistFragment = getAudioPlaylistFragment();
        if (audioPlaylistFragment != null) {
            // The lesson number is turned into a playlist row by MultiMediaWorker.getIndexByNo
            // before the row is marked as playing.
            int currentPos = MultiMediaWorker.getIndexByNo(lesson.lessonNo);
            audioPlaylistFragment.setPlayListPlaying(currentPos);
        }
    }

    private int maxPro;
    private int repeatMode;
    private Handler audioHandler;
    private HideHintRunnable hideHintRunnable;
    private ObjectAnimator showHintAnim;
    private ObjectAnimator hideHintAnim;
    private float hintH;

    /**
     * currentPos is zero-based, so only reports for lastLesson - 1 move the bar. percent is capped
     * at 1, e.g. 0.4 with maxPro 1000 gives 400 and 1.2 gives 1000.
     */
    public void audioPlayerProgressChange(int currentPos, float percent) {
        if (!isTrackingProgress && course.lastLesson - 1 == currentPos) {
            if (percent > 1f) percent = 1f;
            sbAudio.setProgress((int) (maxPro * percent));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Lesson lesson = getCurLesson();
        if (lesson != null) {
            currentTime = MultiMediaWorker.getMediaPosition(progress, maxPro, lesson.lessonDuration);
            MultiMediaWorker.setDurTimeMilli(tvCurTime, currentTime);
            startLrc();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isTrackingProgress = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The seek goes to the service only on release, so a drag does not seek repeatedly;
        // mService must be connected by then.
        isTrackingProgress = false;

        Lesson lesson = getCurLesson();
        if (lesson != null) {
            int cur = MultiMediaWorker.getMediaPosition(sbAudio.getProgress(), maxPro, lesson.lessonDuration);
            mService.changeTimeHandler(cur);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_audio_play:
                playClick();
                break;
            case R.id.btn_audio_pre:
                playPreClick();
                break;
            case R.id.btn_audio_next:
                playNextClick();
                break;
            case R.id.btn_audio_repeat_switch:
                changeRepeatMode();
                break;
            case R.id.btn_audio_playlist:
                playlistClick();
                break;
            case R.id.btn_audio_return:
                pressBackBtn();
                break;
            case R.id.btn_audio_share:
                share();
                break;
        }
    }

    /**
     * Toggles the playlist dialog: a new dialog opens at the zero-based current lesson, an open
     * one is dismissed, and dismissAllowingStateLoss avoids failing after state has been saved.
     */
    private void playlistClick() {
        AudioPlaylistFragment frag = getAudioPlaylistFragment();
        if (frag == null) {
            frag = AudioPlaylistFragment.newInstance(course, book, course.lastLesson - 1);
            frag.setOnPlaylistClickListener(this);
            frag.show(fragmentManager, "frag_audio_playlist");
        } else {
            frag.dismissAllowingStateLoss();
        }
    }

    private AudioPlaylistFragment getAudioPlaylistFragment() {
        return (AudioPlaylistFragment) fragmentManager.findFragmentByTag("frag_audio_playlist");
    }

    private void changeRepeatMode() {
        // Mode 2 is repeat-track and anything else is shown as repeat-list, so the toggle goes 2
        // to 1 and any other value to 2; the choice is written to preferences.
        int newMode = 2;
        if (repeatMode == 2) newMode = 1;
        repeatMode = newMode;
        MultiMediaPrefsWorker.setAudioRepeatMode(repeatMode);
        setRepeatView();
        resetHintAnim();
    }

    /**
     * Running animations and any pending hide are cancelled first, so quick toggles restart the
     * slide-in and the hint hides 3000 ms after the last toggle.
     */
    private void resetHintAnim() {
        if (showHintAnim.isRunning()) showHintAnim.cancel();
        if (hideHintAnim.isRunning()) hideHintAnim.cancel();
        audioHandler.removeCallbacks(hideHintRunnable);

        showHintAnim.start();
        audioHandler.postDelayed(hideHintRunnable, 3000);
    }

    private void initHintAnim() {
        // The hint slides down by hintH over 300 ms, and hideHintAnim plays the same move back to
        // 0.
        showHintAnim = ObjectAnimator.ofFloat(tvAudioHint, "translationY", 0, hintH);
        showHintAnim.setDuration(300);
        hideHintAnim = ObjectAnimator.ofFloat(tvAudioHint, "translationY", hintH, 0);
        hideHintAnim.setDuration(300);
    }

    private void setRepeatView() {
        if (repeatMode == 2) {
            btnRepeatSwitch.setImageResource(R.mipmap.btn_audio_repeat_track);
            tvAudioHint.setText(R.string.repeat_track);
        } else {
            btnRepeatSwitch.setImageResource(R.mipmap.btn_audio_repeat_default);
            tvAudioHint.setText(R.string.repeat_list);
        }
    }

    private class HideHintRunnable implements Runnable {
        @Override
        public void run() {
            hideHintAnim.start();
        }
    }

    private void share() {
        // Playback pauses without recording its position only when openShareDialog reports it
        // opened.
        if (openShareDialog(book, course.lastLesson, viewerCourseState.serialNo))
            mService.pausePlayAudioNotRecord();
    }

    /**
     * Remote actions are handled first and need no extras. Download actions need a matching course
     * id and a lesson number, or they are ignored. Start, stop, ok, wait and error become download
     * states 1, 2, 3, 4 and 5; switchLesson treats state 3 as downloaded.
     */
    class ContentAudioReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int STATUS_DOWNLOAD_START = 0;
            final int STATUS_DOWNLOAD_STOP = 1;
            final int STATUS_DOWNLOAD_ERROR = 2;
            final int STATUS_DOWNLOAD_UPDATE_PROGRESS = 3;
            final int STATUS_DOWNLOAD_OK = 4;
            final int STATUS_DOWNLOAD_WAIT = 5;

            String action = intent.getAction();
            int paramCourseId = intent.getIntExtra("KEY_PARAM_COURSE_ID", -1);
            int paramLessonNo = intent.getIntExtra("KEY_PARAM_LESSON_NO", -1);

            switch (action) {
                case LESSON_REMOTE_SWITCH_PLAY:
                    playClick();
                    break;
                case LESSON_REMOTE_NEXT_PLAY:
                    playNextClick();
                    break;
                case LESSON_REMOTE_PREV_PLAY:
                    playPreClick();
                    break;
            }

            // A missing course id comes back as -1 and ends handling here, so a remote action
            // without extras stops at this check.
            if (paramCourseId == -1 || course == null || paramCourseId != course.courseId) {
                return;
            }

            if (paramLessonNo == -1) return;

            // optType stays -1 for actions that are not download events, so the switch below does
            // nothing for them.
            int optType = -1;
            switch (action) {
                case LESSON_DOWNLOAD_START:
                    optType = STATUS_DOWNLOAD_START;
                    break;
                case LESSON_DOWNLOAD_STOP:
                    optType = STATUS_DOWNLOAD_STOP;
                    break;
                case LESSON_DOWNLOAD_UPDATE_PROGRESS:
                    optType = STATUS_DOWNLOAD_UPDATE_PROGRESS;
                    break;
                case LESSON_DOWNLOAD_OK:
                    optType = STATUS_DOWNLOAD_OK;
                    break;
                case LESSON_DOWNLOAD_WAIT:
                    optType = STATUS_DOWNLOAD_WAIT;
                    break;
                case LESSON_DOWNLOAD_ERROR:
                    optType = STATUS_DOWNLOAD_ERROR;
                    break;
            }

            switch (optType) {
                case STATUS_DOWNLOAD_START:
                    changeStatusAndView(paramLessonNo, 1);
                    break;
                case STATUS_DOWNLOAD_STOP:
                    changeStatusAndView(paramLessonNo, 2);
                    break;
                case STATUS_DOWNLOAD_UPDATE_PROGRESS:
                    int paramProgress = intent.getIntExtra("KEY_PARAM_LESSON_PROGRESS", 0);
                    updatePro(paramLessonNo, paramProgress);
                    break;
                case STATUS_DOWNLOAD_OK:
                    // Completion fills the progress to 100 before marking the lesson state 3.
                    updatePro(paramLessonNo, 100);
                    changeStatusAndView(paramLessonNo, 3);
                    break;
                case STATUS_DOWNLOAD_WAIT:
                    changeStatusAndView(paramLessonNo, 4);
                    break;
                case STATUS_DOWNLOAD_ERROR:
                    changeStatusAndView(paramLessonNo, 5);
                    break;
            }
        }
    }

    /**
     * For the current lesson the secondary bar is set to progress times 1000, e.g. 45 gives 45000.
     * The lesson's own progress is stored only when the book allows it or the lesson is within the
     * trial range, and any value under 100 marks it as downloading (state 1). The playlist is
     * notified either way.
     */
    private void updatePro(int lessonNo, int lessonProgress) {
        //lastLesson显示在播放列表或播放界面的进度条中更新
        if (lessonNo == course.lastLesson) {
            sbAudio.setSecondaryProgress(lessonProgress * 1000);
        }

        int index = MultiMediaWorker.getIndexByNo(lessonNo);

        if (index < getItemCount() && (BookshelfWorker.whetherChangeProgress(book) || lessonNo <= course.courseTrial)) {
            Lesson lesson = course.mLessons.get(index);
            lesson.lessonDownloadProgress = lessonProgress;
            if (lessonProgress < 100 && lesson.lessonDownloadState != 1)
                lesson.lessonDownloadState = 1;
        }

        AudioPlaylistFragment frag = getAudioPlaylistFragment();
        if (frag != null) frag.notifyAdapterWhenStatusChange(index);
    }

    private void changeStatusAndView(int lessonNo, int status) {
        int index = changeStatus(lessonNo, status);
        AudioPlaylistFragment frag = getAudioPlaylistFragment();
        if (frag != null) {
            frag.notifyAdapterWhenStatusChange(index);

        }
    }

    /**
     * Returns the playlist index even when it is out of range, and the caller passes it on to the
     * playlist. A lesson with progress 0 has its progress set to 3 when its state changes.
     */
    private int changeStatus(int lessonNo, int status) {
        int index = MultiMediaWorker.getIndexByNo(lessonNo);
        if (index >= 0 && index < getItemCount()) {
            Lesson lesson = course.mLessons.get(index);
            lesson.lessonDownloadState = status;
            if (lesson.lessonDownloadProgress == 0)
                lesson.lessonDownloadProgress = 3;
        }
        return index;
    }

    public int getItemCount() {
        // With no course there are no lessons, so every index check against this fails.
        return course != null ? course.mLessons.size() : 0;
    }

    private void playClick() {
        // The playing flag is read before toggling: when playing, it pauses and shows the play
        // icon; otherwise it starts lastLesson and shows the pause icon.
        boolean isPlayIcon = mService.isPlayAudio();
        if (isPlayIcon) {
            mService.pausePlayAudio();
        } else {
            mService.startPlayAudio(course.lastLesson);
        }

        switchPlayPauseBtnIcon(isPlayIcon);
    }

    private void switchPlayPauseBtnIcon(boolean isShowPlayIcon) {
        if (isShowPlayIcon) {
            btnPlay.setImageResource(R.mipmap.btn_audio_play);
        } else {
            btnPlay.setImageResource(R.mipmap.btn_audio_pause);
        }
    }

    private void playPreClick() {
        mService.prePlayAudio();
    }

    private void playNextClick() {
        mService.nextPlayAudio();
    }

    /**
     * Only lesson numbers beyond courseTrial prompt anything, e.g. with courseTrial 3, lesson 4
     * asks to buy for free type 2 or to log in for free type 1; other free types do nothing.
     */
    private void checkLoginAndBuy(int index) {
        if (index > course.courseTrial) {
            if (freeType == 2) {
                buyBook();
            } else if (freeType == 1) {
                userLogin();
            }
        }
    }

    @Override
    public void onBackPressed() {
        pressBackBtn();
    }

    private void pressBackBtn() {
        // With an empty back stack the activity finishes and tears down its playback; otherwise
        // back only pops the top entry.
        int count = fragmentManager.getBackStackEntryCount();
        if (count == 0) {
            super.onBackPressed();
            quitActivity();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Teardown order: stop course downloads, cancel and unpark the lyric tasks, delete book cache,
     * pause, unbind (which also clears the listener), stop the service, delete the cache
     * directory, then broadcast the quit.
     */
    private void quitActivity() {
        //停止下载
        if (course != null)
            DownloadManager.getInstance().stopDownloadWhileExitViewer(course.courseId);
        //取消正在进行的任务
        if (downloadLrcTask != null) {
            downloadLrcTask.cancel(true);
            setDownloadTaskNull();
        }

        if (parseLrcTask != null) {
            parseLrcTask.cancel(true);
            setParseTaskNull();
        }

        //删除缓存文件
        FileUtil.delCacheFile(book.id);
        //暂停播放
        mService.isPlayAudio();
        mService.pausePlayAudio();
        //解绑
        unbindLessonAudioService();
        //取消服务
        stopLessonAudioService();

        //删除缓存目录
        BookViewerWorker.getInstance().deleteCacheDirByPath(getCacheDir().getAbsolutePath());
        //发送退出广播
        sendQuitViewerBroadcast();
    }

    private void setDownloadTaskNull() {
        getViewerDataFragment().setDownloadTask(null);
        downloadLrcTask = null;
    }

    /**
     * Seeks and plays at the position only while connected, keeping currentTime in step for the
     * lyric lookup.
     */
    public void playAudioAtPos(int position) {
        if (mService != null) {
            currentTime = position;
            mService.changeTimePlayHandler(position);
        }
    }

    /**
     * OnPlaylistClickListener
     */
    @Override
    public void onPlaylistPlayClick(Lesson lesson) {
        boolean isPlayIcon = mService.isPlayAudio();
        // A tap on the lesson that is already current and playing does nothing; otherwise the
        // service starts the tapped lesson.
        if (!isPlayIcon || lesson.lessonNo != course.lastLesson) {
            checkLoginAndBuy(course.lastLesson);
            mService.startPlaylistPlayClick(lesson.lessonNo);
        }
    }

    @Override
    public void onPlaylistPayClick() {
        buyBook();
    }

    private void buyBook() {
        // Pausing without recording and closing the share dialog come before the purchase flow
        // opens.
        mService.pausePlayAudioNotRecord();
        closeShareDialog();
        buyClick(book.id, 1, book.name, book.companyIdentifier, book.identifier, book.companyId, book.cover, book.type, true);
    }

    private void userLogin() {
        mService.pausePlayAudioNotRecord();
        closeShareDialog();
        loginClick(true);
    }

    @Override
    public void onPlaylistDownloadClick(Lesson lesson) {
        // Downloads are only queued while the current lesson is within the valid range computed in
        // setCourseState.
        if (course.lastLesson <= viewerCourseState.validLessonNo)
            DownloadManager.getInstance().courseLessonJump(course.courseId, course.courseType, viewerCourseState.isOffLineRead, lesson.lessonNo);
    }

    @Override
    public void onPlaylistPauseClick(Lesson lesson) {
        DownloadManager.getInstance().courseLessonPause(course.courseId, lesson.lessonNo);
    }

    @Override
    public void onPlaylistLoginClick() {
        userLogin();
    }

    @Override
    public void onAudioPlayerProgressChange(int currentPosNo, float percent) {
        audioPlayerProgressChange(currentPosNo, percent);
    }

    @Override
    public void switchLesson(int lastLesson) {
        // lastLesson is updated first because getCurLesson and setLessonName both read it.
        course.lastLesson = lastLesson;
        Lesson curLesson = getCurLesson();
        //更新其他控制部分
        setLessonInfo(curLesson);
        //文字内容 滚动
        final boolean isSuccess = setLessonName(curLesson);
        // The info page may not exist yet right after a switch, so the name is set once more after
        // 1000 ms.
        if (!isSuccess) {
            audioHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setLessonName(curLesson);
                }
            }, 1000);
        }
        //如果这一课已下载，加载歌词
        if (curLesson != null && curLesson.lessonDownloadState == 3) {
            initLrc();
        }
    }

    @Override
    public void switchPlayIcon(boolean isPlayIcon) {
        switchPlayPauseBtnIcon(isPlayIcon);
    }

    @Override
    public void recordPlayPosition(int lessonNo, int playPosition) {
        // The record stores the current lesson's saved lastPosition under the zero-based index
        // lessonNo - 1.
        Lesson curLesson = getCurLesson();
        if (curLesson != null) {
            MultiMediaWorker.insertRecord(course, curLesson.lessonNo - 1, curLesson.lastPosition);
        }
    }

    @Override
    public void tipsLastLesson() {
        // The lesson after the current one is checked for access, and the last-track toast shows
        // only when the current lesson equals courseLessonCount.
        checkLoginAndBuy(course.lastLesson + 1);
        if (course.lastLesson == course.courseLessonCount)
            ToastWorker.showNoImgToast(this, getString(R.string.last_track));
    }

    @Override
    public void setLrc() {
        initLrc();
    }

    @Override
    public void tipsFirstLesson() {
        ToastWorker.showNoImgToast(this, getString(R.string.first_track));
    }

    @Override
    public void lessonListPlayEnd() {
        // At the end of the list, access to the following lesson is checked so trial users get the
        // buy or login prompt.
        checkLoginAndBuy(course.lastLesson + 1);
    }

}
