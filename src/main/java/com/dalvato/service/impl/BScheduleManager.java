package com.dalvato.service.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Basic scheduler component.
 * This class uses the AlarmManager to program an action per day.
 * This class contain mechanisms to keep the device awake during the action and to release it after the action
 *
 */
public abstract class BScheduleManager extends BAbstractServiceComponent
{
    //===========================================================================
    // Constants
    //===========================================================================
    private final static String TAG            = "BScheduleManager - ";

    public final static String PARAM_ON_OFF    = "onoff";
    public final static String PARAM_FIRST_TIME= "firstTime";

    // The number of days between two scheduled actions
    private static final int ONE_DAY = 1;

    public static final String SCHEDULE_SHARE_OBJECT = "ScheduleShareObject";

    //===========================================================================
    // Members
    //===========================================================================

    /** Indicates if the manager has been started */
    private boolean mbStarted = false;

    /** Indicates if the receiver has been registered */
    private boolean mbRegisteredReceiver =false;

    /** Here and there we need a context  */
    protected Context mContext;

    /** time at which the reminder should first be invoked ..  */
    protected long mReminderTime;

    /** time in milliseconds between successive reminder invocations.  */
    protected long mReminderPeriod;

    /** hour at which the reminder is be invoked ..  */
    protected int mReminderHour;

    /** min at which the reminder is be invoked ..  */
    protected int mReminderMinute;

    /** Intent for set the next reminder alarm event to fire after mReminderTime. */
    protected PendingIntent mIntent;

    /** Alarm manager used to schedule the reminder alarm. */
    protected AlarmManager mAlarmManager ;

    /** By default used for scheduling the reminder alarms .. */
    protected IntentFilter mIntentFilter ;

    /** Full intent filter used while the action is running */
    protected IntentFilter mIntentFilterFull ;

    /** Used to keep the device awake in the reminder alarm case */
    protected PowerManager.WakeLock mWakeLock;

    /** this is a unique key, in the application logic and could be accessible from outside if needed  */
    protected static final int REQUEST_CODE_INTENT = 1;

    /** The share object */
    private ScheduleShareObject mScheduleShareObject;

   // *********************************************************
   //
   // This class is a basic share object of the BScheduleManager
   // it is just for :
   //   - to test the ability of the BScheduleManager launch action
   //   - launch the action
   //
   // *********************************************************
    public class ScheduleShareObject extends ShareObject implements ScheduleState
    {
        public ScheduleShareObject(String name, Object object)
        {
            super(name, object);
        }

        /**
         * @see com.dalvato.service.impl.BScheduleManager#canLaunchAction
         */
        public boolean getCanLaunchAction(Context a_Context)
        {
             return BScheduleManager.this.canLaunchAction(a_Context);
        }

        /**
         * @see com.dalvato.service.impl.BScheduleManager#launchAction
         */
        public void runAction(Context a_Context)
        {
            BScheduleManager.this.launchAction(a_Context);
        }
    }

    /**
     * Interface used for share object
     */
    public interface ScheduleState
    {
        /**
         * Indicates if the action can be launched
         */
        public abstract boolean getCanLaunchAction(Context a_Context) ;
    }

    //===========================================================================
    // IServiceComponent interface methods
    //===========================================================================

    /**
     * @see com.dalvato.service.IServiceComponent#onCreate
     */
    @Override
    public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects)
    {
        mContext = serviceManager.getContext();

        // The reminder default time
        mReminderHour=0;
        mReminderMinute=0;

    }

    /**
     * @see com.dalvato.service.IServiceComponent#onUpgrade
     */
    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion)
    {

    }

    /**
     * @see com.dalvato.service.IServiceComponent#onStart
     */
    @Override
    public void onStart(Object a_Params)
    {
       if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG+"onStart");

        open();
    }

    /**
     * @see com.dalvato.service.IServiceComponent#isStarted
     */
    @Override
    public boolean isStarted()
    {
       if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG+"isStarted mbStarted " + mbStarted);

        return mbStarted;
    }

    /**
     * @see com.dalvato.service.IServiceComponent#onDestroy
     */
    @Override
    public void onDestroy()
    {
        close();
    }

    //===========================================================================
    // IShareContainer interface methods
    //===========================================================================

    /**
     * @see com.dalvato.service.IShareContainer
     */
    @Override
    public ShareObject getShareObject()
    {
        return mScheduleShareObject;
    }

    //===========================================================================
    // IDatabaseContainer interface methods
    //===========================================================================

    /**
     * @see com.dalvato.service.IDatabaseContainer
     */
    @Override
    public List<IDatabaseComponent> getDatabaseComponents()
    {
        // by default, do not support Database
        return null;
    }


    //===========================================================================
    //TO implement
    //===========================================================================

    /**
     * Indicates if the action can be launched.
     * This method is called by the scheduleShareObjet.
     *
     * return true mean the action can be started
     * false mean the action cannot be started
     */
    public boolean canLaunchAction(Context a_Context)
    {
        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "canLaunchAction NOT implempented");

        return true;
    }

    /**
     * Launch the action with the timer
     * Should be modified to implement the action to launch
     */
    protected abstract void launchAction(Context a_Context);

    /**
     * return the action reminder alarm
     * callback launch by the Alarmservice
     */
    public abstract String getActionReminderAlarm();

    /**
     * return the action for terminating any application
     * callback launch by the Alarmservice
     */
    public abstract String getActionTerminated();

    /**
     * This action is used to indicate that the application cannot be launched at that time.
     * The problem can be because of a roaming or low battery
     *
     * return the action for terminating any application
     */
    public abstract String getActionCannotStart();


    /**
     * This action is used to indicate that the application is started.
     * This can be usefull to manage the Wake lock.
     *
     * return the action started.
     */
    public abstract String getActionStarted();


    /**
     * return the action reminder for setting the schedule
     */
    public abstract String getActionSetSchedule();

    /**
     * return the action for switching the schedule on or off
     */
    public abstract String getActionSetOnOffSchedule();

    /**
     * manage alarms
     * callback launch by the Alarmservice
     */
    protected void manageAction(Context a_Context,Intent a_Intent)
    {
       if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"manageAction ");

       // set Wake lock
       mWakeLock.acquire();

       // register the intent filter from the long ( and full ) intent filter
       mContext.unregisterReceiver(mBroadcastReceiver);
       mContext.registerReceiver(mBroadcastReceiver, mIntentFilterFull);

       launchAction(a_Context);
    }

    /**
     * manage launch action after termitation
     * callback launch by the Alarmservice
     */
    public abstract void manageActionTerminated(Intent a_Intent);

    /**
     * manage action after start
     * callback launch by the Alarmservice
     */
    public abstract void manageActionStarted(Intent a_Intent);

    /**
     * manage launch action after resheddle
     * callback launch by the Alarmservice
     */
    public abstract void manageActionCannotStart(Intent a_Intent);


    // ************************************************
    // Used to add / change the delay for a given type
    // ************************************************
    public void scheduleNextAction(boolean a_Reset, boolean a_FirstTime)
    {
        // Get the current date time
        Calendar calReminder	  = Calendar.getInstance();

        calReminder.setTimeInMillis(System.currentTimeMillis());

        if(a_Reset)
        {
	     mAlarmManager.cancel(mIntent);
        }

        // Set the reminder date time
        calReminder.set(Calendar.HOUR_OF_DAY, mReminderHour );
        calReminder.set(Calendar.MINUTE, mReminderMinute );

        // Add one day unless the first reminder is still to come today
        if (!a_FirstTime || calReminder.getTimeInMillis() <= System.currentTimeMillis())
        {
            calReminder.add(Calendar.DAY_OF_YEAR, ONE_DAY);
        }

        mReminderTime       = calReminder.getTimeInMillis();
        mReminderPeriod	   = getRepeatInterval();

        // Install new repeating Alarm request.
        mAlarmManager.setRepeating( AlarmManager.RTC_WAKEUP, mReminderTime, mReminderPeriod, mIntent);
    }

    /**
     * Computes the schedule delay for the reminder time of the current day
     */
    protected long getNextAlarmTime()
    {
       if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "getNextAlarmTime mReminderHour " + mReminderHour  + " mReminderMinute " +mReminderMinute );

        // Get the current date time
        Calendar calReminder      = Calendar.getInstance();

        calReminder.setTimeInMillis(System.currentTimeMillis());

        if (AppConfig.DEBUG)  Log.v("PHONEBOOK", TAG + "Current Day of Month " +calReminder.get(Calendar.DAY_OF_MONTH) + " Month " + (calReminder.get(Calendar.MONTH) + 1) + " Year " + calReminder.get(Calendar.YEAR)
	 				  + " Hour of Day " + calReminder.get(Calendar.HOUR_OF_DAY) + " M " + calReminder.get(Calendar.MINUTE));

       calReminder.set(Calendar.HOUR_OF_DAY,mReminderHour);
       calReminder.set(Calendar.MINUTE,mReminderMinute);

       return getScheduleDelay(calReminder);
    }

    /**
     * Returns the delay in days before the next action
     */
    protected int getScheduleDelay(Calendar a_Calendar)
    {
       if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "getScheduleDelay ONE_DAY");

        return ONE_DAY;
    }

    /**
     * Returns the interval in milliseconds between two alarms
     */
    protected long getRepeatInterval()
    {
       if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "getRepeatInterval");

        return AlarmManager.INTERVAL_DAY;
    }

    // ************************************************
    // open the service and other basic initialization
    // ************************************************
    protected void open()
    {
       if (AppConfig.DEBUG)  Log.v("PHONEBOOK", TAG + "open");

        mbStarted = true;

        if (!mbRegisteredReceiver)
        {
            // create the "empty" intent filter for the future
            mIntentFilter = new IntentFilter(getActionReminderAlarm());
            // the intent filter used normaly and qith the broadcast receiver
            mIntentFilter.addAction(getActionSetSchedule());
            mIntentFilter.addAction(getActionSetOnOffSchedule());

            // creating the full intent filter to replace the normal one if needed
            mIntentFilterFull = new IntentFilter(getActionTerminated());
            //add the default filter
            mIntentFilterFull.addAction(getActionReminderAlarm());
            //add the default filter
            mIntentFilterFull.addAction(getActionSetSchedule());
            mIntentFilterFull.addAction(getActionCannotStart());
            mIntentFilterFull.addAction(getActionStarted());
            mIntentFilterFull.addAction(getActionSetOnOffSchedule());

            // register Broadcast listener
            mContext.registerReceiver(mBroadcastReceiver, mIntentFilter);
            mbRegisteredReceiver   = true;
        }
        // Preparing to keep the device awake
        // PowerManager is used to keep the device awake when required .. ( in case off Alarm Reminder )
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK , "ReminderWakeLock");
        // set the reference counted to false to avoid any erreur
        mWakeLock.setReferenceCounted(false);

        // Create the Alarm Manager
        mAlarmManager = (AlarmManager) mContext.getSystemService(android.content.Context.ALARM_SERVICE);

        // create the event to fire periodically
        Intent i = new Intent(getActionReminderAlarm());
        mIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE_INTENT, i, 0);

        mScheduleShareObject = new ScheduleShareObject (SCHEDULE_SHARE_OBJECT, this);
    }

    /**
     * Close the reminder
     */
    protected void close()
    {
       if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "close");

       // clean Alarm Manager resources
       if (mAlarmManager != null)
       {
            mAlarmManager.cancel(mIntent);
       }

       // Unregister intent recievers	only if it registered
        if (mbRegisteredReceiver)
        {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mbRegisteredReceiver=false;
        }
        if (mWakeLock != null && mWakeLock.isHeld())
        {
            mWakeLock.release();
        }
        mbStarted = false;
    }

    public BScheduleManager()
    {

    }

    /** Used to handle the scheduler actions */
    protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        /**
         * Listening for the scheduler actions
         */
        @Override
        public void onReceive(Context a_Context, Intent a_Intent)
        {
           if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onReceive = " +  a_Intent.getAction());

            /**
             * this method used to perform an action depending on the intent action
             */
            if ( a_Intent.getAction().equalsIgnoreCase(getActionReminderAlarm()))
            {
                if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "==========> ALARM <==========");

                manageAction(a_Context,a_Intent);

            } // end reminder alarm
            else if (a_Intent.getAction().equalsIgnoreCase(getActionTerminated()))
            {
                // Release the device
                // register the intent filter from the small ( and empty ) intent filter
                // this method indicate that the synchro action is terminated
                mContext.unregisterReceiver(mBroadcastReceiver);
                mContext.registerReceiver(mBroadcastReceiver,  mIntentFilter);

                if (mWakeLock.isHeld())
                {
                    if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
                    mWakeLock.release();
                }

                manageActionTerminated(a_Intent);
            } // end action terminated
            else if (a_Intent.getAction().equalsIgnoreCase(getActionCannotStart()))
            {
                // Release the device
                // register the intent filter from the small ( and empty ) intent filter
                // this method indicate that the synchro action cannot start
                mContext.unregisterReceiver(mBroadcastReceiver);
                // Set the small (and empty) intent Filter until the next sync
                mContext.registerReceiver(mBroadcastReceiver,  mIntentFilter);

                if (mWakeLock.isHeld())
                {
                    if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
                    mWakeLock.release();
                }

                manageActionCannotStart(a_Intent);
            }// end reminder cannot start
            else   if ( a_Intent.getAction().equalsIgnoreCase(getActionStarted()))
            {
                if (mWakeLock.isHeld())
                {
                    if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onReceive Release WakeLock " + mWakeLock.toString());
                    mWakeLock.release();
                }
                // perform other user operation.
                manageActionStarted(a_Intent);
            }// end action started
            else if (a_Intent.getAction().equalsIgnoreCase(getActionSetSchedule()))
            {
                // Re set the alarm
                scheduleNextAction(true,a_Intent.getBooleanExtra(PARAM_FIRST_TIME, false));
            } // end Action set schedule
            else if (a_Intent.getAction().equalsIgnoreCase(getActionSetOnOffSchedule()))
            {
                // Switch the alarm on or off
               boolean bOnOff = a_Intent.getBooleanExtra(PARAM_ON_OFF, false);
               if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onReceive bOnOff " + bOnOff);

               if(bOnOff!=true)
               {
                  // Cancel the reminder
                  mAlarmManager.cancel(mIntent);
               }
               else
               {
                  scheduleNextAction(true,a_Intent.getBooleanExtra(PARAM_FIRST_TIME, false));
               }
            } // end Action set on/off schedule
        }
    }; // end BroadcastReceiver
}
