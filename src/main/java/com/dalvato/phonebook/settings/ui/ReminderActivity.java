package com.dalvato.phonebook.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.service.impl.PhoneStateManager;

/**
 * Reminder activity
 */
public class ReminderActivity 
	extends Activity
	implements View.OnClickListener
{// class
	
    // === Constants ===
    private static final String TAG = "ReminderActivity - ";

    /**
     * onActivityResult matches this code to recognise the account check started by doNextStep.
     */
    public final static int REQUEST_CODE_CHECK_ACCOUNT = 20;

    private static final int DIALOG_ROAMING = 0;

    public static final String INTENT_SYNC_ACTION = "synaction";

    public static final int SYNC_ACTION_BACKUP = 1;
    
    public static final int SYNC_ACTION_RESTORE = 2;
    
    public static final int SYNC_ACTION_SYNC = 3;

    /**
     * A string resource id is reused as the notification id. It has to equal the id the reminder
     * notification was posted with, or cancel does nothing.
     */
    public static final int NOTIFICATION_ID = R.string.notification_reminder_text;  

    // === Members ===
    
    private Button mButtonBackup;
    
    private Button mButtonCancel;
    
    /**
     * SYNC_ACTION_SYNC is the default when the launching intent has no "synaction" extra.
     */
    private int mSyncAction = SYNC_ACTION_SYNC;
    
    // === Methods ===
	
	/** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle icicle) 
    {
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBOOK", TAG + "onCreate");
    	}
    	
        super.onCreate(icicle);
    
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.reminder_activity);
        
        mButtonBackup =  (Button)findViewById(R.id.reminder_next);
        mButtonBackup.setOnClickListener(this);
        
        mButtonCancel = (Button)findViewById(R.id.reminder_cancel);
        mButtonCancel.setOnClickListener(this); 
        
        Intent i = getIntent();
        mSyncAction = i.getIntExtra(INTENT_SYNC_ACTION, SYNC_ACTION_SYNC);
        
        TextView tv = (TextView)findViewById(R.id.screen_header);
        TextView tv1 = (TextView)findViewById(R.id.reminder_textview);
        // SYNC_ACTION_RESTORE and any other value fall through, leaving the header and text as set
        // by the layout.
        switch(mSyncAction){
        case SYNC_ACTION_BACKUP:
        	tv.setText(R.string.screen_header_backup);
        	tv1.setText(R.string.button_backup);
        	break;
        case SYNC_ACTION_SYNC:
        	tv.setText(R.string.screen_header_sync);
        	tv1.setText(R.string.button_sync);
        	break;
        }
        
        // Delete the launch reminder sync sticky notification if existed
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Opening this screen removes the reminder notification, whether or not the user goes on.
        nm.cancel(NOTIFICATION_ID);
    }

    /** {@inheritDoc} */
	@Override
	protected void onActivityResult(
			int a_RequestCode, 
			int a_ResultCode,
			Intent a_Data) 
	{

    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBOOK", TAG + "onActivityResult");
    	}
		if (a_RequestCode == REQUEST_CODE_CHECK_ACCOUNT)
		{
			// Results other than RESULT_OK are ignored, and the reminder stays open.
			if (a_ResultCode == RESULT_OK)
			{
				// Save results
				setResult(a_ResultCode);

				SharedPreferences settings = getSharedPreferences(
						"Settings", MODE_PRIVATE);
				
				// On Wi-Fi the roaming check is skipped and the sync is sent with resume set to
				// true. Every other path sends resume false.
				if (AppConfig.SYNC_OVER_WIFI && PhoneStateManager.isWifiNetWork(this))
				{
					// Start all bases sync
					startAllBasesSync(this, true, false, false, 0);
					// Close activity
					finish();
				}
				else
				{
			        // Roaming permission defaults to false when the preference is unset. On a
			        // roaming network without permission, the dialog is shown instead of starting
			        // the sync; the activity stays open until the dialog is answered.
			        if (!settings.getBoolean("roaming", false) && PhoneStateManager.isRoamingNetwork(this))
			        {
			            // Alert first
			            showDialog(DIALOG_ROAMING);
			        }
			        else
			        {
			        	// Start all bases sync
						startAllBasesSync(this, false, false, false, 0);
						// Close activity
						finish();
			        }
				}
			}
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected Dialog onCreateDialog(int a_Id)
	{
		if (a_Id == DIALOG_ROAMING)
		{
			// Either answer closes the activity; yes starts the sync with roaming allowed.
			return new AlertDialog.Builder(this)
				.setMessage(R.string.popup_roaming)
				.setPositiveButton(R.string.question_response_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface a_Dialog, int a_Which) {
						startAllBasesSync(ReminderActivity.this, false, true, false, 0);
						finish();
					}
				})
				.setNegativeButton(R.string.question_response_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface a_Dialog, int a_Which) {
						finish();
					}
				})
				.create();
		}
		return super.onCreateDialog(a_Id);
	}

	/**
	 * Do next step
	 */
	private void doNextStep()
	{
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBOOK", TAG + "doNextStep");
    	}
	 	// Start settings account checker activity in order to get results
        Intent i = new Intent(this, SettingsCheckerActivity.class);
        // The result arrives in onActivityResult under REQUEST_CODE_CHECK_ACCOUNT.
        startActivityForResult(i, REQUEST_CODE_CHECK_ACCOUNT);
	}

	/**
	 * Cancel and close
	 */
	private void doPreviewStep()
	{
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBOOK", TAG + "doPreviewStep");
    	}
	 	// Save results
		setResult(RESULT_CANCELED);
		// Close activity
		finish();
	}
	
	/** {@inheritDoc} */
	public void onClick(View a_View)
	{
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBOOK", TAG + "onClick");
    	}
		int id = a_View.getId();
		switch (id)
		{
			case R.id.reminder_next:
				doNextStep();
			break;
			
			case R.id.reminder_cancel:
				doPreviewStep();
			break;
		}
	}
	
	/**
     * Start the backup/restore/sync of all bases
     * @param a_Resume true if sync operation should be resumed, false otherwise
     * @param a_Roaming true if roaming is allowed, false otherwise
     * @param a_SyncType  sync type passed with the request
     */
    public static void startAllBasesSync(Context a_Context, 
    									 boolean a_Resume, 
    									 boolean a_Roaming,
    									 boolean a_StopIfNoChange,
    									 int a_SyncType) 
    {
    	Intent i = new Intent("com.dalvato.sync.client.phonebook.startsync");
        i.putExtra("synccmd", 1);
        i.putExtra("databases", 
        					new int[] {32, 
    								   2,
    								   1024
    								  }
    					  );
        i.putExtra("syncmodes", 
        					new int[] {200,
    								   200, 
    								   200
    								  }
						  );
        i.putExtra("resume", a_Resume);
        i.putExtra("roaming", a_Roaming);
        i.putExtra("synctype", a_SyncType);
        i.putExtra("stopifnochange", a_StopIfNoChange);

        a_Context.sendBroadcast(i);
        
    }

}// class
