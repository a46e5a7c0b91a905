/*
 * Renders one pager position of the EPUB reader as a single page in portrait or as a two-page
 * spread when epubState.isLand is set, using the activity's shared ViewerEpubState for geometry
 * and colours. onCreateView maps the position to left and right page numbers and, once the
 * activity reports initParserSuccess, setViews lays out the views, registers the fragment with the
 * activity's observer manager under its position, and starts a background task that renders the
 * page bitmaps and collects their embedded link rectangles. The activity then calls back through
 * the observer methods for colour, page-number and bookmark updates, and to hit-test taps against
 * the overlay button and the links. onDestroyView unregisters and releases images, and onDestroy
 * drops pending handler callbacks.
 */
package com.bravano.vvportal.viewer.epub.turning;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.epub.entity.EpubMenu;
import com.bravano.vvportal.viewer.epub.entity.EpubPageData;
import com.bravano.vvportal.viewer.epub.parserepub.EpubParserManager;
import com.bravano.vvportal.viewer.epub.util.EpubUtil;
import com.bravano.vvportal.viewer.epub.variables.ViewerEpubState;
import com.bravano.vvportal.viewer.pdf.util.CommonUtil;
import com.stsepub.LinkValue;

import java.util.ArrayList;

public class EpubPageFragment extends Fragment implements View.OnClickListener, EpubActivity.EpubPageObserver,
        View.OnTouchListener {
    /**
     * Set by casting the host in onAttach, so attaching to any activity other than EpubActivity
     * throws ClassCastException.
     */
    private EpubActivity mActivity;
    private ViewerEpubState epubState;
    private LoadEpubPageBitmapTask loadEpubPageTask;
    private RelativeLayout rlPage;
    private ImageView ivPageLeft;
    private ImageView ivPageRight;
    private TextView tvPageHeaderLeft;
    private TextView tvPageFooterLeft;
    private TextView tvPageHeaderRight;
    private TextView tvPageFooterRight;
    private ImageView icLeftBookmark;
    private ImageView icRightBookmark;
    private ProgressBar pbPageLeft;
    private ProgressBar pbPageRight;
    /**
     * Pager index from the arguments; it is also the key used to register and unregister with the
     * activity's observer manager.
     */
    private int epubPagePosition;
    private int leftNo;
    /**
     * Always leftNo + 1, even in portrait where only leftNo is drawn and this value is only read
     * by the trial check.
     */
    private int rightNo;
    /**
     * Upper bound for page numbers this fragment will title or render; numbers outside
     * 1..totalPage give blank titles and null bitmaps.
     */
    private int totalPage;
    /**
     * Link rectangles in page-local coordinates, replaced only when a load finishes; right-page
     * rectangles are shifted by half the spread width when tested.
     */
    private ArrayList<LinkValue> leftEmbedLinks;
    private ArrayList<LinkValue> rightEmbedLinks;
    private Handler epubFragHandler;
    private RelativeLayout rlTrialView;
    private TextView tvTrialTitle;
    private TextView tvTrialMessage;
    private Button btnTrialConfirm;
    /**
     * Last touch point from onTouch, read by the default branch of onClick to hit-test links.
     */
    private float xPoint, yPoint;

    /**
     * The position goes into the arguments Bundle rather than a field so it survives the framework
     * recreating the fragment from saved state.
     */
    public static EpubPageFragment newInstance(int position) {
        EpubPageFragment frag = new EpubPageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (EpubActivity) activity;
        // Created here rather than in setViews so onDestroyView can clear them even when the
        // parser was never ready.
        leftEmbedLinks = new ArrayList<LinkValue>();
        rightEmbedLinks = new ArrayList<LinkValue>();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mActivity.epubPageObserverManager.unregisterObserver(epubPagePosition);
        leftEmbedLinks.clear();
        rightEmbedLinks.clear();
        // Cancels an unfinished load and empties both image views so their bitmaps are no longer
        // held by the view tree.
        clearPageImage();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears everything posted to the handler created in onCreate so nothing runs after the
        // fragment is gone.
        epubFragHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        epubFragHandler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_fragment_epub_page, container, false);
        // The activity must have filled epubState before this runs, because getPositionPrm and
        // every layout step read it.
        epubState = mActivity.epubState;
        getPositionPrm();
        getViews(v);
        // Runs last because setViews needs both the page numbers from getPositionPrm and the views
        // from getViews.
        checkTaskFinish();
        return v;
    }

    private void checkTaskFinish() {
        // When the parser is not ready the inflated views are returned as they are: no observer,
        // layout or image load is set up here.
        if (mActivity.initParserSuccess) {
            setViews();
        }
    }

    //init
    private void getPositionPrm() {
        Bundle args = getArguments();
        if (args != null) {
            epubPagePosition = args.getInt("position");
        } else {
            epubPagePosition = 0;
        }
        // Only index 0 of the returned array is used; for example leftNo 5 gives rightNo 6
        // whatever the orientation.
        int[] pageNoArray = EpubUtil.getLeftRightPageNoByEpubPosition(epubState.isLand, epubState.isOddLeft, epubPagePosition);
        leftNo = pageNoArray[0];
        rightNo = leftNo + 1;
        totalPage = EpubParserManager.getInstance().getTotalPageInSectionInfoList();
    }

    private void getViews(View v) {
        rlPage = (RelativeLayout) v.findViewById(R.id.rl_page_image);
        pbPageLeft = (ProgressBar) v.findViewById(R.id.pb_page_left);
        pbPageRight = (ProgressBar) v.findViewById(R.id.pb_page_right);
        ivPageLeft = (ImageView) v.findViewById(R.id.iv_page_image_left);
        ivPageRight = (ImageView) v.findViewById(R.id.iv_page_image_right);
        tvPageHeaderLeft = (TextView) v.findViewById(R.id.tv_page_header_left);
        tvPageFooterLeft = (TextView) v.findViewById(R.id.tv_page_footer_left);
        tvPageHeaderRight = (TextView) v.findViewById(R.id.tv_page_header_right);
        tvPageFooterRight = (TextView) v.findViewById(R.id.tv_page_footer_right);
        icLeftBookmark = (ImageView) v.findViewById(R.id.ic_left_bookmark);
        icRightBookmark = (ImageView) v.findViewById(R.id.ic_right_bookmark);
        rlTrialView = (RelativeLayout) v.findViewById(R.id.rl_trial_view);
        tvTrialTitle = (TextView) v.findViewById(R.id.tv_trial_view_title);
        tvTrialMessage = (TextView) v.findViewById(R.id.tv_trial_view_message);
        btnTrialConfirm = (Button) v.findViewById(R.id.btn_trial_view_confirm);
    }

    private void setViews() {
        setPageColor();
        setPageLayoutParams();
        btnTrialConfirm.setOnClickListener(this);
        //register
        mActivity.epubPageObserverManager.registerObserver(epubPagePosition, this);
        //trialView
        refreshTrialViewDisplay();
        //page image
        setHDPageImage();
        //set title
        setTitleText();
        //set num
        pageNumShow();
    }

    //set text
    private void setTitleText() {
        if (epubState.isLand) {
            setTitleByPageNo(tvPageHeaderLeft, leftNo);
            setTitleByPageNo(tvPageHeaderRight, rightNo);
        } else {
            setTitleByPageNo(tvPageHeaderLeft, leftNo);
        }
    }

    /**
     * Looks up the page's section and shows the value of the first menu entry with that section;
     * for example, a page in section 3 takes the first EpubMenu whose menuSection is 3. It shows
     * empty text when no entry matches or pageNo is outside 1..totalPage.
     */
    private void setTitleByPageNo(TextView tv, int pageNo) {
        if (pageNo > 0 && pageNo <= totalPage) {
            EpubPageData epubPageData = EpubParserManager.getInstance().pageNoToPageData(pageNo);
            String menuText = "";
            int menuCount = epubState.epubMenuArray.size();
            for (int i = 0; i < menuCount; i++) {
                EpubMenu epubMenu = epubState.epubMenuArray.get(i);
                if (epubMenu.menuSection == epubPageData.sectionNo) {
                    menuText = epubMenu.menuValue;
                    break;
                }
            }
            tv.setText(menuText);
        } else {
            tv.setText("");
        }
    }

    private void pageNumShow() {
        // Until the activity reports the total as calculated, the footers keep their current text;
        // the activity can trigger this again through onPageNumShow.
        if (mActivity.isTotalCalculated()) {

            if (epubState.isLand) {
                setPageNoText(tvPageFooterLeft, leftNo);
                setPageNoText(tvPageFooterRight, rightNo);
            } else {
                setPageNoText(tvPageFooterLeft, leftNo);
            }
        }
    }

    /**
     * Converts the layout page number to its map page number and shows it against the map total,
     * for example "12/240"; the text is blank when the map number is not within 1..mapTotalPage.
     * pageNo itself is passed on without a range check.
     */
    private void setPageNoText(TextView tvPageFooter, int pageNo) {
        EpubPageData epubPageData = EpubParserManager.getInstance().pageNoToPageData(pageNo);
        int mapPageNo = EpubParserManager.getInstance().pageDataToMapPageNo(epubPageData);
        int mapTotalPage = EpubParserManager.getInstance().getTotalPageInMap();
        if (mapPageNo > 0 && mapPageNo <= mapTotalPage) {
            tvPageFooter.setText(String.format("%d/%d", mapPageNo, mapTotalPage));
        } else {
            tvPageFooter.setText("");
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException if pageColor is not a colour string it
     * accepts, so this must hold a valid value before setViews runs.
     */
    private void setPageColor() {
        if (epubState.isLand) {
            ivPageRight.setBackgroundColor(Color.parseColor(epubState.pageColor));
        }
        ivPageLeft.setBackgroundColor(Color.parseColor(epubState.pageColor));
        rlTrialView.setBackgroundColor(Color.parseColor(epubState.pageColor));
    }


    /**
     * Places the page container at epubPageX/epubPageY with the state's size, then splits it into
     * halves in landscape using integer division: a width of 1281 gives onePageWidth 640. Each
     * progress bar is centred in its half from its own layout width and height, so a 640-wide half
     * with an 80-wide bar gives leftMargin 280 on the left and 920 on the right.
     */
    protected void setPageLayoutParams() {
        RelativeLayout.LayoutParams rlParam = (RelativeLayout.LayoutParams) rlPage.getLayoutParams();
        rlParam.leftMargin = epubState.epubPageX;
        rlParam.topMargin = epubState.epubPageY;
        rlParam.width = epubState.epubPageWidth;
        rlParam.height = epubState.epubPageHeight;
        rlPage.setLayoutParams(rlParam);

        if (epubState.isLand) {
            int onePageWidth = epubState.epubPageWidth / 2;
            RelativeLayout.LayoutParams ivParamLeft = (RelativeLayout.LayoutParams) ivPageLeft.getLayoutParams();
            ivParamLeft.leftMargin = 0;
            ivParamLeft.topMargin = 0;
            ivParamLeft.width = onePageWidth;
            ivParamLeft.height = epubState.epubPageHeight;
            ivPageLeft.setLayoutParams(ivParamLeft);

            if (ivPageRight != null) {
                RelativeLayout.LayoutParams ivParamRight = (RelativeLayout.LayoutParams) ivPageRight.getLayoutParams();
                ivParamRight.leftMargin = onePageWidth;
                ivParamRight.topMargin = 0;
                ivParamRight.width = onePageWidth;
                ivParamRight.height = epubState.epubPageHeight;
                ivPageRight.setLayoutParams(ivParamRight);
            }

            RelativeLayout.LayoutParams pbParamLeft = (RelativeLayout.LayoutParams) pbPageLeft.getLayoutParams();
            pbParamLeft.leftMargin = (onePageWidth - pbParamLeft.width) / 2;
            pbParamLeft.topMargin = (epubState.epubPageHeight - pbParamLeft.height) / 2;
            pbPageLeft.setLayoutParams(pbParamLeft);
            showPageProgress(pbPageLeft);

            if (pbPageRight != null) {
                RelativeLayout.LayoutParams pbParamRight = (RelativeLayout.LayoutParams) pbPageRight.getLayoutParams();
                pbParamRight.leftMargin = (onePageWidth - pbParamRight.width) / 2 + onePageWidth;
                pbParamRight.topMargin = (epubState.epubPageHeight - pbParamRight.height) / 2;
                pbPageRight.setLayoutParams(pbParamRight);
                showPageProgress(pbPageRight);
            }

            // Left bookmark sits the dimension's distance from the left edge; the right one is
            // placed the same distance in from the full spread width.
            icLeftBookmark.setTranslationX(getResources().getDimension(R.dimen.epub_page_book_mark_left_right));
            if (icRightBookmark != null) {
                icRightBookmark.setTranslationX(epubState.epubPageWidth - getResources().getDimension(R.dimen.epub_page_book_mark_left_right));
            }

            RelativeLayout.LayoutParams lpFooterLeft = (RelativeLayout.LayoutParams) tvPageFooterLeft.getLayoutParams();
            // Centres the footer in its half using the fixed page-number width dimension rather
            // than the measured text width.
            lpFooterLeft.leftMargin = (onePageWidth - (int) getResources().getDimension(R.dimen.epub_page_border_page_no_width)) / 2;
            tvPageFooterLeft.setLayoutParams(lpFooterLeft);
            RelativeLayout.LayoutParams lpFooterRight = (RelativeLayout.LayoutParams) tvPageFooterRight.getLayoutParams();
            lpFooterRight.leftMargin = (onePageWidth - (int) getResources().getDimension(R.dimen.epub_page_border_page_no_width)) / 2 + onePageWidth;
            tvPageFooterRight.setLayoutParams(lpFooterRight);

        } else {
            RelativeLayout.LayoutParams ivParamLeft = (RelativeLayout.LayoutParams) ivPageLeft.getLayoutParams();
            ivParamLeft.leftMargin = 0;
            ivParamLeft.topMargin = 0;
            ivParamLeft.width = epubState.epubPageWidth;
            ivParamLeft.height = epubState.epubPageHeight;
            ivPageLeft.setLayoutParams(ivParamLeft);

            RelativeLayout.LayoutParams pbParamLeft = (RelativeLayout.LayoutParams) pbPageLeft.getLayoutParams();
            pbParamLeft.leftMargin = (epubState.epubPageWidth - pbParamLeft.width) / 2;
            pbParamLeft.topMargin = (epubState.epubPageHeight - pbParamLeft.height) / 2;
            pbPageLeft.setLayoutParams(pbParamLeft);
            showPageProgress(pbPageLeft);
            // In portrait the bookmark is translated to 40 pixels short of the page's right edge.
            icLeftBookmark.setTranslationX(epubState.epubPageWidth - 40);
        }
    }

    /**
     * In landscape the overlay covers the left half only when the last page number equals leftNo,
     * otherwise the right half; for example with leftNo 5 and last page 6 it starts at half the
     * spread width. In portrait it covers the whole page.
     */
    private void setTrialViewLayoutParams() {
        RelativeLayout.LayoutParams rlParam = (RelativeLayout.LayoutParams) rlTrialView.getLayoutParams();
        if (epubState.isLand) {
            int lastPageNo = EpubParserManager.getInstance().getLastPageNo();
            if (lastPageNo > 0 && lastPageNo == leftNo) {
                rlParam.leftMargin = 0;
                rlParam.topMargin = 0;
                rlParam.width = epubState.epubPageWidth / 2;
                rlParam.height = epubState.epubPageHeight;
            } else {
                rlParam.leftMargin = epubState.epubPageWidth / 2;
                rlParam.topMargin = 0;
                rlParam.width = epubState.epubPageWidth / 2;
                rlParam.height = epubState.epubPageHeight;
            }
        } else {
            rlParam.leftMargin = 0;
            rlParam.topMargin = 0;
            rlParam.width = epubState.epubPageWidth;
            rlParam.height = epubState.epubPageHeight;
        }
        rlTrialView.setLayoutParams(rlParam);
    }

    private void refreshTrialViewDisplay() {
        // charge 2 selects the login text and colour, charge 3 the buy text and colour; any other
        // charge still shows the overlay with the texts the layout already has.
        if (epubState.shidu && checkIsTrialPage()) {
            setTrialViewLayoutParams();
            if (epubState.book.charge == 2) {
                tvTrialMessage.setText(getResources().getString(R.string.viewer_trial_view_login_message));
                btnTrialConfirm.setText(getResources().getString(R.string.viewer_trial_view_login_button));
                btnTrialConfirm.setBackgroundColor(getResources().getColor(R.color.viewer_trial_view_login_button_background));
            } else if (epubState.book.charge == 3) {
                tvTrialMessage.setText(getResources().getString(R.string.viewer_trial_view_buy_message));
                btnTrialConfirm.setText(getResources().getString(R.string.viewer_trial_view_buy_button));
                btnTrialConfirm.setBackgroundColor(getResources().getColor(R.color.viewer_trial_view_buy_button_background));
            }
            rlTrialView.setVisibility(View.VISIBLE);
        } else {
            rlTrialView.setVisibility(View.GONE);
        }
    }

    /**
     * True only when getLastPageNo is positive and lands on this spread: with leftNo 5, a last
     * page of 5 or 6 matches in landscape but only 5 in portrait.
     */
    private boolean checkIsTrialPage() {
        boolean isTrialPageNo = false;
        int lastPageNo = EpubParserManager.getInstance().getLastPageNo();
        if (lastPageNo > 0) {
            if (epubState.isLand) {
                if (lastPageNo == leftNo || lastPageNo == leftNo + 1) {
                    isTrialPageNo = true;
                }
            } else {
                if (lastPageNo == leftNo) {
                    isTrialPageNo = true;
                }
            }
        }
        return isTrialPageNo;
    }

    /**
     * Compares this fragment's position with the pager's current position in the activity.
     */
    private boolean checkIsVisiblePage() {
        boolean isVisiblePageNo = false;
        if (mActivity.getCurrentPosition() == epubPagePosition) {
            isVisiblePageNo = true;
        }
        return isVisiblePageNo;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so the event is not consumed and the click that follows can use this
        // stored point.
        xPoint = event.getX();
        yPoint = event.getY();
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_trial_view_confirm:
                // Both checks are needed so that only the fragment whose spread is currently
                // shown, and whose spread holds the overlay, reacts to the button.
                if (checkIsTrialPage() && checkIsVisiblePage()) {

                    if (epubState.shidu && epubState.book.charge == 2) {
                        loginBtnClick();
                    } else if (epubState.shidu && epubState.book.charge == 3) {
                        buyBtnClick();
                    }
                }
                break;
            default:
                // Any other clicked view is treated as a tap at the last recorded touch point.
                checkClickEmbedLink(xPoint, yPoint);
                break;
        }
    }

    private void loginBtnClick() {
        mActivity.loginClick(false);
    }

    private void buyBtnClick() {
        mActivity.pdfEpubBuyBook(epubState);
    }


    /**
     * Cancels any load still referenced before starting a new one, and runs it on the
     * application's shared executor instead of AsyncTask's default serial executor.
     */
    public void setHDPageImage() {
        if (loadEpubPageTask != null) {
            loadEpubPageTask.cancel(true);
            loadEpubPageTask = null;
        }
        loadEpubPageTask = new LoadEpubPageBitmapTask();
        loadEpubPageTask.executeOnExecutor(MyApplication.instance.executorService);
    }

    public void clearPageImage() {
        if (loadEpubPageTask != null) {
            // A task that has already finished is not cancelled; the images are cleared in either
            // case.
            if (loadEpubPageTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadEpubPageTask.cancel(true);
                loadEpubPageTask = null;
            }
        }
        CommonUtil.clearImageView(ivPageLeft);
        CommonUtil.clearImageView(ivPageRight);
    }

    protected void showPageProgress(ProgressBar pb) {
        if (pb != null) {
            pb.setVisibility(View.VISIBLE);
        }
    }

    protected void hiddenPageProgress(ProgressBar pb) {
        if (pb != null) {
            pb.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageColorChange() {
        setPageColor();
    }

    @Override
    public void onPageNumShow() {
        pageNumShow();
    }


    @Override
    public boolean checkClickConfirmButton(float pointX, float pointY) {
        boolean isInRect = false;
        int[] location = new int[2];
        btnTrialConfirm.getLocationOnScreen(location);
        float btnX = location[0];
        float btnY = location[1];
        float btnW = btnTrialConfirm.getWidth();
        float btnH = btnTrialConfirm.getHeight();
        if (pointX > btnX && pointX < btnX + btnW && pointY > btnY && pointY < btnY + btnH) {
            isInRect = true;
        }
        return isInRect;
    }

    @Override
    public boolean checkClickEmbedLink(float pointX, float pointY) {
        boolean isInRect = false;
        if (checkIsVisiblePage()) {
            int lastPageNo = EpubParserManager.getInstance().getLastPageNo();
            if (!epubState.shidu || lastPageNo != leftNo) {
                for (int i = 0; i < leftEmbedLinks.size(); i++) {
                    LinkValue l = leftEmbedLinks.get(i);
                    if (pointX > l.m_fLeft && pointX < l.m_fLeft + l.m_fWidth && pointY > l.m_fTop && pointY < l.m_fTop + l.m_fHeight) {
                        epubLinkClick(l);
                        isInRect = true;
                        return isInRect;
                    }
                }
            }
            if (epubState.isLand) {
                if (!epubState.shidu || lastPageNo != leftNo + 1) {
                    int onePageWidth = epubState.epubPageWidth / 2;
                    for (int i = 0; i < rightEmbedLinks.size(); i++) {
                        LinkValue l = rightEmbedLinks.get(i);
                        if (pointX > onePageWidth + l.m_fLeft && pointX < (onePageWidth + l.m_fLeft + l.m_fWidth)
                                && pointY > l.m_fTop && pointY < l.m_fTop + l.m_fHeight) {
                            epubLinkClick(l);
                            isInRect = true;
                            return isInRect;
                        }
                    }
                }
            }
        }
        return isInRect;
    }

    private void epubLinkClick(LinkValue l) {
        // URL links are handed to the activity with their src; other links jump to m_nChapterNum
        // only when the parser accepts it as a valid section number.
        if (l.m_bIsUrl) {
            mActivity.onLinkToUrl(l.src);
        } else {
            if (EpubParserManager.getInstance().checkValidSectionNo(l.m_nChapterNum)) {
                mActivity.turnToPageBySectionNo(l.m_nChapterNum);
            }
        }
    }

    @Override
    public void onChangePageBookmarkVisible(int pageNo, boolean show) {

        // In landscape only pageNo == leftNo + 1 changes the right icon; any other pageNo, in
        // either orientation, changes the left icon.
        if (epubState.isLand && leftNo + 1 == pageNo) {
            if (icRightBookmark != null) {
                if (show) {
                    icRightBookmark.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the icon's space, so the surrounding layout
                    // does not move.
                    icRightBookmark.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            if (show) {
                icLeftBookmark.setVisibility(View.VISIBLE);
            } else {
                icLeftBookmark.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Renders up to two bitmaps on a worker thread and gathers their links into lists owned by the
     * task, so the fragment's own lists are touched only on the UI thread in onPostExecute.
     */
    class LoadEpubPageBitmapTask extends AsyncTask<Void, Void, Bitmap[]> {
        private final ArrayList<LinkValue> newLeftLinks = new ArrayList<LinkValue>();
        private final ArrayList<LinkValue> newRightLinks = new ArrayList<LinkValue>();

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }

        @Override
        protected void onCancelled(Bitmap[] bitmaps) {
            super.onCancelled(bitmaps);
        }

        @Override
        protected Bitmap[] doInBackground(Void... params) {
            // Skips rendering when the task was cancelled before the worker started it.
            return isCancelled() ? null : loadHDPageAndGetLinks();
        }

        private Bitmap[] loadHDPageAndGetLinks() {
            Bitmap leftBitmap = null;
            Bitmap rightBitmap = null;
            // The links are collected into task-local lists on the worker thread and copied into
            // the fragment's lists on the UI thread in onPostExecute.
            EpubParserManager parserManager = EpubParserManager.getInstance();
            if (epubState.isLand) {
                // A page number outside 1..totalPage leaves its bitmap null, so, for example, a
                // landscape spread with leftNo 0 shows a blank left page.
                if (leftNo > 0 && leftNo <= totalPage) {
                    leftBitmap = parserManager.getEpubPageImageByPageNo(leftNo, newLeftLinks);
                }
                if (rightNo > 0 && rightNo <= totalPage) {
                    rightBitmap = parserManager.getEpubPageImageByPageNo(rightNo, newRightLinks);
                }
            } else {
                if (leftNo > 0 && leftNo <= totalPage) {
                    leftBitmap = parserManager.getEpubPageImageByPageNo(leftNo, newLeftLinks);
                }
            }
            // Always two entries; in portrait the right entry stays null.
            return new Bitmap[]{leftBitmap, rightBitmap};
        }

        @Override
        protected void onPostExecute(Bitmap[] resultBitmapArray) {
            super.onPostExecute(resultBitmapArray);
            // Dropping the reference here means a later setHDPageImage or clearPageImage finds no
            // task to cancel.
            loadEpubPageTask = null;
            if (isCancelled() || resultBitmapArray == null) {
                return;
            }
            // Links are replaced together with the images so hit-testing matches the pages on
            // screen.
            leftEmbedLinks.clear();
            leftEmbedLinks.addAll(newLeftLinks);
            rightEmbedLinks.clear();
            rightEmbedLinks.addAll(newRightLinks);
            if (epubState.isLand) {
                if (resultBitmapArray.length == 2) {
                    setBitmap(ivPageLeft, resultBitmapArray[0]);
                    setBitmap(ivPageRight, resultBitmapArray[1]);
                    hiddenPageProgress(pbPageLeft);
                    hiddenPageProgress(pbPageRight);
                }
            } else {
                setBitmap(ivPageLeft, resultBitmapArray[0]);
                hiddenPageProgress(pbPageLeft);
            }

        }

        /**
         * A null bitmap empties the view instead of leaving the previous page's image; a non-null
         * one is stretched with FIT_XY to fill the view.
         */
        private void setBitmap(ImageView iv, Bitmap bmp) {
            if (iv != null) {
                if (bmp != null) {
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    iv.setImageBitmap(bmp);
                } else {
                    CommonUtil.clearImageView(iv);
                }
            }
        }
    }

}
