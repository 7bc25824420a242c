package com.dalvato.tools;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;

/**
 * Base of an import into the phonebook (device contacts, SIM): startQuery opens mCursor,
 * invokeImport copies its rows, and the progress goes to the IImportListener (the service
 * component that broadcasts it to the screens).
 */
public abstract class BImportAbstract
{
	private static final String TAG = "BImportAbstract - ";

	private static final String PREFS_NAME = "ImportSettings";
	private static final String PREFS_IMPORT_FILTER = "ImportFilter";

	/** Progress of an import, as the service component sends it on. */
	public interface IImportListener
	{
		void sendCount(int a_Count);

		void sendEnd();

		void sendEnd(int a_Count);

		void sendText(int a_Text);

		void sendItemName(String a_ItemName);

		void sendProgress(int a_Progress);
	}

	/** Progress of an import, as a screen shows it. */
	public interface IImportUIListener
	{
		void ImportEnd(int a_Result);

		void ImportIncrementProgressBy(int a_Number);

		void ImportsetCount(int a_Count);

		void ImportsetItemName(String a_Text);

		void ImportsetText(int a_RessourceID);

		void ImportStep();
	}

	protected Context mContext;
	protected Cursor mCursor;
	protected ContactAccess mContactAccess;
	protected boolean mCanceled = false;
	protected boolean mImportInvoked = false;
	protected int miItemCountTreated = 0;

	private final IImportListener mImportListener;

	public BImportAbstract(Context a_Context, IImportListener a_ImportListener)
	{
		mContext = a_Context;
		mImportListener = a_ImportListener;
	}

	/** Opens mCursor on the rows to import. */
	public abstract boolean startQuery();

	/** Copies the rows of mCursor. */
	public abstract void invokeImport() throws InterruptedException;

	/** @return the number of rows to import */
	public abstract int getCount();

	public ContactAccess getContactAccess()
	{
		if (mContactAccess == null)
		{
			mContactAccess = ContactAccessFactory.create(mContext);
		}
		return mContactAccess;
	}

	public void sendProgress(int a_Progress)
	{
		miItemCountTreated += a_Progress;
		if (mImportListener != null) mImportListener.sendProgress(a_Progress);
	}

	public void sendEnd()
	{
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "sendEnd " + miItemCountTreated);
		if (mImportListener != null) mImportListener.sendEnd();
	}

	public void sendCount()
	{
		if (mImportListener != null) mImportListener.sendCount(getCount());
	}

	/** Sends the rows treated so far, for a screen that starts showing a running import. */
	public void sendCurrentProgress()
	{
		if (mImportInvoked && mImportListener != null) mImportListener.sendProgress(miItemCountTreated);
	}

	public void sendItemName(String a_ItemName)
	{
		if (mImportListener != null) mImportListener.sendItemName(a_ItemName);
	}

	/** The running import stops after the current row. */
	public void cancel()
	{
		mCanceled = true;
	}

	public void close()
	{
		mCanceled = true;
		if (mCursor != null && !mImportInvoked)
		{
			mCursor.close();
			mCursor = null;
		}
	}

	/** @return the stored import filter (group of the contacts to import), -1 when unset */
	public static int getContactImportFilter(Context a_Context)
	{
		return PreferencesManager.getInt(a_Context, PREFS_NAME, PREFS_IMPORT_FILTER, -1);
	}

	public static void setContactImportFilter(Context a_Context, int a_Filter)
	{
		PreferencesManager.setInt(a_Context, PREFS_NAME, PREFS_IMPORT_FILTER, a_Filter);
	}
}
