/*
 * Keeps viewer search results and references to background tasks across rebuilds of the host
 * activity. setRetainInstance(true) in onCreate keeps this instance, and with it every field,
 * alive while the activity is recreated. Search results sit in a lazily created list and a map
 * keyed by page number. The task fields are plain holders that callers set and read.
 */
package com.bravano.vvportal.viewer.fragment.data;

import android.app.Fragment;
import android.os.Bundle;

import com.bravano.vvportal.download.DownloadSingleFileTask;
import com.bravano.vvportal.viewer.audio.ParseLrcTask;
import com.bravano.vvportal.viewer.epub.InitEpubParserTask;
import com.bravano.vvportal.viewer.pdf.search.entity.SearchListItem;
import com.bravano.vvportal.viewer.video.MultiMediaGetBookTask;
import com.bravano.vvportal.viewer.video.ParseSubtitleTask;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @Description: activity semi-data fragment for viewer
 */
public class ViewerDataFragment extends Fragment {
	/**关键字搜索结果集合**/
	private ArrayList<SearchListItem> resultTextList;
	/**结果页面为key，详细结果**/
	private HashMap<Integer, ArrayList<Integer>> resultSiteList;
	
	/**用户手动选择的当前位置**/
	private SearchListItem userSelectText;
	/** 视频查询任务 */
	MultiMediaGetBookTask getBookTask;

	/** 字幕解析异步任务 */
	private ParseSubtitleTask parseSubtitleTask;
	private ParseLrcTask parseLrcTask;

	/** 初始化电子书解析器异步任务*/
	private InitEpubParserTask initParserTask;

	/** 多媒体下载任务*/
	private DownloadSingleFileTask downloadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run in onCreate. Otherwise the held tasks and results would be discarded along
		// with the activity on a configuration change.
		setRetainInstance(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Appends, so adding the same results twice duplicates them unless clearResultTextList ran in
	 * between.
	 */
	public void addResultText(ArrayList<SearchListItem> resultText){
		ArrayList<SearchListItem> textList = getResultTextList();
		textList.addAll(resultText);
	}
	
	/**
	 * put replaces any earlier list for that page. For example, adding page 3 twice keeps only the
	 * second list.
	 */
	public void addResultSite(int pageNo, ArrayList<Integer> resultSite){
		HashMap<Integer, ArrayList<Integer>> siteList = getResultSiteList();
		siteList.put(pageNo, resultSite);
	}
	
	public void setUserSelectText(SearchListItem userSelectText){
		this.userSelectText = userSelectText;
	}
	
	/**
	 * Lazy creation means this never returns null. Callers get the stored list itself, so changes
	 * made through it change the kept results.
	 */
	public ArrayList<SearchListItem> getResultTextList(){
		if(resultTextList==null){
			resultTextList = new ArrayList<>();
		}
		return resultTextList;
	}
	
	public HashMap<Integer, ArrayList<Integer>> getResultSiteList(){
		if(resultSiteList==null){
			resultSiteList = new HashMap<>();
		}
		return resultSiteList;
	}
	
	public SearchListItem getUserSelectText(){
		return userSelectText;
	}
	
	/**
	 * Clears in place rather than nulling, so lists obtained earlier from getResultTextList become
	 * empty too.
	 */
	public void clearResultTextList(){
		if(resultTextList!=null){
			resultTextList.clear();
		}
	}
	
	public void clearResultSiteList(){
		if(resultSiteList!=null){
			resultSiteList.clear();
		}
	}
	
	public void clearUserSelectText(){
		userSelectText = null;
	}

	public void setGetBookTask(MultiMediaGetBookTask task) {
		getBookTask = task;
	}

	public MultiMediaGetBookTask getGetBookTask() {
		return getBookTask;
	}

	public void setParseSubtitleTask(ParseSubtitleTask parseSubtitleTask) {
		this.parseSubtitleTask = parseSubtitleTask;
	}

	public ParseSubtitleTask getParseSubtitleTask() {
		return parseSubtitleTask;
	}

	public void setParseLrcTask(ParseLrcTask parseLrcTask) {
		this.parseLrcTask = parseLrcTask;
	}

	public ParseLrcTask getParseLrcTask() {
		return parseLrcTask;
	}

	public void setInitParserTask(InitEpubParserTask initParserTask) {
		this.initParserTask = initParserTask;
	}

	public InitEpubParserTask getInitParserTask() {
		return initParserTask;
	}

	public DownloadSingleFileTask getDownloadTask() {
		return downloadTask;
	}

	public void setDownloadTask(DownloadSingleFileTask task) {
		this.downloadTask = task;
	}

}
