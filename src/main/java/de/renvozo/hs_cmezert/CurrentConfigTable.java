/*
 * Manages the "currentconfig" table, which holds the current project, session details and two
 * refresh times. Datetime values pass through MyUtils.datetime2db when written and
 * MyUtils.db2datetime when read. The update methods use no where clause, so they change every row,
 * and they change nothing on an empty table; a row must first be inserted with add, which
 * isConfigAvailable can check. getCurrentConfig returns the last row read, which fits a table kept
 * to one row.
 */
package de.renvozo.hs_cmezert;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.renvozo.libraries.MyUtils;

import java.text.ParseException;
import java.util.Date;

public class CurrentConfigTable{

	public static final String TABLE_CURRENT_CONFIG = "currentconfig";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PROJECT = "project";
	public static final String COLUMN_SESSID = "sessId";
	public static final String COLUMN_TITEL = "titel";
	public static final String COLUMN_RAUM = "raum";
	public static final String COLUMN_STARTTIME = "starttime";
	public static final String COLUMN_LAST_TN_REFRESH = "lasttnrefresh";
	public static final String COLUMN_LAST_ATR_REFRESH = "lastatrrefresh";
	/**
	 * starttime and both refresh columns are declared integer but receive whatever
	 * MyUtils.datetime2db returns.
	 */
	private static final String CREATE_TABLE_CURRENT_CONFIG = "create table "
			+ TABLE_CURRENT_CONFIG + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_PROJECT
			+ " text not null, " + COLUMN_SESSID + " text not null, "
			+ COLUMN_TITEL + " text not null, " + COLUMN_RAUM
			+ " text not null, " + COLUMN_STARTTIME + " integer, "+ COLUMN_LAST_TN_REFRESH + " integer, " + COLUMN_LAST_ATR_REFRESH + " integer );";

	private String[] allCurrentConfigColumns = { COLUMN_ID, COLUMN_PROJECT,
			COLUMN_SESSID, COLUMN_TITEL, COLUMN_RAUM, COLUMN_STARTTIME, COLUMN_LAST_TN_REFRESH, COLUMN_LAST_ATR_REFRESH};

	private SQLiteDatabase database;

	public CurrentConfigTable(SQLiteDatabase _database) {
		database = _database;
	}

	public static void onCreate(SQLiteDatabase database) {
		MyUtils.myLog(CurrentConfigTable.class.getName(),"creating Database...");
		database.execSQL(CREATE_TABLE_CURRENT_CONFIG);
	}

	/**
	 * Drops and recreates the table whatever the versions are, so the stored configuration is
	 * lost.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w(CurrentConfigTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_CURRENT_CONFIG);
		onCreate(database);
	}

	public long add(String project, String sessId, String titel, String raum,
			String starttime, String lasttnrefresh, String lastatrrefresh) {
		MyUtils.myLog(CurrentConfigTable.class.getName(), "Adding record...");
		ContentValues values = new ContentValues();
		values.put(COLUMN_PROJECT, project);
		values.put(COLUMN_SESSID, sessId);
		values.put(COLUMN_TITEL, titel);
		values.put(COLUMN_RAUM, raum);
		values.put(COLUMN_STARTTIME, MyUtils.datetime2db(starttime));
		values.put(COLUMN_LAST_TN_REFRESH, MyUtils.datetime2db(lasttnrefresh));
		values.put(COLUMN_LAST_ATR_REFRESH, MyUtils.datetime2db(lastatrrefresh));
		MyUtils.myLog(CurrentConfigTable.class.getName(), "values: "
				+ values.toString());
		return database.insert(TABLE_CURRENT_CONFIG, null, values);
	}

	public boolean isConfigAvailable() {
		// returns the number of rows in the table
		long rows = DatabaseUtils.queryNumEntries(database, TABLE_CURRENT_CONFIG);
		// Lets callers guard getCurrentConfig, getCurrentProject and getLastTnRefresh, which need
		// at least one row.
		return rows > 0;
	}

	/**
	 * No where clause: every row gets the project, and an empty table stays empty.
	 */
	public void setCurrentProject(String project) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_PROJECT, project);
		database.update(TABLE_CURRENT_CONFIG, values, null, null);
	}

	/**
	 * Replaces the session fields of every row together; the project and both refresh columns are
	 * left as they are.
	 */
	public void setCurrentSession(String sessId, String titel, String raum,
			String starttime) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_SESSID, sessId);
		values.put(COLUMN_TITEL, titel);
		values.put(COLUMN_RAUM, raum);
		values.put(COLUMN_STARTTIME, MyUtils.datetime2db(starttime));
		database.update(TABLE_CURRENT_CONFIG, values, null, null);
	}
	
	/**
	 * The stored value goes through db2datetime in cursorToCurrentConfigItem and is then parsed
	 * with dbdatetimeFormat; a ParseException yields null.
	 */
	public Date getLastTnRefresh() {
		Date refreshdate;
		try {
			refreshdate = MyUtils.dbdatetimeFormat.parse(getCurrentConfig().getLastTnRefresh());
		} catch (ParseException e) {
			e.printStackTrace();
			refreshdate = null;
		}
		return refreshdate;
	}

	private CurrentConfigItem cursorToCurrentConfigItem(Cursor cursor) {
		CurrentConfigItem item = new CurrentConfigItem();
		item.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
		item.setProject(cursor.getString(cursor.getColumnIndex(COLUMN_PROJECT)));
		item.setSessionId(cursor.getString(cursor.getColumnIndex(COLUMN_SESSID)));
		item.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITEL)));
		item.setVenue(cursor.getString(cursor.getColumnIndex(COLUMN_RAUM)));
		item.setStarttime(MyUtils.db2datetime(cursor.getString(cursor.getColumnIndex(COLUMN_STARTTIME))));
		item.setLastTnRefresh(MyUtils.db2datetime(cursor.getString(cursor.getColumnIndex(COLUMN_LAST_TN_REFRESH))));
		item.setLastAtrRefresh(MyUtils.db2datetime(cursor.getString(cursor.getColumnIndex(COLUMN_LAST_ATR_REFRESH))));
		
		return item;
	}

	public CurrentConfigItem getCurrentConfig() {
		CurrentConfigItem item = null;

		Cursor cursor = database.query(TABLE_CURRENT_CONFIG,
				allCurrentConfigColumns, null, null, null, null, null);

		cursor.moveToFirst();
		// Each row overwrites item, so with several rows the last in cursor order wins; with none
		// the result stays null.
		while (!cursor.isAfterLast()) {
			MyUtils.myLog("getCurrentConfig", " bin hier");
			item = cursorToCurrentConfigItem(cursor);
			cursor.moveToNext();
		}
		cursor.close();
			return item;
	}
	/**
	 * On an empty table getCurrentConfig returns null, and this call then throws
	 * NullPointerException.
	 */
	public String getCurrentProject(){
		return getCurrentConfig().getProject();
	}

	/**
	 * Keeps only rows whose project equals the argument; String.valueOf turns a null argument into
	 * the text "null".
	 */
	public void deleteForOtherProjects(String project) {
		database.delete(TABLE_CURRENT_CONFIG, COLUMN_PROJECT + "!=?",
				new String[] { String.valueOf(project) });
	}
}
