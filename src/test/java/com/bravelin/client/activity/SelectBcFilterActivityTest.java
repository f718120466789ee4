/*
 * Checks the station filter screen's round trip. The screen takes the start and arrival lists and
 * the current choice as JSON strings, lets the user tick arrivals, and hands the choices back as
 * JSON in its result intent under the same keys it was started with.
 */
package com.bravelin.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.AppTest;
import com.bravelin.client.R;
import com.bravelin.client.beans.FilterStation;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectBcFilterActivityTest {

	@BeforeClass
	public static void startServer() {
		AppTest.server();
	}

	/** Started with the station lists BcListActivity hands on: the arrival picked is returned. */
	@Test
	public void returnsTheStationsPicked() {
		// Only one start is chosen and no arrival; the start choice should come back unchanged.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), SelectBcFilterActivity.class)
				.putExtra("startList", "[{\"stationname\":\"北京西站\"},{\"stationname\":\"六里桥长途站\"}]")
				.putExtra("arriveList", "[{\"stationname\":\"天津站\"},{\"stationname\":\"天津西站\"}]")
				.putExtra("cStartList", "[{\"stationname\":\"北京西站\"}]").putExtra("cArriveList", "[]");
		SelectBcFilterActivity filter = Robolectric.buildActivity(SelectBcFilterActivity.class, start).setup().get();
		// Switches the list from start stations to arrival stations.
		filter.findViewById(R.id.arriveButton).performClick();
		ListView stations = (ListView) filter.findViewById(R.id.stationList);
		// Position 2 is the arrival returned below as the second station, so one row comes before
		// the arrivals in the list; the view is built fresh from the adapter and clicked directly.
		stations.getAdapter().getView(2, null, stations).findViewById(R.id.rl_filter_station).performClick();
		// Picking any station enables the clear button.
		assertTrue(filter.findViewById(R.id.clearButton).isEnabled());
		// The OK handler is called directly, with no view.
		filter.OnClickOk(null);

		assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
		Intent result = shadowOf(filter).getResultIntent();
		// Both lists come back as JSON strings and are parsed with fastjson.
		List<FilterStation> starts = JSON.parseArray(result.getStringExtra("cStartList"), FilterStation.class);
		List<FilterStation> arrivals = JSON.parseArray(result.getStringExtra("cArriveList"), FilterStation.class);
		assertEquals("北京西站", starts.get(0).getStationname());
		// Only the ticked arrival is returned; the other arrival is left out.
		assertEquals(1, arrivals.size());
		assertEquals("天津西站", arrivals.get(0).getStationname());
	}
}
