/*
 * Keeps the start place search history in the start_place table as place_type_record rows, capped
 * at recordLimit entries in total. getInstance creates the shared instance and loads the cap.
 * addStartPlace checks for a duplicate, trims the history through deleteStartPlaces, then inserts.
 * getStartPlaces lists the entries newest first.
 */
package com.bravelin.client.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravelin.client.R;
import com.bravelin.client.database.KuaibaDbHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 起始地的数据
 */
public class StartPlaceStore {

	public SQLiteDatabase database;

	/**
	 * Read from the same resource as the arrival history cap; it is set only on the first
	 * getInstance call and is 0 before that.
	 */
	static int recordLimit;// 记录数限制
	private static StartPlaceStore instance;
	private Context context = null;
	private KuaibaDbHelper dbHelper;

	public StartPlaceStore(Context context) {
		super();
		this.context = context;
		this.dbHelper = KuaibaDbHelper.getInstance(context);
		this.database = dbHelper.getWritableDatabase();
		database.enableWriteAheadLogging();
	}

	public static StartPlaceStore getInstance(Context context) {
		synchronized (StartPlaceStore.class) {
			if (instance == null) {
				instance = new StartPlaceStore(context);
				recordLimit = context.getResources().getInteger(
						R.integer.city_queryrecord_count);
			}
			return instance;
		}
	}

	/*
	 * 获取始发地历史记录
	 */
	public List<String> getStartPlaces(Context context) {
		List<String> startList = new ArrayList<String>();
		// Ordered by _id desc so the most recent insert comes first.
		Cursor c = database.query(true, "start_place",
				null, "type = ? ", new String[] {"place_type_record"}, null, null, "_id desc", null);

		while (c.moveToNext()) {
			String name = c.getString(c
					.getColumnIndex("start_place"));
			startList.add(name);
		}

		c.close();
		 
		return startList;
	}
	
	/*
	 * 增加始发地到历史记录，已存在时返回false
	 * 如果记录数达到了限制数，则先尝试删除第一条记录
	 */
	public boolean addStartPlace(String place) {
		Cursor c = database.query(true, "start_place",
				null, "start_place = ? and type = ? ", 
				new String[] {place, "place_type_record"},
				null, null, null, null);
		
		// A place that is already recorded returns false and is not moved to the front.
		if (c != null && c.moveToFirst()) {
			return false;
		}

		Cursor cnt = database.query(true,
				"start_place", null,
				"type = ? ", new String[] {"place_type_record"}
				, null, null, "", null);

		// The cap counts all history rows together, not per start place; when it is reached, the
		// first row the unordered cursor yields is removed by its name.
		if (cnt.getCount() >= recordLimit) {
			if (cnt.moveToNext()) {
				// Deleting by name removes every start_place row with that name, whatever its
				// type.
				this.deleteStartPlaces(cnt.getString(cnt.getColumnIndex("start_place")));
			}
		}

		cnt.close();

		ContentValues val = new ContentValues();
		val.put("start_place", place);
		val.put("type",
				"place_type_record");
		long id = database.insert("start_place",
				null, val);
		return id == -1 ? false : true;
	}

	/*
	 * 删除指定的历史记录
	 */
	public boolean deleteStartPlaces(String... places) {
		if (places.length > 0) {
			StringBuffer sb = new StringBuffer();
			for (String s : places) {
				sb.append('?').append(',');
			}

			// Drops the trailing comma, so two places give "?,?".
			sb.deleteCharAt(sb.length() - 1);

			int count = database.delete("start_place",
					"start_place in (" + sb + ")",
					places);

			return count > 0 ? true : false;
		}
		// A call with no places deletes nothing and returns true.
		return true;
	}


}
