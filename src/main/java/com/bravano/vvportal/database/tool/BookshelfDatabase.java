/*
 * Provides the single process-wide BookshelfDatabase, a reference-counted DatabaseTool over a
 * BookshelfHelper that is built from the application instance on first use.
 */
package com.bravano.vvportal.database.tool;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.helper.BookshelfHelper;

public class BookshelfDatabase extends DatabaseTool {

    private static volatile BookshelfDatabase instance;

    /**
     * Double-checked locking: the volatile field publishes the finished instance to other threads,
     * and the second null check inside the lock stops two racing first callers from each building
     * one.
     */
    public static BookshelfDatabase getInstance() {
        if (instance == null) {
            synchronized (BookshelfDatabase.class) {
                if (instance == null) {
                    instance = new BookshelfDatabase(new BookshelfHelper(MyApplication.instance));
                }
            }
        }

        return instance;
    }

    private BookshelfDatabase(BookshelfHelper bookshelfHelper) {
        super(bookshelfHelper);
    }
}
