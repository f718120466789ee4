/*
 * Checks what the application stores at start-up from StubServer: the clock offset to the server,
 * open cities, hot arrivals, holidays with their refresh period, the voice-code switch and phone,
 * and the city data version. It first waits until every one of them has been stored, because the
 * start-up requests answer asynchronously after the application is created.
 */
package com.bravelin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bravelin.client.beans.CityEntity;
import com.bravelin.client.db.AppPreferences;
import com.bravelin.client.db.CityStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start-up: what the app fetches from the server and the bundled data it loads. */
@RunWith(RobolectricTestRunner.class)
public class DbApplicationTest {

	@BeforeClass
	public static void startServer() {
		// Runs before Robolectric creates the application for the first test, so the start-up
		// requests find the server listening.
		AppTest.server();
	}

	@Test
	public void startUpStoresServerTimeOpenCountiesHolidaysAndCities() {
		final Context app = RuntimeEnvironment.getApplication();
		// Each value asserted below appears in this condition, so the asserts run only after all
		// start-up replies are stored; an empty voice phone, another data version or a period of 0
		// all mean not yet.
		AppTest.waitFor(() -> AppPreferences.getOpenCities(app) != null && AppPreferences.getHolidays(app) != null
				&& !AppPreferences.getVoicePhone(app).isEmpty() && "1.0".equals(AppPreferences.getLoadedDataVersion(app))
				&& AppPreferences.getHolidaysPeriod(app) > 0 && cityCounty(app, "北京西站").equals("北京"));
		// Server and device clocks both run on this machine, so their difference must stay under a
		// minute either way.
		assertTrue(Math.abs(AppPreferences.getServerTimeDiff(app)) < 60000);
		assertEquals(Integer.valueOf(10), AppPreferences.getOpenCities(app).get("北京"));
		assertEquals("[天津, 廊坊, 保定]", AppPreferences.getHotArrival(app).toString());
		assertEquals("2027-01-01", AppPreferences.getHolidays(app).get(0).getDate());
		// the holiday list is due again one festivalPeriod after it was fetched
		assertEquals(86400, AppPreferences.getHolidaysPeriod(app));
		// The fetch time is kept in seconds; it must lie within the last 60.
		assertTrue(System.currentTimeMillis() / 1000 - AppPreferences.getHolidaysTime(app) < 60);
		assertTrue(AppPreferences.getVoiceCodeSwitch(app));
		assertEquals("4005550100", AppPreferences.getVoicePhone(app));
		assertEquals("v1", AppPreferences.getCityVersion(app));
	}

	private static String cityCounty(Context app, String name) {
		CityEntity city = CityStore.getInstance(app).getCityByName(name);
		// An unknown station gives an empty string, so the wait above keeps polling instead of
		// throwing.
		return city == null ? "" : city.getCounty();
	}
}
