package com.bravano.vvportal.entity;

import java.io.Serializable;

public class Book extends Goods implements Serializable {
    public long discountStart;
    public long discountEnd;
    // 优惠价格
    public double discountPrice;

    public String author;
    public String copyright;

    public int charge;

    public String intro;
    public int page;

    //试读页数
    public int trialPage;

    // 图书类型
    public int type;

    public int lastPageNo;
    public float lastSectionPercent;

    /**
     * Leaves every field at 0 or null, for callers that set fields one by one.
     */
    public Book() {

    }

    /**
     * Assigns both inherited Goods fields and Book's own fields, without checking them.
     */
    public Book(int id, String identifier, int companyId, String companyIdentifier, String name, String author, String copyright, int charge, String cover, double curPrice, double oriPrice,
                String intro, int page, int payed, int lastPageNo, int dStatus, int dProgress, long updateTime,
                long discountStart, long discountEnd, double discountPrice,
                int trialPage, int type, float lastSectionPercent, long validPeriod) {
        this.lastSectionPercent = lastSectionPercent;
        this.id = id;
        this.identifier = identifier;
        this.companyId = companyId;
        this.companyIdentifier = companyIdentifier;
        this.name = name;
        this.cover = cover;
        this.curPrice = curPrice;
        this.oriPrice = oriPrice;
        this.payed = payed;
        this.dStatus = dStatus;
        this.dProgress = dProgress;
        this.updateTime = updateTime;
        this.discountStart = discountStart;
        this.discountEnd = discountEnd;
        this.discountPrice = discountPrice;

        this.author = author;
        this.copyright = copyright;
        this.charge = charge;
        this.intro = intro;
        this.page = page;
        this.lastPageNo = lastPageNo;
        this.trialPage = trialPage;
        this.type = type;
        this.validPeriod = validPeriod;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Book book = (Book) o;

        if (id != book.id) return false;
        if (companyId != book.companyId) return false;
        if (charge != book.charge) return false;
        if (Double.compare(book.curPrice, curPrice) != 0) return false;
        if (Double.compare(book.oriPrice, oriPrice) != 0)
            return false;
        if (page != book.page) return false;
        if (payed != book.payed) return false;
        if (lastPageNo != book.lastPageNo) return false;
        if (dStatus != book.dStatus) return false;
        if (dProgress != book.dProgress) return false;
        if (identifier != null ? !identifier.equals(book.identifier) : book.identifier != null)
            return false;
        if (companyIdentifier != null ? !companyIdentifier.equals(book.companyIdentifier) : book.companyIdentifier != null)
            return false;
        if (name != null ? !name.equals(book.name) : book.name != null) return false;
        if (author != null ? !author.equals(book.author) : book.author != null) return false;
        if (copyright != null ? !copyright.equals(book.copyright) : book.copyright != null)
            return false;
        if (cover != null ? !cover.equals(book.cover) : book.cover != null) return false;
        // Negates the usual null-safe mismatch test, giving true when both intros are null or
        // equal.
        return !(intro != null ? !intro.equals(book.intro) : book.intro != null);

    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
        result = 31 * result + companyId;
        result = 31 * result + (companyIdentifier != null ? companyIdentifier.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (author != null ? author.hashCode() : 0);
        result = 31 * result + (copyright != null ? copyright.hashCode() : 0);
        result = 31 * result + charge;
        result = 31 * result + (cover != null ? cover.hashCode() : 0);
        long temp;
        temp = Double.doubleToLongBits(curPrice);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(oriPrice);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (intro != null ? intro.hashCode() : 0);
        result = 31 * result + page;
        result = 31 * result + payed;
        result = 31 * result + lastPageNo;
        result = 31 * result + dStatus;
        result = 31 * result + dProgress;
        return result;
    }
}
