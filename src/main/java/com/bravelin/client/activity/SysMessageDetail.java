/*
 * Fetches one push message from the server by the id in the "smsId" extra and shows it either as a
 * feedback exchange or as a plain notice. A StatusLayoutManager wrapped around the root layout
 * switches between loading, content and error states during the request. A successful response is
 * parsed into a MessageEntity, which bindMessage then renders. Server error codes go to
 * ErrorHandler with the retry request code, and onActivityResult uses that result to reload or
 * close. Page analytics start in onResume and end in onPause.
 */
package com.bravelin.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.MessageEntity;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.view.StatusLayoutManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class SysMessageDetail extends HeaderActivity{

	/**
	 * Assigned only after a response with code "0", and bindMessage must not run before that.
	 */
	MessageEntity pushMessage; 
	
	private TextView contentView;
	
	private TextView titleView;
	
	private TextView timeView;
	
	//反馈相关View
	private ViewGroup adviseLayout;
	
	private TextView adviseTimeView;
	
	private TextView adviseReplyView;
	
	private TextView adviseContentView;
	
	
	private StatusLayoutManager loadingView;
	
	/**
	 * Stays 0 when the extra is missing; the request is still sent with that id.
	 */
	private int smsId; //消息ID
	
	private ViewGroup commonLayout;
	
	//关闭页面返回码
	private final int requestCodeClose = 110;
	//重试返回码
	private final int requestCodeRetry = 111;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usermsg_detail);
		setHeaderTitle("消息详情");
		
		commonLayout = (ViewGroup) this.findViewById(R.id.llayout_common);
		contentView = (TextView) this.findViewById(R.id.tv_content);
		titleView = (TextView) this.findViewById(R.id.tv_title);
		timeView = (TextView) this.findViewById(R.id.tv_time);
		adviseLayout = (ViewGroup) this.findViewById(R.id.llayout_advise);
		adviseTimeView = (TextView) this.findViewById(R.id.tv_advise_time);
		adviseReplyView = (TextView) this.findViewById(R.id.tv_advise_reply);
		adviseContentView = (TextView) this.findViewById(R.id.tv_advise_content);
		
		//底层加载需要显示的View
		ViewGroup loadedView = (ViewGroup) this.findViewById(R.id.llayout_root);
		loadingView = new StatusLayoutManager(this, loadedView);
		
		if(getIntent() != null){
			smsId = getIntent().getIntExtra("smsId", 0);
			loadDetail();
		}
	}

	public void bindMessage(){
		// Replaces each newline-plus-two-tabs run with a space, so a server time such as a date
		// line and a time line shows on one line.
		timeView.setText(pushMessage.getPushTime().replace("\n\t\t", " "));
		
		// Exactly one of the two layouts is visible after binding, chosen by the tag value
		// "advise".
		if(pushMessage.getTag().equals("advise")){//反馈
			commonLayout.setVisibility(View.GONE);
			adviseLayout.setVisibility(View.VISIBLE);
			adviseTimeView.setText("您在"+pushMessage.getAdviseTime().replace("\n\t\t", " ")+"反馈如下 信息：");
			// Removes CRLF pairs from the feedback text; the reply text is shown unchanged.
			adviseContentView.setText(pushMessage.getContent().replace("\r\n", ""));
			adviseReplyView.setText(pushMessage.getAnswer());
		}else{//通用通知
			adviseLayout.setVisibility(View.GONE);
			commonLayout.setVisibility(View.VISIBLE);
			titleView.setText(pushMessage.getTitle());
			contentView.setText(pushMessage.getContent());
		}
	}
	
	@Override
	public void rightBtnClick(View view) {
		super.rightBtnClick(view);
		
	}
	
	//加载消息详情
	private void loadDetail(){
		// The loading state shows first; every response path below replaces it with content or an
		// error.
		loadingView.showLoading();
		RequestParams params = HttpHelper.createDefaultParams(this);
		UserInfo userInfo = AppUtils.getUserInfo(this);
		params.put("id", smsId);
		params.put("uid", userInfo.getUserid());
		
		String relativeUrl = "ops/push/getPushDetail.json";
		HttpHelper.post(this, relativeUrl, params, new JsonHttpResponseHandler (){

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					Log.i(className, response.toString());
					String code = response.getString("code");
					if("0".equals(code)){
						// Content is shown before parsing. If parsing or binding then throws, the
						// catch block switches the view to the error state.
						loadingView.showContent();
						JSONObject dataJsonObj = response.getJSONObject("data");
						pushMessage = JSON.parseObject(dataJsonObj.optString("push"), MessageEntity.class);
						bindMessage();
					}else{
						loadingView.setErrorMessage("加载异常，稍后重试");
						loadingView.showError();
						// Passing requestCodeRetry routes the user's choice back to
						// onActivityResult, which reloads or closes the page.
						ErrorHandler.handleError(code, response.optString("msg"), SysMessageDetail.this, requestCodeRetry);
					}
				} catch (Exception e) {
					loadingView.setErrorMessage("加载异常，稍后重试");
					loadingView.showError();
					Log.e(className, "Exception: "+Log.getStackTraceString(e));
				}
			}

			@Override
			public void onFailure(int statusCode,
					Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// A network failure shows the error state and a network message, but no reload
				// follows unless the user leaves and reopens the page.
				loadingView.setErrorMessage("网络异常");
				loadingView.showError();
				Log.e(className, "Exception: "+Log.getStackTraceString(throwable));
				ErrorHandler.showNetworkError(throwable, SysMessageDetail.this);
			}
		});
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case requestCodeClose://关闭当前页
			if(resultCode == RESULT_CANCELED){
				finish();
			}
			break;
		case requestCodeRetry://重试
			// RESULT_OK reloads the detail and RESULT_CANCELED finishes; any other result leaves
			// the error screen as it is.
			if(resultCode == RESULT_OK){
				loadDetail();
			}else if(resultCode == RESULT_CANCELED){
				finish();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Ends page tracking, paired with onPageStart in onResume.
		MobclickAgent.onPageEnd(className);
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(className);
		MobclickAgent.onResume(this);
	}
	
}
