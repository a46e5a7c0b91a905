/*
 * Provides the single process-wide StatisticDatabase, a reference-counted DatabaseTool over a
 * StatisticHelper that is created from the application instance on first use.
 */
package com.bravano.vvportal.database.tool;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.helper.StatisticHelper;

public class StatisticDatabase extends DatabaseTool{

    private static volatile StatisticDatabase instance;

    /**
     * Double-checked locking: the volatile field publishes the finished instance, and the null
     * check inside the class lock keeps two racing first callers from both constructing one.
     */
    public static StatisticDatabase getInstance() {
        if (instance == null) {
            synchronized (StatisticDatabase.class) {
                if (instance == null) {
                    instance = new StatisticDatabase(new StatisticHelper(MyApplication.instance));
                }
            }
        }

        return instance;
    }

    private StatisticDatabase(StatisticHelper statisticHelper) {
        super(statisticHelper);
    }
}
