/*
 * Shows a pull-to-refresh list of popular book channels for BookStoreActivity, driven by local
 * broadcasts. Data is requested with get_pop_data, and on return_pop_data the list is read from
 * the activity's data fragment, the refresh indicator is stopped and the adapter is refilled. A
 * pull-down sets refreshFlag and requests rank data on the application executor; dis_rank_success
 * with key_worker_flag 31 triggers a reload plus a bookstore refresh broadcast, and the next
 * setPtrOver makes the activity reload its recommended data once. Closing the viewer, item
 * updates, login and logout also cause reloads. The scroll position lives in fields inherited from
 * RVBaseFragment.
 */
package com.bravano.vvportal.fragment.bookstore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.customview.pullrefreshlayout.RefreshLayout;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.fragment.RVBaseFragment;
import com.bravano.vvportal.interfaces.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.store.DiscoverPopAdapter;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.DiscoverWorker;

import java.util.ArrayList;

public class DiscoverFragmentPop extends RVBaseFragment implements RefreshLayout.OnRefreshListener{
    private BookStoreActivity mActivity;
    private OnOpenMoreListener mOnOpenMoreListener;
    private OnBookItemClickListener mOnBookItemClickListener;
    private PullRefreshRecyclerView ptr;
    private RecyclerView rv;
    private PopReceiver mReceiver;
    private LinearLayoutManager linearLayoutManager;
    private DiscoverPopAdapter adapter;
    private String VOLLEY_TAG;
    /**
     * True from a pull-down until the next setPtrOver, which then asks the activity for
     * refreshRecDataFromDb exactly once and clears it.
     */
    private boolean refreshFlag;

    public static DiscoverFragmentPop newInstance() {
        return new DiscoverFragmentPop();
    }

    /**
     * Both listeners are stored for setViews and applied straight away when the adapter already
     * exists, so the call order against view creation does not matter.
     */
    public void setClickListener(OnBookItemClickListener lb, OnOpenMoreListener l) {
        this.mOnBookItemClickListener = lb;
        this.mOnOpenMoreListener = l;
        if (adapter != null) {
            adapter.setClickListener(lb, l);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any activity other than BookStoreActivity throws ClassCastException here;
        // networkErrorToast, refreshRecDataFromDb and getDataFragment are called on it later.
        mActivity = (BookStoreActivity) activity;
    }

    @Override
    public void onDestroy() {
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        // The receiver is unregistered only here, so it keeps receiving after onDestroyView while
        // the fragment lives.
        MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The per-instance tag lets onDestroy cancel only this fragment's queued requests.
        VOLLEY_TAG = "frag_discover_pop" + System.currentTimeMillis();
        initReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover_pop, container, false);
        restoreData(savedInstanceState);

        getViews(view);
        setViews();
        setListeners();

        // Asks for cached data without scrolling; the adapter starts with null data until
        // return_pop_data is handled.
        getDataFromDataFragment(true, false);

        return view;
    }

    /**
     * Nothing is read back here, so the inherited resetRVLastPosition and rvLastPosition keep
     * whatever values the base class gives them.
     */
    private void restoreData(Bundle savedInstanceState) {

    }

    private void getViews(View view) {
        ptr = (PullRefreshRecyclerView) view.findViewById(R.id.ptr_discover_pop);
        rv = (RecyclerView)ptr.getRefreshView();
    }

    private void setViews() {
        rv.setHasFixedSize(true);

        linearLayoutManager = new LinearLayoutManager(mActivity);
        rv.setLayoutManager(linearLayoutManager);

        adapter = new DiscoverPopAdapter(mActivity, null);
        adapter.setClickListener(mOnBookItemClickListener, mOnOpenMoreListener);
        rv.setAdapter(adapter);

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Updates the inherited rvLastPosition with the last fully visible row, e.g. 6
                // when rows 2 to 6 are fully shown; it can be -1 when none is.
                if(linearLayoutManager != null)
                    rvLastPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
            }
        });
    }

    private void setListeners() {
        ptr.setOnRefreshListener(this);
    }

    /**
     * Public so other code can force a reload; the scroll flag travels in the request and is read
     * back from the return_pop_data intent.
     */
    public void getDataFromDataFragment(boolean whetherGetDbData, boolean scroll) {
        Intent i = new Intent("get_pop_data");
        i.putExtra("bundle_key_whether_get_db_data", whetherGetDbData);
        i.putExtra("bundle_key_whether_scroll_rv", scroll);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void initReceiver() {
        mReceiver = new PopReceiver();

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("quit_viewer");
        mFilter.addAction("dis_rank_success");
        mFilter.addAction("dis_rank_fail");
        mFilter.addAction("return_pop_data");
        mFilter.addAction("login_success");
        mFilter.addAction("logout_success");
        mFilter.addAction("update_item_success");
        mFilter.addAction("update_item_list_success");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    @Override
    public void onPullDown(float percent) {

    }

    @Override
    public void onRefresh() {
        // Marks the refresh as user-started, so its completion also triggers refreshRecDataFromDb.
        refreshFlag = true;
        getRankData(VOLLEY_TAG, false);
    }

    /**
     * Stops the indicator first, which also runs the pending refreshRecDataFromDb when this
     * failure ends a pull-down.
     */
    private void getServerDataFail() {
        setPtrOver();
        mActivity.networkErrorToast();
    }

    @Override
    public void onRefreshOver() {

    }

    /**
     * Called both on failure and on every return_pop_data, so it is the single place where a
     * pull-down finishes.
     */
    private void setPtrOver() {
        if (ptr != null) {
            ptr.refreshOver();
        }

        if (refreshFlag) {
            mActivity.refreshRecDataFromDb();
            refreshFlag = false;
        }
    }

    /**
     * When whetherCheck is true the request goes out only if RequestWorker.needSendRequest(2)
     * agrees; page type 2 is also passed to getPageData.
     */
    public void getRankData(final String tag, final boolean whetherCheck) {
        if (RequestWorker.networkIsAvailable()) {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!whetherCheck || RequestWorker.needSendRequest(2)) {
                                RequestWorker.getPageData(tag, 2, new VVPRequestCallback() {
                                    @Override
                                    public void onResponse(String s) {
                                        // Parsed data reaches this fragment later as
                                        // dis_rank_success or dis_rank_fail with flag 31.
                                        DiscoverWorker.parseRankData(s);
                                    }

                                    @Override
                                    public void onError() {
                                        getServerDataFail();
                                    }
                                });
                        }
                    } catch (Exception e) {
                        // Exceptions while starting the request are reported as a network failure
                        // so the indicator and refreshFlag are still settled.
                        getServerDataFail();
                        LogTool.error(e);
                    }
                }
            });
        } else {
            // Without network the failure path runs at once on the calling thread.
            getServerDataFail();
        }
    }

    public void handlePopDataFromDataFrag(Intent intent) {
        // The list is taken from the activity's data fragment, not from the intent.
        ArrayList<Channel> c = mActivity.getDataFragment().getPopData();
        boolean whetherScrollRV = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);

        adapter.refreshData(c);

        if (whetherScrollRV || resetRVLastPosition) {
            // Cleared before scrolling, so a restored position is applied only once, unlike an
            // explicit scroll request, which applies each time.
            resetRVLastPosition = false;
            rv.scrollToPosition(rvLastPosition);
        }
    }

    private void handleLoginAndLogout(){
        // Reloads and scrolls to the row last tracked while scrolling.
        getDataFromDataFragment(true, true);
    }

    class PopReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // When sendLocalBroadcastDelay returns true this call handles nothing.
            boolean stage = BroadcastTool.sendLocalBroadcastDelay(mActivity, intent);
            if (!stage) {
                String action = intent.getAction();
                int flag = intent.getIntExtra("key_worker_flag", -1);
                switch (action) {
                    case "dis_rank_success":
                        // Only flag 31 counts; the reload does not scroll, and the indicator stops
                        // when return_pop_data arrives.
                        if (flag == 31) {
                            getDataFromDataFragment(true, false);
                            //推荐列表刷新
                            BroadcastTool.sendBSRefresh();
                        }
                        break;
                    //关闭阅读页
                    case "quit_viewer":
                        getDataFromDataFragment(true, false);
                        break;
                    case "dis_rank_fail":
                        if (flag == 31) {
                            getServerDataFail();
                        }
                        break;
                    case "return_pop_data":
                        // Ending the refresh before refilling makes the pending
                        // refreshRecDataFromDb run even if this reply came from another reload.
                        setPtrOver();
                        handlePopDataFromDataFrag(intent);
                        break;
                    case "login_success":
                        handleLoginAndLogout();
                        break;
                    case "logout_success":
                        handleLoginAndLogout();
                        break;
                    case "update_item_success":
                    case "update_item_list_success":
                        // Both item-update actions reload cached data without moving the list.
                        getDataFromDataFragment(true, false);
                        break;
                }
            }
        }
    }
}
