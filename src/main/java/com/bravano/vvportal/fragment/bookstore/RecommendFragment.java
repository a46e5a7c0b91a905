/*
 * Shows the bookstore's recommendation channels in a pull-to-refresh list, and stacks child pages
 * (search, book detail, more, series) over it in a child container. It never reads channel data
 * when asked: it sends a "get_rec_data" local broadcast, and RecReceiver gets "return_rec_data",
 * reads the channels from the activity's data fragment and hands them to the adapter. Server
 * fetches run on the app executor through RequestWorker. Failures show a toast and end the
 * refresh. fragStack mirrors the open child pages and is saved in the state Bundle, while
 * pagePositionArray is kept through the data fragment. Pager swiping is off while any child page
 * is open.
 */
package com.bravano.vvportal.fragment.bookstore;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.customview.pullrefreshlayout.RefreshLayout;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.fragment.RVBaseFragment;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.interfaces.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.OnGetBookDetailDataListener;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.interfaces.OnOpenSearchListener;
import com.bravano.vvportal.interfaces.OnRecommendPageSelectedListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.store.RecommendAdapter;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.ItemTypeWorker;
import com.bravano.vvportal.worker.QRCodeWorker;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;
import com.bravano.vvportal.worker.uiworker.RecommendWorker;

import java.util.ArrayList;

public class RecommendFragment extends RVBaseFragment implements OnRecommendPageSelectedListener, RefreshLayout.OnRefreshListener
        , View.OnClickListener, OnBookItemClickListener, OnOpenBookDetailListener
        , OnOpenSearchListener, OnOpenMoreListener
        , OnFragReturnClickListener, OnGetBookDetailDataListener, BookSetChannelClickListener, BookSetChannelPageChangeListener {

    /**
     * Bundle key under which fragStack is saved and restored.
     */
    private static final String KEY_CHILD_FRAG_LIST = "KEY_CHILD_FRAG_LIST";

    /**
     * Set in onAttach by a cast, so attaching to any activity other than BookStoreActivity throws
     * ClassCastException.
     */
    private BookStoreActivity mActivity;

    /**
     * Tag put on this instance's network requests so onDestroy can cancel just those.
     */
    private String volleyTag;

    private PullRefreshRecyclerView ptr;
    private RecyclerView rv;

    private RecommendAdapter adapter;

    /**
     * Set in onCreateView from MyApplication's appType (1, 4, and 3 or 5 respectively) and passed
     * to the adapter.
     */
    private boolean isSingle, isPackage, isStore;

    private ImageView btnSearch, btnScan;

    private View rlTitle;

    /**
     * Passed as the back stack name to every FragmentWorker add call.
     */
    private static final String BACK_STACK = null;
    /**
     * Tags of the open child pages in the order they were opened. addToStack pushes, popStack
     * removes the last, and popRecFrag and popToRec clear it.
     */
    public ArrayList<String> fragStack;

    private LinearLayoutManager linearLayoutManager;

    /**
     * Maps an adapter holder position to the page its inner pager shows. It is shared with the
     * adapter and updated by onPageSelected.
     */
    private SparseIntArray pagePositionArray;

    public static RecommendFragment newInstance() {
        return new RecommendFragment();
    }

    @Override
    public void onDestroy() {
        // Cancels pending requests for this instance and drops the receiver registered in
        // onCreate, so no callback reaches a destroyed fragment.
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        if (adapter != null)
            adapter.releaseBigBannerData();
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BookStoreActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentWorker.fragmentBugFix(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here rather than in onAttach so the activity has finished creating before it
        // can call back.
        mActivity.setOnRecommendPageSelectedListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The timestamp keeps the tag distinct between instances, so cancelling one does not touch
        // another's requests.
        volleyTag = "frag_recommend" + System.currentTimeMillis();

        if (savedInstanceState != null) {
            // 已有fragment列表时，恢复
            fragStack = savedInstanceState.getStringArrayList(KEY_CHILD_FRAG_LIST);
        } else {
            // 起生一个list
            fragStack = new ArrayList<>();
        }
        // The receiver lives from onCreate to onDestroy, not with the view, so replies can arrive
        // while the view is being rebuilt.
        initReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 保存fragment列表
        outState.putStringArrayList(KEY_CHILD_FRAG_LIST, fragStack);
        // The array goes to the data fragment rather than the Bundle; restoreData reads it back
        // from there.
        mActivity.getDataFragment().savePagePositionArray(pagePositionArray);
    }

    /**
     * savedInstanceState is not read. Positions come from the data fragment, or start empty if it
     * holds none.
     */
    private void restoreData(Bundle savedInstanceState) {
        pagePositionArray = mActivity.getDataFragment().getPagePositionArray();
        if (pagePositionArray == null)
            pagePositionArray = new SparseIntArray();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recommend, container, false);

        // Must run before setViews, because the adapter is built with pagePositionArray.
        restoreData(savedInstanceState);

        isSingle = MyApplication.instance.appInfo.appType == 1;
        isPackage = MyApplication.instance.appInfo.appType == 4;
        isStore = MyApplication.instance.appInfo.appType == 3 || MyApplication.instance.appInfo.appType == 5;

        getViews(view);
        setViews();
        // Asks for cached DB data without clearing page positions or scrolling. The list fills
        // only when "return_rec_data" comes back.
        getRecDataFromDataFragment(true, false, false);

        // 检查是否有已打开的fragment
        FragmentWorker.checkFrag(savedInstanceState, getChildFragmentManager(), fragStack, this, this, this, this, this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The banner gallery runs only between onStart and onStop.
        if (adapter != null)
            adapter.startGallery();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null)
            adapter.stopGallery();
    }

    private void getViews(View view) {
        ptr = (PullRefreshRecyclerView) view.findViewById(R.id.ptr_recommend);
        // The RecyclerView is the inner view of the pull-refresh wrapper, not a separate layout
        // child.
        rv = (RecyclerView) ptr.getRefreshView();
        btnSearch = (ImageView) view.findViewById(R.id.btn_rec_search);
        btnScan = (ImageView) view.findViewById(R.id.btn_rec_scan);

        rlTitle = view.findViewById(R.id.rl_rec_title);
    }

    private void setViews() {
        // whether set btnScan Visible
        QRCodeWorker.setBtnScanVisible(btnScan);

        rv.setHasFixedSize(true);

        linearLayoutManager = new LinearLayoutManager(mActivity);
        rv.setLayoutManager(linearLayoutManager);

        // setAdapter
        adapter = new RecommendAdapter(
                mActivity
                , ptr
                , isSingle
                , isPackage
                , isStore
                , pagePositionArray
                , this, this, this, this);
        rv.setAdapter(adapter);

        // set ThemeColor
        UIWorker.setTitleBarThemeColor(rlTitle);

        setListeners();
    }

    private void setListeners() {
        ptr.setOnRefreshListener(this);
        btnSearch.setOnClickListener(this);
        btnScan.setOnClickListener(this);

        // Consumes every touch on the title bar, so touches there never reach the list or pager
        // underneath.
        rlTitle.setOnTouchListener(new View.OnTouchListener() {
                                       @Override
                                       public boolean onTouch(View v, MotionEvent event) {
                                           return true;
                                       }
                                   });

        // Records the last fully visible item in the inherited rvLastPosition.
        // handleGetDataFromDataFrag scrolls back to it after a reload.
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (linearLayoutManager != null) {
                    rvLastPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                }
            }
        });

        // Only the search button's clickability is toggled; the scan button is untouched.
        setBtnClickable(true);
    }

    private void setBtnClickable(boolean clickable) {
        btnSearch.setClickable(clickable);
    }

    @Override
    public void onRecommendPageSelected() {
        getRecDataFromDataFragment(true, false, false);
        getRecDataFromServer(true);
    }

    /**
     * whetherCheck true sends the request only when needSendRequest(0) agrees. A pull-to-refresh
     * passes false and always requests. The response is handed to RecommendWorker for parsing.
     * Errors, exceptions and no network all go through getDataFromServerFail.
     */
    private void getRecDataFromServer(final boolean whetherCheck) {
        if (RequestWorker.networkIsAvailable()) {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!whetherCheck || RequestWorker.needSendRequest(0))
                            RequestWorker.getPageData(volleyTag, 1, new VVPRequestCallback() {

                                @Override
                                public void onResponse(String response) {
                                    RecommendWorker.getInstance().parseRecData(response);
                                }

                                @Override
                                public void onError() {
                                    getDataFromServerFail();
                                }
                            });
                    } catch (Exception e) {
                        getDataFromServerFail();
                        LogTool.error(e);
                    }
                }
            });
        } else {
            getDataFromServerFail();
        }
    }

    /**
     * The three flags ride on the request broadcast. The reply handled here reads back the clear
     * and scroll flags. For example, a login sends (true, true, true).
     */
    public void getRecDataFromDataFragment(boolean whetherGetDbData, boolean whetherClearPosition, boolean scroll) {
        Intent intent = new Intent("get_rec_data");
        intent.putExtra("bundle_key_whether_get_db_data", whetherGetDbData);
        intent.putExtra("bundle_key_whether_clear_pager_position_array", whetherClearPosition);
        intent.putExtra("bundle_key_whether_scroll_rv", scroll);

        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent);
    }

    private RecReceiver mReceiver;

    /**
     * Each action is dispatched in RecReceiver.onReceive.
     */
    private void initReceiver() {
        mReceiver = new RecReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("return_rec_data");
        mFilter.addAction("rec_success");
        mFilter.addAction("rec_fail");
        mFilter.addAction("login_success");
        mFilter.addAction("logout_success");
        mFilter.addAction("quit_viewer");
        mFilter.addAction("update_item_success");
        mFilter.addAction("update_item_list_success");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    @Override
    public void onPullDown(float y) {

    }

    @Override
    public void onRefresh() {
        // Marked true while pulling; setPtrOver sets it back to false on both success and failure.
        MyApplication.instance.recOrHomePageRefreshing = true;

        getRecDataFromServer(false);
    }

    /**
     * Used for every failure path: a toast, then the same finish as a success.
     */
    private void getDataFromServerFail() {
        mActivity.networkErrorToast();
        setPtrOver();
    }

    @Override
    public void onRefreshOver() {

    }

    /**
     * Runs on every data reply as well as on failure. It ends the refresh animation if the view
     * exists and tells the activity to reload other pages from the DB.
     */
    private void setPtrOver() {
        MyApplication.instance.recOrHomePageRefreshing = false;
        if (ptr != null)
            ptr.refreshOver();

        // 其他页面刷新
        mActivity.refreshPopDataFromDb();
    }

    @Override
    public void onClick(View v) {
        // A click that follows the previous one too quickly is ignored.
        if (UITool.quickClick()) return;
        switch (v.getId()) {
            case R.id.btn_rec_scan:
                mActivity.startScan();
                break;

            case R.id.btn_rec_search:
                addSearchFragment(null);
                break;
        }
    }

    // 搜索页
    private void addSearchFragment(String word) {
        // FragmentWorker places the page in frag_container_rec and returns its tag. The tag is
        // pushed so fragStack stays in step with the child back stack, and swiping is blocked so
        // the pager cannot leave while the page is open.
        String tag = FragmentWorker.addSearchFrag(getChildFragmentManager(), word, BACK_STACK, R.id.frag_container_rec, this, fragStack);
        addToStack(tag);
        // 禁止手动滑动
        mActivity.setPagerScroll(false);
    }

    // 书籍详细页
    public void addBookDetailFragment(int bookId, int bookCompanyId, String bookCompanyIdentifier, String bookIdentifier) {
        String tag = FragmentWorker.addBookDetailFragment(getChildFragmentManager(), bookId, bookCompanyId, bookCompanyIdentifier, bookIdentifier, BACK_STACK, R.id.frag_container_rec, this, this, this, this, this, fragStack);
        addToStack(tag);
        // 禁止手动滑动
        mActivity.setPagerScroll(false);
    }

    // 更多页
    private void addMoreFragment(int id, String identifier, int type, String title) {
        String tag = FragmentWorker.addMoreFragment(getChildFragmentManager(), id, identifier, type, title, BACK_STACK, R.id.frag_container_rec, this, this, this, fragStack);
        addToStack(tag);
        // 禁止手动滑动
        mActivity.setPagerScroll(false);

    }

    public void addSeriesFrag(int seriesId, String seriesIdentifier, String seriesName) {
        String tag = FragmentWorker.addSeriesDetailFragment(getChildFragmentManager(), seriesId, seriesIdentifier, seriesName,
                BACK_STACK, R.id.frag_container_rec, this, this, this, fragStack);
        addToStack(tag);
        // 禁止手动滑动
        mActivity.setPagerScroll(false);
    }

    /**
     * fragStack is null-free from onCreate onward, unless a restored Bundle lacks the key.
     */
    private void addToStack(String tag) {
        fragStack.add(tag);
    }

    /**
     * Does nothing on an empty stack, so an extra pop cannot throw.
     */
    private void popStack() {
        int size = fragStack.size();
        if (size > 0) {
            fragStack.remove(size - 1);
        }
    }

    @Override
    public void onSliderItemClick(Book book) {
        // Slider items with id -1 open nothing.
        if (book.id != -1)
            addBookDetailFragment(book.id, book.companyId, book.companyIdentifier, book.identifier);
    }

    @Override
    public void onOpenBookDetail(Book book) {
        addBookDetailFragment(book.id, book.companyId, book.companyIdentifier, book.identifier);
    }

    @Override
    public void onOpenSearch(String word) {
        addSearchFragment(word);
    }

    @Override
    public void onOpenMoreFragment(int id, String identifier, int type, String title) {
        addMoreFragment(id, identifier, type, title);
    }

    @Override
    public void onReturnClick() {
        popRecFrag();
    }

    /**
     * A detail page fetched new data, so this list and the activity's other pages reload from the
     * DB.
     */
    @Override
    public void OnGetBookDetailData() {
        getRecDataFromDataFragment(true, false, false);
        // 其他页面刷新
        mActivity.refreshPopDataFromDb();
    }

    /**
     * Payment and login clicks are handled by no code here.
     */
    @Override
    public void onClickToPay(int itemId, int type, int bookType, String name, String companyIdentifier, String identifier, int companyId, String cover) {

    }

    @Override
    public void onClickToLogin() {

    }

    @Override
    public void onClickToUrl(String url) {
        mActivity.openUrl(url);
    }

    @Override
    public void onClickSeriesDetailNoUrl(Series series) {
        addSeriesFrag(series.id, series.identifier, series.name);
    }

    @Override
    public void onClickSeriesDetailWithUrl(Series series) {
        if (series != null) {
            // URL-type series open through the activity; others open a series page. A null series
            // is ignored.
            if (ItemTypeWorker.isUrlSeries(series.type)) {
                mActivity.openUrl(series.url);
            } else {
                addSeriesFrag(series.id, series.identifier, series.name);
            }
        }
    }

    @Override
    public void onClickBookDetail(Book book) {
        addBookDetailFragment(book.id, book.companyId, book.companyIdentifier, book.identifier);
    }

    @Override
    public void onPageSelected(int pagerPosition, int holderPosition) {
        // Key is the holder position, value is the page. A banner at holder 0 moved to page 3
        // stores put(0, 3).
        pagePositionArray.put(holderPosition, pagerPosition);
    }

    /**
     * Returns true when no child page is open, so the caller can handle back itself. Returns false
     * after popping one. With count 1, the pop empties the container, so swiping is turned back
     * on. The tag is removed before returnFrag, so FragmentWorker sees the stack without the page
     * being closed.
     */
    public boolean popRecFrag() {
        boolean result = true;

        FragmentManager manager = getChildFragmentManager();
        int count = manager.getBackStackEntryCount();
        if (count == 0) {
            fragStack.clear();
        } else {
            if (count == 1) {
                // 设置可以滑动
                mActivity.setPagerScroll(true);
            }
            popStack();
            // 弹出操作
            FragmentWorker.returnFrag(manager, count, fragStack);
            result = false;
        }

        return result;
    }

    /**
     * Closes all child pages at once, then empties fragStack and turns swiping back on.
     */
    public void popToRec() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentWorker.popToRecDisTop(childFragmentManager);

        fragStack.clear();

        // 设置可以滑动
        mActivity.setPagerScroll(true);
    }

    /**
     * Reads the flags echoed in the reply, then loads channels from the data fragment. Scrolling
     * is skipped when the adapter was empty before this refresh, since there is no earlier place
     * to return to. For example, after a login with 12 items and rvLastPosition 7, the data is
     * replaced and the list scrolls to 7. An inherited resetRVLastPosition also forces one scroll
     * and is then cleared.
     */
    private void handleGetDataFromDataFrag(Intent intent) {
        boolean whetherClearPosition = intent.getBooleanExtra("bundle_key_whether_clear_pager_position_array", false);
        boolean whetherScrollRV = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        // get RecData From DB
        ArrayList<Channel> channels = mActivity.getDataFragment().getRecData();

        setPtrOver();
        if (adapter.getRealCount() == 0) {
            whetherScrollRV = false;
        }
        adapter.refreshData(channels, whetherClearPosition);

        if (whetherScrollRV || resetRVLastPosition) {
            resetRVLastPosition = false;
            rv.scrollToPosition(rvLastPosition);
        }
    }

    /**
     * The login state changed, so page positions are cleared and the list returns to where it was.
     */
    private void handleLoginAndLogout() {
        getRecDataFromDataFragment(true, true, true);
    }

    class RecReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the tool takes the intent (true), handling stops here.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                case "quit_viewer":
                    getRecDataFromDataFragment(true, false, false);
                    break;
                // The fresh server data is now in the DB. It is reloaded with page positions
                // cleared, then the bookstore refresh broadcast is sent.
                case "rec_success":
                    getRecDataFromDataFragment(true, true, false);
                    BroadcastTool.sendBSRefresh();
                    break;
                case "rec_fail":
                    getDataFromServerFail();
                    break;
                case "return_rec_data":
                    handleGetDataFromDataFrag(intent);
                    break;
                case "login_success":
                case "logout_success":
                    handleLoginAndLogout();
                    break;
                // Both item update actions just reload cached data with no clearing or scrolling.
                case "update_item_success":
                case "update_item_list_success":
                    getRecDataFromDataFragment(true, false, false);
                    break;
            }
        }
    }

}
