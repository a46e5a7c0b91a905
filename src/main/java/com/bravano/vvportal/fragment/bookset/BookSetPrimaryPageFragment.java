/*
 * Shows the book set's primary page as a pull-to-refresh list of channels, loaded through local
 * broadcasts rather than direct calls. On view creation and on several events, the fragment
 * broadcasts a request to the activity's data fragment and redraws from the "return_book_set_data"
 * reply. A server refresh fetches page data and then the buy list, and success or failure of each
 * step leads back to that same local request. For single-book and package app types, a blurred
 * cover sits behind the list. It is looked up in the data fragment, then the blurred disk cache,
 * then the original in memory, on disk, and finally over the network. Position state
 * (singlePagerPosition, pagePositionArray) and the notHandleGotPurchase flag are shared between
 * the receiver callbacks and the adapter listeners.
 */
package com.bravano.vvportal.fragment.bookset;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.customview.pullrefreshlayout.RefreshLayout;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.fragment.RVBaseFragment;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.store.BookSetPrimaryAdapter;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BookPackageCoverHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.HomePageWorker;

import java.util.ArrayList;

/**
 * Acts as the adapter's page-change, click and package-cover listener and as the activity's
 * home-page and package-switch listener, so most callbacks arrive from those two objects.
 */
public class BookSetPrimaryPageFragment extends RVBaseFragment implements
        RefreshLayout.OnRefreshListener,
        BookSetChannelPageChangeListener,
        BookSetChannelClickListener,
        BookSetActivity.OnHomePageSelectedListener,
        BookSetActivity.OnPackageSwitchClickListener,
        BookPackageCoverHolder.PackageCoverClickListener {
    /**
     * Set by casting in onAttach, so the host must be a BookSetActivity or attaching throws
     * ClassCastException.
     */
    private BookSetActivity mActivity;
    private BookSetPrimaryReceiver mReceiver;

    /**
     * Set true just before this fragment parses its own buy list response, so the next
     * "has_got_purchase" broadcast is skipped once and the flag reset, instead of triggering a
     * second data request.
     */
    private boolean notHandleGotPurchase;

    /**
     * The three app-type flags are fixed in onCreate from appType (4 package, 1 single, 3 or 5
     * store), so at most one is true.
     */
    private boolean isPackage;
    private boolean isSingle;
    private boolean isStore;
    /**
     * Index of the book shown in the first series' pager; saved in the instance bundle and clamped
     * to the book count when read.
     */
    private int singlePagerPosition;
    /**
     * Maps an adapter holder position to its selected pager page, e.g. onPageSelected(2, 1) stores
     * 1 → 2; kept across recreation by the data fragment, not the bundle.
     */
    private SparseIntArray pagePositionArray;

    private ImageView ivBlurBG;
    private View ivBlurMask;

    private LinearLayoutManager linearLayoutManager;
    private BookSetPrimaryAdapter adapter;
    private PullRefreshRecyclerView ptr;
    private RecyclerView rv;

    // 需要传递的数据
    private ArrayList<Channel> channels;

    public BookSetPrimaryPageFragment() {
    }

    public static BookSetPrimaryPageFragment newInstance() {
        return new BookSetPrimaryPageFragment();
    }

    @Override
    public void onDestroy() {
        if (null != adapter) {
            adapter.releaseBigBannerData();
        }

        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registers for home-page and package-switch callbacks as soon as the host is known,
        // before any view exists.
        mActivity = (BookSetActivity) activity;

        mActivity.setOnHomePageSelectedListener(this);
        mActivity.setOnPackageSwitchClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The type flags decide the blur mask, the blur background and what the adapter is built
        // for.
        isPackage = MyApplication.instance.appInfo.appType == 4;

        isSingle = MyApplication.instance.appInfo.appType == 1;

        isStore = MyApplication.instance.appInfo.appType == 3 || MyApplication.instance.appInfo.appType == 5;

        // Registered in onCreate and unregistered in onDestroy, so the receiver also lives through
        // periods when the view does not exist.
        initReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the single pager position fits the bundle; the SparseIntArray of page positions is
        // handed to the data fragment instead.
        outState.putInt("bundle_key_single_pager_position", singlePagerPosition);
        mActivity.getDataFragment().savePagePositionArray(pagePositionArray);
    }

    private void restoreData(Bundle savedInstanceState) {
        // No bundle means a fresh start at the first book; with a bundle the saved index is used,
        // defaulting to 0.
        if (null == savedInstanceState) {
            singlePagerPosition = 0;
        }
        if (null != savedInstanceState) {
            singlePagerPosition = savedInstanceState.getInt("bundle_key_single_pager_position", 0);
        }
        // Reuses the array kept by the data fragment so pager positions survive recreation; an
        // empty array replaces a missing one.
        pagePositionArray = mActivity.getDataFragment().getPagePositionArray();
        if (pagePositionArray == null) {
            pagePositionArray = new SparseIntArray();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_set_primary_page, container, false);
        // restoreData must run before setViews because the adapter is built with
        // pagePositionArray.
        restoreData(savedInstanceState);
        getViews(view);
        setViews();
        setListeners();
        // Cached local data is shown first; the server request that follows is subject to the
        // needSendRequest(8) check.
        getDataFromDataFragment(true, false, false);
        getDataFromServer(true);
        return view;
    }

    /**
     * Runs on "quit_viewer" and repeats the same load as view creation: local data, then a checked
     * server fetch.
     */
    private void onQuitViewer() {
        getDataFromDataFragment(true, false, false);
        getDataFromServer(true);
    }

    @Override
    public void onHomePageSelected() {
        // Returning to the home page reloads local data only, with no network request.
        getDataFromDataFragment(true, false, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (null != adapter) {
            // The adapter's gallery runs only between onStart and onStop.
            adapter.startGallery();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (null != adapter) {
            adapter.stopGallery();
        }
    }

    private void getViews(View view) {
        ivBlurBG = (ImageView) view.findViewById(R.id.iv_book_set_blur_bg);
        ptr = (PullRefreshRecyclerView) view.findViewById(R.id.ptr_rv_book_set_primary_page);
        // The RecyclerView is the inner refresh view of the pull-to-refresh container, not a
        // separate layout view.
        rv = (RecyclerView) ptr.getRefreshView();
        ivBlurMask = view.findViewById(R.id.iv_book_set_blur_mask);
    }

    private void setViews() {
        // Single and package types draw a blurred cover behind the list, so the mask and a white
        // refresh header are shown over it.
        if (isPackage || isSingle) {
            ivBlurMask.setVisibility(View.VISIBLE);
            ptr.setHeaderTextColorWhite();
        } else {
            ivBlurMask.setVisibility(View.GONE);
        }

        rv.setHasFixedSize(true);

        linearLayoutManager = new LinearLayoutManager(mActivity);
        rv.setLayoutManager(linearLayoutManager);

        // The fragment itself fills the adapter's listener parameters, so pager changes and clicks
        // come back to the methods below.
        adapter = new BookSetPrimaryAdapter(mActivity, ptr, isSingle, isPackage, isStore, pagePositionArray, this, this, this);
        rv.setAdapter(adapter);
    }

    private void setListeners() {
        ptr.setOnRefreshListener(this);

        // Records the last fully visible item into the inherited rvLastPosition, which
        // refreshRVData scrolls back to after a refresh.
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (null != linearLayoutManager) {
                    rvLastPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                }
            }
        });
    }

    /**
     * 从DataFragment取数据
     *
     * @param whetherGetDbData               是否从数据库取数据
     * @param whetherClearPagerPositionArray whether the saved pager positions are cleared
     * @param whetherScrollRV                whether the list scrolls back to its last position
     */
    private void getDataFromDataFragment(boolean whetherGetDbData, boolean whetherClearPagerPositionArray, boolean whetherScrollRV) {
        // The reply arrives asynchronously as "return_book_set_data"; handleGetDataFromDataFrag
        // reads the same two flag keys from that reply intent.
        Intent i = new Intent("get_book_set_data");
        i.putExtra("bundle_key_whether_get_db_data", whetherGetDbData);
        i.putExtra("bundle_key_whether_clear_pager_position_array", whetherClearPagerPositionArray);
        i.putExtra("bundle_key_whether_scroll_rv", whetherScrollRV);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(i);
    }

    /**
     * With whetherCheck true, RequestWorker.needSendRequest(8) may skip the request;
     * pull-to-refresh and login pass false to force it. Without network it goes straight to the
     * buy list, which then takes its own failure path.
     */
    private void getDataFromServer(final boolean whetherCheck) {
        if (RequestWorker.networkIsAvailable()) {
            // The page request is started from a task on the shared executor, not on the calling
            // thread.
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!whetherCheck || RequestWorker.needSendRequest(8)) {
                            // A response is handed to HomePageWorker.parseHomePageData; on a
                            // request error or any exception, the buy list is still fetched so
                            // purchases are refreshed.
                            RequestWorker.getPageData(mActivity.volleyTag, 5, new VVPRequestCallback() {
                                @Override
                                public void onResponse(String response) {
                                    HomePageWorker.parseHomePageData(response);
                                }

                                @Override
                                public void onError() {
                                    getBuyListFromServer();
                                }
                            });
                        }
                    } catch (Exception e) {
                        LogTool.error(e);
                        getBuyListFromServer();
                    }
                }
            });
        } else {
            getBuyListFromServer();
        }
    }

    private void getBuyListFromServer() {
        // Needs both network and a logged-in member; the member id is captured now so the parse
        // uses the user who made the request.
        if (RequestWorker.networkIsAvailable() && null != MyApplication.instance.member) {
            final int userId = MyApplication.instance.member.id;
            RequestWorker.getBuyList(mActivity.volleyTag, new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    // The flag must be set before parsing so the matching "has_got_purchase"
                    // broadcast is recognised as this fragment's own.
                    notHandleGotPurchase = true;
                    HomePageWorker.parseBuyList(response, userId);
                }

                @Override
                public void onError() {
                    getBuyListFromServerFail();
                }
            });
        } else {
            getBuyListFromServerFail();
        }
    }

    /**
     * Shows the network error toast, then falls back to local data; the pull-to-refresh indicator
     * is closed when that data returns.
     */
    private void getBuyListFromServerFail() {
        mActivity.networkErrorToast();
        getDataFromDataFragment(true, false, false);
    }

    @Override
    public void onPullDown(float percent) {

    }

    @Override
    public void onRefresh() {
        // Marks a refresh in progress application-wide; setPtrOver clears it when any data reply
        // arrives.
        MyApplication.instance.recOrHomePageRefreshing = true;
        getDataFromServer(false);
    }

    /**
     * Called on every data reply, not only after a pull, so the indicator and the global flag are
     * reset on each redraw.
     */
    private void setPtrOver() {
        MyApplication.instance.recOrHomePageRefreshing = false;
        if (null != ptr) {
            ptr.refreshOver();
        }
    }

    @Override
    public void onRefreshOver() {

    }

    /**
     * Covers every action handled in BookSetPrimaryReceiver; an action missing here would never
     * reach the switch.
     */
    private void initReceiver() {
        mReceiver = new BookSetPrimaryReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("get_page_data_success");
        mFilter.addAction("get_page_data_fail");
        mFilter.addAction("get_buy_list_success");
        mFilter.addAction("get_buy_list_fail");
        mFilter.addAction("return_book_set_data");
        mFilter.addAction("update_item_success");
        mFilter.addAction("download_ok");
        mFilter.addAction("logout_success");
        mFilter.addAction("login_success");
        mFilter.addAction("series_pay_success");
        mFilter.addAction("book_pay_success");
        mFilter.addAction("has_got_purchase");
        mFilter.addAction("quit_viewer");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    private void alipay(int bookId, int type, int bookType, String name, String companyIdentifier, String identifier, int companyId, String cover) {
        mActivity.alipay(bookId, type, bookType, name, companyIdentifier, identifier, companyId, cover);
    }

    private void login() {
        mActivity.showLoginDialog(true);
    }

    @Override
    public void onPageSelected(int pagerPosition, int holderPosition) {
        // Remembers each holder's page so the adapter can restore pager positions; in single or
        // package mode the page also selects the blur cover.
        pagePositionArray.put(holderPosition, pagerPosition);

        if (isSingle || isPackage) {
            singlePagerPosition = pagerPosition;
            setBlurBg();
        }
    }

    @Override
    public void onClickToPay(int itemId, int type, int bookType, String name, String companyIdentifier, String identifier, int companyId, String cover) {
        alipay(itemId, type, bookType, name, companyIdentifier, identifier, companyId, cover);
    }

    @Override
    public void onClickToLogin() {
        login();
    }

    @Override
    public void onClickToUrl(String url) {
        mActivity.openUrl(url);
    }

    @Override
    public void onClickSeriesDetailNoUrl(Series s) {

    }

    @Override
    public void onClickSeriesDetailWithUrl(Series series) {

    }

    @Override
    public void onClickBookDetail(Book book) {

    }

    @Override
    public void onPackageChangeToCover() {
        // The package cover and package content switch both redraw only the adapter's first item.
        adapter.notifyItemChanged(0);
    }

    @Override
    public void onPackageChangeToContent() {
        adapter.notifyItemChanged(0);
    }

    @Override
    public void packageCoverClick() {
        mActivity.bookPackageSwitch();
    }

    private void handleGetDataFromDataFrag(Intent intent) {
        // Order matters: the channels are read first, because refreshRVData,
        // checkDownloadAtSingleBook and setBlurBg all read the field.
        channels = mActivity.getDataFragment().getBookSetData();
        setPtrOver();

        // Both flags come from the reply intent and default to false when absent.
        boolean whetherClearPosition = intent.getBooleanExtra("bundle_key_whether_clear_pager_position_array", false);
        boolean whetherScrollRV = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);

        refreshRVData(whetherClearPosition, whetherScrollRV);

        checkDownloadAtSingleBook();

        setBlurBg();
    }

    private void refreshRVData(boolean whetherClearPosition, boolean whetherScrollRV) {
        // An empty adapter has nothing to scroll back to, so a requested scroll is dropped. For
        // example, on "logout_success" (true, true, true) with items present, the position resets
        // to 0 and the list scrolls to rvLastPosition.
        if (0 == adapter.getRealCount()) {
            whetherScrollRV = false;
        }

        if (whetherClearPosition) {
            singlePagerPosition = 0;
        }

        // The clear flag is passed on so the adapter can drop pager state along with the new data.
        adapter.refreshData(channels, whetherClearPosition);

        // With no channels there is no cover to show, so the blur image view is hidden.
        if (channels.isEmpty()) {
            ivBlurBG.setVisibility(View.GONE);
        } else {
            ivBlurBG.setVisibility(View.VISIBLE);
        }

        // The inherited resetRVLastPosition forces a single scroll even when not requested and is
        // cleared here.
        if (whetherScrollRV || resetRVLastPosition) {
            resetRVLastPosition = false;
            rv.scrollToPosition(rvLastPosition);
        }
    }

    /**
     * Single mode takes the cover of the current pager book; package mode takes the channel cover
     * of the first series in the first channel. Other types show no blur.
     */
    private void setBlurBg() {
        if (isSingle || isPackage) {
            String coverUrl = null;

            if (isSingle) {
                Book book = getBookFromChannelByPosition();
                if (null != book) {
                    coverUrl = ImageTool.getBookCoverUrl(book.type, book.companyIdentifier, book.identifier, book.cover, 3);
                }
            } else {
                if (null != channels && !channels.isEmpty()) {
                    Channel channel = channels.get(0);
                    if (!channel.seriesList.isEmpty()) {
                        Series series = channel.seriesList.get(0);
                        coverUrl = ImageTool.getChannelCoverUrl(series.companyIdentifier, channel.identifier, series.identifier, series.channelCover);
                    }
                }
            }

            if (!TextUtils.isEmpty(coverUrl)) {
                // First stage: the blurred bitmap the data fragment keeps in memory for this URL.
                // On a miss, DecodeBlurTask starts the disk and network chain.
                Bitmap singleBlurBitmap = mActivity.getDataFragment().getSingleBlurBitmap(coverUrl);
                if (null != singleBlurBitmap) {
                    setBlurBgWithBitmap(singleBlurBitmap);
                } else {
                    new DecodeBlurTask(coverUrl).executeOnExecutor(MyApplication.instance.executorService);
                }
            }
        }
    }

    private void setBlurBgWithBitmap(Bitmap singleBlurBitmap) {
        if (null != ivBlurBG) {
            ivBlurBG.setImageBitmap(singleBlurBitmap);
        }
    }

    /**
     * In single mode, starts a download for each non-null book of the first series whose dStatus
     * is not 3 and whose payed value is 2.
     */
    private void checkDownloadAtSingleBook() {
        if (isSingle) {
            Series series = getSingleSeries();
            if (null != series) {
                for (Book book : series.mBooks) {
                    if (null != book && book.dStatus != 3 && book.payed == 2) {
                        BookViewerWorker.getInstance().downloadBook(book.id, book.type);
                    }
                }
            }
        }
    }

    /**
     * Returns the first series of the first channel, or null when channels is null, empty or has
     * no series.
     */
    private Series getSingleSeries() {
        Series series = null;
        if (null != channels && !channels.isEmpty()) {
            Channel channel = channels.get(0);
            if (!channel.seriesList.isEmpty()) {
                series = channel.seriesList.get(0);
            }
        }
        return series;
    }

    /**
     * Clamps the stored pager position to the last book and writes it back. For example, with 3
     * books and position 5, the position becomes 2 and the third book is returned.
     */
    private Book getBookFromChannelByPosition() {
        Book book = null;
        Series series = getSingleSeries();
        if (null != series && !series.mBooks.isEmpty()) {
            int largestIndex = series.mBooks.size() - 1;
            if (singlePagerPosition > largestIndex) {
                singlePagerPosition = largestIndex;
            }
            book = series.mBooks.get(singlePagerPosition);
        }
        return book;
    }

    /**
     * Third stage: the original bitmap in the memory cache, keyed by the MD5 of the URL. A hit is
     * blurred directly; a miss reads the disk cache.
     */
    private void getOriBitmapFromMemCache(final String url) {
        Bitmap bitmapFromCache = MyApplication.instance.mMemoryCache.getBitmapFromCache(VVPMD5.md5(url));
        if (null != bitmapFromCache) {
            new BlurTask(url).executeOnExecutor(MyApplication.instance.executorService, bitmapFromCache);
        } else {
            new DecodeOriBitmapTask(url).executeOnExecutor(MyApplication.instance.executorService);
        }
    }

    private void getOriBitmapFromUrl(final String url, final String key) {
        // Last stage: downloads the original, stores it in the memory and disk caches under the
        // same MD5 key, then blurs it. Errors are ignored, so the background stays unchanged.
        ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                MyApplication.instance.mMemoryCache.addToLruCache(key, response);
                MyApplication.instance.mDiskCache.putBitmap(key, response);
                new BlurTask(url).executeOnExecutor(MyApplication.instance.executorService, response);
            }
        }, DimensionTool.getHeightPX(), DimensionTool.getWidthPX(), ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        MyApplication.instance.mRequestQueue.add(request);
    }

    /**
     * Reads the original bitmap from the disk cache off the main thread; onPostExecute runs on the
     * main thread and caches it or falls back to the network.
     */
    class DecodeOriBitmapTask extends AsyncTask<Void, Void, Bitmap> {
        private final String url;
        private final String key;

        public DecodeOriBitmapTask(String url) {
            this.url = url;
            this.key = VVPMD5.md5(url);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return MyApplication.instance.mDiskCache.getImageSync(key);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (null != bitmap) {
                MyApplication.instance.mMemoryCache.addToLruCache(key, bitmap);
                new BlurTask(url).executeOnExecutor(MyApplication.instance.executorService, bitmap);
            } else {
                getOriBitmapFromUrl(url, key);
            }
        }
    }

    /**
     * Blurs an original bitmap in the background and caches the result twice: in the data fragment
     * under the URL, and on disk under the MD5 key plus ".blur".
     */
    class BlurTask extends AsyncTask<Bitmap, Void, Bitmap> {
        private final String url;

        public BlurTask(String url) {
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            // blur bitmap
            Bitmap bitmap = ImageTool.doBlur(params[0], 40, 8);

            // A null blur result is neither cached nor shown.
            if (null != bitmap) {
                String blurKey = VVPMD5.md5(url) + ".blur";
                //cache memory
                mActivity.getDataFragment().setSingleBlurBitmap(bitmap, url);

                //write to cache
                MyApplication.instance.mDiskCache.putBitmap(blurKey, bitmap);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (null != bitmap) {
                // show blur bg
                setBlurBgWithBitmap(bitmap);
            }
        }
    }

    /**
     * Second stage: reads the blurred bitmap that BlurTask wrote to disk, under the same
     * MD5-plus-".blur" key.
     */
    class DecodeBlurTask extends AsyncTask<Void, Void, Bitmap> {
        private final String url;

        public DecodeBlurTask(String url) {
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bm = null;
            String blurKey = VVPMD5.md5(url) + ".blur";
            // An empty URL skips the disk read and yields null, which sends the chain on to the
            // memory cache of originals.
            if (!TextUtils.isEmpty(url)) {
                bm = MyApplication.instance.mDiskCache.getImageSync(blurKey);
            }
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (null != bitmap) {
                //cache memory
                mActivity.getDataFragment().setSingleBlurBitmap(bitmap, url);
                // show blur bg
                setBlurBgWithBitmap(bitmap);
            } else {
                getOriBitmapFromMemCache(url);
            }
        }
    }

    class BookSetPrimaryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // When BroadcastTool.sendLocalBroadcastDelay reports true for this intent, nothing
            // else runs for it here.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent))
                return;

            String action = intent.getAction();

            switch (action) {
                // Page data success and failure both move on to the buy list, the second step of a
                // server refresh.
                case "get_page_data_success":
                case "get_page_data_fail":
                    getBuyListFromServer();
                    break;
                case "get_buy_list_success":
                    // A new buy list reloads local data and clears the saved pager positions,
                    // without scrolling.
                    getDataFromDataFragment(true, true, false);
                    break;
                case "get_buy_list_fail":
                    getDataFromDataFragment(true, false, false);
                    break;
                case "return_book_set_data":
                    handleGetDataFromDataFrag(intent);
                    break;
                case "book_pay_success":
                case "series_pay_success":
                    getDataFromDataFragment(true, false, false);
                    break;
                // Login forces a server fetch that bypasses the needSendRequest check.
                case "login_success":
                    getDataFromServer(false);
                    break;
                case "logout_success":
                    // Logout reloads local data, clears the pager positions and scrolls back to
                    // the last visible item.
                    getDataFromDataFragment(true, true, true);
                    break;
                case "download_ok":
                    getDataFromDataFragment(true, false, false);
                    break;
                case "update_item_success":
                    getDataFromDataFragment(true, false, false);
                    break;
                case "has_got_purchase":
                    // Skips the single purchase broadcast that follows this fragment's own buy
                    // list parse; others reload local data.
                    if (!notHandleGotPurchase) {
                        getDataFromDataFragment(true, false, false);
                    } else {
                        notHandleGotPurchase = false;
                    }
                    break;
                case "quit_viewer":
                    onQuitViewer();
                    break;
            }
        }
    }
}
