/*
 * Builds and submits one bus ticket order. onCreate reads the trip from either a QueryBcline or
 * the line/lineCommon/lineBc trio, fills the trip rows and restores cached passengers. Each picker
 * screen answers through onActivityResult, which replaces the matching selection and then
 * recomputes the total. Every change to passengers, insurance or coupon ends in refreshTotal, so
 * the shown price always follows the current choices. submitOrder checks the passenger count
 * against maxCount and posts the form. On code "0" it hands the new orderId to the payment screen
 * and closes this one.
 */
package com.bravelin.client.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.DbApplication;
import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.adapter.PassengerAdapter;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.Contacts;
import com.bravelin.client.beans.InsuranceEntity;
import com.bravelin.client.beans.QueryBcline;
import com.bravelin.client.db.AppUtils;
import com.bravelin.client.entity.CouponEntity;
import com.bravelin.client.entity.LineBcEntity;
import com.bravelin.client.entity.LineCommonEntity;
import com.bravelin.client.entity.LineEntity;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.util2.HtmlMessages;
import com.bravelin.client.util2.PreciseMath;
import com.bravelin.client.view.CustomAlertDialog;
import com.bravelin.client.view.CustomToast;
import com.bravelin.client.widget.NotScrollListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 填写订单页面. Opened with "line", "lineCommon" and "lineBc" (line list, run grid) or with "bcline"
 * (QueryBcline). Passengers and the ticket taker come from SelectorContactsActivity, insurance
 * from InsuranceActivity, the coupon from CouponActivity; the order is created by
 * newOrder/createOrder.json and paid in OrderPayActivity.
 */
public class EditOrderActivity extends HeaderActivity implements View.OnClickListener {
    /**
     * Request codes for startActivityForResult. onActivityResult switches on them to know which
     * picker answered.
     */
    private static final int REQUEST_PASSENGER = 1;
    private static final int REQUEST_TAKER = 2;
    private static final int REQUEST_INSURANCE = 3;
    private static final int REQUEST_COUPON = 4;

    /**
     * Trip id, sent both to the coupon picker and as lineBcId in the order request.
     */
    private String lineBcId;
    /**
     * Start city and station are also handed to the insurance picker.
     */
    private String startCity;
    private String startStation;
    /**
     * Price of one ticket; refreshTotal multiplies it by the passenger count.
     */
    private double price;
    // At most 3 passengers per order (SelectorContactsActivity), and no more than the tickets left.
    private int maxCount = 3;

    /**
     * This same list object backs the adapter and is put into app.contactsCache, so it is cleared
     * and refilled in place, never replaced.
     */
    private List<Contacts> passengers = new ArrayList<Contacts>();
    private PassengerAdapter adapter;
    /**
     * Stays null until a taker is picked; submitOrder then uses the first passenger.
     */
    private Contacts taker;
    /**
     * A null insurance or coupon means none is chosen; each is then sent as an empty id.
     */
    private InsuranceEntity insurance;
    private CouponEntity coupon;

    private TextView takerText;
    private EditText phoneEdit;
    private TextView insuranceText;
    private TextView couponText;
    private TextView totalText;
    private DbApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order);
        setHeaderTitle("填写订单");
        hideRightButton();
        app = (DbApplication) getApplication();

        Intent intent = getIntent();
        String arriveStation, startDate, startTime;
        // Stays true on the QueryBcline route, which carries no refund flag, so that route always
        // shows the normal refund rule.
        boolean sellBack = true;
        // A non-null bcline picks this route. Otherwise all three line extras must be present,
        // since their getters are called without null checks.
        QueryBcline bcline = (QueryBcline) intent.getSerializableExtra("bcline");
        if (bcline != null) {
            lineBcId = bcline.getLinebcid();
            startCity = bcline.getStartcity();
            startStation = bcline.getStartstation();
            arriveStation = bcline.getArrivestation();
            startDate = bcline.getStartdate();
            startTime = bcline.getStarttime();
            // sellprice must parse as a number, or parseDouble throws here.
            price = Double.parseDouble(bcline.getSellprice());
            // An empty remainticket leaves the limit at 3; "2" lowers it to 2. A non-numeric value
            // makes parseInt throw.
            if (!TextUtils.isEmpty(bcline.getRemainticket()))
                maxCount = Math.min(maxCount, Integer.parseInt(bcline.getRemainticket()));
        } else {
            LineEntity line = (LineEntity) intent.getSerializableExtra("line");
            LineCommonEntity lineCommon = (LineCommonEntity) intent.getSerializableExtra("lineCommon");
            LineBcEntity lineBc = (LineBcEntity) intent.getSerializableExtra("lineBc");
            lineBcId = lineBc.getLineBcId();
            startCity = lineCommon.getStartCity();
            startStation = line.getStartStation();
            arriveStation = line.getArriveStation();
            startDate = lineCommon.getStartDate();
            startTime = lineBc.getTime();
            price = lineBc.getPrice();
            sellBack = line.isSellBackTicket();
            // Example: a trip with 1 ticket left allows only 1 passenger, whatever the cap of 3.
            maxCount = Math.min(maxCount, lineBc.getTickets());
        }

        ((TextView) findViewById(R.id.tv_startstation)).setText(startStation);
        ((TextView) findViewById(R.id.tv_arrivestation)).setText(arriveStation);
        ((TextView) findViewById(R.id.tv_startdate)).setText(startDate);
        // "08:30:00" and "08:30" both show as 08:30.
        ((TextView) findViewById(R.id.tv_starttime)).setText(
                startTime != null && startTime.length() > 5 ? startTime.substring(0, 5) : startTime);
        ((TextView) findViewById(R.id.tv_price)).setText("¥" + AppUtils.trimTrailingZeros("" + price));
        ((TextView) findViewById(R.id.tv_refund_rule)).setText(sellBack
                ? HtmlMessages.buildRefundRuleMessage() : HtmlMessages.buildNoOnlineRefundMessage());

        takerText = (TextView) findViewById(R.id.tv_taker);
        phoneEdit = (EditText) findViewById(R.id.edt_phone);
        insuranceText = (TextView) findViewById(R.id.tv_insurance);
        couponText = (TextView) findViewById(R.id.tv_coupon);
        totalText = (TextView) findViewById(R.id.tv_totalprice);
        // The phone field starts with the logged-in account. Whatever the user leaves there is
        // trimmed and sent at submit.
        phoneEdit.setText(AppUtils.getUserInfo(this).getAccount());
        // All clickable rows share onClick, which tells them apart by view id.
        findViewById(R.id.tv_add_passenger).setOnClickListener(this);
        takerText.setOnClickListener(this);
        insuranceText.setOnClickListener(this);
        couponText.setOnClickListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);

        // Passengers chosen on an earlier order form stay until LinelistActivity closes.
        List<Contacts> cached = (List<Contacts>) app.contactsCache.get("pasger");
        if (cached != null) {
            passengers.addAll(cached);
        }
        // The adapter gets the passengers list itself, so notifyDataSetChanged after a refill is
        // enough to redraw it.
        adapter = new PassengerAdapter(this, passengers);
        adapter.setOnRemoveListener(new PassengerAdapter.PassengerRemoveListener() {
            @Override
            public void onRemove(PassengerAdapter adapter, int position) {
                adapter.removeContact(position);
                // Recomputed after each removal so the total follows the new passenger count.
                refreshTotal();
            }
        });
        ((NotScrollListView) findViewById(R.id.lv_passenger)).setAdapter(adapter);
        // Shows the total for restored passengers before any picker returns; with no passengers it
        // is 0.
        refreshTotal();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.tv_add_passenger:
                intent = new Intent(this, SelectorContactsActivity.class);
                intent.putExtra("flag", "select_passenger");
                // The picker receives the current passengers as a JSON array so it starts from
                // this choice.
                intent.putExtra("contacts", JSON.toJSONString(passengers));
                startActivityForResult(intent, REQUEST_PASSENGER);
                break;
            case R.id.tv_taker:
                intent = new Intent(this, SelectorContactsActivity.class);
                intent.putExtra("flag", "select_taker");
                // With no taker yet, no "contacts" extra is sent at all.
                if (taker != null) {
                    List<Contacts> list = new ArrayList<Contacts>();
                    list.add(taker);
                    intent.putExtra("contacts", JSON.toJSONString(list));
                }
                startActivityForResult(intent, REQUEST_TAKER);
                break;
            case R.id.tv_insurance:
                intent = new Intent(this, InsuranceActivity.class);
                intent.putExtra("checkedInsure", insurance);
                intent.putExtra("city", startCity);
                intent.putExtra("station", startStation);
                startActivityForResult(intent, REQUEST_INSURANCE);
                break;
            case R.id.tv_coupon:
                intent = new Intent(this, CouponActivity.class);
                // The coupon picker gets the trip id, the current passenger count and the current
                // coupon; 201 is passed as given.
                intent.putExtra("flag", 201);
                intent.putExtra("lineBcId", lineBcId);
                intent.putExtra("passengerNum", passengers.size());
                intent.putExtra("checkedCoupon", coupon);
                startActivityForResult(intent, REQUEST_COUPON);
                break;
            case R.id.btn_submit:
                submitOrder();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result, or one with no data, leaves every selection as it was and skips the
        // recompute.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_PASSENGER:
                // The list is refilled in place and the same object is cached, so the next order
                // form starts with these passengers.
                passengers.clear();
                passengers.addAll(JSON.parseArray(data.getStringExtra("contacts"), Contacts.class));
                app.contactsCache.put("pasger", passengers);
                adapter.notifyDataSetChanged();
                break;
            case REQUEST_TAKER:
                List<Contacts> takers = JSON.parseArray(data.getStringExtra("contacts"), Contacts.class);
                // An empty returned list clears the taker, and submitOrder then falls back to the
                // first passenger.
                taker = takers.size() > 0 ? takers.get(0) : null;
                takerText.setText(taker == null ? "" : taker.getCyusername());
                break;
            case REQUEST_INSURANCE:
                // No "checkedInsure" extra means "don't buy".
                insurance = (InsuranceEntity) data.getSerializableExtra("checkedInsure");
                insuranceText.setText(insurance == null ? "不购买" : insurance.getIsrDesc());
                break;
            case REQUEST_COUPON:
                // No "coupon" extra means no coupon.
                coupon = (CouponEntity) data.getSerializableExtra("coupon");
                couponText.setText(coupon == null ? "不使用优惠券" : coupon.getCouponName());
                break;
        }
        // Runs for every handled result, including the taker, which does not change the price.
        refreshTotal();
    }

    /**
     * Tickets plus insurance per passenger, less the coupon: type 3 takes disCount tenths of the
     * ticket sum (at most limitDisCount), the others take minusAmountCent.
     */
    private void refreshTotal() {
        // Example: price 25, 2 passengers and insurance price 3 give 50 + 6 = 56. A type 3 coupon
        // with disCount 8 cuts 50 × (1 − 0.8) = 10, capped at limitDisCount 5, so 51 is shown. A
        // coupon with minusAmountCent 500 cuts 5 instead.
        String count = "" + passengers.size();
        // The price and count go to PreciseMath as strings. With no passengers the ticket sum, and
        // so the total, is 0.
        double ticketSum = PreciseMath.multiply(Double.toString(price), count);
        double total = ticketSum;
        if (insurance != null) {
            total = PreciseMath.add(total, PreciseMath.multiply(insurance.getIsrPrice(), count));
        }
        if (coupon != null) {
            double cut;
            if (coupon.getCouponType() == 3) {
                // Only the ticket sum is discounted; the insurance part is never reduced by a type
                // 3 coupon.
                cut = PreciseMath.multiply(Double.toString(ticketSum),
                        Double.toString(PreciseMath.subtract(1, PreciseMath.divide(coupon.getDisCount(), 10))));
                // An empty limitDisCount means the discount has no cap.
                if (!TextUtils.isEmpty(coupon.getLimitDisCount()))
                    cut = Math.min(cut, Double.parseDouble(coupon.getLimitDisCount()));
            } else {
                cut = PreciseMath.divide(coupon.getMinusAmountCent(), 100);
            }
            // Clamped at 0, so a coupon worth more than the order never shows a negative total.
            total = Math.max(0, PreciseMath.subtract(total, cut));
        }
        // The total goes through PreciseMath.divide by 1 with 2 as the last argument, and
        // AppUtils.trimTrailingZeros then formats the result.
        totalText.setText(AppUtils.trimTrailingZeros("" + PreciseMath.divide(total, 1, 2)));
    }

    private void submitOrder() {
        // The count is checked before any request is made. Fewer than 1 or more than maxCount only
        // shows a toast.
        if (passengers.size() < 1) {
            CustomToast.createToast(this, "请添加乘客", Toast.LENGTH_SHORT).show();
            return;
        }
        if (passengers.size() > maxCount) {
            CustomToast.createToast(this, "最多添加" + maxCount + "名乘客！", Toast.LENGTH_SHORT).show();
            return;
        }
        // Without a chosen taker the first passenger takes the tickets.
        Contacts buyer = taker != null ? taker : passengers.get(0);
        RequestParams params = HttpHelper.createDefaultParams(this);
        params.put("userId", AppUtils.getUserInfo(this).getUserid());
        params.put("lineBcId", lineBcId);
        // Passenger names and card numbers are taken from the adapter in the form it builds for
        // the request.
        params.put("pName", adapter.getUsernames());
        params.put("pId", adapter.getCardNumbers());
        params.put("buypersonname", buyer.getCyusername());
        params.put("buypersoncard", buyer.getCyusercard());
        params.put("phone", phoneEdit.getText().toString().trim());
        // No insurance or coupon is sent as an empty id, never left out.
        params.put("insuranceId", insurance == null ? "" : insurance.getId());
        params.put("couponId", coupon == null ? "" : coupon.getCouponId());
        // The loading view shown here is hidden on every path: in finally after a reply, and
        // directly on failure.
        showLoading("提交中...");
        HttpHelper.post(this, "newOrder/createOrder.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.d(className, response.toString());
                    String code = response.getString("code");
                    // Only code "0" counts as success. The reply must then hold data.orderId, or
                    // the catch below reports a server error.
                    if ("0".equals(code)) {
                        String orderId = response.getJSONObject("data").getString("orderId");
                        Intent intent = new Intent(EditOrderActivity.this, OrderPayActivity.class);
                        intent.putExtra("orderId", orderId);
                        intent.putExtra("from", className);
                        startActivity(intent);
                        // Finishing removes the form from the back stack, so Back from the payment
                        // screen does not return to it.
                        finish();
                    } else {
                        // Other codes go to ErrorHandler with the server's msg, or "" when msg is
                        // absent, and 1110 passed as given.
                        ErrorHandler.handleError(code, response.optString("msg"), EditOrderActivity.this, 1110);
                    }
                } catch (Exception e) {
                    ErrorHandler.showServerError(e, EditOrderActivity.this);
                    Log.e(className, "Exception: " + Log.getStackTraceString(e));
                } finally {
                    hideLoading();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                // Transport or HTTP failures report a network error instead of a server error.
                ErrorHandler.showNetworkError(e, EditOrderActivity.this);
                Log.e(className, "Exception: " + Log.getStackTraceString(e));
                hideLoading();
            }
        });
    }

    /**
     * Shows the refund rules for an order of the given supplier (or supplier order).
     */
    public static void showRefundDesc(Context context, String supplierOrSupOrderId) {
        // Static, so any screen holding a Context can show this dialog; its single button
        // dismisses it.
        CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.setTitle("退票说明");
        dialog.setMessage(HtmlMessages.buildRefundRuleMessage());
        dialog.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng page timing. The start and resume calls here pair with the end and pause calls in
        // onPause, both keyed by className.
        MobclickAgent.onPageStart(className);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(className);
        MobclickAgent.onPause(this);
    }
}
