/*
 * Shows the message conversation with one contact and lets the user send a text to that contact.
 * onCreate resolves the contact handle, display name and the address (JID or phone number), then
 * builds the views. A ContactMessageEventQueryHandler loads the events, and the adapter's cursor
 * is swapped through changeCursor, one of the IListContainer callbacks the handler is given.
 * mObserver watches whichever cursor the adapter currently holds, and mObserverRegistered records
 * whether it is attached. Each cursor swap, pause or destroy detaches it before the cursor is
 * replaced, deactivated or closed. Sending inserts an event row first and then hands that row's id
 * to BMessageManager.
 */
package com.dalvato.phonebook.contact.ui;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook.im.ui.IListContainer;
import com.dalvato.phonebook.im.ui.IMBaseActivity;
import com.dalvato.phonebook.im.ui.PickBuddyListActivity;
import com.dalvato.phonebook2.R;
import com.dalvato.service.event.Event;
import com.dalvato.service.event.TEvent;
import com.dalvato.service.im.BMessageManager;

import java.util.ArrayList;

public class ContactConversationActivity extends IMBaseActivity implements ContactMessageEventAdapter.SetOnClickListenerActionButton, IListContainer
{
    private static final String TAG = "ContactConversationActivity - ";

    /**
     * Bundle key for the unsent draft, saved only when the text field is non-empty and restored in
     * onRestoreInstanceState.
     */
    public static final String MESSAGE = "mMessage";
    /**
     * Intent extra holding the address to converse with; when it is missing or empty,
     * setDefaultMsIsdn derives one from the JID or the contact's main phone.
     */
    public static final String MSISDN = "MSISDN";

    public static final int MESSAGE_TYPE_PHONEBOOK_INDEX = 1;
    public static final int REQUEST_MESSAGE_TYPE = 99;

    private ContactCardHeader mContactCardHeader;
    private ViewGroup mInviteContactLayout;
    private Button mButtonInviteContact;

    private ViewGroup mConversationLayout;
    private TextView mEditTextMessage;
    private Button mButtonSendMessage;
    private ListView mConversationListView;

    private ContactMessageEventAdapter mConversationAdapter;

    // Used to query the database asynchronously
    private ContactMessageEventQueryHandler mMessageEventQueryHandler; 

    /**
     * Address passed to every query in dataChanged and stored as the event's Msisdn when no JID is
     * cached.
     */
    private String mStrCurrentMSISDN;
    
    // Information about the contact we are displaying a ContactConversationActivity
    private Uri mUri;

    /**
     * Stays null for an unknown contact, in which case inserted events carry no contact ids.
     */
    private ContactHandle mContactHandle;
    private String mContactName = "";
    /**
     * True only when the launching intent carried no data URI.
     */
    private boolean mUnknownContact;

    private ContactAccess mContactAccess;
    
    // Cached copy of the JID for the contact we are displaying
    private String mContactJID;

    /**
     * Created anew on each onResume and cancelled in onPause, so at most one header lookup is
     * pending per resume.
     */
    private AsyncTask<Void, Void, Void> mAsyncTask = null;
    
    //Class that observes changes in the Event table 
    private boolean mObserverRegistered;
    /**
     * The Handler is created with the activity, so change notifications are posted to the main
     * thread where the adapter lives.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler())
    {
        @Override
        public boolean deliverSelfNotifications()
        {
            // Returning true keeps notifications coming even when the change was triggered through
            // this same observer.
            return true;
        }

        @Override
        public void onChange(boolean a_Self)
        {
            Cursor cur = mConversationAdapter.getCursor();
            // onPause deactivates and onDestroy closes the cursor, so a late notification on a
            // closed cursor must not start a reload.
            if (cur != null && !cur.isClosed())
            {
                dataChanged(true);
            }
        }
    };
    
    @Override
    public void onCreate(Bundle aSavedInstanceState)
    {
        super.onCreate(aSavedInstanceState);

        if(AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onCreate");
        
        // Must be called before setContentView; Android rejects window features requested after
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Render the main view.
        setContentView(R.layout.contact_conversation);

        Intent intent = getIntent();
        // Created before the contact lookup below, which reads the name and main phone through it.
        mContactAccess = ContactAccessFactory.create(this);
        
        mUri = intent.getData();
        if (mUri == null)
        {
            mUnknownContact = true;
        }
        mContactCardHeader = new ContactCardHeader(this);
        // The header needs its URI before its own onCreate runs, and the background task in
        // onResume reads it again.
        mContactCardHeader.mContactUri = mUri;
        mContactCardHeader.onCreate(aSavedInstanceState);
        mIsContentOserverActivated = true;
        mObserverRegistered = false;
        
        // Contact JID
        mContactJID = intent.getStringExtra("EXTRA_URI");
        if (AppConfig.DEBUG)
        {
            if (mUri != null)
                Log.d("PHONEBOOK", TAG + "onCreate mUri " + mUri.toString() + ", jid = " + mContactJID);
            else
                Log.d("PHONEBOOK", TAG + "onCreate mUri = null, jid = " + mContactJID);
        }

        if (!mUnknownContact)
        {
            // Only a known contact gets a handle; the broadcast below then resets that contact's
            // new-message counter.
            mContactHandle = ContactAccessFactory.create(this, mUri);
            mContactName = mContactAccess.getName(mContactHandle);

            //reset new message counter
            Intent reset_intent = new Intent("com.dalvato.app.service.phonebook.imservicemanager.resetnewmessagenotification");
            reset_intent.putExtra("contact_handle", mContactHandle);
            sendBroadcast(reset_intent);
            reset_intent = null;
        }
        else
        {
            // Unknown contacts show a fixed placeholder name, which the adapter receives below.
            mContactName = getString(R.string.unknown_name);
        }
        
        mStrCurrentMSISDN = intent.getStringExtra(MSISDN);
        
        // Must run after mContactJID and mContactHandle are set, because setDefaultMsIsdn reads
        // both.
        if ( TextUtils.isEmpty(mStrCurrentMSISDN) )
            setDefaultMsIsdn();
        
        // Setup the UI
        mConversationLayout = (RelativeLayout)findViewById(R.id.conversation_layout);
        mConversationListView = (ListView)findViewById(R.id.conversation_list);

        mButtonSendMessage = (Button)findViewById(R.id.conv_send);
        mEditTextMessage = (TextView)findViewById(R.id.conv_field);
        mButtonSendMessage.setOnClickListener(this);

        // The adapter starts without a cursor; one arrives later through changeCursor once the
        // query handler has results.
        mConversationAdapter = new ContactMessageEventAdapter(this, R.layout.contact_conversation_list_item, null, 
                mContactName, this);
        mConversationListView.setOnCreateContextMenuListener(this);
        // Anchors the rows to the bottom edge, as in a chat view.
        mConversationListView.setStackFromBottom(true);

        mConversationLayout.setVisibility(View.VISIBLE);
        setupRegistrationViews();
        // Assigned before onResume's dataChanged can call enableNormalLayout, which hides this
        // layout.
        mInviteContactLayout = (ViewGroup)findViewById(R.id.invite_layout);
        mButtonInviteContact = (Button)findViewById(R.id.buttonInvite);
        mButtonInviteContact.setOnClickListener(this);        
    }

    /**
     * Re-attaches the observer to a cursor kept from before the pause, reloads the events and
     * resolves the header contact off the main thread.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if(AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onResume");

        if(mConversationAdapter != null)
        {
            Cursor cursor = mConversationAdapter.getCursor();
            // On the first resume there is no cursor yet, so registration happens later in
            // changeCursor instead.
            if( cursor != null && !mObserverRegistered )
            {
                cursor.registerContentObserver(mObserver);
                mObserverRegistered = true;
            }
        }

        dataChanged(true);

        // Checks in the background that the header contact still has a raw contact; if it has
        // none, shows a toast and closes the screen.
        mAsyncTask = new AsyncTask<Void, Void, Void>() {          
            @Override
            protected Void doInBackground(Void ... params) {
                // Retrieve the ContactHandle of the header contact
                if (!mContactCardHeader.mUnknownContact)
                {
                    mContactCardHeader.mContactHandle = ContactAccessFactory.create(ContactConversationActivity.this, mContactCardHeader.mContactUri);
                    if(mContactCardHeader.mContactHandle.getRawContactBasedUri() == null)
                    {
                        Log.e("PHONEBOOK", TAG + "Could not find raw contact for contact uri=" + mContactCardHeader.mContactUri);
                        // Toast and finish must run on the UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ContactConversationActivity.this, R.string.unknown_contact, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                }
                return null;            
            }
            
            @Override
            protected void onPostExecute(Void result) {
                // A cancelled task skips onPostExecute, and the isPaused check also keeps the
                // header from resuming if a pause came after completion.
                if(!isPaused())
                    mContactCardHeader.onResume();
            }
    	};    	
    	mAsyncTask.execute();	
    }
    
    /**
     * Tears down in reverse: cancels the header task and pending queries, detaches the observer,
     * then deactivates the cursor so it can be reused on resume.
     */
    @Override
    protected void onPause()
    {
        if(AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onPause");

        if(mAsyncTask != null)
            mAsyncTask.cancel(true);
        
        mContactCardHeader.onPause();
        // Errors are only logged, so super.onPause is always reached; Android throws if an
        // activity's onPause skips it.
        try
        {
            if(mMessageEventQueryHandler != null)
                mMessageEventQueryHandler.cancelQueries();

            if(mConversationAdapter != null)
            {
                Cursor cur = mConversationAdapter.getCursor();
                
                if(cur != null)
                {
                    if(mObserverRegistered)
                    {
                        cur.unregisterContentObserver(mObserver);
                        mObserverRegistered = false;
                    }
    
                    // Deactivated rather than closed so onResume can register on it again;
                    // onDestroy does the final close.
                    cur.deactivate();
                }
            }
        }
        catch(Exception err)
        {
            if(AppConfig.DEBUG)
                Log.e(TAG + "", err.getMessage());
        }

        super.onPause();
    }

    /**
     * Final cleanup: detaches the observer and closes the cursor for good, after cancelling
     * queries that could otherwise deliver a new one.
     */
    @Override
    protected void onDestroy()
    {  
        if(AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onDestroy");
        
        if(mMessageEventQueryHandler != null)
            mMessageEventQueryHandler.cancelQueries();

        if(mConversationAdapter != null)
        {
            Cursor cur = mConversationAdapter.getCursor();
            
            if(cur != null)
            {
                if(mObserverRegistered)
                {
                    cur.unregisterContentObserver(mObserver);
                    mObserverRegistered = false;
                }

                cur.close();
            }
        }
        
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle aOutState) 
    {  
        if(AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onSaveInstanceState");
        
        String currentMessage = mEditTextMessage.getText().toString();
        if(currentMessage != null && !TextUtils.isEmpty(currentMessage))
        {
            aOutState.putString(MESSAGE, currentMessage);
        }
        
        super.onSaveInstanceState(aOutState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle aInState) 
    {  
        super.onRestoreInstanceState(aInState);

        if(AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onRestoreInstanceState");
        
        if(aInState.containsKey(MESSAGE))
            mEditTextMessage.setText(aInState.getString(MESSAGE));
    }

    /**
     * Sends the typed text, ignores the invite button apart from a debug log, and passes the
     * connect, register and login buttons to IMBaseActivity.
     */
    public void onClick(View aView) 
    {
        if(AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onClick");

        if(mConversationAdapter == null)
            return;
        
        boolean needReQuery = false; 
        String strTextToSend = null;
        
        // Let's find out which button was pressed, and perform the desired action
        switch(aView.getId())
        {
            case R.id.conv_send: // Text message sending
                strTextToSend = mEditTextMessage.getText().toString();
                
                if(AppConfig.DEBUG)
                    Log.d("PHONEBOOK", TAG + "onClick conv_send " + strTextToSend);
                
                // The keyboard is hidden even when nothing is sent.
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(mEditTextMessage.getWindowToken(), 0);
                if(!TextUtils.isEmpty(strTextToSend))
                {
                    // The row is inserted first so its URI, whose last path segment is the row id,
                    // can be handed to sendMessage.
                    Uri oUri = insertMessageDatabase(strTextToSend, 103);
                    sendMessage(oUri);
                    
                    needReQuery = true;
                    // The field is cleared only after a non-empty send, so a blank tap leaves it
                    // untouched.
                    mEditTextMessage.setText("");
                }
                // Reloads so the new row appears without waiting for the observer.
                if(needReQuery)
                    dataChanged(true);
                break;
            case R.id.buttonInvite:
                if(AppConfig.DEBUG)
                    Log.w("PHONEBOOK", TAG + "buttonInvite: not implemented yet");
                //TODO: retrieve the URI of the contact to invite
                break;
            
            //Connection and registration command.
            case R.id.buttonConnect:
                super.onClick(aView);
                break;
            case R.id.buttonRegister:
                super.onClick(aView);
                break;
            case R.id.buttonLogin:
                super.onClick(aView);
                break;
            default:
                if(AppConfig.DEBUG)
                    Log.d("PHONEBOOK", TAG + "onClick: unknown button");
                
                break;
        }
    }

    /**
     * Creates the adapter and query handler on first use, re-attaches the adapter to the list,
     * restarts the queries when a_Reload is set, and shows the normal layout once the inherited
     * status reports a connection.
     */
    protected void dataChanged(boolean a_Reload)
    {   
        if(AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "dataChanged");

        String strMsIsdn = null;
        
        if(mConversationAdapter == null)
            mConversationAdapter = new ContactMessageEventAdapter(this, R.layout.contact_conversation_list_item, null, mContactName, this);
        
        if(mMessageEventQueryHandler == null)
            mMessageEventQueryHandler = new ContactMessageEventQueryHandler(this, this);

        if(mConversationListView != null)
            mConversationListView.setAdapter(mConversationAdapter);
        
        if(a_Reload)
        {
            strMsIsdn = mStrCurrentMSISDN;
            // The current contact URI and address select the events; results come back through
            // changeCursor.
            mMessageEventQueryHandler.startQueries(mUri, strMsIsdn);
        }

        // While no status is known yet, the layout is left as it is.
        if( mImConnectionStatus != null)
        {
            if( mImConnectionStatus.misConnected )
                enableNormalLayout();
        }
    }

    /**
     * The list callbacks ignore the tag, because this screen has a single list.
     */
    public ListView getListView(Object aTag)
    {
        return mConversationListView;
    }

    public BaseAdapter getAdapter(Object a_Tag)
    {
        return mConversationAdapter;
    }

    public void endQueries(Object a_Tag)
    {
        // nothing to do
    }

    public void setLoading(Object a_Tag, boolean a_Loading)
    {
        // Relies on the adapter made in onCreate; dataChanged creates one too if it is missing.
        mConversationAdapter.setLoading(a_Loading);
    }

    /**
     * Replaces the adapter's cursor and moves the observer with it: the old cursor is detached and
     * closed, and the new one is registered. The observer is therefore only ever attached to the
     * current cursor.
     */
    public void changeCursor(Object a_Tag, Cursor a_Cursor)
    {
        Cursor cur = mConversationAdapter.getCursor();
        
        if(cur != null)
        {
            if(mObserverRegistered)
            {
                cur.unregisterContentObserver(mObserver);
                mObserverRegistered = false;
            }

            cur.close();
        }
        
        mConversationAdapter.changeCursor(a_Cursor);
        if(mConversationAdapter.getCursor() != null)
        {
            // A null new cursor leaves mObserverRegistered false, so the next onResume or swap
            // registers on a real one.
            mConversationAdapter.getCursor().registerContentObserver(mObserver);
            mObserverRegistered = true;
        }
    }

    /**
     * Builds and inserts an outgoing event for strText, returning the new row's URI, or null when
     * the text is null or empty or the insert fails.
     */
    private Uri insertMessageDatabase(String strText, int iProtocol)
    {
        Uri oUri = null;
        TEvent oEvent;
        
        if(AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "insertMessageDatabase");
        
        if(strText != null && !strText.equals(""))
        {
            oEvent = new TEvent();
            oEvent.Data = strText;
            if(mContactHandle != null)
            {
                // Contact ids are filled only when a handle exists; for an unknown contact the
                // event is tied to the address alone.
                oEvent.ContactId = mContactHandle.ContactId;
                oEvent.ContactLookupKey = mContactHandle.LookupKey;
                oEvent.RawContactId = mContactHandle.RawContactId;
            }
            // Modified, Created and Begin all share one timestamp taken here.
            oEvent.Modified = System.currentTimeMillis();
            oEvent.Created = oEvent.Modified;
            oEvent.Begin = oEvent.Modified;
            // The cached JID takes precedence over the MSISDN as the event's address.
            if(mContactJID != null)
                oEvent.Msisdn = mContactJID;
            else
                oEvent.Msisdn = mStrCurrentMSISDN;
            oEvent.Type = iProtocol;
            // Marked read because the user wrote it.
            oEvent.Read = 1;
            oEvent.Priority = 3;
            oEvent.Status = 0;
            oEvent.ExId = -1L;
            
            oUri = getContentResolver().insert(Event.CONTENT_URI, oEvent.toValues(false));
            
            if(oUri == null)
            {
                if(AppConfig.DEBUG)
                    Log.e("PHONEBOOK", TAG + "insertMessageDatabase insert failed");
            }
        }
        else
        {
            if(AppConfig.DEBUG)
                Log.e("PHONEBOOK", TAG + "insertMessageDatabase invlaid parameter");
        }
        
        return oUri;
    }
    
    /**
     * Passes the event's row id to BMessageManager, parsed from the URI's last path segment; for
     * example, a segment of 42 sends row 42. Long.parseLong throws if that segment is not a
     * number.
     */
    private void sendMessage(Uri a_Uri)
    {
        if(AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "sendMessage");
        
        if(a_Uri != null)
        {
            BMessageManager.sendMessage(this, "com.dalvato.phonebook.message", Long.parseLong(a_Uri.getLastPathSegment()));
        }
        else
        {
            if(AppConfig.DEBUG)
                Log.e("PHONEBOOK", TAG + "sendMessage invlaid parameter");
        }
    }

    /**
     * Picks the address to converse with: the cached JID if present, otherwise the main phone's
     * Data1. If neither exists, mStrCurrentMSISDN keeps its earlier value.
     */
    private void setDefaultMsIsdn()
    {
        // Check if we have IM number 
        if(mContactJID != null)
            mStrCurrentMSISDN = mContactJID;
        else if(mContactHandle != null)
        {
            // Retrieve the main contact phone number
            ContactAccess.ContactField oPhone = mContactAccess.getMainPhone(mContactHandle);
            if(oPhone != null)
                mStrCurrentMSISDN = oPhone.Data1;
        }
    }
    
    /**
     * Adapter rows hand their action buttons here so taps reach this activity's onClick, where
     * unknown ids only reach the default log branch.
     */
    @Override
    public void setOnClickListenerActionButton(View aView) 
    {
        if(aView != null)
        {
            aView.setOnClickListener(this);
        }
    }

    //{{ Implementation IListContainer
    public Parcelable getListState(Object aTag)
    {
        // No list state is saved; setListState likewise does nothing.
        return null;
    }

    public boolean isFinishing(Object aTag)
    {
        // The tag is ignored, and the answer is the activity's own finishing state.
        return isFinishing();
    }

    public boolean isListHasFocus(Object aTag)
    {
        return false;
    }

    /**
     * Only gaining focus is acted on; a false value leaves focus where it is.
     */
    public void setListFocus(Object aTag, boolean aFocus)
    {
        if(aFocus)
            mConversationListView.requestFocus();
    }

    public void setListState(Object aTag, Parcelable aListState)
    {
        // nothing todo

    }
    //}} Implementation IListContainer
    
    protected void disableNormalLayout()
    {
        // Hides the conversation panel; enableNormalLayout reverses this and also hides the invite
        // panel.
        if(AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "disableNormalLayout");

        mConversationLayout.setVisibility(View.GONE);
    }
    
    protected void enableNormalLayout()
    {
        if(AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "enableNormalLayout");

        mConversationLayout.setVisibility(View.VISIBLE);
        mInviteContactLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu aMenu) 
    {     
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contact_conversation, aMenu);
        return true;
    }
    
    /**
     * Returns true for every item, so unhandled items are consumed here as well.
     */
    @Override
     public boolean onOptionsItemSelected(MenuItem aItem)
     {
         switch (aItem.getItemId())
         {
             case R.id.menu_add_contact:
                 // Opens the buddy picker allowing several selections; the result returns under
                 // REQUEST_PICK_BUDDY.
                 startActivityForResult(new Intent(this, PickBuddyListActivity.class).putExtra("EXTRA_MULTIPLE", true), REQUEST_PICK_BUDDY);
                 break;
         }  
         return true;
     }
    
    private static final int REQUEST_PICK_BUDDY = 0;
    /**
     * Any result other than a cancel is examined; for the buddy picker, the chosen lookup keys are
     * only logged in debug builds.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if( resultCode != RESULT_CANCELED )
        {
            switch(requestCode)
            {
                case REQUEST_PICK_BUDDY:
                    if(AppConfig.DEBUG)
                    {
                        ArrayList<String> buddyUris = data.getStringArrayListExtra("EXTRA_LOOKUP_KEY");
                        Log.d("PHONEBOOK", TAG + "Picked buddy: " + buddyUris);
                    }
                    break;
            }
        }
    }
}
