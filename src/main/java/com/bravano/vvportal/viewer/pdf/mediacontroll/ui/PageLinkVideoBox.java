/*
 * Shows a video linked from a PDF page inside a small box, made of a first-frame image, an
 * embedded player and a bottom bar with play/pause and zoom buttons that hides itself after three
 * seconds. initParameter must run first, because it resolves the media id and local path, builds
 * the views and creates the Handler that every other method posts to. Database lookups and image
 * decoding run on the application's executor, and their results come back as Handler messages on
 * the thread that called initParameter. Playback prefers the local file and otherwise streams from
 * a URL built on the app's speedUrl. The zoom button hands the same player view to
 * PDFVideoActivity through MyApplication.instance.videoview, and resetSmallVideo takes it back.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.activity.PDFVideoActivity;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.MediaManager;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.MediaManagerInterface;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.pdf.util.CommonUtil;
import com.bravano.vvportal.viewer.pdf.util.FileUtil;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;
import com.bravano.vvportal.viewer.video.view.FullScreenVideoView;

import java.io.File;

public class PageLinkVideoBox extends RelativeLayout implements View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, Handler.Callback, FullScreenVideoView.FSVVGestureListener {
    private LayoutInflater mLayoutInflater;

    /**
     * Message codes for handleMessage; the background tasks and the tool bar timer post these to
     * mHandler.
     */
    private final int MESSAGE_GET_VIDEO_URL_AND_PLAY = 2;
    private final int MESSAGE_DELAY_HIDDEN_TOOL_BAR = 3;
    private final int MESSAGE_SET_FIRST_IMAGE = 4;
    private final int MESSAGE_GET_VIDEO_URL_AND_SHOW_FULLSCREEN = 5;
    /**
     * Delay in milliseconds before a shown bottom bar hides itself again.
     */
    private final int HIDDEN_TOOL_BAR_TIME_DELAY = 3000;
    public static final String TAG_FRAG_VIEWER_FULLSCREEN_VIDEO = "tag_frag_fullscreen_video";
    public RelativeLayout videoBoxRoot;
    private RelativeLayout llBottomBar;
    private ImageView firstImage;
    private ImageView btnVideoPlayPause;
    private ImageView btnVideoZoom;
    private FullScreenVideoView videoView;
    private MediaBaseEntity mMediaEntity;
    private Context mContext;
    private BookActivity mActivity;
    private boolean isVideoStatePlay;
    private MediaManagerInterface mediaManagerInterface;
    private ViewerBookState bookState;

    private int videoMediaId;

    private String videoPath;
    private Handler mHandler;
    /**
     * Playback position in milliseconds used when resuming; pauseVideo, showFullScreenVideo and
     * resetSmallVideo store it, onCompletion resets it to 0.
     */
    public int startPosition;
    /**
     * Set once a source has been given to videoView; together with a non-empty videoPath it makes
     * startPlay resume instead of loading again.
     */
    private boolean isSetVideoDataSource;
    /**
     * Written on the executor thread from File.exists on the first-frame image path;
     * refreshFirstImage reloads only while it is false.
     */
    private boolean firstImageExist;
    private boolean isLand;
    private String videoUrl, videoFullUrl, videoLocalPath, imageFullUrl, imageLocalPath;

    public PageLinkVideoBox(BookActivity activity) {
        super(activity, null);
        mActivity = activity;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops pending messages, including a delayed tool bar hide or a decoded bitmap not yet
        // shown, so none of them runs after detach; mHandler exists only once initParameter has
        // run.
        mHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
        CommonUtil.clearImageView(firstImage);
    }

    public void initParameter(Context context, ViewerBookState viewerBookState, MediaBaseEntity mediaEntity, boolean isLand) {
        mContext = context;
        mMediaEntity = mediaEntity;
        try {
            // When showType is 3 the id and file path come from the show fields, otherwise from
            // the event fields.
            if (mMediaEntity.showType == 3) {
                // An empty value gives id 0; a value such as "12a" throws, the catch sets the id
                // to 0, and videoLocalPath is then left unassigned for that call.
                this.videoMediaId = TextUtils.isEmpty(mMediaEntity.showValue) ? 0 : Integer.parseInt(mMediaEntity.showValue);
                videoLocalPath = mMediaEntity.showFilePath;
            } else {
                this.videoMediaId = TextUtils.isEmpty(mMediaEntity.eventValue) ? 0 : Integer.parseInt(mMediaEntity.eventValue);
                videoLocalPath = mMediaEntity.eventFilePath;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            this.videoMediaId = 0;
        }
        this.isLand = isLand;
        this.bookState = viewerBookState;
        // Handler(this) binds to the calling thread's Looper and routes messages to handleMessage
        // below, so background results land on this thread.
        this.mHandler = new Handler(this);
        this.mediaManagerInterface = MediaManager.getInstance();
        getViews();
        setViews();
        // Needs bookState and mHandler, which is why it runs after both are set.
        getFirstImageUrlAndShow();
    }

    /**
     * 获取控件
     */
    private void getViews() {
        mLayoutInflater = LayoutInflater.from(mContext);
        // Inflated without a parent; setViews later adds this root to the box itself.
        videoBoxRoot = (RelativeLayout) mLayoutInflater.inflate(R.layout.viewer_layout_small_video, null);
        videoView = new FullScreenVideoView(mContext);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(layoutParams);
        // Index 0 puts the player beneath the first image and the bar from the layout, so they
        // draw on top of it.
        videoBoxRoot.addView(videoView, 0);
        firstImage = (ImageView) videoBoxRoot.findViewById(R.id.iv_video_first_image);
        btnVideoZoom = (ImageView) videoBoxRoot.findViewById(R.id.iv_video_zoom_button);
        llBottomBar = (RelativeLayout) videoBoxRoot.findViewById(R.id.ll_video_bottom_bar);
        btnVideoPlayPause = (ImageView) videoBoxRoot.findViewById(R.id.iv_video_play_pause_button);
    }

    /**
     * 设置控件
     */
    private void setViews() {
        Resources resources = mContext.getResources();
        videoBoxRoot.setBackgroundColor(resources.getColor(R.color.viewer_video_background));
        addVideoViewListener();
        btnVideoPlayPause.setOnClickListener(this);
        btnVideoZoom.setVisibility(View.VISIBLE);
        btnVideoZoom.setOnClickListener(this);
        // The bottom bar gets this listener, but its id matches no case in onClick, so taps on it
        // only fall to default and do not toggle the bar.
        llBottomBar.setOnClickListener(this);
        videoBoxRoot.setOnClickListener(this);
        // The bar starts hidden; a tap on the box or the video shows it.
        llBottomBar.setVisibility(View.INVISIBLE);
        addView(videoBoxRoot);
    }

    /**
     * 刷新 小视频first image
     */
    public void refreshFirstImage() {
        if (!firstImageExist) getFirstImageUrlAndShow();
    }

    /**
     * 获取小视频首帧图片
     */
    private void getFirstImageUrlAndShow() {

        MyApplication.instance.executorService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // The URL is fetched from the database only once; later calls reuse the cached
                    // value.
                    if (TextUtils.isEmpty(videoUrl)) {
                        videoUrl = ViewerDAO.getInstance().getMediaUrlByMediaId(bookState.bookId, videoMediaId);
                    }
                    if (!TextUtils.isEmpty(videoUrl)) {
                        setImgVideoUrl();

                        float defaultBookPageWidth = bookState.pageW;
                        float defaultBookPageHeight = bookState.pageH;
                        // In landscape the page width is halved before sizing. Example: pageW
                        // 1200, pageH 900, positionW 0.5, positionH 0.4 gives a 300 by 360 decode
                        // size.
                        if (isLand) defaultBookPageWidth = bookState.pageW / 2.0F;
                        firstImageExist = new File(imageLocalPath).exists();
                        Bitmap firstImageBitmap = FileUtil.getLocalImage(imageLocalPath, (int) (mMediaEntity.positionW * defaultBookPageWidth), (int) (mMediaEntity.positionH * defaultBookPageHeight));
                        // The bitmap is sent even when null; handleMessage skips a null bitmap.
                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SET_FIRST_IMAGE, firstImageBitmap));
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    private void setImgVideoUrl() throws SdCardNotMountException {
        // Swaps the extension for .jpg, so "a/b/clip.mp4" becomes "a/b/clip.jpg"; a URL with no
        // dot makes substring throw, which the callers' catch blocks handle.
        String firstImageUrl = videoUrl.substring(0, videoUrl.lastIndexOf(".")) + ".jpg";
        imageLocalPath = FileTool.getLocalFileByUrl(bookState.bookId, firstImageUrl).getAbsolutePath();
        // Both full URLs are the speedUrl base, a slash and the relative path, such as speedUrl +
        // "/a/b/clip.mp4".
        imageFullUrl = MyApplication.instance.appInfo.speedUrl + "/" + firstImageUrl;
        videoFullUrl = MyApplication.instance.appInfo.speedUrl + "/" + videoUrl;
    }

    /**
     * 显示视频首帧图片
     *
     * @param firstImageBitmap 首帧图片的bitmap
     */
    private void showFirstImage(Bitmap firstImageBitmap) {
        firstImage.setImageBitmap(firstImageBitmap);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_small_video_layout:
                switchVideoToolBar();
                break;
            case R.id.iv_video_play_pause_button:
                // The player is made visible before toggling so a hidden view can show the started
                // video.
                showVideoView();
                if (videoView != null) {
                    if (videoView.isPlaying()) {
                        pauseVideo();
                    } else {
                        startVideo();
                    }
                }
                break;
            case R.id.iv_video_zoom_button:
                zoomButtonClick();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSingleTap() {
        switchVideoToolBar();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (videoView != null) videoView.setVisibility(visibility);
        // Hiding the box with GONE also pauses playback so the video does not keep running unseen.
        if (GONE == visibility) {
            pauseVideo();
        }
    }

    // ----------------------------------------视频播放器操作------------------------------------- //

    /**
     * 开始播放视频
     */
    public void startVideo() {
        if (videoView != null) {
            // Other media is told to stop, and this entity is recorded as the current one before
            // playing.
            mediaManagerInterface.closeAudioModeWhenPlayVideo();
            mediaManagerInterface.currentPlayMediaData = mMediaEntity;
            videoView.setVisibility(View.VISIBLE);
            // Set before the background URL lookup so getVideoUrl only posts its play message if
            // no pause came in between.
            isVideoStatePlay = true;
            // Order of choice: local file, then a known full URL, then an asynchronous lookup that
            // ends in MESSAGE_GET_VIDEO_URL_AND_PLAY.
            if (!FileUtil.checkFileExist(videoLocalPath)) {
                if (TextUtils.isEmpty(videoFullUrl)) {
                    getVideoUrl(MESSAGE_GET_VIDEO_URL_AND_PLAY);
                } else {
                    startPlay(videoFullUrl, true);
                }
            } else {
                startPlay(videoLocalPath, false);
            }
        }
    }

    /**
     * 获取视频url,判断如果正在播放视频，则发送消息
     *
     * @param what 获取url后发送的消息类型
     */
    private void getVideoUrl(final int what) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A lookup exception is ignored here, leaving videoUrl as it was; the next
                    // block then uses whatever value is cached.
                    videoUrl = ViewerDAO.getInstance().getMediaUrlByMediaId(bookState.bookId, videoMediaId);
                } catch (Exception e) {
                }
                try {
                    if (!TextUtils.isEmpty(videoUrl)) {
                        setImgVideoUrl();
                        // If the user paused while the lookup ran, nothing is posted and the video
                        // does not start.
                        if (isVideoStatePlay) {
                            mHandler.sendMessage(mHandler.obtainMessage(what));
                        }
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * The videoUrl parameter hides the field of the same name; only the argument is used here.
     */
    private void startPlay(String videoUrl, boolean isNetworkPath) {
        if (videoView != null) {
            if (TextUtils.isEmpty(videoPath)) {
                // On this first path the video starts in onPrepared, which checks
                // isVideoStatePlay; seeking and starting happen directly only for later calls.
                videoPath = videoUrl;
                // The source is set once per recorded path; onError clears videoPath and the flag,
                // so the next call records the path again and reloads the source.
                if (!isSetVideoDataSource) {
                    if (isNetworkPath) {
                        videoView.setVideoURI(Uri.parse(videoPath));
                    } else {
                        videoView.setVideoPath(videoPath);
                    }
                    isSetVideoDataSource = true;
                }
            } else {
                videoView.seekTo(startPosition);
                videoView.start();
            }
            switchPlayPauseBtnIcon(false);
            // A statistic is recorded on every call, both first loads and resumes.
            StatisticWorker.clickVideo(bookState.bookId, bookState.book.companyId, mMediaEntity.pageNo, ((ViewerBookState) bookState).serialNo, videoMediaId);
        }
    }

    /**
     * 暂停播放视频
     */
    public void pauseVideo() {
        if (videoView != null) {
            // The flag is cleared even when nothing is playing, so a pending prepare or URL lookup
            // will not start playback.
            isVideoStatePlay = false;
            switchPlayPauseBtnIcon(true);
            if (videoView.isPlaying()) {
                videoView.pause();
                // The position is saved only if the video was actually playing at the time.
                startPosition = videoView.getCurrentPosition();
            }
        }
    }

    /**
     * 隐藏视频播放View
     */
    public void hiddenVideoView() {
        if (videoView != null) videoView.setVisibility(View.INVISIBLE);
    }

    /**
     * 显示视频播放View
     */
    public void showVideoView() {
        if (videoView != null) videoView.setVisibility(View.VISIBLE);
    }

    /**
     * 获取当前播放位置
     *
     * @return 当前播放的毫秒数
     */
    public int currentPlayPosition() {
        // Returns 0 while the player has been handed to the full-screen activity, because
        // videoView is null then.
        return videoView != null ? videoView.getCurrentPosition() : 0;
    }

    /**
     * 缩放按钮点击
     */
    private void zoomButtonClick() {
        mediaManagerInterface.closeAudioModeWhenShowFullscreenVideo();
        mediaManagerInterface.currentPlayMediaData = mMediaEntity;
        if (TextUtils.isEmpty(videoFullUrl)) {
            getVideoUrl(MESSAGE_GET_VIDEO_URL_AND_SHOW_FULLSCREEN);
        } else {
            showFullScreenVideo();
        }
    }

    /**
     * 跳转到全屏viewer
     */
    public void showFullScreenVideo() {
        if (videoView != null) {
            // The current position is passed on so full screen continues from the same point.
            startPosition = videoView.getCurrentPosition();
            // The live player view is shared through the application object; the full-screen
            // activity and resetSmallVideo both read it from there.
            MyApplication.instance.videoview = videoView;
            videoBoxRoot.removeView(videoView);
            removeVideoViewListener();
            Intent i = new Intent(mActivity, PDFVideoActivity.class);
            i.putExtra("KEY_HAS_SUBTITLE", TextUtils.isEmpty((mMediaEntity.videoSubtitle)) ? 0 : 1);
            i.putExtra("KEY_SUBTITLE_URL", mMediaEntity.videoSubtitle);
            i.putExtra("KEY_FILE_STATUS", mMediaEntity.videoFileStatus);
            i.putExtra("KEY_BOOK_ID", bookState.bookId);
            // 1 means playing and 2 means not playing; resetSmallVideo treats only 1 as playing.
            i.putExtra("KEY_PLAY_STATE", isVideoStatePlay ? 1 : 2);
            i.putExtra("KEY_CURRENT_MEDIA_POSITION", startPosition);
            i.putExtra("KEY_OFFLINE_READ", bookState.isOffLineRead);
            i.putExtra("KEY_MEDIA_ID", videoMediaId);
            i.putExtra("KEY_LINK_ID", mMediaEntity.objId);
            i.putExtra("KEY_IMAGE_URL", imageFullUrl);
            i.putExtra("KEY_IMAGE_LOCAL_PATH", imageLocalPath);
            i.putExtra("KEY_VIDEO_LOCAL_PATH", videoLocalPath);
            i.putExtra("KEY_PDF_VIDEO_ZOOM", true);
            i.putExtra("KEY_VIDEO_NTE_PATH", videoFullUrl);
            // A position of 0 or less marks the video as started straight from the link rather
            // than resumed.
            if (startPosition <= 0) {
                i.putExtra("KEY_VIDEO_IS_FROM_LINK", true);
            } else {
                i.putExtra("KEY_VIDEO_IS_FROM_LINK", false);
            }
            mActivity.startActivity(i);
            // With the view handed off, every null-checked method here does nothing until
            // resetSmallVideo restores it.
            videoView = null;
        }
    }

    /**
     * 重置小屏播放的原始状态
     *
     * @param playState    当前的播放状态
     * @param mediaMsec    当前的播放毫秒数
     * @param toolbarIsShow 全屏播放时tool bar是否显示
     */
    public void resetSmallVideo(int playState, int mediaMsec, boolean toolbarIsShow) {
        // Takes back the view that showFullScreenVideo stored; if that field is null nothing else
        // happens.
        videoView = (FullScreenVideoView) MyApplication.instance.videoview;
        if (videoView != null) {
            isVideoStatePlay = playState == 1;
            // The first-frame image is hidden once playback has started or moved past 0, so the
            // video frame shows instead.
            if (isVideoStatePlay || mediaMsec > 0) firstImage.setVisibility(View.INVISIBLE);
            startPosition = mediaMsec;
            // Re-added at index 0 so it sits beneath the overlay, matching getViews.
            videoBoxRoot.addView(videoView, 0);
            addVideoViewListener();
            if (toolbarIsShow) {
                showToolBar();
            } else {
                hiddenToolBar();
            }
        }
    }

    /**
     * 移除播放器监听器
     */
    private void removeVideoViewListener() {
        if (videoView != null) {
            videoView.setOnCompletionListener(null);
            videoView.setOnErrorListener(null);
            videoView.setOnPreparedListener(null);
            videoView.setFSVVGestureListener(null);
        }
    }

    /**
     * 添加播放器监听器
     */
    private void addVideoViewListener() {
        if (videoView != null) {
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);
            videoView.setOnPreparedListener(this);
            videoView.setFSVVGestureListener(this);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (videoView != null) {
            // Shows the play icon when the user is not in play state and the pause icon when
            // playing.
            switchPlayPauseBtnIcon(!isVideoStatePlay);
            if (isVideoStatePlay) {
                firstImage.setVisibility(View.INVISIBLE);
                videoView.seekTo(startPosition);
                videoView.start();
            } else {
                // If a pause came in during preparation, the prepared player is held paused
                // instead of started.
                videoView.pause();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        switchPlayPauseBtnIcon(true);
        // The next resume seeks to the start, so playback restarts from the beginning.
        startPosition = 0;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Resets to a paused, unloaded state; returning true reports the error as handled to
        // MediaPlayer.
        switchPlayPauseBtnIcon(true);
        videoPath = "";
        isSetVideoDataSource = false;
        isVideoStatePlay = false;
        return true;
    }

    private void switchPlayPauseBtnIcon(boolean isShowPlay) {
        if (isShowPlay) {
            btnVideoPlayPause.setImageResource(R.mipmap.viewer_btn_video_play);
        } else {
            btnVideoPlayPause.setImageResource(R.mipmap.viewer_btn_video_pause);
        }
    }

    // ----------------------------------------视频播放器操作------------------------------------- //

    private void switchVideoToolBar() {
        if (llBottomBar.getVisibility() == View.VISIBLE) {
            llBottomBar.setVisibility(View.INVISIBLE);
        } else {
            llBottomBar.setVisibility(View.VISIBLE);
            // Clearing first means repeated taps restart the three-second countdown instead of
            // queueing several hides.
            mHandler.removeMessages(MESSAGE_DELAY_HIDDEN_TOOL_BAR);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_DELAY_HIDDEN_TOOL_BAR), HIDDEN_TOOL_BAR_TIME_DELAY);
        }
    }

    public void showToolBar() {
        // Acts only when the bar is invisible, so showing an already visible bar does not restart
        // its timer.
        if (llBottomBar.getVisibility() == View.INVISIBLE) {
            llBottomBar.setVisibility(View.VISIBLE);
            mHandler.removeMessages(MESSAGE_DELAY_HIDDEN_TOOL_BAR);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_DELAY_HIDDEN_TOOL_BAR), HIDDEN_TOOL_BAR_TIME_DELAY);
        }
    }

    private void hiddenToolBar() {
        if (llBottomBar.getVisibility() == View.VISIBLE) {
            llBottomBar.setVisibility(View.INVISIBLE);
            // The pending auto-hide is cancelled since the bar is already hidden.
            mHandler.removeMessages(MESSAGE_DELAY_HIDDEN_TOOL_BAR);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_DELAY_HIDDEN_TOOL_BAR:
                mHandler.removeMessages(MESSAGE_DELAY_HIDDEN_TOOL_BAR);
                // Hides only if still visible; switchVideoToolBar on a visible bar just hides it
                // and schedules nothing.
                if (llBottomBar.getVisibility() == View.VISIBLE) {
                    switchVideoToolBar();
                }
                break;
            case MESSAGE_SET_FIRST_IMAGE:
                Bitmap bitmap = (Bitmap) msg.obj;
                if (bitmap != null) showFirstImage(bitmap);
                break;
            case MESSAGE_GET_VIDEO_URL_AND_PLAY:
                mHandler.removeMessages(MESSAGE_GET_VIDEO_URL_AND_PLAY);
                // Runs after getVideoUrl has filled videoFullUrl, so the stream is played from the
                // network URL.
                startPlay(videoFullUrl, true);
                break;
            case MESSAGE_GET_VIDEO_URL_AND_SHOW_FULLSCREEN:
                mHandler.removeMessages(MESSAGE_GET_VIDEO_URL_AND_SHOW_FULLSCREEN);
                showFullScreenVideo();
                break;
            default:
                break;
        }
        // Returning false lets Handler also call its own handleMessage, which does nothing by
        // default.
        return false;
    }

}
