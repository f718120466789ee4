package com.bravelin.client.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.client.BaseFragment;
import com.bravelin.client.DbBaseActivity;
import com.bravelin.client.R;
import com.bravelin.client.activity.AboutActivity;
import com.bravelin.client.activity.CashDeskActivity;
import com.bravelin.client.activity.CouponActivity;
import com.bravelin.client.activity.FeedBackActivity;
import com.bravelin.client.activity.LoginActivity;
import com.bravelin.client.activity.MainTabActivity;
import com.bravelin.client.activity.MemberPointsActivity;
import com.bravelin.client.activity.ResetPasswordActivity;
import com.bravelin.client.activity.SelectorContactsActivity;
import com.bravelin.client.activity.SystemMessageActivity;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.rn.KbReactViewActivity;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.view.CustomAlertDialog;
import com.bravelin.client.view.CustomToast;
import com.bravelin.client.widget.HeadView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends BaseFragment implements
		android.view.View.OnClickListener {

	private View rootView;
	/** '我的'界面 **/
	private RelativeLayout headLayout; // 头像布局
	private TextView logoutText; // 退出按钮
	private ImageView headImage; // 头像imageview
	private LinearLayout modifyPswLayout;
	// 顶部
	private TextView memberLevelText;
	private TextView accountText; // 用户账号
	private TextView sloganText; // 用户签名
	private ViewGroup accountHintLayout;
	private ViewGroup accountLayout;

	private MainTabActivity mainActivity;

	private LinearLayout passengerLayout, feedbackLayout, settingLayout,
			dialogLayout;
	private ViewGroup testSetLayout;
	private LinearLayout pointsLayout, couponLayout;

	private HeadView headView;
	private LinearLayout cashDeskLayout;
	private String payMethods;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_layout_usercenter,
				container, false);

		mainActivity = (MainTabActivity) getActivity();
		MobclickAgent.onEvent(mainActivity, "MyFragment");
		initViews();

		bindClickListeners();

		refreshUserState();

		return rootView;
	}

	/** 刷新用户状态 */
	public void refreshUserState() {
		if (AppUtils.isLoggedIn(getActivity())) {
			UserInfo user = AppPreferences.getUserInfo(getActivity());
			accountText.setText(user.getAccount());
			logoutText.setVisibility(View.VISIBLE);
			headImage.setEnabled(true);
			accountLayout.setVisibility(View.VISIBLE);
			accountHintLayout.setVisibility(View.GONE);

			loadCashDeskState();
			loadUnreadMessages();
			loadMemberLevel();
		} else {
			logoutText.setVisibility(View.GONE);
			headImage.setEnabled(false);
			accountLayout.setVisibility(View.GONE);
			accountHintLayout.setVisibility(View.VISIBLE);

			cashDeskLayout.setVisibility(View.GONE);
		}
		if (HttpHelper.getApiEnv().equals("1") || HttpHelper.getApiEnv().equals("2")) {
		    testSetLayout.setVisibility(View.VISIBLE);
		} else {
		    testSetLayout.setVisibility(View.GONE);
		}
	}

	public void initViews() {
		headView = (HeadView) rootView.findViewById(R.id.headview);
		headView.setHeaderTitle("我的");
		headView.hideLeftButtons();
		headView.setRightBtnClick(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				Intent intent = new Intent(mainActivity,
						SystemMessageActivity.class);
				startActivity(intent);
			}
		});

		// 顶部
		accountHintLayout = (ViewGroup) rootView
				.findViewById(R.id.llayout_account_hint);
		accountLayout = (ViewGroup) rootView.findViewById(R.id.llayout_account);
		headImage = (ImageView) rootView.findViewById(R.id.img_head_user);
		memberLevelText = (TextView) rootView
				.findViewById(R.id.tv_label_member_leval);
		memberLevelText.setOnClickListener(this);
		sloganText = (TextView) rootView.findViewById(R.id.tv_slogan);
		logoutText = (TextView) rootView.findViewById(R.id.tv_logout);
		modifyPswLayout = (LinearLayout) rootView
				.findViewById(R.id.ll_modifypsw);
		accountText = (TextView) rootView.findViewById(R.id.txt_account);
		headLayout = (RelativeLayout) rootView.findViewById(R.id.rlayout_head);
		testSetLayout = (ViewGroup) rootView
				.findViewById(R.id.llayout_testset);

		dialogLayout = (LinearLayout) rootView
				.findViewById(R.id.llayout_dialog);
		feedbackLayout = (LinearLayout) rootView
				.findViewById(R.id.llayout_feedback);
		settingLayout = (LinearLayout) rootView.findViewById(R.id.llayout_set);
		passengerLayout = (LinearLayout) rootView
				.findViewById(R.id.llayout_passenger);
		pointsLayout = (LinearLayout) rootView
				.findViewById(R.id.llayout_points);
		couponLayout = (LinearLayout) rootView
				.findViewById(R.id.llayout_mycoupon);

		TextView testTextView = (TextView) rootView
				.findViewById(R.id.tv_test_version);
		cashDeskLayout = (LinearLayout) rootView
				.findViewById(R.id.llayout_cash_desk);
		try {
			testTextView.setText(getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(),
							PackageManager.GET_CONFIGURATIONS).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(getClass().getName(), e.getMessage());
		}
		rootView.findViewById(R.id.llayout_mycoupon).setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CouponActivity.class);
				intent.putExtra("flag", 202);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0x456:
				refreshUserState();
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshUserState();
		MobclickAgent.onPageStart("MyFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MyFragment");
	}

	public void bindClickListeners() {
		modifyPswLayout.setOnClickListener(this);
		logoutText.setOnClickListener(this);
		accountText.setOnClickListener(this);
		headLayout.setOnClickListener(this);
		passengerLayout.setOnClickListener(this);
		feedbackLayout.setOnClickListener(this);
		settingLayout.setOnClickListener(this);
		dialogLayout.setOnClickListener(this);
		testSetLayout.setOnClickListener(this);
		pointsLayout.setOnClickListener(this);

		cashDeskLayout.setOnClickListener(this);
	}

	/**
	 * 退出登录
	 */
	private void logout() {
		final DbBaseActivity activity = (DbBaseActivity) getActivity();
		activity.showLoading("退出登录中...");
		RequestParams params = HttpHelper.createParams(getActivity(),
				"logout.json");
		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode,
					Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {

					Log.d("logout", response.toString());
					String code = response.optString("code");
					if (code.equals("0") || code.equals("304")) {
						AppUtils.logout(getActivity());
						CustomToast.makeText(getActivity(), "您已退出账户",
								Toast.LENGTH_SHORT).show();
						refreshUserState();
					} else {
						ErrorHandler.handleError(code,
								response.optString("msg"), getActivity(),
								1110);
					}
				} catch (Exception e) {
					ErrorHandler.showServerError(e, getActivity());
					Log.e("MyFragment", "Exception: " + Log.getStackTraceString(e));
				} finally {
					activity.hideLoading();
				}
			}

			@Override
			public void onFailure(int statusCode,
					Header[] headers, String responseString, Throwable throwable) {
				ErrorHandler.showNetworkError(throwable, getActivity());
				Log.e("MyFragment", "Exception: " + Log.getStackTraceString(throwable));

				activity.hideLoading();
			}

			// 没有应答内容或应答为 JSON 的失败走这里
			@Override
			public void onFailure(int statusCode,
					Header[] headers, Throwable throwable, JSONObject errorResponse) {
				onFailure(statusCode, headers, (String) null, throwable);
			}
		};
		HttpHelper.post(getActivity(), "user/kbUser/logout.json", params,
				responseHandler);
	}

	/**
	 * 询问是否退出登录
	 */
	public void confirmLogout() {
		if (AppUtils.isLoggedIn(getActivity())) {
			CustomAlertDialog alertDialog = new CustomAlertDialog(
					getActivity());
			alertDialog.setMessage("\n您确定要退出登录？\n");
			alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					logout();
				}
			});
			alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.show();
		} else {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intent, 1110);
		}
	}

	/** 加载会员等级信息 */
	 private void loadMemberLevel() {

		RequestParams params = HttpHelper.createDefaultParams(getActivity());
		HttpHelper.post(getActivity(), "ops/membership/getUserInfo.json", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode,
					Header[] headers, JSONObject response) {
				try {
					String code = response.getString("code");
					if ("0".equals(code)) {
						// 成功
						JSONObject jUserInfo = response.getJSONObject("data");
						String userLevel = jUserInfo.getString("level");
						if (userLevel.equals("1")) {
							memberLevelText.setText("普通会员");
							memberLevelText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_silver_tire, 0, 0, 0);
						} else if (userLevel.equals("2")) {
							memberLevelText.setText("金轮胎会员");
							memberLevelText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gold_tire, 0, 0, 0);
						}
					} else {
						// 出错
						ErrorHandler.handleError(code, response.optString("msg"), getActivity(),
								1110,new ErrorHandler.ResultCallback() {
							@Override
							public void onResult(String msg) {
								loadMemberLevel();
							}
						});
					}
				} catch (Exception e) {
					Log.e("MyFragment", "Exception: " + Log.getStackTraceString(e));
					ErrorHandler.showServerError(e, getActivity());
				}
			}

			@Override
			public void onFailure(int statusCode,
					Header[] headers, Throwable throwable, JSONObject response) {
				Log.e("MyFragment", "Exception: " + Log.getStackTraceString(throwable));
				ErrorHandler.showNetworkError(throwable, getActivity());
			}

		});
	}

	 private void loadUnreadMessages(){

		RequestParams params = HttpHelper.createDefaultParams(getActivity());

		HttpHelper.post(getActivity(), "ops/push/getUnCheck.json", params,
		new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode,
					Header[] headers, JSONObject response) {
			try
			{
				Log.i("msgcount", response.toString());
				String errorCode = response.getString("code");
				if ("0".equals(errorCode)) {
					int unCheckCount = response.getJSONObject("data").getInt("unCheckCount");
					if(unCheckCount > 0){
						headView.setRightBntImg(R.drawable.btn_unread_mes);
					}else{
						headView.setRightBntImg(R.drawable.btn_read_mes);
					}
				} else {
					ErrorHandler.handleError(errorCode,
							response.optString("msg"), getActivity(),
							1110);
				}
			}catch(Exception e){
				Log.e("MyFragment", "Exception: " + Log.getStackTraceString(e));
				ErrorHandler.showServerError(e, getActivity());
			}
			}

			@Override
			public void onFailure(int statusCode,
					Header[] headers, Throwable throwable, JSONObject response) {
				Log.e("MyFragment", "Exception: " + Log.getStackTraceString(throwable));
				ErrorHandler.showNetworkError(throwable, getActivity());
			}

		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_account:
		case R.id.rlayout_head:
		case R.id.tv_label_member_leval:
		case R.id.llayout_points:
			if (AppUtils.isLoggedIn(getActivity())) {
				startActivity(new Intent(getActivity(), MemberPointsActivity.class));
			} else {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			break;
		case R.id.llayout_cash_desk: {
			Intent intent = new Intent(getActivity(), CashDeskActivity.class);
			intent.putExtra("payMethods", payMethods);
			mainActivity.startActivity(intent);
		}
			break;
		case R.id.llayout_passenger:
			if (AppUtils.isLoggedIn(getActivity())) {
				Intent intent = new Intent(mainActivity,
						SelectorContactsActivity.class);
				intent.putExtra("flag", "view_passenger");
				mainActivity.startActivity(intent);
			} else {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			break;
		case R.id.ll_modifypsw:
			if (AppUtils.isLoggedIn(getActivity())) {
				Intent intent = new Intent(getActivity(),
						ResetPasswordActivity.class);
				intent.putExtra("flag", "flag_modify");
				startActivity(intent);
			} else {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			break;
		case R.id.llayout_feedback:
			if (AppUtils.isLoggedIn(getActivity())) {
				Intent intent = new Intent(mainActivity, FeedBackActivity.class);
				mainActivity.startActivity(intent);
			} else {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			break;
		case R.id.llayout_dialog:
			final CustomAlertDialog custom = new CustomAlertDialog(getActivity());
			custom.setMessage("400 555 0100");
			custom.setPositiveButton("拨打", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4005550100"));
					startActivity(intent);
				}
			});
			custom.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			custom.show();
			break;
		case R.id.llayout_set:
			Intent intent = new Intent(mainActivity, AboutActivity.class);
			mainActivity.startActivity(intent);
			break;
			//测试入口
		case R.id.llayout_testset:
		    Intent testIntent = new Intent(getActivity(), KbReactViewActivity.class);
		    startActivity(testIntent);
			break;
		case R.id.tv_logout:
			confirmLogout();
			break;
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if(!hidden) {
			int refreshPeriod = getResources().getInteger(R.integer.refresh_mytab_period);

			long currentTime = System.currentTimeMillis() / 1000;
			long lastRefreshTime = AppPreferences.getUserCenterTabRefreshTime(getActivity());

			if (currentTime >= refreshPeriod + lastRefreshTime) {
				refreshUserState();
				AppPreferences.setUserCenterTabRefreshTime(getActivity(), currentTime);
			}
		}
	}

	private void loadCashDeskState() {
		RequestParams params = HttpHelper.createDefaultParams(getActivity());
		params.put("","");
		HttpHelper.post(getActivity(), "/osapi/cashier/amI.json", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
							  JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					int code=response.getInt("code");
					if(code==0){
						cashDeskLayout.setVisibility(View.VISIBLE);
						JSONObject object = response.getJSONObject("data");
						Log.i("MyFragment", object.toString());
						payMethods = object.getString("payMethods");
					}else{
						cashDeskLayout.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("MyFragment", "Exception: " + Log.getStackTraceString(e));
					ErrorHandler.showServerError(e, getActivity());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
							  Throwable throwable, JSONObject response) {
				Log.e("MyFragment", "Exception: " + Log.getStackTraceString(throwable));
				ErrorHandler.showNetworkError(throwable, getActivity());
			}
		});
	}
}
