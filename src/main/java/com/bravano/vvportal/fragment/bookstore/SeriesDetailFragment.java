/*
 * Shows one series in a grid: a full-width header followed by item cells, with buttons for return,
 * search, retry, add to collection, pay and free reading. onCreate reads the series id,
 * identifier, title and tag, then fixes volleyTag from the tag or saved state before registering a
 * receiver for actions suffixed with it. onCreateView either requests the detail through
 * DetailWorker or redraws a saved SeriesDetail. DetailWorker results come back as "detail_success"
 * or "detail_fail" plus volleyTag, and key_worker_flag tells them apart: 21 is the value the
 * detail parse is given, and 22 is the value addCollection is given. Global login, collection,
 * payment and viewer broadcasts either edit seriesDetail in place or fetch it again.
 */
package com.bravano.vvportal.fragment.bookstore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.entity.SeriesDetail;
import com.bravano.vvportal.fragment.VVPBaseFragment;
import com.bravano.vvportal.interfaces.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.OnOpenSearchListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.recyclerview.adapter.store.SeriesDetailAdapter;
import com.bravano.vvportal.recyclerview.viewholder.store.SeriesDetailHeadHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.DetailWorker;

public class SeriesDetailFragment extends VVPBaseFragment implements SeriesDetailHeadHolder.OnSeriesDetailBtnClickListener, View.OnClickListener, View.OnTouchListener {
    /**
     * Bundle key under which onSaveInstanceState stores seriesDetail and restoreData reads it
     * back.
     */
    private static final String KEY_DETAIL_OBJ = "KEY_DETAIL_OBJ";
    private BookStoreActivity mActivity;
    private String volleyTag;
    private View btnAdd;
    private View rlTitle;
    private RecyclerView rv;
    private TextView tvTitle;
    private ImageView btnSearch;
    private ImageView btnReturn;
    private View rlCry;
    private DetailReceiver mReceiver;
    private OnOpenBookDetailListener mOnOpenBookDetailListener;
    private OnOpenSearchListener mOnOpenSearchListener;
    private OnFragReturnClickListener mOnFragReturnClickListener;
    private SeriesDetailAdapter adapter;
    /**
     * Set when the pay fragment reports this series without asking for an immediate refresh; the
     * next quit_viewer broadcast consumes it with one refetch.
     */
    private boolean quitViewerRefreshData;
    /**
     * Column count of the grid and also the span of the header row.
     */
    private int itemCount;
    /**
     * -1 when there are no arguments; onCreateView then neither requests nor draws data.
     */
    private int seriesId;
    private String seriesIdentifier;
    private SeriesDetail seriesDetail;
    private String title;


    public static SeriesDetailFragment newInstance(int id, String identifier, String title, long tag) {
        SeriesDetailFragment frag = new SeriesDetailFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("identifier", identifier);
        args.putString("title", title);
        args.putLong("tag", tag);
        frag.setArguments(args);
        return frag;
    }

    /**
     * The book listener is read only when setViews builds the adapter, so it must be set before
     * onCreateView; the search and return listeners are read at click time.
     */
    public void setFragClickListeners(OnOpenBookDetailListener onOpenBookDetailListener, OnOpenSearchListener onOnOpenSearchListener, OnFragReturnClickListener onFragReturnClickListener) {
        mOnOpenBookDetailListener = onOpenBookDetailListener;
        mOnOpenSearchListener = onOnOpenSearchListener;
        mOnFragReturnClickListener = onFragReturnClickListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to any activity other than BookStoreActivity throws ClassCastException.
        mActivity = (BookStoreActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        // Clearing btnAdd makes a later add-collection failure skip re-enabling a view that is no
        // longer shown.
        btnAdd = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long tag;
        Bundle args = getArguments();
        if (args != null) {
            seriesId = args.getInt("id");
            seriesIdentifier = args.getString("identifier");
            title = args.getString("title");
            tag = args.getLong("tag");
        } else {
            // These defaults keep the id at -1, so onCreateView loads nothing.
            seriesId = -1;
            seriesIdentifier = "";
            title = "";
            tag = System.currentTimeMillis();
        }
        // On first creation, tag 7 gives "frag_book_detail7"; after recreation the saved tag is
        // reused, so the receiver keeps the same action names.
        if (savedInstanceState == null) {
            volleyTag = "frag_book_detail" + tag;
        } else {
            volleyTag = savedInstanceState.getString("key_frag_volley_tag");
        }
        initReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_series_detail, container, false);
        // This must run before setViewsData below, which reads the restored seriesDetail.
        restoreData(savedInstanceState);
        getViews(view);
        setViews();
        setListeners();
        view.setOnTouchListener(this);
        // After recreation no request is sent; if the saved detail was null, setViewsData shows
        // the retry view instead.
        if (seriesId != -1) {
            if (savedInstanceState == null) {
                getSeriesDetailFromServer();
            } else {
                setViewsData();
            }
        }
        return view;
    }

    private void getViews(View view) {
        rv = (RecyclerView) view.findViewById(R.id.rv_series_detail);
        rlCry = view.findViewById(R.id.rl_book_detail_cry);
        tvTitle = (TextView) view.findViewById(R.id.tv_titlebar_series_detail_title);
        btnSearch = (ImageView) view.findViewById(R.id.btn_search_series_detail_title);
        btnReturn = (ImageView) view.findViewById(R.id.btn_return_series_detail_title);
        rlTitle = view.findViewById(R.id.series_detail_titlebar);
    }

    private void setViews() {
        setTitleBar();
        UIWorker.setTitleBarThemeColor(rlTitle);
        // A phone gets 1 column, a pad in portrait 2, and a pad in landscape 3.
        itemCount = 1;
        if (DimensionTool.isPad()) {
            itemCount = DimensionTool.isLandscape() ? 3 : 2;
        }
        GridLayoutManager manager = new GridLayoutManager(mActivity, itemCount);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // This reads adapter, which is assigned only below, so the lookup relies on
                // running after setAdapter. View type 0 spans the whole row, e.g. all 3 columns on
                // a landscape pad, and every other type takes one column.
                int type = adapter.getItemViewType(position);
                return type == 0 ? itemCount : 1;
            }
        });
        // The adapter starts with null data and reports header button clicks back to this fragment
        // through the listener interface.
        adapter = new SeriesDetailAdapter(mActivity, null, mOnOpenBookDetailListener, this);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(manager);
        rv.setAdapter(adapter);
    }

    private void setListeners() {
        rlCry.setOnClickListener(this);
        btnReturn.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
    }

    private void setTitleBar() {
        // A title that is the literal string "null" is shown as empty, like a null or empty title.
        if (!TextUtils.isEmpty(title) && !title.equals("null")) {
            tvTitle.setText(title);
        } else {
            tvTitle.setText("");
        }
        UIWorker.setReturnImage(btnReturn);
    }

    private void setViewsData() {
        // A missing detail shows the retry view and leaves the adapter as it was.
        if (seriesDetail == null) {
            networkNotOk();
        } else {
            rlCry.setVisibility(View.GONE);
            adapter.refreshData(seriesDetail);
        }
    }

    private void getSeriesDetailFromServer() {
        // Without a logged-in member no request is sent and only the retry view shows. The member
        // id is captured now and handed to the parse along with the response.
        if (RequestWorker.networkIsAvailable() && MyApplication.instance.member != null){
            final int userId = MyApplication.instance.member.id;
            DetailWorker.getSeriesInfo(false, seriesId, seriesIdentifier, volleyTag, new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    DetailWorker.parseSeriesInfoInDetailFrag(volleyTag, 21, response, userId);
                }

                @Override
                public void onError() {
                    networkNotOk();
                }
            });
        } else {
            networkNotOk();
        }
    }

    private void networkNotOk() {
        rlCry.setVisibility(View.VISIBLE);
    }

    /**
     * When UITool.quickClick() returns true the click is ignored entirely.
     */
    @Override
    public void onClick(View v) {
        if (!UITool.quickClick()) {
            switch (v.getId()) {
                case R.id.btn_return_series_detail_title:
                    mOnFragReturnClickListener.onReturnClick();
                    break;
                case R.id.btn_search_series_detail_title:
                    mOnOpenSearchListener.onOpenSearch(null);
                    break;
                // The retry view hides itself and requests again, but only when the network is
                // available; otherwise it stays visible and a toast is shown.
                case R.id.rl_book_detail_cry:
                    if (RequestWorker.networkIsAvailable()) {
                        mActivity.showToast(R.string.loading_more);
                        rlCry.setVisibility(View.GONE);
                        getSeriesDetailFromServer();
                    } else {
                        mActivity.networkErrorToast();
                    }
                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // seriesDetail may be null here; restoreData then restores null and the retry view shows.
        outState.putSerializable(KEY_DETAIL_OBJ, seriesDetail);
        outState.putString("key_frag_volley_tag", volleyTag);
    }

    private void restoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            seriesDetail = (SeriesDetail) savedInstanceState.getSerializable(KEY_DETAIL_OBJ);
        }
    }

    @Override
    public void onAddColClick(View v) {
        if (MyApplication.instance.member != null) {
            // The button stays unclickable after the request; only the flag 22 failure branch in
            // the receiver makes it clickable again.
            btnAdd = v;
            btnAdd.setClickable(false);
            DetailWorker.addCollection(volleyTag, 22, MyApplication.instance.member.id, seriesId, 2, seriesDetail.series.companyId, seriesDetail.series.companyIdentifier, seriesDetail.series.identifier);
        }
    }

    @Override
    public void onFreeClick(View v, SeriesDetail s, int freeType) {
        // freeType 2 goes to payment; any other value hands the series to the activity, which
        // moves to the bookshelf and adds it.
        if (freeType == 2) {
            alipay();
        } else {
            mActivity.travelPageToBookshelfAndAddColl(seriesDetail.series.id, seriesDetail.series.payed, seriesDetail.series.identifier, seriesDetail.series.companyId, seriesDetail.series.companyIdentifier);
        }
    }

    private void initReceiver() {
        mReceiver = new DetailReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("detail_success" + volleyTag);
        mFilter.addAction("detail_fail" + volleyTag);
        mFilter.addAction("login_success");
        mFilter.addAction("logout_success");
        mFilter.addAction("series_detail_del_coll_success");
        mFilter.addAction("series_detail_add_coll_success");
        mFilter.addAction("pay_frag_get_series_success");
        mFilter.addAction("series_pay_success");
        mFilter.addAction("has_got_purchase");
        mFilter.addAction("quit_viewer");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    private void handleParseDetail(Intent intent) {
        SeriesDetail serverSeriesDetail = (SeriesDetail) intent.getSerializableExtra("key_worker_data");
        // Only a serverStatus of 1 replaces the shown data. Any other status keeps the old data
        // and shows the retry view.
        if (serverSeriesDetail.serverStatus == 1) {
            seriesDetail = serverSeriesDetail;
            setViewsData();
        } else {
            networkNotOk();
        }
    }

    private void handlePaySuccess() {
        // Marks the series locally with payed 2 and coll 1, takes the title from the series name,
        // then redraws both the title bar and the list without a request.
        seriesDetail.series.payed = 2;
        seriesDetail.coll = 1;
        title = seriesDetail.series.name;
        setTitleBar();
        setViewsData();
    }

    /**
     * Callers pass 1 after an add and 0 after a delete; the list is redrawn from the edited
     * seriesDetail.
     */
    private void handleCollChange(int collColl) {
        seriesDetail.coll = collColl;
        setViewsData();
    }

    private void handleLoginAndLogout() {
        // Refetches the whole detail; the purchase, pay-fragment and viewer-exit broadcasts reuse
        // it.
        getSeriesDetailFromServer();
    }

    private void alipay() {
        if (RequestWorker.networkIsAvailable()) {
            // Payment opens only when online, with the series id, name, identifiers, company id
            // and thumb taken from the loaded detail.
            mActivity.showPayFragment(seriesDetail.series.id, 2, -1, seriesDetail.series.name, seriesDetail.series.companyIdentifier, seriesDetail.series.identifier, seriesDetail.series.companyId, seriesDetail.series.thumb, true);
        } else {
            mActivity.networkErrorToast();
        }
    }

    // Consumes all touches so they do not reach the views underneath this fragment.
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    class DetailReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                String action = intent.getAction();
                // A missing flag reads as -1, which matches neither the 21 nor the 22 branch, so
                // such a result is ignored.
                int flag = intent.getIntExtra("key_worker_flag", -1);
                if (action.equals("detail_success" + volleyTag)) {
                    if (flag == 21) {
                        handleParseDetail(intent);
                    } else if (flag == 22) {
                        mActivity.showToast(R.string.add_coll_success);
                        handleCollChange(1);
                    }
                } else if (action.equals("detail_fail" + volleyTag)) {
                    if (flag == 21) {
                        networkNotOk();
                    } else if (flag == 22) {
                        mActivity.showToast(R.string.add_coll_fail);
                        // btnAdd is null when no add click happened or after onDestroy, so nothing
                        // is re-enabled then.
                        if (btnAdd != null) {
                            btnAdd.setClickable(true);
                        }
                    }
                } else if (action.equals("login_success")) {
                    handleLoginAndLogout();
                } else if (action.equals("logout_success")) {
                    handleLoginAndLogout();
                } else if (action.equals("series_detail_del_coll_success")) {
                    int id = intent.getIntExtra("key_detail_item_id", -1);
                    // The id check reads seriesDetail.series, so these actions are ignored until
                    // the detail is loaded.
                    if (seriesDetail != null && id == seriesDetail.series.id) {
                        handleCollChange(0);
                    }
                } else if (action.equals("series_detail_add_coll_success")) {
                    int id = intent.getIntExtra("key_detail_item_id", -1);
                    if (seriesDetail != null && id == seriesDetail.series.id) {
                        handleCollChange(1);
                    }
                } else if (action.equals("series_pay_success")) {
                    int id = intent.getIntExtra("key_detail_item_id", -1);
                    if (seriesDetail != null && id == seriesDetail.series.id) {
                        handlePaySuccess();
                    }
                } else if (action.equals("pay_frag_get_series_success")) {
                    // This compares with seriesId from the arguments rather than seriesDetail, so
                    // it matches even before the detail has loaded. key_worker_data_2 true
                    // refetches now, false defers the refetch to the next quit_viewer.
                    SeriesDetail detail = (SeriesDetail) intent.getSerializableExtra("key_worker_data");
                    if (detail != null && detail.series.id == seriesId) {
                        boolean sendBroad = intent.getBooleanExtra("key_worker_data_2", false);
                        if (sendBroad) {
                            handleLoginAndLogout();
                        } else {
                            quitViewerRefreshData = true;
                        }
                    }
                } else if (action.equals("has_got_purchase")) {
                    handleLoginAndLogout();
                } else if (action.equals("quit_viewer")) {
                    // The refetch runs once, and resetting the flag afterwards makes later
                    // quit_viewer broadcasts ignored until the pay fragment sets it again.
                    if (quitViewerRefreshData) {
                        handleLoginAndLogout();
                        quitViewerRefreshData = false;
                    }
                }
            }
        }
    }
}
