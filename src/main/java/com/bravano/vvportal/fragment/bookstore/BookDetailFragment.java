/*
 * A book detail screen: it loads one book's detail from the server, renders it with a phone or a
 * pad layout, and keeps its buttons in sync with collection, login and payment events. onCreate
 * reads the book keys from the arguments and derives volleyTag, which names both the network
 * requests and the detail_success/detail_fail broadcast actions the DetailReceiver listens for. A
 * successful parse broadcast stores a BookDetail in bookDetail and runs setViews, which fills the
 * shared header views and then either the phone widgets or two pad child fragments toggled by
 * PadClickListener. bookDetail, the selected pad tab, the intro-expanded flag and volleyTag go
 * into the saved state so a recreated fragment redraws without a new request. freeType and
 * openStatus are derived from bookDetail by setBtnFreeAndShiduAndCurPrice and later decide what
 * the free button and the cover do when clicked.
 */
package com.bravano.vvportal.fragment.bookstore;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.customview.FlowLayout;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.fragment.VVPBaseFragment;
import com.bravano.vvportal.interfaces.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.OnGetBookDetailDataListener;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.interfaces.OnOpenSearchListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.viewpager.adapter.AdapterBookDetail;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.DetailWorker;
import com.bravano.vvportal.worker.uiworker.DialogFragmentWorker;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;
import com.viewpagerindicator.CirclePageIndicator;

public class BookDetailFragment extends VVPBaseFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Tags for the two pad child fragments; initPadFragment looks the fragments up by these tags,
     * so a recreated fragment reuses them instead of adding duplicates.
     */
    private static final String TAG_FRAG_DETAIL_INTRO = "frag_detail_intro";
    private static final String TAG_FRAG_DETAIL_MORE = "frag_detail_more";
    /**
     * Saved-state keys written in onSaveInstanceState and read back in checkSavedInstanceState.
     */
    private static final String KEY_CUR_INDEX = "KEY_CUR_INDEX";
    private static final String KEY_FLAG_INTRO_READ = "KEY_FLAG_INTRO_READ";
    //book info
    private static final String KEY_DETAIL_OBJ = "KEY_DETAIL_OBJ";

    /**
     * Values of currentFrag, used only by the pad layout: Intro means the intro child fragment is
     * shown and More means the more child fragment is shown.
     */
    private static final int Intro = 0;
    private static final int More = 1;
    /**
     * Starts at Intro on a fresh pad view, comes back from KEY_CUR_INDEX after recreation, and
     * changes only when PadClickListener switches tabs.
     */
    private int currentFrag;

    private TextView tvOriPrice;//原价
    private TextView tvCurPrice;//zhekou
    private TextView tvBuyCount;
    private TextView tvName;
    private TextView tvTitle;
    private TextView tvAuthor;
    private TextView btnFree;
    private NetworkImageView ivBook;

    //0 read, 1 login, 2 buy
    private int freeType;

    private int bookId;
    private int bookCompanyId;
    private String bookCompanyIdentifier;
    private String bookIdentifier;
    /**
     * Set by handlePayFragGetInfo when a reload is deferred; handleQuitViewer reloads once on the
     * next quit_viewer broadcast and clears it.
     */
    private boolean quitViewerRefreshData;

    private Handler mHandler;
    private DetailReceiver mReceiver;

    private TextView btnAddCol;
    private TextView btnShidu;
    private ImageView btnReturn;
    private View btnShare;
    private ImageView blurBg;
    private View rlCry;

    /**
     * Null until a successful parse or a restore from saved state; setViews shows the error view
     * while it is null.
     */
    private BookDetail bookDetail;

    /**
     * Derived by UIWorker.getOpenStatus from freeType and the trial page count; bookCoverClick
     * opens the book for 2, asks for login for 1 and opens payment for any other value.
     */
    private int openStatus;
    private BookStoreActivity mActivity;

    private OnOpenSearchListener mOnOpenSearchListener;
    private OnOpenBookDetailListener mOnOpenBookDetailListener;
    private OnOpenMoreListener mOnOpenMoreListener;
    private OnFragReturnClickListener mOnFragReturnClickListener;
    private OnGetBookDetailDataListener mOnGetBookDetailListener;

    /**
     * Built as "frag_book_detail" plus the argument tag, for example tag 42 gives
     * "frag_book_detail42"; it marks the Volley requests cancelled in onDestroy and suffixes the
     * detail_success and detail_fail actions, so it must stay the same across recreation.
     */
    private String volleyTag;


    //phone
    private TextView phoneTvIntro;
    private FlowLayout phoneFlowLayout;
    private ViewPager phonePager;
    private CirclePageIndicator phoneIndicator;
    private ImageView phoneBtnMoreText;
    private TextView phoneTvPublish;
    private TextView phoneTvCate;
    private View phoneBookmark;
    private View phoneBLBookmark;
    private TextView phoneTvMoreDetail;
    /**
     * Phone only: true once the user expanded the intro, so setPhoneIntroMoreBtn does not collapse
     * it back to three lines after a redraw.
     */
    private boolean flagIntroRead;
    private TextView phoneTvSize;
    private TextView phoneTvPage;
    private TextView phoneTvNum;
    private TextView phoneTvValidPeriod;

    private View pagerTitle;
    private View pagerGroup;
    private View pagerBl;

    //pad
    private RelativeLayout btnIntro;
    private RelativeLayout btnMore;
    private ImageView ivMore;
    private ImageView ivIntro;
    private TextView tvMore;
    private TextView tvIntro;
    private View rightBlMore;
    private View rightBlIntro;

    //fragment
    private DetailIntroFragment introFrag;
    private DetailMoreFragment moreFrag;

    private PadClickListener padClickListener;
    private PhoneClickListener phoneClickListener;

    /**
     * Makes the blurred header background from the cover bitmap already in the memory cache; it
     * does not download the cover, so if the cover is not cached yet the result is null and
     * onPostExecute paints a plain colour instead.
     */
    class BlurBitmapTask extends AsyncTask<Book, Void, Bitmap> {

    @Override
    protected Bitmap doInBackground(Book... params) {
        Book book = params[0];
        if (book == null) return null;

        // Builds the cover URL the same way the share button does, picking the second variant on
        // pads and the first on phones; its MD5 is the memory-cache key.
        String coverUrl = ImageTool.getBookCoverUrl(book.type, book.companyIdentifier, book.identifier, book.cover,
                DimensionTool.isPad() ? 2 : 1);

        Bitmap blurBitmap = null;
        Bitmap bitmap = MyApplication.instance.mMemoryCache.getBitmapFromCache(VVPMD5.md5(coverUrl));
        if (bitmap != null) {
            blurBitmap = ImageTool.doBlur(bitmap, 30, 4);
            if (blurBitmap != null) {
                // Stores the blurred copy under the cover URL plus the ".detailBlur" suffix, which
                // is the key setBlurBG checks first, so a later visit skips the blur work.
                MyApplication.instance.mMemoryCache.addToLruCache(VVPMD5.md5(coverUrl + ".detailBlur"), blurBitmap);
            }
        }

        return blurBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // Runs on the main thread, so touching blurBg here is allowed; a null result means no
        // cached cover or a failed blur.
        if (bitmap != null) {
            blurBg.setImageBitmap(bitmap);
        } else
            blurBg.setBackgroundColor(MyApplication.instance.getResources().getColor(R.color.white_deep));
    }
    }

    /**
     * Returning true consumes every touch that reaches the root view, so touches that no child
     * handles stop at this fragment instead of reaching views beneath it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Handles the broadcasts registered in initReceiver: the volleyTag-suffixed results of this
     * fragment's own requests and app-wide login, collection, payment and viewer events.
     */
    class DetailReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // When BroadcastTool.sendLocalBroadcastDelay reports true for this intent, the receiver
        // handles nothing else for it.
        boolean isJumpToOtherFrag = BroadcastTool.sendLocalBroadcastDelay(mActivity, intent);
        if (isJumpToOtherFrag) return;

        String action = intent.getAction();
        // Flag 20 is the value given to DetailWorker.parseBookInfoInDetailFrag for the detail load
        // and 22 the value given to DetailWorker.addCollection, so the flag tells which request a
        // success or failure belongs to; -1 matches neither and is ignored.
        int flag = intent.getIntExtra("key_worker_flag", -1);

        // Only this fragment's volleyTag matches here, so results of another detail fragment's
        // requests, which use a different tag, never reach this branch.
        if (action.equals("detail_success" + volleyTag)) {
            //Success
            if (flag == 20)
                handleParseBookDetail(intent);
            else if (flag == 22) {
                Resources res = MyApplication.instance.getResources();
                mActivity.showToast(R.string.add_coll_success);
                //add
                handleCollChange(res, 1);
            }
        } else if (action.equals("detail_fail" + volleyTag)) {
            //Fail
            if (flag == 20) {
                // A failed detail load shows the retry view; a failed collection add only turns
                // the button back on so the user can try again.
                networkNotOk();
            } else if (flag == 22) {
                mActivity.showToast(R.string.add_coll_fail);
                btnAddCol.setClickable(true);
            }
        } else if (action.equals("login_success")) {
            handleLoginAndLogout();

        } else if (action.equals("logout_success")) {
            handleLoginAndLogout();

        } else if (action.equals("book_detail_add_coll_success")) {
            int id = intent.getIntExtra("key_detail_item_id", -1);
            // bookDetail is null until a detail has been loaded, so this action is ignored before
            // then.
            if (bookDetail != null && id == bookDetail.book.id)
                handleCollChange(getResources(), 1);

        } else if (action.equals("book_detail_del_coll_success")) {
            int id = intent.getIntExtra("key_detail_item_id", -1);
            if (bookDetail != null && id == bookDetail.book.id)
                handleCollChange(getResources(), 0);

        } else if (action.equals("book_pay_success")) {
            // Payment and collection events carry a book id and act only when it equals the loaded
            // book's id, so events for other books are dropped.
            handlePaySuccess(intent);

        }  else if (action.equals("pay_frag_get_book_success")) {
            // Called with the payment fragment's book info; handlePayFragGetInfo decides whether
            // to reload now or after the viewer closes.
            handlePayFragGetInfo(intent);
        }  else if (action.equals("has_got_purchase")) {

            handleLoginAndLogout();
        } else if (action.equals("quit_viewer")) {

            // quit_viewer triggers a reload only if handlePayFragGetInfo set quitViewerRefreshData
            // earlier.
            handleQuitViewer();
        }
    }


    }

    /**
     * Click handling for the phone-only widgets: the expand-intro arrow, the category line and
     * each bookmark tag view, whose listener is handed to DetailWorker.setBookMark.
     */
    class PhoneClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        // When UITool.quickClick() reports true the click is dropped, which also applies to the
        // pad and main listeners.
        if (!UITool.quickClick()) {
            switch (v.getId()) {
                // Expanding lifts the three-line limit and hides the arrow; flagIntroRead is saved
                // so the expanded state survives recreation.
                case R.id.btn_book_detail_more_text:
                    flagIntroRead = true;
                    phoneTvIntro.setMaxLines(Integer.MAX_VALUE);
                    phoneBtnMoreText.setVisibility(View.GONE);
                    break;
                case R.id.tv_book_detail_book_category:
                    mOnOpenMoreListener.onOpenMoreFragment(bookDetail.categoryId, "", 1, bookDetail.categoryName);
                    break;
                // The tag text itself is the search word; an empty tag opens nothing, and without
                // network only a toast is shown.
                case R.id.book_detail_book_mark:
                    if (RequestWorker.networkIsAvailable()) {
                        String word = ((TextView) v).getText().toString();
                        if (!TextUtils.isEmpty(word))
                            mOnOpenSearchListener.onOpenSearch(word);
                    } else
                        mActivity.networkErrorToast();
                    break;
            }
        }
    }
    }

    /**
     * Switches the pad detail area between the intro and more child fragments; each branch does
     * nothing when its tab is already selected.
     */
    class PadClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        if (UITool.quickClick()) return;

        FragmentManager manager = getChildFragmentManager();
        switch (v.getId()) {
            case R.id.rl_book_detail_intro:

                // introFrag is normally created by initPadFragment; the null branch creates it
                // lazily and adds it with its tag so a later lookup finds it.
                if (currentFrag != Intro) {
                    if (introFrag == null) {
                        introFrag = DetailIntroFragment.newInstance(bookDetail);
                        introFrag.setFragClickListeners(mOnOpenBookDetailListener, mOnOpenSearchListener);
                        manager.beginTransaction().add(R.id.book_detail_fragment_container, introFrag, TAG_FRAG_DETAIL_INTRO).commit();
                    } else {
                        // Hiding the other fragment before showing this one keeps exactly one of
                        // the two visible in the shared container.
                        manager.beginTransaction().hide(moreFrag).show(introFrag).commit();
                    }
                    currentFrag = Intro;
                    changeLeftBtn();
                }
                break;

            case R.id.rl_book_detail_more:

                if (currentFrag != More) {
                    if (moreFrag == null) {
                        moreFrag = DetailMoreFragment.newInstance(bookDetail);
                        moreFrag.setFragClickListeners(mOnOpenMoreListener);
                        // Creating the more fragment also hides the intro one in the same
                        // transaction, so both never show at once.
                        manager.beginTransaction().hide(introFrag).add(R.id.book_detail_fragment_container, moreFrag, TAG_FRAG_DETAIL_MORE).commit();
                    } else {
                        manager.beginTransaction().hide(introFrag).show(moreFrag).commit();
                    }
                    currentFrag = More;
                    changeLeftBtn();
                }
                break;
        }
    }
    }

    /**
     * The arguments written here are read back in onCreate; the tag becomes the suffix of
     * volleyTag, so two detail fragments with different tags never receive each other's results.
     */
    public static BookDetailFragment newInstance(int bookId, int bookCompanyId, String bookCompanyIdentifier, String bookIdentifier, long tag) {
        BookDetailFragment frag = new BookDetailFragment();

        Bundle args = new Bundle();
        args.putInt("id", bookId);
        args.putString("bookCompanyIdentifier", bookCompanyIdentifier);
        args.putString("bookIdentifier", bookIdentifier);
        args.putLong("tag", tag);
        args.putInt("bookCompanyId", bookCompanyId);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Must be called before the fragment handles clicks or load results, since those paths use
     * these listeners without checking for null.
     */
    public void setFragClickListeners(OnOpenSearchListener onOnOpenSearchListener
            , OnOpenBookDetailListener onOpenBookDetailListener
            , OnOpenMoreListener onOpenMoreListener
            , OnFragReturnClickListener onFragReturnClickListener
            , OnGetBookDetailDataListener onGetBookDetailDataListener
    ) {
        this.mOnOpenSearchListener = onOnOpenSearchListener;
        this.mOnOpenBookDetailListener = onOpenBookDetailListener;
        this.mOnOpenMoreListener = onOpenMoreListener;
        this.mOnFragReturnClickListener = onFragReturnClickListener;
        this.mOnGetBookDetailListener = onGetBookDetailDataListener;
    }

    @Override
    public void onDestroy() {
        // Cancelling by volleyTag drops any pending detail or collection request, and clearing the
        // handler drops the delayed pad redraw and the intro line-count polling before the views
        // go away.
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        mHandler.removeCallbacksAndMessages(null);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BookStoreActivity, otherwise this cast throws; toasts, login dialogs
        // and the pay fragment all go through it.
        mActivity = (BookStoreActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        FragmentWorker.fragmentBugFix(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //get argument
        long tag = 0;
        // Without arguments the ids become -1, which makes onCreateView skip loading, and the
        // current time stands in as the tag so volleyTag is still unique.
        Bundle args = getArguments();
        if (args != null) {
            bookId = args.getInt("id");
            bookCompanyId = args.getInt("bookCompanyId");
            bookCompanyIdentifier = args.getString("bookCompanyIdentifier");
            bookIdentifier = args.getString("bookIdentifier");
            tag = args.getLong("tag");
        } else {
            bookId = -1;
            bookCompanyId = -1;
            bookCompanyIdentifier = "";
            bookIdentifier = "";
            tag = System.currentTimeMillis();
        }
        // A restored fragment reuses its saved volleyTag because the registered broadcast actions
        // and any request still in flight were named with it.
        if (savedInstanceState == null) {
            volleyTag = "frag_book_detail" + tag;
        } else {
            volleyTag = savedInstanceState.getString("key_frag_volley_tag");
        }

        // initReceiver is called last because its filter actions are built from volleyTag, which
        // must already be set.
        mHandler = new Handler();
        padClickListener = new PadClickListener();
        phoneClickListener = new PhoneClickListener();

        //Receiver
        initReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_detail, container, false);

        // The pad or phone views are found before getViews and setListener, because setListener
        // calls setBtnClickable, which on phones uses phoneTvCate.
        if (DimensionTool.isPad()) {
            getPadViews(view);

            checkSavedInstanceState(savedInstanceState);
        } else {
            getPhoneViews(view);

            checkSavedInstanceState(savedInstanceState);
        }

        // checkSavedInstanceState has already restored bookDetail, so setViews can redraw from it
        // below without a request.
        getViews(view);

        setListener();

        view.setOnTouchListener(this);

        // A book id of -1 means no arguments were given, and the screen stays empty; otherwise a
        // fresh view loads from the server and a recreated one redraws the saved detail.
        if (bookId != -1) {
            if (savedInstanceState == null) {
                getBookDetailFromServer(bookCompanyId, bookCompanyIdentifier, bookIdentifier, bookId);
            } else {
                //get saved
                setViews();
            }
        }

        return view;
    }

    /**
     * Starts the detail request only when a member is present; with no member the call does
     * nothing and no error view appears.
     */
    private void getBookDetailFromServer(final int bookCompanyId, final String bookCompanyIdentifier, final String bookIdentifier, final int bookId) {
        if (MyApplication.instance.member != null) {
            final int userId = MyApplication.instance.member.id;
            if (RequestWorker.networkIsAvailable()) {
                // Buttons stay disabled while the request runs; networkNotOk or
                // setPadPhoneViewsStepTwo turns them back on.
                setBtnClickable(false);
                DetailWorker.getBookInfo(false, bookCompanyId, bookCompanyIdentifier, bookIdentifier, bookId, volleyTag, new VVPRequestCallback() {
                    @Override
                    public void onResponse(String response) {
                        // The parser receives volleyTag and flag 20, the same pair DetailReceiver
                        // checks before calling handleParseBookDetail; userId is taken when the
                        // request starts.
                        DetailWorker.parseBookInfoInDetailFrag(volleyTag, 20, response, userId);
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
    }

    /**
     * Shows the retry view and re-enables the buttons, so tapping it restarts the load through
     * onClick.
     */
    private void networkNotOk() {
        rlCry.setVisibility(View.VISIBLE);
        setBtnClickable(true);
    }

    private void getViews(View view) {
        btnReturn = (ImageView) view.findViewById(R.id.btn_return_book_detail);
        blurBg = (ImageView) view.findViewById(R.id.blur_book_detail);
        tvName = (TextView) view.findViewById(R.id.tv_book_detail_book_name);
        tvTitle = (TextView) view.findViewById(R.id.tv_book_detail_title);
        tvAuthor = (TextView) view.findViewById(R.id.tv_book_detail_author);

        tvBuyCount = (TextView) view.findViewById(R.id.tv_book_detail_buy_count);
        tvOriPrice = (TextView) view.findViewById(R.id.tv_book_detail_original_price);
        tvCurPrice = (TextView) view.findViewById(R.id.tv_book_detail_current_price);
        btnFree = (TextView) view.findViewById(R.id.btn_book_detail_free);

        ivBook = (NetworkImageView) view.findViewById(R.id.iv_book_detail_book);
        btnAddCol = (TextView) view.findViewById(R.id.btn_book_detail_add_collection);
        btnShidu = (TextView) view.findViewById(R.id.btn_book_detail_shidu);

        btnShare = view.findViewById(R.id.btn_share_book_detail);
        rlCry = view.findViewById(R.id.rl_book_detail_cry);

        // Views shared by both layouts; the share button's visibility is left to
        // UIWorker.setShareBtnVisible.
        UIWorker.setShareBtnVisible(btnShare);
    }

    private void setListener() {
        // Strike-through marks the original price as the pre-discount price; the anti-alias flag
        // is kept because setFlags replaces all paint flags.
        tvOriPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        btnReturn.setOnClickListener(this);
        btnAddCol.setOnClickListener(this);
        btnShidu.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnFree.setOnClickListener(this);
        rlCry.setOnClickListener(this);
        ivBook.setOnClickListener(this);
        setBtnClickable(true);
    }

    /**
     * Toggles every action button together; the phone category line is included only on phones
     * because phoneTvCate is not looked up on pads.
     */
    private void setBtnClickable(boolean b) {
        btnAddCol.setClickable(b);
        btnShidu.setClickable(b);
        btnShare.setClickable(b);
        btnFree.setClickable(b);
        rlCry.setClickable(b);

        if (!DimensionTool.isPad())
            phoneTvCate.setClickable(b);
    }

    private void getPhoneViews(View view) {
        phoneBtnMoreText = (ImageView) view.findViewById(R.id.btn_book_detail_more_text);
        phoneTvIntro = (TextView) view.findViewById(R.id.tv_book_detail_intro_text);
        phoneFlowLayout = (FlowLayout) view.findViewById(R.id.book_detail_flow_layout);
        phonePager = (ViewPager) view.findViewById(R.id.pager_book_detail);
        phoneIndicator = (CirclePageIndicator) view.findViewById(R.id.book_detail_pager_indicator);

        phoneTvPublish = (TextView) view.findViewById(R.id.tv_book_detail_publish_right);
        phoneTvCate = (TextView) view.findViewById(R.id.tv_book_detail_book_category);

        phoneBookmark = view.findViewById(R.id.tv_book_detail_bookmark);
        phoneBLBookmark = view.findViewById(R.id.book_detail_bl_bookmark);

        phoneTvMoreDetail = (TextView) view.findViewById(R.id.tv_book_detail_more_detail);

        phoneTvSize = (TextView) view.findViewById(R.id.tv_book_detail_book_size);
        phoneTvNum = (TextView) view.findViewById(R.id.tv_book_detail_book_num);
        phoneTvPage = (TextView) view.findViewById(R.id.tv_book_detail_book_page);
        phoneTvValidPeriod = (TextView) view.findViewById(R.id.tv_book_detail_book_valid_period);


        pagerTitle = view.findViewById(R.id.tv_book_detail_more_book);
        pagerGroup = view.findViewById(R.id.book_detal_ll1);
        pagerBl = view.findViewById(R.id.book_detail_bl3);

    }

    /**
     * Set only after a detail is shown, so the arrow and the category line cannot be clicked
     * before bookDetail exists.
     */
    private void setPhoneListeners() {
        phoneBtnMoreText.setOnClickListener(phoneClickListener);
        phoneTvCate.setOnClickListener(phoneClickListener);

    }


    /**
     * Draws the loaded detail in two steps: the layout-specific part first, then the shared
     * header, buttons and prices.
     */
    private void setViews() {
        if (bookDetail == null) {
            networkNotOk();
        } else {
            rlCry.setVisibility(View.GONE);
            final Resources res = MyApplication.instance.getResources();

            setPadPhoneViews(res);

            // On pads the second step runs 300 ms later through mHandler, so onDestroy's
            // removeCallbacksAndMessages cancels it if the fragment goes first.
            if (DimensionTool.isPad()) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setPadPhoneViewsStepTwo(res);
                    }
                }, 300);
            } else {
                setPadPhoneViewsStepTwo(res);
            }

        }
    }

    /**
     * Fills the shared header: enables the buttons, then sets the cover and blur, collection
     * button, free and trial buttons with prices, and name, author, title and trial label.
     */
    private void setPadPhoneViewsStepTwo(Resources res) {
        setBtnClickable(true);

        setBookCover();

        setBtnColl(res);
        setBtnFreeAndShiduAndCurPrice(res);

        TextTool.setText(tvName, bookDetail.book.name);
        TextTool.setText(tvAuthor, bookDetail.book.author);
        UIWorker.setDetailTitle(tvTitle, bookDetail, res);

        UIWorker.setDetailTVShidu(btnShidu, bookDetail, res);
    }

    private void setBookCover() {
        //BookCover
        String coverUrl = UIWorker.setDetailCover(bookDetail, ivBook, getResources());

        setBlurBG(coverUrl);
    }

    private void setBlurBG(String coverUrl) {
        // Reads the blurred copy that BlurBitmapTask stores under the ".detailBlur" key; only on a
        // miss is the task started, posted through mHandler so it starts after the current work.
        Bitmap bitmap = MyApplication.instance.mMemoryCache.getBitmapFromCache(VVPMD5.md5(coverUrl + ".detailBlur"));
        if (bitmap == null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    new BlurBitmapTask().executeOnExecutor(MyApplication.instance.executorService, bookDetail.book);
                }
            });
        } else {
            blurBg.setImageBitmap(bitmap);
        }
    }

    /**
     * The trial button appears when login or purchase is needed (freeType 1 or 2) and the book has
     * a nonzero trialPage; a readable book (freeType 0) or one with no trial pages hides it.
     */
    private void setShiduFlagAndBtn() {
        // check the experience flag and set btn vsb
        if (freeType == 2 && bookDetail.book.trialPage != 0) {
            btnShidu.setVisibility(View.VISIBLE);
        } else if (freeType == 1 && bookDetail.book.trialPage != 0) {
            btnShidu.setVisibility(View.VISIBLE);
        } else {
            btnShidu.setVisibility(View.GONE);
        }

    }

    /**
     * Recomputes freeType and openStatus from charge and payed before anything reads them, so this
     * must run again whenever payed changes, as handlePaySuccess does.
     */
    private void setBtnFreeAndShiduAndCurPrice(Resources res) {
        //book btn free
        btnFree.setVisibility(View.VISIBLE);
        // Per the field comment, freeType 0 means read, 1 login and 2 buy, and it picks both the
        // free-button look and what freeBtnClick does.
        freeType = UIWorker.getFreeType(bookDetail.book.charge, bookDetail.book.payed);
        openStatus = UIWorker.getOpenStatus(freeType, bookDetail.book.trialPage);

        setShiduFlagAndBtn();

        if (freeType == 0) {
            setBtnFreeToRead(res);
        } else if (freeType == 1) {
            setBtnFreeToLogin(res);
        } else if (freeType == 2) {
            setBtnFreeToBuy(res);
        }

        // Charge 1 and 2 show the read count, a fixed label string and the original price; charge
        // 3 shows a computed discount price, and any other charge value leaves the price views
        // unchanged.
        if (bookDetail.book.charge == 1) {
            UIWorker.setDetailReadCount(bookDetail, tvBuyCount, res);
            TextTool.setText(tvCurPrice, res.getString(R.string.book_charge_free));
            TextTool.setOriPriceWithWord(res, tvOriPrice, bookDetail.book.oriPrice);

        } else if (bookDetail.book.charge == 2) {
            UIWorker.setDetailReadCount(bookDetail, tvBuyCount, res);
            TextTool.setText(tvCurPrice, res.getString(R.string.book_charge_member_free));
            TextTool.setOriPriceWithWord(res, tvOriPrice, bookDetail.book.oriPrice);

        } else if (bookDetail.book.charge == 3) {
            // For charge 3 a readable book (freeType 0) shows the read count, while any other
            // shows the buy count with its suffix string.
            if (freeType == 0)
                UIWorker.setDetailReadCount(bookDetail, tvBuyCount, res);
            else
                TextTool.setText(tvBuyCount, bookDetail.buyCount + res.getString(R.string.buy_count_text));
            // The discount price is passed to both setters so the original price can be shown
            // against it.
            double price = TextTool.calculateDiscountPrice(bookDetail.book);
            TextTool.setCurPrice(res, tvCurPrice, price);
            TextTool.setOriPriceWithWordAndCompare(res, tvOriPrice, bookDetail.book.oriPrice, price);
        }
    }

    private void setBtnFreeToBuy(Resources res) {
        TextTool.setBtnFreeBgPay(res, btnFree);
        TextTool.setText(btnFree, res.getString(R.string.book_detail_buy));
    }

    private void setBtnFreeToLogin(Resources res) {
        TextTool.setBtnFreeBgFree(res, btnFree);
        TextTool.setText(btnFree, res.getString(R.string.book_detail_login));
    }

    private void setBtnFreeToRead(Resources res) {
        TextTool.setBtnFreeBgFree(res, btnFree);
        UIWorker.setDetailTVRead(btnFree, bookDetail.book.type, res);
    }


    /**
     * Phone fills intro, details, related books and bookmark tags inline; pad wires the two tab
     * buttons and sets up the child fragments that display the same data.
     */
    private void setPadPhoneViews(Resources res) {
        if (!DimensionTool.isPad()) {
            //intro
            TextTool.setText(phoneTvIntro, bookDetail.book.intro);
            //more
            UIWorker.setDetailMoreText(phoneTvPage, phoneTvNum, phoneTvSize, phoneTvPublish, phoneTvCate, phoneTvValidPeriod, bookDetail, res);

            UIWorker.setDetailMoreDetailText(phoneTvMoreDetail, bookDetail, res);

            // An empty related-books list hides the pager title, pager and its divider; otherwise
            // the pager gets an adapter over child fragments and the indicator follows it.
            if (bookDetail.relativeBooks.size() != 0) {
                pagerTitle.setVisibility(View.VISIBLE);
                pagerGroup.setVisibility(View.VISIBLE);
                pagerBl.setVisibility(View.VISIBLE);

                AdapterBookDetail phoneAdapter = new AdapterBookDetail(getChildFragmentManager(),
                        bookDetail.relativeBooks, mOnOpenBookDetailListener);
                phonePager.setAdapter(phoneAdapter);
                phoneIndicator.setViewPager(phonePager);
            } else {
                pagerTitle.setVisibility(View.GONE);
                pagerGroup.setVisibility(View.GONE);
                pagerBl.setVisibility(View.GONE);
            }

            // phoneClickListener is passed in so the bookmark tag views route their clicks to its
            // search case.
            DetailWorker.setBookMark(bookDetail, mActivity, phoneFlowLayout, phoneBLBookmark, phoneBookmark, phoneClickListener);

            setPhoneIntroMoreBtn();
            setPhoneListeners();
        } else {
            setPadViewsAndListeners();

            initPadFragment();
        }
    }

    /**
     * Collection state 1 shows the already-added text and disables the button; any other value
     * shows the add text and enables it.
     */
    private void setBtnColl(Resources res) {
        btnAddCol.setVisibility(View.VISIBLE);
        if (bookDetail.coll == 1)
            setAddCollColl(res);
        else {
            setNotColl(res);
        }
    }

    private void setNotColl(Resources res) {
        TextTool.setText(btnAddCol, res.getString(R.string.book_detail_add_bookshelf));
        btnAddCol.setClickable(true);
        if (DimensionTool.isPad()) {
            btnAddCol.setTextColor(res.getColor(R.color.white));
        } else {
            btnAddCol.setTextColor(res.getColor(R.color.book_detail_add_bookshelf_phone_text));
        }

    }

    private void setAddCollColl(Resources res) {
        TextTool.setText(btnAddCol, res.getString(R.string.has_add_collection));
        btnAddCol.setClickable(false);
        if (DimensionTool.isPad()) {
            btnAddCol.setTextColor(res.getColor(R.color.book_detail_has_add_bookshelf_pad_text));
        } else {
            btnAddCol.setTextColor(res.getColor(R.color.book_detail_has_add_bookshelf_phone_text));
        }
    }

    /**
     * Collapses a long phone intro to three lines unless the user already expanded it.
     */
    private void setPhoneIntroMoreBtn() {
        if (!flagIntroRead)
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // getLineCount is 0 before the text view is laid out, so the runnable reposts
                    // itself until layout gives a count; for example 5 lines collapses to 3 and
                    // shows the arrow, while 2 lines leaves the text as is.
                    int lines = phoneTvIntro.getLineCount();
                    if (lines > 3) {
                        phoneTvIntro.setMaxLines(3);
                        phoneBtnMoreText.setVisibility(View.VISIBLE);
                    } else if (lines == 0)
                        mHandler.post(this);
                }
            });
    }

    private void getPadViews(View view) {
        btnIntro = (RelativeLayout) view.findViewById(R.id.rl_book_detail_intro);
        btnMore = (RelativeLayout) view.findViewById(R.id.rl_book_detail_more);
        ivMore = (ImageView) view.findViewById(R.id.iv_book_detail_more);
        ivIntro = (ImageView) view.findViewById(R.id.iv_book_detail_intro);
        tvMore = (TextView) view.findViewById(R.id.tv_book_detail_more);
        tvIntro = (TextView) view.findViewById(R.id.tv_book_detail_intro);
        rightBlMore = view.findViewById(R.id.right_bl_book_detail_more);
        rightBlIntro = view.findViewById(R.id.right_bl_book_detail_intro);
    }

    /**
     * The intro tab starts highlighted; changeLeftBtn handles later highlighting.
     */
    private void setPadViewsAndListeners() {
        btnIntro.setOnClickListener(padClickListener);
        btnMore.setOnClickListener(padClickListener);
        btnIntro.setBackgroundColor(MyApplication.instance.getResources().getColor(R.color.book_detail_intro_bg_selected));
    }

    /**
     * Restores the pad tab (defaulting to Intro) or the phone intro flag, then on both layouts the
     * saved detail, which may still be null if the load had not finished.
     */
    private void checkSavedInstanceState(Bundle savedInstanceState) {
        if (DimensionTool.isPad()) {
            if (savedInstanceState != null) {
                currentFrag = savedInstanceState.getInt(KEY_CUR_INDEX);
            } else {
                currentFrag = Intro;
            }
        } else {
            if (savedInstanceState != null)
                flagIntroRead = savedInstanceState.getBoolean(KEY_FLAG_INTRO_READ);
        }

        // Any saved bookDetail is read here so onCreateView's call to setViews can redraw without
        // a request.
        if (savedInstanceState != null) {
            bookDetail = (BookDetail) savedInstanceState.getSerializable(KEY_DETAIL_OBJ);
        }
    }

    /**
     * Reuses the child fragments that the child FragmentManager already holds under their tags, or
     * creates and adds both with the loaded detail.
     */
    public void initPadFragment() {
        FragmentManager manager = getChildFragmentManager();
        introFrag = (DetailIntroFragment) manager.findFragmentByTag(TAG_FRAG_DETAIL_INTRO);
        moreFrag = (DetailMoreFragment) manager.findFragmentByTag(TAG_FRAG_DETAIL_MORE);
        // A found intro fragment means both were restored; the one matching currentFrag is shown
        // and the other hidden.
        if (introFrag != null) {
            if (currentFrag == Intro) {
                manager.beginTransaction().hide(moreFrag).show(introFrag).commitAllowingStateLoss();
            } else {
                manager.beginTransaction().hide(introFrag).show(moreFrag).commitAllowingStateLoss();
            }
            changeLeftBtn();
        } else {
            // On a first draw both fragments are added in one transaction, neither hidden.
            moreFrag = DetailMoreFragment.newInstance(bookDetail);
            introFrag = DetailIntroFragment.newInstance(bookDetail);
            manager.beginTransaction()
                    .add(R.id.book_detail_fragment_container, moreFrag, TAG_FRAG_DETAIL_MORE)
                    .add(R.id.book_detail_fragment_container, introFrag, TAG_FRAG_DETAIL_INTRO)
                    .commit();
        }
        // Listeners are set on both fragments on every call, including fragments found by tag
        // after recreation.
        introFrag.setFragClickListeners(mOnOpenBookDetailListener, mOnOpenSearchListener);
        moreFrag.setFragClickListeners(mOnOpenMoreListener);
    }

    /**
     * Highlights the selected pad tab's icon, text and background; the side divider shows only
     * beside the tab that is not selected.
     */
    private void changeLeftBtn() {
        Resources resources = MyApplication.instance.getResources();
        if (currentFrag == Intro) {
            ivIntro.setImageResource(R.mipmap.btn_intro_book_detail_selected);
            ivMore.setImageResource(R.mipmap.btn_more_book_detail);

            tvIntro.setTextColor(resources.getColor(R.color.book_detail_intro_text_selected));
            tvMore.setTextColor(resources.getColor(R.color.book_detail_intro_text));

            btnIntro.setBackgroundColor(resources.getColor(R.color.book_detail_intro_bg_selected));
            btnMore.setBackgroundColor(resources.getColor(R.color.book_bg_detail_left_bar));

            rightBlIntro.setVisibility(View.GONE);
            rightBlMore.setVisibility(View.VISIBLE);
        } else { // More
            ivIntro.setImageResource(R.mipmap.btn_intro_book_detail);
            ivMore.setImageResource(R.mipmap.btn_more_book_detail_selected);

            tvIntro.setTextColor(resources.getColor(R.color.book_detail_intro_text));
            tvMore.setTextColor(resources.getColor(R.color.book_detail_intro_text_selected));

            btnIntro.setBackgroundColor(resources.getColor(R.color.book_bg_detail_left_bar));
            btnMore.setBackgroundColor(resources.getColor(R.color.book_detail_intro_bg_selected));

            rightBlIntro.setVisibility(View.VISIBLE);
            rightBlMore.setVisibility(View.GONE);
        }
    }

    /**
     * Everything written here is read back by checkSavedInstanceState and onCreate; bookDetail
     * goes in as a Serializable.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CUR_INDEX, currentFrag);
        outState.putBoolean(KEY_FLAG_INTRO_READ, flagIntroRead);
        outState.putSerializable(KEY_DETAIL_OBJ, bookDetail);

        outState.putString("key_frag_volley_tag", volleyTag);
    }

    @Override
    public void onClick(View v) {
        // A quick second tap is ignored for every button here.
        if (UITool.quickClick()) return;
        switch (v.getId()) {
            case R.id.btn_return_book_detail:
                mOnFragReturnClickListener.onReturnClick();
                break;
            case R.id.btn_share_book_detail:
                if (bookDetail != null) {
                    String coverUrl = ImageTool.getBookCoverUrl(bookDetail.book.type, bookDetail.book.companyIdentifier, bookDetail.book.identifier, bookDetail.book.cover,
                            DimensionTool.isPad() ? 2 : 1);
                    DialogFragmentWorker.showShareDialog(coverUrl, bookDetail.book.intro, bookDetail.book.name
                            , getFragmentManager(), bookDetail.book.id, bookDetail.book.companyId, 0, 0L);
                }
                break;
            case R.id.iv_book_detail_book:
                if (bookDetail != null)
                    bookCoverClick();
                break;
            case R.id.btn_book_detail_shidu:
                shidu();
                break;
            case R.id.btn_book_detail_free:
                freeBtnClick();
                break;
            // The button is disabled until the flag 22 result arrives: success calls
            // handleCollChange with 1, which keeps it disabled with the added text, and failure
            // re-enables it.
            case R.id.btn_book_detail_add_collection:
                if (MyApplication.instance.member != null) {
                    btnAddCol.setClickable(false);
                    DetailWorker.addCollection(volleyTag, 22, MyApplication.instance.member.id
                            , bookId, 1, bookDetail.book.companyId, bookDetail.book.companyIdentifier, bookDetail.book.identifier);
                }
                break;
            // Retrying from the error view hides it and reloads; without network only a toast is
            // shown.
            case R.id.rl_book_detail_cry:
                if (RequestWorker.networkIsAvailable()) {
                    mActivity.showToast(R.string.loading_more);
                    rlCry.setVisibility(View.GONE);
                    getBookDetailFromServer(bookCompanyId, bookCompanyIdentifier, bookIdentifier, bookId);
                } else
                    mActivity.networkErrorToast();
                break;
        }
    }

    /**
     * Maps freeType to an action: 1 shows login, 0 opens the book and 2 opens payment; any other
     * value does nothing.
     */
    private void freeBtnClick() {
        if (freeType == 1) {
            login();
        } else if (freeType == 0) {
            openBook();
        } else if (freeType == 2) {
            alipay();
        }
    }

    /**
     * Uses openStatus rather than freeType, so the cover and the free button can act differently
     * for the same book.
     */
    private void bookCoverClick() {
        //book cover
        if (openStatus == 2) {
            openBook();
        } else if (openStatus == 1) {
            login();
        } else {
            alipay();
        }
    }

    private void login() {
        mActivity.showLoginDialog(true);
    }


    /**
     * Opens the book through BookViewerWorker with the loaded book's id, company and type.
     */
    private void openBook() {
        BookViewerWorker.getInstance().openBookLoadingAct(mActivity, bookDetail.book.id, true, bookDetail.book.companyId, bookDetail.book.companyIdentifier, bookDetail.book.identifier, bookDetail.book.type);
    }

    /**
     * Payment needs network; the pay fragment is given the book's id, type, name, identifiers,
     * company id and cover.
     */
    private void alipay() {
        if (RequestWorker.networkIsAvailable()) {
            mActivity.showPayFragment(bookDetail.book.id, 1, bookDetail.book.type, bookDetail.book.name, bookDetail.book.companyIdentifier, bookDetail.book.identifier, bookDetail.book.companyId, bookDetail.book.cover, true);
        } else {
            mActivity.networkErrorToast();
        }

    }


    /**
     * Calls the viewer with the same arguments as openBook.
     */
    private void shidu() {
        BookViewerWorker.getInstance().openBookLoadingAct(mActivity, bookDetail.book.id, true, bookDetail.book.companyId, bookDetail.book.companyIdentifier, bookDetail.book.identifier, bookDetail.book.type);
    }

    /*****************************Broadcast*********************************/

    private void initReceiver() {
        // Registered once in onCreate and unregistered in onDestroy, so the fragment hears these
        // actions for its whole lifetime, even while its view is gone.
        mReceiver = new DetailReceiver();
        IntentFilter mFilter = new IntentFilter();

        mFilter.addAction("detail_success" + volleyTag);
        mFilter.addAction("detail_fail" + volleyTag);
        mFilter.addAction("login_success");
        mFilter.addAction("logout_success");
        mFilter.addAction("book_detail_add_coll_success");
        mFilter.addAction("book_detail_del_coll_success");
        mFilter.addAction("book_pay_success");
        mFilter.addAction("pay_frag_get_book_success");
        mFilter.addAction("has_got_purchase");
        mFilter.addAction("quit_viewer");

        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    //load success
    private void handleParseBookDetail(Intent intent) {
        // The serialized BookDetail comes from the parser started in getBookDetailFromServer.
        BookDetail serverBookDetail = (BookDetail) intent.getSerializableExtra("key_worker_data");
        // Only serverStatus 1 replaces the detail; any other status keeps the old detail and
        // shows the error view.
        if (serverBookDetail.serverStatus == 1) {
            bookDetail = serverBookDetail;
            // The listener is notified before the views are redrawn from the new detail.
            mOnGetBookDetailListener.OnGetBookDetailData();
            setViews();
        } else {
            networkNotOk();
        }
    }

    /**
     * After a payment the book is marked payed 2 and collected, then the collection, free and
     * trial buttons and prices are redrawn so the new freeType and openStatus take effect without
     * a reload.
     */
    private void handlePaySuccess() {
        bookDetail.book.payed = 2;
        bookDetail.coll = 1;
        Resources resources = MyApplication.instance.getResources();
        setBtnColl(resources);
        setBtnFreeAndShiduAndCurPrice(resources);
    }

    /**
     * Only the local flag and button change; no request is sent, since the add or delete already
     * succeeded elsewhere.
     */
    private void handleCollChange(Resources resources, int coll) {
        bookDetail.coll = coll;
        setBtnColl(resources);
    }

    /**
     * Reloads with the ids from the arguments, so the reload works even if the first load failed
     * and bookDetail is still null.
     */
    private void handleLoginAndLogout() {
        getBookDetailFromServer(bookCompanyId, bookCompanyIdentifier, bookIdentifier, bookId);
    }

    /**
     * Acts only when a detail is loaded and the paid book's id equals it.
     */
    private void handlePaySuccess(Intent intent) {
        int id = intent.getIntExtra("key_detail_item_id", -1);
        if (bookDetail != null && id == bookDetail.book.id) {
            handlePaySuccess();
        }
    }

    /**
     * Matches against the argument bookId rather than bookDetail, so it works before any detail
     * has loaded.
     */
    private void handlePayFragGetInfo(Intent intent) {
        BookDetail detail = (BookDetail) intent.getSerializableExtra("key_worker_data");
        if (detail != null && detail.book.id == bookId) {
            // A true key_worker_data_2 reloads now; otherwise the reload waits for the next
            // quit_viewer broadcast.
            boolean sendBroad = intent.getBooleanExtra("key_worker_data_2", false);
            if (sendBroad) {
                handleLoginAndLogout();
            } else {
                quitViewerRefreshData = true;
            }
        }
    }

    /**
     * Reloads at most once per deferred request, since the flag is cleared right after.
     */
    private void handleQuitViewer() {
        if (quitViewerRefreshData) {
            handleLoginAndLogout();
            quitViewerRefreshData = false;
        }
    }

}
