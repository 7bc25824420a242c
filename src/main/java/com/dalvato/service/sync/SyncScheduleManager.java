/*
 * Schedules automatic phonebook syncs through a repeating AlarmManager alarm whose timing comes
 * from the "backupmode" preference: 1 shows a notification (with a 30-day repeat when the reminder
 * flag is set), 2 runs daily, 3 weekly, 4 monthly and 5 turns scheduling off. onCreate seeds the
 * day, hour and minute preferences and takes the shared sync and phone-state objects, then onStart
 * registers the schedule actions and arms the alarm. When the alarm fires, manageAction either
 * broadcasts the notification or checks canLaunchAction and broadcasts a start-sync intent built
 * from the auto-sync database selection. The next fire time is kept in the "scheduletime"
 * preference so a restart can reuse it.
 */
package com.dalvato.service.sync;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.impl.BScheduleManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.CLIENTENUM;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;

/**
 * Context, alarm manager, pending intent, wake lock, receiver, intent filter and the reminder
 * hour, minute, time and period fields are inherited from BScheduleManager and are filled in here.
 */
public class SyncScheduleManager extends BScheduleManager {

    private static final String TAG = "SyncScheduleManager - ";

    /**
     * Intent used to launch regular sync.
     */
    public static final String ACTION_REMINDER_ALARM = "com.dalvato.SyncScheduleManager.phonebook.reminderalarm";
    
    /**
     * Sent by resetSchedule with a "firstTime" extra and added to the listened actions in onStart.
     */
    public static final String ACTION_SET_SCHEDULE = "com.dalvato.SyncScheduleManager.phonebook.setschedule";
    
    /**
     * Intent used to show the periodic sync notification.
     */
    public static final String ACTION_SHOW_NOTIFICATION = "com.dalvato.SyncScheduleManager.phonebook.shownotification";

    /**
     * Hidden from manageActionStarted and shown from manageActionTerminated when the sync ends
     * with an expired cookie.
     */
    public static final String ACTION_HIDE_AUTHNEEDED_NOTIFICATION = "com.dalvato.SyncScheduleManager.phonebook.hideauthneedednotification";
    public static final String ACTION_SHOW_AUTHNEEDED_NOTIFICATION = "com.dalvato.SyncScheduleManager.phonebook.showauthneedednotification";

    public static final String ACTION_HIDE_CANNOTSYNCSCHEDULE_NOTIFICATION = "com.dalvato.SyncScheduleManager.phonebook.hidecannotsyncschedulenotification";
    /**
     * Shown from canLaunchAction when a scheduled sync is refused for a reason other than roaming
     * alone.
     */
    public static final String ACTION_SHOW_CANNOTSYNCSCHEDULE_NOTIFICATION = "com.dalvato.SyncScheduleManager.phonebook.showcannotsyncschedulenotification";

    /**
     * Delays from getScheduleDelay are counted in days, so this is a day multiplier, not a time in
     * milliseconds.
     */
    private static final int ONE_DAY = 1;

    private static final int DAYS_IN_WEEK = 7;

    /**
     * A fixed 30-day month, used only for the mode 1 reminder delay.
     */
    private static final int DAYS_IN_MONTH = 30;

    /**
     * Sent by setScheduleOnOff with an "onoff" extra.
     */
    public static final String ACTION_SET_ONOFF_SCHEDULE = "com.dalvato.SyncScheduleManager.phonebook.setonoffschedule";

    /**
     * Taken from the share map under "SyncShareObject" in onCreate and asked in canLaunchAction
     * whether a sync may start.
     */
    private SyncManager.SyncShareObject mSyncManager;

    /**
     * Gives the current roaming state, which decides whether a refused sync shows a notification.
     */
    private PhoneStateManager.PhoneStateShareObject mPhoneStateManager;

    /**
     * Schedule mode 1 to 5 from the "backupmode" preference, read again before each use because
     * the user can change it at any time.
     */
    private int mScheduleMode;

    /**
     * Only matters in mode 1: without it no delay is computed and no alarm is set.
     */
    private boolean mScheduleReminder;

    /** Delay from now used when the previous schedule is in the past or too close. */
    private static final int BOOT_NEXT_ALARM_DELAY = 5 * 60000;

    /** Minimum delay to drop the periodic when that just occurred right after boot. */
    private static final int BOOT_MIN_DELAY = 1 * 60000;

    @Override
    public String getActionReminderAlarm() {
        return ACTION_REMINDER_ALARM;
    }
    
    @Override
    public String getActionSetSchedule() {
        return ACTION_SET_SCHEDULE;
    }


    /**
     * These action names are handed to the superclass, and the same literals are added to the
     * receiver filter in onStart.
     */
    @Override
    public String getActionTerminated() {
        return "com.dalvato.sync.client.phonebook.syncterminated";
    }


    @Override
    public String getActionStarted() {
        return "com.dalvato.sync.client.phonebook.syncstarted";

    }

    @Override
    public String getActionCannotStart() {
        return "com.dalvato.sync.client.phonebook.synccannotstart";
    }
    

    @Override
    public String getActionSetOnOffSchedule() {
        return ACTION_SET_ONOFF_SCHEDULE;
    }

    @Override
    public void manageActionTerminated(Intent a_Intent) {
        // A missing "syncretcode" extra reads as -1; only the cookie-expired code raises the
        // authentication notification, and other codes do nothing here.
        if (a_Intent.getIntExtra("syncretcode", -1) == CLIENTENUM.RetCode.COOKIE_EXPIRED) {
            if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "manageActionTerminated - show auth needed notification");
            mContext.sendBroadcast(new Intent(SyncScheduleManager.ACTION_SHOW_AUTHNEEDED_NOTIFICATION));
        }
    }

    @Override
    public void manageActionStarted(Intent a_Intent) {
        // Any sync start clears a pending authentication notification, pairing with the show
        // broadcast sent on cookie expiry.
        mContext.sendBroadcast(new Intent(SyncScheduleManager.ACTION_HIDE_AUTHNEEDED_NOTIFICATION));
    }

    @Override
    public void manageActionCannotStart(Intent a_Intent) {}

    /**
     * Asks this manager, through a broadcast it listens for, to recompute the schedule; firstTime
     * pushes weekly and monthly schedules to the next period.
     */
    public static void resetSchedule(Context context, boolean a_FirstTime) {
        context.sendBroadcast(new Intent(ACTION_SET_SCHEDULE).putExtra("firstTime", a_FirstTime));
    }

    public static void setScheduleOnOff(Context context, boolean a_On) {
        context.sendBroadcast(new Intent(ACTION_SET_ONOFF_SCHEDULE).putExtra("onoff", a_On));
    }

    @Override
    public void onCreate(IServiceManager a_ServiceManager,
            ServiceParserConfig.TServiceParameters a_Parameters,
            Map a_ShareObjects) {
        super.onCreate(a_ServiceManager, a_Parameters, a_ShareObjects);
        
        // Both share objects must be in the map under these keys, or later calls on them fail with
        // a NullPointerException.
        mSyncManager = (SyncManager.SyncShareObject) a_ShareObjects.get("SyncShareObject");
        mPhoneStateManager = (PhoneStateManager.PhoneStateShareObject)a_ShareObjects.get("PhoneStateShareObject");

        /* Check day of month schedule parameter */
        if (PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "autonewsyncdayofmonth", 0) == 0) {
            // Old "autosyncdayofmonth" values are moved to the new key, and a value of 1 (also the
            // default when missing) is replaced by today's day; for example, a first run on the
            // 17th stores 17. The block runs again only while the new key still reads 0.
            int iDayOfMonth = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "autosyncdayofmonth", 1);
            if (iDayOfMonth == 1) {
                iDayOfMonth = DateTools.getCurrentDayOfMonth();
            }
            PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "autonewsyncdayofmonth", iDayOfMonth);
        }

        /* Check day of week schedule parameter */
        if (PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "autonewsyncdayofweek", 0) == 0) {
            // Same migration for the weekday, where 2 (also the default) is replaced by today's
            // weekday in Calendar numbering.
            int iDayOfWeek = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "autosyncdayofweek", 2);
            if (iDayOfWeek == 2) {
                iDayOfWeek = DateTools.getCurrentDayOfWeek();
            }
            PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "autonewsyncdayofweek", iDayOfWeek);
        }

        /* Check hour of day and minute schedule parameters */
        mReminderHour = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "schedulehour", -1);
        // -1 in either preference means no sync time has been chosen yet, so one is drawn and
        // saved below.
        mReminderMinute = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "scheduleminute", -1);
        
        // The hour is drawn uniformly from the inclusive range in the service parameters: with min
        // 1 and max 4, nextInt(4) + 1 gives 1 to 4. Without both parameters the hour stays as
        // read, while the minute is still drawn from 0 to 59.
        if(mReminderHour == -1 || mReminderMinute == -1) {
            String minhour = a_Parameters.get("ScheduleMinHour");
            String maxhour = a_Parameters.get("ScheduleMaxHour");
            if ( minhour != null && maxhour != null ) {
                // Non-numeric parameter values throw NumberFormatException here.
                int iMinhour = Integer.parseInt(minhour);
                int iMaxhour = Integer.parseInt(maxhour);
                mReminderHour = (new Random()).nextInt((iMaxhour - iMinhour) + 1) + iMinhour;
            }
            PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "schedulehour", mReminderHour);
            mReminderMinute = (new Random()).nextInt(60);
            PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "scheduleminute", mReminderMinute);
        }
        
        // Mode 1 is the default when no backup mode has been stored.
        mScheduleMode = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "backupmode", 1);
        mScheduleReminder = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_NAME, "reminder", false);

        if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onCreate mScheduleMode " + mScheduleMode + " mScheduleReminder " + mScheduleReminder + " mReminderHour " + mReminderHour + " mReminderMinute " + mReminderMinute);
    }

    @Override
    public void onStart(Object a_Params) {

        // The parameter must be a Bundle, or the cast throws ClassCastException.
        super.onStart((Bundle) a_Params);

        // These actions extend the full filter that manageAction re-registers the receiver with
        // just before launching a sync.
        mIntentFilterFull.addAction("com.dalvato.sync.client.phonebook.synccannotstart");
        mIntentFilterFull.addAction("com.dalvato.sync.client.phonebook.syncstarted");
        mIntentFilterFull.addAction(SyncScheduleManager.ACTION_REMINDER_ALARM);
        mIntentFilterFull.addAction(SyncScheduleManager.ACTION_SET_SCHEDULE);
        mIntentFilterFull.addAction(SyncScheduleManager.ACTION_SET_ONOFF_SCHEDULE);

        // No reset, so a previously stored schedule time is reused when it is still more than a
        // minute ahead.
        scheduleNextAction(false, false);

    }

    /**
     * Binding is not supported.
     */
    @Override
    public Object onBind(Object a_Intent) {
        return null;
    }
    

    /**
     * Returns false within the first minute after boot, or when the sync manager reports a nonzero
     * blocking code; in the second case the refusal is logged to sync history.
     */
    @Override
    public boolean canLaunchAction(Context a_Context) {

        boolean bCanLaunch  = true;

        boolean bSyncWhileRoaming = SyncManager.syncWhileRoaming(a_Context);
        
        /* Do not launch synchro if automatic reminder synchronization occurs too soon after boot */
        if (SystemClock.elapsedRealtime() < BOOT_MIN_DELAY) {

            if(AppConfig.DEBUG) Log.v("PHONEBOOK",  TAG + "canLaunchAction delay since boot is too short drop action");
            bCanLaunch = false;

        } else {

            // Zero means the sync may start; any other value is the reason code and is saved as
            // the history result.
            int iRet = mSyncManager.getCanLaunchSync(bSyncWhileRoaming, true);

            if (iRet != 0) {
                
                // The notification is skipped only when roaming syncs are disabled and the phone
                // is roaming.
                bCanLaunch = false;
                
                /* No notification when the sync is blocked only because of roaming */
                if (bSyncWhileRoaming || !mPhoneStateManager.getRoaming()) {

                    if(AppConfig.DEBUG) Log.v("PHONEBOOK",  TAG + "onReceive Wifi activated drop the sync");
                    a_Context.sendBroadcast(new Intent(SyncScheduleManager.ACTION_SHOW_CANNOTSYNCSCHEDULE_NOTIFICATION));

                }

                // Records a scheduled attempt that did not run, with the current time, zero
                // statistics and the blocking code as result.
                SyncProvider.saveHistory(a_Context,
                        0, // first db id
                        System.currentTimeMillis(), // sync time
                        0, // time spent
                        0, // comm spent
                        true, // anchor match
                        (iRet),
                        0, // nb femto deleted
                        null, // delete stats
                        true
                ); 
                
                
            }        
        }
        
        return bCanLaunch;        
    }
    
    @Override
    public void manageAction(Context a_Context, Intent a_Intent) {

        // Read again from preferences so that a mode change made after the alarm was set takes
        // effect when it fires.
        mScheduleMode = PreferencesManager.getInt(a_Context, PreferencesManager.PREFS_NAME, "backupmode", 1);

        if (mScheduleMode == 1) {
            // Mode 1 does not sync: it shows the notification and recomputes the next alarm with a
            // reset.
            a_Context.sendBroadcast(new Intent(SyncScheduleManager.ACTION_SHOW_NOTIFICATION));
            scheduleNextAction(true, false);
        } else {
            if (canLaunchAction(a_Context)) {
                if(AppConfig.DEBUG) Log.v("PHONEBOOK",  TAG + "onReceive Acquire WakeLock "  + mWakeLock.toString());
                // The wake lock is taken before the receiver swap and the sync start so the device
                // stays awake while they run.
                mWakeLock.acquire();
                // The receiver is unregistered, then registered again with the full filter so it
                // also gets the sync start and cannot-start broadcasts. Android throws
                // IllegalArgumentException if it was not registered before.
                mContext.unregisterReceiver(mBroadcastReceiver);
                mContext.registerReceiver(mBroadcastReceiver, mIntentFilterFull);
                launchAction(a_Context);
            }
        }
    }

    @Override
    protected void launchAction(Context a_Context) {

        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "launchAction ");

        // Row 0 holds database ids and row 1 the matching sync modes, in the same order.
        int iDbIdsAndSyncModes[][] = getDbIdsAndSyncModesForAutoSync(a_Context);

        Intent oIntent = (new Intent("com.dalvato.sync.client.phonebook.startsync"))
            .putExtra("synccmd", SyncManager.SYNC_CMD_MULTI_DBS)
            .putExtra("databases", iDbIdsAndSyncModes[0])
            .putExtra("syncmodes", iDbIdsAndSyncModes[1])
            .putExtra("resume", false)
            .putExtra("roaming", SyncManager.syncWhileRoaming(a_Context))
            .putExtra("synctype", SyncManager.SYNC_TYPE_SCHEDULED)
            .putExtra("retrysync", false)
            .putExtra("stopifnochange", false);

        SyncManager.startSync(a_Context, oIntent);
    }

    /*
     * Returns a matrix composed with two arrays, databases ids and syncs modes
     */
    public static int[][] getDbIdsAndSyncModesForAutoSync(Context a_Context) {
        
        // -1 means no selection was stored, and then every database in the resource list is
        // synced. Otherwise the value is a bit mask: with ids 1, 2 and 4 and a mask of 5, only 1
        // and 4 are kept.
        int iDbsSelected = PreferencesManager.getInt(a_Context, PreferencesManager.PREFS_NAME, "dbsselectionautosync", -1); 
        String arDbNames[] = a_Context.getResources().getStringArray(R.array.databasesForAutoSync);
        // Sync modes are matched to database names by index, so both resource arrays must have the
        // same length.
        int arDatabasesAutoSyncSyncModes[] = a_Context.getResources().getIntArray(R.array.databasesAutoSyncSyncModes);
        int arDbIds[] = new int[arDbNames.length];
        ArrayList<Integer> vDbIds = new ArrayList<Integer>();
        ArrayList<Integer> vDbSyncModes = new ArrayList<Integer>();
        
        for (int i = 0; i < arDbNames.length; i++) {
            arDbIds[i] = BConnectorFactory.getDataBaseId(arDbNames[i]);
            if (iDbsSelected != -1) {
                int iDbIdAnd = arDbIds[i] & iDbsSelected;
                if (iDbIdAnd > 0) {
                    vDbIds.add(arDbIds[i]);
                    vDbSyncModes.add(arDatabasesAutoSyncSyncModes[i]);
                }
            }
        }
        // New arrays are built only when the mask dropped some databases; a mask matching none
        // yields two empty arrays.
        if ((iDbsSelected != -1) && (vDbIds.size() != arDbIds.length)) {
            arDbIds = new int[vDbIds.size()];
            arDatabasesAutoSyncSyncModes = new int[vDbIds.size()];
            for (int i = 0; i < vDbIds.size(); i++) {
                arDbIds[i] = vDbIds.get(i).intValue();
                arDatabasesAutoSyncSyncModes[i] = vDbSyncModes.get(i);
            }
        }

        int[][] iDbIdsAndSyncModes = { arDbIds, arDatabasesAutoSyncSyncModes };
        return (iDbIdsAndSyncModes);
    }
    

    /**
     * Computes the next fire time, stores it in "scheduletime" and sets a repeating alarm; a_Reset
     * forces a fresh computation instead of reusing the stored time.
     */
    @Override
    public void scheduleNextAction(boolean a_Reset, boolean a_FirstTime) {

        /* Compute next alarm reminder time */
        long lOldSchedule = PreferencesManager.getLong(mContext, PreferencesManager.PREFS_NAME, "scheduletime", -1);
        mScheduleMode = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "backupmode", 1);
        mScheduleReminder = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_NAME, "reminder", false);
        
        if (mScheduleMode == 5) {
            // Mode 5 turns scheduling off: the alarm is cancelled only on reset, and any stored
            // time is cleared.
            if (a_Reset) mAlarmManager.cancel(mIntent); // cancel next periodic sync
            
            if(lOldSchedule != -1) {
                PreferencesManager.setLong(mContext, PreferencesManager.PREFS_NAME, "scheduletime", -1); // and reset sync schedule
            }
                
        } else {
            if (a_Reset) {
                // For other modes, setRepeating with the same pending intent replaces an existing
                // alarm, so only mode 1, which may set none, cancels explicitly.
                if (mScheduleMode == 1) mAlarmManager.cancel(mIntent); // cancel next periodic sync
            }

            if (!a_Reset) { // use previous schedule time if possible
                
                // Without a reset the stored time is reused, so restarting the service does not
                // move a pending sync.
                mReminderTime = lOldSchedule;                  

                if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "scheduleNextSync previous schedule at " + mReminderTime + " current time " + System.currentTimeMillis());

                if (mReminderTime != -1) {
                    /* If the schedule is in the past or too close
                     * then use the current time + 5 minutes
                     */
                    if (mReminderTime < System.currentTimeMillis() + BOOT_MIN_DELAY) { 

                        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "scheduleNextSync previous schedule in the past ");
                
                        // A stored time less than a minute ahead, or already past, fires five
                        // minutes from now instead; for example, a stored 10:00 read at 10:30
                        // becomes 10:35.
                        mReminderTime = System.currentTimeMillis() + BOOT_NEXT_ALARM_DELAY;
                    }
                } else {
                    mReminderTime = getNextAlarmTime(a_FirstTime);
                }
            } else {
                mReminderTime = getNextAlarmTime(a_FirstTime);
            }
                        
            // Written only when it changed, so a reused time causes no preference write.
            if (mReminderTime != lOldSchedule) {
                PreferencesManager.setLong(mContext, PreferencesManager.PREFS_NAME, "scheduletime", mReminderTime);
            }

            // -1 means no alarm for this mode (mode 1 without the reminder flag), and none is set.
            if (mReminderTime != -1) {                    

                mReminderPeriod = getRepeatInterval(); 

                if(AppConfig.DEBUG) {
                    long lInMinutes = (mReminderTime - System.currentTimeMillis()) / 1000 / 60;
                    long lPeriodInMinutes = mReminderPeriod / 1000 / 60;                    
                    Log.v("PHONEBOOK", TAG + "scheduleNextSync in " + lInMinutes + " minutes then repeat every " + lPeriodInMinutes + " minutes");
                }

                // RTC_WAKEUP fires at the wall-clock time even if the device sleeps, then repeats
                // every period from getRepeatInterval.
                mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, mReminderTime, mReminderPeriod, mIntent);            
            }
        }        
    }
    
    /**
     * Today at the chosen hour and minute plus a day delay, keeping the current seconds: at
     * 14:05:30 with hour 3, minute 20 and a one-day delay, the result is tomorrow at 03:20:30.
     */
    protected long getNextAlarmTime(boolean a_FirstTime) {
        
        Calendar calReminder = Calendar.getInstance();
        calReminder.setTimeInMillis(System.currentTimeMillis());

        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "Current Day of Month " + calReminder.get(Calendar.DAY_OF_MONTH) + " Month " + (calReminder.get(Calendar.MONTH) + 1) + " Year " + calReminder.get(Calendar.YEAR) + " Hour of Day " + calReminder.get(Calendar.HOUR_OF_DAY) + " M " + calReminder.get(Calendar.MINUTE));
        
        calReminder.set(Calendar.HOUR_OF_DAY, mReminderHour);
        calReminder.set(Calendar.MINUTE, mReminderMinute);
        
        int iDelay =  getScheduleDelay(calReminder, a_FirstTime);
        
        // -1 from the delay means there is no schedule, and it is passed on to scheduleNextAction.
        if (iDelay == -1) {
            return -1;
        }
        
        // Adding days of the year carries across month and year ends.
        calReminder.add(Calendar.DAY_OF_YEAR, iDelay);

        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "Scheduled Day of Month " + calReminder.get(Calendar.DAY_OF_MONTH) + " Day of Week " + (calReminder.get(Calendar.DAY_OF_WEEK) - 1) +  " Month " + (calReminder.get(Calendar.MONTH) + 1) + " Year " + calReminder.get(Calendar.YEAR) + " HoD " + calReminder.get(Calendar.HOUR_OF_DAY) + " M " + calReminder.get(Calendar.MINUTE));

        return calReminder.getTimeInMillis();        
    }

    /**
     * Returns how many days after today the sync should run for the current mode, or -1 for mode
     * 5, unknown modes and mode 1 without the reminder flag.
     */
    protected int getScheduleDelay(Calendar a_Calendar, boolean a_FirstTime) {

        int iDelay = -1;
        int iCurrentDayOfWeek;
        int iDayOfWeek;
        int iCurrentDayOfMonth;
        int iDayOfMonth;
        int iNbDayInCurrentMonth;
        int iNbDayInNextMonth;

        switch (mScheduleMode) {
            case 1:
                if(mScheduleReminder)  {
                    iDelay = DAYS_IN_MONTH * ONE_DAY;
                }
                break;

            case 2:
                iDelay = ONE_DAY;
                break;

            case 3:
                // Calendar numbers weekdays from Sunday as 1 to Saturday as 7, and the stored
                // weekday is compared on the same scale.
                iCurrentDayOfWeek = a_Calendar.get(Calendar.DAY_OF_WEEK);
                iDayOfWeek = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "autonewsyncdayofweek", 0); 

                if (a_FirstTime) {
                    /* Schedule for the next week */
                    iDayOfWeek = iDayOfWeek + DAYS_IN_WEEK;
                } else {
                    // Today or an earlier weekday moves to next week: Thursday (5) with a Tuesday
                    // (3) target gives 3 + 7 - 5 = 5 days. firstTime always adds a week, so
                    // Tuesday to Thursday gives 9.
                    if (iCurrentDayOfWeek >= iDayOfWeek) {
                        /* Schedule for the next week */
                        iDayOfWeek = iDayOfWeek + DAYS_IN_WEEK;
                    }
                }
                iDelay = (iDayOfWeek - iCurrentDayOfWeek) * ONE_DAY;
                
                break;

            case 4:
                iCurrentDayOfMonth = a_Calendar.get(Calendar.DAY_OF_MONTH);
                /* Compute the number of days in current month */
                iNbDayInCurrentMonth = a_Calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                
                /* Compute the number of days in next month */
                a_Calendar.add(Calendar.MONTH, 1);
                // The month is moved forward and back just to read next month's length, and the
                // day is set again because adding a month to 31 January clamps to the end of
                // February.
                iNbDayInNextMonth = a_Calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                a_Calendar.add(Calendar.MONTH, -1);

                /* set back the correct day of month */
                a_Calendar.set(Calendar.DAY_OF_MONTH, iCurrentDayOfMonth);

                iDayOfMonth = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "autonewsyncdayofmonth", 0);

                if (a_FirstTime) {
                    /* Schedule for the next month */
                    if (iDayOfMonth > iNbDayInNextMonth) {
                        iDayOfMonth = iNbDayInNextMonth;
                    }
                    // Days left in this month plus the target day: on 20 January with target 15,
                    // 31 - 20 + 15 = 26 days lands on 15 February. A target of 31 is clamped to 28
                    // when February has 28 days.
                    iDelay = (iNbDayInCurrentMonth - iCurrentDayOfMonth + iDayOfMonth) * ONE_DAY;
                } else {
                    if (iCurrentDayOfMonth >= iDayOfMonth) {
                        /* We are in the current day or have passed the date.
                         * In both cases we schedule the sync next month 
                         */
                        
                        /* in case the date chosen is greater than the number of days in the next month we choose the last day */
                        if (iDayOfMonth > iNbDayInNextMonth) {
                            iDayOfMonth = iNbDayInNextMonth;
                        }
                        iDelay = (iNbDayInCurrentMonth - iCurrentDayOfMonth + iDayOfMonth) * ONE_DAY;
                    } else { // iCurrentDayOfMonth < iDayOfMonth
                        if (iDayOfMonth > iNbDayInCurrentMonth) {
                            // A target past this month's end runs on its last day: on 10 April
                            // with target 31, the delay is 30 - 10 = 20, which gives 30 April.
                            iDelay = ((iNbDayInCurrentMonth - iCurrentDayOfMonth)) * ONE_DAY;
                        } else {
                            iDelay = (iDayOfMonth - iCurrentDayOfMonth) * ONE_DAY;
                        }
                    }
                }
                
                break;
        } 

        return iDelay;
    }

    /**
     * Period in milliseconds: 30 days for modes 1 and 4, one day for mode 2, seven days for mode
     * 3, and -1 otherwise. Mode 4 repeats on a fixed 30-day period, not on calendar months, until
     * the schedule is computed again.
     */
    @Override
    protected long getRepeatInterval() {

        long iDelay = -1;
        
        switch (mScheduleMode) {
            case 1:
                iDelay = 2592000000L;
                break;

            case 2:
                iDelay = 86400000L;
                break;

            case 3:
                iDelay = 604800000L;
                break;

            case 4:
                iDelay = 2592000000L;
                break;
        }
                
        return iDelay;
    }
}
