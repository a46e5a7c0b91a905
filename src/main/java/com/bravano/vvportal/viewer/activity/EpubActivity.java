/*
 * Shows an EPUB book one page or one two-page spread per ViewPager position, with the reading
 * place kept in the shared, serializable epubState. onCreate restores that state from the saved
 * bundle or the launching intent, applies its brightness, finds the views and starts
 * InitEpubParserTask; the task reports back through initParserFinish, which sizes the page, adds
 * the toolbar fragment, wires the pager and listeners and jumps to the saved place. Each page
 * selection rewrites readSection/readProgressInSection, then updates toolbar page numbers, starts
 * a mapping check, debounces a read-record save and refreshes bookmark icons. AsyncTasks count
 * section pages, check section mapping and refresh the readable range, and the
 * isTotalCalculated/isChangeSpaceParam flags decide when page numbers and the seek bar may be
 * shown. Page views register per pager position in EpubPageObserverManager, which routes bookmark,
 * page-number and tap checks to them.
 */
package com.bravano.vvportal.viewer.activity;

import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.viewer.epub.InitEpubParserTask;
import com.bravano.vvportal.viewer.epub.entity.EpubBookmarkData;
import com.bravano.vvportal.viewer.epub.entity.EpubPageData;
import com.bravano.vvportal.viewer.epub.menu.EpubMenuFragment;
import com.bravano.vvportal.viewer.epub.menu.ViewerEpubMenuBookmarkFragment;
import com.bravano.vvportal.viewer.epub.menu.ViewerEpubMenuMenuFragment;
import com.bravano.vvportal.viewer.epub.parserepub.EpubParserManager;
import com.bravano.vvportal.viewer.epub.toolbar.EpubToolBarFragment;
import com.bravano.vvportal.viewer.epub.turning.EpubPagerAdapter;
import com.bravano.vvportal.viewer.epub.turning.ViewerEpubGestureDetectorView;
import com.bravano.vvportal.viewer.epub.turning.ViewerEpubPager;
import com.bravano.vvportal.viewer.epub.util.BrightnessUtil;
import com.bravano.vvportal.viewer.epub.util.EpubUtil;
import com.bravano.vvportal.viewer.epub.variables.ViewerEpubState;
import com.bravano.vvportal.viewer.pdf.turning.BookPageTransformer;
import com.bravano.vvportal.viewer.pdf.util.PdfUtil;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Table-of-contents clicks and bookmark-list clicks arrive through the two implemented listeners,
 * and both end in changePageWhileMenuClick.
 */
public class EpubActivity extends ViewerBaseActivity implements
        ViewerEpubMenuMenuFragment.OnViewerEpubMenuClickListener,
        ViewerEpubMenuBookmarkFragment.OnEpubBookmarkClickListener {

    /**
     * Bundle key for epubState across recreation; a first launch instead reads the intent extra
     * "KEY_EPUB_STATE_DATA" in initAndRestoreData.
     */
    private static final String KEY_EPUB_STATE                = "KEY_EPUB_STATE";
    /**
     * Lets initToolBarView find a toolbar fragment the FragmentManager restored, so a second one
     * is not added after recreation.
     */
    private static final String TAG_FRAG_EPUB_TOOL_BAR        = "tag_frag_epub_tool_bar";

    // EpubPager
    private ViewerEpubPager        viewerEpubPager;
    /**
     * Receives taps and swipes and forwards them to ViewerEpubGestureListener.
     */
    private ViewerEpubGestureDetectorView gestureView;
    /**
     * Pager position last handled by pageSelectedRefreshView; it keys the observer registry and is
     * turned into left/right page numbers through EpubUtil.
     */
    private int                    currentPosition;
    /**
     * Number of pager positions, the last position index plus one; turnPageToNext uses it as the
     * upper bound.
     */
    private int                    totalPosition;

    /**
     * Shared mutable reading state: written on the UI thread and by RefreshEpubReadRangeTask, read
     * by every background task here, and put into the saved-instance bundle.
     */
    public  ViewerEpubState        epubState;

    /**
     * Singleton from EpubParserManager.getInstance(), given this epubState in initParser; released
     * in clearResourceByQuitBook.
     */
    private EpubParserManager      parserManager;
    /**
     * Per-activity cached pool used in this class only by CalculateTotalPageTask; the other tasks
     * run on the application executor. It is shut down when the book is quit.
     */
    private ExecutorService        executorService;

    // Shadow
    private View            shadow;
    /**
     * Read from a dimension resource in setShadowView and added to the page-move offset to place
     * the shadow.
     */
    private float           shadowWidth;

    // ToolBar
    private EpubToolBarFragment epubToolBarFragment;
    private boolean                 isCreate; // 第一次进入是两个page都会走到，标记掉第一次
    /**
     * True only when there was no saved bundle; together with isCreate it decides whether
     * pageSelectedRefreshView skips its first call.
     */
    private boolean                 isFirstCreate;

    /**
     * Each task field holds the latest instance so a newer request can cancel the previous one
     * before replacing it.
     */
    private LowTurnPageTask         lowTurnPageTask;
    private CalculateTotalPageTask  calculateTotalPageTask;
    private CheckSectionMappingTask checkSectionMappingTask;
    private RefreshEpubReadRangeTask refreshEpubReadRangeTask;

    /**
     * Also stored in ViewerDataFragment so a recreated activity can take it back; its activity
     * reference is cleared on save and set again on restore and start.
     */
    private InitEpubParserTask      initParserTask;

    /**
     * Pending delayed runnable that starts LowTurnPageTask; it is removed before a new one is
     * posted, which debounces fast page turns.
     */
    private Runnable                lowTurnPageRunnable;
    /**
     * Created on the main thread in initAndRestoreData; all of its callbacks and messages are
     * removed when the book is quit.
     */
    private Handler                 mHandler;

    /**
     * Registry of per-position page observers; created fresh on every onCreate and cleared on
     * quit.
     */
    public   EpubPageObserverManager     epubPageObserverManager;

    /**
     * Releases nothing itself; resources are freed through clearResourceByQuitBook on the quit
     * paths.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void loginSuccess() {
        new BookLoginSuccessTask().executeOnExecutor(MyApplication.instance.executorService);
    }

    @Override
    protected void buySuccess(int bookOrSeriesId) {
        // Refreshes when the purchased id is this book's id, or when appType is 4 and the id
        // matches the book's series.
        if(bookOrSeriesId == epubState.bookId || (MyApplication.instance.appInfo.appType == 4 && bookOrSeriesId == epubState.series.id)) {
            bookRefreshViewReadState();
        }
    }

    /**
     * Clears shidu, takes the user id from the logged-in member (or -1), marks the book bought
     * when charge is 3, hides the login button and then asks for the readable range to be
     * recomputed. The null checks cover calls that arrive before initParserFinish has created the
     * toolbar fragment and listener.
     */
    @Override
    protected void bookRefreshViewReadState() {
        // 设置为非试读
        epubState.shidu = false;
        if(MyApplication.instance.member != null) {
            epubState.userId = MyApplication.instance.member.id;
        } else {
            epubState.userId = -1;
        }
        if(epubState.book.charge == 3) {
            epubState.isBuy = true;
        }
        // 按钮改变
        if(epubToolBarFragment != null)epubToolBarFragment.hideBtnLogin();
        if(epubToolBarListener!=null)epubToolBarListener.onRefreshEpubReadRange();
    }

    @Override
    protected void bookRefreshViewBuyStatus() {
        // 按钮改变
        epubToolBarFragment.refreshViewToBuyStatus();
    }

    @Override
    public void multiMediaGetNewBook(Book book) {

    }

    /**
     * 退出时释放资源
     */
    private void clearResourceByQuitBook() {

        // Order: cache files and downloads stop first; removing the handler callbacks drops any
        // pending debounced read-record save; then observers are cleared, tasks cancelled, the
        // pool shut down, and the parser released last. checkSectionMappingTask is not cancelled
        // here but in onStop.
        BookViewerWorker.getInstance().deleteCacheDirByPath(getCacheDir().getAbsolutePath());

        // 停止下载任务
        DownloadManager.getInstance().stopDownloadWhileExitViewer(epubState.bookId);

        mHandler.removeCallbacksAndMessages(null);

        epubPageObserverManager.clearObserver();

        if (calculateTotalPageTask != null) {
            calculateTotalPageTask.cancel(true);
            calculateTotalPageTask = null;
        }

        if (refreshEpubReadRangeTask != null) {
            refreshEpubReadRangeTask.cancel(true);
            refreshEpubReadRangeTask = null;
        }

        if (lowTurnPageTask != null) {
            lowTurnPageTask.cancel(true);
            lowTurnPageTask = null;
        }

        executorService.shutdown();
        parserManager.release();
    }

    /**
     Life circle
     **/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // epubState must be restored before the brightness comparison, which reads pageBrightness
        // from it; the views are found before the parser task starts because initParserFinish uses
        // them.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.viewer_activity_epub_base);

        initAndRestoreData(savedInstanceState);

        int systemBrightness = BrightnessUtil.getScreenBrightness(getWindow());
        // The window brightness is only changed when the saved reading brightness differs from the
        // current one.
        if (systemBrightness != epubState.pageBrightness) {
            BrightnessUtil.setScreenBrightness(getWindow(), epubState.pageBrightness);
        }

        getViews();

        initParser();
    }

    private void initParser() {
        // The singleton parser shares this activity's epubState object, so changes made by either
        // side are visible to the other.
        parserManager = EpubParserManager.getInstance();
        parserManager.setEpubState(epubState);

        // 任务保存在ViewerDataFragment中，重建后继续使用
        initParserTask = new InitEpubParserTask(this);
        // The task is given this activity and reports its result through initParserFinish; storing
        // it in ViewerDataFragment lets a recreated activity reconnect in onRestoreInstanceState.
        initParserTask.executeOnExecutor(MyApplication.instance.executorService);
        getViewerDataFragment().setInitParserTask(initParserTask);
    }

    private void initAndRestoreData(Bundle savedInstanceState) {
        // isCreate is set on every creation; pageSelectedRefreshView clears it on its first call.
        isCreate = true;
        epubPageObserverManager = new EpubPageObserverManager();

        executorService = Executors.newCachedThreadPool();
        mHandler = new Handler();
        // A saved bundle takes priority over the intent, and its presence marks this as a
        // recreation through isFirstCreate.
        if (savedInstanceState != null) {
            isFirstCreate = false;
            epubState = (ViewerEpubState) savedInstanceState.getSerializable(KEY_EPUB_STATE);
        } else {
            isFirstCreate = true;
            epubState = (ViewerEpubState) getIntent().getSerializableExtra("KEY_EPUB_STATE_DATA");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_EPUB_STATE, epubState);
        // Detaching the activity keeps a task that finishes while this instance is saved from
        // calling into it; onRestoreInstanceState or onStart attach it again.
        if(initParserTask != null)initParserTask.setActivity(null);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Picks up the task kept by ViewerDataFragment so a parse started before recreation
        // reports to this new instance.
        initParserTask = getViewerDataFragment().getInitParserTask();
        if(initParserTask != null)initParserTask.setActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The pager is shown while started and hidden in onStop.
        viewerEpubPager.setVisibility(View.VISIBLE);
        // The parser task is attached again when the same instance starts after being saved.
        if(initParserTask != null)initParserTask.setActivity(this);
    }

    @Override
    protected void onStop() {
        viewerEpubPager.setVisibility(View.INVISIBLE);
        // Cancelling here keeps the task's onPostExecute from rebuilding the pager adapter while
        // the activity is stopped.
        if(checkSectionMappingTask != null) {
            checkSectionMappingTask.cancel(true);
            checkSectionMappingTask = null;
        }
        super.onStop();
    }

    /***
     * 初始化ePub显示相关数据
     */
    protected void initEpubDisplayData() {

        // The page takes the full display size in both orientations; the borders come from
        // dimension resources.
        epubState.isLand = DimensionTool.isLandscape();

        DisplayMetrics dm = DimensionTool.getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        if (epubState.isLand) {
            epubState.epubPageWidth = width;
            epubState.epubPageHeight = height;
        } else {
            epubState.epubPageWidth = width;
            epubState.epubPageHeight = height;
        }

        epubState.pageBorderTopBottom = (int) getResources().getDimension(R.dimen.epub_page_border_top_bottom);
        epubState.pageBorderLeftRight = (int) getResources().getDimension(R.dimen.epub_page_border_left_right);

        // The parser is told the spacing changed, parses the reading section and checks the
        // section mapping around the reading position with argument 3; then all section page
        // counts are counted again.
        parserManager.epubSpaceParamChange();
        parserManager.parseSwitchSection(epubState.readSection);
        EpubPageData epubPageData = parserManager.progressToPageData(epubState.readSection, epubState.readProgressInSection);
        parserManager.checkSectionMappingByPageData(epubPageData, 3);

        restartCalculateTask();
    }

    private void getViews() {
        viewerEpubPager = (ViewerEpubPager) findViewById(R.id.vp_viewer_epub);
        shadow = findViewById(R.id.iv_page_shadow);
        gestureView = (ViewerEpubGestureDetectorView) findViewById(R.id.rl_viewer_gesture_view);
    }

    private void initToolBarView() {
        // A fragment restored by tag is reused; otherwise a new one is added to the toolbar
        // container and shown.
        epubToolBarFragment = (EpubToolBarFragment) fragmentManager.findFragmentByTag(TAG_FRAG_EPUB_TOOL_BAR);
        if (epubToolBarFragment == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            epubToolBarFragment = EpubToolBarFragment.newInstance();
            transaction.add(R.id.rl_epub_tool_bar_container, epubToolBarFragment, TAG_FRAG_EPUB_TOOL_BAR);
            transaction.show(epubToolBarFragment).commit();
            // setViews and the first page selection below use the toolbar's views at once.
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * 计算每Section页数相关
     **/
    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Set true only in CalculateTotalPageTask.onPostExecute after every section was counted, and
     * reset by restartCalculateTask; while false, page numbers, the seek bar and seek input stay
     * unused.
     */
    private boolean isTotalCalculated;
    /**
     * Assigned false in restartCalculateTask; every gate on page numbers and the seek bar also
     * requires it to be false.
     */
    private boolean isChangeSpaceParam;

    public boolean isTotalCalculated() {
        return isTotalCalculated;
    }

    private void restartCalculateTask() {
        // Flags are reset before the new run, so the progress UI stays hidden until that run
        // completes; a cancelled AsyncTask skips onPostExecute, so the old run cannot set
        // isTotalCalculated.
        isTotalCalculated = false;
        isChangeSpaceParam = false;
        if (calculateTotalPageTask != null) {
            calculateTotalPageTask.cancel(true);
            calculateTotalPageTask = null;
        }
        calculateTotalPageTask = new CalculateTotalPageTask();
        calculateTotalPageTask.executeOnExecutor(executorService);
    }

    // 显示进度
    private void showProgressBar() {
        // The seek bar maximum is total pages minus one and its value is the zero-based reading
        // page. In two-page mode, index 1 of the page pair is checked: if it is the book's last
        // page and not the reading page, the value moves up one so the bar can reach its end.
        // Example: 100 pages, reading page 99 with page 100 on the right gives 98 + 1 = 99, equal
        // to the maximum 99.
        if (!isTotalCalculated || isChangeSpaceParam) return;
        int pageTotal = parserManager.getTotalPageInMap();
        EpubPageData epubPageData = parserManager.progressToPageData(epubState.readSection, epubState.readProgressInSection);
        int currentPageNo = parserManager.pageDataToMapPageNo(epubPageData) - 1;
        if (epubState.isLand) {
            int leftPageNo = EpubUtil.getLeftRightPageNoByEpubPosition(epubState.isLand, epubState.isOddLeft, currentPosition)[1];
            // 获取右边的页码数，根据页码数来显示进度，特殊情况为跳页
            EpubPageData rightEpubPageData = parserManager.pageNoToPageData(leftPageNo);
            if (parserManager.isLastPageData(rightEpubPageData) && (epubPageData.sectionNo != rightEpubPageData.sectionNo || epubPageData.pageNo != rightEpubPageData.pageNo)) {
                currentPageNo += 1;
            }
        }
        epubToolBarFragment.showProgressSeekBar(pageTotal - 1, currentPageNo);
    }

    private void setProgressValue() {
        // Same value computation as showProgressBar, including the last-page adjustment, but it
        // only moves the existing seek bar.
        if (!isTotalCalculated || isChangeSpaceParam) return;
        EpubPageData epubPageData2 = parserManager.progressToPageData(epubState.readSection, epubState.readProgressInSection);
        int currentPageNo = parserManager.pageDataToMapPageNo(epubPageData2) - 1;
        if (epubState.isLand) {
            int leftPageNo = EpubUtil.getLeftRightPageNoByEpubPosition(epubState.isLand, epubState.isOddLeft, currentPosition)[1];
            // 获取右边的页码数，根据页码数来显示进度，特殊情况为跳页
            EpubPageData rightEpubPageData = parserManager.pageNoToPageData(leftPageNo);
            if (parserManager.isLastPageData(rightEpubPageData) && (epubPageData2.sectionNo != rightEpubPageData.sectionNo || epubPageData2.pageNo != rightEpubPageData.pageNo)) {
                currentPageNo += 1;
            }
        }
        epubToolBarFragment.setProgressValue(currentPageNo);
    }

    /**
     * 初始化翻页及方法
     */

    private EpubPageMoveListener epubPageMoveListener;
    private EpubToolBarListener  epubToolBarListener;
    private EpubPageChangeListener epubPageChangeListener;
    private ViewerEpubGestureListener viewerEpubGestureListener;

    private void setViews() {
        // Passing the total page count as both the total and the page number yields the last
        // position index; adding one gives the position count.
        totalPosition = EpubUtil.getPositionByEpubPageNo(
                epubState.isLand, epubState.isOddLeft,
                parserManager.getTotalPageInSectionInfoList(),
                parserManager.getTotalPageInSectionInfoList()) + 1;

        // EpubPagerAdapter is built with the fragment manager and the position count;
        // refreshEpubViewPager replaces it the same way later.
        EpubPagerAdapter mEpubPagerAdapter = new EpubPagerAdapter(getFragmentManager());
        mEpubPagerAdapter.setPositionCount(totalPosition);
        viewerEpubPager.setAdapter(mEpubPagerAdapter);
        viewerEpubPager.setBookState(epubState);

        // The transformer reports page movement to EpubPageMoveListener, which drives the shadow
        // and clears disablePager when a move ends.
        BookPageTransformer pageTransformer = new BookPageTransformer();
        epubPageMoveListener = new EpubPageMoveListener();
        pageTransformer.registerPageMoveObserver(epubPageMoveListener);

        viewerEpubPager.setPageTransformer(true, pageTransformer);
        // Keeps one position on each side alive next to the current one.
        viewerEpubPager.setOffscreenPageLimit(1);

        epubPageChangeListener = new EpubPageChangeListener();
        viewerEpubPager.setOnPageChangeListener(epubPageChangeListener);

        epubToolBarListener = new EpubToolBarListener();
        epubToolBarFragment.setToolBarBaseListener(epubToolBarListener);

        setShadowView();

        viewerEpubGestureListener = new ViewerEpubGestureListener();
        gestureView.setViewerEpubGestureListener(viewerEpubGestureListener);

        // The jump to the saved reading place is posted, so it runs after initParserFinish has
        // returned, including its refreshEpubViewPager call.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                EpubPageData epubPageData = parserManager.progressToPageData(epubState.readSection, epubState.readProgressInSection);
                turnToPageByPageNo(epubPageData);
            }
        });
    }

    private void setShadowView() {
        // The shadow starts hidden; its height matches the page and epubPageY sets both vertical
        // margins.
        shadow.setAlpha(0);
        shadowWidth = getResources().getDimension(R.dimen.viewer_page_shadow_width);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) shadow.getLayoutParams();
        layoutParams.height = epubState.epubPageHeight;
        layoutParams.topMargin = epubState.epubPageY;
        layoutParams.bottomMargin = epubState.epubPageY;
        shadow.setLayoutParams(layoutParams);
    }

    public void refreshEpubViewPager() {
        // Does nothing before the pager view is found. A fresh adapter replaces the old one so
        // every page is rebuilt for the new position count, colours or spacing; then the seek bar
        // is updated and the pager jumps back to the reading place.
        if (viewerEpubPager != null) {
            totalPosition = EpubUtil.getPositionByEpubPageNo(
                    epubState.isLand, epubState.isOddLeft,
                    parserManager.getTotalPageInSectionInfoList(),
                    parserManager.getTotalPageInSectionInfoList()) + 1;
            EpubPagerAdapter mEpubPagerAdapter = new EpubPagerAdapter(getFragmentManager());
            mEpubPagerAdapter.setPositionCount(totalPosition);
            viewerEpubPager.setAdapter(mEpubPagerAdapter);
            showProgressBar();
            EpubPageData epubPageData = parserManager.progressToPageData(epubState.readSection, epubState.readProgressInSection);
            turnToPageByPageNo(epubPageData);
        }
    }

    public void onLinkToUrl(String linkUrl) {
        // Null or empty links are ignored.
        if (!TextUtils.isEmpty(linkUrl)) {
            openUrl(linkUrl);
        }
    }

    public void turnToPageBySectionNo(int sectionNo) {
        // 获取合格的sectionNo
        sectionNo = parserManager.getValidSection(sectionNo);

        EpubPageData epubPageData = parserManager.progressToPageData(sectionNo, 0.0f);
        if (epubPageData.isInvalid()) return;
        turnToPageByPageNo(epubPageData);
    }

    public void turnToPageByPageNo(EpubPageData epubPageData) {
        // When the mapping check returns true, the position is stored and the whole pager is
        // rebuilt, and refreshEpubViewPager calls this method again. Otherwise the page is
        // converted to a book page number and then to a pager position.
        boolean result = parserManager.checkSectionMappingByPageData(epubPageData, 3);
        if (result) {
            epubState.readSection = epubPageData.sectionNo;
            // Stores the middle of the page: page 3 of 10 gives (3 - 0.5) / 10 = 0.25, between
            // that page's edges at 0.2 and 0.3.
            epubState.readProgressInSection = (epubPageData.pageNo - 0.5f) / ((float) epubPageData.pageSumInSection);
            refreshEpubViewPager();
        } else {
            int pageNo = parserManager.pageDataToBookPageNo(epubPageData);
            int position = EpubUtil.getPositionByEpubPageNo(
                    epubState.isLand, epubState.isOddLeft,
                    parserManager.getTotalPageInSectionInfoList(),
                    pageNo);
            turnPageByPosition(position);
        }
    }

    private void turnPageByPosition(int position) {
        // Moving to another position makes the pager call onPageSelected, with paging disabled
        // until the move animation ends. At the same position no selection event fires, so the
        // refresh is run directly.
        int crtPosition = viewerEpubPager.getCurrentItem();
        if (crtPosition != position) {
            epubState.disablePager = true;
            viewerEpubPager.setCurrentItem(position);
        } else {
            epubPageChangeListener.pageSelectedRefreshView(position);
        }
    }

    private void checkMappingByPageData(EpubPageData epubPageData) {
        // A newer check cancels the previous one, so only the latest reading place drives the
        // adapter refresh.
        if (checkSectionMappingTask != null) {
            checkSectionMappingTask.cancel(true);
            checkSectionMappingTask = null;
        }
        checkSectionMappingTask = new CheckSectionMappingTask();
        checkSectionMappingTask.executeOnExecutor(MyApplication.instance.executorService, epubPageData);
    }

    private void lowTurnPageCompleted() {
        // Debounce: each call pushes the record save 500 ms later, so three turns within half a
        // second start one LowTurnPageTask, 500 ms after the last turn.
        if (lowTurnPageRunnable != null) {
            mHandler.removeCallbacks(lowTurnPageRunnable);
        }
        lowTurnPageRunnable = new Runnable() {
            @Override
            public void run() {
                if (lowTurnPageTask != null) {
                    lowTurnPageTask.cancel(true);
                    lowTurnPageTask = null;
                }

                lowTurnPageTask = new LowTurnPageTask();
                lowTurnPageTask.executeOnExecutor(MyApplication.instance.executorService);
            }
        };

        mHandler.postDelayed(lowTurnPageRunnable, 500);
    }

    /******************************************Bookmark处理********************************************************/
    // 1.显隐书签Icon
    // 2.保存移除书签
    // 3.读书记录

    // 1.显隐书签 每页刷新时刷新，移除书签刷新
    private void refreshBookmarkIcon() {
        // Index 0 of the pair is the left page and the right page is the next number. In two-page
        // mode both pages get their icon, but only the left page's result sets the toolbar button.
        int leftPageNo = EpubUtil.getLeftRightPageNoByEpubPosition(epubState.isLand, epubState.isOddLeft, currentPosition)[0];
        int rightPageNo = leftPageNo + 1;
        int totalPageNum = parserManager.getTotalPageInSectionInfoList();
        boolean hasBookmark = false;
        if (epubState.isLand) {
            hasBookmark = refreshPageBookmark(leftPageNo, totalPageNum);
            refreshPageBookmark(rightPageNo, totalPageNum);
        } else {
            hasBookmark = refreshPageBookmark(leftPageNo, totalPageNum);
        }

        epubToolBarFragment.setBtnBookMarkImage(hasBookmark);
    }

    private boolean refreshPageBookmark(int pageNo, int totalPageNum) {
        boolean hasBookmark = false;
        // Pages outside the valid content range for this layout and reading mode get no icon and
        // report no bookmark.
        boolean result = PdfUtil.checkContentValidPage(epubState.isLand, !epubState.isOddLeft, totalPageNum, pageNo, epubState.shidu);

        if (!result) return hasBookmark; // 越界

        EpubPageData epubPageData = parserManager.pageNoToPageData(pageNo);

        if (epubPageData.isInvalid()) return hasBookmark; // 获取数据失败

        float tempProgressInSection = 0f;
        float tempProgress = 0f;
        int tempSectionNo = 0;
        if (epubPageData != null) {
            tempSectionNo = epubPageData.sectionNo;
            // A page covers progress from its start up to the next page's start, scaled by 100000
            // to match the stored int percent. Example: page 2 of 4 covers 25000 up to, but not
            // including, 50000; a bookmark at 50000 belongs to page 3.
            tempProgressInSection = ((float) epubPageData.pageNo - 1f) / ((float) epubPageData.pageSumInSection);
            tempProgress = ((float) epubPageData.pageNo) / ((float) epubPageData.pageSumInSection);
        }

        int tempProgressInt = (int) (tempProgressInSection * 100000.0F);
        int tempProgressRightInt = (int) (tempProgress * 100000.0F); // 向后取一下一页的书签，一一对应

        // Scans the bookmarks from the end and stops at the first one inside this page's range.
        for (int k = epubState.epubBookmarks.size() - 1; k >= 0; k--) {
            EpubBookmarkData bookmarkData = epubState.epubBookmarks.get(k);
            if (bookmarkData.sectionNo == tempSectionNo && bookmarkData.percent >= tempProgressInt && bookmarkData.percent < tempProgressRightInt) {
                hasBookmark = true;
                break;
            }
        }

        if (hasBookmark) {
            switchBookmarkIcon(pageNo, true);
        } else {
            switchBookmarkIcon(pageNo, false);
        }
        return hasBookmark;
    }

    private void switchBookmarkIcon(int pageNo, boolean isShow) {
        // The icon change goes to the page view registered at the current pager position, together
        // with the page number, so that view can pick the matching side of the spread.
        epubPageObserverManager.changePageBookmarkVisible(currentPosition, pageNo, isShow);
    }

    /**********************************************************************************************/
    /*目录按钮点击*/

    @Override
    public void onViewerEpubMenuClick(int sectionNo) {
        // Table-of-contents click: the parser resolves the section's page data, and invalid data
        // is ignored.
        EpubPageData epubPageData = parserManager.getEpubDataBySectionNo(sectionNo);
        if (!epubPageData.isInvalid()) {
            changePageWhileMenuClick(epubPageData);
        }
    }

    /*点击书签*/

    @Override
    public void onEpubBookmarkClick(int sectionNo, float percent) {
        // For a positive percent the resolved page is moved one page forward unless it is already
        // the section's last page; a percent of 0 keeps the resolved page.
        EpubPageData epubPageData = parserManager.progressToPageData(sectionNo, percent);
        if(percent > 0f && epubPageData.pageNo < epubPageData.pageSumInSection)epubPageData.pageNo++;
        if (!epubPageData.isInvalid()) {
            changePageWhileMenuClick(epubPageData);
        }
    }

    private void changePageWhileMenuClick(EpubPageData epubPageData) {
        EpubMenuFragment epubMenuFragment = (EpubMenuFragment) fragmentManager.findFragmentByTag("tag_frag_epub_menu");
        // dismissAllowingStateLoss lets the menu close even after the activity state has been
        // saved, before the jump is made.
        if (epubMenuFragment != null) epubMenuFragment.dismissAllowingStateLoss();
        turnToPageByPageNo(epubPageData);
    }

    public void onMenuHide() {
        epubToolBarFragment.onMenuHide();
    }

    /**
     * back事件
     **/

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the toolbar and is consumed; other keys go to the base
        // class.
        if (keyCode == KeyEvent.KEYCODE_MENU) { // 菜单键
            epubToolBarFragment.handleBtnSwitchToolClick();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onBackPressed() {
        // Fragments on the back stack are popped first; only with an empty back stack can back
        // close the book.
        int count = fragmentManager.getBackStackEntryCount();
        if (count == 0) {
            whetherQuit();
        } else {
            super.onBackPressed();
        }
    }

    private void whetherQuit() {
        // While the toolbar is visible, back only hides it, so a second back press is needed to
        // quit.
        if (epubState.toolBarVisible) {
            epubToolBarFragment.handleBtnSwitchToolClick();
        } else {
            quitBook();
        }
    }

    private void quitBook() {
        // Global viewer flags are cleared before resources are released; super.onBackPressed then
        // finishes the activity without running this class's onBackPressed again.
        MyApplication.instance.inViewer = false;
        MyApplication.instance.inViewerBookId = -1;
        clearResourceByQuitBook();
        sendQuitViewerBroadcast();
        super.onBackPressed();
    }

    /**
     * Task
     **/

    // 重新计算缓存的其余页码
    private class CalculateTotalPageTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            int totalSection = epubState.totalSection;
            for (int i = 1; i <= totalSection; i++) {
                if (isCancelled()) return false;
                parserManager.calculatePageSumInSection(i);
                if (isCancelled()) return false;

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // A failed or cancelled run leaves isTotalCalculated false; it is set before the
            // destroyed check, while the views are touched only on a live activity.
            if (isChangeSpaceParam || !isSuccess) return;

            isTotalCalculated = true;

            if (isDestroyed()) return;
            epubPageObserverManager.pageNumShow(currentPosition);
            int[] pageNoArray = EpubUtil.getLeftRightPageNoByEpubPosition(epubState.isLand, epubState.isOddLeft, currentPosition);

            EpubPageData epubPageData = parserManager.progressToPageData(epubState.readSection, epubState.readProgressInSection);
            int pageNo = parserManager.pageDataToMapPageNo(epubPageData);
            int leftPage;
            int rightPage;
            // Index 0 below 1 means no left page exists; the reading page then shows as the right
            // number with 0 on the left, otherwise the spread shows the reading page and the page
            // after it.
            if (pageNoArray[0] < 1) { // 超出，页码为0，不显示(双页、单页首页)
                leftPage = 0;
                rightPage = pageNo;
            } else {
                leftPage = pageNo;
                rightPage = pageNo + 1;
            }
            epubToolBarFragment.setNavigatorPageNum(leftPage, rightPage, parserManager.getTotalPageInMap());
            showProgressBar();
        }
    }

    // 低频阅读相关
    private class LowTurnPageTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // A read record is stored only for book type 1, with a timestamp in seconds, in two
            // places: the viewer worker and the database. The bookmark icons are refreshed
            // afterwards on the UI thread for every type.
            if (1 == epubState.book.type) {
                BookViewerWorker.getInstance().insertEpubReadRecord(epubState.bookId,
                        epubState.userId, epubState.readSection,
                        epubState.readProgressInSection, System.currentTimeMillis() / 1_000);

                DatabaseWorker.insertReadRecord(epubState.bookId, epubState.readSection);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            refreshBookmarkIcon();
        }
    }

    private class CheckSectionMappingTask extends AsyncTask<EpubPageData, Void, Integer> {

        @Override
        protected Integer doInBackground(EpubPageData... params) {
            // Returns 0 when cancelled before starting, which onPostExecute treats as nothing to
            // do.
            if (isCancelled()) return 0;

            EpubPageData epubPageData = params[0];

            parserManager.checkSectionMappingByPageData(epubPageData, 3);

            // Computes the position count the same way setViews does, after the parser has checked
            // mapping around the given page.
            int totalPage = EpubUtil.getPositionByEpubPageNo(
                    epubState.isLand, epubState.isOddLeft,
                    parserManager.getTotalPageInSectionInfoList(),
                    parserManager.getTotalPageInSectionInfoList()) + 1;

            return totalPage;
        }

        @Override
        protected void onPostExecute(Integer positionCount) {
            super.onPostExecute(positionCount);
            // The pager is rebuilt only when the activity is alive and the count changed; an
            // adapter of 50 positions with a new count of 52 is rebuilt, and an equal count is
            // left alone.
            if (!isDestroyed() && positionCount > 0) {
                if (viewerEpubPager.getAdapter().getCount() != positionCount) {
                    refreshEpubViewPager();
                }
            }
        }
    }

    // 刷新章节范围重计算任务
    private class RefreshEpubReadRangeTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Recomputes the readable range from shidu and shiduSectionNum around the current
            // reading page, then updates totalSection. Afterwards the pager is rebuilt, page
            // counting restarts, and page numbers and the seek bar stay hidden until that count
            // finishes.
            EpubPageData epubPageData = parserManager.progressToPageData(epubState.readSection, epubState.readProgressInSection);
            parserManager.refreshParseRange(epubState.shidu, epubState.shiduSectionNum, epubPageData, 3);
            epubState.totalSection = parserManager.getEpubSectionTotalCount();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (!isDestroyed()) {
                refreshEpubViewPager();
                restartCalculateTask();
                epubToolBarFragment.hiddenProgressSeekBar();
                epubToolBarFragment.hiddenNavigatorPageNum();
            }
        }
    }

    /**
     * EpubPage Observer，按position注册
     **/
    public interface EpubPageObserver {
        /**
         * Page views implement these calls and register under their pager position; the activity
         * calls them through EpubPageObserverManager.
         */
        void onChangePageBookmarkVisible(int pageNo, boolean isShow);

        void onPageColorChange();

        void onPageNumShow();

        boolean checkClickConfirmButton(float touchPointX, float touchPointY);

        boolean checkClickEmbedLink(float touchPointX, float touchPointY);
    }

    public class EpubPageObserverManager {

        /**
         * One observer per pager position; registering again at a position replaces the earlier
         * observer.
         */
        private SparseArray<EpubPageObserver> positionArray;

        public EpubPageObserverManager() {
            positionArray = new SparseArray<>();
        }

        public void clearObserver() {
            positionArray.clear();
        }

        public void registerObserver(int position, EpubPageObserver epubPageObserver) {
            positionArray.put(position, epubPageObserver);
        }

        public void unregisterObserver(int position) {
            positionArray.remove(position);
        }

        public void pageColorChange() {
            // The parser takes the new colour parameters first, then a rebuilt pager redraws every
            // page with them.
            parserManager.epubColorParamChange();
            if (!isDestroyed()) {
                refreshEpubViewPager();
            }
        }

        public void pageNumShow(int position) {
            // Each dispatch method does nothing, or returns false, when no observer is registered
            // at the position.
            EpubPageObserver epubPageObserver = positionArray.get(position);
            if (epubPageObserver != null) {
                epubPageObserver.onPageNumShow();
            }
        }

        public boolean checkClickConfirmButton(int position, float touchPointX, float touchPointY) {
            boolean isClick = false;
            EpubPageObserver epubPageObserver = positionArray.get(position);
            if (epubPageObserver != null) {
                isClick = epubPageObserver.checkClickConfirmButton(touchPointX, touchPointY);
            }
            return isClick;
        }

        public boolean checkClickEmbedLink(int position, float touchPointX, float touchPointY) {
            boolean isClick = false;
            EpubPageObserver epubPageObserver = positionArray.get(position);
            if (epubPageObserver != null) {
                isClick = epubPageObserver.checkClickEmbedLink(touchPointX, touchPointY);
            }
            return isClick;
        }

        public void changePageBookmarkVisible(int pagePosition, int pageNo, boolean isShow) {
            EpubPageObserver epubPageObserver = positionArray.get(pagePosition);
            if (epubPageObserver != null) {
                epubPageObserver.onChangePageBookmarkVisible(pageNo, isShow);
            }
        }
    }

    /**********************************************PageMove Listener************************************************/

    private class EpubPageMoveListener implements BookPageTransformer.PageMoveListener {

        @Override
        public void onPageMoving(View view, float position) {
            // The shadow is visible only while a page moves, offset by shadowWidth plus the
            // transformer's position value.
            shadow.setAlpha(1);
            shadow.setTranslationX(shadowWidth + position);
        }

        @Override
        public void onPageEndMove() {
            shadow.setAlpha(0);
            // Re-enables the pager that turnPageByPosition disabled before a programmatic move.
            epubState.disablePager = false;
        }
    }

    /**********************************************EpubToolBar Listener************************************************/

    private class EpubToolBarListener implements EpubToolBarFragment.OnEpubToolBarListener {
        @Override
        public void onQuitBookButtonClick() {
            quitBook();
        }

        /**
         * 书签相关
         */
        @Override
        public void onSwitchBookMark() {
            // In two-page mode the left page is toggled when it is valid content, otherwise the
            // right page; in single-page mode the left page is toggled.
            int[] pageNoArray = EpubUtil.getLeftRightPageNoByEpubPosition(epubState.isLand, epubState.isOddLeft, currentPosition);
            int leftPageNo = pageNoArray[0];
            int rightPageNo = leftPageNo + 1;
            int totalPage = parserManager.getTotalPageInSectionInfoList();

            if (epubState.isLand) {
                if (PdfUtil.checkContentValidPage(true, !epubState.isOddLeft, totalPage, leftPageNo, epubState.shidu)) {
                    switchPageBookMark(leftPageNo, totalPage);
                } else {
                    switchPageBookMark(rightPageNo, totalPage);
                }
            } else {
                switchPageBookMark(leftPageNo, totalPage);
            }
        }

        /**
         * @param pageNo 书签的页码
         */
        private void switchPageBookMark(int pageNo, int totalPage) {

            // Same validity check and the same 100000-scaled page range as refreshPageBookmark.
            boolean result = PdfUtil.checkContentValidPage(epubState.isLand, !epubState.isOddLeft, totalPage, pageNo, epubState.shidu);

            if (!result) {
                return; // 越界
            }

            EpubPageData epubPageData = parserManager.pageNoToPageData(pageNo);

            if (epubPageData.isInvalid()) return; // 获取数据失败

            float tempProgressInSection = 0f;
            float tempProgress = 0f;
            int tempSectionNo = 0;
            if (epubPageData != null) {
                tempSectionNo = epubPageData.sectionNo;
                tempProgressInSection = ((float) epubPageData.pageNo - 1f) / ((float) epubPageData.pageSumInSection);
                tempProgress = ((float) epubPageData.pageNo) / ((float) epubPageData.pageSumInSection);
            }

            int tempProgressInt = (int) (tempProgressInSection * 100000.0F);
            int tempProgressRightInt = (int) (tempProgress * 100000.0F);


            boolean isExist = false;
            // Unlike refreshPageBookmark, the loop keeps going and removes every bookmark in the
            // page's range; iterating from the end keeps the remaining indices valid while items
            // are removed.
            for (int k = epubState.epubBookmarks.size() - 1; k >= 0; k--) {
                EpubBookmarkData bookmarkData = epubState.epubBookmarks.get(k);
                if (bookmarkData.sectionNo == tempSectionNo && bookmarkData.percent >= tempProgressInt && bookmarkData.percent < tempProgressRightInt) {
                    isExist = true;
                    epubState.epubBookmarks.remove(bookmarkData);
                }
            }

            if (isExist) {
                switchBookmarkIcon(pageNo, false);
                epubToolBarFragment.setBtnBookMarkImage(false);

                BookViewerWorker.getInstance().deleteMemberEpubBookmarkByBookId(epubPageData, epubState.bookId, epubState.userId);
            } else {
                switchBookmarkIcon(pageNo, true);
                epubToolBarFragment.setBtnBookMarkImage(true);

                // A new bookmark stores the section, the page-start percent, an empty string and
                // the time in seconds; it is appended, then persisted using its index, which is
                // the last one.
                EpubBookmarkData bookmarkData = new EpubBookmarkData(tempSectionNo, tempProgressInt, "", (int) (System.currentTimeMillis() / 1_000));
                epubState.epubBookmarks.add(bookmarkData);
                BookViewerWorker.getInstance().addMemberEpubBookmark(epubState.epubBookmarks, epubState.epubBookmarks.size() - 1, pageNo,
                        parserManager, epubState.bookId, epubState.userId);
            }

        }

        /**
         * 刷新阅读范围
         */
        @Override
        public void onRefreshEpubReadRange() {
            // A newer range request cancels the previous task before starting on the application
            // executor.
            if (refreshEpubReadRangeTask != null) {
                refreshEpubReadRangeTask.cancel(true);
                refreshEpubReadRangeTask = null;
            }
            refreshEpubReadRangeTask = new RefreshEpubReadRangeTask();
            refreshEpubReadRangeTask.executeOnExecutor(MyApplication.instance.executorService);
        }

        /**
         * 换色
         */
        @Override
        public void onPageColorChange() {
            epubPageObserverManager.pageColorChange();
        }

        /**
         * 参数改变时
         */
        @Override
        public void onSpaceParamChange() {

            // Spacing changes alter every page count, so the mapping around the reading place is
            // checked, the page count restarts and, on a live activity, the pager is rebuilt with
            // page numbers and the seek bar hidden.
            parserManager.epubSpaceParamChange();
            EpubPageData epubPageData = parserManager.progressToPageData(epubState.readSection, epubState.readProgressInSection);
            parserManager.checkSectionMappingByPageData(epubPageData, 3);

            restartCalculateTask();

            if (!isDestroyed()) {
                refreshEpubViewPager();
                epubToolBarFragment.hiddenProgressSeekBar();
                epubToolBarFragment.hiddenNavigatorPageNum();
            }
        }

        /**
         * 刷新当前页面，暂未实现
         */
        @Override
        public void onRefreshCurrentPage() {

        }

        @Override
        public void onRefreshViewPager() {

        }

        /*点击返回上一章*/
        @Override
        public void onTurnToPrevSection() {
            // In two-page mode, when the left page is the last page of a section with more than
            // one page, the jump goes to that section's first page instead. Example: left shows
            // page 5 of 5 of section 3, so the target is section 3, page 1.
            if (epubState.isLand) {
                int[] pageNoArray = EpubUtil.getLeftRightPageNoByEpubPosition(epubState.isLand, epubState.isOddLeft, currentPosition);
                // 首先判断一下如果左页是当前章节的最后一页，那么就跳到该章节首页
                if (pageNoArray[0] > 0) {
                    EpubPageData leftEpubPageData = parserManager.pageNoToPageData(pageNoArray[0]);
                    if (!leftEpubPageData.isInvalid() && leftEpubPageData.pageSumInSection > 1 && leftEpubPageData.pageNo == leftEpubPageData.pageSumInSection) {
                        leftEpubPageData.pageNo = 1;
                        turnToPageByPageNo(leftEpubPageData);
                        return;
                    }
                }
            }

            EpubPageData epubPageData = parserManager.getPrevSection(epubState.readSection);
            // The jump happens only when the parser returns a section before the current one, so
            // the first section stays put.
            if (epubPageData.sectionNo < epubState.readSection) {
                turnToPageByPageNo(epubPageData);
            }
        }

        /*点击去下一章*/
        @Override
        public void onTurnToNextSection() {
            int sectionNo = epubState.readSection;
            // In two-page mode the base section is the one on the right page, so a spread that
            // spans two sections moves past the section shown on the right; a right page beyond
            // the last page keeps the reading section.
            if (epubState.isLand) {
                int[] pageNoArray = EpubUtil.getLeftRightPageNoByEpubPosition(epubState.isLand, epubState.isOddLeft, currentPosition);
                // 判断右边的页码是否超过总页数(双页末章节最后一页出现该情况)
                if (pageNoArray[1] <= parserManager.getTotalPageInSectionInfoList()) {
                    EpubPageData rightEpubPageData = parserManager.pageNoToPageData(pageNoArray[1]);
                    // 获取页码正常
                    if (!rightEpubPageData.isInvalid()) {
                        sectionNo = rightEpubPageData.sectionNo;
                    }
                }
            }
            EpubPageData epubPageData = parserManager.getNextSection(sectionNo);
            // Only a section number greater than the base moves the book, so the last section
            // stays put.
            if (epubPageData.sectionNo > sectionNo) {
                turnToPageByPageNo(epubPageData);
            }
        }

        /*当滑动页码进度条时*/
        @Override
        public void onProgressBarChange(int pageNo) {
            // Ignored until all sections are counted; the seek value is zero-based, so one is
            // added to get the map page number.
            if (!isTotalCalculated || isChangeSpaceParam) return;
            EpubPageData epubPageData = parserManager.mapPageNoToPageData(pageNo + 1);
            turnToPageByPageNo(epubPageData);
        }
    }

    /**********************************************PageChange Listener************************************************/

    private class EpubPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            pageSelectedRefreshView(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        public void pageSelectedRefreshView(int position) {
            // After a recreation, the first selection comes from the pager rebuild and is skipped;
            // on a first launch it is processed. Either way, later calls run normally.
            if (!isFirstCreate && isCreate) {
                isCreate = false;
                return; // 为了重建viewPager，手动配置的页面请求
            } else {
                isFirstCreate = false;
                isCreate = false;
            }

            currentPosition = position;

            // 更新阅读章节页码
            int[] pageNoArray = EpubUtil.getLeftRightPageNoByEpubPosition(epubState.isLand, epubState.isOddLeft, position);
            // The reading page is the left page, or the right page when there is no left page
            // (number below 1).
            int readPageNo = pageNoArray[0];
            if (readPageNo < 1) readPageNo = pageNoArray[1];

            EpubPageData epubPageData = parserManager.pageNoToPageData(readPageNo);

            epubState.readSection = epubPageData.sectionNo;
            // Stores the page midpoint as progress, the same formula used in turnToPageByPageNo.
            epubState.readProgressInSection = (epubPageData.pageNo - 0.5f) / ((float) epubPageData.pageSumInSection);

            if (!isTotalCalculated || isChangeSpaceParam) {
                epubToolBarFragment.hiddenNavigatorPageNum();
            } else {
                int pageNo = parserManager.pageDataToMapPageNo(epubPageData);
                int leftPage;
                int rightPage;
                if (pageNoArray[0] < 1) { // 超出，页码为0，不显示(双页、单页首页)
                    leftPage = 0;
                    rightPage = pageNo;
                } else {
                    leftPage = pageNo;
                    rightPage = pageNo + 1;
                }
                epubToolBarFragment.setNavigatorPageNum(leftPage, rightPage, parserManager.getTotalPageInMap());
            }

            // 检查缓存
            checkMappingByPageData(epubPageData);
            // 更新记录
            lowTurnPageCompleted();

            // 更新epub进度条
            if (!isTotalCalculated || isChangeSpaceParam) return;
            setProgressValue();
            // 只处理一边就行
            epubPageObserverManager.pageNumShow(position);
        }
    }

    /*****************************************Gesture Listener****************************************************/

    private class ViewerEpubGestureListener implements ViewerEpubGestureDetectorView.OnViewerEpubGestureListener {

        @Override
        public void turnPageToPrevious() {
            // Bounded by the first and last pager positions, so edge swipes do nothing.
            if (currentPosition > 0) {
                turnPageByPosition(currentPosition - 1);
            }
        }

        /*翻到下一页*/
        @Override
        public void turnPageToNext() {
            if (currentPosition < totalPosition - 1) {
                turnPageByPosition(currentPosition + 1);
            }
        }

        @Override
        public void switchToolBar() {
            epubToolBarFragment.handleBtnSwitchToolClick();
        }

        @Override
        public void onDownCallBack(float downPointX, float downPointY) {
            epubToolBarFragment.showSwitchBtnAndDelayHidden();
        }

        /**
         * Tap hit tests go to the page view registered at the current position; with none
         * registered the tap is not claimed.
         */
        @Override
        public boolean onCheckConfirmButton(float touchPointX, float touchPointy) {
            return epubPageObserverManager.checkClickConfirmButton(currentPosition, touchPointX, touchPointy);
        }

        @Override
        public boolean onCheckEmbedLink(float touchPointX, float touchPointy) {
            return epubPageObserverManager.checkClickEmbedLink(currentPosition, touchPointX, touchPointy);
        }

        @Override
        public void onLongPressCallBack(MotionEvent e){

        }
    }

    /**
     * Clears both the fragment's copy and this field, so a later recreation does not reattach a
     * finished task.
     */
    public void setInitParserTaskNull() {
        getViewerDataFragment().setInitParserTask(null);
        initParserTask = null;
    }

    public void initParserFinish(boolean isSuccess) {
        // On success, page size and parsing come first, then the toolbar fragment (which setViews
        // needs), then the pager and listeners, then the first rebuild. On failure the book is
        // quit. The task reference is cleared in both cases.
        if(isSuccess) {
            initParserSuccess = true;
            initEpubDisplayData();
            initToolBarView();
            setViews();
            refreshEpubViewPager();
        }else {
            initParserSuccess = false;
            quitBook();
        }
        setInitParserTaskNull();
    }

    /**
     * Result of the last parser initialisation, set in initParserFinish.
     */
    public boolean initParserSuccess;
}
