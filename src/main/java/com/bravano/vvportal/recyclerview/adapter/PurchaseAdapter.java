/*
 * Lists purchased items, or one placeholder row when there are none, and keeps each row's download
 * status in step with download events. While rows are bound, maps from purchase id to adapter
 * position are filled, keeping books apart from series. Download callbacks change a book row
 * directly through these maps and hand series rows to a background task. That task recomputes
 * series status and reports changed rows to the supplied Handler. Data is replaced only through
 * refreshData, which keeps purchases and seriesGoodsList index-aligned.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Goods;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.viewholder.NoPurchaseHolder;
import com.bravano.vvportal.recyclerview.viewholder.PurchaseHolder;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.worker.UIWorker;

import java.util.ArrayList;

public class PurchaseAdapter extends RecyclerView.Adapter {

    private NoPurchaseHolder.NoPurchaseHeightListener mNoPurchaseHeightListener;
    private PurchaseHolder.PurchaseClickListener mPurchaseClickListener;

    public static final int VIEW_TYPE_NO_PURCHASE = 0;
    public static final int VIEW_TYPE_HAVE_PURCHASE = 1;

    private LayoutInflater mInflater;

    /**
     * Series purchase id to adapter position, filled only in onBindViewHolder, so an id whose row
     * was never bound maps to nothing.
     */
    private SparseArray<Integer> seriesPositionArray;

    /**
     * Book purchase id (type 1) to adapter position, filled the same way as seriesPositionArray.
     */
    private SparseArray<Integer> bookPositionArray;

    private final Handler mHandler;

    /**
     * Passed to the placeholder row; starts true, so before the first refreshData the placeholder
     * hides its face image.
     */
    private boolean hideCryFace;
    private final int w;
    private final int h;

    private ArrayList<Purchase> purchases;
    private ArrayList<Goods> seriesGoodsList;

    public PurchaseAdapter(Context context, Handler handler, PurchaseHolder.PurchaseClickListener purchaseClickListener, NoPurchaseHolder.NoPurchaseHeightListener noPurchaseHeightListener) {
        mInflater = LayoutInflater.from(context);
        mPurchaseClickListener = purchaseClickListener;
        mNoPurchaseHeightListener = noPurchaseHeightListener;
        seriesPositionArray = new SparseArray<>();
        bookPositionArray = new SparseArray<>();
        mHandler = handler;
        purchases = new ArrayList<>();
        seriesGoodsList = new ArrayList<>();
        hideCryFace = true;
        Resources res = context.getResources();
        // Book cover size in pixels from dimension resources, given to every PurchaseHolder.
        w = res.getDimensionPixelSize(R.dimen.purchase_book_width);
        h = res.getDimensionPixelSize(R.dimen.purchase_book_height);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == VIEW_TYPE_HAVE_PURCHASE) {
            View view = mInflater.inflate(R.layout.holder_purchase, parent, false);
            vh = new PurchaseHolder(view, w, h);
            ((PurchaseHolder)vh).setOnPurchaseAddCollClickListener(mPurchaseClickListener);
        } else {
            View view = mInflater.inflate(R.layout.holder_no_purchase, parent, false);
            vh = new NoPurchaseHolder(view, mNoPurchaseHeightListener);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The id to position maps are written here, so a download event for a row that has not yet
        // been bound finds no position and is ignored.
        if (holder instanceof PurchaseHolder) {
            Purchase purchase = purchases.get(position);
            if(purchase.type == 1) {
                bookPositionArray.put(purchase.id, position);
            }else {
                seriesPositionArray.put(purchase.id, position);
            }
            ((PurchaseHolder) holder).bindModel(purchase, position);

        } else if (holder instanceof NoPurchaseHolder) {
            ((NoPurchaseHolder) holder).bindModel(0, hideCryFace);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one type: the placeholder when the list is empty, purchase rows
        // otherwise.
        return (purchases.size() == 0) ? VIEW_TYPE_NO_PURCHASE : VIEW_TYPE_HAVE_PURCHASE;
    }

    @Override
    public int getItemCount() {
        int size = purchases.size();
        // Returns 1 for an empty list so the single placeholder row exists.
        return size == 0 ? 1 : size;
    }

    /**
     * Loads data only when both lists are non-empty; if either is null or empty, both stay cleared
     * and hideCryFace ends false, so the placeholder shows its face. Example: three purchases with
     * an empty goods list still give the placeholder row.
     */
    public void refreshData(ArrayList<Purchase> purchases, ArrayList<Goods> seriesGoodsList) {
        hideCryFace = false;
        this.purchases.clear();
        this.seriesGoodsList.clear();
        if(purchases != null && !purchases.isEmpty() && seriesGoodsList != null && !seriesGoodsList.isEmpty()) {
            hideCryFace = true;
            this.purchases.addAll(purchases);
            this.seriesGoodsList.addAll(seriesGoodsList);
        }
        notifyDataSetChanged();
    }

    public void bookDownloadStart(int id) {
        // The series update runs first but on the executor, while the book row below is changed
        // right away; status codes are 1 for start, 2 for stop and 3 for done.
        updateSeriesProgressWithStatus(id, 1);

        // Type 1 selects the book map; -1 means the row is unknown.
        int pos = getPos(1, id);

        if (pos != -1) {

            Purchase purchase = purchases.get(pos);

            purchase.dStatus = 1;

            notifyItemChanged(pos);
        }
    }

    public void bookDownloadOK(int id) {
        updateSeriesProgressWithStatus(id, 3);

        int pos = getPos(1, id);
        if (pos != -1) {
            Purchase book = purchases.get(pos);
            book.dStatus = 3;
            notifyItemChanged(pos);
        }
    }

    public void bookDownloadStop(int id) {
        updateSeriesProgressWithStatus(id, 2);

        int pos = getPos(1, id);
        if (pos != -1) {
            Purchase book = purchases.get(pos);
            book.dStatus = 2;
            notifyItemChanged(pos);
        }
    }

    /**
     * Type 1 looks up books; any other type looks up series.
     */
    private int getPos(int type, int id) {
        int pos;

        if(type == 1) {
            pos = getBookPositionById(id);
        }else {
            pos = getSeriesPositionById(id);
        }

        return pos;
    }

    /**
     * Returns the last position bound for this book id, or -1 if none is stored.
     */
    public int getBookPositionById(int id) {
        int pos = -1;
        Integer position = bookPositionArray.get(id);
        if (position != null) {
            pos = position;
        }

        return pos;
    }

    public int getSeriesPositionById(int id) {
        int pos = -1;
        Integer position = seriesPositionArray.get(id);
        if (position != null) {
            pos = position;
        }

        return pos;
    }

    /**
     * Runs on MyApplication's executorService and walks purchases with the same index into
     * seriesGoodsList, so both lists must stay aligned and a type 2 entry must hold a Series at
     * that index.
     */
    public void updateSeriesProgressWithStatus(final int bookId, final int status) {

        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < purchases.size(); i++) {
                        Purchase purchase = purchases.get(i);
                        if (purchase.type == 2) {
                            Series series = (Series) seriesGoodsList.get(i);
                            // Each comma-separated id is compared whole, so book 1 does not match
                            // a series that holds book 12.
                            if (TextTool.idStrContainsId(series.bookIdStr, bookId)) {
                                //upDate series dStatus
                                int[] seriesDownloadStatus = UIWorker.getSeriesDownloadStatus(series, bookId, status, purchase.dStatus);

                                // A null result leaves the series untouched; otherwise the first
                                // element becomes the new status.
                                if (seriesDownloadStatus != null) {
                                    int oldStatus = purchase.dStatus;
                                    purchase.dStatus = seriesDownloadStatus[0];
                                    int position = getSeriesPositionById(purchase.id);

                                    if (position != -1) {
                                        // A message is sent only when the status actually changed
                                        // and the row position is known, avoiding needless
                                        // refreshes.
                                        if (oldStatus != seriesDownloadStatus[0]) {
                                            if (mHandler != null) {
                                                // The row is not refreshed here; message what 0
                                                // carries the Integer position as obj for the
                                                // handler's owner to act on.
                                                Message message = mHandler.obtainMessage(0, position);
                                                mHandler.sendMessage(message);
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the scan, such as a list changing size or a cast failing, is
                    // logged and ends the task.
                    LogTool.error(e);
                }
            }
        });
    }

}
