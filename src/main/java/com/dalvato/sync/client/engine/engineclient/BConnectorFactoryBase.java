package com.dalvato.sync.client.engine.engineclient;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.devices.AndroidDeviceFactory;
import com.dalvato.sync.client.connector.TConnectorParameters;
import com.dalvato.sync.client.connector.pim.TPimConnectorParameters;
import com.dalvato.sync.client.pim.ContactFactory;

public abstract class BConnectorFactoryBase implements IConnectorFactory {
	public static final String FILE_SYNC_DB_NAME = "./Files";
	public static final String PHOTO_SYNC_DB_NAME = "./Photo";
	public static final String VIDEO_SYNC_DB_NAME = "./Video";
	public static final String ALBUM_SYNC_DB_NAME = "./Albums";
	public static final String SN_SYNC_DB_NAME = "./Account";
	public static final String SMS_SYNC_DB_NAME = "./Sms";
	public static final String APPS_SYNC_DB_NAME = "./App";
	public static final String MESSAGE_SYNC_DB_NAME = "./Messages";
	public static final String PROFILE_SYNC_DB_NAME = "./Profile";
	public static final String FEED_SYNC_DB_NAME = "./Feeds";
	public static final String EVENT_SYNC_DB_NAME = "./Event";

	/**
	 * Each id is a distinct single bit starting at 1 << 1, so bit 0 is unused and ids can be OR-ed
	 * together.
	 */
	public static final int CONTACT = 1 << 1;
	public static final int FILE = 1 << 2;
	public static final int ALBUM = 1 << 3;
	public static final int LIST = 1 << 4;
	public static final int SN = 1 << 5;
	public static final int SMS = 1 << 6;
	public static final int APPS = 1 << 7;
	public static final int MESSAGE = 1 << 8;
	public static final int PROFILE = 1 << 9;
	public static final int FEED = 1 << 10;
	public static final int EVENT = 1 << 11;

	protected static final String TAG = "BConnectorFactory - ";

	/**
	 * 
	 * @return a specific DataBaseId
	 */
	public static int getDataBaseId(String a_DbName) {
		// Matching ignores case, and a null name throws. Photo and Video also map to FILE, so
		// getDataBaseName(getDataBaseId("./Photo")) returns "./Files". Unknown names return -1.
		if (a_DbName.equalsIgnoreCase(ContactFactory.getDatabaseName()))
			return CONTACT;
		if (a_DbName.equalsIgnoreCase(FILE_SYNC_DB_NAME))
			return FILE;
		if (a_DbName.equalsIgnoreCase(PHOTO_SYNC_DB_NAME))
			return FILE;
		if (a_DbName.equalsIgnoreCase(VIDEO_SYNC_DB_NAME))
			return FILE;
		if (a_DbName.equalsIgnoreCase(ALBUM_SYNC_DB_NAME))
			return ALBUM;
		if (a_DbName.equalsIgnoreCase(SN_SYNC_DB_NAME))
			return SN;
		if (a_DbName.equalsIgnoreCase(SMS_SYNC_DB_NAME))
			return SMS;
		if (a_DbName.equalsIgnoreCase(APPS_SYNC_DB_NAME))
			return APPS;
		if (a_DbName.equalsIgnoreCase(MESSAGE_SYNC_DB_NAME))
			return MESSAGE;
		if (a_DbName.equalsIgnoreCase(PROFILE_SYNC_DB_NAME))
			return PROFILE;
		if (a_DbName.equalsIgnoreCase(FEED_SYNC_DB_NAME))
			return FEED;
		if (a_DbName.equalsIgnoreCase(EVENT_SYNC_DB_NAME))
			return EVENT;
		return -1;

	}

	/**
	 * 
	 * @param a_DbId
	 *            the id of the database.
	 * @return a specific DataBase name
	 */
	public static String getDataBaseName(int a_DbId) {
		if (a_DbId == CONTACT)
			return ContactFactory.getDatabaseName();
		if (a_DbId == FILE)
			return FILE_SYNC_DB_NAME;
		if (a_DbId == ALBUM)
			return ALBUM_SYNC_DB_NAME;
		// LIST has no name of its own and shares FILE's. getDataBaseId never returns LIST.
		if (a_DbId == LIST)
			return FILE_SYNC_DB_NAME;
		if (a_DbId == SN)
			return SN_SYNC_DB_NAME;
		if (a_DbId == SMS)
			return SMS_SYNC_DB_NAME;
		if (a_DbId == APPS)
			return APPS_SYNC_DB_NAME;
		if (a_DbId == MESSAGE)
			return MESSAGE_SYNC_DB_NAME;
		if (a_DbId == PROFILE)
			return PROFILE_SYNC_DB_NAME;
		if (a_DbId == FEED)
			return FEED_SYNC_DB_NAME;
		if (a_DbId == EVENT)
			return EVENT_SYNC_DB_NAME;
		// Unknown ids, including combinations of several bits, return null.
		return null;
	}

	/**
	 * Create a new STConnector from String Class Name
	 * 
	 * @param a_Class
	 *            name of the class to create
	 * @return an IDataConnector of the specific STConnector
	 */
	public static IDataConnector newConnector(String a_Class) {
		try {
			// The class needs an accessible no-argument constructor. A class that does not
			// implement IDataConnector throws an uncaught ClassCastException. Other failures are
			// logged only in debug builds and give null.
			return (IDataConnector) Class.forName(a_Class).newInstance();
		} catch (IllegalAccessException ex) {
			if (AppConfig.DEBUG) {
				Log.v("PHONEBOOK", TAG + "IllegalAccessException : ", ex);
			}
		} catch (InstantiationException ex) {
			if (AppConfig.DEBUG) {
				Log.v("PHONEBOOK", TAG + "InstantiationException : ", ex);
			}
		} catch (ClassNotFoundException ex) {
			if (AppConfig.DEBUG) {
				Log.v("PHONEBOOK", TAG + "ClassNotFoundException : ", ex);
			}
		}
		return null;
	}

	/**
	 * Create a new instance if an object according to the connector
	 * 
	 * @param a_DbId
	 *            Id of the database.
	 * @param a_Context
	 *            context of the application
	 * @param a_Name
	 *            name passed to the PIM connector parameters
	 * @param a_Option
	 *            an option according to the type of database to handle.
	 * @param a_OtherOption
	 *            a second option for the non PIM connectors.
	 * @return an object specific to the database that instantiate the right
	 *         STConnector
	 */
	public static TConnectorParameters newConnectorParameter(int a_DbId,
			Object a_Context, String a_Name, boolean a_Option,
			boolean a_OtherOption) {
		TConnectorParameters pim = null;
		boolean formattedNameReverse;

		switch (a_DbId) {
		case BConnectorFactoryBase.CONTACT:
		case BConnectorFactoryBase.EVENT:
			// For CONTACT and EVENT, a_Context must be an android Context or the cast throws. The
			// connector receives the inverse of reverseFormattedName().
			formattedNameReverse = AndroidDeviceFactory.createDevice(
					(Context) a_Context).reverseFormattedName();
			pim = new TPimConnectorParameters(a_Context, a_Name,
					!formattedNameReverse, a_Option);
			break;

		case BConnectorFactoryBase.SMS:
		case BConnectorFactoryBase.SN:
		case BConnectorFactoryBase.APPS:
		case BConnectorFactoryBase.PROFILE:
		case BConnectorFactoryBase.MESSAGE:
		case BConnectorFactoryBase.FEED:
			pim = new TConnectorParameters(a_Context, a_Option, a_OtherOption);
			break;

		// FILE, ALBUM, LIST and unknown ids get no parameters, and null is returned.
		default:
			break;
		}
		return pim;
	}
}
