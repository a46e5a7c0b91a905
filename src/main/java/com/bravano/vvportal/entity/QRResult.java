/*
 * Serializable result record for one user, holding the item and company fields that callers set
 * after construction.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class QRResult implements Serializable{
    public boolean activateSuccess;
    public int itemId;
    public int itemType;
    public String itemIdentifier;
    public int companyId;
    public String companyIdentifier;
    public int openType;
    public String code;
    public int payStatus;
    public int userId;

    /**
     * Starts every item and company field at -1 or an empty string rather than 0 or null, sets
     * payStatus to 1, and leaves activateSuccess at its default false.
     */
    public QRResult(int userId) {
        this.userId = userId;
        this.itemId = -1;
        this.itemType = -1;
        this.itemIdentifier = "";
        this.companyId = -1;
        this.companyIdentifier = "";
        this.openType = -1;
        this.code = "";
        this.payStatus = 1;

    }

    @Override
    public String toString() {
        // Prints the item and company fields only; activateSuccess, code, payStatus and userId are
        // left out.
        return "QRResult{" +
                "itemId=" + itemId +
                ", itemType=" + itemType +
                ", itemIdentifier='" + itemIdentifier + '\'' +
                ", companyId=" + companyId +
                ", companyIdentifier='" + companyIdentifier + '\'' +
                ", openType=" + openType +
                '}';
    }
}
