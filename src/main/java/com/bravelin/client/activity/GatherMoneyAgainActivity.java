/*
 * Shows a confirmation for a repeated charge. It reads payMethod, amount and authCode from the
 * intent, shows the amount in the message view, and sets a payment label chosen by the method. The
 * modify button or the left header button closes the screen.
 */
package com.bravelin.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bravelin.client.DbBaseActivity;
import com.bravelin.client.R;

public class GatherMoneyAgainActivity extends DbBaseActivity {
    private TextView messageView;
    private TextView peopleView;
    private TextView payMethodView;
    private Button okButton;
    private Button modifyButton;
    private String payMethod;
    private String amount;
    private String authCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gather_money_again);
        Intent intent=getIntent();
        payMethod=intent.getStringExtra("payMethod");
        amount=intent.getStringExtra("amount");
        authCode=intent.getStringExtra("authCode");

        bindViews();
        bindListeners();
    }

    private void bindViews() {
        messageView=(TextView) findViewById(R.id.tvAlertDialogMessage);
        peopleView=(TextView) findViewById(R.id.tv_people);
        payMethodView=(TextView) findViewById(R.id.tv_payMethod);
        okButton=(Button) findViewById(R.id.bt_ok);
        modifyButton=(Button) findViewById(R.id.bt_xiugai);

        // payMethod "1" and "2" each pick a fixed label. Any other non-null value leaves the label
        // text as the layout set it.
        messageView.setText(this.amount);
        if(payMethod.equals("1")){
            payMethodView.setText("支付宝支付");
        }else if(payMethod.equals("2")) {
            payMethodView.setText("微信支付");
        }
    }

    private void bindListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * This public single-View method is the form a layout onClick attribute needs. It closes the
     * screen the same way the modify button does.
     */
    public void leftBtnClick(View view){
        this.finish();
    }
}
