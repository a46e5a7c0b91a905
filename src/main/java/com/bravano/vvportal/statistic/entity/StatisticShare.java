/*
 * Holds one share statistic record: the user, the action time, the company and book with its view
 * serial number, the page that was shared from, and the shareId value. The constructor stores each
 * argument unchanged in the public field of the same name.
 */
package com.bravano.vvportal.statistic.entity;

public class StatisticShare {
    public String openAppId;
    public int ueserId;
    public long actionTime;
    public int targetCompanyId;
    public int bookId;
    public long bookViewSerialNo;
    public int actionPageNo;
    public int shareId;

    public StatisticShare(String openAppId, int ueserId, long actionTime, int targetCompanyId, int bookId, long bookViewSerialNo, int actionPageNo, int shareId) {
        this.openAppId = openAppId;
        this.ueserId = ueserId;
        this.actionTime = actionTime;
        this.targetCompanyId = targetCompanyId;
        this.bookId = bookId;
        this.bookViewSerialNo = bookViewSerialNo;
        this.actionPageNo = actionPageNo;
        this.shareId = shareId;
    }
}
