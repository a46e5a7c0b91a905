/*
 * Carries per-page search data: the page number, the page bounds, a map from site number to
 * rectangle, and lists of search results and site numbers. TextXMLParser.getSearchTextRects fills
 * in the page number and bounds, and fills the rectangle map only when every requested site was
 * found.
 */
package com.bravano.vvportal.viewer.pdf.search.entity;

import android.graphics.RectF;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Text implements Serializable {
	private int pageNo;//页码
	private HashMap<Integer, RectF> textRects;//一个text中相应site的rect
	private RectF pageRect;//页面大小
	private ArrayList<SearchListItem> searchResults = new ArrayList<SearchListItem>();// 搜索内容
	private ArrayList<Integer> searchSites = new ArrayList<Integer>();
	
	/**
	 * The map and page rectangle start out empty rather than null, so a Text whose rectangles were
	 * never set still returns an empty map and a zero-sized RectF.
	 */
	public Text(){
		textRects = new HashMap<Integer, RectF>();
		pageRect = new RectF();
	}
	
	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}
	public int getPageNo() {
		return pageNo;
	}
	public HashMap<Integer, RectF> getTextRects() {
		return textRects;
	}

	public void setTextRects(HashMap<Integer, RectF> textRects) {
		this.textRects = textRects;
	}
	
	public RectF getPageRect() {
		return pageRect;
	}

	public void setPageRect(RectF pageRect) {
		this.pageRect = pageRect;
	}

	public ArrayList<SearchListItem> getSearchResults() {
		return searchResults;
	}

	public void setSearchResults(ArrayList<SearchListItem> searchResults) {
		this.searchResults = searchResults;
	}
	
	public ArrayList<Integer> getSearchSites() {
		return searchSites;
	}

	public void setSearchSites(ArrayList<Integer> searchSites) {
		this.searchSites = searchSites;
	}
}
