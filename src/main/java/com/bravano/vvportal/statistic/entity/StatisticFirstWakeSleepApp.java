/*
 * Holds one app open/close record that also carries an oldVersion string, all as public fields.
 * The constructor copies its five arguments into those fields unchanged.
 */
package com.bravano.vvportal.statistic.entity;

public class StatisticFirstWakeSleepApp {
    public String openAppId;
    public int userId;
    public long actionTime;
    public int openOrClose;
    public String oldVersion;

    public StatisticFirstWakeSleepApp(String openAppId, int userId, long actionTime, int openOrClose, String oldVersion) {
        this.openAppId = openAppId;
        this.userId = userId;
        this.actionTime = actionTime;
        this.openOrClose = openOrClose;
        this.oldVersion = oldVersion;
    }
}
