/*
 * Names the "book" table; BOOK also inherits the _id and _count column names from BaseColumns.
 */
package com.bravano.vvportal.database.contract;

import android.provider.BaseColumns;

public final class BookshelfContract {

    private BookshelfContract() {}

    public static abstract class BOOK implements BaseColumns {
        public static final String TABLE_NAME = "book";
    }

}
