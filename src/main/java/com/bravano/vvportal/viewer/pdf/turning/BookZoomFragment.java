/*
 * Shows one page, or a two-page spread in landscape, enlarged for a book viewer. Gestures passed
 * into the public touch and zoom methods are forwarded to ZoomImageView, which calls back with
 * scrollLayout and zoomLayout; those scale and scroll the page image views and the trial overlay,
 * and then report to the activity through BookZoomListener. The fragment shares the activity's
 * bookState, reading and writing page number, zoom scale, translation and the zoom-turning flag
 * there. A high-resolution page image is loaded through the base class, and at zoom 2 or more a
 * sharper patch for the visible area is requested and drawn on top when it arrives.
 */
package com.bravano.vvportal.viewer.pdf.turning;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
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
import com.bravano.vvportal.viewer.fragment.BookBaseFragment;
import com.bravano.vvportal.viewer.pdf.interfaces.TurnPageByPageNoListener;

public class BookZoomFragment extends BookBaseFragment implements ZoomImageView.ZoomImageCallback,
        BookBaseFragment.ZoomPageDrawRectCallBack,
        View.OnClickListener {

    /**
     * Bundle key under which leftPageNo is saved and read back on restore.
     */
    private static final String KEY_ZOOM_PAGE_NO = "KEY_ZOOM_PAGE_NO";

    private ZoomImageView ivZoomImage;
    private BookZoomListener bookZoomListener;
    private boolean isLand;

    /**
     * Implemented by the hosting activity (setViews passes mActivity), so it can follow page
     * turns, scale and scroll changes and the switch back to normal view.
     */
    public interface BookZoomListener extends TurnPageByPageNoListener{
        void onSwitchZoomToNormal();
        void onChangePageScale(float zoomScale,float distanceX,float distanceY);
        void onChangePageTranslate(float distanceX,float distanceY);
    }


    // region new instance
    public static BookZoomFragment newInstance() {
        BookZoomFragment frag = new BookZoomFragment();
        return frag;
    }
    // endregion

    // region lifecycle
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_ZOOM_PAGE_NO, leftPageNo);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        restoreZoom(savedInstanceState);
    }

    /**
     * Bundle.getInt returns 0 when the key is absent, so only a stored -1 skips the restore. The
     * page shown comes from bookState.leftPageNo, not from the stored value. The order is HD
     * image, then zoom to bookState.zoomScale about the screen centre, then the patch, so the
     * patch is computed for the restored scale.
     */
    private void restoreZoom(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            int pageNo = savedInstanceState.getInt(KEY_ZOOM_PAGE_NO);

            if (pageNo != -1) {
                pageNo = bookState.leftPageNo;
                showHDImage(pageNo);
                zoomToScaleByPoint(bookState.zoomScale, bookState.screenWidth / 2f, bookState.screenHeight / 2f);
                showDrawRectImage(pageNo);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the flag so that a page-turn animation that never reached its end does not leave
        // bookState reporting a turn in progress.
        bookState.isZoomTurning = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_fragment_zoom_page, container, false);
        // bookState and isLand must be set before onActivityCreated, because setViews and the
        // layout helpers read them.
        bookState = mActivity.bookState;
        isLand = mActivity.isLand;
        getViews(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshTrialViewDisplay(bookState.leftPageNo);

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        refreshTrialViewDisplay(bookState.leftPageNo);
    }
    // endregion

    private void getViews(View v) {
        ivZoomImage = (ZoomImageView) v.findViewById(R.id.iv_zoom_image);
        rlPage = (RelativeLayout) v.findViewById(R.id.rl_page_image);
        ivPageLeft = (ImageView) v.findViewById(R.id.iv_page_image_left);
        ivPageRight = (ImageView) v.findViewById(R.id.iv_page_image_right);
        rlTrialView = (RelativeLayout) v.findViewById(R.id.rl_trial_view);
        tvTrialTitle = (TextView) v.findViewById(R.id.tv_trial_view_title);
        tvTrialMessage = (TextView) v.findViewById(R.id.tv_trial_view_message);
        btnTrialConfirm = (Button) v.findViewById(R.id.btn_trial_view_confirm);
    }

    /**
     * Layout params go first so the page views have their sizes before ZoomImageView is
     * initialised, and any leftover patch is cleared before the first HD load.
     */
    private void setViews() {
        setDefaultZoomPageLayoutParams();
        ivZoomImage.init(this, bookState, isLand);
        ivZoomImage.clearRectZoomImage();
        btnTrialConfirm.setOnClickListener(this);

        setBookZoomListener(mActivity);

        // showHDImage loads only when the page differs from leftPageNo or the last HD load failed.
        showHDImage(bookState.leftPageNo);
    }

    private void setBookZoomListener(BookZoomListener listener) {
        bookZoomListener = listener;
    }

    // region set layout params

    /**
     * 设置放大页默认显示状态
     */
    protected void setDefaultZoomPageLayoutParams() {
        // In landscape two half-width views sit side by side (pageW 1600 gives 800 px each, with
        // the right one at leftMargin 800). In portrait the left view alone spans the full width.
        if (isLand) {
            setIvPageLeftDefaultLayoutParams();
            if (ivPageRight != null) {
                setIvPageRightDefaultLayoutParams();
            }
        } else {
            setPageLeftFullLayoutParams();
        }
    }

    private void setIvPageLeftDefaultLayoutParams() {
        RelativeLayout.LayoutParams ivPageLeftLayoutParams = (RelativeLayout.LayoutParams) ivPageLeft.getLayoutParams();

        ivPageLeftLayoutParams.leftMargin = 0;
        ivPageLeftLayoutParams.topMargin = 0;
        ivPageLeftLayoutParams.width = (int) (bookState.pageW / 2f);
        ivPageLeftLayoutParams.height = (int) bookState.pageH;

        ivPageLeft.setLayoutParams(ivPageLeftLayoutParams);
    }

    private void setIvPageRightDefaultLayoutParams() {
        RelativeLayout.LayoutParams ivPageRightLayoutParams = (RelativeLayout.LayoutParams) ivPageRight.getLayoutParams();

        ivPageRightLayoutParams.leftMargin = (int) (bookState.pageW / 2f);
        ivPageRightLayoutParams.topMargin = 0;
        ivPageRightLayoutParams.width = (int) (bookState.pageW / 2f);
        ivPageRightLayoutParams.height = (int) bookState.pageH;

        ivPageRight.setLayoutParams(ivPageRightLayoutParams);
    }

    private void setPageLeftFullLayoutParams() {
        RelativeLayout.LayoutParams ivPageLeftLayoutParams = (RelativeLayout.LayoutParams) ivPageLeft.getLayoutParams();

        ivPageLeftLayoutParams.leftMargin = 0;
        ivPageLeftLayoutParams.topMargin = 0;
        ivPageLeftLayoutParams.width = (int) bookState.pageW;
        ivPageLeftLayoutParams.height = (int) bookState.pageH;

        ivPageLeft.setLayoutParams(ivPageLeftLayoutParams);
    }
    // endregion

    // region trial view

    /**
     * 刷新试读页显示状态
     */
    public void refreshTrialViewDisplay(int leftNo) {

        boolean isTrialPageNo = checkIsTrialPage(leftNo);

        // 试读并且是试读页则开始登录或购买引导
        if (bookState.shidu && isTrialPageNo) {
            setTrialViewLayoutParams(leftNo);

            if (bookState.book.charge == 2) {
                tvTrialMessage.setText(getResources().getString(R.string.viewer_trial_view_login_message));
                btnTrialConfirm.setText(getResources().getString(R.string.viewer_trial_view_login_button));
                btnTrialConfirm.setBackgroundColor(getResources().getColor(R.color.viewer_trial_view_login_button_background));
            } else if (bookState.book.charge == 3) {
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
     * In landscape either page of the spread can be the limit page: with bookFreePages 10, leftNo
     * 10 or 9 matches. In portrait only an exact match counts.
     */
    private boolean checkIsTrialPage(int leftNo) {
        boolean isTrialPageNo = false;
        if (isLand) {
            if (bookState.bookFreePages == leftNo
                    || bookState.bookFreePages == leftNo + 1) {
                isTrialPageNo = true;
            }
        } else {
            if (bookState.bookFreePages == leftNo) {
                isTrialPageNo = true;
            }
        }
        return isTrialPageNo;
    }

    private void setTrialViewLayoutParams(int leftNo) {
        RelativeLayout.LayoutParams rlParam = (RelativeLayout.LayoutParams) rlTrialView.getLayoutParams();

        // The overlay covers the left half when the limit is the left page; otherwise the limit is
        // leftNo + 1 and it covers the right half.
        if (isLand) {
            if (bookState.bookFreePages == leftNo) {
                rlParam.leftMargin = 0;
                rlParam.topMargin = 0;
                rlParam.width = (int) (bookState.pageW / 2f);
                rlParam.height = (int) bookState.pageH;
            } else {
                rlParam.leftMargin = (int) (bookState.pageW / 2f);
                rlParam.topMargin = 0;
                rlParam.width = (int) (bookState.pageW / 2f);
                rlParam.height = (int) bookState.pageH;
            }
        } else {
            rlParam.leftMargin = 0;
            rlParam.topMargin = 0;
            rlParam.width = (int) bookState.pageW;
            rlParam.height = (int) bookState.pageH;
        }

        rlTrialView.setLayoutParams(rlParam);
    }
    // endregion

    @Override
    public void onClick(View v) {
        // Dispatches on the same charge values as refreshTrialViewDisplay, so the button acts
        // according to the text it shows.
        switch (v.getId()) {
            case R.id.btn_trial_view_confirm:
                if (bookState.shidu && bookState.book.charge == 2) {
                    loginBtnClick();

                } else if (bookState.shidu && bookState.book.charge == 3) {
                    buyBtnClick();
                }
                break;
        }
    }

    // region login click and buy click
    private void loginBtnClick() {
        // 登录
        mActivity.loginClick(false);
    }

    private void buyBtnClick() {
        mActivity.pdfEpubBuyBook(bookState);
    }
    // endregion

    /**
     * 触摸点是否在 确认button 内
     */
    public boolean checkInConfirmButtonRect(float pointX, float pointY) {
        boolean isInRect = false;
        int[] location = new int[2];
        btnTrialConfirm.getLocationOnScreen(location);

        float btnX = location[0];
        float btnY = location[1];
        float btnW = btnTrialConfirm.getWidth() * bookState.zoomScale;
        float btnH = btnTrialConfirm.getHeight() * bookState.zoomScale;

        if (pointX > btnX && pointX < btnX + btnW && pointY > btnY && pointY < btnY + btnH) {
            isInRect = true;
        }
        return isInRect;
    }


    // region refresh zoom page

    /**
     * 刷新放大页
     */
    public void refreshZoomPage(int leftNo) {
        showHDImage(leftNo);
        showDrawRectImage(leftNo);
        refreshTrialViewDisplay(leftNo);
    }

    @Override
    public void clearPageImage() {
        // Also clears the patch, so no sharp fragment from the old page stays over the cleared
        // image.
        super.clearPageImage();
        clearDrawRectImage();
    }

    /**
     * 加载高精度pdf页
     */
    private void showHDImage(int leftNo) {
        // leftPageNo is set before the base call because setHDPageImage takes no page argument.
        if (leftNo != leftPageNo || isLoadHDFail) {
            leftPageNo = leftNo;
            super.setHDPageImage();
        }
    }

    /**
     * 清空截取屏幕或局部放大的页图
     */
    public void clearDrawRectImage() {
        if (ivZoomImage != null) {
            ivZoomImage.clearRectZoomImage();
        }
    }

    /**
     * 根据view位置计算并绘制真实屏幕对应位置pdf图像
     */
    public void showDrawRectImage(int leftNo) {
        //清空之前截取
        clearDrawRectImage();

        //缩放比例小于2时不进行局部绘制
        if (bookState.zoomScale >= 2.0f && ivZoomImage != null) {
            leftPageNo = leftNo;
            int[] ints = ivZoomImage.calculateRect();
            super.getDrawRectPageImage(this, ints);
        }
    }

    @Override
    public void onRectPageImageDrawEnd(int zoomX, int zoomY, int patchWidth,
                                       int patchHeight, Bitmap bitmap) {
        // Guards against a result arriving before getViews has bound the image view.
        if (ivZoomImage != null) {
            ivZoomImage.showRectZoomImage(zoomX, zoomY, patchWidth, patchHeight, bitmap);
        }
    }
    // endregion

    // region zoom logic
    public void touchDown(float focusX, float focusY) {
        // Cancels any pending patch draw and removes the current one, so a stale patch does not
        // sit over an image that is about to move.
        if (ivZoomImage != null) {
            ivZoomImage.touchDown(focusX, focusY);
            super.cancelDrawRectPageImage();
            ivZoomImage.clearRectZoomImage();
        }
    }

    public void startZoom(float midPointX, float midPointY) {
        if (ivZoomImage != null) {
            ivZoomImage.startZoom(midPointX, midPointY);
        }
    }

    public void zooming(float scale, float middlePointX, float middlePointY) {
        if (ivZoomImage != null) {
            ivZoomImage.zooming(scale, middlePointX, middlePointY);
        }
    }

    public void zoomToScaleByPoint(float scale, float middlePointX, float middlePointY) {
        if (ivZoomImage != null) {
            ivZoomImage.zoomToScaleByPoint(scale, middlePointX, middlePointY);
        }
    }

    public void endZoom() {
        if (ivZoomImage != null) {
            ivZoomImage.endZoom();
        }
    }

    public void dragging(float distanceX, float distanceY) {
        if (ivZoomImage != null) {
            ivZoomImage.dragging(distanceX, distanceY);
        }
    }

    /**
     * After the double-tap zoom the patch is redrawn for bookState.leftPageNo at the new scale.
     */
    public void doubleTap(float focusX, float focusY) {
        if (ivZoomImage != null) {
            ivZoomImage.doubleTap(focusX, focusY);
            showDrawRectImage(bookState.leftPageNo);
        }
    }

    public void touchUp() {
        if (ivZoomImage != null) {
            // The patch is redrawn only when ZoomImageView.touchUp returns false.
            if (!ivZoomImage.touchUp()) {
                showDrawRectImage(bookState.leftPageNo);
            }
        }
    }

    /**
     * Callback from ZoomImageView. It applies the scroll locally, then forwards it so the activity
     * can mirror it.
     */
    @Override
    public void scrollLayout(float distanceX, float distanceY) {
        changeZoomPageTranslate(distanceX, distanceY);
        if (bookZoomListener != null) {
            bookZoomListener.onChangePageTranslate(distanceX, distanceY);
        }
    }

    private void changeZoomPageTranslate(float distanceX, float distanceY) {
        // The offsets are stored in bookState so other views sharing the state see the same
        // position. scrollTo truncates them to whole pixels.
        bookState.zoomTranslationX = distanceX;
        bookState.zoomTranslationY = distanceY;

        rlPage.scrollTo((int) distanceX, (int) distanceY);
    }

    @Override
    public void zoomLayout(float scale, float distanceX, float distanceY) {
        changeZoomPageScale(scale, distanceX, distanceY);
        if (bookZoomListener != null)
            bookZoomListener.onChangePageScale(scale, distanceX, distanceY);
    }

    private void changeZoomPageScale(float scale, float distanceX, float distanceY) {
        //设置缩放
        ivPageLeft.setPivotX(0f);
        ivPageLeft.setPivotY(0f);
        ivPageLeft.setScaleX(scale);
        ivPageLeft.setScaleY(scale);

        //设置右页缩放
        if (isLand && ivPageRight != null) {
            ivPageRight.setPivotY(0f);
            ivPageRight.setPivotX(0f);
            ivPageRight.setScaleX(scale);
            ivPageRight.setScaleY(scale);

            RelativeLayout.LayoutParams ivPageRightLayoutParams = (RelativeLayout.LayoutParams) ivPageRight.getLayoutParams();

            // Moves the right page so it stays next to the scaled left page: leftMargin 800 at
            // scale 2 gives translationX 800, so it starts at 1600, the left page's scaled width.
            ivPageRight.setTranslationX(ivPageRightLayoutParams
                    .leftMargin * (scale - 1f));
            ivPageRight.setTranslationY(ivPageRightLayoutParams.rightMargin * (scale - 1f));
        }

        //设置trialView缩放
        rlTrialView.setPivotX(0f);
        rlTrialView.setPivotY(0f);
        rlTrialView.setScaleX(scale);
        rlTrialView.setScaleY(scale);

        RelativeLayout.LayoutParams rlTrialViewLayoutParams = (RelativeLayout.LayoutParams) rlTrialView.getLayoutParams();

        // Same offsetting as the right page. setTrialViewLayoutParams always sets topMargin to 0,
        // so translationY stays 0 for layouts it produced.
        rlTrialView.setTranslationX(rlTrialViewLayoutParams
                .leftMargin * (scale - 1f));
        rlTrialView.setTranslationY(rlTrialViewLayoutParams
                .topMargin * (scale - 1f));

        // Applies the scroll offset last, after all views have their new scale.
        changeZoomPageTranslate(distanceX, distanceY);
    }

    @Override
    public void switchZoomToNormal() {
        if (bookZoomListener != null)
            bookZoomListener.onSwitchZoomToNormal();

    }
    // endregion

    // region page turning of zoom
    @Override
    public void turnPageToNext(int leftNo, int startX, int endX) {
        // The listener learns the new page first. The overlay and HD image then update before the
        // slide animation starts.
        if (bookZoomListener != null)
            bookZoomListener.onTurnPage(leftNo);

        refreshTrialViewDisplay(leftNo);
        showHDImage(leftNo);
        turnPageAnimation(leftNo, startX, endX);
    }

    @Override
    public void turnPageToPrevious(int leftNo, int startX, int endX) {
        // Same sequence as turnPageToNext; the direction comes only from startX and endX.
        if (bookZoomListener != null)
            bookZoomListener.onTurnPage(leftNo);

        refreshTrialViewDisplay(leftNo);
        showHDImage(leftNo);
        turnPageAnimation(leftNo, startX, endX);
    }

    /**
     * While the flag is set, bookState marks a zoomed turn in progress. rlPage's scrollX is
     * animated from startX to endX over 500 ms.
     */
    private void turnPageAnimation(final int leftNo, int startX, int endX) {
        bookState.isZoomTurning = true;

        ObjectAnimator anim = ObjectAnimator.ofInt(rlPage, "scrollX",
                startX,
                endX).setDuration(500L);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                turnPageAnimationEnd(leftNo);
            }
        });
        anim.start();
    }

    private void turnPageAnimationEnd(final int leftNo) {
        // The patch is requested only once the slide has stopped, so it is computed for the final
        // scroll position.
        bookState.isZoomTurning = false;
        showDrawRectImage(leftNo);
    }
    // endregion
}
