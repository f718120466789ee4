/*
 * Drives the launch flow and the tab shell through Robolectric. The splash hands over to
 * MainTabActivity after its delay. A deep link or a routing intent picks the tab and the inner
 * orders page. The first tab's dot is cleared by one click and stays cleared on the next start.
 * Two back presses close every tab screen and end the process. The second test builds several
 * instances in turn, so later starts see the preference that earlier ones stored.
 */
package com.bravelin.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import com.bravelin.client.AppTest;
import com.bravelin.client.R;
import com.bravelin.client.fragment.BusTicketOrderFragment;
import com.bravelin.client.fragment.MineFragment;
import com.bravelin.client.fragment.OrderFragment;
import com.bravelin.client.view.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

/** The splash and the tab shell. */
@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

	/**
	 * Runs once before any activity is built, so whatever AppTest.server() prepares is in place
	 * for both tests.
	 */
	@BeforeClass
	public static void startServer() {
		AppTest.server();
	}

	@Test
	public void splashOpensTheTabsAfterTwoSeconds() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertFalse(welcome.isFinishing());
		// 2500 ms of clock runs past the two-second splash delay, so by then the splash has queued
		// the start of the tab screen and begun finishing.
		AppTest.run(2500);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void deepLinkAndRoutesOpenTheirTabRentDotGoesOnClickDoubleBackExits() {
		// Tab indexes count from zero here: tabindex=3 selects MineFragment, extra 2 selects the
		// orders tab, and a start with no extras shows tab 1.
		ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("bravelin://main?tabindex=3"))).setup();
		MainTabActivity tabs = controller.get();
		TabLayout bar = (TabLayout) tabs.findViewById(R.id.tablayout);
		assertTrue(bar.getCurrentFragment() instanceof MineFragment);
		assertFalse(bar.getCurrentFragment().isHidden());

		// On a fresh install the dot on the first tab shows; clicking that tab hides it.
		View dot = bar.getChildAt(0).findViewById(R.id.rtv_msg_tip);
		assertEquals(View.VISIBLE, dot.getVisibility());
		bar.getChildAt(0).performClick();
		assertEquals(View.GONE, dot.getVisibility());

		// a screen routing back to the bus-ticket orders
		controller.newIntent(new Intent(tabs, MainTabActivity.class).putExtra(MainTabActivity.KEY_TAB_ID, 2)
				.putExtra(OrderFragment.TAB_KEY, "tab_busticket_orders"));
		// Lets the queued tab switch from newIntent run before the tab tag is read.
		AppTest.run(200);
		assertEquals("我的订单", bar.getCurrentTabTag());
		// Inside the orders tab only the bus-ticket child fragment may be visible; every other
		// child must be hidden.
		for (Fragment f : bar.getCurrentFragment().getChildFragmentManager().getFragments()) {
			assertEquals(f instanceof BusTicketOrderFragment, !f.isHidden());
		}

		// the next start opens tab 1 and remembers that the rent tab was seen
		MainTabActivity again = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// A new instance without extras opens tab 1, and the dot stays gone because the click
		// above was stored.
		TabLayout bar2 = (TabLayout) again.findViewById(R.id.tablayout);
		assertEquals("汽车票", bar2.getCurrentTabTag());
		assertEquals(View.GONE, bar2.getChildAt(0).findViewById(R.id.rtv_msg_tip).getVisibility());

		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(again.isFinishing());
		// The second press inside the exit window finishes this instance and the earlier one, then
		// kills the process.
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(again.isFinishing() && tabs.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
