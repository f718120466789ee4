/*
 * Hosts a phone login fragment and a password login fragment in one container, and switches
 * between them with card-flip transactions that are pushed on the back stack. passwordShown and
 * currentFragment track which fragment is shown, and the back stack listener resets both after
 * each push or pop and after recreation. currentFragment supplies the IUiListener that receives
 * Tencent login results in onActivityResult.
 */
package com.bravelin.client.activity;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.bravelin.client.HeaderActivity;
import com.bravelin.client.R;
import com.bravelin.client.fragment.PasswordLoginFragment;
import com.bravelin.client.fragment.PhoneLoginFragment;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

public class LoginActivity extends HeaderActivity {

	private boolean passwordShown;// for flipping cards
	private Handler handler = new Handler();
	PhoneLoginFragment loginFragment;
	PasswordLoginFragment passwordFragment;
	/**
	 * Cast from whatever fragment sits in the container, so both fragments must implement
	 * UiListenerProvider.
	 */
	UiListenerProvider currentFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		FragmentManager fragmentManager = getFragmentManager();
		loginFragment = new PhoneLoginFragment();
		passwordFragment = new PasswordLoginFragment();
		// Only a fresh start adds the first fragment; after recreation, the framework restores the
		// container's fragment.
		if (savedInstanceState == null) {
			fragmentManager.beginTransaction()
					.add(R.id.flayout_container, loginFragment).commit();
			currentFragment = loginFragment;
		} else {
			// 重建时恢复的是原来显示的 fragment
			backStackListener.onBackStackChanged();
		}
		fragmentManager.addOnBackStackChangedListener(backStackListener);
	}

	/**
	 * Back, a pop or a push changes the fragment on screen: results then go to it, and the toggle
	 * pops while the back stack holds an entry.
	 */
	private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
		@Override
		public void onBackStackChanged() {
			currentFragment = (UiListenerProvider) getFragmentManager().findFragmentById(R.id.flayout_container);
			passwordShown = getFragmentManager().getBackStackEntryCount() > 0;
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 不保留已保存的 fragment 状态
		outState.remove("android:support:fragments");
	}

	/**
	 * Pushes the phone login fragment with the left-flip pair; popping it plays the right-flip
	 * pair.
	 */
	public void showLoginFragment() {
		getFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.animator.card_flip_left_in,
						R.animator.card_flip_left_out,
						R.animator.card_flip_right_in,
						R.animator.card_flip_right_out)
				.replace(R.id.flayout_container, loginFragment)
				.addToBackStack(null).commit();
		currentFragment = loginFragment;
	}

	/**
	 * With an empty back stack this pushes the password fragment; otherwise it pops the back
	 * stack.
	 */
	public void togglePasswordFragment() {
		// Popping brings back the previous fragment, and the listener then updates passwordShown
		// and currentFragment.
		if (passwordShown) {
			getFragmentManager().popBackStack();
		} else {
			// Set at once, before the commit runs, so a second tap pops instead of pushing again.
			passwordShown = true;
			getFragmentManager()
					.beginTransaction()
					.setCustomAnimations(R.animator.card_flip_right_in,
							R.animator.card_flip_right_out,
							R.animator.card_flip_left_in,
							R.animator.card_flip_left_out)
					.replace(R.id.flayout_container, passwordFragment)
					.addToBackStack(null).commit();
			currentFragment = passwordFragment;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only these two request codes are forwarded to Tencent, with the listener of the fragment
		// on screen; currentFragment must be set by then.
		if (requestCode == 11101 || requestCode == 10100) {
			Tencent.onActivityResultData(requestCode, resultCode, data, currentFragment.getUiListener());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Implemented by the fragments placed in the container.
	 */
	public static interface UiListenerProvider {
		IUiListener getUiListener();
	}

}
