/*
 * Hosts the add-passenger form under a plain header with no right button. When the fragment calls
 * onPassengerAdded, the screen returns RESULT_OK to its caller and finishes.
 */
package com.bravelin.client.activity;

import android.os.Bundle;

import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.fragment.AddPasgerFragment;

/**
 * 添加乘客. The form is AddPasgerFragment; a saved passenger returns RESULT_OK.
 */
public class AddpassengerActivity extends HeaderActivity implements
		AddPasgerFragment.PassengerAddedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_passenger);
		setHeaderTitle("添加乘客");
		hideRightButton();
	}

	@Override
	public void onPassengerAdded() {
		setResult(RESULT_OK);
		finish();
	}
}
