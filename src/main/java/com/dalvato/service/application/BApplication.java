package com.dalvato.service.application;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;

public class BApplication {

	/** Application debug info */
	private static final String TAG = "BApplication - ";
	
	/** Projection for query count */
	public static final String[] APPLICATION_PROJECTION_COUNT = { "_id" };
	
	/**
	 * Get number of application ready to be installed
	 * @param a_Context current context
	 * @return number of application
	 */
	public static int getInstallableAppCount(Context a_Context) {
		int icount = 0;
		if (a_Context!=null) {
			Cursor oCursor = a_Context.getContentResolver().query(Application.CONTENT_URI, APPLICATION_PROJECTION_COUNT, "_status=2", null, null);
			if (oCursor != null) {
				icount = oCursor.getCount();
				oCursor.close();				
			}
		}
		if (AppConfig.DEBUG)
			Log.d ("PHONEBOOK", TAG + "getInstallableAppCount = " + icount);
		return icount;
	}
	
	/**
	 * Get number of application
	 * @param a_Context current context
	 * @return number of application
	 */
	public static int getApplicationCount(Context a_Context) {
		int icount = 0;
		if (a_Context!=null) {
			Cursor oCursor = a_Context.getContentResolver().query(Application.CONTENT_URI, APPLICATION_PROJECTION_COUNT, null, null, null);
			if (oCursor != null) {
				icount = oCursor.getCount();
				oCursor.close();				
			}
		}
		if (AppConfig.DEBUG)
			Log.d ("PHONEBOOK", TAG + "getApplicationCount = " + icount);
		return icount;
	}
	
	/**
	 * Delete application reference in User's Application table
	 * @param a_Context current context
	 * @param a_Id reference unique ID
	 * @return number of item deleted
	 */
	public static int removeReference(Context a_Context, long a_Id) {
		if (AppConfig.DEBUG)
			Log.d ("PHONEBOOK", TAG + "removeReference : a_Id = " + a_Id);
		return a_Context.getContentResolver().delete(ContentUris.withAppendedId(Application.CONTENT_URI, a_Id), null, null);
	}
	
	/**
	 * Delete application references in User's Application table
	 * @param a_Context current context
	 * @param a_Ids references unique id array
	 * @return number of item deleted
	 */
	protected static int removeReferences(Context a_Context, long[] a_Ids) {
		if (AppConfig.DEBUG)
			Log.d ("PHONEBOOK", TAG + "deleteApplications ");
		StringBuilder selection = new StringBuilder();
		for (long id: a_Ids) {
			if (selection.length() > 0)
				selection.append(" OR ");
			
			selection.append("_id");
			selection.append("=");
			selection.append(id);
		}
		
		return (selection.length() > 0) ? a_Context.getContentResolver().delete(Application.CONTENT_URI, selection.toString(), null) : 0;
	}

	/**
	 * Check if application already exists in User's application table
	 * @param a_Context current context
	 * @param a_ApplicationPackName application pack name
	 * @return true if already exists, false otherwise
	 */
	public static boolean isApplicationExist(Context a_Context, String a_ApplicationPackName) {
		boolean exist = false;
		if (AppConfig.DEBUG)
			Log.d ("PHONEBOOK", TAG + "isApplicationExist");
		Cursor cur = a_Context.getContentResolver().query(Application.CONTENT_URI, APPLICATION_PROJECTION_COUNT, 
				"_packagename=?", 
				new String[] { a_ApplicationPackName }, 
				null);
		if (cur!=null) {
			exist = cur.getCount() > 0;
			cur.close();
		}
		return exist;
	}

	/**
	 * Add new application in User's application table
	 * @param a_Context current context
	 * @param a_ApplicationPackName application pack name
	 * @param a_ApplicationName application name
	 * @param a_ApplicationIcon application icon
	 * @param a_Version application version
	 * @param a_InstallationDate application installation date
	 * @param a_Status application status
	 * @return application reference if created, null otherwise
	 */
	public static Uri newApplication(Context a_Context,
			String a_ApplicationPackName, String a_ApplicationName,
			byte[] a_ApplicationIcon, int a_Version, long a_InstallationDate, int a_Status) {
		if (AppConfig.DEBUG)
			Log.d ("PHONEBOOK", TAG + "newApplication");
		ContentValues values = new ContentValues(6);
		values.put("_packagename", a_ApplicationPackName);
		values.put("_name", a_ApplicationName);
		values.put("_status", a_Status);
		if (a_ApplicationIcon == null)
			values.putNull("_icon");
		else
			values.put("_icon", a_ApplicationIcon);
		values.put("_version", a_Version);
		values.put("_installdate", a_InstallationDate);
		return a_Context.getContentResolver().insert(Application.CONTENT_URI, values);
	}
	
	/**
	 * Update application in User's application table
	 * @param a_Context current context
	 * @param a_ApplicationPackName application pack name
	 * @param a_ApplicationName application name
	 * @param a_ApplicationIcon application icon
	 * @param a_Version application version
	 * @param a_Status application status
	 * @param a_UpdateModificationDate update modification date / time
	 * @return number of application updated
	 */
	public static int updateApplication(Context a_Context, String a_ApplicationPackName, String a_ApplicationName, byte[] a_ApplicationIcon, int a_Version, int a_Status, boolean a_UpdateModificationDate) {
		if (AppConfig.DEBUG)
			Log.d ("PHONEBOOK", TAG + "updateApplication : appId = "+a_ApplicationPackName);
		ContentValues values = new ContentValues(4);
		values.put("_name", a_ApplicationName);
		values.put("_status", a_Status);
		if (a_Status == 1)
			values.put("_installing", 0);
		values.put("_icon", a_ApplicationIcon);
		values.put("_version", a_Version);
		return a_Context.getContentResolver().update(ApplicationProvider.appendModified(Application.CONTENT_URI, a_UpdateModificationDate), values, "_packagename=?", new String[] { a_ApplicationPackName });
	}

	/**
	 * Mark application as deleted in User's application table
	 * @param a_Context current context
	 * @param a_ApplicationPackName application pack name
	 * @param a_UpdateModificationDate update modification date / time
	 * @return number of application marked as deleted
	 */
	public static int deleteApplication(Context a_Context, String a_ApplicationPackName, boolean a_UpdateModificationDate) {
		if (AppConfig.DEBUG)
			Log.d ("PHONEBOOK", TAG + "deleteApplication : appId = "+a_ApplicationPackName);
		ContentValues values = new ContentValues(1);
		values.put("_status", 2);
		return a_Context.getContentResolver().update(ApplicationProvider.appendModified(Application.CONTENT_URI, a_UpdateModificationDate), values, "_packagename=?", new String[] { a_ApplicationPackName });
	}

	/**
	 * Modify application status in User's application table
	 * @param a_Context current context
	 * @param a_ApplicationPackName application pack name
	 * @param a_Status new application status
	 * @param a_UpdateModificationDate update modification date / time
	 * @return number of application updated
	 */
	public static int updateApplicationStatus(Context a_Context, String a_ApplicationPackName, int a_Status, boolean a_UpdateModificationDate) {
		if (AppConfig.DEBUG)
			Log.d ("PHONEBOOK", TAG + "updateApplicationStatus : appId = "+a_ApplicationPackName);
		ContentValues values = new ContentValues(1);
		values.put("_status", a_Status);
		if (a_Status == 1)
			values.put("_installing", 0);
		return a_Context.getContentResolver().update(ApplicationProvider.appendModified(Application.CONTENT_URI, a_UpdateModificationDate), values, "_packagename=?", new String[] { a_ApplicationPackName });
	}


	/**
	 * Set application internal status to "is current installing by the device".
	 * @param a_Context current context
	 * @param a_ApplicationPackName application pack name
	 * @return number of application updated
	 */
	public static int setApplicationInstalling(Context a_Context, String a_ApplicationPackName) {
		if (AppConfig.DEBUG)
			Log.d ("PHONEBOOK", TAG + "setApplicationInstalling : appId = "+a_ApplicationPackName);
		ContentValues values = new ContentValues(1);
		values.put("_installing", 1);
		return a_Context.getContentResolver().update(ApplicationProvider.appendModified(Application.CONTENT_URI, false), values, "_packagename=?", new String[] { a_ApplicationPackName });
	}

	/**
	 * Reset application internal status to "not installing" for all applications.
	 * @param a_Context current context
	 * @return number of application updated
	 */
	public static int resetApplicationInternalStatus(Context a_Context) {
		if (AppConfig.DEBUG)
			Log.d ("PHONEBOOK", TAG + "resetApplicationInternalStatus");
		ContentValues values = new ContentValues(1);
		values.put("_installing", 0);
		return a_Context.getContentResolver().update(ApplicationProvider.appendModified(Application.CONTENT_URI, false), values, null, null);
	}
}
