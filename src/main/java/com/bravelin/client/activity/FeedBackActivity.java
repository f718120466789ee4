/*
 * Collects feedback text and posts it to the server. onCreate fills the phone field with the
 * stored account and adds a text watcher that enables submit only while the trimmed text is
 * non-empty. A click sends the trimmed text through submitAdvise. Its reply handler closes the
 * screen on code "0" and hands other codes, unreadable replies and transport failures to
 * ErrorHandler. onResume and onPause pair the Umeng page and session calls.
 */
package com.bravelin.client.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.view.CustomToast;
import com.bravelin.client.widget.ClearEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class FeedBackActivity extends HeaderActivity implements View.OnClickListener  {
	private ClearEditText phoneNumberInput;
	private EditText adviseContentInput;
	private Button submitButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_feed);
		this.setHeaderTitle("意见反馈");
		this.hideRightButton();
		// The stored user's account is put into the phone field so the user does not have to type
		// it again.
		UserInfo userInfo = AppPreferences.getUserInfo(getApplication());
		phoneNumberInput = (ClearEditText) this
				.findViewById(R.id.act_feed_phonenumber);
		phoneNumberInput.setText(userInfo.getAccount());
		adviseContentInput = (EditText) this
				.findViewById(R.id.et_queryadvise_content);
		submitButton = (Button) this.findViewById(R.id.act_feed_login);
		submitButton.setOnClickListener(this);
		adviseContentInput.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}												
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}													
			
			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit: a trimmed length above zero enables submit, so text such
				// as "   " keeps the button disabled.
				if(adviseContentInput.getText().toString().trim().length()>0){
										submitButton.setEnabled(true);
				        }else{
				        	submitButton.setEnabled(false);
				        }				
			}
		});
	
	}

	
	public void submitAdvise(String adviseContent) {
		AppPreferences.getUserInfo(getApplication());
		RequestParams params = HttpHelper.createDefaultParams(this);
		params.put("content", adviseContent);
		params.put("platformType", "1");
		// A reply with code "0" shows thanks and closes the screen. Any other code goes, with the
		// server's msg, to ErrorHandler.handleError with request code 1110.
		HttpHelper.post(this, "user/advise/advise.json", params,
				new JsonHttpResponseHandler() {							
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							String code = response.getString("code");
								if(code.equals("0")){
									CustomToast.createToast(FeedBackActivity.this, "感谢您的意见", Toast.LENGTH_SHORT).show();
									finish();
								}  
								else{						
									ErrorHandler.handleError(code, response.getString("msg"), FeedBackActivity.this, 1110);
								}
						}
						catch(Exception e){
							// A reply without a code or msg key makes getString throw and lands
							// here. It is shown as a server error, and the screen stays open.
							Log.e(FeedBackActivity.class.getSimpleName(), e.getMessage());
							ErrorHandler.showServerError(e, getApplicationContext());
						}						
					}	
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Log.e(FeedBackActivity.class.getSimpleName(), throwable.getMessage());
						ErrorHandler.showNetworkError(throwable, getApplicationContext());
					}	

					// 没有应答内容（离线、超时）或应答为 JSON 时走这里
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// This passes the error to the string overload with a null body, so both
						// failure shapes end in the same log-and-network-error path.
						onFailure(statusCode, headers, (String) null, throwable);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_feed_login:
			// The watcher's trimmed-empty test is repeated here. An empty submission only shows a
			// prompt and sends nothing, whatever state the button is in.
			if (adviseContentInput.getText().toString().trim().equals("")) {
				CustomToast.createToast(FeedBackActivity.this, "请填写建议或意见！", Toast.LENGTH_SHORT).show();
				return;
			}else{
				submitAdvise(adviseContentInput.getText().toString().trim());
			}		
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The Umeng page-start and resume calls pair with the end and pause calls in onPause. Both
		// are keyed by the inherited className field.
		MobclickAgent.onPageStart(this.className);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.className);
		MobclickAgent.onPause(this);
	}


}
