/*
 * Shows one contact's fields as a list, read through ContactAccess for the URI in the intent data
 * and sorted by a fixed kind order. The adapter picks an icon from each field's Type, or from its
 * Kind when the Type has none, renders birthdays with an age, and adds section headers before the
 * first address and the first info field. The list is rebuilt from a fresh query in each onResume,
 * so changes made in the edit screen or by the set-as-primary item appear on return. The call key
 * and the dialogs other than delete are handed to ContactCallTools, which receives the contact
 * handle in onCreate.
 */
package com.dalvato.phonebook.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.phonebook2.R;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccess.ContactField;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.tools.ContactCallTools;
import com.dalvato.tools.DateTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Class which manages the view contact activity
 *
 */
public class ContactViewActivity extends ListActivity {
	private static final String TAG = ContactViewActivity.class.getSimpleName() + " - ";

	private Uri mContactUri;
	private ContactAccess mContactAccess;
	/**
	 * Handle for the viewed contact; delete, field queries and ContactCallTools all act through
	 * it.
	 */
	private ContactHandle mContactHandle;
    private ContactCallTools mContactCallTools;


	/**
	 * ContactField comparator, ordering the fields by kind
	 */
	private static Comparator<ContactAccess.ContactField> sContactFieldComparator =
		new Comparator<ContactAccess.ContactField>() {
			// Returns the difference of the two sort ranks; ranks lie between 0 and 1000, so the
			// subtraction cannot overflow.
			@Override
			public int compare(final ContactAccess.ContactField field1, final ContactAccess.ContactField field2) {
				int order1 = getOrder(field1.Kind);
				int order2 = getOrder(field2.Kind);

		        return order1 - order2;
	        }

			// Maps a kind to its rank, for example kind 8 to 0 and kind 32 to 7; any kind not
			// listed gets 1000 and sorts after all listed ones.
			private int getOrder(final int type) {
				int order = 1000;

				switch (type) {
				case 8:
					order = 0;
					break;

				case 16:
					order = 1;
					break;

				case 1:
					order = 2;
					break;

				case 4:
					order = 3;
					break;

				case 512:
					order = 4;
					break;

				case 2:
					order = 5;
					break;

				case 1024:
					order = 6;
					break;

				case 32:
					order = 7;
					break;
				default:
					break;
				}

				return order;
			}
		};

    @Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.contact_view);

		mContactAccess = ContactAccessFactory.create(this);
		mContactUri = getIntent().getData();
		// The handle is built from the URI read just above, so the intent must carry data.
		mContactHandle = ContactAccessFactory.create(this, mContactUri);

		getListView().setOnCreateContextMenuListener(this);

    	mContactCallTools = new ContactCallTools(this);
    	// ContactCallTools needs the handle before the call key or any of its dialogs is used.
    	mContactCallTools.setContactHandle(mContactHandle);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A new adapter on every resume keeps the list in step with edits made while the activity
		// was paused.
		setListAdapter(new ViewContactAdapter(getContactInfo()));
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.contact_view, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_edit:
				editContact();
				break ;
            case R.id.menu_delete:
                // The dialog is built once by onCreateDialog and reused by later showDialog calls.
                showDialog(DIALOG_DELETE);
                break;
		}

		return false;
	}

	/*
	 * edit 
	 */
	private void editContact() {
		startActivity(new Intent(Intent.ACTION_EDIT, mContactUri, this, EditContactActivity.class));
	}

    private static final int DIALOG_DELETE = 0;

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog result;
		switch (id) {
        case DIALOG_DELETE:
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(R.string.action_contact_delete);
            alertDialog.setPositiveButton(R.string.question_response_yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // After the contact is deleted the activity finishes, since the list would
                    // show a contact that no longer exists.
                    mContactAccess.delete(mContactHandle);
                    finish();
                }

            });
            alertDialog.setNegativeButton(R.string.question_response_no, null);

            result = alertDialog.create();
            break;
    	default:
    		// Every dialog id other than the delete dialog is built by ContactCallTools, with the
    		// call button label.
    		result = mContactCallTools.onCreateDialog(id, getString(R.string.btn_call));
    		break;
    	}
    	return result;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View,
	 *      android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		final AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

        final ContactField field = (ContactField) getListAdapter().getItem(adapterInfo.position);

        // Only fields of kinds 1, 16 and 2 get the single set-as-primary item; other kinds add
        // nothing.
        if (field.Kind == 1
        		|| field.Kind == 16
        		|| field.Kind == 2) {
        	menu.add(0, 0, 0, R.string.contactPad_menu_setAsPrimary);
        }
	}

    /**
     * {@inheritDoc}
     *
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final ContactField field = (ContactField) getListAdapter().getItem(adapterInfo.position);

        // Only one context item is ever added, so any selection marks the pressed field primary
        // and saves it; the list shows the change after the next rebuild in onResume.
        field.IsPrimary = true;

        mContactAccess.updateField(field);

        return true;
    }

	public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
		boolean result;
		switch (keyCode) {
			case KeyEvent.KEYCODE_CALL:
			{
				// The call key is consumed and ContactCallTools places the call.
				mContactCallTools.call();
			}
			result = true;
			break;

			default:
			    result = super.onKeyDown(keyCode, keyEvent);
			    break;
		}

		return result;
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		final ContactField field = (ContactField) getListAdapter().getItem(position);

		// ContactCallTools decides what to start for the tapped field.
		ContactCallTools.startActivity(this, field);
	}

	private ArrayList<ContactField> getContactInfo() {
		ArrayList<ContactAccess.ContactField> res;

		// Fields are requested with the selector 1599L, and the iterator is closed in finally even
		// if reading fails.
		ContactAccess.ContactFieldsIterator contactFieldsIterator = mContactAccess.getFields(
				mContactHandle,
				1599L);

		try {
			res = new ArrayList<ContactAccess.ContactField>(contactFieldsIterator.getCount());

			while (contactFieldsIterator.hasNext()) {
				res.add(contactFieldsIterator.next());
			}

			// Collections.sort is stable, so fields of the same kind keep the order the iterator
			// gave them.
			Collections.sort(res, sContactFieldComparator);

		} finally {
			if (contactFieldsIterator != null) {
				contactFieldsIterator.close();
			}
		}
		
		return res;
	}

	/**
	 * Builds rows from contact_view_item, reusing recycled views, so each call resets the icon,
	 * text, map icon, separator and height.
	 */
	private class ViewContactAdapter extends ArrayAdapter<ContactAccess.ContactField> {

		private final Context mContext;
		private final LayoutInflater mLayoutInflater;

		public ViewContactAdapter(final ArrayList<ContactField> objects) {
			super(ContactViewActivity.this, 0, objects);

			mContext = ContactViewActivity.this;

			mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			final ContactField item = getItem(position);

			View res;
			if (convertView == null) {
				res = mLayoutInflater.inflate(R.layout.contact_view_item, parent, false);
			} else {
				res = convertView;
			}

			final TextView separator = (TextView) res.findViewById(R.id.separator);
			final TextView data = (TextView) res.findViewById(R.id.data);

			final ImageView icon = (ImageView) res.findViewById(R.id.icon);
			// A Type of 1, 2 or 3 picks the icon; any other Type falls back to the Kind, and an
			// unknown Kind clears the icon so a recycled row shows none.
			switch (item.Type) {
	        case 1:
                icon.setImageResource(R.drawable.icon_small_home);
	        	break;

	        case 2:
                icon.setImageResource(R.drawable.icon_small_mobile);
	        	break;

	        case 3:
                icon.setImageResource(R.drawable.icon_small_work);
	        	break;

	        default:
	        	switch (item.Kind) {
	        	case 1:
	        	case 2:
	        	case 4:
                    icon.setImageResource(R.drawable.icon_small_default_email);
	        	    break;

	        	case 16:
	        		icon.setImageResource(R.drawable.icon_small_mobile);
	        		break;

	        	case 32:
	        		icon.setImageResource(R.drawable.icon_small_note);
	        		break;

	        	case 8:
	        		icon.setImageResource(R.drawable.icon_small_work);
	        		break;

	        	case 512:
	        		icon.setImageResource(R.drawable.icon_small_website);
	        		break;

	        	case 1024:
	        		icon.setImageResource(R.drawable.icon_small_birthday);
	        		break;

	        	default:
	        		icon.setImageDrawable(null);
	        		break;
	        	}
	        	break;
            }


			switch (item.Kind) {
			case 1024:
				// Birthdays are parsed as yyyy-MM-dd and shown without the year, followed by the
				// age; text that fails to parse is shown raw.
				final SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd");
				Date birthdate = null;
				try {
					birthdate = dateParser.parse(item.Data1);
				} catch (final ParseException e) {
					Log.w("PHONEBOOK", TAG + "unparseable birthday: " + item.Data1);
				}
	    		if (birthdate == null) {
	    			data.setText(item.Data1);
	    		} else {
	    			final String birthdayStr = DateUtils.formatDateTime(
	    					mContext, birthdate.getTime(), DateUtils.FORMAT_NO_YEAR);
	    			final String age = DateTools.getAgeStr(mContext, birthdate);
	    			data.setText(new StringBuilder().append(birthdayStr).append(" - ").append(age).toString());
	    		}
				break;

			default:
				data.setText(item.Data1);
				break;
			}


			final View mapIcon = res.findViewById(R.id.mapIcon);
			// Only address rows (kind 2) show the map icon.
			mapIcon.setVisibility(item.Kind == 2 ? View.VISIBLE : View.GONE);

			boolean showSeparator = false;

			if (item.Kind == 2) {
				separator.setText(R.string.newContact_title_addresses);

				// The header shows only on the first row of a run: for kinds 16, 2, 2 at positions
				// 0 to 2, position 1 shows it and position 2 does not.
				if (position > 0) {
					final ContactField previousItem = getItem(position - 1);

					showSeparator = previousItem.Kind != 2;
				} else {
					showSeparator = true;
				}
			}

			// Kinds 1024 and 32 sort next to each other, so one info header covers both.
			if (item.Kind == 1024
					|| item.Kind == 32) {
				separator.setText(R.string.newContact_title_info);

				if (position > 0) {
					final ContactField previousItem = getItem(position - 1);

					showSeparator = previousItem.Kind != 1024
						&& previousItem.Kind != 32;
				} else {
					showSeparator = true;
				}
			}

			separator.setVisibility(showSeparator ? View.VISIBLE : View.GONE);
			// Rows with a header get the taller minimum height so the header does not crowd the
			// data.
			res.setMinimumHeight(mContext.getResources().getDimensionPixelSize(
					showSeparator
					? R.dimen.contact_view_item_with_separator
					: R.dimen.contact_view_item_without_separator));

			return res;
		}
	}
}
