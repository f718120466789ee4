/*
 * Opens the main tabs as a logged-in merchant and switches to the Me tab. It checks the account
 * line, the unread badge, the about screen and logout, then shows that logged-out entries lead to
 * login. A second test builds a header view on its own to check its right icon after the buttons
 * were hidden.
 */
package com.bravelin.client.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageButton;

import com.bravelin.client.AppTest;
import com.bravelin.client.R;
import com.bravelin.client.activity.AboutActivity;
import com.bravelin.client.activity.LoginActivity;
import com.bravelin.client.activity.MainTabActivity;
import com.bravelin.client.view.TabLayout;
import com.bravelin.client.widget.HeadView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The "Me" tab as a user opens it from the tab bar. */
@RunWith(RobolectricTestRunner.class)
public class MineTabTest {

	@BeforeClass
	public static void startServer() {
		AppTest.server();
	}

	@Test
	public void merchantSeesAccountLevelUnreadBadgeAndCashDeskThenLogsOut() {
		MineSupport.login("13900000000");
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		TabLayout tabLayout = (TabLayout) tabs.findViewById(R.id.tablayout);
		// The child at index 3, the fourth tab, is the Me tab; its fragment's view is read after
		// the click.
		tabLayout.getChildAt(3).performClick();
		View mine = tabLayout.getCurrentFragment().getView();
		View cashDesk = mine.findViewById(R.id.llayout_cash_desk);
		// The cash desk row shows once the account loads, so the later checks wait on it.
		AppTest.waitFor(() -> cashDesk.isShown());
				assertTrue(MineSupport.texts(mine).contains("13900000000\n普通会员"));
		// the welcome message is unread: the red message icon
		ImageButton badge = (ImageButton) mine.findViewById(R.id.headerRightButtonImg);
		AppTest.waitFor(() -> badge.getDrawable() instanceof GradientDrawable
				&& ((GradientDrawable) badge.getDrawable()).getColor().getDefaultColor() == 0xFFFD695A);

		mine.findViewById(R.id.llayout_set).performClick();
		// The settings row starts the about screen, which is built from that intent to read its
		// version text.
		Intent about = shadowOf(tabs).getNextStartedActivity();
		String aboutTexts = MineSupport.texts(Robolectric.buildActivity(AboutActivity.class, about).setup().get()
				.getWindow().getDecorView());
		assertTrue(aboutTexts, aboutTexts.contains("版本 1.0"));

		mine.findViewById(R.id.tv_logout).performClick();
		// Logout asks first, and only the confirm button logs out.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		// The account hint appears once logged out; after that the cash desk and logout entries
		// are gone.
		AppTest.waitFor(() -> mine.findViewById(R.id.llayout_account_hint).isShown());
		assertEquals(View.GONE, cashDesk.getVisibility());
		assertEquals(View.GONE, mine.findViewById(R.id.tv_logout).getVisibility());
		// logged out, the gated entries lead to the login screen
		mine.findViewById(R.id.llayout_passenger).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
	}

	/** A header whose right buttons were hidden shows the icon it is then given. */
	@Test
	public void aHiddenRightButtonGivenAnIconShowsIt() {
		HeadView head = new HeadView(RuntimeEnvironment.getApplication());
		// Hiding first gives the check its point: setting an icon must show the button again.
		head.hideRightButtons();
		head.setRightBntImg(R.drawable.btn_read_mes);
		assertEquals(View.VISIBLE, head.findViewById(R.id.headerRightButtonImg).getVisibility());
	}
}
