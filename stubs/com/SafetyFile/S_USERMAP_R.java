// Stand-in for the protected-file library's per-user rights entry (com.SafetyFile.S_USERMAP_R).
// It only holds the values the app sets; FRCDocument binds its file to the time (the end read time, seconds).
package com.SafetyFile;

public class S_USERMAP_R {
    public String userName;
    public boolean isPrint;
    public boolean isDispense;
    public boolean isExtract;
    public long time;
    public int readCounts;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setIsPrint(boolean isPrint) {
        this.isPrint = isPrint;
    }

    public void setIsDispense(boolean isDispense) {
        this.isDispense = isDispense;
    }

    public void setIsExtract(boolean isExtract) {
        this.isExtract = isExtract;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setReadCounts(int readCounts) {
        this.readCounts = readCounts;
    }
}
