/*
 * Searches the text of one page for a keyword, case-insensitively and as a literal string. It
 * decrypts the page's XML file, parses it into plain text and builds two things: list items that
 * show the keyword with up to five characters of context on each side, the keyword coloured, and a
 * list of 1-based character positions for every keyword character. A window of match ordinals
 * (startIndex to needItemCount, with 0 meaning all) limits what is collected. The page result goes
 * back to a SearchTaskObserver, and a static counter shared by all instances makes isAvailable
 * false while any task is between the start of doInBackground and the end of onPostExecute.
 */
package com.bravano.vvportal.viewer.pdf.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.bravano.vvportal.viewer.pdf.search.entity.SearchListItem;
import com.bravano.vvportal.viewer.pdf.search.entity.Text;
import com.bravano.vvportal.viewer.pdf.search.parser.TextXMLParser;
import com.bravano.vvportal.viewer.pdf.search.task.CustomAsyncTask;
import com.bravano.vvportal.viewer.pdf.util.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchTask extends CustomAsyncTask<Context, Void, Text>
{

    /**
     * With a limit of 0, isAvailable is true only when the shared counter is 0, so only one task
     * is in progress at a time.
     */
    private final static int MAX_TASK_NUMBER = 0;

    private static int mActiveTaskNumber = 0;

    private String mCacheFilePath; // 需要进行搜索的xml文件
    private String mSearchWord; // 需要搜索的关键字
    private final int startIndex;
    private final int needItemCount;

    private Text text;
    private int mPageNo; // 搜索关键词所在的页
    /**
     * True from the start of doInBackground until the end of onPostExecute; SearchListManager
     * reads it through the manager's last task to hold off new searches.
     */
    private boolean isTask;

    private int endIndex; // 一页中搜索结束 位置
    private int totalItemCount; // 一页中搜索 结果总数

    private SearchTaskObserver mSearchTaskObserver;

    public SearchTask(String cacheFilePath, String searchWord, int pageNo, SearchTaskObserver searchTaskObserver, int startIdx, int needCount)
    {
        mCacheFilePath = cacheFilePath;
        mSearchWord = searchWord;
        mPageNo = pageNo;
        mSearchTaskObserver = searchTaskObserver;
        startIndex = startIdx;
        needItemCount = needCount;
    }

    public static Boolean isAvailable()
    {
        return ((mActiveTaskNumber <= MAX_TASK_NUMBER) ? true : false);
    }

    @Override
    protected Text doInBackground(Context... params)
    {
        isTask = true;
        mActiveTaskNumber++;

        InputStream inputStream = FileUtil.decryptXml(new File(mCacheFilePath));
        TextXMLParser textParser = new TextXMLParser();
        String content = textParser.getPageContent(inputStream);

        text = new Text();
        ArrayList<Integer> sites = new ArrayList<Integer>();

        // 判断是否为空
        if (content != null && !content.equals(""))
        {
            // When the page content is null or empty, the Text is returned without results,
            // positions or page number set.
            ArrayList<SearchListItem> results = getSearchResult(mPageNo, mSearchWord, content);
            setKeywordSites(sites, mSearchWord, content);
            text.setSearchResults(results);
            text.setSearchSites(sites);
            text.setPageNo(mPageNo);
        }
        return text;
    }

    private void setKeywordSites(ArrayList<Integer> sites, String keyword, String content)
    {
        sites.addAll(getKeywordSite(keyword, content));
    }

    @SuppressLint("UseSparseArrays")
    private ArrayList<SearchListItem> getSearchResult(int pageNo, String keyword, String content)
    {
        // Each match is the keyword plus up to five characters before and after, newlines
        // included. Matches do not overlap, so a second occurrence inside one match's trailing
        // context is coloured in that item rather than getting its own.
        Pattern pattern = Pattern.compile("[\\s\\S]{0,5}" + Pattern.quote(keyword) + "[\\s\\S]{0,5}", Pattern.CASE_INSENSITIVE);

        Matcher matcher = pattern.matcher(content);
        ArrayList<SearchListItem> results = new ArrayList<SearchListItem>();

        int tempIndex = 0;
        while (matcher.find())
        {
            tempIndex = tempIndex + 1;
            // Ordinals count context matches from 1; needItemCount is the last ordinal to take,
            // not a count, so start 6 and need 10 keep matches 6 to 10.
            if (needItemCount == 0 || (tempIndex >= startIndex && tempIndex <= needItemCount))
            {
                endIndex = tempIndex;

                SearchListItem item = new SearchListItem();
                item.setPageNo(pageNo);
                int strStartIdx = matcher.start();

                ArrayList<Integer> list = new ArrayList<Integer>();

                String strValue = matcher.group();
                Pattern highLitePattern = Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE);
                Matcher highLiteMatcher = highLitePattern.matcher(strValue);
                int keyLength = keyword.length();
                SpannableStringBuilder style = new SpannableStringBuilder(strValue);
                while (highLiteMatcher.find())
                {
                    int highLiteStartIdx = highLiteMatcher.start();
                    style.setSpan(new ForegroundColorSpan(Color.rgb(80, 160, 255)), highLiteStartIdx, highLiteStartIdx + keyLength,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // Positions are 1-based offsets into the page text. In "abcdefKEYxyz" the
                    // match starts at 1 and the keyword sits 5 into it, so 7, 8 and 9 are added,
                    // the same values getKeywordSite produces from its match start of 6.
                    int textStartPosition = strStartIdx + highLiteStartIdx;
                    for (int i = 0; i < keyLength; i++)
                        list.add((textStartPosition + i + 1));
                }
                item.setItem(style);
                item.setSelectIndexArray(list);
                results.add(item);
            }
        }
        // Counts every context match on the page, whether or not it fell in the window, so
        // onPostExecute can tell whether the page ran out.
        totalItemCount = tempIndex;
        return results;
    }

    /**
     * 得到关键字的坐标
     *
     * @param keyword , content
     */
    private ArrayList<Integer> getKeywordSite(String keyword, String content)
    {
        Pattern p = Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(content);
        ArrayList<Integer> sites = new ArrayList<Integer>();

        int tempIndex = 0;
        while (m.find())
        {
            tempIndex = tempIndex + 1;
            // This ordinal counts each keyword occurrence on its own, and positions come from
            // m.start() plus i plus 1, the same 1-based scheme the list items use.
            if (needItemCount == 0 || (tempIndex >= startIndex && tempIndex <= needItemCount))
            {
                int key = m.start();
                for (int i = 0; i < keyword.length(); i++)
                    sites.add((key + i + 1));
            }
        }
        return sites;
    }

    @Override
    protected void onPostExecute(Text text)
    {
        // Runs after doInBackground and frees the shared slot before the observer is called.
        mActiveTaskNumber--;
        if (mSearchTaskObserver != null)
        {
            int resultIndex = endIndex;
            // Matches still wanted after this page: need 10 with 5 items found leaves 5; with no
            // limit (0) it goes negative.
            int resultNeedCount = needItemCount - text.getSearchResults().size();
            // The page is finished when the last ordinal taken equals the page's total; for a page
            // with no hits both are 0, so this is also true.
            boolean onePageEnd = endIndex == totalItemCount ? true : false;

            mSearchTaskObserver.oneSearchTaskEnd(text, mSearchWord, resultIndex, resultNeedCount, onePageEnd);
        }
        isTask = false;
    }

    public boolean isTask()
    {
        return isTask;
    }

    public interface SearchTaskObserver
    {
        void oneSearchTaskEnd(Text text, String searchWord, int resultIndex, int resultNeedCount, boolean resultOnePageEnd);
    }
}
