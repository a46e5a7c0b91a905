/*
 * Builds the parameter sets the app sends with its server requests: plain String maps for most
 * calls, and async-http RequestParams where an image file or stream is attached. Three private
 * builders supply the shared keys. getReqCommonParam adds app, company and user identity when a
 * member is logged in, getReqCommonParamWithMemberId does the same with a caller-given userId, and
 * getReqTokenParam adds only app and company identity. Each public method starts from one of these
 * and adds or overwrites request-specific keys. The class keeps no state of its own; everything
 * shared is read from MyApplication.instance at call time.
 */
package com.bravano.vvportal.worker.network;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.uidimension.DimensionTool;
import com.bravano.vvportal.worker.PrefsWorker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestParamWorker {
    /**
     * Values sent as the onlyNode flag by getCategoryBookParam: 1 when the caller passes true, 2
     * when it passes false.
     */
    public static final int CATEGORY_ONLY_NODE = 1;
    public static final int CATEGORY_NOT_ONLY_NODE = 2;
    /**
     * Values sent as the nerf flag by getBookInfoParam and getSeriesInfoParam: 2 when the caller
     * passes true, 1 when it passes false.
     */
    public static final int DETAIL_INFO_NOT_NERF = 1;
    public static final int DETAIL_INFO_NERF = 2;

    /**
     * Returns a new mutable HashMap on every call, so callers can add or overwrite keys without
     * affecting other requests. When no member is logged in the map is empty, and a request built
     * on it carries only the caller's own keys, with no token at all.
     */
    private static HashMap<String, String> getReqCommonParam() {
        HashMap<String, String> params = new HashMap<>();

        if (MyApplication.instance.member != null) {
            params.put("token", MyApplication.instance.appInfo.appToken);
            params.put("appId", String.valueOf(1464744097));
            params.put("appIdentifier", MyApplication.instance.appInfo.appIdentifier);
            params.put("userId", String.valueOf(MyApplication.instance.member.id));
            params.put("userIdentifier", MyApplication.instance.member.identifier);
            params.put("companyId", String.valueOf(MyApplication.instance.appInfo.companyId));
            params.put("companyIdentifier", MyApplication.instance.appInfo.companyIdentifier);
            params.put("userType", String.valueOf(MyApplication.instance.member.type));
            params.put("marketId", MyApplication.instance.marketFlag);
        }

        return params;
    }

    /**
     * Same nine keys as getReqCommonParam, except that userId comes from the argument.
     * userIdentifier and userType are still read from the logged-in member. The map is empty when
     * member is null, even if a memberId is given.
     */
    private static HashMap<String, String> getReqCommonParamWithMemberId(int memberId) {
        HashMap<String, String> params = new HashMap<>();

        if (MyApplication.instance.member != null) {
            params.put("token", MyApplication.instance.appInfo.appToken);
            params.put("appId", String.valueOf(1464744097));
            params.put("appIdentifier", MyApplication.instance.appInfo.appIdentifier);
            params.put("userId", String.valueOf(memberId));
            params.put("userIdentifier", MyApplication.instance.member.identifier);
            params.put("companyId", String.valueOf(MyApplication.instance.appInfo.companyId));
            params.put("companyIdentifier", MyApplication.instance.appInfo.companyIdentifier);
            params.put("userType", String.valueOf(MyApplication.instance.member.type));
            params.put("marketId", MyApplication.instance.marketFlag);
        }

        return params;
    }

    /**
     * Has no member check, so it always yields the same six app and company keys. Login,
     * registration, code, verification and device-release requests start from it. It reads appInfo
     * without a null check, so appInfo must be set before any of these run.
     */
    private static HashMap<String, String> getReqTokenParam() {
        HashMap<String, String> params = new HashMap<>();

        params.put("token", MyApplication.instance.appInfo.appToken);
        params.put("companyId", String.valueOf(MyApplication.instance.appInfo.companyId));
        params.put("companyIdentifier", MyApplication.instance.appInfo.companyIdentifier);
        params.put("appId", String.valueOf(1464744097));
        params.put("appIdentifier", MyApplication.instance.appInfo.appIdentifier);
        params.put("marketId", MyApplication.instance.marketFlag);

        return params;
    }

    /**
     * Builds a device-description map around the given token without using the shared builders, so
     * it carries no companyId or identifiers. os is fixed at "2". deviceType is "2" on a pad and
     * "1" otherwise, and screenSize is whatever DimensionTool.getScreenSize returns, turned into a
     * String.
     */
    public static Map<String, String> getSetTokenParam(String token, String oldToken) {
        Map<String, String> params = new HashMap<>();

        params.put("token", token);
        params.put("os", "2");
        params.put("osEdition", MyApplication.instance.appInfo.osVersion);
        params.put("deviceType", DimensionTool.isPad() ? "2" : "1");
        params.put("deviceModel", MyApplication.instance.appInfo.osVersion);
        params.put("screenSize", String.valueOf(DimensionTool.getScreenSize()));
        params.put("market", MyApplication.instance.marketFlag);
        params.put("appId", String.valueOf(1464744097));

        // When this preference check is true, any oldToken the caller passed is replaced by an
        // empty string, so the server receives oldToken="" rather than the caller's value.
        if (PrefsWorker.getIsNotVersion2_2()) {
            oldToken = "";
        }

        params.put("oldToken", oldToken);

        return params;
    }

    public static Map<String, String> getGuestUserIdParam() {
        return getReqTokenParam();
    }

    public static Map<String, String> getCategoryParam() {
        return getReqCommonParam();
    }

    public static Map<String, String> getKeywordParam() {
        return getReqCommonParam();
    }

    /**
     * time is always sent as "0". The type argument goes out as pageId unchanged.
     */
    public static Map<String, String> getPageDataParam(int type) {
        HashMap<String, String> params = getReqCommonParam();
        params.put("time", "0");
        params.put("pageId", String.valueOf(type));

        return params;
    }

    /**
     * Starts from the common map and then overwrites its companyId and companyIdentifier with the
     * book's company. The app's own companyId moves to appCompanyId, which is read from appInfo
     * even when no member is logged in.
     */
    public static Map<String, String> getBookInfoParam(boolean nerf, String bookCompanyIdentifier, String bookIdentifier, int bookId, int bookCompanyId) {
        HashMap<String, String> params = getReqCommonParam();

        params.put("companyId", String.valueOf(bookCompanyId));
        params.put("companyIdentifier", bookCompanyIdentifier);
        params.put("appCompanyId", String.valueOf(MyApplication.instance.appInfo.companyId));
        params.put("bookId", String.valueOf(bookId));
        params.put("bookIdentifier", bookIdentifier);

        // A boolean becomes the wire value, for example nerf=true sends "2" and nerf=false sends
        // "1".
        if (nerf) {
            params.put("nerf", String.valueOf(RequestParamWorker.DETAIL_INFO_NERF));
        } else {
            params.put("nerf", String.valueOf(RequestParamWorker.DETAIL_INFO_NOT_NERF));
        }

        return params;
    }

    /**
     * Uses the same nerf mapping as getBookInfoParam, on top of the common map plus the series
     * keys.
     */
    public static Map<String, String> getSeriesInfoParam(boolean nerf, int seriesId, String seriesIdentifier) {
        Map<String, String> params = getReqCommonParam();

        params.put("seriesId", String.valueOf(seriesId));
        params.put("seriesIdentifier", seriesIdentifier);


        if (nerf) {
            params.put("nerf", String.valueOf(RequestParamWorker.DETAIL_INFO_NERF));
        } else {
            params.put("nerf", String.valueOf(RequestParamWorker.DETAIL_INFO_NOT_NERF));
        }

        return params;

    }

    /**
     * page is passed through as given; no range check is made here.
     */
    public static Map<String, String> getSeriesBookParam(int seriesId, String seriesIdentifier, int page) {
        Map<String, String> params = getReqCommonParam();

        params.put("seriesId", String.valueOf(seriesId));
        params.put("seriesIdentifier", seriesIdentifier);
        params.put("page", String.valueOf(page));

        return params;
    }

    /**
     * onlyNode=true sends "1", false sends "2".
     */
    public static Map<String, String> getCategoryBookParam(int categoryId, int page, boolean onlyNode) {
        Map<String, String> params = getReqCommonParam();

        params.put("categoryId", String.valueOf(categoryId));
        params.put("page", String.valueOf(page));
        if (onlyNode) {
            params.put("onlyNode", String.valueOf(RequestParamWorker.CATEGORY_ONLY_NODE));
        } else {
            params.put("onlyNode", String.valueOf(RequestParamWorker.CATEGORY_NOT_ONLY_NODE));
        }

        return params;
    }

    public static Map<String, String> getSearchParam(String keyword) {
        Map<String, String> params = getReqCommonParam();

        params.put("keyword", keyword);

        return params;
    }

    /**
     * The code type goes out under the key "action", alongside the account, on top of the
     * token-only map.
     */
    public static Map<String, String> getCodeParam(String phoneNum, int codeType) {
        Map<String, String> params = getReqTokenParam();

        params.put("account", phoneNum);
        params.put("action", String.valueOf(codeType));

        return params;
    }

    /**
     * Uses the token-only map, so it works without a logged-in member; the pin is sent as "code".
     */
    public static Map<String, String> verifyParam(String phoneNum, String pin) {
        Map<String, String> params = getReqTokenParam();

        params.put("account", phoneNum);
        params.put("code", pin);

        return params;
    }

    /**
     * Produces the same key set as loginParam and changeParam; only the endpoint that receives it
     * tells them apart.
     */
    public static Map<String, String> registerParam(String phoneNum, String password) {
        Map<String, String> params = getReqTokenParam();

        params.put("account", phoneNum);
        params.put("password", password);

        return params;
    }

    public static Map<String, String> loginParam(String account, String pass) {
        Map<String, String> params = getReqTokenParam();

        params.put("account", account);
        params.put("password", pass);

        return params;
    }

    public static Map<String, String> logoutParam() {
        return getReqCommonParam();
    }

    public static Map<String, String> changeParam(String account, String pass) {
        Map<String, String> params = getReqTokenParam();

        params.put("account", account);
        params.put("password", pass);

        return params;
    }

    /**
     * Built on the common map, so with no logged-in member only account, old and password are
     * sent.
     */
    public static Map<String, String> modifyPassParam(String account, String oldPass, String newPass) {
        Map<String, String> params = getReqCommonParam();

        params.put("account", account);
        params.put("old", oldPass);
        params.put("password", newPass);

        return params;
    }

    public static Map<String, String> getUserInfoParam() {
        return getReqCommonParam();
    }

    /**
     * Returns null when qqLoginMember is absent or when thirdLoginParam fails. Otherwise it reuses
     * the third-login params, including the stored bitmap, and adds code and pn. Callers must
     * check for null before sending.
     */
    public static RequestParams bindPNParam(String pn, String code) {
        RequestParams params = null;

        if (MyApplication.instance.qqLoginMember != null) {
            params = RequestParamWorker.thirdLoginParam(MyApplication.instance.qqLoginMember.loginToken, MyApplication.instance.qqLoginMember.type
                    , MyApplication.instance.qqLoginMember.province, MyApplication.instance.qqLoginMember.gender, MyApplication.instance.qqLoginMember.nickname, MyApplication.instance.qqLoginBitmap);

            if (params != null) {
                params.put("code", code);
                params.put("pn", pn);
            }
        }

        return params;
    }

    /**
     * Any exception while filling the params discards them and returns null, so callers get either
     * a complete set or nothing. "v" is fixed at "2.10.2", and userType, province and sex are put
     * as ints rather than Strings.
     */
    public static RequestParams thirdLoginParam(String user_login_token, int user_type, int province, int sex, String nickname, Bitmap logo) {
        RequestParams params = null;

        ByteArrayOutputStream baos = null;
        try {
            params = new RequestParams();
            setAsyncHttpTokenParam(params);
            params.put("thirdUserToken", user_login_token);
            params.put("userType", user_type);
            params.put("province", province);
            params.put("sex", sex);
            params.put("nickname", nickname);
            params.put("v", "2.10.2");
            if (logo != null) {
                // The bitmap is compressed to lossless PNG (quality 100) in memory, and its bytes
                // are handed over as an input stream rather than a file.
                baos = new ByteArrayOutputStream();
                logo.compress(Bitmap.CompressFormat.PNG, 100, baos);
                // toByteArray copies the bytes before the finally block closes baos, so the stream
                // given to params stays readable afterwards.
                ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
                params.put("logo", isBm);
            }
        } catch (Exception e) {
            params = null;
            LogTool.error(e);
        } finally {
            // baos is only non-null when a logo was given, so the close runs only in that case.
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return params;
    }

    /**
     * type selects the single profile field to send: 4 logo file, 3 nickname, 2 sex, 1 province, 0
     * birthday. Any other type gives null. Null also comes back when the logo file is missing, or
     * when the nickname or birthday string is empty.
     */
    public static RequestParams saveInfoParam(int type, Object object) {
        RequestParams params = null;

        switch (type) {

            case 4:
                // The file is attached only if it exists on disk; otherwise params stays null and
                // no request data is built.
                File logo = FileTool.getHeadImgFileByMember();
                if (logo.exists()) {
                    params = new RequestParams();
                    try {
                        params.put("logo", logo);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        // Returns directly, so the shared token keys below are never added on this
                        // path.
                        return null;
                    }
                }
                break;

            case 3:
                // object is cast to String, so passing a non-String here throws
                // ClassCastException.
                if (!TextUtils.isEmpty((String) object)) {
                    params = new RequestParams();
                    params.put("nickname", (String) object);
                }
                break;

            case 2:
                params = new RequestParams();
                // String.valueOf accepts any object; a null object becomes the text "null".
                params.put("sex", String.valueOf(object));
                break;

            case 1:
                params = new RequestParams();
                params.put("province", String.valueOf(object));
                break;

            case 0:
                // The string is parsed as yyyy-MM-dd in the default time zone. If parsing fails,
                // date stays null and the current time is used instead.
                if (!TextUtils.isEmpty((String) object)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

                    Date date = null;
                    try {
                        date = sdf.parse((String) object);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    long time = System.currentTimeMillis();

                    if (date != null) {
                        time = date.getTime();
                    }

                    // Milliseconds become whole seconds by integer division, e.g. 1500000000123
                    // becomes 1500000000.
                    time = time / 1000;

                    params = new RequestParams();
                    params.put("birthday", String.valueOf(time));
                }
                break;
        }

        // The shared token keys are added only after a case has produced params. userId and
        // userType are added only when a member is logged in.
        if (params != null) {
            setAsyncHttpTokenParam(params);

            if (MyApplication.instance.member != null) {
                params.put("userId", String.valueOf(MyApplication.instance.member.id));
                params.put("userType", String.valueOf(MyApplication.instance.member.type));
            }
        }

        return params;
    }

    /**
     * Puts the same six keys as getReqTokenParam, but into RequestParams, with appId passed as an
     * int rather than a String.
     */
    private static void setAsyncHttpTokenParam(RequestParams params) {
        params.put("appId", 1464744097);
        params.put("companyId", String.valueOf(MyApplication.instance.appInfo.companyId));
        params.put("token", MyApplication.instance.appInfo.appToken);
        params.put("appIdentifier", MyApplication.instance.appInfo.appIdentifier);
        params.put("companyIdentifier", MyApplication.instance.appInfo.companyIdentifier);
        params.put("marketId", MyApplication.instance.marketFlag);
    }

    /**
     * Starts from the token-only map; the login token and user type use snake_case keys here,
     * unlike userType elsewhere.
     */
    public static Map<String, String> releaseDeviceParam(String account, String password, int userType, String loginToken) {
        Map<String, String> params = getReqTokenParam();

        params.put("account", account);
        params.put("password", password);
        params.put("user_login_token", loginToken);
        params.put("user_type", String.valueOf(userType));

        return params;
    }

    public static Map<String, String> getBuyListParam() {
        return getReqCommonParam();
    }

    /**
     * userId comes from memberId instead of the logged-in member; see
     * getReqCommonParamWithMemberId.
     */
    public static Map<String, String> getServiceParam(int memberId) {
        return getReqCommonParamWithMemberId(memberId);
    }


    public static Map<String, String> getServiceInfoParam(int memberId, int serviceId, int serviceType) {
        HashMap<String, String> params = getReqCommonParamWithMemberId(memberId);
        params.put("serviceId", String.valueOf(serviceId));
        params.put("serviceType", String.valueOf(serviceType));
        return params;
    }

    /**
     * time is sent unchanged as its decimal string.
     */
    public static Map<String, String> getMessageParam(long time, int memberId) {
        Map<String, String> params = getReqCommonParamWithMemberId(memberId);
        params.put("time", String.valueOf(time));
        return params;
    }

    public static Map<String, String> readMessageParam(int msgId) {
        Map<String, String> params = getReqCommonParam();
        params.put("message_id", String.valueOf(msgId));
        return params;
    }

    public static Map<String, String> activateParam(String bookActivateCode) {
        Map<String, String> params = getReqCommonParam();
        params.put("code", bookActivateCode);
        return params;
    }

    public static Map<String, String> getCompanyInfoParam() {
        return getReqCommonParam();
    }

    public static Map<String, String> getBookIdBySeriesParam(String seriesIdentifier) {
        Map<String, String> params = getReqCommonParam();
        params.put("series", seriesIdentifier);
        return params;
    }

    public static Map<String, String> alipaySuccessParam(String outTradeNo) {
        Map<String, String> params = getReqCommonParam();
        params.put("orderNo", outTradeNo);
        return params;
    }

    /**
     * The caller's userId String overwrites the member id from the common map, and it is present
     * even when no member is logged in.
     */
    public static Map<String, String> alipayParam(String userId, String itemId, String itemType) {
        Map<String, String> params = getReqCommonParam();
        params.put("userId", userId);
        params.put("itemId", itemId);
        params.put("itemType", itemType);
        return params;
    }

    /**
     * Wraps one book in a one-element JSON array and sends it as a JSON string under "list". For
     * example, bookId 7 gives a list like [{"bookId":7,...}]. JSONException from put propagates to
     * the caller.
     */
    public static Map<String, String> updateListParam(int bookId, String bookIdentifier, int bookCompanyId, String bookCompanyIdentifier, long time) throws JSONException {
        HashMap<String, String> params = getReqCommonParam();

        JSONArray updateList = new JSONArray();
        JSONObject item = new JSONObject();

        item.put("bookId", bookId);
        item.put("bookIdentifier", bookIdentifier);
        item.put("companyId", bookCompanyId);
        item.put("companyIdentifier", bookCompanyIdentifier);
        item.put("time", time);

        updateList.put(item);

        params.put("list", updateList.toString());

        return params;
    }

    public static Map<String, String> getAppInfoParam() {
        return getReqCommonParam();
    }
}
