/*
 * Hosts the viewer's side menu as a full-screen dialog with three tabs (menu, thumbnail and
 * bookmark) held in a ViewPager fed by AdapterPagerMenu. The starting tab comes from PrefsWorker
 * and is replaced by saved instance state when the view state is restored. Every onPageSelected
 * writes the tab back to PrefsWorker, so the menu reopens on the last tab. Tab buttons and swipes
 * both end in onPageSelected, which restyles the buttons and sets currentPage. Dismissing the
 * dialog notifies BookActivity through onMenuHide.
 */
package com.bravano.vvportal.viewer.pdf.menu;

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
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.fragment.ViewerMenuBaseFragment;
import com.bravano.vvportal.worker.PrefsWorker;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;

public class ViewerMenuFragment extends ViewerMenuBaseFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {
    public static ViewerMenuFragment newInstance() {
        return new ViewerMenuFragment();
    }

    private final static String KEY_CURRENT_PAGE = "KEY_CURRENT_PAGE";
    /**
     * Pager positions of the three tabs, as passed to setCurrentItem and received in
     * onPageSelected.
     */
    private static final int PAGE_MENU = 0;
    private static final int PAGE_THUMBNAIL = 1;
    private static final int PAGE_BOOKMARK = 2;

    private AdapterPagerMenu pagerAdapter;
    private BookActivity mActivity;

    private View btnReturn;
    private TextView btnBookmark;
    private TextView btnMenu;
    private TextView btnThumbnail;
    /**
     * Index of the shown tab. It is set from prefs, from restored state or by onPageSelected,
     * never by onClick, which relies on onPageSelected to record it.
     */
    private int currentPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen theme without a title bar for the dialog window.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException under any other activity; onDismiss and onStart's callers
        // depend on this being a BookActivity.
        mActivity = (BookActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentWorker.fragmentBugFix(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Lets the activity react to the menu closing, whether through the return button or any
        // other dismissal.
        mActivity.onMenuHide();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogTool.initDialogStyle(getDialog(), true);
        View view = inflater.inflate(R.layout.viewer_fragment_menu, container, false);
        // The last tab persisted by onPageSelected; this is used until onViewStateRestored
        // possibly replaces it.
        currentPage = PrefsWorker.getViewerMenuPage();
        getViews(view);
        setListeners();
        setViews();
        return view;
    }

    /**
     * 设置控件
     * 注意： 设置ViewPager顺序为：设置ScrollDuration->设置Adapter->设置Page
     */
    private void setViews() {
        // Buttons are styled from currentPage first, so the right tab is highlighted before the
        // pager reports any selection.
        setButtons(currentPage);
        setViewPager();
    }

    private void getViews(View view) {
        btnReturn = view.findViewById(R.id.btn_menu_return);
        btnBookmark = view.findViewById(R.id.btn_menu_bookmark);
        btnMenu = view.findViewById(R.id.btn_menu_menu);
        btnThumbnail = view.findViewById(R.id.btn_menu_thumbnail);
        pager = view.findViewById(R.id.pager_menu);
    }

    private void setListeners() {
        btnReturn.setOnClickListener(this);
        btnThumbnail.setOnClickListener(this);
        btnMenu.setOnClickListener(this);
        btnBookmark.setOnClickListener(this);
        pager.setOnPageChangeListener(this);

    }

    private void setViewPager() {
        // The scroll speed is prepared before the adapter and the initial page are set, which is
        // the order the setViews note requires.
        super.initViewPagerScroll();
        pagerAdapter = new AdapterPagerMenu(getChildFragmentManager());
        super.setPager(pagerAdapter, currentPage);
    }

    /**
     * Highlights exactly one of the three tab buttons. The selected one gets its *_selected
     * background and white text; the others get the plain background and blue text. Any value
     * other than the three page constants changes nothing.
     */
    private void setButtons(int page) {
        Resources res = getResources();
        switch (page) {
            case PAGE_MENU: {
                setBtnBookmark(res, false);
                setBtnThumbnail(res, false);
                setBtnMenu(res, true);
            }
            break;

            case PAGE_THUMBNAIL: {
                setBtnBookmark(res, false);
                setBtnThumbnail(res, true);
                setBtnMenu(res, false);
            }
            break;

            case PAGE_BOOKMARK: {
                setBtnBookmark(res, true);
                setBtnThumbnail(res, false);
                setBtnMenu(res, false);
            }
            break;
        }
    }

    private void setBtnMenu(Resources res, boolean selected) {
        if (selected) {
            btnMenu.setBackground(res.getDrawable(R.drawable.viewer_bg_corner_menu_menu_selected));
            btnMenu.setTextColor(res.getColor(R.color.white));
        } else {
            btnMenu.setBackground(res.getDrawable(R.drawable.viewer_bg_corner_menu_menu));
            btnMenu.setTextColor(res.getColor(R.color.blue));
        }
    }

    private void setBtnThumbnail(Resources res, boolean selected) {
        if (selected) {
            btnThumbnail.setBackground(res.getDrawable(R.drawable.viewer_bg_corner_menu_thumbnail_selected));
            btnThumbnail.setTextColor(res.getColor(R.color.white));
        } else {
            btnThumbnail.setBackground(res.getDrawable(R.drawable.viewer_bg_corner_menu_thumbnail));
            btnThumbnail.setTextColor(res.getColor(R.color.blue));
        }
    }

    private void setBtnBookmark(Resources res, boolean selected) {
        if (selected) {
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
        // The dialog size comes from DialogTool, and its window uses the left_menu_anim animation
        // style.
        dialog.getWindow().setWindowAnimations(R.style.left_menu_anim);
    }

    @Override
    public void onClick(final View v) {
        // The tapped view is disabled, then re-enabled after the clickable_time integer resource
        // in milliseconds, so rapid repeat taps are ignored.
        v.setClickable(false);
        switch (v.getId()) {
            case R.id.btn_menu_bookmark: {
                // Tapping the tab already shown does nothing. Otherwise the buttons change at
                // once, the pager jumps, and onPageSelected then records currentPage and saves it.
                if (currentPage != PAGE_BOOKMARK) {
                    setButtons(PAGE_BOOKMARK);
                    setPagerPage(PAGE_BOOKMARK);
                }
            }
            break;

            case R.id.btn_menu_menu: {
                if (currentPage != PAGE_MENU) {
                    setButtons(PAGE_MENU);
                    setPagerPage(PAGE_MENU);
                }
            }
            break;

            case R.id.btn_menu_thumbnail: {
                if (currentPage != PAGE_THUMBNAIL) {
                    setButtons(PAGE_THUMBNAIL);
                    setPagerPage(PAGE_THUMBNAIL);
                }
            }
            break;

            case R.id.btn_menu_return:
                // Allows dismissal even after state was saved; onDismiss then calls onMenuHide.
                dismissAllowingStateLoss();
                break;

        }
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setClickable(true);
            }
        }, getResources().getInteger(R.integer.clickable_time));
    }

    private void setPagerPage(int page) {
        // A zero duration makes switches from the tab buttons jump without animation;
        // onPageSelected sets 400 again so later swipes animate.
        mScroller.mScrollDuration = 0;
        pager.setCurrentItem(page);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CURRENT_PAGE, currentPage);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt(KEY_CURRENT_PAGE);
            // Runs after onCreateView, so a restored tab overrides the prefs value. When it
            // differs from the shown page, onPageSelected restyles the buttons and saves it.
            pager.setCurrentItem(currentPage);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Restores the normal swipe duration after setPagerPage set it to zero.
        mScroller.mScrollDuration = 400;
        switch (position) {
            case PAGE_MENU: {
                setButtons(PAGE_MENU);
                currentPage = PAGE_MENU;
            }
            break;

            case PAGE_BOOKMARK: {
                setButtons(PAGE_BOOKMARK);
                currentPage = PAGE_BOOKMARK;
            }
            break;

            case PAGE_THUMBNAIL: {
                setButtons(PAGE_THUMBNAIL);
                currentPage = PAGE_THUMBNAIL;
            }
            break;
        }
        // Saved on every selection, so the next opening starts on this tab; a position outside the
        // three constants stores currentPage unchanged.
        PrefsWorker.putViewerMenuPage(currentPage);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

}
