/*
 * Fetches the current user's push messages from the server, shows them in a list, and lets the
 * user clear them all. onCreate builds the list and its state view and then calls loadMessages.
 * loadMessages posts the user id and refills the shared messages list, which the adapter holds by
 * reference. Tapping an item updates the local entity and opens the detail screen. The header's
 * right button asks for confirmation before clearAll calls the delete endpoint and reloads the
 * list. Server error codes go to ErrorHandler with request code 110, and onActivityResult either
 * closes the screen or reloads, depending on the result.
 */
package com.bravelin.client.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.adapter.MessageAdapter;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.MessageEntity;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.view.CustomAlertDialog;
import com.bravelin.client.view.StatusLayoutManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SystemMessageActivity extends HeaderActivity {
	private StatusLayoutManager stateView;
	private ListView messageListView;
	private MessageAdapter messageAdapter;
	/**
	 * The adapter is built over this same list instance, so loads clear and refill it rather than
	 * assign a new list; a new list would leave the adapter showing the old contents.
	 */
	private List<MessageEntity> messages = new ArrayList<MessageEntity>();

	/**
	 * Handed to ErrorHandler so that an error flow it starts reports back through onActivityResult
	 * under this code.
	 */
	private final int requestCodeError = 110;
	private final int requestCodeOther = 111;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usermsg_list);
		setHeaderTitle("我的消息");

		showRightButton("清空消息");
		getRightButton().setTextSize(16);

		messageListView = (ListView) findViewById(R.id.act_sysmessage_pullview);
		// Wraps the list so the screen can swap between loading, empty, error and content views.
		stateView = new StatusLayoutManager(this, messageListView);

		messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Sets checkstatus to 2 on the local entity only and redraws the row; nothing here
				// sends that status to the server.
				final MessageEntity message = (MessageEntity) parent.getItemAtPosition(position);
				message.setCheckstatus(2);
				messageAdapter.notifyDataSetChanged();

				final Intent intent = new Intent(SystemMessageActivity.this, SysMessageDetail.class);
				// The detail screen receives only the message id, under the key "smsId".
				intent.putExtra("smsId", message.getId());
				startActivity(intent);
			}
		});

		loadMessages();
	}

	@Override
	public void rightBtnClick(final View view) {
		// Only the positive button calls clearAll; the negative button just dismisses the dialog.
		final CustomAlertDialog dialog = new CustomAlertDialog(SystemMessageActivity.this);
		dialog.setMessage("清空操作会将所有消息清除，且无法恢复，确定清除吗？");
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface di, final int which) {
				di.dismiss();
			}
		});
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface di, final int which) {
				clearAll();
				di.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only requestCodeError is handled: a cancelled result closes this screen, an OK result
		// reloads the list, and any other result code leaves the screen as it is.
		switch (requestCode) {
			case requestCodeError:
				if (resultCode == RESULT_CANCELED) {
					finish();
				} else if (resultCode == RESULT_OK) {
					loadMessages();
				}
				break;
			default:
				break;
		}
	}

	private void clearAll() {
		// This is the activity-level loading indicator, separate from stateView. It is hidden in
		// the finally block on success and also in onFailure, so every path closes it.
		showLoading("正在删除中...");
		// Only the default params are sent; unlike loadMessages, no uid is added.
		final RequestParams params = HttpHelper.createDefaultParams(this);
		HttpHelper.post(this, "ops/push/deletePush.json", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
						try {
							Log.i("del_msg", response.toString());
							final String code = response.getString("code");
							// Code "0" is success. The list is then fetched again from the server
							// rather than emptied locally, so the empty state comes from the
							// reload.
							if (code.equals("0")) {
								showToast("已清空消息列表");
								loadMessages();
							} else {
								ErrorHandler.handleError(code, response.optString("msg"), SystemMessageActivity.this, requestCodeError);
							}
						} catch (final Exception e) {
							ErrorHandler.showServerError(e, SystemMessageActivity.this);
							Log.e(className, "Exception: " + Log.getStackTraceString(e));
						} finally {
							hideLoading();
						}
					}

					@Override
					public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable,
							final JSONObject errorResponse) {
						Log.e(className, "Exception: " + Log.getStackTraceString(throwable));
						ErrorHandler.showNetworkError(throwable, SystemMessageActivity.this);
						hideLoading();
					}
				});
	}

	private void loadMessages() {
		stateView.showLoading();
		final RequestParams params = HttpHelper.createDefaultParams(this);
		// getUserInfo(this) is dereferenced directly, so a stored user must exist before this
		// screen loads.
		params.put("uid", AppUtils.getUserInfo(this).getUserid());
		HttpHelper.post(this, "ops/push/getMyPushs.json", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
						try {
							Log.i("msglist", response.toString());
							final String code = response.getString("code");
							if (code.equals("0")) {
								// The array arrives as a JSON string under data.pushs and is
								// parsed by fastjson. If the data object is missing, getJSONObject
								// throws, and the catch shows a server error with retry in the
								// state view.
								final List<MessageEntity> list = JSON.parseArray(
										response.getJSONObject("data").optString("pushs"), MessageEntity.class);

								messages.clear();
								messages.addAll(list);
								// The adapter is created once, on the first successful load; later
								// loads only notify it.
								if (messageAdapter == null) {
									messageAdapter = new MessageAdapter(SystemMessageActivity.this, messages);
									messageListView.setAdapter(messageAdapter);
								} else {
									messageAdapter.notifyDataSetChanged();
								}
								// An empty result also hides the clear button; nothing in this
								// class shows it again when a later load returns messages.
								if (messages.size() < 1) {
									hideRightButton();
									stateView.setEmptyMessage("你的信箱空无一物");
									stateView.showEmpty();
								} else {
									stateView.showContent();
								}
							} else {
								// The variants that take stateView and retryClickListener show the
								// failure inside the state view with a retry action, instead of
								// only a popup.
								ErrorHandler.handleError(code, response.optString("msg"), SystemMessageActivity.this,
										requestCodeError, stateView, retryClickListener);
							}
						} catch (final Exception e) {
							ErrorHandler.showServerError(e, SystemMessageActivity.this, stateView, retryClickListener);
							Log.e(className, "Exception: " + Log.getStackTraceString(e));
						}
					}

					@Override
					public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable,
								   final JSONObject errorResponse) {
						Log.e(className, "Exception: " + Log.getStackTraceString(throwable));
						ErrorHandler.showNetworkError(throwable, SystemMessageActivity.this, stateView, retryClickListener);
					}
				});
	}

	// Retry 处理
	private View.OnClickListener retryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// loadMessages calls stateView.showLoading itself as well, so the loading view is
			// shown twice in a row on retry.
			stateView.showLoading();
			loadMessages();
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onPageStart in onResume, so the analytics page span, keyed by className,
		// covers the time the screen is in the foreground.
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
