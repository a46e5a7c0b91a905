/*
 * Turns a keyword search over a book into SearchTask jobs, one per page, each reading that page's
 * search XML file, and feeds them to a single SearchTaskManager. startSearch queues every page
 * with no limit on matches, while startLimitSearch queues one page with a window of match
 * ordinals. Each finished page is sent out as a local broadcast carrying its Text and the keyword.
 * New searches are ignored while the queue is not empty or while the last task started is still
 * running. stopSearchTask shuts the executor down for good, so after that this manager starts no
 * more searches.
 */
package com.bravano.vvportal.viewer.pdf.search;

import android.content.Intent;

import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.pdf.search.entity.Text;

public class SearchListManager
{

    private int pageCount;
    private String keyword;
    private int bookId;

    private int prmPageNo;
    private int prmStartIndex;
    private int prmNeedCount;

    private SearchTaskManager mSearchTaskManager = new SearchTaskManager();

    public void startSearch(final String keyword, int pageCount, int bookId) throws SdCardNotMountException
    {
        // The guard keeps searches from mixing: a call made while earlier tasks are queued or the
        // final one is still running is silently dropped.
        if (mSearchTaskManager.size() <= 0 && (mSearchTaskManager.getmLastTask() == null || !mSearchTaskManager.getmLastTask().isTask()))
        {
            for (int i = 0; i < pageCount; i++)
            {
                // Page numbers are 1-based, so loop index 0 maps to page 1; start 0 and count 0
                // tell SearchTask to collect every match on the page.
                String xmlSavePath = FileTool.getSearchXmlFile(bookId, i + 1).getAbsolutePath();
                SearchTask searchTask = new SearchTask(xmlSavePath, keyword, i + 1, new SearchTaskListener(), 0, 0);

                mSearchTaskManager.addTask(searchTask);
            }
        }
    }

    /**
     * Clears the queue before shutting down; a task already taken from the queue still finishes.
     */
    public void stopSearchTask()
    {
        cancelSearchTask();
        mSearchTaskManager.destroy();
    }

    private void cancelSearchTask()
    {
        mSearchTaskManager.deleteTasks();
    }

    public void startLimitSearch(final String key, int totalPage, int bId, int pageNo, int startIndex, int needCount) throws SdCardNotMountException
    {
        if (mSearchTaskManager.size() <= 0 && (mSearchTaskManager.getmLastTask() == null || !mSearchTaskManager.getmLastTask().isTask()))
        {
            // These fields are kept because startTask reads bookId and keyword from the object
            // rather than from parameters.
            this.keyword = key;
            this.pageCount = totalPage;
            this.bookId = bId;

            prmPageNo = pageNo;
            prmStartIndex = startIndex;
            prmNeedCount = needCount;

            startTask(prmPageNo, prmStartIndex, prmNeedCount);
        }
    }

    private void startTask(int pageNo, int startIdx, int needCount) throws SdCardNotMountException
    {
        // A positive start index is treated as the last match already shown, so passing 5 with
        // needCount 10 asks SearchTask for matches 6 to 10; 0 stays 0 and means the first match.
        int start = startIdx > 0 ? startIdx + 1 : startIdx;
        String xmlSavePath = FileTool.getSearchXmlFile(bookId, pageNo).getAbsolutePath();
        SearchTask searchTask = new SearchTask(xmlSavePath, keyword, pageNo, new SearchTaskListener(), start, needCount);
        mSearchTaskManager.addTask(searchTask);
    }

    private class SearchTaskListener implements SearchTask.SearchTaskObserver
    {

        /**
         * Only the Text and the keyword are broadcast; resultIndex, resultNeedCount and
         * resultOnePageEnd are dropped here.
         */
        @Override
        public void oneSearchTaskEnd(Text text, String searchWord, int resultIndex, int resultNeedCount, boolean resultOnePageEnd)
        {
            Intent i = new Intent("com.bravano.vvportal.viewer.search.one.page.end");
            i.putExtra("KEY_SEARCH_ONE_PAGE_RESULT", text);
            i.putExtra("KEY_SEARCH_WORD", searchWord);
            BroadcastTool.sendLocalBroadcast(i);
        }
    }
}
