/*
 * Holds one page-view statistic record: the user, the action time, and the company and book with
 * its view serial number, plus isPurchase and pageNo. Unlike the click records, the page field
 * here is pageNo rather than actionPageNo. The constructor copies each argument unchanged.
 */
package com.bravano.vvportal.statistic.entity;

public class StatisticViewPage {
    public String openAppId;
    public int ueserId;
    public long actionTime;
    public int targetCompanyId;
    public int bookId;
    public long bookViewSerialNo;
    public int isPurchase;
    public int pageNo;

    public StatisticViewPage(String openAppId, int ueserId, long actionTime, int targetCompanyId, int bookId, long bookViewSerialNo, int isPurchase, int pageNo) {
        this.openAppId = openAppId;
        this.ueserId = ueserId;
        this.actionTime = actionTime;
        this.targetCompanyId = targetCompanyId;
        this.bookId = bookId;
        this.bookViewSerialNo = bookViewSerialNo;
        this.isPurchase = isPurchase;
        this.pageNo = pageNo;
    }
}
