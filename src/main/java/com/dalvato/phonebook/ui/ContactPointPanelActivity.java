/*
 * Shows a contact's phone numbers or e-mail addresses as a list and starts a call, SMS or e-mail
 * intent for the row the user taps. onCreate reads the contact URI and the action from the
 * launching intent. onResume and displayContactPointPanel call reloadData, which runs buildEntries
 * to refill the static mContactPointEntries list from ContactAccess and then attaches the adapter,
 * whose rows read that same list by position. buildEntries also sizes the list view to its rows,
 * capped by the space left on screen. A long-press menu marks one entry as primary, writes every
 * field back and rebuilds. The static getContactPointInfos picks a single entry without using the
 * panel's list.
 */
package com.dalvato.phonebook.ui;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.im.ui.IListContainer;
import com.dalvato.phonebook2.R;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactAccessFactory;

import java.util.ArrayList;

/**
 * Panel listing the phone numbers or e-mail addresses of a contact, to call, text or e-mail one of them.
 */
public class ContactPointPanelActivity extends ListActivity implements IListContainer
{

	/**
	 * Prefix added to every log message from this activity.
	 */
	private static final String TAG = "ContactPointPanelActivity - ";

	/**
	 * Static so the static nested adapter can read it; buildEntries clears and refills it, and
	 * onListItemClick, the adapter and onContextItemSelected all index it by the same row
	 * position. Being static, it is shared by every instance of this activity.
	 */
	static ArrayList<ViewEntry> mContactPointEntries = new ArrayList<ViewEntry>();

    private ContactPointAdapter mContactPointAdapter;

    /**
     * Static so the static adapter's newView can inflate rows; it is set in onCreate, so the
     * adapter must not build views before then.
     */
    private static LayoutInflater mInflater;

    /**
     * Action that selects the title, the field filter and the intent built for each entry;
     * onCreate defaults it to call when the extra is absent.
     */
    private int mContactPointTypeAction;

    /**
     * Key of the int extra that onCreate reads to choose the action.
     */
    public static final String CONTACT_POINT_ACTION_INTENT = "CONTACT_POINT_ACTION";
    public static final String CONTACT_POINT_FILTER_INTENT = "CONTACT_POINT_FILTER";

    /**
     * Action codes; any other value leaves the field filter at -1 and builds entries with no
     * intent, so tapping them does nothing.
     */
    public static final int CONTACT_POINT_ACTION_CALL  = 1;
    public static final int CONTACT_POINT_ACTION_TEXT  = 2;
    public static final int CONTACT_POINT_ACTION_EMAIL = 3;

    public static final int REQUEST_VIEW_CONTACT_POINT = 1;

    private Uri mContactUri;

    private LinearLayout mContactPointPanelLayout;

    private TextView mTextViewTitle;

    public static final int LISTVIEW_DIVIDER_HEIGHT = 2;
    public static final int LISTVIEW_ITEM_HEIGHT = 50;
    public static final int LISTVIEW_MAXHEIGHT = 120;

    /**
     * Layout inflated by onCreate; being a protected field, a subclass can assign another layout
     * id before onCreate runs.
     */
    protected int miLayoutId = R.layout.contact_point_panel;


    @Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "onCreate");

		// Must come before setContentView, since Android refuses window features once content has
		// been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(miLayoutId);

		mInflater = getLayoutInflater();

        mContactPointPanelLayout = (LinearLayout) findViewById(R.id.contact_point_layout);
        mTextViewTitle = (TextView) findViewById(R.id.contact_point_panel_title);

        // read the contact URI and the requested action
        if (getIntent() != null)
        {
            // Stays null when the intent carries no data, yet buildEntries parses an id from it,
            // so callers must supply a contact URI.
            mContactUri = getIntent().getData();
            mContactPointTypeAction = getIntent().getIntExtra(CONTACT_POINT_ACTION_INTENT, CONTACT_POINT_ACTION_CALL);
        }
        else if (AppConfig.DEBUG)
        {
            Log.d("PHONEBOOK", TAG + "onCreate intent NULL");
        }

        // Registers this activity so a long-press on a row calls onCreateContextMenu.
        getListView().setOnCreateContextMenuListener(this);
	}

    /**
     * Called to display the contact point list.
     * The title depends on the action: call, text or e-mail.
     * @param typeActionContactPoint CONTACT_POINT_ACTION_CALL or CONTACT_POINT_ACTION_TEXT or CONTACT_POINT_ACTION_EMAIL
     */
    protected void displayContactPointPanel(int typeActionContactPoint)
    {
        // Stored before reloadData so buildEntries uses the new action; an unknown value leaves
        // the title text unchanged.
        mContactPointTypeAction = typeActionContactPoint;
        switch (mContactPointTypeAction)
        {
            case CONTACT_POINT_ACTION_CALL:
            {
                mTextViewTitle.setText(R.string.contact_point_panel_title_call);
                break;
            }
            case CONTACT_POINT_ACTION_TEXT:
            {
                mTextViewTitle.setText(R.string.contact_point_panel_title_text);
                break;
            }
            case CONTACT_POINT_ACTION_EMAIL:
            {
                mTextViewTitle.setText(R.string.contact_point_panel_title_email);
                break;
            }
        }
        mContactPointPanelLayout.setVisibility(View.VISIBLE);
        // reload data as the context menu could have change it
        reloadData();
    }

	/**
	 * Reloads the data on resume.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// reload data as the context menu could have change it
		reloadData();
	}

	/**
	 * Rebuilds the contact point entries and sets the adapter on the list.
	 */
	private void reloadData()
	{
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "dataChanged");


		// Entries are refilled first so the adapter sees the new contents when it is attached.
		buildEntries();

		// The first call creates and attaches the adapter; later calls set the same adapter again,
		// which makes the ListView discard its rows and query the adapter anew.
		if (mContactPointAdapter == null)
		{
			mContactPointAdapter = new ContactPointAdapter(this);
			setListAdapter(mContactPointAdapter);
		}
		else
		{
		    // force ListView to reload data
			setListAdapter(mContactPointAdapter);
		}

	}

	/**
	 * Called to hide the contact point list.
	 */
	protected void hideContactPointPanel()
	{
	    mContactPointPanelLayout.setVisibility(View.GONE);
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true consumes the key: back closes the panel, the call key is swallowed so the
        // system never sees it, and every other key goes to the default handling.
        boolean result = true;
        switch(keyCode)
        {
	        case KeyEvent.KEYCODE_BACK:
	        	finish();
	        	break;
	        case KeyEvent.KEYCODE_CALL:
	        	break;
	        default:
	        	result = super.onKeyDown(keyCode, event);
	    }
        return result;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onListItemClick" + position);

        // The position maps straight onto the shared list because the adapter shows entries in
        // list order.
        ViewEntry entry = mContactPointEntries.get(position);

        if (entry != null) {

        	Intent intent = entry.intent;
            if (intent != null)
            {
	            try
	            {
	                // finish runs only after startActivity succeeds; when no activity handles the
	                // intent, the panel stays open and the error is logged.
	                startActivity(intent);
	                finish();
	            }
	            catch (ActivityNotFoundException e)
	            {
	            	Log.e("PHONEBOOK", TAG + "No activity found for intent: " + intent);
	            }
            }
        }
	}

    /**
     * Returns one entry for a contact and action. A primary field returns at once; otherwise the
     * first non-empty field is kept, and each later field of Type 2 replaces it; null if none
     * qualify. Example: non-primary A (Type 1), B (Type 2), C (Type 2) gives A, then B, then C, so
     * C is returned.
     */
    public static final ViewEntry getContactPointInfos(Context context, ContactAccess contactAccess, Uri contactUri,
            int typeActionContactPoint)
    {
        ViewEntry entry = null;
        ViewEntry defaultEntry = null;

        // Filter passed to getFields; it stays -1 when the action is unknown.
        int mimeTypeFilter = -1;
        switch (typeActionContactPoint)
        {
            case CONTACT_POINT_ACTION_CALL:
            case CONTACT_POINT_ACTION_TEXT:
                mimeTypeFilter = 16;
                break;
            case CONTACT_POINT_ACTION_EMAIL:
                mimeTypeFilter = 1;
                break;
        }

        ContactAccess.ContactFieldsIterator it = contactAccess.getFields(ContactAccessFactory.create(context, contactUri),
                mimeTypeFilter);
        // The finally block closes the iterator even when a primary field returns early from
        // inside the loop.
        try
        {
            while (it.hasNext())
            {
                ContactAccess.ContactField contactField = it.next();
                // Fields with null or empty Data1 are skipped, so no intent is built with an empty
                // address.
                if (TextUtils.isEmpty(contactField.Data1))
                {
                    if (AppConfig.DEBUG)
                    {
                        Log.w("PHONEBOOK", TAG + "empty number for phone ");
                    }
                    continue;
                }

                entry = new ViewEntry();

                // Build the entry label
                entry.label = contactAccess.getDisplayLabel(contactField.Kind, contactField.Type, contactField.Label).toString();

                // Keep the identity of the field
                entry.id = contactField.Id;
                entry.uri = contactField.FieldUri;
                entry.kind = contactField.Kind;
                entry.data = contactField.Data1;

                // update entry intent
                switch (typeActionContactPoint)
                {
                    case CONTACT_POINT_ACTION_CALL:
                        // ACTION_CALL dials at once rather than opening the dialer, which on
                        // Android needs the CALL_PHONE permission; fromParts puts Data1 in as the
                        // scheme-specific part.
                        entry.intent = new Intent(android.content.Intent.ACTION_CALL, Uri.fromParts("tel", contactField.Data1, null));
                        break;

                    case CONTACT_POINT_ACTION_TEXT:
                        // ACTION_SENDTO with an sms URI opens a messaging app addressed to this
                        // number.
                        entry.intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", contactField.Data1, null));
                        break;

                    case CONTACT_POINT_ACTION_EMAIL:
                        // ACTION_SENDTO with a mailto URI opens an e-mail app addressed to this
                        // address.
                        entry.intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", contactField.Data1, null));
                        break;
                }

                // primary field wins, else the first one, replaced by a later field of type 2
                if (contactField.IsPrimary)
                {
                    return entry;
                }
                else if (defaultEntry == null)
                {
                    defaultEntry = entry;
                }
                else if (contactField.Type == 2)
                {
                    defaultEntry = entry;
                }

            }
        }
        finally
        {
            it.close();
        }
        return defaultEntry;
    }

    /**
     * Build output entries mContactPointEntries from contact infos in DB
     */
    private final void buildEntries()
    {
        // Cleared first so repeated rebuilds, on resume or after the context menu, do not
        // duplicate rows.
        mContactPointEntries.clear();

        ContactAccess contactAccess = ContactAccessFactory.create(this);

        int mimeTypeFilter = -1;
        switch (mContactPointTypeAction)
        {
            case CONTACT_POINT_ACTION_CALL:
            case CONTACT_POINT_ACTION_TEXT:
                mimeTypeFilter = 16;
                break;
            case CONTACT_POINT_ACTION_EMAIL:
                mimeTypeFilter = 1;
                break;
        }

        ContactAccess.ContactFieldsIterator it =
            contactAccess.getFields(ContactAccessFactory.create(this, ContentUris.parseId(mContactUri)), mimeTypeFilter);
        try
        {
            // Fill the list with the contact's fields
            while (it.hasNext())
            {
                ContactAccess.ContactField contactField = it.next();
                if (TextUtils.isEmpty(contactField.Data1))
                {
                    if (AppConfig.DEBUG)
                    {
                        Log.w("PHONEBOOK", TAG + "empty number for phone ");
                    }
                    continue;
                }

                ViewEntry entry = new ViewEntry();

                // Build the entry label
                entry.label = contactAccess.getDisplayLabel(contactField.Kind, contactField.Type, contactField.Label).toString();

                // Keep the identity of the field
                entry.data = contactField.Data1;
                entry.id = contactField.Id;
                entry.uri = contactField.FieldUri;
                entry.kind = contactField.Kind;
                // Keeping the field object lets onContextItemSelected change IsPrimary and write
                // the same field back.
                entry.contactField = contactField;

                // update entry intent
                switch (mContactPointTypeAction)
                {
                    case CONTACT_POINT_ACTION_CALL:
                        entry.intent = new Intent(android.content.Intent.ACTION_CALL, Uri.fromParts("tel", contactField.Data1, null));
                        break;

                    case CONTACT_POINT_ACTION_TEXT:
                        entry.intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", contactField.Data1, null));
                        break;

                    case CONTACT_POINT_ACTION_EMAIL:
                        entry.intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", contactField.Data1, null));
                        break;
                }

                // update entry icon if primary contact
                if (contactField.IsPrimary)
                {
                    // bindView draws this icon to the right of the data text; -1 elsewhere means
                    // no icon.
                    entry.primaryIcon = R.drawable.ic_default_number;
                }

                mContactPointEntries.add(entry);
            }
        }
        finally
        {
            it.close();
        }

        // update the list layout size
        int listViewEntriesNumber = mContactPointEntries.size();
        // Recomputed on every rebuild, so the list grows or shrinks as rows change.
        updateListViewLayoutHeight(listViewEntriesNumber);

    }

    /**
     * Wanted height is count times (item plus divider), capped at display height minus the
     * reference view's top minus a margin. Example: 3 rows of 50 px with a 2 px divider want 156;
     * with display 800, top 700 and margin 10 the cap is 90, so 90 is used.
     */
    private void updateListViewLayoutHeight(int listViewEntriesNumber)
    {
        int listViewDividerHeigth = getResources().getDimensionPixelSize(R.dimen.contact_point_panel_pad_divider_height);
        int listViewItemHeigth = getResources().getDimensionPixelSize(R.dimen.contact_point_panel_pad_item_height);

        int wantedListViewHeight = listViewEntriesNumber * (listViewItemHeigth + listViewDividerHeigth);

        int[] listViewLocation = new int[2];

        final View radioGroupDown = findViewById(R.id.RadioGroupDown);
        // Without a window token the view is not attached, so its on-screen location would not yet
        // be valid.
        if (radioGroupDown.getWindowToken() == null)
        {
            // Not attached nor laid out yet: measure once the first layout pass has run.
            radioGroupDown.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                public void onGlobalLayout()
                {
                    // Removing the listener first makes the deferred measure run once; it then
                    // uses the list size current at that moment.
                    radioGroupDown.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    updateListViewLayoutHeight(mContactPointEntries.size());
                }
            });
            return;
        }
        radioGroupDown.getLocationInWindow(listViewLocation);
        int listViewYMin = listViewLocation[1];

        // Full display height in pixels, used as the lower bound of the usable area.
        int windowMaxHeight = getWindowManager().getDefaultDisplay().getHeight();

        int listViewVertMargin = getResources().getDimensionPixelSize(R.dimen.contact_point_panel_pad_list_bottom_margin);

        int maxListViewHeight = windowMaxHeight - listViewYMin - listViewVertMargin;

        // Edits the list view's existing layout params, which it receives when the layout is
        // inflated.
        ViewGroup.LayoutParams listViewParam = getListView().getLayoutParams();

        if (wantedListViewHeight > maxListViewHeight)
        {
            listViewParam.height = maxListViewHeight;
        }
        else
        {
            listViewParam.height = wantedListViewHeight;
        }
        // update the listview layout height
        getListView().setLayoutParams(listViewParam);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Need to change default primary phone number to selected one
        menu.add(0, 0, 0, R.string.contactPad_menu_setAsPrimary);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Carries the position of the long-pressed row.
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        ContactAccess contactAccess = ContactAccessFactory.create(this);

        int i = 0;
        // The loop index matches the row position, so only the chosen entry becomes primary, all
        // others are cleared, and each field is written through updateField.
        for (ViewEntry entry : mContactPointEntries)
        {
            entry.contactField.IsPrimary = (menuInfo.position == i);
            contactAccess.updateField(entry.contactField);
            i++;
        }
        // The rebuild moves the primary icon to the new entry, and the notify call redraws the
        // visible rows.
        buildEntries();
        ((BaseAdapter)getListAdapter()).notifyDataSetChanged();

        // True tells the framework the menu item was handled.
        return true;
    }

    /**
     * Adapter of the contact point list.
     */
    private final static class ContactPointAdapter extends BaseAdapter
    {

        private static final String TAG = "ContactPointAdapter - ";

        /**
         * Used only to get resources for drawables in bindView.
         */
        private final Context mContext;

        ContactPointAdapter(Context context)
        {
            mContext = context;
        }

        /**
         * View holder data type.
         */
        static class ViewCache
        {

            public TextView label;
            public ImageView presence;
            public TextView data;
            public View separator;
        }

        /**
         * Helper for setting the maximum height of a view in terms of lines.
         *
         * If the max lines is 1, then also enables the single line property with an ellipsis at the end.
         */
        private void setMaxLines(TextView v, int maxLines)
        {
            // One line forces single-line mode with a trailing ellipsis; any other count allows
            // wrapping up to that many lines with no ellipsis.
            if (maxLines == 1)
            {
                v.setSingleLine(true);
                v.setEllipsize(TextUtils.TruncateAt.END);
            }
            else
            {
                v.setSingleLine(false);
                v.setMaxLines(maxLines);
                v.setEllipsize(null);
            }
        }

        /**
         * Updates the cached content of the list entry.
         */
        protected void bindView(View a_View, ViewEntry entry)
        {
            // Every visual property is set here because recycled rows still carry the previous
            // entry's state.
            final Resources resources = mContext.getResources();
            final ViewCache views = (ViewCache)a_View.getTag();

            // Set the name
            TextView label = views.label;
            setMaxLines(label, entry.maxLabelLines);
            label.setText(entry.label);

            // Set the presence icon, if any
            ImageView presence = views.presence;
            // Hidden first so a recycled row does not keep an earlier entry's presence icon.
            presence.setVisibility(View.GONE);
            if (entry.presenceIcon != -1)
            {
                presence.setBackgroundDrawable(resources.getDrawable(entry.presenceIcon));
                presence.setVisibility(View.VISIBLE);
            }

            // now set the contact-point data (phone number/email address/etc)
            TextView v = views.data;

            if (v != null)
            {
                v.setText(entry.data);
                setMaxLines(v, entry.maxLines);
            }

            // Set the primary icon at the right of the data, if any
            Drawable dataIcon = null;
            // dataIcon stays null when there is no primary icon, which clears any icon left on a
            // recycled row.
            if(entry.primaryIcon != -1)
            {
                dataIcon = resources.getDrawable(entry.primaryIcon);
            }
            if (v != null)
            {
                v.setCompoundDrawablesWithIntrinsicBounds(null, null, dataIcon, null);
            }
        }

        /**
         * Creates and binds a view for the entry at the specified location in the list.
         */
        protected View newView(int position, ViewGroup a_Parent)
        {

            ViewEntry entry = mContactPointEntries.get(position);
            // create base view layout (label column, separator, value column)
            View v;
            // Label-only entries use a layout that may lack a data view, which is why data is
            // null-checked below.
            if (entry.isLabelOnly)
            {
                v = mInflater.inflate(R.layout.view_contact_entry_only_label, a_Parent, false);
            }
            else
            {
                v = mInflater.inflate(R.layout.view_contactpoint_entry, a_Parent, false);
            }

            // Set up the views they have binding data for
            ViewCache viewCache = new ViewCache();
            viewCache.label = (TextView)v.findViewById(R.id.label);
            viewCache.data = (TextView)v.findViewById(R.id.data);
            viewCache.separator = v.findViewById(R.id.separator_group);

            // no separator after the last entry
            if (position == getCount() - 1)
            {
                // The last row hides its separator so nothing is drawn below the final entry.
                viewCache.separator.setVisibility(View.GONE);
            }

            if (viewCache.data != null)
            {
                // Spacing between the data text and its icon
                viewCache.data.setCompoundDrawablePadding(3);
                setMaxLines(viewCache.data, entry.maxLines);
            }

            viewCache.presence = (ImageView)v.findViewById(R.id.presence);

            v.setTag(viewCache);

            bindView(v, entry);

            return v;
        }

        public int getCount()
        {
            // Returns 0 when the list is null; the list is created at class load, so this is only
            // a guard.
            return (mContactPointEntries != null) ? mContactPointEntries.size() : 0;
        }

        public Object getItem(int position)
        {
            return (mContactPointEntries != null) ? mContactPointEntries.get(position) : null;
        }

        public long getItemId(int position)
        {
            // The id is just the position, so it does not stay with an entry across rebuilds.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v;
            if (convertView == null)
            {
                v = newView(position, parent);
            }
            else
            {
                v = convertView;
            }
            // New rows were already bound in newView; binding here also covers recycled rows,
            // which need the entry for their new position.
            bindView(v, mContactPointEntries.get(position));
            // no separator after the last entry; reused rows get their state set again
            ((ViewCache)v.getTag()).separator.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);

            return v;
        }

    }

    /**
     * Row data for the panel; icon fields use -1 to mean no icon, and contactField is set only by
     * buildEntries, which onContextItemSelected relies on.
     */
    public static final class ViewEntry extends ContactEntryAdapter.Entry
    {

        public ContactAccess.ContactField contactField;
        public Intent intent;
        public int primaryIcon = -1;

        public Intent auxIntent = null;
        public int presenceIcon = -1;

        public int actionIcon = -1;
        public String data2 = null;
        public boolean isLabelOnly = false;
        public int maxLabelLines = 1;

    }

    /**
     * The IListContainer methods do no query or focus work: this one and the other void methods do
     * nothing, and the getters return the single adapter, the activity's list view, its finishing
     * state, or fixed values, whatever the tag.
     */
    public void changeCursor(Object tag, Cursor c)
    {

    }

    public void endQueries(Object tag)
    {

    }

    public BaseAdapter getAdapter(Object tag)
    {
        return mContactPointAdapter;
    }

    public Parcelable getListState(Object tag)
    {
        return null;
    }

    public ListView getListView(Object tag)
    {
        return getListView();
    }

    public boolean isFinishing(Object tag)
    {
        return isFinishing();
    }

    public boolean isListHasFocus(Object tag)
    {
        return false;
    }

    public void setListFocus(Object tag, boolean listState)
    {

    }

    public void setListState(Object tag, Parcelable state)
    {

    }

    public void setLoading(Object tag, boolean state)
    {

    }

}
