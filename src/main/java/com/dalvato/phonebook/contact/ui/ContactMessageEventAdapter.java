/*
 * Binds rows of the message-event cursor into chat bubbles; the column index constants follow the
 * order of PROJECTION. newView inflates the row and stores its RelativeLayout and TextView in an
 * EventItemCache tag. bindView loads the row into a TEventPB, styles it as a contact or user
 * message by status, and sets text with a bold, colored name prefix and an optional trailing
 * timestamp. While setLoading(true) is in effect, isEmpty reports false. findCacheForView climbs
 * from any child view to its row's cache.
 */
package com.dalvato.phonebook.contact.ui;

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
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.phonebook.tools.TEventPB;
import com.dalvato.phonebook2.R;
import com.dalvato.widget_ex.MyResourceCursorAdapter;

public class ContactMessageEventAdapter extends MyResourceCursorAdapter {

  public interface SetOnClickListenerActionButton {
    public void setOnClickListenerActionButton(final View v);
  }

  /**
   * Event identifier
   *
   */
  public static final int ID_COLUMN_INDEX = 0;
  /**
   * Event type
   *
   */
  public static final int TYPE_COLUMN_INDEX = 1;
  /**
   * Read status
   *
   */
  public static final int READ_COLUMN_INDEX = 2;
  /**
   * Event status
   *
   */
  public static final int STATUS_COLUMN_INDEX = 3;
  /**
   * Priority
   *
   */
  public static final int PRIORITY_COLUMN_INDEX = 4;

  /**
   * Begin date/time (in milliseconds)
   *
   */
  public static final int BEGIN_COLUMN_INDEX = 5;
  /**
   * End date/time (in milliseconds)
   *
   */
  public static final int END_COLUMN_INDEX = 6;
  /**
   * Contact Id
   */
  public static final int CONTACT_ID_COLUMN_INDEX = 7;
  /**
   * Raw contact identifier
   */
  public static final int RAW_CONTACT_ID_COLUMN_INDEX = 8;
  /**
   * Contact lookup key
   */
  public static final int CONTACT_ID_LOOKUP_KEY = 9;

  /**
   * Phone number
   */
  public static final int MSISDN_COLUMN_INDEX = 10;
  /**
   * Data (can be NULL)
   */
  public static final int DATA_COLUMN_INDEX = 11;

  /**
   * Size of data
   */
  public static final int DATA_SIZE_MAX_COLUMN_INDEX = 12;
  /**
   * Extra parameter
   */
  public static final int LPARAM_COLUMN_INDEX = 13;

  /**
   * Modification date/time (in milliseconds)
   */
  public static final int MODIFIED_COLUMN_INDEX = 14;
  /**
   * Creation date/time (in milliseconds)
   *
   */
  public static final int CREATED_COLUMN_INDEX = 15;

  /**
   * Online exid
   *
   */
  public static final int EX_ID_COLUMN_INDEX = 16;

  /**
   * Xmpp id for user
   *
   */
  public static final int XMPP_COLUMN_INDEX = 17;

  /***
   * Service id for user
   *
   */
  public static final int XERVICE_COLUMN_INDEX = 18;

  /**
   * Contact merge id
   *
   */
  public static final int MERGE_ID_COLUMN_INDEX = 19;

  /**
   * Query projection
   *
   */
  public static final String[] PROJECTION = new String[] {
    "event._id" // 0
    , "event._type" // 1
    , "event._read" // 2
    , "event._status" // 3
    , "event._priority" // 4
    , "event._begin" // 5
    , "event._end"// 6
    , "event._contactid"// 7
    , "event._rawcontactid"// 8
    , "event._contactlookupkey"// 9
    , "event._msisdn"// 10
    , "event._data"// 11
    , "event._datasizemax"// 12
    , "event._lparam"// 13
    , "event._modified"// 14
    , "event._created"// 15
    , "event._exid"// 16
    , "event._xmppid"// 17
    , "event._service"// 18
    , "event._mergeid"// 19
  };

  /**
   * While true, isEmpty returns false, so the list does not show its empty state while a query is
   * still pending.
   */
  protected boolean mLoading;

  /**
   * Name label put in front of the user's own messages; it is read from a string resource in the
   * constructor.
   */
  protected String mUserName;
  /**
   * Name label put in front of incoming messages, that is, rows whose status is 1.
   */
  protected String mContactName;

  /**
   * Left padding in pixels, applied only to the user's own messages.
   */
  protected int userMessagePadding;

  /**
   * These four spans are built once in the constructor and reused by every bindView call instead
   * of being created per row.
   */
  private final StyleSpan nicknameStyle;
  private final ForegroundColorSpan userNicknameColor;
  private final ForegroundColorSpan contactNicknameColor;
  private final ForegroundColorSpan dateColor;

  protected SetOnClickListenerActionButton mSetOnClickListenerActionButton = null;

  /***
   * ContactMessageEventAdapter constructor
   * @param a_Context
   * @param a_Resource
   * @param a_Cursor
   * @param a_Name
   * @param a_SetOnClickListenerActionButton
   */
  public ContactMessageEventAdapter(final Context a_Context, final int a_Resource,
      final Cursor a_Cursor, String a_Name,
      SetOnClickListenerActionButton a_SetOnClickListenerActionButton) {
    super(a_Context, a_Resource, a_Cursor, -1);
    mContext = a_Context;

    mContactName = a_Name;
    mUserName = mContext.getString(R.string.chat_me_display_name);

    // Read once as a pixel size, so bindView does no resource lookup for the padding.
    userMessagePadding = mContext.getResources()
        .getDimensionPixelSize(R.dimen.chat_contact_message_margin_left);

    nicknameStyle = new StyleSpan(Typeface.BOLD);
    userNicknameColor =
        new ForegroundColorSpan(mContext.getResources().getColor(R.color.chat_user_name));
    contactNicknameColor =
        new ForegroundColorSpan(mContext.getResources().getColor(R.color.chat_contact_name));
    dateColor = new ForegroundColorSpan(mContext.getResources().getColor(R.color.chat_time));
  }

  /**
   * set loading
   * @param a_Loading
   */
  public void setLoading(final boolean a_Loading) {
    mLoading = a_Loading;
  }

  /**
   * is it loading?
   * @return true or false
   */
  public boolean isLoading() {
    return mLoading;
  }

  /**
   *
   * @see android.widget.ListAdapter#isEmpty()
   */
  @Override
  public boolean isEmpty() {
    // A loading adapter reports itself as not empty; otherwise the superclass decides from the
    // cursor.
    if (mLoading) {
      return false;
    } else {
      return super.isEmpty();
    }
  }

  // State holding for list items
  static final class EventItemCache {
    /**
     * View holder kept as the row's tag. newView fills the two views, bindView fills the rest on
     * each bind, and findCacheForView looks it up from a child view.
     */
    public RelativeLayout messageLayout;
    public TextView messageTextView;
    public long contactId;
    public String contactName;
    public SpannableString message;
    public String messageDate;
  }

  @Override
  public View newView(final Context a_Context, final ViewGroup a_Parent) {

    View v = super.newView(a_Context, a_Parent);

    EventItemCache oEventItemCache = new EventItemCache();

    oEventItemCache.messageLayout = (RelativeLayout) v.findViewById(R.id.message_layout);
    oEventItemCache.messageTextView = (TextView) v.findViewById(R.id.message_text);

    // Stored as the tag so bindView can fetch both views without calling findViewById on each
    // bind.
    v.setTag(oEventItemCache);

    return v;
  }

  @Override
  public void bindView(final View v, final Context a_Context, final Cursor a_Cursor,
      final Separator ui_state) {

    // Assumes the view came from newView; any other tag type would make this cast fail.
    EventItemCache oEventItemCache = (EventItemCache) v.getTag();

    TEventPB oEvent = new TEventPB();
    // If loading fails, the recycled views keep whatever the previous bind set, and only the Read
    // check below still runs.
    if (oEvent.load(a_Cursor)) {
      oEventItemCache.contactId = oEvent.ContactId;
      ForegroundColorSpan nicknameColor;
      // Status 1 is styled as the contact's message. Every other status is styled as the user's:
      // status 2 gets black text and any other value gets the chat_sending color.
      switch (oEvent.Status) {
        case 1 :
          oEventItemCache.contactName = mContactName;
          nicknameColor = contactNicknameColor;
          oEventItemCache.messageLayout
              .setBackgroundResource(R.color.chat_contact_message_background);
          // Padding is reset because a recycled row may still carry the user-message padding.
          oEventItemCache.messageTextView.setPadding(0, 0, 0, 0);
          oEventItemCache.messageTextView
              .setTextColor(a_Context.getResources().getColorStateList(R.color.solid_black));
          break;
        default :
          oEventItemCache.contactName = mUserName;
          nicknameColor = userNicknameColor;
          oEventItemCache.messageLayout.setBackgroundResource(R.color.chat_user_message_background);
          if (oEvent.Status == 2) {
            oEventItemCache.messageTextView
                .setTextColor(a_Context.getResources().getColorStateList(R.color.solid_black));
          } else {
            oEventItemCache.messageTextView
                .setTextColor(a_Context.getResources().getColorStateList(R.color.chat_sending));
          }
          // Indents user messages relative to contact messages; the contact branch resets this to
          // zero.
          oEventItemCache.messageTextView.setPadding(userMessagePadding, 0, 0, 0);
          break;
      }

      oEventItemCache.messageDate = oEvent.getDisplayTime(this.mContext, false);

      // getMessageData receives the chosen name, and the spans below assume the resulting text
      // starts with that name followed by one separator character.
      StringBuilder oMessage = new StringBuilder(oEvent.getMessageData(this.mContext, oEventItemCache.contactName));
      // With timestamps enabled, the display time goes on its own line at the end, so the date
      // span can be measured from the end of the text.
      if (AppConfig.CHAT_SHOW_TIMESTAMPS) {
        oMessage.append("\n");
        oMessage.append(oEventItemCache.messageDate);
      }
      
      oEventItemCache.message = new SpannableString(oMessage);
      // For example, a name "Anna" of length 4 gives 5, so characters 0 to 4 (the name plus its
      // separator) become bold and colored.
      int nicknameLenght = oEventItemCache.contactName.length() + 1;
      oEventItemCache.message.setSpan(nicknameStyle, 0, nicknameLenght, 0);
      oEventItemCache.message.setSpan(nicknameColor, 0, nicknameLenght, 0);
      if (AppConfig.CHAT_SHOW_TIMESTAMPS) {
        // The span covers the last messageDate.length() characters. For example, a 30-character
        // text ending in "10:15" is colored from 25 to 30.
        oEventItemCache.message.setSpan(dateColor, oMessage.length() - oEventItemCache.messageDate.length(), oMessage.length(), 0);
      }

      oEventItemCache.messageTextView.setText(oEventItemCache.message);
    } else {
      if (AppConfig.DEBUG) {
        Log.e("PHONEBOOK", "ContactMessageEventAdapter" + " - " + "bindView oEvent.load(a_Cursor) FAILED");
      }
    }

    // A Read value of 1 causes setAsRead for this row's _id, taken straight from ID_COLUMN_INDEX.
    // It also sends a broadcast with the row's contact handle to reset the new-message
    // notification. This happens each time such a row is bound.
    if (oEvent.Read == 1) {
      oEvent.setAsRead(a_Context, a_Cursor.getLong(ID_COLUMN_INDEX));

      // Reset notification status
      this.mContext.sendBroadcast(new Intent("com.dalvato.app.service.phonebook.imservicemanager.resetnewmessagenotification").putExtra(
          "contact_handle", ContactAccessFactory.create(null, oEventItemCache.contactId)));

    }
  }

  /**
   * Find the "parent" cache used for the view or one of its children
   * @param searchView - the view to start searching for tag with
   * @return - the "parent" cache for the view/children
   */
  public EventItemCache findCacheForView(View searchView) {
    // Checks the view and then each View parent in turn, returning the first EventItemCache tag
    // found. It returns null once the chain reaches a parent that is not a View.
    EventItemCache r = null;
    View v = searchView;
    while (v != null) {
      Object tag = v.getTag();
      if (tag != null && tag instanceof EventItemCache) {
        r = (EventItemCache) tag;
        break;
      }
      ViewParent vp = v.getParent();
      if (vp != null && vp instanceof View) {
        v = (View) vp;
      } else {
        v = null;
      }
    }
    return r;
  }
}
