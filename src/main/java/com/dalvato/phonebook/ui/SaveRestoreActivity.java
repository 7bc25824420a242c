package com.dalvato.phonebook.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvato.phonebook2.R;

/**
 * Runs its work on a background thread (run) and reports back on the UI thread through _handler.
 * Views must only be touched from updateResultsInUi, never from run().
 */
public class SaveRestoreActivity extends Activity implements Runnable  {
    
    private static final String EXPORT_FILE_NAME = "contact_backup.xml";
    

    private String _text;
    
    private int _messageId;
    
    /**
     * A flag to indicate that the synchronization thread has completed.
     */
    private boolean _syncFinished;
    
    private TextView _name;
    private ProgressBar _progress;
    
    private String _title = null;

    private String _message = null;
    
    private boolean _stopping;
    
    /**
     * Is called when the activity is first created. This is where most initialisation
     * should go: calling <code>setContentView(int)</code> to inflate the activity's UI, 
     * using <code>findViewById(int)</code> to programmatically interact with widgets
     * in the UI, calling <code>managedQuery(android.net.Uri, String[], String, String[], String)</code>
     * to retieve cursors for accessing data from your application's ContentProvider.
     * 
     * @param a_Bundle If the activity is being re-initialised after previously being
     * shut down then this Bundle contains the data it most recently supplied in
     * <code>onSaveInstanceState(Bundle)</code>. Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle a_Bundle) {
        super.onCreate(a_Bundle);
        // Must come before setContentView; Android rejects window features requested after content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.save_restore);
        _name = (TextView) findViewById(R.id.sync_text);

        _progress = (ProgressBar) findViewById(R.id.progress_bar);
        
        Button cancel_button = (Button) findViewById(R.id.cancel_sync);
        
        cancel_button.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View a_View) {
        		onClickCancel();
        	} });
        
        // run() executes on this thread at minimum priority, separate from the UI thread.
        Thread t = new Thread(this);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    protected void onClickCancel() {
        new AlertDialog.Builder(this)
        .setMessage(R.string.action_stop_sync)
        .setPositiveButton(R.string.question_response_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
            }
        })
        .setNegativeButton(R.string.question_response_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                // also back to the application
            }
        })
        .show();
    	
    }
    
    /**
     * Created during field initialisation, so it binds to the Looper of the thread that builds the
     * activity (the main thread). Posts from run() therefore land on the UI thread.
     */
    private Handler _handler = new Handler();

    private final Runnable _updateResults = new Runnable() {
        public void run() {
            updateResultsInUi();
        }
    };

    /**
     * Updates the display with the current text value. 
     */
    private void updateResultsInUi() {
        // Back in the UI thread -- update our UI elements based on the data
    	
    	if (_syncFinished) {
    		_progress.clearAnimation();
    		new AlertDialog.Builder(this)
    		.setTitle(_title)
            .setMessage(_message)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    setResult(RESULT_OK);
                    finish();
                }
            })
            .show();
    	} else {
    		_name.setText(_text);
    	}	
    }

    
    public void run() {
        
    	// Set before posting, so the posted update takes the finished branch.
    	_syncFinished = true;
        // Done!
        _handler.post(_updateResults);
    }
}
