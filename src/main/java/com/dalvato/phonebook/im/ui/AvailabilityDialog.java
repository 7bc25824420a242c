/*
 * Lets the user pick their own availability from three radio buttons, preselected from the
 * miUserMode of the shared IMConnectionStatus object. Picking a button writes the matching mode
 * into that same object and closes the dialog. Every dismissal then broadcasts the current mode,
 * so a dismissal without a pick sends the unchanged value.
 */
package com.dalvato.phonebook.im.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;

public class AvailabilityDialog extends AlertDialog {
	private static final String TAG = AvailabilityDialog.class.getSimpleName() + " - ";

	private Context mContext = null;
	
	/**
	 * Shared with the caller and changed in place. It must not be null, since both the constructor
	 * and the listeners dereference it.
	 */
	private IMConnectionStatus mIMConnectionStatus = null;
	
    /**
     * Button-to-mode mapping: hyperavailable 10, available 4, unavailable 2. An unknown id falls
     * back to 4, like the available button.
     */
    RadioGroup.OnCheckedChangeListener radioGroupModeListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
        	
        	switch (checkedId) {  			
            case R.id.mode_hyperavailable_radiobutton:
            	mIMConnectionStatus.miUserMode = 10;
                break;
            case R.id.mode_available_radiobutton:
            	mIMConnectionStatus.miUserMode = 4;
                break;
            case R.id.mode_unavailable_radiobutton:
            	mIMConnectionStatus.miUserMode = 2;
                break;
            default:
            	mIMConnectionStatus.miUserMode = 4;
            	if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "onCheckedChanged, checkedId uncaught=" + checkedId);
            }
        	AvailabilityDialog.this.dismiss();
        }
    };
	
	public AvailabilityDialog(Context context, IMConnectionStatus imConnectionStatus) {
		super(context);
		
		mContext = context;
		mIMConnectionStatus = imConnectionStatus;

		LayoutInflater layoutInflater = LayoutInflater.from(context);

		setInverseBackgroundForced(true);

		View layout = layoutInflater.inflate(R.layout.availability_dialog, null);
		setView(layout);

		// Broadcast the selected user availability when the dialog closes
		OnDismissListener onDismissListener = new OnDismissListener() {
			// Fires for any dismissal, including a cancel, and sends whatever miUserMode holds at
			// that moment.
			public void onDismiss(DialogInterface dialog) {
                Intent intent = new Intent("com.dalvato.app.service.phonebook.imservicemanager.user");
                intent.putExtra("availability", mIMConnectionStatus.miUserMode);
                mContext.sendBroadcast(intent);
			}
		};
		setOnDismissListener(onDismissListener);

		RadioGroup setModeRadioGroup = (RadioGroup) layout.findViewById(R.id.radio_group_availability);
		setModeRadioGroup.setOnCheckedChangeListener(radioGroupModeListener);

		RadioButton modeRadioButton = null;
		// The reverse of the listener's mapping. An unknown stored mode checks the available
		// button but leaves miUserMode as it was.
		switch (mIMConnectionStatus.miUserMode) {
		case 10:
			modeRadioButton = (RadioButton) layout.findViewById(R.id.mode_hyperavailable_radiobutton);
			break;
		case 4:
			modeRadioButton = (RadioButton) layout.findViewById(R.id.mode_available_radiobutton);
			break;
		case 2:
			modeRadioButton = (RadioButton) layout.findViewById(R.id.mode_unavailable_radiobutton);
			break;
		default:
			if (AppConfig.DEBUG) {
				Log.w("PHONEBOOK", TAG + "openSetModeDialog, mUserStatus uncaught=" + mIMConnectionStatus.miUserMode);
			}
			modeRadioButton = (RadioButton) layout.findViewById(R.id.mode_available_radiobutton);
		}
		modeRadioButton.setChecked(true);
		
	}

}
