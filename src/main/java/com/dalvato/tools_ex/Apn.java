/*
 * Models one row of the telephony carriers content provider and moves it between the public fields
 * and that provider through the Context's ContentResolver. A Context must be set, by the
 * one-argument constructor or by assigning mContext, before loadCurrent, load or save do any work;
 * without one they return false. loadCurrent looks up the preferred row id and reads that row,
 * load reads the row named by mId, and save inserts or updates depending on mId. Both readers copy
 * columns into fields through fillData, which relies on the column order of APN_PROJECTION.
 */
package com.dalvato.tools_ex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * Implements BaseColumns to get the _ID column name, which is the first entry of the projection.
 */
public class Apn implements BaseColumns {	

	private static final String TAG = "Apn - ";

	/**
	 * APN column names.
	 */
	private static final String APN_NAME = "name";
	private static final String APN_NUMERIC = "numeric";
	private static final String APN_MCC = "mcc";
	private static final String APN_MNC = "mnc";
	private static final String APN_APN = "apn";
	private static final String APN_USER = "user";
	private static final String APN_SERVER = "server";
	private static final String APN_PASSWORD = "password";
	private static final String APN_PROXY = "proxy";
	private static final String APN_PORT = "port";
	private static final String APN_MMSPROXY = "mmsproxy";
	private static final String APN_MMSPORT = "mmsport";
	private static final String APN_MMSC = "mmsc";
	private static final String APN_TYPE = "type";
	private static final String APN_CURRENT = "current";
	private static final String PREFERRED_APN_URI = "content://telephony/carriers/preferapn";
	private static Uri CONTENT_URI = Uri.parse("content://telephony/carriers");
	private static final Uri PREFERAPN_URI = Uri.parse(PREFERRED_APN_URI);
	/**
	 * The order here fixes the indexes fillData reads: _ID is 0, name is 1, and so on up to
	 * current at 15. Adding or moving a column means shifting those indexes too.
	 */
	private static final String[] APN_PROJECTION = { _ID, APN_NAME, APN_NUMERIC, APN_MCC, APN_MNC, APN_APN, APN_USER, APN_SERVER, APN_PASSWORD, APN_PROXY, APN_PORT, APN_MMSPROXY, APN_MMSPORT, APN_MMSC, APN_TYPE, APN_CURRENT };

	/** APN id (CRUD) */
	public long mId = -1;
	
	/** APN name */
	public String mName;
	
	/** APN numeric */
	public String mNumeric;
	
	/** APN mcc */
	public String mMcc;
	
	/** APN mnc */
	public String mMnc;
	
	/** APN name */
	public String mApn;
	
	/** APN user name */
	public String mUser;
	
	/** APN server */
	public String mServer;
	
	/** APN password */ 
	public String mPassword;
	
	/** APN proxy */ 
	public String mProxy;
	
	/** APN port */ 
	public String mPort;
	
	/** APN mms proxy */ 
	public String mMmsproxy;
	
	/** APN mms port */ 
	public String mMmsport;
	
	/** APN mmsc */ 
	public String mMmsc;
	
	/** APN type */ 
	public String mType;
	
	/** APN current */ 
	public boolean mbCurrent;
	
	/** The context required for database operations */
	public Context mContext;
	
	/**
	 * Leaves mContext null, so load, loadCurrent and save return false until mContext is assigned.
	 */
	public Apn() {
		
	}
	
	public Apn(Context a_Context) {
		mContext = a_Context;
	}
	
	public boolean isCurrent() {
		return mbCurrent;
	}

	/**
	 * Returns the _id of the first row behind the preferapn URI, or -1 when the query gives no
	 * cursor or no rows; the cursor is closed in both the found and the empty case.
	 */
	private long getSelectedApnKey() {
		long key = -1;
		Cursor oCursor = mContext.getContentResolver().query(PREFERAPN_URI, new String[] { "_id" }, null, null, null);
		if (oCursor == null) {
			return key;
		}

		if (oCursor.getCount() > 0) {
			oCursor.moveToFirst();
			key = oCursor.getLong(0);
		}
		oCursor.close();
		return key;
	}
	
	/**
	 * This method loads the current apn information from the apn manager (OS)
	 * @return true on success and false on error.
	 */
	public boolean loadCurrent() {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "loadCurrent");
		boolean bRet = false;

		if (mContext == null) {
			if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "loadCurrent invalid context");
			return bRet;
		}
		
		long iDef = getSelectedApnKey();
		
		// -1 means no preferred access point could be read, so the row query is skipped.
		if (iDef == -1) {
			if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "loadCurrent invalid default apn");
			return bRet;
		}
		
		// The selection "current=1" narrows the id-based lookup, so a preferred row whose current
		// column is not 1 yields no row and the method returns false.
		Cursor oCursor  = mContext.getContentResolver().query(Uri.withAppendedPath(CONTENT_URI, Long.toString(iDef)), APN_PROJECTION, "current=1", null, null);
		if (oCursor != null) {
			try {
				if (oCursor.moveToFirst()) {	
					fillData(oCursor);
					// fillData has already read the current column, and the filter above means it
					// was 1.
					mbCurrent = true;
					bRet = true;
				}
			} finally {
				oCursor.close();
			}
		}
		return bRet;
	}
	
	/**
	 * This method loads the apn identified by mId from the apn manager (OS)
	 * @return true on success and false on error.
	 */
	public boolean load() {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "loadCurrent");
		boolean bRet = false;

		if (mContext == null) {
			if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "loadCurrent invalid context");
			return bRet;
		}
		
		// With the default mId of -1 this asks for row -1, which normally matches nothing, so the
		// method returns false and the fields stay unchanged.
		Cursor  oCursor  = mContext.getContentResolver().query(Uri.withAppendedPath(CONTENT_URI, Long.toString(mId)), APN_PROJECTION, null, null, null);
		if (oCursor != null) {
			try {
				if (oCursor.moveToFirst()) {	
					fillData(oCursor);
					bRet = true;
				}
			} finally {
				oCursor.close();
			}
		}
		return bRet;
	}

	/**
	 * This method saves this APN into OS DB
	 * @return true on success and false on error.
	 */
	public boolean save() {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "save");
		boolean bRet = false;
	
		if (mContext == null) {
			if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "loadCurrent invalid context");
			return bRet;
		}
		
		// The capacity is only a sizing hint; 15 values are put below.
		ContentValues oContentValues = new ContentValues(14);
		
		oContentValues.put(APN_NAME, mName);
		oContentValues.put(APN_NUMERIC, mNumeric);
		oContentValues.put(APN_MCC, mMcc);
		oContentValues.put(APN_MNC, mMnc);
		oContentValues.put(APN_APN, mApn);
		oContentValues.put(APN_USER, mUser);
		oContentValues.put(APN_SERVER, mServer);
		oContentValues.put(APN_PASSWORD, mPassword);
		oContentValues.put(APN_PROXY, mProxy);
		oContentValues.put(APN_PORT, mPort);
		oContentValues.put(APN_MMSPROXY, mMmsproxy);
		oContentValues.put(APN_MMSPORT, mMmsport);
		oContentValues.put(APN_MMSC, mMmsc);
		oContentValues.put(APN_TYPE, mType);
		// Stored as a boolean in the current column that fillData later compares with 1.
		oContentValues.put(APN_CURRENT, mbCurrent);
	
		// An id of zero or below is treated as a new row. The insert returns the new row's URI,
		// and its last segment, such as 12 from .../carriers/12, becomes mId, so a second save
		// updates instead of inserting again.
		if (mId <= 0) {
			Uri oUri = mContext.getContentResolver().insert(CONTENT_URI, oContentValues);
			if (oUri != null) {
				//Now get positive id
				mId = Long.parseLong(oUri.getLastPathSegment());
				bRet = true;
			} else {
				if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "loadCurrent failed to update apn id " + mId + "name " + mName);
			}
		} else {
			// The update counts as success only when at least one row changed; an id that no
			// longer exists gives 0 and false.
			if (mContext.getContentResolver().update(Uri.withAppendedPath(CONTENT_URI, Long.toString(mId)), oContentValues, null, null) > 0) {
				bRet = true;
			} else {
				if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "loadCurrent failed to update apn id " + mId + "name " + mName);
			}
		}
		return bRet;
	}
	
	// private methods --------------------------------------------------------

	private void fillData(Cursor a_Cursor) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK",TAG + "fillData");
		// Columns are read by position, so the cursor must come from a query using APN_PROJECTION.
		// The id is read as an int and widened to long.
		mId = a_Cursor.getInt(0);
		mName = a_Cursor.getString(1);
		mNumeric = a_Cursor.getString(2);
		mMcc = a_Cursor.getString(3);
		mMnc = a_Cursor.getString(4);
		mApn = a_Cursor.getString(5);
		mUser = a_Cursor.getString(6);
		mServer = a_Cursor.getString(7);
		mPassword = a_Cursor.getString(8);
		mProxy = a_Cursor.getString(9);
		mPort = a_Cursor.getString(10);
		mMmsproxy = a_Cursor.getString(11);
		mMmsport = a_Cursor.getString(12);
		mMmsc = a_Cursor.getString(13);
		mType = a_Cursor.getString(14);
		// Any value other than 1, including 0, marks the row as not current.
		if (a_Cursor.getInt(15) == 1) {
			mbCurrent = true;
		} else {
			mbCurrent = false;
		}
	}
}
