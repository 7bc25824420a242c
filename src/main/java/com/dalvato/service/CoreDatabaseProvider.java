/*
 * Sets up one shared SQLite database for a set of database components and routes each content call
 * to one of them. At creation it reads the device service XML config and builds a single
 * CoreDatabaseHelper. It then opens every configured component against that helper and pairs each
 * with its configured version and the version last stored in the "coredb" preferences. The helper
 * uses those pairs to create or upgrade each component. Each later delete, getType, insert, query
 * and update call goes to the component whose provider id equals the URI's first path segment.
 */
package com.dalvato.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * ContentProvider for the CoreDatabase Foundation.
 *
 */
public class CoreDatabaseProvider extends ContentProvider {
	/**
	 * The TAG of the class.
	 */
	private static final String TAG = "CoreDatabaseProvider - ";

	/**
	 * Database version class.
	 *
	 */
	public static class TDatabaseVersion {
		/**
		 * ServiceParserConfig.TDatabaseComponentClass.
		 */
		ServiceParserConfig.TDatabaseComponentClass configVersion;
		/**
		 * Last version.
		 */
		int lastVersion;

		/**
		 * Constructor.
		 *
		 * @param a_ConfigVersion ServiceParserConfig.TDatabaseComponentClass.
		 * @param a_LastVersion Last version.
		 */
		public TDatabaseVersion(ServiceParserConfig.TDatabaseComponentClass a_ConfigVersion, int a_LastVersion) {
			configVersion = a_ConfigVersion;
			// A lastVersion of -1 means no version was stored for this component, which makes
			// CoreDatabaseHelper.onOpen call onCreate on it instead of onUpgrade; the helper's own
			// onCreate overwrites this field with the configured version.
			lastVersion = a_LastVersion;
		}
	}

	/**
	 * CoreDatabaseHelper.
	 */
	private CoreDatabaseHelper mOpenHelper;
	/**
	 * Map containing the IDatabaseComponent.
	 */
	private HashMap<String, IDatabaseComponent> mComponents = new HashMap<String, IDatabaseComponent>();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreate() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onCreate");
		}

		// Call all components
		final DeviceServiceParserConfig deviceServiceParserConfig = new DeviceServiceParserConfig();
		// Keyed by component instance, not provider id, and handed to the helper only after both
		// loops finish; the helper walks it in HashMap order, so the order in which components are
		// created or upgraded is not fixed.
		HashMap<IDatabaseComponent, TDatabaseVersion> databasesVersions = new HashMap<IDatabaseComponent, TDatabaseVersion>();
		// The same preference file CoreDatabaseHelper writes each component's version into after a
		// successful create or upgrade.
		SharedPreferences databasePrefs = getContext().getSharedPreferences("coredb", Context.MODE_PRIVATE);

		// Load and parse the xml configuration
		deviceServiceParserConfig.loadAndParse(getContext().getResources());

		final List databases = deviceServiceParserConfig.getDatabaseComponents();
		final List simpledatabases = deviceServiceParserConfig.getDatabases();

		// Nothing is set up when the config lists no components; mOpenHelper then stays null and
		// mComponents stays empty.
		if (((databases != null) && (!databases.isEmpty())) || ((simpledatabases != null) && (!simpledatabases.isEmpty()))) {
			// Create the database helper
			final String databaseName = deviceServiceParserConfig.getDatabaseName();
			final int version = deviceServiceParserConfig.getDatabaseVersion();

			// An empty name or a version of 0 or less skips all component setup: mOpenHelper stays
			// null and mComponents stays empty, so every later content call logs an unknown
			// provider-id and returns null or 0.
			if ((!TextUtils.isEmpty(databaseName)) && (version > 0)) {
				mOpenHelper = new CoreDatabaseHelper(getContext(), databaseName, version);
				// Replaces the field's initial empty map; the capacity counts only provider
				// components, and the map grows as needed.
				mComponents = new HashMap<String, IDatabaseComponent>(databases != null ? databases.size() : 0);

				// First create the simple databases
				if (simpledatabases != null) {
					for (final Iterator it = simpledatabases.iterator(); it.hasNext();) {
						final ServiceParserConfig.TDatabaseComponentClass config = (ServiceParserConfig.TDatabaseComponentClass) it.next();

						final IDatabaseComponent component = DeviceService.newDatabaseComponent(config._class);
						if (component != null) {
							if (AppConfig.DEBUG) {
								Log.d("PHONEBOOK", TAG + "onCreate, new providerId = " + component.getProviderId());
							}

							// The helper is given its component map only after both loops, so its
							// onCreate and onOpen rely on the database being obtained after this
							// method returns.
							component.open(getContext(), mOpenHelper);

							// The provider id is the routing key; a later component with the same
							// id replaces this one here, while both stay in databasesVersions
							// because that map is keyed by instance.
							mComponents.put(component.getProviderId(), component);

							// The version key is the alias when set, else the class name, matching
							// the key CoreDatabaseHelper writes; with a configured version of 3
							// and a stored 2, onOpen runs onUpgrade(db, 2, 3).
							int lastVersion;
							if (config._alias != null) {
								lastVersion = databasePrefs.getInt(config._alias, -1);
							} else {
								lastVersion = databasePrefs.getInt(config._class, -1);
							}

							databasesVersions.put(component, new CoreDatabaseProvider.TDatabaseVersion(config, lastVersion));

							if (AppConfig.DEBUG) {
								Log.d("PHONEBOOK", TAG + "onCreate, providerId = " + component.getProviderId()
										+ ", last version = " + lastVersion
										+ ", new version = " + config._version);
							}
						} else {
							// A class that cannot be instantiated is logged and skipped; the
							// remaining entries are still set up.
							Log.e("PHONEBOOK", TAG + "onCreate, impossible to create the component : " + config);
						}
					}
				}

				// Then create the database component who create one or more simple databases
				if (databases != null) {
					for (final Iterator it = databases.iterator(); it.hasNext();) {
						final ServiceParserConfig.TDatabaseComponentClass config = (ServiceParserConfig.TDatabaseComponentClass) it.next();

						final IDatabaseProviderComponent component = DeviceService.newDatabaseProviderComponent(config._class);
						if (component != null) {
							// A provider component can supply several database components, all
							// opened on the same shared helper.
							final List listComponent = component.getDatabaseComponents();
							if (listComponent != null) {
								for (final Iterator it2 = listComponent.iterator(); it2.hasNext();) {
									final IDatabaseComponent subcomponent = (IDatabaseComponent) it2.next();

									if (AppConfig.DEBUG) {
										Log.d("PHONEBOOK", TAG + "onCreate, new providerId = " + subcomponent.getProviderId());
									}

									subcomponent.open(getContext(), mOpenHelper);

									mComponents.put(subcomponent.getProviderId(), subcomponent);

									// Every subcomponent reads its stored version from its
									// provider's config, so all of them share one preference key
									// and one configured version.
									int lastVersion;
									if (config._alias != null) {
										lastVersion = databasePrefs.getInt(config._alias, -1);
									} else {
										lastVersion = databasePrefs.getInt(config._class, -1);
									}

									databasesVersions.put(subcomponent, new CoreDatabaseProvider.TDatabaseVersion(config, lastVersion));

									if (AppConfig.DEBUG) {
										Log.d("PHONEBOOK", TAG + "onCreate, providerId = " + subcomponent.getProviderId()
												+ ", last version = " + lastVersion
												+ ", new version = " + config._version);
									}
								}
							} else {
								Log.e("PHONEBOOK", TAG + "onCreate, the component : " + config
										+ " have no IDatabaseComponent interface");
							}
						} else {
							Log.e("PHONEBOOK", TAG + "onCreate, impossible to create the component : " + config);
						}
					}
				}
			} else {
				Log.e("PHONEBOOK", TAG + "onCreate, no database name or bad version, database name = " + databaseName + ", database version = " + version);
			}

			// mOpenHelper is non-null only when the name and version checks passed.
			if (mOpenHelper != null) {
				mOpenHelper.setComponents(databasesVersions);
			}
		}
		// Returns true even when no component was set up, so the provider still loads and its
		// content calls fall through to error logs.
		return true;
	}

	/**
	 * Return the first segment of the URI.
	 *
	 * @param a_Uri Uri to use.
	 * @return The first path segment.
	 */
	private String getFirstPathSegment(Uri a_Uri) {
		String result = null;
		final List<String> pathes = a_Uri.getPathSegments();
		// An empty path gives null, which each caller logs as a missing provider-id; for a path
		// such as /items/5 the result is "items".
		if ((pathes != null) && (pathes.size() > 0)) {
			result = pathes.get(0);
		}

		if (AppConfig.VERBOSE) {
			Log.v("PHONEBOOK", TAG + "getFirstPathSegment, return " + result);
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int delete(Uri a_Uri, String a_Where, String[] a_WhereArgs) {
		if (AppConfig.VERBOSE) {
			Log.v("PHONEBOOK", TAG + "delete, uri = " + a_Uri
					+ ", where = " + a_Where);
		}

		int result = 0;
		final String providerId = getFirstPathSegment(a_Uri);
		if (providerId != null) {
			// The first path segment must equal a provider id registered in onCreate; otherwise 0
			// rows are reported as deleted.
			final IDatabaseComponent component = mComponents.get(providerId);
			if (component != null) {
				result = component.delete(a_Uri, a_Where, a_WhereArgs);
			} else {
				Log.e("PHONEBOOK", TAG + "delete, unknown provider-id = " + providerId);
			}
		} else {
			Log.e("PHONEBOOK", TAG + "delete, no provider-id");
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getType(Uri a_Uri) {
		if (AppConfig.VERBOSE) {
			Log.v("PHONEBOOK", TAG + "getType, uri = " + a_Uri);
		}

		String result = null;
		final String providerId = getFirstPathSegment(a_Uri);
		if (providerId != null) {
			// Unknown or missing provider ids give a null type.
			final IDatabaseComponent component = mComponents.get(providerId);
			if (component != null) {
				result = component.getType(a_Uri);
			} else {
				Log.e("PHONEBOOK", TAG + "getType, unknown provider-id = " + providerId);
			}
		} else {
			Log.e("PHONEBOOK", TAG + "getType, no provider-id");
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Uri insert(Uri a_Uri, ContentValues a_Contentvalues) {
		if (AppConfig.VERBOSE) {
			Log.v("PHONEBOOK", TAG + "insert, uri = " + a_Uri);
		}

		Uri result = null;
		final String providerId = getFirstPathSegment(a_Uri);
		if (providerId != null) {
			// A null Uri is returned when no component owns the provider id.
			final IDatabaseComponent component = mComponents.get(providerId);
			if (component != null) {
				result = component.insert(a_Uri, a_Contentvalues);
			} else {
				Log.e("PHONEBOOK", TAG + "insert, unknown provider-id = " + providerId);
			}
		} else {
			Log.e("PHONEBOOK", TAG + "insert, no provider-id");
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_Sort) {
		if (AppConfig.VERBOSE) {
			Log.v("PHONEBOOK", TAG + "query, uri = " + a_Uri);
		}

		Cursor result = null;
		final String providerId = getFirstPathSegment(a_Uri);
		if (providerId != null) {
			// Passes the full URI on, so the component sees any path segments after the provider
			// id.
			final IDatabaseComponent component = mComponents.get(providerId);
			if (component != null) {
				result = component.query(a_Uri, a_Projection, a_Selection, a_SelectionArgs, a_Sort);
			} else {
				Log.e("PHONEBOOK", TAG + "query, unknown provider-id = " + providerId);
			}
		} else {
			Log.e("PHONEBOOK", TAG + "query, no provider-id");
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int update(Uri a_Uri, ContentValues a_Values, String a_Where, String[] a_WhereArgs) {
		if (AppConfig.VERBOSE) {
			Log.v("PHONEBOOK", TAG + "update, uri = " + a_Uri
					+ ", where = " + a_Where);
		}

		int result = 0;
		final String providerId = getFirstPathSegment(a_Uri);
		if (providerId != null) {
			// As in delete, an unroutable URI reports 0 rows updated.
			final IDatabaseComponent component = mComponents.get(providerId);
			if (component != null) {
				result = component.update(a_Uri, a_Values, a_Where, a_WhereArgs);
			} else {
				Log.e("PHONEBOOK", TAG + "update, unknown provider-id = " + providerId);
			}
		} else {
			Log.e("PHONEBOOK", TAG + "update, no provider-id");
		}
		return result;
	}
}
