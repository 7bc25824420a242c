/*
 * Provides Save and Cancel handling for settings screens. A subclass calls setSaveCancelButtons
 * once its layout holds yes_button and no_button, and both those buttons and the two options-menu
 * items then lead to onClickSave or onClickCancel. By default these just close the screen with
 * RESULT_OK or RESULT_CANCELED, and a subclass can override onClickSave to persist its values
 * first. Menu positions come from an integer resource array indexed by the item ids.
 */
package com.dalvato.phonebook.settings.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.widget_ex.ActivityTracker;

/**
 * This class is the base class which manages Save and Cancel buttons.
 * It's also an example of activity for the settings part, it provides 
 * the buttons.
 */
public class SettingsStandardActivity extends ActivityTracker implements View.OnClickListener {
	private static final String TAG = "SettingsStandardActivity - ";
    // Menu item indexes
	private static final int SAVE_OPTION = 0;
    private static final int CANCEL_OPTION = 1;
    
    @Override
    protected void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
    }

    /**
     * The current layout must contain yes_button and no_button, so call this only after
     * setContentView.
     */
    protected void setSaveCancelButtons() {
        // Save button listener
        Button btnSave = (Button)this.findViewById(R.id.yes_button);
        btnSave.setOnClickListener(new View.OnClickListener() {
        	/**
        	 * {@inheritDoc}
        	 */
            public void onClick(View v) {
            	onClickSave();
            }
        });

        // Cancel button listener
        Button btnCancel = (Button)this.findViewById(R.id.no_button);
        btnCancel.setOnClickListener(new View.OnClickListener() {
        	/**
        	 * {@inheritDoc}
        	 */
        	public void onClick(View v) {
        		onClickCancel();
           	 }
        });
    }
 
    
   /**
    * {@inheritDoc}
    */
	public void onClick(View v) {
     	if (AppConfig.DEBUG)
     		Log.d("PHONEBOOK", TAG+"onClick");
	}

	/**
	 * Called when save button is clicked
	 * 
	 */
	protected void onClickSave() {
        if (AppConfig.DEBUG)
        	Log.d("PHONEBOOK", TAG+"onClickSave");
		
		setResult(RESULT_OK);
		finish();
	}
	/**
	 * Called when cancel button is clicked
	 * 
	 */
	protected void onClickCancel() {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG+"onClickCancel");
		setResult(RESULT_CANCELED);
		finish();
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG+"onCreateOptionsMenu");
		
        int[] menuOrder = this.getResources().getIntArray(R.array.settingsOptionMenuOrder);
        // Both ids are used as array indexes below, so fewer than two entries would overflow the
        // array; returning false shows no menu.
        if (menuOrder.length < 2) {
        	if (AppConfig.DEBUG)
        		Log.e("PHONEBOOK", TAG+"onCreateOptionsMenu : settings_option_menu_order contains only "
        				+ menuOrder.length + " elements (it should be at least 2).");
        	
        	return false;
        }
		// The third argument is the order value, so the resource array decides where Save and
		// Cancel appear.
		menu.add(Menu.NONE, SAVE_OPTION, menuOrder[SAVE_OPTION], R.string.button_save).setIcon(android.R.drawable.ic_menu_save);
		menu.add(Menu.NONE, CANCEL_OPTION, menuOrder[CANCEL_OPTION], R.string.button_cancel).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		
		return true;
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG+"onOptionsItemSelected");
		
		switch (item.getItemId()) {
		case SAVE_OPTION:
			onClickSave();
			return true;
		case CANCEL_OPTION:
			onClickCancel();
			return true;
		}

		// Unhandled ids return false so the framework carries on with its normal handling.
		return false;
	}
	
}
