/*
 * Supplies the user table to the shared database component under PROVIDER_ID. It creates the table
 * from User.DATABASE_CREATE, lists it in getTables, gives its sort order, and rebuilds it whenever
 * the schema version changes.
 */
package com.dalvato.provider;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BAbstractDatabaseComponent;

public class InfoProvider extends BAbstractDatabaseComponent {

	private static final String TAG = "infoprovider - ";
	public static final String PROVIDER_ID="infoprofile";

	private String[] mTables = { "user" };

	@Override
	public void onCreate(SQLiteDatabase db, boolean databaseAlreadyExist) {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "Create user table");
		// The statement uses IF NOT EXISTS, so it also runs without error when
		// databaseAlreadyExist is true, and existing rows are kept.
		db.execSQL(User.DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase a_Db, int a_oldVersion,
			int a_newVersion) {
		// Kills the table and existing data
		if (a_oldVersion != a_newVersion) {
			// Any version difference, up or down, drops the user table with all its rows before
			// recreating it empty.
			a_Db.execSQL("DROP TABLE IF EXISTS "
					+ User.DATABASE_TABLE);
			onCreate(a_Db, true);
		}
	}

	@Override
	public String[] getTables() {
		return mTables;
	}

	public String getSortOrder(String a_Table) {
		if (TextUtils.equals(a_Table, User.DATABASE_TABLE))
			return User.DEFAULT_SORT_ORDER;

		// Any table other than user gets null instead of a sort order.
		return null;
	}

	@Override
	public String getProviderId() {
		return PROVIDER_ID;
	}
}
