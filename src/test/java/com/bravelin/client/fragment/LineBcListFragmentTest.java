/*
 * Tests the grid of one line's runs in LineBcListActivity, built from a LineCommonEntity and a
 * LineEntity passed as extras. The fragment loads the runs for the chosen date from the server,
 * scrolls to the first run still on sale and starts the order form with the run clicked. Other
 * cases cover a date tab switch, an empty line, and the pull-to-refresh header's states through a
 * drag.
 */
package com.bravelin.client.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.bravelin.client.AppTest;
import com.bravelin.client.R;
import com.bravelin.client.activity.EditOrderActivity;
import com.bravelin.client.activity.LineBcListActivity;
import com.bravelin.client.entity.LineBcEntity;
import com.bravelin.client.entity.LineCommonEntity;
import com.bravelin.client.entity.LineEntity;
import com.bravelin.client.util2.DateFormatter;

import java.time.Duration;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The small 360 × 480 dp screen keeps the grid taller than the screen, so the scroll to the first
 * sellable run can be seen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h480dp")
public class LineBcListFragmentTest {

	@BeforeClass
	public static void startServer() {
		AppTest.server();
	}

	private static String day(int offset) {
		// Date offsets from today, formatted yyyy-MM-dd, as both the extras and the run ids use
		// them.
		return DateFormatter.formatDate(DateFormatter.addDays(new Date(), offset), "yyyy-MM-dd");
	}

	/**
	 * Builds the activity for one arrival station on a given date, with sales open and buses from
	 * 07:00 to 19:00.
	 */
	private static LineBcListActivity start(String arriveStation, String date) {
		LineCommonEntity common = new LineCommonEntity();
		common.setStartCity("北京");
		common.setArriveCity("天津");
		common.setStartDate(date);
		common.setCityOpenSale(true);
		LineEntity line = new LineEntity();
		line.setStartStation("北京西站");
		line.setArriveStation(arriveStation);
		line.setPrice(35.5);
		line.setFirstBus("07:00:00");
		line.setLastBus("19:00:00");
		line.setStartSaleMin(30);
		line.setLineStatus(3);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LineBcListActivity.class)
				.putExtra("lineCommon", common).putExtra("line", line);
		return Robolectric.buildActivity(LineBcListActivity.class, intent).setup().get();
	}

	/** One line's runs as a grid, scrolled to the first run still on sale, buying one, another date. */
	@Test
	public void showsGridScrollsToFirstSellableRunAndBuys() {
		String date = day(6);
		// The first two runs of the day, 07:00 and 09:00, are sold out, so 11:00 is the first run
		// on sale.
		AppTest.server().sellOut("L1_" + date.replace("-", "") + "_0700");
		AppTest.server().sellOut("L1_" + date.replace("-", "") + "_0900");
		LineBcListActivity activity = start("天津站", date);
		GridView grid = (GridView) activity.findViewById(R.id.grid_view);
		// Runs every two hours from 07:00 to 19:00 make 7 entries.
		AppTest.waitFor(() -> grid.getCount() == 7);
		assertEquals("首班 07:00", ((TextView) activity.findViewById(R.id.first)).getText().toString());
		// The scroll to the first sellable run is posted with a delay, so the looper is moved on 3
		// seconds first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Position 2 is the 11:00 run, now the top visible row.
		assertEquals(2, grid.getFirstVisiblePosition());
		assertEquals("11:00", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_linebc_time)).getText().toString());
		assertEquals("点击购票", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_linebc_status)).getText().toString());

		// The clicked view is the grid's first visible child, while position 2 is the index in the
		// adapter.
		grid.performItemClick(grid.getChildAt(0), 2, 0);
		Intent buy = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditOrderActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals("11:00:00", ((LineBcEntity) buy.getSerializableExtra("lineBc")).getTime());

		// Date tabs are tagged with their date string; this picks the day before the test's date.
		activity.findViewById(R.id.date_layout).findViewWithTag(day(5)).performClick();
		AppTest.waitFor(() -> grid.getCount() == 7
				&& ((LineBcEntity) grid.getItemAtPosition(0)).getLineBcId().contains(day(5).replace("-", "")));
		// No run on that date is sold out, so the grid stays at the top.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, grid.getFirstVisiblePosition());
	}

	/** A line without runs shows the empty view where the grid was. */
	@Test
	public void lineWithoutRunsShowsEmptyView() {
		LineBcListActivity activity = start("廊坊汽车站", day(1));
		LineBcListFragment fragment = (LineBcListFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.lineBcListFragment);
		// 廊坊汽车站 has no runs on the server, so the helper shows its empty view.
		AppTest.waitFor(() -> fragment.gridHelper.getEmptyView().isShown());
		// Idling lays the view out, so its height is measured after being shown.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fragment.gridHelper.getEmptyView().getHeight() > 0);
	}

	/** A pull released past the refresh height refreshes; when the header is back to "pull", its refreshing icon is gone. */
	@Test
	public void aReleasedPullEndsWithoutTheRefreshingIcon() {
		LineBcListActivity activity = start("天津站", day(4));
		LineBcListFragment fragment = (LineBcListFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.lineBcListFragment);
		AppTest.waitFor(() -> ((GridView) activity.findViewById(R.id.grid_view)).getCount() == 7 && fragment.refreshLayout.isPullDownEnabled());
		ViewGroup pull = fragment.refreshLayout;
		// Down at y 10, moves to 300 and 400, then up: a 390 px drag, past the refresh height on
		// this screen.
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, 400, 0));
		// Releasing past that height switches the header to refreshing at once.
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100, 400, 0));
		TextView state = (TextView) pull.findViewById(R.id.state_tv);
		// The refresh finishes asynchronously; the header then returns to the pull text and hides
		// the refreshing icon.
		assertEquals(activity.getString(R.string.refreshing), state.getText().toString());
		AppTest.waitFor(() -> activity.getString(R.string.pull_to_refresh).equals(state.getText().toString()));
		assertEquals(View.GONE, pull.findViewById(R.id.refreshing_icon).getVisibility());
	}
}
