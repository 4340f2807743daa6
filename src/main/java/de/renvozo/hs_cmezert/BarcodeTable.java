/*
 * Wraps the SQLite "barcodes" table: its schema, inserting scanned barcodes, updating single
 * fields of a row found by _id, counting rows under optional filters, and reading rows back as
 * BarcodeTableItem objects. Writes go through ContentValues. Reads in getById and
 * getBarcodesWithStatus both go through cursorToBarcodeTableItem. add and setStatus stamp
 * statustime with the current time in MyUtils.dbdatetimeFormat, and setLastRetry does the same for
 * lastretry. The static onCreate and onUpgrade need only a database and create the table, or drop
 * and recreate it.
 */
package de.renvozo.hs_cmezert;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import de.renvozo.libraries.MyUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BarcodeTable {
	public static final String TABLE_BARCODES = "barcodes";
	public static final String BARCODES_COLUMN_ID = "_id";
	public static final String BARCODES_COLUMN_BARCODE = "barcode";
	public static final String BARCODES_COLUMN_TIMESTAMP = "timestamp";
	public static final String BARCODES_COLUMN_PROJECT = "project";
	public static final String BARCODES_COLUMN_SESSION = "session";
	public static final String BARCODES_COLUMN_STATUS = "status";
	public static final String BARCODES_COLUMN_STATUSTIME = "statustime";
	public static final String BARCODES_COLUMN_KIND = "kind";
	public static final String BARCODES_COLUMN_COMMAND = "command";
	public static final String BARCODES_COLUMN_SCANNERBATTERY = "scannerbattery";
	public static final String BARCODES_COLUMN_PHONEBATTERY = "phonebattery";
	public static final String BARCODES_COLUMN_SCANNERSERIAL = "scannerserial";
	public static final String BARCODES_COLUMN_PHONEID = "phoneid";
	public static final String BARCODES_COLUMN_RETRYCOUNTER = "retrycounter";
	public static final String BARCODES_COLUMN_LASTRETRY = "lastretry";
	public static final String BARCODES_COLUMN_EFN = "efn";

	/**
	 * Columns marked "not null" refuse a null, so a null barcode, project, session, status, kind,
	 * command, scanner serial or phone id makes an insert fail; timestamp, battery, retry and efn
	 * columns may stay null.
	 */
	private static final String CREATE_TABLE_BARCODES = "create table "
			+ TABLE_BARCODES + "(" + BARCODES_COLUMN_ID
			+ " integer primary key autoincrement, " + BARCODES_COLUMN_BARCODE
			+ " text not null, " + BARCODES_COLUMN_TIMESTAMP + " integer, "
			+ BARCODES_COLUMN_PROJECT + " text not null, "
			+ BARCODES_COLUMN_SESSION + " text not null, "
			+ BARCODES_COLUMN_STATUS + " text not null, "
			+ BARCODES_COLUMN_STATUSTIME + " integer, "
			+ BARCODES_COLUMN_KIND + " text not null, "
			+ BARCODES_COLUMN_COMMAND + " text not null, "
			+ BARCODES_COLUMN_SCANNERBATTERY + " integer, "
			+ BARCODES_COLUMN_PHONEBATTERY + " integer, "
			+ BARCODES_COLUMN_SCANNERSERIAL + " text not null, "
			+ BARCODES_COLUMN_PHONEID + " text not null,"
			+ BARCODES_COLUMN_RETRYCOUNTER + " integer,"
			+ BARCODES_COLUMN_LASTRETRY + " integer,"
			+ BARCODES_COLUMN_EFN + " text);";
	private SQLiteDatabase database;
	/**
	 * Projection used by every read; cursorToBarcodeTableItem looks columns up by name, so a new
	 * column has to be added both here and there.
	 */
	private String[] allBarcodeColumns = { BARCODES_COLUMN_ID,
			BARCODES_COLUMN_BARCODE, BARCODES_COLUMN_TIMESTAMP,
			BARCODES_COLUMN_PROJECT, BARCODES_COLUMN_SESSION,
			BARCODES_COLUMN_STATUS, BARCODES_COLUMN_STATUSTIME,
			BARCODES_COLUMN_KIND, BARCODES_COLUMN_COMMAND,
			BARCODES_COLUMN_SCANNERBATTERY, BARCODES_COLUMN_PHONEBATTERY,
			BARCODES_COLUMN_SCANNERSERIAL, BARCODES_COLUMN_PHONEID,
			BARCODES_COLUMN_RETRYCOUNTER, BARCODES_COLUMN_LASTRETRY,
			BARCODES_COLUMN_EFN };

	public BarcodeTable(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Every value arrives as a String, even for integer columns, where SQLite's integer affinity
	 * stores numeric-looking text as an integer. Returns the new row's _id, or -1 when
	 * SQLiteDatabase.insert fails, for example on a null in a not-null column.
	 */
	public long add(String barcode, String timestamp, String project,
			String session, String status, String kind, String command,
			String scannerBattery, String phoneBattery, String scannerSerial,
			String phoneId, String retryCounter, String lastRetry, String efn) {
		ContentValues values = new ContentValues();
		values.put(BARCODES_COLUMN_BARCODE, barcode);
		values.put(BARCODES_COLUMN_TIMESTAMP, timestamp);
		values.put(BARCODES_COLUMN_PROJECT, project);
		values.put(BARCODES_COLUMN_SESSION, session);
		values.put(BARCODES_COLUMN_STATUS, status);
		values.put(BARCODES_COLUMN_STATUSTIME,
				MyUtils.dbdatetimeFormat.format(new Date()));
		values.put(BARCODES_COLUMN_KIND, kind);
		values.put(BARCODES_COLUMN_COMMAND, command);
		values.put(BARCODES_COLUMN_SCANNERBATTERY, scannerBattery);
		values.put(BARCODES_COLUMN_PHONEBATTERY, phoneBattery);
		values.put(BARCODES_COLUMN_SCANNERSERIAL, scannerSerial);
		values.put(BARCODES_COLUMN_PHONEID, phoneId);
		values.put(BARCODES_COLUMN_RETRYCOUNTER, retryCounter);
		values.put(BARCODES_COLUMN_LASTRETRY, lastRetry);
		values.put(BARCODES_COLUMN_EFN, efn);
		return database.insert(TABLE_BARCODES, null, values);
	}

	/**
	 * Each argument narrows the count only when non-empty; an empty string drops that filter, and
	 * all three empty counts the whole table. None may be null, since equals is called on each.
	 */
	public long getCount(String status, String project, String session) {
		String sql = "";
		String stat_cond ="";
		String proj_cond ="";
		String sess_cond ="";
		// bound values, in the order of their placeholders
		List<String> args = new ArrayList<String>();
		sql = "select count(*) from " + TABLE_BARCODES;
		if (!status.equals("")) {
			stat_cond = BARCODES_COLUMN_STATUS + "=?";
			args.add(status);
		}
		if (!project.equals("")) {
			proj_cond = BARCODES_COLUMN_PROJECT + "=?";
			args.add(project);
		}
		if (!session.equals("")) {
			sess_cond = BARCODES_COLUMN_SESSION + "=?";
			args.add(session);
		}
		
		
		// Trace: status "new", project "" and session "S1" give "select count(*) from barcodes
		// where status=? AND session=?" with args ["new", "S1"]. The args line up because they
		// were added in the same status, project, session order in which the conditions are
		// appended.
		if (!stat_cond.equals("") || !proj_cond.equals("") || !sess_cond.equals("") ) {
			sql += " where ";
		}
		
		if (!stat_cond.equals("")) {
			sql += stat_cond;
		}
		if (!proj_cond.equals("")) {
			sql += (!stat_cond.equals("")) ? " AND " : "";
			sql += proj_cond;
		}
		if (!sess_cond.equals("")) {
			sql += (stat_cond.equals("") && proj_cond.equals("")) ? "" : " AND ";
			sql += sess_cond;
		}
		SQLiteStatement statement = database.compileStatement(sql);
		// Bind positions start at 1, hence i + 1.
		for (int i = 0; i < args.size(); i++) {
			statement.bindString(i + 1, args.get(i));
		}
		int count = (int) statement.simpleQueryForLong();
		statement.close();
		return count;
	}

	/**
	 * Also stamps statustime with the current time; an id with no row leaves the table unchanged,
	 * as in the other setters.
	 */
	public void setStatus(long id, String status) {
		ContentValues values = new ContentValues();
		values.put(BARCODES_COLUMN_STATUS, status);
		values.put(BARCODES_COLUMN_STATUSTIME,
				MyUtils.dbdatetimeFormat.format(new Date()));
		database.update(TABLE_BARCODES, values, BARCODES_COLUMN_ID + "=" + id,
				null);
	}
	
	public void setCommand(long id, String command) {
		ContentValues values = new ContentValues();
		values.put(BARCODES_COLUMN_COMMAND, command);
		database.update(TABLE_BARCODES, values, BARCODES_COLUMN_ID + "=" + id,
				null);
	}
	
	public void setEFN(long id, String efn) {
		ContentValues values = new ContentValues();
		values.put(BARCODES_COLUMN_EFN, efn);
		database.update(TABLE_BARCODES, values, BARCODES_COLUMN_ID + "=" + id,
				null);
	}
	
	public void setRetryCounter(long id, long retryCounter) {
		ContentValues values = new ContentValues();
		values.put(BARCODES_COLUMN_RETRYCOUNTER, retryCounter);
		database.update(TABLE_BARCODES, values, BARCODES_COLUMN_ID + "=" + id,
				null);
	}
	
	/**
	 * Sets lastretry to the current time; the counter itself changes only through setRetryCounter.
	 */
	public void setLastRetry(long id) {
		ContentValues values = new ContentValues();
		values.put(BARCODES_COLUMN_LASTRETRY,
				MyUtils.dbdatetimeFormat.format(new Date()));
		database.update(TABLE_BARCODES, values, BARCODES_COLUMN_ID + "=" + id,
				null);
	}
	
	
	
	/**
	 * When no row has this id, the cursor is empty and cursorToBarcodeTableItem returns an item
	 * with id 0 and empty strings rather than null.
	 */
	public BarcodeTableItem getById(long id) {
		BarcodeTableItem item = new BarcodeTableItem();
		Cursor cursor = database.query(TABLE_BARCODES, allBarcodeColumns,
				BARCODES_COLUMN_ID + "=" + "'" + id + "'", null, null, null,
				null);
		cursor.moveToFirst();
		item = cursorToBarcodeTableItem(cursor);
		cursor.close();
		return item;
	}

	/**
	 * Both filters always apply; String.valueOf turns a null argument into the text "null", which
	 * is then matched literally.
	 */
	public List<BarcodeTableItem> getBarcodesWithStatus(String project, String status) {
		List<BarcodeTableItem> barcodesWithStatus = new ArrayList<BarcodeTableItem>();
		Cursor cursor = database.query(TABLE_BARCODES, allBarcodeColumns,
				BARCODES_COLUMN_PROJECT + "=?" +" AND "+ BARCODES_COLUMN_STATUS + "=?",
				new String[] { String.valueOf(project), String.valueOf(status) },
				null, null, null);
		cursor.moveToFirst();
		// An empty result leaves the cursor after the last row at once, giving an empty list.
		while (!cursor.isAfterLast()) {
			BarcodeTableItem item = cursorToBarcodeTableItem(cursor);
			barcodesWithStatus.add(item);
			MyUtils.myLog("getBarcodesNotUploaded", item.toString());
			cursor.moveToNext();
		}
		cursor.close();
		return barcodesWithStatus;
	}

	/**
	 * The flag only tells whether the cursor holds any row, not whether it sits on one, so callers
	 * must position the cursor first; with no rows every field becomes 0 or "".
	 */
	private BarcodeTableItem cursorToBarcodeTableItem(Cursor c) {
		BarcodeTableItem item = new BarcodeTableItem();
		Boolean status = c.getCount() >= 1;
		item.setId((status) ? c.getLong(c.getColumnIndex(BARCODES_COLUMN_ID))
				: 0);
		item.setBarcode((status) ? c.getString(c
				.getColumnIndex(BARCODES_COLUMN_BARCODE)) : "");
		item.setTimestamp((status) ? c.getString(c
				.getColumnIndex(BARCODES_COLUMN_TIMESTAMP)) : "");
		item.setProject((status) ? c.getString(c
				.getColumnIndex(BARCODES_COLUMN_PROJECT)) : "");
		item.setSession((status) ? c.getString(c
				.getColumnIndex(BARCODES_COLUMN_SESSION)) : "");
		item.setStatus((status) ? c.getString(c
				.getColumnIndex(BARCODES_COLUMN_STATUS)) : "");
		item.setStatustime((status) ? c.getString(c
				.getColumnIndex(BARCODES_COLUMN_STATUSTIME)) : "");
		item.setKind((status) ? c.getString(c
				.getColumnIndex(BARCODES_COLUMN_KIND)) : "");
		item.setCommand((status) ? c.getString(c
				.getColumnIndex(BARCODES_COLUMN_COMMAND)) : "");
		item.setScannerbattery((status) ? c.getLong(c
				.getColumnIndex(BARCODES_COLUMN_SCANNERBATTERY)) : 0);
		item.setPhonebattery((status) ? c.getLong(c
				.getColumnIndex(BARCODES_COLUMN_PHONEBATTERY)) : 0);
		item.setScannerserial((status) ? c.getString(c
				.getColumnIndex(BARCODES_COLUMN_SCANNERSERIAL)) : "");
		item.setPhoneid((status) ? c.getString(c
				.getColumnIndex(BARCODES_COLUMN_PHONEID)) : "");
		item.setRetryCounter((status) ? c.getLong(c
				.getColumnIndex(BARCODES_COLUMN_RETRYCOUNTER)) : 0);
		item.setLastRetry((status) ? c.getString(c
				.getColumnIndex(BARCODES_COLUMN_LASTRETRY)) : "");
		item.setEFN((status) ? c.getString(c
				.getColumnIndex(BARCODES_COLUMN_EFN)):"");
		return item;
	}
	/**
	 * A null where clause deletes every row; with AUTOINCREMENT, later ids keep counting up
	 * instead of restarting at 1.
	 */
	public void deleteAll() {
		database.delete(TABLE_BARCODES, null, null);
	}
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE_BARCODES);
	}

	/**
	 * Drops and recreates the table whatever the versions are, so every stored barcode is lost.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w(SessionTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_BARCODES);
		onCreate(database);
	}

	
}
