/*
 * Shows the user's bookshelf as a grid of books and series with a header row, and reacts to taps,
 * downloads, login changes and payments. Shelf data is never loaded here directly: the fragment
 * sends a local "bs_get_data" broadcast, and the reply comes back to its own BookshelfReceiver,
 * which also routes worker results, download progress, account and payment events to adapter
 * updates. Selecting the page starts a chain that runs getSeriesBookIds, then getBuyList, then
 * getShelfData(true). The header background is a blurred cover of the first read record, computed
 * on the shared executor and parked in the activity's data fragment across recreation. The three
 * handlers are created in onCreate and cleared in onDestroy, together with every request queued
 * under VOLLEY_TAG.
 */
package com.bravano.vvportal.fragment.bookstore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.customview.RVWithoutAlphaAnim;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.fragment.VVPBaseFragment;
import com.bravano.vvportal.interfaces.OnBookshelfPageSelectedListener;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.store.BookshelfAdapter;
import com.bravano.vvportal.recyclerview.viewholder.store.BookshelfBodyHolder;
import com.bravano.vvportal.recyclerview.viewholder.store.BookshelfHeadHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for shelf items and the header record, as the RecyclerView touch
 * listener and as the page-selection listener of the host activity.
 */
public class BookshelfFragment extends VVPBaseFragment implements
        BookshelfBodyHolder.OnBSItemClickListener, BookshelfHeadHolder.OnRecordClickListener,
        View.OnTouchListener, OnBookshelfPageSelectedListener {

    /**
     * Bundle key under which lastReadRecord is saved and restored.
     */
    private static final String KEY_LAST_RECORD = "KEY_LAST_RECORD";

    /**
     * Every network request from this fragment is queued under this tag, so onDestroy and
     * onBookshelfPageNotSelected can cancel them all at once. It is restored from saved state, so
     * a recreated fragment keeps the same tag.
     */
    private String VOLLEY_TAG;

    private BookStoreActivity mActivity;

    private RecyclerView rv;

    private BookshelfAdapter adapter;

    /**
     * Number of grid columns, which is also the span of the full-width header row.
     */
    private int itemCount;

    private BookshelfReceiver mReceiver;

    private Handler longClickHandler;

    /**
     * Runs the delayed header updates and the restored header bitmap; its pending work is dropped
     * when the page is deselected.
     */
    private Handler bsHandler;

    /**
     * Refreshes single adapter rows on request, e.g. a message with what 0 and obj 5 re-binds item
     * 5.
     */
    private Handler progressHandler;

    /**
     * When true, the next changeHeaderBg rebuilds the blur even if the first record is unchanged.
     * It is cleared once a blur task is started.
     */
    private boolean checkHeaderChangeFlag;

    /**
     * Makes sure only the first page selection forces a header rebuild.
     */
    private boolean headFirstChangeFlag;

    /**
     * Id of the record whose cover is the current header; -1 means the default header is shown.
     */
    private int lastReadRecord;

    /**
     * Last blurred header bitmap, handed to the data fragment on save so a recreated fragment can
     * reuse it.
     */
    private Bitmap mBlurBM;

    public static BookshelfFragment newInstance() {
        return new BookshelfFragment();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BookStoreActivity, otherwise this cast throws ClassCastException.
        mActivity = (BookStoreActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity.setOnBookshelfPageSelectedListener(this);
    }

    @Override
    public void onDestroy() {
        // Teardown mirrors onCreate: requests are cancelled, the receiver is unregistered and
        // queued handler work is removed before the fragment goes away.
        MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
        BroadcastTool.unregisterLocalReceiver(mReceiver);

        longClickHandler.removeCallbacksAndMessages(null);
        bsHandler.removeCallbacksAndMessages(null);
        progressHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh fragment gets a unique tag built from the current time in milliseconds.
        if(savedInstanceState == null) {
            VOLLEY_TAG = "frag_bookshelf" + System.currentTimeMillis();
        }
        else {
            VOLLEY_TAG = savedInstanceState.getString("key_frag_volley_tag");
        }

        // 默认
        lastReadRecord = -1;

        initReceiver();
        // Runs after the -1 default, so a saved record id overrides it.
        checkSavedInstance(savedInstanceState);

        longClickHandler = new Handler();

        bsHandler = new Handler();

        progressHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {

                // Messages that arrive before the adapter exists are ignored.
                if(adapter == null) return false;

                switch (msg.what) {
                    case 0:
                        // obj must be a boxed Integer holding the adapter position.
                        int position = (int) msg.obj;
                        adapter.notifyItemChanged(position);
                        break;
                }

                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookshelf, container, false);
        getViews(view);
        // setViews uses rv, so getViews must run first.
        setViews();

        // Only on recreation is a cached blur bitmap looked for.
        if(savedInstanceState != null) {
            checkDataFragment();
        }
        // Forces the first header load to rebuild the blur; the data itself arrives later as a
        // "bs_return_data" broadcast.
        checkHeaderChangeFlag = true;
        getShelfData(false);

        return view;
    }

    /**
     * After the book viewer closes, the read order may have changed, so the header is forced to
     * rebuild and the shelf is reloaded.
     */
    private void onQuitViewer() {
        checkHeaderChangeFlag = true;
        getShelfData(false);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * handleReturnData reads the same "key_bs_update_flag" extra from the reply: true selects the
     * background incremental update, false a full refresh plus header change.
     */
    private void getShelfData(boolean updateFlag) {
        Intent intent = new Intent("bs_get_data");
        intent.putExtra("key_bs_update_flag", updateFlag);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent);
    }

    private void getViews(View view) {
        rv = (RecyclerView) view.findViewById(R.id.rv_book_shelf);
    }

    private void setViews() {
        rv.setHasFixedSize(true);
        rv.setItemAnimator(new RVWithoutAlphaAnim());

        // This fragment serves as both the item click listener and the record click listener.
        adapter = new BookshelfAdapter(mActivity, longClickHandler, progressHandler, this, this);

        // Phones get 3 columns; pads get 6 in landscape and 4 in portrait.
        itemCount = 3;
        if(DimensionTool.isPad()) {
            itemCount = DimensionTool.isLandscape() ? 6 : 4;
        }
        GridLayoutManager manager = new GridLayoutManager(mActivity, itemCount);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = adapter.getItemViewType(position);
                // view type 0 spans the whole row
                return type == 0 ? itemCount : 1;
            }
        });
        rv.setLayoutManager(manager);
        rv.setAdapter(adapter);
        rv.setOnTouchListener(this);
    }

    @Override
    public void onBookshelfPageSelected(boolean openSeriesFlag, int seriesId, int seriesPayed) {
        // Only the first selection sets both flags; later selections leave checkHeaderChangeFlag
        // alone.
        if(!headFirstChangeFlag) {
            checkHeaderChangeFlag = true;
            headFirstChangeFlag = true;
        }

        // A seriesId of -1 means no series should be opened.
        if(openSeriesFlag && seriesId != -1) {
            mActivity.openSeriesDialog(seriesId, seriesPayed);
        }

        // Starts the refresh chain that ends in getShelfData(true).
        getSeriesBookIds();
    }

    @Override
    public void onBookshelfPageNotSelected() {
        // Stops in-flight requests and pending header runnables while the page is hidden.
        MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
        bsHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBSDeleteClick(View v, int position, ShelfItem item) {
        // Deleting needs a logged-in member. Flag 72 marks this operation, so its result is
        // handled by the 72 branches of handleWorkerSuccess and handleWorkerFail.
        if(MyApplication.instance.member != null) {
            int id = item.goods.id;
            BookshelfWorker.handleDelColl(72, position, id, item.type, MyApplication.instance.member.id);
        }
    }

    @Override
    public void onBSBookClick(View v, int position, ShelfItem item) {

        int id = item.goods.id;
        // Type 2 is a series and opens the series dialog; any other type is cast to Book and
        // opened in the viewer. A series whose addBookCount is not zero has that count reset in
        // the adapter.
        if(item.type == 2) {
            mActivity.openSeriesDialog(id,item.goods.payed);
            Series series = (Series) item.goods;
            if(series.addBookCount != 0) adapter.setAddCountDef(id);
        }
        else {
            openBook(id, item.goods.companyId, item.goods.companyIdentifier, item.goods.identifier, ((Book)item.goods).type);
        }
    }

    private void openBook(int id, int bookCompanyId, String companyIdentifier, String identifier, int bookType) {
        BookViewerWorker.getInstance().openBookLoadingAct(mActivity, id, false, bookCompanyId, companyIdentifier, identifier, bookType);
    }

    @Override
    public void onBSBottomClick(View v, int position, ShelfItem item, int bottomType) {
        // Bottom button types: 3 pays, 2 asks for login, 4 stops a download, and anything else
        // starts a download.
        if(bottomType == 3) {
            alipay(item);
        }
        else if(bottomType == 2) {
            mActivity.showLoginDialog(true);
        }
        else if(bottomType == 4) {
            BookViewerWorker.getInstance().stopDownloadByItem(item);
        }
        else {
            BookViewerWorker.getInstance().downloadByShelfItem(item);
        }
    }

    @Override
    public void onRecordClick(Book book, int freeType) {

        // freeType 1 asks for login, 2 opens payment for the book as item type 1, and anything
        // else opens the book.
        if (freeType == 1) {
            mActivity.showLoginDialog(true);
        }
        else if (freeType == 2) {
            mActivity.showPayFragment(book.id, 1, book.type, book.name, book.companyIdentifier, book.identifier, book.companyId, book.cover, true);
        }
        else {
            openBook(book.id, book.companyId, book.companyIdentifier, book.identifier, book.type);
        }
    }

    private void alipay(ShelfItem item) {

        // Without network, only an error toast is shown.
        if (RequestWorker.networkIsAvailable()) {
            String s;
            // Type 1 items are books and use their cover; every other type is cast to Series and
            // uses its thumb.
            if (item.type == 1) {
                s = ((Book)item.goods).cover;
            } else {
                s = ((Series)item.goods).thumb;
            }

            // Stays -1 for a series, which has no book type.
            int bookType = -1;

            if(item.type == 1) bookType = ((Book)item.goods).type;

            mActivity.showPayFragment(item.goods.id, item.type, bookType, item.goods.name, item.goods.companyIdentifier, item.goods.identifier, item.goods.companyId, s, true);

        } else {
            mActivity.networkErrorToast();
        }

    }

    /**
     * Runs on the shared executor. It collects every type-2 item into a JSON array of {seriesId,
     * seriesIdentifier} and a map from series id to {bookIdStr, identifier}. For example, two
     * series on the shelf give a two-element array and two map entries. A request error, no
     * network, or a JSONException each fall through to getBuyList, so the chain still reaches a
     * shelf reload.
     */
    private void getSeriesBookIds() {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<ShelfItem> items = adapter.getItems();
                HashMap<Integer, String[]> seriesInfoMap = new HashMap<>();
                JSONArray param = new JSONArray();

                try {
                    for (ShelfItem item : items) {
                        if (item.type == 2) {
                            JSONObject paramItem = new JSONObject();
                            paramItem.put("seriesId", item.goods.id);
                            paramItem.put("seriesIdentifier", item.goods.identifier);
                            param.put(paramItem);
                            seriesInfoMap.put(item.goods.id, new String[]{((Series) item.goods).bookIdStr, item.goods.identifier});
                        }
                    }

                    if (RequestWorker.networkIsAvailable()) {
                        BookshelfWorker.getBookIdBySeries(VOLLEY_TAG, new BookshelfWorker.OnResponseErrorListener() {
                            @Override
                            public void onError() {
                                getBuyList();
                            }
                        }, param.toString(), seriesInfoMap);
                    }
                    else {
                        getBuyList();
                    }
                }
                catch (JSONException e) {
                    LogTool.error(e);
                    getBuyList();
                }
            }
        });
    }

    /**
     * On a request error it shows a toast and reloads the shelf with the update flag. Offline, it
     * reloads directly. A flag-73 result in the receiver also leads here.
     */
    private void getBuyList() {
        if (RequestWorker.networkIsAvailable()) {
            BookshelfWorker.getBuyList(VOLLEY_TAG, new BookshelfWorker.OnResponseErrorListener() {
                @Override
                public void onError() {
                    mActivity.networkErrorToast();
                    getShelfData(true);
                }
            });
        }
        else {
            getShelfData(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_LAST_RECORD, lastReadRecord);
        outState.putString("key_frag_volley_tag", VOLLEY_TAG);

        // The bitmap is not put in the Bundle; it is parked in the activity's data fragment and
        // picked up again by checkDataFragment.
        if(mBlurBM != null) {
            mActivity.getDataFragment().saveBookshelfBlurBitmap(mBlurBM);
        }
    }

    private void checkSavedInstance(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            lastReadRecord = savedInstanceState.getInt(KEY_LAST_RECORD);
        }
    }

    private void checkDataFragment() {

        // The cached bitmap is cleared after being taken, so it is applied once.
        final Bitmap bsBitmap = mActivity.getDataFragment().getBookshelfBlurBitmap();

        if(bsBitmap != null) {
            mBlurBM = bsBitmap;
            bsHandler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.changeHeaderBg(bsBitmap, true);
                }
            });
            mActivity.getDataFragment().clearBookshelfBlurBitmap();
        }
    }

    private void buySuccess(int id, int type) {
        adapter.buySuccess(id, type);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true from an OnTouchListener consumes the event, so the adapter's answer
        // decides whether the RecyclerView gets the touch.
        if(adapter != null) {
            return adapter.getIsShowAndHideWhileIsShow();
        }
        return false;
    }

    private void initReceiver() {
        mReceiver = new BookshelfReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("quit_viewer");
        mFilter.addAction("bs_success");
        mFilter.addAction("bs_fail");
        mFilter.addAction("bs_return_data");
        mFilter.addAction("download_wait");
        mFilter.addAction("download_start");
        mFilter.addAction("download_stop");
        mFilter.addAction("download_update_progress");
        mFilter.addAction("download_ok");
        mFilter.addAction("download_error");
        mFilter.addAction("login_success");
        mFilter.addAction("logout_success");
        mFilter.addAction("has_got_purchase");
        mFilter.addAction("add_coll_to_bs");
        mFilter.addAction("rec_refresh_data_to_bs");
        mFilter.addAction("update_not_exist_item_success");
        mFilter.addAction("update_item_success");
        mFilter.addAction("clear_cache_success");
        mFilter.addAction("book_pay_success");
        mFilter.addAction("series_pay_success");

        // The filter lists every action that BookshelfReceiver's switch handles.
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    class BookshelfReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When BroadcastTool.sendLocalBroadcastDelay returns true, the intent is not handled
            // in this call.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                return;
            }

            String action = intent.getAction();
            // Identifies the worker operation behind a bs_success or bs_fail: 71, 72 and 73 are
            // acted on, and -1 means the extra is absent.
            int flag = intent.getIntExtra("key_worker_flag", -1);
            if (action != null) {
                switch (action) {
                    case "quit_viewer":

                        onQuitViewer();

                        break;
                    case "bs_success":

                        handleWorkerSuccess(intent, flag);

                        break;
                    case "bs_fail":

                        handleWorkerFail(flag);

                        break;
                    case "bs_return_data":

                        handleReturnData(intent);

                        break;
                    case "download_wait":

                        handleDownloadWait(intent);

                        break;
                    case "download_start":

                        handleDownloadStart(intent);

                        break;
                    case "download_stop":

                        handleDownloadStop(intent);

                        break;
                    case "download_update_progress":

                        handleDownloadUpdateProgress(intent);

                        break;
                    case "download_ok":

                        handleDownloadFinish(intent);

                        break;
                    case "download_error":

                        // An error is shown to the user as a stopped download plus a network
                        // toast.
                        handleDownloadStop(intent);
                        mActivity.networkErrorToast();
                        break;
                    case "login_success":

                        handleLogin();

                        break;
                    case "logout_success":

                        handleLogout();

                        break;
                    case "has_got_purchase":

                        getShelfData(false);

                        break;
                    case "rec_refresh_data_to_bs":

                        getShelfData(false);

                        break;
                    case "add_coll_to_bs":

                        getShelfData(false);

                        break;
                    // Both item-update actions fall through to the same reload.
                    case "update_not_exist_item_success":
                    case "update_item_success":

                        getShelfData(false);

                        break;
                    case "clear_cache_success":

                        // Clearing the cache reloads through the incremental update path.
                        getShelfData(true);

                        break;
                    case "series_pay_success":
                    case "book_pay_success": {

                        // Both the id and the type must be present before the purchase is applied
                        // to the adapter.
                        int id = intent.getIntExtra("key_detail_item_id", -1);
                        int type = intent.getIntExtra("key_detail_item_type", -1);

                        if (id != -1 && type != -1) {
                            buySuccess(id, type);
                        }
                    }

                    break;
                }
            }
        }
    }

    private void handleDownloadUpdateProgress(Intent intent) {
        // Every download handler ignores intents without a book id. A missing progress defaults to
        // 0.
        int bookId = intent.getIntExtra("key_download_id", -1);
        int progress = intent.getIntExtra("key_download_progress", 0);
        if (bookId != -1) {
            adapter.updateProgress(bookId, progress);
        }
    }

    private void handleDownloadStart(Intent intent) {
        int bookId = intent.getIntExtra("key_download_id", -1);
        if (bookId != -1) {
            adapter.downloadStart(bookId);
        }
    }

    private void handleDownloadStop(Intent intent) {
        int bookId = intent.getIntExtra("key_download_id", -1);
        if (bookId != -1) {
            adapter.downloadStop(bookId);
        }
    }

    private void handleDownloadFinish(Intent intent) {
        int bookId = intent.getIntExtra("key_download_id", -1);
        if (bookId != -1) {
            adapter.downloadFinish(bookId);
        }
    }

    private void handleDownloadWait(Intent intent) {
        int bookId = intent.getIntExtra("key_download_id", -1);
        if (bookId != -1) {
            adapter.downloadWait(bookId);
        }
    }

    /**
     * Login and logout do the same thing: reset the header, empty the grid and reload the full
     * shelf for the new account state.
     */
    private void handleLogin() {
        setHeaderBgDef(true);
        adapter.clear();
        getShelfData(false);
    }

    private void handleLogout() {
        setHeaderBgDef(true);
        adapter.clear();
        getShelfData(false);
    }

    private void handleWorkerSuccess(Intent intent, int flag) {
        // Flag 73 continues with the buy list; 71 needs nothing on success; 72 is a completed
        // delete.
        if(flag == 73) {
            getBuyList();
        } else if(flag == 71) {
            // empty
        } else if(flag == 72) {
            mActivity.showToast(R.string.del_coll_success);
            int id = intent.getIntExtra("key_bookshelf_item_id", -1);
            int type = intent.getIntExtra("key_bookshelf_type", -1);

            if(id != -1 && type != -1) {
                // adapter.remove returns the read records, or null. A non-null list triggers a
                // header check, since the deleted item may have been the header's record.
                ArrayList<Book> records = adapter.remove(id, type);
                if(records != null) {
                    changeHeaderBg(records);
                }
            }
        }
    }

    /**
     * On failure, 73 retries via the buy list, 71 falls back to a shelf reload with the update
     * flag, and 72 shows a delete error.
     */
    private void handleWorkerFail(int flag) {
        if(flag == 73) {
            getBuyList();
        } else if(flag == 71) {
            getShelfData(true);
        } else if(flag == 72) {
            mActivity.showToast(R.string.del_coll_fail);
        }
    }

    private void handleReturnData(Intent intent) {

        // Unchecked casts; the sender must put ArrayLists of ShelfItem and Book under these keys.
        ArrayList<ShelfItem> shelfItems = (ArrayList<ShelfItem>) intent.getSerializableExtra("key_data_frag_data");
        ArrayList<Book> records = (ArrayList<Book>) intent.getSerializableExtra("key_data_frag_data_2");
        boolean updateFlag = intent.getBooleanExtra("key_bs_update_flag", false);

        if(updateFlag) {
            updateShelfData(shelfItems, records);
        }
        else {
            adapter.refreshShelfData(shelfItems,records);
            // set bookshelf header
            changeHeaderBg(records);
        }

        // The return value is discarded; the call is made only for its effect inside the adapter.
        adapter.getIsShowAndHideWhileIsShow();
    }

    private void updateShelfData(ArrayList<ShelfItem> shelfItems, ArrayList<Book> records) {
        // The two lists go in as one params array, shelf items first and records second, which is
        // the order doInBackground reads.
        new UpdateShelfDataTask().executeOnExecutor(MyApplication.instance.executorService, new ArrayList[]{shelfItems,records});
    }

    /**
     * Merges new data into the adapter on the executor, then on the main thread redraws the whole
     * list and re-checks the header against the adapter's own records.
     */
    class UpdateShelfDataTask extends AsyncTask<ArrayList,Void,Void> {

        long time;

        @Override
        protected Void doInBackground(ArrayList... params) {
            time = System.currentTimeMillis();
            ArrayList<ShelfItem> list = params[0];
            ArrayList<Book> records = params[1];
            adapter.updateShelfData(list,records);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            adapter.notifyDataSetChanged();
            changeHeaderBg(adapter.getRecords());
        }
    }

    /**
     * Waits 500 ms through bsHandler, so onBookshelfPageNotSelected can drop it. An empty or null
     * list resets to the default header. Otherwise the first record decides: with lastReadRecord
     * 12 and the flag false, a first record with id 12 does nothing, while id 15 starts a blur. A
     * record without a cover falls back to the default with defFlag false.
     */
    private void changeHeaderBg(final ArrayList<Book> records) {

        bsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (records == null || records.isEmpty()) {
                    setHeaderBgDef(true);
                }
                else {
                    Book readRecord = records.get(0);

                    if(checkHeaderChangeFlag || lastReadRecord != readRecord.id) {
                        if (!TextUtils.isEmpty(readRecord.cover)) {
                            // The flag and id are set before the task finishes, so repeated calls
                            // for the same record don't start more blurs.
                            checkHeaderChangeFlag = false;

                            lastReadRecord = readRecord.id;
                            new BlurBitmapTask().executeOnExecutor(MyApplication.instance.executorService,readRecord);
                        }
                        else {
                            setHeaderBgDef(false);
                        }
                    }

                }
            }
        }, 500);
    }

    /**
     * Builds the cover URL (size argument 2 on pads, 1 otherwise) and looks it up in the memory
     * cache by the MD5 of that URL. It does no download: if the cover isn't cached, the result is
     * null and the adapter gets null as the header background. A found bitmap is blurred with
     * parameters 30 and 4 and also stored in mBlurBM for saving.
     */
    class BlurBitmapTask extends AsyncTask<Book, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Book... params) {

            Book book = params[0];

            if(book == null) return null;

            String coverUrl = ImageTool.getBookCoverUrl(book.type, book.companyIdentifier, book.identifier, book.cover,
                    DimensionTool.isPad() ? 2 : 1);
            Bitmap bm = MyApplication.instance.mMemoryCache.getBitmapFromCache(VVPMD5.md5(coverUrl));

            if (bm == null) return null;

            mBlurBM = ImageTool.doBlur(bm, 30, 4);

            return mBlurBM;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            adapter.changeHeaderBg(result,true);
        }
    }

    /**
     * Resets the tracking state so the next changeHeaderBg with records always rebuilds the blur,
     * and drops the saved bitmap.
     */
    private void setHeaderBgDef(boolean defFlag) {
        lastReadRecord = -1;
        checkHeaderChangeFlag = true;
        mBlurBM = null;
        adapter.changeHeaderBg(null,defFlag);
    }
}
