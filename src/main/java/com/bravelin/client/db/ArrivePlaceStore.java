/*
 * Stores arrival places in the arrive_place table, where the type column separates two kinds of
 * rows. place_type_record rows are a search history for each start place, capped at recordLimit.
 * place_type_can_arrive rows are a cached list of cities reachable from a start place, tagged with
 * a version. getInstance returns the shared instance and also loads the history cap. addRecord,
 * getRecordArrivals and deleteRecords work on history rows, while saveCanArriveCities replaces the
 * cached rows that getCanArriveCities, getHotArrivals and getArriveVersion read back.
 */
package com.bravelin.client.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.bravelin.client.R;
import com.bravelin.client.beans.CityEntity;
import com.bravelin.client.database.KuaibaDbHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 到达地相关数据
 */
public class ArrivePlaceStore {

	/**
	 * Writable handle from the shared helper, opened once in the constructor and used by every
	 * query here.
	 */
	public SQLiteDatabase database;

	/**
	 * Maximum history rows kept per start place; it is static and set only when getInstance first
	 * creates the instance, so it is 0 until then.
	 */
	static int recordLimit;// 记录数限制
	private static ArrivePlaceStore instance;
	private Context context = null;
	private KuaibaDbHelper dbHelper;

	public ArrivePlaceStore(Context context) {
		super();
		this.context = context;
		this.dbHelper = KuaibaDbHelper.getInstance(context);
		this.database = dbHelper.getWritableDatabase();
		database.enableWriteAheadLogging();
	}

	/**
	 * Lazily creates the single instance under a class lock; the context passed on the first call
	 * is the one kept, and contexts passed later are ignored.
	 */
	public static ArrivePlaceStore getInstance(Context context) {
		synchronized (ArrivePlaceStore.class) {
			if (instance == null) {
				instance = new ArrivePlaceStore(context);
				recordLimit = context.getResources().getInteger(
						R.integer.city_queryrecord_count);
			}
			return instance;
		}
	}

	/*
	 * 获取历史到达记录
	 */
	public List<String> getRecordArrivals(String startName) {
		// Rows come back newest first because of the _id desc order.
		List<String> arrivesList = new ArrayList<String>();
		Cursor c = database.query(true, "arrive_place",
				null, "type = ? and start_name = ? ", new String[] {
						"place_type_record",
						startName },
				null, null, "_id desc", null);

		while (c.moveToNext()) {
			String name = c.getString(c
					.getColumnIndex("arrive_name"));
			arrivesList.add(name);
		}

		c.close();

		return arrivesList;
	}

	/*
	 * 增加历史到达地，已存在时返回false
	 * boolean
	 */
	public boolean addRecord(String arriveName, String startName) {
		Cursor c = database.query(true, "arrive_place",
				null, "type = ? and start_name = ? and arrive_name = ? ",
				new String[] { "place_type_record",
						startName, arriveName }, null, null, null, null);

		// An identical history entry for this start place already exists, so nothing is inserted
		// and the entry keeps its old position.
		if (c != null && c.moveToFirst()) {
			return false;
		}

		// Counts only this start place's history rows, so each start place has its own cap.
		Cursor cnt = database.query(true,
				"arrive_place", null,
				"type = ? and start_name = ? ",
				new String[] { "place_type_record",
						startName }, null, null, "", null);

		// With recordLimit 10 and 10 rows present, one row is removed before the insert so the
		// total stays at 10; the removed row is the first one the cursor yields, since this query
		// sets no order.
		if (cnt.getCount() >= recordLimit) {
			if (cnt.moveToNext()) {
				// 删除最早的一条（按_id，其他出发地的同名记录不受影响）
				database.delete("arrive_place", "_id = ?",
						new String[] { cnt.getString(cnt.getColumnIndex("_id")) });
			}
		}

		cnt.close();

		ContentValues val = new ContentValues();
		val.put("start_name", startName);
		val.put("arrive_name", arriveName);
		val.put("type",
				"place_type_record");
		long result = database.insert("arrive_place",
				null, val);

		// SQLiteDatabase.insert returns -1 on failure, which maps to false.
		return result == -1 ? false : true;

	}

	/*
	 * 获取热门到达地
	 */
	public List<String> getHotArrivals(String startName) {
		List<String> arrivesList = new ArrayList<String>();
		// Upper bound on how many hot arrivals are returned, read from resources on each call.
		int hotCount = context.getResources().getInteger(
				R.integer.city_hot_count);
		Cursor c = database.query(true, "arrive_place",
				null, "type = ? and start_name = ? ", new String[] {
						"place_type_can_arrive",
						startName }, null, null, "", null);

		int i = hotCount;
		// The i > 0 test stops the loop once hotCount names are taken; with hotCount 8 and 20
		// cached cities, only the first 8 rows are added.
		while (c.moveToNext() && i > 0) {
			String name = c.getString(c
					.getColumnIndex("arrive_name"));
			arrivesList.add(name);
			i--;
		}

		c.close();

		// 如果没有保存的数据，则使用getHotArrival的结果
		if (arrivesList.size() == 0) {
			List<String> hots = AppPreferences.getHotArrival(context);
			// Takes at most hotCount fallback names; with 5 stored names and hotCount 8, all 5 are
			// added.
			int min = hots.size() < hotCount ? hots.size() : hotCount;
			for (int j = 0; j < min; j++) {
				arrivesList.add(hots.get(j));
			}
		}

		return arrivesList;
	}

	/**
	 * 根据出发地查出可到达城市
	 * @param start
	 * @return List<CityEntity>
	 */
	public List<CityEntity> getCanArriveCities(String start) {
		List<CityEntity> arrivesList = new ArrayList<CityEntity>();

		Cursor c = database.query(true, "arrive_place",
				null, "type = ? and start_name = ? ", new String[] {
						"place_type_can_arrive",
						start }, null, null, "", null);

		// Builds one CityEntity per cached row, filling in only name, letter and spell.
		while (c.moveToNext()) {
			String name = c.getString(c
					.getColumnIndex("arrive_name"));
			String letter = c.getString(c
					.getColumnIndex("arrive_letter"));
			String spell = c.getString(c
					.getColumnIndex("arrive_spell"));

			CityEntity e = new CityEntity();
			e.setName(name);
			e.setLetter(letter);
			e.setSpell(spell);
			arrivesList.add(e);
		}

		c.close();

		return arrivesList;
	}

	/*
	 * 获取到达地的缓存数据版本
	 * String
	 */
	public String getArriveVersion(String start) {
		Cursor c = database.query(true, "arrive_place",
				null, "type = ? and start_name = ? ", new String[] {
						"place_type_can_arrive",
						start }, null, null, "", null);

		// Returns an empty string when nothing is cached for this start place; otherwise it
		// returns the first row's version, which matches every row because saveCanArriveCities
		// writes one version to all of them.
		String version = "";
		if (c.moveToFirst()) {
			version = c.getString(c
					.getColumnIndex("arrive_version"));
		}

		c.close();

		return version;
	}

	/**
	 * 保存start可到达的城市，保存前先清空原来的城市
	 * @param arrivesList
	 * @param start
	 * @param version
	 * void
	 */
	public void saveCanArriveCities(List<CityEntity> arrivesList, String start,
			String version) {
		// Validation runs before any delete, so a rejected call leaves the existing cache
		// untouched.
		if (arrivesList.size() < 1) {
			throw new IllegalArgumentException(
					"arrivesList atleast have one item ");
		}

		if (TextUtils.isEmpty(start)) {
			throw new IllegalArgumentException(
					"start can not be null or emtpy ");
		}

		if (TextUtils.isEmpty(version)) {
			throw new IllegalArgumentException(
					"version can not be null or emtpy ");
		}

		// Removes only this start place's cached cities; history rows and other start places are
		// kept.
		database.delete("arrive_place",
				"start_name = ? and type = ? ", new String[] {
						start, "place_type_can_arrive" });

		// One compiled insert is reused for every city, and all six parameters are rebound on each
		// pass. A null name, letter or spell makes bindString throw, which ends the transaction
		// without setTransactionSuccessful and rolls back the inserts done so far.
		SQLiteStatement stm = database
				.compileStatement("insert into arrive_place(arrive_name,type,arrive_letter,arrive_spell,arrive_version,start_name)values(?,?,?,?,?,?)");

		database.beginTransaction();
		try {
			for (CityEntity c : arrivesList) {
				stm.bindString(1, c.getName());
				stm.bindString(2, "place_type_can_arrive");
				stm.bindString(3, c.getLetter());
				stm.bindString(4, c.getSpell());
				stm.bindString(5, version);
				stm.bindString(6, start);
				stm.executeInsert();
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * 删除到达地历史记录
	 * boolean
	 */
	public boolean deleteRecords(String... arriveName) {
		// Builds one placeholder per name, so three names give "?,?,?"; the names are matched in
		// the history rows of every start place.
		if (arriveName.length > 0) {
			StringBuffer sb = new StringBuffer();
			for (String s : arriveName) {
				sb.append('?').append(',');
			}
			sb.deleteCharAt(sb.length() - 1);
			int count = database.delete("arrive_place",
					"type = 'place_type_record' and arrive_name in (" + sb + ")",
					arriveName);

			return count > 0 ? true : false;
		}

		// No names means nothing to delete, which is reported as success.
		return true;
	}

}
