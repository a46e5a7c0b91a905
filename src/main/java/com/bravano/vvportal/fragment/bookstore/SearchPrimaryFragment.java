/*
 * Shows the search start page: a grid of keywords, colCount to a row, and a list of recent search
 * records, with a button that clears the records. Both lists are filled only from local
 * broadcasts: on view creation the fragment sends requests for stored keywords and records and,
 * when the network is up, starts a keyword request on the application executor. The receiver
 * registered in onCreate listens for the stored-data replies and for success and failure actions
 * suffixed with VOLLEY_TAG, and rebuilds the matching views. Taps on a keyword or record go to the
 * DoSearchListener, which SearchFragment sets.
 */
package com.bravano.vvportal.fragment.bookstore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.fragment.VVPBaseFragment;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.SearchWorker;

import java.util.ArrayList;

public class SearchPrimaryFragment extends VVPBaseFragment implements View.OnClickListener {
    private LinearLayout llKeyWords;
    private LinearLayout llLastSearchs;
    private View btnClear;
    /**
     * Built from the tag argument; used to cancel this fragment's requests and as the suffix of
     * its keyword broadcast actions.
     */
    private String VOLLEY_TAG;
    private BookStoreActivity mActivity;
    private DoSearchListener doSearchListener;
    /**
     * Keywords per grid row; set to 4 in onCreate.
     */
    private int colCount;
    private SearchPrimaryReceiver mReceiver;

    public static SearchPrimaryFragment newInstance(long tag) {
        SearchPrimaryFragment frag = new SearchPrimaryFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("tag", tag);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BookStoreActivity) activity;
    }

    @Override
    public void onDestroy() {
        // Cancels requests still queued under VOLLEY_TAG and unregisters the receiver so no reply
        // reaches a destroyed fragment.
        MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long tag;

        Bundle bundle = getArguments();

        // Without arguments the current time in milliseconds becomes the tag.
        if (bundle != null) tag = bundle.getLong("tag");
        else tag = System.currentTimeMillis();

        VOLLEY_TAG = "frag_searchPrimary" + tag;
        colCount = 4;
        // The receiver is registered before any view exists, which is why onReceive checks the
        // view fields for null.
        initReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_primary, container, false);

        // Views must be found before setViews and the listeners use them, and the data requests go
        // out last, after the containers exist.
        getViews(view);
        setViews();
        setListeners();
        getKeywordData();
        getRecordData();
        getKeywords();
        return view;
    }

    /**
     * Public so SearchFragment can reload the records when it shows this fragment again.
     */
    public void getRecordData() {
        Intent i = new Intent("search_get_record");
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(i);
    }

    private void getKeywordData() {
        Intent i = new Intent("search_get_keyword");
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(i);
    }

    /**
     * Runs on the application executor, off the main thread, and sends the request only when the
     * network is available and RequestWorker.needSendRequest(6) allows it; any exception is
     * logged, not rethrown.
     */
    private void getKeywords() {
        if (RequestWorker.networkIsAvailable()) {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (RequestWorker.needSendRequest(6)) {
                            RequestWorker.getKeyword(VOLLEY_TAG, new VVPRequestCallback() {
                                @Override
                                public void onResponse(String response) {
                                    SearchWorker.parseKeywords(90, response, VOLLEY_TAG);
                                }

                                @Override
                                public void onError() {
                                    mActivity.networkErrorToast();
                                }
                            });
                        }
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            });
        }
    }

    /**
     * initLastSearch(null) empties the record list, while initKeyWord(null) returns at once and
     * leaves the keyword grid as inflated.
     */
    private void setViews() {
        initKeyWord(null);
        initLastSearch(null);
    }


    private void setListeners() {
        btnClear.setOnClickListener(this);
        setBtnClickable(true);
    }

    private void setBtnClickable(boolean flag) {
        btnClear.setClickable(flag);
    }

    private void getViews(View view) {
        llKeyWords = (LinearLayout) view.findViewById(R.id.ll_search_primary_key_word);
        llLastSearchs = (LinearLayout) view.findViewById(R.id.ll_search_primary_last_search);
        btnClear = view.findViewById(R.id.tv_search_clear);
    }

    /**
     * Replaces all record rows; each row carries its word as view tag, which onClick reads. Null
     * or empty input leaves the list empty.
     */
    private void initLastSearch(ArrayList<String> record) {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        llLastSearchs.removeAllViews();
        if (record != null && !record.isEmpty())
            for (int i = 0; i < record.size(); i++) {
                String word = record.get(i);
                LinearLayout llLastSearch = (LinearLayout) inflater.inflate(R.layout.item_search_last_search, null);
                TextView tvRecord = (TextView) llLastSearch.findViewById(R.id.tv_search_record);
                llLastSearch.setOnClickListener(this);
                llLastSearch.setTag(word);
                TextTool.setText(tvRecord, word);
                llLastSearchs.addView(llLastSearch, new LinearLayout.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
    }

    /**
     * Null or empty input keeps the current grid. The row count is the ceiling of size / colCount:
     * 10 keywords with 4 columns give 10 / 4 + 1 = 3 rows.
     */
    private synchronized void initKeyWord(ArrayList<String> keywords) {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        if (keywords == null || keywords.isEmpty()) return;
        llKeyWords.removeAllViews();
        int size = keywords.size();
        int rowCount;
        if (size % colCount == 0)
            rowCount = size / colCount;
        else
            rowCount = size / colCount + 1;
        for (int i = 0; i < rowCount; i++) {
            LinearLayout llKeyWord = (LinearLayout) inflater.inflate(R.layout.layout_view_group_linear_layout, null);
            LinearLayout.LayoutParams params;
            //根据每列显示个数添加Item
            int itemCount = colCount;
            for (int j = 0; j < itemCount; j++) {
                String keyword;
                // Positions past the last keyword, 10 and 11 in that example, get an empty
                // keyword; the cell is still added with weight 1 so each row keeps colCount equal
                // columns, but its text is hidden and it gets no click listener.
                int position = colCount * i + j;
                if (position < size)
                    keyword = keywords.get(position);
                else
                    keyword = "";
                View v = inflater.inflate(R.layout.item_search_key_word, null);
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                llKeyWord.addView(v, params);

                TextView tvKeyword = (TextView) v.findViewById(R.id.tv_search_keyword);
                if (TextUtils.isEmpty(keyword))
                    tvKeyword.setVisibility(View.GONE);
                else {
                    v.setOnClickListener(SearchPrimaryFragment.this);
                    v.setTag(keyword);
                    TextTool.setText(tvKeyword, keyword);
                }
            }
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            llKeyWords.addView(llKeyWord, params);
        }
    }

    /**
     * Success and fail actions carry VOLLEY_TAG, so only this instance's keyword results match;
     * the two return actions are matched by plain name.
     */
    private void initReceiver() {
        mReceiver = new SearchPrimaryReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("search_keyword_success" + VOLLEY_TAG);
        mFilter.addAction("search_keyword_fail" + VOLLEY_TAG);
        mFilter.addAction("search_return_keyword");
        mFilter.addAction("search_return_record");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    /**
     * Any view other than the clear button is a keyword cell or record row whose tag holds its
     * word.
     */
    @Override
    public void onClick(View view) {
        if (UITool.quickClick()) return;
        if (view.getId() == R.id.tv_search_clear)
            clearRecord();
        else {
            String word = (String) view.getTag();
            doSearch(word);
        }
    }

    /**
     * Removes the rows at once and clears the stored records through DatabaseWorker.
     */
    private void clearRecord() {
        llLastSearchs.removeAllViews();
        DatabaseWorker.clearSearchRecord();
    }

    /**
     * Relies on setDoSearchListener having been called; SearchFragment sets it in initFragment.
     */
    private void doSearch(String word) {
        if (RequestWorker.networkIsAvailable())
            doSearchListener.doSearch(word);
        else
            mActivity.networkErrorToast();
    }

    public interface DoSearchListener {
        void doSearch(String word);
    }

    public void setDoSearchListener(DoSearchListener doSearchListener) {
        this.doSearchListener = doSearchListener;
    }

    class SearchPrimaryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When BroadcastTool.sendLocalBroadcastDelay returns true the intent is not handled in
            // this call, and broadcasts that arrive before onCreateView are dropped because the
            // views are still null.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) return;
            if (llKeyWords == null || llLastSearchs == null) return;
            String action = intent.getAction();
            if (action.equals("search_keyword_success" + VOLLEY_TAG)) {
                // Keyword lists from the network request arrive under key_worker_data, the stored
                // lists under key_data_frag_data.
                ArrayList<String> keywords = (ArrayList<String>) intent
                        .getSerializableExtra("key_worker_data");
                initKeyWord(keywords);
            } else if (action.equals("search_keyword_fail" + VOLLEY_TAG)) {
                // keyword request failed: keep the current keywords
            } else if (action.equals("search_return_keyword")) {
                ArrayList<String> keywords = (ArrayList<String>) intent
                        .getSerializableExtra("key_data_frag_data");
                initKeyWord(keywords);
            } else if (action.equals("search_return_record")) {
                ArrayList<String> records = (ArrayList<String>) intent
                        .getSerializableExtra("key_data_frag_data");
                initLastSearch(records);
            }
        }
    }
}
