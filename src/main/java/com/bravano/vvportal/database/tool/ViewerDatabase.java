/*
 * Provides the single process-wide ViewerDatabase, a reference-counted DatabaseTool over a
 * ViewerHelper that is created from the application instance on first use.
 */
package com.bravano.vvportal.database.tool;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.helper.ViewerHelper;

public class ViewerDatabase extends DatabaseTool {

    private static volatile ViewerDatabase instance;

    /**
     * Double-checked locking on the class lock; the volatile field and the second null check
     * ensure only one instance is ever built and seen.
     */
    public static ViewerDatabase getInstance() {
        if (instance == null) {
            synchronized (ViewerDatabase.class) {
                if (instance == null) {
                    instance = new ViewerDatabase(new ViewerHelper(MyApplication.instance));
                }
            }
        }

        return instance;
    }

    private ViewerDatabase(ViewerHelper viewerHelper) {
        super(viewerHelper);
    }
}
