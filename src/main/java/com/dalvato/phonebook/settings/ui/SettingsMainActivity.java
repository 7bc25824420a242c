/*
 * Shows a summary of the backup mode stored in shared preferences under "backupmode". Tapping the
 * synchronisation row opens SettingsModeActivity for a result. When that screen returns, the
 * summary is refreshed whatever its result code, so a mode saved there appears immediately.
 */
package com.dalvato.phonebook.settings.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.tools.PreferencesManager;

public class SettingsMainActivity 
	extends Activity 
	implements View.OnClickListener 
{
	
    // === Constants ===     
    private static final String TAG = "SettingsMainActivity - ";

	protected static final int REQUEST_CODE_MODE = 1;
  
	// === Members ===
    
 	private TextView mText;
 	
 	private RelativeLayout mLayout;
 	
    /**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
    @Override
    public void onCreate(Bundle icicle) 
    {
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBOOK", TAG + "onCreate");
    	}
    	
        super.onCreate(icicle);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.settings_main_activity);
        
        mText = (TextView) findViewById(R.id.settings_sync_mode_summary);
        
        // mText must be assigned first, because updateTextMode writes into it.
        updateTextMode();
        
        mLayout = (RelativeLayout) findViewById(R.id.settings_synchronisation_layout1);
        mLayout.setOnClickListener(this);
    }

    public void onClick(View a_View) 
    {
    	switch (a_View.getId())
    	{
		case R.id.settings_synchronisation_layout1:
			Intent i = new Intent(this, SettingsModeActivity.class);
        	startActivityForResult(i, REQUEST_CODE_MODE);
		break;

    	}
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
		// The result code is ignored: the preference is reread on every return.
		if (a_RequestCode == REQUEST_CODE_MODE)
		{
			updateTextMode();
		}
	}
    
 	/**
 	 * Update text according to backup mode
 	 */
	private void updateTextMode()
	{
        int resId = -1;
		// An unset preference reads as 1, so it shows the daily summary.
		int backupMode = getSharedPreferences(PreferencesManager.PREFS_NAME, 0).getInt(
				"backupmode", 1);

		switch (backupMode) 
        {
            case 1:
            	resId = R.string.settings_mode_daily;
                break;
            case 2:
            	resId = R.string.settings_mode_weekly;
                break;
            case 3:
            	resId = R.string.settings_mode_monthly;
                break;
            case 4:
            	resId = R.string.settings_mode_at_startup;
                break;
            case 5:
            	resId = R.string.settings_mode_at_any_change;
                break;
            default:
        }
        // An unknown mode leaves resId at -1, so the summary text stays as it was. Real resource
        // ids are positive.
        if (resId > 0) {
        	mText.setText(resId);
        }
	}
 
}
