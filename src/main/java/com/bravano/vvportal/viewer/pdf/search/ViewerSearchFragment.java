/*
 * Runs the in-book PDF search popup: it reads a keyword from the custom search field, starts a
 * SearchListManager over the book's pages, and collects per-page results that arrive as local
 * broadcasts. Each result is stored in the host BookActivity's ViewerDataFragment and shown
 * through a SearchAdapter, while a status label tracks progress and the final count. The popup is
 * shown and hidden with fragment transactions, and its visibility and current keyword live in the
 * shared ViewerBookState, so they survive recreation. Clearing stops the running task, empties the
 * stored results and resets the keyword, and the activity, as ViewerSearchListener, handles page
 * turns and removing highlights.
 */
package com.bravano.vvportal.viewer.pdf.search;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.fragment.VVPBaseFragment;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.fragment.data.ViewerDataFragment;
import com.bravano.vvportal.viewer.pdf.interfaces.TurnPageByPageNoListener;
import com.bravano.vvportal.viewer.pdf.search.entity.SearchListItem;
import com.bravano.vvportal.viewer.pdf.search.entity.Text;
import com.bravano.vvportal.viewer.pdf.util.CommonUtil;
import com.bravano.vvportal.viewer.pdf.util.PdfUtil;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;

/**
 * The host activity must be a BookActivity, since onAttach casts to it and every data operation
 * goes through its ViewerDataFragment and bookState.
 */
public class ViewerSearchFragment extends VVPBaseFragment {

    /**
     * Bundle keys used by onSaveInstanceState and resumeSearchData to carry whether a search was
     * running and the finished label text.
     */
    private static final String KEY_SEARCH_STATE = "KEY_SEARCH_STATE";
    private static final String KEY_SEARCH_LABEL = "KEY_SEARCH_LABEL";

    private BookActivity mActivity;
    /**
     * Last page to search and the target count of page broadcasts; once mSearchTaskCount reaches
     * it the search is treated as complete.
     */
    private int searchEndPage;

    private View rlBackSearch;
    private View rlPopupSearch;
    private CustomSearchView etSearch;
    private ListView lvSearch;
    private ImageButton btnSearchBack;
    private TextView btnSearchClear;

    private TextView tvSearchLabel;
    private SearchAdapter searchAdapter;
    private ViewerBookState bookState;

    //搜索管理器
    private SearchListManager mSearchListManager;
    //搜索任务中的数量
    private int mSearchTaskCount;
    //是否正在搜索
    private boolean isSearching;

    /**
     * Created and registered in onAttach and unregistered in onDetach, so page results are
     * received even while the popup is hidden.
     */
    private ViewerSearchReceiver viewerSearchReceiver;

    /**
     * Set to the host activity in setViews; null checks remain because clicks and results can
     * arrive around that point.
     */
    private ViewerSearchListener viewerSearchListener;

    public static ViewerSearchFragment newInstance() {
        return new ViewerSearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the fragment is attached to any other activity type.
        mActivity = (BookActivity) activity;
        initViewerSearchReceiver();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BroadcastTool.unregisterLocalReceiver(viewerSearchReceiver);
        if (mSearchListManager != null) {
            // Stops the running search so no further work is done for a detached fragment.
            mSearchListManager.stopSearchTask();
        }
    }

    private void initViewerSearchReceiver() {
        viewerSearchReceiver = new ViewerSearchReceiver();
        IntentFilter filter = new IntentFilter("com.bravano.vvportal.viewer.search.one.page.end");
        BroadcastTool.registerLocalReceiver(viewerSearchReceiver, filter);
    }

    public void hiddenSearchDialog() {
        if (mActivity != null && mActivity.fragmentManager != null) {
            FragmentManager fragmentManager = mActivity.fragmentManager;
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // The fragment is hidden rather than removed, so its views, adapter and receiver stay
            // alive for the next time the bar is shown.
            ft.hide(this).commit();
            bookState.searchBarVisible = false;
            hideKeyboard();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_SEARCH_STATE, isSearching);

        // While a search is running the label reads "searching" and is not worth keeping; instead
        // the search is restarted from the saved flag.
        if (!isSearching) {
            outState.putString(KEY_SEARCH_LABEL, tvSearchLabel.getText().toString());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_layout_search_popup, container, false);
        // bookState has to be set before setViews, which reads searchKeyWord and the page count
        // from it.
        bookState = mActivity.bookState;
        getViews(view);
        setViews();

        if (bookState.searchBarVisible) {
            // Restores results only when the bar was visible; otherwise the recreated fragment
            // starts hidden.
            resumeSearchData(savedInstanceState);
        } else {
            hiddenSearchDialog();
        }

        return view;
    }

    private void resumeSearchData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            boolean searchingState = savedInstanceState.getBoolean(KEY_SEARCH_STATE);

            // A search that was cut off by recreation is rerun from scratch with the keyword still
            // held in bookState.
            if (searchingState) {
                //恢复搜索
                try {
                    //检查是否有搜索关键字
                    checkSearch();
                } catch (SdCardNotMountException e) {
                    LogTool.error(e);
                }
            } else {
                //除开正在搜索状态
                String label = savedInstanceState.getString(KEY_SEARCH_LABEL);

                if (label == null) {
                    label = "";
                }
                tvSearchLabel.setText(label);

                // The result list itself lives in the data fragment, so only a redraw is needed to
                // show it again.
                lvSearch.invalidateViews();
                searchAdapter.notifyDataSetChanged();
            }
        }
    }

    private void getViews(View searchView) {
        rlBackSearch = searchView.findViewById(R.id.back_search_layout);
        rlPopupSearch = searchView.findViewById(R.id.popup_search_layout);
        etSearch = (CustomSearchView) searchView.findViewById(R.id.search_text_field);
        lvSearch = (ListView) searchView.findViewById(R.id.search_list_view);
        btnSearchBack = (ImageButton) searchView.findViewById(R.id.popup_search_back);
        btnSearchClear = (TextView) searchView.findViewById(R.id.popup_search_clear);

        tvSearchLabel = (TextView) searchView.findViewById(R.id.viewer_tv_search_count);
    }

    private void setViews() {
        setPadSearchViewSize();

        SearchViewOnKeyListener keyListener = new SearchViewOnKeyListener();
        etSearch.setOnKeyListener(keyListener);
        etSearch.setText(bookState.searchKeyWord);
        etSearch.setFocusable(true);
        etSearch.setSearchTextListener(new SearchListener());
        // The adapter reads the data fragment's result list, so results added there in
        // updateSearchResult appear after notifyDataSetChanged.
        searchAdapter = new SearchAdapter(mActivity,
                R.layout.viewer_item_search_result,
                mActivity.getViewerDataFragment().getResultTextList(),
                bookState.bookMenuArray);
        lvSearch.setAdapter(searchAdapter);

        // Must run after the adapter exists, because it pushes searchEndPage into the adapter.
        refreshSearchEndPage();

        setSearchListCloseListener();
        setSearchListItemClickListener();
        setSearchListClearListener();
        setBackViewClickListener();
        setViewerSearchListener(mActivity);
    }

    public void refreshSearchEndPage() {
        // In trial mode the last page is left out, e.g. pageCounts 120 gives searchEndPage 119, so
        // the search finishes after 119 page broadcasts.
        if (bookState.shidu) {
            //试读状态下搜索页数减一
            searchEndPage = bookState.pageCounts - 1;
        } else {
            searchEndPage = bookState.pageCounts;
        }

        searchAdapter.setSearchEndPage(searchEndPage);
    }

    private void setPadSearchViewSize() {
        //pad上修改搜索框的大小
        if (DimensionTool.isPad()) {
            // On tablets the popup becomes a fixed-size panel pinned to the right under the header
            // bar instead of the layout's default size.
            Resources res = getResources();
            float fPopupWidth = res.getDimension(R.dimen.viewer_search_view_width);
            float fPopupHeight = res.getDimension(R.dimen.viewer_search_view_height);
            float headerBarHeight = res.getDimension(R.dimen.viewer_header_bar_height);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rlPopupSearch.getLayoutParams();
            lp.rightMargin = (int) res.getDimension(R.dimen.viewer_search_right_margin);
            lp.topMargin = (int) headerBarHeight;
            lp.width = (int) fPopupWidth;
            lp.height = (int) fPopupHeight;
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlPopupSearch.setLayoutParams(lp);
        }
    }

    private void setViewerSearchListener(ViewerSearchListener mViewerSearchListener) {
        this.viewerSearchListener = mViewerSearchListener;
    }

    //检查搜索关键字
    private void checkSearch() throws SdCardNotMountException {
        if (bookState.searchKeyWord != null && !"".equals(bookState.searchKeyWord)) {
            etSearch.setText(bookState.searchKeyWord);
            // 关键词清空
            bookState.searchKeyWord = "";
            doSearchAction();
        }
    }

    //设置关闭监听
    private void setSearchListCloseListener() {
        //设置关闭监听
        btnSearchBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hiddenSearchDialog();
            }
        });
    }

    //设置点击列表监听
    private void setSearchListItemClickListener() {
        //设置列表监听函数
        lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mActivity != null) {
                    ViewerDataFragment viewerDataFragment = mActivity.getViewerDataFragment();
                    // The position indexes the data fragment's result list, the same source the
                    // adapter was built on.
                    SearchListItem item = viewerDataFragment.getResultTextList().get(position);
                    int pageNo = item.getPageNo();

                    // On phones the popup covers the page, so it is closed before jumping to the
                    // result; on tablets it stays open beside the page.
                    if (!DimensionTool.isPad()) {   // 在手机界面，关闭搜索栏
                        hiddenSearchDialog();
                        bookState.searchBarVisible = false;
                    }

                    if (viewerSearchListener != null) {
                        // The chosen result is stored before the page turn so the selection is
                        // already in place when onTurnPage runs.
                        viewerDataFragment.setUserSelectText(item);
                        viewerSearchListener.onTurnPage(pageNo);
                    }
                }
            }
        });
    }

    private class SearchListener implements CustomSearchView.SearchClearListener {
        public void clearText() {
            clearSearchDataAndView();
        }
    }

    //设置清除结果监听
    private void setSearchListClearListener() {
        btnSearchClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearSearchDataAndView();
            }
        });
    }

    /**
     * 设置搜索背景点击监听
     * pad上点击搜索框以外的区域时关闭搜索框
     */
    private void setBackViewClickListener() {

        // An empty listener makes the popup clickable, so taps inside it are consumed and never
        // reach the background listener that closes it.
        rlPopupSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击搜索框本身不做操作
            }
        });

        //点击背景关闭搜索界面(pad界面)
        rlBackSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DimensionTool.isPad()) {
                    hiddenSearchDialog();
                }
            }
        });
    }

    //搜索按键监听
    private class SearchViewOnKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                try {
                    doSearchAction();
                } catch (SdCardNotMountException e) {
                    LogTool.error(e);
                }
            }
            // Returning false leaves the key event unconsumed, so the field's own handling of
            // Enter still runs.
            return false;
        }
    }

    //进行搜索
    private void doSearchAction() throws SdCardNotMountException {
        //关闭软键盘
        hideKeyboard();

        String keywords = etSearch.getText().toString();
        // Trimming first means input of only spaces counts as empty and clears the results instead
        // of searching.
        keywords = keywords.trim();

        //转换关键字标记
        keywords = CommonUtil.convertKeywordMark(keywords);

        if (!keywords.equals("")) { // 判断当前字符串是否为空
            // 判断是否当前关键字已经搜索过
            if (!keywords.equals(bookState.searchKeyWord)) {
                // Stops any earlier task and empties old results before the new keyword is set,
                // since clearSearchResult also resets searchKeyWord.
                clearSearchResult();

                // A new manager is made for each search, so stopSearchTask on the old one cannot
                // affect the new task.
                mSearchListManager = new SearchListManager();
                isSearching = true;
                // The receiver accepts only broadcasts whose keyword equals this value, so results
                // still arriving for an older keyword are dropped.
                bookState.searchKeyWord = keywords;
                etSearch.clearFocus();
                tvSearchLabel.setText(mActivity.getString(R.string.searching));
                //进行搜索
                mSearchListManager.startSearch(keywords, searchEndPage, bookState.bookId);
            }
        } else {
            clearSearchResult();
        }
    }

    //关闭键盘
    private void hideKeyboard() {
        UITool.hideInput(mActivity);
    }

    //清除搜索结果和内容
    public void clearSearchDataAndView() {
        // Clears the data first, then asks the listener to remove highlights from the displayed
        // pages.
        clearSearchData();
        if (viewerSearchListener != null) {
            viewerSearchListener.onHiddenHighlightSearch();
        }
    }

    public void clearSearchData() {
        //清除搜索结果
        clearSearchResult();

        //清除搜索内容
        clearSearchText();
    }

    /**
     * 清除搜索结果
     */
    private void clearSearchResult() {

        //停止当前搜索任务
        if (mSearchListManager != null) {
            mSearchListManager.stopSearchTask();
        }

        if (searchAdapter != null) {
            // 清除列表结果
            searchAdapter.clear();
        }

        if (mActivity != null) {
            //清除数据
            ViewerDataFragment viewerDataFragment = mActivity.getViewerDataFragment();
            viewerDataFragment.clearResultSiteList();
            viewerDataFragment.clearResultTextList();
            viewerDataFragment.clearUserSelectText();
        }

        //清除搜索信息
        if (tvSearchLabel != null) {
            tvSearchLabel.setText("");
        }
        isSearching = false;
        // Resetting the counter keeps progress from an earlier search from counting toward the
        // next one's searchEndPage.
        mSearchTaskCount = 0;

        bookState.searchKeyWord = "";
    }

    /**
     * 清除搜索内容
     */
    private void clearSearchText() {
        if (etSearch != null) {
            etSearch.setText("");
        }
    }

    /**
     * Marks the bar hidden and clears everything, so a later recreation does not restore this
     * search.
     */
    public void exitSearchView() {
        bookState.searchBarVisible = false;
        clearSearchDataAndView();
        hiddenSearchDialog();
    }

    private class ViewerSearchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bravano.vvportal.viewer.search.one.page.end".equals(action)) {
                String strKeyWord = intent.getStringExtra("KEY_SEARCH_WORD");
                Text textObject = (Text) intent.getSerializableExtra("KEY_SEARCH_ONE_PAGE_RESULT");
                // A null keyword extra, or one differing from the current search, is ignored
                // entirely and does not advance the progress count.
                if (strKeyWord != null && strKeyWord.equals(bookState.searchKeyWord)) {
                    updateSearchResult(textObject);
                }
            }
        }
    }

    private void updateSearchResult(Text text) {

        // The count rises even when no search is active; clearSearchResult resets it to zero
        // before the next search.
        mSearchTaskCount++;

        // After the search finishes or is cleared, late broadcasts change neither the list nor the
        // label.
        if (isSearching) {

            if (text != null && mActivity != null) {
                //更新界面数据
                ViewerDataFragment viewerDataFragment = mActivity.getViewerDataFragment();
                viewerDataFragment.addResultSite(text.getPageNo(), text.getSearchSites());
                viewerDataFragment.addResultText(text.getSearchResults());
            }

            //刷新列表数据
            lvSearch.invalidateViews();
            //刷新数据
            searchAdapter.notifyDataSetChanged();

            // Progress counts one per page broadcast and is capped at searchEndPage. When it
            // reaches searchEndPage the search is treated as finished. A broadcast with a null
            // Text still bumps the count and can finish the search, but adds no results.
            if (mSearchTaskCount > searchEndPage)
                mSearchTaskCount = searchEndPage;

            // For example with searchEndPage 50, the 50th accepted broadcast sets the label to the
            // result count, or to the no-result text if the adapter is empty, and ends searching.
            if (mSearchTaskCount == searchEndPage) {
                if (searchAdapter.getCount() == 0) {
                    //未搜索到结果
                    tvSearchLabel.setText(getString(R.string.search_no_result));
                } else {
                    //已搜索到结果个数
                    String resultInfo = String.format(getString(R.string.search_result), searchAdapter.getCount());
                    tvSearchLabel.setText(resultInfo);
                }
                isSearching = false;
            }

            //当前显示页已搜索完成时，重新跳转到当前页以刷新显示
            if (PdfUtil.checkShowPage(mActivity.isLand, bookState.leftPageNo, bookState.rightPageNo, mSearchTaskCount) &&
                    viewerSearchListener != null) {
                viewerSearchListener.onTurnPage(bookState.leftPageNo);
            }
        }
    }

    /**
     * Implemented by the host activity: onTurnPage opens a result's page, and
     * onHiddenHighlightSearch removes search highlights when results are cleared.
     */
    public interface ViewerSearchListener extends TurnPageByPageNoListener {
        void onHiddenHighlightSearch();
    }
}
