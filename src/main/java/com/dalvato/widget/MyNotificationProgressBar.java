package com.dalvato.widget;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;

/**
 * 
 * Manage notification bar (Progress bar + Text (title and body))
 * Usage :<br>
 * <code>
 * <ol>
 * <li>mNotification.setLatestEventInfo(this, titletext, text, contentIntent);</li>
 * <li>	mNotification.setItemCount(mNbMax);</li>
 * <li>mNotification.setProgression("Progression 0%", 0);</li>
 * <li>mNotificationManager.notify(ID_NOTIF, mNotification);</li>
 * <li>mNotification.increaseProgression(String.format("Progression %d percent", iProgression));</li>
 * <li>mNotificationManager.notify(ID_NOTIF, mNotification);</li>
 * </ol>
 * </code>
 * <br>
 *
 */
public class MyNotificationProgressBar extends Notification {

	private static final String TAG = "MyNotificationProgressBar - ";
	
	private static final int DEFAULT_INCREMENT_STEP = 5;
	private static final int DEFAULT_INCREMENT_STEP_RATIO = 10;

	/** Context (pass by constructor) */
	private Context mContext;
	/** Maximum progress value for the progress bar. */
	private int     mProgressTotal = 100;
	/** Current progress value for the progress bar. */
	private int     mCurrentProgressValue = -1; 
	/** Indeterminate mode */
	private boolean mbIndeterminate = true;    
	/** RemoteView instance */
	private RemoteViews mNmView;
	
	/** Counter of item */
	private long mItemCount = -1;
	/** Counter of item processed */
	private long mCurrentItemCounter = -1;
	
	/** Step to use in update progress bar */
	private int mStepLimitUpdateProgressBar = DEFAULT_INCREMENT_STEP;
	
	/** Step cursor */
	private int miStepIncrement = 0;
	
	private int mIncrementStepRatio = DEFAULT_INCREMENT_STEP_RATIO;
	
	//=========================================================================================================
	// PUBLIC METHODS
	//=========================================================================================================
	
	/**
	 * Constructor
	 * @param androidRResIcon icon resource
	 * @param tickerText ticker text
	 * @param when time
	 */
	public MyNotificationProgressBar(int androidRResIcon, CharSequence tickerText, long when) {
		super(androidRResIcon, tickerText, when);
	}
    
    /**
     * Constructor with context as parameter
     * @param context context
     */
    public MyNotificationProgressBar(Context context) {
    	mContext = context;
    }
    
    //=========================================================================================================
    // OVERLOADED Notification methods
    //=========================================================================================================
    
    /**
     * Set event info (Title and text and intent)
     * @param context context
     * @param contentTitle content title
     * @param contentText content text
     * @param contentIntent intent associated to the notification bar
     */
    public void setLatestEventInfo(Context context, CharSequence contentTitle,
            CharSequence contentText, PendingIntent contentIntent) {
    	// The context must be stored before init(), which reads mContext to build the remote view
    	// and the default content intent.
    	mContext = context;
    	init();
    	// Runs after init() so the freshly created view gets the title, text and bar. If the
    	// context was null, only an error is logged and the notification stays without a content
    	// view.
    	setLatestEventInfo(contentTitle, contentText, contentIntent);
    }
    
    
    
    //=========================================================================================================
    // PUBLIC Notification VALUES ACCESSOR
    //=========================================================================================================
    
    /**
     * No led activation (to simulate no vibrate)
     */
    public void setLedOff() {
    	ledOffMS = 0;
    	ledOnMS = 0;
    }
    
    
    /**
     * Led activation (to simulate led vibrate mode)
     * @param iDuration number of milliseconds for the LED to be on and to be off
     */
    public void setLedOn(int iDuration)
    {
    	ledOffMS = iDuration;
    	ledOnMS = iDuration;
    }
    
    /**
	 * Return the number of progress tasks 
	 */
	public long itemCount() {
		return mItemCount;
	}
    
    /**
	 * Set Increment Step Ratio
	 * Step = ItemCount / IncrementStepRatio
	 * @param incrementStepRatio (MUST be > 1)
	 */
	public void setIncrementStepRatio (int incrementStepRatio) {
		/* Checking value */
		if (incrementStepRatio > 1) {
			// A value of 1 or less is ignored and the previous ratio is kept. The new ratio only
			// takes effect on the next setItemCount.
			mIncrementStepRatio = incrementStepRatio;
		}
	}
	
	/**
	 * Set the item count and following parameters
	 * @param count counter
	 */
	public void setItemCount (long count) {
		mItemCount = count;
		if (AppConfig.DEBUG)  Log.d("PHONEBOOK", TAG + "setItemCount mItemCount " + mItemCount);
		// The long count is narrowed to int for the bar maximum, so counts above Integer.MAX_VALUE
		// do not fit.
		mProgressTotal = (int) mItemCount;
		mCurrentProgressValue = 0;
		mCurrentItemCounter  = 0;
		miStepIncrement = 0;
		
		// Init step limit
		mStepLimitUpdateProgressBar = (int)(mItemCount / mIncrementStepRatio);
		if (mStepLimitUpdateProgressBar < DEFAULT_INCREMENT_STEP) {
			mStepLimitUpdateProgressBar = DEFAULT_INCREMENT_STEP;
		}
		
		if (AppConfig.DEBUG)  Log.d("PHONEBOOK", TAG + "setItemCount mStepLimitUpdateProgressBar " + mStepLimitUpdateProgressBar);
		// This assumes setLatestEventInfo ran first with a non-null context, because mNmView is
		// only created in init().
		mNmView.setProgressBar(R.id.progressbar, mProgressTotal, mCurrentProgressValue, mbIndeterminate);
	}
	
	/**
	 * Set the step limit to update the progress bar
	 * Default value fixe to 5
	 * @param stepLimitUpdateProgressBar the mStepLimitUpdateProgressBar to set
	 */
	public void setStepLimitUpdateProgressBar(int stepLimitUpdateProgressBar) {
		// The next setItemCount or setLatestEventInfo overwrites this value, so call it after
		// them.
		this.mStepLimitUpdateProgressBar = stepLimitUpdateProgressBar;
	}
	
	
	/**
     * Only update the display text
     * @param displayTxt text displayed
     */
    public void updateDisplayText(CharSequence displayTxt) {
    	// An icon of -1 leaves the current icon unchanged, since only positive ids are applied.
    	// The ticker is cleared to null.
    	showNotification(-1, null, displayTxt);
    }
    
    /**
     * Display notification
     * (used for display notification in several cases trusted by notification activation)
     * @param iResIcon new icon
     * @param displayTxt display text
     */
    public void showNotification(int iResIcon, CharSequence displayTxt) {
    	showNotification(iResIcon, displayTxt, displayTxt);
    }

    public void updateTickerText(CharSequence tickerTxt) {
		if (AppConfig.DEBUG)  Log.d("PHONEBOOK", TAG + "showNotification updateTickerText " + tickerTxt);
		if (mNmView != null) {
			// Reassigning contentView, here and in the other update methods, only stages the
			// change. It reaches the status bar when the caller posts this notification again.
			tickerText = tickerTxt;
        	contentView = mNmView;
		}
		else {
			if (AppConfig.DEBUG)  Log.e("PHONEBOOK", TAG + "updateDisplayText mNmView NULL");
		}
	}
    
    public void updateTitleText(CharSequence titleTxt) {
		if (AppConfig.DEBUG)  Log.d("PHONEBOOK", TAG + "showNotification updateTitleText " + titleTxt);
		if (mNmView != null) {
			mNmView.setTextViewText(R.id.title, titleTxt);
        	contentView = mNmView;
		}
		else {
			if (AppConfig.DEBUG)  Log.e("PHONEBOOK", TAG + "updateDisplayText mNmView NULL");
		}
	}
    
    public void updateText(CharSequence titleTxt) {
		if (AppConfig.DEBUG)  Log.d("PHONEBOOK", TAG + "showNotification updateText " + titleTxt);
		if (mNmView != null) {
			mNmView.setTextViewText(R.id.textnotification, titleTxt);
        	contentView = mNmView;
		}
		else {
			if (AppConfig.DEBUG)  Log.e("PHONEBOOK", TAG + "updateDisplayText mNmView NULL");
		}
	}
    
    public void updateIcon(int iResIcon) {
		if (AppConfig.DEBUG)  Log.d("PHONEBOOK", TAG + "showNotification updateIcon " + iResIcon);
		if (mNmView != null) {
			// The status bar icon and the icon inside the custom view are kept in step.
			icon = iResIcon;
			mNmView.setImageViewResource(R.id.icon, iResIcon);
        	contentView = mNmView;
		}
		else {
			if (AppConfig.DEBUG)  Log.e("PHONEBOOK", TAG + "updateDisplayText mNmView NULL");
		}
	}
   
	/**
	 * Set the progression of progress bar and text display value
	 * @param displayTxt text to display into the notification view
	 * @param a_CurrentItem count of current item
	 * @return true if the notification view was updated
	 */
	public boolean setProgression(CharSequence displayTxt, long a_CurrentItem) {
		if (AppConfig.DEBUG)  Log.d("PHONEBOOK", TAG + "setProgression a_CurrentItem " + a_CurrentItem);
		boolean bRet = false;
		if(mNmView != null) {
			// Nothing happens and false is returned until setItemCount has replaced the initial
			// -1.
			if (mItemCount != -1) {
				/* Update cursor and progress bar rate */
				mCurrentItemCounter = a_CurrentItem;
	           	mCurrentProgressValue = (int) a_CurrentItem;
	           	
	           	/* Update increment */
	           	miStepIncrement++;
	           	
	           	// Update max progression
	            mProgressTotal = (int) mItemCount;

	            // Update only if the step is reached
	           	if (miStepIncrement > mStepLimitUpdateProgressBar) {
	           		if (AppConfig.DEBUG)  Log.v("PHONEBOOK", TAG + "setProgression updadte remoteview");
					if (displayTxt != null) {
						if (AppConfig.DEBUG)  Log.d("PHONEBOOK", TAG + "setProgression displayTxt " + displayTxt);
						mNmView.setTextViewText(R.id.textnotification, displayTxt);
					}
		           	//Update text info
		           	if (mItemCount > 0 && mCurrentItemCounter >= 0) {
		           		// This shows the position as "current/total", for example "42/200". It is
		           		// blank when the total is 0 or the counter is negative.
		           		mNmView.setTextViewText(R.id.time, mCurrentItemCounter +
		                        "/" + mItemCount);
		           	}
		           	else {
		           		mNmView.setTextViewText(R.id.time, "");
		           	}
		           	
		           	miStepIncrement = 0;
		           	
		           	// Init progress bar
		           	mNmView.setProgressBar(R.id.progressbar, mProgressTotal, mCurrentProgressValue, mbIndeterminate);
		           	
		           	// update notification view
		           	contentView = mNmView;
		           	bRet = true;
		       	}
		       	else if (mCurrentProgressValue >= mProgressTotal) {
		       		if (AppConfig.DEBUG)  Log.v("PHONEBOOK", TAG + "setProgression updadte remoteview 2");
		       		if (displayTxt != null) {
		       			if (AppConfig.DEBUG)  Log.d("PHONEBOOK", TAG + "setProgression displayTxt " + displayTxt);
		       			mNmView.setTextViewText(R.id.textnotification, displayTxt);
		       		}
			       	// Init progress bar
		       		mNmView.setProgressBar(R.id.progressbar, mProgressTotal, mProgressTotal, mbIndeterminate);
		       		
		       		// update notification view
		           	contentView = mNmView;
		           	bRet = true;
		       	}
			}
        }
		else {
			if (AppConfig.DEBUG)  Log.e("PHONEBOOK", TAG + "setProgression mNmView NULL");
		}
		// True means the view changed and the caller must notify the manager again for it to
		// appear.
		return bRet;
	}
	
	/**
	 * Increase the progress bar by one and set text
	 * Limit the call to refresh progress bar 
	 * (depending on mStepLimitUpdateProgressBar value, update the progress bar display every mStepLimitUpdateProgressBar times)
	 * @param displayTxt text to display into the notification view
	 * @return true if the notification view was updated
	 */
	public boolean increaseProgression(CharSequence displayTxt) {
		if (AppConfig.DEBUG)  Log.d("PHONEBOOK", TAG + "increaseProgression mCurrentProgressValue " + mCurrentProgressValue);
		// After setItemCount the counter starts at 0, so the first call reports item 1.
		return setProgression(displayTxt, mCurrentItemCounter + 1);
	}
	
    //=========================================================================================================
    // PRIVATE METHODS
    //=========================================================================================================
   
    /**
     * Init fields and remote view
     */
    private void init() {
    	//--Init some field value
    	mCurrentProgressValue = 0;
    	mCurrentItemCounter  = 0;
    	mProgressTotal = 100;
    	mStepLimitUpdateProgressBar = DEFAULT_INCREMENT_STEP;
    	// Reset to determinate mode, unlike the field's initial true, so the bar shows real
    	// progress.
    	mbIndeterminate = false;
    	
    	//--Init other fields
		if (mContext != null) {
    		// This is a placeholder intent with an empty Intent. The private setLatestEventInfo
    		// replaces it with the caller's intent.
    		contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);

    		// Init remote view
	    	mNmView = new RemoteViews(mContext.getPackageName(), R.layout.notification_progress_bar);
	    	
	    	// Init notification
	        setLedOff();
		}
		else {
			if (AppConfig.DEBUG)  Log.e("PHONEBOOK", TAG + "context NULL");
		}
    }
    
    
    /**
     * Set event info (Title and text and intent)
     * @param contentTitle content title
     * @param contentText content text
     * @param contentIntent intent associated to the notification bar
     */
    private void setLatestEventInfo(CharSequence contentTitle, CharSequence contentText, PendingIntent contentIntent) {
    	if (AppConfig.DEBUG)  Log.d("PHONEBOOK", TAG + "setLatestEventInfo contentTitle" + contentTitle + "contentText" + contentText);
    	if(mNmView != null) {
    		// The content text also serves as the ticker text shown when the notification is first
    		// raised.
    		this.tickerText = contentText;
        	mNmView.setProgressBar(R.id.progressbar, mProgressTotal, mCurrentProgressValue,
        			mbIndeterminate);
    		mNmView.setTextViewText(R.id.title, contentTitle);
    		mNmView.setTextViewText(R.id.textnotification, contentText);
    		this.contentView = mNmView;
    		this.contentIntent = contentIntent;
        }
		else {
			if (AppConfig.DEBUG)  Log.e("PHONEBOOK", TAG + "updateDisplayText mNmView NULL");
		}
    }
    
    /**
     * Display notification
     * (used for display notification in several cases trusted by notification activation)
     * @param iResIcon new icon
     * @param tickerTxt a CharSequence to put in the ticker when the notification is first raised.
     * @param displayTxt display text
     */
    private void showNotification(int iResIcon, CharSequence tickerTxt, CharSequence displayTxt) {
    	if (AppConfig.DEBUG)  Log.d("PHONEBOOK", TAG + "showNotification " + displayTxt);
    	if (mNmView != null) {
    		// Non-positive ids keep the current icon.
    		if (iResIcon > 0 ) {
    			this.icon = iResIcon;
    		}
    		this.tickerText = tickerTxt;
        	//--Update notification message in all cases
    		mNmView.setTextViewText(R.id.textnotification, displayTxt);

        	this.contentView = mNmView;
       	}
		else {
			if (AppConfig.DEBUG)  Log.e("PHONEBOOK", TAG + "updateDisplayText mNmView NULL");
		}
    }
}
