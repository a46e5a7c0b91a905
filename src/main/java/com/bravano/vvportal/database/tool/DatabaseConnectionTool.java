/*
 * Opens or closes the bookshelf, viewer and statistic databases together, in that order, either on
 * the application's executor or on the calling thread. Each open adds one to every database's
 * reference count in DatabaseTool, so an open call must be matched by a close call before the
 * underlying connections are actually closed.
 */
package com.bravano.vvportal.database.tool;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.LogTool;

public class DatabaseConnectionTool {

    private static volatile DatabaseConnectionTool instance;

    /**
     * Lazily creates the one shared instance; the lock and the repeated null check keep concurrent
     * first calls from creating two.
     */
    public static DatabaseConnectionTool getInstance() {
        if (instance == null) {
            synchronized (ViewerDatabase.class) {
                if (instance == null) {
                    instance = new DatabaseConnectionTool();
                }
            }
        }

        return instance;
    }

    private DatabaseConnectionTool() {}

    public void openDatabaseConnectionAsync() {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                // A failure stops the rest of the sequence and is only logged, so the caller gets
                // no signal; for example, an error opening the viewer database leaves the
                // statistic database unopened while the bookshelf database stays counted as open.
                try {
                    BookshelfDatabase.getInstance().openDatabase();
                    ViewerDatabase.getInstance().openDatabase();
                    StatisticDatabase.getInstance().openDatabase();
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    public void closeDatabaseConnectionAsync() {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookshelfDatabase.getInstance().closeDatabase();
                    ViewerDatabase.getInstance().closeDatabase();
                    StatisticDatabase.getInstance().closeDatabase();
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Same order as the async version, but runs on the caller's thread and lets any exception
     * reach the caller, leaving the databases after the failing one untouched.
     */
    public void openDatabaseConnectionSync() {
        BookshelfDatabase.getInstance().openDatabase();
        ViewerDatabase.getInstance().openDatabase();
        StatisticDatabase.getInstance().openDatabase();
    }

    public void closeDatabaseConnectionSync() {
        BookshelfDatabase.getInstance().closeDatabase();
        ViewerDatabase.getInstance().closeDatabase();
        StatisticDatabase.getInstance().closeDatabase();
    }
}
