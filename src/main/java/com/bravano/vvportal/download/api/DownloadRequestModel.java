/*
 * Fetches book data for download through a lazily created singleton. getBookViewInfo and
 * getUpdateList POST form parameters to fixed API paths through the application's Volley queue and
 * pass the raw response string to a VVPRequestCallback. getBookJsonZip fetches a zip with loopj's
 * SyncHttpClient, writes it to disk, unzips it and reads five settings files, which it delivers as
 * a String array to an ITypeRequestListener. Each failure path shown ends in the listener's
 * onError, and a null listener is ignored.
 */
package com.bravano.vvportal.download.api;

import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.download.DownloadTool;
import com.bravano.vvportal.interfaces.ITypeRequestListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.pdf.entity.download.BookInfo;
import com.bravano.vvportal.viewer.pdf.util.FileUtil;
import com.bravano.vvportal.worker.network.RequestParamWorker;
import com.bravano.vvportal.worker.network.VVPRequestString;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class DownloadRequestModel {

    /**
     * Every Volley request built here carries this tag, so Volley's cancelAll(tag) can reach all
     * of them at once.
     */
    public static final String VOLLEY_TAG = "download_request";

    /**
     * Appended to the manager/data path in getUpdateList to form the endpoint.
     */
    public static final String API_GET_UPDATE_LIST = "getUpdatedMediaBook";

    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a reference to a half-built object.
     */
    private static volatile DownloadRequestModel instance;

    /**
     * The outer check skips the lock once the instance exists. The inner check stops two threads
     * that both saw null from each creating an instance.
     */
    public static DownloadRequestModel getInstance() {
        if (instance == null) {
            synchronized (DownloadRequestModel.class) {
                if (instance == null) {
                    instance = new DownloadRequestModel();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain one.
     */
    private DownloadRequestModel() {
    }

    /**
     * Delivers the response string unchanged; with a null listener the result is dropped silently.
     */
    private void downloadResponse(VVPRequestCallback listener, String response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * The listener is told first and gets no exception details. The exception is only logged, and
     * a null e logs nothing.
     */
    public void downloadRequestError(VVPRequestCallback listener, Exception e) {
        if (listener != null) {
            listener.onError();
        }

        if (e != null) {
            LogTool.error(e);
        }
    }

    /**
     * The array is passed on as built by getBookSettingFromResponse, in its fixed index order.
     */
    private void onMyTypeResponse(ITypeRequestListener listener, String[] response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * In getBookJsonZip this is always called with null, because any exception there has already
     * been logged or is deliberately not logged.
     */
    public void onMyTypeError(ITypeRequestListener listener, Exception e) {
        if (listener != null) {
            listener.onError();
        }

        if (e != null) {
            LogTool.error(e);
        }
    }

    /**
     * Queues an asynchronous POST and returns at once; the result arrives later through
     * downloadResponse or downloadRequestError. A JSONException while the parameters are built
     * goes to the same error path, so the listener learns of the failure either way.
     */
    public void getBookViewInfo(int bid, String identifier, String bcIt, final VVPRequestCallback listener) {
        try {
            String url = "http://api.vendor.example" + "/index.php" + "/manager/data/getBookInfoById";
            // Only the scheme prefix is swapped; host and path stay the same.
            if (MyApplication.instance.requestSSL) {
                url = url.replace("http://", "https://");
            }
            VVPRequestString stringRequest = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    downloadResponse(listener, response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    downloadRequestError(listener, error);
                }
            }, getBookViewInfoParam(bid, identifier, bcIt));

            stringRequest.setTag(VOLLEY_TAG);
            // The application object owns the queue; this call does not wait for the response.
            MyApplication.instance.addRequest(stringRequest);
        } catch (JSONException e) {
            downloadRequestError(listener, e);
        }

    }

    /**
     * Builds the form map handed to VVPRequestString. The two ints become strings with
     * String.valueOf, for example bid 42 becomes "42". companyId comes from the app's stored
     * AppInfo, not from the arguments.
     */
    private Map<String, String> getBookViewInfoParam(int bid, String identifier, String bcIt) throws JSONException {
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("companyIdentifier", bcIt);
        headerMap.put("companyId", String.valueOf(MyApplication.instance.appInfo.companyId));
        headerMap.put("bookIdentifier", identifier);
        headerMap.put("bookId", String.valueOf(bid));
        // A fixed value sent with every call.
        headerMap.put("v", "2.10.2");
        return headerMap;
    }

    /**
     * Downloads the book's settings zip and reports its five files as a String array.
     * SyncHttpClient runs the request on the calling thread, so onSuccess or onFailure has run
     * before this method returns, and it must not be called on a thread that may not block.
     * myBookInfo only gates the call: if it is null, the listener gets an error and nothing is
     * fetched.
     */
    public void getBookJsonZip(BookInfo myBookInfo, final int bid, final String url, final ITypeRequestListener load) {
        try {
            if (myBookInfo != null) {
                // Joins with a single slash; speedUrl "S" and url "a/b.zip" give "S/a/b.zip".
                final String SyUrl = MyApplication.instance.appInfo.speedUrl + "/" + url;

                //允许任意内容类型 对应底层接口 SyncHttpClient
                String[] allowedTypes = new String[]{".*"};
                SyncHttpClient client = new SyncHttpClient();
                client.get(SyUrl, new BinaryHttpResponseHandler(allowedTypes) {

                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] binaryData) {
                        FileOutputStream outSteam = null;
                        //根据ID和URL获取下载文件的保存路径
                        File downloadFile = null;
                        File dir = null;
                        try {
                            downloadFile = FileTool.getLocalFileByUrl(bid, SyUrl);
                            // The folder name is the last URL segment with dots turned into
                            // underscores. For example, ".../b_12.zip" gives "b_12_zip". If the
                            // URL has no slash or ends in one, the whole URL is used unchanged,
                            // dots included.
                            String fileName = SyUrl;
                            int start = fileName.lastIndexOf("/");
                            if (start != -1 && start < fileName.length() - 1) {
                                fileName = fileName.substring(start + 1);
                                fileName = fileName.replace(".", "_");
                            }
                            //用于解压zip的目标文件夹
                            dir = FileTool.getBookDirFileByFileName(bid, fileName);
                            outSteam = new FileOutputStream(downloadFile);
                            outSteam.write(binaryData, 0, binaryData.length);
                            String destZipDir = DownloadTool.unzipFile(downloadFile, dir);

                            // Must run before the cleanup below, which removes the unzipped files
                            // being read here.
                            String[] typeArray = getBookSettingFromResponse(destZipDir);

                            // Runs only when reading succeeded; if reading throws, both the zip
                            // and the folder stay on disk.
                            FileTool.renameAndDeleteDir(dir);
                            FileTool.renameAndDeleteDir(downloadFile);

                            onMyTypeResponse(load, typeArray);
                        } catch (Exception e) {
                            LogTool.error(e);
                            // null is passed because the exception was just logged, so it is not
                            // logged twice.
                            onMyTypeError(load, null);

                        } finally {
                            // Closes the stream on every path, including failed writes and failed
                            // unzips.
                            if (outSteam != null) {
                                try {
                                    outSteam.close();
                                } catch (IOException e) {
                                    LogTool.error(e);
                                }
                            }
                        }

                    }

                    @NonNull
                    private String[] getBookSettingFromResponse(String destZipDir) throws IOException {
                        //解压目录 + 文件名
                        String linkSettingPath = destZipDir + "linkSetting.txt";
                        String bgSettingPath = destZipDir + "pageBgm.txt";
                        String menuPath = destZipDir + "menu.txt";
                        String linkPath = destZipDir + "link.txt";
                        String mediaPath = destZipDir + "media.txt";

                        //获取数据（解压之后的文件）
                        String linkSettingStr = getBookSettingJsonFormString(linkSettingPath, false);
                        String bgSettingStr = getBookSettingJsonFormString(bgSettingPath, false);
                        // Only menu and media go through FileUtil.decodeFile before reading; the
                        // other three are read directly.
                        String menuStr = getBookSettingJsonFormString(menuPath, true);
                        String linkStr = getBookSettingJsonFormString(linkPath, false);
                        String mediaStr = getBookSettingJsonFormString(mediaPath, true);

                        String typeArray[] = new String[]{linkSettingStr, bgSettingStr, menuStr, linkStr, mediaStr};

                        return typeArray;
                    }

                    // Returns whatever FileUtil.readJsonFile yields for the file, decoded first
                    // when decode is true.
                    private String getBookSettingJsonFormString(String path, boolean decode) throws IOException {
                        String result = null;
                        File resultFile;
                        if (decode) {
                            resultFile = FileUtil.decodeFile(path);
                        } else {
                            resultFile = new File(path);
                        }
                        result = FileUtil.readJsonFile(resultFile);
                        return result;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                        LogTool.error(error);
                        onMyTypeError(load, null);
                    }
                });
            } else {
                onMyTypeError(load, null);
            }
        } catch (Exception e) {
            onMyTypeError(load, null);
        }
    }

    /**
     * 获取更新列表
     */
    public void getUpdateList(int bookId, String bookIdentifier, int bookCompanyId, String bookCompanyIdentifier, long downloadTime, final VVPRequestCallback listener) {
        try {
            String url = "http://api.vendor.example" + "/index.php" + "/manager/data/" + API_GET_UPDATE_LIST;
            if (MyApplication.instance.requestSSL) {
                url = url.replace("http://", "https://");
            }
            VVPRequestString stringRequest = new VVPRequestString(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    downloadResponse(listener, response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    downloadRequestError(listener, error);
                }
            }, RequestParamWorker.updateListParam(bookId, bookIdentifier, bookCompanyId, bookCompanyIdentifier, downloadTime));

            stringRequest.setTag(VOLLEY_TAG);
            MyApplication.instance.addRequest(stringRequest);
        } catch (JSONException e) {
            downloadRequestError(listener, e);
        }

    }

}
