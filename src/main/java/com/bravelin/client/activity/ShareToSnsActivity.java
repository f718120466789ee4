/*
 * Shows a row of share buttons for QQ friends, QQ Zone, Weibo, WeChat chat and WeChat Moments, and
 * sends a fixed web-link card to the chosen network. The card text comes from a serializable
 * entity in the launching intent. If there is none, a built-in default is used and the order id is
 * read from the intent. Results come back three ways: a local "wxShare" broadcast for WeChat,
 * qqListener (fed through onActivityResult) for QQ, and onNewIntent into onResponse for Weibo. A
 * success calls submitShare with that channel's code, which posts to the server only when an order
 * id exists. Most cancel and failure paths, and any touch on the root view, finish the activity.
 */
package com.bravelin.client.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.bravelin.client.DbApplication;
import com.bravelin.client.DbBaseActivity;
import com.bravelin.client.R;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.entity.ShareToSnsEntity;
import com.bravelin.client.util2.ImageFileWriter;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.view.CustomToast;
import com.bravelin.client.weibo.AccessTokenKeeper;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.constant.WBConstants;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 分享到微信\QQ好友\朋友圈\QQ空间\微博
 */
public class ShareToSnsActivity extends DbBaseActivity implements
		View.OnClickListener, IWeiboHandler.Response {

	/**
	 * Taken from the application in onCreate and released in onDestroy; both QQ share methods and
	 * the static result handler use it.
	 */
	private Tencent tencent;

	private Button qqButton;

	private Button qzoneButton;

	private Button wxFriendButton;

	private Button wxZoneButton;

	/**
	 * Always non-null once onCreate has run, because a default replaces a missing extra; every
	 * share method reads its text, URLs and image from here.
	 */
	private ShareToSnsEntity shareEntity;

	/**
	 * Read only when no "shareObj" extra was passed, so a caller-supplied entity leaves this null
	 * and submitShare then closes without posting.
	 */
	private String orderId;

	private String orderStatus;

	IWXAPI wxApi; // 微信api

	// 新浪微博分享API
	private IWeiboShareAPI weiboShareApi;

	private Button weiboButton;

	/**
	 * Lives from onCreate to onDestroy; it is the only route by which a WeChat share result
	 * reaches this activity.
	 */
	private BroadcastReceiver resultReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_share_to_sns);

		Intent shareIntent = getIntent();
		shareEntity = (ShareToSnsEntity) shareIntent
				.getSerializableExtra("shareObj");
		if (shareEntity == null) {
			orderId = shareIntent.getStringExtra("orderId"); // 订单ID
			orderStatus = shareIntent.getStringExtra("orderStatus"); // 订单状态
			shareEntity = createDefaultShareEntity();
		}
		// Forces the launcher icon and clears any image URL from a passed entity, so every share
		// method takes its local-resource branch for the picture.
		shareEntity.setShareImgLoc(R.drawable.ic_launcher);// 分享icon
		shareEntity.setShareImgUrl(null);

		tencent = DbApplication.getTencent(this);

		// 注册接收微信发送结果广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("wxShare");
		resultReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String resultStr = intent.getStringExtra("result");
				if (resultStr.equals("success")) {
					submitShare("5");
				} else if (resultStr.equals("fail")) {
					closeActivity();
				} else if (resultStr.equals("cancel")) {
					closeActivity();
				}
			}
		};
		// A LocalBroadcastManager registration only receives broadcasts sent inside this app
		// process.
		LocalBroadcastManager.getInstance(ShareToSnsActivity.this)
				.registerReceiver(resultReceiver, filter);

		// registerApp must run before sendReq in shareToWeChat, which relies on this registration.
		wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), null);
		wxApi.registerApp("YOUR_WX_APP_ID");

		weiboShareApi = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		weiboShareApi.registerApp();
		// On recreation the launching intent is handed to the Weibo API once more, so a pending
		// share result can still reach onResponse.
		if (null != savedInstanceState) {
			weiboShareApi.handleWeiboResponse(getIntent(), this);
		}

		// Must run before bindClickListeners, which uses the button fields assigned here.
		initViews();
		bindClickListeners();
	}

	/**
	 * Builds the fallback card used when the caller passes no entity. No image URL is set, so the
	 * launcher drawable is used as the picture.
	 */
	private ShareToSnsEntity createDefaultShareEntity() {
		ShareToSnsEntity shareEntity = new ShareToSnsEntity();
		shareEntity.setShareContent("我刚用手机买了张汽车票，很方便，再不用去车站排队了...");// 分享内容
		shareEntity.setShareQQFriTitle("畅行，车票就是多");
		shareEntity.setShareTitle("畅行，车票就是多，提前安排不排队，随时随地都能买");
		shareEntity.setShareUrl("http://www.share.example/m/index.html");
		shareEntity.setShareWxUrl("http://article.share.example/s");
		shareEntity.setShareImgLoc(R.drawable.ic_launcher);
		return shareEntity;
	}

	@Override
	protected void onPause() {
		// Hides any submit spinner before the activity leaves the foreground, for example while a
		// share app is open.
		hideLoading();
		super.onPause();
	}

	/**
	 * 提交用户分享任务
	 * @param channelId  分享渠道：5 微信，6 微博，7 QQ
	 */
	private void submitShare(final String channelId) {
		// A missing order id means there is nothing to report, so the screen closes at once and no
		// request is sent.
		if (TextUtils.isEmpty(orderId)) {
			closeActivity();
			return;
		}
		this.showLoading("提交信息中....");// 出现 loading
		final UserInfo userInfo = AppPreferences.getUserInfo(this);
		RequestParams params = HttpHelper.createDefaultParams(this);
		params.put("orderId", orderId);
		params.put("channelId", channelId);
		params.put("phone", userInfo.getAccount());
		String url = "ops/share/toShare.json";
		// Every outcome of the request ends in closeActivity. On success the finally block closes
		// even if reading the response throws.
		HttpHelper.post(this, url, params, new JsonHttpResponseHandler() {

			// 成功处理
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jObj) {
				try {
					Log.i("share", jObj.toString());
					// 返回码不影响后续流程
					jObj.getString("code").equals("0");
				} catch (Exception e) {
					Log.e(className, "Exception: " + Log.getStackTraceString(e));
				} finally {
					hideLoading();
					closeActivity();
				}
			}

			// 失败处理
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				hideLoading();
				Log.e(className,
						"Exception: " + Log.getStackTraceString(throwable));
				// The error is shown with the application context because the activity is finished
				// right after.
				ErrorHandler.showNetworkError(throwable, getApplicationContext());
				closeActivity();
			}

			// 没有应答内容（离线、超时）或应答为 JSON 时走这里
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// Sends the JSON-body failure variant to the string variant, so both kinds of
				// failure get the same spinner, log, message and close handling.
				onFailure(statusCode, headers, (String) null, throwable);
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 从当前应用唤起微博并进行分享后，返回到当前应用时，需要在此处调用该函数
		// 来接收微博客户端返回的数据
		weiboShareApi.handleWeiboResponse(intent, this);
	}

	private void initViews() {

		// 设置点击屏幕其他区域自动关闭Activity
		View viewTouch = findViewById(R.id.rootview);
		// Returning true consumes the touch. A touch on a clickable child button goes to that
		// button, so only touches elsewhere in the root view close the screen.
		viewTouch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				finish();
				return true;
			}
		});

		qqButton = (Button) this.findViewById(R.id.btn_share_qq);
		qzoneButton = (Button) this.findViewById(R.id.btn_share_qzone);
		wxFriendButton = (Button) this.findViewById(R.id.btn_share_wxfriend);
		wxZoneButton = (Button) this.findViewById(R.id.btn_share_wxzone);
		// 新浪微博
		weiboButton = (Button) this.findViewById(R.id.btn_share_weibo);
	}

	private void bindClickListeners() {
		qqButton.setOnClickListener(this);
		qzoneButton.setOnClickListener(this);
		weiboButton.setOnClickListener(this);
		wxFriendButton.setOnClickListener(this);
		wxZoneButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {

		// Pairs with the registration in onCreate, so no broadcast reaches a destroyed activity.
		LocalBroadcastManager.getInstance(ShareToSnsActivity.this)
				.unregisterReceiver(resultReceiver);

		if (tencent != null)
			tencent.releaseResource();

		super.onDestroy();
	}

	/**
	 * Shared by shareToQQ, shareToQzone and onActivityResult. Friend and Zone successes both
	 * report channel 7, while cancel and error just close.
	 */
	IUiListener qqListener = new IUiListener() {

		@Override
		public void onCancel() {
			closeActivity();
		}

		@Override
		public void onError(UiError e) {
			CustomToast.createToast(ShareToSnsActivity.this,
					"分享失败", Toast.LENGTH_LONG).show();
			closeActivity();
		}

		@Override
		public void onComplete(Object value) {
			CustomToast.createToast(ShareToSnsActivity.this,
					"分享成功", Toast.LENGTH_LONG).show();
			submitShare("7");
		}
	};

	/**
	 * 分享到QQ好友
	 */
	public void shareToQQ() {
		Bundle bundle = new Bundle();
		bundle.putString("title", shareEntity.getShareQQFriTitle());
		bundle.putString("targetUrl", shareEntity.getShareUrl());
		bundle.putString("summary", shareEntity.getShareContent());
		// A remote image URL takes priority. Otherwise the drawable is copied to a file and that
		// path is passed; with neither, no image key is set at all.
		if (!TextUtils.isEmpty(shareEntity.getShareImgUrl())) {
			bundle.putString("imageUrl",shareEntity.getShareImgUrl());
		}else if(shareEntity.getShareImgLoc() != 0){
			//分享到QQ为了能出现文件图标，图片本地路径
			String imgPath = ImageFileWriter.copyResourceToFile(this, shareEntity.getShareImgLoc());
			bundle.putString("imageLocalUrl", imgPath);
		}
		bundle.putString("appName", "畅行");
		bundle.putInt("req_type", 1);
		bundle.putInt("cflag", 2);
		tencent.shareToQQ(this, bundle, qqListener);
	}

	/**
	 * 分享到QQ空间
	 */
	private void shareToQzone() {
		Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", shareEntity.getShareTitle());
        params.putString("summary", shareEntity.getShareContent());
        params.putString("targetUrl", shareEntity.getShareUrl());
		// Zone takes a list of image locations. The list stays empty when the entity has neither
		// an image URL nor a drawable.
		ArrayList<String> imgUrls = new ArrayList<String>();
		if(!TextUtils.isEmpty(shareEntity.getShareImgUrl())){
			imgUrls.add(shareEntity.getShareImgUrl());
		}else if (shareEntity.getShareImgLoc() != 0) {
			String imgPath = ImageFileWriter.copyResourceToFile(this, shareEntity.getShareImgLoc());
			imgUrls.add(imgPath);
		}
		params.putStringArrayList("imageUrl", imgUrls);
        params.putInt("cflag", 1);
        tencent.shareToQzone(this, params, qqListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 10103：QQ好友分享，10104：QQ空间分享
		if (requestCode == 10103
				|| requestCode == 10104) {
			// Results other than RESULT_OK are not forwarded, so the listener is not called and
			// the activity stays open.
			if (resultCode == RESULT_OK) {
				Tencent.handleResultData(data, qqListener);
			}
		}
	}

	/**
	 * 分享到微信，请确保注册appId == 调用wxApi.registerApp(AppId)
	 * @param flag 0 微信好友，1 朋友圈
	 */
	private void shareToWeChat(int flag) {
		//判断是否安装了微信,没有就弹出提示框，并返回
		if (!wxApi.isWXAppInstalled()) {
			showToast("您还未安装微信哦！");
			return ;
		}
		// The link is the WeChat-specific URL, not the shareUrl used by QQ and Weibo.
		WXWebpageObject webpage = new WXWebpageObject(); 
		//保存为网页
		webpage.webpageUrl = shareEntity.getShareWxUrl();
		WXMediaMessage msg = new WXMediaMessage(webpage); 
		//分享到朋友圈时以分享内容作为标题
		if (flag == 1) {
			msg.title = shareEntity.getShareContent();
		} else {
			msg.title = shareEntity.getShareTitle();
		}
		msg.description = shareEntity.getShareContent();
		// A remote image is loaded synchronously on the calling thread. A local image must be a
		// bitmap resource, or the cast fails.
		Bitmap thumb = null;
		if (!TextUtils.isEmpty(shareEntity.getShareImgUrl())) {
			thumb = ImageLoader.getInstance().loadImageSync(shareEntity.getShareImgUrl());
		}else if(shareEntity.getShareImgLoc() != 0){
			BitmapDrawable imgDrawable = (BitmapDrawable) getResources().
					getDrawable(shareEntity.getShareImgLoc());
			thumb = imgDrawable.getBitmap();
		}
		if(thumb != null)
			msg.setThumbImage(thumb);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		//transaction字段用与唯一标示一个请求
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// A flag of 0 selects chat and any other value selects Moments; onClick passes only 0 or
		// 1.
		req.scene = flag==0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		//调用api接口发送数据到微信
		if (!wxApi.sendReq(req)) {
			showToast("调用微信分享异常");
		}
	}

	@Override
	public void onClick(View v) {
		// Maps each of the five buttons to its network; WeChat friends pass 0 and Moments pass 1.
		switch (v.getId()) {
		case R.id.btn_share_qq:
			shareToQQ();
			break;

		case R.id.btn_share_qzone:
			shareToQzone();
			break;

		case R.id.btn_share_weibo:
			shareToWeibo();
			break;

		case R.id.btn_share_wxfriend:
			shareToWeChat(0);
			break;

		case R.id.btn_share_wxzone:
			shareToWeChat(1);
			break;
		}
	}

	/**
	 * Builds the Weibo link card with a fresh random GUID as its identity. The thumbnail follows
	 * the same URL-then-drawable order as the WeChat share.
	 */
	private WebpageObject buildWebpageObject() {
		WebpageObject mediaObject = new WebpageObject();
		mediaObject.identify = Utility.generateGUID();
		mediaObject.title = shareEntity.getShareTitle();
		mediaObject.description = shareEntity.getShareContent();
		
		// 设置网页对象的缩略图
		Bitmap thumb = null;
		if (!TextUtils.isEmpty(shareEntity.getShareImgUrl())) {
			thumb = ImageLoader.getInstance().loadImageSync(shareEntity.getShareImgUrl());
		}else if(shareEntity.getShareImgLoc() != 0){
			BitmapDrawable imgDrawable = (BitmapDrawable) getResources().
					getDrawable(shareEntity.getShareImgLoc());
			thumb = imgDrawable.getBitmap();
		}
		if(thumb != null)
			mediaObject.setThumbImage(thumb);
		mediaObject.actionUrl = shareEntity.getShareUrl();
		mediaObject.defaultText = shareEntity.getShareContent();
		return mediaObject;
	}

	/**
	 * 分享到微博
	 */
	private void shareToWeibo() {
		// 1. 判断是否安装了微博客户端
		boolean isInstallWeibo = weiboShareApi.isWeiboAppInstalled();

		// 2. 查询客户端支持的API版本（结果未使用）
		weiboShareApi.getWeiboAppSupportAPI();

		// Without the Weibo app the screen stays open after the toast.
		if (!isInstallWeibo) {
			CustomToast.createToast(this, "您还未安装微博呢!", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// 初始化微博的分享消息
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		TextObject textObject = new TextObject();
		textObject.text = shareEntity.getShareContent();
		weiboMessage.textObject = textObject;
		// 用户可以分享其它媒体资源
		weiboMessage.mediaObject = buildWebpageObject();
		// 初始化从第三方到微博的消息请求
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// The current time in milliseconds tags this request.
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;
		// 3. 发送请求消息到微博，唤起微博分享界面
		AuthInfo authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://www.sina.com",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		// 读取已保存的Token
		Oauth2AccessToken accessToken = AccessTokenKeeper
				.readAccessToken(getApplicationContext());
		String token = "";
		if (accessToken != null) {
			token = accessToken.getToken();
		}

		// This listener only covers authorization: onComplete stores the new token for later
		// shares, and onCancel does nothing. The share result itself arrives in onResponse.
		weiboShareApi.sendRequest(this, request, authInfo, token,
				new WeiboAuthListener() {

					@Override
					public void onWeiboException(WeiboException e) {
						CustomToast
								.createToast(getApplicationContext(),
										"分享失败", Toast.LENGTH_SHORT)
								.show();
						closeActivity();
					}

					@Override
					public void onComplete(Bundle bundle) {
						Oauth2AccessToken newToken = Oauth2AccessToken
								.parseAccessToken(bundle);
						AccessTokenKeeper.writeAccessToken(getApplicationContext(),
								newToken);
					}

					@Override
					public void onCancel() {
					}
				});
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// Weibo results other than OK, cancel and fail are ignored and leave the activity open.
		switch (baseResp.errCode) {
		case WBConstants.ErrorCode.ERR_OK:
			CustomToast.createToast(this,
					"分享成功", Toast.LENGTH_LONG).show();
			submitShare("6");
			break;
		case WBConstants.ErrorCode.ERR_CANCEL:
			closeActivity();
			break;
		case WBConstants.ErrorCode.ERR_FAIL:
			CustomToast.createToast(
					this,
					"分享失败"
							+ "Error Message: " + baseResp.errMsg, Toast.LENGTH_LONG).show();
			closeActivity();
			break;
		}
	}

	/**
	 * The single exit used by all result handlers, so behaviour on close can be changed in one
	 * place.
	 */
	public void closeActivity() {
		this.finish();
	}

}
