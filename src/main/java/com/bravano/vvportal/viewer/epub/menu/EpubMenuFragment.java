/*
 * Shows the reader's side menu as a full-screen dialog with two ViewPager pages, the contents menu
 * at 0 and bookmarks at 1. Pages switch either by swiping or through two tab buttons. The selected
 * page is read from PrefsWorker when the view is built and written back on each selection, so the
 * menu reopens where it was left. Tab clicks only move the pager; onPageSelected is what updates
 * currentPage, the button styles and the preference. Closing the dialog notifies the EpubActivity
 * through onMenuHide.
 */
package com.bravano.vvportal.viewer.epub.menu;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.fragment.ViewerMenuBaseFragment;
import com.bravano.vvportal.worker.PrefsWorker;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;

public class EpubMenuFragment extends ViewerMenuBaseFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private static final int PAGE_MENU = 0;
    private static final int PAGE_BOOKMARK = 1;
    private final static String KEY_EPUB_MENU_CURRENT_PAGE = "KEY_EPUB_MENU_CURRENT_PAGE";
    private AdapterPagerEpubMenu pagerAdapter;
    private View btnReturn;
    private TextView btnBookmark;
    private TextView btnMenu;
    private EpubActivity mActivity;
    /**
     * PAGE_MENU or PAGE_BOOKMARK; any other value leaves both tab buttons unchanged in setButtons.
     */
    private int currentPage;

    public static EpubMenuFragment newInstance() {
        return new EpubMenuFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not an EpubActivity.
        mActivity = (EpubActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentWorker.fragmentBugFix(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Every dismissal, including the one from the return button, calls onMenuHide on the host
        // activity.
        mActivity.onMenuHide();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        DialogTool.initDialogStyle(getDialog(), true);

        View view = inflater.inflate(R.layout.viewer_fragment_epub_menu, container, false);

        // Read before getViews and setViews because both the button styles and the pager's start
        // page depend on it.
        currentPage = PrefsWorker.getViewerEpubMenuPage();

        getViews(view);
        setListeners();
        setViews();
        return view;
    }

    private void setViews() {
        setButtons(currentPage);
        setViewPager();
    }

    private void getViews(View view) {
        btnReturn = view.findViewById(R.id.btn_menu_return);
        btnBookmark = (TextView) view.findViewById(R.id.btn_menu_bookmark);
        btnMenu = (TextView) view.findViewById(R.id.btn_menu_menu);
        pager = (ViewPager) view.findViewById(R.id.pager_menu);
    }

    private void setListeners() {
        btnReturn.setOnClickListener(this);
        btnMenu.setOnClickListener(this);
        btnBookmark.setOnClickListener(this);
        pager.setOnPageChangeListener(this);
    }

    private void setViewPager() {
        super.initViewPagerScroll();
        pagerAdapter = new AdapterPagerEpubMenu(getChildFragmentManager());
        super.setPager(pagerAdapter, currentPage);
    }

    private void setButtons(int page) {
        Resources res = getResources();
        // Exactly one of the two buttons gets the selected background and text color; the other
        // gets the plain style.
        switch (page) {
            case PAGE_MENU:
                setBtnBookmark(res, false);
                setBtnMenu(res, true);
                break;
            case PAGE_BOOKMARK:
                setBtnBookmark(res, true);
                setBtnMenu(res, false);
                break;
        }
    }

    private void setBtnMenu(Resources res, boolean sel) {
        if (sel) {
            btnMenu.setBackground(res.getDrawable(R.drawable.viewer_bg_corner_menu_menu_selected));
            btnMenu.setTextColor(res.getColor(R.color.white));
        } else {
            btnMenu.setBackground(res.getDrawable(R.drawable.viewer_bg_corner_menu_menu));
            btnMenu.setTextColor(res.getColor(R.color.blue));
        }
    }

    private void setBtnBookmark(Resources res, boolean sel) {
        if (sel) {
            btnBookmark.setBackground(res.getDrawable(R.drawable.viewer_bg_corner_menu_bookmark_selected));
            btnBookmark.setTextColor(res.getColor(R.color.white));
        } else {
            btnBookmark.setBackground(res.getDrawable(R.drawable.viewer_bg_corner_menu_bookmark));
            btnBookmark.setTextColor(res.getColor(R.color.blue));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        DialogTool.setViewerMenuDialogSize(dialog, getResources());
        // Size and slide animation are applied in onStart, when the dialog exists.
        dialog.getWindow().setWindowAnimations(R.style.left_menu_anim);
    }

    @Override
    public void onClick(View v) {
        // Disables the pressed view until clickable_time milliseconds pass, so rapid repeated taps
        // are ignored.
        v.setClickable(false);
        switch (v.getId()) {
            case R.id.btn_menu_return:
                dismissAllowingStateLoss();
                break;
            case R.id.btn_menu_menu:
                // Does nothing when already on that page. Otherwise the buttons are restyled now,
                // and currentPage follows once the pager reports the selection.
                if (currentPage != 0) {
                    setButtons(PAGE_MENU);
                    setPagerPage(PAGE_MENU);
                }
                break;
            case R.id.btn_menu_bookmark:
                if (currentPage != 1) {
                    setButtons(PAGE_BOOKMARK);
                    setPagerPage(PAGE_BOOKMARK);
                }
                break;
        }

        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setClickable(true);
            }
        }, getResources().getInteger(R.integer.clickable_time));
    }

    private void setPagerPage(int pageNo) {
        // Zero duration makes tab switches jump without the scroll animation; onPageSelected sets
        // 400 again so later scrolls animate.
        mScroller.mScrollDuration = 0;
        pager.setCurrentItem(pageNo);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept in the instance state as well as the preference; onViewStateRestored reads it back.
        outState.putInt(KEY_EPUB_MENU_CURRENT_PAGE, currentPage);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Runs after onCreateView, so a saved page overrides the one read from PrefsWorker.
            currentPage = savedInstanceState.getInt(KEY_EPUB_MENU_CURRENT_PAGE);
            // Also moves the pager, which the initial setPager call placed on the preference page.
            pager.setCurrentItem(currentPage);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Restores the animated duration after setPagerPage set it to 0.
        mScroller.mScrollDuration = 400;
        switch (position) {
            case PAGE_MENU:
                setButtons(PAGE_MENU);
                currentPage = PAGE_MENU;
                break;
            case PAGE_BOOKMARK:
                setButtons(PAGE_BOOKMARK);
                currentPage = PAGE_BOOKMARK;
                break;
        }
        // Stored on every selection, swipe or tab click alike, so the next menu opens on this
        // page.
        PrefsWorker.putViewerEpubMenuPage(currentPage);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
