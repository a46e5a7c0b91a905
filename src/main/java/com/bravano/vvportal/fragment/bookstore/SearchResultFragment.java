/*
 * Shows book search results for one word in a grid and keeps the count label in step with them.
 * onCreate builds VOLLEY_TAG from the argument tag and registers a local receiver for actions
 * suffixed with it. onCreateView builds the list and starts a search when a word is known.
 * getSearchResult sends the request and hands the response to SearchWorker with the same tag, and
 * the receiver applies the matching success or fail broadcast. A login or logout broadcast repeats
 * the last search, and onDestroy cancels tagged requests and unregisters the receiver.
 */
package com.bravano.vvportal.fragment.bookstore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.fragment.VVPBaseFragment;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.recyclerview.adapter.store.SearchResultAdapter;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.SearchWorker;

import java.util.ArrayList;

public class SearchResultFragment extends VVPBaseFragment {
    private String word;
    private String VOLLEY_TAG;

    private BookStoreActivity mActivity;

    private SearchResultReceiver mReceiver;
    private RecyclerView rv;
    private SearchResultAdapter adapter;
    private OnOpenBookDetailListener mOnOpenBookDetailListener;

    private TextView tvCount;

    /**
     * The tag becomes part of VOLLEY_TAG, so each instance cancels only its own requests and
     * reacts only to result actions carrying its own suffix.
     */
    public static SearchResultFragment newInstance(String word, long tag) {
        SearchResultFragment frag = new SearchResultFragment();
        Bundle args = new Bundle();
        args.putString("data", word);
        args.putLong("tag", tag);
        frag.setArguments(args);
        return frag;
    }

    /**
     * The adapter gets this listener when onCreateView builds it, so the listener must be set
     * before then; setting it later does not reach an existing adapter.
     */
    public void setFragClickListeners(OnOpenBookDetailListener onOpenBookDetailListener) {
        mOnOpenBookDetailListener = onOpenBookDetailListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to any activity other than BookStoreActivity throws ClassCastException here.
        mActivity = (BookStoreActivity) activity;
    }

    @Override
    public void onDestroy() {
        MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long tag;
        Bundle args = getArguments();
        if (args != null) {
            word = args.getString("data");
            tag = args.getLong("tag");
        } else {
            // With no arguments the word stays null and the current millisecond time serves as the
            // tag, so no search starts until getSearchResult is called.
            tag = System.currentTimeMillis();
        }
        // For example, tag 42 gives "frag_searchResult42", and the receiver then listens for
        // "search_search_successfrag_searchResult42".
        VOLLEY_TAG = "frag_searchResult" + tag;
        // The receiver is registered before any view exists and stays registered until onDestroy,
        // so it relies on VOLLEY_TAG being set on the line above.
        initReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_result, container, false);
        rv = (RecyclerView) view.findViewById(R.id.rv_search_result);
        tvCount = (TextView) view.findViewById(R.id.tv_search_result_count);
        rv.setHasFixedSize(true);
        RecyclerView.LayoutManager manager = UIWorker.getMoreGridLayoutManager(mActivity);
        rv.setLayoutManager(manager);
        // The adapter starts with null data and is filled only through refreshData in the
        // receiver.
        adapter = new SearchResultAdapter(mActivity, null, mOnOpenBookDetailListener);
        rv.setAdapter(adapter);
        // The saved word wins over the argument word, so after recreation the latest searched word
        // is searched again rather than the first one.
        if (savedInstanceState != null) {
            word = savedInstanceState.getString("word");
        }
        // Results are not saved, so each view creation requests them from the server again.
        if (!TextUtils.isEmpty(word)) {
            getSearchResult(word);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("word", word);
    }

    /**
     * The word is kept, so a later login or logout broadcast still reruns the old search and
     * refills the cleared list.
     */
    public void clearData() {
        adapter.clearData();
        tvCount.setText("");
    }

    public void getSearchResult(final String word) {
        // When offline the word is not updated, so a later login or logout reruns the previous
        // word, not this one.
        if (RequestWorker.networkIsAvailable()) {
            this.word = word;
            RequestWorker.getSearchResult(VOLLEY_TAG, word, new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    // The word is stored as a search record only after a response arrives, never
                    // on error.
                    DatabaseWorker.putSearchRecord(word);
                    // The VOLLEY_TAG passed here is the same suffix that the receiver's success
                    // and fail actions carry.
                    SearchWorker.parseSearch(91, response, VOLLEY_TAG);
                }

                @Override
                public void onError() {
                    mActivity.networkErrorToast();
                }
            });
        } else {
            mActivity.networkErrorToast();
        }
    }

    private void initReceiver() {
        mReceiver = new SearchResultReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("search_search_success" + VOLLEY_TAG);
        mFilter.addAction("search_search_fail" + VOLLEY_TAG);
        mFilter.addAction("login_success");
        mFilter.addAction("logout_success");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    private void handleLoginAndLogout() {
        if (!TextUtils.isEmpty(word)) {
            getSearchResult(word);
        }
    }

    class SearchResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When BroadcastTool.sendLocalBroadcastDelay returns true, the intent is not handled
            // in this call.
            if (!BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                String action = intent.getAction();
                if (action.equals("search_search_success" + VOLLEY_TAG)) {
                    // A null extra leaves both the list and the count text unchanged.
                    ArrayList<Book> books = (ArrayList<Book>) intent.getSerializableExtra("key_worker_data");
                    if (books != null) {
                        adapter.refreshData(books);
                        Resources res = getResources();
                        // The count comes from books.size(); for 5 books, search_result_count is
                        // formatted with 5.
                        TextTool.setText(tvCount, String.format(res.getString(R.string.search_result_count), books.size()));
                    }
                } else if (action.equals("search_search_fail" + VOLLEY_TAG)) {
                    mActivity.networkErrorToast();
                } else if (action.equals("login_success")) {
                    handleLoginAndLogout();
                } else if (action.equals("logout_success")) {
                    handleLoginAndLogout();
                }
            }
        }
    }
}
