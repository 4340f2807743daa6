/*
 * Stores pairs of barcode and session for each project in the "tnatr" table and answers whether a
 * given pair is already recorded. Rows are inserted either with add, which returns the row id, or
 * with prepareAdd2 followed by repeated add2 calls, which reuse one compiled INSERT statement.
 * prepareAdd2 must run before add2. Rows are removed per project or all at once.
 */
package de.renvozo.hs_cmezert;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import de.renvozo.libraries.MyUtils;

public class TnAtrTable {
	public static final String TABLE_TN_ATR = "tnatr";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PROJECT = "project";
	public static final String COLUMN_BARCODE = "barcode";
	public static final String COLUMN_SESSION = "session";

	// Attribute für Prepare Add
	private SQLiteStatement statement = null;

	private String[] allTnAtrColumns = {COLUMN_ID, COLUMN_PROJECT, COLUMN_BARCODE, COLUMN_SESSION};
	private SQLiteDatabase database;

	private static final String CREATE_TABLE_TN_ATR = "create table " + TABLE_TN_ATR + "(" + COLUMN_ID + " integer primary key autoincrement, " 
													+ COLUMN_PROJECT + " text not null, " + COLUMN_BARCODE + " text not null, " + COLUMN_SESSION + " text not null );";

	public TnAtrTable(SQLiteDatabase database) {
		this.database = database;
	}

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE_TN_ATR);
		// The index on barcode serves the barcode-and-session lookup in
		// entryExistsForBarcodeAndSession.
		database.execSQL("CREATE INDEX tnatr_idx ON tnatr(barcode)");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.w(SessionTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		// Only this table is dropped and recreated, and its rows are lost.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_TN_ATR);
		onCreate(database);
	}
	
	public void deleteForProject(String project) {
		database.delete(TABLE_TN_ATR, COLUMN_PROJECT + "=?", new String[] { String.valueOf(project) });
	}

	public boolean entryExistsForBarcodeAndSession(String barcode, String session) {
		// The lookup ignores the project, so a matching pair in any project counts as existing.
		Cursor cursor = database.query(TABLE_TN_ATR, new String[]{COLUMN_ID}, COLUMN_BARCODE + "=? and " + COLUMN_SESSION + "=?",
				new String[] { String.valueOf(barcode), String.valueOf(session) }, null, null, null);
		MyUtils.myLog("entryExistsForBarcodeAndSession", "Anzahl: " + cursor.getCount());
		Boolean t = (cursor.getCount()>=1);
		if(t) {
			MyUtils.myLog("entryExistsForBarcodeAndSession", "TRUE");
		} else {
			MyUtils.myLog("entryExistsForBarcodeAndSession", "FALSE");
		}
		cursor.close();
		return t;
	}
	
	public long add(String project, String barcode, String session) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_PROJECT, project);
		values.put(COLUMN_BARCODE, barcode);
		values.put(COLUMN_SESSION, session);
		return database.insert(TABLE_TN_ATR, null, values);
	}

	public void prepareAdd2() {
		// Closes any previously compiled statement before compiling a new one, so repeated calls
		// keep only one open.
		if (statement != null) statement.close();
		statement = database.compileStatement("INSERT INTO " + TABLE_TN_ATR + "(project,barcode,session) " 
				+ " VALUES (?,?,?);");
	}
	
	public void add2(String project, String barcode, String session) {
		// statement stays null until prepareAdd2 has run. bindString rejects null values with
		// IllegalArgumentException, so all three arguments must be non-null.
		statement.clearBindings();
		statement.bindString(1,project);        
		statement.bindString(2,barcode);
		statement.bindString(3,session);
		statement.execute();
	}
	
	/**
	 * Unlike deleteForProject, this empties the table for every project.
	 */
	public void deleteAll() {
		database.delete(TABLE_TN_ATR, null, null);
	}


}
