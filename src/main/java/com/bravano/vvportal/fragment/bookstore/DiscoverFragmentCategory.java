/*
 * Shows a pull-to-refresh list of book categories and keeps it in step with the hosting
 * BookStoreActivity through local broadcasts. The fragment never fills its list from a network
 * reply directly: it sends get_category_data, and when return_category_data arrives it reads the
 * categories from the activity's data fragment and hands them to the adapter. A pull-down runs a
 * category request on the application executor, and completion comes back as dis_index_success or
 * dis_index_fail tagged with key_worker_flag 30. The last fully visible row is tracked while
 * scrolling, saved with the instance state and scrolled back to when data returns.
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
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.fragment.VVPBaseFragment;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.store.DiscoverCategoryAdapter;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.DiscoverWorker;

import java.util.ArrayList;

public class DiscoverFragmentCategory extends VVPBaseFragment implements RefreshLayout.OnRefreshListener {

    /**
     * Registered in onCreate and unregistered in onDestroy, so it outlives the view; handlers that
     * use adapter or rv depend on onCreateView having already run.
     */
    private CategoryReceiver mReceiver;
    private OnOpenMoreListener mOnOpenMoreListener;
    private BookStoreActivity mActivity;
    private PullRefreshRecyclerView ptr;
    private RecyclerView rv;
    private LinearLayoutManager linearLayoutManager;
    private DiscoverCategoryAdapter adapter;
    private String VOLLEY_TAG;
    /**
     * Set only from saved state and never cleared in this class, so once restored every later
     * return_category_data scrolls to rvLastPosition.
     */
    private boolean resetRvLastPosition;
    /**
     * Last completely visible adapter position, rewritten on every scroll event; it can be
     * RecyclerView.NO_POSITION (-1) when no row is fully visible.
     */
    private int rvLastPosition;

    public static DiscoverFragmentCategory newInstance() {
        return new DiscoverFragmentCategory();
    }

    /**
     * The listener can arrive before or after the view exists: it is kept for setViews and also
     * pushed into the adapter at once if the adapter is already built.
     */
    public void setOnOpenMoreListener(OnOpenMoreListener l) {
        mOnOpenMoreListener = l;
        if (adapter != null) {
            adapter.setClickListener(mOnOpenMoreListener);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to any other activity type throws ClassCastException; later code relies on
        // networkErrorToast and getDataFragment from this activity.
        mActivity = (BookStoreActivity) activity;
    }

    @Override
    public void onDestroy() {
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The timestamp suffix gives each instance its own tag, so cancelAll in onDestroy drops
        // only the requests this fragment queued.
        VOLLEY_TAG = "frag_discover_cate" + System.currentTimeMillis();
        initReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("bundle_key_rv_position", rvLastPosition);
        // The saved flag is always true, so a recreated fragment scrolls back to the saved row
        // when its first data reply arrives.
        outState.putBoolean("bundle_key_reset_rv_position", true);
    }

    private void restoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            rvLastPosition = savedInstanceState.getInt("bundle_key_rv_position", 0);
            resetRvLastPosition = savedInstanceState.getBoolean("bundle_key_reset_rv_position", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover_category, container, false);

        // Restoring before the data request means position and flag are already set when
        // return_category_data is handled.
        restoreData(savedInstanceState);

        getViews(view);
        setViews();
        setListeners();

        // A fresh creation starts at the top even if the field still holds a position from an
        // earlier view of this instance.
        if(savedInstanceState == null) {
            rvLastPosition = 0;
        }

        // Requests cached data without scrolling; the list stays empty until the reply broadcast
        // is handled.
        getDataFromFragment(true, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void getViews(View view) {
        ptr = (PullRefreshRecyclerView) view.findViewById(R.id.discover_category_ptr);
        rv = (RecyclerView) ptr.getRefreshView();
    }

    private void setViews() {
        rv.setHasFixedSize(true);

        linearLayoutManager = new LinearLayoutManager(mActivity);
        rv.setLayoutManager(linearLayoutManager);

        adapter = new DiscoverCategoryAdapter(mActivity, null);
        adapter.setClickListener(mOnOpenMoreListener);
        rv.setAdapter(adapter);

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: with rows 0 to 4 fully on screen, 4 is stored, and scrollToPosition(4)
                // later brings that row back into view.
                if(linearLayoutManager != null)
                    rvLastPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
            }
        });
    }

    private void setListeners() {
        ptr.setOnRefreshListener(this);
    }

    private void initReceiver() {
        mReceiver = new CategoryReceiver();

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("return_category_data");
        mFilter.addAction("refresh_category_data");
        mFilter.addAction("dis_index_success");
        mFilter.addAction("dis_index_fail");
        mFilter.addAction("login_success");
        mFilter.addAction("logout_success");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    /**
     * The reply comes as return_category_data; handleDataFromFragment reads the scroll flag from
     * that reply intent under the same key used here.
     */
    public void getDataFromFragment(boolean whetherGetDbData, boolean scroll) {
        Intent i = new Intent("get_category_data");
        i.putExtra("bundle_key_whether_get_db_data", whetherGetDbData);
        i.putExtra("bundle_key_whether_scroll_rv", scroll);
        BroadcastTool.sendLocalBroadcast(i);
    }

    @Override
    public void onPullDown(float percent) {

    }

    @Override
    public void onRefresh() {
        // Passing false skips the needSendRequest check, so a pull always asks the server.
        getDataFromServer(VOLLEY_TAG, false);
    }

    private void getServerDataFail() {
        mActivity.networkErrorToast();
        setPtrOver();
    }

    @Override
    public void onRefreshOver() {

    }

    private void setPtrOver() {
        if (ptr != null) {
            ptr.refreshOver();
        }
    }

    /**
     * With no network it fails at once; otherwise the request is built on the executor and its
     * parsed result returns through the receiver, not through this method.
     */
    private void getDataFromServer(final String tag, final boolean whetherCheck) {
        if (RequestWorker.networkIsAvailable()) {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!whetherCheck || RequestWorker.needSendRequest(1)) {
                            RequestWorker.getCategory(tag, new VVPRequestCallback() {
                                @Override
                                public void onResponse(String s) {
                                    // The parse result is not used here; completion reaches this
                                    // fragment as dis_index_success or dis_index_fail with flag
                                    // 30.
                                    DiscoverWorker.parseCategory(s);
                                }

                                @Override
                                public void onError() {
                                    getServerDataFail();
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any exception while starting the request is treated as a network failure
                        // so the refresh indicator still stops.
                        getServerDataFail();
                        LogTool.error(e);
                    }
                }
            });
        } else {
            getServerDataFail();
        }
    }

    private void handleDataFromFragment(Intent intent) {
        // The list comes from the activity's data fragment, not the intent, and replaces the
        // adapter contents.
        ArrayList<Category> c = mActivity.getDataFragment().getCategoryData();
        adapter.refreshData(c);

        boolean scroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        if(scroll || resetRvLastPosition) {
            rv.scrollToPosition(rvLastPosition);
        }
    }

    private void getServerDataSuccess() {
        // New server data sends the view back to the top: position 0 is set before the reload that
        // asks to scroll.
        rvLastPosition = 0;
        getDataFromFragment(true, true);
        setPtrOver();
    }

    private void handleLoginAndLogout(){
        getDataFromFragment(true, true);
    }

    class CategoryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When sendLocalBroadcastDelay returns true the intent is not handled in this call.
            boolean stage = BroadcastTool.sendLocalBroadcastDelay(mActivity, intent);
            if (!stage) {
                String action = intent.getAction();
                int flag = intent.getIntExtra("key_worker_flag", -1);

                // Success and failure are acted on only when key_worker_flag is 30; the same
                // actions with other flags are ignored.
                if (action.equals("dis_index_success")) {
                    // 获取书数据成功
                    if (flag == 30)
                        getServerDataSuccess();
                } else if (action.equals("dis_index_fail")) {
                    // 获取书数据失败
                    if (flag == 30)
                        getServerDataFail();
                } else if (action.equals("return_category_data")) {
                    handleDataFromFragment(intent);
                } else if (action.equals("refresh_category_data")) {
                    // Runs the same server fetch as a pull-down gesture.
                    getDataFromServer(VOLLEY_TAG, false);
                } else if (action.equals("login_success")) {
                    // Login and logout both reload cached data and scroll to the last tracked row.
                    handleLoginAndLogout();
                } else if (action.equals("logout_success")) {
                    handleLoginAndLogout();
                }
            }
        }
    }
}
