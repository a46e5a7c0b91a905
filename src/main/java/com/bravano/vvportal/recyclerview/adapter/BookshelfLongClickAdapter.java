/*
 * Base adapter for bookshelf lists that tracks one long-pressed item and a map from bookShelfId to
 * list position. Subclasses do the actual clearing of an item's long-click state in
 * changeItemLongClickToFalse, and hideLongClick calls it and then redraws that position. Size
 * fields are filled once from UIWorker.calculateBookshelfSize at the start of the constructor,
 * before the inflater, map, handler and listener are set.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;

import com.bravano.vvportal.interfaces.OnBSLongClickListener;
import com.bravano.vvportal.recyclerview.viewholder.store.BookshelfBodyHolder;
import com.bravano.vvportal.worker.UIWorker;

public abstract class BookshelfLongClickAdapter extends RecyclerView.Adapter implements OnBSLongClickListener {
    protected final LayoutInflater mInflater;

    /**
     * Maps bookShelfId to adapter position; an id with no entry looks up as -1.
     */
    protected SparseIntArray mBookArray;
    protected final Handler mLongClickHandler;
    protected final BookshelfBodyHolder.OnBSItemClickListener mOnBSItemClickListener;

    // 长按功能开启与否标记
    private boolean longClickIsShow;
    // 进入长按的item位置
    private int longClickPosition;

    /**
     * These six fields come from the six-element array of calculateBookshelfSize, in the order
     * width, height, two shadow sizes, group width and group height.
     */
    protected int originalWidth;
    protected int originalHeight;
    protected int shadowV;
    protected int shadowH;
    protected int groupW;
    protected int groupH;

    public BookshelfLongClickAdapter(Context context, Handler longClickHandler, BookshelfBodyHolder.OnBSItemClickListener onBSItemClickListener) {
        // Runs before any subclass constructor body, so an override of initSize sees the
        // subclass's own fields still unset.
        initSize();

        mInflater = LayoutInflater.from(context);
        mBookArray = new SparseIntArray();
        mLongClickHandler = longClickHandler;
        mOnBSItemClickListener = onBSItemClickListener;
    }

    protected void initSize() {
        int[] bookshelfWAndH = UIWorker.calculateBookshelfSize();
        originalWidth = bookshelfWAndH[0];
        originalHeight = bookshelfWAndH[1];
        shadowV = bookshelfWAndH[2];
        shadowH = bookshelfWAndH[3];
        groupW = bookshelfWAndH[4];
        groupH = bookshelfWAndH[5];
    }

    @Override
    public boolean getLongClickIsShow() {
        // Reads and writes both lock on the adapter, so setLongClickFlag updates the flag and the
        // position together.
        synchronized (this) {
            return longClickIsShow;
        }
    }

    @Override
    public void setLongClickFlag(boolean isShow, int position) {
        synchronized (this) {
            longClickIsShow = isShow;
            longClickPosition = position;
        }
    }

    /**
     * Returns true only when it hid a showing long-press control; the flag itself is not cleared
     * here.
     */
    @Override
    public boolean getIsShowAndHideWhileIsShow() {
        boolean flag = false;

        if(getLongClickIsShow()) {
            hideLongClick();
            flag = true;
        }

        return flag;
    }

    /**
     * 设置书籍长按的标志位
     */
    public abstract void changeItemLongClickToFalse(int positionFlag);

    /**
     * A position of -1 means no item is long-pressed; the field holds 0 until setLongClickFlag is
     * first called.
     */
    public void hideLongClick() {
        // 如果有长按的子项
        if (longClickPosition != -1) {
            // 将对应位置的子项取消长按
            changeItemLongClickToFalse(longClickPosition);
            // 重绘更新
            notifyItemChanged(longClickPosition);
        }
    }

    /**
     * 获得bookShelfId对应的position
     */
    protected int getBookPosition(int bookShelfId) {
        return mBookArray.get(bookShelfId, -1);
    }

    /**
     * 往数据中设置键值对
     */
    protected void putBookPosition(int bookShelfId, int position) {
        // An existing entry for the same id is overwritten.
        mBookArray.put(bookShelfId, position);
    }

    /**
     * 清空bookShelfId对应的position数据
     */
    protected void clearBookPosition() {
        mBookArray.clear();
    }

    /**
     * 删除position中某一组的数据
     */
    protected void deletedBookPosition(int bookShelfId) {
        // Deleting an id that has no entry does nothing.
        mBookArray.delete(bookShelfId);
    }
}
