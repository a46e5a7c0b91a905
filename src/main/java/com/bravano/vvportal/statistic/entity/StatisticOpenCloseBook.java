/*
 * Holds one book open/close statistic record: the user, the action time, the company and book with
 * its view serial number and page, plus the isPurchase and openOrClose int values. The constructor
 * assigns every argument unchanged to its public field and performs no validation.
 */
package com.bravano.vvportal.statistic.entity;

public class StatisticOpenCloseBook {
    public String openAppId;
    public int ueserId;
    public long actionTime;
    public int targetCompanyId;
    public int bookId;
    public long bookViewSerialNo;
    public int actionPageNo;
    public int isPurchase;
    public int openOrClose;

    public StatisticOpenCloseBook(String openAppId, int ueserId, long actionTime, int targetCompanyId, int bookId, long bookViewSerialNo, int actionPageNo, int isPurchase, int openOrClose) {
        this.openAppId = openAppId;
        this.ueserId = ueserId;
        this.actionTime = actionTime;
        this.targetCompanyId = targetCompanyId;
        this.bookId = bookId;
        this.bookViewSerialNo = bookViewSerialNo;
        this.actionPageNo = actionPageNo;
        this.isPurchase = isPurchase;
        this.openOrClose = openOrClose;
    }
}
