/*
 * Extends Goods with series fields: type, thumb, sale state, links, the book id string, and the
 * book list with its index map. The long constructor fills both the inherited Goods fields and
 * these. equals and hashCode work on the same twenty fields, leaving out updateTime and
 * validPeriod. toString prints only the fields declared here.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Series extends Goods implements Serializable {

	public int type;//频道目录组 类型 1.截屏 2.非截屏 4.溯源
	public String thumb;
	public int sellStatus;
	public String url;
	public String channelCover;
	public String bookIdStr;
    /**
     * 用户接口有
     */
	public ArrayList<Book> mBooks;
	public HashMap<Integer, Integer> mBooksIndex;
    public int addBookCount; // 与bookIdStr长度对应解析，超出部分不含book信息

	/**
	 * Leaves every field at its Java default, so the list and the map start as null.
	 */
	public Series() {
	}

	/**
	 * Arguments come in a different order from the field declarations, with Goods fields such as
	 * payed, dStatus, dProgress, updateTime and validPeriod at the end; mBooks and mBooksIndex are
	 * stored by reference.
	 */
	public Series(int id, String identifier, int companyId,
			String companyIdentifier, String name, int type, String cover,
			String thumb, int sellStatus, double curPrice, double oriPrice,
			String url, String channelCover, String bookIdStr,
					 ArrayList<Book> mBooks,int addBookCount, HashMap<Integer, Integer> mBooksIndex, int payed, int dStatus, int dProgress, long updateTime, long validPeriod) {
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
		
		
		this.type = type;
		this.thumb = thumb;
		this.sellStatus = sellStatus;
		this.url = url;
		this.channelCover = channelCover;
		this.bookIdStr = bookIdStr;
        this.addBookCount = addBookCount;
		this.mBooks = mBooks;
		this.mBooksIndex = mBooksIndex;

        this.validPeriod = validPeriod;
	}
	@Override
	public boolean equals(Object o) {
		if (this == o) {
            return true;
        }
		if (o == null || getClass() != o.getClass()) {
            return false;
        }

		Series series = (Series) o;

		// Prices go through Double.compare rather than ==, so two NaN prices match while 0.0 and
		// -0.0 do not, the same way doubleToLongBits treats them in hashCode.
		if (id != series.id || companyId != series.companyId || type != series.type || sellStatus != series.sellStatus || Double.compare(series.curPrice, curPrice) != 0 || Double.compare(series.oriPrice, oriPrice) != 0 || addBookCount != series.addBookCount || payed != series.payed || dStatus != series.dStatus || dProgress != series.dProgress) {
            return false;
        }
		if (identifier != null ? !identifier.equals(series.identifier) : series.identifier != null) {
            return false;
        }
		if (name != null ? !name.equals(series.name) : series.name != null) {
            return false;
        }
		if (cover != null ? !cover.equals(series.cover) : series.cover != null) {
            return false;
        }
		if (thumb != null ? !thumb.equals(series.thumb) : series.thumb != null) {
            return false;
        }
		if (url != null ? !url.equals(series.url) : series.url != null) {
            return false;
        }
		if (channelCover != null ? !channelCover.equals(series.channelCover) : series.channelCover != null) {
            return false;
        }
		if (companyIdentifier != null ? !companyIdentifier.equals(series.companyIdentifier) : series.companyIdentifier != null) {
            return false;
        }
		if (bookIdStr != null ? !bookIdStr.equals(series.bookIdStr) : series.bookIdStr != null) {
            return false;
        }
		// List equality is element by element in order, so it depends on Book.equals for each
		// entry; the map is compared by its keys and values.
		if (mBooks != null ? !mBooks.equals(series.mBooks) : series.mBooks != null) {
            return false;
        }
		return mBooksIndex != null ? mBooksIndex.equals(series.mBooksIndex) : series.mBooksIndex == null;

	}

	@Override
	public int hashCode() {
		int result;
		long temp;
		// Mixes exactly the fields that equals compares, so equal series hash alike; updateTime
		// and validPeriod stay out of both.
		result = id;
		result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
		result = 31 * result + companyId;
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + type;
		result = 31 * result + (cover != null ? cover.hashCode() : 0);
		result = 31 * result + (thumb != null ? thumb.hashCode() : 0);
		result = 31 * result + sellStatus;
		// Each price is hashed through its raw 64-bit pattern, folded to 32 bits by XOR of its
		// halves.
		temp = Double.doubleToLongBits(curPrice);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(oriPrice);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (url != null ? url.hashCode() : 0);
		result = 31 * result + (channelCover != null ? channelCover.hashCode() : 0);
		result = 31 * result + (companyIdentifier != null ? companyIdentifier.hashCode() : 0);
		result = 31 * result + (bookIdStr != null ? bookIdStr.hashCode() : 0);
		// Hashing mBooks walks every Book, so the cost grows with the list length.
		result = 31 * result + (mBooks != null ? mBooks.hashCode() : 0);
		result = 31 * result + addBookCount;
		result = 31 * result + (mBooksIndex != null ? mBooksIndex.hashCode() : 0);
		result = 31 * result + payed;
		result = 31 * result + dStatus;
		result = 31 * result + dProgress;
		return result;
	}

    @Override
    public String toString() {
        // Inherited fields such as id, name and the prices are not printed, and mBooks prints each
        // Book through its own toString.
        return "Series{" +
                "type=" + type +
                ", thumb='" + thumb + '\'' +
                ", sellStatus=" + sellStatus +
                ", url='" + url + '\'' +
                ", channelCover='" + channelCover + '\'' +
                ", bookIdStr='" + bookIdStr + '\'' +
                ", mBooks=" + mBooks +
                ", addBookCount=" + addBookCount +
                ", mBooksIndex=" + mBooksIndex +
                '}';
    }
}
