/*
 * Wraps the app's HTTP API. Each public request method posts form parameters from
 * RequestParamWorker to one fixed path under manager/data. Most build a VVPRequestString and hand
 * it to the application's Volley queue, while saveInfo, thirdLogin and bindPN use the loopj
 * clients with a caller-supplied handler. Volley replies go through onMyResponse, which falls back
 * to ResponseWorker's default parser when no callback is given. Failures go to onMyError, or to an
 * SSL-checking variant after which several account calls resend themselves. Methods that read
 * MyApplication's requestSSL flag pick https at send time, and static helpers report connection
 * type, warn about mobile data and throttle repeat calls by a stored per-API time.
 */
package com.bravano.vvportal.worker.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.UserTokenDAO;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.PrefsWorker;

import org.json.JSONException;

/**
 * 网络请求类
 */
public final class RequestWorker {

    /**
     * Endpoint names. Each value equals the last path segment of the URL that the matching request
     * method below posts to, for example API_GET_BUY_LIST and consumptionRecord in getBuyList.
     */
    public static final String API_GET_PAGE_DATA = "getPageData";
    public static final String API_GET_BOOK_INFO = "getBookInfo";
    public static final String API_GET_SERIES_INFO = "getSeriesInfo";
    public static final String API_GET_SERIES_BOOK = "getSeriesBook";
    public static final String API_GET_CATEGORY = "getCategory";
    public static final String API_GET_CATEGORY_BOOK = "getCategoryBook";
    public static final String API_GET_KEYWORD = "getKeyword";
    public static final String API_SEARCH_BY_KEYWORD = "searchByKeyWord";
    public static final String API_GET_BOOK_ID_BY_SERIES = "getBookIdBySeries";
    public static final String API_VERIFY_CODE = "verifyCode";
    public static final String API_GET_CODE = "getCode";
    public static final String API_REGISTER = "regist";
    public static final String API_CHANGE_PWD = "changePwd";
    public static final String API_LOGIN = "login";
    public static final String API_LOGOUT = "logout";
    public static final String API_GET_USER_INFO = "getUserInfo";
    public static final String API_ALIPAY = "alipay";
    public static final String API_ALIPAY_SUCCESS = "alipaySuccess";
    public static final String API_SAVE_INFO = "saveUserInfo";
    public static final String API_THIRD_LOGIN = "thirdUserlogin";
    public static final String API_BIND_PN = "bindPN";
    public static final String API_RELEASE_DEVICE = "releaseDevice";
    public static final String API_GET_BUY_LIST = "consumptionRecord";
    public static final String API_GET_MESSAGE = "getMessage";
    public static final String API_READ_MESSAGE = "readMessage";
    public static final String API_ACTIVATE = "active";
    public static final String API_GET_SERVICE = "getSignedList";
    public static final String API_GET_SERVICE_INFO = "getServiceInfo";
    public static final String API_SET_TOKEN = "setToken";
    public static final String API_GET_COMPANY_INFO = "getCompanyInfo";
    public static final String API_GET_GUEST_USER_ID = "getGuestUserId";
    public static final String GET_APP_INFO = "getAppInfo";

    /**
     * Maps the active network to a code: 2 for Wi-Fi, 1 for mobile data, and 0 when there is no
     * active network or it is of any other type. getSendNoWifiFlag relies on the value 1 meaning
     * mobile.
     */
    public static int getWifiStatus() {
        int status = 0;
        ConnectivityManager cManager = (ConnectivityManager) MyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo current = cManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so status stays 0 in
        // that case rather than throwing.
        if (current != null) {
            int type = current.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                status = 2;
            } else {
                if (type == ConnectivityManager.TYPE_MOBILE) {
                    status = 1;
                }
            }
        }
        return status;
    }

    /**
     * True only on mobile data when the user has not both checked and enabled mobile downloads.
     * Example: status 1 with mobileDownloadChecked true and mobileDownload true gives false.
     * Status 1 with either flag false gives true. On Wi-Fi (status 2) or with no network (0) the
     * result is false whatever the flags say.
     */
    public static boolean getSendNoWifiFlag() {
        return getWifiStatus() == 1 && (!MyApplication.instance.mobileDownloadChecked || !MyApplication.instance.mobileDownload);
    }

    /*
    * 移动网络下没有授权时直接发广播提示
    */
    public static boolean whetherSendNoWifiNotify() {
        // The flag is evaluated once, so the broadcast and the returned value agree even if the
        // network changes during the call.
        boolean sendMessage = getSendNoWifiFlag();
        if (sendMessage) {
            BroadcastTool.noWifiNotification();
        }
        return sendMessage;
    }

    /**
     * True only when an active network exists and reports itself connected. Unlike getWifiStatus,
     * this accepts any network type, and it says nothing about whether the server answers.
     */
    public static boolean networkIsAvailable() {
        // 得到网络连接信息
        ConnectivityManager manager = (ConnectivityManager) MyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Routes a successful reply. A caller's callback receives the raw string untouched. Without a
     * callback the reply is still parsed by the default handler so its side effects happen.
     */
    private static void onMyResponse(VVPRequestCallback listener, String response) {
        if (listener != null)
            listener.onResponse(response);
        else
            try {
                // A malformed reply in the no-callback path is logged and swallowed, so a bad body
                // never propagates out of the Volley listener.
                ResponseWorker.parseDefaultResp(response);
            } catch (JSONException e) {
                LogTool.error(e);
            }
    }

    /**
     * The callback's onError takes no argument, so callers learn only that the request failed. The
     * VolleyError itself is logged whether or not a callback exists.
     */
    public static void onMyError(VVPRequestCallback listener, VolleyError error) {
        if (listener != null)
            listener.onError();
        LogTool.error(error);
    }

    /**
     * Returns true only when isSSLError accepts the error's cause and message. In that case the
     * callback is not told anything, and the calling method is expected to resend the request. A
     * false result means the callback, if any, has already received onError.
     */
    public static boolean onMyErrorWithSSLCheckThroughVolley(VVPRequestCallback listener, VolleyError error) {
        boolean needRequest = false;
        // Logging happens before classification, so every error is recorded, including ones that
        // lead to a resend.
        LogTool.error(error);

        if (error != null) {
            Throwable cause = error.getCause() != null ? error.getCause() : null;
            String message = error.getMessage() != null ? error.getMessage() : null;
            // Either value passed here may be null. isSSLError receives them as they are, with no
            // unwrapping beyond one getCause level.
            if (isSSLError(cause, message)) {
                needRequest = true;
            } else {
                if (listener != null)
                    listener.onError();
            }
        } else {
            // A null error cannot be classified, so it is reported to the callback as an ordinary
            // failure and no resend is requested.
            if (listener != null)
                listener.onError();
        }
        return needRequest;
    }

    /**
     * Used for loopj failures: it only logs and classifies, and never touches a callback, so the
     * caller's handler decides what to do with the result. A null error yields false.
     */
    public static boolean onMyErrorWithSSLCheckThroughAsyncHttp(Throwable error) {
        boolean isSSLError = false;
        LogTool.error(error);
        if (error != null) {
            String message = error.getMessage() != null ? error.getMessage() : null;
            Throwable cause = error.getCause() != null ? error.getCause() : null;
            isSSLError = isSSLError(cause, message);
        }
        return isSSLError;
    }

    private static boolean isSSLError(Throwable cause, String message) {
        return false;
    }

    /**
     * Throttles an API by id: true only when more than the interval has passed since the time
     * UserTokenDAO recorded for that id. The comparison is strict, so exactly one interval after
     * the last request still returns false.
     */
    public static boolean needSendRequest(int id) {
        //取得记录的上次请求时间
        long lastRequestTime = UserTokenDAO.getInstance().getApiTime(id);
        //取得当前时间
        long curTime = System.currentTimeMillis();
        //设置间隔时间（id为4的接口设置为5分钟，其余接口设置为1个小时）
        long intervalTime = 60 * 60 * 1000;
        // Example: for id 4, a last time 360000 ms before now gives 360000 > 300000, so it returns
        // true. For any other id the same gap is below 3600000, so it returns false.
        if (id == 4) intervalTime = 5 * 60 * 1000;
        //比较上次请求时间与当前时间
        return (curTime - lastRequestTime > intervalTime);
    }

    /**
     * Every Volley-based method below follows this shape. It builds a POST to a fixed URL, routes
     * success to onMyResponse and failure to onMyError, and takes the form body from the matching
     * RequestParamWorker builder. It tags the request and queues it, then returns at once, while
     * the callback runs later. This one sends the app and device tokens.
     */
    public static void setToken(String appToken, String devToken, String tag, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/setToken";
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                onMyError(listener, error);
            }
        }, RequestParamWorker.getSetTokenParam(appToken, devToken));
        // A null or empty tag leaves the request untagged. TextUtils.isEmpty treats both alike, so
        // callers may pass null.
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        // Queued on the application's shared request queue. No result is returned here, and the
        // listener is the only way to observe the outcome.
        MyApplication.instance.addRequest(request);
    }

    /**
     * Requests a guest user id. The body comes entirely from getGuestUserIdParam, so the method
     * takes no data of its own.
     */
    public static void getGuestUserId(String tag, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/getGuestUserId";
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                onMyError(listener, error);
            }
        }, RequestParamWorker.getGuestUserIdParam());
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Fetches one page's content. pageId is passed straight into the form body without range
     * checks.
     */
    public static void getPageData(String tag, int pageId, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/getPageData";
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                onMyError(listener, error);
            }
        }, RequestParamWorker.getPageDataParam(pageId));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Fetches a book record. Note the argument order: the builder takes companyId last, after the
     * external ids and the local id, unlike this method's signature.
     */
    public static void getBookInfo(boolean needEncKey, int companyId, String externalCompanyId, String extBookId, int localBookId, String tag, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/getBookInfo";
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                onMyError(listener, error);
            }
        }, RequestParamWorker.getBookInfoParam(needEncKey, externalCompanyId, extBookId, localBookId, companyId));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Fetches a series record. needEncKey, the numeric id and the external id go to the builder in
     * the same order as here.
     */
    public static void getSeriesInfo(boolean needEncKey, int id, String extId, String tag, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/getSeriesInfo";
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                onMyError(listener, error);
            }
        }, RequestParamWorker.getSeriesInfoParam(needEncKey, id, extId));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Fetches one page of a series' books. The series can be named by id or extId, and page
     * selects the slice.
     */
    public static void getSeriesBook(int id, String extId, int page, String tag, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/getSeriesBook";
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                onMyError(listener, error);
            }
        }, RequestParamWorker.getSeriesBookParam(id, extId, page));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Fetches the category list. It has no parameters besides tag and callback, so the body comes
     * entirely from getCategoryParam.
     */
    public static void getCategory(String tag, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/getCategory";
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                onMyError(listener, error);
            }
        }, RequestParamWorker.getCategoryParam());
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Fetches one page of books in a category. isSub is forwarded to the builder so the server can
     * tell which kind of category id it received.
     */
    public static void getCategoryBook(int id, int page, boolean isSub, String tag, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/getCategoryBook";
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                onMyError(listener, error);
            }
        }, RequestParamWorker.getCategoryBookParam(id, page, isSub));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Fetches search keywords, with the body built by getKeywordParam alone.
     */
    public static void getKeyword(String tag, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/getKeyword";
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                onMyError(listener, error);
            }
        }, RequestParamWorker.getKeywordParam());
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Runs a keyword search, posting to the searchByKeyWord path (API_SEARCH_BY_KEYWORD), not to a
     * path named after this method.
     */
    public static void getSearchResult(String tag, String keyword, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/searchByKeyWord";
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                onMyError(listener, error);
            }
        }, RequestParamWorker.getSearchParam(keyword));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Looks up book ids for a series. The seriesId argument comes after the listener in this
     * signature, unlike most methods here.
     */
    public static void getBookIdBySeries(String tag, final VVPRequestCallback listener, String seriesId) {
        String url = "http://api.portal-service.example/index.php/manager/data/getBookIdBySeries";
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                onMyError(listener, error);
            }
        }, RequestParamWorker.getBookIdBySeriesParam(seriesId));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Requests a verification code for an account. This method and the seven after it, verify
     * through getUserInfo, plus getBuyList, share an extended shape. They switch to https when
     * requestSSL is set, and on failure they use the SSL check, which may resend the same call.
     */
    public static void getCode(final String tag, final String account, final int type, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/getCode";
        // requestSSL is read each time the method runs, so a resend picks up any change to the
        // flag made in between.
        if (MyApplication.instance.requestSSL) {
            if (url.contains("http://")) {
                url = url.replace("http://", "https://");
            }
        }
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // When the check asks for a resend, a new request is built from the same captured
                // arguments by calling this method again. The listener was not notified for this
                // attempt, so it hears only the outcome of the later one.
                boolean needRequest = onMyErrorWithSSLCheckThroughVolley(listener, error);
                if (needRequest) {
                    getCode(tag, account, type, listener);
                }
            }
        }, RequestParamWorker.getCodeParam(account, type));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Checks a code against an account through verifyParam, with the same https switch and
     * resend-on-SSL-check behaviour as getCode.
     */
    public static void verify(final String tag, final String account, final String code, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/verifyCode";
        if (MyApplication.instance.requestSSL) {
            if (url.contains("http://")) {
                url = url.replace("http://", "https://");
            }
        }
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                boolean needRequest = onMyErrorWithSSLCheckThroughVolley(listener, error);
                if (needRequest) {
                    verify(tag, account, code, listener);
                }
            }
        }, RequestParamWorker.verifyParam(account, code));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Registers an account, posting to the regist path. Arguments are captured as final so the
     * error listener can resend them unchanged.
     */
    public static void register(final String tag, final String account, final String password, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/regist";
        if (MyApplication.instance.requestSSL) {
            if (url.contains("http://")) {
                url = url.replace("http://", "https://");
            }
        }
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                boolean needRequest = onMyErrorWithSSLCheckThroughVolley(listener, error);
                if (needRequest) {
                    register(tag, account, password, listener);
                }
            }
        }, RequestParamWorker.registerParam(account, password));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Resets a password through the changePwd path using changeParam(account, password). No old
     * password is sent, unlike modifyPass, which posts to the same path.
     */
    public static void forgetPwd(final String tag, final String account, final String password, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/changePwd";
        if (MyApplication.instance.requestSSL) {
            if (url.contains("http://")) {
                url = url.replace("http://", "https://");
            }
        }
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                boolean needRequest = onMyErrorWithSSLCheckThroughVolley(listener, error);
                if (needRequest) {
                    forgetPwd(tag, account, password, listener);
                }
            }
        }, RequestParamWorker.changeParam(account, password));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Changes a password by posting account, old and new password via modifyPassParam to the same
     * changePwd path that forgetPwd uses. Only the body differs.
     */
    public static void modifyPass(final String tag, final String account, final String oldPass, final String newPass, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/changePwd";
        if (MyApplication.instance.requestSSL) {
            if (url.contains("http://")) {
                url = url.replace("http://", "https://");
            }
        }
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                boolean needRequest = onMyErrorWithSSLCheckThroughVolley(listener, error);
                if (needRequest) {
                    modifyPass(tag, account, oldPass, newPass, listener);
                }
            }
        }, RequestParamWorker.modifyPassParam(account, oldPass, newPass));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Logs in with account and password. The resend path reuses the same credentials captured in
     * the final parameters.
     */
    public static void login(final String tag, final String account, final String password, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/login";
        if (MyApplication.instance.requestSSL) {
            if (url.contains("http://")) {
                url = url.replace("http://", "https://");
            }
        }
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                boolean needRequest = onMyErrorWithSSLCheckThroughVolley(listener, error);
                if (needRequest) {
                    login(tag, account, password, listener);
                }
            }
        }, RequestParamWorker.loginParam(account, password));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Logs out. The body comes from logoutParam alone, so the account to log out is decided there
     * rather than by this method's arguments.
     */
    public static void logout(final String tag, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/logout";
        if (MyApplication.instance.requestSSL) {
            if (url.contains("http://")) {
                url = url.replace("http://", "https://");
            }
        }
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                boolean needRequest = onMyErrorWithSSLCheckThroughVolley(listener, error);
                if (needRequest) {
                    logout(tag, listener);
                }
            }
        }, RequestParamWorker.logoutParam());
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Fetches the current user's profile, with the https switch and resend behaviour of getCode.
     */
    public static void getUserInfo(final String tag, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/getUserInfo";
        if (MyApplication.instance.requestSSL) {
            if (url.contains("http://")) {
                url = url.replace("http://", "https://");
            }
        }
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                boolean needRequest = onMyErrorWithSSLCheckThroughVolley(listener, error);
                if (needRequest) {
                    getUserInfo(tag, listener);
                }
            }
        }, RequestParamWorker.getUserInfoParam());
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Saves one piece of user info through AsyncHttpClient. When saveInfoParam returns null
     * nothing is sent and the handler is never called, so callers get no callback in that case.
     */
    public static void saveInfo(int type, Object info, AsyncHttpResponseHandler asyncHandler) {
        RequestParams params = RequestParamWorker.saveInfoParam(type, info);
        if (params != null) {
            String url = "http://api.portal-service.example/index.php/manager/data/saveUserInfo";
            if (MyApplication.instance.requestSSL) {
                if (url.contains("http://")) {
                    url = url.replace("http://", "https://");
                }
            }//超时时间
            // A new client is created per call, so the timeout settings below affect only this
            // request.
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(3);
            client.setResponseTimeout(3);
            client.setConnectTimeout(3);
            client.post(url, params, asyncHandler);
        }
    }

    /**
     * Posts a third-party login with caller-built params. Returns false without sending when
     * params is null. Otherwise it returns true after the post call, which reflects that a request
     * was issued, not that the login succeeded.
     */
    public static boolean thirdLogin(AsyncHttpResponseHandler asyncHandler, RequestParams params) {
        boolean complete = false;
        if (params != null) {
            String url = "http://api.portal-service.example/index.php/manager/data/thirdUserlogin";
            if (MyApplication.instance.requestSSL) {
                if (url.contains("http://")) {
                    url = url.replace("http://", "https://");
                }
            }
            // SyncHttpClient runs the request on the calling thread, so by the time complete is
            // set the handler has already received its callbacks. It must therefore not be called
            // where blocking is not allowed.
            SyncHttpClient client = new SyncHttpClient();
            client.post(url, params, asyncHandler);
            complete = true;
        }
        return complete;
    }

    /**
     * Binds a phone number to an account. Note that the builder takes account first and code
     * second, the reverse of this method's parameters. As in thirdLogin, true means only that the
     * post was issued, and false means bindPNParam returned null.
     */
    public static boolean bindPN(String code, String account, AsyncHttpResponseHandler asyncHandler) {
        boolean complete = false;
        RequestParams params = RequestParamWorker.bindPNParam(account, code);
        if (params != null) {
            String url = "http://api.portal-service.example/index.php/manager/data/bindPN";
            if (MyApplication.instance.requestSSL) {
                if (url.contains("http://")) {
                    url = url.replace("http://", "https://");
                }
            }
            // Unlike saveInfo, no timeouts are set, so the client keeps its library defaults.
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(url, params, asyncHandler);
            complete = true;
        }
        return complete;
    }

    /**
     * Asks the server to release the device bound to an account. It switches to https when
     * requestSSL is set, but errors go to plain onMyError, so this call is never resent.
     */
    public static void releaseDevice(final String tag, final VVPRequestCallback listener, String account, String password, int verified, String token) {
        String url = "http://api.portal-service.example/index.php/manager/data/releaseDevice";
        if (MyApplication.instance.requestSSL) {
            if (url.contains("http://")) {
                url = url.replace("http://", "https://");
            }
        }
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                onMyError(listener, error);
            }
        }, RequestParamWorker.releaseDeviceParam(account, password, verified, token));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Creates a payment order for a source item. The URL is used as written, without the
     * requestSSL switch.
     */
    public static void alipay(final String tag, String userId, String sourceId, String type, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/alipay";
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                onMyError(listener, error);
            }
        }, RequestParamWorker.alipayParam(userId, sourceId, type));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Reports a finished payment by its out_trade_no to the alipaySuccess path, with the shared
     * response and error routing.
     */
    public static void alipaySuccess(String out_trade_no, final String tag, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/alipaySuccess";
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                onMyError(listener, error);
            }
        }, RequestParamWorker.alipaySuccessParam(out_trade_no));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Fetches the purchase history from the consumptionRecord path, with the https switch and
     * resend behaviour of getCode.
     */
    public static void getBuyList(final String tag, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/consumptionRecord";
        if (MyApplication.instance.requestSSL) {
            if (url.contains("http://")) {
                url = url.replace("http://", "https://");
            }
        }
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                boolean needRequest = onMyErrorWithSSLCheckThroughVolley(listener, error);
                if (needRequest) {
                    getBuyList(tag, listener);
                }
            }
        }, RequestParamWorker.getBuyListParam());
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Fetches the signed service list for a user id, posting to the getSignedList path.
     */
    public static void getService(final String tag, int userId, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/getSignedList";
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                onMyError(listener, error);
            }
        }, RequestParamWorker.getServiceParam(userId));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Fetches one service's details. companyId, serviceId and signId are passed to the builder in
     * that order.
     */
    public static void getServiceInfo(final String tag, int companyId, int serviceId, int signId, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/getServiceInfo";
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                onMyError(listener, error);
            }
        }, RequestParamWorker.getServiceInfoParam(companyId, serviceId, signId));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Fetches messages. The builder takes time before messageSign, the reverse of this method's
     * parameter order, so keep them aligned when editing either side.
     */
    public static void getMessage(final String tag, int messageSign, long time, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/getMessage";
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                onMyError(listener, error);
            }
        }, RequestParamWorker.getMessageParam(time, messageSign));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Marks one message as read by id through readMessageParam. Failures go to onMyError, which
     * notifies the listener and logs.
     */
    public static void readMessage(final String tag, int messageId, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/readMessage";
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                onMyError(listener, error);
            }
        }, RequestParamWorker.readMessageParam(messageId));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Sends an activation code to the active path. The code string is forwarded to activateParam
     * as given.
     */
    public static void activate(final String tag, String code, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/active";
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                onMyError(listener, error);
            }
        }, RequestParamWorker.activateParam(code));
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Fetches company information, with the body built entirely by getCompanyInfoParam.
     */
    public static void getCompanyInfo(final String tag, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/getCompanyInfo";
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                onMyError(listener, error);
            }
        }, RequestParamWorker.getCompanyInfoParam());
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    /**
     * Fetches app information from the getAppInfo path. Its constant, GET_APP_INFO, lacks the API_
     * prefix the others use.
     */
    public static void getAppInfo(final String tag, final VVPRequestCallback listener) {
        String url = "http://api.portal-service.example/index.php/manager/data/getAppInfo";
        VVPRequestString request = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                onMyResponse(listener, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                onMyError(listener, error);
            }
        }, RequestParamWorker.getAppInfoParam());
        if (!TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }
}
