/*
 * Shows the contacts as a list with a tick box per row and keeps the ids of the ticked contacts in
 * mCheckedList. Row clicks, the menu key and the save and restore callbacks all change that list,
 * and the adapter reads it through PickerInf when it draws each tick. The intent action sets the
 * mode. Pick-one allows a single tick and returns the ids in the result intent, while
 * pick-multiple deletes the ticked contacts on a background task behind a progress dialog. The
 * contact query is started again on each onResume, and its cursor reaches the adapter through
 * onQueryComplete.
 */
package com.dalvato.contactui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity listing the contacts with a tick box each.<br />
 * With the action PICK_ONE_FOR_UPDATE, one contact can be selected and its id
 * is sent back to the originating activity.
 * With the action PICK_MULTIPLE_FOR_DELETE, several contacts can be selected
 * and they are deleted.
 * Parameters going in are the contactIds checked at start.
 * Parameters going out to the originating activity are the checked contactIds.
 */

public class ContactPickerActivity extends Activity
			       implements AdapterView.OnItemClickListener,
					  View.OnClickListener,
					  com.dalvato.contact.ContactAccess.QueryHandler {

    private static final String TAG = "ContactPickerActivity - ";
    /** 
     * State when no known intent action is given
     */
    protected static final int STATE_UNKNOWN = 0;

    /**
     * State is select one when the action is "pickOneForUpdate"
     */
    protected static final int STATE_SELECT_ONE = 1;
	
    /**
     * State is select multiple when the action is "pickMultipleForDelete"
     */
    protected static final int STATE_SELECT_MULTIPLE = 2;
    
    /**
     * Token identifying the contact list query
     */
    private static final int QUERY_TOKEN = 82;

    /**
     * Selection is unlimited
     */
    private static final int SELECT_NO_LIMIT = -1;
    
    /**
     * Intent action: select one and send back to the origin activity
     * the contact_id selected.
     */
    public static final String PICK_ONE_FOR_UPDATE = "pickOneForUpdate";

    /**
     * Intent action: select multiple contacts and delete them.
     */
    public static final String PICK_MULTIPLE_FOR_DELETE = "pickMultipleForDelete";

    /**
     * Intent extra: display photos in list
     */
    public static final String DISPLAY_PHOTOS = "displayPhotos";

    /**
     * Ids of the checked contacts.
     */
    protected List<Long> mCheckedList;

    /**
     * Current state.
     * @see #STATE_UNKNOWN, #STATE_SELECT_ONE, #STATE_SELECT_MULTIPLE
     */
    private int mState;

    private ListView mListView;

    protected Button mSaveButton;

    private ContactPickerListAdapter mAdapter;

    /**
     * Dialog id for showing a modal progress dialog displaying a
     *   "Please wait" message while task is running
     */
    protected static final int DIALOG_WAIT_SAVING = 0;

    /**
     * Access to contact data.
     */
    public ContactAccess mContactAccess;


    /**
     * Set to true if we are paused already to avoid doing some of the
     * refresh tasks.
     */
    protected boolean mPaused;

    /**
     * State out identifier: list of checked contact ids
     */
    private static final String CHECKED_CONTACTS_IDS_STATE_OUT_VALUE = "mCheckedList";

    /**
     * Intent out identifier: list of contacts Ids
     */
    public static final String CONTACT_IDS = "contactIds";
    
    private boolean mListHasFocus;
    /**
     * Scroll state applied by onQueryComplete, together with a focus request when mListHasFocus is
     * set, once the next query result arrives. Both are cleared after use.
     */
    private Parcelable mListState = null;
    
    /**
     * Largest number of ticked contacts. SELECT_NO_LIMIT (-1) means unlimited, and onCreate sets 1
     * in pick-one mode. The menu-key select-all only works while this is unlimited.
     */
    private int mSelectedLimit = SELECT_NO_LIMIT;

    /**
     * Result of a delete that completed while paused, applied in onResume. Null when none.
     */
    private Integer mPausedDeleteResult = null;

    /**
     * First detaches the adapter's open cursor through changeCursor(null), which closes it as a
     * CursorAdapter does, so the list is empty until onQueryComplete delivers the new one for
     * QUERY_TOKEN.
     */
    public void startQuery() {
    	if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "startQuery");
    	if (mAdapter != null) {
    		Cursor cursor = mAdapter.getCursor();
    		if (cursor != null && !cursor.isClosed()) mAdapter.changeCursor(null);
    	}
        mContactAccess.startContactListQuery(QUERY_TOKEN, null, null);
    }

	/**
	 * token and cookie are not checked. When the activity is finishing, the cursor is closed here
	 * because no adapter will take it. Otherwise the adapter takes ownership, and changeCursor
	 * closes any previous cursor.
	 */
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		if (!isFinishing()) {
            if (mAdapter != null) {
                mAdapter.setLoading(false);
                mAdapter.changeCursor(cursor);
                // The saved state is applied once and then dropped, so later queries in onResume
                // leave the user's scroll position alone.
                if (mListState != null) {
                    getListView().onRestoreInstanceState(mListState);
                    if (mListHasFocus) {
                        getListView().requestFocus();
                    }
                    mListHasFocus = false;
                    mListState = null;
                }
            }		
		} else {
            cursor.close();
        }
	}
    
    public ListView getListView() {
        return mListView;
    }
	
	
    /**
     * requestWindowFeature has to run before setContentView, because a window feature cannot be
     * requested once content has been added.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        /* Must be the first */
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        
        /* instantiate the layout */
        setContentView(R.layout.contact_picker_activity);
        
        final boolean displayPhotos = getIntent().getBooleanExtra( DISPLAY_PHOTOS, false );
        
        // Registering this activity as the query handler further down is what routes query results
        // to onQueryComplete. It happens before the first startQuery, which runs in onResume.
        mContactAccess = ContactAccessFactory.create(this);
        
        mCheckedList = new ArrayList<Long>();
        final long[] contactIds = getIntent().getLongArrayExtra( CONTACT_IDS );
        
        mListView = (ListView) findViewById(R.id.list1);
        mSaveButton = (Button) findViewById(R.id.yes_button);
        // The save button stays disabled while nothing is ticked. Preset ids from the intent
        // enable it, and an empty or absent array leaves it off.
        mSaveButton.setEnabled( false );
        mSaveButton.setOnClickListener(this);
        Button b = (Button) findViewById(R.id.no_button);
        b.setOnClickListener(this);
    	mContactAccess.setQueryHandler( this );
        
    	// Ids are added as given, duplicates included.
    	if ( contactIds != null ) {
    		for (int i = 0; i < contactIds.length; i++) {
    			mCheckedList.add( contactIds[i] );
    			mSaveButton.setEnabled(true);
    		}
    	}
    	
        // The action is compared ignoring case. A null action matches neither branch, so mState
        // stays STATE_UNKNOWN, the buttons keep their layout texts, and the yes button takes the
        // non-delete path that returns ids.
        if ( PICK_ONE_FOR_UPDATE.equalsIgnoreCase( getIntent().getAction() )) {
            mState = STATE_SELECT_ONE;
            mSelectedLimit = 1;
            mSaveButton.setText(R.string.button_save);
            b.setText(R.string.button_cancel);
            
            // Adds a header row whose cache has ContactId 0. onItemClick reads the tag rather than
            // the position, so this row toggles id 0 just like a contact row. It is added before
            // setAdapter because older platform levels require header views to be added before the
            // adapter is set.
            View view;
            ContactPickerListAdapter.PickerContactListItemCache cache;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.contact_picker_item_create_contact, null, false);
            cache = new ContactPickerListAdapter.PickerContactListItemCache();
            cache.ContactId = 0;
            cache.photoView = (ImageView) view.findViewById(R.id.photo);
            cache.nameView = (TextView) view.findViewById(R.id.name);
            cache.iconTickBoxView = (ImageView) view.findViewById(R.id.icon_tick);
            view.setTag(cache);    	
            mListView.addHeaderView(view);
        } else if ( PICK_MULTIPLE_FOR_DELETE.equalsIgnoreCase( getIntent().getAction() )) {
            mState = STATE_SELECT_MULTIPLE;
            mSaveButton.setText(R.string.button_delete);
            b.setText(R.string.button_cancel);
        }
        
        
        final ContactPickerInf contactPickerInf = new ContactPickerInf();
        // Built with no cursor, which arrives later from onQueryComplete. contactPickerInf lets
        // bindView look up each row's tick in mCheckedList.
        mAdapter = new ContactPickerListAdapter(this, 
				R.layout.contact_picker_list_item, 
				null, 
				null, 
				contactPickerInf,
				displayPhotos);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);
    
    }

    /**
     * The ticked ids are saved as a long[] and read back in onRestoreInstanceState, which replaces
     * the list that onCreate built from the intent extras.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // save the list of selected id
        final long[] contactIds = getCheckedContactIds();
        outState.putLongArray(CHECKED_CONTACTS_IDS_STATE_OUT_VALUE, contactIds );
    }

    /**
     * Runs after onCreate and before onResume, so the query started in onResume draws the restored
     * ticks. ContactPickerInf reads the mCheckedList field whenever it is called, so it sees the
     * new list. Afterwards the button state is recomputed from whether the list is empty.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onRestoreInstanceState");
        if ( null != inState) {
	        final long[] contactIds = inState.getLongArray(CHECKED_CONTACTS_IDS_STATE_OUT_VALUE);
	        if ( contactIds != null ) {
	            mCheckedList = new ArrayList<Long>();
	            for (int i = 0; i < contactIds.length; i++) {
	                mCheckedList.add( contactIds[i] );
	                mSaveButton.setEnabled(true);
	            }
	            mSaveButton.setEnabled( !mCheckedList.isEmpty() );
	        }
        }
        super.onRestoreInstanceState(inState);
    }
    
    /**
     * The menu key is always consumed, returning true even in pick-one mode where it does nothing.
     * It toggles select-all only on ACTION_DOWN when the selection is unlimited. Every other key
     * goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean r = true;
		switch ( keyCode ) {
		case KeyEvent.KEYCODE_MENU:
			if ( mSelectedLimit==SELECT_NO_LIMIT && event.getAction() == KeyEvent.ACTION_DOWN) { 
				toggleSelection();
			}
			break;
		default:
			r = super.onKeyDown(keyCode, event);
		}
		return r;
    	
    }

    /**
     * The test only compares sizes. With 5 rows and 3 ticked, the 2 unticked rows are added,
     * making 5. The next press sees 5 == 5 and removes every row id. Ticked ids that match no row
     * still count toward the size.
     */
    private void toggleSelection() {
    	if ( mCheckedList.size() == mAdapter.getCount() ) {
    		for ( int i = 0; i < mAdapter.getCount(); i++) {
    			mCheckedList.remove( Long.valueOf( mAdapter.getItemId( i ) ));
    		}
    	} else {
			for ( int i = 0; i < mAdapter.getCount(); i++) {
				Boolean checked = mCheckedList.contains( mAdapter.getItemId( i ));
				
				if ( !checked ) {
					mCheckedList.add( mAdapter.getItemId( i ) );
				}
			}    		
    	}
		// Rebinds the visible rows so bindView redraws every tick from mCheckedList.
		mAdapter.notifyDataSetChanged();
		mSaveButton.setEnabled( !mCheckedList.isEmpty() );

    }
    
    /**
     * Copies the ids in list order into a new array, unboxing each Long.
     */
    private long[] getCheckedContactIds() {
        long[] contactIds = new long[mCheckedList.size()];
        int pos = 0;
        for ( Long id : mCheckedList ) {
    		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onSaveInstanceState, id = " + id );
        	contactIds[pos++] = id;
        }
        return contactIds;
    }
    
    /**
     * Setting mAdapter to null makes the null check in onQueryComplete skip a result that arrives
     * late.
     */
    @Override
    protected void onDestroy() {
    	if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onDestroy");
    	mAdapter.stopRequestProcessing();
    	final Cursor cursor = mAdapter.getCursor();
    	if (cursor != null && !cursor.isClosed()) cursor.close();
    	mAdapter = null;
    	super.onDestroy();
    }
    
    /**
     * This overload only puts the ticked ids under CONTACT_IDS in the given intent. The result
     * code is set by the caller.
     */
    private void setResult(Intent a_Intent) {
        long[] contactIds = new long[mCheckedList.size()];
        int pos = 0;
        for ( Long id : mCheckedList ) {
    		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "setResult, id = " + id );
        	contactIds[pos++] = id;
        }
        a_Intent.putExtra( CONTACT_IDS, contactIds );
    }

    /**
     * Click on a list item: toggles the contact, as long as the selection
     * limit is not reached.
     */
	public void onItemClick(AdapterView<?> parent, View a_View, int position, long id) {
		ContactPickerListAdapter.PickerContactListItemCache cache = (ContactPickerListAdapter.PickerContactListItemCache ) a_View.getTag();

		if ( cache != null ) {
			Boolean checked = mCheckedList.remove( Long.valueOf( cache.ContactId ) );
			
			if ( checked ) {
				cache.iconTickBoxView.setImageResource(R.drawable.btn_check_off);
	    	} else {
	    		if ( mSelectedLimit==SELECT_NO_LIMIT || mSelectedLimit>mCheckedList.size()) {
	    			mCheckedList.add( cache.ContactId );
	    			cache.iconTickBoxView.setImageResource(R.drawable.btn_check_on);	    			
	    		}
	    	}
			mSaveButton.setEnabled( !mCheckedList.isEmpty() );

		} else {
			if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "Error in onItemClick: cache null");
		}
	}


    /**
     * When a delete finished while the activity was paused, this shows its outcome now and
     * finishes without querying. Otherwise the list is queried again on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mPaused = false;
        if (mPausedDeleteResult != null) {
            dismissDialog(DIALOG_WAIT_SAVING);
            if (mPausedDeleteResult.intValue() == RESULT_OK) {
                Toast.makeText(this, R.string.contact_delete_toast_contacts_deleted, Toast.LENGTH_SHORT).show();
            }
            setResult(mPausedDeleteResult.intValue());
            finish();
            return;
        }
        startQuery();
    }


    /**
     * mPaused tells the delete task's onPostExecute to store its result instead of touching the
     * dialog or finishing.
     */
    @Override
    protected void onPause() {
    	mPaused = true;
    	mAdapter.stopRequestProcessing();
        super.onPause();
    }

    /**
     * The no button finishes without setting a result, so the caller gets the default
     * RESULT_CANCELED.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.yes_button:
                setResultsAndExit();
                break;
            case R.id.no_button:
                finish();
                break;
        }    	
    }


    /**
     * Pick-multiple deletes the ticked contacts. Pick-one and unknown states return the ticked ids
     * with RESULT_OK.
     */
    protected void setResultsAndExit() {
    	if ( STATE_SELECT_MULTIPLE == mState ) {
    		deleteContactsTask();
    	} else {
	        final Intent result = new Intent();
	        setResult(result);
	        
	        setResult(RESULT_OK, result );
	        finish();
    	}
    }
    
    /**
     * Delete the selected contact. Display a dialog during the task.
     */
    protected void deleteContactsTask() {
        // onPreExecute runs on the UI thread and copies mCheckedList into an array, so the
        // background thread never iterates the live list. doInBackground builds one handle per id,
        // deletes them all in one call and always returns null. An empty selection deletes nothing
        // and ends with RESULT_CANCELED.
        new AsyncTask<Void, Void, Uri>() {

            long[] mContactIds;

            @Override
            protected void onPreExecute() {
                showDialog(DIALOG_WAIT_SAVING);

                mContactIds = new long[mCheckedList.size()];
                int pos = 0;
                for ( Long id : mCheckedList ) {
            		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "setResult, id = " + id );
                	mContactIds[pos++] = id;
                }
                
            }

            @Override
            protected Uri doInBackground(Void... params) {
                if (mContactIds != null && mContactIds.length > 0) {
                	ContactHandle[] contactHandles = new ContactHandle[mContactIds.length];
                    for (int i=0; i<mContactIds.length; i++) {
                    	contactHandles[i] = ContactAccessFactory.create(null, mContactIds[i] );
                    }
                    mContactAccess.deleteContact(contactHandles);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Uri result) {
                if (!mPaused) {
                    // dismissDialog throws when no dialog with that id has been shown by this
                    // activity instance, so showing it first ensures one exists to dismiss.
                    showDialog(DIALOG_WAIT_SAVING);
                    dismissDialog(DIALOG_WAIT_SAVING);
                    if (mContactIds == null || mContactIds.length==0) {
                        setResult(RESULT_CANCELED);
                    } else {
                    	Toast.makeText(ContactPickerActivity.this,R.string.contact_delete_toast_contacts_deleted, Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                    }
                    finish();
                } else {
                    // Stores the result code for onResume to apply. RESULT_OK when there were ids
                    // to delete, RESULT_CANCELED otherwise.
                    mPausedDeleteResult = (mContactIds == null || mContactIds.length==0) ? RESULT_CANCELED : RESULT_OK;
                }
            }
        }.execute();
    }

    /**
     * The wait dialog is indeterminate and cannot be cancelled, so the back key cannot dismiss it
     * while the delete runs. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog diag;
        switch (id) {
        case DIALOG_WAIT_SAVING:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.contact_delete_wait_msg));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            diag = dialog;
            break;
        default:
            diag = super.onCreateDialog(id);
            break;
        }
        return diag;
    }    

    /**
     * Reads the outer mCheckedList at each call, boxing the id for contains, so a list replaced
     * during restore is still seen.
     */
    private final class ContactPickerInf implements PickerInf {

        public boolean isChecked(long a_ContactId) {
    		return mCheckedList.contains( a_ContactId );
        }
    	
    }
    
    /**
     * Lets the adapter ask for a contact's tick state without access to the activity's list.
     */
    public interface PickerInf {
    	public boolean isChecked( long a_ContactId );
    }
    
}
