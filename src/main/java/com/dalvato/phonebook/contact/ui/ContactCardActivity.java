package com.dalvato.phonebook.contact.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.util.Log;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.phonebook.widget.ContactCardToolbarHost;
import com.dalvato.phonebook2.R;
import com.dalvato.widget.ToolbarActivity;

/**
 * This activity displays a contact card.
 *
 */
public class ContactCardActivity extends ToolbarActivity {

    /** Used for debug purpose. */
    private static final String TAG = ContactCardActivity.class.getSimpleName() + " - ";

    /** extra parameter used in the intent sent to this activity. */
    public static final String EXTRA_URI = "EXTRA_URI";

    /**
     * This optional extra is passed to the toolbar host together with EXTRA_URI and the intent
     * data.
     */
    public static final String EXTRA_PHONE_NUMBER = "EXTRA_PHONE_NUMBER";

    /** extra parameter used to know if contact card should ignore last activity state. */
    public static final String EXTRA_IGNORE_STATE = "ignore-state";

    /** extra parameter to set navbar visibility */
    public static final String EXTRA_NAVBAR_VISIBILITY = "navbarVisibility";

    /** extra parameter used to define the tab to show. */
    public static final String EXTRA_TOOLBAR_ITEM_ID = "toolbarItemId";

    /** the ordering of tabs. the pad is the first one. */
    public static final int PAD_ID = 0;

    /**
     * These are the tab indices, in toolbar order, that follow the pad tab.
     */
    public static final int ACTIVITY_ID = 1;

    public static final int EDIT_CONTACT_ID = 2;

    public static final int IM_ID = 3;

    public static final int SN_ID = 4;

    /** the header of the contact card. */
    private ContactCardHeader mContactCardHeader;

    /** the tab id inside the intent. */
    private int mToolbarItemId;

    /**
     * This holds the task started in onResume so that onPause can cancel it.
     */
    private AsyncTask mAsyncTask = null;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onCreate");

        setContentView(R.layout.contact_card);

        // prepare header before content
        mContactCardHeader = new ContactCardHeader(this);
        // now, look at the content (the tab to display)
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.resolveType(this);

        // Looks for contact access
        mContactCardHeader.mContactAccess = ContactAccessFactory.create(this);

        // Looks for the uri of the intent data
        mContactCardHeader.mContactUri = intent.getData();
        // For an unknown contact, the background handle lookup in onResume is skipped.
        if (mContactCardHeader.mContactUri == null) {
            // Case when the uri is null means that an uri of an unknown contact,
            // ie a phone number, has been requested
            mContactCardHeader.mUnknownContact = true;
        }

        // Get the optional arguments of the intent
        String contactUri = intent.getStringExtra(EXTRA_URI);
        String phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER);
        ((ContactCardToolbarHost) getTabHost()).setContactUri(mContactCardHeader.mContactUri,
                contactUri, phoneNumber);

        // Default tab is 0 (pad tab) and could be overriden in the intent
        // extras
        mToolbarItemId = intent.getIntExtra(EXTRA_TOOLBAR_ITEM_ID, PAD_ID);

        // call button or call log view requests always show the first tab
        if ( (type == null && "android.intent.action.CALL_BUTTON".equals(action))
                || ("vnd.android.cursor.dir/calls".equals(type) && "android.intent.action.VIEW".equals(action))
        ) {
            // default tab
            getTabHost().setCurrentTab(PAD_ID);
        }
        else {
            // Any other launch uses EXTRA_TOOLBAR_ITEM_ID, which defaults to the pad tab.
            getTabHost().setCurrentTab(mToolbarItemId);
        }

        // The header is created only after its contact access, uri, unknown flag and tab have been
        // set.
        mContactCardHeader.onCreate(savedInstanceState);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The contact handle is resolved off the UI thread, and the header is resumed only once
        // that finishes.
        mAsyncTask = new AsyncTask<Void, Void, Void>() {

            /* (non-Javadoc)
             * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
             */
            @Override
            protected Void doInBackground(Void... params) {
                // Resolves the handle for known contacts
                if (!mContactCardHeader.mUnknownContact) {
                    // This field is written on the worker thread and is read by the header's
                    // onResume after onPostExecute.
                    mContactCardHeader.mContactHandle = ContactAccessFactory.create(ContactCardActivity.this, mContactCardHeader.mContactUri);
                    // If there is no raw contact
                    if (mContactCardHeader.mContactHandle.getRawContactBasedUri() == null) {
                        Log.e("PHONEBOOK", TAG + "Could not find raw contact for contact uri=" + mContactCardHeader.mContactUri);
                        // Toasts have to be shown on the UI thread, so this is posted from the
                        // worker.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(ContactCardActivity.this, R.string.unknown_contact, Toast.LENGTH_SHORT).show();
                            }
                        });
                        // finish is called from the worker thread once the toast has been posted.
                        finish();
                    }
                }

                return null;
            }

            /* (non-Javadoc)
             * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
             */
            @Override
            protected void onPostExecute(Void result) {
                // If the activity is still alive
                if (!isPaused() && !isCancelled())
                    mContactCardHeader.onResume();
            }
        }.execute( new Void[] {});

    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // cancel(true) may interrupt the worker while it is resolving the handle.
        if (mAsyncTask != null)
            mAsyncTask.cancel(true);

        // The header is paused before the base class pause runs.
        mContactCardHeader.onPause();
        super.onPause();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        // Storing the new intent makes later getIntent calls return it, including the rewrite done
        // by fixIntent.
        setIntent(newIntent);
        fixIntent(newIntent);
        setCurrentTab(newIntent);
    }

    private void fixIntent(Intent intent) {
        String action = intent.getAction();
        // After this rewrite, setCurrentTab opens the call-log tab (1), whereas onCreate sends the
        // same action to tab 0.
        if (Intent.ACTION_CALL_BUTTON.equals(action)) {
            // Turn a call button request into a call log request.
            intent.setDataAndType(CallLog.Calls.CONTENT_URI, CallLog.Calls.CONTENT_TYPE);
            intent.putExtra("call_key", true);
            setIntent(intent);
        }
    }

    private void setCurrentTab(Intent intent) {
        // This reads the explicit type only, unlike onCreate, which resolves it.
        boolean recentCallsRequest = CallLog.Calls.CONTENT_TYPE.equals(intent.getType());

        // Hack to always set the tab anytime the activity is being showed.
        // This FORCE the tab state to not restore if the user changes tab.
        intent.putExtra(EXTRA_IGNORE_STATE, true);

        // Only intents addressed to this activity choose between the pad and call-log tabs.
        if (intent.getComponent().getClassName().equals(getClass().getName())) {
            // A call log request shows the second tab.
            if (recentCallsRequest) {
                getTabHost().setCurrentTab(ACTIVITY_ID);
            }

            else {
                // Otherwise the first tab.
                getTabHost().setCurrentTab(PAD_ID);
            }
        }
        else {
            // Intent for another component: show the third tab.
            getTabHost().setCurrentTab(EDIT_CONTACT_ID);
        }

        // The flag is true only while the tab is being switched above, and it reads false
        // afterwards.
        intent.putExtra(EXTRA_IGNORE_STATE, false);
    }

    /**
     * Tell the activity that a task is underway or not.
     *
     * @param active
     *            <code>true</code> for active task, <code>false</code> for
     *            finished task.
     */
    public void setProgress(boolean active) {
        // Progress display is owned by the header.
        mContactCardHeader.setProgress(active);
    }
}
