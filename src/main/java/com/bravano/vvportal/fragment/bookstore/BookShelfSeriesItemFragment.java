/*
 * Shows the books of one series in a three-column grid and turns actions on each item into
 * opening, buying, logging in, or starting and stopping its download. Each instance tags its
 * network requests with a tag that is kept across recreation through saved state. On destroy it
 * cancels those requests, unregisters its local broadcast receiver and clears the handler's
 * pending messages. Download and payment broadcasts arrive through BookshelfSeriesReceiver and are
 * forwarded by book id to BookshelfSeriesAdapter. A purchase started from an item records its grid
 * position, so a later pay-success broadcast can mark that item as bought.
 */
package com.bravano.vvportal.fragment.bookstore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.VVPTokenActivity;
import com.bravano.vvportal.customview.RVWithoutAlphaAnim;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.fragment.VVPBaseFragment;
import com.bravano.vvportal.recyclerview.adapter.store.BookshelfSeriesAdapter;
import com.bravano.vvportal.recyclerview.viewholder.store.BookshelfBodyHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import java.util.ArrayList;

public class BookShelfSeriesItemFragment extends VVPBaseFragment implements BookshelfBodyHolder.OnBSItemClickListener, View.OnTouchListener {

    /**
     * Tag for the Volley requests issued under this fragment. MyApplication's request queue
     * cancels by this tag in onDestroy.
     */
    private String VOLLEY_TAG;

    private VVPTokenActivity mActivity;

    private RecyclerView rv;

    private ArrayList<Book> mBooks;

    private BookshelfSeriesAdapter adapter;
    private BookshelfSeriesReceiver mReceiver;

    /**
     * Passed to the adapter. Its pending messages are dropped in onDestroy, so none run after the
     * fragment is destroyed.
     */
    private Handler mLongClickHandler;

    /**
     * Grid position of the item whose payment was last started. It is set back to -1 once a
     * success has been applied.
     */
    private int buyPosition;

    public static BookShelfSeriesItemFragment newInstance(ArrayList<Book> books, int position) {
        BookShelfSeriesItemFragment frag = new BookShelfSeriesItemFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("data", books);
        bundle.putInt("position", position);
        frag.setArguments(bundle);

        return frag;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The tag is saved so that a recreated fragment keeps the same tag instead of building a
        // new one.
        outState.putString("key_frag_volley_tag", VOLLEY_TAG);
    }

    @Override
    public void onDestroy() {
        MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        // Passing null removes every pending callback and message on this handler.
        mLongClickHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a VVPTokenActivity; any other activity makes this cast throw
        // ClassCastException.
        this.mActivity = (VVPTokenActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bd = getArguments();
        mLongClickHandler = new Handler();

        if (bd != null) {
            mBooks = (ArrayList<Book>) bd.getSerializable("data");

            int position = bd.getInt("position");

            if (savedInstanceState == null) {
                // A new tag is built from the current time plus the position. For example,
                // position 2 at millis 1000 gives frag_bookshelf_series_item10002.
                VOLLEY_TAG = "frag_bookshelf_series_item" + System.currentTimeMillis() + position;
            } else {
                VOLLEY_TAG = savedInstanceState.getString("key_frag_volley_tag");
            }

            // The receiver is registered only when arguments exist. Without them, mBooks stays
            // null and a network-error toast is shown.
            initReceiver();

        } else {
            mActivity.showToast(R.string.error_text_net_error);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookshelf_series, container, false);
        getViews(view);
        setViews();
        return view;
    }

    private void getViews(View view) {
        rv = (RecyclerView) view.findViewById(R.id.rv_book_shelf_series);
    }

    private void setViews() {
        rv.setHasFixedSize(true);

        adapter = new BookshelfSeriesAdapter(mActivity, mLongClickHandler, mBooks, this);
        rv.setItemAnimator(new RVWithoutAlphaAnim());

        GridLayoutManager manager = new GridLayoutManager(mActivity, 3);
        rv.setLayoutManager(manager);
        rv.setAdapter(adapter);
        rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rv.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the touch, so the grid does not handle it, whenever
        // getIsShowAndHideWhileIsShow is true. Before the adapter exists, every touch passes
        // through.
        return adapter != null && adapter.getIsShowAndHideWhileIsShow();
    }

    @Override
    public void onBSDeleteClick(View v, int position,ShelfItem shelfItem) {

    }

    @Override
    public void onBSBookClick(View v, int position,ShelfItem shelfItem) {
        // The series dialog is closed before the viewer opens. The goods of a tapped item are cast
        // to Book here.
        BroadcastTool.closeSeriesDialog();
        BookViewerWorker.getInstance().openBookLoadingAct(mActivity,shelfItem.goods.id, false,shelfItem.goods.companyId,shelfItem.goods.companyIdentifier,shelfItem.goods.identifier,((Book) shelfItem.goods).type);
    }

    @Override
    public void onBSBottomClick(View v, int position,ShelfItem shelfItem, int failType) {

        // failType picks the action: 3 starts payment, 2 asks for login, 4 stops the download, and
        // any other value starts the download.
        if (failType == 3) {
            // The position is remembered before paying, so buyBookSuccess knows which grid item to
            // update.
            buyPosition = position;
            alipay(shelfItem);
            BroadcastTool.closeSeriesDialog();
        }else if (failType == 2) {
            mActivity.showLoginDialog(true);
            BroadcastTool.closeSeriesDialog();
        } else if (failType == 4) {
            BookViewerWorker.getInstance().stopDownloadByItem(shelfItem);
        } else {
            BookViewerWorker.getInstance().downloadByShelfItem(shelfItem);
        }

    }

    private void alipay(ShelfItem shelfItem) {
        //是否联网
        if (RequestWorker.networkIsAvailable()) {
            // Items of type 1 are cast to Book and use the goods cover. Any other type is cast to
            // Series and uses its thumb.
            String coverPath = "";
            if (shelfItem.type == 1) {
                coverPath = shelfItem.goods.cover;
            } else {
                coverPath = ((Series)shelfItem.goods).thumb;
            }

            // Stays -1 for non-book items, since only a Book carries a type.
            int bookType = -1;
            if (shelfItem.type == 1) {
                bookType = ((Book)shelfItem.goods).type;
            }

            mActivity.showPayFragment(shelfItem.goods.id, shelfItem.type, bookType, shelfItem.goods.name,shelfItem.goods.companyIdentifier,shelfItem.goods.identifier,shelfItem.goods.companyId,
                    coverPath, true);
        } else {
            mActivity.networkErrorToast();
        }
    }

    private void buyBookSuccess() {
        // Clearing buyPosition to -1 makes a repeated pay-success broadcast a no-op.
        if (buyPosition != -1) {
            adapter.buySuccess(buyPosition);
            buyPosition = -1;
        }
    }

    private void initReceiver() {
        mReceiver = new BookshelfSeriesReceiver();
        IntentFilter mFilter = new IntentFilter();
        // Listens for six download actions plus payment success, all registered through
        // BroadcastTool as a local receiver.
        mFilter.addAction("download_start");
        mFilter.addAction("download_stop");
        mFilter.addAction("download_error");
        mFilter.addAction("download_update_progress");
        mFilter.addAction("download_ok");
        mFilter.addAction("download_wait");
        mFilter.addAction("book_pay_success");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    class BookshelfSeriesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When BroadcastTool.sendLocalBroadcastDelay returns true, onReceive ends without
            // handling the intent here.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent))
                return;
            String action = intent.getAction();
            switch (action) {
                case "download_start":
                    handleDownloadStart(intent);
                    break;
                case "download_stop":
                // Stop and error broadcasts are handled the same way, through
                // adapter.downloadStop.
                case "download_error":
                    handleDownloadStop(intent);
                    break;
                case "download_update_progress":
                    handleDownloadUpdateProgress(intent);
                    break;
                case "download_ok":
                    handleDownloadFinish(intent);
                    break;
                case "download_wait":
                    handleDownloadWait(intent);
                    break;
                case "book_pay_success":
                    int bookId = intent.getIntExtra("key_detail_item_id", -1);
                    // Only the presence of an id is checked. The item that gets updated is the one
                    // saved in buyPosition, not the one matching this id.
                    if (bookId != -1) {
                        buyBookSuccess();
                    }
                    break;
            }

        }
    }

    private void handleDownloadUpdateProgress(Intent intent) {
        int bookId = intent.getIntExtra("key_download_id", -1);
        // Progress defaults to 0 when the extra is absent.
        int progress = intent.getIntExtra("key_download_progress", 0);

        // Like the other download handlers, this ignores broadcasts that carry no key_download_id,
        // which read back as -1.
        if (bookId == -1) return;

        adapter.updateProgress(bookId, progress);
    }

    private void handleDownloadStart(Intent intent) {
        int bookId = intent.getIntExtra("key_download_id", -1);

        if (bookId == -1) return;

        adapter.downloadStart(bookId);
    }

    private void handleDownloadStop(Intent intent) {
        int bookId = intent.getIntExtra("key_download_id", -1);

        if (bookId == -1) return;

        adapter.downloadStop(bookId);
    }

    private void handleDownloadFinish(Intent intent) {
        int bookId = intent.getIntExtra("key_download_id", -1);

        if (bookId == -1) return;

        adapter.downloadFinish(bookId);
    }

    private void handleDownloadWait(Intent intent) {
        int bookId = intent.getIntExtra("key_download_id", -1);

        if (bookId == -1) return;

        adapter.downloadWait(bookId);
    }

}
