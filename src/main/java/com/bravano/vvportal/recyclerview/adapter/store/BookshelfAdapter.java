/*
 * Shows the bookshelf as a header row at adapter position 0, bound to the reading records,
 * followed by shelf items: books (type 1) and series (type 2). Shelf item i sits at position i+1.
 * Positions are recorded only while rows are bound: books go through the base class's
 * putBookPosition and series go into mSeriesArray. Because of that, download, buy and remove calls
 * find only rows that have been bound, and they check the id again before changing anything. Each
 * download event first hands the book id to a serial background pass that recomputes the progress
 * of every paid series holding that book. That pass posts changed series positions to
 * mProgressHandler.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.BookshelfLongClickAdapter;
import com.bravano.vvportal.recyclerview.viewholder.store.BookshelfBodyHolder;
import com.bravano.vvportal.recyclerview.viewholder.store.BookshelfHeadHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;

import java.util.ArrayList;

public class BookshelfAdapter extends BookshelfLongClickAdapter {

    /**
     * View types: position 0 is always the head and every other position is the body.
     */
    public static final int TYPE_HEAD = 0;
    public static final int TYPE_BODY = 1;

    /**
     * The header holder bound most recently, used by changeHeaderBg. It stays null until the
     * header is first bound.
     */
    private BookshelfHeadHolder headHolder;

    /**
     * Receives what=0 messages whose obj is the adapter position of a series whose status or
     * progress changed in the background pass.
     */
    private final Handler mProgressHandler;

    private BookshelfHeadHolder.OnRecordClickListener mOnRecordClickListener;

    // 系列位置信息
    private SparseIntArray mSeriesArray;

    /**
     * Entry i is drawn at adapter position i+1, because the header takes position 0.
     */
    private ArrayList<ShelfItem> mShelfItems;

    /**
     * The same list object is handed out by getRecords and remove, so callers see later changes to
     * it.
     */
    private ArrayList<Book> mRecords;

    public BookshelfAdapter(Context context,
                            Handler longClickHandler,
                            Handler progressHandler,
                            BookshelfBodyHolder.OnBSItemClickListener onBSItemClickListener,
                            BookshelfHeadHolder.OnRecordClickListener onRecordClickListener) {
        super(context, longClickHandler, onBSItemClickListener);
        mOnRecordClickListener = onRecordClickListener;
        mProgressHandler = progressHandler;
        mSeriesArray = new SparseIntArray();
        mShelfItems = new ArrayList<>();
        mRecords = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == TYPE_HEAD) {
            View view = mInflater.inflate(R.layout.holder_book_shelf_header, parent, false);
            vh = new BookshelfHeadHolder(view, this);
            ((BookshelfHeadHolder) vh).setOnRecordClickListener(mOnRecordClickListener);
        } else {
            View view = mInflater.inflate(R.layout.holder_book_shelf_book_item, parent, false);
            vh = new BookshelfBodyHolder(view, this, mLongClickHandler, originalWidth, originalHeight, shadowV, shadowH, groupW, groupH);
            ((BookshelfBodyHolder) vh).setOnBSItemClickListener(mOnBSItemClickListener);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof BookshelfHeadHolder) {
            ((BookshelfHeadHolder) holder).bindModel(mRecords);
            headHolder = (BookshelfHeadHolder) holder;
        } else if (holder instanceof BookshelfBodyHolder) {
            // The index is the position minus 1 because of the header. For example, position 3
            // binds mShelfItems[2].
            ShelfItem shelfItem = mShelfItems.get(position - 1);
            // Positions are recorded here on bind: books through the base class and all other
            // types in mSeriesArray.
            if (shelfItem.type == 1) {
                putBookPosition(shelfItem.goods.id, position);
            } else {
                mSeriesArray.put(shelfItem.goods.id, position);
            }
            ((BookshelfBodyHolder) holder).bindModel(shelfItem, position, 2);
        }
    }

    public void changeHeaderBg(Bitmap bm,boolean showDef) {
        if (headHolder != null)
            headHolder.setBg(bm,showDef);
    }

    /**
     * Series containing the book are updated first. A position of 0 or less is skipped, because 0
     * is the header. The id check guards against a stored position that now holds a different
     * item.
     */
    public void downloadStop(int bookId) {
        updateSeriesProgressWithStatus(bookId, 2);
        int bookPosition = getBookPosition(bookId);
        if (bookPosition > 0) {
            ShelfItem item = getItem(bookPosition);
            if (item != null && item.goods.id == bookId) {
                item.goods.dStatus = 2;
                notifyItemChanged(bookPosition);
            }
        }
    }

    public void downloadFinish(int bookId) {
        updateSeriesProgressWithStatus(bookId, 3);
        int bookPosition = getBookPosition(bookId);
        if (bookPosition > 0) {
            ShelfItem item = getItem(bookPosition);
            if (item != null && item.goods.id == bookId) {
                item.goods.dStatus = 3;
                notifyItemChanged(bookPosition);
            }
        }
    }

    public void downloadStart(int bookId) {
        updateSeriesProgressWithStatus(bookId, 1);
        int bookPosition = getBookPosition(bookId);
        if (bookPosition > 0) {
            ShelfItem item = getItem(bookPosition);
            if (item != null && item.goods.id == bookId) {
                // A progress of 0 is raised to 3 before the status becomes 1. Any other progress
                // is kept.
                if (item.goods.dProgress == 0){
                    item.goods.dProgress = 3;
                }
                item.goods.dStatus = 1;
            }
            // Unlike the other download methods, this redraws the row whenever a position was
            // found, even if the item or id check fails.
            notifyItemChanged(bookPosition);
        }
    }

    public void downloadWait(int bookId) {
        updateSeriesProgressWithStatus(bookId, 4);
        int bookPosition = getBookPosition(bookId);
        if (bookPosition > 0) {
            ShelfItem item = getItem(bookPosition);
            if (item != null && item.goods.id == bookId) {
                if (item.goods.dProgress == 0){
                    item.goods.dProgress = 3;
                }
                item.goods.dStatus = 4;
                notifyItemChanged(bookPosition);
            }
        }
    }

    public void updateProgress(int bookId, int progress) {
        // Status 0 is what plain progress updates pass to the series pass.
        updateSeriesProgressWithStatus(bookId, 0);
        int bookPosition = getBookPosition(bookId);
        if (bookPosition > 0) {
            ShelfItem item = getItem(bookPosition);
            // Progress changes only when BookshelfWorker.whetherChangeProgress allows it for the
            // item. A progress update also forces the status to 1.
            if (item != null && item.goods.id == bookId && BookshelfWorker.whetherChangeProgress(item)) {
                item.goods.dProgress = progress;
                if (item.goods.dStatus != 1) {
                    item.goods.dStatus = 1;
                }
                notifyItemChanged(bookPosition);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty shelf still shows a header.
        return mShelfItems.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEAD : TYPE_BODY;
    }

    /**
     * Null records keep the old records, while an empty list clears them. The items are compared
     * with the new list before they are replaced. A null or empty item list leaves the current
     * items and positions as they are.
     */
    public void refreshShelfData(ArrayList<ShelfItem> list, ArrayList<Book> records) {

        if (records != null) {
            mRecords.clear();
            mRecords.addAll(records);
        }

        checkItemsWithNewItems(list);

        if (list != null && !list.isEmpty()) {
            // Both position maps are emptied, because notifyDataSetChanged rebinds the rows and
            // records the new positions.
            clearBookPosition();
            mShelfItems.clear();
            mSeriesArray.clear();
            mShelfItems.addAll(list);
        }

        notifyDataSetChanged();
    }

    /**
     * Takes an adapter position, not a list index. It returns null past the end. Every caller
     * passes a position above 0.
     */
    private ShelfItem getItem(int position) {
        ShelfItem shelfItem = null;
        if (position - 1 < mShelfItems.size()) {
            shelfItem = mShelfItems.get(position - 1);
        }
        return shelfItem;
    }

    /**
     * Type 1 is looked up among books and type 2 among series. Any other type gives -1 and nothing
     * changes.
     */
    public void buySuccess(int id, int type) {
        int position = getPositionByTypeAndId(id,type);
        if (position > 0) {
            ShelfItem item = getItem(position);
            if (item != null) {
                item.goods.payed = 2;
                notifyItemChanged(position);
            }
        }
    }

    /**
     * Returns the adapter's records list when an item was removed and null otherwise. The whole
     * list is redrawn in both cases.
     */
    public ArrayList<Book> remove(int id,int type) {
        ArrayList<Book> record = null;
        int position = getPositionByTypeAndId(id,type);
        if (position > 0) {
            ShelfItem item = getItem(position);
            // Type and id are checked again, because the stored position can be stale after
            // earlier removals.
            if (item != null && item.type == type && item.goods.id == id) {
                handleRemoveItem(item);
                record = removeRecord(item);
            }
        }
        notifyDataSetChanged();
        return record;
    }

    /**
     * The item is passed to the background delete before it leaves the list. Positions of the rows
     * after it are not shifted here; they are rebuilt when remove's notifyDataSetChanged rebinds
     * them.
     */
    private void handleRemoveItem(ShelfItem item) {

        deleteItemDataAndDownload(item);

        mShelfItems.remove(item);

        if (item.type == 1) {
            deletedBookPosition(item.goods.id);
            BroadcastTool.sendBookDelCollToDetail(item.goods.id);
        } else {
            mSeriesArray.delete(item.goods.id);
            BroadcastTool.sendSeriesDelCollToDetail(item.goods.id);
        }

    }

    /**
     * Runs on the application's executor. Queue membership is read before the download is stopped
     * and is passed to deleteFileByItem, so that call gets the state from before the stop.
     */
    private void deleteItemDataAndDownload(final ShelfItem item) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                boolean itemIsInQueue = DownloadManager.getInstance().itemIsInQueue(item);
                BookViewerWorker.getInstance().stopDownloadByItem(item);
                BookViewerWorker.getInstance().clearDownloadInfoByItem(item);
                BookViewerWorker.getInstance().deleteFileByItem(item, itemIsInQueue);
                BroadcastTool.sendAddDelCollectionToBS();
            }
        });
    }

    private ArrayList<Book> removeRecord(ShelfItem removeItem) {
        // Removing a series also removes every shelf book whose id appears in its bookIdStr. Each
        // comma-separated id is compared whole: for example, book 12 does not match "112,5".
        if (removeItem.type != 1) {
            String bookId = ((Series) removeItem.goods).bookIdStr;
            checkRemoveBookWhenRemoveSeries(bookId);
        }
        // The records list returned here is the adapter's own. This method does not change it.
        DatabaseWorker.removeRecordByItem(removeItem);
        return mRecords;
    }

    private void checkRemoveBookWhenRemoveSeries(String bookId) {
        // Matches are collected first and removed afterwards. handleRemoveItem takes items out of
        // mShelfItems, so removing them inside the for-each would throw
        // ConcurrentModificationException.
        ArrayList<ShelfItem> toRemove = new ArrayList<>();
        for (ShelfItem shelfItem : mShelfItems) {
            if (shelfItem.type == 1) {
                // Same whole-id test as above, so short ids do not match parts of longer ones.
                if (TextTool.idStrContainsId(bookId, shelfItem.goods.id)) {
                    toRemove.add(shelfItem);
                }
            }
        }
        DatabaseWorker.delCollBookFromList(toRemove);
        for (ShelfItem shelfItem : toRemove) {
            handleRemoveItem(shelfItem);
        }
    }

    /**
     * Only series are looked up here. The database count is reset even when the series has no
     * recorded position.
     */
    public void setAddCountDef(int id) {
        int position = getPositionByTypeAndId(id, 2);
        if (position > 0) {
            ShelfItem item = getItem(position);
            if (item != null && item.type == 2 && item.goods.id == id) {
                ((Series) item.goods).addBookCount = 0;
                notifyItemChanged(position);
            }
        }

        DatabaseWorker.setAddCountDef(id);
    }

    /**
     * Types other than 1 and 2 give -1, which every caller treats as not found.
     */
    private int getPositionByTypeAndId(int id, int type) {
        int position = -1;
        if (type == 1) {
            position = getBookPosition(id);
        } else if (type == 2) {
            position = getSeriesPosition(id);
        }
        return position;
    }

    /**
     * SparseIntArray.get returns 0 for an id with no entry. Callers' "> 0" checks treat that as
     * not found, since position 0 is the header.
     */
    private int getSeriesPosition(int id) {
        return mSeriesArray.get(id);
    }

    public ArrayList<ShelfItem> getItems() {
        return mShelfItems;
    }

    public void clear() {
        clearBookPosition();

        mShelfItems.clear();
        mRecords.clear();
        mSeriesArray.clear();

        notifyDataSetChanged();
    }

    // 检查已下载列表与新数据是否有不同
    private void checkItemsWithNewItems(ArrayList<ShelfItem> list) {
        // Each current item that matches a new one by type and id is swapped in place for the new
        // object, after its charge is compared. Items with no match keep their place here, but
        // their downloads are stopped. For example, with current [book 5, series 9] and new [book
        // 5], book 5 is replaced and series 9's download is stopped.
        if (list != null && !list.isEmpty()) {
            ArrayList<ShelfItem> tempItems = new ArrayList<>();
            tempItems.addAll(mShelfItems);
            for (int i = 0; i < mShelfItems.size(); i++) {
                ShelfItem oriItem = mShelfItems.get(i);
                for (ShelfItem newItem : list) {
                    if (newItem.type == oriItem.type && newItem.goods.id == oriItem.goods.id) {

                        // 检查下载状态
                        whetherStopDownloadWhenChargeChange(oriItem, newItem);

                        // 替换为新对象
                        mShelfItems.set(i, newItem);
                        tempItems.remove(oriItem);
                        break;
                    }
                }
            }
            for (ShelfItem tempItem : tempItems)
                BookViewerWorker.getInstance().stopDownloadByItem(tempItem);
        }
    }

    private void whetherStopDownloadWhenChargeChange(ShelfItem oriItem, ShelfItem newItem) {

        // Series count as charge 3. A book uses its own charge.
        int newCharge = newItem.type == 1 ? ((Book) newItem.goods).charge : 3;
        int oriCharge = oriItem.type == 1 ? ((Book) oriItem.goods).charge : 3;

        // Nothing happens unless the charge changed. A new charge of 3 stops the download when
        // payed is not 2. A new charge of 2 stops it only for a member whose type is 2. For
        // example, a book going from charge 1 to charge 3 with payed 1 gets status 2 and its
        // download stopped.
        if (newCharge != oriCharge) {
            if (newCharge == 3) {
                if (newItem.goods.payed != 2) {
                    changeItemDownloadStatusAndStop(newItem);
                }
            } else if (newCharge == 2) {
                if (MyApplication.instance.member != null && MyApplication.instance.member.type == 2) {
                    changeItemDownloadStatusAndStop(newItem);
                }
            }
        }
    }

    private void changeItemDownloadStatusAndStop(ShelfItem newItem) {
        // Finished items (status 3) are left alone.
        if (newItem.goods.dStatus != 3) {
            newItem.goods.dStatus = 2;
            BookViewerWorker.getInstance().stopDownloadByItem(newItem);
        }
    }

    // 刷新书籍时检查阅读记录
    public void updateShelfData(ArrayList<ShelfItem> list, ArrayList<Book> records) {

        // Only records whose id is already in mRecords are replaced. New ids are not added and
        // none are removed. The items are then merged with no list replacement and no redraw.
        if (records != null) {
            Book record, tempRecord;
            for (int i = 0; i < mRecords.size(); i++) {
                tempRecord = mRecords.get(i);
                for (int j = 0; j < records.size(); j++) {
                    record = records.get(j);
                    if (record.id == tempRecord.id) {
                        mRecords.set(i, record);
                        break;
                    }
                }
            }
        }

        checkItemsWithNewItems(list);
    }

    public ArrayList<Book> getRecords() {
        return mRecords;
    }

    // 更新系列书籍的进度
    public void updateSeriesProgressWithStatus(final int bookId,final int status) {

        // 根据子线程更新系列进度
        // One task at a time, in the order the broadcasts came, so a late progress update cannot
        // land after the done one.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Only paid series (payed 2) whose bookIdStr holds the book id are updated.
                // getSeriesDownloadStatus returns {status, progress}, or null for no change. Any
                // exception is logged, and the rest of the pass is skipped.
                try {
                    ShelfItem shelfItem;
                    Series series;
                    int[] seriesDownloadStatus;
                    for (int i = 0; i < mShelfItems.size(); i++) {
                        shelfItem = mShelfItems.get(i);
                        if (shelfItem.type == 2 && shelfItem.goods.payed == 2) {
                            series = (Series) shelfItem.goods;
                            if (TextTool.idStrContainsId(series.bookIdStr, bookId)) {
                                // 获取更新后的状态
                                seriesDownloadStatus = UIWorker.getSeriesDownloadStatus(series, bookId, status, shelfItem.goods.dStatus);
                                if (seriesDownloadStatus != null) {

                                    // 判断状态是否更改
                                    int oldStatus = shelfItem.goods.dStatus;
                                    int oldPro = shelfItem.goods.dProgress;
                                    shelfItem.goods.dStatus = seriesDownloadStatus[0];
                                    shelfItem.goods.dProgress = seriesDownloadStatus[1];
                                    int seriesPosition = getSeriesPosition(shelfItem.goods.id);

                                    // A message is sent only when the series has a recorded
                                    // position and its status or progress actually changed.
                                    if (seriesPosition > 0 && !(oldStatus == seriesDownloadStatus[0] && oldPro == seriesDownloadStatus[1]) && mProgressHandler != null) {
                                        Message message = mProgressHandler.obtainMessage(0, seriesPosition);
                                        mProgressHandler.sendMessage(message);
                                    }

                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    @Override
    public void changeItemLongClickToFalse(int position) {
        // Takes an adapter position, so getItem applies the header offset.
        ShelfItem item = getItem(position);
        if (item != null)
            item.longClick = false;
    }
}
