/*
 * Builds the footer toolbar of the EPUB reader: section buttons, a progress seek bar that previews
 * chapter titles, a brightness bar, and a setting bar for font size and page colour. onCreateView
 * takes the shared ViewerEpubState from the hosting EpubActivity, then binds views, applies the
 * saved state and wires listeners. Clicks and seek-bar events write new values into that shared
 * state and persist them through EpubPrefsWorker. They then call the host back through
 * OnEpubToolBarListener, which must be set with setToolBarBaseListener before any change is
 * reported.
 */
package com.bravano.vvportal.viewer.epub.toolbar;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.epub.entity.EpubMenu;
import com.bravano.vvportal.viewer.epub.entity.EpubPageData;
import com.bravano.vvportal.viewer.epub.menu.EpubMenuFragment;
import com.bravano.vvportal.viewer.epub.parserepub.EpubParserManager;
import com.bravano.vvportal.viewer.epub.util.BrightnessUtil;
import com.bravano.vvportal.viewer.epub.variables.ViewerEpubState;
import com.bravano.vvportal.viewer.fragment.ViewerToolBarBaseFragment;
import com.bravano.vvportal.worker.uiworker.DialogFragmentWorker;
import com.bravano.vvportal.worker.uiworker.EpubPrefsWorker;

public class EpubToolBarFragment extends ViewerToolBarBaseFragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Used both to look up an existing menu dialog and to show it, so at most one menu fragment is
     * registered under this tag in the fragment manager.
     */
    public static final String TAG_FRAG_EPUB_MENU = "tag_frag_epub_menu";
    public static final String TAG_FRAG_EPUB_SEARCH = "tag_frag_epub_search";
    private ImageView btnNightMode;
    private ImageView btnFontSetting;
    private Button btnPrevSection;
    private Button btnNextSection;
    private SeekBar progressSeekBar;
    private TextView progressTextInfo;
    /**
     * State shared with EpubActivity, not copied: every write here, such as fontSize, pageColor or
     * settingBarVisible, is seen by the activity and by the listener callbacks.
     */
    private ViewerEpubState epubState;
    private RelativeLayout llFooterSetting;
    private SeekBar brightnessSeekBar;
    private final float BRIGHTNESS_MAX = 255;
    private ImageButton btnFontZoomOut;
    private ImageButton btnFontZoomIn;
    private ImageButton btnFontSystem;
    private ImageButton btnFontKai;
    private ImageButton btnFontSong;
    private ImageButton btnFontHei;
    private ImageButton btnFontColorA;
    private ImageButton btnFontColorB;
    private ImageButton btnFontColorC;
    private ImageButton btnFontColorD;
    private ImageButton btnFontColorE;
    private ImageButton btnFontColorF;
    /**
     * Read once in onCreateView; setNavigatorPageNum picks one-page or two-page numbering from it.
     */
    private boolean isLand;

    public static EpubToolBarFragment newInstance() {
        return new EpubToolBarFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_fragment_epub_tool_bar, container, false);
        // The cast requires the host activity to be an EpubActivity. The state is assigned to
        // viewerBaseState too, so the base class works on the same object.
        epubState = ((EpubActivity) mActivity).epubState;
        viewerBaseState = epubState;
        //是否横屏
        isLand = epubState.isLand;

        // Order matters: the fields must be bound before setView, setListeners and initSettingBar
        // touch them, and setView reads epubState, which was assigned above.
        getViews(v);
        setView();
        initVolleyTag(savedInstanceState);
        initToolBarVisible();
        setListeners();
        initSettingBar();
        //正常状态下，显示隐藏切换按钮 并延迟隐藏
        //设置模式下，默认隐藏
        showSwitchBtnAndDelayHidden();
        //内容显示
        mBookNameView.setText(epubState.book.name);

        return v;
    }

    @Override
    protected void getViews(View v) {
        super.getViews(v);

        btnNightMode = (ImageView) v.findViewById(R.id.btn_footer_night_mode);
        btnFontSetting = (ImageView) v.findViewById(R.id.btn_footer_font_setting);
        btnPrevSection = (Button) v.findViewById(R.id.btn_prev_section);
        btnNextSection = (Button) v.findViewById(R.id.btn_next_section);
        progressSeekBar = (SeekBar) v.findViewById(R.id.progress_seek_bar);
        progressTextInfo = (TextView) v.findViewById(R.id.progress_text_info);
        llFooterSetting = (RelativeLayout) v.findViewById(R.id.ll_footer_setting_bar);
        brightnessSeekBar = (SeekBar) v.findViewById(R.id.brightness_seek_bar);
        btnFontZoomOut = (ImageButton) v.findViewById(R.id.font_zoom_out);
        btnFontZoomIn = (ImageButton) v.findViewById(R.id.font_zoom_in);
        btnFontSystem = (ImageButton) v.findViewById(R.id.font_system);
        btnFontKai = (ImageButton) v.findViewById(R.id.font_kai);
        btnFontSong = (ImageButton) v.findViewById(R.id.font_song);
        btnFontHei = (ImageButton) v.findViewById(R.id.font_hei);
        btnFontColorA = (ImageButton) v.findViewById(R.id.color_a);
        btnFontColorB = (ImageButton) v.findViewById(R.id.color_b);
        btnFontColorC = (ImageButton) v.findViewById(R.id.color_c);
        btnFontColorD = (ImageButton) v.findViewById(R.id.color_d);
        btnFontColorE = (ImageButton) v.findViewById(R.id.color_e);
        btnFontColorF = (ImageButton) v.findViewById(R.id.color_f);

    }

    private void setView() {
        //默认隐藏
        progressSeekBar.setVisibility(View.INVISIBLE);
        // The range 0..255 matches the value passed unchanged to BrightnessUtil and stored as
        // pageBrightness.
        brightnessSeekBar.setMax(255);
        //刷新亮度值
        refreshBrightnessBar();
        // Marks the button for the saved page colour as selected.
        setColorButtonState();
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        setProgressSeekBarListener();
        setBrightnessSeekBarListener();

        btnPrevSection.setOnClickListener(this);
        btnNextSection.setOnClickListener(this);
        btnNightMode.setOnClickListener(this);
        btnFontSetting.setOnClickListener(this);
        llFooterSetting.setOnTouchListener(this);
        btnFontZoomOut.setOnClickListener(this);
        btnFontZoomIn.setOnClickListener(this);
        btnFontSystem.setOnClickListener(this);
        btnFontKai.setOnClickListener(this);
        btnFontSong.setOnClickListener(this);
        btnFontHei.setOnClickListener(this);
        btnFontColorA.setOnClickListener(this);
        btnFontColorB.setOnClickListener(this);
        btnFontColorC.setOnClickListener(this);
        btnFontColorD.setOnClickListener(this);
        btnFontColorE.setOnClickListener(this);
        btnFontColorF.setOnClickListener(this);
    }

    private void setProgressSeekBarListener() {
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //获取定位进度值的数值
                setProgressText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //关闭设置栏
                hideSettingBar();
                // Filled in before the label becomes visible, so the label never appears with
                // stale text.
                setProgressText();
                progressTextInfo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the release reports the position; dragging just updates the preview label.
                // The raw zero-based progress goes to the listener, without the +1 used for the
                // preview.
                progressTextInfo.setVisibility(View.GONE);
                int progressValue = progressSeekBar.getProgress();
                if (toolBarBaseListener != null) {
                    ((OnEpubToolBarListener) toolBarBaseListener).onProgressBarChange(progressValue);
                }
            }
        });
    }

    private void setProgressText() {
        // Until the host has counted all pages, page numbers cannot be mapped to sections, so the
        // label keeps its previous text.
        if (!((EpubActivity) mActivity).isTotalCalculated()) {
            return;
        }
        int progressValue = progressSeekBar.getProgress();
        // Seek bar progress is zero-based and page numbers start at 1, so progress 0 looks up page
        // 1.
        progressValue++;
        EpubPageData epubPageData = EpubParserManager.getInstance().mapPageNoToPageData(progressValue);

        String menuText = "";
        int menuCount = epubState.epubMenuArray.size();
        // Takes the first menu entry whose section equals the page's section. If none matches, the
        // label is set to the empty string.
        for (int i = 0; i < menuCount; i++) {
            EpubMenu epubMenu = epubState.epubMenuArray.get(i);
            if (epubMenu.menuSection == epubPageData.sectionNo) {
                menuText = epubMenu.menuValue;
                break;
            }
        }
        progressTextInfo.setText(menuText);
    }

    /**
     * Seek bar range is 0..maxProgress, the page count less one; together with the +1 in
     * setProgressText the last position maps to the last page.
     */
    public void showProgressSeekBar(int maxProgress, int currentValue) {
        progressSeekBar.setMax(maxProgress);
        progressSeekBar.setProgress(currentValue);
        progressSeekBar.setVisibility(View.VISIBLE);
    }

    public void hiddenProgressSeekBar() {
        progressSeekBar.setVisibility(View.INVISIBLE);
    }

    public void setProgressValue(int progress) {
        progressSeekBar.setProgress(progress);
    }

    private void setBrightnessSeekBarListener() {
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Applied only when the drag ends: the window brightness, the in-memory state and
                // the saved preference all get the same value.
                int currentValue = seekBar.getProgress();
                BrightnessUtil.setScreenBrightness(mActivity.getWindow(), currentValue);
                //保存当前页面亮度
                epubState.pageBrightness = currentValue;
                EpubPrefsWorker.setEpubLocalBrightness(currentValue);
            }
        });
    }

    /**
     * Called from setView so the bar starts at the brightness already held in the shared state.
     */
    private void refreshBrightnessBar() {
        int currentBrightness = epubState.pageBrightness;
        brightnessSeekBar.setProgress(currentBrightness);
    }

    public void setToolBarBaseListener(OnEpubToolBarListener listener) {
        toolBarBaseListener = listener;
    }

    public void hiddenNavigatorPageNum() {
        mPageNumberView.setText("");
    }

    /**
     * 显示页码，横屏时显示左右两页
     */
    public void setNavigatorPageNum(int leftPageNo, int rightPageNo, int pageCounts) {
        // In landscape two pages show at once. leftPageNo at or below 0 means the first page shows
        // alone on the right, and rightPageNo beyond pageCounts means the last page shows alone on
        // the left.
        if (isLand) {
            //如果首页不是奇数页
            if(!epubState.isOddLeft) {
                //首页左1
                if (leftPageNo<=0) {
                    mPageNumberView.setText(String.format("%d/%d", rightPageNo, pageCounts));
                } else {
                    //尾页单页
                    if (rightPageNo > pageCounts) {
                        mPageNumberView.setText(String.format("%d/%d", leftPageNo, pageCounts));
                    }
                    //右1
                    else {
                        mPageNumberView.setText(String.format("%d-%d/%d", leftPageNo, rightPageNo, pageCounts));
                    }
                }
            }
            //如果首页是奇数页
            else {
                //尾页单页
                if (rightPageNo > pageCounts) {
                    mPageNumberView.setText(String.format("%d/%d", leftPageNo, pageCounts));
                }
                //其他
                else {
                    mPageNumberView.setText(String.format("%d-%d/%d", leftPageNo, rightPageNo, pageCounts));
                }
            }
        } else {
            // Portrait shows one page, so rightPageNo is ignored.
            mPageNumberView.setText(String.format("%d/%d", leftPageNo, pageCounts));
        }
    }

    //----------------------------ui------------------------------

    @Override
    public void showSwitchBtnAndDelayHidden() {
        //在设置模式下，默认隐藏
        //在平板模式下，显示
        if (DimensionTool.isPad() || !epubState.settingBarVisible) {
            super.showSwitchBtnAndDelayHidden();
        }
    }

    @Override
    protected void showToolBar() {
        super.showToolBar();
    }

    @Override
    protected void hideToolBar() {
        super.hideToolBar();
        // Hiding the toolbar also closes the setting bar and clears its selected and visible
        // flags.
        hideSettingBar();
    }

    @Override
    protected void showSearchFragment() {
    }

    @Override
    protected void showMenuFragment() {
        // Reuses a menu fragment still registered under the tag, otherwise creates one. Either way
        // it is shown with the same tag.
        EpubMenuFragment fragment = (EpubMenuFragment) fragmentManager.findFragmentByTag(TAG_FRAG_EPUB_MENU);
        if (fragment != null) {
            fragment.show(fragmentManager, TAG_FRAG_EPUB_MENU);
        } else {
            fragment = EpubMenuFragment.newInstance();
            fragment.show(fragmentManager, TAG_FRAG_EPUB_MENU);
        }
        //目录图标选中
        btnFooterMenu.setImageResource(R.mipmap.viewer_btn_footer_menu_selected);

        //关闭设置栏
        hideSettingBar();
    }

    public void onMenuHide() {
        btnFooterMenu.setImageResource(R.mipmap.viewer_btn_footer_menu);
    }

    public void setBtnBookMarkImage(boolean marked) {
        if(marked) {
            btnBookMark.setBackgroundResource(R.mipmap.viewer_epub_btn_bookmark_selected);
        } else {
            btnBookMark.setBackgroundResource(R.mipmap.viewer_epub_btn_bookmark);
        }
    }

    @Override
    protected void handleBtnShareClick() {
        // The last argument picks the cover size: 2 on tablets, 1 otherwise.
        String coverUrl = ImageTool.getBookCoverUrl(epubState.book.type, epubState.book.companyIdentifier, epubState.book.identifier, epubState.book.cover, DimensionTool.isPad() ? 2 : 1);
        DialogFragmentWorker.showShareDialog(coverUrl, epubState.book.intro, epubState.book.name, fragmentManager, epubState.bookId, epubState.book.companyId, epubState.readSection, epubState.serialNo);
    }

    public void hideBtnLogin() {
        btnLogin.setVisibility(View.INVISIBLE);
        btnBuy.setVisibility(View.INVISIBLE);
    }

    //初始化设置栏
    private void initSettingBar() {
        // Restores the bar's visibility from the shared flag without animation, so a recreated
        // view matches the state it left.
        if (epubState.settingBarVisible) {
            llFooterSetting.setVisibility(View.VISIBLE);
        } else {
            llFooterSetting.setVisibility(View.INVISIBLE);
        }
    }

    private void showHideSettingBar() {
        if (epubState.settingBarVisible) {
            hideSettingBar();
        } else {
            showSettingBar();
        }
    }

    private void showSettingBar() {
        // 显示设置状态栏
        llFooterSetting.setVisibility(View.VISIBLE);
        // Slides the bar up from its own height to 0 in 200 ms.
        setTranslateAnimation(llFooterSetting, llFooterSetting.getHeight(), 0, 200, false);

        epubState.settingBarVisible = true;
        btnFontSetting.setSelected(true);
        //非平板模式
        if(!DimensionTool.isPad()) {
            //隐藏底部工具栏
            rlFooterBar.setVisibility(View.INVISIBLE);
            //隐藏切换按钮
            btnSwitchTool.setVisibility(View.INVISIBLE);
        }
    }

    //页面颜色按钮状态
    private void setColorButtonState() {
        // All seven buttons are cleared first, so at most one ends up selected.
        btnFontColorA.setSelected(false);
        btnFontColorB.setSelected(false);
        btnFontColorC.setSelected(false);
        btnFontColorD.setSelected(false);
        btnFontColorE.setSelected(false);
        btnFontColorF.setSelected(false);
        btnNightMode.setSelected(false);

        String colorCode = epubState.pageColor;
        // The page colour is mapped to an index first, then the index to a button. A code outside
        // the table, such as the "#ffffff" set by the night-mode toggle, leaves idx at -1 and no
        // button selected.
        int idx = -1;
        switch (colorCode) {
            case "#f6f5f1":
                idx = 0;
                break;
            case "#f1ece1":
                idx = 1;
                break;
            case "#f0e2cd":
                idx = 2;
                break;
            case "#c6dfc8":
                idx = 3;
                break;
            case "#cadeef":
                idx = 4;
                break;
            case "#a4a4a4":
                idx = 5;
                break;
            case "#000000":
                idx = 6;
                break;
        }

        switch (idx) {
            case 0:
                btnFontColorA.setSelected(true);
                break;
            case 1:
                btnFontColorB.setSelected(true);
                break;
            case 2:
                btnFontColorC.setSelected(true);
                break;
            case 3:
                btnFontColorD.setSelected(true);
                break;
            case 4:
                btnFontColorE.setSelected(true);
                break;
            case 5:
                btnFontColorF.setSelected(true);
                break;
            case 6:
                btnNightMode.setSelected(true);
                break;
        }
    }

    //字体变大变小按钮状态 最大30／最小18
    private void setFontSizeButtonValid() {
        // Limits 18 and 30 match the ends of the two-step ladder in the zoom handlers. At a limit
        // only that direction's button is disabled; any size in between re-enables both.
        if (18 == epubState.fontSize) {
            btnFontZoomOut.setEnabled(false);
        } else if (30 == epubState.fontSize) {
            btnFontZoomIn.setEnabled(false);
        } else {
            btnFontZoomOut.setEnabled(true);
            btnFontZoomIn.setEnabled(true);
        }
    }

    /**
     * The slide-out animation runs only if the bar was open. The flag and the button selection are
     * reset in any case, so repeated calls are harmless.
     */
    private void hideSettingBar() {
        if (epubState.settingBarVisible) {
            //隐藏动画
            setTranslateAnimation(llFooterSetting, 0, llFooterSetting.getHeight(), 200, true);
        }
        btnFontSetting.setSelected(false);
        epubState.settingBarVisible = false;
    }
    //----------------------------click------------------------------

    @Override
    public void onClick(View v) {
        // The base class handles its own buttons first. The cases here then run only when
        // UITool.quickClick() returns false.
        super.onClick(v);
        if (!UITool.quickClick()) {
            checkButtonClick(v);
            switch (v.getId()) {
                case R.id.btn_prev_section:
                    if (toolBarBaseListener != null) {
                        ((OnEpubToolBarListener) toolBarBaseListener).onTurnToPrevSection();
                    }
                    break;
                case R.id.btn_next_section:
                    if (toolBarBaseListener != null) {
                        ((OnEpubToolBarListener) toolBarBaseListener).onTurnToNextSection();
                    }
                    break;
                case R.id.btn_footer_font_setting:
                    // 隐藏已显示状态栏，控制字体设置状态栏显示与隐藏
                    showHideSettingBar();
                    break;
                case R.id.btn_footer_night_mode:
                case R.id.color_a:
                case R.id.color_b:
                case R.id.color_c:
                case R.id.color_d:
                case R.id.color_e:
                case R.id.color_f:
                    // The night-mode button and the six colour swatches share one handler, which
                    // tells them apart by id.
                    handlePageColorChange(v);
                    break;
                case R.id.font_zoom_out:
                    handleFontZoomOut();
                    break;
                case R.id.font_zoom_in:
                    handleFontZoomIn();
                    break;
            }
        }
    }

    /**
     * Steps the size down by 2 from 30 towards 18. At 18 nothing changes and no refresh is asked
     * for. Any size off the ladder is reset to 24, which still counts as a change.
     */
    private void handleFontZoomOut() {
        //刷新按钮状态
        boolean needRefresh = true;
        switch (epubState.fontSize) {
            case 30:
                epubState.fontSize = 28;
                break;
            case 28:
                epubState.fontSize = 26;
                break;
            case 26:
                epubState.fontSize = 24;
                break;
            case 24:
                epubState.fontSize = 22;
                break;
            case 22:
                epubState.fontSize = 20;
                break;
            case 20:
                epubState.fontSize = 18;
                break;
            case 18:
                needRefresh = false;
                break;
            default:
                epubState.fontSize = 24;
                break;
        }
        changeFontSize(needRefresh);
    }

    /**
     * Mirror of handleFontZoomOut: steps up by 2 from 18 towards 30. At 30 it does nothing, and
     * sizes off the ladder reset to 24.
     */
    private void handleFontZoomIn() {
        //刷新按钮状态
        boolean needRefresh = true;
        switch (epubState.fontSize) {
            case 18:
                epubState.fontSize = 20;
                break;
            case 20:
                epubState.fontSize = 22;
                break;
            case 22:
                epubState.fontSize = 24;
                break;
            case 24:
                epubState.fontSize = 26;
                break;
            case 26:
                epubState.fontSize = 28;
                break;
            case 28:
                epubState.fontSize = 30;
                break;
            case 30:
                needRefresh = false;
                break;
            default:
                epubState.fontSize = 24;
                break;
        }
        changeFontSize(needRefresh);
    }

    private void changeFontSize(boolean needRefresh) {
        //已经最大或者最小化了
        if (epubState.fontSize == 30) {
            Toast.makeText(mActivity, R.string.epub_font_max_limit_info, Toast.LENGTH_SHORT).show();
        } else if (epubState.fontSize == 18) {
            Toast.makeText(mActivity,R.string.epub_font_min_limit_info,Toast.LENGTH_SHORT).show();
        }
        //设置按钮的状态
        setFontSizeButtonValid();
        // The host relayouts and the size is saved only when it changed and a listener is set.
        // Without a listener the new size stays only in the shared state.
        if (needRefresh && null != toolBarBaseListener) {
            ((OnEpubToolBarListener) toolBarBaseListener).onSpaceParamChange();
            EpubPrefsWorker.setEpubLocalFontSize(epubState.fontSize);
        }
    }

    /**
     * Does nothing at all when no listener is set, so neither the selection nor the colour changes
     * in that case.
     */
    private void handlePageColorChange(View v) {
        if (toolBarBaseListener != null) {
            btnFontColorA.setSelected(false);
            btnFontColorB.setSelected(false);
            btnFontColorC.setSelected(false);
            btnFontColorD.setSelected(false);
            btnFontColorE.setSelected(false);
            btnFontColorF.setSelected(false);
            btnNightMode.setSelected(false);

            // Night mode is a toggle between two page colours, each with its own font colour. Only
            // the switch into "#000000" marks the button as selected, and opening it also closes
            // the setting bar.
            if(v.getId() == R.id.btn_footer_night_mode) {
                hideSettingBar();

                if("#ffffff".equals(epubState.pageColor)){
                    epubState.pageColor = "#000000";
                    epubState.fontColor = "#666666";
                    v.setSelected(true);
                } else {
                    epubState.pageColor = "#ffffff";
                    epubState.fontColor = "#333333";
                }

                ((OnEpubToolBarListener) toolBarBaseListener).onPageColorChange();
                EpubPrefsWorker.setEpubLocalPageColor(epubState.pageColor);
            } else {
                // The tapped swatch is selected even if its colour is already active.
                v.setSelected(true);

                // Starts from the current colour, so a tap that picks the active colour falls
                // through the check below without a callback or a save.
                String tmpPageColor = epubState.pageColor;
                switch (v.getId()) {
                    case R.id.color_a:
                        tmpPageColor = "#f6f5f1";
                        break;
                    case R.id.color_b:
                        tmpPageColor = "#f1ece1";
                        break;
                    case R.id.color_c:
                        tmpPageColor = "#f0e2cd";
                        break;
                    case R.id.color_d:
                        tmpPageColor = "#c6dfc8";
                        break;
                    case R.id.color_e:
                        tmpPageColor = "#cadeef";
                        break;
                    case R.id.color_f:
                        tmpPageColor = "#a4a4a4";
                        break;
                }
                if (!tmpPageColor.equals(epubState.pageColor)) {
                    epubState.pageColor = tmpPageColor;
                    // Every swatch uses the same font colour, which also undoes the font colour
                    // set by night mode.
                    epubState.fontColor = "#333333";
                    ((OnEpubToolBarListener) toolBarBaseListener).onPageColorChange();
                    EpubPrefsWorker.setEpubLocalPageColor(epubState.pageColor);
                }
            }
        }
    }

    /**
     * Callbacks from this toolbar to the reader. onPageColorChange and onSpaceParamChange fire
     * after the shared state has been updated, onProgressBarChange gets the zero-based seek
     * position, and the section callbacks fire on the previous and next section buttons.
     */
    public interface OnEpubToolBarListener extends BookToolBarBaseListener {
        void onPageColorChange();

        void onSpaceParamChange();

        void onTurnToPrevSection();

        void onTurnToNextSection();

        void onProgressBarChange(int progress);

        void onRefreshEpubReadRange();
    }
}
