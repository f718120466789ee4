/*
 * Edits one saved passenger passed in the Intent as a Contacts object. It fills the name and ID
 * card fields, lets the user toggle the default flag, and posts an update or, after confirmation,
 * a delete to the server. The activity watches both fields itself and enables Save only when the
 * name has at least two characters and the ID card, without spaces, has eighteen. On Save the
 * input is normalised and checked, and the ID checker is skipped when name and number are
 * unchanged. Both requests finish with RESULT_OK on code "0", and the loading indicator is hidden
 * on every outcome.
 */
package com.bravelin.client.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.beans.Contacts;
import com.bravelin.client.util2.FormatUtils;
import com.bravelin.client.util2.BankCardTextWatcher;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.util2.HtmlMessages;
import com.bravelin.client.util2.IdCardChecker;
import com.bravelin.client.view.CustomAlertDialog;
import com.bravelin.client.view.CustomToast;
import com.bravelin.client.widget.ClearEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * 修改常用乘车人
 */
public class EditPassengersActivity extends HeaderActivity implements TextWatcher {

    private ClearEditText nameInput;// 姓名输入框
    private ClearEditText idCardInput;// 证件号输入框
    private Context context;
    /**
     * Values loaded from the Intent; checkInput compares against them to decide whether the ID
     * card needs checking.
     */
    private String originalName;
    private String originalIdCard;
    private Button saveButton;
    private Contacts contact;
    private CheckBox defaultCheck;
    private RelativeLayout defaultLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editpassenger);
        context = this;
        // initViews must run first: loadContact writes into the inputs, and those setText calls
        // fire afterTextChanged, which sets the Save button for the loaded data.
        initViews();
        loadContact();
    }

    /**
     * 初始化控件
     */
    private void loadContact() {
        // Requires a Contacts extra under "user"; every later request takes its passenger id from
        // this object.
        contact = (Contacts) this.getIntent().getSerializableExtra("user");
        originalIdCard = contact.getCyusercard();
        originalName = contact.getCyusername();
        setHeaderTitle("编辑乘客");
        showRightButton("删除");
        Button btn = getRightButton();
        btn.setTextColor(0xFFFF5B45);
        btn.setTextSize(16);
        // Keeps the other padding and sets the right side to 19 dp converted to pixels.
        btn.setPadding(btn.getPaddingLeft(), btn.getPaddingTop(), FormatUtils.dipToPx(this, 19), btn.getPaddingBottom());

        nameInput.setText(originalName);
        idCardInput.setText(FormatUtils.formatIdCard(originalIdCard));
        // pType 1 marks the default passenger; the same flag is sent back as "1" or "0" on save.
        if (1 == contact.getpType()) {
            defaultCheck.setChecked(true);
        } else {
            defaultCheck.setChecked(false);
        }

    }

    /**
     * 绑定控件
     */
    private void initViews() {
        defaultLayout = (RelativeLayout) findViewById(R.id.rlayout_defpsg);
        defaultLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The whole row toggles the box; the box itself is made unclickable below, so this
                // listener is the only way to change it.
                defaultCheck.setChecked(!defaultCheck.isChecked());

            }
        });
        nameInput = (ClearEditText) findViewById(R.id.et_edit_passengers_name);
        idCardInput = (ClearEditText) findViewById(R.id.et_edit_passengers_idcard);
        idCardInput.addTextChangedListener(new BankCardTextWatcher(idCardInput));
        saveButton = (Button) findViewById(R.id.btn_edit_passengers_save);
        defaultCheck = (CheckBox) findViewById(R.id.cb_setdefpasger);

        defaultCheck.setClickable(false);
        // Stays disabled until afterTextChanged finds a name and number of valid length.
        saveButton.setEnabled(false);
        nameInput.addTextChangedListener(this);
        // Both fields share this activity as watcher, so an edit to either re-evaluates Save from
        // both values.
        idCardInput.addTextChangedListener(this);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString().trim();
                // Spaces are removed and letters uppercased, so a lower-case x becomes X before it
                // is compared and sent.
                String idcard = idCardInput.getText().toString().trim().replaceAll(" ", "").toUpperCase();
                boolean flag = defaultCheck.isChecked();

                if (checkInput(name, idcard)) {
                    showLoading("提交信息中...");
                    updatePassenger(contact.getCyuserid(), name, idcard, flag ? "1" : "0");
                }

            }
        });
    }

    /**
     * 修改联系人数据
     */
    private void updatePassenger(String userid, String name, String idcard, String pType) {
        // Records an analytics event before the request is built.
        MobclickAgent.onEvent(this, "editpassenger_btn_save");
        RequestParams params = HttpHelper.createDefaultParams(EditPassengersActivity.this);
        params.put("passengerId", userid);
        params.put("name", name);
        params.put("id", idcard);
        params.put("pType", pType);

        HttpHelper.post(this, "user/passenger/updatePassenger.json", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                super.onSuccess(statusCode, headers, res);
                try {
                    Log.d("updatepassenger", res.toString());
                    String code = res.getString("code");
                    if (code.equals("0")) {
                        showToast("乘客信息更新成功");
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        ErrorHandler.handleError(code, res.optString("msg"), EditPassengersActivity.this, 1110);
                    }
                } catch (Exception e) {
                    Log.e(className, "Exception: " + Log.getStackTraceString(e));
                } finally {
                    // hideLoading runs in finally, so the indicator clears on success, on error
                    // codes and on exceptions alike.
                    hideLoading();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ErrorHandler.showNetworkError(throwable, getApplicationContext());
                hideLoading();
            }
        });
    }

    /**
     * Returns false with a toast for an empty name or number. If both equal the loaded values, the
     * ID checker is skipped; otherwise IdCardChecker.validate must return an empty string, and any
     * other string is shown as the error.
     */
    private boolean checkInput(String name, String idcard) {
        if (TextUtils.isEmpty(name)) {
            CustomToast.createToast(getApplicationContext(), "用户名不能为空", Toast.LENGTH_SHORT).show();
            return false;
        } else if (TextUtils.isEmpty(idcard)) {
            CustomToast.createToast(context, "身份证号不能为空", Toast.LENGTH_SHORT).show();
            return false;
        } else if(name.equals(originalName) && idcard.equals(originalIdCard)){
            return true;
        }else if (!"".equals(IdCardChecker.validate(idcard))) {
            showToast(IdCardChecker.validate(idcard));
            return false;
        }
        return true;
    }

    /**
     * 点击上下文标题栏删除按钮
     */
    @Override
    public void rightBtnClick(View view) {
        // After the header's own handling it asks for confirmation; only the positive button
        // starts the delete, and cancelling just closes the dialog.
        super.rightBtnClick(view);

        CustomAlertDialog alertDialog = new CustomAlertDialog(EditPassengersActivity.this);
        alertDialog.setMessage(HtmlMessages.buildDeleteDriverMessage(contact.getCyusername()));
        alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Loading is shown here, before the request, and hidden in the response handlers.
                showLoading("正在删除...");
                deletePassenger();
            }
        });
        alertDialog.show();

    }

    /**
     * 删除乘客
     */
    public void deletePassenger() {
        // Sends only the passenger id; on code "0" it returns RESULT_OK and closes, with no
        // success toast, unlike the update.
        MobclickAgent.onEvent(EditPassengersActivity.this, "editpassenger_btn_del");
        RequestParams params = HttpHelper.createDefaultParams(EditPassengersActivity.this);
        params.put("passengerId", contact.getCyuserid());
        HttpHelper.post(this, "user/passenger/deletePassenger.json", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                super.onSuccess(statusCode, headers, res);
                try {
                    Log.d("delpassenger", res.toString());
                    String code = res.getString("code");
                    if (code.equals("0")) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        ErrorHandler.handleError(code, res.optString("msg"), EditPassengersActivity.this, 1110);
                    }
                } catch (Exception e) {
                    Log.e(className, "Exception: " + Log.getStackTraceString(e));
                } finally {
                    hideLoading();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ErrorHandler.showNetworkError(throwable, getApplicationContext());
                hideLoading();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the start and resume calls in onResume, so the analytics library can time
        // this page.
        MobclickAgent.onPageEnd(className);// 统计页面
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(className);// 统计页面
        MobclickAgent.onResume(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String name = nameInput.getText().toString();
        String idcard = idCardInput.getText().toString().replaceAll(" ", "").trim();
        // Length checks use the untrimmed name and the space-free number: a two-letter name with
        // an 18-character number enables Save, while a one-letter name or a 17-character number
        // does not.
        if (name.length() >= 2 && idcard.length() == 18) {
            saveButton.setEnabled(true);
        } else {
            saveButton.setEnabled(false);
        }
    }

}
