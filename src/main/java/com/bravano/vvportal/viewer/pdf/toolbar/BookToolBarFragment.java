package com.bravano.vvportal.viewer.pdf.toolbar;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.fragment.ViewerToolBarBaseFragment;
import com.bravano.vvportal.viewer.pdf.menu.ViewerMenuFragment;
import com.bravano.vvportal.viewer.pdf.search.ViewerSearchFragment;
import com.bravano.vvportal.viewer.pdf.variables.ViewerBookState;
import com.bravano.vvportal.worker.uiworker.DialogFragmentWorker;

/**
 * The PDF reader's toolbar: page number, contents, search, bookmark, share, and the three audio
 * buttons handed to MediaManager.
 * The hosting BookActivity is its listener; it is wired in onAttach because the activity sets none.
 */
public class BookToolBarFragment extends ViewerToolBarBaseFragment implements View.OnClickListener, View.OnTouchListener {
    public static final String TAG_FRAG_VIEWER_MENU = "tag_frag_viewer_menu";
    public static final String TAG_FRAG_VIEWER_SEARCH = "tag_frag_viewer_search";

    private ViewerBookState bookState;

    public static BookToolBarFragment newInstance() {
        return new BookToolBarFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        toolBarBaseListener = (BookToolBarListener) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_fragment_book_tool_bar, container, false);
        bookState = ((BookActivity) mActivity).bookState;
        viewerBaseState = bookState;

        getViews(v);
        initVolleyTag(savedInstanceState);
        initToolBarVisible();
        setListeners();
        showSwitchBtnAndDelayHidden();
        mBookNameView.setText(bookState.book.name);
        setNavigatorPageNum();

        // 音频按钮交给MediaManager管理
        ((BookToolBarListener) toolBarBaseListener).onAudioControlButtonCallback(
                (ImageButton) v.findViewById(R.id.btn_page_image_music),
                (ImageButton) v.findViewById(R.id.btn_page_link_music),
                (ImageButton) v.findViewById(R.id.btn_page_bgm));
        return v;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (!UITool.quickClick()) {
            checkButtonClick(v);
        }
    }

    /**
     * 显示页码，横屏时显示左右两页
     */
    public void setNavigatorPageNum() {
        if (mPageNumberView == null || bookState == null) {
            return;
        }
        int leftNo = bookState.leftPageNo;
        int rightNo = bookState.rightPageNo;
        int counts = bookState.pageCounts;
        if (!DimensionTool.isLandscape() || leftNo == rightNo) {
            mPageNumberView.setText(String.format("%d/%d", leftNo, counts));
        } else if (leftNo <= 0) {
            mPageNumberView.setText(String.format("%d/%d", rightNo, counts));
        } else if (rightNo > counts) {
            mPageNumberView.setText(String.format("%d/%d", leftNo, counts));
        } else {
            mPageNumberView.setText(String.format("%d-%d/%d", leftNo, rightNo, counts));
        }
    }

    @Override
    protected void showMenuFragment() {
        ViewerMenuFragment fragment = (ViewerMenuFragment) fragmentManager.findFragmentByTag(TAG_FRAG_VIEWER_MENU);
        if (fragment == null) {
            fragment = ViewerMenuFragment.newInstance();
            fragment.show(fragmentManager, TAG_FRAG_VIEWER_MENU);
        }
        btnFooterMenu.setImageResource(R.mipmap.viewer_btn_footer_menu_selected);
    }

    public void onMenuHide() {
        if (btnFooterMenu != null) {
            btnFooterMenu.setImageResource(R.mipmap.viewer_btn_footer_menu);
        }
    }

    @Override
    protected void showSearchFragment() {
        bookState.searchBarVisible = true;
        ViewerSearchFragment fragment = (ViewerSearchFragment) fragmentManager.findFragmentByTag(TAG_FRAG_VIEWER_SEARCH);
        if (fragment == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.rl_viewer_search_container, ViewerSearchFragment.newInstance(), TAG_FRAG_VIEWER_SEARCH)
                    .commit();
        } else {
            fragmentManager.beginTransaction().show(fragment).commit();
        }
    }

    public void setBtnBookMarkImage(boolean marked) {
        if (btnBookMark == null) {
            return;
        }
        if (marked) {
            btnBookMark.setBackgroundResource(R.mipmap.viewer_epub_btn_bookmark_selected);
        } else {
            btnBookMark.setBackgroundResource(R.mipmap.viewer_epub_btn_bookmark);
        }
    }

    @Override
    protected void handleBtnShareClick() {
        String coverUrl = ImageTool.getBookCoverUrl(bookState.book.type, bookState.book.companyIdentifier, bookState.book.identifier, bookState.book.cover, DimensionTool.isPad() ? 2 : 1);
        DialogFragmentWorker.showShareDialog(coverUrl, bookState.book.intro, bookState.book.name, fragmentManager, bookState.bookId, bookState.book.companyId, bookState.lastReadPage, bookState.serialNo);
    }

    public void hideBtnLoginBuy() {
        btnLogin.setVisibility(View.INVISIBLE);
        btnBuy.setVisibility(View.INVISIBLE);
    }

    public interface BookToolBarListener extends BookToolBarBaseListener {
        void onAudioControlButtonCallback(ImageButton imageBtn, ImageButton audioBtn, ImageButton playAudioBtn);
    }
}
