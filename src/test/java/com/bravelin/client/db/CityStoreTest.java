/*
 * Exercises the local stores behind the place pickers: CityStore saves and finds cities by name
 * and type, and ArrivePlaceStore keeps saved arrivals and past arrivals per start place. Saving
 * rejects incomplete rows with IllegalArgumentException without leaving a transaction open. Past
 * arrivals are kept newest first and cut to a fixed number per start place.
 */
package com.bravelin.client.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.bravelin.client.AppTest;
import com.bravelin.client.beans.CityEntity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The city table behind the place pickers: type "3" counts as both a start and an arrival place. */
@RunWith(RobolectricTestRunner.class)
public class CityStoreTest {

	@Test
	public void placesAreFoundByNameAndType() {
		final Context app = RuntimeEnvironment.getApplication();
		// start-up loads the bundled cities in the background first
		AppTest.waitFor(() -> "1.0".equals(AppPreferences.getLoadedDataVersion(app)));
		CityStore store = CityStore.getInstance(app);
		// Cleared after the bundled load has finished, so that load cannot add rows behind the
		// test.
		store.clearCities();
		List<CityEntity> cities = JSON.parseArray("[{name:'甲站',spell:'JIAZHAN',letter:'JZ',cityType:'1',county:'甲县'},"
				+ "{name:'乙站',spell:'YIZHAN',letter:'YZ',cityType:'2',county:'乙县'},"
				+ "{name:'丙站',spell:'BINGZHAN',letter:'BZ',cityType:'3',county:'丙县',displayName:'丙'}]", CityEntity.class);
		store.saveCities(cities);

		// Type "1" matches 甲站 directly and 丙站 through type "3", giving 2.
		assertEquals(2, store.getCitiesByType("1").size());
		// Looking up a type "2" place also finds 丙站 because of its type "3", and returns its
		// displayName.
		assertEquals("丙", store.findCity("丙站", "2").getDisplayName());
		// 甲站 is type "1" only, so a lookup as type "2" gives null.
		assertNull(store.findCity("甲站", "2"));
		assertEquals("乙县", store.getCityByName("乙站").getCounty());
	}

	@Test
	public void aCityThatCannotBeStoredLeavesNoTransactionOpen() {
		final Context app = RuntimeEnvironment.getApplication();
		AppTest.waitFor(() -> "1.0".equals(AppPreferences.getLoadedDataVersion(app)));
		CityStore store = CityStore.getInstance(app);
		try {
			store.saveCities(JSON.parseArray("[{name:'丁站',letter:'DZ',cityType:'1',county:'丁县'}]", CityEntity.class));
			fail("a city without a spell was stored");
		} catch (IllegalArgumentException e) {
			// The failing save must end its transaction before throwing; an open transaction would
			// block later writes.
			assertFalse(store.database.inTransaction());
		}
		try {
			// The arrival check reads CityStore's database object, after a failure in
			// ArrivePlaceStore.
			ArrivePlaceStore.getInstance(app).saveCanArriveCities(JSON.parseArray("[{name:'丁站'}]", CityEntity.class), "甲站", "v1");
			fail("an arrival without a letter was stored");
		} catch (IllegalArgumentException e) {
			assertFalse(store.database.inTransaction());
		}
	}

	@Test
	public void pastArrivalsKeepTheNewestUpToTheLimitAndCanBeDeleted() {
		ArrivePlaceStore store = ArrivePlaceStore.getInstance(RuntimeEnvironment.getApplication());
		store.addRecord("到1", "乙站");
		for (int i = 1; i <= 7; i++) {
			store.addRecord("到" + i, "甲站");
		}
		// Seven arrivals were added for 甲站 and six are kept, newest first, so 到1 was dropped; the
		// limit holds per start place.
		assertEquals("[到7, 到6, 到5, 到4, 到3, 到2]", store.getRecordArrivals("甲站").toString());
		assertEquals("[到1]", store.getRecordArrivals("乙站").toString());
		// deleteRecords takes several names at once and returns true when it removed records.
		assertTrue(store.deleteRecords("到7", "到6"));
		assertEquals("[到5, 到4, 到3, 到2]", store.getRecordArrivals("甲站").toString());
	}
}
