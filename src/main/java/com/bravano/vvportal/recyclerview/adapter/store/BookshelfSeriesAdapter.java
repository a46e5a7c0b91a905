/*
 * Shows the books of one series as a flat list with no header, so a list index equals the adapter
 * position. Each Book is wrapped in a type 1 ShelfItem. Positions are recorded through the base
 * class while rows are bound, and the download methods use those positions to find the row to
 * change and redraw.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.recyclerview.adapter.BookshelfLongClickAdapter;
import com.bravano.vvportal.recyclerview.viewholder.store.BookshelfBodyHolder;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;

import java.util.ArrayList;

public class BookshelfSeriesAdapter extends BookshelfLongClickAdapter {
    private ArrayList<ShelfItem> mShelfItems;

    /**
     * The books list must not be null, because it is iterated directly.
     */
    public BookshelfSeriesAdapter(Context context, Handler longClickHandler, ArrayList<Book> books, BookshelfBodyHolder.OnBSItemClickListener onBSItemClickListener) {
        super(context, longClickHandler, onBSItemClickListener);
        mShelfItems = new ArrayList<>();
        for (Book book : books) {
            // Each book is wrapped as a type 1 item with -1 in both numeric fields and longClick
            // false.
            mShelfItems.add(new ShelfItem(1, -1L, -1, book,false));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.holder_book_shelf_book_item, parent, false);
        RecyclerView.ViewHolder vh;
        vh = new BookshelfBodyHolder(view, this, mLongClickHandler, originalWidth, originalHeight, shadowV, shadowH, groupW, groupH);
        ((BookshelfBodyHolder) vh).setOnBSItemClickListener(mOnBSItemClickListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ShelfItem shelfItem = mShelfItems.get(position);
        // Records the book's position on each bind. Download lookups find only books that have
        // been bound.
        putBookPosition(((Book) shelfItem.goods).id, position);
        ((BookshelfBodyHolder) holder).bindModel(shelfItem, position, 1);
    }

    public void downloadStop(int bookId) {
        int position = getBookPosition(bookId);
        // "position >= 0" accepts 0 here, since this list has no header.
        if (position >= 0) {
            Book item = getItem(position);
            if (item != null && item.id == bookId) {
                item.dStatus = 2;
                notifyItemChanged(position);
            }
        }
    }

    public void downloadFinish(int bookId) {
        int position = getBookPosition(bookId);
        if (position >= 0) {
            Book item = getItem(position);
            if (item != null && item.id == bookId) {
                item.dStatus = 3;
                notifyItemChanged(position);
            }
        }
    }

    public void downloadStart(int bookId) {
        int position = getBookPosition(bookId);
        if (position >= 0) {
            Book book = getItem(position);
            if (book != null && book.id == bookId) {
                // A progress of 0 is raised to 3 before the status becomes 1. Any other progress
                // is kept.
                if (book.dProgress == 0){
                    book.dProgress = 3;
                }

                book.dStatus = 1;
                notifyItemChanged(position);
            }
        }
    }

    public void downloadWait(int bookId) {
        int position = getBookPosition(bookId);
        if (position >= 0) {
            Book book = getItem(position);
            if (book != null && book.id == bookId) {
                if (book.dProgress == 0){
                    book.dProgress = 3;
                }
                book.dStatus = 4;
                notifyItemChanged(position);
            }
        }
    }

    public void updateProgress(int bookId, int progress) {
        int position = getBookPosition(bookId);
        if (position >= 0) {
            Book book = getItem(position);
            // Progress changes only when BookshelfWorker.whetherChangeProgress allows it. The
            // update also forces the status to 1.
            if (book != null && book.id == bookId && BookshelfWorker.whetherChangeProgress(book)) {
                book.dProgress = progress;
                if (book.dStatus != 1) {
                    book.dStatus = 1;
                }
                notifyItemChanged(position);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mShelfItems.size();
    }

    /**
     * The positions are cleared, then recorded again as rows rebind after notifyDataSetChanged.
     * Null or empty input leaves the list empty.
     */
    public void refreshData(ArrayList<Book> books) {
        mShelfItems.clear();
        clearBookPosition();
        if (books != null && !books.isEmpty()) {
            for (Book book : books) {
                mShelfItems.add(new ShelfItem(1, -1L, -1, book,false));
            }
        }
        notifyDataSetChanged();
    }

    public Book getItem(int position) {
        Book book = null;
        // Returns null past the end. Callers check that the position is 0 or more before calling.
        if (position < mShelfItems.size()) {
            book = (Book) mShelfItems.get(position).goods;
        }
        return book;
    }

    /**
     * Takes the adapter position directly, rather than a book id. Setting payed to 2 redraws that
     * row.
     */
    public void buySuccess(int buyPosition) {
        if (buyPosition >= 0) {
            Book book = getItem(buyPosition);
            if (book != null) {
                book.payed = 2;
                notifyItemChanged(buyPosition);
            }
        }
    }

    @Override
    public void changeItemLongClickToFalse(int position) {
        ShelfItem item = null;
        // Positions past the end are ignored.
        if (position < mShelfItems.size())
            item = mShelfItems.get(position);
        if (item != null)
            item.longClick = false;
    }
}
