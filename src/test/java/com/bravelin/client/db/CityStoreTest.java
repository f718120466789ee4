package com.bravelin.client.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
		store.clearCities();
		List<CityEntity> cities = JSON.parseArray("[{name:'甲站',spell:'JIAZHAN',letter:'JZ',cityType:'1',county:'甲县'},"
				+ "{name:'乙站',spell:'YIZHAN',letter:'YZ',cityType:'2',county:'乙县'},"
				+ "{name:'丙站',spell:'BINGZHAN',letter:'BZ',cityType:'3',county:'丙县',displayName:'丙'}]", CityEntity.class);
		store.saveCities(cities);

		assertEquals(2, store.getCitiesByType("1").size());
		assertEquals("丙", store.findCity("丙站", "2").getDisplayName());
		assertNull(store.findCity("甲站", "2"));
		assertEquals("乙县", store.getCityByName("乙站").getCounty());
	}
}
