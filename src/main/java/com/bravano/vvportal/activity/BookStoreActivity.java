package com.bravano.vvportal.activity;

import android.Manifest;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.constants.FragmentTag;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.QRResult;
import com.bravano.vvportal.fragment.PersonalFragment;
import com.bravano.vvportal.fragment.bookstore.DiscoverFragment;
import com.bravano.vvportal.fragment.bookstore.RecommendFragment;
import com.bravano.vvportal.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.interfaces.OnBookshelfPageSelectedListener;
import com.bravano.vvportal.interfaces.OnDiscoverPageSelectedListener;
import com.bravano.vvportal.interfaces.OnPersonalPageSelectedListener;
import com.bravano.vvportal.interfaces.OnRecommendPageSelectedListener;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewpager.adapter.AdapterPrimary;
import com.bravano.vvportal.worker.QRCodeWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;

import java.sql.SQLException;

/**
 * Store home for app types 3 and 5: the main pager (recommend, discover, bookshelf, personal; the
 * light store, type 5, has no discover page) with its tab bar. Recommend and discover open their
 * sub-pages as child fragments; while one is open the pager cannot be swiped and Back closes it.
 */
public class BookStoreActivity extends VVPBookshelfActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private static final int REQ_CODE_PERMISSION_CAMERA = 202;
    private static final int REQ_CODE_SCAN = 203;
    private static final String TAG_QR_ACTIVATE = "frag_tag_qr_activate";

    private boolean isLightStore;
    private PrimaryViewPager viewPager;
    private TextView[] tabs;
    /**
     * This stays -1 until the first page change. selectIfCurrent uses it to tell whether the pager
     * has reported any page yet.
     */
    private int lastPosition = -1;
    // A series the bookshelf opens when it is selected next (travelPageToBookshelfAndAddColl).
    private int pendingSeriesId = -1;
    /**
     * Both stay -1 while no series waits. onPageSelected clears them once the bookshelf listener
     * has them.
     */
    private int pendingSeriesPayed = -1;

    private OnRecommendPageSelectedListener recListener;
    private OnDiscoverPageSelectedListener disListener;
    private OnBookshelfPageSelectedListener bsListener;
    private OnPersonalPageSelectedListener personalListener;
    private QRReceiver qrReceiver;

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
        // The limit covers every other page (3 pages in the light store, 4 otherwise), so no page
        // is destroyed on a swipe and open sub-pages and listeners stay.
        viewPager.setOffscreenPageLimit(isLightStore ? 2 : 3);
        viewPager.setAdapter(new AdapterPrimary(fragmentManager, isLightStore));
        viewPager.setOnPageChangeListener(this);
        // The pager gives no page change for its first page, so the tab colour is set here. The
        // page itself is told later through selectIfCurrent.
        setTabSelected(viewPager.getCurrentItem());

        qrReceiver = new QRReceiver();
        IntentFilter filter = new IntentFilter("qr_worker_success");
        filter.addAction("qr_worker_fail");
        BroadcastTool.registerLocalReceiver(qrReceiver, filter);
        // The launch Uri the welcome screen carried over is read as a scanned code.
        if (savedInstanceState == null && getIntent().getData() != null) {
            handleQRText(getIntent().getData().toString());
        }
    }

    @Override
    protected void onDestroy() {
        BroadcastTool.unregisterLocalReceiver(qrReceiver);
        super.onDestroy();
    }

    /**
     * A QR result that came while paused is handled now.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent qrIntent = getDataFragment().getQRIntent();
        if (qrIntent != null) {
            // The intent is cleared before posting so the next onResume does not handle it a
            // second time.
            getDataFragment().putQRIntent(null);
            postQRIntent(qrIntent);
        }
    }

    /**
     * The pager makes its pages at its first layout, so a result is handled after the pending one.
     */
    private void postQRIntent(final Intent intent) {
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                handleQRIntent(intent);
            }
        });
    }

    /**
     * Page codes of Const.PagerStoreFakePage: 0 recommend, 101 discover, 102 bookshelf,
     * 103 personal; the light store uses 201 bookshelf and 202 personal.
     */
    private int getFakePage(int position) {
        // Each position maps to its code; for example, light store position 1 gives 201. A
        // position past the table throws ArrayIndexOutOfBoundsException.
        return isLightStore ? new int[]{0, 201, 202}[position] : new int[]{0, 101, 102, 103}[position];
    }

    private int getBookshelfPosition() {
        return isLightStore ? 1 : 2;
    }

    /**
     * The pager fragments, under the tag FragmentPagerAdapter gives them; null before created.
     */
    private Fragment getPageFragment(int position) {
        // This lookup depends on AdapterPrimary keeping the default item ids. With other ids every
        // lookup returns null.
        return fragmentManager.findFragmentByTag("android:switcher:" + R.id.vp_store_primary + ":" + position);
    }

    private void setTabSelected(int position) {
        // The light store's discover tab is hidden, so its pages 0, 1, 2 light tabs 0, 2, 3. For
        // example, its bookshelf at page 1 colours tab 2.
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
                // This is only reachable in the full store, since the light store hides this tab.
                viewPager.setCurrentItem(1);
                break;
            case R.id.tv_store_tab_bs:
                viewPager.setCurrentItem(getBookshelfPosition());
                break;
            case R.id.tv_store_tab_personal:
                // Personal is always the page after the bookshelf: position 2 in the light store,
                // 3 otherwise.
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
        // On the first selection there is no page to leave.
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
        // Bookshelf and personal can always be swiped. Recommend and discover can be swiped only
        // when no sub-page is open. A page not created yet counts as swipeable.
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
                    // The pending series goes with this selection and is then cleared, so it opens
                    // only once. Without a listener it waits for a later selection.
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
                // This runs only if no page change has come meanwhile, so a page is never told
                // twice. The page must still be the current one when the post runs.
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
            // In the code, popRecFrag and popDisFrag end the Back when they return false, while
            // popPersonalFrag ends it when it returns true. A change to any of these return
            // contracts must flip the matching test.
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
            // A guest gets nothing added, but the pages still switch.
            DatabaseWorker.addCollAsync(MyApplication.instance.member.id, id, 2, companyId, companyIdentifier, identifier, null);
        }
        Fragment page = getPageFragment(viewPager.getCurrentItem());
        if (page instanceof RecommendFragment) {
            ((RecommendFragment) page).popToRec();
        } else if (page instanceof DiscoverFragment) {
            ((DiscoverFragment) page).popToDis();
        }

        // Setting the current item again brings no page change, so the listener is called
        // directly.
        if (viewPager.getCurrentItem() == getBookshelfPosition()) {
            if (bsListener != null) bsListener.onBookshelfPageSelected(true, id, payed);
        } else {
            pendingSeriesId = id;
            pendingSeriesPayed = payed;
            // The resulting onPageSelected hands the pending series to the bookshelf.
            viewPager.setCurrentItem(getBookshelfPosition());
        }
    }

    /**
     * The scan button needs the camera: with the permission it opens the scan screen, otherwise it
     * asks for it and opens the screen once granted; refused, an alert says so.
     */
    public void startScan() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_CODE_PERMISSION_CAMERA);
        } else {
            startActivityForResult(new Intent(this, ScanActivity.class), REQ_CODE_SCAN);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQ_CODE_PERMISSION_CAMERA) {
            // grantResults is empty when the request is cancelled, and that case is treated as
            // refused.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startScan();
            else // refused: the alert only closes
                VVPAlertDialog.newInstance(FragmentTag.PERMISSION_CAMERA, getString(R.string.alert_dialog_ok), null,
                        getString(R.string.camera_permission_deny_content), getString(R.string.camera_permission_deny_title), true, true)
                        .show(fragmentManager, FragmentTag.PERMISSION_CAMERA);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_SCAN && resultCode == RESULT_OK) {
            // RESULT_OK comes only with the text extra that ScanActivity puts. A cancelled scan
            // does nothing here.
            handleQRText(data.getStringExtra(ScanActivity.KEY_QR_TEXT));
        }
    }

    /**
     * A scanned code or a launch Uri: one of the app's codes goes on to activation or the item's
     * action, whose outcome comes back as qr_worker_success or qr_worker_fail.
     */
    private void handleQRText(String text) {
        // A guest's code is read with user id -1; its item still opens, unactivated.
        int userId = MyApplication.instance.member != null ? MyApplication.instance.member.id : -1;
        QRResult qrResult = QRCodeWorker.parseQRResult(text, userId);
        if (qrResult == null) {
            showToast(R.string.qr_code_not_app);
            return;
        }
        try {
            // A database error during the action is logged and reported through QRError instead of
            // reaching the caller.
            QRCodeWorker.qrActionWhetherActivate(qrResult);
        } catch (SQLException e) {
            LogTool.error(e);
            QRCodeWorker.QRError(null, 0);
        }
    }

    /**
     * Does what the result's open type names. A refused activation shows the server's answer; its
     * alert carries the result, so Continue still opens the item, unbought.
     */
    private void handleQRIntent(Intent intent) {
        QRResult qrResult = (QRResult) intent.getSerializableExtra("bundle_key_qr_entity");
        if (intent.getAction().equals("qr_worker_fail")) {
            // A failure with no result is taken as a network error.
            if (qrResult == null) {
                networkErrorToast();
                return;
            }
            int result = intent.getIntExtra("bundle_key_qr_data", 0);
            // 4005 shows pay_duplicate and 5002 shows activate_code_used. Any other code, or 0
            // when the extra is missing, shows activate_code_error.
            int msg = result == 4005 ? R.string.pay_duplicate : result == 5002 ? R.string.activate_code_used : R.string.activate_code_error;
            VVPAlertDialog dialog = VVPAlertDialog.newInstance(TAG_QR_ACTIVATE, getString(R.string.alert_dialog_continue),
                    getString(R.string.alert_dialog_cancel), getString(msg), null, true, true);
            dialog.show(fragmentManager, TAG_QR_ACTIVATE);
            // Continue lands in onAlertPosClick, which reads the result back from the button's
            // tag.
            dialog.setPosBtnListener(this);
            dialog.setQRActivateFields(qrResult);
            return;
        }
        if (qrResult.activateSuccess) showToast(R.string.activate_success);
        // Page 0 is used only by the two detail actions, which also switch the pager to it so the
        // sub-page is in view. The post in postQRIntent lets the pager create the page first.
        RecommendFragment rec = (RecommendFragment) getPageFragment(0);
        switch (qrResult.openType) {
            case Const.QRCodeAction.OPEN_BOOK:
                Book book = (Book) intent.getSerializableExtra("bundle_key_qr_data");
                if (book != null)
                    BookViewerWorker.getInstance().openBookLoadingAct(this, book.id, true, book.companyId, book.companyIdentifier, book.identifier, book.type);
                break;
            case Const.QRCodeAction.ADD_SHELF:
                DatabaseWorker.addCollAsync(qrResult.userId, qrResult.itemId, qrResult.itemType, qrResult.companyId, qrResult.companyIdentifier, qrResult.itemIdentifier, null);
                break;
            case Const.QRCodeAction.BOOK_DETAIL:
                viewPager.setCurrentItem(0);
                rec.addBookDetailFragment(qrResult.itemId, qrResult.companyId, qrResult.companyIdentifier, qrResult.itemIdentifier);
                break;
            case Const.QRCodeAction.SERIES_DETAIL:
                viewPager.setCurrentItem(0);
                rec.addSeriesFrag(qrResult.itemId, qrResult.itemIdentifier, "");
                break;
        }
    }

    @Override
    public void onAlertPosClick(String tag, View v) {
        if (TAG_QR_ACTIVATE.equals(tag))
            QRCodeWorker.qrActionWithItemExistCheck((QRResult) v.getTag(R.id.qr_activate), false);
        else
            super.onAlertPosClick(tag, v);
    }

    /**
     * A result that comes while the store is paused (e.g. behind the scan screen) is kept in the
     * data fragment for onResume.
     */
    class QRReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastTool.sendLocalBroadcastDelay(BookStoreActivity.this, intent))
                return;
            // The data fragment follows the activity's lifecycle, so its resumed state stands for
            // the store's.
            if (getDataFragment().isResumed())
                postQRIntent(intent);
            else
                getDataFragment().putQRIntent(intent);
        }
    }

    /**
     * The main pager; swiping is switched off while a sub-page of recommend or discover is open.
     */
    public static class PrimaryViewPager extends ViewPager {
        /**
         * This is set through setPagerScroll.
         */
        boolean scrollable = true;

        public PrimaryViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Returning false from both methods keeps the pager from swiping. Touches still reach
            // the page's own views.
            return scrollable && super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return scrollable && super.onTouchEvent(ev);
        }
    }
}
