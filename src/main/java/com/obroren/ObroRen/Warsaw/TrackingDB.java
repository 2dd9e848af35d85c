package com.obroren.ObroRen.Warsaw;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of recorded paths. It holds one table per guide, named by the guide id, which
 * SQLLoadThread creates when the guide's path is first loaded.
 */
public class TrackingDB extends SQLiteOpenHelper {

	private static final String DB_NAME = "tracking.db";
	private static final int DB_VERSION = 1;

	public TrackingDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Left empty because the per-guide tables are made when a path is first loaded, not at
	 * creation.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
