/*
 * Holds one detail-view statistic record as public mutable fields: the user, the action time, and
 * a target identified by company, id and type. The constructor copies each argument unchanged and
 * checks nothing.
 */
package com.bravano.vvportal.statistic.entity;

public class StatisticViewDetail {
    public String openAppId;
    public int ueserId;
    public long actionTime;
    public int targetCompanyId;
    public int targetId;
    public int targetTypeId;

    public StatisticViewDetail(String openAppId, int ueserId, long actionTime, int targetCompanyId, int targetId, int targetTypeId) {
        this.openAppId = openAppId;
        this.ueserId = ueserId;
        this.actionTime = actionTime;
        this.targetCompanyId = targetCompanyId;
        this.targetId = targetId;
        this.targetTypeId = targetTypeId;
    }
}
