package com.dalvato.phonebook.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.widget.TabItem;
import com.dalvato.widget.ToolbarActivity;
import com.dalvato.widget.ToolbarHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: the tab host (layout main_activity) of the Contacts, Activity, Chat and More tabs,
 * whose activities run embedded and reach it through getParent(). It tells the registered
 * ActivityEvent callbacks when the phone book changes.
 */
public class MainActivity extends ToolbarActivity {

	private static final String TAG = "MainActivity - ";

	/**
	 * Events of the main screen, given to the registered callbacks.
	 */
	public interface ActivityEvent {
		/**
		 * The phone book changed
		 * @param a_Count total number of contacts of the phone book
		 */
		void onNewMainEvent(int a_Count);

		void onNewEvent(int a_Count);

		void onDeletedEvents();

		void onDeletedContactEvents(boolean a_ReloadEvents);
	}

	/** Registered callbacks */
	private static final List<ActivityEvent> sCallbacks = new ArrayList<ActivityEvent>();

	/** Number of contacts at the last change */
	private static int sContactCount;

	/** Observer of the phone book */
	private ContentObserver mContactObserver;

	public static void registerCallback(ActivityEvent a_Callback) {
		synchronized (sCallbacks) {
			if (!sCallbacks.contains(a_Callback)) {
				sCallbacks.add(a_Callback);
			}
		}
	}

	public static void unRegisterCallback(ActivityEvent a_Callback) {
		synchronized (sCallbacks) {
			sCallbacks.remove(a_Callback);
		}
	}

	/**
	 * A favorite (starred) contact changed: the callbacks reload their contacts.
	 */
	public static void refreshFavorite() {
		notifyNewMainEvent(sContactCount);
	}

	private static void notifyNewMainEvent(int a_Count) {
		final ActivityEvent[] callbacks;
		synchronized (sCallbacks) {
			callbacks = sCallbacks.toArray(new ActivityEvent[sCallbacks.size()]);
		}
		for (ActivityEvent callback : callbacks) {
			callback.onNewMainEvent(a_Count);
		}
	}

	/**
	 * Opens the download of the new version: AppConfig.APK_DOWNLOAD_URL, else the market page of
	 * the application.
	 */
	public static void startDownloadNewVersion(Activity a_Activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (AppConfig.APK_DOWNLOAD_URL != null && AppConfig.APK_DOWNLOAD_URL.length() > 0) {
			intent.setData(Uri.parse(AppConfig.APK_DOWNLOAD_URL));
		} else {
			intent.setData(Uri.parse("market://search?q=pname:" + a_Activity.getPackageName()));
		}
		a_Activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onCreate");
		}

		setContentView(R.layout.main_activity);

		final ToolbarHost host = getTabHost();
		// The chat tab is there only when the chat is enabled
		for (int i = 0; i < host.getTabCount(); i++) {
			final TabItem tab = host.getTab(i);
			if (tab.getId() == R.id.tab_item3 && !AppConfig.ENABLE_CHAT) {
				tab.setVisibility(View.GONE);
			}
		}
		host.setCurrentTab(getStartTab(getIntent()));

		mContactObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean a_SelfChange) {
				sContactCount = countContacts();
				notifyNewMainEvent(sContactCount);
			}
		};
		getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContactObserver);
		sContactCount = countContacts();
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(mContactObserver);
		super.onDestroy();
	}

	/**
	 * The call button and the call log view (forwarded by FirstTimeActivity) open the Activity tab
	 * (tab_item2), any other intent the first tab.
	 */
	private int getStartTab(Intent a_Intent) {
		final String action = a_Intent.getAction();
		if (Intent.ACTION_CALL_BUTTON.equals(action)
				|| (Intent.ACTION_VIEW.equals(action) && CallLog.Calls.CONTENT_TYPE.equals(a_Intent.getType()))) {
			final ToolbarHost host = getTabHost();
			for (int i = 0; i < host.getTabCount(); i++) {
				if (host.getTab(i).getId() == R.id.tab_item2) {
					return i;
				}
			}
		}
		return 0;
	}

	private int countContacts() {
		int count = 0;
		final Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID }, null, null, null);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * Shows the tab bar
	 */
	public void showToolbar() {
		getTabHost().setToolbarVisible(true);
	}

	/**
	 * Hides the tab bar
	 */
	public void hideToolbar() {
		getTabHost().setToolbarVisible(false);
	}
}
