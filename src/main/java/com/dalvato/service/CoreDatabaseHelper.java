package com.dalvato.service;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.tools.PreferencesManager;

import java.util.Iterator;
import java.util.Map;

/**
 * Specific databasehelper to use with the CoreDatabaseProvider, all DatabaseComponents will be
 * open with the same SQLiteDatabase.
 *
 */
public class CoreDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * The TAG of the class.
	 */
	private static final String TAG = "CoreDatabaseHelper - ";
	/*
	 * Map :
	 * <IDatabaseComponent , CoreDatabaseProvider.TDatabaseVersion>
	 */
	private Map mComponentsVersions;
	/**
	 * The context, used to access the preferences.
	 */
	private Context mContext;

	/**
	 * Constructor.
	 * 
	 * @param a_Context
	 *            Context.
	 * @param a_DatabaseName
	 *            Name of the database.
	 * @param a_Version
	 *            Version of the database.
	 */
	public CoreDatabaseHelper(Context a_Context, String a_DatabaseName, int a_Version) {
		super(a_Context, a_DatabaseName, null, a_Version);

		mContext = a_Context;
	}

	/**
	 * Set the components for the creation or upgrade.
	 * 
	 * @param a_Components
	 *            Map
	 */
	public void setComponents(Map a_Components) {
		// The map is keyed by component instance. It must be set before the database is first
		// opened, because onCreate and onOpen both iterate it.
		mComponentsVersions = a_Components;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(final SQLiteDatabase a_Db) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onCreate");
		}

		// An SQLException ends the loop. Components after the failing one keep their stored
		// version, so onOpen still creates or upgrades them.
		try {

			for (final Iterator it = mComponentsVersions.keySet().iterator(); it.hasNext();) {
				final IDatabaseComponent component = (IDatabaseComponent) it.next();
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "onCreate : " + component.getProviderId());
				}
				component.onCreate(a_Db, false);

				// Update the db version
				final CoreDatabaseProvider.TDatabaseVersion dbversion = (CoreDatabaseProvider.TDatabaseVersion) mComponentsVersions
						.get(component);
				if (dbversion != null) {
					// Marking the component current here stops onOpen, which runs right after
					// onCreate, from creating it a second time.
					dbversion.lastVersion = dbversion.configVersion._version;
					
					// The preference key is the alias when present, else the class name, matching
					// the key CoreDatabaseProvider reads back.
					if (dbversion.configVersion._alias != null) {
					    PreferencesManager.setInt(mContext, "coredb",
	                            dbversion.configVersion._alias, dbversion.configVersion._version);
					} else {
					    PreferencesManager.setInt(mContext, "coredb",
	                            dbversion.configVersion._class, dbversion.configVersion._version);
					}
				}
			}
		} catch (SQLException ex) {
			Log.e("PHONEBOOK", ex.toString());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void onUpgrade(final SQLiteDatabase a_Db, int a_OldVersion, int a_NewVersion) {
		// Creation and upgrade of each component are handled in onOpen.
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onOpen(final SQLiteDatabase a_Db) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onOpen");
		}
		super.onOpen(a_Db);

		try {
			for (final Iterator it = mComponentsVersions.keySet().iterator(); it.hasNext();) {
				final IDatabaseComponent component = (IDatabaseComponent) it.next();

				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "onOpen, providerId = " + component.getProviderId());
				}

				// Check if a create or upgrade must be done for this component.
				final CoreDatabaseProvider.TDatabaseVersion dbversion = (CoreDatabaseProvider.TDatabaseVersion) mComponentsVersions
						.get(component);
				if (dbversion != null) {
					// A config version equal to or below the stored one does nothing, so
					// downgrades are ignored.
					if (dbversion.configVersion._version > dbversion.lastVersion) {
						if (AppConfig.DEBUG) {
							Log.d("PHONEBOOK", TAG + "onOpen : " + component.getProviderId()
									+ ", new version = " + dbversion.configVersion._version
									+ ", oldversion = " + dbversion.lastVersion);
						}

						// A component whose create or upgrade fails keeps its stored version, so the
						// next open tries it again; the components after it are still handled.
						try {
							// -1 means no version is stored yet, so the component has never been
							// created in this database.
							if (dbversion.lastVersion == -1) {
								component.onCreate(a_Db, true);
							} else {
								component.onUpgrade(a_Db, dbversion.lastVersion,
										dbversion.configVersion._version);
							}

							// Update the db version
							if (dbversion.configVersion._alias != null) {
							    PreferencesManager.setInt(mContext, "coredb",
	                                dbversion.configVersion._alias, dbversion.configVersion._version);
							} else {
							    PreferencesManager.setInt(mContext, "coredb",
		                            dbversion.configVersion._class, dbversion.configVersion._version);
							}
						} catch (SQLException ex) {
							Log.e("ERROR", ex.toString());
						}
					}
				} else {
					Log.e("PHONEBOOK", "No version for the providerid : "
							+ component.getProviderId());
				}
			}
		} catch (SQLException ex) {
			Log.e("ERROR", ex.toString());
		}
	}
}
