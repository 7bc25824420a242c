/*
 * Lets the user pick how backups run (manual, daily, weekly, monthly or after contact changes) and
 * stores the choice. onCreate loads the stored mode, checks the matching radio button and orders
 * the rows by a resource array. The code itself keeps a single selection through unsetOthers.
 * Picking manual, or tapping the reminder icon, opens SettingsReminderActivity. Save stores manual
 * at once, but any other mode first goes through SettingsCheckerActivity and is stored only on
 * RESULT_OK. setModeAndExit then writes the preferences and resets the schedule and the change
 * observers.
 */
package com.dalvato.phonebook.settings.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.service.sync.SyncContactObserver;
import com.dalvato.service.sync.SyncEventsManager;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.tools.PreferencesManager;

import java.util.Calendar;

public class SettingsModeActivity extends SettingsMenuSyncActivity implements
        CompoundButton.OnCheckedChangeListener, View.OnTouchListener, View.OnClickListener {
   
    private static final String TAG = "SettingsModeActivity - ";

    /**
     * Request code for SettingsReminderActivity; any result from it clears the open guard.
     */
    protected static final int REQUEST_CODE_REMINDER = 1;

    /**
     * Has the same name as the base class constant, so code in this class uses 2 while the base's
     * sync-now menu still uses 20. The result for 20 falls through to super.onActivityResult.
     */
    protected static final int REQUEST_CODE_CHECK_ACCOUNT = 2;

    /**
     * Set just before onCreate checks the stored mode's button. The listener call that this check
     * triggers then only updates the reminder, instead of unchecking the others or opening the
     * reminder screen.
     */
    private boolean mSkeepFirst;

    /**
     * Holds the stored mode on entry; onClickSave replaces it with the checked mode and
     * setModeAndExit persists it.
     */
    private int mBackupMode;

    private RadioButton mButtonManual;
    
    private RadioButton mButtonDaily;

    private RadioButton mButtonWeekly;

    private RadioButton mButtonMonthly;
    
    private RadioButton mButtonAtChanges;

    /**
     * Enabled only while manual is the chosen mode.
     */
    protected ImageView mReminder;


    /**
     * Stops the reminder screen from starting twice before its result comes back; onActivityResult
     * clears it.
     */
    protected boolean msubActivityStarted = false;


    @Override
    public void onCreate(Bundle icicle) {
    	if (AppConfig.DEBUG)
    		Log.d("PHONEBOOK", TAG + "onCreate");
    	
        // Row order from resources, read before the layout is set; reorganizeItems applies it
        // after all views are wired.
        final int[] tConfig = getResources().getIntArray(
                R.array.scheduledSyncMenuOrder);
        
        super.onCreate(icicle);

        // The platform requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_mode_activity);

        // A missing key defaults to manual.
        mBackupMode = getSharedPreferences(PreferencesManager.PREFS_NAME, 0).getInt("backupmode", AppConfig.PREFS_BACKUP_MODE_MANUAL);
        
        // Outside the backup product, the header and the prompt switch to sync wording.
        if(!AppConfig.BACKUP_PRODUCT){
    	 	TextView textView = (TextView)findViewById(R.id.screen_header);
    	 	textView.setText(R.string.settings_mode_sync_header);
    	 	
    	 	TextView modeTextView = (TextView)findViewById(R.id.mode_text);
    	 	modeTextView.setText(R.string.settings_choose_sync_mode);
        }
        
        mReminder = (ImageView)findViewById(R.id.reminder);
        mReminder.setOnClickListener(this);
        mReminder.setOnTouchListener(this);
        
        mButtonManual = (RadioButton)findViewById(R.id.buttonmodemanual);
        mButtonManual.setOnCheckedChangeListener(this);
        
        mButtonDaily = (RadioButton)findViewById(R.id.buttonmodedaily);
        mButtonDaily.setOnCheckedChangeListener(this);
        
        mButtonWeekly = (RadioButton)findViewById(R.id.buttonmodeweekly);
        mButtonWeekly.setOnCheckedChangeListener(this);
        
        mButtonMonthly = (RadioButton)findViewById(R.id.buttonmodemonthly);
        mButtonMonthly.setOnCheckedChangeListener(this);
                
        mButtonAtChanges = (RadioButton)findViewById(R.id.buttonmodeatchanges);
        mButtonAtChanges.setOnCheckedChangeListener(this);
            
        // Same view as mButtonAtChanges. It is hidden when getAtChangesString returns null, that
        // is, when AFTER_N_CHANGES is 0 or less.
        RadioButton tModeAtChangesButton = (RadioButton)findViewById(R.id.buttonmodeatchanges);
        final String tChangesString = SettingsModeActivity.getAtChangesString(this);
        if( tChangesString == null ){        	
        	tModeAtChangesButton.setVisibility(View.GONE);
        } else {
        	tModeAtChangesButton.setText(tChangesString);
        }
        
        
        mReminder.setEnabled( mBackupMode == AppConfig.PREFS_BACKUP_MODE_MANUAL );

        // Arms the one-time skip, which the listener call from setChecked below uses up.
        mSkeepFirst = true;
        
        // Unknown modes fall back to the "at changes" button
        RadioButton tButton = tModeAtChangesButton;
        // For manual, focus goes to the reminder icon; every other known mode focuses its own
        // button.
        switch (mBackupMode) {
            case AppConfig.PREFS_BACKUP_MODE_MANUAL:
                mReminder.requestFocus();
                tButton = (RadioButton) findViewById(R.id.buttonmodemanual);
                break;
            case AppConfig.PREFS_BACKUP_MODE_DAILY:
                tButton = (RadioButton) findViewById(R.id.buttonmodedaily);
                tButton.requestFocus();
                break;
            case AppConfig.PREFS_BACKUP_MODE_WEEKLY:
                tButton = (RadioButton) findViewById(R.id.buttonmodeweekly);
                tButton.requestFocus();
                break;
            case AppConfig.PREFS_BACKUP_MODE_MONTHLY:
                tButton = (RadioButton) findViewById(R.id.buttonmodemonthly);
                tButton.requestFocus();
                break;
            case AppConfig.PREFS_BACKUP_MODE_AT_CHANGES:
                tButton.requestFocus();
                break;
        }
        // Triggers onCheckedChanged, where mSkeepFirst absorbs the call.
        tButton.setChecked(true);


        reorganizeItems(tConfig);

        setSaveCancelButtons();
    }


    /**
     * Each entry of a_configuration is an index into itemsId: 0 manual, 1 daily, 2 weekly, 3
     * monthly, 4 at changes. With {1, 0, 4} the list shows daily, separator, manual, separator, at
     * changes, and the weekly and monthly rows are left out of the layout. An index outside 0 to 4
     * throws ArrayIndexOutOfBoundsException. Listing an index twice makes addView throw, because
     * that view already has a parent.
     */
    private void reorganizeItems(int[] a_configuration) {
        final int[] itemsId = {
                R.id.item_mode_manual, R.id.item_mode_daily,
                R.id.item_mode_weekly, R.id.item_mode_monthly,
                R.id.item_mode_at_changes
        };
        final View[] items = new View[itemsId.length];

        final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mode_list);

        int i;
        // Views are looked up before removeAllViews, because once detached they can no longer be
        // found through the activity.
        for (i = 0; i < itemsId.length; i++) {
            items[i] = findViewById(itemsId[i]);
        }

        mainLayout.removeAllViews();
        
        for (i = 0; i < a_configuration.length; i++) {
            // Separators go between rows only, never before the first row or after the last.
            if (i != 0) {
                mainLayout.addView(View.inflate(this,
                        R.layout.menu_item_separator, null));
            }
            mainLayout.addView(items[a_configuration[i]]);
        }
    }

    /**
     * The first call after onCreate only sets the reminder state. After that, only a button
     * becoming checked does anything: it unchecks the rest, whose own calls arrive with isChecked
     * false and do nothing, and picking manual also opens the reminder screen.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mSkeepFirst) {
            mSkeepFirst = false;

            final int tSelectedRadio = buttonView.getId();
            mReminder.setEnabled(tSelectedRadio == R.id.buttonmodemanual);
        }
        else {
            if (isChecked) {
                final int tChangedButton = buttonView.getId();
                unsetOthers(tChangedButton);
                switch (buttonView.getId()) {
                    case R.id.buttonmodemanual:
                        startActivityForResult(new Intent(this, SettingsReminderActivity.class),REQUEST_CODE_REMINDER);
                        break;
	                default:
	                	break;
                }
            }
        }
    }

    /**
     * Enables the reminder only for manual and unchecks every other mode button, leaving only
     * a_ButtonId checked.
     */
    private void unsetOthers(int a_ButtonId) {
        mReminder.setEnabled(a_ButtonId == R.id.buttonmodemanual);
        if (mButtonManual.getId() != a_ButtonId) {
            mButtonManual.setChecked(false);
        }
        if (mButtonDaily.getId() != a_ButtonId) {
            mButtonDaily.setChecked(false);
        }
        if (mButtonWeekly.getId() != a_ButtonId) {
            mButtonWeekly.setChecked(false);
        }
        if (mButtonMonthly.getId() != a_ButtonId) {
            mButtonMonthly.setChecked(false);
        }
        if (mButtonAtChanges.getId() != a_ButtonId) {
            mButtonAtChanges.setChecked(false);
        }        
    }

    /**
     * On ACTION_DOWN over the reminder, calls onClick and returns true. Every other view or action
     * returns false. The msubActivityStarted guard stops a second start if the click listener also
     * fires for the same tap.
     */
    public boolean onTouch(View a_View, MotionEvent a_Event) {
        boolean tHandled = false;

        if (a_Event.getAction() == MotionEvent.ACTION_DOWN) {
            switch (a_View.getId()) {
                case R.id.reminder:
                    onClick(a_View);
                    tHandled = true;
                    break;
            }
        }

        return tHandled;
    }

    /**
     * Overrides the base onClick. The reminder screen starts only when no earlier start is still
     * waiting for its result.
     */
    public void onClick(View a_View) {
    	if (AppConfig.DEBUG)
    		Log.d("PHONEBOOK", TAG + "onClick");
    	
    	switch (a_View.getId())
    	{
    		case R.id.reminder :
    		
    			if(! msubActivityStarted)
    			{
    				startActivityForResult(new Intent(this, SettingsReminderActivity.class),
    						REQUEST_CODE_REMINDER);
    				
    				msubActivityStarted = true;
    			}
    	            
    			break;
    	
    	}
        
    }

    /**
     * Any reminder result, OK or not, refocuses the icon and clears the guard. After the account
     * check, RESULT_OK stores the mode and exits; any other result closes with RESULT_OK without
     * storing the mode. Other codes, such as the base's 20 and 30, go to super.
     */
    @Override
    protected void onActivityResult(int a_RequestCode, int a_ResultCode,
            Intent a_Data) {
    	
    	if (AppConfig.DEBUG)
    		Log.d("PHONEBOOK", TAG + "onActivityResult");
    	
        if (a_RequestCode == REQUEST_CODE_REMINDER) {
            mReminder.requestFocus();
            msubActivityStarted = false;
        }
        else if (a_RequestCode == REQUEST_CODE_CHECK_ACCOUNT) {
            if (a_ResultCode == RESULT_OK) {
                setModeAndExit();
            }
            else {
                this.setResult(RESULT_OK);
                finish();
            }
        } else {
            super.onActivityResult(a_RequestCode, a_ResultCode, a_Data);
        }
    }


    /**
     * Manual needs no account check and is stored at once; every other mode first opens
     * SettingsCheckerActivity, and onActivityResult continues the save.
     */
    @Override
    protected void onClickSave() {
        
    	if (AppConfig.DEBUG)
    		Log.d("PHONEBOOK", TAG + "onClickSave");
    	
        mBackupMode = getCheckedMode();

        if ( mBackupMode != AppConfig.PREFS_BACKUP_MODE_MANUAL ) {
            startActivityForResult(new Intent(this,
                    SettingsCheckerActivity.class), REQUEST_CODE_CHECK_ACCOUNT);
        }
        else {
            setModeAndExit();
        }
    }


    /**
     * Returns the mode of the first checked button in the order manual, daily, weekly, monthly, at
     * changes, or -1 when none is checked.
     */
    protected int getCheckedMode() {
        RadioButton tSelected = null;

        if (mButtonManual.isChecked()) {
            tSelected = mButtonManual;
        }
        else if (mButtonDaily.isChecked()) {
            tSelected = mButtonDaily;
        }
        else if (mButtonWeekly.isChecked()) {
            tSelected = mButtonWeekly;
        }
        else if (mButtonMonthly.isChecked()) {
            tSelected = mButtonMonthly;
        }
        else if (mButtonAtChanges.isChecked()) {
            tSelected = mButtonAtChanges;
        }

        
        int tMode = -1;
        if (tSelected == mButtonManual)
            tMode = AppConfig.PREFS_BACKUP_MODE_MANUAL;
        else if (tSelected == mButtonDaily)
            tMode = AppConfig.PREFS_BACKUP_MODE_DAILY;
        else if (tSelected == mButtonWeekly)
            tMode = AppConfig.PREFS_BACKUP_MODE_WEEKLY;
        else if (tSelected == mButtonMonthly)
            tMode = AppConfig.PREFS_BACKUP_MODE_MONTHLY;
        else if (tSelected == mButtonAtChanges)
        	tMode = AppConfig.PREFS_BACKUP_MODE_AT_CHANGES;

        return tMode;
    }

    /**
     * Weekly stores today's Calendar day of week, from 1 (Sunday) to 7. Monthly stores the day of
     * month under autonewsyncdayofmonth, which SyncScheduleManager reads. Saving weekly on a Wednesday stores 4, and monthly on the 15th
     * stores 15.
     */
    private void setModeAndExit() {
    	
    	if (AppConfig.DEBUG)
    		Log.d("PHONEBOOK", TAG + "setModeAndExit");
    	
        // Writes to PreferencesManager.PREFS_NAME, the same file onCreate reads.
        // popupAfterNChanges is cleared for every mode.
        final SharedPreferences tPrefs = getSharedPreferences(
                PreferencesManager.PREFS_NAME, 0);
        final SharedPreferences.Editor editor = tPrefs.edit();
        editor.putInt("backupmode", mBackupMode);
        editor.putBoolean("popupAfterNChanges", false);
        

        // Only weekly and monthly store a day; other modes leave any earlier day values in place.
        switch (mBackupMode) {
            case AppConfig.PREFS_BACKUP_MODE_WEEKLY:
            {
                final Calendar tCal = Calendar.getInstance();
                editor.putInt("autonewsyncdayofweek", tCal
                        .get(Calendar.DAY_OF_WEEK));
                if (AppConfig.DEBUG)
                {
                	Log.d("PHONEBOOK", TAG + "setModeAndExit - "+"Weekday : " + tCal.get(Calendar.DAY_OF_WEEK));
                }
                break;
            }
            case AppConfig.PREFS_BACKUP_MODE_MONTHLY:
            {
                final Calendar tCal = Calendar.getInstance();
                editor.putInt("autonewsyncdayofmonth",
                        tCal.get(Calendar.DAY_OF_MONTH));
                if (AppConfig.DEBUG)
                {
                	Log.d("PHONEBOOK", TAG + "setModeAndExit - "+"Monthday : " + tCal.get(Calendar.DAY_OF_MONTH));
                }
                break;
            }
        }
        
        // commit writes synchronously, so the stored day is in place before resetSchedule runs.
        editor.commit();
        
        // The schedule and both observers are reset after every save, whatever the mode.
        SyncScheduleManager.resetSchedule(SettingsModeActivity.this, false);
        SyncContactObserver.setObserver(getBaseContext());
        SyncEventsManager.setObserver(getBaseContext());
       
        setResult(RESULT_OK);
        finish();
    }
    
    
    /**
     * Builds the label for the at-changes button from AppConfig.AFTER_N_CHANGES. With 5 it is the
     * prefix, then 5, then the suffix. With 1 it is the any-change text. With 0 or less it is
     * null, and onCreate then hides the button.
     */
    public static String getAtChangesString( Context a_Context )
    {
    	if (AppConfig.DEBUG)
    		Log.d("PHONEBOOK", TAG + "getAtChangesString");
    	String tResult = null;
    	
    	if( AppConfig.AFTER_N_CHANGES > 1){
    		tResult = a_Context.getString(R.string.settings_mode_at_every_n_changes_prefix) + AppConfig.AFTER_N_CHANGES + a_Context.getString(R.string.settings_mode_at_every_n_changes_suffix);
    	} else if( AppConfig.AFTER_N_CHANGES == 1 ){
    		tResult = a_Context.getString(R.string.settings_mode_at_any_change);    		
    	}
		
    	return tResult;    	
    }
    
    
}
