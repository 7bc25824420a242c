package com.dalvato.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactPickerListAdapter.PickerContactListItemCache;
import com.dalvato.phonebook2.R;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that can be used to select one or multiple contact(s).<br>
 * The ids of the contacts already checked can be given with the extra
 * CONTACT_IDS; on validation, the ids of the checked contacts are returned
 * with the same extra.
 */
public class ContactPickerActivity extends Activity
        implements
        AdapterView.OnItemClickListener,
        android.view.View.OnClickListener,
        ContactAccess.QueryHandler
{
    /** Used for debugging purpose */
    private static final String TAG = "ContactPickerActivity - ";
    /**
     * Bundle key for the checked ids across recreation; it is separate from the CONTACT_IDS extra
     * used for input and result.
     */
    private static final String CHECKED_CONTACTS_IDS_STATE_OUT_VALUE = "mCheckedList";

    /**
     * onQueryComplete does not check the token, so any query completed by mContactAccess replaces
     * the list cursor.
     */
    private static final int QUERY_TOKEN = 82;
    public final static String PICK_ONE_FOR_UPDATE = "pickOneForUpdate";
    /** Action to pick several contacts for deletion. On result, the list of
     * the contacts to delete is returned. */
    public final static String PICK_MULTIPLE_FOR_DELETE = "pickMultipleForDelete";
    public final static String CONTACT_IDS = "contactIds";
    public final static String DISPLAY_PHOTOS = "displayPhotos";

    // SELECT_NO_LIMIT is used by MULTI_SELECT variants to avoid limit check
    private static final int SELECT_NO_LIMIT = -1;

    /**
     * mState stays STATE_UNKNOWN when the action matches neither pick constant; that mode keeps no
     * selection limit.
     */
    protected final static int STATE_UNKNOWN = 0;
    protected final static int STATE_SELECT_ONE = 1;
    protected final static int STATE_SELECT_MULTIPLE = 2;

    private Parcelable mListState = null;
    private boolean mListHasFocus;

    protected Button mSaveButton;
    protected List<Long> mCheckedList;
    /**
     * SELECT_NO_LIMIT also enables the menu-key select-all toggle; pick-one mode sets this to 1.
     */
    private int mSelectedLimit = SELECT_NO_LIMIT;
    private int mState;

    private ContactAccess mContactAccess;

    private ContactPickerListAdapter mAdapter;

    private ListView mListView;

    /**
     * Start the Contact query. Aysnchronous Query: When the query is finished,
     * onQueryComplete() will be called with the result.
     */
    public void startQuery()
    {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "startQuery");

        // onResume calls this every time, so the previous cursor is closed before the new query
        // replaces it.
        if (mAdapter != null) {
            final Cursor c = mAdapter.getCursor();
            if (c != null && !c.isClosed()) {
                mAdapter.changeCursor(null);
            }
        }

        mContactAccess.startContactListQuery(QUERY_TOKEN, null, null);

    }

    /**
     * Called when the query is finished.
     * @param token Query code
     * @param cookie Cookie used with asyncQuery()
     * @param cursor Query result.
     */
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // Be sure we are still alive
        if (!isFinishing() && mAdapter != null) {
            mAdapter.setLoading(false);
            mAdapter.changeCursor(cursor);
            // The saved list position is applied once, after data exists, then cleared so later
            // requeries keep the current scroll.
            if (mListState != null) {
                getListView().onRestoreInstanceState(mListState);
                if (mListHasFocus) {
                    getListView().requestFocus();
                }
                mListHasFocus = false;
                mListState = null;
            }
        } else {
            // The activity is finishing or onDestroy cleared mAdapter, so nothing
            // will take this cursor and it is closed here.
            cursor.close();
        }
    }

    /**
     * Returns the list view of the contacts.
     */
    public ListView getListView() {
        return mListView;
    }

    /** Called when the activity is launched for the first time */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contact_picker_activity);

        Intent actionIntent = getIntent();
        boolean displayPhotos = actionIntent.getBooleanExtra(DISPLAY_PHOTOS,false);

        mContactAccess = ContactAccessFactory.create(this);

        mCheckedList = new ArrayList<Long>();
        long[] checkedContacts=actionIntent.getLongArrayExtra(CONTACT_IDS);

        mListView = (ListView)findViewById(R.id.list1);

        // ButtonY
        mSaveButton = (Button) findViewById(R.id.yes_button);
        mSaveButton.setEnabled(false);
        mSaveButton.setOnClickListener(this);

        // ButtonN
        Button btn2 = (Button) findViewById(R.id.no_button);
        btn2.setOnClickListener(this);

        mContactAccess.setQueryHandler(this);

        // The save button is enabled only when at least one preset id is given; an empty array
        // leaves it disabled.
        if (checkedContacts != null) {
            for (int i = 0; i < checkedContacts.length; i++) {
                mCheckedList.add(checkedContacts[i]);
                mSaveButton.setEnabled(true);
            }
        }

        // Actions are matched ignoring case.
        if (PICK_ONE_FOR_UPDATE.equalsIgnoreCase(getIntent().getAction())) {
            mState = STATE_SELECT_ONE;
            mSelectedLimit = 1;

            mSaveButton.setText(R.string.button_save);
            btn2.setText(R.string.button_cancel);

            // Add item for create contact
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.contact_picker_item_create_contact, null,false);

            // Header row for creating a contact. Its cache has ContactId 0 and no ContactUri or
            // labelView, so a click checks id 0 like any contact and counts toward the limit of 1.
            PickerContactListItemCache cache = new PickerContactListItemCache();
            cache.ContactId = 0;
            cache.photoView = (ImageView) itemView.findViewById(R.id.photo);
            cache.nameView = (TextView) itemView.findViewById(R.id.name);
            cache.iconTickBoxView = (ImageView) itemView.findViewById(R.id.icon_tick);
            itemView.setTag(cache);

            // Header views must be added before setAdapter below; older ListView versions throw
            // otherwise.
            mListView.addHeaderView(itemView);

        }
        else
        {
            if (PICK_MULTIPLE_FOR_DELETE.equalsIgnoreCase(getIntent().getAction())) {
                mState = STATE_SELECT_MULTIPLE;

                mSaveButton.setText(R.string.button_delete);
                btn2.setText(R.string.button_cancel);
            }

        }

        //init adapter
        ContactPickerInf inf = new ContactPickerInf();

        // Starts with no cursor; rows appear when onQueryComplete hands over the query result.
        mAdapter = new ContactPickerListAdapter(
                this,
                R.layout.contact_picker_list_item,
                null,
                null,
                inf,
                displayPhotos);

        //init listview
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps checked ids across a configuration change; onRestoreInstanceState reads them back.
        long[] checkedContactIds=getCheckedContactIds();
        outState.putLongArray(CHECKED_CONTACTS_IDS_STATE_OUT_VALUE, checkedContactIds);

    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onRestoreInstanceState");
        // Always call the superclass so it can restore the view hierarchy
        if (state != null) {
            // Runs after onCreate, so saved ids replace those taken from the CONTACT_IDS extra. A
            // new list works because ContactPickerInf reads the field at each call.
            long[] checkedContacts=state.getLongArray(CHECKED_CONTACTS_IDS_STATE_OUT_VALUE);
            if (checkedContacts != null) {
                mCheckedList = new ArrayList<Long>();
                for (int i = 0; i < checkedContacts.length; i++) {
                    mCheckedList.add(checkedContacts[i]);
                    mSaveButton.setEnabled(true);
                }
                mSaveButton.setEnabled(!mCheckedList.isEmpty());
            }
        }

        super.onRestoreInstanceState(state);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean toret = true;

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_MENU:
                // Select-all toggle only for unlimited selection, and only on the down event.
                if (mSelectedLimit == SELECT_NO_LIMIT && event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    toggleSelection();
                }
                break;

            default:
                toret = super.onKeyDown(keyCode, event);
                break;
        }

        return (toret);
    }


    private void toggleSelection()
    {
        // All checked is judged by count alone. With 5 rows and 5 ids, every row is unchecked;
        // otherwise every missing row is added.
        if (mCheckedList.size() == mAdapter.getCount())
        {
            for (int i = 0; i < mAdapter.getCount(); i++)
            {
                // getView with a null convertView builds a fresh row that is never shown; visible
                // rows get the new tick state on rebind after notifyDataSetChanged, through
                // PickerInf.isChecked.
                View view = mAdapter.getView(i,null,null);

                PickerContactListItemCache cache = (PickerContactListItemCache) view.getTag();

                // remove(Object) returns whether the id was present, which decides whether the
                // tick is cleared.
                Boolean value = Boolean.valueOf( mCheckedList.remove(Long.valueOf(cache.ContactId)));
                if (value)
                {
                    cache.iconTickBoxView.setImageResource(R.drawable.btn_check_off);
                }
            }
        } else
        {
            for (int i = 0; i < mAdapter.getCount(); i++)
            {
                View view = mAdapter.getView(i,null,null);

                PickerContactListItemCache cache = (PickerContactListItemCache) view.getTag();

                Boolean value = Boolean.valueOf(mCheckedList.contains(cache.ContactId));
                if (!value)
                {
                    mCheckedList.add(Long.valueOf(cache.ContactId));
                    cache.iconTickBoxView.setImageResource(R.drawable.btn_check_on);
                }
            }
        }
        mAdapter.notifyDataSetChanged();
        mSaveButton.setEnabled(!mCheckedList.isEmpty());
    }

    /**
     * Ids come out in the order they were checked.
     */
    private long[] getCheckedContactIds()
    {
        int i = 0;
        long[] checkedContactIds = new long[mCheckedList.size()];
        for (Long value : mCheckedList) {
            if(AppConfig.DEBUG)Log.d("PHONEBOOK", TAG + "onSaveInstanceState, id = " + value);

            checkedContactIds[i++] = value;
        }
        return checkedContactIds;
    }

    @Override
    protected void onDestroy() {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onDestroy");
        // Always call the superclass
        super.onDestroy();
        // Stop the adapter's request processing.
        mAdapter.stopRequestProcessing();
        Cursor cursor = mAdapter.getCursor();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        // Cleared after closing the cursor; a query that completes later sees the null adapter and
        // closes its own cursor.
        mAdapter=null;

    }

    /**
     * Fill the result Intent with the Contact selected during pick call.
     * @param a_Intent
     */
    private void setResult(Intent a_Intent) {
        // Same conversion as getCheckedContactIds; an empty selection yields an empty array, not
        // null.
        int i=0;
        long[] checkedContactIds;
        checkedContactIds = new long[mCheckedList.size()];
        for (Long value : mCheckedList) {
            if(AppConfig.DEBUG)Log.d("PHONEBOOK", TAG + "setResult, id = " + value);

            checkedContactIds[i++] = value;
        }
        a_Intent.putExtra(CONTACT_IDS, checkedContactIds);
    }

    /**
     * Called on list row selection.<BR>
     * Checks or unchecks the contact of the row, within the selection limit.
     *
     * @param a_Av Not used
     * @param a_View The row
     * @param a_Position Not used
     * @param a_Id Not used
     */
    public void onItemClick(AdapterView<?> a_Av, View a_View, int a_Position, long a_Id)
    {
        PickerContactListItemCache cache = (PickerContactListItemCache) a_View.getTag();
        if (cache != null)
        {
            // A checked row is unchecked; an unchecked row is checked only under the limit. With a
            // limit of 1 and one id checked, 1 > 1 fails, so that row must be unchecked first.
            Boolean value = Boolean.valueOf( mCheckedList.remove(Long.valueOf( cache.ContactId ) ) );
            if (value)
            {
                cache.iconTickBoxView.setImageResource(R.drawable.btn_check_off);
            } else if (mSelectedLimit == SELECT_NO_LIMIT
                    || mSelectedLimit > mCheckedList.size())
            {
                mCheckedList.add(Long.valueOf(cache.ContactId));
                cache.iconTickBoxView.setImageResource(R.drawable.btn_check_on);
            }
            mSaveButton.setEnabled(!mCheckedList.isEmpty());
        }
        else
        {
            if (AppConfig.DEBUG)
                Log.e("PHONEBOOK", TAG + "Error in onItemClick: cache null");
        }
    }

    /** Called when the Activity become foreground window.
     */
    @Override
    protected void onResume()
    {
        // Requeries on every resume, so contact changes made elsewhere appear.
        startQuery();
        super.onResume();
    }

    /** Called when the Activity loose its foreground state.
     */
    @Override
    protected void onPause()
    {
        // Stops pending photo loads while the activity is not in the foreground.
        mAdapter.stopRequestProcessing();

        super.onPause();
    }

    @Override
    public void onClick(View v)
    {
        // Clicks from other views are ignored.
        switch (v.getId())
        {
            case R.id.yes_button:
                setResultsAndExit();
                break;
            case R.id.no_button:
                finish();
                break;
        }
    }

    protected void setResultsAndExit() {
        Intent userIntent = new Intent();
        // The private setResult(Intent) fills the extra; the Activity overload then sets the
        // result code.
        setResult(userIntent);
        setResult(RESULT_OK, userIntent);
        finish();
    }

    private final class ContactPickerInf
            implements
            PickerInf
    {

        public boolean isChecked(long a_ContactId)
        {
            // The long is boxed to Long and List.contains compares with equals, so the id value
            // decides, not identity.
            return mCheckedList.contains(a_ContactId);
        }
    }

    /**
     * Interface used by ContactPickerListAdapter to know whether the contact
     * a_Id is checked.
     */
    public interface PickerInf {
        boolean isChecked(long a_Id);
    }
}
