/*
 * Runs the network calls and response parsing for the personal area: user info, purchases,
 * services, messages and code activation. getServiceData and getMessage return at once when the
 * network is unavailable. Otherwise they post to the shared executor and hand the raw response to
 * a FragPersonalListener. The parse methods run ResponseWorker on the executor and report through
 * local broadcasts, where the caller's worker flag picks the action; for example, 80 maps to the
 * personal_user_info actions and 82 to the buy-list actions. Activation reports by broadcast, or
 * through QRCodeWorker when a QR result is supplied.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.entity.QRResult;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.PrefsWorker;
import com.bravano.vvportal.worker.QRCodeWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.network.ResponseWorker;

import java.io.Serializable;
import java.util.ArrayList;

public class PersonalWorker {


    /**
     * 解析购买列表；
     * 发送广播；
     */
    public static void parseBuyList(final int flag, final int memberId, final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only a result of 1 counts as success. Any other value, or an exception,
                    // broadcasts a failure with error code 0, so the parser's own result value is
                    // not passed on.
                    int result = ResponseWorker.parseBuyList(response, memberId);
                    if (result == 1) {
                        //成功
                        onSuccess(flag, null);
                    } else {
                        //失败
                        onFail(0, flag);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0, flag);
                }
            }
        });
    }

    //解析个人信息
    public static void parseUserInfo(final int flag, final String response) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ResponseWorker.parseUserInfo(response);
                    // The parsed data is not broadcast. The value 0 is sent as the payload, boxed
                    // to an Integer.
                    onSuccess(flag, 0);
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0, flag);
                }
            }
        });
    }

    //获取服务数据;
    public static void getServiceData(final boolean whetherCheck, final int memberId, final String tag, final FragPersonalListener listener) {
        // With no network the method returns without calling the listener, so the caller gets
        // neither onResponse nor onError.
        if (!RequestWorker.networkIsAvailable()) return;

        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // When whetherCheck is true, the request is made only if needSendRequest(9)
                    // allows it. When whetherCheck is false, that check is skipped. A skipped
                    // request also leaves the listener uncalled.
                    if (!whetherCheck || RequestWorker.needSendRequest(9)) {
                        RequestWorker.getService(tag, memberId, new VVPRequestCallback() {
                            @Override
                            public void onResponse(String response) {
                                listener.onResponse(response);
                            }

                            @Override
                            public void onError() {
                                listener.onError();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Exceptions thrown while deciding on or starting the request reach the
                    // listener as onError. Unlike the parse methods, this path does not log them.
                    listener.onError();
                }
            }
        });
    }

    //获取消息列表;
    public static void getMessage(final boolean whetherCheck, final int memberId, final String tag, final FragPersonalListener listener) {
        if (!RequestWorker.networkIsAvailable()) {
            return;
        }

        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses the same gating as getServiceData, but with request type 4.
                    if (!whetherCheck || RequestWorker.needSendRequest(4)) {
                        // The stored last-fetch time for this member is sent along with the
                        // message request.
                        long timeStamp = PrefsWorker.getLastGetUserMsgTime(memberId);
                        RequestWorker.getMessage(tag, memberId, timeStamp, new VVPRequestCallback() {
                            @Override
                            public void onResponse(String response) {
                                listener.onResponse(response);
                            }

                            @Override
                            public void onError() {
                                listener.onError();
                            }
                        });
                    }
                } catch (Exception e) {
                    listener.onError();
                }
            }
        });
    }


    //解析服务数据;
    public static void parseService(final String response, final int memberId) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = ResponseWorker.parseService(response, memberId);

                    // Service results use fixed broadcast actions that carry no flag and no error
                    // code, unlike onSuccess and onFail.
                    if (result == 1) {
                        getServiceSuccess();
                    } else {
                        getServiceFail();
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    getServiceFail();
                }
            }
        });
    }

    //解析单个服务数据
    public static void parseServiceInfo(final String response, final int serviceId, final int memberId, final int serviceType) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // No broadcast is sent for a single service, and a parse error is only logged.
                    ResponseWorker.parseGetServiceInfo(response, serviceId, memberId, serviceType);
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    //访问单个服务数据
    public static void getServiceInfo(final int serviceId, final int serviceType) {
        // Does nothing when no member is logged in. Network errors are ignored. A response is
        // handed to parseServiceInfo together with the member id captured before the request.
        if (MyApplication.instance.member != null) {
            final int memberId = MyApplication.instance.member.id;

            RequestWorker.getServiceInfo(null, MyApplication.instance.member.id, serviceId, serviceType, new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    parseServiceInfo(response, serviceId, memberId, serviceType);
                }

                @Override
                public void onError() { }
            });
        }
    }

    private static void getServiceSuccess() {
        BroadcastTool.sendLocalBroadcast(new Intent("get_service_success"));
    }

    private static void getServiceFail() {
        BroadcastTool.sendLocalBroadcast(new Intent("get_service_fail"));
    }

    //解析用户消息
    public static void parseGetMessage(final String response, final int flag, final boolean checkKickFlag, final int memberId, final int memberType) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Flag 83 parses only a message count and broadcasts no data. Flag 81
                    // broadcasts the parsed message list. Any other flag sends no broadcast at
                    // all.
                    if (flag == 83) {
                        ResponseWorker.parseMessageCount(response, checkKickFlag, memberId, memberType);
                        onSuccess(flag, null);
                    } else if (flag == 81) {
                        ArrayList<Message> messages = ResponseWorker.parseMessage(response, checkKickFlag, memberId, memberType);
                        onSuccess(flag, messages);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    onFail(0, flag);
                }
            }
        });
    }


    //发送结果广播
    public static void onFail(int errorCode, int workerFlag) {
        Intent i = new Intent();

        // An unrecognized flag leaves the intent without an action, yet the intent is still sent.
        if (workerFlag == 80) {
            i.setAction("personal_user_info_fail");
        } else if (workerFlag == 81) {
            i.setAction("personal_message_message_fail");
        } else if (workerFlag == 83) {
            i.setAction("personal_message_personal_fail");
        } else if (workerFlag == 82) {
            i.setAction("personal_buy_list_fail");
        }

        i.putExtra("key_worker_error_code", errorCode);
        i.putExtra("key_worker_flag", workerFlag);

        BroadcastTool.sendLocalBroadcast(i);
    }

    public static void onSuccess(int workerFlag, Object data) {
        Intent i = new Intent();

        if (workerFlag == 80) {
            i.setAction("personal_user_info_success");
        } else if (workerFlag == 81) {
            i.setAction("personal_message_message_success");
        } else if (workerFlag == 83) {
            i.setAction("personal_message_personal_success");
        } else if (workerFlag == 82) {
            i.setAction("personal_buy_list_success");
        }

        i.putExtra("key_worker_flag", workerFlag);
        // data must be null or Serializable, or this cast throws a ClassCastException.
        i.putExtra("key_worker_data", (Serializable) data);
        BroadcastTool.sendLocalBroadcast(i);
    }

    //激活
    public static void activate(String code, final int memberId, final int goodsId, final int itemType, final int companyId, final String companyIdentifier, final String goodsIdentifier, final QRResult qrResult) {
        // A null qrResult means a plain activation that is reported by broadcast. A non-null
        // qrResult routes every outcome to QRCodeWorker instead.
        RequestWorker.activate(null, code, new VVPRequestCallback() {
            @Override
            public void onResponse(String response) {
                parseActivateResp(response, memberId, goodsId, itemType, companyId, companyIdentifier, goodsIdentifier, qrResult);
            }

            @Override
            public void onError() {
                if (qrResult == null) {
                    activateFail(0);
                } else {
                    QRCodeWorker.QRError(null, 0); // no result entity: the store shows the network message
                }
            }
        });
    }

    private static void parseActivateResp(final String response, final int memberId, final int goodsId, final int itemType, final int companyId, final String companyIdentifier, final String goodsIdentifier, final QRResult qrResult) {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = ResponseWorker.parseActivateResp(response);
                    if (result == 1) {
                        //激活成功
                        if (memberId != -1 && goodsId != -1 && itemType != -1) {
                            if (MyApplication.instance.appInfo.appType == 3 || MyApplication.instance.appInfo.appType == 5) {
                                DatabaseWorker.addCollAsync(memberId, goodsId, itemType, companyId, companyIdentifier, goodsIdentifier, null);
                            }
                        }

                        if (qrResult == null) {
                            activateSuccess();
                        } else {
                            QRCodeWorker.qrActionWithItemExistCheck(qrResult, true);
                        }
                    } else {
                        if (qrResult == null) {
                            // The parsed result value is passed on as bundle_key_api_result. The
                            // exception path below passes 0.
                            activateFail(result);
                        } else {
                            QRCodeWorker.QRError(qrResult, result);
                        }
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    if (qrResult == null) {
                        activateFail(0);
                    } else {
                        QRCodeWorker.QRError(qrResult, 0);
                    }
                }
            }
        });
    }

    private static void activateFail(int apiResult) {
        Intent intent = new Intent("activate_fail");
        intent.putExtra("bundle_key_api_result", apiResult);
        BroadcastTool.sendLocalBroadcast(intent);
    }

    private static void activateSuccess() {
        Intent intent = new Intent("activate_success");
        BroadcastTool.sendLocalBroadcast(intent);
    }

    //FragPersonal 监听类
    public interface FragPersonalListener {
        public void onResponse(String response); //加载完成
        public void onError(); //加载出错
    }
}
