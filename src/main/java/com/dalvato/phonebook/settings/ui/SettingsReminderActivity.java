/*
 * Shows a single on/off switch for the reminder preference, starting from the stored "reminder"
 * boolean (true when unset) and writing it back only when the user saves. Tapping anywhere on the
 * toggle row flips the switch, and a touch-down first moves focus to that row. Saving commits the
 * flag, may reset the sync schedule depending on the stored backup mode, then closes the screen
 * with RESULT_OK.
 */
package com.dalvato.phonebook.settings.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.service.sync.SyncScheduleManager;
import com.dalvato.tools.PreferencesManager;

/**
 * Screen to set the preferences about the reminders
 */
public class SettingsReminderActivity extends SettingsMenuSyncActivity implements View.OnTouchListener, View.OnClickListener {
	private static final String TAG = "SettingsReminderActivity - ";
	
    // VIEWS
   private ToggleButton mButton;
   private View mToggleView;

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle icicle) {
    	if (AppConfig.DEBUG)
    		Log.d("PHONEBOOK", TAG+"onCreate"); //NON-NLS
   	
        super.onCreate(icicle);        
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_roaming_activity);
        
        ((TextView)findViewById(R.id.mode_title)).setText(R.string.settings_reminder_text);
        // Param title
        ((TextView)findViewById(R.id.screen_header)).setText(R.string.reminder_header);
        // Mode 0 is private mode; onClickSave reopens the same preferences file to write the
        // value.
        SharedPreferences settings = getSharedPreferences(PreferencesManager.PREFS_NAME, 0);
        
		mToggleView = findViewById(R.id.toggle_layout);
		mToggleView.setOnClickListener(this);
		// Both listeners go on the whole row, so a tap anywhere on it toggles the switch and takes
		// focus.
		mToggleView.setOnTouchListener(this);
		((TextView)findViewById(R.id.toggle_text)).setText(R.string.settings_reminder);
		mButton = ((ToggleButton)findViewById(R.id.toggle_button));
		// An absent key reads as true, so reminders start enabled.
		mButton.setChecked(settings.getBoolean("reminder", true));
		

        // Runs after setContentView so that any views it looks up already exist.
        setSaveCancelButtons();
    }

    /**
     * Requests focus to divider.
     *
     */
    @Override
    protected void onResume() {
    	if (AppConfig.DEBUG)
    		Log.d("PHONEBOOK", TAG+"onResume");
    	
        super.onResume();
        View v = findViewById(R.id.divider);
        v.requestFocus();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onClickSave() {
    	if (AppConfig.DEBUG)
    		Log.d("PHONEBOOK", TAG+"onClickSave");
        boolean reminder = mButton.isChecked();
                
        SharedPreferences settings = getSharedPreferences(PreferencesManager.PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("reminder", reminder);
        // commit writes synchronously, so the flag is stored before the schedule reset below runs.
        editor.commit();
                
        // Reschedule only in automatic backup mode
        if(settings.getInt("backupmode", AppConfig.PREFS_BACKUP_MODE_MANUAL) == AppConfig.PREFS_BACKUP_MODE_MANUAL){        	        	
        	SyncScheduleManager.resetSchedule(this, false);
   	 	}

        setResult(RESULT_OK);
        finish();
    }

    /**
     * {@inheritDoc}
     */
	@Override
	public void onClick(View v) {
    	if (AppConfig.DEBUG)
    		Log.d("PHONEBOOK", TAG+"onClick");
		switch (v.getId()) {
		case R.id.toggle_layout:
		case R.id.toggle_button:
			// Only flips the on-screen state; the new value is persisted only when the user saves.
			mButton.setChecked(!mButton.isChecked());
			break;
		}
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
    	if (AppConfig.DEBUG)
    		Log.d("PHONEBOOK", TAG+"onTouch");
		
    	switch (v.getId()) {
		case R.id.toggle_layout:
		case R.id.toggle_button:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mToggleView.requestFocus();
			}
			break;		
		}
		// Returning false leaves the touch unconsumed, so the view still performs its click and
		// onClick runs.
		return false;
	}
	
}
