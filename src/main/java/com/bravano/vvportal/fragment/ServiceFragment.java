/*
 * Shows service entries in a pull-to-refresh list using the same broadcast round trip as the
 * purchase screen. "get_service_data" asks for the data and "return_service_data" delivers it. A
 * server fetch through PersonalWorker triggers a new data request when "get_service_success"
 * arrives. The read/join switch only re-renders the stored list with a different
 * serviceReadJoinPage, which is kept across state saves. The app-wide forceGetService flag makes
 * the next server fetch skip its time check and is cleared once used.
 */
package com.bravano.vvportal.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.VVPBookshelfActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.customview.pullrefreshlayout.RefreshLayout;
import com.bravano.vvportal.entity.ServiceModel;
import com.bravano.vvportal.recyclerview.adapter.ServiceAdapter;
import com.bravano.vvportal.recyclerview.viewholder.NoPurchaseHolder;
import com.bravano.vvportal.recyclerview.viewholder.ServiceHolder;
import com.bravano.vvportal.recyclerview.viewholder.ServiceSwitchHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.PersonalWorker;

import java.util.ArrayList;

public class ServiceFragment extends RVBaseFragment implements View.OnTouchListener, RefreshLayout.OnRefreshListener,
        NoPurchaseHolder.NoPurchaseHeightListener, ServiceSwitchHolder.OnServiceSwitchBtnClickListener, ServiceHolder.OnServiceReadClickListener {
    /**
     * A timestamp is appended in onCreate, so each instance cancels only its own requests.
     */
    public static final String BASE_VOLLEY_TAG = "fragment_service";
    /**
     * The last list received. The read/join switch re-renders from it without fetching again.
     */
    private ArrayList<ArrayList<ServiceModel>> serviceModelList;
    private PullRefreshRecyclerView ptr;
    private RecyclerView rv;
    private LinearLayoutManager linearLayoutManager;
    private VVPBookshelfActivity mActivity;
    private String volleyTag;
    private ServiceAdapter adapter;
    private View view;
    /**
     * Set to -1 by onReadClick and 1 by onJoinClick, and -1 when there is no saved state.
     */
    private int serviceReadJoinPage;
    private ServiceReceiver mReceiver;

    public static ServiceFragment newInstance() {
        return new ServiceFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (VVPBookshelfActivity) activity;
    }

    @Override
    public void onDestroy() {
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("bundle_key_service_read_join_page", serviceReadJoinPage);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        volleyTag = BASE_VOLLEY_TAG + System.currentTimeMillis();
        initReceiver();
    }

    /**
     * Called from onCreateView. The base class has already restored the scroll position in
     * onCreate.
     */
    private void restoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            serviceReadJoinPage = savedInstanceState.getInt("bundle_key_service_read_join_page", -1);
        } else {
            serviceReadJoinPage = -1;
        }
    }

    /**
     * Refreshes only when some other code has set the global flag. The fetch skips the time check
     * and shows no toast, and the flag is cleared so one flag set triggers one refresh.
     */
    private void onQuitViewer() {
        if (MyApplication.instance.forceGetService) {

            getDataFromServer(false, false);
            MyApplication.instance.forceGetService = false;
        }

    }

    private void initReceiver() {
        mReceiver = new ServiceReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("get_service_success");
        mFilter.addAction("get_service_fail");
        mFilter.addAction("quit_viewer");
        mFilter.addAction("quit_service_activity");
        mFilter.addAction("return_service_data");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_service, container, false);
        view.setOnTouchListener(this);
        restoreData(savedInstanceState);
        getViews(view);
        setViews();
        getDataFromDataFragment(false);

        // Example: if forceGetService is true, whetherCheckTime is false and the server request is
        // not throttled. The flag is reset right after, in either case.
        getDataFromServer(!MyApplication.instance.forceGetService, false);
        MyApplication.instance.forceGetService = false;
        return view;
    }

    private void getDataFromDataFragment(boolean whetherScrollRV) {
        Intent intent = new Intent("get_service_data");
        intent.putExtra("bundle_key_whether_scroll_rv", whetherScrollRV);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent);
    }

    /**
     * The member is checked before its id is read, and then network availability is checked.
     * Either failure only ends the refresh and shows a toast if requested. whetherCheckTime is
     * passed on to PersonalWorker.getServiceData.
     */
    private void getDataFromServer(boolean whetherCheckTime, final boolean toast) {
        if (MyApplication.instance.member == null) {
            getDataFromServerFail(toast);
            return;
        }

        final int userId = MyApplication.instance.member.id;

        if (!RequestWorker.networkIsAvailable()) {
            getDataFromServerFail(toast);
            return;
        }

        PersonalWorker.getServiceData(whetherCheckTime, userId, volleyTag, new PersonalWorker.FragPersonalListener() {
            @Override
            public void onResponse(String responseStr) {
                // Only parses the reply. The list is updated later, when ServiceReceiver handles
                // the resulting broadcasts.
                PersonalWorker.parseService(responseStr, userId);
            }

            @Override
            public void onError() {
                getDataFromServerFail(toast);
            }
        });
    }

    private void getDataFromServerFail(boolean toast) {
        setPtrOver();
        if (toast) {
            mActivity.networkErrorToast();
        }
    }

    private void setViews() {


        rv.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(mActivity);
        rv.setLayoutManager(linearLayoutManager);
        adapter = new ServiceAdapter(mActivity, this, this, this);
        rv.setAdapter(adapter);

        ptr.setOnRefreshListener(this);

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (linearLayoutManager != null) {
                    // Keeps the base class's rvLastPosition current for state saving and for
                    // scrolling back.
                    rvLastPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                }
            }
        });
    }

    private void getViews(View view) {
        ptr = (PullRefreshRecyclerView) view.findViewById(R.id.ptr_service);
        rv = (RecyclerView) ptr.getRefreshView();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Consumes touches that reach the root view so they do not pass to the container.
        return true;
    }

    @Override
    public void onPullDown(float offset) {

    }

    @Override
    public void onRefresh() {
        // A manual pull skips the time check and shows a toast on failure.
        getDataFromServer(false, true);
    }

    @Override
    public void onRefreshOver() {

    }

    private void setPtrOver() {
        if (ptr != null) {
            ptr.refreshOver();
        }
    }

    @Override
    public int getNoPurchaseHeight() {
        // Lets the empty-state holder fill the whole fragment view.
        return view.getHeight();
    }

    @Override
    public void onReadClick() {
        // Switches the adapter to the read page using the list already held, with no network call.
        serviceReadJoinPage = -1;
        adapter.refreshData(serviceModelList, serviceReadJoinPage);
    }

    @Override
    public void onJoinClick() {
        serviceReadJoinPage = 1;
        adapter.refreshData(serviceModelList, serviceReadJoinPage);
    }

    @Override
    public void onServiceRead(ServiceModel serviceModel) {
        mActivity.openServiceActivity(serviceModel.url, serviceModel.id, serviceModel.type);
    }

    /**
     * Quitting the viewer and quitting the service screen share the same forced-refresh check.
     */
    class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                return;
            }
            switch (action) {
                case "quit_viewer":
                case "quit_service_activity":
                    onQuitViewer();
                    break;
                case "get_service_success":
                    // A successful server parse leads to requesting the updated data, without
                    // scrolling.
                    getDataFromDataFragment(false);

                    break;
                case "get_service_fail":
                    getDataFromServerFail(true);
                    break;
                case "return_service_data":
                    handleGetDataFromDataFrag(intent);
                    break;
            }
        }
    }

    /**
     * Stores the delivered list so the read/join switch can reuse it, then renders it with the
     * current page. It scrolls back once if asked to, or after a state restore.
     */
    private void handleGetDataFromDataFrag(Intent intent) {
        setPtrOver();
        serviceModelList = (ArrayList<ArrayList<ServiceModel>>) intent.getSerializableExtra("key_data_frag_data");
        boolean whetherScrollRV = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        adapter.refreshData(serviceModelList, serviceReadJoinPage);
        if (whetherScrollRV || resetRVLastPosition) {
            resetRVLastPosition = false;
            rv.scrollToPosition(rvLastPosition);
        }
    }
}
