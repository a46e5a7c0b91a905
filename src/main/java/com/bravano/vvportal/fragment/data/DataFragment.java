/*
 * A fragment kept across activity recreation that serves as a data hub: it listens for local
 * broadcast request actions, loads the requested data from the DAOs on background executors, and
 * answers each request with a matching reply broadcast. For search records, keywords, messages,
 * services, purchases and shelf data, the reply carries the data as extras. For popular,
 * recommended, category and book set data, the list is kept in a field and the reply carries only
 * flags, so receivers must read it back through the public getters. It also keeps blurred bitmaps,
 * a pager position array and a last intent for other screens to store and fetch. The receiver is
 * registered in onCreate and unregistered in onDestroy, so requests are answered only while this
 * fragment exists.
 */
package com.bravano.vvportal.fragment.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.BookshelfDAO;
import com.bravano.vvportal.database.dao.PayDAO;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Goods;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ServiceModel;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.fragment.VVPBaseFragment;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class DataFragment extends VVPBaseFragment {
    /**
     * Held until clearBookshelfBlurBitmap or a new save replaces it; because the instance is
     * retained, it outlives activity recreation.
     */
    private Bitmap bookshelfBlurBitmap;
    /**
     * Stored by reference exactly as passed in, so later changes the caller makes to the array are
     * seen by getPagePositionArray.
     */
    private SparseIntArray holderPositionList;

    /**
     * A one-slot cache: this bitmap is valid only for the cover URL in singleBlurUrl, and the two
     * are always set together.
     */
    private Bitmap singleBlurBitmap;
    private String singleBlurUrl;
    private Intent lastIntent;

    /**
     * Cached lists filled on executor threads by the return* methods; each is null until its first
     * load and is assigned before the matching reply broadcast is sent.
     */
    private ArrayList<Channel> popData;
    private ArrayList<Category> categoryData;
    private ArrayList<Channel> recData;
    private ArrayList<Channel> bookSetData;

    private DataFragReceiver mReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the cached lists and bitmaps alive across configuration
        // changes, and onDestroy then runs only when the fragment is finally removed.
        setRetainInstance(true);
        initReceiver();
    }

    @Override
    public void onDestroy() {
        // Unregistering here pairs with the registration in onCreate; without it the receiver
        // would keep answering requests after the fragment is gone.
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Every action added to the filter must have a case in DataFragReceiver's switch and the
     * reverse; an action missing from the filter is never delivered, and one missing from the
     * switch is dropped silently.
     */
    private void initReceiver() {
        IntentFilter mFilter = new IntentFilter();
        mReceiver = new DataFragReceiver();

        mFilter.addAction("get_book_set_data");
        mFilter.addAction("get_rec_data");
        mFilter.addAction("get_pop_data");
        mFilter.addAction("get_category_data");
        mFilter.addAction("get_service_data");
        mFilter.addAction("bs_get_data");
        mFilter.addAction("bs_series_get_data");
        mFilter.addAction("per_get_purchase");
        mFilter.addAction("per_get_msg");
        mFilter.addAction("search_get_keyword");
        mFilter.addAction("search_get_record");

        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    /*--------------------------------------------------------------------存储方法--------------------------------------------------------------------*/

    //模糊背景
    public void saveBookshelfBlurBitmap(Bitmap mBlurBM) {
        this.bookshelfBlurBitmap = mBlurBM;
    }

    public Bitmap getBookshelfBlurBitmap() {
        return bookshelfBlurBitmap;
    }

    public void clearBookshelfBlurBitmap() {
        this.bookshelfBlurBitmap = null;
    }

    //存储fragment页面指针
    public void savePagePositionArray(SparseIntArray holderPositionList) {
        this.holderPositionList = holderPositionList;
    }

    public SparseIntArray getPagePositionArray() {
        return holderPositionList;
    }
    //获得图书单个图书模糊背景
    public Bitmap getSingleBlurBitmap(String bookCoverUrl) {
        // Returns the bitmap only when the stored URL is non-empty and equals the request. For
        // example, with "a.jpg" stored, a request for "a.jpg" gets the bitmap and a request for
        // "b.jpg" gets null; if the stored URL is empty, the result is null whatever is asked.
        return !TextUtils.isEmpty(singleBlurUrl)&& singleBlurUrl.equals(bookCoverUrl)?singleBlurBitmap:null;
    }

    /**
     * Overwrites the single slot, so only the most recently stored cover keeps its bitmap.
     */
    public void setSingleBlurBitmap(Bitmap bm,String coverUrl) {
        singleBlurBitmap = bm;
        singleBlurUrl = coverUrl;
    }
    /*--------------------------------------------------------------------end--------------------------------------------------------------------*/

    //设置
    public void putQRIntent(Intent lastIntent) {
        this.lastIntent = lastIntent;
    }

    public Intent getQRIntent() {
        return lastIntent;
    }

    /**
     * Routes each request action to its handler; an action with no matching case falls through and
     * does nothing.
     */
    class DataFragReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "get_book_set_data":
                    returnBookSetData(intent);
                    break;

                case "get_rec_data":
                    returnRecData(intent);
                    break;

                case "get_category_data":
                    returnCategoryData(intent);
                    break;

                case "get_pop_data":
                    returnPopData(intent);
                    break;

                case "bs_get_data":
                    handleGetBSData(intent);
                    break;

                case "bs_series_get_data":
                    handleGetBSSeriesData(intent);
                    break;

                case "per_get_purchase":
                    handleGetPurchase(intent);
                    break;

                case "per_get_msg":
                    handleGetMsg(intent);
                    break;

                case "search_get_keyword":
                    handleGetKeyword();
                    break;

                case "search_get_record":
                    handleGetSearchRecord();
                    break;

                case "get_service_data":
                    returnServiceData(intent);
                    break;
            }
        }
    }

    /**
     * Loads on the shared executor. On an exception, the error is logged and no reply is sent, so
     * the requester gets nothing back.
     */
    private void handleGetSearchRecord() {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> searchRecord = BookStoreAndSetDAO.getInstance().getSearchRecord();
                    sendSearchRecord(searchRecord);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * The record list travels in the reply under key_data_frag_data, the key used by most replies
     * here.
     */
    private void sendSearchRecord(ArrayList<String> searchRecord) {
        Intent i = new Intent("search_return_record");
        i.putExtra("key_data_frag_data",searchRecord);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void handleGetKeyword() {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> keywordList = BookStoreAndSetDAO.getInstance().getKeywordList();
                    sendKeyword(keywordList);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    private void sendKeyword(ArrayList<String> keywordList) {
        Intent i = new Intent("search_return_keyword");
        i.putExtra("key_data_frag_data",keywordList);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * The member id and type are read on the calling thread and captured before the task runs.
     * With no member set, no task is queued and no reply is sent.
     */
    private void handleGetMsg(Intent intent) {
        if (MyApplication.instance.member != null) {
            final int memberId = MyApplication.instance.member.id;
            final int memberType = MyApplication.instance.member.type;
            // The scroll flag is only echoed back in the reply, so the requester decides what it
            // means.
            final boolean scroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ArrayList<Message> message = BookStoreAndSetDAO.getInstance().getMessage(memberId, memberType);
                        sendMsg(message, scroll);
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            });
        }
    }

    private void sendMsg(ArrayList<Message> message, boolean scroll) {
        Intent i = new Intent("per_return_msg");
        i.putExtra("key_data_frag_data",message);
        i.putExtra("bundle_key_whether_scroll_rv", scroll);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * Unlike handleGetMsg, the member is checked inside the task, so a member cleared before the
     * task runs also ends with no reply.
     */
    private void returnServiceData(Intent intent) {
        final boolean scroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MyApplication.instance.member != null) {
                        ArrayList<ArrayList<ServiceModel>> serviceList =
                                BookStoreAndSetDAO.getInstance().getServiceList(MyApplication.instance.member.id);
                        sendService(serviceList, scroll);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Despite its name, the purchase parameter holds the grouped service lists returned by
     * getServiceList.
     */
    private void sendService(ArrayList<ArrayList<ServiceModel>> purchase, boolean scroll) {
        Intent i = new Intent("return_service_data");
        i.putExtra("key_data_frag_data", purchase);
        i.putExtra("bundle_key_whether_scroll_rv", scroll);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * The two DAO calls run in order because the series goods are looked up from the purchase list
     * that the first call returns.
     */
    private void handleGetPurchase(Intent intent) {
        final boolean scroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<Purchase> purchase = PayDAO.getInstance().getPurchaseInBookStore();
                    ArrayList<Goods> seriesGoodsList = PayDAO.getInstance().getSeriesGoodsListByPurchase(purchase);
                    sendPurchase(purchase, seriesGoodsList, scroll);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * The purchases and their series goods go under two separate keys, so the receiver reads
     * key_data_frag_data and key_data_frag_data_2 separately.
     */
    private void sendPurchase(ArrayList<Purchase> purchase, ArrayList<Goods> seriesGoodsList, boolean scroll) {
        Intent i = new Intent("per_return_purchase");
        i.putExtra("key_data_frag_data", purchase);
        i.putExtra("key_data_frag_data_2", seriesGoodsList);
        i.putExtra("bundle_key_whether_scroll_rv", scroll);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void handleGetBSSeriesData(Intent intent) {
        // -1 marks a request without a series id, and such a request is ignored with no reply; a
        // missing pay status defaults to 1.
        int id = intent.getIntExtra("key_bookshelf_series_id", -1);
        int payed = intent.getIntExtra("key_bookshelf_pay_status", 1);
        if(id != -1) {
            getShelfSeriesFragData(id, payed);
        }
    }

    private void getShelfSeriesFragData(final int id, final int payed) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The paid series book ids are fetched first because getSeriesById takes them
                    // as an argument.
                    String payedSeriesBookIdStr = PayDAO.getInstance().getPayedSeriesBookIdStr();
                    Series series = BookStoreAndSetDAO.getInstance().getSeriesById(id, payed, true, payedSeriesBookIdStr, true, -1);
                    // A series with no book ids is replaced by null, so receivers of
                    // bs_series_return_data must handle a null series.
                    if(TextUtils.isEmpty(series.bookIdStr)) {
                        series = null;
                    }
                    sendShelfSeriesFragData(series);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    private void sendShelfSeriesFragData(Series series) {
        Intent i = new Intent("bs_series_return_data");
        i.putExtra("key_data_frag_data", series);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * The update flag is passed through unchanged and returned in the reply, so the requester can
     * tell an update from a first load.
     */
    private void handleGetBSData(Intent intent) {
        boolean update = intent.getBooleanExtra("key_bs_update_flag", false);
        getShelfData(update);
    }

    private void getShelfData(final boolean updateFlag) {
        // The member id is captured on the calling thread; with no member, nothing is queued and
        // no reply is sent.
        if (MyApplication.instance.member != null) {
            final int memberId = MyApplication.instance.member.id;
            // On the shelf deletes' serial executor, so a reload sent after a delete reads after it.
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The DAO returns untyped lists under the keys "shelf" and "record";
                        // either may be absent, and a null list is sent on as null.
                        HashMap<String, ArrayList> dataMap = BookshelfDAO.getInstance().getShelfData(memberId);
                        ArrayList shelfData = dataMap.get("shelf");
                        if (shelfData != null) {
                            // Sorts in place. The comparator treats the elements as ShelfItem, and
                            // a cast failure would end in the catch block with no reply.
                            // Collections.sort is stable, so items with equal addTime keep the
                            // DAO's order; for example, addTimes 5, 9, 7 become 9, 7, 5.
                            Collections.sort(shelfData, new Comparator<ShelfItem>() {
                                @Override
                                public int compare(ShelfItem lhs, ShelfItem rhs) {
                                    // The sort is newest first, by descending addTime. The times
                                    // are compared directly rather than subtracted, so the sign
                                    // is correct for any two addTimes.
                                    return Long.compare(rhs.addTime, lhs.addTime);
                                }
                            });
                        }
                        ArrayList readRecord = dataMap.get("record");
                        sendShelfData(updateFlag, shelfData, readRecord);
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            });
        }
    }


    /**
     * The reply bundles the sorted shelf, the read record and the echoed update flag.
     */
    private void sendShelfData(boolean updateFlag, ArrayList shelfData, ArrayList readRecord) {
        Intent i = new Intent("bs_return_data");
        i.putExtra("key_data_frag_data", shelfData);
        i.putExtra("key_data_frag_data_2", readRecord);
        i.putExtra("key_bs_update_flag", updateFlag);
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void returnPopData(Intent intent) {
        // The extra defaults to true, so a request that omits it always reloads from the database.
        // The cached list is used only when the caller passes false and the list is non-empty; for
        // example, false with an empty cache still reloads.
        boolean whetherGetDbData = intent.getBooleanExtra("bundle_key_whether_get_db_data", true);
        final boolean scroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        if (!whetherGetDbData && popData != null && !popData.isEmpty())
            sendNotificationPopData(scroll);
        else {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The field is assigned before the notification is sent, so a receiver
                        // calling getPopData after the reply sees the new list.
                        popData = BookStoreAndSetDAO.getInstance().getChannelData(2);
                        sendNotificationPopData(scroll);
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            });
        }
    }

    /**
     * The reply carries no data, only the scroll flag; receivers fetch the list through
     * getPopData.
     */
    private void sendNotificationPopData(boolean scroll) {
        Intent i = new Intent("return_pop_data");
        i.putExtra("bundle_key_whether_scroll_rv", scroll);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * Returns the cached list itself, not a copy, and null before the first load.
     */
    public ArrayList<Channel> getPopData() {
        return popData;
    }

    private void returnCategoryData(Intent intent) {
        boolean whetherGetDbData = intent.getBooleanExtra("bundle_key_whether_get_db_data", true);
        final boolean scroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        // The same cache rule as returnPopData: cached categories are reused only when the caller
        // passes false and the list is non-empty.
        if (!whetherGetDbData && categoryData != null && !categoryData.isEmpty())
            sendNotificationCategoryData(scroll);
        else {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Assigned on the executor thread just before the reply, so
                        // getCategoryData reads the fresh list after return_category_data arrives.
                        categoryData = BookStoreAndSetDAO.getInstance().getCategories();
                        sendNotificationCategoryData(scroll);
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            });
        }
    }

    private void sendNotificationCategoryData(boolean scroll) {
        Intent i = new Intent("return_category_data");
        i.putExtra("bundle_key_whether_scroll_rv", scroll);
        BroadcastTool.sendLocalBroadcast(i);
    }

    public ArrayList<Category> getCategoryData() {
        return categoryData;
    }

    private void returnRecData(Intent intent) {
        boolean whetherGetDbData = intent.getBooleanExtra("bundle_key_whether_get_db_data", true);
        // The clear flag is not used here and is only echoed in the reply together with the scroll
        // flag.
        final boolean whetherClear = intent.getBooleanExtra("bundle_key_whether_clear_pager_position_array", false);
        final boolean scroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);

        // Follows the same reuse-or-reload rule as the other cached lists, with both flags carried
        // through either path.
        if (!whetherGetDbData && recData != null && !recData.isEmpty())
            sendNotificationRecData(whetherClear, scroll);
        else {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        recData = BookStoreAndSetDAO.getInstance().getChannelData(1);
                        sendNotificationRecData(whetherClear, scroll);
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            });
        }
    }

    /**
     * Both echoed flags travel with the notification, and the data itself is read through
     * getRecData.
     */
    private void sendNotificationRecData(boolean whetherClear, boolean scroll) {
        Intent i = new Intent("return_rec_data");
        i.putExtra("bundle_key_whether_scroll_rv", scroll);
        i.putExtra("bundle_key_whether_clear_pager_position_array", whetherClear);
        BroadcastTool.sendLocalBroadcast(i);
    }

    public ArrayList<Channel> getRecData() {
        return recData;
    }

    /**
     * Same pattern as returnRecData for the book set list, including the echoed clear and scroll
     * flags.
     */
    private void returnBookSetData(Intent intent) {
        boolean whetherGetDbData = intent.getBooleanExtra("bundle_key_whether_get_db_data", true);
        final boolean whetherClear = intent.getBooleanExtra("bundle_key_whether_clear_pager_position_array", false);
        final boolean scroll = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);

        if (!whetherGetDbData && bookSetData != null && !bookSetData.isEmpty())
            sendNotificationBookSet(whetherClear, scroll);
        else {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Assigned before the reply so that getBookSetData returns this list once
                        // return_book_set_data is received.
                        bookSetData = BookStoreAndSetDAO.getInstance().getBookSetData(5);
                        sendNotificationBookSet(whetherClear, scroll);
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            });
        }
    }

    private void sendNotificationBookSet(boolean whetherClear, boolean scroll) {
        Intent i = new Intent("return_book_set_data");
        i.putExtra("bundle_key_whether_clear_pager_position_array", whetherClear);
        i.putExtra("bundle_key_whether_scroll_rv", scroll);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * Returns the live cached list, or null if no load has finished yet.
     */
    public ArrayList<Channel> getBookSetData() {
        return bookSetData;
    }
}
