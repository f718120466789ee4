/*
 * Shows the splash layout for 2000 ms and then opens MainTabActivity and finishes. When the launch
 * intent has FLAG_ACTIVITY_BROUGHT_TO_FRONT, it finishes at once without showing anything, so the
 * running task comes forward instead.
 */
package com.bravelin.client.activity;

import android.content.Intent;
import android.os.Bundle;

import com.bravelin.client.DbBaseActivity;
import com.bravelin.client.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends DbBaseActivity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent i = getIntent();
		if ((i.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			// If we are brought to front then don't reenter...
			finish();
			return;
		}

		setContentView(R.layout.activity_welcome);

		final Timer splashTimer = new Timer();
		// The TimerTask runs on the Timer's own thread. this.cancel() cancels only this task,
		// which has already run once.
		splashTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				final Intent intent = new Intent(WelcomeActivity.this, MainTabActivity.class);
				startActivity(intent);
				finish();
				this.cancel();
			}
		}, 2000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(className);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(className);
		MobclickAgent.onResume(this);
	}

}
