/*
 * Shows the signed-in user's purchases in a pull-to-refresh grid and keeps that grid in step with
 * local broadcasts. The list is not loaded directly. The fragment broadcasts "per_get_purchase"
 * and later receives the data as "per_return_purchase", which it passes to PurchaseAdapter.
 * getBuyList separately asks the server on the application executor and parses the reply through
 * PersonalWorker. Failures, download progress and other app events also arrive through
 * BuyListReceiver and lead to either a new list request or an adapter update. The scroll position
 * saved by RVBaseFragment is reapplied when fresh data arrives.
 */
package com.bravano.vvportal.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.activity.VVPBookshelfActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.customview.pullrefreshlayout.RefreshLayout;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Goods;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.PurchaseAdapter;
import com.bravano.vvportal.recyclerview.viewholder.NoPurchaseHolder;
import com.bravano.vvportal.recyclerview.viewholder.PurchaseHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.worker.ItemTypeWorker;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.PersonalWorker;

import java.util.ArrayList;

/**
 * Acts as its own refresh, click, empty-height and touch listener, and hands itself to
 * PurchaseAdapter for the holder callbacks.
 */
public class PurchaseFragment extends RVBaseFragment implements RefreshLayout.OnRefreshListener, PurchaseHolder.PurchaseClickListener, NoPurchaseHolder.NoPurchaseHeightListener, View.OnTouchListener {
    private PurchaseAdapter adapter;
    private VVPBookshelfActivity mActivity;
    private Handler progressHandler;
    private PullRefreshRecyclerView ptr;
    private RecyclerView rv;
    /**
     * Made unique per instance in onCreate, so that onDestroy cancels only the requests this
     * fragment queued.
     */
    private String VOLLEY_TAG;
    private int itemCount;
    private GridLayoutManager gridLayoutManager;
    private View view;
    /**
     * One-shot flag read from the arguments. The first getBuyList call uses it to skip the time
     * check and then clears it.
     */
    private boolean whetherForceGetData;
    private BuyListReceiver mReceiver;

    /**
     * Stores the flag in the fragment arguments so that onCreate can read it back, including after
     * the system recreates the fragment.
     */
    public static PurchaseFragment newInstance(boolean whetherForceGetData) {
        PurchaseFragment fragment = new PurchaseFragment();
        Bundle args = new Bundle();
        args.putBoolean("forceGetData", whetherForceGetData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a VVPBookshelfActivity, otherwise this cast throws ClassCastException.
        mActivity = (VVPBookshelfActivity) activity;
    }

    @Override
    public void onDestroy() {
        // Teardown undoes what onCreate set up: it cancels the tagged network requests and
        // unregisters the receiver. It also drops pending handler messages so that no
        // notifyItemChanged runs after the fragment is gone.
        MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);


        BroadcastTool.unregisterLocalReceiver(mReceiver);
        progressHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Reloads the list without scrolling, because the viewer may have changed download or read
     * state.
     */
    private void onQuitViewer() {
        getPurchaseDataFromDataFragment(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The timestamp suffix keeps two instances from sharing a request tag.
        VOLLEY_TAG = "frag_purchase" + System.currentTimeMillis();

        Bundle mBundle = getArguments();
        if (mBundle != null) {
            whetherForceGetData = mBundle.getBoolean("forceGetData", false);
        }

        initReceiver();

        // Handler that the adapter receives in setViews. A message with what 0 carries an adapter
        // position boxed in obj, and only that row is redrawn. Returning false lets the Handler's
        // own handleMessage run as well.
        progressHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // Messages can arrive before onCreateView has created the adapter, so they are
                // dropped until then.
                if (adapter != null) {
                    switch (msg.what) {
                        case 0:
                            int position = (int) msg.obj;
                            adapter.notifyItemChanged(position);
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_purchase, container, false);
        view.setOnTouchListener(this);
        // Views must be found and the adapter built before the data request goes out, because the
        // reply handler calls adapter.refreshData and rv.scrollToPosition.
        restoreData(savedInstanceState);
        getViews(view);
        setViews();
        getPurchaseDataFromDataFragment(false);
        // On first display the server request honours the time check, unless the fragment was
        // created with forceGetData true.
        getBuyList(true, false);
        return view;
    }

    private void restoreData(Bundle savedInstanceState) {

    }

    /**
     * Fetches the buy list from the server. Without network or a signed-in member it fails at
     * once. Example: if whetherForceGetData is true, whetherCheck becomes false and the request is
     * sent regardless of needSendRequest. The flag is then cleared, so later calls with
     * whetherCheckTime true go through the check again.
     */
    private void getBuyList(boolean whetherCheckTime, final boolean toast) {

        if (!RequestWorker.networkIsAvailable()) {
            getBuyListFail(toast);
            return;
        }

        if (MyApplication.instance.member == null) {
            getBuyListFail(toast);
            return;
        }

        // The member id is read on the calling thread, before the work moves to the executor.
        final int userId = MyApplication.instance.member.id;
        final boolean whetherCheck = !whetherForceGetData && whetherCheckTime;
        whetherForceGetData = false;
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A request goes out when the time check is off, or when
                    // RequestWorker.needSendRequest allows it. Otherwise nothing is sent.
                    if (!whetherCheck || RequestWorker.needSendRequest(5)) {
                        RequestWorker.getBuyList(VOLLEY_TAG, new VVPRequestCallback() {
                            @Override
                            public void onResponse(String responseStr) {
                                PersonalWorker.parseBuyList(82, userId, responseStr);
                            }

                            @Override
                            public void onError() {
                                getBuyListFail(toast);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception in the background task is treated as a failure that always
                    // shows the toast.
                    getBuyListFail(true);
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Stops the pull-refresh animation, and shows the network toast only when the caller asked for
     * it.
     */
    private void getBuyListFail(boolean toast) {
        setPtrOver();
        if (toast) {
            mActivity.networkErrorToast();
        }
    }

    /**
     * Asks for the current purchase data by local broadcast. The scroll flag rides along and is
     * read back under the same key in handleGetDataFromDataFrag.
     */
    private void getPurchaseDataFromDataFragment(boolean whetherScrollRV) {
        Intent intent = new Intent("per_get_purchase");
        intent.putExtra("bundle_key_whether_scroll_rv", whetherScrollRV);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent);
    }


    /**
     * The grid uses one column, except on a tablet in landscape, where it uses two.
     */
    private void setViews() {
        itemCount = 1;
        if (DimensionTool.isPad()) {
            if (DimensionTool.isLandscape()) {
                itemCount = 2;
            } else {
                itemCount = 1;
            }
        }
        adapter = new PurchaseAdapter(mActivity, progressHandler, this, this);
        gridLayoutManager = new GridLayoutManager(mActivity, itemCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int itemViewType = adapter.getItemViewType(position);
                return itemViewType == 0 ? itemCount : 1;
            }
        });


        rv.setLayoutManager(gridLayoutManager);
        rv.setAdapter(adapter);


        ptr.setOnRefreshListener(this);


        // Tracks the last fully visible item in the base class's rvLastPosition, so the position
        // can be saved and reapplied after new data arrives.
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (gridLayoutManager != null) {
                    rvLastPosition = gridLayoutManager.findLastCompletelyVisibleItemPosition();
                }
            }
        });
    }

    private void getViews(View view) {
        ptr = (PullRefreshRecyclerView) view.findViewById(R.id.ptr_purchase);
        // The RecyclerView is the inner view of the pull-refresh wrapper, not a separate layout
        // element.
        rv = (RecyclerView) ptr.getRefreshView();

    }


    @Override
    public void onPullDown(float offset) {

    }

    @Override
    public void onRefresh() {
        getBuyList(false, true);
    }

    @Override
    public void onRefreshOver() {

    }

    /**
     * Guarded because failure paths can run before onCreateView has found the views.
     */
    private void setPtrOver() {
        if (ptr != null) {
            ptr.refreshOver();
        }
    }


    @Override
    public void onCoverClick(View view, Purchase purchase, int adapterPosition) {

        if (purchase.type == 1) {

            BookViewerWorker.getInstance().openBookLoadingAct(mActivity, purchase.id, true, purchase.companyId, purchase.companyIdentifier, purchase.identifier, purchase.goodsType);
        } else {
            if (mActivity instanceof BookStoreActivity) {
                ((BookStoreActivity) mActivity).travelPageToBookshelfAndAddColl(purchase.id, 2, purchase.identifier, purchase.companyId, purchase.companyIdentifier);
            } else {
                mActivity.openSeriesDialog(purchase.id, 2);
            }
        }
    }

    @Override
    public void onDownloadClick(View view, Purchase purchase, int adapterPosition) {

        if (!RequestWorker.networkIsAvailable()) {
            mActivity.networkErrorToast();
            return;
        }

        if (MyApplication.instance.member == null) {
            mActivity.networkErrorToast();
            return;
        }
        BookViewerWorker.getInstance().downloadByPurchase(purchase.id, purchase.type, purchase.goodsType);

        DatabaseWorker.addCollAsync(MyApplication.instance.member.id, purchase.id, purchase.type, purchase.companyId, purchase.companyIdentifier, purchase.identifier, null);
    }

    @Override
    public void onExpire(View view, Purchase purchase, int adapterPosition) {
        if (purchase.goods == null) {
            return;
        }
        if (purchase.goods instanceof Book) {
            Book book = (Book) purchase.goods;
            int charge = book.charge;
            int rent = 1;
            int trialPage = book.trialPage;
            int openStatus = UIWorker.getOpenStatus(charge, rent, trialPage);
            //可以打开
            if (openStatus == 2) {
                onCoverClick(view, purchase, adapterPosition);
            } else if (openStatus == 1) {
                mActivity.showLoginDialog(true);
            } else {
                mActivity.showPayFragment(purchase.id, purchase.type, purchase.goodsType, purchase.name, purchase.companyIdentifier, purchase.identifier, purchase.companyId, purchase.cover, true );
            }
        } else if (purchase.goods instanceof Series) {
            Series series = (Series) purchase.goods;
            if (ItemTypeWorker.isOptSeries(series.type)) {
                if (ItemTypeWorker.isSellSeries(series.sellStatus)) {
                    mActivity.showPayFragment(purchase.id, purchase.type, purchase.goodsType, purchase.name, purchase.companyIdentifier, purchase.identifier, purchase.companyId, purchase.cover, true );
                    return;
                }
            }
            onCoverClick(view, purchase, adapterPosition);
        }
    }

    @Override
    public int getNoPurchaseHeight() {
        return view.getHeight();
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens for the fragment's full
     * lifetime rather than only while its view exists.
     */
    private void initReceiver() {
        mReceiver = new BuyListReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("personal_buy_list_success");
        mFilter.addAction("personal_buy_list_fail");
        mFilter.addAction("per_return_purchase");
        mFilter.addAction("alipay_success_to_purchase");
        mFilter.addAction("download_start");
        mFilter.addAction("download_stop");
        mFilter.addAction("download_error");
        mFilter.addAction("download_ok");
        mFilter.addAction("has_got_purchase");
        mFilter.addAction("quit_viewer");
        mFilter.addAction("update_item_success");
        mFilter.addAction("update_item_list_success");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch that reaches the root view instead of letting it fall through to
        // the container.
        return true;
    }

    /**
     * Handles the data reply: it ends the refresh animation and passes the purchase list and
     * series goods list to the adapter. It scrolls back to rvLastPosition when the request asked
     * for it, or once after a state restore, since resetRVLastPosition is cleared on first use.
     */
    private void handleGetDataFromDataFrag(Intent intent) {
        setPtrOver();
        ArrayList<Purchase> purchase = (ArrayList<Purchase>) intent.getSerializableExtra("key_data_frag_data");
        ArrayList<Goods> seriesGoodsList = (ArrayList<Goods>) intent.getSerializableExtra("key_data_frag_data_2");
        boolean whetherScrollRV = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        adapter.refreshData(purchase, seriesGoodsList);
        if (whetherScrollRV || resetRVLastPosition) {
            resetRVLastPosition = false;
            rv.scrollToPosition(rvLastPosition);
        }
    }

    /**
     * Maps each action to an int first and then dispatches on that int, so several actions can
     * share one case.
     */
    class BuyListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When BroadcastTool.sendLocalBroadcastDelay returns true, the intent is not handled
            // here.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                return;
            }
            // Only the download actions use this id, and it is -1 when the extra is missing.
            int bookId = intent.getIntExtra("key_download_id", -1);
            int type = -1;
            switch (action) {
                case "quit_viewer":
                    type = 0;
                    break;
                case "update_item_success":
                    type = 1;
                    break;
                case "update_item_list_success":
                    type = 2;
                    break;
                case "per_return_purchase":
                    type = 3;
                    break;
                case "has_got_purchase":
                    type = 4;
                    break;
                case "personal_buy_list_success":
                    type = 5;
                    break;
                case "personal_buy_list_fail":
                    type = 6;
                    break;
                case "alipay_success_to_purchase":
                    type = 7;
                    break;
                case "download_start":
                    type = 8;
                    break;
                case "download_ok":
                    type = 9;
                    break;
                case "download_stop":
                    type = 10;
                    break;
                case "download_error":
                    type = 11;
                    break;
            }

            // Types with no case here, including -1 for an unmatched action, are ignored.
            switch (type) {
                case 0:
                    onQuitViewer();
                    break;
                // Item updates, a received purchase and a completed payment all lead to
                // re-requesting the list without scrolling.
                case 1:
                case 2:
                case 4:
                case 7:
                    getPurchaseDataFromDataFragment(false);
                    break;
                case 6:
                    // A buy-list failure reported by broadcast always shows the toast.
                    getBuyListFail(true);
                    break;
                case 3:
                    handleGetDataFromDataFrag(intent);
                    break;
                case 8:
                    adapter.bookDownloadStart(bookId);
                    break;
                case 9:
                    adapter.bookDownloadOK(bookId);
                    break;
                // A stopped download and a failed download both reset the item through the same
                // adapter call.
                case 10:
                case 11:
                    adapter.bookDownloadStop(bookId);
                    break;
            }
        }
    }
}
