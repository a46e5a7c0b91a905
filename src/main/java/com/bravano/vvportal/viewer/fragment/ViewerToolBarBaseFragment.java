/*
 * Drives a book viewer's header and footer toolbars: it binds the bar views, wires listeners, and
 * slides the bars and an audio-download banner in and out with vertical translate animations.
 * Clicks are routed by checkButtonClick to the host ViewerBaseActivity, to a
 * BookToolBarBaseListener, or to empty hooks. The shared ViewerBaseState decides which buttons
 * appear and holds the toolBarVisible flag, which showToolBar and hideToolBar flip. A Handler
 * created in onAttach posts the delayed hide messages, and onDestroyView drops them.
 * viewerBaseState must be set, and getViews must run, before setListeners or initToolBarVisible.
 */
package com.bravano.vvportal.viewer.fragment;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.fragment.VVPBaseFragment;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewer.ViewerBaseState;
import com.bravano.vvportal.viewer.activity.ViewerBaseActivity;
import com.bravano.vvportal.worker.UIWorker;

public class ViewerToolBarBaseFragment extends VVPBaseFragment implements View.OnClickListener, View.OnTouchListener {

    // tag
    public String VOLLEY_TAG;

    // view
    protected RelativeLayout rlHeaderBar;// 头部工具栏
    protected RelativeLayout rlFooterBar;// 底部工具栏
    /**
     * Slides down from above by its own height in showAudioLoadInfo, then hides itself after
     * AUDIO_INFO_DELAY_TIME.
     */
    protected RelativeLayout rlAudioDownloadInfo;// mp3下载进度

    protected TextView mBookNameView;
    protected TextView mPageNumberView;

    protected ImageView btnQuit;// 退出
    protected ImageButton btnSearch;// 搜索
    protected ImageView btnSwitchTool;// 切换工具栏显示
    protected ImageView btnLogin;// 登录
    protected ImageView btnBuy;// 购买
    protected ImageView btnFooterMenu;// 菜单
    protected ImageView btnBookMark;// 书签
    protected ImageView btnShare;//分享

    // tool
    protected FragmentManager fragmentManager;
    protected ViewerBaseActivity mActivity;
    /**
     * Never assigned in this class, and every call through it is null-checked, so an unset
     * listener just makes quit, bookmark and refresh do nothing.
     */
    protected BookToolBarBaseListener toolBarBaseListener;// 工具栏listener

    // handler
    protected Handler mHandler;
    /**
     * Message codes for mHandler. They must differ, because removeMessages cancels pending
     * messages by this code alone.
     */
    protected final int ACTION_AUDIO_INFO_DELAY_HIDDEN_MESSAGE = 1;
    protected final int ACTION_SWITCH_BUTTON_DELAY_HIDDEN = 2;

    // 延迟时间
    private final long AUDIO_INFO_DELAY_TIME = 3000;
    /**
     * The 3000 ms delay starts when the slide starts. With a 500 ms slide, the banner rests about
     * 2500 ms before its hide slide begins.
     */
    private final long AUDIO_INFO_ANIMATION_TIME = 500;
    protected final long TOOL_BAR_ANIMATION_TIME = 200;
    /**
     * Counted from the latest showSwitchBtnAndDelayHidden call, because each call resets the
     * timer.
     */
    private final long SWITCH_BUTTON_HIDDEN_DELAY_TIME = 5000;

    // need save
    protected ViewerBaseState viewerBaseState;

    /**
     * Only the volley tag is saved here. Toolbar visibility lives in viewerBaseState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("key_frag_volley_tag", VOLLEY_TAG);
    }

    /**
     * The cast throws ClassCastException if the host is not a ViewerBaseActivity. The Handler is
     * built with no Looper argument, so it uses the attaching thread's looper. Any method that
     * posts delayed messages must therefore run after attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = (ViewerBaseActivity) activity;
        fragmentManager = mActivity.fragmentManager;
        mHandler = new Handler(new HandlerCallback());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null token removes every pending callback and message, so no delayed hide fires on
        // views that are gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Must run before setListeners and initToolBarVisible, which dereference these fields. An id
     * missing from the inflated layout leaves its field null.
     */
    protected void getViews(View v) {
        btnSwitchTool = (ImageView) v.findViewById(R.id.btn_switch_tool);
        btnSearch = (ImageButton) v.findViewById(R.id.btn_search);
        btnQuit = (ImageView) v.findViewById(R.id.btn_quit);
        btnLogin = (ImageView) v.findViewById(R.id.btn_login);
        btnBuy = (ImageView) v.findViewById(R.id.btn_buy);
        rlHeaderBar = (RelativeLayout) v.findViewById(R.id.rl_header_bar);
        rlFooterBar = (RelativeLayout) v.findViewById(R.id.rl_footer_bar);
        btnFooterMenu = (ImageView) v.findViewById(R.id.btn_footer_menu);
        btnBookMark = (ImageView) v.findViewById(R.id.btn_book_mark);
        btnShare = (ImageView) v.findViewById(R.id.btn_share);
        rlAudioDownloadInfo = (RelativeLayout) v.findViewById(R.id.rl_audio_download_info);
        mPageNumberView = (TextView) v.findViewById(R.id.pageNumber);
        mBookNameView = (TextView) v.findViewById(R.id.bookName);
        // setListeners may later make the share button INVISIBLE, overriding what this call set.
        UIWorker.setShareBtnVisible(btnShare);
    }

    protected void setListeners() {
        // Both bars consume touches through onTouch, so taps on a bar's empty area do not fall
        // through to views beneath it.
        rlFooterBar.setOnTouchListener(this);

        rlHeaderBar.setOnTouchListener(this);

        btnQuit.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        btnSwitchTool.setOnClickListener(this);
        btnFooterMenu.setOnClickListener(this);
        btnBookMark.setOnClickListener(this);
        // For appType 1, 2 or 4 the share button is hidden and gets no listener. Any other type,
        // for example 3, gets the click listener.
        if (MyApplication.instance.appInfo.appType != 1 && MyApplication.instance.appInfo.appType != 2 && MyApplication.instance.appInfo.appType != 4) {
            btnShare.setOnClickListener(this);
        } else {
            btnShare.setVisibility(View.INVISIBLE);
        }

        // Login is offered only when shidu is set and charge is 2, and buy only when charge is 3.
        // At most one of the two is ever active.
        if (viewerBaseState.shidu && viewerBaseState.book.charge == 2) {
            btnLogin.setOnClickListener(this);
        } else {
            btnLogin.setVisibility(View.INVISIBLE);
        }

        if (viewerBaseState.shidu && viewerBaseState.book.charge == 3) {
            btnBuy.setOnClickListener(this);
        } else {
            btnBuy.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A fresh tag is the prefix plus the current time in milliseconds. On recreation the saved tag
     * is read back, and getString yields null if the key is absent.
     */
    protected void initVolleyTag(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            VOLLEY_TAG = "tag_viewer_act" + System.currentTimeMillis();
        } else {
            VOLLEY_TAG = savedInstanceState.getString("key_frag_volley_tag");
        }
    }

    /**
     * Returning true consumes every touch event on the bars, including moves and ups.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Empty here, so clicks registered in setListeners do nothing unless a subclass overrides this
     * method.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Quit and bookmark go to toolBarBaseListener, login and buy go to the host activity, and
     * menu, search and share go to overridable hooks. Any other id is ignored.
     */
    protected void checkButtonClick(View v) {
        switch (v.getId()) {
            case R.id.btn_footer_menu:// 菜单
                showMenuFragment();
                break;

            case R.id.btn_switch_tool:// 切换显示工具栏
                handleBtnSwitchToolClick();
                break;

            case R.id.btn_quit:// 退出
                if (toolBarBaseListener != null) {
                    toolBarBaseListener.onQuitBookButtonClick();
                }
                break;

            case R.id.btn_login:// 登录
                mActivity.loginClick(false);
                break;

            case R.id.btn_buy:// 购买
                mActivity.pdfEpubBuyBook(viewerBaseState);
                break;

            case R.id.btn_share://分享
                handleBtnShareClick();
                break;

            case R.id.btn_search:// 搜索
                showSearchFragment();
                break;

            case R.id.btn_book_mark:// 书签
                if (toolBarBaseListener != null) {
                    toolBarBaseListener.onSwitchBookMark();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Runs on the looper of the thread that created mHandler. Returning false lets
     * Handler.handleMessage run too, which is empty for a plain Handler.
     */
    class HandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case ACTION_AUDIO_INFO_DELAY_HIDDEN_MESSAGE:
                    hideAudioLoadInfo();
                    break;

                case ACTION_SWITCH_BUTTON_DELAY_HIDDEN:
                    hideSwitchButton();
                    break;

                default:
                    break;
            }
            return false;
        }
    }

    /**
     * 处理当前音频加载提示条显示
     */
    public void switchAudioInfoVisible(boolean isShow) {
        if (isShow) {
            // 显示
            showAudioLoadInfo();
        } else {
            // 隐藏
            hideAudioLoadInfo();
        }
    }

    /**
     * 显示 音频文件加载信息
     */
    private void showAudioLoadInfo() {
        // 显示
        mHandler.removeMessages(ACTION_AUDIO_INFO_DELAY_HIDDEN_MESSAGE);
        // Cancelling the pending hide first restarts the countdown on each show. The banner is
        // made visible before animating so the slide can be drawn.
        rlAudioDownloadInfo.setVisibility(View.VISIBLE);
        // Starts one full height above its resting place. For example, a 60 px banner moves from
        // -60 to 0 over 500 ms.
        setTranslateAnimation(rlAudioDownloadInfo, -rlAudioDownloadInfo.getHeight(), 0, AUDIO_INFO_ANIMATION_TIME, false);
        // 延迟隐藏
        mHandler.sendEmptyMessageDelayed(ACTION_AUDIO_INFO_DELAY_HIDDEN_MESSAGE, AUDIO_INFO_DELAY_TIME);
    }

    /**
     * 隐藏 音频文件加载信息
     */
    private void hideAudioLoadInfo() {
        // The end callback sets the banner GONE, so this check skips a second hide, for example a
        // delayed message arriving after a manual hide.
        if (rlAudioDownloadInfo.getVisibility() == View.VISIBLE) {
            setTranslateAnimation(rlAudioDownloadInfo, 0, -rlAudioDownloadInfo.getHeight(), AUDIO_INFO_ANIMATION_TIME, true);
        }
    }

    /**
     * 显示切换按钮并延迟隐藏
     */
    public void showSwitchBtnAndDelayHidden() {
        // Cancelling first pushes the hide back on repeated calls. For example, calls at 0 s and 3
        // s hide the button at 8 s, not 5 s.
        mHandler.removeMessages(ACTION_SWITCH_BUTTON_DELAY_HIDDEN);
        btnSwitchTool.setVisibility(View.VISIBLE);
        mHandler.sendEmptyMessageDelayed(ACTION_SWITCH_BUTTON_DELAY_HIDDEN, SWITCH_BUTTON_HIDDEN_DELAY_TIME);
    }

    /**
     * 初始化工具栏可见状态（如果工具栏显示，则按钮为关闭状态）
     */
    protected void initToolBarVisible() {

        // Applies the stored state directly, with no animation, unlike showToolBar and
        // hideToolBar.
        if (viewerBaseState.toolBarVisible) {// 显示

            hideKeyboard();

            rlHeaderBar.setVisibility(View.VISIBLE);
            rlFooterBar.setVisibility(View.VISIBLE);
            // 切换按钮显示为关闭状态
            btnSwitchTool.setImageResource(R.mipmap.viewer_btn_bottom_control_bar_close);

        } else {// 隐藏

            // 头部和底部工具栏隐藏
            rlHeaderBar.setVisibility(View.INVISIBLE);
            rlFooterBar.setVisibility(View.INVISIBLE);

            // 设置切换按钮为打开状态
            btnSwitchTool.setImageResource(R.mipmap.viewer_btn_bottom_control_bar_open);
        }
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        UITool.hideInput(mActivity);
    }

    /**
     * 隐藏切换按钮
     */
    protected void hideSwitchButton() {

        // The delayed message can arrive after the bars were reopened. This check keeps the button
        // visible in that case.
        if (!viewerBaseState.toolBarVisible) {// 隐藏状态切换按钮才要隐藏
            btnSwitchTool.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 处理切换按钮点击
     */
    public void handleBtnSwitchToolClick() {
        // toolBarVisible picks the direction, and each called method flips it.
        if (!viewerBaseState.toolBarVisible) {
            showToolBar();
        } else {
            hideToolBar();
            // 如果工具栏隐藏的时候搜索条打开，那么搜索条也应该隐藏
            viewerBaseState.searchBarVisible = false;
        }
    }

    /**
     * 显示工具栏
     */
    protected void showToolBar() {
        // The bars must be visible before startAnimation or no slide is drawn. The header enters
        // from above and the footer from below, each over its own height in 200 ms.
        rlHeaderBar.setVisibility(View.VISIBLE);
        rlFooterBar.setVisibility(View.VISIBLE);
        // 头部移动动画
        setTranslateAnimation(rlHeaderBar, -rlHeaderBar.getHeight(), 0, TOOL_BAR_ANIMATION_TIME, false);
        // 底部移动动画
        setTranslateAnimation(rlFooterBar, rlFooterBar.getHeight(), 0, TOOL_BAR_ANIMATION_TIME, false);
        // 标志位置为工具栏显示
        viewerBaseState.toolBarVisible = true;
        // 设置按钮
        btnSwitchTool.setImageResource(R.mipmap.viewer_btn_bottom_control_bar_close);
    }

    /**
     * 隐藏工具栏
     */
    protected void hideToolBar() {
        // The bars are set GONE only in the animation end callback, but toolBarVisible below flips
        // at once, before the 200 ms slide finishes.
        setTranslateAnimation(rlHeaderBar, 0, -rlHeaderBar.getHeight(), TOOL_BAR_ANIMATION_TIME, true);
        setTranslateAnimation(rlFooterBar, 0, rlFooterBar.getHeight(), TOOL_BAR_ANIMATION_TIME, true);
        hideKeyboard();
        // 如果工具栏隐藏，开启切换按钮显示倒数隐藏逻辑
        showSwitchBtnAndDelayHidden();
        // 标志位置为工具栏隐藏
        viewerBaseState.toolBarVisible = false;
        // 按钮显示为打开
        btnSwitchTool.setImageResource(R.mipmap.viewer_btn_bottom_control_bar_open);
    }

    /**
     * 设置移动动画
     *
     * @param animEndGoneView 动画完毕后是否隐藏视图
     */
    protected void setTranslateAnimation(final View view, float fromY, float toY, long duration, final boolean animEndGoneView) {
        // Only Y moves, in pixels relative to the view's laid-out position. The animation does not
        // keep its end transform, so the view snaps back when it ends, which is why hiding relies
        // on setting GONE.
        Animation anim = new TranslateAnimation(0, 0, fromY, toY);
        anim.setDuration(duration);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When false, the view simply stays at its layout position after the slide.
                if (animEndGoneView) {
                    view.setVisibility(View.GONE);
                }
            }
        });
        view.startAnimation(anim);
    }

    /**
     * 显示菜单界面
     */
    protected void showMenuFragment() {

    }

    /**
     * 显示搜索界面
     */
    protected void showSearchFragment() {

    }

    /**
     * Empty hook that subclasses fill with the share action.
     */
    protected void handleBtnShareClick() {

    }

    /**
     * 刷新界面：隐藏登录按钮，显示购买按钮，刷新当前页
     */
    public void refreshViewToBuyStatus() {
        // Only visibility changes here. No click listener is attached to either button by this
        // method.
        btnLogin.setVisibility(View.INVISIBLE);
        btnBuy.setVisibility(View.VISIBLE);

        // With no listener the page is not refreshed, but the button visibility still changes.
        if (toolBarBaseListener != null) {
            toolBarBaseListener.onRefreshCurrentPage();
        }
    }

    /**
     * Callbacks the toolbar sends to whatever toolBarBaseListener refers to.
     */
    public interface BookToolBarBaseListener {
        void onQuitBookButtonClick();

        void onSwitchBookMark();

        void onRefreshCurrentPage();

        void onRefreshViewPager();
    }
}
