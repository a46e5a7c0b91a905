/*
 * Runs the bookstore search screen: a title bar with a text field, a delete button and one button
 * whose label switches between the cancel and search strings, above a container that holds two
 * child fragments, the primary page of keywords and records and the result list. Both children are
 * looked up by a tag prefix plus the tag field, and currentFrag records which one is visible.
 * afterTextChanged chooses the button label, onClick acts on that label, and searches from the
 * button, the keyboard or the primary child all pass through onSearchClick. currentFrag,
 * textSearchFlag and word are kept across recreation through onSaveInstanceState.
 */
package com.bravano.vvportal.fragment.bookstore;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.fragment.VVPBaseFragment;
import com.bravano.vvportal.interfaces.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;

public class SearchFragment extends VVPBaseFragment implements View.OnTouchListener, View.OnClickListener
        , TextView.OnEditorActionListener, TextWatcher, SearchPrimaryFragment.DoSearchListener {
    /**
     * Prefixes of the child fragment tags; the tag field is appended to each before every lookup
     * and add.
     */
    private static final String TAG_FRAG_SEARCH_PRIM = "frag_search_prim";
    private static final String TAG_FRAG_SEARCH_RESULT = "frag_search_result";
    private static final String KEY_CUR_FRAG = "KEY_CUR_FRAG";
    private static final String KEY_TEXT_FLAG = "KEY_TEXT_FLAG";
    /**
     * Values of currentFrag: PRIM while the primary child is shown, RESULT while the result child
     * is shown.
     */
    private static final int PRIM = 0;
    private static final int RESULT = 1;
    private TextView btnSearch;
    private EditText etSearch;
    private View btnDelete;
    private View rlTitle;
    /**
     * True once editing has switched the label to the search text while a result is shown;
     * afterTextChanged then keeps that label until the text becomes empty or a search runs.
     */
    private boolean textSearchFlag;
    private OnOpenBookDetailListener mOnOpenBookDetailListener;
    private BookStoreActivity mActivity;

    private int currentFrag;
    /**
     * Initial search word; initFragment sets it to null once used, so onSaveInstanceState stores
     * null and a recreated fragment does not repeat that search.
     */
    private String word;
    /**
     * Suffix of the child tags, also passed to both children; without arguments it falls back to
     * the current time in milliseconds.
     */
    private long tag;

    /**
     * A non-empty word makes the first initFragment open straight into results for that word.
     */
    public static SearchFragment newInstance(String word, long tag) {
        SearchFragment searchFragment = new SearchFragment();
        Bundle bundle = new Bundle();
        bundle.putString("word", word);
        bundle.putLong("tag", tag);
        searchFragment.setArguments(bundle);
        return searchFragment;

    }

    public void setFragClickListeners(OnOpenBookDetailListener onOpenBookDetailListener) {
        mOnOpenBookDetailListener = onOpenBookDetailListener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentWorker.fragmentBugFix(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast means the host must be a BookStoreActivity, or attaching throws
        // ClassCastException.
        mActivity = (BookStoreActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // After recreation the word comes from the saved state, where it is null once
            // initFragment consumed it; tag always comes from the arguments.
            if (savedInstanceState != null)
                word = savedInstanceState.getString("word");
            else
                word = bundle.getString("word");
            tag = bundle.getLong("tag");
        } else {
            tag = System.currentTimeMillis();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        btnSearch = (TextView) view.findViewById(R.id.btn_search_search);
        etSearch = (EditText) view.findViewById(R.id.et_search_search);
        btnDelete = view.findViewById(R.id.btn_search_delete);
        rlTitle = view.findViewById(R.id.rl_search_title);
        UIWorker.setTitleBarThemeColor(rlTitle);

        // Views and listeners must be set up before initFragment, which writes into etSearch and
        // btnSearch.
        setListener();

        // A fresh view starts on the primary child; on recreation the saved child choice and flag
        // are restored before initFragment reads them.
        if (savedInstanceState != null) {
            currentFrag = savedInstanceState.getInt(KEY_CUR_FRAG);
            textSearchFlag = savedInstanceState.getBoolean(KEY_TEXT_FLAG);
        } else {
            currentFrag = PRIM;
        }

        initFragment();
        view.setOnTouchListener(this);

        return view;
    }

    private void setListener() {
        btnSearch.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        etSearch.setOnEditorActionListener(this);
        etSearch.addTextChangedListener(this);
        setBtnClickable(true);
    }

    private void setBtnClickable(boolean flag) {
        btnSearch.setClickable(flag);
        btnDelete.setClickable(flag);
    }

    /**
     * Brings the children in line with currentFrag. Restored children are found in the child
     * fragment manager, but their listener fields are set again here in each branch that finds
     * them.
     */
    private void initFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        SearchPrimaryFragment fragPrim = (SearchPrimaryFragment) fragmentManager.findFragmentByTag
                (TAG_FRAG_SEARCH_PRIM + tag);
        SearchResultFragment fragResu = (SearchResultFragment) fragmentManager.findFragmentByTag
                (TAG_FRAG_SEARCH_RESULT + tag);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (currentFrag == PRIM) {
            // First creation: add the primary child and, with an initial word, also add the result
            // child and hide the primary one in the same transaction.
            if (fragPrim == null) {
                fragPrim = SearchPrimaryFragment.newInstance(tag);
                fragPrim.setDoSearchListener(this);
                fragmentTransaction.add(R.id.search_container, fragPrim, TAG_FRAG_SEARCH_PRIM + tag);
                if (!TextUtils.isEmpty(word)) {
                    TextTool.setText(etSearch, word);
                    TextTool.setText(btnSearch, getResources().getString(R.string.search_text_cancel));
                    if (fragResu == null) {
                        fragResu = SearchResultFragment.newInstance(word, tag);
                        fragResu.setFragClickListeners(mOnOpenBookDetailListener);
                        fragmentTransaction.add(R.id.search_container, fragResu, TAG_FRAG_SEARCH_RESULT + tag)
                                .hide(fragPrim);
                    }
                    // Leaves the state a finished search leaves: result shown, cancel label, flag
                    // cleared.
                    textSearchFlag = false;
                    currentFrag = RESULT;
                    word = null;
                }
                fragmentTransaction.commit();
            } else {
                // Primary child restored; the result child is hidden only when it also exists.
                if (fragResu != null) {
                    fragmentTransaction.show(fragPrim).hide(fragResu).commit();
                    fragResu.setFragClickListeners(mOnOpenBookDetailListener);
                }
                fragPrim.setDoSearchListener(this);
            }
        } else {
            // RESULT needs both children; if either is missing nothing is committed and no
            // listener is set.
            if (fragPrim != null && fragResu != null) {
                fragmentTransaction.hide(fragPrim).show(fragResu).commit();
                fragPrim.setDoSearchListener(this);
                fragResu.setFragClickListeners(mOnOpenBookDetailListener);
            }
        }
    }

    /**
     * Switches back only when both children exist, then asks the primary child to reload its
     * records through getRecordData.
     */
    private void showPrimFrag() {
        if (currentFrag == PRIM) return;
        FragmentManager fragmentManager = getChildFragmentManager();
        SearchPrimaryFragment fragPrim = (SearchPrimaryFragment) fragmentManager.findFragmentByTag
                (TAG_FRAG_SEARCH_PRIM + tag);
        Fragment fragResu = fragmentManager.findFragmentByTag
                (TAG_FRAG_SEARCH_RESULT + tag);
        if (fragPrim != null && fragResu != null) {
            fragmentManager.beginTransaction().show(fragPrim).hide(fragResu).commit();
            fragPrim.getRecordData();
            currentFrag = PRIM;
        }
    }

    /**
     * The first search adds a result child built with the word; later searches reuse it, clearing
     * its data, showing it and calling getSearchResult. Without a primary child nothing happens
     * and currentFrag keeps its value.
     */
    private void addResuFrag(String word) {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragPrim = fragmentManager.findFragmentByTag
                (TAG_FRAG_SEARCH_PRIM + tag);
        SearchResultFragment fragResu = (SearchResultFragment) fragmentManager
                .findFragmentByTag(TAG_FRAG_SEARCH_RESULT + tag);
        if (fragPrim != null) {
            if (fragResu == null) {
                fragResu = SearchResultFragment.newInstance(word, tag);
                fragResu.setFragClickListeners(mOnOpenBookDetailListener);
                fragmentManager.beginTransaction().add(R.id.search_container, fragResu, TAG_FRAG_SEARCH_RESULT + tag)
                        .hide(fragPrim).commit();
            } else {
                fragResu.clearData();
                fragmentManager.beginTransaction().hide(fragPrim).show(fragResu).commit();
                fragResu.getSearchResult(word);
            }
            currentFrag = RESULT;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CUR_FRAG, currentFrag);
        outState.putBoolean(KEY_TEXT_FLAG, textSearchFlag);
        outState.putString("word", word);
    }

    /**
     * Returning true consumes every touch that reaches the root view, so it goes no further.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return true;
    }

    /**
     * Shared path for all search triggers. Focus is cleared first because afterTextChanged uses
     * focus to tell typing from other changes. An empty word, such as "   " after the callers trim
     * it, shows a toast and clears the field, which afterTextChanged turns into a return to the
     * primary child; otherwise, with network, results are shown, the label becomes cancel and the
     * flag is cleared.
     */
    private void onSearchClick(String word) {
        etSearch.clearFocus();
        if (TextUtils.isEmpty(word)) {
            mActivity.showToast(R.string.error_search_no_text);
            etSearch.getText().clear();
        } else if (RequestWorker.networkIsAvailable()) {
            addResuFrag(word);
            TextTool.setText(btnSearch, getResources().getString(R.string.search_text_cancel));
            textSearchFlag = false;
        } else {
            mActivity.networkErrorToast();
        }
    }

    @Override
    public void onClick(View view) {
        // Returns early when UITool.quickClick() reports a quick repeated click.
        if (UITool.quickClick()) return;
        int id = view.getId();
        if (id == R.id.btn_search_search) {
            String word = etSearch.getText().toString();
            String btnSearchText = btnSearch.getText().toString();
            word = word.trim();
            Resources resources = MyApplication.instance.getResources();
            // The button acts by its current label: empty or the cancel text removes both children
            // and returns to the parent, the search text runs a search of the trimmed field text,
            // and any other label does nothing.
            if (TextUtils.isEmpty(btnSearchText)) {
                popToPrimary();
            } else if (btnSearchText.equals(resources.
                    getString(R.string.search_text_cancel))) {
                popToPrimary();
            } else if (btnSearchText.equals(resources.
                    getString(R.string.search_text_search))) {
                onSearchClick(word);
            }
        } else if (id == R.id.btn_search_delete) {
            // Clearing the text fires afterTextChanged, which asks for the primary child and sets
            // the cancel label.
            etSearch.getText().clear();
        }
    }

    /**
     * Removes both children in one transaction before handing control back; getParentFragment()
     * must implement OnFragReturnClickListener or the cast throws.
     */
    private void popToPrimary() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        SearchPrimaryFragment fragPrim = (SearchPrimaryFragment) fragmentManager.findFragmentByTag
                (TAG_FRAG_SEARCH_PRIM + tag);
        Fragment fragResu = fragmentManager.findFragmentByTag
                (TAG_FRAG_SEARCH_RESULT + tag);
        if (fragPrim != null)
            fragmentTransaction.remove(fragPrim);
        if (fragResu != null)
            fragmentTransaction.remove(fragResu);
        fragmentTransaction.commit();
        // The parent pops through its own stack, so its tag list and the pager lock follow.
        ((OnFragReturnClickListener) getParentFragment()).onReturnClick();
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // The keyboard is hidden for every editor action, but only IME_ACTION_SEARCH is consumed;
        // other actions return false and keep their default handling.
        boolean ret = false;
        UITool.hideInput(mActivity);
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String word = etSearch.getText().toString();
            word = word.trim();
            onSearchClick(word);
            ret = true;
        }
        return ret;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    /**
     * Example: after a search the label is cancel and the flag false; typing one letter while the
     * field is focused gives the search label and sets the flag, so later edits keep the search
     * label even without focus. A change made while unfocused in result mode keeps cancel, any
     * text in primary mode gives search, and empty text sets cancel and asks for the primary
     * child.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        Resources resources = getResources();
        String word = etSearch.getText().toString();
        if (TextUtils.isEmpty(word)) {
            TextTool.setText(btnSearch, resources.getString(R.string.search_text_cancel));
            showPrimFrag();
            textSearchFlag = false;
        } else {
            if (currentFrag == RESULT) {
                if (textSearchFlag) {
                    TextTool.setText(btnSearch, resources.getString(R.string.search_text_search));
                } else {
                    boolean b = etSearch.isFocused();
                    if (b) {
                        TextTool.setText(btnSearch, resources.getString(R.string.search_text_search));
                        textSearchFlag = true;
                    } else {
                        TextTool.setText(btnSearch, resources.getString(R.string.search_text_cancel));
                        textSearchFlag = false;
                    }
                }
            } else {
                TextTool.setText(btnSearch, resources.getString(R.string.search_text_search));
                textSearchFlag = true;
            }
        }
    }

    /**
     * Called by the primary child when a keyword or record is tapped: puts the trimmed word into
     * the field and runs it through onSearchClick, which checks the network again.
     */
    @Override
    public void doSearch(String word) {
        if (RequestWorker.networkIsAvailable()) {
            word = word.trim();
            TextTool.setText(etSearch, word);
            onSearchClick(word);
        } else {
            mActivity.networkErrorToast();
        }
    }
}
