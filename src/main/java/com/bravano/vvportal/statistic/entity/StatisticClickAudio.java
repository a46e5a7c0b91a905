/*
 * Holds one audio-click statistic record: the user, the action time, the company and book with its
 * view serial number, the page where the click happened, and the actionMp3Id value. The
 * constructor copies every argument unchanged into the public field of the same name.
 */
package com.bravano.vvportal.statistic.entity;

public class StatisticClickAudio {
    public String openAppId;
    public int ueserId;
    public long actionTime;
    public int targetCompanyId;
    public int bookId;
    public long bookViewSerialNo;
    public int actionPageNo;
    public int actionMp3Id;

    public StatisticClickAudio(String openAppId, int ueserId, long actionTime, int targetCompanyId, int bookId, long bookViewSerialNo, int actionPageNo, int actionMp3Id) {
        this.openAppId = openAppId;
        this.ueserId = ueserId;
        this.actionTime = actionTime;
        this.targetCompanyId = targetCompanyId;
        this.bookId = bookId;
        this.bookViewSerialNo = bookViewSerialNo;
        this.actionPageNo = actionPageNo;
        this.actionMp3Id = actionMp3Id;
    }
}
