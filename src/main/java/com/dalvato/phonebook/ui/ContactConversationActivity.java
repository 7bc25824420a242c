package com.dalvato.phonebook.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.service.PBMessageManager;
import com.dalvato.phonebook.im.ui.IListContainer;
import com.dalvato.phonebook.im.ui.IMBaseActivity;
import com.dalvato.phonebook.widget.BNavBar;
import com.dalvato.phonebook2.R;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.service.event.Event;
import com.dalvato.service.event.TEvent;
import com.dalvato.service.im.provider.ContactInfoTools;

/**
 * Activity that displays the conversation with a contact.
 */
public class ContactConversationActivity extends IMBaseActivity implements
		View.OnCreateContextMenuListener, View.OnClickListener,
		ContactMessageEventAdapter.SetOnClickListenerActionButton,
		BNavBar.OnNavBarButtonClickListener, IListContainer { 

	/**
	 * Tag for Logger
	 */
	private static final String TAG = "ContactConversationActivity - ";

	public static final int REQUEST_MESSAGE_TYPE = 99;
	public static final int MESSAGE_TYPE_PHONEBOOK_INDEX = 1;

	/**
	 * ContactMessageEventAdapter
	 */
	private ContactMessageEventAdapter mConversationAdapter;

	/**
	 * Contact URI received in the intent.
	 */
	private Uri mUri = null;

	/**
	 * The Edit Text where the message is set
	 */
	private TextView mEditTextMessage;
	
	/**
	 * The Button used to send the message
	 */
	private Button mButtonSendMessage;

	/**
	 * Key used to save the message being typed in the instance state
	 */
	public static final String MESSAGE = "mMessage";
	
	/**
	 * the current MSISDN value
	 */
	private String mStrCurrentMSISDN = null;
	
	/**
	 * Intent extra holding the MSISDN
	 */
	public static final String MSISDN = "MSISDN";

	/**
	 * a flag to check whether the contact is registered in the DB
	 */
	private boolean mIsContactRegistred;

	/**
	 * Relative layout containing all UI Items for conversation
	 */
	private ViewGroup mConversationLayout;

	/**
	 * Relative layout containing UI items to invite contact
	 */
	private ViewGroup mInviteContactLayout;

	/**
	 * Button used to invite the contact
	 */
	private Button mButtonInviteContact;

	/**
	 * View used to display messages in the conversation view.
	 */
	private ListView mConversationListView;
	
	/**
	 * Text displayed when list is empty
	 */
	private TextView mEmptyListTextView;

	/**
	 * Query handler to perform async query
	 */
	private ContactMessageEventQueryHandler mMessageEventQueryHandler;

	/**
	 * the current Contact Name
	 */
	private String mContactName = "";
	
	/**
	 * Contact JID
	 */
	private String mContactJID = "";
	private ContactHandle mContactHandle;
	private ContactAccess mContactAccess;

	/**
	 * Indicates we are already monitoring content resolver.
	 */
	private boolean mObserverRegistered;

	/** android.app.Activity method */
	@Override
	public void onCreate(Bundle icicle) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onCreate");

		super.onCreate(icicle);
		if (AppConfig.DEBUG) {
			if (icicle == null) {
				Log.v("PHONEBOOK", TAG + "onCreate, null");
			} else {
				Log.v("PHONEBOOK", TAG + "onCreate");
			}
		}

		// Window features must be requested before setContentView, or Android throws a runtime
		// exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (AppConfig.ENABLE_CHAT) {
			setContentView(R.layout.contact_conversation);

			misContentOserverActivated = true;
			mObserverRegistered = false;

			mContactAccess = ContactAccessFactory.create(this);

			mUri = getIntent().getData();
			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onCreate mUri " + mUri.toString());
			mContactHandle = ContactAccessFactory.create(this, mUri);
			mContactName = mContactAccess.getName(mContactHandle);
			// The flag is set only here and is false by default. An id of 0 or less leaves the
			// contact unregistered, and enableNormalLayout then shows the invite layout.
			if (ContactInfoTools.getContactInfoId(this, mContactHandle) > 0) {
				mIsContactRegistred = true;
			}

			mStrCurrentMSISDN = getIntent().getStringExtra(MSISDN);
			// An MSISDN passed in the intent takes precedence. A missing or empty extra falls back
			// to the contact's main phone, and stays null if the contact has none.
			if (TextUtils.isEmpty(mStrCurrentMSISDN)) {
				setDefaultMsIsdn();
			}

			mConversationLayout = (RelativeLayout) findViewById(R.id.conversation_layout);
			mConversationListView = (ListView) findViewById(R.id.conversation_list);
			mButtonSendMessage = (Button) findViewById(R.id.conv_send);
			mEditTextMessage = (TextView) findViewById(R.id.conv_field);
			
			mButtonSendMessage.setOnClickListener(this);
			
			mConversationAdapter = new ContactMessageEventAdapter(this,
					R.layout.contact_conversation_list_item, null, mContactName, this);

			mConversationListView.setOnCreateContextMenuListener(this);
			// Rows are stacked from the bottom, so the newest messages stay in view when the list
			// is shorter than the screen.
			mConversationListView.setStackFromBottom(true);

			mConversationLayout.setVisibility(View.VISIBLE);
			
			setupRegistrationViews();

			mInviteContactLayout = (ViewGroup) findViewById(R.id.invite_layout);
			mButtonInviteContact = (Button) findViewById(R.id.buttonInvite);
			mButtonInviteContact.setOnClickListener(this);
		}
	}

	/** android.app.Activity method */
	@Override
	protected void onResume() {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onResume");

		super.onResume();
		
		if (AppConfig.ENABLE_CHAT) {

			if (mConversationAdapter != null) {
				Cursor cursor = mConversationAdapter.getCursor();
				// A cursor's observable throws IllegalStateException if the same observer is
				// registered twice. onResume runs on every return to the screen, so the flag
				// guards against a second registration on a cursor that still has it.
				if ((cursor != null) && (!mObserverRegistered)) {
					cursor.registerContentObserver(mObserver);
					mObserverRegistered = true;
				}
			}

			// The list is requeried on every resume, so messages stored while the screen was
			// paused show up.
			dataChanged(true);
		}

	}

	@Override
	protected void onPause() {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onPause");
		
		super.onPause();
		
		if (AppConfig.ENABLE_CHAT) {

			try {
				
				if (mMessageEventQueryHandler != null) {
					// Cancel any pending queries
					mMessageEventQueryHandler.cancelQueries();
				}

				if (mConversationAdapter != null) {
					// Clean-up tasks
					Cursor cur = mConversationAdapter.getCursor();
					if (cur != null) {
						if (mObserverRegistered) {
							cur.unregisterContentObserver(mObserver);
							mObserverRegistered = false;
						}
						// onPause only deactivates the cursor, so the adapter still holds a usable
						// cursor object. onDestroy is where it is closed. The requery started in
						// onResume replaces it through changeCursor.
						cur.deactivate();
					}
				}
			} catch (Exception err) {
				if (AppConfig.DEBUG) Log.e(TAG, err.getMessage());
			}
		}
		
	}

	/** android.app.Activity method */
	@Override
	protected void onDestroy() {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onDestroy");

		if (AppConfig.ENABLE_CHAT) {
			if (mMessageEventQueryHandler != null) {
				// Cancel any pending queries
				mMessageEventQueryHandler.cancelQueries();
			}

			if (mConversationAdapter != null) {
				// Clean-up tasks
				Cursor cur = mConversationAdapter.getCursor();
				if (cur != null) {
					if (mObserverRegistered) {
						cur.unregisterContentObserver(mObserver);
						mObserverRegistered = false;
					}
					cur.close();
		}
		}
		}
	
		super.onDestroy();
	
	}

	/** android.app.Activity method */
	@Override
	protected void onSaveInstanceState(Bundle outstate) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onSaveInstanceState");
		
		if (AppConfig.ENABLE_CHAT) {
			String currentMessage = mEditTextMessage.getText().toString();

			// Only non-empty text is saved, so an empty field leaves no MESSAGE key in the bundle.
			if ((currentMessage != null)
					&& (!TextUtils.isEmpty(currentMessage)))
				outstate.putString(MESSAGE, currentMessage);
		
		}

		super.onSaveInstanceState(outstate);
	
	}

	/** android.app.Activity method */
	@Override
	protected void onRestoreInstanceState(Bundle onstate) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onRestoreInstanceState");
		
		// The key is absent when nothing was typed, so the field is left untouched then.
		if (AppConfig.ENABLE_CHAT && onstate.containsKey(MESSAGE)) {
			mEditTextMessage.setText(onstate.getString(MESSAGE));
		}

		super.onRestoreInstanceState(onstate);
	}

	/** android.view.View.onClickListener method */
	@Override
	public void onClick(View v) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onClick");

		if (mConversationAdapter != null) {
			// Look up the view cache of the clicked view.
			mConversationAdapter.findCacheForView(v);
	
			// Perform the operation associated with this button.
			switch (v.getId()) {
			case R.id.conv_send:
				String strTextToSend = mEditTextMessage.getText().toString();
		
				if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onClick conv_send " + strTextToSend);
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// The keyboard is hidden before the empty check, so it closes even when nothing is
				// sent.
				imm.hideSoftInputFromWindow(mEditTextMessage.getWindowToken(), 0);
				
				if (!TextUtils.isEmpty(strTextToSend)) {
					// The insert must come first, because sendMessage needs the new row id taken
					// from the returned URI. A failed insert returns null, and sendMessage then
					// only logs. The field is cleared and the list requeried either way.
					Uri oUri = insertMessageDatabase(strTextToSend,
							mStrCurrentMSISDN,
							102);
					sendMessage(oUri);
					mEditTextMessage.setText("");
				
					dataChanged(true);
				}
				break;
			
			// invite button
			case R.id.buttonInvite:
				if (AppConfig.DEBUG) Log.w("PHONEBOOK", TAG + "buttonInvite: not implemented yet");
				break;
			
			// registration buttons from super-class
			case R.id.buttonConnect:
				super.onClick(v);
				break;
			case R.id.buttonRegister:
				super.onClick(v);
				break;
			case R.id.buttonLogin:
				super.onClick(v);
				break;
			
			default:
				if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onClick: unknown button");
					break;
			}
	}
		}

	/**
	 * Shows the empty-list text with the contact name when the conversation
	 * has no messages, hides it otherwise.
	 */
	public void checkEmptyList() {

		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "checkEmptyList");

		// The contact name is looked up only when a URI is present. Otherwise the empty text stays
		// hidden.
		if (mConversationAdapter.isEmpty() && (mUri != null)) {
			mEmptyListTextView.setVisibility(View.VISIBLE);

			StringBuffer msg = new StringBuffer();
			msg.append(getText(R.string.view_contact_latest_empty_list_text));
			msg.append(" ");
			msg.append(mContactAccess.getName(ContactAccessFactory
					.create(mUri)));

			mEmptyListTextView.setText(msg.toString());
		} else {
			mEmptyListTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * the function used when the data change (The adapter loads the new data
	 * from the database)
	 * 
	 * @param aReload
	 *            argument to indicate if the data are reloaded or not
	 */
	protected void dataChanged(boolean aReload) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "dataChanged");

		// The adapter and the query handler are created on first use. The handler exists only once
		// dataChanged has run, which is why onPause and onDestroy check it for null.
		if (mConversationAdapter == null) {
			mConversationAdapter = new ContactMessageEventAdapter(this,
					R.layout.contact_conversation_list_item, null, mContactName,
					this);
		}

		if (mMessageEventQueryHandler == null) {
			mMessageEventQueryHandler = new ContactMessageEventQueryHandler(
					this, this);
		}

		if (mConversationListView != null) {
			mConversationListView.setAdapter(mConversationAdapter);
		}
		if (aReload) {
			// The MSISDN may still be null here if the contact has no main phone.
			mMessageEventQueryHandler.startQueries(mUri, mStrCurrentMSISDN);
		}

		// The normal layout is applied only when connected. Otherwise the current layout is left
		// as it is.
		if (mIMConnectionStatus != null
				&& mIMConnectionStatus.misConnected) {
			enableNormalLayout();
		}
	}

	/**
	 * Get the ListView reference
	 * 
	 * @param aTag
	 *            the tag of the query
	 * @return the reference of the list view
	 */
	@Override
	public ListView getListView(Object aTag) {
		return mConversationListView;
	}

	/**
	 * get the adapter used in this screen
	 * 
	 * @param a_Tag
	 *            the tag of the query
	 * @return the reference to the adpater
	 */
	@Override
	public BaseAdapter getAdapter(Object a_Tag) {
		return mConversationAdapter;
	}

	/**
	 * 
	 * Insert the new message in the database.
	 * 
	 * @param strText
	 *            the text of the message
	 * @param strMsIdn
	 *            the MSIDN
	 * @param iProtocol
	 *            the event type of the message
	 */
	private Uri insertMessageDatabase(String strText, String strMsIdn,
			int iProtocol) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "insertMessageDatabase");

		Uri oUri = null;

		// This rejects null or empty text on its own, independent of the caller's check, and
		// returns null in that case.
		if ((strText != null) && (!strText.equals(""))) {

			// Insert in database new event
			TEvent oEvent = new TEvent();
			oEvent.Data = strText;

			// Without a contact handle, the event carries no contact ids, only the MSISDN.
			if (mContactHandle != null) {
				oEvent.ContactId = mContactHandle.ContactId;
				oEvent.ContactLookupKey = mContactHandle.LookupKey;
				oEvent.RawContactId = mContactHandle.RawContactId;
			}
			// One timestamp is reused, so Modified, Created and Begin are always equal for a new
			// message.
			oEvent.Modified = System.currentTimeMillis();
			oEvent.Created = oEvent.Modified;
			oEvent.Begin = oEvent.Modified;
			oEvent.Msisdn = strMsIdn;
			oEvent.Type = iProtocol;
			oEvent.Read = 1;
			oEvent.Priority = 3;
			oEvent.Status = 0;
			oEvent.ExId = -1;

			oUri = getContentResolver().insert(Event.CONTENT_URI,
					oEvent.toValues(false));
			
			if (oUri == null) {
				if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "insertMessageDatabase insert failed");
			}
		} else {
			if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "insertMessageDatabase invlaid parameter");
		}

		return oUri;
	}

	/**
	 * 
	 * Send a message
	 * 
	 * @param a_Uri
	 *            the Uri of the message
	 * 
	 */
	private void sendMessage(Uri a_Uri) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "sendMessage");

		if (a_Uri != null) {
			// The row id is parsed from the last path segment of the inserted URI. A URI ending in
			// "42" sends event 42. A non-numeric segment would throw NumberFormatException.
			PBMessageManager.sendMessage(ContactConversationActivity.this,
					"com.dalvato.phonebook.message", Long
							.parseLong(a_Uri.getLastPathSegment()));
		} else {
			if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "sendMessage invlaid parameter");
		}
	}

	/**
	 * 
	 * 
	 * set MSISDN (phone number) of the main phone of the contact.
	 * 
	 */
	private void setDefaultMsIsdn() {

		if (mContactHandle != null) {
			final ContactAccess.ContactField phone = mContactAccess
					.getMainPhone(mContactHandle);

			if (phone != null) {
				mStrCurrentMSISDN = phone.Data1;
			}

		}
	}

	/**
	 * Function to set listener on the "action" button of the message
	 * 
	 * @param button
	 */
	@Override
	public void setOnClickListenerActionButton(View button) {
		if (button != null) {
		button.setOnClickListener(this);
	}
	}

	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode,
			Intent a_Data) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onActivityResult request=" + a_RequestCode + ", response="
				+ a_ResultCode);

		// The flag is reset for every result, including cancel, timeout and unknown codes.
		misSubActivityLaunched = false;

		// Request codes are examined only for RESULT_OK. Any other result ignores which
		// sub-activity answered.
		switch (a_ResultCode) {
		case RESULT_OK:
			switch (a_RequestCode) {
			case 1:
				if (mIMConnectionStatus != null){
					mIMConnectionStatus.misConnected = true;
				}
				break;
			case 2:
				// A missing extra reads as false, so it counts as disconnected.
				if (a_Data.getBooleanExtra("statusconnection", false) == true) {
					if (mIMConnectionStatus != null){
						mIMConnectionStatus.misConnected = true;
					}
				} else {
					if (mIMConnectionStatus != null){
						mIMConnectionStatus.misConnected = false;
					}
				}
				break;
			default:
				if (AppConfig.DEBUG) Log.w("PHONEBOOK", TAG
						+ "onActivityResult, unknown a_RequestCode"
						+ a_RequestCode);
				// Unknown request codes with RESULT_OK are passed to the superclass, and
				// updateLayout still runs afterwards.
				super.onActivityResult(a_RequestCode, a_ResultCode, a_Data);
				break;
			}
			updateLayout();
			break;
		case RESULT_CANCELED:
			updateLayout();
			break;
		// This result code is handled with a dialog only. Unlike OK and cancel, it does not call
		// updateLayout.
		case 2: // time out
			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "Time out");
			new android.app.AlertDialog.Builder(this)
					.setIcon(0)
					.setMessage(R.string.popup_timeout_text)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int arg1) {
								}
							}).show();
			break;
		default:
			break;
		}

		// The list is redrawn after every result, whatever the result code.
		mConversationAdapter.notifyDataSetChanged();
	}

	@Override
	public Parcelable getListState(Object aTag) {
		// List state is not kept: it is always reported as null, and setListState ignores what it
		// receives.
		return null;
	}

	@Override
	public boolean isFinishing(Object aTag) {
		return isFinishing();
	}

	@Override
	public boolean isListHasFocus(Object aTag) {
		return false;
	}

	@Override
	public void setListFocus(Object aTag, boolean aFocus) {
		if (aFocus) {
			mConversationListView.requestFocus();
		}
	}

	@Override
	public void setListState(Object aTag, Parcelable aListState) {
	}

	@Override
	public void setLoading(Object a_Tag, boolean a_Loading) {
		mConversationAdapter.setLoading(a_Loading);

	}

	@Override
	public void endQueries(Object a_Tag) {

	}

	/**
	 * The adapter holds at most one cursor, and the observer is registered on at most that one.
	 * Unregistering and closing the old cursor here keeps mObserverRegistered true only while the
	 * observer sits on the cursor the adapter currently holds.
	 */
	@Override
	public void changeCursor(Object a_Tag, Cursor a_Cursor) {
		// Unregister observer before closing the cursor which causes observer
		// to be called.
		Cursor cur = mConversationAdapter.getCursor();
		if (cur != null) {
			if (mObserverRegistered) {
				cur.unregisterContentObserver(mObserver);
				mObserverRegistered = false;
			}
			cur.close();
		}

		// Replace conversation content with new cursor from database query
		mConversationAdapter.changeCursor(a_Cursor);

		// Relock observer for notification from database query
		if (mConversationAdapter.getCursor() != null) {
			mConversationAdapter.getCursor().registerContentObserver(mObserver);
			mObserverRegistered = true;
		}
	}

	/**
	 * 
	 * Content Observer to observe database change
	 * 
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfUpdate) {
			// A change can still be delivered after the cursor was closed in onDestroy or
			// changeCursor. dataChanged(true) starts a new query, so it runs only while the cursor
			// is open.
			Cursor cur = mConversationAdapter.getCursor();
			if ((cur != null) && (!cur.isClosed())) {
				dataChanged(true);
			}

		}
	};

	/**
	 * Implementation of {@link IMBaseActivity#disableNormalLayout()} :
	 * Disable the normal layout
	 */
	@Override
	protected void disableNormalLayout() {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "disableNormalLayout");

		mConversationLayout.setVisibility(View.GONE);
	}

	/**
	 * Implementation of {@link IMBaseActivity#enableNormalLayout()} : Enable
	 * the normal layout
	 */
	@Override
	protected void enableNormalLayout() {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "enableNormalLayout");

		// mIsContactRegistred is fixed in onCreate, so this choice does not change while the
		// activity lives.
		if (mIsContactRegistred) {
			mConversationLayout.setVisibility(View.VISIBLE);
			mInviteContactLayout.setVisibility(View.GONE);
		} else {
			mConversationLayout.setVisibility(View.GONE);
			mInviteContactLayout.setVisibility(View.VISIBLE);
	}

	}

	/**
	 * Dont process the DPAD.KEY event.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return false;
	}

		return false;
	}

	@Override
	public void onNavBarButtonClick(View view, int button) {

		switch (button) {
		// Only button 1 is handled. It finishes with RESULT_OK, and every other button is ignored.
		case 1:
			setResult(RESULT_OK);
			finish();
			break;

		default:
			break;
		}

	}

}
