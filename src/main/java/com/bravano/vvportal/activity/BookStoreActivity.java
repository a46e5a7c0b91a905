package com.bravano.vvportal.activity;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.fragment.PersonalFragment;
import com.bravano.vvportal.fragment.bookstore.DiscoverFragment;
import com.bravano.vvportal.fragment.bookstore.RecommendFragment;
import com.bravano.vvportal.interfaces.OnBookshelfPageSelectedListener;
import com.bravano.vvportal.interfaces.OnDiscoverPageSelectedListener;
import com.bravano.vvportal.interfaces.OnPersonalPageSelectedListener;
import com.bravano.vvportal.interfaces.OnRecommendPageSelectedListener;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewpager.adapter.AdapterPrimary;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;

/**
 * Store home for app types 3 and 5: the main pager (recommend, discover, bookshelf, personal; the
 * light store, type 5, has no discover page) with its tab bar. Recommend and discover open their
 * sub-pages as child fragments; while one is open the pager cannot be swiped and Back closes it.
 */
public class BookStoreActivity extends VVPBookshelfActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private static final int REQ_CODE_PERMISSION_CAMERA = 202;

    private boolean isLightStore;
    private PrimaryViewPager viewPager;
    private TextView[] tabs;
    private int lastPosition = -1;
    // A series the bookshelf opens when it is selected next (travelPageToBookshelfAndAddColl).
    private int pendingSeriesId = -1;
    private int pendingSeriesPayed = -1;

    private OnRecommendPageSelectedListener recListener;
    private OnDiscoverPageSelectedListener disListener;
    private OnBookshelfPageSelectedListener bsListener;
    private OnPersonalPageSelectedListener personalListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_store);
        initDataFragment();

        isLightStore = MyApplication.instance.appInfo.appType == 5;

        tabs = new TextView[]{
                (TextView) findViewById(R.id.tv_store_tab_rec),
                (TextView) findViewById(R.id.tv_store_tab_dis),
                (TextView) findViewById(R.id.tv_store_tab_bs),
                (TextView) findViewById(R.id.tv_store_tab_personal)};
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }
        if (isLightStore) {
            tabs[1].setVisibility(View.GONE);
        }

        viewPager = (PrimaryViewPager) findViewById(R.id.vp_store_primary);
        viewPager.setOffscreenPageLimit(isLightStore ? 2 : 3);
        viewPager.setAdapter(new AdapterPrimary(fragmentManager, isLightStore));
        viewPager.setOnPageChangeListener(this);
        setTabSelected(viewPager.getCurrentItem());
    }

    /**
     * Page codes of Const.PagerStoreFakePage: 0 recommend, 101 discover, 102 bookshelf,
     * 103 personal; the light store uses 201 bookshelf and 202 personal.
     */
    private int getFakePage(int position) {
        return isLightStore ? new int[]{0, 201, 202}[position] : new int[]{0, 101, 102, 103}[position];
    }

    private int getBookshelfPosition() {
        return isLightStore ? 1 : 2;
    }

    /**
     * The pager fragments, under the tag FragmentPagerAdapter gives them; null before created.
     */
    private Fragment getPageFragment(int position) {
        return fragmentManager.findFragmentByTag("android:switcher:" + R.id.vp_store_primary + ":" + position);
    }

    private void setTabSelected(int position) {
        int[] tabOfPage = isLightStore ? new int[]{0, 2, 3} : new int[]{0, 1, 2, 3};
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(i == tabOfPage[position] ? MyApplication.instance.themeColor : getResources().getColor(R.color.black));
        }
    }

    @Override
    public void onClick(View v) {
        if (UITool.quickClick()) return;
        switch (v.getId()) {
            case R.id.tv_store_tab_rec:
                viewPager.setCurrentItem(0);
                break;
            case R.id.tv_store_tab_dis:
                viewPager.setCurrentItem(1);
                break;
            case R.id.tv_store_tab_bs:
                viewPager.setCurrentItem(getBookshelfPosition());
                break;
            case R.id.tv_store_tab_personal:
                viewPager.setCurrentItem(getBookshelfPosition() + 1);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Tells the page it was left and the page now shown; recommend and discover stay locked while
     * one of their sub-pages is open.
     */
    @Override
    public void onPageSelected(int position) {
        if (lastPosition != -1) {
            int lastPage = getFakePage(lastPosition);
            if ((lastPage == 102 || lastPage == 201) && bsListener != null) {
                bsListener.onBookshelfPageNotSelected();
            } else if ((lastPage == 103 || lastPage == 202) && personalListener != null) {
                personalListener.onPersonalPageNotSelected();
            }
        }
        lastPosition = position;
        setTabSelected(position);

        Fragment page = getPageFragment(position);
        int fakePage = getFakePage(position);
        setPagerScroll(!(fakePage == 0 || fakePage == 101) || page == null || FragmentWorker.isTopOfRecDis(page));

        switch (fakePage) {
            case 0:
                if (recListener != null) recListener.onRecommendPageSelected();
                break;
            case 101:
                if (disListener != null) disListener.onDiscoverPageSelected();
                break;
            case 102:
            case 201:
                if (bsListener != null) {
                    bsListener.onBookshelfPageSelected(pendingSeriesId != -1, pendingSeriesId, pendingSeriesPayed);
                    pendingSeriesId = -1;
                    pendingSeriesPayed = -1;
                }
                break;
            case 103:
            case 202:
                if (personalListener != null) personalListener.onPersonalPageSelected();
                break;
        }
    }

    /**
     * The pager shows no page change for its first page, so a page that registers while it is
     * already the current one is told once the pager has settled (also after recreation).
     */
    private void selectIfCurrent(final int fakePage) {
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                if (lastPosition == -1 && getFakePage(viewPager.getCurrentItem()) == fakePage) {
                    onPageSelected(viewPager.getCurrentItem());
                }
            }
        });
    }

    public void setOnRecommendPageSelectedListener(OnRecommendPageSelectedListener listener) {
        recListener = listener;
        selectIfCurrent(0);
    }

    public void setOnDiscoverPageSelectedListener(OnDiscoverPageSelectedListener listener) {
        disListener = listener;
        selectIfCurrent(101);
    }

    public void setOnBookshelfPageSelectedListener(OnBookshelfPageSelectedListener listener) {
        bsListener = listener;
        selectIfCurrent(isLightStore ? 201 : 102);
    }

    public void setOnPersonalPageSelectedListener(OnPersonalPageSelectedListener listener) {
        personalListener = listener;
        selectIfCurrent(isLightStore ? 202 : 103);
    }

    public void setPagerScroll(boolean scrollable) {
        viewPager.scrollable = scrollable;
    }

    /**
     * Back closes the open sub-page of the current page first; only then it leaves the store.
     */
    @Override
    public void onBackPressed() {
        Fragment page = getPageFragment(viewPager.getCurrentItem());
        if (page instanceof RecommendFragment) {
            if (!((RecommendFragment) page).popRecFrag()) return;
        } else if (page instanceof DiscoverFragment) {
            if (!((DiscoverFragment) page).popDisFrag()) return;
        } else if (page instanceof PersonalFragment) {
            if (((PersonalFragment) page).popPersonalFrag()) return;
        }
        super.onBackPressed();
    }

    /**
     * Rec data in the DB changed elsewhere (e.g. discover loaded a book detail).
     */
    public void refreshRecDataFromDb() {
        Fragment page = getPageFragment(0);
        if (page instanceof RecommendFragment && page.getView() != null) {
            ((RecommendFragment) page).getRecDataFromDataFragment(true, false, false);
        }
    }

    /**
     * Popular data in the DB may have changed; the light store has no discover page.
     */
    public void refreshPopDataFromDb() {
        if (isLightStore) return;
        Fragment page = getPageFragment(1);
        if (page instanceof DiscoverFragment && page.getView() != null) {
            ((DiscoverFragment) page).refreshPopDataFromDb();
        }
    }

    /**
     * A free or bought series: adds it to the shelf, closes the sub-pages of the current page and
     * shows the bookshelf, which opens the series dialog.
     */
    public void travelPageToBookshelfAndAddColl(int id, int payed, String identifier, int companyId, String companyIdentifier) {
        if (MyApplication.instance.member != null) {
            DatabaseWorker.addCollAsync(MyApplication.instance.member.id, id, 2, companyId, companyIdentifier, identifier, null);
        }
        Fragment page = getPageFragment(viewPager.getCurrentItem());
        if (page instanceof RecommendFragment) {
            ((RecommendFragment) page).popToRec();
        } else if (page instanceof DiscoverFragment) {
            ((DiscoverFragment) page).popToDis();
        }

        if (viewPager.getCurrentItem() == getBookshelfPosition()) {
            if (bsListener != null) bsListener.onBookshelfPageSelected(true, id, payed);
        } else {
            pendingSeriesId = id;
            pendingSeriesPayed = payed;
            viewPager.setCurrentItem(getBookshelfPosition());
        }
    }

    /**
     * The scan button needs the camera. No scanner screen is part of this tree, so this only
     * obtains the permission.
     */
    public void startScan() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_CODE_PERMISSION_CAMERA);
        }
    }

    /**
     * The main pager; swiping is switched off while a sub-page of recommend or discover is open.
     */
    public static class PrimaryViewPager extends ViewPager {
        boolean scrollable = true;

        public PrimaryViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return scrollable && super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return scrollable && super.onTouchEvent(ev);
        }
    }
}
