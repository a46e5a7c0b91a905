/*
 * Stores and reads the app's local SQLite data through the shared BookshelfDatabase: books,
 * series, channels with their cover lists, categories, search keywords and history, shelf
 * collections, read records, messages and services. Writers turn entities into ContentValues. They
 * first read existing ids or update times, so a stored row is overwritten only when the incoming
 * update time is not older, and batch writers wrap their loop in one transaction. Readers rebuild
 * entities from cursors by nesting queries: a channel loads its series, each series loads its
 * books, and each book can load its pay status, read position and download state. Operations tied
 * to the signed-in member mostly do nothing while MyApplication.instance.member is null. Every
 * read through BookshelfDatabase.query or rawQuery closes its cursor and calls closeDatabase in a
 * finally block.
 */
package com.bravano.vvportal.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.database.tool.BookshelfDatabase;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookDownloadInfo;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.CategoryChild;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Goods;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ServiceModel;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.DetailWorker;

import java.sql.SQLException;
import java.util.ArrayList;

//我的书架->书籍，期刊，课程，书集
public final class BookStoreAndSetDAO {
    /**
     * Lazily created shared instance. It is volatile so that the double-checked lock in
     * getInstance hands other threads a fully constructed object.
     */
    private static volatile BookStoreAndSetDAO instance;

    /**
     * Private, so getInstance is the only way to obtain the DAO.
     */
    private BookStoreAndSetDAO(){}

    /**
     * Double-checked locking. The unsynchronized null test skips the lock once the instance
     * exists. The second test inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static BookStoreAndSetDAO getInstance() {
        if(instance == null) {
            synchronized (BookStoreAndSetDAO.class) {
                if(instance == null) {
                    instance = new BookStoreAndSetDAO();
                }
            }
        }
        return instance;
    }

    /**
     * 立即更新单个书籍
     */
    public void insertOrUpdateBook(Book book) throws SQLException {
        ContentValues cv = new ContentValues();
        cv = getMyBookValues(cv, book);
        // The existence check, the time read and the write are separate database calls, with no
        // transaction around them.
        if(itemIsExists(1, book.id)) {
            String whereClause = "book_id = ?";
            String[] whereArgs = new String[]{String.valueOf(book.id)};
            long dbBookTime = getGoodsUpdateTimeById(1, book.id);//获取该书本地更新时间
            // Newer or equal wins. A stored update_time of 100 with an incoming 100 or 120
            // rewrites the row, while an incoming 90 leaves it untouched. A missing row goes
            // straight to insert.
            if(dbBookTime <= book.updateTime) {//执行更新
                BookshelfDatabase.getInstance().update("book", cv, whereClause, whereArgs);
            }
        } else {
            BookshelfDatabase.getInstance().insert("book", "book_id",cv);
        }
    }

    /**
     * 获取id list
     */
    public ArrayList<Integer> getIdList(SQLiteDatabase db, String tableName, String columnName) throws SQLException {
        // Reads every value of the column from the whole table, with no filter, through the
        // caller's open database. This lets it run inside the caller's transaction, and it leaves
        // closing the database to the caller. Callers test membership with ArrayList.contains,
        // which scans the list once per lookup.
        ArrayList<Integer> list = new ArrayList<>();
        Cursor c = db.query(tableName, new String[]{columnName}, null, null, null, null, null);
        if (c != null){
            while (c.moveToNext()) {
                int id = c.getInt(c.getColumnIndex(columnName));
                list.add(id);
            }
            c.close();
        }
        return list;
    }

    /**
     * 批量插入或更新书籍
     */
    public void insertOrUpdateBookList(ArrayList<Book> bookList) throws SQLException {
        // An empty list does nothing: the database is not opened and no transaction starts.
        if(!bookList.isEmpty()) {
            ContentValues cv = new ContentValues();
            int listSize = bookList.size();
            SQLiteDatabase db = BookshelfDatabase.getInstance().openDatabase();
            db.beginTransaction();
            // Existing ids are read once up front, so each book chooses between update and insert
            // without a query of its own.
            ArrayList<Integer> idList = getIdList(db, "book", "book_id");
            try {
                // All stored book update times are loaded into one id-keyed map for the same
                // reason. This replaces the per-row getGoodsUpdateTimeById call that
                // insertOrUpdateBook makes.
                SparseArray<Long> timeSparseArray = getGoodsUpdateTimeByType(db, 1);
                for (int i = 0; i < listSize; i++) {
                    Book book = bookList.get(i);
                    // One ContentValues is cleared and refilled for every book in the loop.
                    cv = getMyBookValues(cv, book);
                    if (idList.contains(book.id)) {
                        String whereClause = "book_id = ?";
                        String[] whereArgs = new String[]{String.valueOf(book.id)};

                        // 本地更新时间从SparseArray取
                        Long dbBookTime = timeSparseArray.get(book.id);
                        // Unlike the single-book path, an id with no time entry skips the update
                        // instead of counting as 0. Example: stored 200 with incoming 250 updates;
                        // stored 300 with incoming 250 is skipped.
                        if (dbBookTime != null && dbBookTime <= book.updateTime) {
                            db.update("book", cv, whereClause, whereArgs);
                        }
                    } else {
                        db.insert("book", "book_id", cv);
                    }
                }
                // Reached only when every row succeeded. Any exception skips it, so endTransaction
                // rolls the whole batch back and the error is rethrown as java.sql.SQLException.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("insert or update book list error", e);
            } finally {
                // The transaction is ended on the still-open connection before closeDatabase is
                // called.
                db.endTransaction();
                BookshelfDatabase.getInstance().closeDatabase();
            }
        }
    }

    private ContentValues getMyBookValues(ContentValues cv, Book book) {
        // Cleared first because callers reuse one ContentValues across rows; without this, keys
        // left from the previous book would be written into this one.
        cv.clear();
        cv.put("book_id", book.id);
        cv.put("book_identifier", book.identifier);
        cv.put("book_company_id", book.companyId);
        cv.put("book_company_identifier", book.companyIdentifier);
        cv.put("book_page", book.page);
        cv.put("book_name", book.name);
        cv.put("book_author", book.author);
        cv.put("book_copyright", book.copyright);
        cv.put("book_charge", book.charge);
        cv.put("book_current_price", book.curPrice);
        cv.put("book_original_price", book.oriPrice);
        cv.put("book_cover", book.cover);
        cv.put("update_time", book.updateTime);
        // An empty or null intro is left out, so an update keeps the intro already stored instead
        // of blanking it.
        if (!TextUtils.isEmpty(book.intro))
            cv.put("book_intro", book.intro);
        cv.put("discount_start", book.discountStart);
        cv.put("discount_end", book.discountEnd);
        cv.put("discount_price", book.discountPrice);
        cv.put("book_trial_page", book.trialPage);
        cv.put("book_type", book.type);
        cv.put("book_valid_period", book.validPeriod);
        return cv;
    }

    /**
     * 立即检查一个书是否存在
     */
    private boolean itemIsExists(String tableName, String idName, int id) throws SQLException {
        // True when at least one row matches; only the id column is fetched because just the row
        // count is used. tableName and idName are joined into the SQL text, and the only callers
        // pass fixed table and column names.
        String selection = idName + "=?";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        int idCount = 0;
        Cursor c = BookshelfDatabase.getInstance().query(tableName, new String[]{idName}, selection, selectionArgs, null, null, null);
        try {
            if (c != null) {
                idCount = c.getCount();
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail get ids by tbl name col name",e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
        return idCount != 0;
    }

    public boolean itemIsExists(int type, int id) throws SQLException {
        String tblName, idName;
        // Any type other than 1, including 0 or negative values, is looked up in the series table.
        if(type == 1) {
            tblName = "book";
            idName = "book_id";
        } else {
            tblName = "series";
            idName = "series_id";
        }
        return itemIsExists(tblName, idName, id);
    }

    public boolean itemIsExistsWithSeriesBookStrCheck(int type, int id) throws SQLException {
        // A book only needs its row to exist. A series also needs a non-empty series_book_id, so a
        // series stored without its book list counts as absent and updateItemByPurchaseList
        // fetches it again.
        if(type == 1) {
            String tblName = "book";
            String idName = "book_id";
            return itemIsExists(tblName, idName, id);
        } else {
            String tblName = "series";
            String idName = "series_id";
            String bookIdName = "series_book_id";
            return itemIsExistsWithSeriesBookStrCheck(tblName, idName, bookIdName, id);
        }
    }

    private boolean itemIsExistsWithSeriesBookStrCheck(String tableName, String idName, String bookIdName, int id) throws SQLException {
        String selection = idName + "=?";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        int idCount = 0;
        String bookIdStr = null;
        Cursor c = BookshelfDatabase.getInstance().query(tableName, new String[]{idName, bookIdName}, selection, selectionArgs, null, null, null);
        try {
            if (c != null) {
                idCount = c.getCount();
                // Only the first row's book id string is read. With no row, bookIdStr stays null
                // and the result is false.
                if(c.moveToNext()) {
                    bookIdStr = c.getString(c.getColumnIndex(bookIdName));
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail get ids by tbl name col name",e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
        return idCount != 0 && !TextUtils.isEmpty(bookIdStr);
    }

    /**
     * 根据id检查该条目的更新时间
     */
    private long getGoodsUpdateTimeById(int type, int id) throws SQLException {
        // Returns the update_time of the last matching row, or 0 when the id has no row. Type 1
        // reads the book table and any other type reads the series table.
        long updateTime = 0;
        String tableName;
        String whereClause;
        if(type == 1) {
            tableName = "book";
        } else {
            tableName = "series";
        }
        if(type == 1) {
            whereClause = "book_id = ?";
        } else {
            whereClause = "series_id = ?";
        }
        Cursor c = BookshelfDatabase.getInstance().query(tableName, new String[]{"update_time"}, whereClause, new String[]{String.valueOf(id)}, null, null, null);
        try {
            if (c != null){
                while (c.moveToNext()) {
                    updateTime = c.getLong(c.getColumnIndex("update_time"));
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get goods update time by id",e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
        return updateTime;
    }

    /**
     * 根据类型获取表中所有更新时间
     */
    private SparseArray<Long> getGoodsUpdateTimeByType(SQLiteDatabase db, int type) throws SQLException {
        // Builds an id-to-update_time map over the whole table on the caller's open database,
        // leaving the transaction and closing to the caller. If an id appears in several rows, the
        // last row read wins.
        SparseArray<Long> timeSparseArray = new SparseArray<>();
        String tableName;
        if(type == 1) {
            tableName = "book";
        } else {
            tableName = "series";
        }

        String idString;
        if(type == 1) {
            idString = "book_id";
        } else {
            idString = "series_id";
        }
        Cursor c = db.query(tableName, new String[]{"update_time", idString}, null, null, null, null, null);
        if (c != null){
            long updateTime;
            int id;
            while (c.moveToNext()) {
                updateTime = c.getLong(c.getColumnIndex("update_time"));
                id = c.getInt(c.getColumnIndex(idString));
                timeSparseArray.put(id, updateTime);
            }
            c.close();
        }
        return timeSparseArray;
    }

    //--------------------------------------系列
    /**
     * 立即更新单个系列
     */
    public void insertOrUpdateSeries(Series series, boolean isUpdate) throws SQLException {
        ContentValues cv = new ContentValues();
        // isUpdate controls whether an empty bookIdStr may overwrite the stored url and book list;
        // see getMySeriesValues.
        cv = getMySeriesValues(cv, series, isUpdate);

        if(itemIsExists(2, series.id)) {
            // The popup count check runs before the row is rewritten because it compares the
            // incoming book id string with the one still stored.
            if(!TextUtils.isEmpty(series.bookIdStr))
                checkBookshelfSeriesAddCount(series.id, series.bookIdStr);
            String whereClause = "series_id = ?";
            String[] whereArgs = new String[]{String.valueOf(series.id)};
            long dbSeriesTime = getGoodsUpdateTimeById(2, series.id);
            // Same rule as for books: the stored row is replaced when its update_time is not newer
            // than the incoming one.
            if(dbSeriesTime <= series.updateTime) {
                BookshelfDatabase.getInstance().update("series", cv, whereClause, whereArgs);
            }
        } else {
            BookshelfDatabase.getInstance().insert("series", "series_id",cv);
        }
    }

    /**
     * 插入复数系列
     */
    public void insertOrUpdateSeriesList(ArrayList<Series> seriesList) throws SQLException {
        // An empty list does nothing: no popup checks run and the database is not opened.
        if(!seriesList.isEmpty()) {
            ContentValues cv = new ContentValues();
            int listSize = seriesList.size();
            SQLiteDatabase db = BookshelfDatabase.getInstance().openDatabase();
            // Existing ids are read once, before the try block. They choose which series get the
            // popup check, which runs before the batch so it compares with the stored book ids.
            ArrayList<Integer> idList = getIdList(db, "series", "series_id");
            // Each existing series with a non-empty book list goes through
            // checkBookshelfSeriesAddCount one at a time, outside the transaction, and each check
            // runs its own queries and updates.
            for (Series series : seriesList) {
                if(idList.contains(series.id)) {
                    if(!TextUtils.isEmpty(series.bookIdStr))
                        checkBookshelfSeriesAddCount(series.id, series.bookIdStr);
                }
            }
            db.beginTransaction();
            try {
                SparseArray<Long> timeSparseArray = getGoodsUpdateTimeByType(db, 2);
                for (int i = 0; i < listSize; i++) {
                    Series series = seriesList.get(i);
                    // Batch writes always pass isUpdate false, so series_url and series_book_id
                    // are written even when they are empty.
                    cv = getMySeriesValues(cv, series, false);
                    if (idList.contains(series.id)) {
                        String whereClause = "series_id = ?";
                        String[] whereArgs = new String[]{String.valueOf(series.id)};

                        // 本地更新时间从SparseArray取
                        Long dbSeriesTime = timeSparseArray.get(series.id);
                        // A missing time entry skips the update. Otherwise the row is rewritten
                        // when the stored time is not newer, for example stored 50 with incoming
                        // 50.
                        if (dbSeriesTime != null && dbSeriesTime <= series.updateTime) {
                            db.update("series", cv, whereClause, whereArgs);
                        }
                    } else {
                        db.insert("series", "series_id", cv);
                    }
                }
                // Any failure in the loop skips this call, so the whole batch rolls back and the
                // error is rethrown wrapped.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("insert or update series list error", e);
            } finally {
                db.endTransaction();
                BookshelfDatabase.getInstance().closeDatabase();
            }

        }
    }

    private ContentValues getMySeriesValues(ContentValues cv, Series series, boolean isUpdate) {
        cv.clear();
        cv.put("series_id", series.id);
        cv.put("series_identifier", series.identifier);
        cv.put("series_company_id", series.companyId);
        cv.put("series_company_identifier", series.companyIdentifier);
        cv.put("series_name", series.name);
        cv.put("series_type", series.type);
        cv.put("series_sell_status", series.sellStatus);
        cv.put("series_current_price", series.curPrice);
        cv.put("series_original_price", series.oriPrice);
        cv.put("series_valid_period", series.validPeriod);

        // With isUpdate true, an empty incoming bookIdStr leaves both series_url and
        // series_book_id out of the values, so the stored pair survives. With false, both are
        // always written, even when empty or null.
        if(isUpdate) {
            if(!TextUtils.isEmpty(series.bookIdStr)) {//url 及 bookIdStr 保持不为空的状态
                cv.put("series_url", series.url);
                cv.put("series_book_id", series.bookIdStr);
            }
        } else {
            cv.put("series_url", series.url);
            cv.put("series_book_id", series.bookIdStr);
        }
        // Thumb, cover and channel cover are written only when non-empty, so an update never
        // blanks a stored image link.
        if(!TextUtils.isEmpty(series.thumb))
            cv.put("series_thumb", series.thumb);
        if(!TextUtils.isEmpty(series.cover))
            cv.put("series_cover", series.cover);
        if(!TextUtils.isEmpty(series.channelCover))
            cv.put("series_channel_cover", series.channelCover);
        cv.put("update_time", series.updateTime);
        return cv;
    }

    //---------------------------------------弹窗
    /**
     * 系列加入书架后，弹窗书籍的数量变化检查
     */
    private void checkBookshelfSeriesAddCount(int seriesId, String newSeriesBookIdStr) throws SQLException {
        // Runs only for a signed-in member. The join limits the lookup to series this member has
        // on the shelf as type 2, so a series not on the shelf yields no row and the method
        // returns early.
        if(MyApplication.instance.member != null) {
            String sql = "SELECT bs.item_add_book_count, s.series_book_id, s.series_identifier FROM book_shelf AS bs " +
                    " INNER JOIN series AS s " +
                    " ON bs.id = s.series_id " +
                    " WHERE bs.member_id = ? AND bs.type = ? AND bs.id = ? ";
            String[] selectionArgs = new String[] {String.valueOf(MyApplication.instance.member.id), String.valueOf(2), String.valueOf(seriesId)};
            Cursor c = BookshelfDatabase.getInstance().rawQuery(sql, selectionArgs);
            try {
                String oldSeriesBookIdStr = null;
                String identifier = null;
                if (c != null) {
                    // If several rows match, the values from the last row are kept.
                    while (c.moveToNext()) {
                        oldSeriesBookIdStr = c.getString(c.getColumnIndex("series_book_id"));
                        identifier = c.getString(c.getColumnIndex("series_identifier"));
                    }
                    c.close();
                }

                // Without a stored list or identifier there is nothing to compare. The early
                // return still passes through finally, which calls closeDatabase.
                if(TextUtils.isEmpty(oldSeriesBookIdStr) || TextUtils.isEmpty(identifier))
                    return;

                int addCount = 0;
                ArrayList<Integer> bookToBeCheck = new ArrayList<>();

                //按完整id比较，避免子串误判
                String oldBookIds = "," + oldSeriesBookIdStr + ",";
                // Example: stored 3,12,45 becomes ,3,12,45,. An incoming 3,12,45,4,50 finds 4 and
                // 50 missing, because ,4, is not inside the padded string, which gives addCount 2
                // and bookToBeCheck [4, 50].
                String[] newBookIdStr = newSeriesBookIdStr.split(",");
                for(String strId : newBookIdStr) {
                    if(!oldBookIds.contains("," + strId + ",")) {
                        addCount++;
                        // A non-numeric piece throws NumberFormatException here, and the catch
                        // below rethrows it as SQLException. One example is the empty piece
                        // between two adjacent commas, because ,, is never found in the padded
                        // string.
                        bookToBeCheck.add(Integer.parseInt(strId));
                    }
                }

                // isBookIdNeedUpdate is false and thumb is null here, so series_book_id is not
                // changed by this call. Only the shelf row's popup count is set and the new books
                // are checked.
                if(addCount != 0) {
                    updateSeriesAndAddCountAndCheckSeriesBookExist(false, seriesId, identifier, null, addCount, newSeriesBookIdStr, bookToBeCheck);
                }
            } catch (NumberFormatException e) {
                throw new SQLException("fail to check bookshelf series add count",e);
            } finally {
                BookshelfDatabase.getInstance().closeDatabase();
            }
        }
    }

    /**
     * 更新系列弹窗书籍及弹窗数，并检查新加入的书籍
     */
    public void updateSeriesAndAddCountAndCheckSeriesBookExist(boolean isBookIdNeedUpdate, int seriesId, String identifier, String thumb, int addCount, String bookIdStr, ArrayList<Integer> bookToBeCheck) throws SQLException {
        // Writes first, then passes the new book ids to DetailWorker.checkSeriesBookExist together
        // with the series id and identifier.
        BookStoreAndSetDAO.getInstance().updateSeriesAndAddCount(isBookIdNeedUpdate, thumb, addCount, seriesId, bookIdStr);
        DetailWorker.checkSeriesBookExist(bookToBeCheck, seriesId, identifier);
    }

    /**
     * 根据series数据更新BookIdStr
     */
    private void updateSeriesAndAddCount(boolean isBookIdNeedUpdate, String thumb, int addCount, int seriesId, String bookIdStr) throws SQLException {
        // Does nothing without a signed-in member, and that includes the series row update.
        if(MyApplication.instance.member != null) {
            ContentValues cv = new ContentValues();
            if(isBookIdNeedUpdate && !TextUtils.isEmpty(bookIdStr))
                cv.put("series_book_id", bookIdStr); //弹窗书籍集合字符串
            if(!TextUtils.isEmpty(thumb))
                cv.put("series_thumb", thumb);
            // The series update is skipped when neither book ids nor thumb were set, which is
            // always the case for calls from checkBookshelfSeriesAddCount.
            if(cv.size() != 0) {
                BookshelfDatabase.getInstance().update("series", cv, " series_id = " + seriesId, null);
            }
            // The count replaces the stored value rather than adding to it. A stored 2 followed by
            // a list change that adds 3 ids becomes 3, not 5. Zero or negative counts leave the
            // shelf row alone.
            if(addCount > 0) {//弹窗书籍数更新
                cv.clear();
                cv.put("item_add_book_count", addCount);//弹窗书籍数更改
                BookshelfDatabase.getInstance().update("book_shelf", cv, "member_id = " + MyApplication.instance.member.id + " and type = 2 and id = " + seriesId, null);
            }
        }
    }

    //-----------------------------------Channel
    /**
     * 增加频道列表并且调用插入频道图片列表
     */
    public void insertMyChannelList(ArrayList<Channel> channelList, int channelLocation) throws SQLException {
        // The whole location is replaced in one transaction. Its channels are deleted first, so an
        // empty list clears that location, and any failure rolls back to the previous channels.
        SQLiteDatabase db = BookshelfDatabase.getInstance().openDatabase();
        db.beginTransaction();
        try {
            db.delete("channel", "channel_location = " + channelLocation, null);
            if(!channelList.isEmpty()) {
                ContentValues cv = new ContentValues();
                int listSize = channelList.size();
                for (int i = 0; i < listSize; i++) {
                    Channel channel = channelList.get(i);
                    cv = getChannelTableValues(cv, channel);
                    // The channel row is inserted before putChannelCovers because that call clears
                    // the same ContentValues and reuses it for cover rows.
                    db.insert("channel", "channel_id", cv);
                    putChannelCovers(db, cv, channel.id, channel.seriesChannelCovers);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("fail to put channel list",e);
        } finally {
            db.endTransaction();
            BookshelfDatabase.getInstance().closeDatabase();
        }
    }

    /**
     * 插入频道封面图片链接
     */
    private void putChannelCovers(SQLiteDatabase db, ContentValues cv, int channelId, ArrayList<String> coverList) throws SQLException {
        // Replaces this channel's covers on the caller's database, inside the caller's
        // transaction. cover_order stores each list index so getChannelCovers can return the
        // covers in the same order.
        db.delete("channel_cover", "channel_id = " + channelId, null);
        for(int i = 0; i < coverList.size(); i++) {
            String cover = coverList.get(i);
            cv.clear();
            cv.put("channel_id", channelId);
            cv.put("series_channel_cover", cover);
            cv.put("cover_order", i);
            db.insert("channel_cover", "channel_id", cv);
        }
    }

    /**
     * 查询频道图片列表 根据频道Id
     */
    private ArrayList<String> getChannelCovers(int channelId) throws SQLException {
        ArrayList<String> coverList = new ArrayList<>();
        // Sorted by cover_order, the list index written by putChannelCovers.
        Cursor c = BookshelfDatabase.getInstance().query("channel_cover", new String[]{"series_channel_cover"}, "channel_id = " + channelId, null, null, null, "cover_order");
        try {
            if (c != null){
                while (c.moveToNext()) {
                    String seriesChannelCover = c.getString(c.getColumnIndex("series_channel_cover"));
                    coverList.add(seriesChannelCover);
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get channel cover",e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
        return coverList;
    }

    private ContentValues getChannelTableValues(ContentValues cv, Channel channel) {
        // Cleared first because insertMyChannelList passes in the same ContentValues that
        // putChannelCovers last filled with cover rows.
        cv.clear();
        cv.put("channel_id", channel.id);
        cv.put("channel_name", channel.name);
        cv.put("channel_show_type", channel.showType);
        cv.put("channel_show_in_client", channel.showInClient);
        cv.put("channel_type", channel.type);
        cv.put("channel_order", channel.order);
        cv.put("channel_series_id", channel.seriesIdStr);
        cv.put("channel_location", channel.location);
        cv.put("channel_identifier", channel.identifier);
        cv.put("channel_page_line_count", channel.pageLineCount);

        return cv;
    }

    /**
     * 从数据库获取Channel以及Series列表 根据频道显示类型
     */
    public ArrayList<Channel> getChannelData(int channelLocation) throws SQLException {
        ArrayList<Channel> channelList = new ArrayList<>();
        // Channels are read highest channel_order first. Both flags are false here, so every
        // series and book keeps pay status 1 and no download state, while getMyBookList still
        // loads a read record for each book.
        Cursor c = BookshelfDatabase.getInstance().query("channel", null, "channel_location = " + channelLocation, null, null, null, "channel_order DESC");
        try {
            if (c != null){
                boolean whetherGetPayInfo = false;
                boolean whetherGetBookStatus = false;
                // The paid series book id string is fetched once and passed down to every book
                // built for these channels.
                String payedSeriesIdStr = PayDAO.getInstance().getPayedSeriesBookIdStr();
                channelList = getMyChannelList(c, whetherGetPayInfo, whetherGetBookStatus, payedSeriesIdStr);
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get channel data",e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
        return channelList;
    }

    public ArrayList<Channel> getBookSetData(int channelLocation) throws SQLException {
        ArrayList<Channel> channelList = new ArrayList<>();
        // Same query as getChannelData, but with the pay lookup and download state turned on for
        // every series and book.
        Cursor c = BookshelfDatabase.getInstance().query("channel", null, "channel_location = " + channelLocation, null, null, null, "channel_order DESC");
        try {
            if (c != null){
                boolean whetherGetPayInfo = true;
                boolean whetherGetBookStatus = true;
                String payedSeriesIdStr = PayDAO.getInstance().getPayedSeriesBookIdStr();
                channelList = getMyChannelList(c, whetherGetPayInfo, whetherGetBookStatus, payedSeriesIdStr);
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get channel data",e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
        return channelList;
    }

    private ArrayList<Channel> getMyChannelList(Cursor c, boolean whetherGetPayInfo, boolean whetherGetBookStatus, String payedSeriesIdStr) throws SQLException {
        ArrayList<Channel> channelList = new ArrayList<>();
        ArrayList<Series> seriesList;
        // For each channel the loop runs further queries for its series, their books and its
        // covers while this cursor stays open.
        while (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("channel_id"));
            String name = c.getString(c.getColumnIndex("channel_name"));
            int type = c.getInt(c.getColumnIndex("channel_type"));
            int seriesBookPrintCount = 0;
            //按频道类型限制每个系列载入的书籍数
            switch (type) {
                // Types 1 to 3 load no books per series, type 4 loads at most 8, and any other
                // type loads all of them. getMyBookList reads 0 as none and -1 as no limit.
                case 1:
                case 2:
                case 3:
                    seriesBookPrintCount = 0;
                    break;
                case 4:
                    seriesBookPrintCount = 8;
                    break;
                default:
                    seriesBookPrintCount = -1;
                    break;
            }

            int order = c.getInt(c.getColumnIndex("channel_order"));
            String seriesIdStr = c.getString(c.getColumnIndex("channel_series_id"));
            int channeLocation = c.getInt(c.getColumnIndex("channel_location"));
            int showType = c.getInt(c.getColumnIndex("channel_show_type"));
            int showInClient = c.getInt(c.getColumnIndex("channel_show_in_client"));
            String channelIdentifier = c.getString(c.getColumnIndex("channel_identifier"));
            int linePageCount = c.getInt(c.getColumnIndex("channel_page_line_count"));
            // A channel with no series ids is left out of the result.
            if(!TextUtils.isEmpty(seriesIdStr)) {
                seriesList = getSeriesList(seriesIdStr, whetherGetPayInfo, payedSeriesIdStr, whetherGetBookStatus, seriesBookPrintCount);
                ArrayList<String> coverList = getChannelCovers(id);
                channelList.add(new Channel(id, type, linePageCount, name, showType, order, showInClient, channelIdentifier, seriesIdStr, channeLocation, seriesList, coverList));
            }
        }
        return channelList;
    }

    private ArrayList<Series> getSeriesList(String seriesIdStr, boolean whetherGetPayInfo, String payedSeriesIdStr, boolean whetherGetBookStatus, int seriesBookPrintCount) throws SQLException {
        ArrayList<Series> seriesList = new ArrayList<>();
        if(!TextUtils.isEmpty(seriesIdStr)) {
            // constructIdWithOrSql builds the series_id selection from the comma-separated id
            // string. Rows come back in database order and are put into id string order
            // afterwards.
            StringBuilder selection = DatabaseWorker.constructIdWithOrSql(seriesIdStr, "series_id");
            Cursor c = BookshelfDatabase.getInstance().query("series", null, selection.toString(), null, null, null, null);
            try {
                if (c != null){
                    while (c.moveToNext()) {
                        // Each series starts with pay status 1, which createMySeries may replace
                        // with a PayDAO lookup.
                        Series series = createMySeries(c, 1, whetherGetPayInfo, payedSeriesIdStr, whetherGetBookStatus, seriesBookPrintCount);
                        seriesList.add(series);
                    }
                    c.close();
                    seriesList = sortChannelSeries(seriesList, seriesIdStr);//排序频道系列
                }
            } catch (SQLException e) {
                throw new SQLException("fail get series",e);
            } finally {
                BookshelfDatabase.getInstance().closeDatabase();
            }
        }
        return seriesList;
    }

    public Series getSeriesById(int seriesId, int payed, boolean whetherGetPayInfo, String payedSeriesIdStr, boolean whetherGetBookStatus, int seriesBookPrintCount) throws SQLException {
        Series series = null;
        // Returns null when no row matches; when several rows match, the last one wins.
        Cursor c = BookshelfDatabase.getInstance().query("series", null, "series_id = " + seriesId, null, null, null, null);
        try {
            if (c != null){
                while (c.moveToNext()) {
                    series = createMySeries(c, payed, whetherGetPayInfo, payedSeriesIdStr, whetherGetBookStatus, seriesBookPrintCount);
                    // Unlike the series loaded for channels, this one also gets mBooksIndex from
                    // BookshelfDAO.
                    series.mBooksIndex = BookshelfDAO.getInstance().getMySeriesBookListIndex(series);
                }
                c.close();
            }
        } catch (SQLException e) {
            throw new SQLException("fail get series by id",e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
        return series;
    }

    /**
     * 从数据库载入系列对象
     */
    public Series createMySeries(Cursor c, int payedStatus, boolean whetherGetPayInfo, String payedSeriesIdStr, boolean whetherGetBookStatus, int seriesBookPrintCount) throws SQLException {
        int id = c.getInt(c.getColumnIndex("series_id"));
        String identifier = c.getString(c.getColumnIndex("series_identifier"));
        int companyId = c.getInt(c.getColumnIndex("series_company_id"));
        String companyIdentifier = c.getString(c.getColumnIndex("series_company_identifier"));
        String name = c.getString(c.getColumnIndex("series_name"));
        int type = c.getInt(c.getColumnIndex("series_type"));
        String cover = c.getString(c.getColumnIndex("series_cover"));
        String bookIdStr = c.getString(c.getColumnIndex("series_book_id"));
        int sellStatus = c.getInt(c.getColumnIndex("series_sell_status"));
        double curPrice = c.getDouble(c.getColumnIndex("series_current_price"));
        double oriPrice = c.getDouble(c.getColumnIndex("series_original_price"));
        String url = c.getString(c.getColumnIndex("series_url"));
        String channelCover = c.getString(c.getColumnIndex("series_channel_cover"));
        String thumb = c.getString(c.getColumnIndex("series_thumb"));
        long updateTime = c.getLong(c.getColumnIndex("update_time"));
        long validPeriod = c.getLong(c.getColumnIndex("series_valid_period"));

        // The pay lookup runs only when it is requested, the caller passed status 1 and a member
        // is signed in. Any other passed status, such as 2, is kept as given.
        if(whetherGetPayInfo && payedStatus == 1 && MyApplication.instance.member != null) {
            payedStatus = PayDAO.getInstance().getItemPayStatus(MyApplication.instance.member.id, id, 2, null);
        }
        // The series pay status is handed to every book, so a series status of 2 marks all its
        // books paid without further lookups.
        ArrayList<Book> bookList = getMyBookList(bookIdStr, whetherGetPayInfo, payedStatus, payedSeriesIdStr, whetherGetBookStatus, seriesBookPrintCount);

        return new Series(id, identifier, companyId, companyIdentifier, name, type, cover, thumb, sellStatus, curPrice, oriPrice, url, channelCover, bookIdStr, bookList, 0, null, payedStatus, 0, 0, updateTime, validPeriod);
    }

    /**
     *  需要参数，付款状态，目录编号集合
     */
    private ArrayList<Book> getMyBookList(String bookIds, boolean whetherGetPayInfo, int seriesPayedStatus, String payedSeriesBookIdStr, boolean whetherGetBookStatus, int seriesBookPrintCount) throws SQLException {
        ArrayList<Book> bookList = new ArrayList<>();
        if(!TextUtils.isEmpty(bookIds)) {
            StringBuilder selection = DatabaseWorker.constructIdWithOrSql(bookIds, "book_id");
            Cursor c = BookshelfDatabase.getInstance().query("book", null, selection.toString(), null, null, null, null);
            try {
                if (c != null){
                    // With a limit of 0 the loop stops before reading any row, so the list stays
                    // empty. Any other limit reads and builds every matching row, including its
                    // read record lookup, before the cap is applied.
                    while (c.moveToNext() && seriesBookPrintCount != 0) {
                        Book book = createMyBook(c, whetherGetPayInfo, seriesPayedStatus, payedSeriesBookIdStr, whetherGetBookStatus, true);
                        bookList.add(book);
                    }
                    c.close();
                    // The sort follows the order of bookIds and itself stops adding books once the
                    // limit is reached.
                    bookList = sortSeriesBooks(bookList, bookIds, seriesBookPrintCount);//弹窗书籍排序
                    //根据弹窗类型限制导入书籍数量
                    if(seriesBookPrintCount != -1) {
                        // Removes books from the end until the list holds seriesBookPrintCount.
                        // For example, 10 books with a limit of 8 loses the last 2.
                        int listSize = bookList.size();
                        if (listSize > 0 && listSize > seriesBookPrintCount) {
                            for(int i = 0; i < listSize - seriesBookPrintCount; i++) {
                                bookList.remove(bookList.size() - 1);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new SQLException("fail to get books",e);
            } finally {
                BookshelfDatabase.getInstance().closeDatabase();
            }
        }
        return bookList;
    }

    /**
     * 从数据库中读取Book
     */
    public Book createMyBook(Cursor c, boolean whetherGetPayInfo, int seriesPayedStatus, String payedSeriesBookIdStr, boolean whetherGetBookStatus, boolean whetherNeedCheckReadRecord) throws SQLException {
        int id = c.getInt(c.getColumnIndex("book_id"));
        String identifier = c.getString(c.getColumnIndex("book_identifier"));
        int companyId = c.getInt(c.getColumnIndex("book_company_id"));
        String companyIdentifier = c.getString(c.getColumnIndex("book_company_identifier"));
        int page = c.getInt(c.getColumnIndex("book_page"));
        String name = c.getString(c.getColumnIndex("book_name"));
        int charge = c.getInt(c.getColumnIndex("book_charge"));
        double currentPrice = c.getDouble(c.getColumnIndex("book_current_price"));
        double originalPrice = c.getDouble(c.getColumnIndex("book_original_price"));
        String cover = c.getString(c.getColumnIndex("book_cover"));
        String author = c.getString(c.getColumnIndex("book_author"));
        String copyright = c.getString(c.getColumnIndex("book_copyright"));
        String intro = c.getString(c.getColumnIndex("book_intro"));
        long updateTime = c.getLong(c.getColumnIndex("update_time"));
        long discountStart = c.getLong(c.getColumnIndex("discount_start"));
        long discountEnd = c.getLong(c.getColumnIndex("discount_end"));
        double discountPrice = c.getDouble(c.getColumnIndex("discount_price"));
        int trialPage = c.getInt(c.getColumnIndex("book_trial_page"));
        int type = c.getInt(c.getColumnIndex("book_type"));
        long validPeriod = c.getLong(c.getColumnIndex("book_valid_period"));

        // Pay status 1 is the default when pay info is not requested or no member is signed in. A
        // series status of 2 makes the book 2 directly; otherwise PayDAO is asked with type 1 and
        // the paid series book id string.
        int payedStatus = 1;
        if(whetherGetPayInfo) {
            if(seriesPayedStatus == 2) {//所属系列已付款时书籍视为已付款
                payedStatus = 2;
            } else if(MyApplication.instance.member != null){//检查book付款状态
                payedStatus = PayDAO.getInstance().getItemPayStatus(MyApplication.instance.member.id, id, 1, payedSeriesBookIdStr);
            }
        }

        // Both values default to 1 when read records are not requested. The casts expect
        // getLastPageNo to return an Integer in slot 0 and a Float in slot 1.
        int lastPageOverRead = 1;
        float percent = 1;
        if(whetherNeedCheckReadRecord) {
            Object[] objArr = getLastPageNo(id, type);
            lastPageOverRead = (Integer)objArr[0];
            percent = (Float)objArr[1];
        }
        int dStatus = 0;
        int dProgress = 0;
        // Download status and progress stay 0 unless requested. When requested, they come from
        // BookViewerWorker by book id.
        if(whetherGetBookStatus) {
            BookDownloadInfo bookDownloadInfo = BookViewerWorker.getInstance().getBookDownloadInfo(id);
            dStatus = bookDownloadInfo.dStatus;
            dProgress = bookDownloadInfo.dProgress;
        }

        return new Book(id, identifier, companyId, companyIdentifier, name, author, copyright, charge, cover, currentPrice, originalPrice, intro, page, payedStatus, lastPageOverRead, dStatus, dProgress, updateTime, discountStart, discountEnd, discountPrice, trialPage, type, percent, validPeriod);
    }

    /**
     * Type 1 is read from the epub record, types 2 and 3 from the lesson record, and all other
     * types from the PDF read_record with percent 0. Without a member every type gives page 0.
     */
    private Object[] getLastPageNo(int bookId, int type) throws SQLException {
        // The fresh two-slot array is filled only by the PDF branch; the other branches replace it
        // with the array ViewerDAO returns.
        Object[] objects = new Object[2];
        if(type == 1 && MyApplication.instance.member != null) {//Epub
            objects = ViewerDAO.getInstance().getEpubReadRecordByBookId(bookId, MyApplication.instance.member.id);
        } else if ((type == 2 || type == 3) && MyApplication.instance.member != null) {
            objects = ViewerDAO.getInstance().getLessonLastReadRecord(bookId, MyApplication.instance.member.id);
        } else {
            objects[0] = getPdfLastPageNo(bookId);
            objects[1] = 0f;
        }
        return objects;
    }

    // PDF
    private int getPdfLastPageNo(int bookId) throws SQLException{
        // Returns 0 without a member or without a matching read_record row, and the last row read
        // wins when there are several. insertReadRecord deletes any existing row for the book and
        // member before inserting.
        int pageNo = 0;
        if(MyApplication.instance.member != null) {
            String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(MyApplication.instance.member.id)};
            String selection = "book_id = ? and member_id = ?";
            Cursor c = BookshelfDatabase.getInstance().query("read_record", new String[]{"last_page_no"}, selection, selectionArgs, null, null, null);
            try {
                if (c != null) {
                    while (c.moveToNext()) {
                        pageNo = c.getInt(c.getColumnIndex("last_page_no"));
                    }
                    c.close();
                }
            } catch (Exception e) {
                throw new SQLException("fail to get last page no");
            } finally {
                BookshelfDatabase.getInstance().closeDatabase();
            }
        }
        return pageNo;
    }

    /**
     * 安排频道序列
     */
    private ArrayList<Series> sortChannelSeries(ArrayList<Series> inOriSeriesList, String seriesIdStr) {
        // Puts series into the order of the comma-separated ids. Lists with fewer than two
        // entries, or an empty id string, come back unchanged. When reordering happens, series
        // whose id is not in the string are dropped and non-numeric pieces are skipped. Example:
        // ids 7,3,9 with loaded [3, 9, 7] give [7, 3, 9].
        ArrayList<Series> newSeriesList = null;
        if(!inOriSeriesList.isEmpty() && inOriSeriesList.size() > 1 && !TextUtils.isEmpty(seriesIdStr)) {
            newSeriesList = new ArrayList<>();
            String[] idStrArray = seriesIdStr.split(",");
            for (String s : idStrArray) {
                try {
                    if(!TextUtils.isEmpty(s)) {
                        int id = Integer.parseInt(s);
                        for (Series series : inOriSeriesList) {
                            if (series.id == id) {
                                // The removal from the list being iterated is followed at once by
                                // break, so the for-each loop never continues over the modified
                                // list. Removing found items also shortens the later searches.
                                inOriSeriesList.remove(series);
                                newSeriesList.add(series);
                                //找到该数值，跳出循环
                                break;
                            }
                        }
                    }
                } catch (NumberFormatException e) {}
            }
        }
        return newSeriesList == null ? inOriSeriesList : newSeriesList;
    }

    /**
     * 安排弹窗内书籍顺序
     */
    private ArrayList<Book> sortSeriesBooks(ArrayList<Book> inOriBookList, String bookIdStr, int seriesBookPrintCount) {
        // Same reordering as sortChannelSeries, plus an optional limit. Ids 5,2,8,1 with a limit
        // of 2 give [5, 2], and -1 means no limit. Unlike the series version, a non-numeric piece
        // is not caught, so it reaches getMyBookList's catch and becomes SQLException.
        ArrayList<Book> newBookList = null;
        if(!inOriBookList.isEmpty() && inOriBookList.size() > 1 && !TextUtils.isEmpty(bookIdStr)) {
            newBookList = new ArrayList<>();
            String[] idStrArray = bookIdStr.split(",");
            int addCount = 0;
            for (String s : idStrArray) {
                int id = Integer.parseInt(s);
                for (Book book : inOriBookList) {
                    if (book.id == id) {
                        inOriBookList.remove(book);
                        newBookList.add(book);
                        addCount++;
                        break;
                    }
                }

                //根据弹窗类型限制导入书籍数量
                if(seriesBookPrintCount != -1 && addCount >= seriesBookPrintCount) {
                    break;
                }
            }
        }

        return newBookList != null ? newBookList : inOriBookList;
    }

    /**
     * 根据id查询Book对象
     * @param seriesPayed 系列支付状态
     */
    public Book getMyBookById(int bookId, boolean whetherGetPayInfo, int seriesPayed, String payedSeriesIdStr, boolean whetherGetBookStatus, boolean whetherNeedCheckReadRecord) throws SQLException {
        Book book = null;
        // Returns null when the book has no row; when several rows match, the last one wins.
        Cursor c = BookshelfDatabase.getInstance().query("book", null, "book_id = " + bookId, null, null, null, null);
        try {
            if (c != null){
                while (c.moveToNext()) {
                    book = createMyBook(c, whetherGetPayInfo, seriesPayed, payedSeriesIdStr, whetherGetBookStatus, whetherNeedCheckReadRecord);

                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get book with payed by id",e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
        return book;
    }

    public Book getMyBookForDownload(int bookId) throws SQLException {
        // Plain book data only: no pay lookup, no download state and no read record, with series
        // pay status 1.
        return getMyBookById(bookId, false, 1, null, false, false);
    }

    public Book getMyBookForViewer(int bookId) throws SQLException {
        // Everything the viewer needs: pay status checked against the paid series book ids, plus
        // download state and the last read position.
        String payedSeriesIdStr = PayDAO.getInstance().getPayedSeriesBookIdStr();
        return getMyBookById(bookId, true, 1, payedSeriesIdStr, true, true);
    }

    //------------------------------------Category相关
    /**
     * 设定索引列表
     */
    public void putCategoryList(ArrayList<Category> categoryList) throws SQLException {
        // An empty list leaves the stored categories as they are. A non-empty list replaces the
        // whole table in a single transaction, with the 1 = 1 condition deleting every row first.
        if(!categoryList.isEmpty()) {
            SQLiteDatabase db = BookshelfDatabase.getInstance().openDatabase();
            db.beginTransaction();
            try {
                db.delete("category", "1 = 1", null);
                ContentValues cv = new ContentValues();
                int listSize = categoryList.size();
                for (int i = 0; i < listSize; i++) {
                    Category category = categoryList.get(i);
                    cv.clear();
                    cv.put("category_id", category.id);
                    cv.put("category_name", category.name);
                    cv.put("category_book_count", category.count);
                    cv.put("category_order", category.order);
                    cv.put("category_open_book_count", category.openCount);
                    db.insert("category", "category_id", cv);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("fail to put index list",e);
            } finally {
                db.endTransaction();
                BookshelfDatabase.getInstance().closeDatabase();
            }
        }
    }

    /**
     * 根据id清空目录下的child
     */
    public void clearChileCategoryById(int id) throws SQLException {
        // Deletes every child row under the given parent id. putCategoryChildrenList on its own
        // only updates or inserts, so this is what removes children that are missing from a new
        // list.
        String whereClause = "category_parent_id = ?";
        String[] whereArgs = new String[]{String.valueOf(id)};
        BookshelfDatabase.getInstance().delete("category_child", whereClause, whereArgs);
    }

    /**
     * 设定根据id更新child
     */
    public void putCategoryChildrenList(ArrayList<CategoryChild> categoryChildList, int categoryId) throws SQLException {
        if(!categoryChildList.isEmpty()) {
            ContentValues cv = new ContentValues();
            SQLiteDatabase db = BookshelfDatabase.getInstance().openDatabase();
            db.beginTransaction();
            // Ids are read across all parents, so a child id already stored under another parent
            // is updated and moved to categoryId rather than inserted again.
            ArrayList<Integer> idList = getIdList(db, "category_child", "category_child_id");
            try {
                for (int i = 0; i < categoryChildList.size(); i++) {
                    CategoryChild categoryChild = categoryChildList.get(i);
                    cv.clear();
                    cv.put("category_child_id", categoryChild.id);
                    cv.put("category_parent_id", categoryId);
                    cv.put("category_name", categoryChild.name);
                    cv.put("category_book_count", categoryChild.count);
                    cv.put("category_order", categoryChild.order);
                    cv.put("category_open_book_count", categoryChild.openCount);
                    if (idList.contains(categoryChild.id)) {
                        // Matches on the child id alone; the written values also set the parent to
                        // categoryId.
                        db.update("category_child", cv, "category_child_id = " + categoryChild.id, null);
                    } else {
                        db.insert("category_child", "category_child_id", cv);
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("put category children list error", e);
            } finally {
                db.endTransaction();
                BookshelfDatabase.getInstance().closeDatabase();
            }
        }
    }

    /**
     * 获取页面相关index
     */
    public ArrayList<Category> getCategories() throws SQLException {
        ArrayList<Category> categories = new ArrayList<>();
        // Sorted by category_order. Each category runs its own children query while this cursor is
        // open.
        Cursor c = BookshelfDatabase.getInstance().query("category", null, null, null, null, null, "category_order");
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    int id = c.getInt(c.getColumnIndex("category_id"));
                    int count = c.getInt(c.getColumnIndex("category_book_count"));
                    String name = c.getString(c.getColumnIndex("category_name"));
                    int order = c.getInt(c.getColumnIndex("category_order"));
                    int openCount = c.getInt(c.getColumnIndex("category_open_book_count"));
                    ArrayList<CategoryChild> categoryChildList = getCategoryChildren(id);

                    // A category is hidden only when it has no books and no children. For example,
                    // count 0 with one child is still listed.
                    if(!(count == 0 && categoryChildList.isEmpty())) {
                        categories.add(new Category(id, name, count, categoryChildList, order, openCount));
                    }
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get categories",e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
        return categories;
    }

    /**
     * 根据Id获取分类的child元素集合
     */
    private ArrayList<CategoryChild> getCategoryChildren(int parentId) throws SQLException {
        ArrayList<CategoryChild> categoryChildList = new ArrayList<>();
        // Children come back sorted by category_order, for the given parent only.
        Cursor c = BookshelfDatabase.getInstance().query("category_child", null, "category_parent_id = " + parentId, null, null, null, "category_order");
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    int id = c.getInt(c.getColumnIndex("category_child_id"));
                    int pid = c.getInt(c.getColumnIndex("category_parent_id"));
                    int order = c.getInt(c.getColumnIndex("category_order"));
                    String name = c.getString(c.getColumnIndex("category_name"));
                    int count = c.getInt(c.getColumnIndex("category_book_count"));
                    int openCount = c.getInt(c.getColumnIndex("category_open_book_count"));
                    categoryChildList.add(new CategoryChild(id, pid, name, count, order, openCount));
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get child list",e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
        return categoryChildList;
    }

    /**
     * 更新分类的开放书籍数，分类更新返回-1时改为更新子分类
     */
    public void whetherUpdateCategory(int id, int openCount) throws SQLException {
        ContentValues cv = new ContentValues();
        cv.put("category_open_book_count", openCount);
        // Falls back to category_child only when the wrapper's update returns -1; any other return
        // value, including 0, ends here. The child row is matched on category_child_id and gets
        // the same open count.
        int count = BookshelfDatabase.getInstance().update("category", cv, "category_id = ?", new String[]{String.valueOf(id)});
        if(count == -1) {
            BookshelfDatabase.getInstance().update("category_child", cv, "category_child_id = " + id, null);
        }
    }

    //-------------------------------------------------------------------热词
    /**
     * 保存关键词
     */
    public void putKeywordList(ArrayList<String> keywordList) throws SQLException {
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = BookshelfDatabase.getInstance().openDatabase();
        db.beginTransaction();
        try {
            // Unlike putCategoryList, an empty list still runs this delete, which clears every
            // stored keyword.
            db.delete("search", "1 = 1", null);
            for(int i = 0; i < keywordList.size(); i++) {
                String keyword = keywordList.get(i);
                cv.clear();
                cv.put("search_keyword", keyword);
                db.insert("search", "search_keyword", cv);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new SQLException("put keyword list error", e);
        } finally {
            db.endTransaction();
            BookshelfDatabase.getInstance().closeDatabase();
        }
    }

    /**
     * 获取关键词
     */
    public ArrayList<String> getKeywordList() throws SQLException {
        // Returns null only when the cursor is null; an empty table gives an empty list.
        ArrayList<String> keywordList = null;
        Cursor c = BookshelfDatabase.getInstance().query("search", null, null, null, null, null, null);
        try {
            if(c != null) {
                keywordList = new ArrayList<>();
                while(c.moveToNext()) {
                    String keyword = c.getString(c.getColumnIndex("search_keyword"));
                    keywordList.add(keyword);
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get keyword list", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
        return keywordList;
    }

    //----------------------------------------------------------------记录搜索词
    /**
     * 插入搜索记录
     */
    public void putSearchRecord(String word) throws SQLException {
        // Nothing is stored without a member. A word already saved for this member is updated with
        // a new search_time instead of being inserted twice, which moves it to the top of
        // getSearchRecord.
        if(MyApplication.instance.member != null) {
            ContentValues cv = new ContentValues();
            cv.put("member_id", MyApplication.instance.member.id);
            cv.put("search_word", word);
            cv.put("search_time", System.currentTimeMillis());
            // The member id is concatenated into the text while the word is bound as an argument,
            // so the word is matched as a literal value.
            String selection = "member_id = " + MyApplication.instance.member.id + " and search_word = ?";
            String[] selectionArgs = new String[]{word};
            Cursor c = BookshelfDatabase.getInstance().query("search_record", new String[]{"member_id"}, selection, selectionArgs, null, null, null);
            try {
                int count = 0;
                if (c != null) {
                    count = c.getCount();
                    c.close();
                }
                if (count == 0) {
                    BookshelfDatabase.getInstance().insert("search_record", "member_id", cv);
                } else {
                    BookshelfDatabase.getInstance().update("search_record", cv, selection, selectionArgs);
                }
            } catch (Exception e) {
                throw new SQLException("fail to put search record",e);
            } finally {
                BookshelfDatabase.getInstance().closeDatabase();
            }
        }
    }

    /**
     * 获取搜索记录
     */
    public ArrayList<String> getSearchRecord() throws SQLException {
        ArrayList<String> searchHistoryList = null;
        if(MyApplication.instance.member != null) {
            // Returns null without a member; otherwise it returns at most the 20 newest words,
            // newest first.
            String sql = "SELECT search_word FROM search_record  WHERE member_id = " + MyApplication.instance.member.id + " ORDER BY search_time DESC LIMIT 20";
            Cursor c = BookshelfDatabase.getInstance().rawQuery(sql, null);
            try {
                if (c != null) {
                    searchHistoryList = new ArrayList<>();
                    while (c.moveToNext()) {
                        String searchWord = c.getString(c.getColumnIndex("search_word"));
                        searchHistoryList.add(searchWord);
                    }
                    c.close();
                }
            } catch (Exception e) {
                throw new SQLException("fail to get search record", e);
            } finally {
                BookshelfDatabase.getInstance().closeDatabase();
            }
        }
        return searchHistoryList;
    }

    /**
     * 清空搜索记录
     */
    public void clearSearchRecord() throws SQLException {
        if(MyApplication.instance.member != null) {
            // Removes only the signed-in member's search history.
            BookshelfDatabase.getInstance().delete("search_record", " member_id = " + MyApplication.instance.member.id, null);
        }
    }
    //-------------------------------------------------------------收藏
    /**
     * 向数据库加入收藏 # 向数据库插入一行收藏记录
     */
    public long insertCollWithCollCheck(int memberId, int goodsId, int type) throws SQLException {
        // result stays -1 when the item is already collected, any argument is -1, or the insert
        // itself returns -1. Only a result other than -1 sends the broadcasts and the statistic.
        long result = -1;
        int collStatus = getItemCollStatus(goodsId, type, memberId);
        /*
        * 未收藏且参数有效时插入收藏记录
        * */
        if(collStatus == 0 && memberId != -1 && goodsId != -1 && type != -1) {
            result = insertCollTable(memberId, goodsId, type);
        }
        if(result != -1) {
            // Type 1 notifies the book detail and any other type the series detail. The shelf
            // broadcast and the addBookshelf statistic follow in both cases.
            if(type == 1) {
                BroadcastTool.sendBookAddCollToDetail(goodsId);
            } else {
                BroadcastTool.sendSeriesAddCollToDetail(goodsId);
            }

            BroadcastTool.sendAddDelCollectionToBS();
            StatisticWorker.addBookshelf(goodsId, MyApplication.instance.appInfo.companyId, type);
        }
        return result;
    }

    /*
    *向数据库插入一行收藏记录
    * goodsId bookId 或者 seriesId
    * */
    private long insertCollTable(int memberId, int goodsId, int type) throws SQLException {
        // order_no starts at 0 and add_time is the current time in milliseconds. The insert result
        // is returned unchanged, and callers compare it with -1.
        long result;
        ContentValues cv = new ContentValues();
        cv.put("member_id", memberId);
        cv.put("id", goodsId);
        cv.put("type", type);
        cv.put("add_time", System.currentTimeMillis());
        cv.put("order_no", 0);
        result = BookshelfDatabase.getInstance().insert("book_shelf", "id", cv);
        return result;
    }

    public void delCollBookFromList(ArrayList<ShelfItem> shelfItemList) throws SQLException {
        // Deletes only type 1 shelf rows for the signed-in member, one delete per item matched by
        // its goods id; series rows are never matched.
        if(MyApplication.instance.member != null) {
            String selection;
            for (ShelfItem shelfItem : shelfItemList) {
                selection = "member_id = " + MyApplication.instance.member.id +
                        " and id = " + shelfItem.goods.id +
                        " and type = 1";
                BookshelfDatabase.getInstance().delete("book_shelf", selection, null);
            }
        }
    }

    public long whetherAddCollInViewerLogin(int bookId) throws SQLException {
        // Adds the book to the shelf if it is not already there, without the broadcasts or
        // statistic of insertCollWithCollCheck. Returns -1 with no member, when already collected,
        // or when the insert returns -1.
        long result = -1;
        if(MyApplication.instance.member != null) {
            int collStatus = getItemCollStatus(bookId, 1, MyApplication.instance.member.id);
            if(collStatus == 0) {
                result = insertCollTable(MyApplication.instance.member.id, bookId, 1);
            }
        }
        return result;
    }

    /**
     * 从数据库检查是否收藏
     */
    public int getItemCollStatus(int goodsId, int type, int memberId) throws SQLException {
        // 1 when any shelf row matches member, id and type, otherwise 0; a null cursor also gives
        // 0.
        int collStatus = 0;
        String selection = " member_id = " + memberId + " and id = " + goodsId + " and type = " + type;
        String[] columns = new String[]{ "id" };
        Cursor c = BookshelfDatabase.getInstance().query("book_shelf", columns, selection, null, null, null, null);
        try {
            if (c != null){
                collStatus = c.getCount() != 0 ? 1 : 0;
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to check coll",e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
        return collStatus;
    }

    //--------------------------------------------------------插入阅读记录
    /**
     * 插入阅读记录
     */
    public void insertReadRecord(int bookId, int lastPageNo) throws SQLException {
        // Deleting and then inserting keeps one row per book and member with the newest page and
        // time. The two steps are separate calls with no transaction around them.
        if(MyApplication.instance.member != null) {
            ContentValues cv = new ContentValues();
            cv.put("member_id", MyApplication.instance.member.id);
            cv.put("book_id", bookId);
            cv.put("last_page_no", lastPageNo);
            cv.put("last_read_time", System.currentTimeMillis());

            String whereClause = "book_id = ? and member_id = ?";
            String[] whereArgs = new String[]{String.valueOf(bookId), String.valueOf(MyApplication.instance.member.id)};
            BookshelfDatabase.getInstance().delete("read_record", whereClause, whereArgs);

            BookshelfDatabase.getInstance().insert("read_record", "book_id", cv);
        }
    }

    public void deleteReadRecordByIds(ArrayList<Integer> readRecordIdList) throws SQLException {
        // One delete per book id, limited to the signed-in member's records.
        if(MyApplication.instance.member != null) {
            for (Integer id : readRecordIdList) {
                String whereClause = "book_id = ? and member_id = ?";
                String[] whereArgs = new String[]{String.valueOf(id), String.valueOf(MyApplication.instance.member.id)};
                BookshelfDatabase.getInstance().delete("read_record", whereClause, whereArgs);
            }
        }
    }

    public void deleteReadRecordByMember() throws SQLException {
        // Clears every read record of the signed-in member.
        if(MyApplication.instance.member != null) {
            String whereClause = "member_id = ?";
            String[] whereArgs = new String[]{String.valueOf(MyApplication.instance.member.id)};
            BookshelfDatabase.getInstance().delete("read_record", whereClause, whereArgs);
        }
    }

    //(************************************************************消息
    /**
     * 保存信息到本地
     */

    public void putMessageList(ArrayList<Message> msgList, int userId) throws SQLException {
        //非空
        if(!msgList.isEmpty()) {
            // Every message is inserted without a duplicate check, all in one transaction that
            // rolls back as a whole on failure.
            ContentValues cv = new ContentValues();
            int listSize = msgList.size();
            SQLiteDatabase db = BookshelfDatabase.getInstance().openDatabase();
            db.beginTransaction();
            try {
                for(int i = 0; i < listSize; i++) {
                    Message msg = msgList.get(i);
                    cv.clear();
                    cv.put("member_id", msg.memberId);
                    cv.put("member_type", msg.memberType);
                    cv.put("message_read_status", msg.readStatus);
                    cv.put("message_content", msg.content);
                    cv.put("message_title", msg.title);
                    cv.put("message_id", msg.id);
                    cv.put("message_time", msg.time);
                    cv.put("accessory_type", msg.msgType);
                    cv.put("accessory_content", msg.msgContent);
                    cv.put("accessory_accessory", msg.msgAccessory);
                    db.insert("message", "member_id", cv);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                throw new SQLException("put msg list error", e);
            } finally {
                db.endTransaction();
                BookshelfDatabase.getInstance().closeDatabase();
            }
        }
        // Runs after the transaction has ended, and also for an empty list; PayDAO receives the
        // same list and user id.
        PayDAO.getInstance().insertOrUpdatePurchaseByMsgList(msgList, userId);
    }

    public ArrayList<Message> getMessage(int id, int memberType) throws SQLException {
        ArrayList<Message> msgList = new ArrayList<>();
        // Messages come back newest first. The paid series book id string is fetched once and
        // reused for every message's goods lookup.
        String selection = " member_id = " + id + " and member_type = " + memberType;

        String payedSeriesIdStr = PayDAO.getInstance().getPayedSeriesBookIdStr();
        Cursor c = BookshelfDatabase.getInstance().query("message", null, selection, null, null, null, "message_time DESC");
        try {
            if (c != null) {
                while(c.moveToNext()) {
                    int msgId = c.getInt(c.getColumnIndex("message_id"));
                    int readStatus = c.getInt(c.getColumnIndex("message_read_status"));
                    long time = c.getLong(c.getColumnIndex("message_time"));
                    String msgContent = c.getString(c.getColumnIndex("message_content"));
                    String msgTitle = c.getString(c.getColumnIndex("message_title"));
                    int accType = c.getInt(c.getColumnIndex("accessory_type"));
                    String accContent = c.getString(c.getColumnIndex("accessory_content"));
                    String accAcc = c.getString(c.getColumnIndex("accessory_accessory"));
                    // Each message with a numeric attachment id loads its book or series, so one
                    // message can trigger several nested queries.
                    Goods goods = getMsgGoods(accType, accContent, payedSeriesIdStr);
                    int goodsPayStatus;
                    if(goods == null) {
                        goodsPayStatus = 1;
                    } else {
                        goodsPayStatus = goods.payed;
                    }

                    boolean shouldAdd = true;
                    // Book (1) and series (2) messages are dropped when their item is not stored
                    // locally. Other types are always kept, with pay status 1 when no goods were
                    // found.
                    if(accType == 1 || accType == 2) {
                        if(goods != null) {
                            shouldAdd = true;
                        } else {
                            shouldAdd = false;
                        }
                    }

                    if(shouldAdd) {
                        msgList.add(new Message(msgId, msgContent, msgTitle, time, accType, accContent, accAcc, goodsPayStatus, goods, readStatus, id, memberType));
                    }
                }

                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get message",e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }

        return msgList;
    }

    private Goods getMsgGoods(int accType, String accContent, String seriesStr) throws SQLException{
        // Empty or non-numeric attachment content yields null. Books are loaded with pay info but
        // without download or read data. Series are loaded with pay info and a limit of -1,
        // meaning all of their books.
        Goods goods = null;
        if(!TextUtils.isEmpty(accContent)) {
            try {
                int id = Integer.parseInt(accContent);
                if(accType == 1) {
                    goods = getMyBookById(id, true, 1, seriesStr,  false, false);
                } else if(accType == 2) {
                    goods = getSeriesById(id, 1, true, seriesStr, false, -1);
                }
            }catch (NumberFormatException ignored) {}
        }
        return goods;
    }

    /**
     * 更新信息已读状态
     */
    public void updateMessageReadById(int id, int accountId) throws SQLException {
        ContentValues cv = new ContentValues();
        // Read status 2 marks the message read; getNotReadMsgCount counts rows still at 1.
        cv.put("message_read_status", 2);
        String selection = "member_id = " + accountId + " and message_id = " + id;
        BookshelfDatabase.getInstance().update("message", cv, selection, null);
    }

    public int getNotReadMsgCount(int accountId) throws SQLException {
        // Counts only rows with read status 1; the member id is concatenated into the selection.
        String selection = "member_id = " + accountId + " and message_read_status = 1";
        int count = 0;
        Cursor c = BookshelfDatabase.getInstance().query("message", new String[]{"message_id"}, selection, null, null, null, null);
        try {
            if (c != null){
                count = c.getCount();
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get not read message count",e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
        return count;
    }

    /**
     * 更新购买列表Item
     */
    public void updateItemByPurchaseList(ArrayList<Purchase> purchaseList) throws SQLException {
        // For each purchase, prepares the book or series fields. It then updates the local row,
        // or, when the item is missing or a series has no stored book list, asks DetailWorker to
        // fetch the item instead of writing.
        ContentValues cv = new ContentValues();
        for(Purchase purchase : purchaseList) {
            String tblName;
            String where;
            cv.clear();
            // Type 1 is a book; every other type is treated as a series. For a series, the cover
            // goes into series_thumb only when it is non-empty.
            if(purchase.type == 1) {
                tblName = "book";
                where = "book_id = " + purchase.id;

                cv.put("book_id", purchase.id);
                cv.put("book_name", purchase.name);
                cv.put("book_cover", purchase.cover);
                cv.put("book_author", purchase.author);
                cv.put("book_valid_period", purchase.validPeriod);

            } else {
                tblName = "series";
                where = "series_id = " + purchase.id;

                cv.put("series_name", purchase.name);
                cv.put("series_valid_period", purchase.validPeriod);
                if(!TextUtils.isEmpty(purchase.cover))
                    cv.put("series_thumb", purchase.cover);
            }

            if(!itemIsExistsWithSeriesBookStrCheck(purchase.type, purchase.id)) {
                DetailWorker.getAndUpdateItemById(purchase.id, purchase.type, purchase.companyId, purchase.companyIdentifier, purchase.identifier, null);
            } else {
                BookshelfDatabase.getInstance().update(tblName, cv, where, null);
            }

        }
    }

    /**
     * 弹窗数量清零
     */
    public void setAddCountDef(int id) throws SQLException {
        // Resets the popup count that updateSeriesAndAddCount sets, for the signed-in member's
        // shelf entry of this series.
        if(MyApplication.instance.member != null) {
            ContentValues cv = new ContentValues();
            cv.put("item_add_book_count", 0);
            BookshelfDatabase.getInstance().update("book_shelf", cv, "member_id = " + MyApplication.instance.member.id + " and type = 2 and id = " + id, null);
        }
    }

    public String getSeriesBookId(int id) throws SQLException {
        // Returns an empty string when the series has no row. When it does, it returns whatever
        // the column holds, which can be null, and the last row wins.
        String bookIdStr = "";
        Cursor c = BookshelfDatabase.getInstance().query("series", new String[]{ "series_book_id" }, "series_id = " + id, null, null, null, null);
        try {
            if (c != null){
                while (c.moveToNext()) {
                    bookIdStr = c.getString(c.getColumnIndex("series_book_id"));
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get series book id",e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
        return bookIdStr;
    }


    //*************************************** 服务列表 查询，对比，插入
    public void putServiceList(ArrayList<ServiceModel> serList, int id) throws SQLException {
        // A null or empty list returns at once. Queries use the id argument as the member, while
        // the stored service_member_id comes from each service's own memberId.
        if (serList == null || serList.isEmpty())
            return;

        ContentValues cv = new ContentValues();
        for(ServiceModel ser : serList) {
            setServiceCV(cv, ser.id, ser.memberId, ser.title, ser.date, ser.content, ser.url, ser.readType);
            cv.put("service_type", ser.type);
            // Example: a service stored with read type -1 arrives with read type 1. No row matches
            // type 1, so insertJoinService deletes the -1 row and inserts the new one, moving the
            // service from the read list to the join list.
            boolean isExist = serviceIsExistByType(ser.id, id, ser.readType);
            if (isExist) {
                // The update matches service and member regardless of read type.
                updateServiceByMemberId(cv, ser.id, id);
            } else {
                insertJoinService(id, cv, ser.id);
            }
        }
    }

    public void insertReadService(ContentValues cv) throws SQLException {
        // Plain insert with no existence check.
        BookshelfDatabase.getInstance().insert("service", "service_id", cv);
    }

    public void insertJoinService(int id, ContentValues cv, int serviceId) throws SQLException {
        // Removes this member's read type -1 row for the service before inserting, so the service
        // does not appear both as read and as joined.
        String whereClause2 = "service_id = ? AND service_member_id = ? AND service_read_type = ?";
        String[] whereArgs2 = new String[]{String.valueOf(serviceId), String.valueOf(id), String.valueOf(-1)};
        BookshelfDatabase.getInstance().delete("service", whereClause2, whereArgs2);

        BookshelfDatabase.getInstance().insert("service", "service_id", cv);
    }

    public void updateServiceByMemberId(ContentValues cv, int serviceId, int id) throws SQLException {
        // Updates every row for this service and member, whatever its read type.
        String whereClause3 = "service_id = ? AND service_member_id = ?";
        String[] whereArgs3 = new String[]{String.valueOf(serviceId), String.valueOf(id)};
        BookshelfDatabase.getInstance().update("service", cv, whereClause3, whereArgs3);
    }

    public void setServiceCV(ContentValues cv, int serviceId, int id, String title, long time, String content, String url, int readType) {
        // Cleared first so the shared ContentValues carries only this service; putServiceList adds
        // service_type after this call.
        cv.clear();
        cv.put("service_id", serviceId);
        cv.put("service_member_id", id);
        cv.put("service_title", title);
        cv.put("service_date", time);
        cv.put("service_content", content);
        cv.put("service_url", url);
        cv.put("service_read_type", readType);
    }

    /**
     * Returns two lists in fixed positions: index 0 holds read type -1 and index 1 read type 1.
     * Rows with any other read type are dropped, and both lists keep service_date newest first.
     */
    public ArrayList<ArrayList<ServiceModel>> getServiceList(int id) throws SQLException {
        ArrayList<ServiceModel> readServiceList = new ArrayList<>();
        ArrayList<ServiceModel> joinServiceList = new ArrayList<>();

        String[] columns = new String[]{
                "service_id",
                "service_title",
                "service_date",
                "service_content",
                "service_url",
                "service_read_type",
                "service_type"
        };

        String selection = "service_member_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(id)};

        Cursor c = BookshelfDatabase.getInstance().query("service", columns, selection, selectionArgs, null, null, "service_date DESC");
        try {
            if (c != null){
                while (c.moveToNext()) {
                    int serviceId = c.getInt(c.getColumnIndex("service_id"));
                    String title = c.getString(c.getColumnIndex("service_title"));
                    long date = c.getLong(c.getColumnIndex("service_date"));
                    String content = c.getString(c.getColumnIndex("service_content"));
                    String url = c.getString(c.getColumnIndex("service_url"));
                    int readType = c.getInt(c.getColumnIndex("service_read_type"));
                    int type = c.getInt(c.getColumnIndex("service_type"));
                    ServiceModel model = new ServiceModel(serviceId, id, title, date, content, url, readType, type);
                    if (readType == -1) {
                        readServiceList.add(model);
                    } else if (readType == 1) {
                        joinServiceList.add(model);
                    }
                }
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to get service list", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
        ArrayList<ArrayList<ServiceModel>> serviceList = new ArrayList<>();
        serviceList.add(readServiceList);
        serviceList.add(joinServiceList);

        return serviceList;
    }

    //检查服务是否已存在
    public boolean serviceIsExistByType(int serviceId, int id, int readType) throws SQLException {
        // True when a row matches service id, member and this exact read type; a row with another
        // read type does not count.
        boolean serviceIsExist = false;
        String columns[] = new String[]{
                "service_id"
        };
        String selection = "service_id = ? AND service_member_id = ? AND service_read_type = ?";
        String[] selectionArgs = new String[]{String.valueOf(serviceId), String.valueOf(id), String.valueOf(readType)};

        Cursor c = BookshelfDatabase.getInstance().query("service", columns, selection, selectionArgs, null, null, null);
        try {
            if (c != null){
                serviceIsExist = c.getCount() != 0;
                c.close();
            }
        } catch (Exception e) {
            throw new SQLException("fail to service is exist", e);
        } finally {
            BookshelfDatabase.getInstance().closeDatabase();
        }
        return serviceIsExist;
    }
}
