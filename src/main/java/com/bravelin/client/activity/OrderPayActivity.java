/*
 * Shows an unpaid bus ticket order with its price breakdown and a payment countdown, and lets the
 * user pay it through Alipay or WeChat Pay. The order detail is fetched by id, or restored from
 * saved state, into orderDetail, which the click handlers, the countdown task and the pay request
 * all read. Paying posts the chosen method to the server. The returned order string then goes to
 * the Alipay PayTask on a worker thread, or the returned prepay data goes to the WeChat API.
 * Alipay results come back through PayResultHandler and WeChat results through a local
 * "wxPayResult" broadcast, after which the user either moves to the order detail page or stays
 * here.
 */
package com.bravelin.client.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.adapter.PassengerAdapter3;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.pay.AlipayResult;
import com.bravelin.client.beans.OrderDetailEntity;
import com.bravelin.client.beans.OrderPerson;
import com.bravelin.client.beans.PrePayEntity;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.fragment.OrderFragment;
import com.bravelin.client.util2.DateFormatter;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.util2.FormatUtils;
import com.bravelin.client.util2.HtmlMessages;
import com.bravelin.client.util2.PreciseMath;
import com.bravelin.client.view.CustomAlertDialog;
import com.bravelin.client.view.StatusLayoutManager;
import com.bravelin.client.wxapi.WXPayEntryActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The activity is its own click listener for the pay button, the reorder button and the two
 * payment rows, and onClick dispatches on the view id.
 */
public class OrderPayActivity extends HeaderActivity implements View.OnClickListener {

    private ViewGroup goPayLayout;
    private ViewGroup detailLayout;
    private ViewGroup detailWrapper;
    private TextView discountText;
    private TextView countdownText;
    private ImageView collapseImage;
    private ViewGroup discountLayout;
    private View guideDetailView;
    private View bottomAnchorView;
    private ScrollView scrollView;

    private TextView ticketRuleText;
    private TextView tipsText;

    private ViewGroup couponLayout;
    private ViewGroup discountRootLayout;
    private Button reAddOrderButton;
    private RelativeLayout cancelStatusLayout;
    private TextView labelMsgText;


    /**
     * Saves the order id, the caller tag and the loaded detail so a recreated page can redraw
     * without a new detail request. orderDetail is stored as a Serializable, so its class has to
     * stay serializable.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.e(className,"orderPayonSaveInstanceState");
        outState.putString("orderId", orderId);
        outState.putString("from", fromSource);
        outState.putSerializable("orderDetailEntity", orderDetail);
        super.onSaveInstanceState(outState);

    }


    /**
     * The header back button and the system back key both route through backToOrders after the
     * base handling.
     */
    @Override
    public void leftBtnClick(View v) {
        super.leftBtnClick(v);
        backToOrders();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        backToOrders();
    }

    /**
     * When this page was opened from OrderDetailActivity, finishing returns there. From anywhere
     * else it opens MainTabActivity on tab index 2 with the bus ticket orders tab selected, and
     * CLEAR_TOP plus SINGLE_TOP reuse an existing MainTabActivity instance instead of stacking a
     * new one.
     */
    public void backToOrders() {
        if (!TextUtils.isEmpty(fromSource) && fromSource.equals(OrderDetailActivity.class.getSimpleName())) {
            finish();
        } else {
            Intent i = new Intent(this, MainTabActivity.class);
            i.putExtra(MainTabActivity.KEY_TAB_ID, 2);
            i.putExtra(OrderFragment.TAB_KEY, "tab_busticket_orders");
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            startActivity(i);
            finish();
        }
    }

    /**
     * Leaves the page after a payment outcome. If the caller was OrderDetailActivity it only
     * reports RESULT_OK and finishes. Otherwise it opens OrderDetailActivity for this order,
     * passing this class as "from" and failMsg, which is null on success or pending and the Alipay
     * memo on a failed payment.
     */
    public void openOrderDetail(String failMsg) {
        if (!TextUtils.isEmpty(fromSource) && fromSource.equals(OrderDetailActivity.class.getSimpleName())) {
            setResult(RESULT_OK);
            finish();
        } else {
            Intent intent = new Intent(this, OrderDetailActivity.class);
            intent.putExtra("orderid", orderId);
            intent.putExtra("from", className);
            intent.putExtra("failMsg", failMsg);
            setResult(RESULT_OK, intent);
            startActivity(intent);
            finish();
        }
    }

    private TextView ticketPriceSumText;
    private TextView totalPriceText;
    private TextView arriveCityText;

    private ViewGroup insuranceLayout;
    private TextView insuranceSumText;
    private ListView passengerListView;

    private RelativeLayout alipayLayout;
    private RelativeLayout wechatLayout;


    private CheckBox wechatCheckBox;
    private CheckBox alipayCheckBox;
    private Button payButton;
    /**
     * Retry action given to the status layout and ErrorHandler; it reloads the detail for the
     * current orderId field.
     */
    private View.OnClickListener reloadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            loadOrderDetail(orderId);
        }
    };
    private StatusLayoutManager pageStateView;
    private TextView startStationText;
    private TextView createTimeText;
    private TextView startCityText;
    private TextView startDateText;
    private TextView arriveStationText;
    private TextView orderNumText;
    private TextView ticketPriceText;
    private TextView ticketPriceUnitText;
    private TextView ticketPriceNumText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(className, "orderPayonCreate");



        // The page is built on every create, a recreation from saved state included.
        setContentView(R.layout.dabaorder_pay);
        setHeaderTitle("支付订单");
        hideRightButton();
        initViews();

        // On recreation the id, caller tag and detail come from the saved bundle. Only a fresh
        // start records the analytics event and reads the launch intent extras.
        if (savedInstanceState != null) {

            orderId = savedInstanceState.getString("orderId");
            fromSource = savedInstanceState.getString("from");
            orderDetail = (OrderDetailEntity) savedInstanceState.getSerializable("orderDetailEntity");

        } else {
            com.umeng.analytics.MobclickAgent.onEvent(context, className);

            Intent intent = getIntent();

            if (intent != null) {
                orderId = intent.getStringExtra("orderId");
                fromSource = getIntent().getStringExtra("from");
            }
        }

        // Receives the WeChat payment outcome as a local broadcast with a "result" extra. A
        // missing extra becomes "", which falls to the last branch, so every result except
        // "cancel" opens the order detail with no fail message.
        payResultReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String result = intent.getStringExtra("result");
                    if (result == null) {
                        result = "";
                    }

                    if (result.equals("ok")) {
                        openOrderDetail(null);
                    } else if (result.equals("cancel")) {
                        // a cancelled payment keeps the user on this page
                    } else {
                        openOrderDetail(null);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("wxPayResult");
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity and results still arrive while the WeChat app is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(payResultReceiver, filter);
        context = this;
        // Created with a null app id; startWechatPay calls registerApp before each request.
        wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), null);
        // Both handlers are created here on the main thread, so messages they get from the Alipay
        // thread and the timer thread are handled where views may be touched.
        payResultHandler = new PayResultHandler(this);
        // One Timer, and thus one background thread, serves every countdown task for the
        // activity's life; onDestroy cancels it.
        countdownTimer = new Timer();
        countdownHandler = new CountdownHandler(this);

        // A restored orderDetail is shown again and no detail request is sent.
        if (orderDetail == null) {
            loadOrderDetail(orderId);
        } else {
            showOrderDetail(orderDetail);
        }

    }


    /**
     * Called from onResume and from showOrderDetail, so it can run twice in a row. The orderDetail
     * guard keeps the task from reading a detail that has not loaded yet. A new CountdownTask is
     * built each time because a cancelled TimerTask cannot be scheduled again. The first tick runs
     * at once, then once per second.
     */
    private void startCountdown() {
        if (orderDetail != null) {
            // A running task is cancelled first, so only one task ticks.
            if (countdownTask != null) {
                countdownTask.cancel();
            }
            countdownTask = new CountdownTask(this);
            countdownTimer.schedule(countdownTask, 0L, 1000L);
        }

    }




    /**
     * Reveals the order detail panel. Over one second it slides detailWrapper from the offset set
     * in initViews back to 0 while scrolling the ScrollView to goPayLayout's position. The scroll
     * target is the difference of the two window y coordinates: goPayLayout at y 900 and the
     * ScrollView at y 150 scroll to 750. guideDetailView is hidden right away, while the animation
     * is still running.
     */
    public void onClickCollpase(View v) {
        detailLayout.setVisibility(View.VISIBLE);
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(detailWrapper, "translationY",
                detailWrapper.getTranslationY(), 0f).setDuration(1000);
        slideAnimator.setInterpolator(new DecelerateInterpolator());

        int[] location = new int[2];
        int[] scrollViewLocation = new int[2];

        goPayLayout.getLocationInWindow(location);
        scrollView.getLocationInWindow(scrollViewLocation);
        // The scroll animation always starts at 0, so the view jumps to the top first whatever the
        // current scroll position.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, location[1] - scrollViewLocation[1]).setDuration(1000);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                scrollView.scrollTo(0, value);
            }
        });

        set.play(slideAnimator).with(valueAnimator);
        set.start();
        guideDetailView.setVisibility(View.GONE);
    }

    /**
     * Looks up every view the page writes to, so it must run after setContentView and before
     * showOrderDetail or the countdown handler touch those fields.
     */
    private void initViews() {

        goPayLayout = (ViewGroup) findViewById(R.id.llayout_gopay);
        bottomAnchorView = findViewById(R.id.view_bottom_anchor);
        discountLayout = (ViewGroup) findViewById(R.id.rlayout_discount);
        discountText = (TextView) findViewById(R.id.tv_discount);
        detailLayout = (ViewGroup) findViewById(R.id.layout_payorder_detail);
        detailWrapper = (ViewGroup) findViewById(R.id.layout_detail_wraper);

        guideDetailView = findViewById(R.id.rlayout_guide_detail);

        insuranceLayout = (ViewGroup) findViewById(R.id.rlayout_insurance);
        couponLayout = (ViewGroup) findViewById(R.id.rlayout_coupon);
        discountRootLayout = (ViewGroup) findViewById(R.id.rlayout_discount);
        reAddOrderButton = (Button) findViewById(R.id.btn_reAddOrder);

        passengerListView = (ListView) findViewById(R.id.listview_passenger);


        orderNumText = (TextView) findViewById(R.id.tv_order_num);
        startCityText = (TextView) findViewById(R.id.tv_startcity);

        startStationText = (TextView) findViewById(R.id.tv_startstation);
        arriveCityText = (TextView) findViewById(R.id.tv_arrivecity);

        arriveStationText = (TextView) findViewById(R.id.tv_arrivestation);
        calculateText = (TextView) findViewById(R.id.tv_calculate);
        totalPriceText = (TextView) findViewById(R.id.tv_totalprice);

        ticketPriceText = (TextView) findViewById(R.id.tv_ticket_price);
        ticketPriceUnitText = (TextView) findViewById(R.id.tv_ticket_priceunit);
        ticketPriceSumText = (TextView) findViewById(R.id.tv_ticket_pricesum);
        ticketPriceNumText = (TextView) findViewById(R.id.tv_ticket_price_num);


        insuranceSumText = (TextView) findViewById(R.id.tv_insurance_sum);
        insuranceNumText = (TextView) findViewById(R.id.tv_insurance_num);
        insuranceUnitText = (TextView) findViewById(R.id.tv_insurance_unit);

        couponText = (TextView) findViewById(R.id.tv_coupon_calculte);

        ticketRuleText = (TextView) findViewById(R.id.tv_ticket_ruledesc);
        startTimeText = (TextView) findViewById(R.id.tv_starttime);
        startDateText = (TextView) findViewById(R.id.tv_startdate);
        ticketPhoneText = (TextView) findViewById(R.id.tv_ticketphone);
        createTimeText = (TextView) findViewById(R.id.tv_order_createtime);


        ticketRuleText = (TextView) findViewById(R.id.tv_ticket_ruledesc);
        // Opens the refund rules through EditOrderActivity, keyed by getSupOrderId of the loaded
        // detail.
        ticketRuleText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditOrderActivity.showRefundDesc(OrderPayActivity.this, orderDetail.getSupOrderId());
            }
        });

        collapseImage = (ImageView) findViewById(R.id.img_collapse);
        countdownText = (TextView) findViewById(R.id.txt_payorder_timeclock);
        tipsText = (TextView) findViewById(R.id.tv_payorder_tips);

        alipayLayout = (RelativeLayout) findViewById(R.id.rl_dabaorder_pay_alipay);
        wechatLayout = (RelativeLayout) findViewById(R.id.rl_dabaorder_pay_wechat);
        payButton = (Button) findViewById(R.id.btn_gopay);

        wechatCheckBox = (CheckBox) findViewById(R.id.cb_wechatPay);
        // The two check boxes act as a radio pair: checking one unchecks the other. Unchecking the
        // checked box directly leaves both off, and then the pay button does nothing.
        wechatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    alipayCheckBox.setChecked(false);
                }
            }
        });

        alipayCheckBox = (CheckBox) findViewById(R.id.cb_alipay);
        alipayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    wechatCheckBox.setChecked(false);
                }
            }
        });

        cancelStatusLayout = (RelativeLayout) findViewById(R.id.rl_ordercancel_status);
        labelMsgText = (TextView) findViewById(R.id.txt_label_msg);
        scrollView = (ScrollView) findViewById(R.id.scrollview);

        // The cancelled-order notice text is set once here; its layout is made visible only when
        // the countdown runs out.
        labelMsgText.setText(HtmlMessages.buildOrderCancelledMessage());

        payButton.setOnClickListener(this);
        reAddOrderButton.setOnClickListener(this);

        alipayLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
        // Used by loadOrderDetail to switch the scroll view area between loading, error and
        // content states.
        pageStateView = new StatusLayoutManager(this, findViewById(R.id.scrollview));
        // Runs 200 ms later so the views have been laid out and report real window positions. It
        // pushes detailWrapper down by the distance from its top to bottomAnchorView. For example,
        // a wrapper at y 400 and an anchor at y 1700 give a translationY of 1300, putting its top
        // at the anchor until onClickCollpase slides it back to 0.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {


                int height = getWindow().getDecorView().getMeasuredHeight();
                int[] location = new int[2];
                bottomAnchorView.getLocationInWindow(location);
                int[] wrapperLocation = new int[2];
                detailWrapper.getLocationInWindow(wrapperLocation);

                Log.i(className, "windowshEIGHT: " + height);
                Log.i(className, "location:" + wrapperLocation[1]);
                Log.i(className, "anchor:" + location[1]);

                detailWrapper.setTranslationY(location[1] - wrapperLocation[1]);
            }
        }, 200);


    }

    /**
     * Fills the page from the detail and starts the countdown. Fee amounts arrive in cents and are
     * divided by 100 and stripped of trailing zeros, so 2550 cents becomes 25.5. The insurance,
     * discount and coupon rows are shown only when that text is not "0", and an empty result
     * counts as "0".
     */
    public void showOrderDetail(OrderDetailEntity orderDetail) {
        startCountdown();

        tipsText.setText(HtmlMessages.buildPaymentNotice());
        orderNumText.setText(orderDetail.getOrderid());
        startStationText.setText(orderDetail.getStartstation());
        startCityText.setText(orderDetail.getStartcity());
        arriveCityText.setText(orderDetail.getEndcity());
        arriveStationText.setText(orderDetail.getEndstation());
        createTimeText.setText(orderDetail.getCreatetime());
        // The passenger count sets the xN multipliers shown next to the ticket and insurance
        // prices.
        passengers = orderDetail.getOrderpersons();
        insuranceNumText.setText("x" + passengers.size());
        ticketPriceNumText.setText("x" + passengers.size());

        String totalPrice = "" + PreciseMath.divide(orderDetail.getPayTotalCentFee(), 100);
        totalPrice = AppUtils.trimTrailingZeros(totalPrice);
        totalPriceText.setText("总计：" + totalPrice + "元");


        String insurancePrice = "" + PreciseMath.divide(orderDetail.getInsuranceCentFee(), 100);
        insurancePrice = AppUtils.trimTrailingZeros(insurancePrice);

        if (TextUtils.isEmpty(insurancePrice)) {
            insurancePrice = "0";
        }
        if (!insurancePrice.equals("0")) {
            insuranceLayout.setVisibility(View.VISIBLE);
            insuranceSumText.setText(insurancePrice + "元");
            // Per-passenger insurance is the total split evenly: 6 yuan over 3 passengers gives
            // 2.0 before trimming.
            double unitDouble = PreciseMath.divide(Double.parseDouble(insurancePrice), passengers.size());
            insuranceUnitText.setText(AppUtils.trimTrailingZeros(unitDouble + ""));
        } else {
            insuranceLayout.setVisibility(View.GONE);
        }


        String discountPrice = "" + PreciseMath.divide(orderDetail.getDiscountFeeCent(), 100);
        discountPrice = AppUtils.trimTrailingZeros(discountPrice);
        if (TextUtils.isEmpty(discountPrice)) {
            discountPrice = "0";
        }
        if (!discountPrice.equals("0")) {
            discountLayout.setVisibility(View.VISIBLE);
            discountText.setText("— " + discountPrice + "元");
        } else {
            discountLayout.setVisibility(View.GONE);
        }

        String couponPrice = "" + PreciseMath.divide(orderDetail.getPrivilegepriceCent(), 100);
        couponPrice = AppUtils.trimTrailingZeros(couponPrice);
        if (TextUtils.isEmpty(couponPrice)) {
            couponPrice = "0";
        }
        if (!couponPrice.equals("0")) {
            couponLayout.setVisibility(View.VISIBLE);
            couponText.setText("—" + couponPrice + "元");
        } else {
            couponLayout.setVisibility(View.GONE);
        }


        // Ticket amounts come from string fields already in yuan, unlike the cent-based fees
        // above, so they are only trimmed, not divided.
        String ticketPriceSum = orderDetail.getOriginalPrice();
        ticketPriceSum = AppUtils.trimTrailingZeros(ticketPriceSum);
        String ticketPrice = orderDetail.getSellprice();

        ticketPrice = AppUtils.trimTrailingZeros(ticketPrice);

        ticketPriceText.setText("¥" + ticketPrice);
        ticketPriceUnitText.setText(ticketPrice);
        ticketPriceSumText.setText(ticketPriceSum + "元");

        // Builds the formula line in a fixed order: tickets, plus insurance, minus coupon, minus
        // instant discount. Each term is added only when it is non-zero, so tickets 50 with
        // insurance 6 read 车票:50元 + 保险:6元.
        String calculate = "车票:" + ticketPriceSum + "元";

        if (!insurancePrice.equals("0")) {
            calculate = calculate + " + " + "保险:" + insurancePrice + "元";
        }

        if (!couponPrice.equals("0")) {
            calculate = calculate + " " + "— 优惠券:" + couponPrice + "元";
        }

        if (!discountPrice.equals("0")) {
            calculate = calculate + " " + "— 立减:" + discountPrice + "元";
        }

        calculateText.setText(calculate);

        startDateText.setText(orderDetail.getStartdate());
        // Only the first five characters of the start time are shown, so a value like "08:30:00"
        // shows as "08:30".
        startTimeText.setText(orderDetail.getStarttime().substring(0, 5));
        ticketPhoneText.setText(FormatUtils.formatMobileNumber(orderDetail.getPhone()));

        // A new adapter is built each time the detail is shown, so a reload replaces the passenger
        // list instead of appending to it.
        passengerAdapter = new PassengerAdapter3(this, passengers);


        passengerListView.setAdapter(passengerAdapter);

    }

    /**
     * Asks the server to start payment for the loaded order with the current payMethod. Callers
     * show the loading dialog first, and every response path hides it. On success, data holds the
     * Alipay order string or the WeChat prepay JSON. Errors other than codes 333 and 336 go to
     * ErrorHandler with REQUEST_CODE_RETRY_PAY, and a RESULT_OK for that code in onActivityResult
     * resubmits.
     */
    private void submitPay() {
        RequestParams params = HttpHelper.createDefaultParams(this);
        UserInfo userInfo = AppUtils.getUserInfo(this);
        params.put("remoteIp", "");
        params.put("client", "android");
        params.put("payMethod", payMethod);
        params.put("orderId", orderDetail.getOrderid());
        params.put("userId", userInfo.getUserid());
        params.put("isKJ", true);
        HttpHelper.post(this, "newOrder/pay.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Log.i("prePay", response.toString());
                    boolean flag = response.getBoolean("flag");
                    String code = response.optString("code");
                    String desc = response.optString("desc");

                    if (flag) {

                        // A payMethod other than "2" or "3" matches neither branch, and no payment
                        // is started.
                        if (payMethod.equals("2")) {
                            String payInfo = response.getString("data");
                            startAlipay(payInfo);
                        } else if (payMethod.equals("3")) {
                            PrePayEntity prepayEntity = JSON.parseObject(response.getString("data"), PrePayEntity.class);
                            startWechatPay(prepayEntity);
                        }

                    } else {
                        if (code.equals("333") || code.equals("336")) {
                            showOrderFailDialog(desc);
                        } else {
                            ErrorHandler.handleError("-1", desc, OrderPayActivity.this, REQUEST_CODE_RETRY_PAY);
                        }
                    }
                } catch (Exception e) {
                    ErrorHandler.showServerError(e, OrderPayActivity.this);
                    Log.e(className, "Exception: " + Log.getStackTraceString(e));
                } finally {
                    hideLoading();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideLoading();
                ErrorHandler.showNetworkError(throwable, OrderPayActivity.this);
            }
        });
    }

    /**
     * The dialog cannot be dismissed by back or by touching outside, so confirming it is the only
     * way on. Confirming starts a new order search and finishes this page.
     */
    private void showOrderFailDialog(String msg) {
        CustomAlertDialog dialog = new CustomAlertDialog(this);
        dialog.setMessage(msg);
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                reAddOrder();
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * PayTask.pay blocks until the Alipay flow ends, so it runs on its own thread and PayRunnable
     * hands the result back through payResultHandler.
     */
    private void startAlipay(String payInfo) {
        Runnable payRunnable = new PayRunnable(payInfo);

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * If sendReq returns false the WeChat app was not launched; the payment is then cancelled on
     * the server with isClose "1" and the user is asked to try later. On true, the outcome arrives
     * later through the "wxPayResult" broadcast.
     */
    private void startWechatPay(PrePayEntity prepayEntity) {
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        boolean result = wxApi.sendReq(buildWxPayReq(prepayEntity));
        if (!result) {
            hideLoading();
            cancelPayOrder("1");
            showToast("调用微信支付异常，请稍后再试！");
        }

    }

    /**
     * Tells the server to cancel the pending payment for this order, passing isClose as given ("1"
     * from every caller here). The response is only logged, and the loading dialog is hidden on
     * success, parse error or network failure alike.
     */
    private void cancelPayOrder(String isClose) {
        RequestParams params = HttpHelper.createDefaultParams(this);
        UserInfo userInfo = AppUtils.getUserInfo(getApplication());
        params.put("isClose", isClose);
        params.put("userId", userInfo.getUserid());
        params.put("orderId", orderId);
        HttpHelper.post(this, "newOrder/cancelPay.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Log.i("cancelpay", response.toString());
                    String code = response.getString("code");
                    if ("0".equals(code)) {
                    }
                } catch (Exception e) {
                    Log.e(className, "Exception: " + Log.getStackTraceString(e));
                } finally {
                    hideLoading();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(className, "Exception: " + Log.getStackTraceString(throwable));
                hideLoading();
            }
        });
    }

    /**
     * Copies the server's prepay fields into a WeChat PayReq one to one. extData carries the order
     * id, payMethod "3" and isClose "1" as JSON, and WeChat returns extData unchanged in its
     * payment response.
     */
    public PayReq buildWxPayReq(PrePayEntity prepay) {
        PayReq payReq = new PayReq();
        payReq.appId = "YOUR_WECHAT_APP_ID";
        payReq.partnerId = prepay.getPartnerid();
        payReq.prepayId = prepay.getPrepayid();
        payReq.packageValue = prepay.getPackageValue();
        payReq.nonceStr = prepay.getNoncestr();
        payReq.timeStamp = prepay.getTimestamp();
        payReq.sign = prepay.getSign();
        WXPayEntryActivity.WxPayExtData wxPayExtData = new WXPayEntryActivity.WxPayExtData();
        wxPayExtData.setIsClose("1");
        wxPayExtData.setOrderId(orderId);
        wxPayExtData.setPayMethod("3");
        payReq.extData = JSON.toJSONString(wxPayExtData);
        return payReq;
    }

    /**
     * Shows the loading state, then fetches the detail. On code "0" it shows the content, stores
     * the parsed detail in orderDetail and draws it. Any other code goes to ErrorHandler with
     * REQUEST_CODE_REFRESH and a reload callback, and parse or network errors show an error state
     * whose retry is reloadClickListener.
     */
    public void loadOrderDetail(final String orderId) {

        pageStateView.showLoading();
        UserInfo userInfo = AppUtils.getUserInfo(this);
        RequestParams params = HttpHelper.createDefaultParams(this);

        params.put("userId", userInfo.getUserid());
        params.put("orderId", orderId);
        HttpHelper.post(this, "newOrder/orderDetail.json", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            Log.d("orderdetail", response.toString());
                            String code = response.getString("code");
                            if (code.equals("0")) {
                                pageStateView.showContent();
                                orderDetail = JSON.parseObject(response.getString("data"), OrderDetailEntity.class);
                                showOrderDetail(orderDetail);
                            } else {
                                ErrorHandler.handleError(code, response.optString("msg"), OrderPayActivity.this, REQUEST_CODE_REFRESH,
                                        new ErrorHandler.ResultCallback() {
                                            @Override
                                            public void onResult(String result) {
                                                // Reloads with the orderId field rather than the
                                                // final parameter; every caller in this class passes
                                                // the field anyway.
                                                loadOrderDetail(OrderPayActivity.this.orderId);
                                            }
                                        }, pageStateView, reloadClickListener);
                            }
                        } catch (Exception e) {
                            Log.e(className, "Exception: " + Log.getStackTraceString(e));
                            ErrorHandler.showServerError(e, getApplicationContext(), pageStateView, reloadClickListener);
                        }
                    }


                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Log.e(className, "Exception: " + Log.getStackTraceString(throwable));
                        ErrorHandler.showNetworkError(throwable, getApplicationContext(), pageStateView, reloadClickListener);
                    }
                });
    }

    /**
     * Every click handled here needs a loaded detail; until one arrives, each only shows a toast.
     * Tapping a payment row checks its box, which unchecks the other through the listeners in
     * initViews. The pay button checks WeChat first, stops with a toast when the app is not
     * installed, and sets payMethod before submitPay reads it.
     */
    @Override
    public void onClick(View v) {
        if (orderDetail == null) {
            showToast("获取订单信息失败，请刷新页面后再试！");
        } else {
            switch (v.getId()) {
                case R.id.btn_reAddOrder:
                    reAddOrder();
                    break;
                case R.id.rl_dabaorder_pay_wechat:
                    if (!wechatCheckBox.isChecked()) {
                        wechatCheckBox.setChecked(true);
                    }
                    break;
                case R.id.rl_dabaorder_pay_alipay:
                    if (!alipayCheckBox.isChecked()) {
                        alipayCheckBox.setChecked(true);
                    }
                    break;
                case R.id.btn_gopay:
                    if (wechatCheckBox.isChecked()) {
                        com.umeng.analytics.MobclickAgent.onEvent(this, "track_wxpay");
                        if (!wxApi.isWXAppInstalled()) {
                            showToast("您还未安装微信哦！");
                        } else {
                            showLoading("支付中...");
                            payMethod = "3";
                            submitPay();
                        }
                    } else if (alipayCheckBox.isChecked()) {
                        com.umeng.analytics.MobclickAgent.onEvent(this, "track_alipay");
                        showLoading("支付中...");
                        payMethod = "2";
                        submitPay();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Renders on the main thread the remaining time sent by CountdownTask as mm:ss, padding each
     * part to two digits, so arg1 7 and arg2 5 give "07:05". A negative minute or second means
     * time is up: the cancelled-order layout is shown and the task is stopped. Messages are
     * ignored once the weakly held activity is gone or finishing.
     */
    private static class CountdownHandler extends Handler {
        private WeakReference<OrderPayActivity> activityRef;

        public CountdownHandler(OrderPayActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            OrderPayActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                switch (msg.what) {
                    case 1:
                        if (msg.arg1 >= 0 && msg.arg2 >= 0) {
                            String min = "";
                            if (msg.arg1 < 10) {
                                min = "0" + msg.arg1;
                            } else {
                                min = msg.arg1 + "";
                            }

                            String sec = "";
                            if (msg.arg2 < 10) {
                                sec = "0" + msg.arg2;
                            } else {
                                sec = msg.arg2 + "";
                            }
                            activity.countdownText.setText(min + ":" + sec);
                        } else {
                            activity.cancelStatusLayout.setVisibility(View.VISIBLE);
                            if (activity.countdownTask != null) {
                                activity.countdownTask.cancel();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Each tick on the timer thread computes the milliseconds left and posts the minutes and
     * seconds to countdownHandler. The deadline is the create time plus closetime minutes. For
     * example, created 10:00:00 with closetime 30 and a current time of 10:12:30 leaves 1,050,000
     * ms, which is min 17 and sec 30.
     */
    private static class CountdownTask extends TimerTask {
        private WeakReference<OrderPayActivity> activityRef;

        CountdownTask(OrderPayActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            OrderPayActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // Holds the device time minus the offset stored in AppPreferences, and is used
                // below as the current time.
                Long serverTimeDiff = System.currentTimeMillis() - AppPreferences.getServerTimeDiff(activity);
                Date createTime = DateFormatter.parseDate(activity.orderDetail.getCreatetime(), "yyyy-MM-dd HH:mm:ss");
                long closeTime = Long.parseLong(activity.orderDetail.getClosetime());

                // Truncating division keeps the sign on the seconds. At 5 s past the deadline
                // (-5000 ms) it gives min 0 and sec -5, which the handler treats as expired, while
                // -500 ms still gives 0 and 0 and shows "00:00".
                long endTime = createTime.getTime() + closeTime * 60L * 1000L - serverTimeDiff;

                long min = endTime / 60000L;
                long sec = endTime % 60000L / 1000L;
                Message msg = Message.obtain();
                msg.what = 1;
                msg.arg1 = (int) min;
                msg.arg2 = (int) sec;
                activity.countdownHandler.sendMessage(msg);
            }
        }

    }

    /**
     * Starts a fresh search between the same cities and finishes this page. The date is today, or
     * tomorrow from 20:00 on, so at 20:15 the search opens for the next day while at 19:59 it
     * stays on today.
     */
    private void reAddOrder() {
        Intent i = new Intent(OrderPayActivity.this, LinelistActivity.class);
        i.putExtra("startStation", orderDetail.getStartcity());
        i.putExtra("endStation", orderDetail.getEndcity());
        Calendar calendar = Calendar.getInstance();
        if (calendar.get(Calendar.HOUR_OF_DAY) >= 20) {
            calendar.add(Calendar.DATE, 1);
        }
        i.putExtra("startDate", DateFormatter.formatDate(calendar.getTime(), "yyyy-MM-dd"));
        startActivity(i);
        finish();
    }

    /**
     * Only RESULT_OK answers act: REQUEST_CODE_REFRESH reloads the detail, and
     * REQUEST_CODE_RETRY_PAY resubmits payment with the method chosen last.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_REFRESH:
                    loadOrderDetail(orderId);
                    break;
                case REQUEST_CODE_RETRY_PAY:
                    showLoading("支付中...");
                    submitPay();
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Hides any loading dialog and stops the countdown while the page is not in front, and
     * onResume starts a fresh task. The Timer itself stays alive until onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.e(className, "orderPayOnPause");
        hideLoading();

        if (countdownTask != null) {
            countdownTask.cancel();
        }

        com.umeng.analytics.MobclickAgent.onPageEnd(className);
        com.umeng.analytics.MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e(className, "orderPayOnStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(payResultReceiver);
        // Ends the countdown timer's thread.
        countdownTimer.cancel();
        Log.e(className, "orderPayOnDestory");
    }

    /**
     * Restarts the countdown each time the page comes back, so the shown time is recomputed from
     * the clock rather than resumed from where it stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startCountdown();

        com.umeng.analytics.MobclickAgent.onPageStart(className);
        com.umeng.analytics.MobclickAgent.onResume(this);
    }

    /**
     * An inner class, so it can build PayTask with this activity and reach payResultHandler; the
     * Alipay result string goes out as message what 1.
     */
    private class PayRunnable implements Runnable {

        private String payInfo;

        public PayRunnable(String payInfo) {
            this.payInfo = payInfo;

        }

        @Override
        public void run() {
            PayTask payTask = new PayTask(OrderPayActivity.this);
            String alipay = payTask.pay(payInfo);
            Message msg = new Message();
            msg.what = 1;
            msg.obj = alipay;
            payResultHandler.sendMessage(msg);
        }
    }

    /**
     * Maps the Alipay status on the main thread. 9000 reports success and 8000 pending, and both
     * open the detail page; 4000 opens it with the memo as fail message. 6001, 6002 and any other
     * status keep the user here and ask the server to cancel the payment. The what 2 branch only
     * shows a toast, and PayRunnable only sends what 1.
     */
    private static class PayResultHandler extends Handler {
        private WeakReference<OrderPayActivity> activityRef;

        PayResultHandler(OrderPayActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            OrderPayActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                switch (message.what) {
                    case 2:
                        activity.showToast("检查结果为：");
                        break;
                    case 1:
                        AlipayResult payResult = new AlipayResult((String) message.obj);
                        String resultInfo = payResult.getMemo();
                        String resultStatus = payResult.getResultStatus();

                        if (TextUtils.equals(resultStatus, "9000")) {
                            com.umeng.analytics.MobclickAgent.onEvent(activity, "dbop_alipay_success");

                            activity.showToast("订单支付成功");

                            activity.openOrderDetail(null);

                        } else if ("8000".equals(resultStatus)) {
                            activity.showToast("支付结果确认中");
                            activity.openOrderDetail(null);

                        } else if ("4000".equals(resultStatus)) {
                            com.umeng.analytics.MobclickAgent.onEvent(activity, "dbop_alipay_failure");
                            activity.showToast("支付失败:");
                            activity.openOrderDetail(payResult.getMemo());
                        } else if ("6002".equals(resultStatus)) {
                            activity.showToast("网络异常，请检查网络后重试！");
                            activity.showLoading("取消支付中...");
                            activity.cancelPayOrder("1");
                        } else if ("6001".equals(resultStatus)) {
                            activity.showLoading("取消支付中...");
                            activity.cancelPayOrder("1");
                        } else {
                            activity.showToast("调用支付异常，请稍后重试！");
                            activity.showLoading("取消支付中...");
                            activity.cancelPayOrder("1");
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Request codes passed to ErrorHandler and matched in onActivityResult: 110 retries the detail
     * load and 111 retries payment.
     */
    private final int REQUEST_CODE_REFRESH = 110;
    private final int REQUEST_CODE_RETRY_PAY = 111;

    private PassengerAdapter3 passengerAdapter;
    /**
     * The current countdown task, replaced in startCountdown and cancelled in onPause or when the
     * time runs out.
     */
    private TimerTask countdownTask;
    private Timer countdownTimer;
    private Context context;
    private TextView ticketPhoneText;
    private TextView calculateText;
    private String fromSource;
    /**
     * Null until loadOrderDetail succeeds or state is restored; onClick, startCountdown and
     * CountdownTask all read it.
     */
    private OrderDetailEntity orderDetail;
    private CountdownHandler countdownHandler;
    /**
     * Read from the "orderId" intent extra or from saved state. cancelPayOrder, buildWxPayReq and
     * the detail reload use this field, while submitPay uses the id inside orderDetail.
     */
    private String orderId;
    private BroadcastReceiver payResultReceiver;

    // handlers
    private PayResultHandler payResultHandler;

    /**
     * WeChat API handle created in onCreate, used to check that the app is installed and to send
     * the pay request.
     */
    IWXAPI wxApi;
    /**
     * Starts empty and is replaced by the detail's person list in showOrderDetail.
     */
    List<OrderPerson> passengers = new ArrayList<>();
    /**
     * "2" selects Alipay and "3" WeChat Pay. onClick overwrites it before each submit, and a retry
     * from onActivityResult reuses the last value.
     */
    private String payMethod = "2";
    private TextView couponText;
    private TextView insuranceNumText;
    private TextView insuranceUnitText;
    private TextView startTimeText;

}
