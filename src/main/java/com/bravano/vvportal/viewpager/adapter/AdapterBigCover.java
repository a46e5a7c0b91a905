/*
 * Shows one large book cover per ViewPager page and routes taps on the cover or its action button
 * to opening, login or purchase. instantiateItem inflates each page, getAndSetViews sizes and
 * fills it, and each page is tagged with its Book and an action type that the click handlers read
 * back. Login and payment go to the BookSetChannelClickListener, while opening goes through
 * BookViewerWorker.
 */
package com.bravano.vvportal.viewpager.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.uidimension.ChannelDimension;
import com.bravano.vvportal.worker.ItemTypeWorker;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import java.util.ArrayList;

public class AdapterBigCover extends PagerAdapter implements View.OnClickListener {

    private final ArrayList<Book> bookList;
    private final LayoutInflater layoutInflater;
    private final ChannelDimension mDimension;
    private final ChannelDimension mMediaDimension;
    private boolean isSinglePackage;
    private boolean isStore;
    private Activity mActivity;
    private BookSetChannelClickListener channelClickListener;

    public AdapterBigCover(Activity activity, boolean isSinglePackage, boolean isStore, ChannelDimension dimension, ChannelDimension mediaDimension, ArrayList<Book> list, BookSetChannelClickListener clickListener) {
        layoutInflater = LayoutInflater.from(activity);
        this.mActivity = activity;
        this.isSinglePackage = isSinglePackage;
        this.isStore = isStore;
        this.mDimension = dimension;
        this.mMediaDimension = mediaDimension;
        this.channelClickListener = clickListener;

        // The given list is kept by reference, so refreshData clears and refills the caller's list
        // as well.
        if (list != null) {
            bookList = list;
        } else {
            bookList = new ArrayList<>();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Book book = bookList.get(position);
        // Each page is a freshly inflated view added to the container. The view itself is the key
        // object that isViewFromObject matches back.
        View view = layoutInflater.inflate(R.layout.layout_big_cover, container, false);
        getAndSetViews(view, book);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and rebuild every page on notifyDataSetChanged, so
        // refreshed data always shows.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return bookList.size();
    }

    private void getAndSetViews(View view, Book book) {
        NetworkImageView ivBigCover = view.findViewById(R.id.iv_big_cover);
        ImageView btnAction = view.findViewById(R.id.btn_big_cover_action);
        ViewGroup.LayoutParams p = ivBigCover.getLayoutParams();
        boolean isMedia = ItemTypeWorker.isMedia(book.type);
        // Cover size depends on book type: media items use mMediaDimension and the rest use
        // mDimension.
        p.height = (int) (isMedia ? mMediaDimension.bigCoverIVRealHeight : mDimension.bigCoverIVRealHeight);
        p.width = (int) (isMedia ? mMediaDimension.bigCoverIVRealWidth : mDimension.bigCoverIVRealWidth);
        ivBigCover.setLayoutParams(p);
        // 设置图片
        String strUrl = ImageTool.getBookCoverUrl(book.type, book.companyIdentifier, book.identifier, book.cover, 3);
        ImageTool.setImageUrl(ivBigCover, strUrl, false, book.type);
        // 设置点击事件
        btnAction.setTag(R.id.book_set_goods_obj, book);
        ivBigCover.setTag(R.id.book_set_goods_obj, book);

        // INVISIBLE hides the button in store mode but keeps its space in the layout, so the cover
        // does not shift.
        if (isStore) {
            btnAction.setVisibility(View.INVISIBLE);
        } else {
            btnAction.setVisibility(View.VISIBLE);
        }

        // The value returned by UIWorker.setBtnAction is stored on the cover view. openBook reads
        // it there to choose between buy, login and open.
        ivBigCover.setTag(R.id.book_set_action_free_type, UIWorker.setBtnAction(isSinglePackage, book, btnAction, isStore));
        btnAction.setOnClickListener(this);
        ivBigCover.setOnClickListener(this);
    }

    public void refreshData(ArrayList<Book> mBooks) {
        bookList.clear();
        if (mBooks != null && !mBooks.isEmpty()) {
            bookList.addAll(mBooks);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Taps for which UITool.quickClick() returns true are ignored before any dispatch.
        if (UITool.quickClick()) return;
        switch (v.getId()) {
            case R.id.btn_big_cover_action:
                actionClick(v);
                break;

            case R.id.iv_big_cover:
                openBook(v);
                break;
        }
    }

    private void actionClick(View v) {
        int type = (int) v.getTag(R.id.book_set_action_free_type);
        // Type 0 opens the book, 1 starts login and 2 starts payment. Any other value does
        // nothing.
        switch (type) {
            case 0:
                openBook(v);
                break;
            case 1:
                login();
                break;
            case 2:
                alipay(v);
                break;
        }
    }

    /**
     * 打开书籍
     *
     * @param v 按钮
     */
    public void openBook(View v) {
        // 获取书籍
        final Book book = (Book) v.getTag(R.id.book_set_goods_obj);
        // 获取按钮状态
        int action = (Integer) v.getTag(R.id.book_set_action_free_type);
        if (book != null) {
            // 判断打开阅读器的类型
            int s = UIWorker.getOpenStatus(action, book.trialPage);
            // UIWorker.getOpenStatus combines the action type with the book's trialPage. Status 0
            // leads to purchase and 1 to login. Anything else opens the reader loading screen with
            // the book's ids and type.
            if (s == 0) {
                doBuy(book);
            } else if (s == 1) {
                channelClickListener.onClickToLogin();
            } else {
                BookViewerWorker.getInstance().openBookLoadingAct(mActivity, book.id, false, book.companyId, book.companyIdentifier, book.identifier, book.type);
            }
        }
    }

    /**
     * 登录
     */
    private void login() {
        channelClickListener.onClickToLogin();
    }

    /**
     * 支付宝支付
     *
     * @param v 按钮
     */
    private void alipay(View v) {
        // 获取书籍
        final Book book = (Book) v.getTag(R.id.book_set_goods_obj);
        // A view without a book tag does nothing.
        if (book != null) {
            // 执行购买
            doBuy(book);
        }
    }

    /**
     * 购买图书
     *
     * @param book 图书
     */
    private void doBuy(Book book) {
        // The payment callback always receives 1 as its second argument, along with the book's
        // identifying fields and cover.
        channelClickListener.onClickToPay(book.id, 1, book.type, book.name, book.companyIdentifier, book.identifier, book.companyId, book.cover);
    }
}
