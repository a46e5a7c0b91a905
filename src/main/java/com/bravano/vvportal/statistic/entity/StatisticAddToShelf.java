/*
 * Holds one add-to-shelf statistic record as public mutable fields: the user, the action time, and
 * a target identified by company, id and type. The constructor copies each argument unchanged into
 * its field and checks nothing.
 */
package com.bravano.vvportal.statistic.entity;

public class StatisticAddToShelf {
    public String openAppId;
    public int ueserId;
    public long actionTime;
    public int targetCompanyId;
    public int targetId;
    public int targetTypeId;

    public StatisticAddToShelf(String openAppId, int ueserId, long actionTime, int targetCompanyId, int targetId, int targetTypeId) {
        this.openAppId = openAppId;
        this.ueserId = ueserId;
        this.actionTime = actionTime;
        this.targetCompanyId = targetCompanyId;
        this.targetId = targetId;
        this.targetTypeId = targetTypeId;
    }
}
