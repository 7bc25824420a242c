package com.dalvato.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * This class focus on the scheduling of the synchronisation
 */
public abstract class BScheduleManager extends BroadcastReceiver implements IServiceComponent {

    public static final String SCHEDULE_SHARE_OBJECT = "ScheduleShareObject";

    /// Broadcast action used to start an alarm for reminder
    public static final String ACTION_REMINDER_ALARM = "com.dalvato.app.service.phonebook.schedulemanager.reminderalarm";

    public static final String ACTION_SET_SCHEDULE = "com.dalvato.app.service.phonebook.schedulemanager.setschedule";

    /// Broadcast action sent when the scheduled action terminated
    public static final String ACTION_TERMINATED = "com.dalvato.app.service.phonebook.schedulemanager.actionterminated";

    /// Broadcast action sent when Sync cannot start
    public static final String ACTION_CANNOT_START = "com.dalvato.sync.client.phonebook.schedulemanager.actioncannotstart";

    /// Broadcast action sent when Sync started correctly
    public static final String ACTION_STARTED = "com.dalvato.sync.client.phonebook.schedulemanager.actionstarted";

    protected static final int REQUEST_CODE_INTENT = 1;

    private static final String TAG = "BScheduleManager - ";

    /// Reminder hour
    protected int mReminderHour;

    /// Reminder minute
    protected int mReminderMinute;

    /// PendingIntent
    protected PendingIntent mIntent;

    /// Time of the next reminder
    protected long mReminderTime;

    /// Interval between two alarms in milliseconds
    protected long mReminderPeriod;

    /// Alarm Manager
    protected AlarmManager mAlarmManager;

    /// IntentFilter for the reminder alarm and the schedule reset
    protected IntentFilter mIntentFilter;

    protected IntentFilter mIntentFilterFull;

    /// WakeLock for alarm
    protected PowerManager.WakeLock mWakeLock;

    protected Context mContext;

    // ShareObject created by this component
    private ScheduleShareObject mScheduleShareObject;


    // Interface used to alert Service that a scheduled action may be launched
    public interface ScheduleState {

        // Only applications know if a scheduled action may be launched.
        boolean getCanLaunchAction(Context a_Context, SharedPreferences a_Settings);
    }

    public boolean isStarted() {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "isStarted mbStarted " + mbStarted);
        return mbStarted;
    };

    public static void resetSchedule(Context a_Context) {
        a_Context.sendBroadcast(new Intent(ACTION_SET_SCHEDULE));
    }

    /***
     * This method creates the Reminder object
     *
     * @param serviceManager gives the context of the component.
     */
    public void onCreate(IServiceManager serviceManager, Map<String, String> configParams, Map<String, ShareObject> a_ShareObjects) {
        mContext = serviceManager.getContext();

        mReminderHour = 0;
        mReminderMinute = 0;
    }

    /***
     * This method Starts the Reminder object
     *
     * Called by Service
     */
    public void onStart(Bundle a_Params) {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onStart");
        open();
    }

    /**
     * Receives the reminder alarm and the state broadcasts of the scheduled action.
     * On alarm the wake lock is taken, it is released once the action started or
     * could not start.
     *
     * call the method expected by the Application to do scheduled work
     *
     * @param a_Context
     * @param a_Intent
     */
    public void onReceive(Context a_Context, Intent a_Intent) {
        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onReceive =" + a_Intent.describeContents());

        if (a_Intent.getAction().equalsIgnoreCase(ACTION_REMINDER_ALARM)) {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "==========> ALARM <==========");

            manageAction(a_Context, a_Intent);
        }

        // this is called by ACTION_TERMINATED
        else if (a_Intent.getAction().equalsIgnoreCase(ACTION_TERMINATED)) {

            mContext.unregisterReceiver(this);
            mContext.registerReceiver(this, mIntentFilter, AppConfig.PERMISSION_BROADCAST, null);
        }

        else if (a_Intent.getAction().equalsIgnoreCase(ACTION_CANNOT_START)) {
            mContext.unregisterReceiver(this);
            mContext.registerReceiver(this, mIntentFilter, AppConfig.PERMISSION_BROADCAST, null);

            if (mWakeLock.isHeld()) {
                if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
                mWakeLock.release();
            }
        }
        // this is called by ACTION_STARTED
        else if (a_Intent.getAction().equalsIgnoreCase(ACTION_STARTED)) {
            if (mWakeLock.isHeld()) {
                if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
                mWakeLock.release();
            }
        }
        else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SET_SCHEDULE)) {
            scheduleNextAction(true);
        }
    }

    /**
     * Ask the application for permission to run a scheduled operatin
     *
     * This method should be implemented by application. If an application cannot
     * do scheduled task, it should return false in order to save resources.
     *
     * @param a_Context
     * @param a_Settings
     * @return true
     */
    public boolean canLaunchAction(Context a_Context, SharedPreferences a_Settings) {
        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "canLaunchAction NOT implempented");
        return true;
    }


    /**
     * Give permission to the scheduled action. The application should be able to run
     * scheduled task
     *
     * @param a_Context
     * @param a_Intent
     *            the reminder alarm intent
     */
    protected void manageAction(Context a_Context, Intent a_Intent) {
        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "manageAction NOT implempented");

        // TODO manage premission in order to reduce resource consumpation

        mWakeLock.acquire(); // permission

        mContext.unregisterReceiver(this);
        mContext.registerReceiver(this, mIntentFilterFull, AppConfig.PERMISSION_BROADCAST, null); // permission

        launchAction(a_Context, null);
    }


    /**
     * Launch scheduled task
     *
     * @param a_Context
     * @param a_Settings
     *
     * This method should be implemented by the injected class
     */

    protected void launchAction(Context a_Context, SharedPreferences a_Settings) {
        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "launchAction NOT implempented");
    }


    /**
     * Calculate next execution time and set this value in
     * the calendar
     *
     * Calculate when the scheduled task must be launched
     *
     * @param a_Reset if true the pending alarm is cancelled first
     *
     */

    public void scheduleNextAction(boolean a_Reset) {

        Calendar calReminder = Calendar.getInstance();
        calReminder.setTimeInMillis(System.currentTimeMillis());

        if (a_Reset) {
            mAlarmManager.cancel(mIntent);
        }

        calReminder.set(Calendar.HOUR_OF_DAY, mReminderHour);
        calReminder.set(Calendar.MINUTE, mReminderMinute);
        calReminder.set(Calendar.SECOND, 0);
        calReminder.set(Calendar.MILLISECOND, 0);

        if (calReminder.getTimeInMillis() <= System.currentTimeMillis()) {
            calReminder.add(Calendar.DAY_OF_YEAR, ONE_DAY);
        }

        mReminderTime = calReminder.getTimeInMillis();

        mReminderPeriod = getRepeatInterval();

        // Set synchronisation repeating
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, mReminderTime,
                mReminderPeriod, mIntent);
    }

    protected long getNextAlarmTime(SharedPreferences a_Settings) {

        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "getNextAlarmTime mReminderHour " + mReminderHour + " mReminderMinute " + mReminderMinute);

        Calendar calReminder = Calendar.getInstance();
        calReminder.setTimeInMillis(System.currentTimeMillis());

        // used to verify the Next alarm

        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "Current Day of Month " + calReminder.get(Calendar.DAY_OF_MONTH) + " Month "
                                                + (calReminder.get(Calendar.MONTH) + 1) + " Year " + calReminder.get(Calendar.YEAR)
                                                + " Hour of Day " + calReminder.get(Calendar.HOUR_OF_DAY) + " M "
                                                + calReminder.get(Calendar.MINUTE));

        // set the reminder time of day

        calReminder.set(Calendar.HOUR_OF_DAY, mReminderHour);
        calReminder.set(Calendar.MINUTE, mReminderMinute);

        calReminder.add(Calendar.DAY_OF_YEAR, getScheduleDelay(calReminder, a_Settings));
        return calReminder.getTimeInMillis();

    }

    /**
     * Calculate when the next scheduled operation must be done
     *
     * @return the number of days between to scheduled operation.
     *
     * By default the scheduled operation is one everyday. this method
     * will be implemented by the injected class.
     */

    protected int getScheduleDelay(Calendar a_Calendar, SharedPreferences a_Settings) {
        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "getScheduleDelay ONE_DAY");
        return ONE_DAY; // One day
    }

    private static final int ONE_DAY = 1;


    /**
     * Calculate how many milliseconds between successive alarms.
     *
     * When a ShedueManager runs, it sets it self for another execution
     * after the time specified by this method.
     *
     * by default the delay between two successive operations is one day.
     *
     * @return the delay using in an Android AlarmManager (expressed in milliseconds)
     */

    protected long getRepeatInterval() {
        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "getRepeatInterval");
        return 24 * 3600 * 1000; // Repeating Alarm in one day
    }

    /**
     * Register a BroadCastReceiver
     *
     * register a alarm Manager who will call manageAction method at a specific
     * time
     */

    protected void open() {
        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "open");
        mbStarted = true;
        // IntentFilter concerning reminder
        mIntentFilter = new IntentFilter(ACTION_REMINDER_ALARM);
        mIntentFilter.addAction(ACTION_SET_SCHEDULE);

        // All IntentFilter
        mIntentFilterFull = new IntentFilter(ACTION_TERMINATED);

        mIntentFilterFull.addAction(ACTION_REMINDER_ALARM);
        mIntentFilterFull.addAction(ACTION_SET_SCHEDULE);
        mIntentFilterFull.addAction(ACTION_CANNOT_START);
        mIntentFilterFull.addAction(ACTION_STARTED);
        mIntentFilterFull.addAction(ACTION_REMINDER_ALARM);
        mIntentFilterFull.addAction(ACTION_SET_SCHEDULE);

        // Register Intent Filter
        mContext.registerReceiver(this, mIntentFilter, AppConfig.PERMISSION_BROADCAST, null);

        // WakeLock
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ReminderWakeLock");
        mWakeLock.setReferenceCounted(false);

        // Get an instance of the system alarm manager
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);


        // Tell the system about the intent
        Intent i = new Intent(ACTION_REMINDER_ALARM);
        mIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE_INTENT, i, 0);

        //
        // Create Shareobjects
        //
        mScheduleShareObject = new ScheduleShareObject(SCHEDULE_SHARE_OBJECT, this);
    }

    protected void close() {
        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "close");

        // Remove recurring alarm
        mAlarmManager.cancel(mIntent);

        mContext.unregisterReceiver(this);

        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        mbStarted = false;
    }

    private boolean mbStarted = false;

    /** Share object offered to Application **/
    public class ScheduleShareObject extends ShareObject implements ScheduleState {

        public ScheduleShareObject(String name, Object object) {
            super(name, object);
        }

        public boolean getCanLaunchAction(Context a_Context, SharedPreferences a_Settings) {
            return canLaunchAction(a_Context, a_Settings);
        }

        public void runAction(Context a_Context, SharedPreferences a_Settings) {
            launchAction(a_Context, a_Settings);
        }
    }

    public List<IDatabaseComponent> getDatabaseComponents() {
        return null;
    }

    public ShareObject getShareObject() {
        return mScheduleShareObject;
    }

    /***
     * This method stops the component
     *
     * Called by Service
     */
    public void onDestroy() {
        close();
    }
}
