/*
 * Holds one search hit for a result row: a styled text snippet, the page number it belongs to, and
 * a list of integer indexes. All three are plain get/set fields with no defaults, so the getters
 * return null or 0 until set.
 */
package com.bravano.vvportal.viewer.pdf.search.entity;

import android.text.SpannableStringBuilder;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchListItem implements Serializable {
	private SpannableStringBuilder item;
	private int pageNo;
    private ArrayList<Integer> selectIndexArray;


	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public SpannableStringBuilder getItem() {
		return item;
	}

	public void setItem(SpannableStringBuilder item) {
		this.item = item;
	}

    public ArrayList<Integer> getSelectIndexArray() {
        return selectIndexArray;
    }

    public void setSelectIndexArray(ArrayList<Integer> selectIndexArray) {
        this.selectIndexArray = selectIndexArray;
    }
}
