/*
 * Shows import progress reported through the BImportAbstract.IImportUIListener callbacks,
 * delivered by a UIImportBroadcastReceiver created in the constructor. The count callback sets the
 * bar's maximum, and increments add up in miCurrentProgression and reach the bar through mHandler.
 * The end callback closes the receiver and dismisses the dialog. startServiceAndImport starts the
 * device service under the name SimManager.
 */
package com.dalvato.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.DeviceService;
import com.dalvato.tools.BImportAbstract;
import com.dalvato.tools.UIImportBroadcastReceiver;

public class ImportProgressDialog extends ProgressDialog implements BImportAbstract.IImportUIListener {
    private static final String	TAG =	"ImportProgressDialog - ";

    // -------------------------------------------------------------------------
    //
    // Private Members
    //
    // -------------------------------------------------------------------------
    private Context                  mContext;
    private UIImportBroadcastReceiver mImportBroadcastReceiver = null;
    /**
     * Bound to the looper of the thread that constructs the dialog, which is where setProgress
     * runs.
     */
    private Handler  mHandler = new Handler();
    /**
     * Running total of all increments, starting at 0; it is never reset, so the bar shows the
     * cumulative count.
     */
    private int miCurrentProgression=0;

    
    /**
    * Update the progress bar. The current value is set in miCurrentProgression.
    * Done on the main thread.
    */
    private final Runnable mUpdateProgressBar = new Runnable() {
        @Override
        public void run() {
        	if (miCurrentProgression >= 0) {
        		setProgress(miCurrentProgression);        		
        	}
        }
    };

    // -------------------------------------------------------------------------
    //
    // Constructors
    //
    // -------------------------------------------------------------------------
	public ImportProgressDialog(Context context) {
		super(context);
		mContext = context;
		mImportBroadcastReceiver = new UIImportBroadcastReceiver(mContext, this);
	}
	
    // -------------------------------------------------------------------------
    //
    // Public Methods
    //
    // -------------------------------------------------------------------------
    @Override
	public void onBackPressed(){
		return;
	}
  
	@Override
	public void ImportEnd(int result) {
		//dismiss notify importation end
		mImportBroadcastReceiver.close();
		dismiss();
	}

	@Override
	public void ImportIncrementProgressBy(int number) {
		miCurrentProgression += number;
    	// Request the progress bar to be updated in the main thread.
		mHandler.post(mUpdateProgressBar);
	}

	@Override
	public void ImportsetCount(int count) {
		// A count of zero or less means there is nothing to import, so the dialog is canceled
		// instead of getting a maximum.
		if (count <= 0) {
			cancel();
		} else {
			setMax(count);
		}
	}

	@Override
	public void ImportsetItemName(String text) {
		return;
	}

	@Override
	public void ImportsetText(int ressourceID) {
	}

	@Override
	public void ImportStep() {
		return;
	}

    public void startServiceAndImport() {
    	if(AppConfig.DEBUG)
    		Log.d("PHONEBOOK","ImportProgressDialog - startServiceAndImport");
    	DeviceService.startService(mContext, "SimManager", null);
    }
    
    private void stopImportation() {
    	if(AppConfig.DEBUG)
    		Log.d("PHONEBOOK","ImportProgressDialog - stopImportation");
    	// Sends the SimManager import-close action as a broadcast through the dialog's context.
    	mContext.sendBroadcast(new Intent("com.dalvato.phonebook.SimManager.action.importclose"));
    }

}
