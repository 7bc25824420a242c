/*
 * Keeps a persisted set of revoked contacts to unrevoke after a timeout, and turns back a
 * temporary availability value for the user and contacts. Revocations are stored as one serialized
 * set in a private app file. getIntance reloads that file, and a ten-minute fixed-delay sweep on a
 * shared scheduled executor calls RcsManager.unrevoke for entries older than
 * AppConfig.RCS_REVOKE_BLOCKED_TIMEOUT. registerObservers starts a handler thread and content
 * observers; each change re-reads availability. When availability is 10, a one-shot revert to the
 * last other value is scheduled; any other value cancels it and removes the contact's event and
 * notification.
 */
package com.dalvato.service.rcs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook.contact.ui.ContactCardActivity;
import com.dalvato.phonebook2.R;
import com.dalvato.provider.User;
import com.dalvato.provider.UserTools;
import com.dalvato.service.event.Event;
import com.dalvato.service.im.provider.ContactInfo;
import com.dalvato.service.im.provider.ContactInfoTools;
import com.dalvato.service.impl.BAbstractDatabaseComponent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RcsAvailabilityRevokeManager {
	/**
	 * Lookup key that marks the local user rather than a contact, used by the user observer and
	 * checkContactAvailability.
	 */
	private final static String USER_ID = "-2";
	/**
	 * Sweep period: 10 × 60 × 1000 = 600000 ms.
	 */
	private static final long FREQUENCY = 10 * 60 * 1000;
	private static final String TAG = RcsAvailabilityRevokeManager.class.getSimpleName() + " - ";

	/**
	 * Assigned only after the saved set has been loaded, so any instance returned by getIntance
	 * already holds its persisted entries.
	 */
	private static volatile RcsAvailabilityRevokeManager sInstance = null;
	private Context mContext;
	/**
	 * Guarded by the instance lock in scheduleUnrevoke, unscheduleUnrevoke and the sweep, and
	 * rewritten to disk after each change.
	 */
	private Set<RevokeInfo> mContactsToUnrevoke;
	/**
	 * Stays true between registerObservers and unregisterObservers, so observers are not
	 * registered twice.
	 */
	private boolean mObservering;
	private UserContentObserver mUserContentObserver;
	private ContactContentObserver mContactContentObserver;
	/**
	 * Assigned on the handler thread in onLooperPrepared; registerObservers polls until it is
	 * non-null.
	 */
	private Handler mHandler;
	/**
	 * Last availability other than 10 seen per lookup key; a revert restores it, and 4 is used
	 * when none was seen.
	 */
	private final Map<String, Integer> mPreviousAvailabilityMap = new HashMap<String, Integer>(25);
	/**
	 * Keys that already got an event and notification during the current stretch at 10, so
	 * repeated change callbacks do not duplicate them.
	 */
	private final Set<String> mEventCreated = new HashSet<String>(25);
	/**
	 * Pending revert per lookup key, always read and changed under its own lock.
	 */
	private final Map<String, ScheduledFuture> mFutures = new HashMap<String, ScheduledFuture>(25);
	private final ScheduledExecutorService mExecutor = Executors.newScheduledThreadPool(5);
	/**
	 * Makes sure the periodic sweep is scheduled at most once per instance.
	 */
	private boolean mUnrevokeScheduled;
	/**
	 * Set only by scheduleUnrevoke; while it is null the sweep keeps every entry, so entries
	 * loaded from disk wait for a first scheduleUnrevoke call.
	 */
	private RcsManager mRcsManager;

	private RcsAvailabilityRevokeManager() {
		mContactsToUnrevoke = new HashSet<RcsAvailabilityRevokeManager.RevokeInfo>(1);
	}

	/**
	 * Only the first call stores the context, loads the file and starts the sweep, and the sweep
	 * starts only if saved entries exist; later calls ignore their argument.
	 */
	public static RcsAvailabilityRevokeManager getIntance(Context context) {
		if (sInstance == null) {
			RcsAvailabilityRevokeManager res = new RcsAvailabilityRevokeManager();
			res.mContext = context;
			res.loadScheduledUnrevoke();
			if (res.mContactsToUnrevoke.size() > 0) {
				res.enforceScheduleUnrevoke();
			}
			sInstance = res;
		}
		return sInstance;
	}

	/**
	 * Example: revoked at time T, the entry is unrevoked by the first sweep after T +
	 * RCS_REVOKE_BLOCKED_TIMEOUT, which may be up to ten minutes after that point.
	 */
	public synchronized void scheduleUnrevoke(RcsManager rcsManager, String contactLookupKey, String sipUri) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "scheduleUnrevoke contactLookupKey=" + contactLookupKey);
		mRcsManager = rcsManager;
		RevokeInfo revokeInfo = new RevokeInfo();
		revokeInfo.contactLookupKey = contactLookupKey;
		revokeInfo.sipUri = sipUri;
		revokeInfo.revokedTime = System.currentTimeMillis();
		// RevokeInfo keeps Object identity equality, so repeated calls for one key add separate
		// entries.
		mContactsToUnrevoke.add(revokeInfo);
		persistScheduledUnrevoke();
		enforceScheduleUnrevoke();
	}

	public synchronized void unscheduleUnrevoke(String contactLookupKey) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "unscheduleUnrevoke contactLookupKey=" + contactLookupKey);
		// scan through the list
		Iterator<RevokeInfo> i = mContactsToUnrevoke.iterator();
		// Removes every entry whose key equals the argument; entries with a null key never match.
		// The file is rewritten even when nothing was removed.
		while (i.hasNext()) {
			RevokeInfo revokeInfo = i.next();
			if (revokeInfo.contactLookupKey != null && revokeInfo.contactLookupKey.equals(contactLookupKey)) {
				i.remove();
			}
		}
		persistScheduledUnrevoke();
	}

	private void enforceScheduleUnrevoke() {
		if (!mUnrevokeScheduled) {
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "Unrevoke revoked contacts");
					boolean needPersist = false;
					synchronized (RcsAvailabilityRevokeManager.this) {
					Iterator<RevokeInfo> i = mContactsToUnrevoke.iterator();
					while (i.hasNext()) {
						RevokeInfo revokeInfo = i.next();
						long diff = System.currentTimeMillis() - revokeInfo.revokedTime;
						// Example: with revokedTime T, the sweep run at T + timeout + 1 ms
						// unrevokes the entry; the run at exactly T + timeout keeps it.
						if (diff > AppConfig.RCS_REVOKE_BLOCKED_TIMEOUT && mRcsManager != null) {
							if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "Contact " + revokeInfo.contactLookupKey + " "
									+ revokeInfo.sipUri + " has been revoked " + diff + " ms ago: unrevoke");
							unrevoke(revokeInfo);
							// Removal goes through the iterator so the set can change while it is
							// being walked.
							i.remove();
							needPersist = true;
						} else {
							if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "Contact " + revokeInfo.contactLookupKey + " "
									+ revokeInfo.sipUri + " has been revoked " + diff + " ms ago: keep for now");
						}
					}
					// The file is rewritten only when at least one entry was removed.
					if (needPersist) {
						persistScheduledUnrevoke();
					}
					}
				}
			};
			// Initial delay 0 runs a sweep at once; fixed delay means the next run starts ten
			// minutes after the previous one ends.
			mExecutor.scheduleWithFixedDelay(runnable, 0, FREQUENCY, TimeUnit.MILLISECONDS);
			mUnrevokeScheduled = true;
		}
	}
	
	protected void unrevoke(RevokeInfo revokeInfo) {
		if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "unrevoke contact contactLookupKey=" + revokeInfo.contactLookupKey + " sipUri=" + revokeInfo.sipUri);
		ContactHandle contactHandle = null;
		// With no lookup key a null handle is passed, leaving the SIP URI alone to identify the
		// contact.
		if (revokeInfo.contactLookupKey!=null) {
			contactHandle = ContactAccessFactory.create(null, revokeInfo.contactLookupKey);
		}
        mRcsManager.unrevoke(contactHandle, revokeInfo.sipUri);
	}

	/**
	 * File name is the class's simple name, in the app's private file storage.
	 */
	private static final String FILE_PERSIST = RcsAvailabilityRevokeManager.class.getSimpleName(); 
	
    /**
     * Overwrites the file with the whole set as one serialized object; a failed sync is only
     * logged, and any other IOException leaves the set in memory only.
     */
    private void persistScheduledUnrevoke() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "persistScheduledUnrevoke mContactsToUnrevoke.size()=" + mContactsToUnrevoke.size());
        FileOutputStream fileOutputStream = null;
        try {
	        fileOutputStream = mContext.openFileOutput(FILE_PERSIST, Context.MODE_PRIVATE);
	        ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
	        objectOutputStream.writeObject(mContactsToUnrevoke);
	        objectOutputStream.flush();
	        try {
	            // Asks the OS to push the written bytes to the device before closing.
	            fileOutputStream.getFD().sync();
	        } catch (IOException ioe) {
	        	Log.w("PHONEBOOK", TAG + "persistScheduledUnrevoke sync() failed", ioe);
	        }
	        objectOutputStream.close();
        } catch (IOException e) {
        	Log.e("PHONEBOOK", TAG + "Could not persist contacts to be revoked", e);
        } finally {
        	if (fileOutputStream != null) {
        		try {
        			fileOutputStream.close();
        		} catch (IOException e) {
        		}
        	}
        }
    }

    /**
     * A missing file means nothing was saved; on any read or cast error the empty set made by the
     * constructor stays in use.
     */
    @SuppressWarnings("unchecked")
	private void loadScheduledUnrevoke() {
        FileInputStream fileInputStream;
        try {
            fileInputStream = mContext.openFileInput(FILE_PERSIST);
        } catch (FileNotFoundException e) {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "loadScheduledUnrevoke file not found (first time)");
            return;
        }
        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            mContactsToUnrevoke = ((Set<RevokeInfo>) objectInputStream.readObject());
            objectInputStream.close();
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "loadScheduledUnrevoke file loaded, mContactsToUnrevoke.size()=" + mContactsToUnrevoke.size());
        } catch (Exception e) {
        	Log.e("PHONEBOOK", TAG + "Could not load contacts to be unrevoked", e);
        } finally {
        	try {
        		fileInputStream.close();
        	} catch (IOException e) {
        	}
        }
    }

    /**
     * Serializable so the set can be written by ObjectOutputStream; there is no equals or hashCode
     * override.
     */
    private static class RevokeInfo implements Serializable {
    	public String contactLookupKey;
    	public String sipUri;
    	public long revokedTime;
	}

	/**
     * Register to user and contacts changes
     */
	public void registerObservers() {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "start");
		// The handler thread is created once and the caller sleeps in one-second steps until
		// mHandler is set, so this call blocks for at least one second the first time.
		if (mHandler==null) {
			HandlerThread handlerThread = new HandlerThread(TAG) {
				@Override
				protected void onLooperPrepared() {
			        mHandler = new Handler(getLooper());
				}					
			};
			handlerThread.start();
			while (mHandler==null) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}
		if (!mObservering) {
			mUserContentObserver = new UserContentObserver(mHandler);
			// Descendant flag true: changes under child URIs of each content URI also fire the
			// observer.
			mContext.getContentResolver().registerContentObserver(User.CONTENT_URI, true, mUserContentObserver);
			mContactContentObserver = new ContactContentObserver(mHandler);
			mContext.getContentResolver().registerContentObserver(ContactInfo.CONTENT_URI, true, mContactContentObserver);
			mObservering = true;
		}
	}
	
	/**
	 * Unregister user and contacts changes
	 */
	public void unregisterObservers() {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "stop");
		// The handler thread keeps running after unregistering, and a later registerObservers
		// reuses it.
		if (mObservering) {
			mContext.getContentResolver().unregisterContentObserver(mUserContentObserver);
			mContext.getContentResolver().unregisterContentObserver(mContactContentObserver);
			mObservering = false;
		}
	}

	/**
	 * Reads _userid as the lookup key and _placeid as the contact id (-1 when null), skips empty
	 * keys, and re-checks every row on each contact change.
	 */
	protected void checkAllContactsAvailability() {
		Cursor allContacts = mContext.getContentResolver().query(ContactInfo.CONTENT_URI, new String[] {
				"_userid", "_placeid"
		}, null, null, null);
		while (allContacts.moveToNext()) {
			final String contactLookupKey = allContacts.getString(0);
			long contactId = -1;
			if (!allContacts.isNull(1)) {
				contactId = allContacts.getLong(1);
			}
			if (!TextUtils.isEmpty(contactLookupKey)) {
				checkContactAvailability(contactLookupKey, contactId);
			}
		}
		allContacts.close();
	}

	protected void checkContactAvailability(final String contactLookupKey, final long contactId) {
		long until = 0;
		int currentAvailability;
		String logInfo;
		// The user's availability comes from UserTools and has no end date, so until stays 0.
		if (USER_ID.equals(contactLookupKey)) {
			currentAvailability = UserTools.getAvailability(mContext);
			logInfo = "user";
		} else {
			currentAvailability = ContactInfoTools.getAvailability(mContext, contactLookupKey);
			until = ContactInfoTools.getUntilDate(mContext, contactLookupKey);
			logInfo = "contact " + contactLookupKey;
		}
		if (currentAvailability == 10) {
			// look up previous availability status
			Integer previousAvailability = mPreviousAvailabilityMap.get(contactLookupKey);
			if (previousAvailability == null) {
				// not previously set: use default
				previousAvailability = 4;
			}
			// Events and notifications are made only for contacts, only when the previous value
			// was not 10, and only once per stretch.
			if (!USER_ID.equals(contactLookupKey) && previousAvailability != 10 && !mEventCreated.contains(contactLookupKey)) {
				// only create event if previous was not hyperavailability
				createEvent(contactId);
				createNotification(contactLookupKey);
				mEventCreated.add(contactLookupKey);
			}

			final String logInfoFinal = logInfo;
			final int previousAvailabilityFinal = previousAvailability;
			// Holds the runnable's own future. It is filled under the mFutures lock before that
			// lock is released, and the runnable takes the same lock before it reads it.
			final ScheduledFuture[] self = new ScheduledFuture[1];
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "Reverting to previous availability for " + logInfoFinal);
					if (USER_ID.equals(contactLookupKey)) {
						ContentValues values = new ContentValues(1);
						values.put("_availability", previousAvailabilityFinal);
						// User reverts also broadcast the restored value with EXTRA_DO_NOT_SEND
						// set to true.
						UserTools.updateData(mContext, values, 1);
						Intent intent = new Intent("com.dalvato.app.service.phonebook.imservicemanager.user");
						intent.putExtra("availability", previousAvailabilityFinal);
						intent.putExtra("EXTRA_DO_NOT_SEND", true);
						mContext.sendBroadcast(intent);
					} else {
						ContactInfoTools.setAvailabilityById(mContext, contactLookupKey, previousAvailabilityFinal);
					}
					synchronized (mFutures) {
						// The entry is removed only if it is still this future, so a newer
						// replacement is kept.
						if (mFutures.get(contactLookupKey) == self[0]) {
							mFutures.remove(contactLookupKey);
						}
					}
				}
			};
			long delay;
			// Example: until = now + 30000 gives delay 30000 ms; an end date already past gives a
			// negative delay, which the executor runs at once.
			if (until == 0) {
				delay = AppConfig.RCS_HYPERAVAILABILITY_TIMEOUT;
			} else {
				delay = until - System.currentTimeMillis();
			}
			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "until=" + until + " delay=" + delay);
			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + logInfo + " is hyperavailable: schedule to revert to previous availability in " + delay + " ms");
			// Without an end date a pending revert keeps its time, so a later check does not push it
			// back; with one, it is replaced by a revert at the end date now read.
			synchronized (mFutures) {
				ScheduledFuture previous = mFutures.get(contactLookupKey);
				if (until != 0 || previous == null || previous.isDone()) {
					ScheduledFuture future = mExecutor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
					self[0] = future;
					mFutures.put(contactLookupKey, future);
					if (previous != null) {
						// A replaced revert is cancelled without interrupting a run in progress.
						previous.cancel(false);
					}
				}
			}
		} else {
			// Recorded here so a later switch to 10 knows which value to restore.
			mPreviousAvailabilityMap.put(contactLookupKey, currentAvailability);
			// if any, cancel scheduled task
			synchronized (mFutures) {
			ScheduledFuture future = mFutures.get(contactLookupKey);
			if (future != null) {
				if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "Removing scheduled task for " + logInfo);
				// Cancelling with interrupt may stop a revert already running.
				future.cancel(true);
				mFutures.remove(contactLookupKey);
			}
			}
			// Clearing the flag lets the next switch to 10 create a new event and notification.
			mEventCreated.remove(contactLookupKey);
			deleteEvent(contactId);
			removeNotification(contactLookupKey);
		}
	}

	/**
	 * Inserts an unread event of type 11 with priority 3, with begin, modified and created all set
	 * to now, through the notifying URI.
	 */
	private void createEvent(long contactId) {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "createEvent contactId=" + contactId);
		long now = System.currentTimeMillis();
		ContentValues eventContentValues = new ContentValues(8);
		eventContentValues.put("_type", 11);
		eventContentValues.put("_read", 0);
		eventContentValues.put("_status", 0);
		eventContentValues.put("_priority", 3);
		eventContentValues.put("_contactid", contactId);
		eventContentValues.put("_begin", now);
		eventContentValues.put("_modified", now);
		eventContentValues.put("_created", now);
		mContext.getContentResolver().insert(BAbstractDatabaseComponent.appendNotification(com.dalvato.service.event.Event.CONTENT_URI, true), eventContentValues);
	}

	private void deleteEvent(long contactId) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "deleteEvent contactId=" + contactId);
		// Ids of 0 or less, such as -1 for the user or a null _placeid, delete nothing.
		if (contactId > 0) {
			mContext.getContentResolver().delete(BAbstractDatabaseComponent.appendNotification(com.dalvato.service.event.Event.CONTENT_URI, true), "_contactid=" + contactId
					+ " and _type=11", null);
		}
	}

	private void createNotification(String contactLookupKey) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "createNotification contactLookupKey=" + contactLookupKey);
		ContactHandle contactHandle = ContactAccessFactory.create(mContext, contactLookupKey);
		String displayName = ContactAccessFactory.create(mContext).getName(contactHandle);

		Notification notification = new Notification(R.drawable.status_icon_availability_contactme, mContext.getString(R.string.notification_hyperavailable, displayName),
				System.currentTimeMillis());
		// Auto-cancel removes the notification when the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		String contentText = mContext.getString(R.string.notification_hyperavailable_content);
		// intent is the Activity to start if it is not running already, or the Activity to be brought to pre-eminence if it is running
		Intent contentIntent = new Intent(mContext, ContactCardActivity.class);
		contentIntent.setData(contactHandle.getContactBasedUri());
		contentIntent.putExtra("toolbarItemId", 0);
		contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Opens the contact card for this contact in a new task.
		PendingIntent contentPendingIntent = PendingIntent.getActivity(mContext, 0 /*requestCode*/, contentIntent, 0 /*flags*/);
		notification.setLatestEventInfo(mContext, displayName, contentText, contentPendingIntent);
		
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The key's hashCode is the notification id, so removeNotification cancels the same one;
        // keys with equal hashes share one id.
        notificationManager.notify(contactLookupKey.hashCode(), notification);
	}

	private void removeNotification(String contactLookupKey) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "removeNotification contactLookupKey=" + contactLookupKey);
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(contactLookupKey.hashCode());
	}

	private class UserContentObserver extends ContentObserver {
        public UserContentObserver(Handler handler) {
            super(handler);
        }

    	@Override
        public void onChange(boolean selfChange) {
			if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "checkContactAvailability for user");
    		// User changes re-check only the user, with -1 as contact id.
    		checkContactAvailability(USER_ID, -1);
        }
    }	

	private class ContactContentObserver extends ContentObserver {
        public ContactContentObserver(Handler handler) {
            super(handler);
        }

    	@Override
        public void onChange(boolean selfChange) {
			if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "checkAllContactsAvailability");
    		// Any contact change re-checks every contact row.
    		checkAllContactsAvailability();
        }
    }
}
