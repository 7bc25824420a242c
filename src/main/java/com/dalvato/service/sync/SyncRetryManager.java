package com.dalvato.service.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.sync.client.engine.engineclient.CLIENTENUM;
import com.dalvato.tools.PreferencesManager;

import java.util.List;
import java.util.Map;

/**
 *  SyncRetryManger is responsible for the retry sync launch
 * 
 */
public class SyncRetryManager extends BAbstractServiceComponent
{
	//-----------------------------------------------------------------------------------
	// Constants
	//-----------------------------------------------------------------------------------
    /** log tag */
    private static final String                 TAG                          = "SyncRetryManager - ";
    /** retry alarm action */
    private static final String                 ACTION_RETRY_ALARM           = "com.dalvato.service.impl.phonebook.syncretryalarm";
    /** abort sync retry action */
    public static final String                  ACTION_SYNC_ABORT_RETRY      = "com.dalvato.service.impl.phonebook.syncabortretry";
    /** digits separator in retries delays definition string */
    private static final String                 SEPARATOR                    = ";";
    /** retry alarm intent request code */
    private static final int                    REQUEST_CODE_INTENT          = 1;
    /** fifteen minutes as milliseconds */
    private static final int                    INTERVAL_FIFTEEN_MINUTES     = 15 * 60 * 1000;
	 
    //-----------------------------------------------------------------------------------
    // Memebrs
    //-----------------------------------------------------------------------------------
  	/**
  	 * Application context
  	 */
	protected  Context     			mContext;
	/** alarm manager */
	private AlarmManager        	mAlarmManager;
	/** intent launch while alarm is set */
	private PendingIntent			mIntent;
	/** already called retry */
	private int						mRetryCount;
	/** array for retries delays */
	private int[]					mRetryDelays;
	/** is retry yet set */
	private boolean                 mAlarmSet;
	/** object to keep phone on */
	private WakeLock				mWakeLock;
	    
    //-----------------------------------------------------------------------------------
    // Public Implementation
    //-----------------------------------------------------------------------------------
	public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters configParams, Map a_ShareObjects)
	{
		mContext = serviceManager.getContext();
		mRetryCount = getRetryCount();
		
		// get delays for retries
		try
		{
			Object l_retriesDelays = configParams.get("RetriesDelays");
			if(l_retriesDelays != null)
			{
				String[] l_arrayDelays = ((String)l_retriesDelays).split(SEPARATOR);
				if(l_arrayDelays != null && l_arrayDelays.length > 0)
				{
					mRetryDelays = new int[l_arrayDelays.length];
					for(int l_indexDelay = 0 ; l_indexDelay<l_arrayDelays.length ; l_indexDelay++)
					{
						mRetryDelays[l_indexDelay] = Integer.parseInt(l_arrayDelays[l_indexDelay]);
					}
				}
			}
		}
		catch(NumberFormatException l_Exception)
		{
			if(AppConfig.DEBUG) Log.e("PHONEBOOK", TAG+"error parsing sync retries delays");
    		mRetryDelays = new int[] {15,30,60,24*60};
		}
		finally
		{
    		if(mRetryDelays == null)
    		{
    			mRetryDelays = new int[] {15,30,60,24*60};
    		}
		}
		
		IntentFilter l_Filter = new IntentFilter("com.dalvato.sync.client.phonebook.syncterminated");
		l_Filter.addAction("com.dalvato.sync.client.phonebook.synccannotstart");
		l_Filter.addAction("com.dalvato.sync.client.phonebook.syncstarted");
        l_Filter.addAction(ACTION_SYNC_ABORT_RETRY);
		l_Filter.addAction(ACTION_RETRY_ALARM);
		mContext.registerReceiver(mBroadcastReceiver, l_Filter);
		
		// Create new wakeLock to keep the phone on until sync ends
		PowerManager l_pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		mWakeLock = l_pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ReminderWakeLock");
		mWakeLock.setReferenceCounted(false);
        
        // Get the AlarmManager service
		mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        mIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE_INTENT, new Intent(ACTION_RETRY_ALARM),0);

		// launch retry schedule (if necessary)
		setRetry();
	}
	
	public void onUpgrade(int a_OldVersion, int a_NewVersion) {
		// Do nothing
	}

	public void onDestroy() {
		close();
	}

	public ShareObject getShareObject() {
		return null; // No share object
	}

	public Object onBind(Object a_Extra) {
		// Nothing
		return null;
	}
    
	//-----------------------------------------------------------------------------------
	// Private Implementation
	//-----------------------------------------------------------------------------------
	/**
	 * Broadcast receiver to listen end of sync
	 * first try to retry secondly try to cancel retries
	 */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() 
    {
        @Override 
        public void onReceive(Context a_Context, final Intent a_Intent)
        {
        	if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"onReceive = "+a_Intent.getAction());
        	// for new alarm
        	if (a_Intent.getAction().equalsIgnoreCase(ACTION_RETRY_ALARM))
	        {
        		mAlarmSet = false;
        		if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"onReceive Acquire WakeLock "+mWakeLock.toString());
        		mWakeLock.acquire();
        		if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"run start sync, retry number "+mRetryCount);
	        	Thread l_Thread = new Thread()
	        	{
					public void run()
					{
						mRetryCount++;
			        	saveRetryTime(-1);
			        	saveRetryCount(mRetryCount);
		        		launchRetryAction();
					}
	        	};
	        	l_Thread.start();
	        }
        	// handling of abort sync retry
        	else if(a_Intent.getAction().equalsIgnoreCase(ACTION_SYNC_ABORT_RETRY))
        	{
        		if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"onReceive Retry is canceled due to specific scenario");
        		mRetryCount = 0;
        		cancelAlarm();
        		saveRetryTime(-1);
        		saveRetryCount(mRetryCount);
        	}
        	// get result of started sync
        	else if(a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.phonebook.syncterminated"))
	        {
        		if(a_Intent.getBooleanExtra("syncok", true))
        		{
	        		if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"onReceive stop retry due to successfull sync");
	        		mRetryCount = 0;
	        		cancelAlarm();
	        		saveRetryTime(-1);
	        		saveRetryCount(mRetryCount);
        		}
        		else
        		{
        			switch(a_Intent.getIntExtra("syncretcode", 0))
        			{
        				// schedule a retry for these return codes
    	        		case CLIENTENUM.RetCode.SERVICE_UNAVAILABLE :
    	        		case CLIENTENUM.RetCode.GATEWAY_TIMEOUT :
	        				if(!mAlarmSet && a_Intent.getBooleanExtra("retryallowed", true))
	        				{
		        				saveRetryDbs(a_Intent.getIntArrayExtra("syncdbs"));
		        				saveRetryModes(a_Intent.getIntArrayExtra("syncmodes"));
		        				scheduleRetry();
	        				}
	        				else
	        				{
	        					if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"retry yet set : dont set another one");
	        				}
	        			break;
		        		// default do nothing
		        		default :
	        			break;
        			}
        		}
        		if(mWakeLock.isHeld())
        		{
        			if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"onReceive Release WakeLock "+mWakeLock.toString());
        			mWakeLock.release();
        		}
	        }
        	// sync cannot start
        	else if(a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.phonebook.synccannotstart"))
        	{
        		if(!mAlarmSet)
        		{
    				switch(a_Intent.getIntExtra("syncretcode", 0))
    				{
    					// no retry for these return codes
    					case CLIENTENUM.RetCode.NOT_INITIALIZED :
    					case CLIENTENUM.RetCode.SIM_SWAP_FORBIDDEN :
    						break;
    					
    					// default schedule next retry
    					default :
    	    				if(a_Intent.getBooleanExtra("retryallowed", true))
    	    				{
	    						saveRetryDbs(a_Intent.getIntArrayExtra("syncdbs"));
	    						saveRetryModes(a_Intent.getIntArrayExtra("syncmodes"));
	    						scheduleRetry();
    	    				}
    				}
        		}
        		else
        		{
					if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"retry yet set : dont set another one");
        		}
        		if(mWakeLock.isHeld())
        		{
        			if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"onReceive Release WakeLock "+mWakeLock.toString());
        			mWakeLock.release();
        		}
        	}
        	// start sync has started do release dont need to wait for the end to set retry
        	else if(a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.phonebook.syncstarted"))
        	{
        		if(mWakeLock.isHeld())
        		{
        			if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"onReceive Release WakeLock "+mWakeLock.toString());
        			mWakeLock.release();
        		}
        	}
        }
    };
    
    /**
     * set retry
     */
	private void setRetry()
	{
		long l_CurrentTime = System.currentTimeMillis();
		// retry yet set
		if(mAlarmSet)
		{
			if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"retry yet set : dont set another one");
		}
		else
		{
			long l_RetryTime = getRetryTime();
			// if RetryTime -1 : no retry to schedule
			if(l_RetryTime > 0)
			{
				// test if remaining time less than fifteen minutes
				if(l_RetryTime-l_CurrentTime < INTERVAL_FIFTEEN_MINUTES)
				{
					// reschedule retry from now
					scheduleRetry();
				}
				else
				{
					if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"scheduleRetry in "+((l_RetryTime-l_CurrentTime)/1000/60)+" minutes");
					// schedule retry
					mAlarmManager.set(AlarmManager.RTC_WAKEUP, l_RetryTime, mIntent);
					mAlarmSet = true;
				}
			}
		}
	}
	
	/**
	 * begin to schedule next retry
	 */
	public void scheduleRetry()
	{
		if(mAlarmSet)
		{
			if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"retry yet set : dont set another one");
		}
		else
		{
			// get retry delay
			long l_RetryDelay = getRetryDelay()*1000L;
			
			// calculate new retry time
			long l_RetryTime = System.currentTimeMillis()+l_RetryDelay;
			saveRetryTime(l_RetryTime);
			saveRetryCount(mRetryCount);
			
			// schedule retry
			if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"scheduleRetry in "+(l_RetryDelay/1000/60)+" minutes");
			mAlarmManager.set(AlarmManager.RTC_WAKEUP, l_RetryTime, mIntent);
			mAlarmSet = true;
		}
	}
	
	/**
	 * close manager
	 */
	public void close()
	{
		if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"close");
		if(mWakeLock.isHeld())
		{
			if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"onReceive Release WakeLock "+mWakeLock.toString());
			mWakeLock.release();
		}
		cancelAlarm();
		mContext.unregisterReceiver(mBroadcastReceiver);
	}
	
	/**
	 * cancel alarm if already set
	 */
	private void cancelAlarm()
	{
		if(mAlarmSet)
		{
			mAlarmManager.cancel(mIntent);
			mAlarmSet = false;
		}
	}
	
	/**
	 * get retry delay according to retry count
	 * @return retry next retry delay
	 */
	private int getRetryDelay()
	{
    	int	l_Delay;
    	
    	if(mRetryCount >= mRetryDelays.length)
    	{
    		l_Delay = mRetryDelays[mRetryDelays.length-1];
    	}
    	// get retry delay in table
    	else
    	{
    		l_Delay = mRetryDelays[mRetryCount];
    	}
    	
    	return l_Delay*60;
	}

	public List<IDatabaseComponent> getDatabaseComponents() {
		// Nothing
		return null;
	}
	
	public boolean isStarted() {
		return true;
	}
	
	public void onStart(Object a_Params) {
		// Not used
	}
	
	/**
	 * save dbs selected for future retry
	 *
	 * @param a_Dbs selected dbs
	 */
    protected void saveRetryDbs(int[] a_Dbs)
    {
    	StringBuilder l_DBs = new StringBuilder();
    	for(int l_Db : a_Dbs)
    	{
    		if(l_DBs.length() > 0)
    		{
    			l_DBs.append(SEPARATOR);
    		}
    		l_DBs.append(String.valueOf(l_Db));
    	}
		PreferencesManager.setString(mContext, PreferencesManager.PREFS_SRV_NAME, "retrydbs", l_DBs.toString());
    }

	/**
	 * get retry dbs
	 * 
	 * @return selected dbs to retry
	 */
    private int[] getRetryDbs()
    {
		int[] l_Dbs = null;
		// get selected dbs
		String l_StringDbs = PreferencesManager.getString(mContext, PreferencesManager.PREFS_SRV_NAME, "retrydbs", null);
		if(l_StringDbs != null && l_StringDbs.length() > 0)
		{
			String[] l_ArrayDbs = l_StringDbs.split(SEPARATOR);
			if(l_ArrayDbs != null && l_ArrayDbs.length > 0)
			{
				l_Dbs = new int[l_ArrayDbs.length];
				for(int l_IndexDb = 0 ; l_IndexDb<l_ArrayDbs.length ; l_IndexDb++)
				{
					l_Dbs[l_IndexDb] = Integer.parseInt(l_ArrayDbs[l_IndexDb]);
				}
			}
		}
		return l_Dbs;
    }
    
	/**
	 * save retry modes for future retry
	 *
	 * @param a_Modes selected modes
	 */
    protected void saveRetryModes(int[] a_Modes)
    {
    	StringBuilder l_Modes = new StringBuilder();
    	for(int l_mode : a_Modes)
    	{
    		if(l_Modes.length() > 0)
    		{
    			l_Modes.append(SEPARATOR);
    		}
    		l_Modes.append(String.valueOf(l_mode));
    	}
		PreferencesManager.setString(mContext, PreferencesManager.PREFS_SRV_NAME, "retrymodes", l_Modes.toString());
    }

	/**
	 * get retry modes
	 * 
	 * @return modes selected to retry
	 */
    private int[] getRetryModes()
    {
		int[] l_Modes = null;
		// get selected modes
		String l_StringModes = PreferencesManager.getString(mContext, PreferencesManager.PREFS_SRV_NAME, "retrymodes", null);
		if(l_StringModes != null && l_StringModes.length() > 0)
		{
			String[] l_ArrayModes = l_StringModes.split(SEPARATOR);
			if(l_ArrayModes != null && l_ArrayModes.length > 0)
			{
				l_Modes = new int[l_ArrayModes.length];
				for(int l_IndexMode = 0 ; l_IndexMode<l_ArrayModes.length ; l_IndexMode++)
				{
					l_Modes[l_IndexMode] = Integer.parseInt(l_ArrayModes[l_IndexMode]);
				}
			}
		}
		return l_Modes;
    }
    
	/**
	 * save next retry time
	 *
	 * @param a_retryTime retry time in milliseconds, -1 for none
	 */
    protected void saveRetryTime(long a_retryTime)
    {
		PreferencesManager.setLong(mContext, PreferencesManager.PREFS_SRV_NAME, "retrytime", a_retryTime);
    }

	/**
	 * get saved retry time
	 * 
	 * @return retry time in milliseconds, -1 if none
	 */
    protected long getRetryTime()
    {
		return PreferencesManager.getLong(mContext, PreferencesManager.PREFS_SRV_NAME, "retrytime", -1);
    }

	/**
	 * save retry count
	 *
	 * @param a_Count number of retries already done
	 */
    protected void saveRetryCount(int a_Count)
    {
		PreferencesManager.setInt(mContext, PreferencesManager.PREFS_SRV_NAME, "retrycount", a_Count);
    }

	/**
	 * get saved retry count
	 * 
	 * @return number of retries already done
	 */
    protected int getRetryCount()
    {
		return PreferencesManager.getInt(mContext, PreferencesManager.PREFS_SRV_NAME, "retrycount", 0);
    }
    
    /**
     * launch action for retry sync
     */
    protected void launchRetryAction()
    {
		if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"launchRetryAction");
		Intent l_Intent = new Intent("com.dalvato.sync.client.phonebook.startsync");
		l_Intent.putExtra("synccmd", SyncManager.SYNC_CMD_MULTI_DBS);
		l_Intent.putExtra("databases", this.getRetryDbs());
		l_Intent.putExtra("syncmodes", this.getRetryModes());
		l_Intent.putExtra("resume", true);
		l_Intent.putExtra("roaming", SyncManager.syncWhileRoaming(mContext));
		l_Intent.putExtra("synctype", SyncManager.SYNC_TYPE_SCHEDULED);
		l_Intent.putExtra("retrysync", true);
		l_Intent.putExtra("stopifnochange",false);
		mContext.sendBroadcast(l_Intent);
    }
}
