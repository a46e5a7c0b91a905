/*
 * Base activity that makes sure the app has device and app tokens and a member before a screen
 * carries on, and hosts the shared login, pay, kick-member and storage-permission dialogs.
 * onCreate sets actType from the concrete subclass, registers a local receiver and calls
 * checkToken. TokenWorker does the token and member setup, and its results come back as local
 * broadcasts to VVPReceiver. The receiver chains them into checkMember, an app-info fetch and, on
 * the welcome screen, the start of the main screen. dialogIsShowing is shared by the dialog
 * methods, the orientation setup and saved state, so a recreated activity keeps the orientation
 * chosen while a dialog was open. Errors in this chain show a toast and end the process after four
 * seconds.
 */
package com.bravano.vvportal.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.alipay.AlipayWorker;
import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.fragment.dialog.PayFragment;
import com.bravano.vvportal.fragment.dialog.VVPAlertDialog;
import com.bravano.vvportal.fragment.dialog.login.LoginDialog;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewer.activity.ContentAudioActivity;
import com.bravano.vvportal.viewer.activity.ContentVideoActivity;
import com.bravano.vvportal.viewer.activity.ViewerBaseActivity;
import com.bravano.vvportal.worker.ToastWorker;
import com.bravano.vvportal.worker.TokenWorker;
import com.bravano.vvportal.worker.UIWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.DialogFragmentWorker;
import com.bravano.vvportal.worker.uiworker.LoginWorker;

import java.io.IOException;
import java.sql.SQLException;

public class VVPTokenActivity extends VVPNoWifiActivity implements VVPAlertDialog.OnAlertBtnClickListener, PayFragment.PayDialogCallback, LoginDialog.LoginDialogCallback {
	/**
	 * Request tag passed to the pay fragment; unlike the per-instance volleyTag, requests under it
	 * are not cancelled in onDestroy.
	 */
	public static final String VOLLEY_TAG = "volley_tag_vvp_base_activity";

	/**
	 * Bundle key under which dialogIsShowing is saved and restored.
	 */
	private static final String FORCE_PORT = "FORCE_PORT";
	/**
	 * Matched in onRequestPermissionsResult to pick out the storage permission request.
	 */
	private static final int REQ_CODE_PERMISSION_EXTERNAL = 201;

    /**
     * A null or empty url and a failed UIWorker.openUrl both end in the same error toast.
     */
    public void openUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            boolean success = UIWorker.openUrl(url, this);

            if (!success) {
                showToast(R.string.open_url_error);
            }

        } else {
            showToast(R.string.open_url_error);
        }
    }

    public void openServiceActivity(String url, int serviceId, int serviceType) {
        if (!TextUtils.isEmpty(url) &&
                (url.startsWith("http://")||url.startsWith("https://"))) {

            Intent intent = new Intent(this, ServiceWebActivity.class);
            intent.putExtra("bundle_key_service_url", url);
            intent.putExtra("bundle_key_service_id", serviceId);
            intent.putExtra("bundle_key_service_type", serviceType);
            startActivity(intent);

        } else {
            showToast(R.string.open_url_error);
        }
    }
	
	public void openShareActivity(String intro, String cover){
		Intent intent=new Intent(this,ShareActivity.class);
		intent.putExtra("KEY_INTRO", intro);
		intent.putExtra("KEY_COVER", cover);
		startActivity(intent);
	}

	/**
	 * Posts to the UI thread, so request callbacks on other threads can call it; the toast is
	 * built on the application context.
	 */
	public void showPayToast(final boolean success, final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToastWorker.showPayToast(MyApplication.instance, text, success);
			}
		});
	}

	/**
	 * Reuses the single commonToast, so a new message replaces the text of one still showing
	 * instead of stacking; initToast must have run in onCreate first.
	 */
	public void showToast(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                commonToast.setText(resId);
                commonToast.show();
            }
        });
	}

	public void networkErrorToast(){
		showToast(R.string.error_text_net_error);
	}

	protected void sendQuitViewerBroadcast(){
		BroadcastTool.sendQuitViewer();
	}

	private VVPReceiver vvpReceiver;
	protected Handler vvpHandler;
	/**
	 * Set once before super.onCreate; a subclass matching none of the checks in initActType keeps
	 * the default 0, so isWelcomeAct is true for it.
	 */
	protected int actType;// 0:WelcomeActivity 1:BookStoreActivity 2:BookSetActivity 3:ViewerBaseActiviey
	/**
	 * True while the login or pay dialog has changed the screen orientation; saved across
	 * recreation so initScreenOrientation does not override it.
	 */
	private boolean dialogIsShowing;
	/**
	 * Creation time, used for the welcome screen's minimum display time and to make volleyTag
	 * unique to this instance.
	 */
	private long initTime;
	private String volleyTag;

	private Toast commonToast;

	/**
	 * The database connection is opened on every start and closed on every stop, so it is paired
	 * with the visible lifetime.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		DatabaseConnectionTool.getInstance().openDatabaseConnectionAsync();
	}

	@Override
	protected void onStop() {
		super.onStop();
		DatabaseConnectionTool.getInstance().closeDatabaseConnectionAsync();
	}

	/**
	 * Unregisters the receiver, drops pending handler runnables (a delayed exit or start of the
	 * main screen) and cancels requests tagged with this instance's volleyTag.
	 */
	@Override
	protected void onDestroy() {
		BroadcastTool.unregisterLocalReceiver(vvpReceiver);
		vvpHandler.removeCallbacksAndMessages(null);
		MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
		super.onDestroy();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		outState.putBoolean(FORCE_PORT, dialogIsShowing);
    }

	private void restoreData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			dialogIsShowing = savedInstanceState.getBoolean(FORCE_PORT);
		}
	}

    /**
     * restoreData must run before initScreenOrientation, which reads dialogIsShowing for video
     * screens; the fragment manager must exist before resetDialogFragmentListener looks dialogs
     * up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 初始化fragment管理器
        initFragmentManager();
        // 初始化actType
        initActType();
        // 初始化广播接收器
        initReceiver();
        super.onCreate(savedInstanceState);
        restoreData(savedInstanceState);
        // 初始化屏幕方向
        initScreenOrientation();
	    // 重新设置Fragment的listener
        resetDialogFragmentListener();
        // 初始化Toast
        initToast();
		initTime = System.currentTimeMillis();
		// For example, an initTime of 12345 gives the tag vvp_token_activity12345.
		volleyTag = "vvp_token_activity" + initTime;
        vvpHandler = new Handler();
        // The welcome screen without storage only shows its quit alert.
        if (isWelcomeAct() && !FileTool.sdCardIsMounted()) return;

        // Exceptions thrown here on the main thread show the error toast and end the app through
        // appError.
        try {
            checkToken();
        } catch (Exception e) {
            LogTool.error(e);
            appError();
        }
    }

	/**
	 * Audio viewers are portrait and video viewers use sensor landscape unless a login or pay
	 * dialog was open; every other screen goes through setScreenPortAtPhone.
	 */
	private void initScreenOrientation() {
		if( isViewerAct() ) {// viewer activity
			if (this instanceof ContentAudioActivity) {
                UITool.setScreenPort(this);
			} else if (this instanceof ContentVideoActivity) {
                if (!dialogIsShowing) {
                    UITool.setScreenSensorLandscape(this);
                }
            } else {
                UITool.setScreenPortAtPhone(this);
            }
		} else {
			UITool.setScreenPortAtPhone(this);
		}
	}

	/**
	 * Checks run in order and the first match wins.
	 */
	private void initActType() {
		// welcome act
		if (this instanceof WelcomeActivity) {
			actType = 0;
			return;
		}

		// hg act
		if (this instanceof BookSetActivity) {
			actType = 2;
			return;
		}

		// pg act
		if (this instanceof BookStoreActivity) {
			actType = 1;
			return;
		}

		// viewer act
		if (this instanceof ViewerBaseActivity) {
			actType = 3;
			return;
		}
	}

	private void initToast() {
		// Created once with empty text; showToast only swaps in the text later.
		commonToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		commonToast.setGravity(Gravity.CENTER, 0, 0);
		commonToast.setDuration(Toast.LENGTH_SHORT);
	}

    /**
     * Dialogs that the fragment manager restores after recreation get this new activity as their
     * listener; each is looked up by the tag it was shown with.
     */
    private void resetDialogFragmentListener() {
        LoginDialog loginDialog = (LoginDialog) fragmentManager.findFragmentByTag("frag_tag_login_dialog");
        PayFragment payFragment = (PayFragment) fragmentManager.findFragmentByTag("frag_tag_pay");
        VVPAlertDialog kickMember = (VVPAlertDialog) fragmentManager.findFragmentByTag("frag_tag_kick_member");
        VVPAlertDialog permission = (VVPAlertDialog) fragmentManager.findFragmentByTag("permission_sd_card");
        if (loginDialog != null)
            loginDialog.setLoginDialogCallback(this);
        if (payFragment != null)
            payFragment.setPayDialogCallback(this);
        if (kickMember != null) 
            kickMember.setPosBtnListener(this);
        if(permission != null)
            permission.setPosBtnListener(this);
    }

	/**
	 * If either token is empty, TokenWorker.initToken runs on the executor thread and its outcome
	 * comes back through VVPReceiver; otherwise checkMember runs at once on the calling thread.
	 */
	private void checkToken() throws SQLException, IOException {
        if (TextUtils.isEmpty(MyApplication.instance.appInfo.deviceToken) || TextUtils.isEmpty(MyApplication.instance.appInfo.appToken))
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        TokenWorker.initToken(volleyTag, actType);
                    } catch (Exception e) {
                        LogTool.error(e);
                        // appError may be called here from the executor thread; the toast goes
                        // through runOnUiThread and the exit through vvpHandler, which was created
                        // on the main thread.
                        appError();
                    }
                }
            });
        else
            checkMember();
    }

	/**
	 * With no member, initUser is requested. With a member, only the welcome screen reports
	 * success directly so its start-up chain goes on; other screens do nothing.
	 */
	private void checkMember() throws SQLException {
		if (MyApplication.instance.member == null)
			TokenWorker.initUser(volleyTag, actType);
		else if( isWelcomeAct() )
			TokenWorker.sendInitUserSuccess(actType);
	}

    /**
     * dismissAllowingStateLoss lets the close succeed even after state has been saved.
     */
    public void closePayFragment() {
        PayFragment fragment = (PayFragment) fragmentManager.findFragmentByTag("frag_tag_pay");
        if (fragment != null)
            fragment.dismissAllowingStateLoss();
    }
	
	/**
	 * 打开购买界面
     *
     * @param cover                 书籍封面
     * @param isNotFullScreen       现在购买界面是否是非全屏模式
	 */
	public void showPayFragment(int itemId, int itemType, int bookType, String name, String companyIdentifier, String identifier, int companyId, String cover, boolean isNotFullScreen) {
        dialogIsShowing = true;
		UITool.setScreenWhenLoginBuy(this);
		DialogFragmentWorker.showPayFragment(fragmentManager, VOLLEY_TAG, "frag_tag_pay_progress", "frag_tag_pay", itemId, itemType, bookType, name, companyId, companyIdentifier, identifier, cover, this, isNotFullScreen);
	}

    /**
     * Tapping OK on the storage-permission alert ends the app through appError; tags not handled
     * here go to the superclass.
     */
    @Override
    public void onAlertPosClick(String tag, View v) {
        if (tag.equals("frag_tag_kick_member"))
            handleKickMemberClick(v);
        else if(tag.equals("permission_sd_card"))
            appError();
        else
            super.onAlertPosClick(tag, v);
    }

    @Override
    public void onAlertNegClick(String tag, View v) {
        super.onAlertNegClick(tag, v);
    }

	/**
	 * The clicked view must carry all four release-device tags, and the user type is unboxed from
	 * an Integer tag. On success the response is parsed as a login with the same account and
	 * password.
	 */
	private void handleKickMemberClick(View v) {
		final String acc = (String) v.getTag(R.id.release_device_login_account);
		final String pass = (String) v.getTag(R.id.release_device_login_password);
		final String loginToken = (String) v.getTag(R.id.release_device_login_token);
		final int userType = (Integer) v.getTag(R.id.release_device_user_type);
		RequestWorker.releaseDevice(null, new VVPRequestCallback() {
			@Override
			public void onResponse(String response) {
				LoginWorker.parseLogin(response, acc, pass, false);
			}

			@Override
			public void onError() {
                networkErrorToast();
			}
		}, acc, pass, userType, loginToken);
	}

	/**
	 * Each action here needs a matching case in VVPReceiver, or it is delivered and ignored.
	 */
	private void initReceiver() {
		vvpReceiver = new VVPReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("third_login_success");
		filter.addAction("login_worker_success");
		filter.addAction("app_init_net_fail");
		filter.addAction("app_init_server_fail");
		filter.addAction("app_init_member_success");
        filter.addAction("app_init_token_success");
        filter.addAction("app_get_app_info_success");
        filter.addAction("app_get_app_info_fail");
        filter.addAction("app_init_token_check_permission");
		
		BroadcastTool.registerLocalReceiver(vvpReceiver, filter);
	}

    /**
     * If the permission is already granted the token setup goes on at once; otherwise the answer
     * arrives in onRequestPermissionsResult.
     */
    private void handleCheckPermission() {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            handleDBTokenIsEmptyWithPermission();

        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQ_CODE_PERMISSION_EXTERNAL);
        }
    }

    private void handleDBTokenIsEmptyWithPermission() {
        try {
            long t = System.currentTimeMillis();
            TokenWorker.handleDBTokenIsEmpty(volleyTag, actType, t);
        } catch (Exception e) {
            LogTool.error(e);
            appError();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A denied or cancelled request shows an alert whose OK button leads to appError through
        // onAlertPosClick.
        if (requestCode == REQ_CODE_PERMISSION_EXTERNAL) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                handleDBTokenIsEmptyWithPermission();
            } else {
                VVPAlertDialog dialog = VVPAlertDialog.newInstance("permission_sd_card", getString(R.string.alert_dialog_ok), null,
                        getString(R.string.sd_card_permission_deny_content), getString(R.string.camera_permission_deny_title), true, true);
                dialog.show(fragmentManager, "permission_sd_card");
                dialog.setPosBtnListener(this);
            }
        }
    }

	private void loginSuccess(Intent intent) {
		// Only a result of 1 counts as success; a missing extra reads as -1 and is ignored.
		int result = intent.getIntExtra("key_worker_data", -1);

		if (result == 1)
			loginSuccessBiz();
	}

	private void thirdLoginSuccess(Intent intent) {
		int result = intent.getIntExtra("key_worker_data", -1);

		boolean isThirdKickMember = intent.getBooleanExtra("key_is_third_kick_member", false);

		// 该设备已有其他人登陆，只在释放成功时处理
		if (isThirdKickMember) {
			if (result == 1) {
				loginSuccessBiz();
			}

		// 新登陆用户
		} else {
			loginSuccessBiz();
		}
	}

	// 登陆业务
	private void loginSuccessBiz() {
		boolean doLoginBiz = true;

		// On the book set and store screens, the toast, broadcast and dialog close are skipped
		// while viewerLoginClickFlag is set.
		if ((isSetAct() || isStoreAct()) && MyApplication.instance.viewerLoginClickFlag) {
			doLoginBiz = false;
		}

		if (doLoginBiz) {
			showToast(R.string.login_success);
			BroadcastTool.sendLoginBroadcast();
			closeLoginDialog();
		}
	}

	@Override
	public void loginDialogDismiss() {
		closeLoginDialog();
	}

	/**
	 * Also clears the cached third-party login member and bitmap so the next login starts empty.
	 */
	private void closeLoginDialog() {
		DialogFragmentWorker.closeLoginDialog(fragmentManager);
		resetScreen();
		MyApplication.instance.qqLoginMember = null;
		MyApplication.instance.qqLoginBitmap = null;
	}
	
	public void showLoginDialog(boolean isNotFullScreen) {
		// The orientation changes only if no dialog has done so already, so a login opened from
		// the pay dialog does not apply it twice.
		if (!dialogIsShowing) {
            dialogIsShowing = true;
			UITool.setScreenWhenLoginBuy(this);
		}
		DialogFragmentWorker.showLoginDialog(fragmentManager, "frag_tag_login_dialog", isNotFullScreen, this);
    }

	@Override
	public void vvpLoginBegin() {
	}

    @Override
    public void thirdLoginBegin() {
    }

	@Override
	public void thirdLoginFail() {
	}

	@Override
	public void payDialogError() {
		resetScreen();
	}

    @Override
    public void paySuccessOrDuplicate() {
        resetScreen();
    }

    @Override
    public void payDialogDismissClick() {
		resetScreen();
	}

	/**
	 * Called by every pay-dialog exit and by closeLoginDialog to clear the flag and undo the
	 * orientation change.
	 */
	private void resetScreen() {
        dialogIsShowing = false;
		UITool.resetScreenWhenLoginBuy(this);
	}

	@Override
	public void registerOneReturnClick(int accountType) {
	}

    @Override
    public void payDialogLoginClick(boolean isNotFullScreen) {
        showLoginDialog(isNotFullScreen);
	}

	@Override
	public void vvpLoginKickMember(final String acc, final String pass) {
		// A password login passes user type 1 and an empty login token; the third-party version
		// below passes an empty password with the member's own type and token.
		DialogFragmentWorker.showKickMemberDialog(getResources(), fragmentManager,
				"frag_tag_kick_member", this,
				acc, pass, 1, "");
	}

	@Override
	public void thirdLoginKickMember(final Member member) {
		DialogFragmentWorker.showKickMemberDialog(getResources(), fragmentManager,
				"frag_tag_kick_member", this,
				member.account, "", member.type, member.loginToken);
	}

	/**
	 * Keeps the welcome screen up for at least 2500 ms: created 900 ms ago gives a delay of 2500 -
	 * 900 = 1600 ms. The delayed start is dropped if onDestroy clears the handler first.
	 */
	private void handleInitUserSuccessInWelcomeAct() {
		final long ct = System.currentTimeMillis();

		if (ct - initTime < 2500) {
            vvpHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startAppPrimaryActivity();
                }
            }, 2500 - (ct - initTime));
		}
		else {
			startAppPrimaryActivity();
		}
	}

	/**
	 * Passes on the launch Uri, picks the store screen for app type 3 or 5 and the book set screen
	 * otherwise, and then finishes the welcome screen.
	 */
	private void startAppPrimaryActivity() {
		Intent startIntent = getIntent();
		Uri data = startIntent.getData();
		Intent intent = new Intent();

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (data != null) {
			intent.setData(data);
		}

		if (MyApplication.instance.appInfo.appType == 3) {
			intent.setClass(this, BookStoreActivity.class);

		} else if (MyApplication.instance.appInfo.appType == 5) {
			intent.setClass(this, BookStoreActivity.class);

		}  else {
			intent.setClass(this, BookSetActivity.class);
		}

		startActivity(intent);
		finish();
	}

	/**
	 * The four-second delay leaves the error toast visible before the process ends; the exit is
	 * cancelled if onDestroy clears the handler first.
	 */
	private void appError() {
		showToast(R.string.app_error);
        vvpHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        }, 4000);
	}

	public boolean isWelcomeAct() {
		return actType == 0;
	}

	public boolean isStoreAct() {
		return actType == 1;
	}

	public boolean isSetAct() {
		return actType == 2;
	}

	public boolean isViewerAct() {
		return actType == 3;
	}

	/**
	 * If sendLocalBroadcastDelay returns true the intent is not handled in this call. Login
	 * broadcasts are ignored on the welcome screen, and app-info success and failure both move on
	 * to the main screen.
	 */
	class VVPReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            if (BroadcastTool.sendLocalBroadcastDelay(VVPTokenActivity.this, intent))
                return;
			String action = intent.getAction();
            switch (action) {
                case "third_login_success":
                    if (!isWelcomeAct())
                        thirdLoginSuccess(intent);
                    break;
                case "login_worker_success":
                    if (!isWelcomeAct())
                        loginSuccess(intent);
                    break;
                case "app_init_server_fail":
                case "app_init_net_fail":
                    appError();
                    break;
                case "app_init_token_success":
                    try {
                        checkMember();
                    } catch (SQLException e) {
                        LogTool.error(e);
                        appError();
                    }
                    break;
                case "app_init_member_success":
                    // On the welcome screen a new member triggers the app-info fetch; on the store
                    // and set screens it is sent on as a login broadcast, and viewers ignore it.
                    if (isWelcomeAct()) {
                        TokenWorker.getAppInfo(null, actType);
                        AlipayWorker.checkBuyError();
                    } else if (!isViewerAct()) {
                        BroadcastTool.sendLoginBroadcast();
                    }
                    break;
                case "app_get_app_info_fail":
                case "app_get_app_info_success":
                    handleInitUserSuccessInWelcomeAct();
                    break;
                case "app_init_token_check_permission":
                    // 申请sd卡读写权限
                    handleCheckPermission();
                    break;
			}
		}
	}
}
