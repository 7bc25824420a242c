/*
 * Shows one contact's fields as a list and starts an action for the field the user picks. onCreate
 * resolves the contact from the intent's data URI, or switches to an "unknown contact" layout when
 * there is none. Each onResume rebuilds the list: getContactFields collects phone numbers without
 * duplicates plus a second field kind and sorts them by kind. getContactElements then marks where
 * section headers go. ViewContactAdapter draws each row through its element and shows or hides the
 * header. A click or the call key passes the row's ContactField to ContactCallTools.startActivity.
 */
package com.dalvato.contactui;

import android.app.ListActivity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccess.ContactField;
import com.dalvato.contact.ContactAccess.ContactFieldsIterator;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook2.R;
import com.dalvato.tools.ContactCallTools;
import com.dalvato.tools.DateTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Activity used to view the information of a contact
 */
public class ContactViewActivity extends ListActivity {
	/**
	 * View type id that every ContactFieldContactElement reports; it must stay below
	 * FIELD_VIEW_TYPE_COUNT, which the adapter returns as its type count.
	 */
	protected final static int CONTACT_FIELD_VIEW_TYPE = 0;
	protected final static int FIELD_VIEW_TYPE_COUNT = 1;
	/**
	 * Layout passed to setContentView when the intent has no data URI.
	 */
	protected int mUnknownContactLayoutResId;
	/**
	 * Set only when there is no contact URI; onResume and onKeyDown then skip all list handling.
	 */
	protected boolean mUnknownContact;
    protected Uri mContactUri;
	protected ContactAccess mContactAccess;
	protected ContactHandle mContactHandle;
	protected ContactCallTools mContactCallTools;
	/**
	 * Parses stored birthdays in the "yyyy-MM-dd" form before they are shown as a date plus age.
	 */
	private SimpleDateFormat mBirthdaySimpleDateFormat;

	private static final String TAG = ContactViewActivity.class.getSimpleName()+" - ";
	private LayoutInflater mLayoutInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContactUri = getIntent().getData();
        // With no URI, no access objects, inflater or list setup are created, so every later path
        // must check mUnknownContact first.
        if (mContactUri  == null) {
        	mUnknownContact = true;
        	setContentView(mUnknownContactLayoutResId);

        } else {
        	setContentView(R.layout.contact_view);
        	mContactAccess = ContactAccessFactory.create(this);
    		mContactHandle = ContactAccessFactory.create (this, mContactUri);
    		// A RawContactId of -1 means the URI did not resolve to a raw contact; the user sees a
    		// toast and the activity is asked to finish.
    		if (mContactHandle.RawContactId == -1L) {
				Toast.makeText(this, R.string.unknown_contact, Toast.LENGTH_SHORT).show();
				finish();
			}
			// Registers the activity as the context menu listener for the rows.
			getListView().setOnCreateContextMenuListener(this);
			mContactCallTools = new ContactCallTools(this);
			mContactCallTools.setContactHandle(mContactHandle);
			
	        mLayoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        mBirthdaySimpleDateFormat = new SimpleDateFormat ("yyyy-MM-dd");
		}
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is rebuilt on every resume, so changes made while the activity was hidden
        // show up when it returns.
        if (!mUnknownContact)
        	setListAdapter(new ViewContactAdapter(getContactElements(), getViewTypeCount()));
    }
    
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (mUnknownContact)
			result = super.onKeyDown(keyCode, event);
		else {
			// The call key is always consumed here, even when no row is selected or the row is not
			// a contact field; other keys go to the framework.
			if (keyCode == KeyEvent.KEYCODE_CALL) {
				int pos = getSelectedItemPosition();
				// getSelectedItemPosition is negative when nothing is selected, for example in
				// touch mode, so the call key then does nothing.
				if (pos >= 0) {
					Object item = getListAdapter().getItem(getSelectedItemPosition());
					if (item != null && item instanceof ContactFieldContactElement) {
						ContactField contactField =  ((ContactFieldContactElement)item).getContactField();
						ContactCallTools.startActivity(this, contactField);
					}
				}
				result = true;
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		}
		return result;
	}
    
    
	/**
	 * Builds the unsorted field list from two queries and sorts it once at the end. Empty Data1
	 * values are dropped from both queries.
	 */
	protected ArrayList<ContactField> getContactFields() {
		// Phone numbers, without duplicates
		ContactFieldsIterator it = mContactAccess.getAllFields(mContactHandle, 
        			 ContactAccess.KIND_PHONE, null);

		ArrayList<ContactField> res;
		try {
			// getCount only sizes the list up front; a repeated number can leave it with fewer
			// entries.
			res = new ArrayList<ContactField>(it.getCount());
			while(it.hasNext()) {
				ContactField contactField = it.next();
				if (!TextUtils.isEmpty(contactField.Data1)) {
					boolean found = false;
					// A number is kept only if PhoneNumberUtils.compare matches none already kept,
					// so the same number stored in two formats shows once. The first one seen
					// stays.
					for(ContactField field:res) {
						if (PhoneNumberUtils.compare(field.Data1, contactField.Data1)) {
							found = true;
							break;
						}
					}
					if (!found)
						res.add(contactField);
				}

			}
		} finally {
			if (it != null)
				it.close();
		}



		// Fields of a second kind, given by a numeric kind code, are appended without the
		// duplicate check that phone numbers get.
		it = mContactAccess.getAllFields(mContactHandle,
		     		 1583L, null);
		
		try {
			while(it.hasNext()) {
				ContactField contactField = it.next();
				if (!TextUtils.isEmpty(contactField.Data1))
					res.add(contactField);
			}
		} finally {
			if (it != null)
				it.close();
		}
		
		// Collections.sort is stable, so fields of the same kind keep their query order. Phone
		// numbers, for example, stay in iterator order.
		Collections.sort(res, sContactFieldComparator);
		return res;
	}

	protected int getViewTypeCount() {
		return FIELD_VIEW_TYPE_COUNT;
	}

    /**
     * Wraps each sorted field in a row element and gives a header to the first row of each
     * section. Example: kinds [PHONE, POSTAL, POSTAL, BIRTHDAY, NOTE] give the addresses header on
     * the first POSTAL and the info header on BIRTHDAY. NOTE gets none, because it follows
     * BIRTHDAY.
     */
    protected ArrayList<ContactElement> getContactElements() {
    	ArrayList<ContactField> contactFields = getContactFields();

    	ArrayList<ContactElement> res = new ArrayList<ContactElement>(contactFields.size());
    	ContactAccess.ContactField previous = null;
    	for(ContactAccess.ContactField contactField:contactFields) {
    		String separatorText = null;
    		if (contactField.Kind == ContactAccess.KIND_POSTAL) {
    			// The check relies on the sort having put all postal fields next to each other;
    			// unsorted input would repeat the header.
    			if (previous == null || previous.Kind != ContactAccess.KIND_POSTAL)
    				separatorText = getString(R.string.newContact_title_addresses);
    		} else if ( ((contactField.Kind == ContactAccess.KIND_BIRTHDAY ||
					contactField.Kind == ContactAccess.KIND_NOTE)) 
	    		&& (previous == null
					|| (previous.Kind != ContactAccess.KIND_BIRTHDAY
					&& previous.Kind != ContactAccess.KIND_NOTE))) {
	    		separatorText = getString(R.string.newContact_title_info);
    		}
			// previous tracks the last row's kind so the next field can tell whether a new section
			// starts.
			previous = contactField;
    		res.add(new ContactFieldContactElement(contactField, separatorText));
    	}
    	return res;

    }
    
    // Display order of the fields, by kind
    private static Comparator<ContactField> sContactFieldComparator = new Comparator<ContactField>() {
    	// Returns the rank of a kind; unknown kinds get 1000 so they sort after all listed ones.
    	private int getOrder(int contactFieldKind) {
			int order;
			switch (contactFieldKind) {
			case ContactAccess.KIND_ORGANIZATION:
				order = 0;
				break;
			case ContactAccess.KIND_PHONE:
				order = 1;
				break;
			case ContactAccess.KIND_EMAIL:
				order = 2;
				break;
			case ContactAccess.KIND_IM:
				order = 3;
				break;
			case ContactAccess.KIND_WEBSITE:
				order = 4;
				break;
			case ContactAccess.KIND_POSTAL:
				order = 5;
				break;
			case ContactAccess.KIND_BIRTHDAY:
				order = 6;
				break;
			case ContactAccess.KIND_NOTE:
				order = 7;
				break;
			default:
				order=1000;
			}
			return order;
		}
    	public int compare(ContactField contactField1, ContactField contactField2) {

			// A negative difference puts field 1 first. Example: PHONE (1) against POSTAL (5)
			// gives -4, so phones come before addresses. The ranks are small, so the subtraction
			// cannot overflow.
			return getOrder(contactField1.Kind) - getOrder(contactField2.Kind);
		}
	};
	
	/**
	 * One list row: supplies its own view, view type, header text (null for none) and whether it
	 * can be clicked.
	 */
	protected interface ContactElement {
		public String getSeparatorText();
		public boolean isSelectable();
		public View getView(int position, View convertView, ViewGroup parent);
		public int getItemViewType();
	}

	/**
	 * Row for one ContactField; it draws icon and text and exposes the field to click and call-key
	 * handling.
	 */
	protected class ContactFieldContactElement implements ContactElement {
        private final ContactField mContactField;
        private final String mSeparatorText;
        public ContactFieldContactElement(ContactField contactField, String separatorText) {
        	super();
        	mContactField = contactField;
        	mSeparatorText = separatorText;

        }


		public int getItemViewType() {
			return CONTACT_FIELD_VIEW_TYPE;
		}
        
        public ContactField getContactField() {
			return mContactField;
		}

        public boolean isSelectable() {
        	return true;
        }
        
		/**
		 * Reuses convertView when the list passes one in, so every child view must be set on every
		 * call. That is why each switch branch, including the defaults, sets the icon.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
	        View res;
	        if (convertView == null) {
	        	res = mLayoutInflater.inflate (R.layout.contact_view_item, parent, false);
	        } else
	        	res = convertView;
	        TextView data = (TextView)res.findViewById(R.id.data);
	        ImageView icon = (ImageView)res.findViewById(R.id.icon);
	        
	        // The icon is chosen by the field's Type first; the switch on Kind is used only when
	        // the Type is none of the listed ones.
	        switch (mContactField.Type) {
	        	case ContactAccess.TYPE_HOME:
	        		icon.setImageResource(R.drawable.icon_small_home);
	        		break;
	        	case ContactAccess.TYPE_MOBILE:
	        	case ContactAccess.TYPE_FAX_WORK:
	        	case ContactAccess.TYPE_FAX_HOME:
	        		icon.setImageResource(R.drawable.icon_small_mobile);
	        		break;
	        	case ContactAccess.TYPE_WORK:
	        		icon.setImageResource(R.drawable.icon_small_work);
	        		break;
	        	default:
	        		switch (mContactField.Kind) {
	        		case ContactAccess.KIND_EMAIL:
	        		case ContactAccess.KIND_IM:
	        			icon.setImageResource(R.drawable.icon_small_default_email);
	        			break;
	        		case ContactAccess.KIND_POSTAL:
	        			icon.setImageResource(R.drawable.icon_small_home);
	        			break;
	        		case ContactAccess.KIND_ORGANIZATION:
	        			icon.setImageResource(R.drawable.icon_small_work);
	        			break;
	        		case ContactAccess.KIND_PHONE:
	        			icon.setImageResource(R.drawable.icon_small_mobile);
	        			break;
	        		case ContactAccess.KIND_NOTE:
	        			icon.setImageResource(R.drawable.icon_small_note);
	        			break;
	        		case ContactAccess.KIND_WEBSITE:
	        			icon.setImageResource(R.drawable.icon_small_website);
	        			break;
	
	        		default:
	        			icon.setImageDrawable(null);
	        		}
	        }
	    
	        switch (mContactField.Kind) {
        		case ContactAccess.KIND_ORGANIZATION:
        			// An organization shows Data1 alone, or "Data1, Data2" when Data2 is set.
        			if (!TextUtils.isEmpty(mContactField.Data2)) {
    		        	data.setText(mContactField.Data1 + ", " + mContactField.Data2);
	        		} else {
		        		data.setText(mContactField.Data1);
	        		}
	        		break;
	        	case ContactAccess.KIND_BIRTHDAY:
    		        // A birthday always gets the birthday icon, replacing whatever the Type and
    		        // Kind switches chose above.
    		        icon.setImageResource(R.drawable.icon_small_birthday);
    				Date birthdate = null;
	        		try {
	        			birthdate = mBirthdaySimpleDateFormat.parse(mContactField.Data1);
	        		} catch (ParseException e) {
	        			Log.w("PHONEBOOK", TAG+"unparseable birthday: "+mContactField.Data1);
	        		}
	        		// If parsing fails, the raw stored text is shown unchanged; otherwise the date
	        		// is shown without the year, followed by the age from DateTools.
	        		if (birthdate == null)
			        	data.setText(mContactField.Data1);
	        		else {
	        			String birthdayStr = DateUtils.formatDateTime(ContactViewActivity.this, 
	        				  					birthdate.getTime(), DateUtils.FORMAT_NO_YEAR);
	        			String age = DateTools.getAgeStr(ContactViewActivity.this, birthdate);
	        			data.setText(birthdayStr+" - "+age);
	        		}
	        		break;
	        	default:
	        		data.setText(mContactField.Data1);
	        }
	    
	        // The map icon appears only on postal rows and is hidden otherwise, so a reused row
	        // cannot keep it.
	        res.findViewById(R.id.mapIcon).setVisibility((mContactField.Kind == ContactAccess.KIND_POSTAL) ?
	        												View.VISIBLE : View.GONE);

			return res;
		}
		@Override
		public String getSeparatorText() {
			return mSeparatorText;
		}
    }
	
	/**
	 * Read once by each new adapter; when false, rows are drawn without touching the separator
	 * view.
	 */
	protected boolean wantSeparators() {
    	return true;
    }
    
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) {
		// Only contact field rows start an action; any other element type is ignored.
		Object item = getListAdapter().getItem(position);
		if (item instanceof ContactFieldContactElement) {
			ContactField contactField = ((ContactFieldContactElement)item).getContactField();
			ContactCallTools.startActivity(this, contactField);
		}
	}

    /**
     * Delegates view creation, view types and enabled state to each ContactElement and adds the
     * section header on top.
     */
    private class ViewContactAdapter extends ArrayAdapter<ContactElement> {
		private final int mViewTypeCount;
		private final boolean mWantSeparators;

		public int getViewTypeCount() {
			return mViewTypeCount;
		}

	    public int getItemViewType(int a_Position) {
	    	ContactElement contactElement = getItem (a_Position);
	        return contactElement.getItemViewType();
        }
        
	 	/**
	 	 * Returning false makes the list ask isEnabled for each row, so an element's isSelectable
	 	 * decides whether it can be clicked.
	 	 */
	 	public boolean areAllItemsEnabled() {
	        return false;
	    }

	    @Override
	    public boolean isEnabled(int a_Position) {
	        return getItem (a_Position).isSelectable();
	    }


		public ViewContactAdapter(ArrayList<ContactElement> objects, int viewTypeCount) {
			// The resource id 0 is never inflated, because getView below is overridden and never
			// calls the superclass version.
			super(ContactViewActivity.this, 0, objects);
			mViewTypeCount = viewTypeCount;
			mWantSeparators = wantSeparators();
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactElement contactElement = getItem(position);
			View res = contactElement.getView(position, convertView, parent);
			// Both branches set the separator's visibility and the row's minimum height, so a
			// reused row never keeps the previous row's header or height.
			if (mWantSeparators) {
				TextView separator = (TextView)res.findViewById(R.id.separator);
				String separatorText = contactElement.getSeparatorText();
				if (separatorText != null) {
					separator.setText(separatorText);
					separator.setVisibility(View.VISIBLE);
					res.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.contact_view_item_with_separator));
				} else {
					separator.setVisibility(View.GONE);
					res.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.contact_view_item_without_separator));
				}

			}
			return res;
		}
    }


}
