/*
 * Displays one stored synchronization history record, chosen by the long "Id" extra, and also
 * offers static formatting helpers and a broadcast that asks for a multi-database sync to start.
 * onCreate picks the compact or full layout, then fillView fills it. If the layout has no
 * history_list, fixed text views get the date, duration, size, a status string and counts for the
 * first database. Otherwise an inflated header carries the summary, each recognised database adds
 * a footer row, and a one-item adapter is set. A missing record closes the screen with
 * RESULT_CANCELED.
 */
package com.dalvato.phonebook.settings.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.tools.SyncHistoryArrayAdapter;
import com.dalvato.phonebook2.R;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.provider.SyncProvider;

/**
 * This class displays the synchronization history
 */
public class SyncHistoryActivity extends SettingsMenuSyncActivity {
	private static final String TAG = "SyncHistoryActivity - ";
	
	/**
	 * Set only in the full-layout branch of fillView, where it is reused to inflate each database
	 * row.
	 */
	private LayoutInflater mInflater;
    
    /**
     * Intent extra key for the record id read in onCreate.
     */
    public static final String ID = "Id";
    private long mId;

    
    // request codes for startActivityForResult()
    static public final int REQUEST_CODE_CHECK_ACCOUNT = 20;
    
    @Override
	protected void onCreate(Bundle icicle) {
    	if (AppConfig.DEBUG)
    		Log.d("PHONEBOOK", TAG+"onCreate");
    	
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent i = getIntent();
		// Gives -1 when the extra is absent, and that value is still passed on to loadHistory.
		mId = i.getLongExtra(ID, -1);
		// Only a positive id or the DISPLAY_COMPLETE_HISTORY flag selects the full layout.
		if (mId > 0 || AppConfig.DISPLAY_COMPLETE_HISTORY)
			setContentView(R.layout.sync_history_full);
		else
			setContentView(R.layout.sync_history);
		// Must follow setContentView, because fillView picks its branch by looking for
		// history_list in the layout just set.
		fillView();	
	}

    /**
     * Sets a text in the specified TextView
     * @param a_ViewId   ID of the TextView
     * @param a_Value    Text to set
     */
	protected void setText(int a_ViewId, String a_Value) {
    	if (AppConfig.DEBUG)
    		Log.d("PHONEBOOK", TAG+"setText");
    	
	   	// Null text and ids missing from the layout are skipped without error, so the same calls
	   	// work with either layout.
	   	if (a_Value != null) {
	    	TextView textView = (TextView)findViewById(a_ViewId);
	    	if (textView != null) {
	    		textView.setText(a_Value);
	    	}
	    }
    }

    
    /**
     * Sets a text in the specified TextView
     * @param rootView    The parent view
     * @param a_ViewId   ID of the TextView
     * @param a_Value    Text to set
     */
	protected void setText(View rootView, int a_ViewId, String a_Value) {
    	if (AppConfig.DEBUG)
    		Log.d("PHONEBOOK", TAG+"setText");
    	
	   	if (a_Value != null) {
	    	TextView textView = (TextView)rootView.findViewById(a_ViewId);
	    	if (textView != null) {
	    		textView.setText(a_Value);
	    	}
	    }
    }
    
    /**
     * Sets a text in the specified TextView
     * @param rootView    The parent view
     * @param a_ViewId   ID of the TextView
     * @param a_ResId    Resource ID of the text to set
     */
	protected void setText(View rootView, int a_ViewId, int a_ResId) {
    	if (AppConfig.DEBUG)
    		Log.d("PHONEBOOK", TAG+"setText");
    	
	   	// A resource id of 0 counts as no text and leaves the view unchanged.
	   	if (a_ResId != 0) {
	    	TextView textView = (TextView)rootView.findViewById(a_ViewId);
	    	if (textView != null) {
	    		textView.setText(a_ResId);
	    	}
	    }
    }
    
    /**
     * Sets a view visible
     * @param rootView    The parent view
     * @param a_ViewId    ID of the view
     */
	protected void showView(View rootView, int a_ViewId) {
    	if (AppConfig.DEBUG)
    		Log.d("PHONEBOOK", TAG+"showView");
		
		View view = rootView.findViewById(a_ViewId);
    	if (view != null) {
    		view.setVisibility(View.VISIBLE);
    	}
	}
	
	   /**
     * Sets a view invisible
     * @param rootView    The parent view
     * @param a_ViewId    ID of the view
     */
	protected void hideView(View rootView, int a_ViewId) {
    	if (AppConfig.DEBUG)
    		Log.d("PHONEBOOK", TAG+"hideView");
    	
		View view = rootView.findViewById(a_ViewId);
    	if (view != null) {
    		// INVISIBLE rather than GONE, so the hidden views keep their layout space.
    		view.setVisibility(View.INVISIBLE);
    	}
	}
	
    /** 
     * Loads the synchronization history and displays it in the view.
     */
    protected void fillView () {
    	// Loaded before anything is filled; a null result ends the activity instead.
    	SyncProvider.TVoxSyncHistory history = SyncProvider.loadHistory(this, mId);
    	if (AppConfig.DEBUG)
    		Log.d("PHONEBOOK", TAG+"fillView");
    	
    	if (history == null) {
    		setResult(RESULT_CANCELED);
    		finish();
    	} else {
    		ListView listView = (ListView)findViewById(R.id.history_list);
    		String text;
    		// A null list means the compact layout is showing, so the branch follows the layout
    		// chosen in onCreate rather than mId itself.
    		if (listView == null) {
    			// normal mode
		       	// Sync date
    	        text = getFormattedDate (history.Date, this);
		        setText(R.id.history_date, text);
		      
		     // Duration
		        text = getFormattedTime (history.Duration);
		        setText(R.id.history_duration, text);
		      
		     // Size
		        text = getFormattedSize (history.Size);
		        setText(R.id.history_size, text);
		      
		     // Sync status
		        TextView textView = (TextView)findViewById(R.id.history_status);
		        // Each listed error code maps to its own status string, and any unlisted code
		        // falls back to the generic failure text.
		        switch (history.Error)
		        {
		        case 0:
		        	textView.setText (R.string.history_status_ok);
		        	break;
		        case 8225:
		        	textView.setText (R.string.history_status_partial_sync);
		        	break;
		        case 8197:
				    textView.setText (R.string.history_status_stopped);
				    break;
		        case 8227:
		      	   	textView.setText(R.string.history_status_low_battery);
			      	break;
		        case 8218:
					textView.setText(R.string.history_status_network_unavailable);
					break;
		        case 8216:
					textView.setText(R.string.history_status_network_roaming);
					break;
		        case 8217:
					textView.setText(R.string.history_status_network_wifi);
					break;
		        case 8221:
					textView.setText(R.string.history_status_sim_swap_forbidden);
					break;
		        case 8229:
					textView.setText(R.string.history_status_token_expired);
					break;
		        default:
		        	textView.setText (R.string.history_status_ko);
		        	break;
		        }
		        

		      // Sync modes 
		      // Only the first database is displayed
		      if (history.Databases != null) {
				 // Only element 0 is read. Row 2 of ResultsValues feeds the device fields and row
				 // 0 the server fields; within a row, column 0 is added, column 1 deleted and
				 // column 2 modified.
				 int added = history.Databases.get(0).ResultsValues[2][0];
				 int modified = history.Databases.get(0).ResultsValues[2][2];
				 int deleted = history.Databases.get(0).ResultsValues[2][1];
				 
				 int federatedAdded = history.Databases.get(0).ResultsValues[0][0];
				 int federatedModified = history.Databases.get(0).ResultsValues[0][2];
				 int federatedDeleted = history.Databases.get(0).ResultsValues[0][1];
				 
				 setText(R.id.history_added_device, Integer.toString(added));
				 setText(R.id.history_modified_device, Integer.toString(modified));
				 setText(R.id.history_deleted_device, Integer.toString(deleted));
				 setText(R.id.history_added_server, Integer.toString(federatedAdded));
				 setText(R.id.history_modified_server, Integer.toString(federatedModified));
				 setText(R.id.history_deleted_server, Integer.toString(federatedDeleted));
		      }            
    		} else {
    			/*header*/
        		mInflater = (LayoutInflater)this.getSystemService(
        	            Context.LAYOUT_INFLATER_SERVICE);
        		// Inflated without a parent, so it is attached only through addHeaderView below.
        		View headerView = mInflater.inflate(R.layout.sync_history_header, null, false);
        		TextView emptyView = new TextView (this);
        		emptyView.setText("test");
        		listView.setEmptyView(emptyView);
        		
        	    text = getFormattedDate (history.Date, this);
        	    setText(headerView, R.id.history_date, text);
        	    
        	    showView(headerView, R.id.history_type_text);
        	    showView(headerView, R.id.history_type);
        	    showView(headerView, R.id.separator_type);
        	    // Type 0 is labelled backup, and every other value is labelled restore.
        	    if (history.Type == 0)
        	    	setText (headerView, R.id.history_type, R.string.history_type_backup);
        	    else
        	    	setText(headerView, R.id.history_type, R.string.history_type_restore);
        	    
		     // Duration
		        text = getFormattedTime (history.Duration);
		        setText(headerView, R.id.history_duration, text);
		      
		     // Size
		        text = getFormattedSize (history.Size);
		        setText(headerView, R.id.history_size, text);
		        
			     // Sync status
		        int status = R.string.history_status_ko;
		        // Same code-to-string mapping as the compact branch, but it keeps a resource id so
		        // the text can be set on the detached header view.
		        switch (history.Error)
		        {
		        case 0:
		        	status = R.string.history_status_ok;
		        	break;
		        case 8225:
		        	status = R.string.history_status_partial_sync;
		        	break;
		        case 8197:
		        	status = R.string.history_status_stopped;
				    break;
		        case 8227:
		        	status = R.string.history_status_low_battery;
			      	break;
		        case 8218:
		        	status = R.string.history_status_network_unavailable;
					break;
		        case 8216:
		        	status = R.string.history_status_network_roaming;
					break;
		        case 8217:
		        	status = R.string.history_status_network_wifi;
					break;
		        case 8221:
		        	status = R.string.history_status_sim_swap_forbidden;
					break;
		        case 8229:
		        	status = R.string.history_status_token_expired;
					break;
		        default:
		        	status = R.string.history_status_ko;
		        	break;
		        }
		        
		        if (status != 0)
		        	setText(headerView, R.id.history_status, getString(status));
		        
		        
        		// The header and footers are added before setAdapter below, which older Android
        		// versions require for ListView.
        		listView.addHeaderView(headerView);
        		listView.setHeaderDividersEnabled(false);
        		if (history.Databases != null) {
			    	for (TDataBaseParameters dataBaseParameter : history.Databases) {
			    		String header = null;
			    		// Reset for each database so one row's choices never carry into the next.
			    		boolean displayData = false;
			    		boolean hideDevice = false;
			    		boolean hideServer = false;
			    		
			    		// Only DbId 2, 2048 and 64 get a label and a row; databases with any other
			    		// DbId are skipped.
			    		switch (dataBaseParameter.DbId) {
			    		case 2:
			    			header = getString(R.string.history_contact);
			    			displayData = true;
			    			break;
			    		case 2048:
			    			header = getString(R.string.history_event);
			    			displayData = true;
			    			break;
			    		case 64:	    			
			    			header = getString(R.string.history_sms);
			    			displayData = true;
			    			break;
			    		}
			    		if (displayData) {
							// The first group of task codes hides the device columns, the second
							// hides the server columns, and any other code shows both.
							switch (dataBaseParameter.nSyncTask) {
							case 202:
							case 203:
							case 207:
							case 208:
								hideDevice = true;
								break;

							case 204:
							case 205:
							case 209:
							case 210:
								hideServer = true;
								break;
							}
				    		View dataView = mInflater.inflate(R.layout.sync_history_item, null, false);
				    		
							// Same ResultsValues layout as the compact branch: row 2 is device,
							// row 0 is server, and columns are added, deleted, modified at 0, 1,
							// 2.
							int added = dataBaseParameter.ResultsValues[2][0];
							int modified = dataBaseParameter.ResultsValues[2][2];
							int deleted = dataBaseParameter.ResultsValues[2][1];
							
							int federatedAdded = dataBaseParameter.ResultsValues[0][0];
							int federatedModified = dataBaseParameter.ResultsValues[0][2];
							int federatedDeleted = dataBaseParameter.ResultsValues[0][1];
							
				    		setText(dataView, R.id.history_item, header);
				    		if (hideDevice) {
				    			hideView(dataView, R.id.history_device);
				    			hideView(dataView, R.id.history_added_device);
				    			hideView(dataView, R.id.history_modified_device);
				    			hideView(dataView, R.id.history_deleted_device);
				    		} else {
								setText(dataView, R.id.history_added_device, Integer.toString(added));
								setText(dataView, R.id.history_modified_device, Integer.toString(modified));
								setText(dataView, R.id.history_deleted_device, Integer.toString(deleted));
				    		}
				    		
				    		if (hideServer) {
				    			hideView(dataView, R.id.history_server);
				    			hideView(dataView, R.id.history_added_server);
				    			hideView(dataView, R.id.history_modified_server);
				    			hideView(dataView, R.id.history_deleted_server);
				    		} else {
				    			setText(dataView, R.id.history_added_server, Integer.toString(federatedAdded));
				    			setText(dataView, R.id.history_modified_server, Integer.toString(federatedModified));
				    			setText(dataView, R.id.history_deleted_server, Integer.toString(federatedDeleted));
				    		}
				    		
				    		// Each row is a footer, so the rows follow the single adapter item in
				    		// the order of history.Databases.
				    		listView.addFooterView(dataView);
				    	}
			    	}       		
		    	}
        		// The ListView needs an adapter to lay out its header and footers; this one holds
        		// a single placeholder entry.
        		String[] placeholderNames = new String[1];
        		placeholderNames[0] = "test";
        		listView.setAdapter(new SyncHistoryArrayAdapter(this,
        				R.layout.sync_history_empty_item, 0, placeholderNames));
    			}
    		}
    	}
    
    /**
     *  Retrieves the date to show
     * 
     * @param a_Date   Synchronization date
     * @param a_Context Activity context
     * @return  Formatted date
     */
    public static String getFormattedDate (long a_Date, Context a_Context)
	{
    	if (AppConfig.DEBUG)
    		Log.d("PHONEBOOK", TAG+"getFormattedDate");
    	// Shows abbreviated month, day and time, never the year, formatted for the device locale.
    	int flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_CAP_AMPM |
				    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_TIME;
   	 	
    	return DateUtils.formatDateTime(a_Context, a_Date, flags);
	}
	
    /**
     * Retrieves the time to show
     * 
     * @param a_Duration Time in milliseconds
     * @return Formatted time
     */
    public static String getFormattedTime (long a_Duration)
	{
		StringBuilder time;
	
		String formattedTime;
		
		// Anything under one second, including zero or negative values, is shown as one second.
		if (a_Duration < 1000)
			formattedTime = "00:00:01";
		else {
			time = new StringBuilder();
			long seconds = 0;
			// Truncates to whole seconds. For example, 3,725,400 ms gives 3725 s, then hour 1, min
			// 2 and sec 5, so "01:02:05".
			seconds = a_Duration / 1000;
			long hour = seconds / 3600;
			// Hours are padded to two digits but never capped, so 100 hours or more print three
			// digits.
			if (hour < 10)
				time.append('0');
			time.append(hour);
			time.append(':');
			long min = (seconds % 3600) / 60;
			if (min < 10)
				time.append('0');
			time.append(min);
			time.append(':');
			long sec = seconds % 60;
			if (sec < 10)
				time.append('0');
			time.append(sec);
			
			formattedTime = time.toString();
		}
		
	
	    return formattedTime;
	}
	  
	/**
	 *  Return file size precision : Kb, Mb
	 * @param a_Size  Size to show
	 * @return Formatted size
	 */
	public static String getFormattedSize (long a_Size)
	{
		StringBuilder size;
		
		size = new StringBuilder();
		// Uses 1024-based units with integer division and no suffix for plain bytes: 500 gives
		// "500", 1536 gives "1Kb", and 5,000,000 gives "4Mb".
		if (a_Size < 1024)
			size.append(a_Size);
		else {
			if (a_Size < 1024*1024) {
				size.append(a_Size/1024);
				size.append("Kb");
			} else {
				size.append(a_Size/(1024*1024));
				size.append("Mb");
			}
		}
		return size.toString();
	}
    
    /**
	 * Sends the synchronization broadcast message to the engine synchromanager in
	 * order to start the synchronization
	 * 
	 * @param a_Context     The context
	 * @param a_Resume      <code>true</code> if it is a resume synchronization
     *                      <code>false</code> otherwise
	 * @param a_Roaming     The roaming mode
	 * @param a_StopIfNoChange  <code>true</code> if it stops when there is no change
	 *                          <code>false</code> otherwise
	 * @param a_SyncType   Synchronization type
	 */
	public static void startAllBasesSync(Context a_Context, boolean a_Resume,
			boolean a_Roaming, boolean a_StopIfNoChange, int a_SyncType) {
	   	// Sent as a broadcast, so this method neither waits for nor confirms that a sync has
	   	// started.
	   	Intent i = new Intent("com.dalvato.sync.client.phonebook.startsync");

	    // synccmd
	    i.putExtra("synccmd", SyncManager.SYNC_CMD_MULTI_DBS);
	    // databases to synchronize
	    int[] dbs = { 32, 2, 1024 };
	    // databases and syncmodes are parallel arrays; the mode at each index applies to the
	    // database at the same index, so both must keep the same length.
	    i.putExtra("databases", dbs);
	    // synchronization modes for each db
	    int[] modes = { 200, 200, 200 };
		i.putExtra("syncmodes", modes);
	    i.putExtra("resume", a_Resume);
	    i.putExtra("roaming", a_Roaming);
	    i.putExtra("synctype", a_SyncType);
	    i.putExtra("stopifnochange", a_StopIfNoChange);

	    a_Context.sendBroadcast(i);
	}

}
