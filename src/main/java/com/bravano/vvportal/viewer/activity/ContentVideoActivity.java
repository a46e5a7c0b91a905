/*
 * Plays the lessons of a course as video in a full-screen view, with a toolbar fragment, an
 * optional playlist fragment and optional subtitles. Course, book and course state come from the
 * launching intent, or from the saved bundle after recreation. They pick the lesson and resume
 * position that are loaded into the video view; onPrepared then reads the duration, and a
 * repeating runnable keeps the toolbar's buffer and progress bars in step. Subtitles move from
 * file download to parsing to a per-position lookup, with results applied only if the current
 * lesson still matches. Shared fields such as playState (1 playing, 2 paused), curMediaPosition,
 * duration and currentLessonPos tie the playback, toolbar and subtitle steps together. Local
 * download broadcasts update lesson download state inside the course and refresh the playlist.
 */
package com.bravano.vvportal.viewer.activity;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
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
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.viewer.course.entiry.Course;
import com.bravano.vvportal.viewer.course.entiry.Lesson;
import com.bravano.vvportal.viewer.course.variables.ViewerCourseState;
import com.bravano.vvportal.viewer.fragment.VideoPlaylistFragment;
import com.bravano.vvportal.viewer.fragment.VideoToolbarFragment;
import com.bravano.vvportal.viewer.pdf.util.FileUtil;
import com.bravano.vvportal.viewer.video.GetSubtitleTask;
import com.bravano.vvportal.viewer.video.MultiMediaGetBookTask;
import com.bravano.vvportal.viewer.video.ParseSubtitleTask;
import com.bravano.vvportal.viewer.video.VVPSubtitle;
import com.bravano.vvportal.viewer.video.view.FullScreenVideoView;
import com.bravano.vvportal.worker.MultiMediaPrefsWorker;
import com.bravano.vvportal.worker.ToastWorker;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;
import com.bravano.vvportal.worker.uiworker.MultiMediaWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentVideoActivity extends ViewerBaseActivity implements
        MediaPlayer.OnPreparedListener,
        FullScreenVideoView.FSVVGestureListener,
        VideoToolbarFragment.OnVideoToolbarClickListener,
        MediaPlayer.OnCompletionListener,
        OnPlaylistClickListener,
        DownloadSingleFileTask.LoadSingleFileListener,
        GetSubtitleTask.OnGetSubtitleListener,
        FullScreenVideoView.OnVideoSizeChangeListener {

    /**
     * Bundle keys written in onSaveInstanceState and read back in restoreData; course, book and
     * course state instead use literal keys that match the launching intent's extras.
     */
    private static final String KEY_TOOLBAR_SHOW = "KEY_TOOLBAR_SHOW";

    private static final String KEY_CURRENT_POSITION = "KEY_CURRENT_POSITION";

    private static final String KEY_CURRENT_LESSON = "KEY_CURRENT_LESSON";

    private static final String KEY_PLAY_STATE = "KEY_PLAY_STATE";

    private static final String KEY_SUBTITLE_DATA = "KEY_SUBTITLE_DATA";

    private static final String KEY_RESTORE_PLAY_VIDEO = "KEY_RESTORE_PLAY_VIDEO";

    private static final String KEY_DURATION = "KEY_DURATION";

    private FullScreenVideoView videoView;
    private VideoToolbarFragment toolbarFrag;

    private View rlSubtitle;
    private TextView tvSubtitle;

    private Course course;
    private Book book;
    private ViewerCourseState viewerCourseState;
    /**
     * Result of UIWorker.getFreeType(charge, payed); playNextEP treats 2 as needing a purchase and
     * 1 as needing a login once the last trial lesson ends.
     */
    private int freeType;
    /**
     * Last known playback position in milliseconds; used to resume after pause or recreation, to
     * seek, to look up subtitles and to write play records.
     */
    private int curMediaPosition;
    /**
     * Zero-based index into course.mLessons; playLesson sets it to lessonNo - 1, so lesson number
     * 3 is index 2.
     */
    private int currentLessonPos;
    private boolean toolbarIsShow;
    /**
     * Seek bar maximum from resources; MultiMediaWorker.getMediaPosition maps between these
     * seek-bar units and milliseconds, with the direction set by argument order.
     */
    public int maxPro;
    /**
     * Last value reported by onUserChangeProgress while dragging; it is only applied to the video
     * when the drag ends in stopTackingTouch.
     */
    private int seekProgress;
    /**
     * Video length in milliseconds, set in onPrepared; it stays 0 until then, and stopTackingTouch
     * and ChangeProgressRunnable skip their conversions while it is 0.
     */
    public int duration;
    /**
     * 1 means playing and 2 paused, as set by playVideoAndState and pauseVideoAndState.
     */
    private int playState;
    //恢复时是否继续播放
    private boolean restorePlayVideo;

    /**
     * Main-thread handler for the auto-hide and progress runnables and the delayed setup posts;
     * onDestroy removes everything still pending on it.
     */
    private Handler videoHandler;
    private AutoHideRunnable autoHideRunnable;
    private ChangeProgressRunnable changeProgressRunnable;
    /**
     * Also held by the viewer data fragment so that a running parse survives recreation; its
     * activity reference is cleared on save and set again on restore or resume.
     */
    private ParseSubtitleTask parseSubtitleTask;

    /**
     * Kept in the viewer data fragment like the parse task; a non-null value means a download is
     * in flight, and initSubtitle will not start a second one.
     */
    private DownloadSingleFileTask downloadSubtitleTask;

    private BroadcastReceiver mReceiver;

    public boolean subtitleEnable;
    /**
     * Parsed subtitles of the current lesson; null or empty makes initSubtitle load them, and
     * playLesson clears it when the lesson changes.
     */
    private ArrayList<VVPSubtitle> subtitleList;
    /**
     * Cached thread pool used only for GetSubtitleTask lookups, which run on each progress change
     * while subtitles are enabled.
     */
    private ExecutorService subtitleExecutorService;

    //toolbar的高度
    private float toolbarHeight;
    //是否做过移动处理
    private boolean subtitleIsJump;

    /**
     * Current window focus; onPrepared resumes at a saved position only while focused.
     */
    private boolean focus;

    /**
     * Unregisters the receiver registered in onCreate and drops every pending runnable, so none of
     * them runs against this activity after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        videoHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void loginSuccess() {
        // Reloads the book after a login; the result comes back through multiMediaGetNewBook, and
        // the task is also handed to the viewer data fragment.
        getBookTask = (MultiMediaGetBookTask) new MultiMediaGetBookTask(this).executeOnExecutor(MyApplication.instance.executorService, book.id);
        getViewerDataFragment().setGetBookTask(getBookTask);
    }

    @Override
    protected void buySuccess(int bookId) {
        // Only a purchase of the book that is open triggers a reload; purchases of other books are
        // ignored.
        if (bookId == book.id) {
            getBookTask = (MultiMediaGetBookTask) new MultiMediaGetBookTask(this).executeOnExecutor(MyApplication.instance.executorService, book.id);
            getViewerDataFragment().setGetBookTask(getBookTask);
        }
    }

    @Override
    protected void bookRefreshViewReadState() {

    }

    @Override
    protected void bookRefreshViewBuyStatus() {

    }

    /**
     * Applies a reloaded book: access state, freeType and trial limits are worked out again, the
     * playlist gets the new book, and the task reference is released.
     */
    @Override
    public void multiMediaGetNewBook(Book book) {
        this.book = book;
        // A book with charge 3 and payed 1 goes straight into the purchase flow, which pauses
        // playback before continuing.
        if (book.charge == 3 && book.payed == 1) {
            buyBook();
        }

        setFreeType();

        // Must run after this.book is replaced, because setCourseState reads the new charge and
        // payed values.
        setCourseState();

        VideoPlaylistFragment videoPlaylistFragment = getVideoPlaylistFragment();
        if (videoPlaylistFragment != null) {
            videoPlaylistFragment.refreshBookObj(book);
        }
        setBookTaskNull();

        DownloadManager.getInstance().refreshCourseDownloadRange(course.courseId, course.courseType, viewerCourseState.isOffLineRead);
    }

    /**
     * Decides the trial flag in priority order: payed 2 means no trial; otherwise charge 3 means
     * trial; charge 2 with a logged-in member of type 2 means trial; anything else means no trial.
     * The trial flag then limits validLessonNo to courseTrial, or else allows courseLessonCount.
     */
    private void setCourseState() {
        if (book.payed == 2) {
            viewerCourseState.shidu = false;
        } else if (book.charge == 3) {
            viewerCourseState.shidu = true;
        } else if (book.charge == 2 && MyApplication.instance.member != null && MyApplication.instance.member.type == 2) {
            viewerCourseState.shidu = true;
        } else {
            viewerCourseState.shidu = false;
        }

        if (viewerCourseState.shidu) {
            viewerCourseState.validLessonNo = course.courseTrial;
        } else {
            viewerCourseState.validLessonNo = course.courseLessonCount;
        }

        // Keeps the resume lesson inside the allowed range; with courseTrial 3 and lastLesson 5 in
        // trial mode, or with lastLesson 0, it falls back to lesson 1.
        if (course.lastLesson < 1 || course.lastLesson > viewerCourseState.validLessonNo) {
            course.lastLesson = 1;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A zero position is treated as having no position, so the last non-zero curMediaPosition
        // is kept instead of being overwritten.
        int tempPos = videoView.getCurrentPosition();
        if (tempPos != 0) {
            curMediaPosition = tempPos;
            MultiMediaWorker.insertRecord(course, currentLessonPos, curMediaPosition);
        }

        // If the video was playing, it is paused and restorePlayVideo is set, so
        // onWindowFocusChanged starts it again once focus returns.
        if (playState == 1) {
            restorePlayVideo = true;
            pauseVideoAndState();
            setBtnPlayState();
        }

        // Progress polling stops while paused in the background; onResume starts it again.
        stopChangeProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A task detached by onSaveInstanceState is attached again when the same instance resumes.
        if (parseSubtitleTask != null) parseSubtitleTask.setActivity(this);
        if (downloadSubtitleTask != null) downloadSubtitleTask.resetCompleteListener(this);
        // The system UI is hidden again on every resume.
        UITool.hideSystemUI(getWindow().getDecorView());
        // Returns the view to the position saved in onPause or restored from the bundle; a
        // position of 0 needs no seek.
        if (curMediaPosition != 0) {
            videoView.seekTo(curMediaPosition);
        }
        startChangeProgress();
    }

    /**
     * Because onPause sets playState to 2, the first branch only fires for focus changes that
     * happened without a pause. The second branch finishes a resume that onPause prepared.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        focus = hasFocus;
        if (playState == 1 && focus) {
            //onResume时会重新设置position
            videoView.start();
        }

        if (restorePlayVideo && focus) {
            // Cleared before playing, so a later focus change does not restart a video the user
            // has paused.
            restorePlayVideo = false;
            playVideoAndState();
            setBtnPlayState();
        }
    }

    /**
     * Order matters: restoreData must fill course, book and videoHandler before the toolbar, free
     * type and views use them, and getViews must run before setViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_video);

        initReceiver();
        restoreData(savedInstanceState);

        initToolbar();
        initFragment();
        setFreeType();
        getViews();
        setViews();

        // Subtitle loading runs 500 ms later on videoHandler, after the toolbar fragment and views
        // have been set up.
        videoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initSubtitle();
            }
        }, 500L);
    }

    //设置不同情况的试读状态枚举
    private void setFreeType() {
        freeType = UIWorker.getFreeType(book.charge, book.payed);
    }

    /**
     * After recreation a playlist fragment may already exist under its tag; this points its
     * callbacks back to the new activity instance.
     */
    private void initFragment() {
        VideoPlaylistFragment frag = getVideoPlaylistFragment();
        if (frag != null) {
            frag.setOnPlaylistClickListener(this);
        }
    }

    /**
     * Shows the subtitle button only for lessons whose subtitle flag is 1. When subtitles are
     * enabled and none are loaded, it downloads the file if it is missing locally, or parses it
     * otherwise. When subtitles are already loaded, it only runs a lookup for the current
     * position.
     */
    private void initSubtitle() {
        Lesson curLesson = MultiMediaWorker.getCurLesson(course, currentLessonPos);
        if (curLesson != null && curLesson.lessonHasSubtitle == 1) {
            //有字幕显示字幕按钮
            toolbarFrag.showBtnSubtitle();
            if (subtitleEnable) {
                if (subtitleList == null || subtitleList.isEmpty()) {
                    try {
                        File localFile = FileTool.getSubtitleFile(book.id, curLesson.lessonSubtitleUrl);
                        // If getSubtitleFile returns null, this test fails and the else branch
                        // starts a parse.
                        if (localFile != null && !localFile.exists()) {
                            // The null checks on both tasks keep repeat calls, such as toggling
                            // subtitles quickly, from starting duplicate downloads or parses.
                            if (downloadSubtitleTask == null) {
                                downloadSubtitleTask = (DownloadSingleFileTask) new DownloadSingleFileTask(book.id, curLesson.lessonSubtitleUrl, this).executeOnExecutor(MyApplication.instance.executorService);
                                getViewerDataFragment().setDownloadTask(downloadSubtitleTask);
                            }
                        } else {
                            if (parseSubtitleTask == null) {
                                parseSubtitleTask = (ParseSubtitleTask) new ParseSubtitleTask(book.id, curLesson.lessonSubtitleUrl, this).executeOnExecutor(MyApplication.instance.executorService);
                                getViewerDataFragment().setParseSubtitleTask(parseSubtitleTask);
                            }
                        }
                    } catch (SdCardNotMountException e) {
                        e.printStackTrace();
                    }
                } else {
                    calculateSubtitle();
                }
            }
        } else {
            toolbarFrag.hideBtnSubtitle();
        }
    }

    /**
     * Registers this activity for the video's prepared, completion, gesture and size callbacks
     * before loading the current lesson's path, so the first onPrepared is not missed.
     */
    private void setViews() {
        videoView.setKeepScreenOn(true);

        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setFSVVGestureListener(this);
        videoView.setOnVideoSizeChangeListener(this);

        Lesson lastLesson = MultiMediaWorker.getCurLesson(course, currentLessonPos);
        if (lastLesson != null) {
            MultiMediaWorker.setVideoPath(videoView, lastLesson);
        }

        //-----------------------Subtitle-----------------------
        videoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setToolbarTitle(MultiMediaWorker.getCurLesson(course, currentLessonPos));
                if (subtitleEnable) {
                    showSubtitle();
                } else {
                    hideSubtitle();
                }
            }
        }, 500L);
        //-----------------------Subtitle-----------------------
    }

    private void getViews() {
        videoView = (FullScreenVideoView) findViewById(R.id.vv_content_video);

        //-----------------------Subtitle-----------------------
        tvSubtitle = (TextView) findViewById(R.id.tv_video_subtitle);
        rlSubtitle = findViewById(R.id.rl_video_subtitle);
        //-----------------------Subtitle-----------------------
    }

    /**
     * onSaveInstanceState detached both tasks; this fetches the same tasks from the viewer data
     * fragment and points their callbacks at the new instance.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        //恢复时解析字幕接口重置
        parseSubtitleTask = getViewerDataFragment().getParseSubtitleTask();
        if (parseSubtitleTask != null) {
            parseSubtitleTask.setActivity(this);
        }

        //恢复时下载接口重置
        downloadSubtitleTask = getViewerDataFragment().getDownloadTask();
        if (downloadSubtitleTask != null) {
            downloadSubtitleTask.resetCompleteListener(this);
        }
    }

    /**
     * Saves playback position, lesson, play state, toolbar visibility and parsed subtitles for
     * recreation, then detaches the running subtitle tasks so they no longer call into this
     * instance.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_TOOLBAR_SHOW, toolbarIsShow);
        outState.putInt(KEY_CURRENT_POSITION, curMediaPosition);
        outState.putInt(KEY_CURRENT_LESSON, currentLessonPos);
        outState.putInt(KEY_PLAY_STATE, playState);
        // The same literal keys as the intent extras, read back in restoreData.
        outState.putParcelable("KEY_COURSE_DATA", course);
        outState.putSerializable("KEY_BOOK_DATA", book);
        outState.putSerializable("KEY_MEDIA_STATE_DATA", viewerCourseState);

        //-----------------------Subtitle-----------------------
        outState.putParcelableArrayList(KEY_SUBTITLE_DATA, subtitleList);
        outState.putBoolean(KEY_RESTORE_PLAY_VIDEO, restorePlayVideo);
        outState.putInt(KEY_DURATION, duration);
        //保存时将解析字幕接口引用置空
        if (parseSubtitleTask != null) {
            parseSubtitleTask.setActivity(null);
        }
        //保存时将下载接口引用置空
        if (downloadSubtitleTask != null) {
            downloadSubtitleTask.resetCompleteListener(null);
        }
        //-----------------------Subtitle-----------------------
    }

    /**
     * Reads the intent first, then lets a saved bundle override it. The handler, runnables and
     * executor are created before the early return, so both paths have them. On a normal start the
     * lesson index comes from course.lastLesson and the position from that lesson's lastPosition.
     */
    private void restoreData(Bundle savedInstanceState) {
        //-----------------------Subtitle-----------------------
        subtitleEnable = MultiMediaPrefsWorker.getSubtitleEnable();
        //-----------------------Subtitle-----------------------

        course = getIntent().getParcelableExtra("KEY_COURSE_DATA");
        book = (Book) getIntent().getSerializableExtra("KEY_BOOK_DATA");
        viewerCourseState = (ViewerCourseState) getIntent().getSerializableExtra("KEY_MEDIA_STATE_DATA");
        maxPro = getResources().getInteger(R.integer.seek_bar_max);

        //-----------------------Subtitle-----------------------
        toolbarHeight = getResources().getDimension(R.dimen.btn_video_ctrl_size);
        //-----------------------Subtitle-----------------------
        videoHandler = new Handler();
        autoHideRunnable = new AutoHideRunnable();
        changeProgressRunnable = new ChangeProgressRunnable();

        subtitleExecutorService = Executors.newCachedThreadPool();

        if (savedInstanceState != null) {
            //Configuration Changed
            toolbarIsShow = savedInstanceState.getBoolean(KEY_TOOLBAR_SHOW, true);
            // Without a saved value the activity comes back paused (2).
            playState = savedInstanceState.getInt(KEY_PLAY_STATE, 2);
            course = savedInstanceState.getParcelable("KEY_COURSE_DATA");
            curMediaPosition = savedInstanceState.getInt(KEY_CURRENT_POSITION, 0);
            currentLessonPos = savedInstanceState.getInt(KEY_CURRENT_LESSON, 0);
            viewerCourseState = (ViewerCourseState) savedInstanceState.getSerializable("KEY_MEDIA_STATE_DATA");
            book = (Book) savedInstanceState.getSerializable("KEY_BOOK_DATA");

            //-----------------------Subtitle-----------------------
            subtitleList = savedInstanceState.getParcelableArrayList(KEY_SUBTITLE_DATA);
            restorePlayVideo = savedInstanceState.getBoolean(KEY_RESTORE_PLAY_VIDEO, false);
            duration = savedInstanceState.getInt(KEY_DURATION);
            //-----------------------Subtitle-----------------------

            return;
        }

        //Normal Start
        toolbarIsShow = true;
        // playState is still the field default 0 on a fresh instance, so a normal start always
        // begins in the playing state 1.
        if (playState == 0) {
            playState = 1;
        } else {
            playState = 2;
        }
        course = getIntent().getParcelableExtra("KEY_COURSE_DATA");
        book = (Book) getIntent().getSerializableExtra("KEY_BOOK_DATA");
        viewerCourseState = (ViewerCourseState) getIntent().getSerializableExtra("KEY_MEDIA_STATE_DATA");

        //-----------------------Subtitle-----------------------
        subtitleList = null;
        //-----------------------Subtitle-----------------------

        currentLessonPos = MultiMediaWorker.getIndexByNo(course.lastLesson);
        curMediaPosition = course.mLessons.get(currentLessonPos).lastPosition;
    }

    /**
     * Reuses a toolbar fragment that survived recreation, or else creates one for the course; the
     * click listener is set in both cases.
     */
    private void initToolbar() {
        toolbarFrag = MultiMediaWorker.getToolbarFragment(fragmentManager);

        FragmentTransaction fragmentTransaction = FragmentWorker.getTransactionWithAlphaAnim(fragmentManager);
        if (toolbarFrag == null) {
            toolbarFrag = VideoToolbarFragment.newInstance(course);
            MultiMediaWorker.addToolbarFragment(fragmentTransaction, toolbarFrag);
        }
        toolbarFrag.setOnVideoToolbarClickListener(this);
    }

    private void hideToolbar() {
        if (toolbarFrag != null) {
            toolbarIsShow = false;

            // commitAllowingStateLoss lets the delayed auto-hide run after the state has been
            // saved, where a plain commit would throw an IllegalStateException.
            FragmentWorker.getTransactionWithAlphaAnim(fragmentManager).hide(toolbarFrag).commitAllowingStateLoss();

            //-----------------------Subtitle-----------------------
            jumpSubtitle(false);
            //-----------------------Subtitle-----------------------
        }

        // Hiding the toolbar also closes the playlist.
        Fragment videoPlaylistFragment = getVideoPlaylistFragment();
        if (videoPlaylistFragment != null) {
            FragmentWorker.removeFragment(fragmentManager, videoPlaylistFragment);
        }
    }

    private void showToolbar() {
        if (toolbarFrag != null) {
            toolbarIsShow = true;

            FragmentWorker.getTransactionWithAlphaAnim(fragmentManager).show(toolbarFrag).commitAllowingStateLoss();

            //-----------------------Subtitle-----------------------
            jumpSubtitle(true);
            //-----------------------Subtitle-----------------------
        }
    }

    //-----------------------Subtitle-----------------------
    private void jumpSubtitle(boolean toolbarIsShow) {
        int bottom = rlSubtitle.getBottom();
        int heightY = DimensionTool.getHeightPX() - bottom;

        if (toolbarIsShow) {
            if (bottom == 0 || heightY < toolbarHeight) {
                float translationY = rlSubtitle.getTranslationY();

                ObjectAnimator uiHintAnim = ObjectAnimator.ofFloat(rlSubtitle, "translationY", translationY, -toolbarHeight);
                uiHintAnim.setDuration(300L);
                uiHintAnim.start();

                subtitleIsJump = true;
            }
        } else {
            if (subtitleIsJump) {
                setSubtitleTranslationYReverseToDef();
                subtitleIsJump = false;
            }
        }
    }
    //-----------------------Subtitle-----------------------

    @Override
    public void onBackPressed() {
        pressBackBtn();
    }

    /**
     * With fragments on the back stack, back only pops the top one; with none, the activity
     * finishes and quitActivity cleans up.
     */
    private void pressBackBtn() {
        int i = fragmentManager.getBackStackEntryCount();

        if (i == 0) {

            super.onBackPressed();
            quitActivity();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Stops this course's downloads, cancels the subtitle tasks and clears their references in the
     * data fragment, deletes the book's cache files, and then broadcasts that the viewer closed.
     */
    private void quitActivity() {
        if (course != null) {
            DownloadManager.getInstance().stopDownloadWhileExitViewer(course.courseId);
        }

        //-----------------------单文件下载解析字幕-----------------------
        if (downloadSubtitleTask != null) {
            downloadSubtitleTask.cancel(true);
            setDownloadTaskNull();
        }
        if (parseSubtitleTask != null) {
            parseSubtitleTask.cancel(true);
            setParseTaskNull();
        }
        //-----------------------单文件下载解析字幕-----------------------

        FileUtil.delCacheFile(book.id);

        sendQuitViewerBroadcast();
    }

    //-----------------------Subtitle-----------------------
    private void setDownloadTaskNull() {
        getViewerDataFragment().setDownloadTask(null);
        downloadSubtitleTask = null;
    }
    //-----------------------Subtitle-----------------------

    @Override
    public void onReturnClick() {
        pressBackBtn();
    }

    @Override
    public void onPlayClick() {
        if (playState == 1) {
            pauseVideoAndState();
        } else {
            playVideoAndState();
        }

        changeBtnStateAndAutoHideBar();
    }

    /**
     * Stopping the progress polling here means a paused video leaves the toolbar's bars unchanged.
     */
    private void pauseVideoAndState() {
        videoView.pause();
        playState = 2;
        stopChangeProgress();
    }

    private void playVideoAndState() {
        videoView.start();
        // A position equal to the duration counts as finished, so playback restarts from 0. Before
        // onPrepared both values are 0, so this branch also resets the seek bar.
        if (curMediaPosition == duration) {
            resetVideoAndState();
        }
        playState = 1;
        startChangeProgress();
    }

    /**
     * Resets the position, the view and the toolbar seek bar together, so the three do not drift
     * apart.
     */
    private void resetVideoAndState() {
        curMediaPosition = 0;
        videoView.seekTo(0);
        toolbarFrag.resetSeekBar();
    }

    private void changeBtnStateAndAutoHideBar() {
        setBtnPlayState();
        autoHideToolbar(false);
    }

    //forceHide  强制隐藏
    private void autoHideToolbar(boolean forceHide) {
        videoHandler.removeCallbacks(autoHideRunnable);

        Fragment frag = getVideoPlaylistFragment();
        if (forceHide || frag == null) {
            videoHandler.postDelayed(autoHideRunnable, 5000L);
        }
    }

    private void setBtnPlayState() {
        if (playState == 1) {
            toolbarFrag.startState();
        } else {
            toolbarFrag.pauseState();
        }
    }

    //-----------------------Subtitle-----------------------
    @Override
    public void onSubtitleClick() {
        if (subtitleEnable) {
            subtitleEnable = false;
            toolbarFrag.subtitleDisableState();
            hideSubtitle();
        } else {
            subtitleEnable = true;
            toolbarFrag.subtitleEnableState();
            showSubtitle();
            initSubtitle();
        }

        MultiMediaPrefsWorker.setSubtitleEnable(subtitleEnable);
        changeBtnStateAndAutoHideBar();
    }

    private void hideSubtitle() {
        // INVISIBLE rather than GONE keeps the view laid out, so jumpSubtitle can still read its
        // bottom while it is hidden.
        rlSubtitle.setVisibility(View.INVISIBLE);
    }

    private void showSubtitle() {
        rlSubtitle.setVisibility(View.VISIBLE);
    }
    //-----------------------Subtitle-----------------------

    @Override
    public void onPlayNext() {
        playNextEP();
    }

    /**
     * At index courseTrial - 1, the last trial lesson, playback stops to ask for a purchase
     * (freeType 2) or a login (freeType 1). With courseTrial 3, this happens when advancing from
     * index 2. Otherwise it plays the next lesson, or at the end of the course shows a toast and
     * stays paused.
     */
    private void playNextEP() {
        if (currentLessonPos == course.courseTrial - 1) {
            if (freeType == 2) {
                buyBook();
                return;
            } else if (freeType == 1) {
                loginBook();
                return;
            }
        }

        Lesson nextLesson = MultiMediaWorker.getNextLesson(course, currentLessonPos);
        if (nextLesson != null) {
            playLesson(nextLesson);
        } else {
            ToastWorker.showNoImgToast(this, getString(R.string.last_video));
            pauseVideoAndState();
            setBtnPlayState();
        }
    }

    /**
     * Loads the new path, drops the old subtitles and resets the position to 0 before playing.
     * currentLessonPos is updated before playVideoAndState and initSubtitle because both read the
     * current lesson through it. The record is written with position 0.
     */
    private void playLesson(Lesson lesson) {
        MultiMediaWorker.setVideoPath(videoView, lesson);
        //-----------------------Subtitle-----------------------
        clearSubtitleList();
        //-----------------------Subtitle-----------------------
        resetVideoAndState();
        setToolbarTitle(lesson);
        changeBtnStateAndAutoHideBar();
        changePlaylistStatus(lesson);
        // lessonNo is 1-based, while currentLessonPos is an index into the list.
        currentLessonPos = lesson.lessonNo - 1;
        playVideoAndState();
        //-----------------------Subtitle-----------------------
        initSubtitle();
        //-----------------------Subtitle-----------------------

        MultiMediaWorker.insertRecord(course, currentLessonPos, curMediaPosition);
    }

    //-----------------------Subtitle-----------------------
    private void clearSubtitleList() {
        if (subtitleList != null) {
            subtitleList.clear();
        }
    }
    //-----------------------Subtitle-----------------------

    private void changePlaylistStatus(Lesson lesson) {
        // The highlight only changes when the playlist is open; a closed playlist is built with
        // currentLessonPos when it next opens.
        VideoPlaylistFragment videoPlaylistFragment = getVideoPlaylistFragment();
        if (videoPlaylistFragment != null) {
            int indexByNo = MultiMediaWorker.getIndexByNo(lesson.lessonNo);
            videoPlaylistFragment.setPlayListPlaying(indexByNo);
        }
    }

    @Override
    public void startTackingTouch() {
        stopAutoHideToolbar();
    }

    /**
     * Applies the dragged value only once the duration is known. If the video was playing,
     * playVideoAndState restarts it and restarts progress polling.
     */
    @Override
    public void stopTackingTouch() {
        autoHideToolbar(false);
        if (duration != 0) {
            int position = MultiMediaWorker.getMediaPosition(seekProgress, maxPro, duration);

            curMediaPosition = position;
            videoView.seekTo(position);
        }

        if (playState == 1) {
            playVideoAndState();
        }
    }

    @Override
    public void onUserChangeProgress(int progress) {
        seekProgress = progress;
    }

    /**
     * Keeps curMediaPosition and the shown subtitle in step with each seek-bar change.
     */
    @Override
    public void onProgressBarChange(int progress, boolean forceChange) {
        curMediaPosition = MultiMediaWorker.getMediaPosition(progress, maxPro, duration);

        //-----------------------Subtitle-----------------------
        calculateSubtitle();
        //-----------------------Subtitle-----------------------
    }

    @Override
    public void toolbarZoomClick() {

    }

    @Override
    public void toolbarDownloadClick() {

    }

    @Override
    public void onPlaylistClick() {
        // The playlist works as a toggle: its presence under the tag decides whether it is opened
        // or closed.
        VideoPlaylistFragment frag = getVideoPlaylistFragment();
        if (frag == null) {
            //显示列表暂时停止隐藏toolbar
            stopAutoHideToolbar();

            frag = VideoPlaylistFragment.newInstance(course, book, currentLessonPos);
            frag.setOnPlaylistClickListener(this);

            // The tag must match the one used by getVideoPlaylistFragment, or the toggle and
            // refresh lookups will not find the fragment.
            FragmentWorker.getTransactionWithAlphaAnim(fragmentManager).add(R.id.container_video_playlist, frag, "frag_video_playlist").commitAllowingStateLoss();
        } else {
            FragmentWorker.removeFragment(fragmentManager, frag);
            //隐藏列表时重新发送隐藏toolbar信息
            autoHideToolbar(true);
        }
    }

    private VideoPlaylistFragment getVideoPlaylistFragment() {
        return (VideoPlaylistFragment) fragmentManager.findFragmentByTag("frag_video_playlist");
    }

    @Override
    public void onShareClick() {
        // Playback pauses only when the share dialog actually opened.
        if (openShareDialog(book, currentLessonPos + 1, viewerCourseState.serialNo)) {
            pauseWhileBuyLogin();
        }
    }

    @Override
    public void onSingleTap() {
        toggleToolbar();
        autoHideToolbar(false);
    }

    private boolean toggleToolbar() {
        if (toolbarIsShow) {
            hideToolbar();
        } else {
            showToolbar();
        }
        return toolbarIsShow;
    }

    /**
     * Pauses, resets to 0 and records that position for the finished lesson, then moves on with
     * the same trial and end-of-course checks as a manual next.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        pauseVideoAndState();
        setBtnPlayState();
        resetVideoAndState();
        MultiMediaWorker.insertRecord(course, currentLessonPos, curMediaPosition);

        playNextEP();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Converts the saved position from milliseconds to seek-bar units so the toolbar shows it
        // before playback moves.
        duration = videoView.getDuration();
        int percentage = MultiMediaWorker.getMediaPosition(curMediaPosition, duration, maxPro);
        toolbarFrag.setProgress(percentage);

        // Seeks and starts only when there is a saved position, the window is focused and the
        // state is playing; otherwise only the buttons and total time are updated.
        if (curMediaPosition != 0 && focus && playState == 1) {
            videoView.seekTo(curMediaPosition);
            playVideoAndState();
        }

        changeBtnStateAndAutoHideBar();
        setTotalTime();

        startChangeProgress();
    }

    private void setToolbarTitle(Lesson curLesson) {
        if (curLesson != null) {
            toolbarFrag.setTitle(curLesson.lessonName);
        }
    }

    private void setTotalTime() {
        toolbarFrag.setTotalTime(videoView.getDuration());
    }

    /**
     * Removing before posting keeps at most one progress runnable pending.
     */
    private void startChangeProgress() {
        videoHandler.removeCallbacks(changeProgressRunnable);
        videoHandler.postDelayed(changeProgressRunnable, 500L);
    }

    private void stopChangeProgress() {
        videoHandler.removeCallbacks(changeProgressRunnable);
    }

    private void stopAutoHideToolbar() {
        videoHandler.removeCallbacks(autoHideRunnable);
    }

    @Override
    public void onPlaylistPlayClick(Lesson lesson) {
        playLesson(lesson);
        //播放后隐藏侧边栏
        toggleToolbar();
    }

    @Override
    public void onPlaylistPayClick() {
        buyBook();
    }

    private void buyBook() {
        closeShareDialog();
        pauseWhileBuyLogin();
        buyClick(book.id, 1, book.name, book.companyIdentifier, book.identifier, book.companyId, book.cover, book.type, false);
    }

    private void loginBook() {
        closeShareDialog();
        pauseWhileBuyLogin();
        loginClick(false);
    }

    @Override
    public void onPlaylistLoginClick() {
        loginBook();
    }

    private void pauseWhileBuyLogin() {
        pauseVideoAndState();
        setBtnPlayState();
    }

    @Override
    public void onPlaylistDownloadClick(Lesson lesson) {
        if (course.lastLesson <= viewerCourseState.validLessonNo) {
            DownloadManager.getInstance().courseLessonJump(course.courseId, course.courseType, viewerCourseState.isOffLineRead, lesson.lessonNo);
        }
    }

    @Override
    public void onPlaylistPauseClick(Lesson lesson) {
        DownloadManager.getInstance().courseLessonPause(course.courseId, lesson.lessonNo);
    }

    //interface implements
    //下载失败回调
    @Override
    public void singleFileLoadError(int bookId, String url) {
        setDownloadTaskNull();
    }

    //interface implements
    //下载完成回调
    @Override
    public void singleFileLoadCompleted(int bookId, String url) {
        setDownloadTaskNull();

        Lesson curLesson = MultiMediaWorker.getCurLesson(course, currentLessonPos);
        if (curLesson != null && curLesson.lessonHasSubtitle == 1 && curLesson.lessonSubtitleUrl.equals(url)) {
            parseSubtitleTask = (ParseSubtitleTask) new ParseSubtitleTask(bookId, url, this).executeOnExecutor(MyApplication.instance.executorService);
            getViewerDataFragment().setParseSubtitleTask(parseSubtitleTask);
        }
    }

    //字幕解析完成回调
    public void onSubtitleParseFinish(int bookId, String url, ArrayList<VVPSubtitle> subtitles) {
        setParseTaskNull();

        Lesson curLesson = MultiMediaWorker.getCurLesson(course, currentLessonPos);
        if (curLesson != null
                && curLesson.lessonHasSubtitle == 1
                && bookId == book.id
                && curLesson.lessonSubtitleUrl.equals(url)
                && subtitles != null
                && !subtitles.isEmpty()) {
            //刷新subtitleList
            subtitleList = subtitles;

            calculateSubtitle();
        }
    }

    //解析任务引用置空
    private void setParseTaskNull() {
        getViewerDataFragment().setParseSubtitleTask(null);
        parseSubtitleTask = null;
    }

    //interface implements
    //video尺寸改变回调
    @Override
    public void onVideoSizeChange() {
        float y = videoView.getY();
        if (toolbarIsShow) {
            rlSubtitle.setTranslationY(-y);

            jumpSubtitle(true);
        } else {
            ObjectAnimator uiHintAnim = ObjectAnimator.ofFloat(rlSubtitle, "translationY", 0, -y);
            uiHintAnim.setDuration(300L);
            uiHintAnim.start();
        }
    }

    //字幕恢复原位
    private void setSubtitleTranslationYReverseToDef() {
        float y = videoView.getY();
        ObjectAnimator uiHintAnim = ObjectAnimator.ofFloat(rlSubtitle, "translationY", rlSubtitle.getTranslationY(), -y);
        uiHintAnim.setDuration(300L);
        uiHintAnim.start();
    }

    //计算字幕
    private void calculateSubtitle() {
        if (subtitleEnable) {
            Lesson curLesson = MultiMediaWorker.getCurLesson(course, currentLessonPos);
            if (curLesson != null && curLesson.lessonHasSubtitle != 0) {

                new GetSubtitleTask(subtitleList, curMediaPosition, ContentVideoActivity.this).executeOnExecutor(subtitleExecutorService);
            }
        }
    }

    //interface implements
    //获取到字幕后显示字幕到TextView
    @Override
    public void onGetSubtitle(VVPSubtitle subtitle) {
        setSubtitleText(subtitle);
    }

    /**
     * A null result clears the text, so no line is left showing outside its time range.
     */
    private void setSubtitleText(VVPSubtitle vvpSubtitle) {
        if (vvpSubtitle != null) {
            tvSubtitle.setText(vvpSubtitle.text);
        } else {
            tvSubtitle.setText("");
        }
    }

    //自动隐藏任务
    class AutoHideRunnable implements Runnable {
        @Override
        public void run() {
            hideToolbar();
        }
    }

    //progress跟随变化的任务
    class ChangeProgressRunnable implements Runnable {

        @Override
        public void run() {
            int bufferProgress = 0;
            int playProgress = 0;
            int lastPlayProgress;

            int bufferPercentage = videoView.getBufferPercentage() * 1000;
            toolbarFrag.setBuffer(bufferPercentage);
            bufferProgress = bufferPercentage;

            lastPlayProgress = videoView.getCurrentPosition();
            if (lastPlayProgress == 0) {
                lastPlayProgress = curMediaPosition;
            }
            if (duration != 0) {
                playProgress = MultiMediaWorker.getMediaPosition(lastPlayProgress, duration, maxPro);
            }
            toolbarFrag.setProgress(playProgress);

            if (bufferProgress < maxPro || playProgress < maxPro) {
                videoHandler.postDelayed(this, 500L);
            }
        }
    }

    /**
     * Listens for local download broadcasts about lessons; the receiver is unregistered in
     * onDestroy.
     */
    private void initReceiver() {
        mReceiver = new VideoPlaylistReceiver();
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("lesson_download_start");
        intentFilter.addAction("lesson_download_stop");
        intentFilter.addAction("lesson_download_update_progress");
        intentFilter.addAction("lesson_download_ok");

        //等待下载提醒
        intentFilter.addAction("lesson_download_wait");
        //下载失败
        intentFilter.addAction("lesson_download_error");

        BroadcastTool.registerLocalReceiver(mReceiver, intentFilter);
    }

    /**
     * Ignores broadcasts for other courses or without a lesson number. Each action is turned into
     * a code, then into a status update or progress update for that lesson.
     */
    class VideoPlaylistReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int courseId = intent.getIntExtra("KEY_PARAM_COURSE_ID", -1);
            int lessonNo;

            if (courseId != -1 && course != null && courseId == course.courseId) {
                lessonNo = intent.getIntExtra("KEY_PARAM_LESSON_NO", -1);
                if (lessonNo != -1) {
                    int actionValue = -1;
                    switch (action) {
                        case "lesson_download_start":
                            actionValue = 0;
                            break;
                        case "lesson_download_stop":
                            actionValue = 1;
                            break;
                        case "lesson_download_error":
                            actionValue = 2;
                            break;
                        case "lesson_download_update_progress":
                            actionValue = 3;
                            break;
                        case "lesson_download_ok":
                            actionValue = 4;
                            break;
                        case "lesson_download_wait":
                            actionValue = 5;
                            break;
                    }

                    switch (actionValue) {
                        case 0:
                            changeStatusAndView(lessonNo, 1);
                            break;
                        case 1:
                            changeStatusAndView(lessonNo, 2);
                            break;
                        case 2:
                            changeStatusAndView(lessonNo, 5);
                            break;
                        case 3:
                            int progress = intent.getIntExtra("KEY_PARAM_LESSON_PROGRESS", 0);
                            updatePro(lessonNo, progress);
                            break;
                        // A finished download sets progress to 100 before status 3, so the list
                        // shows it complete.
                        case 4:
                            updatePro(lessonNo, 100);
                            changeStatusAndView(lessonNo, 3);
                            break;
                        case 5:
                            changeStatusAndView(lessonNo, 4);
                            break;
                    }
                }
            }
        }
    }

    //改变状态并刷新列表
    private void changeStatusAndView(int lessonNo, int status) {
        VideoPlaylistFragment frag = getVideoPlaylistFragment();

        int index = changeStatus(lessonNo, status);

        if (frag != null) {
            frag.notifyAdapterWhenStatusChange(index);
        }
    }

    //改变课件下载状态
    private int changeStatus(int lessonNo, int status) {
        int index = MultiMediaWorker.getIndexByNo(lessonNo);
        if (index >= 0 && index < getItemCount()) {
            Lesson lesson = course.mLessons.get(index);
            lesson.lessonDownloadState = status;
            if (lesson.lessonDownloadProgress == 0) {
                lesson.lessonDownloadProgress = 3;
            }
        }
        return index;
    }

    //进度刷新
    private void updatePro(int lessonNo, int progress) {
        int index = MultiMediaWorker.getIndexByNo(lessonNo);
        if (index >= 0 && index < getItemCount() &&
                (BookshelfWorker.whetherChangeProgress(book) || lessonNo <= course.courseTrial)) {
            Lesson lesson = course.mLessons.get(index);
            lesson.lessonDownloadProgress = progress;

            if (progress < 100) {
                if (lesson.lessonDownloadState != 1) {
                    lesson.lessonDownloadState = 1;
                }
            }
        }

        VideoPlaylistFragment frag = getVideoPlaylistFragment();

        if (frag != null) {
            frag.notifyAdapterWhenStatusChange(index);
        }
    }

    /**
     * Returns 0 without a course, so the index range checks in changeStatus and updatePro reject
     * every lesson.
     */
    private int getItemCount() {
        return course != null ? course.mLessons.size() : 0;
    }
}
