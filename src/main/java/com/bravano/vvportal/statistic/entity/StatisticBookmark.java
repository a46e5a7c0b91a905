/*
 * Holds one bookmark statistic record that ties a user and action time to a company's book, its
 * view serial number and page, plus an int action status. All fields are public and mutable, and
 * the constructor stores each argument unchanged without validation.
 */
package com.bravano.vvportal.statistic.entity;

public class StatisticBookmark {
    public String openAppId;
    public int ueserId;
    public long actionTime;
    public int targetCompanyId;
    public int bookId;
    public long bookViewSerialNo;
    public int actionPageNo;
    public int actionStatus;

    public StatisticBookmark(String openAppId, int ueserId, long actionTime, int targetCompanyId, int bookId, long bookViewSerialNo, int actionPageNo, int actionStatus) {
        this.openAppId = openAppId;
        this.ueserId = ueserId;
        this.actionTime = actionTime;
        this.targetCompanyId = targetCompanyId;
        this.bookId = bookId;
        this.bookViewSerialNo = bookViewSerialNo;
        this.actionPageNo = actionPageNo;
        this.actionStatus = actionStatus;
    }
}
