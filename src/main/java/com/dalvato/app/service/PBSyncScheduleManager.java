/*
 * Sets a repeating alarm that either posts a reminder or starts a contact sync, depending on the
 * "backupmode" value in the "Settings" preferences (1 reminder, 2 daily, 3 weekly, 4 monthly, 5
 * none). onCreate picks a time of day once, stores it, registers as a receiver and calls
 * scheduleNextAction. scheduleNextAction gets the first alarm time from getNextAlarmTime and
 * getScheduleDelay and the period from getRepeatInterval. When the alarm arrives, onReceive passes
 * it to manageAction, which checks canLaunchAction, holds the wake lock and switches to the full
 * intent filter before launchAction. The sync-started and cannot-start broadcasts then release the
 * wake lock.
 */
package com.dalvato.app.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BPhoneStateManager;
import com.dalvato.service.BScheduleManager;
import com.dalvato.service.BSyncManager;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ShareObject;
import com.dalvato.sync.client.provider.SyncProvider;

import java.util.Calendar;
import java.util.Map;
import java.util.Random;

public class PBSyncScheduleManager extends BScheduleManager 
{
	private static final String TAG = "SyncScheduleManager - ";
	
	private static final int ONE_DAY = 1;
	
	private static final int DAYS_IN_WEEK = 7;
	
	private static final int DAYS_IN_MONTH = 30;
	
	private BSyncManager.SyncShareObject mSyncManager;
	
	private BPhoneStateManager.PhoneStateShareObject mPhoneStateManager;
	
	/**
	 * Cached "backupmode" value. manageAction and scheduleNextAction re-read it before use, so
	 * getScheduleDelay and getRepeatInterval switch on the current setting.
	 */
	private int mScheduleMode;
	
	/**
	 * Cached "reminder" flag, defaulting to true. When it is false in mode 1, getScheduleDelay
	 * returns -1 and no alarm is set.
	 */
	private boolean mScheduleReminder;
	
	private NotificationManager mNotificationManager;
	
	@Override
	public void onCreate(IServiceManager service, Map<String, String> config, Map<String, ShareObject> a_ShareObjects) 
	{
		super.onCreate(service, config, a_ShareObjects);
		
		// Both shared objects are read by fixed keys from the map given by the service manager,
		// and canLaunchAction uses both.
		mSyncManager = (BSyncManager.SyncShareObject) a_ShareObjects.get("SyncShareObject");
		
		mPhoneStateManager = (BPhoneStateManager.PhoneStateShareObject) a_ShareObjects.get("PhoneStateShareObject");
		
		SharedPreferences settings = mContext.getSharedPreferences("Settings", 0);

		// -1 means no time has been chosen yet. The chosen hour and minute are persisted, so later
		// runs reuse the same time of day.
		mReminderHour = settings.getInt("schedulehour", -1);
		mReminderMinute = settings.getInt("scheduleminute", -1);
		
		// first run: pick a random time of day within the configured hour range
		if (mReminderHour == -1 || mReminderMinute == -1) 
		{
			int hourMin = Integer.parseInt(config.get("ScheduleMinHour"));
			int hourMax = Integer.parseInt(config.get("ScheduleMaxHour"));
			
			// The bound is the size of the inclusive range. For example, min 9 and max 11 give
			// nextInt(3) + 9, which is 9, 10 or 11. A max below min makes the bound non-positive,
			// and nextInt throws.
			mReminderHour = new Random().nextInt(hourMax - hourMin + 1) + hourMin;
	       	
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("schedulehour", mReminderHour);
			
			// Any minute from 0 to 59.
			mReminderMinute = new Random().nextInt(60);
			
			editor.putInt("scheduleminute", mReminderMinute);
			
    		editor.commit();
		
		}
		
		mScheduleMode = settings.getInt("backupmode", -1);
	
		mScheduleReminder = settings.getBoolean("reminder", true);
		 
				
		// The full filter adds the sync-state actions. It is registered only while manageAction
		// launches a sync; otherwise the base mIntentFilter is used.
		mIntentFilterFull.addAction("com.dalvato.sync.client.phonebook.synccannotstart");
		mIntentFilterFull.addAction("com.dalvato.sync.client.phonebook.syncstarted");
		mIntentFilterFull.addAction("com.dalvato.app.service.phonebook.schedulemanager.reminderalarm");
		mIntentFilterFull.addAction("com.dalvato.app.service.phonebook.schedulemanager.setschedule");

		mContext.registerReceiver(this, mIntentFilter);
		
		// Passing false keeps a stored future alarm time and runs an action that was missed while
		// the app was not running.
		scheduleNextAction(false);

		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	

	/** {@inheritDoc} */
	@Override
	public IBinder onBind(Intent intent) 
	{	
		return null;
	}
	
	/** 
	 * 	Handles the schedule alarm and the sync state broadcasts.
	 *	{@inheritDoc}
	 */
	@Override
	public void onReceive(Context a_Context, Intent a_Intent) 
	{		
		if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onReceive =" + a_Intent.describeContents());
		
		if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.app.service.phonebook.schedulemanager.reminderalarm"))
		{
			manageAction(a_Context, a_Intent);			
		}
		else if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.phonebook.syncterminated"))
		{
			// The sync is over, so the receiver goes back to the base filter.
			mContext.unregisterReceiver(this);
			mContext.registerReceiver(this, mIntentFilter);
			
		}
		else if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.phonebook.synccannotstart"))
		{
			mContext.unregisterReceiver(this);
			mContext.registerReceiver(this, mIntentFilter);
			
			// The isHeld check releases only a lock that manageAction actually acquired.
			if (mWakeLock.isHeld() )
			{				
				if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
				
				mWakeLock.release();
			}
			
		}
		else if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.phonebook.syncstarted"))
		{
			SharedPreferences settings = mContext.getSharedPreferences("Settings",0);
			SharedPreferences.Editor editor = settings.edit();
			// Clears "syncinterrupted" as soon as a sync really begins.
			editor.putInt("syncinterrupted", 0);
			editor.commit();
			
			if (mWakeLock.isHeld() )
			{				
				if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
				
				mWakeLock.release();
			}
							
		}
		else if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.app.service.phonebook.schedulemanager.setschedule"))
		{			
			// Passing true recomputes the alarm from now and ignores the stored time; this is used
			// after the settings change.
			scheduleNextAction(true);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean canLaunchAction(Context a_Context, SharedPreferences a_Settings) 
	{
		// The stored roaming preference goes to the sync manager, which decides whether a sync may
		// start.
		boolean roaming = a_Settings.getBoolean("roaming", false);
		boolean ret_val = true;
		if (mSyncManager.getCanLaunchSync(roaming))
		{
			ret_val = true;
		}
		else
		{
			// The notification is shown when roaming is allowed or the phone is not roaming. A
			// roaming phone with roaming disallowed gets no notification, but the history entry
			// below is still written.
			if (roaming || !mPhoneStateManager.getRoaming())
			{
				if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG
						+ "onReceive Wifi activated drop the sync");
				
				showNoConnectionNotification();
			}
			
			// Every refusal records a history entry stamped with the current time.
			SyncProvider.saveHistory(a_Context, 0, System.currentTimeMillis(), 0, 0, 
								 			 true, 8218, 0, null, true);
			
			ret_val = false;				
		}
		
		return ret_val;
	}
	
    public void showNoConnectionNotification()
    {
    }
    
    public void showNotification()
    {
    }

    /**
	 * 	called when the alarm is raised. It will check if we are able to start a sync then will try to 
	 *	start it
	 */
	@Override
	public void manageAction(Context a_Context, Intent a_Intent) 
	{			
		SharedPreferences settings = mContext.getSharedPreferences("Settings",0);
		
		// Re-read because the mode may have changed since the alarm was set.
		mScheduleMode = settings.getInt("backupmode", -1);
		
		// reminder mode
		if (mScheduleMode == 1)
		{
			showNotification();
			// The reminder is re-armed from now, and the reset cancels the previous alarm first.
			scheduleNextAction(true);
			
		}
		else if (canLaunchAction(a_Context, settings))
		{
			if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onReceive Acquire WakeLock " + mWakeLock.toString());
			
			// Keeps the device awake until onReceive sees syncstarted or synccannotstart and
			// releases the lock.
			mWakeLock.acquire();
			
			// Swaps in the full filter so the sync-state broadcasts reach onReceive during this
			// sync.
			mContext.unregisterReceiver(this);
			mContext.registerReceiver(this, mIntentFilterFull);
		
			launchAction(a_Context, settings);		
		}
	}

	/**
	 *	call the sync manager to start sync
	 */
	@Override
	protected void launchAction(Context a_Context, SharedPreferences a_Settings) 
	{
		PBSyncManager.startContactSync(200, 
									   mContext,
									   false, 
									   a_Settings.getBoolean("roaming", false), 
									   false);
	}
	
	/**
	 * 	set alarm to raise next sync.
	 */
	@Override
	public void scheduleNextAction(boolean a_Reset) 
	{
		SharedPreferences settings = mContext.getSharedPreferences("Settings",0);
		
		mScheduleMode = settings.getInt("backupmode", -1);
		
		mScheduleReminder = settings.getBoolean("reminder", true);
		
		// no schedule mode
    	if (mScheduleMode == 5)
    	{
    		if (a_Reset)
    		{
				mAlarmManager.cancel(mIntent);
    		}
    		
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putLong("scheduletime", -1);
    		editor.commit();
			
    	}
    	else
    	{
    		// Non-reminder modes do not cancel here, because setRepeating with the same
    		// PendingIntent replaces the earlier alarm.
    		if(a_Reset && mScheduleMode == 1)
    		{
    			mAlarmManager.cancel(mIntent);
    		}
    		
    		// At startup there are three cases: a stored time still in the future is kept, a past
    		// time triggers the missed action now and a fresh time is computed, and -1 just
    		// computes a fresh time.
    		if (!a_Reset)
    		{
    			mReminderTime = settings.getLong("scheduletime", -1);
    			
    			if (mReminderTime != -1)
    			{
        			if (mReminderTime < System.currentTimeMillis()) // millisecond
        			{
        				mScheduleMode = settings.getInt("backupmode", -1);

        				if (mScheduleMode == 1)
        				{
        					showNotification();
        				}
        				else if (canLaunchAction(mContext, settings))
        				{
        					launchAction(mContext, settings);
        				}
        				
        				// The new time is counted from now, not from the missed time.
        				mReminderTime = getNextAlarmTime(settings);
        				
        			}
    			}
    			else
    			{
    				mReminderTime = getNextAlarmTime(settings);
    			}
    		}
    		else
    		{
    			mReminderTime = getNextAlarmTime(settings);
    		}
    		
			SharedPreferences.Editor editor = settings.edit();
		
    		// Persisting the time lets the next onCreate detect a missed alarm. -1 is stored when
    		// no alarm applies, for example when reminders are off.
    		editor.putLong("scheduletime", mReminderTime);
    		editor.commit();
			
    		if (mReminderTime != -1)
    		{	
    			mReminderPeriod = getRepeatInterval();
    			
    			if (AppConfig.DEBUG)
    			{
    				long nextDelay = mReminderTime - System.currentTimeMillis();
    				
	        		Log.v("PHONEBOOK", TAG + "scheduleNextSync in " + (nextDelay / 1000 / 60) + " minutes then repeat every "
	        				+ (mReminderPeriod / 1000 / 60) + " minutes");
    			
    			}
	        		
    			// RTC_WAKEUP fires at wall-clock time even while the device sleeps, then repeats
    			// every mReminderPeriod.
    			mAlarmManager.setRepeating (AlarmManager.RTC_WAKEUP, mReminderTime, mReminderPeriod, mIntent);
    			
    		}
    	}   	
	}

	/**
	 * 	Computes the time of the next alarm at the reminder hour and minute, or -1 if none.
	 */
	@Override
	protected long getNextAlarmTime(SharedPreferences a_Settings)
	{	
		long retVal = -1;
		   
		// Starts from now with the hour and minute replaced; seconds and milliseconds keep their
		// current values.
		Calendar calReminder = Calendar.getInstance();
		
		calReminder.setTimeInMillis( System.currentTimeMillis());
		
		if (AppConfig.DEBUG)
		{
			Log.v("PHONEBOOK", TAG + "Current Day of Month " + calReminder.get(Calendar.DAY_OF_MONTH) 
		        		 + " Month " + (calReminder.get(Calendar.MONTH) + 1) 
		        		 + " Year " + calReminder.get(Calendar.YEAR)
		        		 + " Hour of Day " + calReminder.get(Calendar.HOUR_OF_DAY)
		        		 + " M " + calReminder.get(Calendar.MINUTE));
		}
		
		calReminder.set(Calendar.HOUR_OF_DAY, mReminderHour);
		calReminder.set(Calendar.MINUTE, mReminderMinute);
 
		// The delay is always added, even when today's time is still ahead, so daily mode always
		// lands on tomorrow.
		int delay = getScheduleDelay(calReminder, a_Settings);
		
		if (delay == -1)
		{
			retVal = -1;
		}
		else
		{
			// DAY_OF_YEAR addition rolls over into the next month or year.
			calReminder.add(Calendar.DAY_OF_YEAR, delay);
			
			if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "Scheduled Day of Month " + calReminder.get(Calendar.DAY_OF_MONTH) 
					+" Day of Week " + (calReminder.get(Calendar.DAY_OF_WEEK) - 1)
					+" Month " + (calReminder.get(Calendar.MONTH) + 1) 
					+ " Year " + calReminder.get(Calendar.YEAR)
					+ " HoD " + calReminder.get(Calendar.HOUR_OF_DAY)
					+ " M " + calReminder.get(Calendar.MINUTE));
			
			retVal = calReminder.getTimeInMillis();
		}
		
		return retVal;
	}
	
	/**
	 * 	Returns the number of days until the next scheduled action, or -1 if none.
	 */
	@Override
	protected int getScheduleDelay(Calendar a_Calendar, SharedPreferences a_Settings)
	{
		int retVal = -1;
		
		switch (mScheduleMode)
        {
        	case 1 : // reminder
        		
        		if (mScheduleReminder)
        		{
        			retVal = ( DAYS_IN_MONTH * ONE_DAY);
        		}
        		else
        		{
        			retVal = -1;
        		}
        		
        		break;
        		
			case 2 : // daily
				
				retVal = (ONE_DAY);
				
    			break;
    			
			case 3 : // weekly
				
				// Calendar numbers days from SUNDAY = 1 to SATURDAY = 7. For example, from
				// Wednesday (4) to Monday (2) gives 2 + 7 - 4 = 5 days, and the same weekday gives
				// 7.
				int currentDay = a_Calendar.get(Calendar.DAY_OF_WEEK);
				int targetDay = a_Settings.getInt("autosyncdayofweek", Calendar.MONDAY);
				
				if (currentDay >= targetDay)
				{
					targetDay += 7;
				}
				
				retVal = ((targetDay - currentDay) * ONE_DAY);
				
    			break;
    			
			case 4 : // monthly
				
				currentDay = a_Calendar.get(Calendar.DAY_OF_MONTH);
				
				int currentMonthDays = a_Calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				
				// Moving a month ahead reads the next month's length. Adding a month can clamp the
				// day (Jan 31 becomes Feb 28), so after moving back the day is restored on the
				// next lines.
				a_Calendar.add(Calendar.MONTH, 1);
				int nextMonthDays = a_Calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				
				a_Calendar.add(Calendar.MONTH, -1);
				a_Calendar.set(Calendar.DAY_OF_MONTH, currentDay);
				
				targetDay = a_Settings.getInt("autosyncdayofmonth", 1);
				
				// For example, Jan 20 with target 15 in a 31-day month gives 31 - 20 + 15 = 26
				// days, which is Feb 15. For Jan 31 with target 31 and a 28-day February, the
				// target is clamped to 28, giving 28 days, which is Feb 28.
				if (currentDay >= targetDay)
				{
					if (targetDay > nextMonthDays)
					{
						targetDay = nextMonthDays;
					}
					
					retVal = ((currentMonthDays - currentDay + targetDay) * ONE_DAY);
				}
				else if (targetDay > currentMonthDays)
				{
					// A target beyond this month's length lands on its last day. For example, Feb
					// 10 with target 31 in a 28-day month gives 18 days, which is Feb 28.
					retVal = ((currentMonthDays - currentDay) * ONE_DAY);	
				}
				else
				{					
					retVal = ((targetDay - currentDay) * ONE_DAY);
				}
				
    			break;
    			
    		default :
    			retVal = -1;
    			break;
    	}
		
		return retVal;
	}
	
	/**
	 * 	Returns the alarm repeat interval in milliseconds, or -1 if none.
	 */
	@Override
	protected long getRepeatInterval()
	{
		long retVal = -1;
		
		switch (mScheduleMode)
        {
			case 2 : // daily
				// 86,400,000 and 604,800,000 fit in an int. The 30-day values use 1000L because
				// 2,592,000,000 does not.
				retVal = 1000 * (86400 * ONE_DAY); // 24h
    			break;
    			
			case 3 : // weekly
				retVal = 1000 * (86400 * DAYS_IN_WEEK); // 7d
    			break;
    			
			case 4 : // monthly
				retVal = 1000L * (86400 * DAYS_IN_MONTH); // 30d
    			break;
    			
			case 1 : // reminder
				retVal = 1000L * (86400 * DAYS_IN_MONTH); // 30d
    			break;
    			
		}
		
		// Mode 5 and unknown modes return -1. scheduleNextAction reaches this only after a time
		// other than -1, which those modes never produce.
		return retVal;
	}
	/** {@inheritDoc} */
	@Override
	public void close() 
	{
		if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "close");
		
		// Only the alarm is cancelled; the stored scheduletime stays as it is.
		mAlarmManager.cancel(mIntent);
	}
	
	
}
