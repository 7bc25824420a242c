/*
 * Database component with provider id "rcs" that creates one table, rcslist, with _id and _etag
 * columns and seeds rows with ids 1, 2 and 3 whose _etag is null. onUpgrade does nothing and the
 * default order is empty.
 */
package com.dalvato.service.rcs;

import android.database.sqlite.SQLiteDatabase;

import com.dalvato.service.impl.BAbstractDatabaseComponent;

public class RcsProvider extends BAbstractDatabaseComponent {

    /**
     * The only table this component exposes through getTables.
     */
    private String[] mTables = new String[] { "rcslist" };

    @Override
    public void onCreate(SQLiteDatabase db, boolean isReCreating) {
        db.execSQL("create table rcslist (_id INTEGER PRIMARY KEY, _etag TEXT);");
        db.execSQL("INSERT INTO rcslist(_id) VALUES(1)");
        db.execSQL("INSERT INTO rcslist(_id) VALUES(2)");
        db.execSQL("INSERT INTO rcslist(_id) VALUES(3)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    protected String[] getTables() {
        return mTables;
    }

    @Override
    protected String getDefautOrder(String table) {
        return "";
    }

    @Override
    public String getProviderId() {
        return "rcs";
    }
}
