package com.dalvato.phonebook.settings.ui;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.provider.Sync;

/**
 * HistoryList activity
 */
public class HistoryListActivity 
	extends SettingsMenuSyncActivity
	implements android.widget.AdapterView.OnItemClickListener 
{// class
    
    // === Constants ===     
    private static final String TAG = "HistoryListActivity - ";

    /** Token used for query of history */ 
    private static final int QUERY_TOKEN = 52;
    

    public static final int REQUEST_CODE_CHECK_ACCOUNT = 1;

    // === Members ===      
	
    /** History ListView*/ 
    private ListView mListView;

    /** Asynchronous handler used for history queries */
    private QueryHandler mQueryHandler;

    /** View adapters used to bind data to ListView*/ 
    protected MyListAdapter mAdapter;
    

    // === Public Methods ===
    
	/** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle icicle) 
    {
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBOOK", TAG + "onCreate");
    	}
    	
        super.onCreate(icicle);
    
        // requestWindowFeature must run before setContentView; Android throws if a window feature
        // is requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.history_list_activity);
        
        mListView = (ListView) findViewById(R.id.sync_history_list);
        mListView.setOnItemClickListener(this);
        
        mQueryHandler = new QueryHandler(HistoryListActivity.this);

		// The adapter starts with no cursor, so the list is empty until onQueryComplete hands it
		// the query result through changeCursor.
		mAdapter = new MyListAdapter(HistoryListActivity.this, 
        							 R.layout.history_list_item);
		mListView.setAdapter(mAdapter);
		
		// The query is started only after mAdapter exists, because onQueryComplete writes to
		// mAdapter.
		startQuery();
        
    }

	/** {@inheritDoc} */
    @Override
    protected void onDestroy()
    {
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBOOK", TAG + "onDestroy");
    	}

    	// This cursor is owned by the adapter. Closing it here releases it when the screen goes
    	// away. mAdapter is then nulled so it is not used again.
    	if (mAdapter != null)
    	{
        	Cursor cursor = mAdapter.getCursor();
            if (cursor != null && !cursor.isClosed()) 
            {
            	cursor.close();
            }
    	}
    	
		mAdapter = null;
		
        super.onDestroy();
    }
    
	/** {@inheritDoc} */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Intent i = new Intent(this, SyncHistoryActivity.class);
		// For a CursorAdapter, id is the row's "_id" value, so "_id" must stay in the projection.
		// The receiving screen gets it as a long under the key "Id".
		i.putExtra("Id", id);
    	startActivity(i);
    }
	
    /**
     * Start Query
     */
    public void startQuery() 
    {
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBOOK", TAG + "startQuery");
    	}
    	
    	// Any earlier cursor is closed before a new query is issued. The new cursor only replaces
    	// it when onQueryComplete runs.
    	if (mAdapter != null)
    	{
        	Cursor cursor = mAdapter.getCursor();
            if (cursor != null && !cursor.isClosed()) 
            {
            	cursor.close();
            }
    	}
    	
        // Kick off the new query
        mQueryHandler.startQuery(QUERY_TOKEN, null, Sync.History.CONTENT_URI, 
        						 new String[] {
        						 	 "_id",
        						 	 "date"
								 }, 
								 null, null, "date DESC");
    }
    
    // === Statics ===
    
    /**
     * @param a_Date
     * @return formatted date
     */
    public static String getFormattedDate(long a_Date, Context a_Context)
    {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "getFormattedDate");
        }
        // a_Date is in milliseconds since the epoch. The flags give a numeric date followed by the
        // time, with AM/PM in capitals.
        int flags = DateUtils.FORMAT_NUMERIC_DATE|
    		DateUtils.FORMAT_CAP_AMPM|
    		DateUtils.FORMAT_SHOW_DATE|
    		DateUtils.FORMAT_SHOW_TIME; 
        return  DateUtils.formatDateTime(a_Context, a_Date, flags);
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
    	// This is fire-and-forget: the request goes out only as a broadcast with this action, and
    	// nothing comes back to the caller. ReminderActivity has an identical copy with the same
    	// extras, so change both together.
    	Intent i = new Intent("com.dalvato.sync.client.phonebook.startsync");
        i.putExtra("synccmd", SyncManager.SYNC_CMD_MULTI_DBS);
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

    
    // === Inner Classes ===

    /**
     * Adapter used for ListView of HistoryList
     */
    public class MyListAdapter 
    	extends CursorAdapter 
    {

        // === Constants / Members ===
    	
    	/** Are we currently querying? */
    	private boolean mLoading = true;
    	
    	private Context mContext;
    	
        // === Public Methods ===
        
        /**
         * Constructor
         */
        public MyListAdapter(Context a_Context, int a_Layout)
        {
        	// The third argument turns on auto-requery, so the list refreshes when the history
        	// content changes while the cursor is open.
        	super(a_Context, null, true);
        	mContext = a_Context;
            mInflater = (LayoutInflater) a_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLayout = a_Layout;
        }
        
        /** Sets the loading state */
        public void setLoading(boolean a_Loading) 
        { 
            mLoading = a_Loading; 
        }
    
        /** @return true while the query is running */
        public boolean isLoading() 
        { 
            return mLoading; 
        }
        
        /** {@inheritDoc}*/
        @Override
        public View newView(Context a_Context,
        		            Cursor a_Cursor, 
        		            ViewGroup a_Parent)
        {
            // attachToRoot is false because the ListView adds the row itself. Attaching it here as
            // well would fail.
            View v = mInflater.inflate(mLayout, a_Parent, false);        
            
            // The date TextView is cached as the row's tag, and bindView casts the tag back to
            // TextView. Change both together.
            TextView text = (TextView) v.findViewById(R.id.sync_date);
            
            // keep the date view as the tag of the view, so we can recall it
            v.setTag(text);
            
            return v;
        }
    
        /** {@inheritDoc}*/
        @Override
        public void bindView(View a_View, Context a_Context,
        					 Cursor a_Cursor)
        {
        	
            TextView text = (TextView) a_View.getTag();
            // Column 1 is "date" because of the projection order in startQuery, {"_id", "date"}.
            // Reordering that array breaks this read.
            text.setText(HistoryListActivity.getFormattedDate(a_Cursor.getLong(1), mContext));
        }

        // === Protected Members ===
        
        protected int mLayout;
        protected LayoutInflater mInflater;
        
     
    }
    
    /**
     * Asynchronous query handler
     */
    private final class QueryHandler extends AsyncQueryHandler
    {
    	
    	/**
    	 * Handler constructor
    	 * @param a_Context
    	 */
        public QueryHandler(Context a_Context)
        {
            super(a_Context.getContentResolver());
        }

        /**
         * When query has been finished, we update the list
         * @param token the token to identify the query, passed in from startQuery
         * @param cookie the cookie object that's passed in from startQuery
         * @param a_Cursor the cursor object that's returned from query
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor a_Cursor)
        {     	
        	if (AppConfig.DEBUG) {
            	Log.d("QueryHandler", "onQueryComplete, token = " + token);
        	}
        	
        	// While the activity is finishing or destroyed, the adapter may already be gone. The cursor is
        	// closed here so that it does not leak. a_Cursor can be null; changeCursor(null) just
        	// empties the list.
        	if (!isFinishing() && mAdapter != null)
        	{
                // Update the list with the result
        		mAdapter.setLoading(false);
                // changeCursor closes the adapter's previous cursor, if any.
                mAdapter.changeCursor(a_Cursor);
        	}
        	else 
        	{
                if (a_Cursor != null)
                {
                	a_Cursor.close();
                }
            }
        }
    }

}// class
