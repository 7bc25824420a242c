/*
 * Fills chat-style list rows from a cursor of message events. ContactMessageEventQueryHandler
 * queries the PROJECTION columns, and each row is loaded into a TEventPB. newView stores the row's
 * layout and text views in an EventItemCache tag, and bindView reuses them to build one styled
 * string of sender name, message text and time. When the loaded Read value is 1, binding also
 * calls setAsRead and sends a broadcast. The loading flag keeps the adapter from reporting itself
 * empty before its cursor arrives.
 */
package com.dalvato.phonebook.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.tools.TEventPB;
import com.dalvato.phonebook2.R;
import com.dalvato.widget_ex.MyResourceCursorAdapter;

public class ContactMessageEventAdapter extends MyResourceCursorAdapter {
	private static final String				TAG								= "ContactMessageEventAdapter - ";

	protected SetOnClickListenerActionButton mSetOnClickListenerActionButton = null ;

	/**
	 * Sender name used for rows whose Status is 1; set once in the constructor.
	 */
	protected String mContactName;

	/**
	 * Sender name used for every other row, read from the chat_me_display_name string resource.
	 */
	protected String mUserName;

	/**
	 * Left padding in pixels for the text of user rows; contact rows get zero padding instead.
	 */
	protected int userMessagePadding;

	/**
	 * Each index is a position in PROJECTION, so reordering either the constants or the array
	 * changes what every cursor read returns; for example, ID_COLUMN_INDEX 0 reads event._id.
	 */
	public static final int ID_COLUMN_INDEX = 0;
	public static final int TYPE_COLUMN_INDEX = 1;
	public static final int READ_COLUMN_INDEX = 2;
	public static final int STATUS_COLUMN_INDEX = 3;
	public static final int PRIORITY_COLUMN_INDEX = 4;
	public static final int BEGIN_COLUMN_INDEX = 5;
	public static final int END_COLUMN_INDEX = 6;
	public static final int CONTACT_ID_COLUMN_INDEX = 7;
	public static final int RAW_CONTACT_ID_COLUMN_INDEX = 8;
	public static final int CONTACT_ID_LOOKUP_KEY = 9;
	public static final int MSISDN_COLUMN_INDEX = 10;
	public static final int DATA_COLUMN_INDEX = 11;
	public static final int DATA_SIZE_MAX_COLUMN_INDEX = 12;
	public static final int LPARAM_COLUMN_INDEX = 13;
	public static final int MODIFIED_COLUMN_INDEX = 14;
	public static final int CREATED_COLUMN_INDEX = 15;
	public static final int EX_ID_COLUMN_INDEX = 16;
	public static final int XMPP_COLUMN_INDEX = 17;
	public static final int XERVICE_COLUMN_INDEX = 18;
	public static final int MERGE_ID_COLUMN_INDEX = 19;

	/**
	 * Columns are qualified with the event table name, and the query handler passes this array as
	 * its projection, so the cursor bound to rows holds these 20 columns in this order.
	 */
	public static final String[] PROJECTION = new String[] {
		"event._id",
		"event._type",
		"event._read",
		"event._status",
		"event._priority",
		"event._begin",
		"event._end",
		"event._contactid",
		"event._rawcontactid",
		"event._contactlookupkey",
		"event._msisdn",
		"event._data",
		"event._datasizemax",
		"event._lparam",
		"event._modified",
		"event._created",
		"event._exid",
		"event._xmppid",
		"event._service",
		"event._mergeid"
	};

	public ContactMessageEventAdapter(final Context a_Context, final int a_Resource, final Cursor a_Cursor, final String a_Name, final SetOnClickListenerActionButton a_SetOnClickListenerActionButton) {
		super(a_Context, a_Resource, a_Cursor, -1);
		mContext = a_Context;
		mContactName = a_Name;
		mUserName = mContext.getString( R.string.chat_me_display_name );

		userMessagePadding = mContext.getResources().getDimensionPixelSize( R.dimen.chat_contact_message_margin_left );

		// These spans are static, so each constructed adapter replaces the styles used by every
		// instance, and the same span objects are set on every bound row.
		nicknameStyle = new StyleSpan(Typeface.BOLD);
		userNicknameColor = new ForegroundColorSpan(mContext.getResources().getColor( R.color.chat_user_name ));
		contactNicknameColor = new ForegroundColorSpan(mContext.getResources().getColor( R.color.chat_contact_name));
		dateColor = new ForegroundColorSpan(mContext.getResources().getColor(R.color.chat_time));
	}

	/**
	 * Set only through setLoading; within this class it is read only by isEmpty and isLoading.
	 */
	protected boolean mLoading;

	public void setLoading(final boolean a_Loading)
	{
		mLoading = a_Loading;
	}

	public boolean isLoading()
	{
		return mLoading;
	}

	public boolean isEmpty()
	{
		// While loading, the adapter reports itself as not empty, so a list still waiting for its
		// first cursor does not treat it as empty.
		if( mLoading )
			return false;
		return super.isEmpty();
	}

	@Override
	public View newView(final Context a_Context, final ViewGroup a_Parent) {
		View view = super.newView(a_Context, a_Parent);

		// Cache conversation list item layout fields
		EventItemCache cache = new EventItemCache();
		// The casts assume the row layout has message_layout as a RelativeLayout and message_text
		// as a TextView.
		cache.messageLayout = (RelativeLayout)view.findViewById(R.id.message_layout);
		cache.messageTextView = (TextView)view.findViewById(R.id.message_text);

		// bindView and findCacheForView both read the cache back from this tag, so bound rows must
		// come from newView.
		view.setTag(cache);
		return view;
	}

	/**
	 * Binds the fields of a view with the values of the event at the
	 * cursor position, and marks an unread event as read.
	 *
	 * @param a_View    View to receive the child data.
	 * @param a_Cursor
	 */

	@Override
	public void bindView(final View a_View, final Context a_Context,
			final Cursor a_Cursor, Separator a_Separator) {

		EventItemCache cache = (EventItemCache) a_View.getTag();
		// Bind the child data to the views

		TEventPB oEvent = new TEventPB() ;
		// If load fails, the views are not touched, so a recycled row keeps the text, background
		// and padding it last had.
		if (oEvent.load(a_Cursor)) {

			cache.contactId = oEvent.ContactId;
			final ForegroundColorSpan nicknameColor ;
			// Status 1 is drawn as the contact's message, with the contact color and no padding.
			// Any other value, including 0, is drawn as the user's own message and indented by
			// userMessagePadding.
			switch (oEvent.Status) {
			case 1:
				cache.contactName = mContactName ;
				nicknameColor = contactNicknameColor ;
				cache.messageLayout.setBackgroundResource( R.color.chat_contact_message_background );
				cache.messageTextView.setPadding(0, 0, 0, 0);
				break;
			default:
				cache.contactName = mUserName ;
				nicknameColor = userNicknameColor ;
				cache.messageLayout.setBackgroundResource( R.color.chat_user_message_background );
				cache.messageTextView.setPadding(userMessagePadding, 0, 0, 0);
				break;
			}
			cache.messageDate = oEvent.getDisplayTime(mContext, false);
			// The text is the message data, a newline, then the display time, so the time is
			// always the suffix that the date span targets.
			final StringBuilder message = new StringBuilder( oEvent.getMessageData(mContext, cache.contactName) );
			message.append("\n" );
			message.append(cache.messageDate);

			cache.message = new SpannableString(message);
			// Bold and the name color cover the first name length plus one characters; for a
			// contactName of "Ann", that is offsets 0 to 4.
			final int nicknameLenght = cache.contactName.length() + 1 ;
			cache.message.setSpan( nicknameStyle, 0, nicknameLenght, 0 );
			cache.message.setSpan( nicknameColor, 0, nicknameLenght, 0 );
			// The date span covers the last messageDate.length() characters; for example, a
			// 20-character message ending in a 5-character time gets offsets 15 to 20.
			cache.message.setSpan( dateColor, message.length()-cache.messageDate.length(), message.length(), 0 );

			cache.messageTextView.setText( cache.message );

		} else {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG
						+ "bindView oEvent.load(a_Cursor) FAILED");
			}
		}

		// set the message as read
		if(oEvent.Read == 1) {
			// The id is read straight from the cursor's first column and passed to setAsRead, then
			// the reset-new-message-notification action is broadcast.
			long id = a_Cursor.getLong(ID_COLUMN_INDEX);
			oEvent.setAsRead(a_Context, id);
			mContext.sendBroadcast(new Intent("com.dalvato.app.service.phonebook.imservicemanager.resetnewmessagenotification"));
		}
	}

	/**
	 * Does a "quick-crawl" to find a cache from a given View, which
	 * is assumed to either have the cache as tag, or to have a view
	 * with the cache as tag somewhere up its parent tree.
	 *
	 * @param v
	 *            View with optional tag, or descendant of a view holding the cache
	 * @return the cache, or null if not found
	 */
	public EventItemCache findCacheForView(final View v) {
		View probe = v;

		// Climbs from v through its parents and returns the first EventItemCache tag found. The
		// walk ends with null once a parent is not a View, as at the top of the hierarchy.
		while (probe != null) {
			final Object tag = probe.getTag();
			if ((tag != null) && (tag instanceof EventItemCache)) {
				// Found the cache
				return (EventItemCache) tag;
			}
			
			// Check the parent view
			final ViewParent parent = probe.getParent();
			if ((parent != null) && (parent instanceof View)) {
				probe = (View) parent;
			} else {
				probe = null;
			}
		}

		return null;
	}


	/**
	 * Shared by all adapters; each constructor reassigns them from the current resources.
	 */
	protected static StyleSpan nicknameStyle;

	protected static ForegroundColorSpan userNicknameColor;

	protected static ForegroundColorSpan contactNicknameColor;

	protected static ForegroundColorSpan dateColor;

	/**
	 * View cache for conversation list view items - for better performance.
	 */
	static final class EventItemCache {
		public long contactId;
		public String contactName;
		public String messageDate;
		public SpannableString message;
		public RelativeLayout messageLayout;
		public TextView messageTextView;
	}

	// The button action creator onClick Listener
	public interface SetOnClickListenerActionButton {
		public void setOnClickListenerActionButton( final View aView );
	}
}
