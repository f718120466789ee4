/*
 * Collects a passenger's name and ID-card number, posts them to the server and reports the outcome
 * to the user and to the host activity. The host must be a DbBaseActivity that also implements
 * PassengerAddedListener; onAttach keeps it for toasts, loading indicators and the success
 * callback. While typing, afterTextChanged enables the add button only when the name and ID
 * lengths look plausible. A click validates the input and shows loading, then addPassenger sends
 * the request. Every response path hides the loading indicator again, and only code "0" clears the
 * form and notifies the listener.
 */
package com.bravelin.client.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.BaseFragment;
import com.bravelin.client.DbBaseActivity;
import com.bravelin.client.R;
import com.bravelin.client.beans.Contacts;
import com.bravelin.client.api.HttpHelper;
import com.bravelin.client.util2.BankCardTextWatcher;
import com.bravelin.client.util2.ErrorHandler;
import com.bravelin.client.util2.IdCardChecker;
import com.bravelin.client.widget.ClearEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class AddPasgerFragment extends BaseFragment implements TextWatcher {

	private CheckBox defaultCheckBox;
	private ClearEditText nameEditText;
	private ClearEditText idCardEditText;
	private Button addButton;
	private View rootView;
	private RelativeLayout defaultLayout;
	private DbBaseActivity activity;
	private PassengerAddedListener listener;
	/**
	 * Page name for the analytics start/end pair in onResume/onPause, and the log tag for
	 * exceptions.
	 */
	private final String tag = getClass().getSimpleName();

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	/**
	 * Needs initViews to have run first, because defaultCheckBox is assigned there.
	 */
	public void setDefaultPassenger(boolean isDefault) {
		defaultCheckBox.setChecked(isDefault);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Registered on both the name and ID fields, so a change to either one re-checks both.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// The name is not trimmed here, but the ID has its spaces removed so that grouping spaces
		// do not count toward the 18 characters.
		String name = nameEditText.getText().toString(), number = idCardEditText.getText().toString()
				.replaceAll(" ", "");
		if (name.length() >= 2 && number.length() == 18) {
			addButton.setEnabled(true);
		} else {
			addButton.setEnabled(false);
		}
	}

	/**
	 * Implemented by the host activity and called only after the server answers with code "0".
	 */
	public interface PassengerAddedListener {
		public void onPassengerAdded();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Activity activity) {
		// Both casts throw ClassCastException if the host activity is not a DbBaseActivity
		// implementing PassengerAddedListener.
		this.activity = (DbBaseActivity) activity;
		listener = (PassengerAddedListener) activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.frag_add_passengers, container, false);
		initViews(rootView);
		return rootView;
	}

	public void initViews(View rootView) {
		defaultLayout = (RelativeLayout) rootView.findViewById(R.id.rlayout_defpsg);
		defaultLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				defaultCheckBox.setChecked(!defaultCheckBox.isChecked());
			}
		});
		nameEditText = (ClearEditText) rootView.findViewById(R.id.et_add_passengers_name);
		idCardEditText = (ClearEditText) rootView.findViewById(R.id.et_add_passengers_idcard);
		idCardEditText.addTextChangedListener(new BankCardTextWatcher(idCardEditText));

		defaultCheckBox = (CheckBox) rootView.findViewById(R.id.cb_setdefpasger);
		// The box ignores direct taps and is toggled only through the surrounding row's click
		// listener.
		defaultCheckBox.setClickable(false);

		addButton = (Button) rootView.findViewById(R.id.btn_addpassenger);

		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = nameEditText.getText().toString().trim();
				// Spaces are stripped and letters uppercased, so an ID ending in lowercase "x" is
				// sent the same as one ending in "X".
				String idCardNum = idCardEditText.getText().toString().replaceAll(" ", "").trim().toUpperCase();
				boolean isDefault = defaultCheckBox.isChecked();

				if (TextUtils.isEmpty(name)) {
					activity.showToast("用户名不能为空");
				} else if (TextUtils.isEmpty(idCardNum)) {
					activity.showToast("身份证号不能为空");
				} else if ("".equals(IdCardChecker.validate(idCardNum))) {
					activity.showLoading("正在添加联系人...");
					// pType: 1 - default passenger, 0 - not default
					addPassenger(name, idCardNum, isDefault ? "1" : "0");
				} else {
					activity.showToast(IdCardChecker.validate(idCardNum));
				}
			}
		});

		nameEditText.addTextChangedListener(this);
		idCardEditText.addTextChangedListener(this);
		// The button stays disabled until afterTextChanged sees a name of at least 2 characters
		// and an 18-character ID.
		addButton.setEnabled(false);
	}

	/**
	 * The pType argument is "1" or "0", taken from the default checkbox.
	 */
	private void addPassenger(String pName, String pIdCard, String pType) {
		MobclickAgent.onEvent(activity, "passenger_btn_save");
		
		RequestParams params = HttpHelper.createDefaultParams(activity);
		params.put("pName", pName);
		params.put("pId", pIdCard);

		params.put("pType", pType);
		HttpHelper.post(getActivity(), "user/passenger/addPassenger.json", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					Log.d("addpassenger", response.toString());
					// getString throws if "code" is missing, and the catch block then reports it
					// as a server error.
					String code = response.getString("code");
					if (code.equals("0")) {
						activity.showToast("成功添加联系人");
						String data = response.optString("data");
						Contacts contacts = JSON.parseObject(data, Contacts.class);
						MobclickAgent.onEvent(activity, "ap_add_success");
						// Clearing the fields fires afterTextChanged, which disables the button
						// again.
						idCardEditText.setText("");
						nameEditText.setText("");
						listener.onPassengerAdded();
					} else if ("310".equals(code)) {
						activity.showToast("常用联系人已存在");
					} else if ("102".equals(code)) {
						activity.showToast("身份证格式不对");
					} else {
						ErrorHandler.handleError(code, response.optString("msg"), activity, 1110);
					}
				} catch (Exception e) {
					ErrorHandler.showServerError(e, activity);
					Log.e(tag, "Exception: " + Log.getStackTraceString(e));
				} finally {
					// Runs for every success-path outcome, including exceptions, so the loading
					// indicator shown on click is always removed.
					activity.hideLoading();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
				super.onFailure(statusCode, headers, e, response);
				ErrorHandler.showNetworkError(e, activity);
				// The failure path has no finally block, so the loading indicator is hidden here
				// explicitly.
				activity.hideLoading();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(tag);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(tag);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

}
