/*
 * Serializable shelf entry wrapping one Goods with its type, add time and order number. longClick
 * is left out of equals and hashCode, so toggling it never changes equality.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class ShelfItem implements Serializable {
	public int type;
	public long addTime;
	public int orderNo;
	public Goods goods;
	public boolean longClick;

	public ShelfItem(int type, long addTime, int orderNo, Goods goods, boolean longClick) {
		this.type = type;
		this.addTime = addTime;
		this.orderNo = orderNo;
		this.goods = goods;
		this.longClick = longClick;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
            return true;
        }
		if (o == null || getClass() != o.getClass()) {
            return false;
        }

		ShelfItem shelfItem = (ShelfItem) o;

		if (type != shelfItem.type || addTime != shelfItem.addTime || orderNo != shelfItem.orderNo) {
            return false;
        }
		// Goods does not override equals, so a plain Goods matches only the same instance, while a
		// Series compares by its fields.
		return goods != null ? goods.equals(shelfItem.goods) : shelfItem.goods == null;

	}

	@Override
	public int hashCode() {
		int result = goods != null ? goods.hashCode() : 0;
		result = 31 * result + type;
		result = 31 * result + (int) (addTime ^ (addTime >>> 32));
		result = 31 * result + orderNo;
		return result;
	}
}
