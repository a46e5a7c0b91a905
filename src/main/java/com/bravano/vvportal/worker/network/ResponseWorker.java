/*
 * Turns JSON response text from the server into app objects, local database rows, preference
 * values and broadcasts. Nearly every public parser follows one order: decodeRespAndSetTime builds
 * the JSONObject and records the server clock, getStatusAndCheckKick reads the status and reacts
 * to session codes, and only status 1 leads to parsing the payload and storing it through the DAO
 * singletons. Nested content is parsed bottom-up: channels call the series parser, which calls the
 * book parser, and each level writes its own list to BookStoreAndSetDAO before returning. Shared
 * state lives in MyApplication.instance (member, app info, server time) and PrefsWorker. Failures
 * with a status other than 1 are often turned into the first error code of the errorMessage
 * object.
 */
package com.bravano.vvportal.worker.network;

import android.content.ContentValues;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.alipay.AlipayWorker;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.PayDAO;
import com.bravano.vvportal.database.dao.UserTokenDAO;
import com.bravano.vvportal.entity.AlipayEntity;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.entity.Category;
import com.bravano.vvportal.entity.CategoryChild;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Goods;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.SeriesDetail;
import com.bravano.vvportal.entity.ServiceModel;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.worker.FileWorker;
import com.bravano.vvportal.worker.PrefsWorker;
import com.bravano.vvportal.worker.TokenWorker;
import com.bravano.vvportal.worker.uiworker.ThirdPartyLoginWorker;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holder of static parsers only; apart from the three key constants it keeps no state, so
 * everything it changes lives in MyApplication, preferences or the database.
 */
public final class ResponseWorker {

    /**
     * Key of the integer result code; a missing key reads as 0 through optInt, and no branch below
     * treats 0 as success.
     */
    private static final String NAME_STATUS = "status";
    /**
     * Key of the server clock value that setServerTime copies into preferences and MyApplication.
     */
    private static final String NAME_TIME = "time";
    /**
     * Key of the object whose first value getErrorMsg turns into an error code.
     */
    private static final String NAME_ERROR_MSG = "errorMessage";

    /**
     * Used where only the side effects matter: it records the server time and runs the kick check
     * with the flag on, and it throws JSONException when the text is not a JSON object.
     */
    public static void parseDefaultResp(String str) throws JSONException {
        String resp = decodeResponse(str);
        JSONObject jsonObject = new JSONObject(resp);
        setServerTime(jsonObject);
        getStatusAndCheckKick(jsonObject, true);
    }

    /**
     * Entry step of the parsers below; it only parses and records time, so callers must still run
     * getStatusAndCheckKick on the result themselves.
     */
    public static JSONObject decodeRespAndSetTime(String str) throws JSONException {
        String resp = decodeResponse(str);
        JSONObject jsonObject = new JSONObject(resp);
        setServerTime(jsonObject);
        return jsonObject;
    }

    /**
     * Returns its input unchanged, so response text is parsed exactly as received.
     */
    private static String decodeResponse(String str) {
        return str;
    }

    /**
     * A time of 0, which optLong also yields when the key is absent or not numeric, leaves the
     * stored time untouched; a response without "time" therefore keeps the previous
     * MyApplication.serverTime.
     */
    private static long setServerTime(JSONObject jsonObject) {
        long serverTime = jsonObject.optLong(NAME_TIME);

        if (serverTime != 0) {
            PrefsWorker.setServerTime(serverTime);
            MyApplication.instance.serverTime = serverTime;
        }

        return serverTime;
    }

    /**
     * Returns the raw status. Code 1215 triggers the kick handling only when checkKickFlag is
     * true, while 4012 sends its broadcast regardless of the flag. Callers that pass false, such
     * as token, payment and app info parsing, can see 1215 returned without the member being
     * reset.
     */
    public static int getStatusAndCheckKick(JSONObject jsonObject, boolean checkKickFlag) {
        int status = jsonObject.optInt(NAME_STATUS);
        if (checkKickFlag && status == 1215) {
            beenKick();
        } else if (status == 4012) {
            //发送失效广播
            BroadcastTool.sendLocalBroadcast(new Intent("book_invalid"));
        }
        return status;
    }

    /**
     * Drops the session by switching to the stored guest member. If the guest cannot be read, the
     * SQLException is logged, DatabaseWorker.logout is not reached, and a placeholder from
     * setMember(null) is used instead. The kick broadcast is sent in both cases.
     */
    private static void beenKick() {
        try {
            setMemberToGuest();
        } catch (SQLException e) {
            LogTool.error(e);
            setMember(null);
        }
        BroadcastTool.sendBeenKick();
    }

    /**
     * Stores the device and app tokens plus client settings only when status is 1 and every
     * required field is present. createTimeStr must be a decimal number, because insertToken
     * parses it with Long.parseLong, which throws NumberFormatException otherwise.
     */
    public static int parseSetTokenResp(String str, String deviceToken, String appToken, String createTimeStr) throws JSONException, SQLException {
        JSONObject jsonObject = decodeRespAndSetTime(str);

        // The kick check is off here, so a 1215 status is only returned.
        int status = getStatusAndCheckKick(jsonObject, false);

        if (status == 1) {
            // -1 and empty strings mark a missing value and are tested together below;
            // pageShowType has no such marker and defaults to 0.
            int appType = jsonObject.optInt("appType", -1);
            int companyId = jsonObject.optInt("companyId", -1);
            String companyIdentifier = jsonObject.optString("companyIdentifier", "");
            String appIdentifier = jsonObject.optString("appIdentifier", "");
            int pageShowType = jsonObject.optInt("pageShowType");
            String coinName = jsonObject.optString("coinName", "");

            String speedUrl = "";
            String shareUrl = "";
            // speedUrl and shareUrl come only from the nested config object; without that object
            // both stay empty and the response is rejected below.
            JSONObject configJson = jsonObject.optJSONObject("config");

            if (configJson != null) {
                speedUrl = configJson.optString("speedUrl", "");
                shareUrl = configJson.optString("shareUrl", "");
            }

            // Any single missing value rejects the whole response. The status becomes
            // Integer.MIN_VALUE and nothing is written to the database, MyApplication or
            // preferences, so callers must treat that value as failure even though the server sent
            // 1.
            if (appType == -1
                    || companyId == -1
                    || TextUtils.isEmpty(companyIdentifier)
                    || TextUtils.isEmpty(appIdentifier)
                    || TextUtils.isEmpty(coinName)
                    || TextUtils.isEmpty(speedUrl)
                    || TextUtils.isEmpty(shareUrl)) {
                status = Integer.MIN_VALUE;
            } else {
                // Database rows are written first; if insertToken throws, the in-memory app token
                // and settings are left unchanged.
                insertToken(deviceToken, appToken, createTimeStr, appType, companyId, companyIdentifier, appIdentifier, coinName, speedUrl, shareUrl);

                MyApplication.instance.setAppToken(deviceToken, appToken);

                MyApplication.instance.setRestOfAppInfoFields(companyId, companyIdentifier, appIdentifier, coinName, speedUrl, shareUrl);

                // The stored app type is the one TokenWorker.resetAppType derives from the raw
                // type and pageShowType, not the server value itself; preferences and
                // MyApplication receive the same adjusted value.
                appType = TokenWorker.resetAppType(appType, pageShowType);

                PrefsWorker.setAppType(appType);
                MyApplication.instance.setAppType(appType);
            }
        }

        return status;
    }

    /**
     * Device and app tokens share the same creation time parsed from createTimeStr; all three
     * writes go through the UserTokenDAO singleton.
     */
    private static void insertToken(String deviceToken, String appToken, String createTimeStr, int appType, int companyId, String companyIdentifier, String appIdentifier, String coinName, String speedUrl, String shareUrl) throws SQLException {
        UserTokenDAO.getInstance().putDeviceToken(deviceToken, Long.parseLong(createTimeStr));
        UserTokenDAO.getInstance().putAppToken(appToken, Long.parseLong(createTimeStr));
        UserTokenDAO.getInstance().putClientSetting(appType, appIdentifier, companyId, companyIdentifier, coinName, speedUrl, shareUrl);
    }

    /**
     * Returns null unless status is 1 and a "user" object is present; on success the guest is
     * saved before returning. The login time is read from preferences after decodeRespAndSetTime,
     * so it is this response's server time whenever the response carried one.
     */
    public static Member parseGetGuestUserIdResp(String str) throws JSONException, SQLException {
        JSONObject jsonObject = decodeRespAndSetTime(str);
        int status = getStatusAndCheckKick(jsonObject, true);
        Member member = null;
        long loginTime = PrefsWorker.getServerTime();
        if (status == 1) {
            JSONObject userObj = jsonObject.optJSONObject("user");
            if (userObj != null) {
                member = parseUserJson(userObj, loginTime, 1);
                UserTokenDAO.getInstance().insertGuest(member);
            }
        }
        return member;
    }

    /**
     * Maps one user JSON object to a Member without touching storage. Birthday arrives in seconds
     * and is multiplied by 1000, so 86400 becomes 86400000. Balance defaults to 0, and absent ints
     * read as 0. Text fields other than identifier and login token pass through
     * TextTool.checkStrEmpty.
     */
    private static Member parseUserJson(JSONObject userObj, long loginTime, int loginState) {
        int id = userObj.optInt("user_id");
        int type = userObj.optInt("user_type");
        int sex = userObj.optInt("user_sex");
        long birthday = userObj.optLong("user_birthday") * 1000;
        double yue = userObj.optDouble("balance", 0);
        String identifier = userObj.optString("user_identifier");
        String loginToken = userObj.optString("user_login_token");
        String nickName = TextTool.checkStrEmpty(userObj.optString("user_nickname"));
        String account = TextTool.checkStrEmpty(userObj.optString("user_account"));
        String mobile = TextTool.checkStrEmpty(userObj.optString("user_pn"));
        String mail = TextTool.checkStrEmpty(userObj.optString("user_mail"));
        String logoUrl = TextTool.checkStrEmpty(userObj.optString("user_logo_url"));
        int province = userObj.optInt("user_province_id");
        return new Member(id, type, sex, birthday, yue, identifier, loginToken, nickName, account, mobile, mail, logoUrl, province, loginState, loginTime);
    }

    /**
     * On status 1 this records the fetch time under apiType, stores the channel tree with the
     * given showState, and then broadcasts so lists reload; the broadcast comes only after all
     * writes.
     */
    public static int parsePageData(String str, int apiType, int showState) throws JSONException, SQLException {
        JSONObject jsonObject = decodeRespAndSetTime(str);
        int status = getStatusAndCheckKick(jsonObject, true);
        if (status == 1) {
            UserTokenDAO.getInstance().updateApiTime(apiType);
            JSONArray listArray = jsonObject.optJSONArray("channel");
            parseChannelListJson(listArray, showState);
            BroadcastTool.updateItemListSuccess();
        }
        return status;
    }

    /**
     * Builds Channel objects from the array and saves them with insertMyChannelList. A null array
     * returns an empty list and writes nothing, while an empty array still calls
     * insertMyChannelList with an empty list.
     */
    private static ArrayList<Channel> parseChannelListJson(JSONArray listArray, int showState) throws JSONException, SQLException {
        ArrayList<Channel> dataList = new ArrayList<>();

        if (listArray != null) {

            int length = listArray.length();
            dataList = new ArrayList<>();

            for (int i = 0; i < length; i++) {

                JSONObject channelObj = listArray.optJSONObject(i);

                if (channelObj != null) {
                    int id = channelObj.optInt("channel_id");
                    int typeId = channelObj.optInt("channel_type_id");
                    String name = channelObj.optString("channel_name");
                    int showType = channelObj.optInt("channel_show_type");
                    int inClient = channelObj.optInt("channel_show_in_client");
                    int order = channelObj.optInt("channel_order");
                    // series_all is kept as the raw text from the server, separately from the
                    // parsed series list.
                    String seriesIdStr = channelObj.optString("series_all");
                    String identifier = channelObj.optString("channel_identifier");
                    JSONArray seriesJson = channelObj.optJSONArray("series");
                    // Defaults to 1 when channel_show_num is missing.
                    int showLineCount = channelObj.optInt("channel_show_num", 1);

                    // Parsing the series here also stores those series and their books, so these
                    // DAO writes happen before the channel rows are inserted.
                    ArrayList<Series> seriesList = parseSeriesListJson(seriesJson);
                    // Collects each series' channel cover in series order; a channel with no
                    // series gets an empty cover list.
                    ArrayList<String> channelCoverList = new ArrayList<>();
                    for (Series series : seriesList) {
                        channelCoverList.add(series.channelCover);
                    }
                    dataList.add(new Channel(id, typeId, showLineCount, name, showType, order, inClient, identifier, seriesIdStr, showState, seriesList, channelCoverList));
                }

            }

            BookStoreAndSetDAO.getInstance().insertMyChannelList(dataList, showState);
        }

        return dataList;
    }

    /**
     * Returns series in array order and skips entries that are not objects. The batch write runs
     * only for a non-empty array, so a null or empty array writes nothing.
     */
    private static ArrayList<Series> parseSeriesListJson(JSONArray seriesJson) throws JSONException, SQLException {
        ArrayList<Series> dataList = new ArrayList<>();

        if (seriesJson != null) {

            int length = seriesJson.length();

            if (length != 0) {

                for (int i = 0; i < length; i++) {

                    JSONObject seriesObj = seriesJson.optJSONObject(i);

                    if (seriesObj != null) {
                        Series mySeries = getMySeriesFromJson(seriesObj);
                        dataList.add(mySeries);
                    }
                }

                BookStoreAndSetDAO.getInstance().insertOrUpdateSeriesList(dataList);
            }
        }

        return dataList;
    }

    /**
     * Builds a Series from one JSON object and, as a side effect, stores its books through
     * parseBookListJson. The cover depends on the device: when DimensionTool.isPad() is true the x
     * cover URL is used, and on any other device the y cover URL.
     */
    @NonNull
    private static Series getMySeriesFromJson(JSONObject seriesObj) throws JSONException, SQLException {
        int id = seriesObj.optInt("series_id");
        String identifier = seriesObj.optString("series_identifier");
        int companyId = seriesObj.optInt("company_id");
        String companyIdentifier = seriesObj.optString("company_identifier");
        String name = seriesObj.optString("series_name");
        int typeId = seriesObj.optInt("series_type_id");
        String coverUrl = "";
        if (DimensionTool.isPad()) {
            coverUrl = seriesObj.optString("series_cover_pad_x_url");
        } else {
            coverUrl = seriesObj.optString("series_cover_pad_y_url");
        }
        String smallCover = seriesObj.optString("series_thumhmail_url");
        int use = seriesObj.optInt("series_use");
        double realPrice = seriesObj.optDouble("series_real_price");
        double price = seriesObj.optDouble("series_base_price");
        String url = seriesObj.optString("series_url");
        String channelCoverUrl = seriesObj.optString("channel_cover_url");
        String bookIdStr = seriesObj.optString("book_all");

        long updateTime = seriesObj.optLong("series_update_time");
        JSONArray bookJson = seriesObj.optJSONArray("book");
        long validPeriod = seriesObj.optLong("series_use_period");
        // Books are parsed and saved before the Series is built, so the returned series already
        // holds the stored books.
        ArrayList<Book> mBooks = parseBookListJson(bookJson);

        // The remaining constructor slots are filled with fixed values rather than response data.
        return new Series(id, identifier, companyId, companyIdentifier, name, typeId, coverUrl, smallCover, use, realPrice, price, url, channelCoverUrl, bookIdStr, mBooks, 0, null, 1, 0, 0, updateTime, validPeriod);
    }

    /**
     * A null array yields an empty list without a write, and an empty array returns early, also
     * without a write. Otherwise all parsed books are saved in one insertOrUpdateBookList call
     * after the loop.
     */
    private static ArrayList<Book> parseBookListJson(JSONArray books) throws JSONException, SQLException {
        ArrayList<Book> dataList = new ArrayList<>();

        if (books != null) {
            int length = books.length();
            if (length == 0) {
                return dataList;
            }
            for (int j = 0; j < length; j++) {
                // getJSONObject throws JSONException for an entry that is not an object, which
                // ends the method before the batch write.
                JSONObject bookObj = books.getJSONObject(j);

                if (bookObj == null) continue;

                Book mBook = getMyBookFromJson(bookObj);
                dataList.add(mBook);
            }
            BookStoreAndSetDAO.getInstance().insertOrUpdateBookList(dataList);

        }
        return dataList;
    }

    /**
     * Pure mapping from book JSON to Book with no storage; missing int and long keys read as 0,
     * and missing doubles read as NaN through optDouble.
     */
    @NonNull
    private static Book getMyBookFromJson(JSONObject bookObj) {
        int id = bookObj.optInt("book_id");
        String identifier = bookObj.optString("book_identifier");
        int companyId = bookObj.optInt("company_id");
        String companyIdentifier = bookObj.optString("company_identifier");
        String name = bookObj.optString("book_name");
        String author = bookObj.optString("book_author");
        String press = bookObj.optString("book_copyright");
        int charge = bookObj.optInt("book_charge");
        String smallCover = bookObj.optString("book_cover_url");
        double realPrice = bookObj.optDouble("book_real_price");
        double price = bookObj.optDouble("book_base_price");
        String intro = bookObj.optString("book_intr");
        long updateTime = bookObj.optLong("update_time");
        int page = bookObj.optInt("book_page");
        long discountStartTime = bookObj.optLong("book_discount_start");
        long discountEndTime = bookObj.optLong("book_discount_end");
        double discountPrice = bookObj.optDouble("book_discount_price");
        int trial = bookObj.optInt("book_trial");
        int type = bookObj.optInt("book_type");
        long useDate = bookObj.optLong("book_use_period");

        return new Book(id, identifier, companyId, companyIdentifier, name, author, press, charge, smallCover, realPrice, price, intro, page, 1, 1, 0, 0, updateTime, discountStartTime, discountEndTime, discountPrice, trial, type, 1.0F, useDate);
    }

    /**
     * With status 1 and a "book" object, this returns full details including related books, which
     * are also stored. Any other status returns a placeholder detail carrying only the status. If
     * status is 1 but "book" is absent, it returns null.
     */
    public static BookDetail parseBookInfo(String str, boolean whetherCheckKick) throws JSONException, SQLException {
        JSONObject jsonObject = decodeRespAndSetTime(str);
        int status = getStatusAndCheckKick(jsonObject, whetherCheckKick);
        BookDetail bookDetail = null;

        if (status == 1) {
            JSONObject tag = jsonObject.optJSONObject("book");
            if (tag != null) {
                Book book = getMyBookFromJson(tag);

                String isbn = tag.optString("book_isbn");
                String label = tag.optString("book_label");
                long openTime = tag.optLong("book_open_time");
                int categoryId = tag.optInt("category_id");
                String size = tag.optString("book_size");
                int saled = tag.optInt("saled");
                int visited = tag.optInt("visited");
                int payed = tag.optInt("payed");
                int wordCount = tag.optInt("book_word_count");
                String categoryName = tag.optString("category_text");

                // Related books come from the top-level "relevant" array, not from inside the book
                // object.
                JSONArray relateBookJson = jsonObject.optJSONArray("relevant");
                ArrayList<Book> relateBooks = parseBookListJson(relateBookJson);
                // payed is read from the book object but set after construction, because
                // getMyBookFromJson does not map it.
                book.payed = payed;

                bookDetail = new BookDetail(book, isbn, label, openTime, size, categoryId, categoryName, saled, visited, relateBooks, 0, status, wordCount);

                BroadcastTool.updateItemListSuccess();
            }
        } else {
            bookDetail = new BookDetail(null, null, null, 0, null, 0, null, 0, 0, null, 0, status, 0);
        }

        return bookDetail;
    }

    /**
     * Same shape as parseBookInfo: null when status is 1 but "series" is missing, and a
     * status-only placeholder for other statuses.
     */
    public static SeriesDetail parseSeriesInfo(String str, boolean whetherCheckKick) throws JSONException, SQLException {
        JSONObject jsonObject = decodeRespAndSetTime(str);
        int status = getStatusAndCheckKick(jsonObject, whetherCheckKick);
        SeriesDetail seriesDetail = null;

        if (status == 1) {

            JSONObject seriesObj = jsonObject.optJSONObject("series");

            if (seriesObj != null) {
                Series series = getMySeriesFromJson(seriesObj);

                int payed = seriesObj.optInt("payed");
                // The series' book list is replaced by the top-level "book" array, and bookIdStr
                // is rebuilt from those books so the two stay consistent. Books nested inside the
                // series object are still parsed and stored first by getMySeriesFromJson.
                JSONArray bookJson = jsonObject.optJSONArray("book");
                series.mBooks = parseBookListJson(bookJson);
                series.bookIdStr = getMySeriesBookIdStrByBookList(series.mBooks);
                series.payed = payed;

                String intro = seriesObj.optString("series_intr");

                seriesDetail = new SeriesDetail(series, 0, intro, status);

                BroadcastTool.updateItemListSuccess();
            }
        } else {
            seriesDetail = new SeriesDetail(null, 0, null, status);
        }

        return seriesDetail;
    }

    /**
     * Joins book ids with commas and drops the trailing comma: ids 3, 7 and 12 give "3,7,12,",
     * trimmed to "3,7,12". An empty list gives "".
     */
    private static String getMySeriesBookIdStrByBookList(ArrayList<Book> mBooks) {
        StringBuilder sb = new StringBuilder();

        for (Book book : mBooks) {
            sb.append(book.id).append(",");
        }

        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * On status 1, parseBookListJson never returns null, so the success broadcast fires even for
     * an empty array. Other statuses return a new empty list with no broadcast.
     */
    public static ArrayList<Book> parseSeriesBook(String str) throws JSONException, SQLException {
        ArrayList<Book> bookList = null;
        JSONObject jsonObject = decodeRespAndSetTime(str);
        int status = getStatusAndCheckKick(jsonObject, true);

        if (status == 1) {
            JSONArray tagList = jsonObject.optJSONArray("book");

            bookList = parseBookListJson(tagList);
        }

        if (bookList == null) {
            bookList = new ArrayList<>();
        } else {
            BroadcastTool.updateItemListSuccess();
        }

        return bookList;
    }

    /**
     * Builds the category list and, on status 1 with a category array present, replaces it in
     * storage. A category is kept only if it has open books itself or at least one child with open
     * books.
     */
    public static ArrayList<Category> parseCategory(String str) throws JSONException, SQLException {
        JSONObject jsonObject = decodeRespAndSetTime(str);
        int status = getStatusAndCheckKick(jsonObject, true);

        ArrayList<Category> categoryList = new ArrayList<>();

        if (status == 1) {
            UserTokenDAO.getInstance().updateApiTime(1);

            JSONArray categoryArray = jsonObject.optJSONArray("category");

            if (categoryArray != null) {
                int length = categoryArray.length();

                for (int i = 0; i < length; i++) {
                    JSONObject categoryObj = categoryArray.getJSONObject(i);

                    if (categoryObj != null) {
                        int categoryBookCount = categoryObj.optInt("book_count");
                        int categoryOpenBookCount = categoryObj.optInt("open_book_count");

                        JSONArray childCategoryArray = categoryObj.optJSONArray("child");
                        int categoryId = categoryObj.optInt("category_id");
                        String categoryName = categoryObj.optString("category_text");
                        int categoryOrder = categoryObj.optInt("category_order");

                        ArrayList<CategoryChild> childCategoryList = null;

                        // An empty child array clears the stored children for this category, while
                        // a missing child key leaves them untouched; in both cases the child list
                        // becomes empty below.
                        if (childCategoryArray != null) {
                            if (childCategoryArray.length() != 0) {
                                childCategoryList = parseChildCategory(childCategoryArray, categoryId);
                            } else {
                                BookStoreAndSetDAO.getInstance().clearChileCategoryById(categoryId);
                            }
                        }

                        if (childCategoryList == null) {
                            childCategoryList = new ArrayList<>();
                        }

                        // Example: a category with open_book_count 0 and two children whose open
                        // counts are 0 and 5 is kept, because parseChildCategory kept the second
                        // child. With both children at 0, the category is dropped.
                        if (categoryOpenBookCount != 0 || !childCategoryList.isEmpty()) {
                            Category cat = new Category(categoryId, categoryName, categoryBookCount, childCategoryList, categoryOrder, categoryOpenBookCount);
                            categoryList.add(cat);
                        }
                    }
                }

                // Runs after the loop even if no category qualified, so an array holding only
                // empty categories stores an empty list.
                BookStoreAndSetDAO.getInstance().putCategoryList(categoryList);
            }

        }

        return categoryList;
    }

    /**
     * Keeps only children with a nonzero open book count and stores that filtered list, which can
     * be empty, under parentId.
     */
    private static ArrayList<CategoryChild> parseChildCategory(JSONArray childArray, int parentId) throws SQLException {
        ArrayList<CategoryChild> childList = new ArrayList<>();

        if (childArray != null) {
            for (int j = 0; j < childArray.length(); j++) {
                JSONObject childObj = childArray.optJSONObject(j);
                if (childObj != null) {
                    int childId = childObj.optInt("category_id");
                    String childName = childObj.optString("category_text");
                    int childCount = childObj.optInt("book_count");
                    int childOrder = childObj.optInt("child_order");
                    int openBookCount = childObj.optInt("open_book_count");

                    if (openBookCount != 0) {
                        CategoryChild child = new CategoryChild(childId, parentId, childName, childCount, childOrder, openBookCount);
                        childList.add(child);
                    }
                }
            }

            BookStoreAndSetDAO.getInstance().putCategoryChildrenList(childList, parentId);
        }

        return childList;
    }

    /**
     * Keywords are stored through DatabaseWorker on every path, so a non-1 status or a missing
     * array stores an empty list.
     */
    public static ArrayList<String> parseGetKeyword(String str) throws JSONException, SQLException {
        JSONObject jsonObject = decodeRespAndSetTime(str);

        int status = getStatusAndCheckKick(jsonObject, true);
        ArrayList<String> keywordList = new ArrayList<>();

        if (status == 1) {
            UserTokenDAO.getInstance().updateApiTime(6);
            JSONArray keywordArray = jsonObject.optJSONArray("keyword");

            if (keywordArray != null) {

                int length = keywordArray.length();

                for (int i = 0; i < length; i++) {
                    // getJSONObject throws on an entry that is not an object, which aborts before
                    // the list is stored.
                    JSONObject keywordObj = keywordArray.getJSONObject(i);
                    String keywordText = keywordObj.optString("keyword_text");

                    keywordList.add(keywordText);
                }
            }

        }

        DatabaseWorker.putKeywordList(keywordList);

        return keywordList;
    }

    /**
     * Behaves like parseSeriesBook, reading the "book" array of a search response.
     */
    public static ArrayList<Book> parseSearch(String str) throws JSONException, SQLException {
        ArrayList<Book> bookList = null;
        JSONObject jsonObject = decodeRespAndSetTime(str);
        int status = getStatusAndCheckKick(jsonObject, true);

        if (status == 1) {
            JSONArray tagList = jsonObject.optJSONArray("book");

            bookList = parseBookListJson(tagList);
        }

        if (bookList == null) {
            bookList = new ArrayList<>();
        } else {
            BroadcastTool.updateItemListSuccess();
        }

        return bookList;
    }

    /**
     * Reads the first key that the errorMessage object's iterator yields and returns its value as
     * an int. Returns -1 when the object is missing or empty, and 0 when that value is not
     * numeric, since optInt falls back to 0.
     */
    private static int getErrorMsg(JSONObject jsonObject) {
        int errorCode = -1;

        JSONObject errorArray = jsonObject.optJSONObject(NAME_ERROR_MSG);

        if (errorArray != null) {
            Iterator<String> keys = errorArray.keys();

            if (keys.hasNext()) {
                String key = keys.next();
                errorCode = errorArray.optInt(key);
            }
        }

        return errorCode;
    }

    /**
     * Returns 1 on success and otherwise the error code from errorMessage. A 1215 status is also
     * replaced here, after the kick handling has run.
     */
    public static int parseGetCode(String str) throws JSONException {
        JSONObject jsonObject = decodeRespAndSetTime(str);
        int status = getStatusAndCheckKick(jsonObject, true);

        if (status != 1) {
            status = getErrorMsg(jsonObject);
        }

        return status;
    }

    /**
     * Same status mapping as parseGetCode.
     */
    public static int parseVerify(String str) throws JSONException {
        JSONObject jsonObject = decodeRespAndSetTime(str);
        int status = getStatusAndCheckKick(jsonObject, true);

        if (status != 1) {
            status = getErrorMsg(jsonObject);
        }

        return status;
    }

    /**
     * Success switches to the guest member. 1215 is returned as is, because the kick handler has
     * already reset the session; any other status becomes the error code.
     */
    public static int parseLogout(String str) throws JSONException, SQLException {
        JSONObject jsonObject = decodeRespAndSetTime(str);
        int status = getStatusAndCheckKick(jsonObject, true);

        if (status == 1) {
            setMemberToGuest();
        } else if (status != 1215) {
            status = getErrorMsg(jsonObject);
        }

        return status;
    }

    /**
     * Like parseLogout, but the member is not changed on success.
     */
    public static int parseChange(String str) throws JSONException {
        JSONObject jsonObject = decodeRespAndSetTime(str);

        int status = getStatusAndCheckKick(jsonObject, true);

        if (status != 1 && status != 1215) {
            status = getErrorMsg(jsonObject);
        }

        return status;
    }

    /**
     * Loads the stored guest and makes it current before clearing login data through
     * DatabaseWorker.logout. An SQLException from the lookup propagates before either step runs.
     */
    public static void setMemberToGuest() throws SQLException {
        Member m = UserTokenDAO.getInstance().getGuestMember();
        setMember(m);
        DatabaseWorker.logout();
    }

    /**
     * A null argument is replaced by a placeholder member built from fixed values, with the
     * current time in milliseconds as both birthday and login time, so
     * MyApplication.instance.member is not set to null here.
     */
    public static void setMember(Member m) {
        if (m == null) {
            long now = System.currentTimeMillis();
            m = new Member(0, 2, 1, now, 0, "", "", "", "", "", "", "", 1, 1, now);
        }

        MyApplication.instance.member = m;
    }

    /**
     * Status 1 with a user object hands the parsed member to ThirdPartyLoginWorker.handleLogin,
     * and status 1 without one becomes 1110. 1216 is returned unchanged, and other statuses become
     * the error code.
     */
    public static int parseLogin(String str) throws JSONException, SQLException {
        JSONObject jsonObject = decodeRespAndSetTime(str);
        int status = getStatusAndCheckKick(jsonObject, true);

        if (status == 1) {
            JSONObject userJson = jsonObject.optJSONObject("user");

            if (userJson != null) {
                // Login time here is the device clock in milliseconds, unlike
                // parseGetGuestUserIdResp, which uses the stored server time.
                long now = System.currentTimeMillis();

                Member m = parseUserJson(userJson, now, 1);
                ThirdPartyLoginWorker.handleLogin(m);
            } else {
                status = 1110;
            }

        } else if (status != 1216) {
            status = getErrorMsg(jsonObject);
        }

        return status;
    }

    /**
     * Refreshes profile fields of the current member, first in memory and then in the database.
     * Nothing is returned, and a non-1 status changes nothing beyond server time and the kick
     * handling.
     */
    public static void parseUserInfo(String str) throws JSONException, SQLException {
        JSONObject jsonObject = decodeRespAndSetTime(str);
        int status = getStatusAndCheckKick(jsonObject, true);

        if (status == 1) {
            UserTokenDAO.getInstance().updateApiTime(3);
            JSONObject userJson = jsonObject.optJSONObject("user");

            if (userJson != null) {
                long now = System.currentTimeMillis();

                Member m = parseUserJson(userJson, now, 1);

                updateMemberWhenGetUserInfo(m);

                DatabaseWorker.updateMemberWhenGetUserInfo(m);

            }
        }
    }

    /**
     * Bytes are decoded with the platform default charset through new String(byte[]). On success
     * the head image directory is deleted after memory and database are updated. Any non-1 status,
     * including 1215, becomes the error code.
     */
    public static int parseSaveInfo(byte[] responseBody) throws JSONException {

        String str = new String(responseBody);

        JSONObject jsonObject = decodeRespAndSetTime(str);
        int status = getStatusAndCheckKick(jsonObject, true);

        if (status == 1) {
            JSONObject userJson = jsonObject.optJSONObject("user");
            if (userJson != null) {
                long now = System.currentTimeMillis();

                Member m = parseUserJson(userJson, now, 1);

                updateMemberWhenSaveInfo(m);

                DatabaseWorker.updateMemberWhenSaveInfo(m);

                FileWorker.deleteHeadImgDir();

            }
        } else {
            status = getErrorMsg(jsonObject);
        }

        return status;

    }

    /**
     * Returns a two-element array: index 0 holds the Member or null, and index 1 holds the status
     * as an Integer. Statuses 1 and 1216 both produce a member, whose account is set to its mobile
     * number; nothing is stored here.
     */
    public static Object[] parseQQLogin(byte[] responseBody) throws JSONException {
        Object[] objs = new Object[2];
        Member m = null;
        int status;
        String str = new String(responseBody);
        JSONObject jsonObject = decodeRespAndSetTime(str);
        status = getStatusAndCheckKick(jsonObject, false);
        if (status == 1 || status == 1216) {
            JSONObject userJson = jsonObject.optJSONObject("user");
            m = parseUserJson(userJson, System.currentTimeMillis(), 1);
            m.account = m.mobile;
        }
        objs[0] = m;
        objs[1] = status;
        return objs;
    }

    /**
     * Parses like parseQQLogin, but on 1 or 1216 the member goes straight to
     * ThirdPartyLoginWorker.handleLogin; other statuses become the error code.
     */
    public static int parseBindPN(byte[] responseData) throws JSONException, SQLException {
        String response = new String(responseData);

        JSONObject jsonObject = decodeRespAndSetTime(response);

        int status = getStatusAndCheckKick(jsonObject, false);

        if (status == 1 || status == 1216) {
            JSONObject userJson = jsonObject.optJSONObject("user");
            Member qqMember = parseUserJson(userJson, System.currentTimeMillis(), 1);

            qqMember.account = qqMember.mobile;
            ThirdPartyLoginWorker.handleLogin(qqMember);
        } else {
            status = getErrorMsg(jsonObject);
        }

        return status;
    }

    /**
     * Copies ten profile and session fields into the existing current member object, leaving all
     * other fields, such as id and account, as they were; a null argument does nothing.
     */
    private static void updateMemberWhenGetUserInfo(Member m) {
        if (m != null) {
            MyApplication.instance.member.nickname = m.nickname;
            MyApplication.instance.member.mobile = m.mobile;
            MyApplication.instance.member.mail = m.mail;
            MyApplication.instance.member.logoUrl = m.logoUrl;
            MyApplication.instance.member.province = m.province;
            MyApplication.instance.member.birthday = m.birthday;
            MyApplication.instance.member.gender = m.gender;
            MyApplication.instance.member.identifier = m.identifier;
            MyApplication.instance.member.loginToken = m.loginToken;
            MyApplication.instance.member.yue = m.yue;
        }
    }

    /**
     * Copies only five fields into the current member: province, gender, nickname, birthday and
     * logo URL.
     */
    private static void updateMemberWhenSaveInfo(Member m) {
        if (m != null) {
            MyApplication.instance.member.province = m.province;
            MyApplication.instance.member.gender = m.gender;
            MyApplication.instance.member.nickname = m.nickname;
            MyApplication.instance.member.birthday = m.birthday;
            MyApplication.instance.member.logoUrl = m.logoUrl;
        }
    }

    /**
     * Decides whether the locally kept pending order for this item and member is deleted. On
     * status 1 it is deleted only when the response carries an orderNo; otherwise it is deleted
     * only when the first error code is 4005. Every other outcome keeps the order.
     */
    public static void parseAlipaySuccess(String str, int bookId, int type, int memberId) throws JSONException, SQLException {
        JSONObject jsonObject = decodeRespAndSetTime(str);

        // The kick check is off, so a 1215 status here falls into the error-code branch without
        // resetting the session.
        int ret = getStatusAndCheckKick(jsonObject, false);

        String orderNo = jsonObject.optString("orderNo");
        boolean delete = false;
        if (ret == 1) {
            if (!TextUtils.isEmpty(orderNo)) {
                delete = true;
            }
        } else {
            int errorNo = getErrorMsg(jsonObject);
            if (errorNo == 4005) {
                delete = true;
            }

        }
        if (delete) {
            PayDAO.getInstance().deleteAlipayOrderByMember(bookId, type, memberId);
        }
    }

    /**
     * Returns null when there is no current member, in which case the response is not parsed and
     * the server time is not recorded. It also returns null when status is not 1. Otherwise it
     * packages the payment parameters together with the current member id.
     */
    public static AlipayEntity parseAlipay(String str, int bookId, int type, String companyIdentifier, String bookIdentifier, int companyId, String cover, int goodsType) throws JSONException {

        AlipayEntity alipayParam = null;
        if (MyApplication.instance.member != null) {
            JSONObject jsonObject = decodeRespAndSetTime(str);

            int status = getStatusAndCheckKick(jsonObject, true);

            if (status == 1) {
                // Purchase time falls back to the response's "time" when buy_time is 0 or missing.
                long sysTime = jsonObject.optLong("buy_time");
                if(sysTime==0){
                    sysTime = jsonObject.optLong("time");
                }
                // A buy_period of 0 or a missing one becomes -1 in the entity.
                long useTime = jsonObject.optLong("buy_period");
                if(useTime==0){
                    useTime = -1;
                }
                String file_key_pkcs8 = jsonObject.optString("file_key_pkcs8");
                String alipay_partner_id = jsonObject.optString("alipay_partner_id");
                String alipay_account_id = jsonObject.optString("alipay_account");
                String orderNo = jsonObject.optString("orderNo");
                String notify = jsonObject.optString("notify");
                // optDouble without a default gives NaN when price is missing, and that NaN is
                // boxed into the Double passed on.
                Double price = jsonObject.optDouble("price");
                String name = jsonObject.optString("name");
                String intr = jsonObject.optString("intr");
                String category = jsonObject.optString("category_text");
                String author = jsonObject.optString("author");
                int payed = jsonObject.optInt("payed");
                alipayParam = new AlipayEntity(sysTime, file_key_pkcs8, alipay_partner_id, alipay_account_id, orderNo, notify, price, MyApplication.instance.member.id, bookId, type, payed, companyId, companyIdentifier, bookIdentifier, name, intr, author, cover, category,useTime);
                alipayParam.goodsType = goodsType;
            }
        }
        return alipayParam;
    }

    /**
     * On status 1 this records the fetch time and, if a "record" array exists, merges it into
     * local purchase data; the raw status is returned either way.
     */
    public static int parseBuyList(String str, int memberId) throws JSONException, SQLException {
        JSONObject jsonObject = decodeRespAndSetTime(str);
        int status = getStatusAndCheckKick(jsonObject, true);

        if (status == 1) {
            UserTokenDAO.getInstance().updateApiTime(5);

            JSONArray records = jsonObject.optJSONArray("record");

            if (records != null) {
                parseBuyListByJsonArr(records, memberId);

            }

        }

        return status;
    }

    /**
     * Removes duplicate records and clears pending local orders, then writes in a fixed order:
     * item flags, buy records, sending of pending orders, and finally the purchase broadcast.
     * Records for another company are skipped through parsePurchaseJson.
     */
    public static void parseBuyListByJsonArr(JSONArray records, int memberId) throws JSONException, SQLException {
        ArrayList<Purchase> serverPurchase = new ArrayList<>();
        ArrayList<AlipayEntity> serverSuccessList = new ArrayList<>();

        for (int i = 0, len = records.length(); i < len; i++) {

            int indexMark = -1;
            Purchase goalBean = null;

            final JSONObject record = records.getJSONObject(i);

            Purchase newBean = parsePurchaseJson(record);

            if (newBean == null) {
                continue;
            }

            int size = serverPurchase.size();

            // Linear search using Purchase.equals against every record kept so far.
            for (int j = 0; j < size; j++) {
                Purchase purchase = serverPurchase.get(j);

                if (newBean.equals(purchase)) {
                    goalBean = purchase;
                    indexMark = j;
                    break;
                }
            }

            // A duplicate never repeats the order deletion or the success entry; it only decides
            // which copy stays. Example: buyTime 100 first and 200 later replaces the first copy
            // with the second, moved to the end of the list, while 200 first and 100 later keeps
            // the first.
            if (goalBean != null) {

                //相同id类型的记录 时间不同的 留最新的
                if (goalBean.buyTime < newBean.buyTime) {
                    serverPurchase.remove(indexMark);
                    serverPurchase.add(newBean);
                }

                continue;
            } else {


                serverPurchase.add(newBean);

                // Only the first occurrence of each item deletes the member's pending order and
                // adds a stub AlipayEntity. The stub carries just member id, item id and type,
                // with zeros and empty strings elsewhere.
                PayDAO.getInstance().deleteAlipayOrderByMember(newBean.id, newBean.type, memberId);
                AlipayEntity alipay = new AlipayEntity(0, "", "", "", "", "", 0, memberId, newBean.id, newBean.type, 0, 0, "", "", "", "", "", "", "", 0);
                serverSuccessList.add(alipay);
            }

        }

        BookStoreAndSetDAO.getInstance().updateItemByPurchaseList(serverPurchase);

        PayDAO.getInstance().insertOrUpdateBuyRecordByPurchaseList(serverPurchase, memberId);

        AlipayWorker.sendNotSendOrder(serverSuccessList, memberId);

        BroadcastTool.sendHasGotPurchase();

    }

    /**
     * Returns null for a record bought under a company other than
     * MyApplication.instance.appInfo.companyId, and the caller skips such records. Item types 6
     * and 7 are folded into 1, so downstream code treats them like type 1.
     */
    public static Purchase parsePurchaseJson(JSONObject record) throws SQLException {
        int buyCompanyId = record.optInt("item_buy_company_id");

        if (buyCompanyId != MyApplication.instance.appInfo.companyId) {
            return null;
        }

        int id = record.optInt("item_id");
        String identifier = record.optString("item_identifier");
        int bookCompanyId = record.optInt("item_company_id");
        String bookCompanyIdentifier = record.optString("item_company_identifier");


        int type = record.optInt("item_type");
        if (type == 6 || type == 7) {
            type = 1;
        }
        String name = record.optString("item_name");
        String cover = record.optString("item_cover");
        String author = record.optString("item_author");
        String category = record.optString("item_category");
        long buyTime = record.optLong("item_buy_time");

        int goodsType = record.optInt("item_book_type");
        long useTime = record.optLong("item_valid_period");
        long expiredTime = record.optLong("item_buy_period");

        return new Purchase(id, identifier, bookCompanyId, bookCompanyIdentifier, buyCompanyId, type, buyTime, name, cover, author, category, 0, 0, goodsType, useTime, expiredTime, null);
    }

    /**
     * For each result entry, compares the server's book ids with the ids known locally in
     * seriesInfoMap, where index 0 holds the comma-separated known ids and index 1 the series
     * identifier. It then passes the new id list, the count of unknown ids and those ids to the
     * DAO.
     */
    public static void parseGetBookId(String result, HashMap<Integer, String[]> seriesInfoMap) throws JSONException, SQLException {
        JSONObject jsonObject = ResponseWorker.decodeRespAndSetTime(result);
        int status = ResponseWorker.getStatusAndCheckKick(jsonObject, true);

        if (status == 1) {
            UserTokenDAO.getInstance().updateApiTime(7);

            JSONArray rs = jsonObject.optJSONArray("result");

            if (rs != null) {
                int len = rs.length();

                if (len != 0) {
                    for (int i = 0; i < len; i++) {
                        JSONObject obj = rs.optJSONObject(i);

                        if (obj != null) {

                            int seriesId = obj.optInt("series_id");
                            String updateCover = obj.optString("thumbnail");
                            // getJSONArray throws JSONException when book_ids is missing or not an
                            // array, which ends the whole pass.
                            JSONArray bookArr = obj.getJSONArray("book_ids");

                            final String[] oldSeriesInfo = seriesInfoMap.get(seriesId);

                            String oldSeriesIdentifier = oldSeriesInfo[1];

                            int newAddCount = 0;

                            StringBuilder newSeriesBookIdSB = new StringBuilder();
                            ArrayList<Integer> bookIdsBeChecked = new ArrayList<>();

                            // When the known id list is empty, no ids are collected: the new id
                            // string is "" and the count is 0, yet the DAO update still runs with
                            // the new thumbnail.
                            if (bookArr != null && !TextUtils.isEmpty(oldSeriesInfo[0])) {

                                int bookLen = bookArr.length();

                                for (int j = 0; j < bookLen; j++) {
                                    String bookIdStr = bookArr.optString(j);

                                    if (!TextUtils.isEmpty(bookIdStr)) {

                                        newSeriesBookIdSB.append(bookIdStr).append(",");

                                        // Wrapping both sides in commas makes the test match whole
                                        // ids. With known ids "17" and id "7",
                                        // ",17,".contains(",7,") is false, so 7 counts as new,
                                        // whereas a plain contains would have matched.
                                        if (!("," + oldSeriesInfo[0] + ",").contains("," + bookIdStr + ",")) {
                                            newAddCount++;
                                            // Integer.parseInt throws NumberFormatException for an
                                            // id that is not numeric.
                                            bookIdsBeChecked.add(Integer.parseInt(bookIdStr));
                                        }
                                    }
                                }
                            }

                            // Removes the trailing comma, so ids 4 and 9 become "4,9".
                            int sbLen = newSeriesBookIdSB.length();
                            if (sbLen > 0) {
                                newSeriesBookIdSB.deleteCharAt(sbLen - 1);
                            }

                            BookStoreAndSetDAO.getInstance().updateSeriesAndAddCountAndCheckSeriesBookExist(true, seriesId, oldSeriesIdentifier, updateCover, newAddCount, newSeriesBookIdSB.toString(), bookIdsBeChecked);
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses messages and stores them for userId, then returns the list; parseMessageCount does
     * the same writes but returns nothing.
     */
    public static ArrayList<Message> parseMessage(String str, boolean whetherCheckKick, int userId, int userType) throws JSONException, SQLException {

        ArrayList<Message> msgList;

        msgList = parseMessageList(str, whetherCheckKick, userId, userType);

        BookStoreAndSetDAO.getInstance().putMessageList(msgList, userId);

        return msgList;
    }

    public static void parseMessageCount(String str, boolean whetherCheckKick, int userId, int userType) throws JSONException, SQLException {

        ArrayList<Message> msgList;

        msgList = parseMessageList(str, whetherCheckKick, userId, userType);

        BookStoreAndSetDAO.getInstance().putMessageList(msgList, userId);
    }

    /**
     * On status 1 this records the fetch time and the per-user response time, then builds one
     * Message per entry. Any other status returns an empty list, which the callers still store.
     */
    private static ArrayList<Message> parseMessageList(String str, boolean whetherCheckKick, int userId, int userType) throws JSONException, SQLException {
        JSONObject jsonObject = ResponseWorker.decodeRespAndSetTime(str);
        int status = ResponseWorker.getStatusAndCheckKick(jsonObject, whetherCheckKick);

        ArrayList<Message> msgList = new ArrayList<>();

        if (status == 1) {
            UserTokenDAO.getInstance().updateApiTime(4);

            // Uses the raw "time" value, which is 0 when absent, unlike setServerTime, which
            // ignores 0.
            long time = jsonObject.optLong("time");

            PrefsWorker.setGetUserMsgTime(userId, time);

            JSONArray jsonArray = jsonObject.optJSONArray("message");
            boolean whetherSendItemUpdateBroad = false;
            if (jsonArray != null) {

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject object = jsonArray.getJSONObject(i);

                    int id = object.optInt("message_id");
                    String content = object.optString("message_content");
                    String title = object.optString("message_title");
                    long msgTime = object.optLong("send_time");
                    int accessoryType = object.optInt("accessory_type_id");
                    String accessoryContent = object.optString("accessory_content");
                    String accessoryUrl = "";

                    // Type 3 messages build accessoryUrl from the service type and the service URL
                    // joined with a fixed separator; without a service object it stays empty.
                    if (accessoryType == 3) {
                        JSONObject serviceObj = object.optJSONObject("service");

                        if (serviceObj != null) {
                            String type = serviceObj.optString("service_type");
                            String onlyUrl = serviceObj.optString("accessory_url");
                            accessoryUrl = type + "&qiuheti&" + onlyUrl;
                        }
                    } else {
                        accessoryUrl = object.optString("code_str");
                        // 6 and 7 become 1 before the goods lookup, so such messages get their
                        // book parsed and are filtered like type 1.
                        if(accessoryType == 6
                                || accessoryType == 7){
                            accessoryType = 1;
                        }
                    }



                    int payed = object.optInt("item_pay");

                    // Books and series embedded in messages are written to the database here,
                    // before the message list itself is stored.
                    Goods goods = getAndUpdateGoodsFromMsgJson(object, accessoryType);

                    if (goods != null) {
                        whetherSendItemUpdateBroad = true;
                        goods.payed = payed;
                    }

                    boolean whetherToAddMsg = true;

                    // Type 1 or 2 messages without their book or series object are dropped;
                    // messages of other types are always kept.
                    if (accessoryType == 1 || accessoryType == 2) {
                        if (goods == null) {
                            whetherToAddMsg = false;
                        }
                    }

                    if (whetherToAddMsg) {
                        Message msgBean = new Message(id, content, title, msgTime, accessoryType, accessoryContent, accessoryUrl, payed, goods, 1, userId, userType);

                        msgList.add(msgBean);
                    }
                }

                // At most one broadcast per response, sent after all goods are stored.
                if (whetherSendItemUpdateBroad) {
                    //需要更新列表
                    BroadcastTool.updateItemListSuccessFromMessage();
                }

            }
        }

        return msgList;
    }

    /**
     * Type 1 reads and stores "book", and type 2 reads and stores "series" with the flag set to
     * true; any other type, or a missing object, returns null.
     */
    private static Goods getAndUpdateGoodsFromMsgJson(JSONObject msgObj, int type) throws JSONException, SQLException {
        Goods goods = null;
        if (type == 1) {
            JSONObject bookJson = msgObj.optJSONObject("book");
            if (bookJson != null) {
                Book book = getMyBookFromJson(bookJson);
                BookStoreAndSetDAO.getInstance().insertOrUpdateBook(book);
                goods = book;
            }
        } else if (type == 2) {
            JSONObject seriesJson = msgObj.optJSONObject("series");
            if (seriesJson != null) {
                Series s = getMySeriesFromJson(seriesJson);
                BookStoreAndSetDAO.getInstance().insertOrUpdateSeries(s, true);
                goods = s;
            }
        }

        return goods;
    }

    /**
     * Returns the book_id of the first entry in the "book" array. It returns -1 when status is not
     * 1, the array is missing or empty, or the first entry is not an object; getInt throws if that
     * entry has no numeric book_id.
     */
    public static int parseUpdateInfo(String str) throws JSONException {
        int bookId = -1;
        JSONObject jsonObject = ResponseWorker.decodeRespAndSetTime(str);
        int status = ResponseWorker.getStatusAndCheckKick(jsonObject, false);
        if (status == 1) {
            JSONArray list = jsonObject.optJSONArray("book");
            if (list != null && list.length() > 0) {
                JSONObject object = list.optJSONObject(0);
                if (object != null) {
                    bookId = object.getInt("book_id");
                }
            }
        }

        return bookId;
    }

    /**
     * Only records time and runs the kick check, then returns the status.
     */
    public static int parseActivateResp(String responseString) throws JSONException {
        JSONObject jsonObject = decodeRespAndSetTime(responseString);
        return getStatusAndCheckKick(jsonObject, true);
    }

    /**
     * Replaces the member's stored services only when status is 1 and the list is non-empty; an
     * empty list leaves the stored services as they were. Returns the raw status.
     */
    public static int parseService(String str, int memberId) throws JSONException, SQLException {
        JSONObject jsonObject = decodeRespAndSetTime(str);
        int status = getStatusAndCheckKick(jsonObject, true);
        if (status == 1) {
            UserTokenDAO.getInstance().updateApiTime(9);
            JSONArray listArray = jsonObject.optJSONArray("list");
            if (listArray != null) {
                int length = listArray.length();

                if (length != 0) {
                    ArrayList<ServiceModel> dataList = new ArrayList<>();

                    for (int i = 0; i < length; i++) {
                        JSONObject serviceObj = listArray.getJSONObject(i);

                        if (serviceObj == null) continue;

                        int serviceId = serviceObj.optInt("service_id");
                        long joinTime = serviceObj.optLong("signed_time");
                        String serviceTitle = serviceObj.optString("title");
                        String serviceDesc = serviceObj.optString("description");
                        String url = serviceObj.optString("url");
                        int serviceType = serviceObj.optInt("service_type");

                        dataList.add(new ServiceModel(serviceId, memberId, serviceTitle, joinTime, serviceDesc, url, 1, serviceType));
                    }

                    BookStoreAndSetDAO.getInstance().putServiceList(dataList, memberId);
                }
            }
        }

        return status;
    }

    /**
     * On status 1, stores one service's details for the member. A missing or zero signed_time is
     * replaced by the current device time in seconds.
     */
    public static void parseGetServiceInfo(String str, int serviceId, int memberId, int serviceType) throws JSONException, SQLException {
        JSONObject jsonObject = decodeRespAndSetTime(str);

        int status = getStatusAndCheckKick(jsonObject, false);
        if (status == 1) {
            JSONObject info = jsonObject.optJSONObject("info");
            int signType = info.optInt("signed");
            String title = info.optString("title");
            String desc = info.optString("description");
            String url = info.optString("url");

            long joinTime = info.optLong("signed_time");
            if (joinTime == 0) {
                joinTime = System.currentTimeMillis() / 1000;
            }

            whetherInsertOrUpdateService(serviceId, memberId, signType, title, desc, url, joinTime, serviceType);
        }
    }

    /**
     * Updates the row when serviceIsExistByType finds one for this service, member and signType.
     * Otherwise it inserts a joined service when signType is 1, and uses insertReadService for any
     * other value. The service_type column is added after setServiceCV fills the rest.
     */
    private static void whetherInsertOrUpdateService(int serviceId, int memberId, int signType, String title, String desc, String url, long joinTime, int serviceType) throws SQLException {
        boolean exist = BookStoreAndSetDAO.getInstance().serviceIsExistByType(serviceId, memberId, signType);

        final ContentValues cv = new ContentValues();
        BookStoreAndSetDAO.getInstance().setServiceCV(cv, serviceId, memberId, title, joinTime, desc, url, signType);
        cv.put("service_type", serviceType);

        if(exist){
            BookStoreAndSetDAO.getInstance().updateServiceByMemberId(cv, serviceId, memberId);
        }else{
            if(signType == 1){
                BookStoreAndSetDAO.getInstance().insertJoinService(memberId, cv, serviceId);
            }else{
                BookStoreAndSetDAO.getInstance().insertReadService(cv);
            }
        }

        // signType -1 sets the application's forceGetService flag, whether the row was updated or
        // inserted.
        if(signType == -1){
            MyApplication.instance.forceGetService = true;
        }
    }

    /**
     * Returns name, logo URL, help desk phone and mail in that order, or null when status is not
     * 1.
     */
    public static String[] parseGetCompanyInfo(String str) throws JSONException, SQLException {
        JSONObject jsonObject = decodeRespAndSetTime(str);

        int status = getStatusAndCheckKick(jsonObject, false);

        String[] companyInfo = null;

        if (status == 1) {
            // Stores MyApplication.serverTime, which decodeRespAndSetTime has just updated if this
            // response carried a nonzero time.
            long time = MyApplication.instance.serverTime;
            PrefsWorker.putCompanyTime(time);

            JSONObject infoObj = jsonObject.optJSONObject("info");

            String name = infoObj.optString("company_name");
            String url = infoObj.optString("company_logo_url");
            String tel = infoObj.optString("helpdesk_tel");
            String email = infoObj.optString("helpdesk_mail");

            companyInfo = new String[]{name, url, tel, email};
        }

        return companyInfo;
    }

    /**
     * On status 1, records the fetch time in device seconds and then validates the fields. A
     * missing scanning status, a missing app type, or a missing page show type when the app type
     * is 3 turns the result into Integer.MIN_VALUE, and nothing else is stored.
     */
    public static int parseGetAppInfoResp(String str) throws JSONException, SQLException {
        JSONObject jsonObject = decodeRespAndSetTime(str);

        int ret = getStatusAndCheckKick(jsonObject, false);

        if (ret == 1) {
            long time = System.currentTimeMillis() / 1000;

            PrefsWorker.setGetAppInfoTime(time);

            int scanningStatus = jsonObject.optInt("app_scanning_status", -1);

            int appType = jsonObject.optInt("app_type_id", -1);

            int pageShowType = jsonObject.optInt("page_show_type", -1);

            if (scanningStatus == -1 ||
                    appType == -1 ||
                    ((appType == 3 && pageShowType == -1))) {

                ret = Integer.MIN_VALUE;

            } else {

                // As in parseSetTokenResp, the adjusted app type goes to both preferences and
                // MyApplication, followed by the scanning state.
                appType = TokenWorker.resetAppType(appType, pageShowType);

                PrefsWorker.setAppType(appType);
                MyApplication.instance.setAppType(appType);

                PrefsWorker.setScanShowState(scanningStatus);
                MyApplication.instance.setScanShowState(scanningStatus);

            }
        }

        return ret;
    }
}
