/*
 * Runs a page-turning book viewer screen built on a ViewPager of page spreads, with a zoom
 * overlay, search highlight overlays, media links and a toolbar. A serializable ViewerBookState is
 * read from the saved bundle or the launch intent and shared with the pager, gesture view and
 * media manager; almost every method reads or updates it. Each page selection goes through
 * pageSelectedRefreshView, which records the new left and right page numbers at once and, after a
 * 500 ms debounce, notifies the observer registered under the spread's left page number and
 * refreshes bookmarks, highlights, zoom and media. Gesture callbacks switch between the pager and
 * the zoom fragment, and a local broadcast receiver reacts to download and audio events for the
 * pages on screen.
 */
package com.bravano.vvportal.viewer.activity;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.viewer.fragment.AudioProgressFragment;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.MediaManager;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.MediaManagerInterface;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaPlayerModel;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaPlayerService;
import com.bravano.vvportal.viewer.pdf.mediacontroll.ui.PageLinkBox;
import com.bravano.vvportal.viewer.pdf.menu.ViewerMenuBookmarkFragment;
import com.bravano.vvportal.viewer.pdf.menu.ViewerMenuFragment;
import com.bravano.vvportal.viewer.pdf.menu.ViewerMenuMenuFragment;
import com.bravano.vvportal.viewer.pdf.menu.ViewerMenuThumbnailFragment;
import com.bravano.vvportal.viewer.pdf.search.Find;
import com.bravano.vvportal.viewer.pdf.search.ViewerSearchFragment;
import com.bravano.vvportal.viewer.pdf.search.entity.SearchListItem;
import com.bravano.vvportal.viewer.pdf.search.entity.Text;
import com.bravano.vvportal.viewer.pdf.search.parser.TextXMLParser;
import com.bravano.vvportal.viewer.pdf.toolbar.BookToolBarFragment;
import com.bravano.vvportal.viewer.pdf.turning.BookPageTransformer;
import com.bravano.vvportal.viewer.pdf.turning.BookPagerAdapter;
import com.bravano.vvportal.viewer.pdf.turning.BookZoomFragment;
import com.bravano.vvportal.viewer.pdf.turning.ViewerBookGestureDetectorView;
import com.bravano.vvportal.viewer.pdf.turning.ViewerBookPager;
import com.bravano.vvportal.viewer.pdf.util.CommonUtil;
import com.bravano.vvportal.viewer.pdf.util.FileUtil;
import com.bravano.vvportal.viewer.pdf.util.PdfUtil;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class BookActivity extends ViewerBaseActivity implements BookPageTransformer.PageMoveListener, ViewPager.OnPageChangeListener
        , ViewerBookGestureDetectorView.ViewerBookGestureListener, ViewerMenuBookmarkFragment.OnBookmarkClickListener, ViewerMenuThumbnailFragment.OnThumbnailClickListener
        , ViewerMenuMenuFragment.OnViewerMenuClickListener, ViewerSearchFragment.ViewerSearchListener, BookZoomFragment.BookZoomListener, PageLinkBox.LinkEventListener
        , BookToolBarFragment.BookToolBarListener {
    /**
     * Sends the media manager the same play-mode value that clearResourceByQuitBook sends to the
     * MediaManager singleton when the book is closed.
     */
    public void stopAllMediaPlay(){
        mediaManagerInterface.changeAudioPlayMode(0);
    }
    /**
     * Central viewer state: passed to the media manager, pager and gesture view, and written to
     * the saved-instance bundle, so changes made here are what a recreated activity resumes from.
     */
    public ViewerBookState bookState;
    /**
     * True only for a creation without saved state; pageSelectedRefreshView reads it to decide
     * whether the first page selection after setup should be skipped, then clears it.
     */
    private boolean isFirstCreate;
    /**
     * Set by onUserLeaveHint, or by onStop when the screen is off; saved across recreation.
     * onStart uses it to tell the media manager the viewer came back to the foreground, then
     * clears it.
     */
    private boolean isEnterBackground;

    private static final String KEY_BOOK_STATE = "KEY_BOOK_STATE";
    private static final String KEY_IS_BACKGROUND = "KEY_IS_BACKGROUND";
//============================ layout =============================================
    public FrameLayout rlMedia;

    private ImageView ivSearchLeft;
    private ImageView ivSearchRight;
    /**
     * Holds the search highlight views; hidden during page moves and scrolled by
     * changeSearchPageTranslate to follow zoom panning.
     */
    private RelativeLayout rlPageAttach;

    /**
     * Derives the visible spread from lastReadPage, so isLand must already be set: the same page
     * pairs differently in landscape and portrait. The page rect stored here is what setViews
     * later copies into pageX, pageY, pageW and pageH.
     */
    protected void initBookDisplayData() {
        int[] pageNoArray = PdfUtil.getLeftRightPageNoByPageNo(isLand, bookState.haveCover, bookState.pageCounts, bookState.lastReadPage);
        bookState.leftPageNo = pageNoArray[0];
        bookState.rightPageNo = pageNoArray[1];
        float[] pagePosition = PdfUtil.getDisplayRect(bookState.pdfWidth, bookState.pdfHeight);
        bookState.setPageRect(pagePosition);
    }
    //======================= broadcast ===============================================

    private BookBaseReceiver bookBaseReceiver;
    //======================== media ==================================================
    protected MediaManagerInterface mediaManagerInterface;
    /**
     * Releases everything tied to this book when quitting: stops audio and the player service,
     * clears media data, deletes the cache directory, closes an open search view and stops this
     * book's downloads. quitBook runs it before finishing the activity.
     */
    private void clearResourceByQuitBook() {
        MediaManager.getInstance().changeAudioPlayMode(0);
        Intent audioPlayIntent = new Intent(MyApplication.instance, MediaPlayerService.class);
        MyApplication.instance.stopService(audioPlayIntent);
        mediaManagerInterface.clearDataSource();

        BookViewerWorker.getInstance().deleteCacheDirByPath(getCacheDir().getAbsolutePath());
        ViewerSearchFragment viewerSearchFragment = (ViewerSearchFragment) fragmentManager.findFragmentByTag("tag_frag_viewer_search");
        if (viewerSearchFragment != null) {
            viewerSearchFragment.exitSearchView();
        }
        DownloadManager.getInstance().stopDownloadWhileExitViewer(bookState.bookId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewer_activity_book_base);
        // A saved bundle takes priority over the launch extra, so a recreated viewer resumes from
        // the state it saved rather than the state it was started with.
        if (savedInstanceState != null) {
            bookState = (ViewerBookState) savedInstanceState.getSerializable(KEY_BOOK_STATE);
        } else {
            bookState = (ViewerBookState) getIntent().getSerializableExtra("KEY_PDF_STATE_DATA");
        }
        // The media manager gets the book state before restoreData calls onRestoreMediaState, so
        // restored media state applies to this book.
        mediaManagerInterface = MediaManager.getInstance();
        mediaManagerInterface.setBookState(bookState);
        initBookBaseReceiver();
        // Orientation is read before initBookDisplayData, because left and right page numbers
        // depend on it.
        isLand = DimensionTool.isLandscape();
        bookPageSelectedObserverManager = new BookPageSelectedObserverManager();
        mFind = new Find(bookState.pdfWidth);
        mHandler = new Handler();
        DisplayMetrics displayMetrics =  DimensionTool.getDisplayMetrics();
        windowWidth = displayMetrics.widthPixels;
        initBookDisplayData();
        // restoreData must run before setViews, which relies on isFirstCreate, and getViews must
        // run before setViews, which uses every view it looks up.
        restoreData(savedInstanceState);
        getViews();
        setViews();
    }

    private AudioProgressFragment getAudioProgressFragment() {
        return (AudioProgressFragment) fragmentManager.findFragmentByTag("frag_audio_progress");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Background flag, book state and media state are all written before the superclass saves,
        // and onCreate and restoreData read them back under the same keys.
        outState.putBoolean(KEY_IS_BACKGROUND, isEnterBackground);
        outState.putSerializable(KEY_BOOK_STATE, bookState);
        mediaManagerInterface.onSaveMediaState(outState);
        super.onSaveInstanceState(outState);
    }

    private void restoreData(Bundle savedInstanceState) {
        // Any saved bundle counts as a rotation here; refreshMedia passes this flag on once and
        // then clears it.
        isRotation = savedInstanceState != null;
        if (savedInstanceState != null) {
            isEnterBackground = savedInstanceState.getBoolean(KEY_IS_BACKGROUND);
            mediaManagerInterface.onRestoreMediaState(savedInstanceState);
        }
        // Only a creation without saved state is a first create; after recreation the first
        // onPageSelected from setup is swallowed in pageSelectedRefreshView.
        isFirstCreate = !isRotation;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // The user chose to leave the screen, so the next onStop treats the stop as going to the
        // background.
        isEnterBackground = true;
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in initBookBaseReceiver and drops pending handler
        // work, including a queued lowTurnPageRunnable, so no page refresh runs after destruction.
        // Nulling the pager makes the null-checked paths skip it.
        BroadcastTool.unregisterLocalReceiver(bookBaseReceiver);
        viewerBookPager = null;
        bookPageSelectedObserverManager.clearObserver();
        mHandler.removeCallbacksAndMessages(null);
        mediaManagerInterface.onDestroy();
        super.onDestroy();
    }
    @Override
    protected void onStart() {
        super.onStart();
        // The pager is hidden while stopped and shown again here.
        viewerBookPager.setVisibility(View.VISIBLE);
        if(isEnterBackground){
            //从后台回来
            mediaManagerInterface.onEnterForeground();
        }
        isEnterBackground = false;
    }

    @Override
    protected void onStop() {
        viewerBookPager.setVisibility(View.INVISIBLE);
        // A stop with the screen off is also treated as going to the background, in addition to a
        // stop that followed onUserLeaveHint.
        if(!((PowerManager)getSystemService(POWER_SERVICE)).isScreenOn()){
            isEnterBackground = true;
        }
        if(isEnterBackground){
            //进入后台
            mediaManagerInterface.onEnterBackground();
        }
        super.onStop();
    }

    @Override
    protected void loginSuccess() {
        // Runs the login follow-up task on the application's executor instead of the main thread.
        new BookLoginSuccessTask().executeOnExecutor(MyApplication.instance.executorService);
    }

    @Override
    protected void buySuccess(int buyType) {
        // buyType is compared as an id: a match with this book's id, or with its series id when
        // the app type is 4, refreshes the read state; other purchases are ignored.
        if (buyType == bookState.bookId || (MyApplication.instance.appInfo.appType == 4 && buyType == bookState.series.id)) {
            bookRefreshViewReadState();
        }
    }

    /**
     * Turns a limited reading into a full one after login or purchase: the page count grows to the
     * PDF's total, the toolbar login or buy button is hidden, the download range is widened and
     * the pager is rebuilt so its adapter covers the new count.
     */
    @Override
    protected void bookRefreshViewReadState() {
        bookState.shidu = false;
        // onRefreshViewPager sizes the adapter from pageCounts, so this must be set before that
        // call.
        bookState.pageCounts = bookState.pdfTotalPages;
        if (MyApplication.instance.member != null) bookState.userId = MyApplication.instance.member.id;
        if (bookState.book.charge == 3) bookState.isBuy = true;
        bookToolBarFragment.hideBtnLoginBuy();
        DownloadManager.getInstance().refreshDownloadRange(bookState.bookId, bookState.book.type, bookState.isOffLineRead);
        onRefreshViewPager();
        // An open search view is told to refresh its end page, since the number of readable pages
        // has changed.
        ViewerSearchFragment viewerSearchFragment = (ViewerSearchFragment) fragmentManager.findFragmentByTag("tag_frag_viewer_search");
        if (viewerSearchFragment != null) {
            viewerSearchFragment.refreshSearchEndPage();
        }
    }

    @Override
    protected void bookRefreshViewBuyStatus() {
        bookToolBarFragment.refreshViewToBuyStatus();
    }

    /**
     * Listens locally for three download completion actions and one audio pause action;
     * BookBaseReceiver handles them and onDestroy unregisters the receiver.
     */
    private void initBookBaseReceiver() {
        bookBaseReceiver = new BookBaseReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bravano.vvportal.viewer.download.pdf.jump.over");
        intentFilter.addAction("com.bravano.vvportal.viewer.download.img.jump.over");
        intentFilter.addAction("com.bravano.vvportal.viewer.download.big.zip.over");
        intentFilter.addAction("com.bravano.vvportal.viewer.media.audio.paused");
        BroadcastTool.registerLocalReceiver(bookBaseReceiver, intentFilter);
    }


    @Override
    public void multiMediaGetNewBook(Book book) {
    }

//===================== pager ==========================================================
    private boolean isRotation;
    private View shadow;
    private float shadowWidth;
    /**
     * Keeps one spread on each side of the current one alive in the pager.
     */
    private static final int CACHE_PAGE_LIMIT = 1;

    private void getViews() {
        viewerBookPager = (ViewerBookPager) findViewById(R.id.vp_viewer_book);
        shadow = findViewById(R.id.iv_page_shadow);
        gestureView = (ViewerBookGestureDetectorView) findViewById(R.id.rl_viewer_gesture_view);
        rlPageAttach = (RelativeLayout) findViewById(R.id.rl_page_attach);
        ivSearchLeft = (ImageView) findViewById(R.id.iv_search_left);
        ivSearchRight = (ImageView) findViewById(R.id.iv_search_right);
        rlMedia = (FrameLayout) findViewById(R.id.rl_media);
        // After recreation the fragment manager restores the toolbar fragment under its tag, so a
        // new one is only added when that lookup fails, which avoids a duplicate toolbar.
        bookToolBarFragment = (BookToolBarFragment) fragmentManager.findFragmentByTag(TAG_FRAG_VIEWER_TOOL_BAR);
        if (bookToolBarFragment == null) {
            // tool bar fragment is not restored, add a new one
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            bookToolBarFragment = BookToolBarFragment.newInstance();
            fragmentTransaction.add(R.id.rl_tool_bar_container, bookToolBarFragment, TAG_FRAG_VIEWER_TOOL_BAR);
            fragmentTransaction.show(bookToolBarFragment).commit();
        }
    }

    private void setViews() {
        // A restored zoom state shows the zoom fragment and disables and hides the pager. Both
        // branches create the zoom fragment if needed, so bookZoomFragment is set after setViews.
        if (bookState.isZoomState) {
            showBookZoomFragment();
            if (viewerBookPager != null) {
                viewerBookPager.setEnabled(false);
                viewerBookPager.setVisibility(View.INVISIBLE);
            }
        } else {
            hiddenBookZoomFragment();
        }
        BookPagerAdapter bookPagerAdapter = new BookPagerAdapter(getFragmentManager());
        // The last page number is passed as the page to locate, so the adapter count is the last
        // spread's position plus one and covers every spread up to pageCounts.
        int position = PdfUtil.getPositionByPageNo(isLand, bookState.haveCover, bookState.pageCounts, bookState.pageCounts);
        bookPagerAdapter.setPositionCount(position + 1);
        viewerBookPager.setBookState(bookState);
        viewerBookPager.setAdapter(bookPagerAdapter);
        BookPageTransformer bookPageTransformer = new BookPageTransformer();
        bookPageTransformer.registerPageMoveObserver(this);
        viewerBookPager.setPageTransformer(true, bookPageTransformer);
        viewerBookPager.setOffscreenPageLimit(CACHE_PAGE_LIMIT);
        viewerBookPager.setOnPageChangeListener(this);
        // Marks the coming page selection as coming from setup; pageSelectedRefreshView reads and
        // clears it.
        isCreate = true;
        // Posted so the jump to the saved left page runs after onCreate has finished rather than
        // during it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                turnToPageByPageNo(bookState.leftPageNo);
            }
        });
        // The shadow stays invisible until onPageMoving shows it.
        shadow.setAlpha(0);
        pageX = bookState.pageX;
        pageY = bookState.pageY;
        pageW = bookState.pageW;
        pageH = bookState.pageH;
        setShadowLP();
        setHighlightSearchLocation();
        gestureView.setViewerBookGestureListener(this);
        gestureView.setBookState(bookState);
    }

    /**
     * Fits the shadow to the page's height and vertical position and stores the gap between the
     * page's right edge and the window's right edge, rounded up. Example: windowWidth 1080, pageX
     * 40, pageW 1000 gives a margin of 40, which onPageMoving subtracts from every shadow offset.
     */
    private void setShadowLP() {
        shadowWidth = getResources().getDimension(R.dimen.viewer_page_shadow_width);
        RelativeLayout.LayoutParams shadowLayoutParams = (RelativeLayout.LayoutParams) shadow.getLayoutParams();
        shadowLayoutParams.height = (int) pageH;
        shadowLayoutParams.topMargin = (int) pageY;
        shadowLayoutParams.bottomMargin = (int) pageY;
        shadowTranslationRightMargin = (float) Math.ceil(windowWidth - pageX - pageW);
        shadow.setLayoutParams(shadowLayoutParams);
    }

    /**
     * Page rect copied from bookState in setViews, in the same units as windowWidth; it places the
     * shadow, the highlight overlays and the highlight bitmaps.
     */
    private float pageX;
    private float pageY;
    private float pageW;
    private float pageH;
    /**
     * In landscape the page rect is split into two halves, one per highlight view. Example: pageX
     * 40, pageW 1000 puts the left view at 40 and the right at 540, each 500 wide. In portrait
     * only the left view is used and covers the whole rect; the right view is not positioned.
     */
    private void setHighlightSearchLocation() {
        if (isLand) {
            RelativeLayout.LayoutParams ivParamLeft = (RelativeLayout.LayoutParams) ivSearchLeft.getLayoutParams();
            ivParamLeft.leftMargin = (int) pageX;
            ivParamLeft.topMargin = (int) pageY;
            ivParamLeft.width = (int) (pageW / 2);
            ivParamLeft.height = (int) pageH;
            ivSearchLeft.setLayoutParams(ivParamLeft);

            RelativeLayout.LayoutParams ivParamRight = (RelativeLayout.LayoutParams) ivSearchRight.getLayoutParams();
            ivParamRight.leftMargin = (int) (pageX + pageW / 2);
            ivParamRight.topMargin = (int) pageY;
            ivParamRight.width = (int) (pageW / 2);
            ivParamRight.height = (int) pageH;
            ivSearchRight.setLayoutParams(ivParamRight);

        } else {
            RelativeLayout.LayoutParams ivParamLeft = (RelativeLayout.LayoutParams) ivSearchLeft.getLayoutParams();
            ivParamLeft.leftMargin = (int) pageX;
            ivParamLeft.topMargin = (int) pageY;
            ivParamLeft.width = (int) pageW;
            ivParamLeft.height = (int) pageH;
            ivSearchLeft.setLayoutParams(ivParamLeft);
        }
    }

    /**
     * Screen width from the display metrics, read in onCreate; used only to derive the shadow's
     * right margin.
     */
    private int windowWidth;
    /**
     * Gap between the page's right edge and the window's right edge, set in setShadowLP.
     */
    private float shadowTranslationRightMargin;
    @Override
    public void onPageMoving(View view, float dif) {
        shadow.setAlpha(1f);
        shadow.setTranslationX(shadowWidth + dif - shadowTranslationRightMargin);

        // The flag keeps visibility changes to once per move instead of once per frame.
        if (!isHiddenAttach) {
            rlPageAttach.setVisibility(View.INVISIBLE);
            rlMedia.setVisibility(View.INVISIBLE);
            isHiddenAttach = true;
        }
    }

    /**
     * Set while a page move has hidden the attachments; onPageEndMove clears it.
     */
    private boolean isHiddenAttach;

    @Override
    public void onPageEndMove() {
        shadow.setAlpha(0f);
        rlPageAttach.setVisibility(View.VISIBLE);
        rlMedia.setVisibility(View.VISIBLE);
        isHiddenAttach = false;
        bookState.disablePager = false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(final int position) {
        pageSelectedRefreshView(position, true, false);
    }

    /**
     * True from setViews until the first page refresh; used together with isFirstCreate to skip
     * one setup selection after recreation.
     */
    private boolean isCreate;
    /**
     * Handler created in onCreate on the main thread; runs the initial page jump and the debounced
     * page refresh.
     */
    private Handler mHandler;

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Callbacks registered under a spread's left page number with the manager below, so the
     * activity can reach the spread on screen for selection, bookmark, confirm button and PDF jump
     * events.
     */
    public interface BookPageSelectedObserver {
        void onChangePageBookmarkVisible(int page, boolean isVisible);
        void onBookPageSelected(boolean isReloadPage);
        boolean checkClickConfirmButton(float pointX, float pointY);
        void checkPdfJump();
        void pdfJumpCompleteShowPage();
    }


    /**
     * Pending debounced page refresh; replaced on every selection so only the newest one runs.
     */
    private Runnable lowTurnPageRunnable;

    /**
     * Keeps at most one observer per left page number in a SparseArray: registering the same
     * number replaces the earlier observer. Every call for a number with no observer does nothing,
     * and checkClickConfirmButton then returns false.
     */
    public class BookPageSelectedObserverManager {
        private SparseArray<BookPageSelectedObserver> pages = new SparseArray<>();

        public void clearObserver() {
            pages.clear();
        }

        public void registerObserver(int leftNo, BookPageSelectedObserver bookPageSelectedObserver) {
            pages.put(leftNo, bookPageSelectedObserver);
        }

        public void unregisterObserver(int leftNo) {
            pages.remove(leftNo);
        }

        public void notifyObserverByPageNo(int pageNo, boolean isReloadPage) {
            BookPageSelectedObserver observer = pages.get(pageNo);
            if (observer != null) {
                observer.onBookPageSelected(isReloadPage);
            }
        }

        public boolean checkClickConfirmButton(int pageNo, float pointX, float pointY) {
            boolean isClickButton = false;
            BookPageSelectedObserver observer = pages.get(pageNo);
            if (observer != null) {
                isClickButton = observer.checkClickConfirmButton(pointX, pointY);
            }
            return isClickButton;
        }

        public void changePageBookmarkVisible(int leftPageNo, int page, boolean isBookmark) {
            BookPageSelectedObserver observer = pages.get(leftPageNo);
            if (observer != null) {
                observer.onChangePageBookmarkVisible(page, isBookmark);
            }
        }

        public void checkPdfJump(int leftPageNo) {
            BookPageSelectedObserver observer = pages.get(leftPageNo);
            if (observer != null) {
                observer.checkPdfJump();
            }
        }

        public void pdfJumpCompleteShowPage(int leftNo) {
            BookPageSelectedObserver observer = pages.get(leftNo);
            if (observer != null) {
                observer.pdfJumpCompleteShowPage();
            }
        }
    }

    /**
     * Set in getViews and nulled in onDestroy; some paths null-check it and others use it
     * directly.
     */
    private ViewerBookPager viewerBookPager;

    /**
     * Public so page code can register and unregister itself by left page number; cleared in
     * onDestroy.
     */
    public BookPageSelectedObserverManager bookPageSelectedObserverManager;

    /**
     * Skips one call only when the activity was recreated, the call came from onPageSelected and
     * setup has just run; direct calls pass isPageSelected false and are never skipped. Otherwise
     * it stores the new spread, logs the view and updates the toolbar at once, then delays the
     * heavier refresh.
     */
    private void pageSelectedRefreshView(int position, boolean isPageSelected, final boolean isReloadPage) {
        if (!isFirstCreate && isPageSelected && isCreate) {
            isCreate = false;
            return;
        }
        isFirstCreate = false;
        isCreate = false;
        int[] pageNoArray = PdfUtil.getLeftRightPageNoByPosition(isLand, bookState.haveCover, position);
        // Must be computed before lastReadPage is overwritten below, since it compares the old
        // last-read page with the new spread.
        final boolean isTurnPageAction = checkIsTurnPageAction(pageNoArray);
        bookState.leftPageNo = pageNoArray[0];
        bookState.rightPageNo = pageNoArray[1];
        // When the left page number is not positive, the right page number is recorded as the last
        // read page instead.
        bookState.lastReadPage = bookState.leftPageNo > 0 ? bookState.leftPageNo : bookState.rightPageNo;
        StatisticWorker.viewPage(bookState.bookId, bookState.book.companyId,
                bookState.leftPageNo, ((ViewerBookState) bookState).serialNo, bookState.isBuy);
        bookToolBarFragment.setNavigatorPageNum();
        hiddenHighlightSearch();
        // Highlights and media links of the old spread are removed right away, before the delayed
        // refresh draws the new ones.
        mediaManagerInterface.removeMediaLink();
        // Debounce: each selection cancels the pending refresh and schedules a new one 500 ms
        // later, so fast turns refresh only the last spread. The runnable reads
        // bookState.leftPageNo when it runs, not when it is created.
        if (lowTurnPageRunnable != null) mHandler.removeCallbacks(lowTurnPageRunnable);
        lowTurnPageRunnable = new Runnable() {
            @Override
            public void run() {
                bookPageSelectedObserverManager.notifyObserverByPageNo(bookState.leftPageNo, isReloadPage);
                refreshBookmarkIcon();
                showHighlightSearch();
                refreshZoomPage();
                refreshMedia(bookState, isTurnPageAction);
            }
        };
        mHandler.postDelayed(lowTurnPageRunnable, 500);
    }

    /**
     * Prepares page media on a new background thread for each call; any exception is logged and
     * not rethrown. The bookState parameter shadows the field.
     */
    private void refreshMedia(final ViewerBookState bookState, final boolean isTurnPageAction) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The left page is used when it is valid for this layout, otherwise the right
                    // page.
                    boolean isLeftValid = PdfUtil.checkValidPageNo(isLand, bookState.haveCover, bookState.pageCounts, bookState.leftPageNo);
                    int pageNo = isLeftValid ? bookState.leftPageNo : bookState.rightPageNo;
                    mediaManagerInterface.prepareChangePageMedia(pageNo, isLand, isTurnPageAction, isRotation);
                    // Only the first media preparation after a recreation sees isRotation as true.
                    isRotation = false;
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        }.start();
    }

    /**
     * A selection is not a page turn when the new spread still contains lastReadPage: either side
     * in landscape, the left page in portrait. Example in landscape: lastReadPage 5 with spread
     * (4, 5) gives false, with spread (6, 7) gives true.
     */
    private boolean checkIsTurnPageAction(int[] pageNoArray) {
        boolean isTurnPageAction = true;
        if (isLand) {
            if (bookState.lastReadPage == pageNoArray[0] || bookState.lastReadPage == pageNoArray[1]) {
                isTurnPageAction = false;
            }
        } else {
            if (bookState.lastReadPage == pageNoArray[0]) {
                isTurnPageAction = false;
            }
        }
        return isTurnPageAction;
    }

    /**
     * Invalid page numbers are ignored. When the target spread is already current the refresh is
     * run directly, because the pager would not report a selection of its current item. Otherwise
     * the pager is marked disabled, unless zoomed, until onPageEndMove clears it.
     */
    private void turnToPageByPageNo(int pageNo) {
        boolean isValidPageNo = PdfUtil.checkValidTurnPageNo(isLand, bookState.haveCover, bookState.pageCounts, pageNo);
        if (!isValidPageNo) return;
        int position = PdfUtil.getPositionByPageNo(isLand, bookState.haveCover, bookState.pageCounts, pageNo);
        int currentPosition = viewerBookPager.getCurrentItem();
        if (currentPosition == position) {
            pageSelectedRefreshView(position, false, false);
        } else {
            if (!bookState.isZoomState) bookState.disablePager = true;
            viewerBookPager.setCurrentItem(position);
        }
    }

    //================================ menu =============================================
    @Override
    public void onBookmarkClick(int page) {
        changePageWhileMenuClick(page);
    }

    @Override
    public void onThumbnailClick(int page) {
        changePageWhileMenuClick(page);
    }

    @Override
    public void onViewerMenuClick(int page) {
        changePageWhileMenuClick(page);
    }

    /**
     * The menu is dismissed with state loss allowed before the page turn, so the turn is visible
     * once the menu closes.
     */
    private void changePageWhileMenuClick(int page) {
        ViewerMenuFragment viewerMenuFragment = (ViewerMenuFragment) fragmentManager.findFragmentByTag("tag_frag_viewer_menu");
        if (viewerMenuFragment != null) {
            viewerMenuFragment.dismissAllowingStateLoss();
        }
        turnToPageByPageNo(page);
    }
//================================ tool bar ==================================================
    private static final String TAG_FRAG_VIEWER_TOOL_BAR = "tag_frag_viewer_tool_bar";
    private BookToolBarFragment bookToolBarFragment;

    public boolean isLand;
//=============================== button ================================================

    public void onMenuHide() {
        bookToolBarFragment.onMenuHide();
    }

    /**
     * Landscape steps back one two-page spread, portrait one page. Example: left page 6 in
     * landscape targets 4; a number that is out of range is rejected in turnToPageByPageNo.
     */
    @Override
    public void turnPageToPrevious() {
        int pageNo;
        if (isLand) {
            pageNo = bookState.leftPageNo - 2;
        } else {
            pageNo = bookState.leftPageNo - 1;
        }
        turnToPageByPageNo(pageNo);
    }

    @Override
    public void turnPageToNext() {
        int pageNo;
        if (isLand) {
            pageNo = bookState.leftPageNo + 2;
        } else {
            pageNo = bookState.leftPageNo + 1;
        }
        turnToPageByPageNo(pageNo);
    }

    @Override
    public void switchToolBar() {
        bookToolBarFragment.handleBtnSwitchToolClick();
    }
//============================== search ==================================================
    private Find mFind;

    //===================================================== gesture and fragment ================================================
    private ViewerBookGestureDetectorView gestureView;
    //=============================== zoom state =======================================
    private static final String TAG_FRAG_VIEWER_ZOOM = "tag_frag_viewer_zoom";
    /**
     * Found by tag or created in checkAddBookZoomFragment; after setViews it is set, and it is
     * kept for the activity's lifetime.
     */
    private BookZoomFragment bookZoomFragment;

    @Override
    public void onDownCallBack(float x, float y) {
        if (bookZoomFragment != null) {
            bookZoomFragment.touchDown(x, y);
        }
        bookToolBarFragment.showSwitchBtnAndDelayHidden();
    }

    @Override
    public void zoomDraggingCallBack(float x, float y) {
        if (bookZoomFragment != null) {
            bookZoomFragment.dragging(x, y);
        }
    }
    @Override
    public void startShowZoomCallBack(float x, float y) {
        switchNormalToZoom();
        if (bookZoomFragment != null) {
            bookZoomFragment.startZoom(x, y);
        }
    }

    @Override
    public void zoomingCallBack(float zoomScale, float x, float y) {
        if (bookZoomFragment != null) {
            bookZoomFragment.zooming(zoomScale, x, y);
        }
    }

    @Override
    public void endZoomCallBack() {
        if (bookZoomFragment != null) {
            bookZoomFragment.endZoom();
        }
    }

    @Override
    public void doubleTapCallBack(float x, float y) {
        switchNormalToZoom();
        if (bookZoomFragment != null) {
            bookZoomFragment.doubleTap(x, y);
        }
    }

    @Override
    public void onUpCallBack() {
        if (bookZoomFragment != null) {
            bookZoomFragment.touchUp();
        }
    }

    @Override
    public void onLongPressCallBack(MotionEvent e) {
        showAudioProgressView();

    }

    @Override
    public boolean onCheckConfirmButton(float pointX, float pointY) {
        boolean isClickButton = false;
        if (bookState.isZoomState) {
            if (bookZoomFragment != null) {
                isClickButton = bookZoomFragment.checkInConfirmButtonRect(pointX, pointY);
            }
        } else {
            isClickButton = bookPageSelectedObserverManager.checkClickConfirmButton(bookState.leftPageNo, pointX, pointY);
        }
        return isClickButton;
    }

    /**
     * Runs only on the change from normal to zoom: the fragment is shown and loaded with the
     * current left page, bookmark icons are refreshed, and the pager is disabled with its shadow
     * hidden.
     */
    private void switchNormalToZoom() {
        if (!bookState.isZoomState) {
            bookState.isZoomState = true;
            showBookZoomFragment();
            refreshZoomPage();
            refreshBookmarkIcon();
            if (viewerBookPager != null) {
                viewerBookPager.setEnabled(false);
                shadow.setAlpha(0f);
            }
        }
    }

    private void refreshZoomPage() {
        if (bookZoomFragment != null) {
            bookZoomFragment.refreshZoomPage(bookState.leftPageNo);
        }
    }

    /**
     * Leaves zoom unconditionally: clears both flags, hides the zoom fragment and enables and
     * shows the pager again.
     */
    private void switchZoomToNormal() {
        bookState.isZoomState = false;
        bookState.disablePager = false;
        hiddenBookZoomFragment();
        refreshBookmarkIcon();
        if (viewerBookPager != null) {
            viewerBookPager.setEnabled(true);
            viewerBookPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The fragment is created first even when hiding, so later callbacks find it set; its drawn
     * rect image is cleared as it is hidden.
     */
    private void hiddenBookZoomFragment() {
        checkAddBookZoomFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.hide(bookZoomFragment).commit();
        bookZoomFragment.clearDrawRectImage();
    }

    private void showBookZoomFragment() {
        checkAddBookZoomFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.show(bookZoomFragment).commit();
    }

    /**
     * The cached field is checked first, then a fragment restored under the tag, and only then a
     * new one is added, so at most one zoom fragment is attached.
     */
    private void checkAddBookZoomFragment() {
        if (bookZoomFragment == null) {
            bookZoomFragment = (BookZoomFragment) fragmentManager.findFragmentByTag(TAG_FRAG_VIEWER_ZOOM);
            if (bookZoomFragment == null) {
                bookZoomFragment = BookZoomFragment.newInstance();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.rl_viewer_page_zoom, bookZoomFragment, TAG_FRAG_VIEWER_ZOOM);
                fragmentTransaction.commit();
            }
        }
    }
//======================================== media ====================================================
    private void showAudioProgressView() {
        MediaPlayerModel playerModel = MediaPlayerModel.getInstance();
        boolean isAudioPlaying = playerModel.getAudioPlaying();
        if (isAudioPlaying) {
            AudioProgressFragment audioProgressFragment = getAudioProgressFragment();
            if (audioProgressFragment == null) {
                audioProgressFragment = AudioProgressFragment.newInstance();
                audioProgressFragment.show(fragmentManager, "frag_audio_progress");
            }
        }
    }

    /**
     * Called when the audio-paused broadcast arrives; does nothing if the progress view is not
     * open.
     */
    private void hiddenAudioProgressView() {
        AudioProgressFragment audioProgressFragment = getAudioProgressFragment();
        if(audioProgressFragment != null) {
            audioProgressFragment.hideViewImmediately();
        }
    }

    @Override
    public void onAudioControlButtonCallback(ImageButton imageBtn, ImageButton audioBtn,ImageButton playAudioBtn) {
        mediaManagerInterface.init(this, rlMedia,imageBtn,audioBtn,playAudioBtn);
    }

    @Override
    public void onQuitBookButtonClick() {
        quitBook();
    }

    /**
     * Records the close with the last read page, clears the application's in-viewer flags,
     * releases resources and broadcasts the quit. super.onBackPressed is called directly so this
     * class's onBackPressed, which could call quitBook again, is skipped.
     */
    private void quitBook() {
        StatisticWorker.openCloseBook(false, bookState.bookId, bookState.book.companyId,
                bookState.lastReadPage, ((ViewerBookState) bookState).serialNo, bookState.isBuy);
        MyApplication.instance.inViewer = false;
        MyApplication.instance.inViewerBookId = -1;
        clearResourceByQuitBook();
        sendQuitViewerBroadcast();
        super.onBackPressed();
    }

    @Override
    public void onSwitchBookMark() {
        if (isLand) {
            if (PdfUtil.checkContentValidPage(true, bookState.haveCover, bookState.pageCounts, bookState.rightPageNo, bookState.shidu)) {
                switchPageBookMark(bookState.rightPageNo);
            } else {
                switchPageBookMark(bookState.leftPageNo);
            }
        } else {
            switchPageBookMark(bookState.leftPageNo);
        }
    }

    /**
     * A page that fails the content check, for example beyond the trial range, is never toggled.
     * The in-memory list, the stored bookmark and statistics stay in step; the action code is 1
     * for addition and 2 for removal.
     */
    private void switchPageBookMark(int pageNo) {
        if (PdfUtil.checkContentValidPage(isLand, bookState.haveCover, bookState.pageCounts, pageNo, bookState.shidu)) {
            if (bookState.bookmarks.contains(pageNo)) {
                // The icon change is sent to the observer keyed by the current left page, along
                // with the page being toggled, since one observer covers both pages of a spread.
                switchBookmarkIcon(bookState.leftPageNo, pageNo, false);
                bookToolBarFragment.setBtnBookMarkImage(false);
                // Boxing selects removal by value; with a List of Integer, passing the int would
                // remove by index instead.
                bookState.bookmarks.remove(Integer.valueOf(pageNo));
                BookViewerWorker.getInstance().deleteMemberBookmarkByBookId(pageNo, bookState.bookId, bookState.userId);
                StatisticWorker.bookmarkAction(bookState.bookId, bookState.book.companyId, pageNo, ((ViewerBookState) bookState).serialNo, 2);
            } else {
                switchBookmarkIcon(bookState.leftPageNo, pageNo, true);
                bookToolBarFragment.setBtnBookMarkImage(true);
                bookState.bookmarks.add(Integer.valueOf(pageNo));
                BookViewerWorker.getInstance().insertMemberBookmark(pageNo, bookState.bookId, bookState.userId);
                StatisticWorker.bookmarkAction(bookState.bookId, bookState.book.companyId, pageNo, ((ViewerBookState) bookState).serialNo, 1);
            }
        }
    }

    /**
     * Chooses the same page as onSwitchBookMark: the right page in landscape when it passes the
     * content check, otherwise the left. The toolbar button then shows whether that page is
     * bookmarked.
     */
    public void refreshBookmarkIcon() {
        boolean isBookmark = isLand ? PdfUtil.checkContentValidPage(true, bookState.haveCover, bookState.pageCounts, bookState.rightPageNo, bookState.shidu) ? refreshPageBookmark(bookState.rightPageNo) : refreshPageBookmark(bookState.leftPageNo) : refreshPageBookmark(bookState.leftPageNo);
        bookToolBarFragment.setBtnBookMarkImage(isBookmark);
    }

    /**
     * A page is shown as bookmarked only if it passes the content check and is in the bookmark
     * list; otherwise its icon is hidden, so pages outside the readable range never show one.
     */
    private boolean refreshPageBookmark(int pageNo) {
        boolean isBookmark = false;
        if (PdfUtil.checkContentValidPage(isLand, bookState.haveCover, bookState.pageCounts, pageNo, bookState.shidu) && bookState.bookmarks.contains(pageNo)) {
            switchBookmarkIcon(bookState.leftPageNo, pageNo, true);
            isBookmark = true;
        } else {
            switchBookmarkIcon(bookState.leftPageNo, pageNo, false);
        }
        return isBookmark;
    }

    private void switchBookmarkIcon(int leftPageNo, int bookmarkPageNo, boolean isBookmark) {
        bookPageSelectedObserverManager.changePageBookmarkVisible(leftPageNo, bookmarkPageNo, isBookmark);
    }

    @Override
    public void onRefreshCurrentPage() {
        int position = PdfUtil.getPositionByPageNo(isLand, bookState.haveCover, bookState.pageCounts, bookState.leftPageNo);
        pageSelectedRefreshView(position, false, true);
    }

    @Override
    public void onRefreshViewPager() {
        if (viewerBookPager != null) {
            int position = PdfUtil.getPositionByPageNo(isLand, bookState.haveCover, bookState.pageCounts, bookState.pageCounts);
            BookPagerAdapter bookPagerAdapter = new BookPagerAdapter(getFragmentManager());
            bookPagerAdapter.setPositionCount(position + 1);
            viewerBookPager.setAdapter(bookPagerAdapter);
            turnToPageByPageNo(bookState.leftPageNo);
        }
    }
    /**
     * Forwards to the toolbar whether the audio info should be visible.
     */
    public void switchAudioInfo(boolean isVisible) {
        bookToolBarFragment.switchAudioInfoVisible(isVisible);
    }
//=========================== viewer search ==================================
    @Override
    public void onHiddenHighlightSearch() {
        hiddenHighlightSearch();
    }

    @Override
    public void onTurnPage(int pageNo) {
        turnToPageByPageNo(pageNo);
    }

    /**
     * Landscape has two highlight views to clear, portrait only the left one.
     */
    public void hiddenHighlightSearch() {
        if (isLand) {
            hiddenHighlightImageView(ivSearchLeft);
            hiddenHighlightImageView(ivSearchRight);
        } else {
            hiddenHighlightImageView(ivSearchLeft);
        }
    }

    /**
     * The view is hidden and its image cleared through CommonUtil.
     */
    private void hiddenHighlightImageView(ImageView imageView) {
        if (imageView != null) {
            imageView.setVisibility(View.INVISIBLE);
            CommonUtil.clearImageView(imageView);
        }
    }

    /**
     * Draws highlights for each visible page, marking the user's selected search hit, and
     * reapplies the zoom scale and translation when zoomed so the overlays line up with the zoomed
     * page.
     */
    private void showHighlightSearch() {
        SearchListItem selectTextItem = getViewerDataFragment().getUserSelectText();
        if (isLand) {
            showHighlightImageView(ivSearchLeft, bookState.leftPageNo, selectTextItem);
            showHighlightImageView(ivSearchRight, bookState.rightPageNo, selectTextItem);
        } else {
            showHighlightImageView(ivSearchLeft, bookState.leftPageNo, selectTextItem);
        }
        if (bookState.isZoomState) changeSearchPageScale(bookState.zoomScale, bookState.zoomTranslationX, bookState.zoomTranslationY);
    }

    /**
     * Reuses the bitmap already in the view when there is one, otherwise creates a transparent one
     * the size of half the page in landscape or the whole page in portrait. Hit indices are only
     * marked when the selected item belongs to this page.
     */
    private void showHighlightImageView(ImageView imageView, int pageNo, SearchListItem selectTextItem) {
        if (imageView != null) {
            Text drawText = getDrawTextByPageNo(pageNo);
            // Without text for this exact page any old bitmap is erased and the view hidden.
            if (drawText != null && drawText.getPageNo() == pageNo) {
                BitmapDrawable bmpDrawable = (BitmapDrawable) imageView.getDrawable();
                Bitmap bitmap;
                if (bmpDrawable != null && bmpDrawable.getBitmap() != null) {
                    bitmap = bmpDrawable.getBitmap();
                } else {
                    int bitmapWidth;
                    int bitmapHeight;
                    if (isLand) {
                        bitmapWidth = (int) (pageW / 2);
                        bitmapHeight = (int) pageH;
                    } else {
                        bitmapWidth = (int) pageW;
                        bitmapHeight = (int) pageH;
                    }
                    bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_4444);
                }
                ArrayList<Integer> selectIndexArray = null;
                if (selectTextItem != null && selectTextItem.getPageNo() == pageNo) {
                    selectIndexArray = selectTextItem.getSelectIndexArray();
                }
                // The bitmap may still hold the previous page's highlights, so it is cleared to
                // transparent before Find draws the new ones.
                bitmap.eraseColor(Color.argb(0, 0, 0, 0));
                bitmap = mFind.drawFindCoordinate(bitmap, drawText, selectIndexArray);
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
            } else {
                BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
                if (drawable != null && drawable.getBitmap() != null) {
                    drawable.getBitmap().eraseColor(Color.argb(0, 0, 0, 0));
                }
                imageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns null when storage is not mounted, and also for the page equal to bookFreePages while
     * shidu is set. Otherwise the page's encrypted XML is decrypted and parsed together with the
     * search results stored for that page number.
     */
    public Text getDrawTextByPageNo(int pageNo) {
        File xmlSaveFile;
        try {
            xmlSaveFile = FileTool.getSearchXmlFile(bookState.bookId, pageNo);
        } catch (SdCardNotMountException e) {
            LogTool.error(e);
            return null;
        }
        InputStream inputStream = FileUtil.decryptXml(xmlSaveFile);
        TextXMLParser textXMLParser = new TextXMLParser();
        return  bookState.shidu && bookState.bookFreePages == pageNo ? null : textXMLParser.getSearchTextRects(inputStream, (ArrayList) getViewerDataFragment().getResultSiteList().get(Integer.valueOf(pageNo)), pageNo);
    }

    @Override
    public void onSwitchZoomToNormal() {
        switchZoomToNormal();
    }

    @Override
    public void onChangePageScale(float scale, float translateX, float translateY) {
        changeSearchPageScale(scale, translateX, translateY);
        mediaManagerInterface.changeMediaPageScale(scale, translateX, translateY);
    }

    @Override
    public void onChangePageTranslate(float translateX, float translateY) {
        changeSearchPageTranslate(translateX, translateY);
        mediaManagerInterface.changeMediaPageTranslate(translateX, translateY);
    }
    /**
     * Offsets are made relative to the page origin before scrolling the overlay container.
     * Example: translateX 100 with pageX 40 scrolls to x 140.
     */
    public void changeSearchPageTranslate(float translateX, float translateY) {
        translateX = translateX + bookState.pageX;
        translateY = translateY + bookState.pageY;
        rlPageAttach.scrollTo((int) translateX, (int) translateY);
    }

    /**
     * Both views scale about their top-left corner. The right view is then shifted so it stays
     * next to the scaled left half. Example: pageX 40 and pageW 1000 give it a leftMargin of 540;
     * at scale 2 it moves 500, so its left edge is at 1040, which is 40 plus 2 times 500.
     */
    public void changeSearchPageScale(float scale, float translateX, float translateY) {
        if (isLand) {
            ivSearchLeft.setPivotX(0);
            ivSearchLeft.setPivotY(0);
            ivSearchLeft.setScaleX(scale);
            ivSearchLeft.setScaleY(scale);

            ivSearchRight.setPivotY(0);
            ivSearchRight.setPivotX(0);
            ivSearchRight.setScaleX(scale);
            ivSearchRight.setScaleY(scale);

            RelativeLayout.LayoutParams ivSearchRightLayoutParams = (RelativeLayout.LayoutParams) ivSearchRight.getLayoutParams();
            ivSearchRight.setTranslationX((ivSearchRightLayoutParams.leftMargin - pageX) * (scale - 1));
        } else {
            ivSearchLeft.setPivotX(0);
            ivSearchLeft.setPivotY(0);
            ivSearchLeft.setScaleX(scale);
            ivSearchLeft.setScaleY(scale);
        }
        // The translation is truncated to whole units before being passed on.
        changeSearchPageTranslate((int) translateX, (int) translateY);
    }
//============================= link box =============================================
    @Override
    public void onLinkToPage(String page) {
        if (!TextUtils.isEmpty(page)) {
            try {
                int gotoPageNo = Integer.parseInt(page);
                turnToPageByPageNo(gotoPageNo);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onLinkToUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            openUrl(url);
        }
    }

    @Override
    public void onLinkToService(String serviceUrl) {
        if (!TextUtils.isEmpty(serviceUrl)) {
            // Service links are networkId&qiuheti&param[&qiuheti&type]. Without a type, -1 is
            // passed. An empty part or non-numeric id or type opens nothing.
            String[] tempArray = serviceUrl.split("&qiuheti&");
            // Any other part count opens nothing. String.split drops trailing empty strings, so
            // "5&qiuheti&abc&qiuheti&" gives two parts and is opened with type -1.
            if (tempArray.length == 3) {
                try {
                    if (!TextUtils.isEmpty(tempArray[0]) && !TextUtils.isEmpty(tempArray[1]) && !TextUtils.isEmpty(tempArray[2])) {
                        int networkId = Integer.parseInt(tempArray[0]);
                        String param = tempArray[1];
                        int type = Integer.parseInt(tempArray[2]);
                        openServiceActivity(param, networkId, type);
                    }
                } catch (NumberFormatException e) {
                    LogTool.error(e);
                }
            } else if (tempArray.length == 2) {
                try {
                    if (!TextUtils.isEmpty(tempArray[0]) && !TextUtils.isEmpty(tempArray[1])) {
                        int networkId = Integer.parseInt(tempArray[0]);
                        String param = tempArray[1];
                        openServiceActivity(param, networkId, -1);
                    }
                } catch (NumberFormatException e) {
                    LogTool.error(e);
                }
            }
        }
    }
//=============================== base ===============================================
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the toolbar and is consumed; other keys go to the superclass.
        boolean isHandled;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            bookToolBarFragment.handleBtnSwitchToolClick();
            isHandled = true;
        } else {
            isHandled = super.onKeyDown(keyCode, event);
        }
        return isHandled;
    }

    @Override
    public void onBackPressed() {
        // Back stack entries are popped first; only with an empty back stack does back lead
        // towards quitting.
        int backEntryCount = fragmentManager.getBackStackEntryCount();
        if (backEntryCount == 0) {
            whetherQuit();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * While the toolbar is visible, back runs the toolbar switch handler instead of quitting; a
     * later back press with the toolbar hidden quits the book.
     */
    private void whetherQuit() {
        if (bookState.toolBarVisible) {
            bookToolBarFragment.handleBtnSwitchToolClick();
        } else {
            quitBook();
        }
    }
//============================= broadcast receiver ======================================
    class BookBaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravano.vvportal.viewer.download.pdf.jump.over".equals(action)) {
                int jumpPageNo = intent.getIntExtra("jumpPageNo", -1);
                // Only jumps near the current spread matter, from two pages before to three after
                // the left page. Example: left page 10 accepts 8 to 13. A missing extra gives -1,
                // which only passes when the left page is 1 or less.
                if ((bookState.leftPageNo - 2 <= jumpPageNo && jumpPageNo <= bookState.leftPageNo + 3)) {
                    // The jumped page is mapped to its spread's left page, which is the key the
                    // page observers are registered under.
                    int[] pageNoArray = PdfUtil.getLeftRightPageNoByPageNo(isLand, bookState.haveCover, bookState.pageCounts, jumpPageNo);
                    int leftNo = pageNoArray[0];
                    bookPageSelectedObserverManager.pdfJumpCompleteShowPage(leftNo);
                    // Media is refreshed without counting this as a page turn.
                    refreshMedia(bookState, false);
                }
            } else if ("com.bravano.vvportal.viewer.download.big.zip.over".equals(action)) {
                // After a full archive download, the current spread checks its PDF jumps again.
                bookPageSelectedObserverManager.checkPdfJump(bookState.leftPageNo);
            } else if ("com.bravano.vvportal.viewer.download.img.jump.over".equals(action)) {
                int jumpPageNo = intent.getIntExtra("jumpPageNo", -1);
                int jumpMediaId = intent.getIntExtra("jumpMediaId", -1);
                // The link image is refreshed only when the jumped page is on screen.
                if (PdfUtil.checkShowPage(isLand, bookState.leftPageNo, bookState.rightPageNo, jumpPageNo)) {
                    mediaManagerInterface.refreshLinkImageByMediaIdPageNo(jumpMediaId, jumpPageNo);
                }
            }else if("com.bravano.vvportal.viewer.media.audio.paused".equals(action)){
                hiddenAudioProgressView();
            }
        }
    }
}
