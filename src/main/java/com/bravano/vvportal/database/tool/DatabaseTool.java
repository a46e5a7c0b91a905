/*
 * Shares one writable SQLiteDatabase per SQLiteOpenHelper through a reference count: openDatabase
 * raises the count and fetches the database on the first open, and closeDatabase lowers it and
 * closes the database once it reaches zero. insert, delete and update each wrap their call in an
 * open/close pair, while query and rawQuery open without closing. openDatabase, closeDatabase and
 * the data methods all lock the same instance, so a count change and the call it guards do not
 * interleave with other callers.
 */
package com.bravano.vvportal.database.tool;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class DatabaseTool {

    private final SQLiteOpenHelper sqLiteOpenHelper;
    /**
     * Kept after a close; the next 0 to 1 transition in openDatabase replaces it with a fresh one
     * from the helper.
     */
    private SQLiteDatabase sqLiteDatabase;
    private AtomicInteger atomicInteger = new AtomicInteger();

    public DatabaseTool(SQLiteOpenHelper sqLiteOpenHelper) {
        this.sqLiteOpenHelper = sqLiteOpenHelper;
    }

    /**
     * Only the 0 to 1 transition fetches the writable database; later calls reuse it. A throw from
     * getWritableDatabase undoes the increment before propagating.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if (atomicInteger.incrementAndGet() == 1) {
            try {
                sqLiteDatabase = sqLiteOpenHelper.getWritableDatabase();
            } catch (RuntimeException e) {
                atomicInteger.decrementAndGet();
                throw e;
            }
        }

        return sqLiteDatabase;
    }

    public synchronized void closeDatabase() {
        int i = atomicInteger.decrementAndGet();
        // Example: two opens give a count of 2; the first close leaves 1 and keeps the database
        // open, the second reaches 0 and closes it. An unmatched extra close would reach -1, so
        // the count is reset to 0 and the next open still starts at 1.
        if (i <= 0) {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }

            atomicInteger.set(0);
        }
    }

    /**
     * Closes the database and zeroes the count no matter how many opens are outstanding; does
     * nothing when no database has been fetched yet.
     */
    public void shutDownDatabase() {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.close();

            atomicInteger.set(0);
        }
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which reports a failed insert as -1; -1 is
     * also returned when no database was obtained. Any exception is rethrown as
     * java.sql.SQLException naming the table.
     */
    public synchronized long insert(String table, String nullColumnHack, ContentValues values) throws SQLException {
        long id = -1;
        SQLiteDatabase database = openDatabase();
        try {
            if (database != null) {
                id = database.insert(table, nullColumnHack, values);
            }
        } catch (Exception e) {
            throw new SQLException("insert table " + table + " error", e);
        } finally {
            // Runs even when the call throws, so the count raised by openDatabase is released; if
            // openDatabase itself throws, this block is never reached and openDatabase has already
            // undone its increment.
            closeDatabase();
        }

        return id;
    }

    /**
     * Returns the number of deleted rows, or -1 only when no database was obtained; errors are
     * wrapped as in insert.
     */
    public synchronized int delete(String table, String whereClause, String[] whereArgs) throws SQLException {
        int lines = -1;
        SQLiteDatabase database = openDatabase();
        try {
            if (database != null) {
                lines = database.delete(table, whereClause, whereArgs);
            }
        } catch (Exception e) {
            throw new SQLException("delete table " + table + " error", e);
        } finally {
            closeDatabase();
        }

        return lines;
    }

    /**
     * Returns the number of updated rows, or -1 only when no database was obtained; errors are
     * wrapped as in insert.
     */
    public synchronized int update(String table, ContentValues values, String whereClause, String[] whereArgs) throws SQLException {
        int lines = -1;
        SQLiteDatabase database = openDatabase();
        try {
            if (database != null) {
                lines = database.update(table, values, whereClause, whereArgs);
            }
        } catch (Exception e) {
            throw new SQLException("update table " + table + " error", e);
        } finally {
            closeDatabase();
        }

        return lines;
    }

    /**
     * The count raised here is not released, so the database stays open while the returned cursor
     * is read; it only drops back when closeDatabase or shutDownDatabase is called later.
     */
    public synchronized Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        Cursor cursor = null;
        SQLiteDatabase database = openDatabase();
        if (database != null) {
            cursor = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        }
        return cursor;
    }

    /**
     * Same open-without-close behaviour as query, for raw SQL with bound selection arguments.
     */
    public synchronized Cursor rawQuery(String sql, String[] selectionArgs) {
        Cursor cursor = null;
        SQLiteDatabase database = openDatabase();
        if (database != null) {
            cursor = database.rawQuery(sql, selectionArgs);
        }
        return cursor;
    }
}
