/*
 * Shows a paged grid of books for one series or category, and loads further pages as the user
 * drags past the end. Each request runs on the application's executor under a tag built from the
 * tag argument. MoreReceiver listens for success and failure actions ending in that same tag, and
 * replaces or appends the adapter's data. The fields page, isLoadMore and doNotNeedLoadMore are
 * shared by the scroll listener, the request methods and the receiver to decide whether another
 * page may be requested. Login, logout and a tap on the empty-state view all restart loading from
 * page 0.
 */
package com.bravano.vvportal.fragment.bookstore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.fragment.VVPBaseFragment;
import com.bravano.vvportal.interfaces.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.OnOpenSearchListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.store.MoreAdapter;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.MoreWorker;

import java.util.ArrayList;

public class MoreFragment extends VVPBaseFragment implements View.OnClickListener, View.OnTouchListener {
    private BroadcastReceiver mReceiver;
    private OnOpenSearchListener mOnOpenSearchListener;
    private OnOpenBookDetailListener mOnOpenBookDetailListener;
    private OnFragReturnClickListener mOnFragReturnClickListener;

    private BookStoreActivity mActivity;
    private Toast toast;

    private TextView tvTitle;
    private ImageView btnSearch, btnReturn;
    private View rlTitle, rlCry;

    private RecyclerView rv;
    /**
     * Y of the last touch event on the list. It is compared with the next ACTION_MOVE to tell drag
     * direction, and reset to 0 on cancel.
     */
    private float curY;
    /**
     * True from loadMore until a reply or failure arrives, so the scroll listener cannot send a
     * second page request in the meantime.
     */
    private boolean isLoadMore;
    /**
     * True when the latest move went upward on screen, toward the end of the list. Only then does
     * reaching the last item load more.
     */
    private boolean scrollDown;
    /**
     * Set once a page comes back empty. It stops further page requests until clearAndGetData or a
     * new view resets it.
     */
    private boolean doNotNeedLoadMore;
    private GridLayoutManager layoutManager;

    private MoreAdapter adapter;

    private int id, type;
    private String title, identifier;
    /**
     * Names this instance's requests so they can be cancelled, and suffixes its broadcast actions.
     */
    private String VOLLEY_TAG;
    /**
     * Index of the next page to request. It is incremented as each request is sent and decremented
     * by networkNotOk.
     */
    private int page;

    /**
     * Both the request tag and the broadcast actions are derived from tag, so two fragments
     * created with the same tag would receive each other's results.
     */
    public static MoreFragment newInstance(int id, String identifier, int type, String title, long tag) {
        MoreFragment frag = new MoreFragment();

        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("identifier", identifier);
        args.putInt("type", type);
        args.putString("title", title);
        args.putLong("tag", tag);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BookStoreActivity; any other activity makes this cast throw
        // ClassCastException.
        mActivity = (BookStoreActivity) activity;
    }

    /**
     * Must be called before onCreateView, because the book detail listener is handed to the
     * adapter when setViews builds it. The other two listeners are read only when the title
     * buttons are clicked.
     */
    public void setFragClickListeners(OnOpenSearchListener onOpenSearchListener, OnOpenBookDetailListener onOpenBookDetailListener, OnFragReturnClickListener onFragReturnClickListener) {
        this.mOnOpenSearchListener = onOpenSearchListener;
        this.mOnOpenBookDetailListener = onOpenBookDetailListener;
        this.mOnFragReturnClickListener = onFragReturnClickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        long tag;

        // With no arguments, id -1 blocks the first fetch in setViews, and the current time
        // supplies a tag.
        if (args != null) {
            id = args.getInt("id");
            type = args.getInt("type");
            title = args.getString("title");
            identifier = args.getString("identifier");
            tag = args.getLong("tag");
        } else {
            id = -1;
            type = -1;
            title = "";
            identifier = "";
            tag = System.currentTimeMillis();
        }

        VOLLEY_TAG = "frag_more" + tag;
        // initReceiver builds its action names from VOLLEY_TAG, so it has to run after the tag is
        // set.
        initReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        // getViews must run before setViews and setListeners, which use the fields it fills.
        getViews(view);
        setViews();
        setListeners();
        view.setOnTouchListener(this);
        return view;
    }

    private void setViews() {
        setTitleBar();
        UIWorker.setTitleBarThemeColor(rlTitle);

        layoutManager = UIWorker.getMoreGridLayoutManager(mActivity);
        // The adapter starts with no data; books arrive later through MoreReceiver.
        adapter = new MoreAdapter(mActivity, null, mOnOpenBookDetailListener);

        rv.setHasFixedSize(true);
        // A cover's NetworkImageView drops its bitmap when detached; a row from the view cache comes back unbound
        // and, laid out at the same place, never loads it again. Rows go to the pool and are bound again instead.
        rv.setItemViewCacheSize(0);
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(adapter);

        doNotNeedLoadMore = false;

        // 获取数据
        page = 0;
        if (id != -1) {
            // Requests page 0 and leaves page at 1, the value networkNotOk treats as a failed
            // first page.
            getMoreData(page++);
        }
    }

    private void setListeners() {
        setRvScrollListener();
        rlCry.setOnClickListener(this);

        btnReturn.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
    }

    private void setTitleBar() {
        TextTool.setText(tvTitle, title);
        UIWorker.setReturnImage(btnReturn);
    }

    private void getViews(View view) {
        rv = (RecyclerView) view.findViewById(R.id.rv_more);
        rlCry = view.findViewById(R.id.rl_book_detail_cry);

        btnReturn = (ImageView) view.findViewById(R.id.btn_return_more_title);
        tvTitle = (TextView) view.findViewById(R.id.tv_titlebar_more_title);
        btnSearch = (ImageView) view.findViewById(R.id.btn_search_more_title);

        rlTitle = view.findViewById(R.id.more_titlebar);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * RecyclerView监听
     */
    private void setRvScrollListener() {
        rv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Example: a move from y=500 to y=460 gives -40, so scrollDown becomes true.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        curY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        float y = event.getY();
                        scrollDown = (y - curY) < 0;
                        curY = y;
                    }
                    break;
                    case MotionEvent.ACTION_CANCEL:
                        curY = 0;
                        break;
                }
                // Returning false lets the RecyclerView still scroll; this listener only records
                // direction.
                return false;
            }
        });

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // With 20 books, the last item is at position 19 == count - 1 once fully visible.
                // With an empty list, findLastCompletelyVisibleItemPosition returns NO_POSITION
                // (-1), which also equals count - 1, so a drag on an empty grid can request a page
                // too.
                int last = layoutManager.findLastCompletelyVisibleItemPosition();
                int count = layoutManager.getItemCount();

                if (last == count - 1) {
                    if (scrollDown && !doNotNeedLoadMore && !isLoadMore) {
                        loadMore();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * 加载更多数据
     */
    private void loadMore() {
        // When the network is down, no page is consumed and isLoadMore stays clear, so the next
        // drag tries again. The toast is kept in a field so hideToast can cancel it when the reply
        // arrives.
        if (RequestWorker.networkIsAvailable()) {
            toast = Toast.makeText(getActivity(), R.string.loading_more, Toast.LENGTH_SHORT);
            toast.show();
            loadMoreStart();
            getMoreData(page++);
        } else {
            mActivity.networkErrorToast();
        }
    }

    private void getMoreData(int page) {
        if (RequestWorker.networkIsAvailable()) {
            // type chooses the request: 0 for series books, 1 for a category with onlyNode true, 2
            // with onlyNode false. Any other value sends nothing. Without network, networkNotOk
            // runs at once and rolls page back.
            if (type == 0) {
                getDataBook(page);
            } else if (type == 1) {
                getDataCate(page, true);
            } else if (type == 2) {
                getDataCate(page, false);
            }
        } else {
            networkNotOk();
        }
    }

    private void getDataBook(final int page) {
        // The request call runs off the main thread. If it throws, the failure is logged and
        // networkNotOk is posted to the UI thread because it changes views.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestWorker.getSeriesBook(id, identifier, page, VOLLEY_TAG, new VVPRequestCallback() {
                        @Override
                        public void onResponse(String response) {
                            // The reply goes to MoreWorker under this fragment's tag. MoreReceiver
                            // listens for more_success and more_fail actions carrying the same
                            // tag.
                            MoreWorker.parseSeriesBook(VOLLEY_TAG, response);
                        }

                        @Override
                        public void onError() {
                            networkNotOk();
                        }
                    });
                } catch (Exception e) {
                    LogTool.error(e);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            networkNotOk();
                        }
                    });
                }
            }
        });
    }

    /**
     * Same flow as getDataBook, with onlyNode passed through to the category request.
     */
    private void getDataCate(final int page, final boolean onlyNode) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestWorker.getCategoryBook(id, page, onlyNode, VOLLEY_TAG, new VVPRequestCallback() {
                        @Override
                        public void onResponse(String response) {
                            MoreWorker.parseSeriesBook(VOLLEY_TAG, response);
                        }

                        @Override
                        public void onError() {
                            networkNotOk();
                        }
                    });
                } catch (Exception e) {
                    LogTool.error(e);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            networkNotOk();
                        }
                    });
                }
            }
        });
    }

    /**
     * Registered in onCreate and removed in onDestroy, so the receiver outlives any destroy and
     * recreate of the view. The login and logout actions carry no tag and reach every registered
     * instance.
     */
    private void initReceiver() {
        mReceiver = new MoreReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("more_success" + VOLLEY_TAG);
        mFilter.addAction("more_fail" + VOLLEY_TAG);
        mFilter.addAction("login_success");
        mFilter.addAction("logout_success");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    @Override
    public void onDestroy() {
        // Cancelling by tag drops only this fragment's outstanding requests.
        MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    private void networkNotOk() {
        // page is incremented as each request is sent, so a value of 1 here means the first page
        // failed: the empty-state view is shown instead of a toast. A failed later page keeps the
        // loaded books and only shows a toast. page steps back, so the next pull asks for the
        // failed page again.
        if (page == 1) {
            rlCry.setVisibility(View.VISIBLE);
        } else {
            mActivity.networkErrorToast();
        }
        page--;
        loadMoreComplete();
    }

    class MoreReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent))
                return;

            String action = intent.getAction();
            if (action.equals("more_success" + VOLLEY_TAG)) {
                // The extra is cast to ArrayList<Book>; an empty list marks the end of paging.
                ArrayList<Book> books = (ArrayList<Book>) intent.getSerializableExtra("key_worker_data");
                if (books.size() == 0) {
                    doNotNeedLoadMore = true;
                }

                if (page == 0) {
                    adapter.refreshData(books);
                } else {
                    // count is the first new position and must be read before addData. The scroll
                    // is posted so it runs after the RecyclerView has laid out the added rows.
                    // Example: 20 shown plus 20 added scrolls to position 20.
                    final int count = adapter.getItemCount();
                    adapter.addData(books);
                    rv.post(new Runnable() {
                        @Override
                        public void run() {
                            rv.scrollToPosition(count);
                        }
                    });
                }

                // 检查数据有没有增加
                if (doNotNeedLoadMore && (type == 1 || type == 2)) {
                    whetherGetCategoryAgain(adapter.getItemCount());
                }

                // Clearing isLoadMore only after the data is applied lets the next drag request
                // the following page.
                loadMoreComplete();
                hideToast();
            } else if (action.equals("more_fail" + VOLLEY_TAG)) {
                hideToast();
                networkNotOk();
            } else if (action.equals("login_success")) {
                handleLoginAndLogout();
            } else if (action.equals("logout_success")) {
                handleLoginAndLogout();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (UITool.quickClick())
            return;

        switch (v.getId()) {
            case R.id.btn_return_more_title:
                mOnFragReturnClickListener.onReturnClick();
                break;
            case R.id.btn_search_more_title:
                mOnOpenSearchListener.onOpenSearch(null);
                break;
            case R.id.rl_book_detail_cry:
                // The empty-state view doubles as a retry button. With network, it hides itself
                // and restarts from page 0; without, only a toast appears and the view stays
                // visible.
                if (RequestWorker.networkIsAvailable()) {
                    mActivity.showToast(R.string.loading_more);
                    rlCry.setVisibility(View.GONE);
                    clearAndGetData();
                } else {
                    mActivity.networkErrorToast();
                }
                break;
        }
    }

    private void clearAndGetData() {
        // 获取数据
        page = 0;
        doNotNeedLoadMore = false;
        adapter.clearData();
        getMoreData(page++);
    }

    private void handleLoginAndLogout() {
        clearAndGetData();
    }

    /**
     * Checks on a background thread the number of books now shown against the database for this
     * category. A false result broadcasts refresh_category_data.
     */
    class WhetherGetIndexAgain extends AsyncTask<Integer, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            // Parameters are read by position, so they must be passed as bookCount, id, type, as
            // whetherGetCategoryAgain does.
            int bookCount = params[0];
            int id = params[1];
            int type = params[2];
            boolean result = false;
            // With an id or type of -1, the lookup is skipped and result stays false, which still
            // leads to the refresh broadcast.
            if (id != -1 && type != -1) {
                result = DatabaseWorker.whetherUpdateCategory(id, type, bookCount);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                // 通知主界面刷新
                Intent i = new Intent("refresh_category_data");
                BroadcastTool.sendLocalBroadcast(i);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * testIfNeedGetCategoryAgain
     */
    private void whetherGetCategoryAgain(int bookCount) {
        // Runs on the application's executor rather than AsyncTask's default one.
        new WhetherGetIndexAgain().executeOnExecutor(MyApplication.instance.executorService, bookCount, id, type);
    }

    private void hideToast() {
        // toast is null until loadMore first runs.
        if (toast != null) toast.cancel();
    }

    private void loadMoreComplete() {
        isLoadMore = false;
    }

    private void loadMoreStart() {
        isLoadMore = true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consuming every touch that reaches the root keeps touches on empty areas from being
        // passed to views lying under this fragment in the same container.
        return true;
    }
}
