/*
 * Lets the user edit or delete one saved passenger, which arrives through the "user" intent extra.
 * onCreate finds the views and wires their listeners in initViews, then fills them in
 * loadPassenger. A text watcher keeps the save button enabled only while the name has at least two
 * characters and the card has 18 once spaces are removed. Saving goes from SaveClickListener
 * through validate to updatePassenger, and UpdateResponseHandler closes the screen on success.
 * Deleting goes from the header's right button through a confirmation dialog to deletePassenger
 * and DeleteResponseHandler. Both requests send the passenger's id, and both end with RESULT_OK
 * when the server replies with code "0".
 */
package com.bravelin.client.activity;

import android.app.AlertDialog;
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
import android.widget.Toast;

import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.beans.Contacts;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.util2.BankCardTextWatcher;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.util2.FormatUtils;
import com.bravelin.client.util2.HtmlMessages;
import com.bravelin.client.util2.IdCardChecker;
import com.bravelin.client.widget.ClearEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class EditPassengers extends HeaderActivity implements TextWatcher {

    ClearEditText nameEdit;
    ClearEditText cardEdit;
    /**
     * Loaded once from the intent in loadPassenger; its id is the passengerId for both the update
     * request and the delete request.
     */
    Contacts passenger;
    CheckBox typeCheckBox;
    private Context context;

    /**
     * The name and card exactly as loaded, before formatting. validate compares the edited values
     * against them, so an unchanged pair skips the ID check.
     */
    private String originalName;
    private String originalCard;
    private Button saveButton;

    /**
     * Posts the edited passenger asynchronously, and the reply arrives in UpdateResponseHandler.
     * cyUserID goes out as passengerId and the card number as id. pType is "1" when the type box
     * is checked and "0" otherwise.
     */
    final void updatePassenger(String cyUserID, String cyUserName, String id, String pType) {
        MobclickAgent.onEvent(this, "editpassenger_btn_save");
        RequestParams params = HttpHelper.createDefaultParams(this);
        params.put("passengerId", cyUserID);
        params.put("name", cyUserName);
        params.put("id", id);
        params.put("pType", pType);
        HttpHelper.post(this, "user/passenger/updatePassenger.json", params, new UpdateResponseHandler(this));
    }

    /**
     * Shows a toast and returns false for an empty name or card. If both equal the loaded values,
     * it passes without calling IdCardChecker, so a user who only toggles the type box can still
     * save; an unchanged name and card return true at once. Otherwise any non-empty checker
     * message fails the check.
     */
    final boolean validate(String name, String card) {
        boolean pass = false;
        if (TextUtils.isEmpty(name))
            Toast.makeText(getApplicationContext(), "用户名不能为空", Toast.LENGTH_SHORT).show();
        else if (TextUtils.isEmpty(card))
            Toast.makeText(context, "身份证号不能为空", Toast.LENGTH_SHORT).show();
        else if (name.equals(originalName) && card.equals(originalCard)) {
            pass = true;
        } else {
            String validateMsg = IdCardChecker.validate(card);
            // Any non-empty message from the checker blocks the save and is shown as a toast.
            if (!"".equals(validateMsg)) {
                showToast(validateMsg);
                pass = false;
            } else {
                pass = true;
            }
        }
        return pass;
    }

    /**
     * Must run after initViews, because it writes into the edit fields, and the intent must carry
     * a Contacts under "user". Setting the field text fires afterTextChanged, so a loaded
     * passenger with a name and card of valid length enables save straight away. The card is shown
     * through FormatUtils.formatIdCard, and its spaces are removed again before sending.
     */
    private void loadPassenger() {
        passenger = (Contacts) getIntent().getSerializableExtra("user");
        originalCard = passenger.getCyusercard();
        originalName = passenger.getCyusername();
        setHeaderTitle("编辑乘车人");
        showRightButton("删除");
        nameEdit.setText(originalName);
        cardEdit.setText(FormatUtils.formatIdCard(originalCard));
        // Only pType 1 ticks the box; any other value leaves it clear. Saving sends the box state
        // back as "1" or "0".
        if (passenger.getpType() == 1)
            typeCheckBox.setChecked(true);
        else
            typeCheckBox.setChecked(false);
    }

    /**
     * The save button starts disabled and only afterTextChanged enables it. The card field
     * registers the BankCardTextWatcher before this activity's watcher.
     */
    private void initViews() {
        nameEdit = (ClearEditText) findViewById(R.id.namenorder);
        cardEdit = (ClearEditText) findViewById(R.id.idcodenorder);
        cardEdit.addTextChangedListener(new BankCardTextWatcher(cardEdit));
        saveButton = (Button) findViewById(R.id.ticketenquiries);
        typeCheckBox = (CheckBox) findViewById(R.id.passenger_type);
        saveButton.setEnabled(false);
        nameEdit.addTextChangedListener(this);
        cardEdit.addTextChangedListener(this);
        saveButton.setOnClickListener(new SaveClickListener(this));
    }

    /**
     * Shared by both fields, it recomputes from their full text rather than from s. Spaces are
     * stripped from the card first, so a formatted 22-character entry with 4 spaces counts as 18
     * and, with a name of at least 2 characters, enables save. The name is not trimmed here,
     * although SaveClickListener trims it.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String name = nameEdit.getText().toString();
        String card = cardEdit.getText().toString().replaceAll(" ", "").trim();
        if (name.length() >= 2 && card.length() == 18) {
            saveButton.setEnabled(true);
        } else {
            saveButton.setEnabled(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    /**
     * Sends only the passenger id; it is reached from ConfirmDeleteListener after the user
     * confirms.
     */
    public void deletePassenger() {
        MobclickAgent.onEvent(this, "editpassenger_btn_del");
        RequestParams params = HttpHelper.createDefaultParams(this);
        params.put("passengerId", passenger.getCyuserid());
        HttpHelper.post(this, "user/passenger/deletePassenger.json", params, new DeleteResponseHandler(this));
    }

    /**
     * initViews must come before loadPassenger. context is set before either, so the dialog and
     * the toasts can use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_passengers);
        context = this;
        initViews();
        loadPassenger();
    }

    @Override
    protected void onPause() {
        // Ends the same analytics page that onResume starts, which keeps the page start and end
        // calls paired.
        super.onPause();
        String pageName = "page_passengeredit";
        MobclickAgent.onPageEnd(pageName);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String pageName = "page_passengeredit";
        MobclickAgent.onPageStart(pageName);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Opens a confirmation dialog that names the passenger; nothing is deleted until its positive
     * button is pressed.
     */
    @Override
    public void rightBtnClick(View btn) {
        super.rightBtnClick(btn);
        // Deleting goes through this confirmation dialog; its two buttons are handled by
        // CancelDeleteListener and ConfirmDeleteListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(HtmlMessages.buildDeleteDriverMessage(passenger.getCyusername()));
        builder.setNegativeButton("取消", new CancelDeleteListener(this));
        builder.setPositiveButton("确定", new ConfirmDeleteListener(this));
        builder.create().show();
    }

    /**
     * Save button: the card is sent without the spaces the formatter inserts.
     */
    static class SaveClickListener implements View.OnClickListener {
        private final EditPassengers activity;

        SaveClickListener(EditPassengers activity) {
            this.activity = activity;
        }

        /**
         * Removes the formatter's spaces and upper-cases the card, so a trailing lowercase x is
         * sent as X. The name is trimmed before it is checked and sent, and the update is
         * submitted only if validate passes.
         */
        @Override
        public void onClick(View v) {
            String name = activity.nameEdit.getText().toString().trim();
            String card = activity.cardEdit.getText().toString().replaceAll(" ", "").trim().toUpperCase();
            if (activity.validate(name, card)) {
                activity.updatePassenger(activity.passenger.getCyuserid(), name, card,
                        activity.typeCheckBox.isChecked() ? "1" : "0");
            }
        }
    }

    /**
     * Update response: code "0" closes the screen with RESULT_OK.
     */
    static class UpdateResponseHandler extends JsonHttpResponseHandler {
        private final EditPassengers activity;

        UpdateResponseHandler(EditPassengers activity) {
            this.activity = activity;
        }

        /**
         * On code "0" it shows a toast, sets RESULT_OK and finishes. Any other code goes to
         * ErrorHandler.handleError with the server's msg, and the screen stays open. A reply
         * without "code" makes getString throw, and that exception is only logged.
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
            super.onSuccess(statusCode, headers, res);
            try {
                Log.d("updatepassenger", res.toString());
                String code = res.getString("code");
                if (code.equals("0")) {
                    activity.showToast("乘客信息更新成功");
                    activity.setResult(RESULT_OK);
                    activity.finish();
                } else {
                    ErrorHandler.handleError(code, res.optString("msg"), activity, 1110);
                }
            } catch (Exception e) {
                Log.e(activity.className, "Exception: " + Log.getStackTraceString(e));
            }
        }

        /**
         * Transport or HTTP failures show a network error toast through the application context,
         * and the screen stays open for another attempt.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            ErrorHandler.showNetworkError(throwable, activity.getApplicationContext());
        }
    }

    /**
     * Takes the activity only to match the other listeners; pressing cancel just closes the
     * dialog.
     */
    static class CancelDeleteListener implements DialogInterface.OnClickListener {
        CancelDeleteListener(EditPassengers activity) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    static class ConfirmDeleteListener implements DialogInterface.OnClickListener {
        private final EditPassengers activity;

        ConfirmDeleteListener(EditPassengers activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The dialog is closed before the asynchronous delete request starts.
            dialog.dismiss();
            activity.deletePassenger();
        }
    }

    /**
     * Delete response: code "0" closes the screen with RESULT_OK.
     */
    static class DeleteResponseHandler extends JsonHttpResponseHandler {
        private final EditPassengers activity;

        DeleteResponseHandler(EditPassengers activity) {
            this.activity = activity;
        }

        /**
         * Handles the reply as UpdateResponseHandler does, except that a successful delete closes
         * the screen without a toast.
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
            super.onSuccess(statusCode, headers, res);
            try {
                Log.d("delpassenger", res.toString());
                String code = res.getString("code");
                if (code.equals("0")) {
                    activity.setResult(RESULT_OK);
                    activity.finish();
                } else {
                    ErrorHandler.handleError(code, res.optString("msg"), activity, 1110);
                }
            } catch (Exception e) {
                Log.e(activity.className, "Exception: " + Log.getStackTraceString(e));
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            ErrorHandler.showNetworkError(throwable, activity.getApplicationContext());
        }
    }
}
