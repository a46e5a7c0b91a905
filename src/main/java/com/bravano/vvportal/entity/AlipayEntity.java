/*
 * Holds a payment order together with a description of the item bought, so it can be passed
 * between components as Serializable. The constructor fills every field except goodsType. Equality
 * depends only on member, item id and type, while hashCode mixes in many more fields.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class AlipayEntity implements Serializable {

    public long buyTime;
    public String privateKey;
    public String partnerId;
    public String sellerId;
    public String outTradeNo;
    public String notifyUrl;
    public double price;
    public int memberId;
    public int id;
    public int type;
    public int payed;
    public int companyId;
    public String companyIdentifier;
    public String identifier;
    public String name;
    public String intro;
    public String cover;
    public String author;
    public String categoryName;
    // 截止日期
    public long expirationTime;
    public int goodsType;

    /**
     * goodsType is not among the parameters, so it stays 0 until it is assigned directly.
     */
    public AlipayEntity(long buyTime, String privateKey, String partnerId, String sellerId, String outTradeNo, String notifyUrl, double price,
                        int memberId, int id, int type, int payed, int companyId, String companyIdentifier, String identifier, String name, String intro, String author, String cover, String categoryName, long expirationTime) {
        this.expirationTime = expirationTime;
        this.buyTime = buyTime;
        this.privateKey = privateKey;
        this.partnerId = partnerId;
        this.sellerId = sellerId;
        this.outTradeNo = outTradeNo;
        this.notifyUrl = notifyUrl;
        this.price = price;
        this.memberId = memberId;
        this.id = id;
        this.type = type;
        this.payed = payed;
        this.companyId = companyId;
        this.companyIdentifier = companyIdentifier;
        this.identifier = identifier;
        this.name = name;
        this.intro = intro;
        this.author = author;
        this.cover = cover;
        this.categoryName = categoryName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AlipayEntity that = (AlipayEntity) o;

        if (memberId != that.memberId) return false;
        if (id != that.id) return false;
        if (type != that.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (buyTime ^ (buyTime >>> 32));
        result = 31 * result + (privateKey != null ? privateKey.hashCode() : 0);
        result = 31 * result + (partnerId != null ? partnerId.hashCode() : 0);
        result = 31 * result + (sellerId != null ? sellerId.hashCode() : 0);
        result = 31 * result + (outTradeNo != null ? outTradeNo.hashCode() : 0);
        result = 31 * result + (notifyUrl != null ? notifyUrl.hashCode() : 0);
        long temp;
        temp = Double.doubleToLongBits(price);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + memberId;
        result = 31 * result + id;
        result = 31 * result + type;
        result = 31 * result + payed;
        result = 31 * result + (companyIdentifier != null ? companyIdentifier.hashCode() : 0);
        result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (intro != null ? intro.hashCode() : 0);
        return result;
    }
}
