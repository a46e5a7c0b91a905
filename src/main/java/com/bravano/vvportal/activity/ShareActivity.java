/*
 * Posts a Sina Weibo share made of the intro text followed by the app's share URL, adding the
 * cover thumbnail when ThirdPartyWorker returns one, and closes once Weibo answers. Both the
 * KEY_INTRO and KEY_COVER extras are required, and without either the activity finishes at once.
 * The reply can reach a recreated instance through onCreate, a running one through onNewIntent, or
 * the auth callbacks; an auth failure or cancel finishes the activity, and a valid new token is
 * saved for later shares.
 */
package com.bravano.vvportal.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.tools.AccessTokenKeeper;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.uiworker.ThirdPartyWorker;

public class ShareActivity extends Activity implements WeiboAuthListener, IWeiboHandler.Response {

	/**
	 * Created only in onCreate when both extras are present; onNewIntent depends on it having been
	 * created there.
	 */
	private IWeiboShareAPI weiboAPI;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UITool.setScreenPortAtPhone(this);
		Intent i = getIntent();
		String intro = i.getStringExtra("KEY_INTRO");
		String cover = i.getStringExtra("KEY_COVER");
		if (!TextUtils.isEmpty(intro) && !TextUtils.isEmpty(cover)) { // 微博参数
			weiboAPI = WeiboShareSDK.createWeiboAPI(MyApplication.instance, "-1"); // 实例化对象
			weiboAPI.registerApp(); // 向微博客户端注册
			// A non-null saved state means the activity was recreated after the Weibo client
			// returned, so only the pending reply is handled and no new share is sent.
			if (savedInstanceState != null) { // 从sina weibo返回 
				weiboAPI.handleWeiboResponse(getIntent(), this); // 当Activity被重新初始化时（该Activity处于后台时，可能会由于内存不足被杀掉了），需要调用此函数处理消息，以便接收微博客户端向第三方应用请求数据。
			} else {
				sendWeibo(intro, ThirdPartyWorker.getThumbBitmap(cover));
			}
		} else {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) { // 如果当前要拉起的微博客户端进程还在运行，会直接唤醒之前已有的WBShareActivity 实例，并且传入intent，此时就需要重写onNewIntent方法判断当前是否有新消息传入。
		super.onNewIntent(intent);
		weiboAPI.handleWeiboResponse(intent, this); // 从新intent中取出数据
	}

	@Override
	public void onResponse(BaseResponse baseResp) { // 微博返回消息
		finish();
	}

	@Override
	public void onComplete(Bundle bundle) { // 授权回调
		Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
		// Only a valid session is stored; an invalid token is ignored, and the activity stays open
		// waiting for the share reply.
		if (newToken.isSessionValid()) {
			AccessTokenKeeper.writeAccessToken(MyApplication.instance, newToken);
		} 
	}

	@Override
	public void onWeiboException(WeiboException e) { // 授权失败
		finish();
	}

	@Override
	public void onCancel() { // 授权取消
		finish();
	}
	
	/**
	 * The intro and the share URL are joined with no separator. Without a bitmap the message
	 * carries text only.
	 */
	public void sendWeibo(String intro, Bitmap bitmap) {
		
		WeiboMultiMessage message = new WeiboMultiMessage();

		TextObject textObject = new TextObject();
		textObject.text = intro + MyApplication.instance.appInfo.shareUrl;
		message.textObject = textObject;
		
		if (bitmap != null) {
			ImageObject imageObject = new ImageObject();
			imageObject.setImageObject(bitmap); 
			message.imageObject = imageObject;
		}
		
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		request.transaction = String.valueOf(System.currentTimeMillis()); // 用于唯一标识一个请求
		request.multiMessage = message;
		
		AuthInfo authInfo = new AuthInfo(this, "-1", "-1", "");
		Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(MyApplication.instance);
		String token = "";
		// An empty token is passed when none is stored; since this activity is also passed as the
		// auth listener, a new authorisation arrives in onComplete.
		if (accessToken != null) {
			token = accessToken.getToken();
		}
		weiboAPI.sendRequest(this, request, authInfo, token, this); // 向微博发出请求
 	}
	
	/**
	 * Posts the toast to the UI thread, so it can be called from SDK callbacks or background
	 * threads; resId must name a string resource.
	 */
	public void showToast(final int resId){
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(ShareActivity.this, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
}
