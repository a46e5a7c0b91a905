/*
 * Handles each intent on the IntentService worker thread, one at a time. saveEvent reads the
 * extras and stores one row through StatisticDAO, chosen by KEY_FLAG. checkSend then counts the
 * event in preferences. When the count or the batch age reaches its limit, sendStatistic writes
 * every table to a directory and zips it with a password file into the statistics home directory.
 * It then uploads every pending pair found there. An exception in any step is logged and that
 * intent is dropped.
 */
package com.bravano.vvportal.statistic;

import android.app.IntentService;
import android.content.Intent;

import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.database.dao.StatisticDAO;
import com.bravano.vvportal.logs.CrashHandler;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.worker.FileWorker;
import com.bravano.vvportal.worker.PrefsWorker;

import java.io.File;

/**
 * 统计事件: StatisticWorker按KEY_FLAG传入, 逐条写入统计数据库;
 * 达到STATISTIC_INTERVAL_COUNT条或距本批第一条超过STATISTIC_INTERVAL_TIME_AT_SEC时,
 * 写成.sta文件, 压缩并上传到STATISTIC_URL
 */
public class StatisticIntentService extends IntentService {

    public StatisticIntentService() {
        super("StatisticIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        try {
            saveEvent(intent);
            checkSend();
        } catch (Exception e) {
            LogTool.error(e);
        }
    }

    private void saveEvent(Intent i) throws Exception {
        StatisticDAO dao = StatisticDAO.getInstance();
        // All extras are read up front, and a missing one becomes -1 (the time becomes 0). Each
        // flag uses only some of these values.
        int company = i.getIntExtra("KEY_COMPANY_ID", -1);
        int bookId = i.getIntExtra("KEY_BOOK_ID", -1);
        long serial = i.getLongExtra("KEY_BOOK_VIEW_SERIAL", -1);
        int pageNo = i.getIntExtra("KEY_PAGE_NO", -1);
        int oc = i.getBooleanExtra("KEY_WAKE", false) ? StatisticConst.APP_OPEN : StatisticConst.APP_CLOSE;
        int ip = i.getBooleanExtra("KEY_IS_BUY", false) ? StatisticConst.IS_PURCHASE : StatisticConst.IS_NOT_PURCHASE;
        int targetId = i.getIntExtra("KEY_TARGET_ID", -1);
        // 1: 图书, 2: 系列
        int targetType = i.getIntExtra("KEY_TYPE", -1) == Const.ItemType.BOOK
                ? StatisticConst.CommonCode.BOOK : StatisticConst.CommonCode.SERIES;

        // An unknown or missing flag matches no case, so no row is stored, but checkSend still
        // counts the intent as an event.
        switch (i.getIntExtra("KEY_FLAG", -1)) {
            case 10:
                dao.insertFirstWakeSleepApp(oc, i.getLongExtra("KEY_TIME", 0));
                break;
            case 9:
                dao.insertWakeSleepApp(oc, i.getLongExtra("KEY_TIME", 0));
                break;
            case 8:
                dao.insertAddToShelf(company, targetId, targetType);
                break;
            case 7:
                dao.insertBrowseDetail(company, targetId, targetType);
                break;
            case 6:
                int open = i.getBooleanExtra("KEY_IS_OPEN", false) ? StatisticConst.BOOK_OPEN : StatisticConst.BOOK_CLOSE;
                dao.insertOpenCloseBook(company, bookId, pageNo, serial, ip, open);
                break;
            case 5:
                dao.insertViewPage(company, bookId, serial, ip, pageNo);
                break;
            case 4:
                dao.insertClickLink(company, bookId, serial, pageNo, i.getIntExtra("KEY_LINK_ID", -1));
                break;
            case 3:
                dao.insertClickAudio(company, bookId, serial, pageNo, i.getIntExtra("KEY_AUDIO_ID", -1));
                break;
            case 2:
                dao.insertClickVideo(company, bookId, serial, pageNo, i.getIntExtra("KEY_VIDEO_ID", -1));
                break;
            case 1:
                dao.insertShare(company, bookId, serial, pageNo, i.getIntExtra("KEY_SHARE_ID", -1));
                break;
            case 0:
                dao.insertBookmark(company, bookId, serial, pageNo, i.getIntExtra("KEY_BOOKMARK_ACTION", -1));
                break;
        }
    }

    private void checkSend() throws Exception {
        // The count includes the event just handled. The stored value is the number of events
        // counted since the last send.
        int count = PrefsWorker.getStatisticSendCount() + 1;
        long now = System.currentTimeMillis() / 1000;
        // 本批第一条事件的时间
        if (count == 1) {
            // Suppose the batch starts at time T with count 1. Any later event at T plus the
            // interval or beyond then triggers a send, even if the count limit has not been
            // reached.
            PrefsWorker.putStatisticSendTime(now);
        }
        if (count >= Const.STATISTIC_INTERVAL_COUNT
                || now - PrefsWorker.getStatisticSendTime() >= Const.STATISTIC_INTERVAL_TIME_AT_SEC) {
            // The count is reset before sending. If sendStatistic throws, the put below is skipped
            // and the stored count keeps its old value. The next event then reaches the limit
            // again and retries the send.
            count = 0;
            sendStatistic();
        }
        PrefsWorker.putStatisticSendCount(count);
    }

    private void sendStatistic() throws Exception {
        StatisticDAO dao = StatisticDAO.getInstance();
        // 写文件后删除数据库中已写的数据
        File dir = FileWorker.writeStatisticFile(dao.getFirstWakeSleepApp(), dao.getWakeSleepApp(),
                dao.getAddToShelf(), dao.getBrowseDetail(), dao.getOpenCloseBook(), dao.getViewPage(),
                dao.getClickLink(), dao.getClickAudio(), dao.getClickVideo(), dao.getShare(), dao.getBookmark());
        File home = FileTool.getStatisticHomeDir();
        // The zip takes the directory's own name, so its .pwd file pairs with it. putZipFiles also
        // uploads older pairs left in the home directory by failed sends.
        CrashHandler.zipWithPwd(dir, home, dir.getName(), false);
        CrashHandler.putZipFiles(home, Const.STATISTIC_URL);
    }
}
