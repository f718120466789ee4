/*
 * Shows one cash-desk payment record, looked up by the payStream serial passed in the intent.
 * onCreate binds the views and starts loadDetail, which posts the serial to
 * /osapi/cashier/queryStreamDetail.json. On code 0 the handler copies the first record into
 * fields, and renderDetail turns them into labels. showSuccess, showError and showLoading each
 * leave exactly one of the three panels visible. The retry button reloads the record and shows the
 * loading panel.
 */
package com.bravelin.client.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.util2.DateFormatter;
import com.bravelin.client.util2.ErrorHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity 收银台 收款记录详情
 */
public class CashDetailPagesActivity extends AppCompatActivity implements View.OnClickListener {
    private LinearLayout successLayout;
    private LinearLayout errorLayout;
    private LinearLayout loadingLayout;
    private TextView moneyText;
    private TextView nameText;
    private TextView payMethodText;
    private TextView timeText;
    private TextView payStreamText;
    private TextView payStatusText;
    private TextView refundHintText;
    private ImageButton backButton;
    private Button refundButton;
    private Button retryButton;
    private TextView barCodeText;
    private TextView commentText;
    private String payStream;//流水号

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_detail_pages);
        payStream = getIntent().getStringExtra("payStream");
        successLayout = (LinearLayout) findViewById(R.id.ll_detail_success);
        errorLayout = (LinearLayout) findViewById(R.id.ll_detail_error);
        loadingLayout = (LinearLayout) findViewById(R.id.ll_detail_loading);
        moneyText = (TextView) findViewById(R.id.tv_detail_maoney);
        nameText = (TextView) findViewById(R.id.tv_detail_name);
        payMethodText = (TextView) findViewById(R.id.tv_detail_payMethod);
        timeText = (TextView) findViewById(R.id.tv_detail_time);
        payStreamText = (TextView) findViewById(R.id.tv_detail_paystream);
        payStatusText = (TextView) findViewById(R.id.tv_detail_paystatus);
        refundButton = (Button) findViewById(R.id.bt_detail_tuikuan);
        refundHintText = (TextView) findViewById(R.id.tv_detail_tuikuan);
        backButton = (ImageButton) findViewById(R.id.img_headerLbt);

        retryButton = (Button) findViewById(R.id.bt_detail_again);
        barCodeText = (TextView) findViewById(R.id.tv_detail_bar_code);
        commentText = (TextView) findViewById(R.id.tv_detail_comment_message);

        loadDetail(payStream);

        // The request is asynchronous, so the serial is shown before any response arrives; it
        // comes from the intent, not from the server.
        payStreamText.setText(payStream);
        retryButton.setOnClickListener(this);
    }

    /**
     * 展示成功状态面板
     */
    public void showSuccess() {
        successLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * 展示错误状态面板
     */
    public void showError() {
        errorLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);
    }

    /**
     * 展示加载状态面板
     */
    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        successLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * These fields are filled by loadDetail from the first record of the response and read by
     * renderDetail, so they must be set before it runs.
     */
    private String amount;
    private String buyerAccount;
    /**
     * createTime is treated as milliseconds since the epoch when it is formatted.
     */
    private long createTime;
    private int payMethod;
    private int payStatus;
    private String barCode;
    private String remark;

    public void renderDetail() {
        moneyText.setText(amount);
        // Only an exact empty string shows the unknown-user text.
        if ("".equals(buyerAccount)) {
            nameText.setText("未知用户");
        } else {
            nameText.setText(buyerAccount);
        }
        // The codes are the same ones CashDeskActivity sends: 1 for Alipay and 2 for WeChat. Any
        // other value leaves the label's existing text.
        if (payMethod == 1) {
            payMethodText.setText("支付宝付款");
        } else if (payMethod == 2) {
            payMethodText.setText("微信付款");
        }
        String time = DateFormatter.formatDate(new Date(createTime), "yyyy-MM-dd HH:mm:ss");
        timeText.setText(time);
        // Status 1 is a completed collection and is the only case that shows the refund button.
        // Status -2 is refunded and shows the refund hint. Every other value is shown as failed.
        // Both non-success cases colour the status red.
        if (payStatus == 1) {
            payStatusText.setText("收款成功");
            refundButton.setVisibility(View.VISIBLE);
            refundHintText.setVisibility(View.INVISIBLE);
        } else if (payStatus == -2) {
            payStatusText.setText("已退款");
            payStatusText.setTextColor(0xfffd695a);
            refundButton.setVisibility(View.INVISIBLE);
            refundHintText.setVisibility(View.VISIBLE);
        } else {
            payStatusText.setText("收款失败");
            payStatusText.setTextColor(0xfffd695a);
            refundButton.setVisibility(View.INVISIBLE);
            refundHintText.setVisibility(View.INVISIBLE);
        }
        if (TextUtils.isEmpty(barCode)) {
            barCodeText.setText("暂无条码");
        } else {
            barCodeText.setText(barCode);
        }
        if (TextUtils.isEmpty(remark)) {
            commentText.setText("暂无备注信息");
        } else {
            commentText.setText(remark);
        }


    }

    /**
     * The handler picks the panel: code 0 with a readable record shows the details, and any other
     * outcome shows the error panel.
     */
    public void loadDetail(String payStream) {
        RequestParams params = HttpHelper.createDefaultParams(this);
        params.put("payStream", payStream);
        HttpHelper.post(this, "/osapi/cashier/queryStreamDetail.json", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.i("CashDetailPages", response.toString());
                    // code is read as an int. Any non-zero value goes to ErrorHandler as a string
                    // together with msg, which optString turns into an empty string when it is
                    // absent.
                    int code = response.getInt("code");
                    if (code == 0) {
                        JSONArray jsonArray = response.getJSONArray("data");
                        // Only the first element is used. An empty array makes get throw
                        // JSONException, which leads to the error panel.
                        JSONObject object = (JSONObject) jsonArray.get(0);
                        amount = object.getString("amount");
                        buyerAccount = object.getString("buyerAccount");
                        createTime = object.getLong("createTime");
                        payMethod = object.getInt("payMethod");
                        payStatus = object.getInt("payStatus");
                        // opt returns null for an absent key, so a record without code or remark
                        // leaves the field null, and renderDetail shows the placeholder text.
                        barCode = object.opt("code") == null ? null : object.getString("code");
                        remark = object.opt("remark") == null ? null : object.getString("remark");
                        showSuccess();
                        renderDetail();
                    } else {
                        showError();
                        String msg = response.optString("msg");
                        ErrorHandler.handleError("" + code, msg, CashDetailPagesActivity.this, 1110);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showError();
                    // Errors here are reported with the application context rather than the
                    // activity.
                    ErrorHandler.showServerError(e, getApplication());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ErrorHandler.showNetworkError(throwable, getApplication());
                Log.i("CashDetailPages", "Exception: " + Log.getStackTraceString(throwable));
                showError();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_detail_again:
                // loadDetail only starts the request, so showLoading takes effect first, and the
                // response later replaces it with the success or error panel.
                loadDetail(payStream);
                showLoading();
                break;
        }
    }

    //收款记录详情左上角的退出按钮点击事件
    public void leftfinish(View view) {
        finish();
    }
}
