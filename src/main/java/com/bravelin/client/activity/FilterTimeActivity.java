/*
 * Lets the user pick one time-of-day filter from four rows, each wrapping a checkbox tagged 0 to
 * 3. The caller's "time" extra pre-checks the matching box. Tapping a row checks only that box,
 * returns its tag as "time" with RESULT_OK and closes the screen. Tapping the spare area closes
 * with no result.
 */
package com.bravelin.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.bravelin.client.DbBaseActivity;
import com.bravelin.client.R;

public class FilterTimeActivity extends DbBaseActivity {
	RelativeLayout morningLayout;
	RelativeLayout afternoonLayout;
	RelativeLayout nightLayout;
	RelativeLayout allLayout;
	CheckBox morningCheckBox;
	CheckBox afternoonCheckBox;
	CheckBox nightCheckBox;
	CheckBox allCheckBox;
	private View spaceView;
	int selectedTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter_time);
		// bindViews must run first, because both the listeners and the initial state use the
		// fields it sets.
		bindViews();
		bindListeners();
		initCheckedState();
	}

	void initCheckedState() {
		// Each tag holds the code returned to the caller, and the tags must match the values
		// tested below.
		allCheckBox.setTag(0);
		morningCheckBox.setTag(1);
		afternoonCheckBox.setTag(2);
		nightCheckBox.setTag(3);

		Intent intent = this.getIntent();
		// The extra defaults to 0 when it is absent, which checks the all box. A value outside 0
		// to 3 leaves every box unchecked.
		int ctime = intent.getIntExtra("time", 0);
		if (ctime == 0) {
			allCheckBox.setChecked(true);
		} else if (ctime == 1) {
			morningCheckBox.setChecked(true);
		} else if (ctime == 2) {
			afternoonCheckBox.setChecked(true);
		} else if (ctime == 3) {
			nightCheckBox.setChecked(true);
		}
	}

	private void bindViews() {
		allCheckBox = (CheckBox) findViewById(R.id.cb_all);
		morningCheckBox = (CheckBox) findViewById(R.id.cb_moning);
		afternoonCheckBox = (CheckBox) findViewById(R.id.cb_afternoon);
		nightCheckBox = (CheckBox) findViewById(R.id.cb_night);
		morningLayout = (RelativeLayout) findViewById(R.id.crl_moning);
		afternoonLayout = (RelativeLayout) findViewById(R.id.crl_afternoon);
		nightLayout = (RelativeLayout) findViewById(R.id.crl_night);
		allLayout = (RelativeLayout) findViewById(R.id.crl_all);
		spaceView = findViewById(R.id.spaceview);
	}

	private void bindListeners() {
		morningLayout.setOnClickListener(new TimeOptionClickListener(
				morningCheckBox));
		afternoonLayout.setOnClickListener(new TimeOptionClickListener(
				afternoonCheckBox));
		nightLayout
				.setOnClickListener(new TimeOptionClickListener(nightCheckBox));
		allLayout.setOnClickListener(new TimeOptionClickListener(allCheckBox));

		spaceView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
	}

	private void uncheckAll() {
		morningCheckBox.setChecked(false);
		afternoonCheckBox.setChecked(false);
		nightCheckBox.setChecked(false);
		allCheckBox.setChecked(false);
	}

	private class TimeOptionClickListener implements View.OnClickListener {
		CheckBox checkBox;

		public TimeOptionClickListener(CheckBox chBox) {
			checkBox = chBox;
		}

		@Override
		public void onClick(View v) {
			// The other boxes are cleared first, so exactly one is checked when the screen closes.
			uncheckAll();
			checkBox.setChecked(true);
            // The tag goes from Integer back to int through its string form; for example, the
            // afternoon box gives 2, then "2", then 2.
            int ctime =Integer.parseInt( checkBox.getTag().toString()); 
          
            Intent data  =  new Intent();
            data.putExtra("time", ctime);
            setResult(Activity.RESULT_OK, data);
            finish();
		}

	}

}
