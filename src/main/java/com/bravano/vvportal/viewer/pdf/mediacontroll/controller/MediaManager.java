/*
 * Keeps one shared controller for the media embedded in book pages. It builds a clickable box view
 * for each media entry of the current pages inside a FrameLayout, tracks which entry is playing,
 * and drives audio through the MediaPlayerModel singleton. Play state is the numeric audioPlayMode
 * inherited from MediaManagerInterface. Button clicks and most internal switches post the wanted
 * mode through a Handler, so the change runs later in audioPlayModeChangeByHandler, while the two
 * close-for-video paths apply mode 0 at once. init must run before any click or mode change, and
 * changePageMedia rebuilds the boxes on each page turn or rotation.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.controller;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.interfaces.TurnPageByPageNoListener;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaPlayerModel;
import com.bravano.vvportal.viewer.pdf.mediacontroll.ui.PageBox;
import com.bravano.vvportal.viewer.pdf.mediacontroll.ui.PageLinkBox;
import com.bravano.vvportal.viewer.pdf.util.PdfUtil;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 内嵌媒体控制类
 *
 */
public class MediaManager extends MediaManagerInterface implements View.OnClickListener {

    //内嵌音频模式改变
    private static final int AUDIO_MODE_CHANGE_MESSAGE = 1001;

    /**
     * The three toolbar buttons are bound in init and are only shown, hidden or re-skinned here;
     * their clicks land in onClick.
     */
    private ImageButton imageMusicBtn;
    private ImageButton linkMusicBtn;
    private ImageButton pageBgmBtn;
    /**
     * Created in init; while it is null, changeAudioPlayMode drops every request without effect.
     */
    private Handler linkHandler;
    /**
     * Also registered as the page-turn listener, so sequential playback can move the book forward
     * when a page's audio list runs out.
     */
    public BookActivity bookActivity;

    private TurnPageByPageNoListener turnPageByPageNoListener;
    //播放按钮放置层
    private FrameLayout mediaLayout;

    /**
     * Holds one box per non-null entry of pageAllLinkList and is rebuilt on each page change; it
     * is null until the first build, which every loop over it checks.
     */
    private List<PageBox> mPageAllBox;

    //单例
    private volatile static MediaManager instance;

    //键
    private static final String KEY_MEDIA_PLAY_MODE = "KEY_MEDIA_PLAY_MODE";
    /**
     * Bundle keys used by onSaveMediaState and onRestoreMediaState; the saved mode and entity come
     * back into the restore fields below.
     */
    private static final String KEY_MEDIA_ENTITY = "KEY_MEDIA_ENTITY";
    private static final String KEY_VIDEO_POS = "KEY_VIDEO_POS";

    //恢复变量
    private MediaBaseEntity restorePlayMediaData;
    /**
     * Filled only by onRestoreMediaState and read only by changePageMedia on a rotation without a
     * page turn; a Bundle without the key yields 0, which takes the default branch there.
     */
    private int restoreAudioPlayMode;

    /**
     * Private so that getInstance is the only way in; each new instance starts in mode 4, one of
     * the modes that pauseMediaAtTurnPage leaves running across page turns.
     */
    private MediaManager() {
        this.audioPlayMode = 4;
    }

    /**
     * Double-checked lazy creation on the volatile field; clearDataSource nulls the field, so the
     * next call builds a fresh instance with default state.
     */
    public static MediaManager getInstance() {
        if(instance == null) {
            synchronized (MediaManager.class) {
                if(instance == null) instance = new MediaManager();
            }
        }

        return instance;
    }

    //初始化绑定
    @Override
    public void init(
            BookActivity bookActivity, FrameLayout mediaLayout,
            ImageButton imageMusicBtn, ImageButton linkMusicBtn, ImageButton pageBgmBtn
    ) {
        this.imageMusicBtn = imageMusicBtn;
        this.linkMusicBtn = linkMusicBtn;
        this.pageBgmBtn = pageBgmBtn;
        this.mediaLayout = mediaLayout;
        this.bookActivity = bookActivity;

        // Handler(Callback) binds to the current thread's looper, so init must run on a looper
        // thread, and every posted mode change is handled on that thread.
        this.linkHandler = new Handler(new LinkCallBack());
        // The buttons must be assigned before this call, which dereferences them.
        this.initListener();
    }

    /**
     * Receives the messages posted by changeAudioPlayMode and ignores any other what value;
     * returning false lets the Handler's own handleMessage run as well.
     */
    class LinkCallBack implements Handler.Callback{

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case AUDIO_MODE_CHANGE_MESSAGE:
                    audioPlayModeChangeByHandler(msg.arg1);
                    break;
                default:
                    break;
            }

            return false;
        }
    }

    //绑定监听
    private void initListener() {

        imageMusicBtn.setOnClickListener(this);
        pageBgmBtn.setOnClickListener(this);
        linkMusicBtn.setOnClickListener(this);

        this.setTurnPageByPageNoListener(bookActivity);
    }

    //设置回调
    private void setTurnPageByPageNoListener(TurnPageByPageNoListener listener) {
        this.turnPageByPageNoListener = listener;
    }

    //移除所有内嵌
    @Override
    public void removeMediaLink() {
        // Only the views leave the layout; mPageAllBox keeps its boxes, unlike
        // removeAllPageLinkBox, which also stops and clears them.
        if(mediaLayout != null) mediaLayout.removeAllViews();
    }

    /**
     *  翻页改变播放媒体
     * @param bookState
     * @param isTurnPage
     * @param isRotation
     */
    @Override
    public void changePageMedia(ViewerBookState bookState, boolean isTurnPage, boolean isRotation) {
        // Only a rotation without a page turn tries to keep playing, and any page turn rebuilds
        // and restarts. Example: restored mode 2 with the restored entity found in linkAudioArray
        // sets isContinuePlay to true, so the same audio goes on after rotation.
        if(!isTurnPage && isRotation) {
            //非翻页时横竖屏旋转需要恢复旋转前的内嵌状态
            ArrayList<MediaBaseEntity> tempDataArray = null;
            boolean isContinuePlay = false;
            switch (restoreAudioPlayMode) {
                case 1:
                case 3:
                case 7:
                case 8:
                    //按顺序播放
                    tempDataArray = orderAudioArray;
                    break;
                case 2:
                    //列表
                    tempDataArray = linkAudioArray;
                    break;
                case 4:
                case 6:
                case 9:
                case 11:
                    //这四种原状态不需要相同媒体判断
                    isContinuePlay = true;
                    break;
                case 5:
                case 10:
                    //页bgm
                    tempDataArray = pageBgmAudioArray;
                    break;
                // This branch also catches 0 from an empty Bundle; since && binds tighter than ||,
                // each side of the condition does its own null check.
                default:
                    //非以上情况,按恢复的媒体类型判断是否继续播放
                    if(restorePlayMediaData != null && restorePlayMediaData.showType == 3
                    ||restorePlayMediaData != null && restorePlayMediaData.eventType == 4) {
                        isContinuePlay = true;
                    }
                    break;
            }
            // Matching uses MediaBaseEntity.equals against the restored entity; an empty list or
            // no match leaves the flag false.
            if(!isContinuePlay && tempDataArray != null) {
                //对各列表进行判断是否存在当前播放媒体在此列表,存在:旋转后继续播放同媒体,不存在:各模式各自初始化
                for(MediaBaseEntity linkInfo:tempDataArray) {
                    if(linkInfo.equals(restorePlayMediaData)) {
                        isContinuePlay = true;
                        break;
                    }
                }
            }

            initMediaPlayByContinueFlag(bookState, isContinuePlay);
        }
        else {
            initMediaPlayByContinueFlag(bookState, false);
        }
    }

    /**
     * Continuing keeps currentPlayMediaData and reuses its box, so the playing view is not torn
     * down. Otherwise playback is paused first, then icons are refreshed, boxes rebuilt and the
     * turn-related audio restarted.
     */
    private void initMediaPlayByContinueFlag(ViewerBookState bookState, boolean isContinuePlay) {
        if(isContinuePlay) {
            //继续播放
            //1:刷新图标
            isShowAudioButton();
            refreshAudioButtonIcon(audioPlayMode);
            // Must be looked up before initMediaData, which clears mPageAllBox and the layout.
            PageBox rotationContinuePlay = getCurrentPageBox();
            //2:初始化媒体
            initMediaData(bookState, rotationContinuePlay);
            //3:继续播放
            if(currentPlayMediaData != null) {
                //图标动画
                showAnimAudioRect();
            }
        }
        else {
            //初始化并进行图标刷新(图标刷新要在暂停媒体执行改变状态位后)
            //1:暂停
            pauseMediaAtTurnPage();
            //2:刷新图标
            isShowAudioButton();
            // For modes 2 and 3 the pause step only posts a switch to 0, so this refresh runs
            // before that posted change is handled; the handler refreshes the icons again when it
            // runs.
            refreshAudioButtonIcon(audioPlayMode);
            //3:刷新播放数据
            initMediaData(bookState, null);
            //4:翻页后重新播放与翻页媒体相关的音频
            pageChangePlayMedia();
        }
    }

    //翻页时暂停媒体
    protected void pauseMediaAtTurnPage() {
        //置空
        this.currentPlayMediaData = null;

        //图标动画
        hideAnimAudioRect();

        pauseAllVideo();

        // Modes 4, 9, 6 and 11 leave the audio running across the turn. Modes 1, 8, 5, 10 and 7
        // pause it so pageChangePlayMedia can restart from index 0. Modes 2 and 3 post a switch to
        // 0. Videos are paused in every case, and currentPlayMediaData is cleared in every case.
        if(this.audioPlayMode == 4 || this.audioPlayMode == 9
                || this.audioPlayMode == 6 || this.audioPlayMode == 11) {
            //这些状态不处理
        }
        else if (   this.audioPlayMode == 1
                 || this.audioPlayMode == 8
                 || this.audioPlayMode == 5
                 || this.audioPlayMode == 10
                 || this.audioPlayMode == 7
                ) {
            MediaPlayerModel.getInstance().pauseAudioPlay();
        }
        else if (this.audioPlayMode == 2 || this.audioPlayMode == 3) {
            changeAudioPlayMode(0);
        }
    }

    //显示音频按钮
    private void isShowAudioButton() {
        //大图模式显示图图标
        if(this.audioPlayMode == 6 || this.audioPlayMode == 11) {
            imageMusicBtn.setVisibility(View.VISIBLE);
        }
        else {
            imageMusicBtn.setVisibility(View.INVISIBLE);
        }

        // Each button's visibility follows its data: the link button needs order audio, the bgm
        // button needs page or book bgm, and the image button needs mode 6 or 11.
        if(this.orderAudioArray.size() > 0) {
            linkMusicBtn.setVisibility(View.VISIBLE);
        }
        else {
            linkMusicBtn.setVisibility(View.INVISIBLE);
        }

        if(this.pageBgmAudioArray.size() > 0 || this.bookBgmAudioArray.size() > 0) {
            pageBgmBtn.setVisibility(View.VISIBLE);
        }
        else {
            pageBgmBtn.setVisibility(View.INVISIBLE);
        }
    }

    //刷新按钮图标
    private void refreshAudioButtonIcon(int playMode) {
        // Modes are grouped into one highlighted button: 1, 7 and 8 the link button; 4, 5, 9 and
        // 10 the bgm button; 6 and 11 the image button. Any other mode, such as 0, 2 or 3,
        // highlights none. Example: mode 9 gives 3, so the bgm button shows its playing image.
        int highLightedValue = 0;
        switch (playMode) {
            case 1:
            case 7:
            case 8:
                highLightedValue = 2;
                break;
            case 4:
            case 5:
            case 9:
            case 10:
                highLightedValue = 3;
                break;
            case 6:
            case 11:
                highLightedValue = 1;
                break;
        }
        switch (highLightedValue) {
            case 0://无状态
                linkMusicBtn.setBackgroundResource(R.mipmap.viewer_btn_link_music_pause);
                imageMusicBtn.setVisibility(View.INVISIBLE);
                pageBgmBtn.setBackgroundResource(R.mipmap.viewer_btn_book_music_stoping);
                break;
            case 1://图音频播放
                imageMusicBtn.setVisibility(View.VISIBLE);
                linkMusicBtn.setBackgroundResource(R.mipmap.viewer_btn_link_music_pause);
                pageBgmBtn.setBackgroundResource(R.mipmap.viewer_btn_book_music_stoping);
                break;
            case 2://链接播放
                linkMusicBtn.setBackgroundResource(R.mipmap.viewer_btn_link_music_play);
                imageMusicBtn.setVisibility(View.INVISIBLE);
                pageBgmBtn.setBackgroundResource(R.mipmap.viewer_btn_book_music_stoping);
                break;
            case 3://页bgm/书bgm
                pageBgmBtn.setBackgroundResource(R.mipmap.viewer_btn_book_music_playing);
                imageMusicBtn.setVisibility(View.INVISIBLE);
                linkMusicBtn.setBackgroundResource(R.mipmap.viewer_btn_link_music_pause);
                break;
        }
    }

    //初始化块视图
    private void initMediaData(ViewerBookState bookState, PageBox rotationContinuePlay) {
        // Old boxes stop blinking and leave the layout before the new list is made, so no stale
        // box stays on screen or in hit tests.
        removeAllPageLinkBox();

        mPageAllBox = new ArrayList<>();

        for (int i = 0; i < this.pageAllLinkList.size(); i++) {
            MediaBaseEntity entity = this.pageAllLinkList.get(i);
            if(entity != null) {

                if(this.bookActivity != null && mediaLayout != null) {
                    boolean isRight = false;
                    // Only in landscape can an entry sit on the right page; it counts as right
                    // when its pageNo equals bookState.rightPageNo.
                    if(isLand) {
                        if (entity.pageNo == this.bookState.rightPageNo) {
                            isRight = true;
                        }
                    }

                    //当前播放的媒体在旋转时复用原有的块
                    if(entity.equals(currentPlayMediaData) && rotationContinuePlay != null) {
                        rotationContinuePlay.resetParam(entity, this.bookActivity, bookState, isRight
                        );
                        mPageAllBox.add(rotationContinuePlay);
                        mediaLayout.addView(rotationContinuePlay);
                        rotationContinuePlay.setLinkPosition();
                        rotationContinuePlay.resetLinkStyle();
                    }
                    else {
                        // New boxes are added to the layout before initLink sets them up.
                        PageLinkBox pb = new PageLinkBox(this.bookActivity, this);
                        mPageAllBox.add(pb);
                        mediaLayout.addView(pb);
                        pb.initLink(entity, this.bookActivity, bookState, isRight);
                    }
                }
            }
        }

        // When the page is zoomed, the fresh boxes get the current scale and offset at once;
        // otherwise they would sit at unzoomed positions until the next zoom event.
        if(this.bookState.isZoomState) {
            changeMediaPageScale(this.bookState.zoomScale, this.bookState.zoomTranslationX, this.bookState.zoomTranslationY);
        }
    }

    //获取当前对象
    private PageBox getCurrentPageBox() {
        // Returns the first box whose entity equals currentPlayMediaData, or null when nothing
        // plays, no box matches or no boxes were built.
        PageBox currentPageBox = null;
        if (mPageAllBox != null) {
            for (PageBox pageBox : mPageAllBox) {
                if (pageBox.mMediaEntity.equals(currentPlayMediaData)) {
                    currentPageBox = pageBox;
                    break;
                }
            }
        }
        return currentPageBox;
    }

    //按类型和图书内对象id刷新所有页面块图片
    @Override
    public void refreshLinkImageByMediaIdPageNo(int mediaId, int pageNo) {
        if(mPageAllBox != null) {
            for (PageBox pb:mPageAllBox) {
                // Every box gets the call and decides from mediaId and pageNo whether its image
                // needs refreshing.
                pb.refreshLinkImage(mediaId, pageNo);
            }
        }
    }

    //坐标判断内嵌是否点击
    @Override
    public boolean checkClickPageLink(float pointX, float pointY) {
        // Stops at the first box that reports a hit, so among overlapping boxes the earlier one in
        // the list wins; returns false when no boxes exist.
        boolean isClick = false;
        if(mPageAllBox != null) {
            for (PageBox pb : mPageAllBox) {
                isClick = pb.checkInLinkRect(pointX, pointY);
                if(isClick) break;
            }
        }
        return isClick;
    }

    //翻页播放媒体
    private void pageChangePlayMedia() {
        // Modes 1, 4, 5 and 7 to 11 restart from index 0 with the new page's lists. Mode 2 is
        // closed. Modes 0, 3, 6 and any other value do nothing.
        switch (this.audioPlayMode) {
            case 1:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                //重新开始播放
                this.playAudioLinkIndex = 0;
                playAudioMedia(this.audioPlayMode, this.playAudioLinkIndex);
                break;
            case 2:
                //列表播放就是播放点击声音,翻页关闭
                this.changeAudioPlayMode(0);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {

        // Each button yields a requested mode. The link button toggles between 1 and 0. The bgm
        // button gives 0 in mode 4 or 5 and 5 otherwise. The image button and any other id give 0.
        // Example: pressing link in mode 5 requests 1.
        int modelValue = 0;
        switch (v.getId()) {
            case R.id.btn_page_image_music:
                //图片音频
                if(this.audioPlayMode == 6) {
                    modelValue = 0;
                }
                break;
            case R.id.btn_page_link_music:
            {
                //顺序播放
                if(this.audioPlayMode == 1) {
                    modelValue = 0;
                }
                else {
                    modelValue = 1;
                }
            }
            break;
            case R.id.btn_page_bgm:
            {
                //页bgm
                if(this.audioPlayMode == 4 || this.audioPlayMode == 5) {
                    modelValue = 0;
                }
                else {
                    modelValue = 5;
                }
            }
            break;
        }
        changeAudioPlayMode(modelValue);
    }

    //切换播放模式
    @Override
    public void changeAudioPlayMode(int playMode) {
        // The change is posted, not run, so it takes effect only after the current call returns;
        // several posts in a row are handled in order.
        if(this.linkHandler != null) {
            Message msg = Message.obtain();
            msg.what = AUDIO_MODE_CHANGE_MESSAGE;
            msg.arg1 = playMode;
            linkHandler.sendMessage(msg);
        }
    }

    //刷新播放模式
    private void audioPlayModeChangeByHandler(int playMode) {
        // Runs on the handler's thread. Each case stops or starts media for the requested mode;
        // the final mode then goes to the parent's changeAudioPlayMode, and the icons are
        // refreshed to match.
        switch (playMode) {
            //关闭所有音频视频
            case 0:
                this.playAudioLinkIndex = 0;
                pauseAllAudioVideo();
                break;
            //按顺序播放
            case 1:
                // Entering order play from another mode pauses everything and plays at the current
                // index with mode 8, whose list choice in playAudioMedia follows the audioPlayMode
                // field as it stands. In modes 1, 3 and 8 nothing restarts.
                if(this.audioPlayMode != 1 && this.audioPlayMode != 3 && this.audioPlayMode != 8) {
                    pauseAllAudioVideo();
                    playAudioMedia(8, this.playAudioLinkIndex);
                }
                break;
            //暂停视频
            case 2:
            case 3:
                // Requests for 2 and 3 pause only videos, and do nothing at all while the mode is
                // 7.
                if(this.audioPlayMode != 7) {
                    pauseAllVideo();
                }
                break;
            //页bgm,没有页bgm时为书bgm
            case 4:
            case 5:
                pauseAllAudioVideo();
                this.playAudioLinkIndex = 0;
                // Requests for 4 and 5 are rewritten to 5 when the page has its own bgm, else to 4
                // for book bgm; the rewritten value is what reaches the parent. Example: no page
                // bgm and two book bgm items gives 4, which plays book item 0.
                playMode = pageBgmAudioArray.isEmpty() ? 4 : 5;
                playAudioMedia(playMode, this.playAudioLinkIndex);
                break;
            //图片音频
            case 6:
                if(this.audioPlayMode != 11) {
                    pauseAllAudioVideo();
                }
                break;
        }

        //回归父方法
        super.changeAudioPlayMode(playMode);

        refreshAudioButtonIcon(playMode);

    }

    //模式改变后重新开始播放所有音频
    private void playAudioMedia(int audioMode, int index) {
        // An index past the end of the chosen list ends that list, either by turning the page or
        // by posting mode 0.
        if(index < 0) {
            index = 0;
        }
        MediaBaseEntity mMediaEntity;
        switch (audioMode) {
            case 4:
            case 5:
                // Page bgm takes priority over book bgm. Book bgm restarts only when no audio is
                // playing or a different entity (by reference) is playing, so the same book track
                // continues across pages.
                if(pageBgmAudioArray.size() > 0) {
                    if(index < pageBgmAudioArray.size()) {
                        //指定了页bgm则播放页bgm
                        audioPlayMode = 5;
                        getAudioPlayModeAndPlay(pageBgmAudioArray, index);
                    }
                    else changeAudioPlayMode(0);
                }
                else if (bookBgmAudioArray.size() > 0) {
                    if (index < bookBgmAudioArray.size()) {
                        //没有页bgm则播放书bgm,同一音频正在播放时不重新播放
                        playAudioLinkIndex = index;
                        audioPlayMode = 4;
                        mMediaEntity = null;
                        if (bookBgmAudioArray.size() > index)
                            mMediaEntity = bookBgmAudioArray.get(index);
                        if(!MediaPlayerModel.getInstance().getAudioPlaying() ||
                                (MediaPlayerModel.getInstance().getAudioPlaying() && MediaPlayerModel.getInstance().mediaModelObj != mMediaEntity) ) {
                            getAudioPlayModeAndPlay(bookBgmAudioArray, index);
                        }
                    }
                    else changeAudioPlayMode(0);
                }
                break;
            case 9:
                // Mode 9 plays book bgm without the same-track check used for mode 4.
                if (index < bookBgmAudioArray.size()) {
                    playAudioLinkIndex = index;
                    getAudioPlayModeAndPlay(bookBgmAudioArray, index);
                }
                else changeAudioPlayMode(0);
                break;
            case 1:
                // Mode 1 plays the next order item. Past the last item it resets to 0 and pauses
                // everything; if the page has order audio and PdfUtil allows a forward turn, it
                // asks the listener to turn. Example: with three order items, index 3 fails the
                // size check, so the page turns.
                if (index < orderAudioArray.size()) {
                    getAudioPlayModeAndPlay(orderAudioArray, index);
                }
                else {
                    this.playAudioLinkIndex = 0;
                    pauseAllAudioVideo();
                    if(orderAudioArray.size() > 0) {
                        boolean couldTurn = PdfUtil.checkTurnPage(true, isLand, this.bookState.haveCover, this.bookState.pageCounts, this.bookState.leftPageNo);
                        if (couldTurn) {
                            int willLeftPageNo = PdfUtil.getWillLeftPageNo(true, isLand, this.bookState.leftPageNo);
                            if (turnPageByPageNoListener != null) {
                                this.turnPageByPageNoListener.onTurnPage(willLeftPageNo);
                            }
                        }
                    }
                }
                break;
            case 7:
            case 8:
            case 10:
            case 11:
                //播放音频列表中的音频
                ArrayList<MediaBaseEntity> tmpAudioArray;
                // The list follows the audioPlayMode field, not the audioMode argument: 10 uses
                // page bgm, 11 uses image audio, and anything else uses order audio. When the list
                // is exhausted, the page turns forward if possible, otherwise mode 0 is posted.
                if(this.audioPlayMode == 10) {
                    if(pageBgmAudioArray.size() > 0)     tmpAudioArray = pageBgmAudioArray;
                    else                                 tmpAudioArray = new ArrayList<>();
                }
                else if(this.audioPlayMode == 11)        tmpAudioArray = imageAudioArray;
                else                                     tmpAudioArray = orderAudioArray;
                if(tmpAudioArray != null && index < tmpAudioArray.size()) {
                    getAudioPlayModeAndPlay(tmpAudioArray, index);
                }
                else {
                    //进入翻页顺序播放流程
                    this.playAudioLinkIndex = 0;
                    boolean couldTurn = PdfUtil.checkTurnPage(true, isLand, this.bookState.haveCover, this.bookState.pageCounts, this.bookState.leftPageNo);
                    if (couldTurn) {
                        int willLeftPageNo = PdfUtil.getWillLeftPageNo(true, isLand, this.bookState.leftPageNo);
                        if (turnPageByPageNoListener != null) {
                            this.turnPageByPageNoListener.onTurnPage(willLeftPageNo);
                        }
                    }
                    else changeAudioPlayMode(0);
                }
                break;
            // Modes 2, 3 and 6 have no list to continue here, so they post mode 0.
            case 2:
            case 3:
            case 6:
                //关闭播放
                changeAudioPlayMode(0);
                break;

            default:
                break;
        }
    }

    //从数组中播放
    private void getAudioPlayModeAndPlay(ArrayList<MediaBaseEntity> audioArray, int index) {
        // Plays audioArray at index through MediaPlayerModel and records it as
        // currentPlayMediaData and playAudioLinkIndex; null, empty or out-of-range input does
        // nothing.
        if (null != audioArray && audioArray.size() > 0) {
            if (index < audioArray.size()) {
                this.playAudioLinkIndex = index;
                MediaBaseEntity mMediaEntity = audioArray.get(index);
                currentPlayMediaData = mMediaEntity;
                MediaPlayerModel audioPlayerModel = MediaPlayerModel.getInstance();
                audioPlayerModel.setAudioLinkParam(currentPlayMediaData, this.bookState);
                audioPlayerModel.startPlayAudio();
            }
        }
    }

    //列表循环播放下一个
    public void audioLinkPlayFinished() {
        // Moves to the next index in the current mode; going past the end lets playAudioMedia
        // decide between turning the page and closing.
        this.playAudioLinkIndex++;
        playAudioMedia(this.audioPlayMode, this.playAudioLinkIndex);
    }

    //后台模式转换
    private void audioModelChangeToBackground() {
        // Maps each foreground mode to its background counterpart: 1 to 8, 3 to 7, 5 to 10, 4 to 9
        // and 6 to 11. Mode 2 is posted closed, and other modes are kept.
        switch (this.audioPlayMode) {
            case 1:
                this.audioPlayMode = 8;
                break;
            case 3:
                this.audioPlayMode = 7;
                break;
            case 5:
                this.audioPlayMode = 10;
                break;
            case 4:
                this.audioPlayMode = 9;
                break;
            case 6:
                this.audioPlayMode = 11;
                break;
            case 2:
                //列表必关
                changeAudioPlayMode(0);
                break;
        }
    }

    //切换回前台模式
    private void audioModelChangeToForeground() {
        // Maps each background mode back, but posts mode 0 instead when the list it would play
        // from is empty; 9 always returns to 4.
        switch (this.audioPlayMode) {
            case 8:
                if(orderAudioArray.size() > 0) {
                    this.audioPlayMode = 1;
                }
                //没有音频则关闭
                else changeAudioPlayMode(0);
                break;
            case 7:
                if(orderAudioArray.size() > 0) {
                    this.audioPlayMode = 3;
                }
                //没有音频则关闭
                else changeAudioPlayMode(0);
                break;
            case 10:
                if(pageBgmAudioArray.size() > 0) {
                    this.audioPlayMode = 5;
                }
                //没有音频则关闭
                else changeAudioPlayMode(0);
                break;
            case 9:
                this.audioPlayMode = 4;
                break;
            case 11:
                if(imageAudioArray.size() > 0) {
                    this.audioPlayMode = 6;
                }
                else changeAudioPlayMode(0);
                break;
        }
    }

    //打开视频时关闭音频
    @Override
    public void closeAudioModeWhenPlayVideo() {
        // Unlike changeAudioPlayMode, this hands mode 0 to the parent immediately, without going
        // through the handler.
        pauseAllAudioVideo();
        //会关闭一切的播放
        this.playAudioLinkIndex = 0;
        int playMode = 0;
        super.changeAudioPlayMode(playMode);
        refreshAudioButtonIcon(playMode);
    }

    /**
     * Pauses every box video except the box for currentPlayMediaData, pauses audio and applies
     * mode 0 at once. currentPlayMediaData is kept, so existFullscreenVideo can still find that
     * box afterwards.
     */
    @Override
    public void closeAudioModeWhenShowFullscreenVideo() {
        if(mPageAllBox != null) {
            for (PageBox pb : mPageAllBox) {
                if(!pb.mMediaEntity.equals(currentPlayMediaData)) {
                    pb.pauseVideoMedia();
                }
            }
        }
        hideAnimAudioRect();
        MediaPlayerModel.getInstance().pauseAudioPlay();
        //会关闭一切的播放
        this.playAudioLinkIndex = 0;
        int playMode = 0;
        super.changeAudioPlayMode(playMode);
        refreshAudioButtonIcon(playMode);
    }

    //关闭所有声音视频
    protected void pauseAllAudioVideo() {
        currentPlayMediaData = null;
        //图标动画
        hideAnimAudioRect();
        pauseAllVideo();
        MediaPlayerModel.getInstance().pauseAudioPlay();
    }

    //暂停所有视频
    @Override
    public void pauseAllVideo() {
        //所有播放的视频
        if(mPageAllBox != null) {
            for (PageBox pb : mPageAllBox) {
                pb.pauseVideoMedia();
            }
        }
    }

    //隐藏视频页的放大后视频图层
    @Override
    public void hiddenAllEmbedVideoView() {
        if(mPageAllBox != null) {
            for (PageBox pb : mPageAllBox) {
                pb.hiddenEmbedVideoView();
            }
        }
    }

    //显示视频页的放大后视频图层
    @Override
    public void showAllEmbedVideoView() {
        if(mPageAllBox != null) {
            for (PageBox pb : mPageAllBox) {
                pb.showEmbedVideoView();
            }
        }
    }

    /**
     * 退出全屏状态
     */
    @Override
    public void existFullscreenVideo(int playState, int linkId, int mediaPosition, boolean toolbarIsShow) {
        // Only a matching box with showType 3 and objId equal to linkId is restored to the given
        // play state and position; the cached video view is dropped in every case.
        PageBox currentPageBox = getCurrentPageBox();

        if(currentPageBox != null && currentPageBox.mMediaEntity.showType == 3){
            if (currentPageBox.mMediaEntity.objId == linkId) {
                currentPageBox.resetEmbedVideo(playState, mediaPosition, toolbarIsShow);
            }
        }


        //退出全屏将视频缓存置空
        MyApplication.instance.videoview = null;
    }

    //切换后台
    @Override
    public void onEnterBackground() {

        // The mode is remapped before the player enters back mode and the videos pause.
        audioModelChangeToBackground();

        MediaPlayerModel.getInstance().setAudioBackMode(true);
        //视频暂停播放
        this.pauseAllVideo();
    }

    //切换前台
    @Override
    public void onEnterForeground() {
        // The mode is remapped first, possibly posting mode 0, and then the player leaves back
        // mode.
        audioModelChangeToForeground();
        MediaPlayerModel.getInstance().setAudioBackMode(false);
    }

    //销毁所有播放
    @Override
    public void onDestroy() {
        // Drops the references to the activity, layout and listener, but the instance itself stays
        // until clearDataSource resets it.
        if(mediaLayout != null) {
            mediaLayout.removeAllViews();
        }
        this.bookActivity = null;
        this.mediaLayout = null;
        this.turnPageByPageNoListener = null;
    }

    /**
     * The current entity is stored as a Serializable, so onRestoreMediaState casts it back to
     * MediaBaseEntity.
     */
    @Override
    public void onSaveMediaState(Bundle outState) {
        outState.putInt(KEY_MEDIA_PLAY_MODE, this.audioPlayMode);
        outState.putSerializable(KEY_MEDIA_ENTITY, this.currentPlayMediaData);
    }

    @Override
    public void onRestoreMediaState(Bundle outState) {
        restoreAudioPlayMode = outState.getInt(KEY_MEDIA_PLAY_MODE);
        restorePlayMediaData = (MediaBaseEntity) outState.getSerializable(KEY_MEDIA_ENTITY);
    }

    //关闭一切
    @Override
    public void clearDataSource() {
        // Videos pause and boxes are removed on the calling thread, while the media lists are
        // cleared on a new thread with errors logged. The singleton is reset at once, so a later
        // getInstance gets a new object while the old lists may still be clearing.
        this.pauseAllVideo();
        this.removeAllPageLinkBox();
        new Thread() {
            @Override
            public void run() {
                try {
                    clearAllPageMediaData();
                    if(bookBgmAudioArray != null) bookBgmAudioArray.clear();
                } catch (Exception e) { LogTool.error(e); }
            }
        }.start();
        instance = null;
    }

    //移除所有内嵌
    private void removeAllPageLinkBox() {
        if(mPageAllBox != null) {
            for (PageBox pb : mPageAllBox) {
                pb.stopBlink();
            }
            mPageAllBox.clear();
        }
        if(mediaLayout != null) mediaLayout.removeAllViews();
    }

    /**
     * 屏幕缩放
     *
     * @param scale
     * @param distanceX
     * @param distanceY
     */
    @Override
    public void changeMediaPageScale(float scale, float distanceX, float distanceY) {
        changeLinkScaleFun(scale, distanceX, distanceY);
    }

    /**
     * 屏幕缩放方法
     *
     * @param scale
     * @param distanceX
     * @param distanceY
     */
    private void changeLinkScaleFun(float scale, float distanceX, float distanceY) {

        float pageXTrans;
        float pageYTrans;

        // Boxes are scaled around the page origin. Example: with pageX 100 and scale 2, pageXTrans
        // is 100, so a box at left 150 moves to 150*2-100 = 200, and its width doubles.
        pageXTrans = bookState.pageX * (scale - 1);
        pageYTrans = bookState.pageY * (scale - 1);

        // Only PageLinkBox children are resized; the pan offset is applied afterwards by scrolling
        // the whole layout.
        int childCount = mediaLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            RelativeLayout layout = (RelativeLayout) mediaLayout.getChildAt(i);

            if (layout instanceof PageLinkBox) {
                PageLinkBox linkBox = (PageLinkBox) layout;
                FrameLayout.LayoutParams videoLayoutParams = (FrameLayout.LayoutParams) linkBox.getLayoutParams();
                int left = (int) (linkBox.boxLeft * scale - pageXTrans);
                int top = (int) (linkBox.boxTop * scale - pageYTrans);
                int width = (int) (linkBox.boxWidth * scale);
                int height = (int) (linkBox.boxHeight * scale);

                videoLayoutParams.leftMargin = left;
                videoLayoutParams.topMargin = top;
                videoLayoutParams.width = width;
                videoLayoutParams.height = height;

                linkBox.setLayoutParams(videoLayoutParams);
                linkBox.requestLayout();
                linkBox.invalidate(left, top, left + width, top + height);
            }

        }

        changeMediaPageTranslate(distanceX, distanceY);

    }

    @Override
    public void changeMediaPageTranslate(float distanceX, float distanceY) {
        // scrollTo moves the layout's content, so a positive target shifts all boxes left or up by
        // that many pixels.
        float targetX = distanceX + bookState.pageX;
        float targetY = distanceY + bookState.pageY;

        mediaLayout.scrollTo((int) targetX, (int) targetY);
    }

    @Override
    public void switchAudioLoadInfo(boolean isShow) {
        // Does nothing after onDestroy has cleared bookActivity.
        if(this.bookActivity != null) {
            this.bookActivity.switchAudioInfo(isShow);
        }
    }

    @Override
    public void hideAnimAudioRect() {
        animAudioRectRefresh(false);
    }

    @Override
    public void showAnimAudioRect() {
        animAudioRectRefresh(true);
    }

    /**
     * Only boxes with eventType 2 are touched. The box whose entity is the very object held by
     * MediaPlayerModel (reference equality, not equals) shows the animation at the player's
     * urlIndex, and the rest are hidden; with isShow false all of them are hidden.
     */
    private void animAudioRectRefresh(boolean isShow) {
        MediaPlayerModel model = MediaPlayerModel.getInstance();
        if(mPageAllBox != null) {
            for (PageBox pb : mPageAllBox) {
                if(pb != null) {
                    if(pb.mMediaEntity != null && pb.mMediaEntity.eventType == 2) {
                        if(pb.mMediaEntity == model.mediaModelObj) {
                            if(isShow) pb.showAudioAnimRectColorByUrlIndex(model.urlIndex);
                            else       pb.hiddenAudioAnimRectColor();
                        }
                        else pb.hiddenAudioAnimRectColor();
                    }
                }
            }
        }
    }

}
