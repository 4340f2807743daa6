/*
 * Wraps the SQLite "sessions" table, which holds the sessions of each project. It creates and
 * recreates the schema, inserts sessions, and reads them back by project as SessionItem objects,
 * distinct days, distinct rooms, session ids, a count, or the next upcoming session. Start times
 * go through MyUtils.datetime2db when written and through db2datetime or db2date when read. Every
 * query filters on the project column and closes its cursor before returning. The SQLiteDatabase
 * is supplied by the caller and is never opened or closed here.
 */
package de.renvozo.hs_cmezert;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.renvozo.libraries.MyUtils;

import java.util.ArrayList;
import java.util.List;

public class SessionTable {
	public static final String TABLE_SESSIONS = "sessions";
	public static final String SESSIONS_COLUMN_ID = "_id";
	public static final String SESSIONS_COLUMN_PROJECT = "project";
	public static final String SESSIONS_COLUMN_SESSID = "sessId";
	public static final String SESSIONS_COLUMN_TITEL = "titel";
	public static final String SESSIONS_COLUMN_RAUM = "raum";
	public static final String SESSIONS_COLUMN_STARTTIME = "starttime";
	private String[] allSessionColumns = { SESSIONS_COLUMN_ID,
			SESSIONS_COLUMN_PROJECT, SESSIONS_COLUMN_SESSID,
			SESSIONS_COLUMN_TITEL, SESSIONS_COLUMN_RAUM, SESSIONS_COLUMN_STARTTIME };

	private SQLiteDatabase database;

	private static final String CREATE_TABLE_SESSIONS = "create table "
			+ TABLE_SESSIONS + "(" + SESSIONS_COLUMN_ID
			+ " integer primary key autoincrement, " + SESSIONS_COLUMN_PROJECT
			+ " text not null, " + SESSIONS_COLUMN_SESSID + " text not null, "
			+ SESSIONS_COLUMN_TITEL + " text not null, " + SESSIONS_COLUMN_RAUM
			+ " text not null, " 
			+ SESSIONS_COLUMN_STARTTIME + " integer"
			+ ");";

	public SessionTable(SQLiteDatabase database) {
		this.database = database;
	}

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE_SESSIONS);
	}

	/**
	 * Ignores both version numbers: the table is dropped with all its rows and then created again
	 * empty.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w(SessionTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_SESSIONS);
		onCreate(database);
	}

	public void deleteForProject(String project) {
		database.delete(TABLE_SESSIONS, SESSIONS_COLUMN_PROJECT + "=?",
				new String[] { String.valueOf(project) });
	}

	/**
	 * Returns the new row id, or -1 if SQLiteDatabase.insert fails.
	 */
	public long add(String project, String sessid, String titel, String raum, String starttime) {
		ContentValues values = new ContentValues();
		values.put(SESSIONS_COLUMN_PROJECT, project);
		values.put(SESSIONS_COLUMN_SESSID, sessid);
		values.put(SESSIONS_COLUMN_TITEL, titel);
		values.put(SESSIONS_COLUMN_RAUM, raum);
		values.put(SESSIONS_COLUMN_STARTTIME, MyUtils.datetime2db(starttime));
		return database.insert(TABLE_SESSIONS, null, values);
	}


	public List<SessionItem> getSessionItems(String project) {
		List<SessionItem> items = new ArrayList<SessionItem>();
		// There is no ORDER BY, so the row order is left to SQLite, and sorting is done by the
		// caller's adapter.
		Cursor cursor = database.query(TABLE_SESSIONS, allSessionColumns,
				SESSIONS_COLUMN_PROJECT + "=?", new String[] { String.valueOf(project) },
				null, null, null);

		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			SessionItem item = cursorToSessionItem(cursor);
			items.add(item);
			cursor.moveToNext();
		}
		cursor.close();
		return items;
	}

	private SessionItem cursorToSessionItem(Cursor cursor) {
		SessionItem si = new SessionItem();
		si.setId(cursor.getLong(cursor.getColumnIndex(SESSIONS_COLUMN_ID)));
		si.setSessId(cursor.getString(cursor.getColumnIndex(SESSIONS_COLUMN_SESSID)));
		si.setTitel(cursor.getString(cursor.getColumnIndex(SESSIONS_COLUMN_TITEL)));
		si.setVenue(cursor.getString(cursor.getColumnIndex(SESSIONS_COLUMN_RAUM)));
		si.setStarttime(MyUtils.db2datetime(cursor.getString(cursor.getColumnIndex(SESSIONS_COLUMN_STARTTIME))));
		return si;
	}

	public List<String> getAllDates(String project) {
		List<String> dates = new ArrayList<String>();

		// Eindeutige Tage (erste 10 Zeichen der Startzeit), nach Startzeit sortiert
		Cursor cursor = database.rawQuery("select DISTINCT substr("
				+ SESSIONS_COLUMN_STARTTIME + ",1,10) from " + TABLE_SESSIONS
				+ " where " + SESSIONS_COLUMN_PROJECT + " = ? order by "
				+ SESSIONS_COLUMN_STARTTIME, new String[] { String.valueOf(project) });

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			dates.add(MyUtils.db2date(cursor.getString(0)));
			cursor.moveToNext();
		}
		cursor.close();
		return dates;
	}

	/**
	 * Returns the sessId of the earliest session starting after now, or null if there is none. The
	 * stored start time ("yyyy-MM-dd HH:mm:ss" text) is compared with the current time in that format.
	 */
	public String getNextSessionInFuture(String project) {
		// The comparison is strictly greater than now, so a session starting at the current second
		// is excluded, and the ORDER BY makes the first row the earliest match.
		Cursor cursor = database.rawQuery("select " + SESSIONS_COLUMN_SESSID
				+ " from " + TABLE_SESSIONS + " where "
				+ SESSIONS_COLUMN_PROJECT + " = ? and "
				+ SESSIONS_COLUMN_STARTTIME + " > ?"
				+ " order by " + SESSIONS_COLUMN_STARTTIME,
				new String[] { String.valueOf(project), MyUtils.dbdatetimeFormat.format(new java.util.Date()) });

		cursor.moveToFirst();
		String tmp = null;
		if (!cursor.isAfterLast()) {
			tmp = cursor.getString(cursor
					.getColumnIndex(SESSIONS_COLUMN_SESSID));
		}
		cursor.close();
		return tmp;
	}

	public List<String> getAllRooms(String project) {
		List<String> stringList = new ArrayList<String>();
		// DISTINCT with ORDER BY gives each room once, in alphabetical order.
		Cursor cursor = database.rawQuery("select DISTINCT "
				+ SESSIONS_COLUMN_RAUM + " from " + TABLE_SESSIONS + " where "
				+ SESSIONS_COLUMN_PROJECT + " = ? order by " + SESSIONS_COLUMN_RAUM,
				new String[] { String.valueOf(project) });

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			stringList.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		return stringList;
	}

	public List<String> getSessionIds(String project) {
		List<String> stringList = new ArrayList<String>();
		Cursor cursor = database.query(TABLE_SESSIONS, 
				new String[] {SESSIONS_COLUMN_SESSID},
				SESSIONS_COLUMN_PROJECT + "=?",
				new String[] { String.valueOf(project) }, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			stringList.add(cursor.getString(cursor
					.getColumnIndex(SESSIONS_COLUMN_SESSID)));
			cursor.moveToNext();
		}
		cursor.close();
		return stringList;
	}

	public int countSessionsForProject(String project) {
		// The count is taken by fetching every matching row and reading cursor.getCount().
		Cursor cursor = database.query(TABLE_SESSIONS, allSessionColumns, SESSIONS_COLUMN_PROJECT + "=?",
				new String[] { String.valueOf(project) }, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
