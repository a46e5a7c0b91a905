/*
 * Reads and deletes entries on a member's bookshelf and derives the recently read list and series
 * download state from them. getShelfData is the entry point: it fetches the paid series-book id
 * string once, loads shelf books (type 1) and shelf series (type 2) through raw SQL, then filters
 * read records down to books that are on the shelf directly or inside a shelved series. Rows are
 * turned into objects by BookStoreAndSetDAO, pay state comes from PayDAO, and series download
 * state is summarised from each book's dStatus with DownloadManager consulted for queue
 * membership. Each query helper calls closeDatabase in its finally block, so every query pairs
 * with a close.
 */
package com.bravano.vvportal.database.dao;

import android.database.Cursor;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.tool.BookshelfDatabase;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.uidimension.DimensionTool;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Singleton without instance fields; all callers share one object and state lives only in the
 * database and the other singletons it calls.
 */
public class BookshelfDAO {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile BookshelfDAO instance;

    public static BookshelfDAO getInstance() {
        if (instance == null) {
            synchronized (BookshelfDAO.class) {
                if (instance == null) {
                    instance = new BookshelfDAO();
                }
            }
        }

        return instance;
    }

    private BookshelfDAO() {}

    /**
     * Returns a map with key "shelf" holding the ShelfItem list and key "record" holding up to 4
     * or 6 recently read Book objects.
     */
    public HashMap<String, ArrayList> getShelfData(int childId) throws SQLException {
        ArrayList<ShelfItem> shelf = new ArrayList<>();
        HashMap<String, ArrayList> data = new HashMap<>();

        // Fetched once and passed to every object factory below so all books and series judge paid
        // status against the same string.
        String payedSeriesBookIdStr = PayDAO.getInstance().getPayedSeriesBookIdStr();
        ArrayList<ShelfItem> shelfBook = getShelfBook(payedSeriesBookIdStr);
        ArrayList<ShelfItem> shelfSeries = getShelfSeries(payedSeriesBookIdStr, childId);

        // Books are appended before series, so the shelf list is not a single add_time ordering;
        // each part is only sorted within itself.
        if (!shelfBook.isEmpty())   shelf.addAll(shelfBook);
        if (!shelfSeries.isEmpty()) shelf.addAll(shelfSeries);

        ArrayList<Book> readRecords = getReadRecord(shelf, payedSeriesBookIdStr);

        data.put("shelf", shelf);
        data.put("record", readRecords);

        return data;
    }

    /**
     * Loads type 1 shelf rows joined to book, newest add_time first; with no logged-in member it
     * returns an empty list without touching the database.
     */
    private ArrayList<ShelfItem> getShelfBook(String payedSeriesBookIdStr) throws SQLException {
        ArrayList<ShelfItem> items = new ArrayList<>();
        if (MyApplication.instance.member != null) {

            String sql = " SELECT bs.add_time, bs.order_no, b.* " +
                    " FROM book_shelf AS bs " +
                    " INNER JOIN book AS b " +
                        " ON bs.id = b.book_id " +
                    " WHERE bs.member_id = ? AND bs.type = ? " +
                    " ORDER BY bs.add_time DESC ";

            String [] selectionArgs = new String [] {
                    String.valueOf(MyApplication.instance.member.id),
                    String.valueOf(1)
            };

            Cursor c = BookshelfDatabase.getInstance().rawQuery(sql, selectionArgs);
            try {
                if (c != null) {
                    while(c.moveToNext()) {
                        long addTime = c.getLong(c.getColumnIndex("add_time"));
                        int orderNo = c.getInt(c.getColumnIndex("order_no"));

                        Book book = BookStoreAndSetDAO.getInstance().createMyBook(c, true, 1, payedSeriesBookIdStr, true, true);
                        items.add(new ShelfItem(1, addTime, orderNo, book, false));
                    }
                    c.close();
                }
            } catch (SQLException e) {
                throw new SQLException("fail to get shelf book", e);
            } finally {
                BookshelfDatabase.getInstance().closeDatabase();
            }
        }

        return items;
    }

    /**
     * Loads type 2 shelf rows joined to series, newest first, and fills each Series with pay
     * status, added-book count, download summary and book index; empty when no member is logged
     * in.
     */
    private ArrayList<ShelfItem> getShelfSeries(String payedSeriesBookIdStr, int childId) throws SQLException {
        ArrayList<ShelfItem> items = new ArrayList<>();
        if (MyApplication.instance.member != null) {

            String sql = "SELECT " +
                    "bs.add_time, " +
                    "bs.order_no, " +
                    "bs.item_add_book_count, " +
                    "bs.id AS bs_id, " +
                    "s.* " +
                    " FROM book_shelf AS bs " +
                    " INNER JOIN  series AS s "+
                    " ON bs.id = s.series_id " +
                    " WHERE bs.member_id = " + MyApplication.instance.member.id + " AND bs.type = 2" +
                    " ORDER BY bs.add_time DESC";

            Cursor c = BookshelfDatabase.getInstance().rawQuery(sql, null);
            try {
                if (c != null) {
                    while(c.moveToNext()) {
                        long addTime = c.getLong(c.getColumnIndex("add_time"));
                        int orderNo = c.getInt(c.getColumnIndex("order_no"));
                        int addCount = c.getInt(c.getColumnIndex("item_add_book_count"));
                        // The shelf row id is aliased as bs_id so it is read under its own name
                        // rather than through a column named by s.*.
                        int id = c.getInt(c.getColumnIndex("bs_id"));

                        int seriesPayed = PayDAO.getInstance().getItemPayStatus(childId, id, 2, null);
                        Series series = BookStoreAndSetDAO.getInstance().createMySeries(c, seriesPayed, true, payedSeriesBookIdStr, true, -1);
                        // Passing -1 as seriesStatus makes setStatusWithCheck always return the
                        // calculated status, so the summary here depends only on the books'
                        // dStatus values.
                        int [] seriesDownloadStatus = calculateSeriesDownloadStatus(series, -1);
                        int dStatus = seriesDownloadStatus[0];
                        int dProgress = seriesDownloadStatus[1];

                        series.payed = seriesPayed;
                        series.addBookCount = addCount;
                        series.dStatus = dStatus;
                        series.dProgress = dProgress;
                        // Built after createMySeries and the status fields, from whatever mBooks
                        // that factory filled in.
                        series.mBooksIndex = this.getMySeriesBookListIndex(series);

                        items.add(new ShelfItem(2, addTime, orderNo, series, false));
                    }
                    c.close();
                }
            } catch (SQLException e) {
                throw new SQLException("fail to get shelf series", e);
            } finally {
                BookshelfDatabase.getInstance().closeDatabase();
            }
        }

        return items;
    }

    /**
     * Maps each book id in series.mBooks to its list position, e.g. ids [7, 3] give {7=0, 3=1}; a
     * repeated id keeps its last position, and a null or empty list yields an empty map.
     */
    public HashMap<Integer, Integer> getMySeriesBookListIndex(Series series) {
        HashMap<Integer, Integer> index = new HashMap<>();

        if (series.mBooks != null && !series.mBooks.isEmpty()) {
            int size = series.mBooks.size();
            for (int j = 0; j < size; j++) {
                index.put(series.mBooks.get(j).id, j);
            }
        }
        return index;
    }

    /**
     * Deletes shelf rows matching all three values, using childId as member_id rather than the
     * logged-in member, and returns whatever count the database delete call reports.
     */
    public int delColl(int childId, int bookId, int type) throws SQLException {

        String [] selectionArgs = new String[]{
                String.valueOf(childId),
                String.valueOf(bookId),
                String.valueOf(type),
        };

        int result = BookshelfDatabase.getInstance().delete(
                    "book_shelf",
                    "member_id = ? and id = ? and type = ?",
                    selectionArgs);

        return result;
    }

    /**
     * Summarises a series as {status, progress}; a null series gives {0, 0}.
     */
    public int [] calculateSeriesDownloadStatus(Series series, int seriesStatus) {

        if (series == null) {
            return new int[]{0, 0};
        }

        ArrayList<Book> mBooks = series.mBooks;
        int count = mBooks.size();
        int completeCount = 0;
        int waitingCount = 0;
        int downloadingCount = 0;
        int noDownloadCount = 0;
        int status, progress;
        Book mBook;

        // Counts books with dStatus 3, 4, 0 and 1; any other value falls into none of the counters
        // but still counts toward the total.
        for (int i = 0; i < count; i++) {
            mBook = mBooks.get(i);
            if (mBook.dStatus == 3) {
                completeCount++;
            } else if (mBook.dStatus == 4) {
                waitingCount++;
            } else if (mBook.dStatus == 0) {
                noDownloadCount++;
            } else if(mBook.dStatus == 1) {
                downloadingCount++;
            }
        }//end for

        // An empty mBooks list makes completeCount equal count at zero, so it reports {3, 100}.
        if (completeCount == count) {// 全部下载完了
            status = 3;
            progress = 100;
        } else if (noDownloadCount == count) {
            status = 0;
            progress = 0;
        } else {
            // Integer truncation: 2 of 5 books with dStatus 3 gives 40; 1 of 3 gives 33.
            progress = (int) (((double) completeCount / (double) count) * 100);

            // A series with some activity but no finished book is reported as 1 so it is never
            // shown as 0 percent.
            if (progress == 0) {
                progress = 1;
            }

            // Any book with dStatus 1 wins over waiting books; e.g. 5 books with dStatus 3, 3, 1,
            // 0, 0 give {1, 40}.
            if (downloadingCount != 0) {// 有正在下载的
                status = 1;
            } else if (waitingCount != 0) {
                status = setStatusWithCheck(series, seriesStatus, 4);
            }else {
                status = setStatusWithCheck(series, seriesStatus, 2);
            }
        }
        return new int[] {status, progress};
    }

    private int setStatusWithCheck(Series series, int seriesStatus, int calculateStatus) {
        // The passed status is kept only when it is not 2, 0 or -1 and DownloadManager reports the
        // series as queued; otherwise the calculated status is used.
        if (seriesStatus == 2 || seriesStatus == 0 || !isInDownloadQueue(series) || seriesStatus == -1) {
            return calculateStatus;
        }
        return seriesStatus;
    }

    public boolean isInDownloadQueue(Series series) {
        return DownloadManager.getInstance().seriesIsInQueue(series);
    }

    /**
     * Returns read books in last-read order, keeping only those on the shelf as type 1 or inside
     * any shelved series, and stops once the device limit is reached.
     */
    public ArrayList<Book> getReadRecord(ArrayList<ShelfItem> shelfData, String payedSeriesBookIdStr) throws SQLException {
        ArrayList<Book> records = new ArrayList<>();
        if (shelfData == null || shelfData.isEmpty()) {
            return records;
        }
        int count;
        // The limit is 6 on tablets and 4 otherwise; e.g. with 10 qualifying records a tablet gets
        // the newest 6.
        if (DimensionTool.isPad()) {
            count = 6;
        } else {
            count = 4;
        }
        ArrayList<Book> queryRecords = queryReadRecords(payedSeriesBookIdStr);
        Book record;
        ArrayList<Book> mBooks;
        ShelfItem shelfItem;
        int size = queryRecords.size();
        for (int j = 0; j < size; j++) {
            record = queryRecords.get(j);
            // One database query per read record; a direct shelf hit skips the series scan below.
            boolean addFlag = checkBookShelfBookById(record.id);
            for (int i = 0; i < shelfData.size(); i++) {
                shelfItem = shelfData.get(i);
                // Scans each shelved series' books for the record's id and stops at the first
                // series that contains it.
                if (shelfItem.type == 2 && !addFlag) {
                    mBooks = ((Series) shelfItem.goods).mBooks;
                    for(Book mBook:mBooks){
                        if(mBook.id == record.id){
                            addFlag = true;
                            break;
                        }
                    }
                    if (!addFlag)
                        continue;
                    else
                        break;
                } else {
                    continue;
                }
            }

            if (addFlag) {
                records.add(record);
            }

            if (records.size() == count) {
                break;
            }
        }
        return records;
    }

    private ArrayList<Book> queryReadRecords(String payedSeriesBookIdStr) throws SQLException {
        ArrayList<Book> records = new ArrayList<>();
        if (MyApplication.instance.member != null) {

            // LEFT JOIN keeps read records even when no book row matches, with the book columns
            // then null in the cursor.
            String sql = "SELECT r.last_page_no, r.last_read_time, b.* " +
                        "FROM read_record AS r " +
                        "LEFT JOIN book AS b " +
                        " ON r.book_id = b.book_id " +
                        "WHERE r.member_id = ? " +
                        "ORDER BY last_read_time DESC ";

            String [] selectionArgs = new String[]{
                    String.valueOf(MyApplication.instance.member.id),
            };

            Cursor c = BookshelfDatabase.getInstance().rawQuery(sql, selectionArgs);

            try {
                if (c != null) {
                    while(c.moveToNext()) {
                        Book book = BookStoreAndSetDAO.getInstance().createMyBook(c, true, 1, payedSeriesBookIdStr, true, true);
                        records.add(book);
                    }
                    c.close();
                }
            } catch (SQLException e) {
                throw new SQLException("fail query read record", e);
            } finally {
                BookshelfDatabase.getInstance().closeDatabase();
            }
        }
        return records;
    }

    /**
     * 检查传入的book_id的book是否已收藏
     * @param id
     * @return boolean
     * @throws SQLException
     */
    private boolean checkBookShelfBookById(int id) throws SQLException {
        boolean isInBS = false;
        if (MyApplication.instance.member != null) {

            // Counts type 1 shelf rows for the current member with this id; with no member logged
            // in the answer is false without a query.
            Cursor c = BookshelfDatabase.getInstance().query(
                    "book_shelf",
                    new String[]{"id"},
                    "member_id = " + MyApplication.instance.member.id + " and id = " + id + " and type = 1",
                    null, null, null, null);

            try {
                if (c != null) {
                    isInBS = c.getCount() != 0;
                    c.close();
                }
            } catch (Exception e) {
                // Any exception raised while reading the cursor is rethrown as SQLException
                // carrying the original cause.
                throw new SQLException("fail check bookshelf book by id", e);
            } finally {
                BookshelfDatabase.getInstance().closeDatabase();
            }
        }
        return isInBS;
    }
}
