/*
 * Shows the outcome of a collection: the status extra picks the success or failure look, the
 * message extra goes into the alert text, and the two buttons either open the collection record
 * page or close this page.
 */
package com.bravelin.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.client.R;

/**
 * 收款结果页面
 */
public class GatherMoneySuccessActivity extends AppCompatActivity {
    private ImageView statusIcon;
    private TextView titleView;
    private Button actionButton;
    private Button recordButton;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gather_money_result);
        // 获取收款结果信息
        Intent intent = getIntent();
        // Only status 1 counts as success; a missing extra falls back to 0, so it shows the
        // failure state.
        int status = intent.getIntExtra("payStatus", 0);
        String message = intent.getStringExtra("amount");
        // The views must be looked up before either state method runs, because both write to these
        // fields.
        statusIcon = (ImageView) findViewById(R.id.iv_payStatus);
        titleView = (TextView) findViewById(R.id.tv_payStatus);
        actionButton = (Button) findViewById(R.id.bt_jixu_or_chongxin);
        recordButton = (Button) findViewById(R.id.bt_see_jilu);
        messageView = (TextView) findViewById(R.id.tvAlertMessage);
        // 根据收款状态显示对应状态界面
        if (status == 1) {
            showSuccessState();
        } else {
            showFailureState();
        }
        // 设置提示文字
        messageView.setText(message);
        // 显示收款记录
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GatherMoneySuccessActivity.this, CollectionRecordActivity.class);
                startActivity(intent);
                // Finishing here means pressing back on the record page does not return to this
                // result page.
                finish();
            }
        });
        // 关闭页面
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On both success and failure, this button only closes the page; its label and
                // background come from the state method.
                finish();
            }
        });
    }

    /**
     * 收款成功显示
     */
    public void showSuccessState() {
        // 设置成功界面
        statusIcon.setImageResource(R.drawable.ic_cash_succeed);
        titleView.setText("收款成功");
        titleView.setTextColor(-14567680);
        actionButton.setBackgroundResource(R.drawable.shape_saoyisao2);
        actionButton.setText("继续收款");
    }

    /**
     * 收款失败显示
     */
    public void showFailureState() {
        //设置失败界面
        statusIcon.setImageResource(R.drawable.ic_cash_failed);
        titleView.setText("收款失败");
        titleView.setTextColor(-694941);
        actionButton.setBackgroundResource(R.drawable.shape_chongxin_pay);
        actionButton.setText("重新收款");
    }

    /**
     * 返回键事件
     */
    public void leftBtnClick(View view) {
        finish();
    }

}
