/*
 * Single shared SQLiteOpenHelper for the "kuaiba.db" database at schema version 9, which creates
 * four tables for lines, cities, start places and arrive places. Any upgrade drops all four tables
 * and creates them again, so stored rows are lost whenever the version number rises.
 */
package com.bravelin.client.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KuaibaDbHelper extends SQLiteOpenHelper {
	
	private static volatile KuaibaDbHelper instance;
	
	/**
	 * Double-checked locking on the volatile field builds the helper only once. The Context from
	 * the first call is kept and later ones are ignored.
	 */
	public static KuaibaDbHelper getInstance(Context context) {
		if (instance == null) {
            synchronized (KuaibaDbHelper.class){
                if(instance == null) {
                    instance = new KuaibaDbHelper(context);
                }
            }
        }
		return instance;
	}

	private KuaibaDbHelper(Context context) {
		super(context, "kuaiba.db", null, 9);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets onUpgrade call this method again after it drops the tables.
		db.execSQL("CREATE TABLE IF NOT EXISTS line (_id INTEGER PRIMARY KEY AUTOINCREMENT,start TEXT,arrive TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS city (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,spell TEXT,letter TEXT,county TEXT,city_type TEXT,displayname TEXT,province_name TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS start_place (_id INTEGER PRIMARY KEY AUTOINCREMENT,type TEXT,start_place TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS arrive_place (_id INTEGER PRIMARY KEY AUTOINCREMENT,type TEXT,arrive_name TEXT,arrive_letter TEXT,arrive_spell TEXT,arrive_version TEXT,start_name TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS city");
		db.execSQL("DROP TABLE IF EXISTS start_place");
		db.execSQL("DROP TABLE IF EXISTS arrive_place");
		db.execSQL("DROP TABLE IF EXISTS line");
		onCreate(db);
	}

	/**
	 * Defers to SQLiteOpenHelper, whose default throws an SQLiteException when the stored version
	 * is newer than 9.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		super.onDowngrade(db, oldVersion, newVersion);
	}

}
