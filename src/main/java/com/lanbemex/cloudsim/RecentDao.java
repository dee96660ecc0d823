/*
 * Stores recent calls in the SQLite table "recent", with columns _id, number, time, sim and type,
 * in database "Recent" at schema version 3. The constructor gets the process-wide helper, opens a
 * writable database and takes an extra reference on it. Inserts stamp each row with the current
 * time, and range queries return rows newest first.
 */
package com.lanbemex.cloudsim;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecentDao {

	private SQLiteDatabase database;
	private RecentDbHelper helper;
	private Context context;

	/**
	 * @param context
	 *            Data Access Object for database. To override SQLiteOpenHelper
	 *            for create/upgrade database.
	 */
	public RecentDao(Context context) {
		this.context = context;
		helper = RecentDbHelper.getInstance(this.context);
		// At construction, database is still null, so the short-circuit always opens it and isOpen
		// is not reached.
		if (database == null || !this.isOpen()) {
			database = helper.getWritableDatabase();
		}
		// Each DAO holds its own reference, so closing one leaves the shared database open for
		// the others.
		database.acquireReference();
	}

	public void close() {
		database.close();
		helper.close();
	}

	public boolean isOpen() {
		return database.isOpen();
	}

	public void deleteRecord(int id) {
		// The int id is joined into the clause, so only the row with that _id is removed.
		database.delete("recent", "_id=" + id, null);
	}

	public void clearAll() {
		// The clause "1" matches every row, emptying the table.
		database.delete("recent", "1", null);
	}

	public void insertRecord(String number, int sim, int type) {
		ContentValues data = new ContentValues();
		data.put("number", number);
		data.put("sim", sim);
		data.put("time", System.currentTimeMillis());
		data.put("type", type);
		database.insert("recent", null, data);

	}

	public Cursor queryRecords(long start, long end) {
		// The range is half-open: a call at exactly end belongs to the next later period, not this
		// one.
		String criteria = "time >= " + start + " and time < " + end;
		return database
				.query("recent",
						new String[] { "_id", "number", "time", "sim", "type" },
						criteria, null, null, null, "time DESC");

	}

	/**
	 * @return time stamp of the most recently inserted record, or 0 if none
	 */
	public long getLastCallTime() {
		// Ordering by the AUTOINCREMENT _id with a limit of 1 gives the last inserted row, not the
		// largest time.
		Cursor records = database.query("recent", null, null, null, null, null,
				"_id DESC", "1");
		if (records == null || !records.moveToFirst()) { // no records
			if (records != null)
				records.close();
			return 0;
		}
		long time = records.getLong(records.getColumnIndex("time"));
		records.close();
		return time;
	}

	private static class RecentDbHelper extends SQLiteOpenHelper {

		private static RecentDbHelper instance;

		/**
		 * One helper exists per process; it is built with the first context passed, and later
		 * contexts are ignored.
		 */
		private static RecentDbHelper getInstance(Context context) {
			if (instance == null) {
				instance = new RecentDbHelper(context);
			}
			return instance;
		}

		private RecentDbHelper(Context context) {
			super(context, "Recent", null, 3);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table recent("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
					+ "number TEXT,time INTEGER,sim INTEGER,type INTEGER);");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only the step from version 2 to 3 adds the type column; any other version pair
			// leaves the schema unchanged.
			if (oldVersion == 2 && newVersion == 3) {
				db.execSQL("alter table [recent] add [type] INTEGER");
			}

		}

	}

}
