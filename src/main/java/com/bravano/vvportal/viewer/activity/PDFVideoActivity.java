/*
 * Plays one video full screen in landscape, using a video view shared through the application
 * object and passing the playback state to MediaManager when the user leaves. onCreate reads
 * intent extras or saved state and attaches the view. A main-thread handler then drives the
 * repeating seek-bar updates, cancels the toolbar auto-hide and runs the delayed subtitle setup.
 * Subtitles are downloaded by one task and parsed by another, and a GetSubtitleTask looks up the
 * line for the current position and reports it back to be written into the text view. The video's
 * offline download state lives in videoFileStatus; it is seeded from the database in the
 * background, updated by local broadcasts and shown on the toolbar fragment, which reports clicks
 * back through listener methods.
 */
package com.bravano.vvportal.viewer.activity;

import android.animation.ObjectAnimator;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.VVPNoWifiActivity;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.download.DownloadSingleFileTask;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.viewer.fragment.VideoToolbarFragment;
import com.bravano.vvportal.viewer.fragment.data.ViewerDataFragment;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.MediaManager;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.MediaManagerInterface;
import com.bravano.vvportal.viewer.pdf.util.FileUtil;
import com.bravano.vvportal.viewer.video.GetSubtitleTask;
import com.bravano.vvportal.viewer.video.ParseSubtitleTask;
import com.bravano.vvportal.viewer.video.VVPSubtitle;
import com.bravano.vvportal.viewer.video.view.FullScreenVideoView;
import com.bravano.vvportal.worker.MultiMediaPrefsWorker;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;
import com.bravano.vvportal.worker.uiworker.MultiMediaWorker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PDFVideoActivity extends VVPNoWifiActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, FullScreenVideoView.FSVVGestureListener, FullScreenVideoView.OnVideoSizeChangeListener, VideoToolbarFragment.OnVideoToolbarClickListener, DownloadSingleFileTask.LoadSingleFileListener, GetSubtitleTask.OnGetSubtitleListener {
    /**
     * Bundle keys for the values onSaveInstanceState writes and restoreData reads back after
     * recreation.
     */
    private static final String KEY_TOOLBAR_SHOW = "KEY_TOOLBAR_SHOW";
    private static final String KEY_CURRENT_POSITION = "KEY_CURRENT_POSITION";
    private static final String KEY_FILE_STATUS = "KEY_FILE_STATUS";
    private static final String KEY_PLAY_STATE = "KEY_PLAY_STATE";
    private static final String KEY_SUBTITLE_DATA = "KEY_SUBTITLE_DATA";
    private static final String KEY_RESTORE_PLAY_VIDEO = "KEY_RESTORE_PLAY_VIDEO";
    private static final String KEY_DURATION = "KEY_DURATION";

    private VideoToolbarFragment toolbarFrag;
    private FullScreenVideoView videoView;
    private TextView tvSubtitle;
    private View rlSubtitle;
    private RelativeLayout rootView;
    private ImageView firstImageView;

    /**
     * Whether the toolbar fragment is shown; set by showToolbar and hideToolbar and passed to
     * MediaManager on quit.
     */
    private boolean toolbarIsShow;

    /**
     * Set in onPause when the video was playing, then consumed once by onWindowFocusChanged to
     * resume playback when focus returns.
     */
    private boolean restorePlayVideo;
    /**
     * Download state of this video; the receiver maps wait to 4, start to 1, stop to 2, done to 3
     * and error to 5, with 0 as the fallback.
     */
    private int videoFileStatus;
    /**
     * Last known playback position, in the units of the video view's getCurrentPosition and
     * getDuration; the seek bar also writes it.
     */
    private int curMediaPosition;
    /**
     * 1 while playing and 2 while paused; 2 is also the default when neither the intent nor the
     * saved state supplies a value.
     */
    private int playState;
    private int linkId;
    private int mediaId;
    private int bookId;

    /**
     * Seek bar maximum read from resources; playback and buffer progress are scaled to this range.
     */
    public int maxPro;
    /**
     * Latest seek bar value from the user's drag, applied only when the drag ends.
     */
    private int seekProgress;

    /**
     * Toolbar height in pixels, which is also the distance the subtitle box is lifted when the
     * toolbar would cover it.
     */
    private float toolbarHeight;

    /**
     * Main-thread handler for the delayed subtitle setup, the auto-hide runnable and the repeating
     * progress runnable; onDestroy clears all of them.
     */
    private Handler videoHandler;
    private AutoHideRunnable autoHideRunnable;
    private ChangeProgressRunnable changeProgressRunnable;

    /**
     * Intent flag; the subtitle button is shown only when this equals 1 and a subtitle URL is
     * present.
     */
    private int hasSubtitle;
    public boolean subtitleEnable;

    /**
     * Parsed subtitle entries, carried across recreation in the saved Bundle so they need not be
     * parsed again.
     */
    private ArrayList<VVPSubtitle> subtitleList;
    private String subtitleUrl;
    public int duration;
    /**
     * Window focus as last reported; onPrepared resumes from a mid-video position only while this
     * is true.
     */
    private boolean focus;
    private boolean isZoom;
    private boolean isOffline;
    private boolean isFromLink;
    private String imageUrl;
    private String imageLocalPath;
    private String videoLocalPath;
    private String videoNetPath;

    /**
     * True while the subtitle box is lifted above the toolbar, so that hiding the toolbar knows to
     * animate it back.
     */
    private boolean subtitleIsJump;

    private FragmentManager fragmentManager;

    /**
     * Cached pool used only for GetSubtitleTask lookups, which can start on every seek bar change.
     */
    private ExecutorService subtitleExecutorService;

    private RefreshDownloadStatusTask refreshDownloadStatusTask;

    private PDFVideoReceiver mReceiver;

    private static final String TAG_FRAG_VIEWER_DATA = "frag_viewer_data_video";
    /**
     * Found again by its tag after recreation; it holds the running subtitle download and parse
     * tasks so a new instance can reattach to them.
     */
    private ViewerDataFragment dataFragment;

    /**
     * Non-null only while a task runs; when a task reports back, both this field and the
     * fragment's copy are cleared.
     */
    private DownloadSingleFileTask downloadSubtitleTask;
    private ParseSubtitleTask parseSubtitleTask;

    /**
     * The call order matters: restoreData creates fragmentManager and videoHandler, which
     * initViewerDataFrag, initToolbar and setViews use, and getViews must find the layout's views
     * before setViews fills them. Subtitle setup is posted 500 ms later, so it runs on the main
     * thread after onCreate has returned rather than inside it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_video);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        initReceiver();

        restoreData(savedInstanceState);

        initViewerDataFrag();

        initToolbar();
        getViews();
        setViews();

        videoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initSubtitle();
            }
        },500);

    }

    /**
     * Reuses the fragment already registered under the tag, or adds a new one, so that recreation
     * finds the same holder instead of adding a second one.
     */
    private void initViewerDataFrag() {
        dataFragment = (ViewerDataFragment) fragmentManager.findFragmentByTag(TAG_FRAG_VIEWER_DATA);
        if (dataFragment == null) {
            dataFragment = new ViewerDataFragment();
            fragmentManager.beginTransaction().add(dataFragment, TAG_FRAG_VIEWER_DATA).commit();
        }
    }

    public ViewerDataFragment getViewerDataFragment() {

        return dataFragment;
    }

    /**
     * Shows or hides the subtitle button. When subtitles are on but not yet loaded, it starts one
     * pipeline: a local file that exists, or a null result from getSubtitleFile, goes straight to
     * parsing; otherwise the file is downloaded and singleFileLoadCompleted starts parsing. The
     * null checks on the task fields keep repeated calls from starting duplicate tasks. With a
     * loaded list it only refreshes the line for the current position.
     */
    private void initSubtitle() {
        if (TextUtils.isEmpty(subtitleUrl) || hasSubtitle != 1) {
            toolbarFrag.hideBtnSubtitle();
        } else {
            toolbarFrag.showBtnSubtitle();

            if (subtitleEnable) {
                if (subtitleList != null && !subtitleList.isEmpty()) {
                    calculateSubtitle();
                } else {
                    File localFile = null;
                    try {
                        localFile = FileTool.getSubtitleFile(bookId, subtitleUrl);

                        if (localFile == null || localFile.exists()) {
                            if (parseSubtitleTask == null) {
                                parseSubtitleTask = (ParseSubtitleTask) new ParseSubtitleTask(bookId, subtitleUrl, this).executeOnExecutor(MyApplication.instance.executorService);
                                getViewerDataFragment().setParseSubtitleTask(parseSubtitleTask);
                            }
                        } else {
                            if (downloadSubtitleTask == null) {
                                downloadSubtitleTask = (DownloadSingleFileTask) new DownloadSingleFileTask(bookId, subtitleUrl, this).executeOnExecutor(MyApplication.instance.executorService);
                                getViewerDataFragment().setDownloadTask(downloadSubtitleTask);
                            }
                        }

                    } catch (SdCardNotMountException e) {
                        // If storage is not mounted, no subtitle task starts and the subtitle text
                        // stays empty.
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Shows the cover image from the local path when that file exists; otherwise it is fetched
     * from imageUrl.
     */
    private void setViews() {
        if (!TextUtils.isEmpty(imageLocalPath)) {
            File img = new File(imageLocalPath);
            if (img.exists()) {
                firstImageView.setImageURI(Uri.fromFile(img));
            } else {
                getBitmapFromNet();
            }
        }

        // Once playback has started or a position has been saved, the cover would hide the real
        // frames, so it is hidden.
        if (playState == 1 || curMediaPosition > 0) {
            firstImageView.setVisibility(View.INVISIBLE);
        }

        // The shared view instance is added at index 0, so it is drawn behind the subtitle box and
        // the cover image. Its listeners point at this activity until setVideoViewParamToDef
        // clears them.
        videoView = (FullScreenVideoView) MyApplication.instance.videoview;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(layoutParams);
        rootView.addView(MyApplication.instance.videoview,0);
        videoView.setKeepScreenOn(true);

        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setFSVVGestureListener(this);
        videoView.setOnVideoSizeChangeListener(this);
        // Only a video opened from a link gets a new source here: the local file when its path is
        // set and the file exists, otherwise the network URI. Other videos keep whatever source
        // the shared view already has.
        if (isFromLink) {

            if(!TextUtils.isEmpty(videoLocalPath)) {
                File localFile = new File(videoLocalPath);

                if (localFile.exists()) {
                    videoView.setVideoPath(videoLocalPath);
                } else {
                    videoView.setVideoURI(Uri.parse(videoNetPath));
                }
            } else {
                videoView.setVideoURI(Uri.parse(videoNetPath));
            }
        }

        // Shows the status that was passed in or restored, then refreshes it from the database in
        // the background.
        setDownloadStatus();
        startRefreshDownloadStatus();
        // Applies the stored subtitle preference to the subtitle box after the same 500 ms delay.
        videoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (subtitleEnable) {
                    showSubtitle();
                } else {
                    hideSubtitle();
                }

            }
        },500);
    }

    private void initDownloadProgress() {
        if (toolbarFrag != null) {
            toolbarFrag.initDownloadProgress();
        }
    }

    /**
     * Clamps the value to 100 and truncates it to a whole percent; for example, 57.8 becomes "57%"
     * and 104.0 becomes "100%".
     */
    private void setDownloadProgress(float progress) {
        if (toolbarFrag != null) {
            float showPro = progress > 100 ? 100 : progress;
            toolbarFrag.setDownloadProgress(String.format("%d%%", (int)showPro));
        }
    }

    private void setDownloadStatus() {
        if (toolbarFrag != null) {
            toolbarFrag.setDownloadStatus(videoFileStatus);
        }
    }

    private void getViews() {
        rootView = (RelativeLayout) findViewById(R.id.pdf_video);

        tvSubtitle = (TextView) findViewById(R.id.tv_video_subtitle);
        rlSubtitle = findViewById(R.id.rl_video_subtitle);

        firstImageView = (ImageView) findViewById(R.id.iv_video_first_image);
    }

    /**
     * Reattaches this activity to tasks that onSaveInstanceState detached, taking them from the
     * data fragment.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        parseSubtitleTask = getViewerDataFragment().getParseSubtitleTask();
        if (parseSubtitleTask != null) {
            parseSubtitleTask.setActivity(this);
        }

        downloadSubtitleTask = getViewerDataFragment().getDownloadTask();
        if (downloadSubtitleTask != null) {
            downloadSubtitleTask.resetCompleteListener(this);
        }
    }

    /**
     * Besides saving playback, toolbar and subtitle state, this detaches both running subtitle
     * tasks; onRestoreInstanceState or onResume attaches them again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_TOOLBAR_SHOW, toolbarIsShow);
        outState.putInt(KEY_CURRENT_POSITION, curMediaPosition);
        outState.putInt(KEY_FILE_STATUS, videoFileStatus);
        outState.putInt(KEY_PLAY_STATE, playState);
        outState.putParcelableArrayList(KEY_SUBTITLE_DATA, subtitleList);
        outState.putBoolean(KEY_RESTORE_PLAY_VIDEO, restorePlayVideo);
        outState.putInt(KEY_DURATION, duration);
        if (parseSubtitleTask != null) {
            parseSubtitleTask.setActivity(null);
        }

        if (downloadSubtitleTask != null) {
            downloadSubtitleTask.resetCompleteListener(null);
        }
    }

    /**
     * Must run first in onCreate, because it creates the handler, the runnables, the fragment
     * manager and the executor. Resource values, the subtitle preference and the intent extras are
     * read on every creation. Playback and toolbar state come from the saved Bundle on recreation
     * and from the intent otherwise.
     */
    private void restoreData(Bundle savedInstanceState) {
        subtitleEnable = MultiMediaPrefsWorker.getPdfSubtitleEnable();

        fragmentManager = getFragmentManager();

        maxPro = getResources().getInteger(R.integer.seek_bar_max);

        toolbarHeight = getResources().getDimension(R.dimen.btn_video_ctrl_size);

        videoHandler = new Handler();
        autoHideRunnable = new AutoHideRunnable();
        changeProgressRunnable = new ChangeProgressRunnable();

        subtitleExecutorService = Executors.newCachedThreadPool();

        Intent intent = getIntent();

        hasSubtitle = intent.getIntExtra("KEY_HAS_SUBTITLE", 0);
        subtitleUrl = intent.getStringExtra("KEY_SUBTITLE_URL");
        bookId = intent.getIntExtra("KEY_BOOK_ID",-1);
        isOffline = intent.getBooleanExtra("KEY_OFFLINE_READ", false);
        mediaId = intent.getIntExtra("KEY_MEDIA_ID",-1);
        linkId = intent.getIntExtra("KEY_LINK_ID",-1);
        imageUrl = intent.getStringExtra("KEY_IMAGE_URL");
        imageLocalPath = intent.getStringExtra("KEY_IMAGE_LOCAL_PATH");

        isZoom = intent.getBooleanExtra("KEY_PDF_VIDEO_ZOOM", false);

        isFromLink = intent.getBooleanExtra("KEY_VIDEO_IS_FROM_LINK", false);
        videoLocalPath = intent.getStringExtra("KEY_VIDEO_LOCAL_PATH");
        videoNetPath = intent.getStringExtra("KEY_VIDEO_NTE_PATH");
        if (savedInstanceState != null) {
            toolbarIsShow = savedInstanceState.getBoolean(KEY_TOOLBAR_SHOW, true);
            subtitleList = savedInstanceState.getParcelableArrayList(KEY_SUBTITLE_DATA);
            playState = savedInstanceState.getInt(KEY_PLAY_STATE, 2);
            curMediaPosition = savedInstanceState.getInt(KEY_CURRENT_POSITION, 0);
            videoFileStatus = savedInstanceState.getInt(KEY_FILE_STATUS, 0);
            restorePlayVideo = savedInstanceState.getBoolean(KEY_RESTORE_PLAY_VIDEO, false);
            // The saved duration lets the seek logic, which needs a nonzero duration, work before
            // onPrepared reports the duration again.
            duration = savedInstanceState.getInt(KEY_DURATION);
        } else {
            toolbarIsShow = true;
            // A fresh start has no parsed subtitles, so initSubtitle will download or parse them.
            subtitleList = null;
            playState = intent.getIntExtra("KEY_PLAY_STATE", 2);
            curMediaPosition = intent.getIntExtra("KEY_CURRENT_MEDIA_POSITION", 0);
            videoFileStatus = intent.getIntExtra("KEY_FILE_STATUS", 0);
        }
    }

    /**
     * An existing toolbar fragment, such as one restored along with the activity, is reused and
     * only its click listener is rebound to this instance. Otherwise a new one is created with the
     * zoom flag from the intent.
     */
    private void initToolbar() {
        toolbarFrag = MultiMediaWorker.getToolbarFragment(fragmentManager);
        FragmentTransaction fragmentTransaction = FragmentWorker.getTransactionWithAlphaAnim(fragmentManager);
        if (toolbarFrag == null) {
            toolbarFrag = VideoToolbarFragment.newInstance(true,isZoom);
            MultiMediaWorker.addToolbarFragment(fragmentTransaction,toolbarFrag);
        }

        toolbarFrag.setOnVideoToolbarClickListener(this);
    }

    private void hideToolbar() {
        if (toolbarFrag != null) {
            toolbarIsShow = false;
            // commitAllowingStateLoss lets the auto-hide runnable or a tap hide the toolbar even
            // after state has been saved.
            FragmentWorker.getTransactionWithAlphaAnim(fragmentManager).hide(toolbarFrag).commitAllowingStateLoss();

            jumpSubtitle(false);
        }
    }

    private void showToolbar() {
        if (toolbarFrag != null) {
            toolbarIsShow = true;
            FragmentWorker.getTransactionWithAlphaAnim(fragmentManager).show(toolbarFrag).commitAllowingStateLoss();

            jumpSubtitle(true);
        }
    }

    /**
     * Lifts the subtitle box by toolbarHeight when the toolbar appears and would cover it. For
     * example, with a screen height of 1080 px, a box bottom of 1000 and a toolbar height of 120,
     * the free height of 80 is below 120, so the box animates up over 300 ms. A bottom of 0 means
     * the box has not been laid out yet, and it is lifted anyway. On hide, the box moves back only
     * if it was lifted.
     */
    private void jumpSubtitle(boolean toolbarIsShow) {
        int bottom = rlSubtitle.getBottom();
        int heightY = DimensionTool.getHeightPX() - bottom;
        if (toolbarIsShow) {
            if (bottom == 0 || heightY < toolbarHeight) {
                float translationY = rlSubtitle.getTranslationY();
                ObjectAnimator.ofFloat(rlSubtitle, "translationY", translationY, -toolbarHeight).setDuration(300).start();
                subtitleIsJump = true;
            }
        } else {
            if (subtitleIsJump) {
                setSubtitleTranslationYReverseToDef();
                subtitleIsJump = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        pressBackBtn();
    }

    /**
     * Pops a fragment back-stack entry when one exists; only with an empty stack does back leave
     * the video.
     */
    private void pressBackBtn() {
        int backStackCount = fragmentManager.getBackStackEntryCount();
        if (backStackCount == 0) {
            quit();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs the base back handling first, then quitActivity releases the shared view and passes the
     * playback state on.
     */
    private void quit() {
        super.onBackPressed();

        quitActivity();
    }

    /**
     * The shared view is removed from this layout and its listeners cleared before the play state,
     * link id, position and toolbar visibility go to MediaManager.existFullscreenVideo. Pending
     * subtitle tasks are then cancelled, their holders cleared, and the book's cache files
     * deleted.
     */
    private void quitActivity() {

        rootView.removeView(videoView);

        setVideoViewParamToDef();

        MediaManagerInterface mediaManagerInterface = MediaManager.getInstance();
        mediaManagerInterface.existFullscreenVideo(playState, linkId, curMediaPosition,toolbarIsShow);
        if (downloadSubtitleTask != null) {
            downloadSubtitleTask.cancel(true);
            setDownloadTaskNull();
        }

        if (parseSubtitleTask != null) {
            parseSubtitleTask.cancel(true);
            setParseTaskNull();
        }

        FileUtil.delCacheFile(bookId);
    }

    private void setVideoViewParamToDef() {
        videoView.setOnPreparedListener(null);
        videoView.setOnCompletionListener(null);
        videoView.setFSVVGestureListener(null);
        videoView.setOnVideoSizeChangeListener(null);
    }

    @Override
    public void onReturnClick() {
        pressBackBtn();
    }

    /**
     * Toggles between playing and paused and updates the button; autoHideToolbar(false) here only
     * cancels a pending auto-hide.
     */
    @Override
    public void onPlayClick() {
        if (playState == 1) {
            pauseVideoAndState();
        } else {
            playVideoAndState();
        }
        changeBtnStateAndAutoHideBar();
    }

    private void pauseVideoAndState() {
        videoView.pause();
        playState = 2;
        stopChangeProgress();
    }

    /**
     * start is called before the end check. When the position equals the duration, for example
     * after the bar is dragged to its end, the video is rewound to 0 and the seek bar reset, so
     * playback begins from the start.
     */
    private void playVideoAndState() {
        firstImageView.setVisibility(View.INVISIBLE);
        videoView.start();

        if (curMediaPosition == duration) {
            resetVideoAndState();
        }
        playState = 1;
        startChangeProgress();
    }

    /**
     * Unlike the guarded helpers above, this calls toolbarFrag directly, so the toolbar must
     * already exist.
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

    /**
     * With resume false this only cancels a pending hide; with true it reposts the hide to run
     * after 5 seconds.
     */
    private void autoHideToolbar(boolean resume) {
        videoHandler.removeCallbacks(autoHideRunnable);
        if (resume) {
            videoHandler.postDelayed(autoHideRunnable, 5000);
        }
    }

    private void setBtnPlayState() {
        if (playState == 1) {
            toolbarFrag.startState();
        } else {
            toolbarFrag.pauseState();
        }
    }

    /**
     * Flips the subtitle preference, updates the button and the box, and saves the choice. Turning
     * subtitles on also starts loading them if needed.
     */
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
        MultiMediaPrefsWorker.setPdfSubtitleEnable(subtitleEnable);

        changeBtnStateAndAutoHideBar();
    }

    private void hideSubtitle() {
        rlSubtitle.setVisibility(View.INVISIBLE);
    }


    private void showSubtitle() {
        rlSubtitle.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlaylistClick() {

    }

    @Override
    public void onPlayNext() {

    }

    @Override
    public void startTackingTouch() {
        stopAutoHideToolbar();
    }

    /**
     * Applies the dragged value once the finger lifts. With a known duration,
     * MultiMediaWorker.getMediaPosition turns seekProgress out of maxPro into a position and the
     * view seeks there. If the state was playing, playback is restarted, which also restarts
     * progress updates.
     */
    @Override
    public void stopTackingTouch() {
        autoHideToolbar(false);
        if (duration != 0) {
            curMediaPosition = MultiMediaWorker.getMediaPosition(seekProgress, maxPro, duration);
            videoView.seekTo(curMediaPosition);
        }
        if (playState == 1) {
            playVideoAndState();
        }
    }

    @Override
    public void onUserChangeProgress(int progress) {
        this.seekProgress = progress;
    }

    /**
     * On every bar change the toolbar reports, the position is recomputed from the bar value and
     * the subtitle line for that position is looked up.
     */
    @Override
    public void onProgressBarChange(int progress, boolean fromUser) {
        curMediaPosition = MultiMediaWorker.getMediaPosition(progress, maxPro, duration);

        calculateSubtitle();
    }

    @Override
    public void toolbarZoomClick() {
        quit();
    }

    /**
     * While downloading (status 1), a tap stops the download; in any other state it asks
     * DownloadManager to start it and resets the progress display. The status is set locally at
     * once, and later broadcasts confirm or override it.
     */
    @Override
    public void toolbarDownloadClick() {
        if (videoFileStatus == 1) {
            videoFileStatus = 2;
            DownloadManager.getInstance().singleVideoStop(bookId, mediaId);
        } else {
            videoFileStatus = 1;
            DownloadManager.getInstance().singleVideoJump(bookId, isOffline, mediaId);
            initDownloadProgress();
        }

        setDownloadStatus();
    }

    @Override
    public void onShareClick() {

    }

    /**
     * A tap toggles the toolbar and cancels any pending auto-hide.
     */
    @Override
    public void onSingleTap() {
        toggleToolbar();
        autoHideToolbar(false);
    }

    /**
     * Returns the new visibility after the toggle.
     */
    private boolean toggleToolbar() {
        if (toolbarIsShow) {
            hideToolbar();
        } else {
            showToolbar();
        }
        return toolbarIsShow;
    }

    /**
     * Shows the paused state and rewinds to the start with the seek bar reset.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        pauseVideoAndState();
        setBtnPlayState();
        resetVideoAndState();
    }

    /**
     * Runs when the source is ready. The duration is read, and the saved position is shown on the
     * seek bar by calling getMediaPosition with duration and maxPro in the reverse order to
     * stopTackingTouch. Playback resumes from that position only when it is nonzero, the window
     * has focus and the state is playing. Progress updates start in every case.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        duration = videoView.getDuration();
        int percentage = MultiMediaWorker.getMediaPosition(curMediaPosition, duration, maxPro);
        toolbarFrag.setProgress(percentage);
        if (curMediaPosition != 0 && focus && playState == 1) {
            videoView.seekTo(curMediaPosition);
            playVideoAndState();
        }
        changeBtnStateAndAutoHideBar();
        setTotalTime();
        startChangeProgress();
    }

    private void setTotalTime() {
        toolbarFrag.setTotalTime(videoView.getDuration());
    }

    /**
     * Hides the toolbar when posted by autoHideToolbar(true), which also moves a lifted subtitle
     * box back down.
     */
    class AutoHideRunnable implements Runnable {
        @Override
        public void run() {
            hideToolbar();
        }
    }

    /**
     * Refreshes the buffer and playback progress on the toolbar every 500 ms.
     */
    class ChangeProgressRunnable implements Runnable {
        @Override
        public void run() {
            // Multiplies the view's buffer percentage by 1000 before passing it to the toolbar;
            // for example, 45 becomes 45000.
            int bufferPercentage = videoView.getBufferPercentage() * 1000;
            toolbarFrag.setBuffer(bufferPercentage);

            int percentage = 0;
            // A reported position of 0, as can happen right after preparing, falls back to the
            // saved position so the bar does not jump to the start.
            int currentPosition = videoView.getCurrentPosition();

            if(currentPosition == 0) {
                currentPosition = curMediaPosition;
            }

            // While the duration is still 0, the bar stays at 0 and getMediaPosition is not called
            // with a zero duration.
            if (duration != 0) {
                percentage = MultiMediaWorker.getMediaPosition(currentPosition, duration, maxPro);
            }
            toolbarFrag.setProgress(percentage);

            // Reposts itself until both the buffer and playback values reach maxPro; after that,
            // startChangeProgress has to start it again.
            if (bufferPercentage < maxPro || percentage < maxPro) {
                videoHandler.postDelayed(this, 500);
            }
        }
    }

    /**
     * Removes a pending run first, so repeated calls keep a single 500 ms chain.
     */
    private void startChangeProgress() {
        videoHandler.removeCallbacks(changeProgressRunnable);
        videoHandler.postDelayed(changeProgressRunnable, 500);
    }

    private void stopChangeProgress() {
        videoHandler.removeCallbacks(changeProgressRunnable);
    }

    private void stopAutoHideToolbar() {
        videoHandler.removeCallbacks(autoHideRunnable);
    }

    /**
     * Regaining focus while the state says playing restarts the view directly. If onPause paused a
     * playing video, restorePlayVideo resumes it once through playVideoAndState and updates the
     * button.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        focus = hasFocus;
        if (playState == 1 && focus) {
            firstImageView.setVisibility(View.INVISIBLE);
            videoView.start();
        }

        if (restorePlayVideo && focus) {
            restorePlayVideo = false;
            playVideoAndState();
            setBtnPlayState();
        }
    }

    /**
     * A failed subtitle download only releases the task, so a later initSubtitle call can start
     * another.
     */
    @Override
    public void singleFileLoadError(int bookId, String url) {
        setDownloadTaskNull();
    }

    /**
     * Parses only when the downloaded URL is still this video's subtitle URL.
     */
    @Override
    public void singleFileLoadCompleted(int bookId, String url) {
        setDownloadTaskNull();
        if (!TextUtils.isEmpty(subtitleUrl) && hasSubtitle == 1) {
            if(subtitleUrl.equals(url)) {
                parseSubtitleTask = (ParseSubtitleTask) new ParseSubtitleTask(bookId, url, this).executeOnExecutor(MyApplication.instance.executorService);
                getViewerDataFragment().setParseSubtitleTask(parseSubtitleTask);
            }
        }
    }

    /**
     * Results for another book or URL, and empty results, are dropped, and the current list is
     * kept.
     */
    public void onSubtitleParseFinish(int bookId, String url, ArrayList<VVPSubtitle> result) {
        setParseTaskNull();
        if (!TextUtils.isEmpty(subtitleUrl) && hasSubtitle == 1) {
            if(bookId == this.bookId && subtitleUrl.equals(url)) {
                if (result != null && !result.isEmpty()) {
                    subtitleList = result;
                    calculateSubtitle();
                }
            }
        }
    }

    private void setParseTaskNull() {
        getViewerDataFragment().setParseSubtitleTask(null);
        parseSubtitleTask = null;
    }

    private void setDownloadTaskNull() {
        getViewerDataFragment().setDownloadTask(null);
        downloadSubtitleTask = null;
    }

    /**
     * Positions the subtitle box against the video's top edge through -videoView.getY(). With the
     * toolbar shown, the box is placed at once and then lifted if needed; otherwise it animates
     * there from 0.
     */
    @Override
    public void onVideoSizeChange() {
        float y = videoView.getY();
        if (toolbarIsShow) {
            rlSubtitle.setTranslationY(-y);
            jumpSubtitle(true);
        } else {
            ObjectAnimator.ofFloat(rlSubtitle, "translationY", 0,-y).setDuration(300).start();
        }
    }

    /**
     * Animates the box from its current offset back to the resting offset -videoView.getY() that
     * onVideoSizeChange uses.
     */
    private void setSubtitleTranslationYReverseToDef() {
        float y = videoView.getY();
        ObjectAnimator.ofFloat(rlSubtitle, "translationY", rlSubtitle.getTranslationY(),-y).setDuration(300).start();
    }

    /**
     * Each call starts a separate GetSubtitleTask with the list and the current position on the
     * cached pool; its result arrives in onGetSubtitle, and a null result clears the text.
     */
    private void calculateSubtitle() {
        if (!subtitleEnable || TextUtils.isEmpty(subtitleUrl) || hasSubtitle == 0) {
            return;
        }

        GetSubtitleTask getSubtitleTask = new GetSubtitleTask(subtitleList, curMediaPosition, this);
        getSubtitleTask.executeOnExecutor(subtitleExecutorService);
    }

    @Override
    public void onGetSubtitle(VVPSubtitle vvpSubtitle) {
        setSubtitleText(vvpSubtitle);
    }

    private void setSubtitleText(VVPSubtitle vvpSubtitle) {
        if (vvpSubtitle != null) {
            tvSubtitle.setText(vvpSubtitle.text);
        } else {
            tvSubtitle.setText("");
        }
    }

    /**
     * Registers a local receiver through BroadcastTool for per-file download events and the stop
     * event for all downloads; onDestroy unregisters it.
     */
    private void initReceiver() {
        mReceiver = new PDFVideoReceiver();
        IntentFilter filter = new IntentFilter();
        //单个文件等待下载
        filter.addAction("lesson_download_wait");
        //单个文件下载开始
        filter.addAction("lesson_download_start");
        //单个文件下载停止
        filter.addAction("lesson_download_stop");
        //单个文件下载进度更新
        filter.addAction("lesson_download_update_progress");
        //全部文件下载停止
        filter.addAction("download_stop");
        //单个文件下载错误
        filter.addAction("lesson_download_error");
        //单个文件下载完成
        filter.addAction("lesson_download_ok");

        BroadcastTool.registerLocalReceiver(mReceiver, filter);
    }

    private void cancelRefreshDownloadStatus() {
        if (refreshDownloadStatusTask != null) {
            refreshDownloadStatusTask.cancel(true);
            refreshDownloadStatusTask = null;
        }
    }

    /**
     * Cancels any earlier refresh, so only the latest one reaches onPostExecute.
     */
    private void startRefreshDownloadStatus() {
        cancelRefreshDownloadStatus();
        refreshDownloadStatusTask = new RefreshDownloadStatusTask();
        refreshDownloadStatusTask.executeOnExecutor(MyApplication.instance.executorService);
    }

    /**
     * Saves the current position unless the view reports 0, and pauses a playing video while
     * marking it to resume; progress updates stop until onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        int tempPos = videoView.getCurrentPosition();
        if(tempPos != 0) {
            curMediaPosition = tempPos;
        }

        if (playState == 1) {
            restorePlayVideo = true;
            pauseVideoAndState();
            setBtnPlayState();
        }

        stopChangeProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A task detached by onSaveInstanceState is attached again when the same instance resumes.
        if (parseSubtitleTask != null) parseSubtitleTask.setActivity(this);
        if (downloadSubtitleTask != null) downloadSubtitleTask.resetCompleteListener(this);
        // Hides the system bars again, seeks back to the saved position and restarts progress
        // updates.
        UITool.hideSystemUI(getWindow().getDecorView());
        if(curMediaPosition != 0) {
            videoView.seekTo(curMediaPosition);
        }
        startChangeProgress();
    }

    /**
     * Unregisters the receiver, drops every pending handler callback, cancels the status refresh
     * and detaches the shared view if quitActivity has not already done so.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        BroadcastTool.unregisterLocalReceiver(mReceiver);

        videoHandler.removeCallbacksAndMessages(null);

        cancelRefreshDownloadStatus();

        if (videoView != null && videoView.getParent() != null) {
            rootView.removeView(videoView);
        }
        videoView = null;
    }

    /**
     * Turns download broadcasts for this book and media id into videoFileStatus values shown on
     * the toolbar.
     */
    class PDFVideoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int bId = intent.getIntExtra("KEY_BOOK_ID", -1);
            int mId = intent.getIntExtra("KEY_MEDIA_ID", -1);

            //单个文件下载进度更新
            if ("lesson_download_update_progress".equals(action)) {
                if (bId == bookId && mId == mediaId) {
                    float progress = intent.getFloatExtra("KEY_SINGLE_VIDEO_PROGRESS", 0);
                    setDownloadProgress(progress);
                }
            } else if("download_stop".equals(action)) {
                // download_stop carries the book id under a different key and applies to every
                // video of the book.
                int bkId = intent.getIntExtra("key_download_id", -1);
                if(bkId == bookId) {
                    // an already downloaded file stays downloaded
                    if(videoFileStatus != 3) {
                        videoFileStatus = 2;
                        setDownloadStatus();
                    }
                }
            } else {
                if (bId == bookId && mId == mediaId) {
                    int status = 0;

                    // Action names are first mapped to status codes; the second switch stores the
                    // code and, on completion, also shows 100%.
                    switch (action) {
                        case "lesson_download_wait":
                            //等待下载
                            status = 4;
                            break;
                        case "lesson_download_start":
                            //下载中
                            status = 1;
                            break;
                        case "lesson_download_stop":
                            //下载已暂停
                            status = 2;
                            break;
                        case "lesson_download_error":
                            //下载错误
                            status = 5;
                            break;
                        case "lesson_download_ok":
                            //下载完成
                            status = 3;
                            break;
                    }

                    switch (status) {
                        case 4:
                            videoFileStatus = 4;
                            break;
                        case 1:
                            videoFileStatus = 1;
                            break;
                        case 2:
                            videoFileStatus = 2;
                            break;
                        case 5:
                            videoFileStatus = 5;
                            break;
                        case 3:
                            videoFileStatus = 3;
                            setDownloadProgress(100);
                            break;
                        default:
                            videoFileStatus = 0;
                    }

                    setDownloadStatus();
                }
            }
        }
    }

    /**
     * Reads the stored status off the main thread; on failure the error is logged and the previous
     * status kept. onPostExecute updates the toolbar only while the activity is not destroyed.
     */
    private class RefreshDownloadStatusTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                videoFileStatus = ViewerDAO.getInstance().getMediaVideoFileStatus(bookId, mediaId);
            } catch (Exception e) {
                LogTool.error(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (!isDestroyed()) {
                setDownloadStatus();
            }
        }
    }

    /**
     * Loads the cover from imageUrl with Volley, passing 0 for both maximum sizes so it is not
     * scaled down. The response is shown and written to imageLocalPath; errors leave the image
     * unset.
     */
    private void getBitmapFromNet() {
        ImageRequest request = new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                putBitmapToDisk(imageLocalPath, response);
                firstImageView.setImageBitmap(response);
            }

        }, 0,0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        MyApplication.instance.mRequestQueue.add(request);
    }

    /**
     * Writes the bitmap as a JPEG at quality 80 on the shared executor, only when a path is given,
     * the bitmap is non-null and storage is mounted. The stream is closed in finally even if
     * compress or flush fails.
     */
    private void putBitmapToDisk(final String s, final Bitmap bm) {
        if (!TextUtils.isEmpty(s)) {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    if(bm != null) {
                        if(FileTool.sdCardIsMounted()) {
                            File file = new File(s);
                            FileOutputStream in = null;
                            try {
                                in = new FileOutputStream(file.getAbsolutePath());
                                bm.compress(Bitmap.CompressFormat.JPEG, 80, in);
                                in.flush();
                            } catch (IOException e) {
                                LogTool.error(e);
                            } finally {
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (IOException e) {
                                        LogTool.error(e);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

}
