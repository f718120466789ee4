/*
 * Reads and writes the city table, which holds each city's name, spell, letter, type, county,
 * display name and province. The lookups always include cities whose city_type is "3" alongside
 * the requested type. saveCities only appends rows, so replacing the data takes clearCities
 * followed by saveCities.
 */
package com.bravelin.client.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.bravelin.client.beans.CityEntity;
import com.bravelin.client.database.KuaibaDbHelper;

import java.util.ArrayList;
import java.util.List;

public class CityStore {

	private static CityStore instance;
	private Context context = null;
	private KuaibaDbHelper dbHelper;
	public SQLiteDatabase database;

	public CityStore(Context context) {
		super();
		this.context = context;
		this.dbHelper = KuaibaDbHelper.getInstance(context);
		this.database = dbHelper.getWritableDatabase();
		database.enableWriteAheadLogging();
	}
	
	/**
	 * Lazily creates one shared instance under a class lock; the first caller's context is the one
	 * kept.
	 */
	public static CityStore getInstance(Context context) {
		synchronized (CityStore.class) {
			if (instance == null) {
				instance = new CityStore(context);
			}
			return instance;
		}
	}

	/**
	 * 获取某个类型的城市（以及类型为"3"的城市）
	 */
	public List<CityEntity> getCitiesByType(String type) {
		// Type "3" rows are returned for every requested type, so for type "1" the result holds
		// types "1" and "3"; no order is requested.
		Cursor c = database.query("city", null, "city_type = ? or  city_type = ? ",
				new String[] {type, "3"}, null, null, null);

		List<CityEntity> cities = new ArrayList<CityEntity>();

		while (c.moveToNext()) {
			CityEntity entity = new CityEntity();
			String name = c.getString(c
					.getColumnIndex("name"));
			String spell = c.getString(c
					.getColumnIndex("spell"));
			String letter = c.getString(c
					.getColumnIndex("letter"));
			String cityType = c.getString(c
					.getColumnIndex("city_type"));
			String county = c.getString(c
					.getColumnIndex("county"));
			String provinceName = c.getString(c.getColumnIndex("province_name"));
			String displayName = c.getString(c.getColumnIndex("displayname"));
			
			entity.setName(name);
			entity.setLetter(letter);
			entity.setSpell(spell);
			entity.setCityType(cityType);
			entity.setCounty(county);
			entity.setProvinceName(provinceName);
			entity.setDisplayName(displayName);

			cities.add(entity);
		}

		c.close();

		return cities;
	}

	/**
	 * Matches on name alone, since a null type skips the type filter in findCity.
	 */
	public CityEntity getCityByName(String name) {
		return findCity(name, null);
	}
	
	/**
	 * 获取城市
	 */
	public CityEntity findCity(String name, String type) {
		CityEntity city = null;
		// A null or empty name returns null without running a query.
		if (!TextUtils.isEmpty(name)) {
			String whereStr = "name = ? ";
			String[] args = new String[] {name};
			
			// With a type, the filter becomes name = ? and (city_type = ? or city_type = ?), bound
			// to name, type and "3".
			if (!TextUtils.isEmpty(type)) {
				whereStr += (" and (" + "city_type" + " = ? or "
						+ "city_type" + " = ? )");
				args = new String[] {name, type, "3"};
			}
			
			Cursor c = database.query("city", null,
					whereStr, args, null, null, null);

			// Only the first matching row is used when a name appears under several types.
			if (c.moveToFirst()) {
				String name_ = c.getString(c
						.getColumnIndex("name"));
				String spell = c.getString(c
						.getColumnIndex("spell"));
				String letter = c.getString(c
						.getColumnIndex("letter"));
				String cityType = c.getString(c
						.getColumnIndex("city_type"));
				String county = c.getString(c
						.getColumnIndex("county"));
				String provinceName = c.getString(c.getColumnIndex("province_name"));
				String displayName = c.getString(c.getColumnIndex("displayname"));
			
				CityEntity entity = new CityEntity();
				entity.setName(name_);
				entity.setLetter(letter);
				entity.setSpell(spell);
				entity.setCityType(cityType);
				entity.setCounty(county);
				entity.setDisplayName(displayName);
				entity.setProvinceName(provinceName);
				city = entity;
			}

			c.close();
		}
		return city;
	}

	/**
	 * 存入城市
	 */
	public void saveCities(List<CityEntity> cities) {
		// A null list is ignored; an empty list runs an empty transaction.
		if (cities != null) {
			// Rows are appended without checking for names that already exist.
			SQLiteStatement stm = database.compileStatement("insert into city(name,spell,letter,city_type,county,displayname,province_name)values(?,?,?,?,?,?,?)");

			database.beginTransaction();
			try {
				for (CityEntity city : cities) {
					stm.bindString(1, city.getName()); // name
					stm.bindString(2, city.getSpell());// spell
					stm.bindString(3, city.getLetter()); // letter
					stm.bindString(4, city.getCityType());// type
					stm.bindString(5, city.getCounty());// county
					// Display name and province name may be null and are bound as SQL NULL. The
					// other five fields go through bindString, which throws on null and rolls back
					// the whole batch.
					if (city.getDisplayName() == null) {
						stm.bindNull(6);
					} else {
						stm.bindString(6, city.getDisplayName()); // displayname
					}
					if (city.getProvinceName() == null) {
						stm.bindNull(7);
					} else {
						stm.bindString(7, city.getProvinceName()); // provincename
					}
					stm.executeInsert();
				}

				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}

	/**
	 * Deletes every city row and returns true whatever the delete count.
	 */
	public boolean clearCities() {
		database.delete("city", null, null);
		return true;
	}

}
