/*
 * Shows one bus-ticket order, fetched from the server by the order id in the launching intent, and
 * offers the action that fits its status: pay, cancel, refund or buy again. Each server reply is
 * parsed into orderEntity, and refreshOrderView turns its numeric status code into labels, icons
 * and button texts. onClick then dispatches on those button texts. For orders awaiting payment, a
 * TimerTask on a shared Timer computes the time left every second and posts it to a Handler, which
 * updates the label or switches to the cancelled state. Error screens call back through
 * onActivityResult with request codes that trigger a reload, a retried delete or finishing the
 * screen.
 */
package com.bravelin.client.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.adapter.OrderPersonAdapter;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.OrderDetailEntity;
import com.bravelin.client.beans.OrderPerson;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.util2.CalendarUtils;
import com.bravelin.client.util2.DateFormatter;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.util2.FormatUtils;
import com.bravelin.client.util2.HtmlMessages;
import com.bravelin.client.util2.PreciseMath;
import com.bravelin.client.view.CustomAlertDialog;
import com.bravelin.client.view.CustomToast;
import com.bravelin.client.view.StatusLayoutManager;
import com.bravelin.client.widget.NotScrollListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import com.umeng.analytics.MobclickAgent;

public class OrderDetailActivity extends HeaderActivity implements
		View.OnClickListener {
	/**
	 * Null until the first orderDetail reply is parsed; refreshOrderView, the click handlers and
	 * CountdownTask all dereference it.
	 */
	OrderDetailEntity orderEntity;
	private ImageView statusImageView;
	private TextView statusDescView;
	private TextView payStatusView;
	private ViewGroup bottomPayLayout;
	private TextView bottomTotalView;
	private TextView insuranceSumView;
	private TextView insuranceNumView;
	private TextView insuranceUnitView;
	private TextView totalPriceView;
	private TextView startTimeView;
	private TextView startDateView;
	private TextView ticketPhoneView;
	private TextView ticketGateLabelView;
	private TextView ticketGateView;
	private TextView seatNumView;
	private TextView seatNumLabelView;
	private TextView ticketPriceNumView;
	private TextView ticketPriceUnitView;
	private TextView ticketPriceSumView;
	private TextView createTimeView;
	private TextView orderNumView;
	private TextView ticketRuleView;
	private TextView startCityView;
	private TextView startStationView;
	private TextView arriveCityView;
	private TextView arriveStationView;
	private TextView calculateView;
	private TextView ticketPriceView;
	private TextView supplyIdView;
	private TextView supplyIdLabelView;
	private ViewGroup discountLayout;
	private TextView discountView;
	private ViewGroup couponLayout;
	private TextView couponCalculateView;
	private ViewGroup insuranceLayout;
	private NotScrollListView passengerListView;
	private Button topActionButton;
	private Button bottomActionButton;
	/**
	 * One Timer lives for the whole activity and is cancelled in onDestroy; each countdown is a
	 * new CountdownTask scheduled on it.
	 */
	private Timer timer;
	private Context context;
	private CountdownTask countdownTask;
	private OrderPersonAdapter passengerAdapter;
	private ScrollView rootScrollView;
	private List<OrderPerson> passengers = new ArrayList<OrderPerson>();
	private String orderId;
    private StatusLayoutManager loadingHelper;
    private RelativeLayout contentLayout;
    private String failMsg;
    /**
     * True when the intent's "from" extra equals OrderPayActivity's simple name; goBack then
     * reopens the main tab screen instead of only finishing.
     */
    private boolean fromPayPage = false; 
    
    /**
     * Marks that the order's state changed on this screen (refund, cancel, delete or payment
     * expiry), so goBack returns RESULT_OK to the caller.
     */
    private boolean refunded = false;
    
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_orderdetail);
		initViews();
		timer = new Timer();
		countdownHandler = new CountdownHandler();
		if (getIntent() != null) {
			this.orderId = getIntent().getStringExtra("orderid");
			String from = getIntent().getStringExtra("from");
			if( from != null && from.equals(OrderPayActivity.class.getSimpleName()) ){
				fromPayPage = true;
			}
			failMsg = getIntent().getStringExtra("failMsg");
			// The loading view stays up until the detail reply either shows the content or hands
			// an error to ErrorHandler.
			loadingHelper.showLoading();
			loadOrderDetail();
		}else{
			loadingHelper.setErrorMessage("数据加载错误");
			loadingHelper.showError();
		}
	}
	
	

	@Override
	public void rightBtnClick(View view) {
		Intent intent = new Intent(this, ShareToSnsActivity.class);
		intent.putExtra("orderId", orderId);
		intent.putExtra("orderStatus", orderEntity.getStatus());
		startActivity(intent);
	}



	@Override
	public void leftBtnClick(View view) {
		OrderDetailActivity.this.goBack();
	}	
	
	/**
	 * Back-button and header-left paths both end here, so the return result and the navigation are
	 * the same either way.
	 */
	public void goBack(){
		if( fromPayPage ){
			Intent intent = new Intent(OrderDetailActivity.this, MainTabActivity.class);
			intent.putExtra(MainTabActivity.KEY_TAB_ID, 2);
			// CLEAR_TOP with SINGLE_TOP brings back an existing MainTabActivity and drops the
			// screens above it, instead of stacking a new copy; tab id 2 selects which tab it
			// shows.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			OrderDetailActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			// Storing 0 as the order-list refresh time makes the list's last refresh look as old
			// as possible when the user lands back on it.
			AppPreferences.setOrderlistRefreshTime(OrderDetailActivity.this, 0l);
			startActivity(intent);
		}
		if( refunded ){
			// Must be set before finish() so the caller receives it.
			setResult(Activity.RESULT_OK);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the countdown timer's thread and its tasks.
		timer.cancel();
	}

	public void initViews() {
		setHeaderTitle("订单详情");
		hideRightButton();
		bottomPayLayout = (ViewGroup) findViewById(R.id.rlayout_bottom_gopay);
		bottomTotalView = (TextView) findViewById(R.id.tv_bottom_total);
		contentLayout = (RelativeLayout) findViewById(R.id.rl_orderdetail_content);
		loadingHelper = new StatusLayoutManager(this, contentLayout);
		rootScrollView = (ScrollView) findViewById(R.id.scv_root);
		ticketGateView = (TextView) findViewById(R.id.tv_ticket_exit);
		seatNumView = (TextView) findViewById(R.id.tv_seatnum);
		supplyIdLabelView = (TextView) findViewById(R.id.tv_label_order_supplyid);
		supplyIdView = (TextView) findViewById(R.id.tv_order_supplyid);
		bottomActionButton = (Button) findViewById(R.id.btn_bottom_action);
		topActionButton = (Button) findViewById(R.id.btn_top_action);
		topActionButton.setOnClickListener(this);
		bottomActionButton.setOnClickListener(this);

		statusImageView = (ImageView) findViewById(R.id.img_status);
		statusDescView = (TextView) findViewById(R.id.tv_status_desc);
		payStatusView = (TextView) findViewById(R.id.orderdetail_paystatus);

		ticketGateLabelView = (TextView) findViewById(R.id.tv_lable_ticket_exit);
		seatNumLabelView = (TextView) findViewById(R.id.tv_lable_seatnum);
		createTimeView = (TextView) findViewById(R.id.tv_order_createtime);

		bottomActionButton.setOnClickListener(this);
		startDateView = (TextView) findViewById(R.id.tv_startdate);
		createTimeView = (TextView) findViewById(R.id.tv_order_createtime);
		insuranceLayout = (ViewGroup) findViewById(R.id.rlayout_insurance);
		couponLayout = (ViewGroup) findViewById(R.id.rlayout_coupon);
		discountLayout = (ViewGroup) findViewById(R.id.rlayout_discount);
		discountView = (TextView) findViewById(R.id.tv_discount);

		passengerListView = (NotScrollListView) findViewById(R.id.listview_passenger);
		orderNumView = (TextView) findViewById(R.id.tv_order_num);
		startCityView = (TextView) findViewById(R.id.tv_startcity);
		startStationView = (TextView) findViewById(R.id.tv_startstation);
		arriveCityView = (TextView) findViewById(R.id.tv_arrivecity);
		arriveStationView = (TextView) findViewById(R.id.tv_arrivestation);
		calculateView = (TextView) findViewById(R.id.tv_calculate);
		totalPriceView = (TextView) findViewById(R.id.tv_totalprice);
		ticketPriceView = (TextView) findViewById(R.id.tv_ticket_price);
		ticketPriceUnitView = (TextView) findViewById(R.id.tv_ticket_priceunit);
		ticketPriceSumView = (TextView) findViewById(R.id.tv_ticket_pricesum);
		ticketPriceNumView = (TextView) findViewById(R.id.tv_ticket_price_num);
		insuranceSumView = (TextView) findViewById(R.id.tv_insurance_sum);
		insuranceNumView = (TextView) findViewById(R.id.tv_insurance_num);
		insuranceUnitView = (TextView) findViewById(R.id.tv_insurance_unit);
		couponCalculateView = (TextView) findViewById(R.id.tv_coupon_calculte);
		ticketRuleView = (TextView) findViewById(R.id.tv_ticket_ruledesc);
		// Reads orderEntity when clicked, so a click before the first reply is parsed would find
		// it null.
		ticketRuleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditOrderActivity.showRefundDesc(OrderDetailActivity.this,orderEntity.getSupOrderId());
			}
		});

		startTimeView = (TextView) findViewById(R.id.tv_starttime);
		startDateView = (TextView) findViewById(R.id.tv_startdate);
		ticketPhoneView = (TextView) findViewById(R.id.tv_ticketphone);
		createTimeView = (TextView) findViewById(R.id.tv_order_createtime);
		passengerAdapter = new OrderPersonAdapter(this, passengers);
		passengerAdapter
				.setCheckListener(new OrderPersonAdapter.OnTicketCheckListener() {

					@Override
					public void checkTicket(int position,
							List<OrderPerson> persons) {
						// The adapter's whole list goes over as a JSON string, together with the
						// tapped index, so the e-ticket screen can page through every passenger.
						Intent intent = new Intent(OrderDetailActivity.this,
								ETicketActivity.class);
						String json = JSON.toJSONString(persons);
						intent.putExtra("key_etickets", json);
						intent.putExtra("key_checked_ticket",
								position);
						startActivity(intent);
					}
				});
		passengerListView.setAdapter(passengerAdapter);
	}

	private void startCountdown() {
		if (orderEntity != null) {
			String status = orderEntity.getStatus();
			if (!TextUtils.isEmpty(status)) {
				// 待支付状态需要计算是否过期
				if ("2".equals(status) || "1".equals(status)
						|| "4".equals(status)) {
					// A TimerTask cannot be rescheduled once cancelled, so any running task is
					// stopped and a fresh one is created; without the cancel, two tasks would post
					// ticks at the same time.
					if (countdownTask != null) {
						countdownTask.cancel();
					}
					countdownTask = new CountdownTask();
					// Delay 0 shows the remaining time at once, then it repeats every 1000 ms on
					// the Timer's background thread.
					timer.schedule(countdownTask, 0, 1000);
				}
			}
		}
	}

	private void showCancelledState() {
		// Stopping the task first keeps a late tick from writing "等待支付" over the cancelled label.
		if (countdownTask != null) {
			countdownTask.cancel();
		}
		bottomPayLayout.setVisibility(View.VISIBLE);
		bottomActionButton.setText("重新购票");
		topActionButton.setVisibility(View.GONE);
		statusImageView.setImageResource(R.drawable.ic_warned_grey);
		payStatusView.setText("已取消");
		payStatusView.setTextColor(getResources().getColor(R.color.gray_dark));
		statusDescView.setText(HtmlMessages.buildOrderCancelledMessage());
		rootScrollView.scrollTo(0, 0);
	}

	/**
	 * Shows a refund request as pending straight away, without reloading the order, once the
	 * refund call succeeds.
	 */
	public void showRefundPending(OrderDetailEntity order) {
		statusDescView.setText("退票结果会在15分钟内发送短信到"
				+ order.getPhone() + "，请注意查收。");
		payStatusView.setText("已申请退票");
		statusImageView.setImageResource(R.drawable.ic_warned);
		payStatusView.setTextColor(getResources().getColor(R.color.blue));
		bottomPayLayout.setVisibility(View.GONE);
		topActionButton.setVisibility(View.GONE);
	}

	/**
	 * Maps the server status code to the header and buttons, then fills every detail field; codes
	 * outside the listed groups leave the header and buttons as they were. The top and bottom
	 * button texts set here are the exact strings onClick compares, so renaming a label here also
	 * means changing onClick.
	 */
	public void refreshOrderView() {
		String status = orderEntity.getStatus();
		// Codes 1, 2 and 4 are the awaiting-payment group, the same set startCountdown checks, so
		// this branch also starts the timer.
		if ("1".equals(status) || "2".equals(status) || "4".equals(status)) {
			topActionButton.setVisibility(View.VISIBLE);
			bottomPayLayout.setVisibility(View.VISIBLE);
			bottomActionButton.setText("立即支付");
			topActionButton.setText("取消订单");
			payStatusView.setText("等待支付");
			payStatusView.setTextColor(getResources().getColor(
					R.color.red_light));
			statusImageView.setImageResource(R.drawable.ic_clock);
			startCountdown();

		} else if ("3".equals(status) || "6".equals(status)
				|| "7".equals(status) || "9".equals(status)) {
			statusImageView.setImageResource(R.drawable.ic_warned);
			payStatusView.setText("正在出票");
			payStatusView
					.setTextColor(getResources().getColor(R.color.blue));
			bottomPayLayout.setVisibility(View.GONE);
			topActionButton.setVisibility(View.GONE);
		} else if ("5".equals(status)) {
			if (countdownTask != null) {
				countdownTask.cancel();
			}
			// 订单已取消
			bottomPayLayout.setVisibility(View.VISIBLE);
			bottomActionButton.setText("重新购票");
			topActionButton.setVisibility(View.GONE);
			statusImageView.setImageResource(R.drawable.ic_warned_grey);
			payStatusView.setText("已取消");
			payStatusView.setTextColor(getResources().getColor(
					R.color.gray_dark));
			rootScrollView.scrollTo(0, 0);
		} else if ("10".equals(status)) {
			// 出票成功
			bottomPayLayout.setVisibility(View.GONE);
			topActionButton.setVisibility(View.VISIBLE);
			topActionButton.setText("申请退票");
			payStatusView.setText("出票成功");
			statusImageView.setImageResource(R.drawable.ic_succeed);
			payStatusView.setTextColor(getResources().getColor(
					R.color.green_light));
		} else if ("11".equals(status) || "8".equals(status)) {
			// 出票失败
			topActionButton.setVisibility(View.GONE);
			bottomPayLayout.setVisibility(View.VISIBLE);
			bottomActionButton.setText("重新购票");
			payStatusView.setText("出票失败");
			if (TextUtils.isEmpty(orderEntity.getTicketfailresson())) {
				HtmlMessages.buildTicketChangeMessage();
			}
			statusImageView.setImageResource(R.drawable.ic_failed);
			payStatusView.setTextColor(getResources().getColor(
					R.color.red_light));

		} else if ("13".equals(status) || "14".equals(status)) {
			payStatusView.setText("已申请退票");
			statusImageView.setImageResource(R.drawable.ic_warned);
			payStatusView.setTextColor(getResources().getColor(R.color.blue));
			bottomPayLayout.setVisibility(View.GONE);
			topActionButton.setVisibility(View.GONE);
		} else if ("15".equals(status)) {
			bottomPayLayout.setVisibility(View.GONE);
			topActionButton.setVisibility(View.GONE);
			payStatusView.setText("退票成功");
			statusImageView.setImageResource(R.drawable.ic_succeed);
			payStatusView.setTextColor(getResources().getColor(
					R.color.green_light));
		}else if( "16".equals(status) || "17".equals(status) || "18".equals(status) ){
			bottomPayLayout.setVisibility(View.GONE);
			topActionButton.setVisibility(View.GONE);
			statusImageView.setImageResource(R.drawable.ic_failed);
			payStatusView.setTextColor(getResources().getColor(R.color.red));
			if( "18".equals(status) ){
				payStatusView.setText("退票失败-已检票");
			}else{
				payStatusView.setText("退票失败");
			}
		}
		else if( "12".equals(status) ){
			bottomPayLayout.setVisibility(View.GONE);
			topActionButton.setVisibility(View.GONE);
			statusImageView.setImageResource(R.drawable.ic_succeed);
			payStatusView.setText("已经取票");
			payStatusView.setTextColor(getResources().getColor(
					R.color.green_light));
		}
		
		String desc = orderEntity.getDesc();
		// desc is rendered as HTML, so tags in the server text become styling.
		statusDescView.setText(Html.fromHtml(desc));

		String seatnums = orderEntity.getTicketseatnos();

		seatNumView.setText(seatnums);
		String gatename = orderEntity.getTicketgatename();

		ticketGateView.setText(gatename);
		if (!TextUtils.isEmpty(orderEntity.getSupOrderId())) {
			supplyIdLabelView.setVisibility(View.VISIBLE);
			supplyIdView.setVisibility(View.VISIBLE);
			supplyIdView.setText(orderEntity.getSupOrderId());
		} else {
			supplyIdLabelView.setVisibility(View.GONE);
			supplyIdView.setVisibility(View.GONE);
		}
		List<OrderPerson> orderPersons = orderEntity.getOrderpersons();

		// E-tickets are paired with passengers by index: with 3 passengers and 2 tickets, only the
		// first two passengers get one. Extra tickets are ignored, and an empty or null list
		// changes nothing.
		List<String> eTikets = orderEntity.geteTickets();
		if (eTikets != null && eTikets.size() > 0) {
			for (int i = 0; i < orderPersons.size(); i++) {
				if (i < eTikets.size()) {
					orderPersons.get(i).seteTicket(eTikets.get(i));
				}
			}
		}
		// The adapter holds this same list object, so it is refilled in place rather than
		// replaced, followed by a notify call.
		passengers.clear();
		passengers.addAll(orderPersons);
		passengerAdapter.notifyDataSetChanged();

		createTimeView.setText(orderEntity.getCreatetime());
		String startdate = orderEntity.getStartdate();
		// startdate must be in yyyy-MM-dd form; its Calendar.DAY_OF_WEEK value (1 for Sunday
		// through 7 for Saturday) is turned into the weekday label.
		Date date = DateFormatter.parseDate(startdate, "yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		c.setTime(date);

		String dateStr = "";
		String week = CalendarUtils.getChineseNumeral(this, c.get(Calendar.DAY_OF_WEEK));
		dateStr = startdate + "（周" + week + ")";
		startDateView.setText(dateStr);
		orderNumView.setText(orderEntity.getOrderid());
		startStationView.setText(orderEntity.getStartstation());
		startCityView.setText(orderEntity.getStartcity());
		arriveCityView.setText(orderEntity.getEndcity());
		arriveStationView.setText(orderEntity.getEndstation());

		createTimeView.setText(orderEntity.getCreatetime());
		insuranceNumView.setText("x" + passengers.size());
		ticketPriceNumView.setText("x" + passengers.size());
		// Cents are converted to yuan and trailing zeros are trimmed: 2550 gives 25.5 and "25.5",
		// while 2000 gives 20.0 and "20". The same value fills both the header total and the
		// bottom pay bar.
		String totalFee =AppUtils.trimTrailingZeros(( ""
				+ PreciseMath.divide(orderEntity
						.getPayTotalCentFee(), 100.0)));
		totalPriceView.setText("总计：" + totalFee + "元");
		bottomTotalView.setText(totalFee);

		String insuranceFee =AppUtils.trimTrailingZeros(( ""
				+ PreciseMath.divide(
						orderEntity.getInsuranceCentFee(),
						100.0)));
		if (TextUtils.isEmpty(insuranceFee)) {
			insuranceFee = "0";
		}
		// The hide/show check compares with "0", so it relies on a zero fee being trimmed to
		// exactly "0". The empty-string fallback above covers an empty trim result.
		if (!insuranceFee.equals("0")) {
			insuranceLayout.setVisibility(View.VISIBLE);
			insuranceSumView.setText(insuranceFee + "元");
			// Per-passenger price is the yuan total divided by the passenger count; for example, 6
			// yuan for 3 passengers shows 2.
			double unitInsurFee = PreciseMath.divide(
					Double.parseDouble(insuranceFee), passengers.size());
			insuranceUnitView.setText(AppUtils.trimTrailingZeros(("" + unitInsurFee)));
		} else {
			insuranceLayout.setVisibility(View.GONE);
		}

		String discountFee =AppUtils.trimTrailingZeros(( ""
				+ PreciseMath.divide(
						orderEntity.getDiscountFeeCent(),
						100.0)));
		if (TextUtils.isEmpty(discountFee)) {
			discountFee = "0";
		}

		// Discount and coupon each show as a negative line only when non-zero, and they are hidden
		// otherwise.
		if (!discountFee.equals("0")) {
			discountLayout.setVisibility(View.VISIBLE);
			discountView.setText("— " + discountFee + "元");
		} else {
			discountLayout.setVisibility(View.GONE);
		}

		String couponFee =AppUtils.trimTrailingZeros(( ""
				+ PreciseMath.divide(
						orderEntity.getPrivilegepriceCent(),
						100.0)));
		if (TextUtils.isEmpty(couponFee)) {
			couponFee = "0";
		}
		if (!couponFee.equals("0")) {
			couponLayout.setVisibility(View.VISIBLE);
			couponCalculateView.setText("— " + couponFee + "元");
		} else {
			couponLayout.setVisibility(View.GONE);
		}

		String price =AppUtils.trimTrailingZeros(orderEntity.getOriginalPrice());
		String sellprice =AppUtils.trimTrailingZeros(orderEntity.getSellprice());
		ticketPriceView.setText("¥" + sellprice);
		ticketPriceUnitView.setText(sellprice);
		ticketPriceSumView.setText(price + "元");

		// Builds the price breakdown, with only non-zero parts appended: ticket 50, insurance 6
		// and coupon 5 give "车票:50元 + 保险:6元 — 优惠券:5元".
		String calculateStr = "车票:" + price + "元";

		if (!insuranceFee.equals("0")) {
			calculateStr += " + 保险:" + insuranceFee + "元";
		}
		if( !couponFee.equals("0")){
			calculateStr += " — 优惠券:"+couponFee+"元";
		}
		if( !discountFee.equals("0")){
			calculateStr += " — 立减:"+discountFee+"元";
		}

		calculateView.setText(calculateStr);

		startDateView.setText(dateStr);

		// starttime is combined elsewhere with the pattern HH:mm:ss; its first five characters
		// give HH:mm, so the string must be at least five characters long.
		startTimeView.setText(orderEntity.getStarttime().substring(0, 5));
		ticketPhoneView.setText(FormatUtils.formatMobileNumber(orderEntity.getPhone()));
		loadingHelper.showContent();
	}

	/**
	 * Sends a refund request for the whole order with orderType "0". On code "0" the screen
	 * switches to the pending-refund view locally instead of reloading.
	 */
	public void refundOrder() {
		UserInfo user = AppUtils.getUserInfo(this);
		RequestParams params = HttpHelper.createDefaultParams(this);
		params.put("userId", user.getUserid());
		params.put("orderId", orderEntity.getOrderid());
		params.put("orderType", "0");
		HttpHelper.post(this, "newOrder/refund.json", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							Log.i("refund_result", response.toString());
							String resultCode = response.getString("code");
							if (resultCode.equals("0")) {
								showToast("退款申请已提交。");
								refunded = true;
								showRefundPending(orderEntity);
							} else {
								ErrorHandler.handleError(resultCode,
										response.optString("msg"), OrderDetailActivity.this, 1110);
							}
						} catch (Exception e) {
							Log.e(className, "Exception: "+Log.getStackTraceString(e));
							ErrorHandler.showServerError(e,
									getApplicationContext());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						Log.e(className, "Exception: "+Log.getStackTraceString(throwable));
						ErrorHandler.showNetworkError(throwable,
								getApplicationContext());
					}
				});
	}

	/**
	 * Requests the order again and rebuilds the whole screen from the reply. Errors go through
	 * ErrorHandler with the loading helper and retryClickListener, so the error view can offer a
	 * retry that calls this method again.
	 */
	public void loadOrderDetail() {

		// Stops the current countdown while the request runs; refreshOrderView starts a new one
		// only if the reloaded status still awaits payment.
		if (countdownTask != null) {
			countdownTask.cancel();
		}
		UserInfo user = AppUtils.getUserInfo(this);
		RequestParams params = HttpHelper.createDefaultParams(this);
		params.put("userId", user.getUserid());
		params.put("orderId", orderId);
		HttpHelper.post(this, "newOrder/orderDetail.json", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							Log.i("orderdetail", response.toString());
							String result = response.getString("code");
							if (result.equals("0")) {
								// The "data" field is read as a raw JSON string and bound to
								// OrderDetailEntity by fastjson.
								String dataStr = response.getString("data");
								orderEntity = JSON.parseObject(dataStr,
										OrderDetailEntity.class);
								refreshOrderView();
								loadingHelper.showContent();
							} else {
								ErrorHandler.handleError(result,
										response.optString("msg"), OrderDetailActivity.this, 1110, loadingHelper, retryClickListener);
							}
						} catch (Exception e) {
							Log.e(className, "Exception: "+Log.getStackTraceString(e));
							ErrorHandler.showServerError(e,
									getApplicationContext(),loadingHelper, retryClickListener);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						Log.e(className, "Exception: "+Log.getStackTraceString(throwable));
						ErrorHandler.showNetworkError(throwable,
								getApplicationContext(),loadingHelper, retryClickListener);
					}

				});
	}

	/**
	 * The pay page is started with this code, and onActivityResult matches it.
	 */
	private final int payRequestCode = 115;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch( requestCode ){
			// 1110 is the code passed to ErrorHandler by loadOrderDetail and refundOrder. A
			// cancelled result closes the screen; any result other than OK or cancelled does
			// nothing.
			case 1110:
				if( resultCode == Activity.RESULT_CANCELED ){
					finish();
					break;
				}
				if( resultCode == Activity.RESULT_OK ){
					loadingHelper.showLoading();
					loadOrderDetail();
				}
				break;
			// deleteOrder's error path passes this code, so any result from that screen, whatever
			// its resultCode, runs the delete again.
			case SHOW_CANCEL_DIALOG:
				deleteOrder(orderEntity);
				break;
			// Both the pay screen and cancelOrder's error path use this code. Only RESULT_OK
			// reloads the order, and it first picks up any failMsg the pay screen returned.
			case payRequestCode:
				if( resultCode == Activity.RESULT_OK ){
					if( data != null ){
						this.failMsg = data.getStringExtra("failMsg");
					}
					loadingHelper.showLoading();
					loadOrderDetail();
				}
				break;
		}
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_top_action:
			// The action is chosen by the button's current text, which refreshOrderView and
			// showCancelledState set, not by the order status.
			String topActionName = topActionButton.getText().toString().trim();
			if (topActionName.equals("取消订单")) {
				final CustomAlertDialog cancelDialog = new CustomAlertDialog(
						this);
				cancelDialog.setMessage("确定要取消订单吗？");
				cancelDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancelOrder();
					}
				});
				cancelDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				cancelDialog.show();
			} else if (topActionName.equals("申请退票")) {
				// Departure is startdate plus starttime, parsed as yyyy-MM-dd HH:mm:ss.
				String refundTimeStr = orderEntity.getStartdate() + " "
						+ orderEntity.getStarttime();
				Date date = DateFormatter.parseDate(refundTimeStr,
						"yyyy-MM-dd HH:mm:ss");
				// Server-adjusted now is local time minus the stored server time difference. With
				// departure at 10:00:00 and adjusted now at 09:50:00, 10 minutes are left, which
				// is under 15, so the dialog that refuses a refund is shown.
				Long lastServertime = System.currentTimeMillis()
						- AppPreferences.getServerTimeDiff(this);
				final Dialog refundDialog = new Dialog(this);
				// 发车前15分钟
				if (date.getTime() - lastServertime < 1000 * 60 * 15) {
					LayoutInflater inflater = LayoutInflater.from(this);
					View view = inflater.inflate(R.layout.dialog_refund_not,
							null);
					Button okBtn = (Button) view.findViewById(R.id.btn_ok);
					okBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							refundDialog.cancel();
						}
					});
					refundDialog.setContentView(view);
				} else {
					LayoutInflater inflater = LayoutInflater.from(this);
					View view = inflater.inflate(R.layout.dialog_refund, null);
					Button cancelBtn = (Button) view
							.findViewById(R.id.btn_cancle);
					Button refundBtn = (Button) view
							.findViewById(R.id.btn_refund);
					ViewGroup descLayout = (ViewGroup) view
							.findViewById(R.id.rlayout_insurance);
					// The refund-rule row here passes the supplier id, while the rule link on the
					// main screen passes the supplier order id.
					descLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							EditOrderActivity.showRefundDesc(OrderDetailActivity.this,orderEntity.getSupplierId());
						}
					});
					cancelBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							refundDialog.cancel();
						}
					});

					refundBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// refundOrder only sends the request; the dialog closes at once, and
							// the reply updates the screen later.
							refundOrder();
							refundDialog.dismiss();
						}
					});
					refundDialog.setContentView(view);
				}
				refundDialog.show();
			}
			break;
		case R.id.btn_bottom_action:
			String bottomActionName = bottomActionButton.getText().toString()
					.trim();
			// Buying again opens the line list for the same start and end cities, searching from
			// today.
			if (bottomActionName.equals("重新购票")
					|| bottomActionName.equals("继续购票")) {
				Intent intent = new Intent(this, LinelistActivity.class);
				intent.putExtra("startStation", orderEntity.getStartcity());
				intent.putExtra("endStation", orderEntity.getEndcity());
				Calendar c = Calendar.getInstance();
				int hour = c.get(Calendar.HOUR_OF_DAY);
				// From 20:00 local time onward the search date moves to tomorrow: at 20:30 on the
				// 5th it becomes the 6th.
				if (hour >= 20) {
					c.add(Calendar.DATE, 1);
				}
				String date = DateFormatter.formatDate(c.getTime(),
						"yyyy-MM-dd");
				intent.putExtra("startDate", date);
				startActivity(intent);
			} else if (bottomActionName.equals("重新支付")
					|| bottomActionName.equals("立即支付")) {
				// Logs the route, date and user id as an analytics event before the pay screen
				// opens.
				HashMap<String, String> evt = new HashMap<String, String>();
				evt.put("startcity", orderEntity.getStartcity());
				evt.put("arriveCity", orderEntity.getEndcity());
				evt.put("startdate", orderEntity.getStartdate());
				evt.put("starttime", orderEntity.getStarttime());
				evt.put("userId", AppUtils.getUserInfo(this).getUserid());
				MobclickAgent.onEvent(this,
						"orderdetail_btn_paynow", evt);
				Intent intent = new Intent(this, OrderPayActivity.class);
				intent.putExtra("orderId", orderEntity.getOrderid());
				intent.putExtra("from", className);
				// Started for a result, so a successful payment comes back through
				// onActivityResult and reloads the order.
				startActivityForResult(intent, payRequestCode);
			}
			break;
		}
	}

	/**
	 * Request code given to ErrorHandler by deleteOrder; onActivityResult answers it by calling
	 * deleteOrder again.
	 */
	private final static int SHOW_CANCEL_DIALOG = 221;

	/**
	 * Deletes the order on the server with a blocking loading indicator. On code "0" it shows a
	 * toast, sets refunded and closes the screen directly.
	 */
	public void deleteOrder(OrderDetailEntity order) {
		MobclickAgent.onEvent(this, "track_detail_del_order");
		showLoading("正在删除");
		RequestParams params = HttpHelper.createDefaultParams(this);
		params.put("orderId", order.getOrderid());
		UserInfo user = AppUtils.getUserInfo(this);
		params.put("userId", user.getUserid());
		HttpHelper.post(this, "newOrder/deleteOrder.json", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							Log.d("delorder", response.toString());
							String resultCode = response.getString("code");
							if (resultCode.equals("0")) {
								CustomToast.createToast(context, "订单已删除", Toast.LENGTH_LONG)
										.show();
								refunded = true;
								finish();
							} else {
								ErrorHandler.handleError(resultCode,response.optString("msg"), OrderDetailActivity.this,SHOW_CANCEL_DIALOG);
							}
						} catch (Exception e) {
							ErrorHandler.showServerError(e, context);
							Log.e(className, "Exception: "+Log.getStackTraceString(e));
						}finally{
							// Runs after success, error code or exception, so the loading
							// indicator never stays up after a reply.
							hideLoading();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						hideLoading();
						Log.e(className, "Exception: "+Log.getStackTraceString(throwable));
						ErrorHandler.showNetworkError(throwable, context);
					}

				});
	}

	/**
	 * Cancels an unpaid order after the user confirms. On code "0" it shows the cancelled state
	 * locally without reloading.
	 */
	public void cancelOrder() {
		showLoading("取消订单中");
		UserInfo user = AppUtils.getUserInfo(this);
		RequestParams params = HttpHelper.createDefaultParams(this);
		params.put("orderId", orderEntity.getOrderid());
		params.put("userId", user.getUserid());
		HttpHelper.post(this, "newOrder/cancelOrder.json", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							Log.d("cancelorder", response.toString());
							String resultCode = response.getString("code");
							if (resultCode.equals("0")) {
								showToast("订单已取消！");
								refunded = true;
								showCancelledState();
							} else {
								ErrorHandler.handleError(resultCode, response.optString("msg"), OrderDetailActivity.this,
										payRequestCode);
							}
						} catch (Exception e) {
							Log.e(className, "Exception: "+Log.getStackTraceString(e));
							ErrorHandler.showServerError(e,
									getApplicationContext());
						}finally{
							hideLoading();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						hideLoading();
						Log.e(className, "Exception: "+Log.getStackTraceString(throwable));
						ErrorHandler.showNetworkError(throwable,
								getApplicationContext());
					}

				});
	}
	
	/**
	 * Used by the error view that ErrorHandler shows: it puts the loading view back and requests
	 * the order again.
	 */
	private View.OnClickListener retryClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			loadingHelper.showLoading();
			loadOrderDetail();
		}
	};

	/**
	 * Runs on the Timer thread, so it only computes the time left and posts it; every view change
	 * happens in CountdownHandler.
	 */
	private class CountdownTask extends TimerTask {

		@Override
		public void run() {
			// 计算距订单关闭的剩余时间
			Long lastServertime = System.currentTimeMillis()
					- AppPreferences.getServerTimeDiff(OrderDetailActivity.this);
			// Time left is creation time plus closetime minutes minus server-adjusted now. For an
			// order created at 10:00:00 with closetime "30", checked at 10:25:30, that is 270000
			// ms. createtime must match yyyy-MM-dd HH:mm:ss and closetime must be a whole number.
			Date date = DateFormatter.parseDate(
					orderEntity.getCreatetime(), "yyyy-MM-dd HH:mm:ss");
			long leftTime = date.getTime()
					+ Long.parseLong(orderEntity.getClosetime()) * 60L * 1000L
					- lastServertime;
			// 270000 ms gives minute 4 and second 30. Integer division truncates toward zero, so
			// -5000 ms gives minute 0 and second -5, while anything from -999 to -1 gives 0 and 0.
			long minute = leftTime / 60000L;
			long second = leftTime % 60000L / 1000L;

			Message msg = Message.obtain();
			msg.what = 0x01;
			msg.arg1 = (int) minute;
			msg.arg2 = (int) second;
			countdownHandler.sendMessage(msg);
		}

	}

	/**
	 * Created in onCreate before any countdown can be scheduled. Since it is built on the main
	 * thread, its messages are handled there and may touch views.
	 */
	private CountdownHandler countdownHandler;

	private class CountdownHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0x01) {
				// Both parts must be non-negative to show a time; from -999 to -1 ms the label
				// still shows 00:00 for one more tick before expiry is detected.
				if (msg.arg1 >= 0 && msg.arg2 >= 0) {
					String time = "";
					String prefixm = "";
					String prefixs = "";
					// Each part is padded to two digits: 4 minutes and 30 seconds show as "04:30",
					// and 9 and 5 show as "09:05".
					if (msg.arg1 < 10) {
						prefixm = "0";
					}
					if (msg.arg2 < 10) {
						prefixs = "0";
					}
					time += msg.arg1;
					time = prefixm + time;
					time += ":";
					time += prefixs + msg.arg2;
					payStatusView.setText("等待支付 " + time);
				} else {
					// On expiry the screen switches to cancelled only locally, with no server
					// call, and marks refunded so the caller refreshes.
					refunded = true;
					showCancelledState();
				}
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The countdown stops while the screen is hidden; onResume schedules a new one.
		if (countdownTask != null) {
			countdownTask.cancel();
		}
		MobclickAgent.onPageEnd(className);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Before the first reply orderEntity is null and this does nothing; after that it resumes
		// only for statuses awaiting payment.
		startCountdown();
		MobclickAgent.onPageStart(className);
		MobclickAgent.onResume(this);
	}
}
