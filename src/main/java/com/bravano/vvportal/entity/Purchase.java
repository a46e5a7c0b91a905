/*
 * Serializable purchase record exposed as public fields, with its goods attached. equals treats
 * purchases with the same id, companyId, buyCompanyId and type as the same, while hashCode mixes
 * in a longer list of fields. compareTo sorts the newest buyTime first and treats null or other
 * types as equal.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class Purchase implements Serializable, Comparable {

    public int id;
    public String identifier;
    public int companyId;
    public String companyIdentifier;
    public int buyCompanyId;//购买方公司id
    public int type;
    public long buyTime;
    public String name;
    public String cover;
    public String author;
    public String category;
    public double price;
    public int dStatus;
    public int goodsType;// 商品类型

    /**
     * 有效期，如果frequency = 2 无限制， 空，或数字，以券的格式显示
     */
    public long validPeriod; // 有效期， 0无限制
        /* 1： 	60s * 60 * 24 小时数， 2： 		60s * 60 * 24 * 7  周数， 3：		60s * 60 * 24 * 30 月数， 4：		60s * 60 * 24 * 365 年数， 5:天数
         * 		10： 年 + 月： 如 1 * 10000 + 6 月 * 100 = 10106，
         * 		20： 日期 20160606， 	
         * 		21： 时间戳*/

    public long expirationTime;// 用户掉该接口才会有。 //过期时间

    public Goods goods;

    /**
     * Assigns every argument to its field unchanged; goods is stored by reference and is not
     * checked against the other fields.
     */
    public Purchase(int id, String identifier, int companyId,
                    String companyIdentifier, int buyCompanyId, int type,
                    long buyTime, String name, String cover, String author,
                    String category, double price, int dStatus, int goodsType,
                    long validPeriod, long expirationTime, Goods goods) {
        this.id = id;
        this.identifier = identifier;
        this.buyCompanyId = buyCompanyId;
        this.companyId = companyId;
        this.companyIdentifier = companyIdentifier;
        this.type = type;
        this.buyTime = buyTime;
        this.name = name;
        this.cover = cover;
        this.author = author;
        this.category = category;
        this.price = price;
        this.dStatus = dStatus;
        this.goodsType = goodsType;
        this.validPeriod = validPeriod;
        this.expirationTime = expirationTime;
        this.goods = goods;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Purchase purchase = (Purchase) o;

        // Only these four int fields decide equality; name, price, buyTime and goods are not
        // compared.
        if (buyCompanyId != purchase.buyCompanyId) {
            return false;
        }
        if (id != purchase.id) {
            return false;
        }
        if (companyId != purchase.companyId) {
            return false;
        }
        return type == purchase.type;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Starts from id and folds in each field with the multiply-by-31 step; buyCompanyId,
        // goodsType, validPeriod, expirationTime and goods are not mixed in.
        result = id;
        result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
        result = 31 * result + companyId;
        result = 31 * result + (companyIdentifier != null ? companyIdentifier.hashCode() : 0);
        result = 31 * result + type;
        // Folds the 64-bit buyTime into 32 bits by XOR of its high and low halves, the same result
        // Long.hashCode gives.
        result = 31 * result + (int) (buyTime ^ (buyTime >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (cover != null ? cover.hashCode() : 0);
        result = 31 * result + (author != null ? author.hashCode() : 0);
        result = 31 * result + (category != null ? category.hashCode() : 0);
        // The price is hashed through its raw 64-bit pattern, which is then folded the same way as
        // buyTime.
        temp = Double.doubleToLongBits(price);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + dStatus;
        return result;
    }

    @Override
    public int compareTo(Object another) {
        // A null or non-Purchase argument returns 0 rather than throwing, so it sorts as equal to
        // anything.
        if (another != null) {
            if (another instanceof Purchase) {
                // Example: this.buyTime 200 against another's 100 gives Long.compare(100, 200) =
                // -1, so this purchase comes first.
                Purchase another1 = (Purchase) another;
                // Comparing in reverse order sorts newest first.
                return Long.compare(another1.buyTime, this.buyTime);
            }else return 0;
        }else return 0;
    }
}
