/*
 * Shows the about screen. After the header is set up, it reads the app label from the package
 * manager and the version name from AppUtils, prefixed with "版本", into two text views.
 */
package com.bravelin.client.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.db.AppUtils;

/**
 * 关于：应用名称和版本号
 */
public class AboutActivity extends HeaderActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setHeaderTitle("关于我们");
		hideRightButton();

		((TextView) findViewById(R.id.tv_about_name)).setText(getApplicationInfo().loadLabel(getPackageManager()));
		((TextView) findViewById(R.id.tv_about_version)).setText("版本 " + AppUtils.getAppVersionName(this));
	}
}
