/*
 * Serializable holder of a book's download status, progress and time, set once by the constructor.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class BookDownloadInfo implements Serializable {
    public int dStatus;
    public int dProgress;
    public long dTime;

    public BookDownloadInfo(int dStatus, int dProgress, long dTime) {
        this.dStatus = dStatus;
        this.dProgress = dProgress;
        this.dTime = dTime;
    }
}
