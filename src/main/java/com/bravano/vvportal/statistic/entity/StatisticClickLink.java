/*
 * Holds one link-click statistic record: the user, the action time, the company and book with its
 * view serial number, the page where the click happened, and the actionLinkId value. The
 * constructor copies every argument unchanged into the public field of the same name.
 */
package com.bravano.vvportal.statistic.entity;

public class StatisticClickLink {
    public String openAppId;
    public int ueserId;
    public long actionTime;
    public int targetCompanyId;
    public int bookId;
    public long bookViewSerialNo;
    public int actionPageNo;
    public int actionLinkId;

    public StatisticClickLink(String openAppId, int ueserId, long actionTime, int targetCompanyId, int bookId, long bookViewSerialNo, int actionPageNo, int actionLinkId) {
        this.openAppId = openAppId;
        this.ueserId = ueserId;
        this.actionTime = actionTime;
        this.targetCompanyId = targetCompanyId;
        this.bookId = bookId;
        this.bookViewSerialNo = bookViewSerialNo;
        this.actionPageNo = actionPageNo;
        this.actionLinkId = actionLinkId;
    }
}
