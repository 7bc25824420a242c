/*
 * Runs an hourly repeating wake-up alarm that starts a social network account refresh, and turns
 * each refresh-finished broadcast into this manager's own terminated broadcast. onStart registers
 * EndRefreshReceiver for the four refresh outcomes and then arms the alarm; onDestroy unregisters
 * it. When the alarm fires, manageAction goes through launchAction to
 * SocialNetworkService.refreshAccounts. The getters hand the base schedule manager the action
 * strings it works with, and mContext, mAlarmManager, mIntent, mReminderTime and mReminderPeriod
 * are inherited fields shared by these methods.
 */
package com.dalvato.socialnetwork;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.impl.BScheduleManager;

import java.util.Calendar;
import java.util.Map;

/**
 * Phonebook schedule manager 
 * Schedules the periodic refresh of the social network accounts
 *
 */
public class SocialNetworkScheduleManager extends BScheduleManager {

	/** TAG used for log */
	private static final String TAG = SocialNetworkScheduleManager.class.getSimpleName() + " - ";
	
    /** Action for an alarm */
    private static final String ACTION_REMINDER_ALARM = "com.dalvato.socialnetwork.phonebook.SocialNetworkScheduleManager.reminderalarm";
	
    /** Action for setting Schedule */
	private static final String ACTION_SET_SCHEDULE = "com.dalvato.socialnetwork.phonebook.SocialNetworkScheduleManager.setschedule";
	
    /** Action for setting Schedule On Off */
	private static final String ACTION_SET_ONOFF_SCHEDULE = "com.dalvato.socialnetwork.phonebook.SocialNetworkScheduleManager.setonoffschedule";

    /** Action when the refresh is terminated */
    private static final String ACTION_TERMINATED = "com.dalvato.socialnetwork.phonebook.SocialNetworkScheduleManager.actionterminated";

    /** Action when the connector is started */
    public static final String ACTION_STARTED = "com.dalvato.sync.client.phonebook.SocialNetworkScheduleManager.actionstarted";

    /** Action when the connector cannot start */
    public static final String ACTION_CANNOT_START = "com.dalvato.sync.client.phonebook.SocialNetworkScheduleManager.actioncannotstart";

    /** Receiver used to catch end refresh intent from SocialNetworkService */
    private EndRefreshReceiver mEndRefreshReceiver;
    
    
    /**
     * @see com.dalvato.service.IServiceManager#onCreate(com.dalvato.service.IServiceManager, com.dalvato.service.ServiceParserConfig$TServiceParameters, java.util.Map)
     * 
     * Overrided methode to handle logs.
     */
    @Override
    public void onCreate(IServiceManager a_Manager, ServiceParserConfig.TServiceParameters aParams, Map aShareObjects) {
    	
    	super.onCreate(a_Manager, aParams, aShareObjects);
    	
    	if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onCreate");
    	
    	return;
    }    

    
	/**
	 * @see com.dalvato.service.IServiceManager#onUpgrade(int, int)
	 */
	@Override
	public void onUpgrade(int aOldVersion, int aNewVersion) {
		
		// none currently
		
		return;
	}

	
	/**
	 * @see com.dalvato.service.impl.BServiceManager#onStart(java.lang.Object)
	 */
	@Override
    public void onStart(Object aParams) {
    	
    	if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onStart");

    	// The base start runs first; only then is the receiver registered and the alarm armed.
    	super.onStart(aParams);
    	
    	// If onStart runs again, the old receiver is dropped first, so two receivers never both
    	// send ACTION_TERMINATED for one refresh.
    	if (mEndRefreshReceiver != null)
    		mContext.unregisterReceiver(mEndRefreshReceiver);
    	mEndRefreshReceiver = new EndRefreshReceiver();
        // The filter covers all four outcomes (all, none, not necessary, partial), so a refresh
        // ends in exactly one terminated broadcast whichever way it finishes.
        IntentFilter iFilter = new IntentFilter(SocialNetworkService.ACTION_REFRESH_ACCOUNTS_ALL);
        iFilter.addAction(SocialNetworkService.ACTION_REFRESH_ACCOUNTS_NONE);
        iFilter.addAction(SocialNetworkService.ACTION_REFRESH_ACCOUNTS_NOT_NECESSARY);
        iFilter.addAction(SocialNetworkService.ACTION_REFRESH_ACCOUNTS_PARTIAL);
        mContext.registerReceiver(mEndRefreshReceiver, iFilter);
    	
		// Passing true for aReset cancels any alarm already set on mIntent before the new one is
		// armed.
		scheduleNextAction(true, false);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null guard skips unregistering when onStart never ran. Clearing the field lets a
		// later onStart skip its unregister too, since Android throws IllegalArgumentException for
		// a receiver that is not registered.
		if (mEndRefreshReceiver != null)
			mContext.unregisterReceiver(mEndRefreshReceiver);
		mEndRefreshReceiver = null;
	}

 
	/**
	 * @see com.dalvato.service.impl.BScheduleManager#scheduleNextAction(boolean, boolean)
	 * 
	 * Overrided methode to program each hour
	 */
	@Override
	public void scheduleNextAction(boolean aReset,
			boolean aBootComplete) {

		// The first trigger is one hour from the current wall-clock time. For example, a call at
		// 14:20 fires at 15:20, then at 16:20 and so on. Calendar.add carries into the date, so
		// 23:30 becomes 00:30 on the next day.
		Calendar calReminder = Calendar.getInstance();
		
        if (aReset)
            mAlarmManager.cancel(mIntent);

        // First refresh in one hour
        calReminder.add(Calendar.HOUR_OF_DAY, 1);
        mReminderTime = calReminder.getTimeInMillis();
        
        // The period equals the first delay, so every alarm falls on the same minute past the
        // hour.
        mReminderPeriod = getRepeatInterval();
        
        // RTC_WAKEUP reads mReminderTime as wall-clock milliseconds and wakes the device if it is
        // asleep.
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, mReminderTime, mReminderPeriod, mIntent);     
		
        return;
	}

	
	/**
	 * @see com.dalvato.service.impl.BScheduleManager#manageAction(android.content.Context, android.content.Intent)
	 */
	@Override
    public void manageAction(Context a_Context, Intent a_Intent) {
    	// The intent's contents are ignored; every alarm leads to the same refresh call.
    	launchAction(a_Context);
    	
        return;
    }

    
	/**
	 * @see com.dalvato.service.impl.BScheduleManager#manageActionTerminated(android.content.Intent)
	 */
	@Override
	public void manageActionTerminated(Intent a_Intent) {

    	// Terminated, started and cannot-start notices need no handling in this manager.
    	return;		
	}

	
	/**
	 * @see com.dalvato.service.impl.BScheduleManager#manageActionStarted(android.content.Intent)
	 */
	@Override
	public void manageActionStarted(Intent a_Intent) {

    	return;		
	}

	
	/**
	 * @see com.dalvato.service.impl.BScheduleManager#manageActionCannotStart(android.content.Intent)
	 */
	@Override
	public void manageActionCannotStart(Intent a_Intent) {

    	return;		
	}

	
	/**
	 * @see com.dalvato.service.impl.BScheduleManager#launchAction(android.content.Context)
	 */
	@Override
    protected void launchAction(Context a_Context) {

    	if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "Scheduled refresh");
    	
    	// Uses the stored mContext rather than the a_Context passed in.
    	SocialNetworkService.refreshAccounts(mContext, false);
    	
        return;
    }	

	
	/**
     * @see com.dalvato.service.impl.BScheduleManager#getRepeatInterval()
	 */
	@Override
	protected long getRepeatInterval() {

		// AlarmManager.INTERVAL_HOUR is 3,600,000 ms. It is both the repeat period and the step
		// used for the first trigger.
		return AlarmManager.INTERVAL_HOUR;
	}	
	
    
	/**
	 * @see com.dalvato.service.IServiceManager#onBind(java.lang.Object)
	 */
	@Override
	public Object onBind(Object aIntent) {

		// Returning null offers no binding interface to callers.
		return null;
	}

	
	/**
	 * @see com.dalvato.service.impl.BScheduleManager#getActionReminderAlarm()
	 */
	@Override
	public String getActionReminderAlarm() {

		return ACTION_REMINDER_ALARM;
	}

	
	/**
	 * @see com.dalvato.service.impl.BScheduleManager#getActionSetSchedule()
	 */
	@Override
	public String getActionSetSchedule() {

		return ACTION_SET_SCHEDULE;
	}

	
	/**
	 * @see com.dalvato.service.impl.BScheduleManager#getActionTerminated()
	 */
	@Override
	public String getActionTerminated() {

		return ACTION_TERMINATED;
	}

	
	/**
	 * @see com.dalvato.service.impl.BScheduleManager#getActionStarted()
	 */
	@Override
	public String getActionStarted() {

		return ACTION_STARTED;
	}

	
	/**
	 * @see com.dalvato.service.impl.BScheduleManager#getActionCannotStart()
	 */
	@Override
	public String getActionCannotStart() {

		return ACTION_CANNOT_START;
	}
	
	
	/**
	 * @see com.dalvato.service.impl.BScheduleManager#getActionSetOnOffSchedule()
	 */
	@Override
	public String getActionSetOnOffSchedule() {
		
		return ACTION_SET_ONOFF_SCHEDULE;
	}
	
	/**
	 * Receiver used to catch end refresh intent from SocialNetworkService 
	 */
    public class EndRefreshReceiver extends BroadcastReceiver {

        /**
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {
            
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "EndRefreshReceiver");
            
            // The incoming action is not passed on. Any of the four refresh outcomes produces the
            // same plain ACTION_TERMINATED intent, sent through the outer manager's mContext.
            mContext.sendBroadcast(new Intent(ACTION_TERMINATED));
        }
        
    }    
}
