/*
 * Opens the app's SQLite database and hands table creation and upgrades to five table classes,
 * calling them in the same fixed order for both.
 */
package de.renvozo.hs_cmezert;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDbHelper extends SQLiteOpenHelper {

	// Anfang Datenbankstruktur

	private static final String DATABASE_NAME = "HS_CMEZERT.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases with the old and
	 * new numbers.
	 */
	private static final int DATABASE_VERSION = 1;

	public MyDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		SessionTable.onCreate(db);
		BarcodeTable.onCreate(db);
		CurrentConfigTable.onCreate(db);
		TnTable.onCreate(db);
		TnAtrTable.onCreate(db);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		SessionTable.onUpgrade(db, oldVersion, newVersion);
		BarcodeTable.onUpgrade(db, oldVersion, newVersion);
		CurrentConfigTable.onUpgrade(db, oldVersion, newVersion);
		TnTable.onUpgrade(db, oldVersion, newVersion);
		TnAtrTable.onUpgrade(db, oldVersion, newVersion);
	}
}
