/*
 * Submits a scan charge built from the intent's payMethod, amount, authCode, barCode and
 * commentMessage, then acts on the reply. A payStatus of -1 or 1 opens the success screen with
 * that status. A payStatus of 0 stores tradeNo and sends handler message 0, which starts
 * statusPoller. The poller calls queryPayStatus every 5 s until the status leaves 0 or 30 s pass
 * since startTime. It then opens the error screen with the retry extras for status 3, or the
 * success screen for any other status, with -1 on timeout. tradeNo, payStatus and startTime are
 * static fields shared by the callbacks and the poller.
 */
package com.bravelin.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.bravelin.client.R;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.util2.ErrorHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class GatherMoneyLoadingActivity extends AppCompatActivity
{
    private String amount;
    private String payMethod;
    private String authCode;
    private String barCode;
    private String commentMessage;

    /**
     * These fields are static, so the poller and both HTTP callbacks share one value, and they
     * outlive this instance. tradeNo is set by the charge reply; payStatus is written by the
     * callbacks and read by the poller.
     */
    public static String tradeNo;

    public static int payStatus;
    public static long startTime;
    /**
     * The polling window in milliseconds (30 s), measured from the startTime set in submitCharge.
     */
    public static long TIMEOUT = 30000L;

    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Only message 0 is handled: it schedules the first status check 1 s later. Other
            // message codes are ignored.
            switch (msg.what)
            {
                case 0:
                {
                    handler.postDelayed(statusPoller,1000);

                    break;
                }
            }
        }
    };

    /**
     * 查询处理情况
     */
    private Runnable statusPoller = new Runnable()
    {
        @Override
        public void run()
        {
            // Trace with an instant charge reply: checks run at about 1, 6, 11, 16, 21 and 26 s
            // after startTime. The run near 31 s is past the 30 s window and takes the timeout
            // branch.
            if (System.currentTimeMillis()-startTime < TIMEOUT)
            {
                // queryPayStatus returns the shared payStatus as it stands when the method
                // returns. Its callbacks write the same field, so this run sees whatever the last
                // completed query stored.
                payStatus = queryPayStatus(tradeNo);

                // Status 0 means pending and re-posts this runnable in 5 s. Status 3, which a
                // transport failure on the query sets, sends the original extras to the error
                // screen for a retry. Any other value, including -1 from an error reply, goes to
                // the success screen with that status.
                if (payStatus==0)
                {
                    handler.postDelayed(this, 5000);
                }
                else if (payStatus==3)
                {
                    // removeCallbacks drops any poll still queued before this screen is replaced.
                    handler.removeCallbacks(statusPoller);
                    Intent intent=new Intent(GatherMoneyLoadingActivity.this,GatherMoneyErrorActivity.class);
                    intent.putExtra("payMethod",payMethod);
                    intent.putExtra("amount",amount);
                    intent.putExtra("authCode",authCode);
                    intent.putExtra("barCode",barCode);
                    intent.putExtra("commentMessage",commentMessage);
                    startActivity(intent);
                    finish();
                }
                else
                {
                    handler.removeCallbacks(statusPoller);
                    Intent intent=new Intent(GatherMoneyLoadingActivity.this,GatherMoneySuccessActivity.class);
                    intent.putExtra("amount",amount);
                    intent.putExtra("payStatus",payStatus);
                    startActivity(intent);
                    finish();
                }
            }
            else
            {
                // Out of time: the result goes to the success screen as status -1, the same value
                // an error reply produces.
                handler.removeCallbacks(statusPoller);
                Intent intent=new Intent(GatherMoneyLoadingActivity.this,GatherMoneySuccessActivity.class);
                intent.putExtra("amount",amount);
                intent.putExtra("payStatus",-1);
                startActivity(intent);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_loading);
        Intent intent=getIntent();
        payMethod=intent.getStringExtra("payMethod");
        amount=intent.getStringExtra("amount");
        authCode=intent.getStringExtra("authCode");
        barCode = intent.getStringExtra("barCode");
        commentMessage = intent.getStringExtra("commentMessage");

        // The charge is sent as soon as the screen opens, and polling begins only if the reply
        // asks for it.
        submitCharge(payMethod,amount,authCode,barCode,commentMessage);
    }

    /**
     * 发送监控请求
     */
    public void submitCharge(final String payMethod,final String amount,final String authCode,final String barCode, final String commentMessage)
    {
        // startTime and payStatus are reset on every submission, including retries from the error
        // screen, so a new charge never starts from the last charge's status.
        startTime = System.currentTimeMillis();
        payStatus = 0;

        RequestParams params=HttpHelper.createDefaultParams(this);
        params.put("amount",amount);
        params.put("payMethod",payMethod);
        params.put("authCode",authCode);
        params.put("code",barCode);
        params.put("remark",commentMessage);
        HttpHelper.post(this,"/osapi/cashier/scanCharge.json",params, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);
                try
                {
                    Log.i("GatherMoneyResult", response.toString());
                    // Code 0 means the charge was accepted, and data.payStatus picks the next
                    // step. Status 0 stores tradeNo and posts message 0 to start polling. Status
                    // -1 or 1 goes straight to the success screen with that value. Any other value
                    // leaves this screen as it is.
                    int code=response.getInt("code");
                    if(code==0)
                    {
                        JSONObject data=response.getJSONObject("data");
                        // This local variable shadows the static payStatus, which keeps the 0 set
                        // at the start of submitCharge.
                        int payStatus =data.getInt("payStatus");
                        if(payStatus ==0){
                            tradeNo=data.getString("tradeNo");
                            if(payStatus ==0){
                                Message msg=new Message();
                                msg.what=0;
                                handler.sendMessage(msg);
                            }
                        }
                        else if(payStatus ==-1)
                        {
                            Intent intent=new Intent(GatherMoneyLoadingActivity.this, GatherMoneySuccessActivity.class);
                            intent.putExtra("amount",amount);
                            intent.putExtra("payStatus",-1);
                            startActivity(intent);
                            finish();
                        }
                        else if(payStatus ==1)
                        {
                            // 成功界面
                            Intent intent=new Intent(GatherMoneyLoadingActivity.this, GatherMoneySuccessActivity.class);
                            intent.putExtra("amount",amount);
                            intent.putExtra("payStatus",1);
                            startActivity(intent);
                            finish();
                        }
                    }
                    else
                    {
                        // 异常处理
                        Intent intent=new Intent(GatherMoneyLoadingActivity.this, GatherMoneySuccessActivity.class);
                        intent.putExtra("amount",amount);
                        intent.putExtra("payStatus", -1);
                        startActivity(intent);
                        finish();
                        // The server's msg is reported through ErrorHandler with request code
                        // 1110, after the success screen has started and this one has finished.
                        String errorMsg = response.optString("msg");
                        ErrorHandler.handleError(code + "", errorMsg, GatherMoneyLoadingActivity.this, 1110);
                    }
                }
                catch (JSONException e)
                {
                    // A reply missing code, data, payStatus or tradeNo ends here. A server error
                    // is shown, the screen does not change, and no polling starts.
                    e.printStackTrace();
                    ErrorHandler.showServerError(e, GatherMoneyLoadingActivity.this.getApplication());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ErrorHandler.showNetworkError(throwable, GatherMoneyLoadingActivity.this.getApplication());
                String stackInfo = Log.getStackTraceString(throwable);
                Log.i("GatherMoneyResult", "Exception: " + stackInfo);
                // A transport failure on the charge opens the error screen, which can resubmit
                // with the same payMethod, amount, authCode, bar code and comment.
                Intent intent=new Intent(GatherMoneyLoadingActivity.this,GatherMoneyErrorActivity.class);
                intent.putExtra("payMethod",payMethod);
                intent.putExtra("amount",amount);
                intent.putExtra("authCode",authCode);
                intent.putExtra("barCode",barCode);
                intent.putExtra("commentMessage",commentMessage);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * 监控交易情况
     */
    public int queryPayStatus(String streamNo)
    {
        RequestParams params=HttpHelper.createDefaultParams(this);
        // Each poll is keyed by the tradeNo from the charge reply, sent as streamNo.
        params.put("streamNo",streamNo);
        HttpHelper.get(this,"/osapi/cashier/confirmCharge.json", params, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);
                try
                {
                    Log.i("code",response.toString());
                    int code=response.getInt("code");
                    if(code==0)
                    {
                        JSONObject data=response.getJSONObject("data");
                        // Code 0 copies data.payStatus into the shared field. Any other code, or a
                        // reply that fails to parse, stores -1, which the poller passes to the
                        // success screen as final.
                        payStatus =data.getInt("payStatus");

                    }
                    else
                    {
                        payStatus =-1;
                        String errorMsg = response.optString("msg");
                        ErrorHandler.handleError(code+"", errorMsg, GatherMoneyLoadingActivity.this, 1110);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    payStatus =-1;
                    ErrorHandler.showServerError(e, GatherMoneyLoadingActivity.this.getApplication());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ErrorHandler.showNetworkError(throwable, GatherMoneyLoadingActivity.this.getApplication());
                String stackInfo = Log.getStackTraceString(throwable);
                Log.e("GatherMoneyResult", "Exception: "+stackInfo);
                // A transport failure stores 3, which makes the poller open the error screen with
                // the retry extras.
                payStatus =3;
            }
        });

        // Returns the shared field's value at this point, and the caller stores it back into
        // payStatus.
        return payStatus;
    }

    /**
     * Closes the screen from the header's left button. The single-View signature is the form a
     * layout onClick attribute needs.
     */
    public void leftBtnClick(View view){
        this.finish();
    }
}
