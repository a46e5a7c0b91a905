/*
 * Shows one pager page of a PDF book: a single page in portrait or two facing pages in landscape,
 * with bookmark icons and a trial overlay. onCreateView reads the shared bookState and the
 * orientation from the host activity and turns the pager position into leftPageNo. It then lets
 * the base class inflate the view, looks up and sizes the views, and registers with the activity's
 * observer manager under leftPageNo. onDestroyView unregisters with that same key. The activity
 * then calls back when a page is selected, when a bookmark changes, or when a PDF jump happens.
 * The overlay asks the reader to log in or buy once the spread reaches the page numbered
 * bookFreePages.
 */
package com.bravano.vvportal.viewer.pdf.turning;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.fragment.BookBaseFragment;
import com.bravano.vvportal.viewer.pdf.util.PdfUtil;

public class BookPageFragment extends BookBaseFragment implements BookActivity.BookPageSelectedObserver, View.OnClickListener {
    private ImageView icLeftBookmark, icRightBookmark;

    /**
     * Copied from the activity when the view is created. When true, the fragment shows a two-page
     * spread.
     */
    private boolean isLand;

    /**
     * The position travels in the arguments Bundle, so a fragment that the pager recreates from
     * saved state gets it back.
     */
    public static BookPageFragment newInstance(int position) {
        BookPageFragment frag = new BookPageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The key must match the leftPageNo used in setViews, or the observer stays registered.
        mActivity.bookPageSelectedObserverManager.unregisterObserver(leftPageNo);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These two fields must be set before setLeftPageNo, which reads isLand and
        // bookState.haveCover.
        bookState = mActivity.bookState;
        isLand = mActivity.isLand;
        setLeftPageNo();

        View v = super.onCreateView(inflater, container, savedInstanceState);

        getViews(v);

        setViews();

        // Runs after getViews because it shows, hides and resizes rlTrialView.
        refreshTrialViewDisplay();

        super.setHDPageImage();

        return v;
    }

    private void getViews(View v){
        rlPage = (RelativeLayout) v.findViewById(R.id.rl_page_image);
        ivPageLeft = (ImageView) v.findViewById(R.id.iv_page_image_left);
        ivPageRight = (ImageView) v.findViewById(R.id.iv_page_image_right);

        icLeftBookmark = (ImageView) v.findViewById(R.id.ic_left_bookmark);
        icRightBookmark = (ImageView) v.findViewById(R.id.ic_right_bookmark);

        rlTrialView = (RelativeLayout) v.findViewById(R.id.rl_trial_view);
        tvTrialTitle = (TextView) v.findViewById(R.id.tv_trial_view_title);
        tvTrialMessage = (TextView) v.findViewById(R.id.tv_trial_view_message);
        btnTrialConfirm = (Button) v.findViewById(R.id.btn_trial_view_confirm);
    }

    private void setViews(){
        setPageLayoutParams();

        btnTrialConfirm.setOnClickListener(this);

        mActivity.bookPageSelectedObserverManager.registerObserver(leftPageNo,this);
    }

    /**
     * Places the page container at bookState's pageX and pageY with size pageW by pageH. In
     * landscape, each image gets half the width. For example, with pageW 1000 the left image spans
     * 0 to 500 and the right image starts at 500. Bookmark icons sit 40 px in from the left edge
     * and at pageW - 40.
     */
    protected void setPageLayoutParams(){
        // RelativeLayout Layout Params
        RelativeLayout.LayoutParams rlParam = (RelativeLayout.LayoutParams) rlPage.getLayoutParams();
        rlParam.leftMargin = (int) bookState.pageX;
        rlParam.topMargin = (int) bookState.pageY;
        rlParam.width = (int) bookState.pageW;
        rlParam.height = (int) bookState.pageH;

        rlPage.setLayoutParams(rlParam);

        if (isLand) {
            RelativeLayout.LayoutParams ivParamLeft = (RelativeLayout.LayoutParams) ivPageLeft.getLayoutParams();
            int onePageWidth = (int) (bookState.pageW / 2);
            ivParamLeft.leftMargin = 0;
            ivParamLeft.topMargin = 0;
            ivParamLeft.width = onePageWidth;
            ivParamLeft.height = (int) bookState.pageH;

            ivPageLeft.setLayoutParams(ivParamLeft);

            // The right image and the right bookmark are null-checked here and in
            // onChangePageBookmarkVisible. The left views are used without a check.
            if (ivPageRight != null) {
                RelativeLayout.LayoutParams ivParamRight = (RelativeLayout.LayoutParams) ivPageRight.getLayoutParams();
                ivParamRight.leftMargin = onePageWidth;
                ivParamRight.topMargin = 0;
                ivParamRight.width = onePageWidth;
                ivParamRight.height = (int) bookState.pageH;

                ivPageRight.setLayoutParams(ivParamRight);
            }

            icLeftBookmark.setTranslationX(40);
            if (icRightBookmark != null) {
                icRightBookmark.setTranslationX(bookState.pageW - 40);
            }
        } else {
            RelativeLayout.LayoutParams ivParamLeft = (RelativeLayout.LayoutParams) ivPageLeft.getLayoutParams();
            ivParamLeft.leftMargin = 0;
            ivParamLeft.topMargin = 0;
            ivParamLeft.width = (int) bookState.pageW;
            ivParamLeft.height = (int) bookState.pageH;

            ivPageLeft.setLayoutParams(ivParamLeft);

            // In portrait the single bookmark icon goes near the right edge rather than the left.
            icLeftBookmark.setTranslationX(bookState.pageW - 40);
        }
    }

    /**
     * The overlay shows only when shidu is set and this page or spread contains page
     * bookFreePages. A charge of 2 sets login text, and 3 sets buy text. Any other charge still
     * shows the overlay with whatever text it already has.
     */
    protected void refreshTrialViewDisplay(){
        if(bookState.shidu && checkIsTrialPage()){
            setTrialViewLayoutParams();

            if (bookState.book.charge == 2) {
                tvTrialMessage.setText(getResources().getString(R.string.viewer_trial_view_login_message));
                btnTrialConfirm.setText(getResources().getString(R.string.viewer_trial_view_login_button));
                btnTrialConfirm.setBackgroundColor(getResources().
                        getColor(R.color.viewer_trial_view_login_button_background));
            } else if (bookState.book.charge == 3) {
                tvTrialMessage.setText(getResources().getString(R.string.viewer_trial_view_buy_message));
                btnTrialConfirm.setText(getResources().getString(R.string.viewer_trial_view_buy_button));
                btnTrialConfirm.setBackgroundColor(getResources().
                        getColor(R.color.viewer_trial_view_buy_button_background));
            }
            rlTrialView.setVisibility(View.VISIBLE);
        }
        else
            rlTrialView.setVisibility(View.GONE);
    }

    /**
     * In landscape, a spread with leftPageNo 10 matches when bookFreePages is 10 or 11. In
     * portrait, only an exact match counts.
     */
    private boolean checkIsTrialPage(){
        boolean isTrialPageNo = false;
        if(isLand){
            if(bookState.bookFreePages == leftPageNo ||
                    bookState.bookFreePages == leftPageNo + 1)
                isTrialPageNo = true;
        }
        else{
            if(bookState.bookFreePages == leftPageNo)
                isTrialPageNo = true;
        }

        return isTrialPageNo;
    }

    /**
     * bookState.leftPageNo is the shared current page. The pager also keeps neighbouring fragments
     * alive, and this check lets only the displayed one respond.
     */
    private boolean checkIsVisiblePage(){
        boolean isVisiblePageNo = false;
        if(bookState.leftPageNo == leftPageNo)
            isVisiblePageNo = true;

        return isVisiblePageNo;
    }

    /**
     * In landscape, the overlay covers only the half holding the free-limit page. For example,
     * with pageW 1000 and bookFreePages equal to leftPageNo + 1, it gets leftMargin 500 and width
     * 500.
     */
    private void setTrialViewLayoutParams(){
        RelativeLayout.LayoutParams rlParam = (RelativeLayout.LayoutParams) rlTrialView.getLayoutParams();
        if(isLand){
            if(bookState.bookFreePages == leftPageNo){
                rlParam.leftMargin = 0;
                rlParam.topMargin = 0;
                rlParam.width = (int)(bookState.pageW / 2);
                rlParam.height = (int)bookState.pageH;
            }
            else{
                rlParam.leftMargin = (int)(bookState.pageW / 2);
                rlParam.topMargin = 0;
                rlParam.width = (int)(bookState.pageW / 2);
                rlParam.height = (int)bookState.pageH;
            }
        }
        else{
            rlParam.leftMargin = 0;
            rlParam.topMargin = 0;
            rlParam.width = (int)bookState.pageW;
            rlParam.height = (int)bookState.pageH;
        }

        rlTrialView.setLayoutParams(rlParam);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_trial_view_confirm:
                // The button acts only on the visible trial page. It then runs the login or buy
                // flow that matches the same charge values used to label it.
                if(checkIsTrialPage() && checkIsVisiblePage()){
                    if(bookState.shidu && bookState.book.charge == 2)
                        loginBtnClick();
                    else if(bookState.shidu && bookState.book.charge == 3)
                        buyBtnClick();
                }
                break;
        }
    }

    private void loginBtnClick(){
        mActivity.loginClick(false);
    }

    private void buyBtnClick(){
        mActivity.pdfEpubBuyBook(bookState);
    }

    private void setLeftPageNo(){
        final Bundle args = getArguments();
        int position = 0;
        if (args != null)
            position = args.getInt("position");
        // Element 0 of the result is the left page number for this position, given the orientation
        // and whether the book has a cover.
        leftPageNo = PdfUtil.getLeftRightPageNoByPosition(isLand, bookState.haveCover, position)[0];
    }

    @Override
    public void onBookPageSelected(boolean isReloadPage) {
        super.setHDPageImage();
        super.checkPageLoad();
        refreshTrialViewDisplay();
    }

    @Override
    public boolean checkClickConfirmButton(float pointX, float pointY) {
        boolean isInRect = false;

        int[] location = new int[2];
        btnTrialConfirm.getLocationOnScreen(location);

        float btnX = location[0];
        float btnY = location[1];

        float btnW = btnTrialConfirm.getWidth() * bookState.zoomScale;
        float btnH = btnTrialConfirm.getHeight() * bookState.zoomScale;
        if(pointX > btnX && pointX < (btnX + btnW) && pointY > btnY && pointY < (btnY + btnH))
            isInRect = true;

        return isInRect;
    }

    @Override
    public void onChangePageBookmarkVisible(int pageNo, boolean show) {
        if (isLand && leftPageNo + 1 == pageNo) {
            if (icRightBookmark != null) {
                if (show) {
                    icRightBookmark.setVisibility(View.VISIBLE);
                }
                else {
                    icRightBookmark.setVisibility(View.INVISIBLE);
                }
            }
        }
        else {
            if (show) {
                icLeftBookmark.setVisibility(View.VISIBLE);
            }
            else {
                icLeftBookmark.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void checkPdfJump() {
        super.checkPageLoad();
    }

    @Override
    public void pdfJumpCompleteShowPage() {
        super.setHDPageImage();
    }
}
