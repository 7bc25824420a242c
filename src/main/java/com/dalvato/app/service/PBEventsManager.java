/*
 * Keeps two kinds of rows in the event provider current. Status events (type 9) are rebuilt from
 * social network statuses of device contacts. Birthday events (type 10) are rebuilt for contacts
 * whose birthday is today, and each one also gets a notification. onCreate sets everything up: a
 * content observer on the status table starts a background status rebuild, two broadcast receivers
 * handle birthday changes, updates and deletions for one contact at a time, and a background
 * thread runs the first birthday pass. Full rebuilds delete every row of their type before
 * reinserting, while the receivers delete and reinsert the rows for one contact.
 */
package com.dalvato.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook.contact.ui.ContactCardActivity;
import com.dalvato.phonebook.tools.ContactPhotoCache;
import com.dalvato.phonebook2.R;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.event.BEventsManager;
import com.dalvato.service.event.Event;
import com.dalvato.service.impl.BAbstractDatabaseComponent;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.DelayedContentObserver;
import com.dalvato.tools.LowPriorityThread;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class PBEventsManager extends BEventsManager implements BEventsManager.INewEvent {
    private static final String TAG = PBEventsManager.class.getSimpleName() + " - ";
    private static final String PREFS_NAME = PBEventsManager.class.getSimpleName();
    /**
     * Marks a status rebuild in progress. It is tested and set while holding the lock on this
     * instance, and cleared in a finally block so that a rebuild which throws does not block later
     * ones.
     */
    private volatile boolean mIsRefreshingStatuses;
    private SocialNetworkAccess mSocialNetworkAccess;

    @Override
    public String getPreferredName() {
        return PREFS_NAME;
    }

    @Override
    public void onCreate(IServiceManager service, ServiceParserConfig.TServiceParameters params,
            @SuppressWarnings("rawtypes") Map share) {
        super.onCreate(service, params, share);
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onCreate");

        mSocialNetworkAccess = SocialNetworkAccess.create(mContext);
        // Watches the status URI and its descendants. new Handler() binds to the looper of the
        // thread calling onCreate, and the runnable hands the rebuild to a low priority thread so
        // the provider work stays off that thread.
        mContext.getContentResolver().registerContentObserver(
                SocialNetworkContentProvider.StatusColumns.CONTENT_URI, true,
                new DelayedContentObserver(new Handler(), 2500, new Runnable() {
                    @Override
                    public void run() {
                        new LowPriorityThread("refreshStatuses") {
                            @Override
                            public void run() {
                                // If a rebuild is already running, this thread returns at once, so
                                // a status change arriving mid-rebuild triggers no second pass.
                                synchronized (PBEventsManager.this) {
                                    if (mIsRefreshingStatuses) {
                                        return;
                                    }
                                    mIsRefreshingStatuses = true;
                                }
                                try {
                                    refreshStatuses();
                                } finally {
                                    mIsRefreshingStatuses = false;
                                }
                            }
                        }.start();
                    }
                }));

        // Both receivers are field initializers, so they already exist when registered here.
        ContactAccessFactory.create(mContext)
                            .registerContactBirthdayBroadcastReceiver(mBirthdayBroadcastReceiver);

        ContactAccessFactory.create(mContext)
                            .registerContactBroadcastReceiver(mContactBroadcastReceiver);

        new LowPriorityThread() {
            @Override
            public void run() {
                refreshBirthdays(mContext);
            }
        }.start();
    }

    /**
     * Replaces every type 9 row. The delete runs with the notification flag false, then one row is
     * inserted per status, and only the insert for the final cursor row sets the flag.
     */
    private void refreshStatuses() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "refreshStatuses");

        mContext.getContentResolver().delete(
                BAbstractDatabaseComponent.appendNotification(Event.CONTENT_URI, false),
                "_type = 9", null);

        boolean notify = false;
        ContentValues values = new ContentValues(12);
        Cursor cursor = mSocialNetworkAccess.getStatusesForAndroidContacts();
        try {
            while (cursor.moveToNext()) {
                // Cursor columns used: 0 is the status id (external id and merge key), 4 the local
                // contact id, 6 the service, 7 the text, 8 the time (begin, modified and created),
                // and 9 a blob of which only presence or absence is kept.
                final long date = cursor.getLong(8);
                final long localContactId = cursor.getLong(4);

                values.put("_type", 9);
                values.put("_service", cursor.getInt(6));
                values.put("_read", 0);
                values.put("_status", 0);
                values.put("_priority", 3);
                values.put("_contactid", localContactId);
                values.put("_begin", date);
                values.put("_data", cursor.getString(7));
                values.put("_modified", date);
                values.put("_created", date);
                values.put("_exid", cursor.getLong(0));
                // Each status its own merge key: the Activity tab folds a day's events of one type, contact
                // and merge key into one row showing the oldest, so a later status was never listed there.
                values.put("_mergeid", "s" + cursor.getLong(0));
                values.put("_lparam", cursor.getBlob(9) == null ? 0 : 1);

                notify = cursor.isLast();
                mContext.getContentResolver().insert(
                        BAbstractDatabaseComponent.appendNotification(Event.CONTENT_URI, notify),
                        values);

                values.clear();
            }
        } catch (IllegalStateException ise) {
            // Ends the loop early; rows inserted before the error stay, and if the last row was
            // never reached, no insert carried the notification flag.
            Log.e("PHONEBOOK", TAG + "refreshStatuses cannot create events for statuses",
                    ise);

        } finally {
            if (cursor != null)
                cursor.close();

        }
    }

    /**
     * Deletes all type 10 rows, then inserts an event row and posts a notification for each
     * birthday whose month and day match today and whose year is not later than this one. Because
     * the delete comes first, a null cursor or a day with no matches leaves no birthday rows at
     * all.
     */
    public static void refreshBirthdays(Context context) {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "refreshBirthdays");

        context.getContentResolver().delete(
                BAbstractDatabaseComponent.appendNotification(Event.CONTENT_URI, false),
                "_type = 10", null);

        ContentValues values = new ContentValues(12);
        Calendar today = Calendar.getInstance();
        ContactAccess contactAccess = ContactAccessFactory.create(context);
        int birthdaysToday = 0;
        Cursor cursor = contactAccess.queryBirthdays();
        if (cursor == null) {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBOOK", TAG + "refreshBirthdays birthdayCursor is null!");
            }
        } else {
            try {
                while (cursor.moveToNext()) {
                    long contactId = cursor.getLong(0);
                    String date = cursor.getString(1);
                    // Null dates are skipped; values that do not parse as yyyy-MM-dd throw
                    // ParseException and are skipped with a debug log.
                    if (date != null) {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            Date birthday = sdf.parse(date);
                            Calendar birthdate = Calendar.getInstance();
                            birthdate.setTime(birthday);

                            // Calendar.MONTH is zero-based on both sides, so no offset is needed;
                            // the year test drops dates set in a year later than today's.
                            if (today.get(Calendar.MONTH) == birthdate.get(Calendar.MONTH)
                                    && today.get(Calendar.DAY_OF_MONTH) == birthdate
                                            .get(Calendar.DAY_OF_MONTH)
                                    && today.get(Calendar.YEAR) >= birthdate.get(Calendar.YEAR)) {
                                insertBirthdayEvent(context, values, contactId, date);
                                values.clear();

                                // Each run reposts the notification for every birthday found
                                // today, replacing any earlier notification with the same id.
                                showBirthdayNotification(context, contactAccess, contactId, date);

                                birthdaysToday++;
                            }
                        } catch (ParseException pe) {
                            if (AppConfig.DEBUG) {
                                Log.d("PHONEBOOK", TAG + " ParseException " + date);
                            }
                        }
                    }
                }
            } finally {
                cursor.close();
            }

            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "Found " + birthdaysToday + " birthdays today");
            }
        }
    }

    private static final String NOTIFICATION_BIRTHDAY = "BIRTHDAY";

    /**
     * Writes one birthday row whose begin, modified and created times are today at 23:59:59 local
     * time. The current milliseconds are kept, since only hour, minute and second are set. The row
     * is marked read, stores the raw date string as data, and uses -1 for external id and lparam.
     * The insert goes to the plain event URI, not through appendNotification.
     */
    private static void insertBirthdayEvent(Context context, ContentValues values, long contactId,
            String date) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 23);
        today.set(Calendar.MINUTE, 59);
        today.set(Calendar.SECOND, 59);

        values.put("_type", 10);
        values.put("_service", 0);
        values.put("_read", 1);
        values.put("_status", 0);
        values.put("_priority", 3);
        values.put("_contactid", contactId);
        values.put("_begin", today.getTimeInMillis());
        values.put("_data", date);
        values.put("_modified", today.getTimeInMillis());
        values.put("_created", today.getTimeInMillis());
        values.put("_exid", -1);
        values.put("_lparam", -1);
        context.getContentResolver().insert(Event.CONTENT_URI, values);
    }

    /**
     * Cancels the notification under the same hashed id that showBirthdayNotification posts with,
     * then deletes that contact's type 10 rows with the notification flag false.
     */
    private static void removeBirthdayEvent(Context context, ContactHandle contactsHandle) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel((NOTIFICATION_BIRTHDAY + contactsHandle.ContactId).hashCode());

        context.getContentResolver().delete(
                BAbstractDatabaseComponent.appendNotification(Event.CONTENT_URI, false),
                "_type = 10 and _contactid=" + contactsHandle.ContactId,
                null);

    }

    /**
     * The title line gives the age, or a no-year text when the stored value starts with "-" or
     * fails to parse, since ageStr then stays null. Tapping the notification opens that contact's
     * card, and the notification cancels itself.
     */
    private static void showBirthdayNotification(Context context, ContactAccess contactAccess,
            long contactId, String birthdayQuery) {
        // Notification
        ContactHandle handle = ContactAccessFactory.create(context, contactId);
        String name = contactAccess.getName(handle);

        String ageStr = null;
        if (!birthdayQuery.startsWith("-")) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date birthday = sdf.parse(birthdayQuery);
                ageStr = DateTools.getAgeStr(context, birthday);
            } catch (ParseException pe) {
                Log.e("PHONEBOOK", TAG + "cannot parse birthday", pe);
            }
        }

        Notification notice = new Notification(R.drawable.status_icon_birthday,
                context.getString(R.string.notification_ticker_birthday, name),
                System.currentTimeMillis());
        notice.flags |= Notification.FLAG_AUTO_CANCEL;

        String title = ageStr == null ? context
                .getString(R.string.notification_title_birthdays_no_year) : context.getString(
                R.string.notification_title_birthdays, ageStr);

        Intent intent  = new Intent(context, ContactCardActivity.class);
        intent.setData(ContactAccessFactory.create(context, contactId).getContactBasedUri());
        intent.putExtra("toolbarItemId", 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // Request code and flags are 0, but intents differing in their data URI still count as
        // distinct, so each contact's notification opens its own card.
        notice.contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        notice.contentView = new RemoteViews(context.getPackageName(),
                R.layout.notification_birthday);
        notice.contentView.setTextViewText(R.id.title, name);
        notice.contentView.setTextViewText(R.id.text, title);
        notice.contentView.setImageViewResource(R.id.icon, R.drawable.status_icon_birthday);
        // The contact photo replaces the layout's default image only when a photo is available.
        Bitmap icon = contactAccess.getPhoto(handle);
        if (icon != null) {
            notice.contentView.setImageViewBitmap(R.id.contact_icon, icon);
        }
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify((NOTIFICATION_BIRTHDAY + contactId).hashCode(), notice);
    }

    /**
     * Always removes the contact's existing row and notification first. It then checks only the
     * first birthday field against today: on the fourth day of the fourth month the test string is
     * "04-04", and a stored value ending in it is reinserted and notified.
     */
    private final BroadcastReceiver mBirthdayBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "mBirthdayBroadcastReceiver onReceive "
                        + intent);

            String action = intent.getAction();
            if (ContactAccess.ACTION_UPDATE_CONTACT_BIRTHDAY.equals(action)) {
                ContactAccess access = ContactAccessFactory.create(mContext);
                ContactHandle handle = ContactAccessFactory.create(context, intent.getData());
                ContactAccess.ContactFieldsIterator it = access.getAllFields(handle,
                        ContactAccess.KIND_BIRTHDAY, null);
                try {
                    if (it.hasNext()) {
                        ContactAccess.ContactField field = it.next();
                        removeBirthdayEvent(context, handle);
                        Calendar today = Calendar.getInstance();
                        // The month gets +1 because it is matched against the one-based month in
                        // the stored text, and %02d pads both parts to two digits.
                        String testBirthdayToday = String.format("%02d-%02d", today.get(Calendar.MONTH) + 1,
                                today.get(Calendar.DAY_OF_MONTH));
                        String data1 = field.Data1;
                        // Only month and day are compared, so unlike the full refresh, a year
                        // later than today's still matches.
                        if (data1 != null && data1.endsWith(testBirthdayToday)) {
                            insertBirthdayEvent(context, new ContentValues(12), handle.ContactId, data1);
                            showBirthdayNotification(context, access, handle.ContactId, data1);
                        }
                    } else {
                        removeBirthdayEvent(context, handle);
                    }

                } finally {
                    it.close();
                }
            }
        }
    };

    /**
     * For a contact update, only the cached photo is dropped, for the id taken from the data URI's
     * last path segment. For a deletion, the contact's birthday row and notification are removed
     * using the handle passed as an extra.
     */
    private final BroadcastReceiver mContactBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "mContactBroadcastReceiver onReceive "
                        + intent);

            String action = intent.getAction();
            if (ContactAccess.ACTION_UPDATE_CONTACT.equals(action)) {
                if (intent.getData() != null) {
                    ContactPhotoCache.clearCache(ContentUris.parseId(intent.getData()));
                }
            } else if (ContactAccess.ACTION_DELETE_CONTACT.equals(action)) {
                ContactHandle contactHandle = intent.getParcelableExtra(ContactAccess.EXTRA_CONTACT_HANDLE);
                removeBirthdayEvent(context, contactHandle);
            }
        }
    };

    /**
     * Returns this, so any INewEvent calls made through it reach the empty methods below and have
     * no effect.
     */
    @Override
    public BEventsManager.INewEvent getManageNewEvent() {
        return this;
    }

    // START INTERFACE IMPLEMENT: INewEvent
    @Override
    public void updateUI() {}

    @Override
    public void manageIncomingProcess(ContactHandle contactIds, String info) {}

    @Override
    public void increaseNumberofConversation(ContactHandle contactId) {}

    @Override
    public void onImportStart(int length) {}

    @Override
    public void onImportStep() {}

    @Override
    public void onProgress(int progress) {}

    @Override
    public void onImportSent(int length) {}
    
    @Override
    public void onImportInbox(int length) {}

    // END INTERFACE: INewEvent
}
