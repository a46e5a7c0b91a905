/*
 * Static predicates that classify integer series, sell-status and item type codes by comparing
 * them with fixed constants, keeping no state.
 */
package com.bravano.vvportal.worker;

public class ItemTypeWorker {

    /**
     * 是否是主题课程
     */
    public static boolean isOptSeries(int seriesType) {
        return seriesType == 13 || seriesType == 7;
    }

    /**
     * 是否是定制课程
     */
    public static boolean isUrlSeries(int seriesType) {
        return seriesType == 11;
    }

    public static boolean isSellSeries(int seriesSellStatus) {
        return seriesSellStatus == 2;
    }

    /**
     * Only codes 2 and 3 count as media; any other value, including negatives, returns false.
     */
    public static boolean isMedia(int type){
        return type == 2 || type == 3;
    }
}
