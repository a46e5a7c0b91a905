/*
 * Shows the signed-in member's messages in a pull-to-refresh RecyclerView and passes taps on them
 * to the host bookshelf activity. When the view is created it first asks for locally held messages
 * with a "per_get_msg" local broadcast, then requests messages from the server under volleyTag.
 * Both answers come back as local broadcasts to MessageReceiver, which fills the MessageAdapter.
 * The receiver is registered in onCreate and unregistered in onDestroy, where pending requests
 * under the tag are also cancelled. Payment and activation broadcasts lead to toasts or a switch
 * to the purchase tab.
 */
package com.bravano.vvportal.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.VVPBookshelfActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.customview.pullrefreshlayout.RefreshLayout;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.MessageAdapter;
import com.bravano.vvportal.recyclerview.viewholder.MessageHolder;
import com.bravano.vvportal.recyclerview.viewholder.NoPurchaseHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.PersonalWorker;

import java.util.ArrayList;

/**
 * Serves as the refresh listener for the pull layout, the click and height callback for message
 * rows, and the touch listener of its own root view.
 */
public class MessageFragment extends RVBaseFragment implements
        RefreshLayout.OnRefreshListener,
        MessageHolder.OnMsgClickListener, NoPurchaseHolder.NoPurchaseHeightListener, View.OnTouchListener {
    /**
     * Root view inflated in onCreateView; getNoPurchaseHeight reads its height.
     */
    private View view;

    /**
     * Request tag that is unique to each fragment instance, so onDestroy cancels only this
     * fragment's network requests.
     */
    private String volleyTag;

    private PullRefreshRecyclerView ptr;
    /**
     * Inner list taken from the pull layout, not inflated separately.
     */
    private RecyclerView rv;

    private MessageAdapter adapter;

    private LinearLayoutManager linearLayoutManager;

    private MessageReceiver mReceiver;
    /**
     * Set in onAttach; every navigation, toast and dialog call goes through it.
     */
    private VVPBookshelfActivity mActivity;

    public static MessageFragment newInstance() {
        return new MessageFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is attached to any other activity.
        mActivity = (VVPBookshelfActivity) activity;
    }

    @Override
    public void onDestroy() {
        // 取消网络请求
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        // Unregistered before super.onDestroy so that no later broadcast reaches the fragment
        // while it is being torn down.
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    private void initReceiver() {
        mReceiver = new MessageReceiver();
        IntentFilter mFilter = new IntentFilter();
        // 从网络取消息
        mFilter.addAction("personal_message_message_success");
        mFilter.addAction("personal_message_message_fail");
        // 从dataFrag取消息
        mFilter.addAction("per_return_msg");
        mFilter.addAction("activate_fail");
        mFilter.addAction("activate_success");
        mFilter.addAction("update_item_success");
        mFilter.addAction("update_item_list_success");
        mFilter.addAction("book_pay_success");
        mFilter.addAction("series_pay_success");
        mFilter.addAction("has_got_purchase");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Appending the current time keeps tags apart when more than one instance exists.
        volleyTag = "frag_personal_message" + System.currentTimeMillis();
        // Registered here rather than in onCreateView, so broadcasts can arrive before ptr and
        // adapter exist.
        initReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_message, container, false);
        // Returning true from onTouch consumes every touch on the root, so touches do not pass
        // through to views beneath the fragment.
        view.setOnTouchListener(this);
        restoreData(savedInstanceState);
        getViews(view);
        setViews();
        // 本地读取
        getDataFromDataFragment(false);
        // 网络读取
        getMessage(true, true, false);
        return view;
    }

    private void restoreData(Bundle savedInstanceState) {

    }

    /**
     * whetherCheck is passed on to PersonalWorker, checkKickFlag goes to the response parser, and
     * toast decides whether a failure shows the network error toast. No member, no network and a
     * request error all end in getDataFromServerFail. On success the fragment only hands the raw
     * response to the parser and updates no views itself.
     */
    private void getMessage(boolean whetherCheck, boolean checkKickFlag, boolean toast) {
        // 登录了
        if (MyApplication.instance.member != null) {
            // 初始化参数
            int memberId = MyApplication.instance.member.id;
            int memberType = MyApplication.instance.member.type;
            // 有网
            if (RequestWorker.networkIsAvailable()) {
                PersonalWorker.getMessage(whetherCheck, memberId, volleyTag,
                        new PersonalWorker.FragPersonalListener() {
                            @Override
                            public void onResponse(String response) {
                                PersonalWorker.parseGetMessage(response, 81, checkKickFlag, memberId, memberType);
                            }

                            @Override
                            public void onError() {
                                getDataFromServerFail(toast);
                            }
                        });
            }
            // 无网
            else {
                getDataFromServerFail(toast);
            }
        }
        // 没登录
        else {
            getDataFromServerFail(toast);
        }
    }

    private void getDataFromDataFragment(boolean whetherScrollRV) {
        // The receiver of the matching "per_return_msg" reply reads the same scroll flag key,
        // which decides whether the list jumps back to its saved position.
        Intent i = new Intent("per_get_msg");
        i.putExtra("bundle_key_whether_scroll_rv", whetherScrollRV);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(i);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void getViews(View view) {
        ptr = (PullRefreshRecyclerView) view.findViewById(R.id.ptr_message);
        rv = (RecyclerView) ptr.getRefreshView();
    }

    private void setViews() {
        //确保内容不会改变大小
        rv.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(mActivity);
        rv.setLayoutManager(linearLayoutManager);
        adapter = new MessageAdapter(mActivity, this, this);
        rv.setAdapter(adapter);
        ptr.setOnRefreshListener(this);

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (linearLayoutManager != null) {
                    // Records the last fully visible row on every scroll. It is -1 when no row is
                    // fully visible, and handleGetDataFromDataFrag scrolls back to this value.
                    rvLastPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                }
            }
        });
    }

    @Override
    public void onPullDown(float percent) {

    }

    @Override
    public void onRefresh() {
        // A manual pull skips the check flag and asks for a toast, so the user sees why a refresh
        // failed.
        getMessage(false, true, true);
    }

    private void getDataFromServerFail(boolean toast) {
        // The spinner is stopped on every failure path, whether or not a toast is shown.
        setPtrOver();
        // 需要时提示网络错误
        if (toast) mActivity.networkErrorToast();
    }

    @Override
    public void onRefreshOver() {

    }

    private void setPtrOver() {
        // The null check matters because a failure broadcast can arrive between onCreate and
        // onCreateView, before ptr is set.
        if (ptr != null) ptr.refreshOver();
    }

    @Override
    public void onMsgRead(int position, Message msg) {
        if (MyApplication.instance.member != null) {
            // 本地维护
            DatabaseWorker.setMessageReadById(msg.id, MyApplication.instance.member.id);
            // 通知服务器已读
            RequestWorker.readMessage(null, msg.id, null);

            if (msg.readStatus == 1) {
                // 减少未读消息数量
                decreaseMsgCountBroadcast();
            }
            adapter.msgRead(position);
        }
    }

    @Override
    public void onMsgSeriesClick(Message msg) {
        mActivity.openSeriesDialog(msg.goods.id,msg.goods.payed);
        DatabaseWorker.addCollAsync(MyApplication.instance.member.id, msg.goods.id, 2
                , msg.goods.companyId, msg.goods.companyIdentifier, msg.goods.identifier, null);
    }

    @Override
    public void onMsgBookClick(Message msg, int bookChargeType) {
        // The goods are cast to Book to pass its type, so a message whose goods are not a Book
        // would throw here.
        BookViewerWorker.getInstance().openBookLoadingAct(mActivity, msg.goods.id, true
                , msg.goods.companyId, msg.goods.companyIdentifier, msg.goods.identifier, ((Book)msg.goods).type);
    }

    @Override
    public void onMsgUrlClick(Message msg) {
        // For URL messages, msgContent holds the address to open.
        mActivity.openUrl(msg.msgContent);
    }

    @Override
    public void onMsgServiceClick(Message msg) {
        // msgAccessory must split into exactly two non-empty parts, the service type and the
        // service URL, and msgContent must parse as the service id. For example "3&qiuheti&path"
        // gives type 3 and URL "path". Any other shape opens nothing, and a non-numeric part
        // throws NumberFormatException, which is only logged.
        String[] split = msg.msgAccessory.split("&qiuheti&");
        if (split.length == 2) {
            try {
                if (!TextUtils.isEmpty(split[0]) && !TextUtils.isEmpty(split[1])) {
                    // 服务类型
                    int serviceType = Integer.parseInt(split[0]);
                    // 服务url
                    String serviceUrl = split[1];
                    // 服务id
                    int serviceId = Integer.parseInt(msg.msgContent);
                    mActivity.openServiceActivity(serviceUrl, serviceId, serviceType);
                }
            } catch (NumberFormatException e) {
                LogTool.error(e);
            }
        }
    }

    @Override
    public void onMsgPayClick(Message msg) {
        if (RequestWorker.networkIsAvailable()) {
            if (msg.goods != null) {
                // msgType 1 means the goods are a Book, and any other value is treated as a
                // Series. For example msgType 1 gives type 1, the cover and the book's type, while
                // msgType 3 gives type 2, the series thumb and bookType -1.
                int type = msg.msgType == 1 ? 1 : 2;
                String imgUrl = msg.msgType == 1 ? ((Book) msg.goods).cover : ((Series) msg.goods).thumb;
                int bookType = -1;
                if(msg.msgType == 1){
                    bookType = ((Book) msg.goods).type;
                }
                mActivity.showPayFragment(msg.goods.id, type,bookType, msg.goods.name, msg.goods.companyIdentifier, msg.goods.identifier, msg.goods.companyId, imgUrl, true);
            }
        } else {
            // Offline taps only show the toast, and null goods do nothing even online.
            mActivity.networkErrorToast();
        }
    }

    @Override
    public void onMsgLoginClick(Message msg) {
        mActivity.showLoginDialog(true);
    }

    @Override
    public int getNoPurchaseHeight() {
        // Returns 0 if called before the root view has been laid out.
        return view.getHeight();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 需要时延迟发送广播
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) return;

            switch (intent.getAction()) {
                case "per_return_msg":
                    // 从数据管理bundle中 获取消息
                    handleGetDataFromDataFrag(intent);
                    break;
                case "personal_message_message_success":
                    // 从网络接口获取消息
                    handleGetDataFromServer(intent);
                    break;
                case "personal_message_message_fail":
                    getDataFromServerFail(true);
                    break;
                case "activate_fail":
                    handleActivateFail(intent);
                    break;
                case "has_got_purchase":
                    // A purchase broadcast reloads the list from local data without scrolling.
                    getDataFromDataFragment(false);
                    break;
                case "activate_success":
                    mActivity.showToast(R.string.activate_success);
                    // 切换到 我的购买
                    BroadcastTool.personalSwitchToPurchase();
                    break;
                case "book_pay_success":
                case "series_pay_success":
                    BroadcastTool.personalSwitchToPurchase();
                    break;
                case "update_item_success":
                case "update_item_list_success":

                    // The sender can set this extra to suppress the reload. When the extra is
                    // absent, the list is reloaded.
                    boolean notRefreshView = intent.getBooleanExtra("update_item_list_success_not_refresh_view", false);
                    if (!notRefreshView) getDataFromDataFragment(false);
                    break;
            }
        }
    }

    private void handleGetDataFromDataFrag(Intent intent) {
        ArrayList<Message> orderList = (ArrayList<Message>) intent.getSerializableExtra("key_data_frag_data");
        boolean whetherScrollRV = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        if (orderList != null) {
            adapter.refreshData(orderList);
            // Restores the saved row either on request or when the inherited reset flag is set.
            // Clearing the flag makes that restore happen only once.
            if (whetherScrollRV || resetRVLastPosition) {
                resetRVLastPosition = false;
                rv.scrollToPosition(rvLastPosition);
            }
        }
    }

    private void handleGetDataFromServer(Intent intent) {
        // Server results are appended with addData, not swapped in the way refreshData does for
        // local data.
        ArrayList<Message> orderList = (ArrayList<Message>) intent.getSerializableExtra("key_worker_data");
        addMessage(orderList);
        setPtrOver();

        // A non-empty result asks for a fresh message count, while an empty one leaves the count
        // unchanged.
        if (!orderList.isEmpty()) {
            sendMsgCountBroadcast();
        }
    }

    private void handleActivateFail(Intent intent) {
        // 4005 shows the duplicate payment toast and 5002 the code-used toast. 1215 shows nothing,
        // and any other value, including the default 0 when the extra is missing, shows the code
        // error toast.
        int result = intent.getIntExtra("bundle_key_api_result", 0);
        if (result == 4005) {
            mActivity.showToast(R.string.pay_duplicate);
        } else if (result == 5002) {
            mActivity.showToast(R.string.activate_code_used);
        } else if (result != 1215){
            // 激活码错误
            mActivity.showToast(R.string.activate_code_error);
        }
    }

    private void sendMsgCountBroadcast() {
        // Carries no extras. Listeners only learn that the count should be fetched again.
        Intent i = new Intent("get_msg_count");
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void decreaseMsgCountBroadcast() {
        // Sent once for each message read whose status was 1.
        Intent i = new Intent("decrease_msg_count");
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void addMessage(ArrayList<Message> messageList) {
        // Kept as a separate step so server data always enters the adapter through addData.
        adapter.addData(messageList);
    }
}
