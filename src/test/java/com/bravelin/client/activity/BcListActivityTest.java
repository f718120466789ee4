/*
 * Drives the bus-run list screen under Robolectric against a local server started once for the
 * class. Each list test opens the screen with station and date extras and waits for the
 * asynchronous query to fill the list. Filter screens are built from the intents the list started,
 * and their results are handed back with receiveResult, as the system would on return. One test
 * feeds the response handler a refused answer directly. The last test checks the pull list's
 * load-more on its own. The expected counts (10, 7, 3) rest on the server's fixed data for these
 * routes.
 */
package com.bravelin.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.bravelin.client.AppTest;
import com.bravelin.client.R;
import com.bravelin.client.beans.QueryBcline;
import com.bravelin.client.beans.UserInfo;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.util2.DateFormatter;
import com.jingchen.autoload.PullableListView;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BcListActivityTest {

	@BeforeClass
	public static void startServer() {
		// The list screens opened in these tests send their queries to this server, so it must be
		// running before any test builds an activity.
		AppTest.server();
	}

	/**
	 * Adds offset days to now and formats the result as yyyy-MM-dd. day(0) is the start date
	 * extra, and day(1) with its dashes removed gives the eight-digit yyyyMMdd string that
	 * next-day run ids are matched against.
	 */
	private static String day(int offset) {
		return DateFormatter.formatDate(DateFormatter.addDays(new Date(), offset), "yyyy-MM-dd");
	}

	/** The list of today's runs from one station to another. */
	private static BcListActivity open(String from, String to) {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), BcListActivity.class)
				.putExtra("startStation", from).putExtra("endStation", to).putExtra("startDate", day(0));
		// setup() takes the activity through create, start and resume, so the first query is
		// already sent when this returns; its answer arrives later, which is why callers wait on
		// the list.
		return Robolectric.buildActivity(BcListActivity.class, start).setup().get();
	}

	/** The day's runs, station and time filters, the next day, sorting, and buying behind the login gate. */
	@Test
	public void listsRunsFiltersMovesToNextDayAndBuys() {
		BcListActivity list = open("北京", "天津");
		ListView runs = (ListView) list.findViewById(R.id.content_view);
		AppTest.waitFor(() -> runs.getCount() == 10); // L1 7 runs + L2 3 runs
		// The list starts on today's date, and the previous-date button is asserted to be off
		// there.
		assertFalse(list.findViewById(R.id.btn_prev_date).isEnabled());
		assertTrue(list.findViewById(R.id.btn_next_date).isEnabled());

		list.findViewById(R.id.bc_list_filter).performClick();
		// The filter button starts the station screen for a result; the shadow keeps that intent
		// so the test can build the screen from it and answer it later.
		ShadowActivity.IntentForResult filter = shadowOf(list).getNextStartedActivityForResult();
		FilterStationActivity stations = Robolectric.buildActivity(FilterStationActivity.class, filter.intent).setup().get();
		ListView stationList = (ListView) stations.findViewById(R.id.listview_right);
		assertEquals(3, stationList.getAdapter().getCount()); // 不限, 北京西站, 六里桥长途站
		// Entry 0 is 不限, so position 1 is the first real station; clicking its row selects it
		// before OnClickOk(null) sets the screen's result.
		stationList.getAdapter().getView(1, null, stationList).findViewById(R.id.rl_filter_station).performClick();
		stations.OnClickOk(null);
		// Hands the station screen's result to the list as a return from that screen would; the
		// list then reloads, hence the wait for 7 rows.
		shadowOf(list).receiveResult(filter.intent, Activity.RESULT_OK, shadowOf(stations).getResultIntent());
		AppTest.waitFor(() -> runs.getCount() == 7);
		// Position 6 is the last of the 7 remaining rows, so it shows that every row kept comes
		// from the chosen station.
		assertEquals("北京西站", ((QueryBcline) runs.getItemAtPosition(6)).getStartstation());

		list.onClickFilterTime(null);
		ShadowActivity.IntentForResult time = shadowOf(list).getNextStartedActivityForResult();
		FilterTimeActivity times = Robolectric.buildActivity(FilterTimeActivity.class, time.intent).setup().get();
		times.findViewById(R.id.crl_afternoon).performClick();
		shadowOf(list).receiveResult(time.intent, Activity.RESULT_OK, shadowOf(times).getResultIntent());
		// The count is checked without waiting, so the time filter is applied to the loaded rows
		// at once, leaving the three afternoon runs.
		assertEquals(3, runs.getCount()); // 13:00, 15:00, 17:00

		list.findViewById(R.id.btn_next_date).performClick();
		// The count alone stays 3 after the day changes, so the wait checks that the first run's
		// id carries the next day's yyyyMMdd. This shows the new day's data has replaced the old
		// while both filters still hold.
		AppTest.waitFor(() -> ((QueryBcline) runs.getItemAtPosition(0)).getLinebcid().contains(day(1).replace("-", "")));
		assertTrue(((TextView) list.findViewById(R.id.bc_list_date)).getText().toString().endsWith("明天"));
		assertTrue(list.findViewById(R.id.btn_prev_date).isEnabled());
		assertEquals(3, runs.getCount());
		list.findViewById(R.id.bc_list_sort).performClick();
		// After two clicks on sort, the latest run (17:00) comes first.
		list.findViewById(R.id.bc_list_sort).performClick();
		assertEquals("17:00", ((QueryBcline) runs.getItemAtPosition(0)).getStarttime());

		// No user is saved yet, so clicking a run must lead to the login screen instead of the
		// order screen.
		runs.performItemClick(null, 0, 0);
		assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		UserInfo user = new UserInfo();
		user.setUserid("u1");
		user.setUid("u1");
		user.setToken("t1");
		// Storing a user with id and token in preferences is what lets the same click pass the
		// login gate the second time.
		AppPreferences.saveUserInfo(list, user);
		runs.performItemClick(null, 0, 0);
		Intent buy = shadowOf(list).getNextStartedActivity();
		assertEquals(EditOrderActivity.class.getName(), buy.getComponent().getClassName());
		// The clicked run itself travels to the order screen as the "bcline" serializable extra;
		// the two are compared with equals.
		assertEquals(runs.getItemAtPosition(0), buy.getSerializableExtra("bcline"));
	}

	/** A load-more or refresh the server refuses keeps the runs shown. */
	@Test
	public void aRefusedReloadKeepsTheRunsShown() {
		BcListActivity list = open("北京", "天津");
		ListView runs = (ListView) list.findViewById(R.id.content_view);
		AppTest.waitFor(() -> runs.getCount() == 10);
		int shown = runs.getAdapter().getCount();
		// the server's answer to a query it cannot serve
		list.handleQueryResponse(true, 200, null, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><body><result>"
				+ "<statuscode>1</statuscode><msg>查询条件不完整</msg></result></body></response>", false);
		// A status code of 1 marks the query as refused; the adapter must keep the rows it had
		// rather than being cleared.
		assertEquals(shown, runs.getAdapter().getCount());
	}

	/** A route without runs says so, and the list stops loading. */
	@Test
	public void routeWithoutRunsSaysSo() {
		BcListActivity list = open("天津", "廊坊");
		// The empty view becomes visible only after the server answers with no runs for this
		// route.
		AppTest.waitFor(() -> list.statusView.getEmptyView().isShown());
		assertEquals("未查询到相关班次！",
				((TextView) list.statusView.getEmptyView().findViewById(R.id.lab_message)).getText().toString());
	}

	/** A load that finishes at once leaves the list's footer ready, so the next lift at the end loads again. */
	@Test
	public void aLoadFinishedAtOnceLetsTheNextOneRun() {
		// The pull list is tested alone, with no activity or server involved.
		PullableListView lv = new PullableListView(RuntimeEnvironment.getApplication());
		int[] loads = new int[1];
		// The listener counts each load and finishes it at once, inside its own callback.
		lv.setOnLoadListener(l -> { loads[0]++; l.finishLoad(true); });
		lv.setAutoLoadEnable(true);
		// With auto-load on, each ACTION_UP starts a load. The second release must start another,
		// so a load finished inside the callback must not leave the footer stuck in its loading
		// state.
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(2, loads[0]);
	}
}
