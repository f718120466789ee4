/*
 * Collects a money amount for collecting payment by payment code, shows which of two payment
 * options the launching intent allows, and opens the scanner or the comments screen through the
 * host activity. The allowed options come as comma-separated codes in the intent extra
 * "payMethods", read in onCreate and turned into visibility flags in onCreateView, so that order
 * matters. A text watcher trims the amount as it is typed and recolours the scan button. Tapping
 * scan checks the amount, and amounts over 200 first go through ConfirmDialog, whose onResult
 * callback then starts the scan.
 */
package com.bravelin.client.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.client.R;
import com.bravelin.client.activity.CashDeskActivity;
import com.bravelin.client.activity.CommentsMessage;
import com.bravelin.client.view.ConfirmDialog;
import com.erliang.lib.zxing.activity.CaptureActivity;

/**
 * 收款码支付 输入金额的页面
 */

public class MoneyInputFragment extends Fragment implements ConfirmDialog.ResultCallback {

    private EditText amountInput;
    private RelativeLayout alipayLayout, wechatLayout;
    private ImageView alipayIcon, wechatIcon;
    private Button scanButton;
    private RelativeLayout barCodeLayout, commentsLayout;
    private TextView commentsText;

    /**
     * Set only in onCreateView, from codes "1" and "2" in payMethodArray.
     */
    boolean alipayEnabled = false, wechatEnabled = false;

    /**
     * Host activity cast in onCreateView; onDetach uses it to reach the input method service.
     */
    public CashDeskActivity cashDeskActivity;

    private String [] payMethodArray;
    private String payMethodsParam;

    public MoneyInputFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the extra is missing, getStringExtra returns null and the split below throws.
        payMethodsParam = getActivity().getIntent().getStringExtra("payMethods");
        // For example "1,2" splits to ["1","2"], which enables both options.
        payMethodArray = payMethodsParam.split(",");//拆分
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cashDeskActivity = (CashDeskActivity) getActivity();
        View view = View.inflate(getActivity(), R.layout.fragment_shurujine, null);
        amountInput = (EditText)view.findViewById(R.id.et_shurumoney);
        alipayLayout = (RelativeLayout)view.findViewById(R.id.rl_alipay);
        wechatLayout = (RelativeLayout)view.findViewById(R.id.rl_wechat);

        alipayIcon = (ImageView)view.findViewById(R.id.iv_alipay);
        wechatIcon = (ImageView)view.findViewById(R.id.iv_wechat);

        barCodeLayout = (RelativeLayout)view.findViewById(R.id.rl_bar_code);

        commentsLayout = (RelativeLayout)view.findViewById(R.id.rl_comments);
        commentsText = (TextView)view.findViewById(R.id.tv_comments);

        amountInput.setInputType(InputType.TYPE_CLASS_PHONE);
        amountInput.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        scanButton = (Button)view.findViewById(R.id.bt_saoyisao);

        //1 - alipay 2 - weixin
        for (int i = 0; i<payMethodArray.length; i++) {
            if ("1".equals(payMethodArray[i])) {
                alipayEnabled = true;
            }else if ("2".equals(payMethodArray[i])) {
                wechatEnabled = true;
            }
        }

        //判断传进来的类型中有没有包含alipay和weixin
        if (alipayEnabled) {
            alipayLayout.setVisibility(View.VISIBLE);
            alipayIcon.setVisibility(View.VISIBLE);
        }else {
            alipayLayout.setVisibility(View.GONE);
            alipayIcon.setVisibility(View.GONE);
        }

        // When enabled, only the layout is made visible here; wechatIcon keeps its layout default
        // until wechatLayout is tapped.
        if (wechatEnabled){
            wechatLayout.setVisibility(View.VISIBLE);
        }else {
            wechatLayout.setVisibility(View.GONE);
            wechatIcon.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        amountInput.addTextChangedListener(new AmountTextWatcher());

        // The keyboard is toggled 300 ms later, after the view is laid out; the getActivity()
        // check covers the fragment being detached during that delay.
        amountInput.postDelayed(new Runnable() {

            @Override
            public void run() {
                amountInput.setFocusable(true);
                if (getActivity() != null) {
                    InputMethodManager imm =
                            (InputMethodManager) getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }

        }, 300);


        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String input = amountInput.getText().toString().trim();
                if (!TextUtils.isEmpty(input)) {
                    // A length of 1 from the dot to the end means the input ends in "."; for
                    // example "12." gets two zeros appended, from length 1 up to 2, giving
                    // "12.00".
                    if (input.contains(".")) {
                        int indexOf = input.indexOf(".");
                        int length = input.length() - indexOf;
                        if (length < 2) {
                            for (int i = length; i < 3; i++) {
                                input = input + "0";
                                Log.i("money", input);
                            }
                            amountInput.setText(input);
                            amountInput.setSelection(amountInput.getText().length());
                        }
                    }
                    //判断是否大于200
                    double amount = Double.parseDouble(input);
                    if (amount > 200) {
                        // Request code 0 is passed, but onResult starts the scan whenever the
                        // result is true, without checking it.
                        ConfirmDialog confirmDialog = new ConfirmDialog(cashDeskActivity,
                                "请确认你的收款金额", input, true, 0, MoneyInputFragment.this);
                        confirmDialog.show();
                    } else if (amount < 0.01) {
                        Toast.makeText(getActivity(), "最低收款金额为0.01元", Toast.LENGTH_SHORT).show();
                    } else {
                        // Amounts from 0.01 up to 200 go straight to the scanner.
                        startScanActivity(0);
                    }
                } else {
                    Toast.makeText(getActivity(), "请先输入金额！", Toast.LENGTH_SHORT).show();
                }

            }
        });


        // Tapping an option only changes backgrounds and icons; the choice is not stored in any
        // field of this class.
        alipayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alipayLayout.setBackgroundResource(R.drawable.shape_cash_money);
                alipayIcon.setVisibility(View.VISIBLE);
                wechatLayout.setBackgroundResource(R.drawable.shape_white);
                wechatIcon.setVisibility(View.GONE);
                Log.i("alipay", "支付宝");
            }
        });

        wechatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wechatLayout.setBackgroundResource(R.drawable.shape_cash_money);
                wechatIcon.setVisibility(View.VISIBLE);
                alipayLayout.setBackgroundResource(R.drawable.shape_white);
                alipayIcon.setVisibility(View.GONE);
                Log.i("wechat", "微信");
            }
        });

        barCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 2 starts the same scanner as the amount path, which uses 0, so the
                // host can tell the two cases apart.
                startScanActivity(2);
            }
        });


        commentsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current comment text is passed along so the comments screen can show it for
                // editing.
                String comments = commentsText.getText().toString().trim();
                startCommentsActivity(comments);
            }
        });
    }




    @Override
    public void onDetach() {

        // Clears the amount so that no value remains in the field.
        amountInput.setText("");

        if(getActivity() != null){
            InputMethodManager imm =
                    (InputMethodManager) cashDeskActivity.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard opened in onActivityCreated, using the input field's window
            // token.
            imm.hideSoftInputFromWindow(amountInput.getWindowToken(), 0);
            super.onDetach();
        }
    }

    /**
     * Keeps the button styling in step with the input and limits the amount's length while it is
     * typed.
     */
    class AmountTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
               // Non-empty text shows the active colours and empty text shows grey. The text is
               // not checked for being a valid number here.
               if (!TextUtils.isEmpty(s)) {
                scanButton.setTextColor(0xff9b4421);
                scanButton.setBackgroundResource(R.drawable.shape_saoyisao2);
            }else {
                scanButton.setTextColor(0xffc1c1c1);
                scanButton.setBackgroundResource(R.drawable.shape_saoyisao1);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            int indexOf = text.indexOf(".");
            // The Editable is changed in place. That calls the watcher again, and the second pass
            // finds nothing more to remove.
            if (indexOf > 0) {
                int length = text.length() - indexOf - 1;
                if (length > 2) {
                    // For example, in "12.345" the dot is at index 2 and three digits follow, so
                    // the character at index 5 is removed, leaving "12.34".
                    s.delete(indexOf + 3, indexOf + 4);
                }
            }else {
                // With no dot, or with a dot at index 0, text is capped at four characters:
                // "12345" loses the character at index 4 and becomes "1234", even if the cursor
                // was elsewhere.
                if (text.length() > 4) {
                    s.delete(4, 4 + 1);
                }
            }
        }
    }

    public void startScanActivity(int requestCode) {
        Intent intent = new Intent(getActivity(), CaptureActivity.class);
        // The host activity starts the scanner, so its onActivityResult gets the result, not this
        // fragment's.
        getActivity().startActivityForResult(intent, requestCode);
    }

    //跳转到备注页面
    public void startCommentsActivity(String commentsMsg) {
        Intent intent = new Intent(getActivity(), CommentsMessage.class);
        intent.putExtra("commentMsg", commentsMsg);
        // Request code 3 marks results returned from the comments screen.
        getActivity().startActivityForResult(intent, 3);
    }

    @Override
    public void onResult(int requestCode, boolean result) {
        if (result == true){
            startScanActivity(0);
        }
    }
}
