package com.bravelin.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.bravelin.client.R;

/**
 * Shown when a charge fails. It keeps payMethod, amount, authCode, bar code and comment so the
 * charge can be retried.
 */
public class GatherMoneyErrorActivity extends AppCompatActivity {
    private String payMethod;
    private String amount;
    private String authCode;
    private String barCode;
    private String commentMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_error);
        Intent intent=getIntent();
        this.payMethod=intent.getStringExtra("payMethod");
        this.amount=intent.getStringExtra("amount");
        this.authCode=intent.getStringExtra("authCode");
        this.barCode=intent.getStringExtra("barCode");
        this.commentMessage=intent.getStringExtra("commentMessage");
    }

    /**
     * Retry restarts the loading screen with the same extras and closes this page, so Back
     * does not return here.
     */
    public void again(View view){
        Intent intent=new Intent(this,GatherMoneyLoadingActivity.class);
        intent.putExtra("payMethod",this.payMethod);
        intent.putExtra("amount",this.amount);
        intent.putExtra("authCode",this.authCode);
        intent.putExtra("barCode",this.barCode);
        intent.putExtra("commentMessage",this.commentMessage);
        startActivity(intent);
        finish();
    }
    public void leftBtnClick(View view){
        this.finish();
    }
}
