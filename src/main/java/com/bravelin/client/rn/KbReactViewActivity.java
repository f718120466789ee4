/*
 * Shows a React Native root view inside a header activity. onCreate takes the component and the
 * title from the extras and starts the component on the app's shared ReactInstanceManager. The
 * pause and resume callbacks pass the host lifecycle on to that manager, and onDestroy unmounts
 * the view. Every activity result is rebroadcast as a login result.
 */
package com.bravelin.client.rn;

import android.content.Intent;
import android.os.Bundle;

import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

/**
 * Full-screen React view for one component. Extras: "key_component_name" (the registered JS
 * component, IndexContainer when absent), "key_title" (header title); all extras are also the
 * component's launch props.
 */
public class KbReactViewActivity extends HeaderActivity implements DefaultHardwareBackBtnHandler {

	private ReactRootView reactRootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kb_react_view);
		hideRightButton();

		// getExtras can return null, so an empty Bundle is used instead; that keeps the default
		// lookups and the props non-null.
		Bundle props = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		String componentName = props.getString("key_component_name", "IndexContainer");
		setHeaderTitle(props.getString("key_title", ""));

		reactRootView = (ReactRootView) findViewById(R.id.kb_react_rootview);
		// The whole extras Bundle, including key_component_name and key_title, becomes the
		// component's initial props.
		reactRootView.startReactApplication(getReactNativeHost().getReactInstanceManager(),
				componentName, props);
	}

	private ReactNativeHost getReactNativeHost() {
		return ((ReactApplication) getApplication()).getReactNativeHost();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The hasInstance check avoids creating a manager only to pause it when none exists yet.
		if (getReactNativeHost().hasInstance()) {
			getReactNativeHost().getReactInstanceManager().onHostPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (getReactNativeHost().hasInstance()) {
			// This activity is both the Activity and the back-button handler, so a hardware back
			// press goes to JS first and returns through invokeDefaultOnBackPressed if JS does not
			// handle it.
			getReactNativeHost().getReactInstanceManager().onHostResume(this, this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (reactRootView != null) {
			// Unmounting detaches the component from the shared manager. Clearing the reference
			// makes a second call do nothing.
			reactRootView.unmountReactApplication();
			reactRootView = null;
		}
	}

	/**
	 * Same as ReactFragment: RNBridgeModule resends or rejects its queued requests on this
	 * broadcast after the login it started with request code 1110.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Intent intent = new Intent();
		intent.setAction("send_login_result");
		// Every result other than request 1110 with RESULT_OK, including a cancelled login or an
		// unrelated request, is sent as "fail".
		intent.putExtra("login_result", requestCode == 1110 && resultCode == RESULT_OK ? "login_ok" : "fail");
		getApplicationContext().sendBroadcast(intent);
	}

	@Override
	public void invokeDefaultOnBackPressed() {
		// Called when JS leaves the back press unhandled; going straight to super performs the
		// normal back action.
		super.onBackPressed();
	}
}
