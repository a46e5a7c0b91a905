/*
 * Builds the personal page: a header with head image and nickname, an unread-message badge, and
 * entries that open sub-pages through the child fragment manager. The unread count is read from
 * the database on the shared executor and posted back to the UI thread through mHandler. The
 * server refresh runs when the page is selected, and local broadcasts registered in onCreate
 * update the header and badge afterwards. This fragment listens to the settings, edit-info and
 * modify dialogs, and onCreate reattaches it by tag to any that were restored. onDestroy
 * unregisters the receiver, drops pending posts and cancels requests carrying volleyTag.
 */
package com.bravano.vvportal.fragment;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.activity.VVPBookshelfActivity;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.fragment.dialog.ModifyNickNameFragment;
import com.bravano.vvportal.fragment.dialog.ModifyPasswordFragment;
import com.bravano.vvportal.interfaces.OnPersonalPageSelectedListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.worker.FileWorker;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.EditInfoWorker;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;
import com.bravano.vvportal.worker.uiworker.LoginWorker;
import com.bravano.vvportal.worker.uiworker.PersonalWorker;

/**
 * The personal page: the user header and the entries that open the personal sub-pages in
 * personal_frag_container (on phones stacked with Back, on pads replacing each other).
 */
public class PersonalFragment extends VVPBaseFragment implements View.OnClickListener, OnPersonalPageSelectedListener,
        SettingFragment.OnSettingBtnClickListener, EditInfoFragment.OnEditInfoBtnClickListener,
        ModifyPasswordFragment.OnModifyPasswordBtnClickListener, ModifyNickNameFragment.OnModifyNickNameBtnClickListener {

    /**
     * These four tags let onCreate find restored sub-pages to reattach listeners, and let
     * getCacheSize reach the settings page; the other sub-pages take inline tags because they
     * report to no listener.
     */
    private static final String TAG_SETTING = "frag_personal_setting";
    private static final String TAG_EDIT_INFO = "frag_personal_edit_info";
    private static final String TAG_MODIFY_PWD = "frag_personal_modify_pwd";
    private static final String TAG_MODIFY_NAME = "frag_personal_modify_name";

    /**
     * Set by a cast in onAttach, so attaching to an activity of any other type throws
     * ClassCastException.
     */
    private VVPBookshelfActivity mActivity;
    /**
     * The creation time is appended so each instance gets its own tag, and cancelAll cancels only
     * this page's requests.
     */
    private String volleyTag;
    /**
     * Created in onCreate on the main thread, so runnables posted from executor tasks run on the
     * UI thread, where views may be touched.
     */
    private Handler mHandler;
    private PersonalReceiver mReceiver;

    private NetworkImageView ivHead;
    private TextView tvNickName;
    private TextView tvMsgCount;
    /**
     * The last count shown, kept so decrease_msg_count can decrement it without a database read.
     */
    private int msgCount;

    public static PersonalFragment newInstance() {
        return new PersonalFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (VVPBookshelfActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // In the store the pager reports selection; the book set creates this page when shown.
        if (mActivity instanceof BookStoreActivity) {
            ((BookStoreActivity) mActivity).setOnPersonalPageSelectedListener(this);
        } else {
            // Outside the store, the refresh starts once each time the activity is created.
            onPersonalPageSelected();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        volleyTag = "frag_personal" + System.currentTimeMillis();
        mHandler = new Handler();
        // Restored sub-pages lost their listeners with the old instance.
        FragmentManager cfm = getChildFragmentManager();
        SettingFragment setting = (SettingFragment) cfm.findFragmentByTag(TAG_SETTING);
        if (setting != null) setting.setOnSettingBtnClickListener(this);
        EditInfoFragment editInfo = (EditInfoFragment) cfm.findFragmentByTag(TAG_EDIT_INFO);
        if (editInfo != null) editInfo.setOnEditInfoBtnClickListener(this);
        ModifyPasswordFragment modifyPwd = (ModifyPasswordFragment) cfm.findFragmentByTag(TAG_MODIFY_PWD);
        if (modifyPwd != null) modifyPwd.setOnModifyPasswordBtnClickListener(this);
        ModifyNickNameFragment modifyName = (ModifyNickNameFragment) cfm.findFragmentByTag(TAG_MODIFY_NAME);
        if (modifyName != null) modifyName.setOnModifyNickNameBtnClickListener(this);
        // On phones the book-set menu button is hidden while a sub-page covers this page.
        cfm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // A count of zero means no sub-page is stacked over this page, so the menu button
                // can show again.
                if (getChildFragmentManager().getBackStackEntryCount() == 0)
                    UIWorker.showBookSetMenuBtnAtPhone(mActivity);
                else
                    UIWorker.hideBookSetMenuBtnAtPhone(mActivity);
            }
        });
        // Registered in onCreate and unregistered in onDestroy, so broadcasts arrive even while
        // the view is gone; setHeader and setMsgCount therefore check for null views.
        initReceiver();
    }

    @Override
    public void onDestroy() {
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        mHandler.removeCallbacksAndMessages(null);
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal, container, false);
        ivHead = (NetworkImageView) view.findViewById(R.id.iv_personal_head);
        ivHead.setDefaultImageResId(R.mipmap.ic_member_head_def); // the caller's placeholder (ImageTool.setImageUrl)
        tvNickName = (TextView) view.findViewById(R.id.tv_personal_nick_name);
        tvMsgCount = (TextView) view.findViewById(R.id.tv_personal_msg_count);
        view.findViewById(R.id.rl_personal_header).setOnClickListener(this);
        view.findViewById(R.id.rl_personal_message).setOnClickListener(this);
        view.findViewById(R.id.rl_personal_purchase).setOnClickListener(this);
        view.findViewById(R.id.rl_personal_service).setOnClickListener(this);
        view.findViewById(R.id.rl_personal_activate).setOnClickListener(this);
        view.findViewById(R.id.rl_personal_setting).setOnClickListener(this);
        // Filling the header and badge here covers a view rebuilt after a broadcast arrived while
        // no view existed, since such a broadcast only updated msgCount.
        setHeader();
        getMsgCountFromDb();
        return view;
    }

    /**
     * A guest (type 2) sees the login dialog instead of the edit-info page.
     */
    private static boolean isLogin() {
        Member m = MyApplication.instance.member;
        // A null member also counts as logged out, so callers read m.nickname only after this
        // returns true.
        return m != null && m.type != 2;
    }

    private void setHeader() {
        // Before onCreateView the views are null; onCreateView calls this again once they exist.
        if (tvNickName == null) return;
        Member m = MyApplication.instance.member;
        TextTool.setText(tvNickName, isLogin() ? m.nickname : tvNickName.getContext().getString(R.string.login_login));
        // Logged out or guest passes an empty URL instead of the user's head URL, next to the
        // login prompt text.
        ImageTool.setImageUrl(ivHead, isLogin() ? ImageTool.getUserHeadUrl() : "", false, -1);
    }

    private void setMsgCount(int count) {
        // Stored before the null check so the value survives while no view exists. With a count of
        // 3 the badge shows "3"; with 0 it is hidden.
        msgCount = count;
        if (tvMsgCount == null) return;
        tvMsgCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        tvMsgCount.setText(String.valueOf(count));
    }

    private void getMsgCountFromDb() {
        final Member m = MyApplication.instance.member;
        // With no member there are no messages to count, so the badge is cleared without a query.
        if (m == null) {
            setMsgCount(0);
            return;
        }
        // The query runs off the main thread; removeCallbacksAndMessages in onDestroy drops a
        // result still queued at that time.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final int count = BookStoreAndSetDAO.getInstance().getNotReadMsgCount(m.id);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setMsgCount(count);
                        }
                    });
                } catch (Exception e) {
                    // On failure nothing is posted and the previous count stays on the badge.
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Refreshes the user info (at most hourly, api 3) and the messages (api 4) from the server;
     * the results come back as personal_user_info_* and personal_message_personal_*.
     */
    @Override
    public void onPersonalPageSelected() {
        final Member m = MyApplication.instance.member;
        // Without a member or network nothing is requested, and the badge keeps its last value.
        if (m == null || !RequestWorker.networkIsAvailable()) return;
        if (isLogin()) {
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // needSendRequest(3) decides whether api 3 is due; if it is not, the
                        // header keeps its current info.
                        if (RequestWorker.needSendRequest(3)) {
                            RequestWorker.getUserInfo(volleyTag, new VVPRequestCallback() {
                                @Override
                                public void onResponse(String response) {
                                    PersonalWorker.parseUserInfo(80, response);
                                }

                                @Override
                                public void onError() {
                                }
                            });
                        }
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            });
        }
        // Guests also fetch messages; only the user info needs a logged-in member. Passing true
        // lets getMessage apply its throttle.
        getMessageCount(true, m);
    }

    /** A newly signed-in member's messages are fetched at once: the request throttle is per api, not per member. */
    private void getMessageCount(boolean whetherCheck, final Member m) {
        PersonalWorker.getMessage(whetherCheck, m.id, volleyTag, new PersonalWorker.FragPersonalListener() {
            @Override
            public void onResponse(String response) {
                // The parsed result comes back as a personal_message_personal_* broadcast, which
                // here leads to getMsgCountFromDb.
                PersonalWorker.parseGetMessage(response, 83, true, m.id, m.type);
            }

            @Override
            public void onError() {
            }
        });
    }

    @Override
    public void onPersonalPageNotSelected() {
        // Leaving the page cancels its pending requests, so their parse callbacks never run.
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
    }

    /**
     * Back on this page: returns true when a sub-page was closed, false when none was open.
     */
    public boolean popPersonalFrag() {
        FragmentManager cfm = getChildFragmentManager();
        // With no sub-page stacked, false lets the caller handle Back itself; with two stacked,
        // one call closes only the top one.
        if (cfm.getBackStackEntryCount() == 0) return false;
        cfm.popBackStack();
        return true;
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped before any sub-page is opened.
        if (UITool.quickClick()) return;
        FragmentManager cfm = getChildFragmentManager();
        switch (v.getId()) {
            case R.id.rl_personal_header:
                if (isLogin())
                    FragmentWorker.showEditInfoFrag(cfm, TAG_EDIT_INFO, this);
                else
                    mActivity.showLoginDialog(true);
                break;
            case R.id.rl_personal_message:
                FragmentWorker.showMessageFrag(cfm, "frag_personal_message");
                break;
            case R.id.rl_personal_purchase:
                FragmentWorker.showPurchaseFrag(cfm, "frag_personal_purchase", false);
                break;
            case R.id.rl_personal_service:
                FragmentWorker.showServiceFrag(cfm, "frag_personal_service");
                break;
            case R.id.rl_personal_activate:
                FragmentWorker.showActivateFrag(cfm, "frag_personal_activate");
                break;
            case R.id.rl_personal_setting:
                // The settings page gets this fragment as its listener, which starts the
                // cache-size calculation through onSettingFragmentCreate.
                FragmentWorker.showSettingFrag(cfm, TAG_SETTING, this);
                break;
        }
    }

    /*------------------------------------------ settings ------------------------------------------*/

    @Override
    public void onSettingFragmentCreate() {
        // The size is computed again each time the settings page is created, so it reflects the
        // book directory at that moment.
        getCacheSize();
    }

    private void getCacheSize() {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Summing the book directory can be slow, so it runs on the executor rather
                    // than the UI thread.
                    final long size = FileWorker.getFileSize(FileTool.getBookDir());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The settings page is named by manager and tag rather than held as a
                            // reference.
                            FragmentWorker.setCacheSizeText(size, getChildFragmentManager(), TAG_SETTING);
                        }
                    });
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * Clearing the cache stops all downloads and removes every downloaded book and its viewer
     * records; the bookshelf then reloads its download states.
     */
    @Override
    public void onClearCacheClick() {
        // Downloads are stopped on the calling thread before the worker deletes their files.
        BookViewerWorker.getInstance().stopDownloadAll();
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Viewer records are cleared first, then the files; an exception from either
                    // skips the rest of the try block.
                    ViewerDAO.getInstance().clearAllBook();
                    FileWorker.deleteBookDir();
                } catch (Exception e) {
                    LogTool.error(e);
                }
                // Sent even when deletion failed, so the bookshelf reloads either way;
                // getCacheSize then shows the size that remains.
                BroadcastTool.sendLocalBroadcast(new Intent("clear_cache_success"));
                getCacheSize();
            }
        });
    }

    @Override
    public void onAgreementClick() {
        FragmentWorker.showAgreementFrag(getChildFragmentManager(), "frag_personal_agreement");
    }

    @Override
    public void onAboutUsClick() {
        FragmentWorker.showAboutUsFrag(getChildFragmentManager(), "frag_personal_about_us");
    }

    /*------------------------------------------ edit info ------------------------------------------*/

    @Override
    public void onNickNameClick() {
        FragmentWorker.showModifyNameFrag(getChildFragmentManager(), TAG_MODIFY_NAME, this);
    }

    @Override
    public void onModifyPasswordClick() {
        FragmentWorker.showModifyPwdFrag(getChildFragmentManager(), TAG_MODIFY_PWD, this);
    }

    /**
     * The member is already the guest (ResponseWorker.parseLogout); every page is told through
     * logout_success and this page returns to its entries.
     */
    @Override
    public void onLogoutSuccess() {
        // This page's own receiver also gets logout_success and resets the sub-pages and header
        // there.
        LoginWorker.sendLogoutBroadcast();
    }

    @Override
    public void onSaveNickFail() {
    }

    @Override
    public void onSaveNickSuccess() {
        // The header is read again from the member, so the new nickname shows.
        setHeader();
    }

    @Override
    public void onSaveHeadSuccess() {
        // setHeader reloads the head URL from ImageTool.getUserHeadUrl.
        setHeader();
    }

    @Override
    public void onModifyPasswordSuccess() {
    }

    @Override
    public void onModifyNickNameCommitClick(String nickName) {
        // Only sends the save; this page changes its header in onSaveNickSuccess.
        EditInfoWorker.saveUserInfo(EditInfoWorker.TYPE_INFO_NICK, nickName);
    }

    /*------------------------------------------ broadcasts ------------------------------------------*/

    private void initReceiver() {
        mReceiver = new PersonalReceiver();
        IntentFilter filter = new IntentFilter();
        // Each action added here needs a case in PersonalReceiver.onReceive, or it is received and
        // ignored.
        filter.addAction("login_success");
        filter.addAction("logout_success");
        filter.addAction("personal_user_info_success");
        filter.addAction("personal_message_personal_success");
        filter.addAction("get_msg_count");
        filter.addAction("decrease_msg_count");
        filter.addAction("personal_switch_to_purchase");
        BroadcastTool.registerLocalReceiver(mReceiver, filter);
    }

    class PersonalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When sendLocalBroadcastDelay returns true, the intent is not handled in this call.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) return;
            switch (intent.getAction()) {
                case "logout_success":
                    // Phones stacked the sub-pages on the back stack; pads replaced them.
                    if (getChildFragmentManager().getBackStackEntryCount() > 0)
                        getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    else
                        FragmentWorker.removePersonalFragToDefPage(getChildFragmentManager());
                    // The member is now the guest, so the header shows the login prompt and the
                    // badge holds the guest's count.
                    setHeader();
                    getMsgCountFromDb();
                    break;
                case "login_success":
                    // Passing false skips the throttle so the new member's messages come at once.
                    // There is no break, so it falls through to refresh the header and badge like
                    // personal_user_info_success.
                    if (isLogin()) getMessageCount(false, MyApplication.instance.member);
                case "personal_user_info_success":
                    setHeader();
                    getMsgCountFromDb();
                    break;
                case "personal_message_personal_success":
                case "get_msg_count":
                    getMsgCountFromDb();
                    break;
                case "decrease_msg_count":
                    // Clamped at zero: 1 becomes 0, and 0 stays 0 if the broadcast arrives again.
                    setMsgCount(Math.max(0, msgCount - 1));
                    break;
                case "personal_switch_to_purchase":
                    // Passes true where a tap on the purchase entry passes false.
                    FragmentWorker.showPurchaseFrag(getChildFragmentManager(), "frag_personal_purchase", true);
                    break;
            }
        }
    }
}
