/*
 * Holds one app open/close record with four public fields. The constructor copies each argument
 * into its field unchanged.
 */
package com.bravano.vvportal.statistic.entity;

public class StatisticWakeSleepApp {
    public String openAppId;
    public int ueserId;
    public long actionTime;
    public int openOrClose;

    public StatisticWakeSleepApp(String openAppId, int ueserId, long actionTime, int openOrClose) {
        this.openAppId = openAppId;
        this.ueserId = ueserId;
        this.actionTime = actionTime;
        this.openOrClose = openOrClose;
    }
}
