/*
 * Hosts a cash desk with two tabs in the R.id.fl container: an amount tab (MoneyInputFragment) and
 * a denomination tab (PaymentFragment), swapped by jine and miane. Results of activities started
 * with request codes 0 to 6 come back to onActivityResult, which reads or fills views inside a
 * tab's fragment. Codes 0 and 1 start GatherMoneyLoadingActivity to collect a payment, 2 to 5 fill
 * in a bar code or a comment, and 6 refreshes the denomination total. inputFragment and
 * totalFragment are the shared state that links those results to the tabs, so each code needs the
 * matching tab's fragment to be the one on screen.
 */
package com.bravelin.client.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravelin.client.R;
import com.bravelin.client.fragment.MoneyInputFragment;
import com.bravelin.client.fragment.PaymentFragment;

public class CashDeskActivity extends AppCompatActivity {
    private RelativeLayout headerLayout;
    private ImageButton headerLeftButton;
    private Button amountTabButton;
    private Button denominationTabButton;
    private Button headerRightButton;
    private FragmentManager fragmentManager;
    private PaymentFragment totalFragment;
    private MoneyInputFragment inputFragment;
    private FragmentTransaction transaction;
    private TextView amountEdit;
    /**
     * Holds the "result" extra of the latest successful result: a scanned bar or QR code, or the
     * text for a bar code or comment field.
     */
    private String result;
    public String tag = this.getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cashdesk_head);
        fragmentManager = getSupportFragmentManager();
        // A new input fragment is made on every create. It is attached only on a fresh start; on
        // restore it is replaced by the restored fragment when that fragment is not a
        // PaymentFragment.
        inputFragment = new MoneyInputFragment();
        // On a fresh start the amount tab is shown. After recreation the fragment manager has
        // already restored the previous tab, so only the references are picked up here.
        if (savedInstanceState == null) {
            transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fl, inputFragment);
            transaction.commit();
        } else if (fragmentManager.findFragmentById(R.id.fl) instanceof PaymentFragment) {
            // 重建时沿用恢复的标签页，扫码等结果交给它
            totalFragment = (PaymentFragment) fragmentManager.findFragmentById(R.id.fl);
        } else {
            // The restored fragment is cast to MoneyInputFragment whenever it is not a
            // PaymentFragment.
            inputFragment = (MoneyInputFragment) fragmentManager.findFragmentById(R.id.fl);
        }
        initViews();
    }

    //绑定控件
    private void initViews() {
        headerLayout = (RelativeLayout) findViewById(R.id.rl_headerButton);
        headerLeftButton = (ImageButton) findViewById(R.id.img_headerLeftButton);
        amountTabButton = (Button) findViewById(R.id.bt_jine);
        denominationTabButton = (Button) findViewById(R.id.bt_miane);
        headerRightButton = (Button) findViewById(R.id.bt_headerRightButton);
    }

    //定义左上角按钮的单击事件
    public void leftBtnClick(View v) {
        this.finish();
    }

    //定义右上角的单击事件
    public void rightBtnClick(View v) {
        Intent intent = new Intent(this, CollectionRecordActivity.class);
        startActivity(intent);
    }

    //金额标签的单击事件
    public void jine(View v) {
        // The tapped tab gets the highlight colour and a rounded background, and the other tab
        // goes back to grey text on a transparent background.
        denominationTabButton.setTextColor(0xff333333);
        denominationTabButton.setBackgroundColor(Color.TRANSPARENT);
        amountTabButton.setTextColor(0xff9b4421);
        amountTabButton.setBackgroundResource(R.drawable.shape_cash_bt_left_yellow);
        /**将该Fragment替换**/
        inputFragment = new MoneyInputFragment();
        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fl, inputFragment);
        transaction.commit();
    }

    //面额标签的单击事件
    public void miane(View v) {
        amountTabButton.setTextColor(0xff333333);
        amountTabButton.setBackgroundColor(Color.TRANSPARENT);
        denominationTabButton.setTextColor(0xff9b4421);
        denominationTabButton.setBackgroundResource(R.drawable.shape_cash_bt_right_yellow);
        /**将该Fragment替换**/
        totalFragment = new PaymentFragment();
        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fl, totalFragment);
        transaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // With RESULT_OK the extras of data are read directly, so the returning activity must
            // supply an intent that holds a "result" string.
            Bundle bundle = data.getExtras();
            result = bundle.getString("result");
            Log.i(tag, result);//条形码或二维码
            //金额标签：扫码后发起收款
            if (requestCode == 0) {
                // Codes 0, 2 and 3 read inputFragment's views, and codes 1, 4, 5 and 6 read
                // totalFragment's, so the matching fragment must still have a view.
                amountEdit = (TextView) inputFragment.getView().findViewById(R.id.et_shurumoney);
                TextView barCodeTextView = (TextView) inputFragment.getView().findViewById(R.id.tv_scan_bar_code);
                TextView commentsTextView = (TextView) inputFragment.getView().findViewById(R.id.tv_comments);
                View aliPayPay = inputFragment.getView().findViewById(R.id.iv_alipay);
                // The visibility of iv_alipay picks the method: visible gives "1", and hidden or
                // gone gives "2".
                String payMethod = "2";//默认微信付款
                if (aliPayPay.getVisibility() == View.VISIBLE) {
                    payMethod = "1";//支付宝付款
                }
                //收款金额
                String amount = amountEdit.getText().toString().trim();
                //扫描的条形码或二维码
                String authCode = result;
                // Every value goes as a string. amount is the trimmed text of the input field and
                // is not parsed or checked here.
                Intent jine_intent = new Intent(this, GatherMoneyLoadingActivity.class);
                jine_intent.putExtra("payMethod", payMethod);//付款方式
                jine_intent.putExtra("amount", amount);//金额
                jine_intent.putExtra("authCode", authCode);//条形码或二维码
                jine_intent.putExtra("barCode", barCodeTextView.getText().toString().trim());//条形码
                jine_intent.putExtra("commentMessage", commentsTextView.getText().toString().trim());//备注
                startActivity(jine_intent);
            }
            //面额标签：扫码后发起收款
            else if (requestCode == 1) {
                // On this tab the amount is the total shown by the denomination fragment, not a
                // typed value.
                TextView totalMoneyTextView = (TextView) totalFragment.getView().findViewById(R.id.tv_zongji_money);
                TextView barCodeTextView = (TextView) totalFragment.getView().findViewById(R.id.tv_scan_bar_code);
                TextView commentsTextView = (TextView) totalFragment.getView().findViewById(R.id.tv_comments);
                View aliPayPay = totalFragment.getView().findViewById(R.id.iv_alipay);
                String payMethod = "2";//默认微信付款
                if (aliPayPay.getVisibility() == View.VISIBLE) {
                    payMethod = "1";//支付宝付款
                }
                //总金额
                String amount = totalMoneyTextView.getText().toString().trim();
                //扫描的条形码或二维码
                String authCode = result;
                Intent miane_intent = new Intent(this, GatherMoneyLoadingActivity.class);
                miane_intent.putExtra("payMethod", payMethod);//付款方式
                miane_intent.putExtra("amount", amount);//金额
                miane_intent.putExtra("authCode", authCode);//条形码或二维码
                miane_intent.putExtra("barCode", barCodeTextView.getText().toString().trim());//条形码
                miane_intent.putExtra("commentMessage", commentsTextView.getText().toString().trim());//备注
                startActivity(miane_intent);
            }
            //金额标签：填入条形码
            else if (requestCode == 2) {
                TextView barCodeTextView = (TextView) inputFragment.getView().findViewById(R.id.tv_scan_bar_code);
                TextView barCodeHint = (TextView) inputFragment.getView().findViewById(R.id.tv_scan_bar_code_hint);
                // Once a value is present, the hint label is changed to a plain caption in front
                // of it.
                barCodeHint.setText("条形码：");
                barCodeTextView.setText(result);
            }
            //金额标签：填入备注
            else if (requestCode == 3) {
                TextView commentsTextView = (TextView) inputFragment.getView().findViewById(R.id.tv_comments);
                TextView commentsHint = (TextView) inputFragment.getView().findViewById(R.id.tv_comments_hint);
                commentsHint.setText("备注：");
                commentsTextView.setText(result);
            }
            //面额标签：填入条形码
            else if (requestCode == 4) {
                TextView barCodeTextView = (TextView) totalFragment.getView().findViewById(R.id.tv_scan_bar_code);
                TextView barCodeHint = (TextView) totalFragment.getView().findViewById(R.id.tv_scan_bar_code_hint);
                barCodeHint.setText("条形码：");
                barCodeTextView.setText(result);
            }
            //面额标签：填入备注
            else if (requestCode == 5) {
                TextView commentsTextView = (TextView) totalFragment.getView().findViewById(R.id.tv_comments);
                TextView commentsHint = (TextView) totalFragment.getView().findViewById(R.id.tv_comments_hint);
                commentsHint.setText("备注：");
                commentsTextView.setText(result);
            }
            //面额标签：刷新总计
            else if (requestCode == 6) {
                // The prices are reloaded (their counts start again at 0), then the total is
                // recomputed from them.
                totalFragment.loadPrices();
                totalFragment.updateTotal();
            }
        }
    }
}
