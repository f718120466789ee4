/*
 * Cash-desk screen where the user picks fixed prices, watches the running total and starts a QR
 * scan to collect payment. onCreate reads a comma-separated payMethods extra from the host intent.
 * onCreateView shows the Alipay and WeChat rows only when their codes "1" and "2" appear there.
 * onActivityCreated builds the price list and fetches prices from the server. Amount changes from
 * the adapter call updateTotal, and checkout then scans at once, shows a toast, or first asks
 * ConfirmDialog, whose onResult opens the scanner.
 */
package com.bravelin.client.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.client.R;
import com.bravelin.client.adapter.DiyMoneyAdapter;
import com.bravelin.client.activity.CashDeskActivity;
import com.bravelin.client.activity.CommentsMessage;
import com.bravelin.client.activity.DIYMoneyActivity;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.DIYMoney;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.util2.PreciseMath;
import com.bravelin.client.view.ConfirmDialog;
import com.bravelin.client.view.StatusLayoutManager;
import com.erliang.lib.zxing.activity.CaptureActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentFragment extends Fragment implements View.OnClickListener,
		ConfirmDialog.ResultCallback {

	public CashDeskActivity cashDeskActivity;
	private TextView diyLabel;
	private ImageView diyIcon;
	private LinearLayout defaultLayout;
	private ListView moneyList;
	private StatusLayoutManager hintView;
	private RelativeLayout moneyLayout;
	private TextView moneyText;
	private List<DIYMoney> moneys;
	private DiyMoneyAdapter adapter;
	private Button checkoutButton;
	private TextView totalText;
	/**
	 * The sum of getAllPrice over every item, in the server's price units; the display and the 200
	 * check both divide it by 100.
	 */
	private double totalMoney;
	private RelativeLayout alipayLayout;
	private ImageView alipayIcon;
	private RelativeLayout wechatLayout;
	private ImageView wechatIcon;
	private View rootView;
	private String payMethods;
	/**
	 * Codes are compared exactly, so "1,2" enables both rows and "2" enables only WeChat.
	 */
	private String[] payMethodCodes;
	private RelativeLayout barCodeLayout;
	private RelativeLayout commentsLayout;
	private TextView commentsText;

	/**
	 * Set only while onCreateView scans payMethodCodes, and never cleared.
	 */
	boolean alipayEnabled = false, wechatEnabled = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		payMethods = getActivity().getIntent().getStringExtra("payMethods");
		payMethodCodes = payMethods.split(",");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		cashDeskActivity = (CashDeskActivity) getActivity();
		rootView = View.inflate(getActivity(), R.layout.fragment_xuanzemiane,
				null);

		diyLabel = (TextView) rootView.findViewById(R.id.tv_diy2);
		diyIcon = (ImageView) rootView.findViewById(R.id.iv_diy1);
		checkoutButton = (Button) rootView.findViewById(R.id.bt_jiesuan);
		defaultLayout = (LinearLayout) rootView.findViewById(R.id.ll_moren);
		moneyList = (ListView) rootView.findViewById(R.id.lv_diy_money);
		moneyLayout = (RelativeLayout) rootView.findViewById(R.id.rl_money);
		moneyText = (TextView) rootView.findViewById(R.id.tv_money);
		totalText = (TextView) rootView.findViewById(R.id.tv_zongji_money);
		alipayLayout = (RelativeLayout) rootView.findViewById(R.id.rl_alipay);
		alipayIcon = (ImageView) rootView.findViewById(R.id.iv_alipay);
		wechatLayout = (RelativeLayout) rootView.findViewById(R.id.rl_wechat);
		wechatIcon = (ImageView) rootView.findViewById(R.id.iv_wechat);
		barCodeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_bar_code);
		commentsLayout = (RelativeLayout) rootView
				.findViewById(R.id.rl_comments);
		commentsText = (TextView) rootView.findViewById(R.id.tv_comments);

		for (int i = 0; i < payMethodCodes.length; i++) {
			if ("1".equals(payMethodCodes[i]))
				alipayEnabled = true;
			else if ("2".equals(payMethodCodes[i]))
				wechatEnabled = true;
		}

		if (alipayEnabled) {
			alipayLayout.setVisibility(View.VISIBLE);
			alipayIcon.setVisibility(View.VISIBLE);
		} else {
			alipayLayout.setVisibility(View.GONE);
			alipayIcon.setVisibility(View.GONE);
		}

		if (wechatEnabled) {
			wechatLayout.setVisibility(View.VISIBLE);
		} else {
			wechatLayout.setVisibility(View.GONE);
			wechatIcon.setVisibility(View.GONE);
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Attached to moneyList, so the loading, empty and error states replace only the list
		// area. It must exist before loadPrices, which shows loading at once.
		hintView = new StatusLayoutManager(getContext(), moneyList);
		moneys = new ArrayList<DIYMoney>();
		adapter = new DiyMoneyAdapter(getActivity(), R.layout.item_xuanze_money, moneys,
				new DiyMoneyAdapter.AmountListener() {

					@Override
					public void onIncrease(DIYMoney instance) {
						// Both callbacks recompute the whole total instead of adjusting it by the
						// changed item, then show it divided by 100.
						updateTotal();
						moneyText.setText(""
								+ PreciseMath.divide(totalMoney, 100));

					}

					@Override
					public void onDecrease(DIYMoney instance) {
						updateTotal();
						moneyText.setText(""
								+ PreciseMath.divide(totalMoney, 100));
					}

				});
		moneyList.setAdapter(adapter);

		loadPrices();

		diyIcon.setOnClickListener(this);
		diyLabel.setOnClickListener(this);
		checkoutButton.setOnClickListener(this);
		alipayLayout.setOnClickListener(this);
		wechatLayout.setOnClickListener(this);
		barCodeLayout.setOnClickListener(this);
		commentsLayout.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Example: items whose all-price is 500 and 1200 give a total of 1700, shown as 1700 divided
	 * by 100. Any positive total colors the checkout button yellow; zero greys it.
	 */
	public void updateTotal() {
		totalMoney = 0;
		for (int i = 0; i < moneys.size(); i++) {
			DIYMoney money = moneys.get(i);
			totalMoney = totalMoney + money.getAllPrice();
		}
		totalText.setText("" + PreciseMath.divide(totalMoney, 100));
		if (totalMoney > 0) {
			checkoutButton.setTextColor(0xff9b4421);
			checkoutButton.setBackgroundColor(0xffffd300);
		} else {
			checkoutButton.setTextColor(0xffc1c1c1);
			checkoutButton.setBackgroundColor(0xffdddddd);
		}
	}

	public void loadPrices() {
		hintView.showLoading();
		// The list is emptied before the request, but the adapter is notified only after a
		// non-empty success.
		moneys.clear();
		RequestParams params = HttpHelper.createDefaultParams(getContext());
		params.put("", "");
		HttpHelper.post(getContext(), "/osapi/cashier/commonPrice/query.json",
				params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						// 已离开页面（fragment 已脱离 activity）时不再处理
						if (!isAdded()) {
							return;
						}
						try {
							Log.i("SelectDFragment", response.toString());
							// The code is read as an int here and turned back into a string for
							// ErrorHandler below.
							int code = response.getInt("code");
							if (code == 0) {
								JSONArray priceList = response
										.getJSONArray("data");
								// With no fixed prices, the amount, barcode and comment rows are
								// hidden and the empty hint points to the custom-price entry.
								if (priceList.length() == 0) {

									hintView.setIconAlignment("right", 54.3f);
									hintView.setEmptyIconRes(R.drawable.ic_cash_guide_arrow);
									hintView.setEmptyMessage("您还没有设置固定票价\n\n请点击【自定义价格】来设置");
									hintView.showEmpty();

									moneyLayout.setVisibility(View.INVISIBLE);
									barCodeLayout.setVisibility(View.INVISIBLE);
									commentsLayout.setVisibility(View.INVISIBLE);
								} else {

									hintView.showContent();

									moneyLayout.setVisibility(View.VISIBLE);
									barCodeLayout.setVisibility(View.VISIBLE);
									commentsLayout.setVisibility(View.VISIBLE);

									// Each price row becomes a DIYMoney whose id is its index,
									// with a count of 0. The price is read as an int and stored as
									// a double.
									for (int i = 0; i < priceList.length(); i++) {
										double amount = ((JSONObject) priceList
												.get(i)).getInt(
														"price");
										DIYMoney money = new DIYMoney();
										money.setId(i);
										money.setNum(0);
										money.setPrice(amount);

										moneys.add(money);
									}

									adapter.notifyDataSetChanged();
								}
							} else {
								hintView.showError();

								String msg = response.optString("msg");
								ErrorHandler.handleError(code + "", msg,
										getActivity(), 1110);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// Errors are shown through the Application context rather than the
							// activity.
							ErrorHandler.showServerError(e, getActivity()
									.getApplication());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable e, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, e, errorResponse);
						if (!isAdded()) {
							return;
						}
						ErrorHandler.showNetworkError(e, getActivity()
								.getApplication());
						Log.i("SelectDFragment",
								"Exception: " + Log.getStackTraceString(e));
						hintView.showError();
					}
				});
	}

	@Override
	public void onClick(View v) {
		Object clicker = v.getTag();

		switch (v.getId()) {
		// The barcode row opens the scanner with request code 4, while checkout uses code 1. Both
		// results go to the host activity.
		case R.id.rl_bar_code:
			openScanner(4);
			break;
		case R.id.rl_comments:
			openComments(commentsText.getText().toString().trim());
			break;
		case R.id.rl_alipay:
			// Choosing a method highlights its row and hides the other row's check icon. The
			// choice is kept only in these views.
			alipayLayout.setBackgroundResource(R.drawable.shape_cash_money);
			alipayIcon.setVisibility(View.VISIBLE);

			wechatLayout.setBackgroundResource(R.drawable.shape_white);
			wechatIcon.setVisibility(View.INVISIBLE);
			break;
		case R.id.rl_wechat:
			wechatLayout.setBackgroundResource(R.drawable.shape_cash_money);
			wechatIcon.setVisibility(View.VISIBLE);

			alipayLayout.setBackgroundResource(R.drawable.shape_white);
			alipayIcon.setVisibility(View.INVISIBLE);
			break;
		case R.id.tv_diy2:
			openDiyMoney();
			break;
		case R.id.iv_diy1:
			openDiyMoney();
			break;
		case R.id.bt_jiesuan:
			// Example: a total of 25000 gives 250, which is above 200, so the dialog appears. A
			// total of 1500 gives 15, so the scan starts at once. A total between 0 and 0.01 gets
			// the minimum-amount toast.
			if (totalMoney > 0) {

				// Totals above 200 yuan must be confirmed in a dialog showing totalMoney / 100. The
				// scan then starts from onResult.
				if (totalMoney / 100 > 200) {

					ConfirmDialog confirmDialog = new ConfirmDialog(
							cashDeskActivity, "请确认你的收款金额", ""
									+ totalMoney / 100, true, 0, this);
					confirmDialog.show();
				} else if (totalMoney < 0.01) {
					Toast.makeText(getActivity(), "最低收款金额为0.01元",
							Toast.LENGTH_SHORT).show();

				} else {
					openScanner(1);
				}

			} else {
				Toast.makeText(getActivity(), "您还没有选择收款金额！",
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	public void openDiyMoney() {
		Intent intent = new Intent(getActivity(), DIYMoneyActivity.class);
		// Started from the host activity with code 6, so the custom-price result arrives there and
		// not in this fragment.
		getActivity().startActivityForResult(intent, 6);
	}

	public void openScanner(int requestCode) {
		Intent intent = new Intent(getActivity(), CaptureActivity.class);
		getActivity().startActivityForResult(intent, requestCode);
	}

	public void openComments(String content) {
		Intent intent = new Intent(getActivity(), CommentsMessage.class);
		intent.putExtra("commentMsg", content);
		// The current comment text, trimmed, is passed so the comments screen can edit it; the
		// result comes back to the host with code 5.
		getActivity().startActivityForResult(intent, 5);
	}

	@Override
	public void onResult(int resultCode, boolean isOk) {
		// Only a confirmed dialog goes on to the scan; resultCode is not checked.
		if (isOk) {
			openScanner(1);
		}
	}

}
