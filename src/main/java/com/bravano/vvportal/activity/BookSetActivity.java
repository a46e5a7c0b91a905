/*
 * Shows either the home page or the personal page in one container, switched by showPage from the
 * side menu dialog or from Back. curPage records which page is shown and is saved across
 * recreation. After recreation the fragment manager restores the pages, so home is added only on a
 * first start. bookPackagePage holds the package home row, is kept in the prefs, and is toggled by
 * bookPackageSwitch, which tells the registered listener. Volley requests tagged with volleyTag
 * are cancelled on destroy.
 */
package com.bravano.vvportal.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.fragment.PersonalFragment;
import com.bravano.vvportal.fragment.bookset.BookSetPrimaryPageFragment;
import com.bravano.vvportal.fragment.bookset.MenuFragment;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.PrefsWorker;

/**
 * Home for app types 1 (single book), 2 (book set) and 4 (course package): the home page or the
 * personal page, switched from the side menu.
 */
public class BookSetActivity extends VVPBookshelfActivity implements MenuFragment.OnMenuClickListener, View.OnClickListener {
    private static final String TAG_HOME = "frag_book_set_home";
    private static final String TAG_PERSONAL = "frag_book_set_personal";
    private static final String TAG_MENU = "frag_book_set_menu";
    private static final String KEY_CUR_PAGE = "bundle_key_vvp_shelf_cur_page";

    /**
     * Tag for this screen's Volley requests. The creation time makes it differ per instance, so
     * onDestroy cancels only this instance's requests.
     */
    public String volleyTag;
    // Package home row: 0 cover, 1 content (Const.BookPackagePage), kept in the prefs.
    public int bookPackagePage;

    private int curPage;
    private View btnMenu;

    private OnHomePageSelectedListener homePageSelectedListener;
    private OnPackageSwitchClickListener packageSwitchClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both fields are set before super.onCreate, so they hold values before the base class
        // runs.
        volleyTag = "book_set_activity" + System.currentTimeMillis();
        bookPackagePage = PrefsWorker.getPackagePage();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_set);
        // Must run before showPage adds the first page, so the data fragment exists when the pages
        // first ask for data.
        initDataFragment();

        btnMenu = findViewById(R.id.btn_book_set_menu);
        btnMenu.setOnClickListener(this);

        // A menu dialog restored after recreation still points at the old activity as its
        // listener, so the listener is attached again here.
        MenuFragment menu = (MenuFragment) fragmentManager.findFragmentByTag(TAG_MENU);
        if (menu != null) {
            menu.setOnMenuClickListener(this);
        }

        // On a first start nothing is shown yet, so home is added. After recreation the pages
        // already exist in their shown or hidden state, and only curPage needs restoring.
        if (savedInstanceState == null) {
            showPage(0);
        } else {
            curPage = savedInstanceState.getInt(KEY_CUR_PAGE, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CUR_PAGE, curPage);
    }

    /**
     * Page 0 (home) or 1 (personal), Const.PagerBookSetPage. The pages are kept once made and
     * only hidden, so the home page keeps its state.
     */
    private void showPage(int page) {
        curPage = page;
        Fragment home = fragmentManager.findFragmentByTag(TAG_HOME);
        Fragment personal = fragmentManager.findFragmentByTag(TAG_PERSONAL);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The page that exists is shown and the other is hidden. For example, going from home to a
        // personal page that is not yet created adds PersonalFragment and hides home.
        if (page == 0) {
            if (home == null) {
                ft.add(R.id.fl_book_set_container, BookSetPrimaryPageFragment.newInstance(), TAG_HOME);
            } else {
                ft.show(home);
            }
            if (personal != null) ft.hide(personal);
        } else {
            if (personal == null) {
                ft.add(R.id.fl_book_set_container, PersonalFragment.newInstance(), TAG_PERSONAL);
            } else {
                ft.show(personal);
                ((PersonalFragment) personal).onPersonalPageSelected();
            }
            if (home != null) ft.hide(home);
        }
        // Does not throw if state was already saved, for example when a menu click arrives after
        // onSaveInstanceState.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        if (!UITool.quickClick() && v.getId() == R.id.btn_book_set_menu) {
            // Stops a second menu dialog from opening while one is already showing.
            if (fragmentManager.findFragmentByTag(TAG_MENU) == null) {
                MenuFragment menu = MenuFragment.getInstance();
                menu.setOnMenuClickListener(this);
                menu.show(fragmentManager, TAG_MENU);
            }
        }
    }

    @Override
    public void onHomePageClick() {
        // The listener is told only on a real switch from the personal page, not when home is
        // already shown.
        if (curPage != 0) {
            showPage(0);
            if (homePageSelectedListener != null) homePageSelectedListener.onHomePageSelected();
        }
    }

    @Override
    public void onPersonalPageClick() {
        if (curPage != 1) {
            showPage(1);
        }
    }

    /**
     * Back closes an open personal sub-page, then returns from the personal page to home; on a
     * package home showing its content, it returns to the cover.
     */
    @Override
    public void onBackPressed() {
        if (curPage == 1) {
            PersonalFragment personal = (PersonalFragment) fragmentManager.findFragmentByTag(TAG_PERSONAL);
            // popPersonalFrag returns true when it closed a sub-page. With no sub-page open, or no
            // personal fragment, Back goes to home.
            if (personal == null || !personal.popPersonalFrag()) {
                onHomePageClick();
            }
            return;
        }
        // Only package apps (type 4) use the cover and content row, so only they turn Back into
        // the switch back to the cover.
        if (MyApplication.instance.appInfo.appType == 4 && bookPackagePage == Const.BookPackagePage.CONTENT) {
            bookPackageSwitch();
            return;
        }
        super.onBackPressed();
    }

    public void hideMenuBtn() {
        btnMenu.setVisibility(View.GONE);
    }

    public void showMenuBtn() {
        btnMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Switches the package home row between cover and content.
     */
    public void bookPackageSwitch() {
        // Flips between 0 and 1. For example, 1 (content) becomes 0, which is saved and reported
        // through onPackageChangeToCover.
        bookPackagePage = bookPackagePage == 0 ? 1 : 0;
        PrefsWorker.setPackagePage(bookPackagePage);
        if (packageSwitchClickListener != null) {
            if (bookPackagePage == 0)
                packageSwitchClickListener.onPackageChangeToCover();
            else
                packageSwitchClickListener.onPackageChangeToContent();
        }
    }

    public void alipay(int itemId, int type, int bookType, String name, String companyIdentifier, String identifier, int companyId, String cover) {
        showPayFragment(itemId, type, bookType, name, companyIdentifier, identifier, companyId, cover, true);
    }

    public void setOnHomePageSelectedListener(OnHomePageSelectedListener listener) {
        homePageSelectedListener = listener;
    }

    public void setOnPackageSwitchClickListener(OnPackageSwitchClickListener listener) {
        packageSwitchClickListener = listener;
    }

    public interface OnHomePageSelectedListener {
        void onHomePageSelected();
    }

    public interface OnPackageSwitchClickListener {
        void onPackageChangeToCover();

        void onPackageChangeToContent();
    }
}
