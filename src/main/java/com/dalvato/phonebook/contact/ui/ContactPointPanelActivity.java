/*
 * Shows one contact's phone numbers or email addresses as a list, where tapping a row starts a
 * call, SMS, or email intent and closes the panel. The contact comes from the intent's data URI;
 * with no URI, a different layout is shown and no data is ever loaded. reloadData runs
 * buildEntries on a background thread into the shared mContactPointEntries under the activity's
 * lock. Its onPostExecute clones that list under the same lock, sizes the ListView, and installs a
 * new adapter over the clone. A long-press menu marks one field as primary and rebuilds
 * synchronously, and the static getContactPointInfos picks a single best field for callers outside
 * this activity.
 */
package com.dalvato.phonebook.contact.ui;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccess.ContactField;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.phonebook.im.ui.IListContainer;
import com.dalvato.phonebook2.R;

import java.util.ArrayList;

public class ContactPointPanelActivity extends ListActivity implements
		IListContainer {
   /**
    * Intent extra key holding one of the CONTACT_POINT_ACTION_* codes; onCreate falls back to
    * CONTACT_POINT_ACTION_CALL when it is absent.
    */
   public static final String CONTACT_POINT_ACTION_INTENT = "CONTACT_POINT_ACTION";
   public static final String CONTACT_POINT_FILTER_INTENT = "CONTACT_POINT_FILTER";
   /**
    * The action code picks both the field kind and the intent: call gives ACTION_CALL on a tel
    * URI, text gives ACTION_SENDTO on an sms URI, and email gives ACTION_SENDTO on a mailto URI.
    */
   public static final int CONTACT_POINT_ACTION_CALL = 1;
   public static final int CONTACT_POINT_ACTION_TEXT = 2;
   public static final int CONTACT_POINT_ACTION_EMAIL = 3;
   private int mContactPointTypeAction;
   /**
    * Static so the static nested adapter can inflate rows; it is assigned in onCreate only for a
    * known contact, which is the only case where an adapter is built.
    */
   private static LayoutInflater mInflater;
   protected boolean mUnknownContact;
	protected int miLayoutId = R.layout.contact_point_panel;
   private Uri mContactUri;
	/**
	 * Set in onPause and cleared in onResume; reload results that arrive while it is true are
	 * dropped.
	 */
	private boolean mPaused;
   public static final int REQUEST_VIEW_CONTACT_POINT = 1;
	public static final int LISTVIEW_DIVIDER_HEIGHT = 2;
	public static final int LISTVIEW_ITEM_HEIGHT = 50;
	public static final int LISTVIEW_MAXHEIGHT = 120;
	private LinearLayout mContactPointPanelLayout;
	private TextView mTextViewTitle;
    /**
     * Written only by buildEntries, which clears and refills it under the activity's lock; readers
     * take a clone under the same lock rather than holding this list.
     */
    private final ArrayList<ViewEntry> mContactPointEntries = new ArrayList<ViewEntry>();
   private ContactPointAdapter mContactPointAdapter;
	/**
	 * The most recent reload task, kept so onPause can cancel it.
	 */
	private AsyncTask mReloadTask = null;

   @Override
   protected void onCreate(Bundle icicle)
   {
      super.onCreate(icicle);

      if (AppConfig.DEBUG)
      {
         Log.d("PHONEBOOK", TAG + "onCreate");
      }

      requestWindowFeature(Window.FEATURE_NO_TITLE);

      // A missing data URI marks the contact as unknown, which also stops onResume from reloading,
      // so buildEntries never parses a null URI.
      mContactUri = this.getIntent().getData();
      if (mContactUri == null)
      {
         mUnknownContact = true;
      }

      if (mUnknownContact)
      {
         this.setContentView(R.layout.contact_unknown_add);
      }
      else
      {
			this.setContentView(miLayoutId);
         mInflater = getLayoutInflater();
			
			mContactPointPanelLayout = (LinearLayout) findViewById(R.id.contact_point_layout);
			mTextViewTitle = (TextView) findViewById(R.id.contact_point_panel_title);
			
			// This default lasts only until displayContactPointPanel overrides it.
			mContactPointTypeAction = getIntent().getIntExtra(CONTACT_POINT_ACTION_INTENT, CONTACT_POINT_ACTION_CALL);
			getListView().setOnCreateContextMenuListener(this);
      }
   }
	
	/**
	 * Switches the panel to another action, updates the title, shows the layout, and reloads the
	 * rows. An unrecognised code leaves the title unchanged but still stores the code and reloads.
	 */
	protected void displayContactPointPanel(int typeActionContactPoint)
	{
		mContactPointTypeAction = typeActionContactPoint;
		switch (typeActionContactPoint)
		{
			case CONTACT_POINT_ACTION_CALL:
				mTextViewTitle.setText(R.string.contact_point_panel_title_call);
				break;
			case CONTACT_POINT_ACTION_TEXT:
				mTextViewTitle.setText(R.string.contact_point_panel_title_text);
				break;
			case CONTACT_POINT_ACTION_EMAIL:
				mTextViewTitle.setText(R.string.contact_point_panel_title_email);
				break;
		}
		mContactPointPanelLayout.setVisibility(View.VISIBLE);
		reloadData();
	}

   @Override
   protected void onResume()
   {
      super.onResume();
      this.mPaused = false;
      if (!mUnknownContact)
      {
         reloadData();
      }
	}

	@Override
	protected void onPause() {
		mPaused = true;
		if (null != mReloadTask) {
			// cancel(true) may interrupt the background build; the isCancelled check in
			// onPostExecute also keeps a cancelled result from reaching the list.
			mReloadTask.cancel(true);
		}
		super.onPause();
	}

   private void reloadData()
   {
      if (AppConfig.DEBUG)
      {
         Log.d("PHONEBOOK", TAG + "reloadData");
      }
		// Each call replaces mReloadTask without cancelling an earlier task; overlapping builds
		// still run one at a time because buildEntries is synchronized on the activity.
		mReloadTask = new AsyncTask<Void, Void, Void>() {

         @Override
         protected Void doInBackground(Void... params)
         {
            // Reload from database
            buildEntries();
           
            return null;
         }

         @Override
         protected void onPostExecute(Void result)
         {
				// A dropped result is not lost for good, because onResume starts a fresh reload.
				if (mPaused || isCancelled())
            {
               return;
            }
				
			final ArrayList<ViewEntry> entries;
			synchronized (ContactPointPanelActivity.this) {
				// The clone is shallow: the adapter gets its own list, which later
				// clear-and-refill calls on the shared list cannot change, but it holds the same
				// ViewEntry objects.
				entries = (ArrayList<ViewEntry>) mContactPointEntries.clone();
			}
			updateListViewLayoutHeight(entries.size());
				
            // Create the list adapter
            mContactPointAdapter = new ContactPointAdapter(
                  ContactPointPanelActivity.this,
						entries);
            setListAdapter(mContactPointAdapter);
        }

		}.execute();
	}
	
	protected void hideContactPointPanel()
	{
		mContactPointPanelLayout.setVisibility(View.GONE);
	}

   @Override
   public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event)
   {
      boolean result;

      switch (a_KeyCode)
      {
      // The call key is consumed with no action.
      case KeyEvent.KEYCODE_CALL:
         result = true;
         break;

      case KeyEvent.KEYCODE_BACK:
			this.finish();
         result = true;
			break;

      default:
			result = super.onKeyDown(a_KeyCode, a_Event);
         break;
      }

      return result;
   }

	@Override
	protected void onListItemClick(ListView l, View a_View, int a_Position,
			long a_Id) {

		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onListItemClick" + a_Position);
		}

		// The position is checked against the adapter's clone, which matches the rows shown.
		if (a_Position < l.getCount()) {
			ViewEntry entry = (ViewEntry) l.getItemAtPosition(a_Position);
			if (entry != null) {
				Intent intent = entry.intent;
				if (intent != null) {
					try {
						startActivity(intent);
						// The panel closes only after an activity is found; if none is found, the
						// error is logged and the panel stays open.
						finish();
					} catch (ActivityNotFoundException e) {
						Log
								.e("PHONEBOOK", TAG
										+ "No activity found for intent: "
										+ intent);
					}
				}
			}
		}
	}
	
	/**
	 * Returns one field of the requested kind, or null if every field is empty or none exist. A
	 * primary field ends the search at once. Otherwise the first non-empty field is kept and is
	 * replaced only by a later mobile one. For example, with home, mobile, and work in that order,
	 * home is taken, mobile replaces it, and work is skipped, so mobile is returned.
	 */
	public static final ViewEntry getContactPointInfos(Context context, ContactAccess contactAccess, 
			Uri contactUri, final int contactPointTypeAction) {
		ViewEntry res = null;
        ContactAccess.ContactFieldsIterator contactFieldsIterator = null;
        // An unrecognised action code leaves kinds at -1, and that value is passed to getAllFields
        // as it is.
        int kinds = -1;
		switch (contactPointTypeAction) {
		case ContactPointPanelActivity.CONTACT_POINT_ACTION_CALL:
			kinds = ContactAccess.KIND_PHONE;
			break;

		case ContactPointPanelActivity.CONTACT_POINT_ACTION_EMAIL:
			kinds = ContactAccess.KIND_EMAIL;
			break;

		case ContactPointPanelActivity.CONTACT_POINT_ACTION_TEXT:
			kinds = ContactAccess.KIND_PHONE;
			break;
		}
		contactFieldsIterator = contactAccess.getAllFields(
				ContactAccessFactory.create(context, contactUri), kinds, null);
		 // The finally block closes the iterator on every exit, including the early break for a
		 // primary field and any exception.
		 try
	      {
	         while (contactFieldsIterator.hasNext())
	         {
				final ContactField field = contactFieldsIterator.next();

				// Fields with empty data are skipped before any entry is built, so they can never
				// be returned.
				if (TextUtils.isEmpty(field.Data1)) {
					if (AppConfig.DEBUG) {
						Log
								.w("PHONEBOOK", TAG
										+ "empty number for phone ");
					}
		               continue;
		            }
	            ViewEntry data = new ViewEntry();

		                  data.label = contactAccess.getDisplayLabel(field.Kind, field.Type, field.Label).toString();
		                  data.data = field.Data1;
		                  data.id = field.Id;
		                  data.uri = field.FieldUri;
		                  data.kind = field.Kind;

						switch (contactPointTypeAction) {
						case ContactPointPanelActivity.CONTACT_POINT_ACTION_CALL:
		                     data.intent = new Intent( Intent.ACTION_CALL, Uri.fromParts("tel", field.Data1, null));
							break;

						case ContactPointPanelActivity.CONTACT_POINT_ACTION_EMAIL:
							data.intent = new Intent(Intent.ACTION_SENDTO, Uri
									.fromParts("mailto", field.Data1, null));
							break;

						case ContactPointPanelActivity.CONTACT_POINT_ACTION_TEXT:
							data.intent = new Intent(Intent.ACTION_SENDTO, Uri
									.fromParts("sms", field.Data1, null));
							break;
		               }
		                  // the primary field wins at once
		                  if (field.IsPrimary)
		                  {
		                  	res = data;
						// This break leaves the while loop, because the switch above has already
						// closed.
						break;
		                  }
		                  // otherwise keep the first field, replaced only by one of type 2
			                  if (res != null && field.Type != ContactAccess.TYPE_MOBILE)
			                  {
			                  	continue;
			                  }
		               res = data;
		         }
		         }
		         finally
		         {
		            contactFieldsIterator.close();
		         }
		         return res;
	
	}

    /**
     * Synchronized on the activity, the same monitor the clone blocks use, so a reader never sees
     * a half-rebuilt list. It runs on a background thread from reloadData and on the UI thread
     * from onContextItemSelected. ContentUris.parseId reads the URI's last path segment as a long.
     */
    private final synchronized void buildEntries()
    {
        mContactPointEntries.clear();
		ContactAccess contactAccess = ContactAccessFactory.create(this);
        ContactAccess.ContactFieldsIterator contactFieldsIterator = null;
        int kinds = -1;
		switch (mContactPointTypeAction)
		{
				case ContactPointPanelActivity.CONTACT_POINT_ACTION_CALL:
				kinds = ContactAccess.KIND_PHONE;  
				break ;
				
				case ContactPointPanelActivity.CONTACT_POINT_ACTION_EMAIL:
				kinds = ContactAccess.KIND_EMAIL;  
				break ;
				
				case ContactPointPanelActivity.CONTACT_POINT_ACTION_TEXT:
				kinds = ContactAccess.KIND_PHONE;  
				break ;
		}
		contactFieldsIterator = contactAccess.getAllFields(
				ContactAccessFactory.create(this, ContentUris.parseId(mContactUri)),
				kinds, null);
      try
      {
         while (contactFieldsIterator.hasNext())
         {
			final ContactField field = contactFieldsIterator.next();

			if (TextUtils.isEmpty(field.Data1)) {
				if (AppConfig.DEBUG) {
					Log.w("PHONEBOOK", TAG + "empty number for phone ");
				}
               continue;
            }

            ViewEntry data = new ViewEntry();

                  data.label = contactAccess.getDisplayLabel(field.Kind, field.Type, field.Label).toString();
                  data.data = field.Data1;
                  data.id = field.Id;
                  data.uri = field.FieldUri;
                  data.kind = field.Kind;
					// The raw field is kept so the context menu can flip its IsPrimary flag and
					// write it back.
					data.contactField = field;


					switch (mContactPointTypeAction) {
					case ContactPointPanelActivity.CONTACT_POINT_ACTION_CALL:
                     data.intent = new Intent( Intent.ACTION_CALL, Uri.fromParts("tel", field.Data1, null));
						break;

					case ContactPointPanelActivity.CONTACT_POINT_ACTION_EMAIL:
						data.intent = new Intent(Intent.ACTION_SENDTO, Uri
								.fromParts("mailto", field.Data1, null));
						break;

					case ContactPointPanelActivity.CONTACT_POINT_ACTION_TEXT:
						data.intent = new Intent(Intent.ACTION_SENDTO, Uri
								.fromParts("sms", field.Data1, null));
						break;
                  }
                  // Only the primary field gets the default-number icon; the others keep -1, which
                  // bindView treats as no drawable.
                  if (field.IsPrimary)
                  {
					data.primaryIcon = R.drawable.ic_default_number;
                  }

                   // Unlike getContactPointInfos, every non-empty field becomes a row, in iterator
                   // order.
                   mContactPointEntries.add(data);
            }
			}
		finally {
            contactFieldsIterator.close();
         }
	}
	
	/**
	 * Adapter over the cloned entry list it is given; the outer activity also reads that list
	 * directly from onContextItemSelected.
	 */
	private static final class ContactPointAdapter extends BaseAdapter 
	{
		private final Context mContext;
		private final ArrayList<ViewEntry> mContactPointEntries;

		ContactPointAdapter(Context context,
				final ArrayList<ViewEntry> contactPointEntries) {
			mContext = context;
			mContactPointEntries = contactPointEntries;
		}

	    /**
	     * A value of 1 gives a single line ellipsized at the end; any other value allows wrapping
	     * up to that many lines with no ellipsis.
	     */
	    private void setMaxLines(TextView textView, int maxLines)
	    {
	        if (maxLines == 1)
	        {
	            textView.setSingleLine(true);
	            textView.setEllipsize(TextUtils.TruncateAt.END);
	        }
	        else
	        {
	            textView.setSingleLine(false);
	            textView.setMaxLines(maxLines);
	            textView.setEllipsize(null);
	        }
	    }

	    protected void bindView(final View a_View, final ViewEntry entry)
	    {
	        final Resources resources = mContext.getResources();
	        // The ViewCache tag is set only in newView, so every view passed here must come from
	        // newView.
	        final ViewCache views = (ViewCache) a_View.getTag();

	        TextView label = views.label;
	        setMaxLines(label, entry.maxLabelLines);
	        label.setText(entry.label);

	        final ImageView presence = views.presence;
	        // Presence is hidden first so a recycled row does not keep an earlier icon; -1 means
	        // no icon.
	        presence.setVisibility(View.GONE);
	        if (entry.presenceIcon != -1)
	        {
	            presence.setBackgroundDrawable(resources.getDrawable(entry.presenceIcon));
	            presence.setVisibility(View.VISIBLE);
	        }

	        final TextView data = views.data;
	        if (data != null)
	        {
	            data.setText(entry.data);
	            setMaxLines(data, entry.maxLines);
	        }

	        // With primaryIcon at -1 the drawable stays null, which clears any right-hand drawable
	        // left on a recycled row.
	        Drawable primary = null;
	        if (entry.primaryIcon != -1) {
	            primary = resources.getDrawable(entry.primaryIcon);
	        }

	        if (data != null) {
	            data.setCompoundDrawablesWithIntrinsicBounds(null, null, primary, null);
	        }
	    }

		protected View newView(int position, final ViewGroup parent) {
			final ViewEntry entry = mContactPointEntries.get(position);
			final View v;
			// Label-only rows use another layout that may have no data view, which is why data is
			// null-checked in this class.
			if (entry.isLabelOnly) {
				v = mInflater.inflate(R.layout.view_contact_entry_only_label,
						parent, false);
			} else {
				v = mInflater.inflate(R.layout.view_contactpoint_entry, parent,
						false);
			}

			final ViewCache views = new ViewCache();
			views.label = (TextView) v.findViewById(R.id.label);
			views.data = (TextView) v.findViewById(R.id.data);
			views.separator = v.findViewById(R.id.separator_group);
			// Separator visibility is set here and again in getView for each position. bindView never
			// changes it.
			if (position == (getCount() - 1))
				views.separator.setVisibility(View.GONE);

			if (views.data != null) {
	            views.data.setCompoundDrawablePadding(3);
				setMaxLines(views.data, entry.maxLines);
			}

			views.presence = (ImageView) v.findViewById(R.id.presence);

			v.setTag(views);

			bindView(v, entry);

			return v;
		}  

		@Override
		public int getCount() {

			// The null check makes getCount return 0 and getItem return null if the adapter is
			// built without a list.
			return mContactPointEntries != null ? mContactPointEntries.size()
					: 0;
		}

		@Override
		public Object getItem(int position) {
			return mContactPointEntries != null ? mContactPointEntries
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so they do not identify contact fields.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View v;
			if (convertView == null) {
				v = newView(position, parent);
			} else {
				v = convertView;
			}
			bindView(v, mContactPointEntries.get(position));
			((ViewCache) v.getTag()).separator.setVisibility(
					position == (getCount() - 1) ? View.GONE : View.VISIBLE);
			return v;
		}

		static class ViewCache {
			public TextView label;

			public TextView data;

			public ImageView presence;

			public View separator;
		}

		private static final java.lang.String TAG = "ContactPointAdapter - ";
	}

    /**
     * For primaryIcon, presenceIcon, and actionIcon, -1 means no icon; maxLabelLines defaults to a
     * single ellipsized line.
     */
    public static final class ViewEntry extends ContactEntryAdapter.Entry {
        public int primaryIcon = -1;
        public Intent intent;
        public Intent auxIntent = null;
        public int presenceIcon = -1;
        public int actionIcon = -1;
        public String data2 = null;
		public boolean isLabelOnly = false;
		public int maxLabelLines = 1;
		public ContactField contactField;
	}

	/**
	 * Sets the list height to rows times (item height plus divider height), capped by the space
	 * between the radio group's top and the window bottom, minus a margin. For example, an item
	 * height of 50 and a divider of 2 with 4 rows wants 208. With a window of 800, the group's top
	 * at 600, and a margin of 20, the cap is 180, so the height becomes 180.
	 */
	private void updateListViewLayoutHeight(final int listViewEntriesNumber) {
		int dividerHeight;
		int wantedListViewHeight;
		int maxListViewHeight;

		Resources r = getResources();
		dividerHeight = r
				.getDimensionPixelSize(R.dimen.contact_point_panel_pad_divider_height);
		int itemHeight = r
				.getDimensionPixelSize(R.dimen.contact_point_panel_pad_item_height);
		wantedListViewHeight = listViewEntriesNumber
				* (itemHeight + dividerHeight);

		// get the vertical top position of the radiogroup below the listView
		int wantedTopPosition = 0;
		int[] locationInWindow = new int[2];
		View v_radiogGroupDown = findViewById(R.id.RadioGroupDown);
		v_radiogGroupDown.getLocationInWindow(locationInWindow);
		// Index 1 of getLocationInWindow's output is the view's y coordinate in the window.
		wantedTopPosition = locationInWindow[1];

		// get the window's height
		Display display = getWindowManager().getDefaultDisplay();
		int windowHeight = display.getHeight();

		// get the bottom margin from xml resource (we need to remove it from
		// the maxListViewHeight)
		int bottomMargin = 0;
		bottomMargin = r
				.getDimensionPixelSize(R.dimen.contact_point_panel_pad_list_bottom_margin);

		// calculate the listview's maxHeight
		maxListViewHeight = (windowHeight - wantedTopPosition) - bottomMargin;
		ListView listview = getListView();
		ViewGroup.LayoutParams layoutparams = listview.getLayoutParams();
		if (wantedListViewHeight > maxListViewHeight) {
			layoutparams.height = maxListViewHeight;
		} else {
			layoutparams.height = wantedListViewHeight;
		}
		listview.setLayoutParams(layoutparams);
	}

   @Override
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
   {
		// Adds a single item; onContextItemSelected does not check which item was chosen.
		menu.add(0, 0, 0, R.string.contactPad_menu_setAsPrimary);
	}

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
      // menuInfo.position is the long-pressed row. It matches an index in the adapter's clone,
      // which is the list iterated here.
      AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		ContactAccess contactAccess = ContactAccessFactory.create(this);
		int i = 0;
		// Every row's field is written back, with IsPrimary true only at the long-pressed index.
		// For example, with 3 rows and row 1 pressed, rows 0 and 2 become false, row 1 becomes
		// true, and updateField is called three times.
		for (ViewEntry entry : mContactPointAdapter.mContactPointEntries) {
			entry.contactField.IsPrimary = menuInfo.position == i;
			contactAccess.updateField(entry.contactField);
			i++;
		}
	    // The rebuild runs synchronously on the UI thread, then repeats the same clone, size, and
	    // adapter steps as reloadData's onPostExecute.
	    buildEntries();
		final ArrayList<ViewEntry> entries;
		synchronized (this) {
			entries = (ArrayList<ViewEntry>) mContactPointEntries.clone();
		}
		updateListViewLayoutHeight(entries.size());
        mContactPointAdapter = new ContactPointAdapter(this, entries);
        setListAdapter(mContactPointAdapter);
      return true;
   }

   // IListContainer implementation
   @Override
   public void changeCursor(Object tag, Cursor cursor)
   {

   }

   /**
    * Most container callbacks here are no-ops, because the list is driven by reloadData rather
    * than by cursors.
    */
   @Override
   public void endQueries(Object tag)
   {

   }

   @Override
   public BaseAdapter getAdapter(Object tag)
   {
      // This is null until the first reload or context-menu rebuild installs an adapter.
      return mContactPointAdapter;
   }

   @Override
   public Parcelable getListState(Object tag)
   {
      return null;
   }

   @Override
   public ListView getListView(Object tag)
   {
      return getListView();
   }

   @Override
   public boolean isFinishing(Object tag)
   {
      return this.isFinishing();
   }

   @Override
   public boolean isListHasFocus(Object tag)
   {
      // This always reports that the list has no focus, whatever the real focus state is.
      return false;
   }

   @Override
   public void setListFocus(Object tag, boolean focus)
   {

   }

   @Override
   public void setListState(Object tag, Parcelable listState)
   {

   }

   @Override
   public void setLoading(Object tag, boolean loading)
   {

   }

   private static final String TAG = "ContactPointPanelActivity - ";
}
