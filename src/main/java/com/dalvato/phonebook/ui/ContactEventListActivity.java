/*
 * Shows the logged events (calls, SMS and social network statuses) either for one contact,
 * identified by the intent's data URI, or for a bare phone number passed as an extra. onCreate
 * picks the selection from that mode plus an optional type filter. It queries Event.CONTENT_URI
 * with PROJECTION, newest first, and hands the managed cursor to EventAdapter, which picks a row
 * binder from the _type column. Menus and the call key go to ContactCallTools: its static number
 * helpers when mContactUri is null, otherwise the instance bound to the contact handle. The
 * clear-logs dialog stores the chosen option in mClearAllLogsMode, which clearAllLogs reads when
 * OK is pressed.
 */
package com.dalvato.phonebook.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.tools.ContactPhotoCache;
import com.dalvato.phonebook2.R;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.service.event.Event;
import com.dalvato.service.event.TEvent;
import com.dalvato.socialnetwork.SocialNetworkManager;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.tools.ContactCallTools;
import com.dalvato.tools.CursorTools;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.ImageTools;
import org.apache.commons.lang3.StringUtils;
import com.dalvato.tools_ex.LayoutTools;

public class ContactEventListActivity extends ListActivity 
{
	  private static final String TAG = ContactEventListActivity.class.getSimpleName() + " - ";
	  /**
	   * Each INDEX_ constant is a position in PROJECTION, so these values and the array order must
	   * change together or every cursor read gets the wrong column.
	   */
	  private static final int INDEX_ID      =   0;
	  private static final int INDEX_TYPE    =   1;
	  private static final int INDEX_STATUS  =   2;
	  private static final int INDEX_BEGIN   =   3;
	  private static final int INDEX_DATA    =   4;
	  private static final int INDEX_LPARAM  =   5;
	  private static final int INDEX_EX_ID   =   6;
	  private static final int INDEX_SERVICE =   7;
	  private static final int INDEX_READ    =   8;
	  
	  /**
	   * Column order here is what the INDEX_ constants point at; "_id" must stay present because
	   * the list adapter and the context menu's row id depend on it.
	   */
	  private static final String[] PROJECTION = new String[]
	  {
	    "_id",
	    "_type",
	    "_status",
	    "_begin",
	    "_data",
	    "_lparam",
	    "_exid",
	    "_service",
	    "_read",
	  };
	  
	  /**
	   * Intent extra keys: an int event type to filter on (-1 or absent means no filter) and the
	   * phone number used when the intent carries no contact URI.
	   */
	  public static final String EXTRA_FILTER_TYPE = "EXTRA_FILTER_TYPE";
	  public static final String EXTRA_PHONE_NUMBER = "EXTRA_PHONE_NUMBER";
  
	  /**
	   * The only dialog id handled locally; onCreateDialog forwards every other id to
	   * ContactCallTools.
	   */
	  private static final int DIALOG_CLEAR_ALL_LOGS = 0;
	  
	  /**
	   * Query result shown in the list; it is handed to startManagingCursor, and
	   * onPrepareOptionsMenu also reads its row count.
	   */
	  private Cursor mCursor;
	  private ContactCallTools mContactCallTools;
	  private Uri mContactUri;
	  /**
	   * Header text in number mode, and the name passed to ContactCallTools when it builds its
	   * dialogs.
	   */
	  protected String mContactName;
	  private String mPhoneNumber;
	  /**
	   * Index of the item last picked in the clear-logs dialog; it starts at 0, matching the
	   * dialog's initially checked item.
	   */
	  protected int mClearAllLogsMode;
	  
	  @Override
	  public void onCreate(Bundle savedInstanceState) 
	  {
	    super.onCreate(savedInstanceState);
	    
	    // A window feature has to be requested before setContentView installs the content, so this
	    // order is required.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    setContentView(R.layout.contact_event_list);

      mContactCallTools = new ContactCallTools(this);
	    
	    // A null data URI switches the whole activity into phone-number mode, which changes the
	    // queries, the menu actions and the clear-logs key.
	    mContactUri = getIntent().getData();
	    
	    int extra_filter_type = getIntent().getIntExtra(EXTRA_FILTER_TYPE, -1);
      // Fall back to the filter type of the parent activity's intent
      if (extra_filter_type == -1 && getParent() != null)
      {
        // When this activity is embedded in a parent activity, the filter can come from the
        // parent's intent instead.
        extra_filter_type = getParent().getIntent().getIntExtra(EXTRA_FILTER_TYPE, -1);
      }
	    
	    if (mContactUri == null)
	    {
	      // A missing number becomes "", so the equals calls below and the query arguments never
	      // see null.
	      mPhoneNumber = getIntent().getStringExtra(EXTRA_PHONE_NUMBER);
        if (mPhoneNumber == null)
        {
          mPhoneNumber = "";
        }
	      if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "phoneNumber="+mPhoneNumber);
	      
	      // Display the header view
	      findViewById(R.id.header).setVisibility(View.VISIBLE);
	      
	      // Manage specific phone number
	      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	      // getVoiceMailNumber may return null; mPhoneNumber.equals(null) is then false and the
	      // header falls back to the number.
	      final String vmNumber = tm.getVoiceMailNumber();
	      
	      // The raw number doubles as the display name unless it is one of the placeholder values
	      // handled below.
	      mContactName = mPhoneNumber;
        // "-2" and "-1" stand for unknown numbers
        if ("-2".equals(mContactName) ||
            "-1".equals(mContactName))
        {
          mContactName = getString(R.string.unknown_name);
        }
        if (mPhoneNumber.equals(vmNumber))
        {
          ((TextView)findViewById(R.id.headerTitle)).setText(R.string.voicemail);
        }
        else
        {
          ((TextView)findViewById(R.id.headerTitle)).setText(mContactName);
        }
	      
        // Without a filter, number mode returns events of every type for that number.
        if (extra_filter_type == -1)
        {
          mCursor = getContentResolver().query(
              Event.CONTENT_URI, 
              PROJECTION,
              "_msisdn = ? ", 
              new String[] {mPhoneNumber}, 
              "_begin DESC"
            );
        }
        else
        {
          mCursor = getContentResolver().query(
              Event.CONTENT_URI, 
              PROJECTION,
              "_msisdn = ? and _type = ?", 
              new String[] {mPhoneNumber, String.valueOf(extra_filter_type)}, 
              "_begin DESC"
            );
        }
	    }
	    else
	    {
        // Read the contact name
        final ContactAccess contactAccess = ContactAccessFactory.create(this);
        final ContactHandle contactHandle = ContactAccessFactory.create(this, mContactUri);
        final ContactAccess.ContactFieldsIterator contactFieldsIterator = 
          contactAccess.getFields(contactHandle, 128L);
        // Binding the handle here lets the instance call(), sendSms() and onCreateDialog act on
        // this contact later.
        mContactCallTools.setContactHandle(contactHandle);
          
        final ContactAccess.ContactField displayNameContactField = (ContactAccess.ContactField)contactFieldsIterator.next(); 
        mContactName = displayNameContactField.Data1;
       
        // The iterator is closed right after the single read so its underlying resources are not
        // held for the activity's lifetime.
        contactFieldsIterator.close();
        
	      if (extra_filter_type == -1)
	      {
	        // Contact mode without a filter is limited to the three types EventAdapter binds: 100
	        // (call), 101 (SMS) and 9 (status). The contact id is the last path segment of the
	        // URI, e.g. ".../contacts/42" gives "42".
	        mCursor = getContentResolver().query(
	            Event.CONTENT_URI, 
	            PROJECTION,
	            "_type in ( 100, 101, 9 ) and _contactid = ?", 
	            new String[] {mContactUri.getLastPathSegment()}, 
	            "_begin DESC"
	          );
	      }
	      else
	      {
	        mCursor = getContentResolver().query(
	            Event.CONTENT_URI, 
	            PROJECTION,
	            "_contactid = ? and _type = ?", 
	            new String[] {mContactUri.getLastPathSegment(), String.valueOf(extra_filter_type)}, 
	            "_begin DESC"
	          );
	      }
	    }

	    // A managed cursor is deactivated, requeried and closed by the activity along with its own
	    // lifecycle.
	    startManagingCursor(mCursor);

	    // The contact URI lets the adapter choose between the contact's photo and the default
	    // avatar.
	    ListAdapter adapter = new EventAdapter(this, R.layout.contact_event_list_item, mCursor, mContactUri);
	    setListAdapter(adapter);
	    // Routes long presses on list rows to onCreateContextMenu below.
	    getListView().setOnCreateContextMenuListener(this);
	    
	    // ListActivity shows the view with android.R.id.empty whenever the adapter has no rows.
	    TextView emptyView = (TextView)findViewById(android.R.id.empty);
	    emptyView.setText(R.string.contactEventList_noActivity);
	  }


	  /*
	   * Menu management
	   */
	
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) 
	  {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.contact_event_list, menu);
	    
	    // An item carrying an intent is started by the framework when onOptionsItemSelected does
	    // not consume it.
	    menu.findItem(R.id.menu_about).setIntent(new Intent(this, AboutActivity.class));
	    
	    return true;
	  }
	  
	  @Override
	  public boolean onPrepareOptionsMenu(Menu menu) 
	  {
	    MenuItem clearLogsMenuItem = menu.findItem(R.id.menu_clearAllLogs);
	    // Runs each time the menu is shown, so clearing is offered only while the list has rows.
	    clearLogsMenuItem.setEnabled(mCursor.getCount() > 0);
	    return true;
	  }

	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) 
	  {
	    switch (item.getItemId()) 
	    {
	      case R.id.menu_clearAllLogs:
	      {
	        // showDialog creates the dialog through onCreateDialog on first use and reuses it
	        // afterwards.
	        showDialog(DIALOG_CLEAR_ALL_LOGS);
	        return true;
	      }
	    }

	    return super.onOptionsItemSelected(item);
	  }
	  
	  @Override
	  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	  {
	    // The cast holds because the listener was registered on the ListView, whose menu info is
	    // an AdapterContextMenuInfo.
	    AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
	    final int position = adapterContextMenuInfo.position;
  
	    // The cursor adapter returns its cursor already moved to the pressed row.
	    final Cursor cursor = (Cursor)getListAdapter().getItem(position);
	    final int type = cursor.getInt(INDEX_TYPE);
	    
	    // Calls and SMS get the call/SMS menu and statuses get the status menu; any other type
	    // adds no items.
	    switch (type) 
	    {
	      case 100: 
	      case 101: 
	      {
		      MenuInflater inflater = getMenuInflater();
		      inflater.inflate(R.menu.contact_event_list_item_callsms, menu);
          
	        // For the "-2" placeholder number, the call and SMS items are hidden.
	        if ("-2".equals(mPhoneNumber))
	        {
	          menu.findItem(R.id.menu_callNumber).setVisible(false);
	          menu.findItem(R.id.menu_sendSMS).setVisible(false);
	        }

		      return;
	      }
	        
	      case 9: 
	      {
		      MenuInflater inflater = getMenuInflater();
		      inflater.inflate(R.menu.contact_event_list_item_status, menu);
		      return;
	      }
	    }
	  }
	  
	  @Override
	  public boolean onContextItemSelected(MenuItem item) 
	  {
	    AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

	    // The cursor positioned on the pressed row is needed only by the website action.
	    Cursor cursor = (Cursor)getListAdapter().getItem(adapterContextMenuInfo.position);
	    
	    switch (item.getItemId()) 
	    {
	      case R.id.menu_callNumber:
	      {
	        // Number mode dials the stored number; contact mode lets the bound ContactCallTools
	        // instance handle it, the same split used by onKeyDown.
	        if (mContactUri == null)
	        {
	          ContactCallTools.callNumber(this, mPhoneNumber);
	        }
	        else
	        {
            mContactCallTools.call();
	        }
	        return true;
	      }
	      case R.id.menu_sendSMS:
	      {
	        if (mContactUri == null)
	        {
	          ContactCallTools.sendSms(this, mPhoneNumber);
	        }
	        else
	        {
	          mContactCallTools.sendSms();
	        }
	        return true;
	      }
	      case R.id.menu_removeFromList:
	      {
	        ContentResolver cr = getContentResolver();
	        // The menu info id is the row's _id, so only that one event row is deleted.
	        Uri uri = ContentUris.withAppendedId(Event.CONTENT_URI, adapterContextMenuInfo.id);
	        cr.delete(uri, null, null);
	        return true;
	      }
	      case R.id.menu_goToWebsite:
	      {
          // The status is looked up by the event's external id stored in _exid.
          final Cursor socialNetworkCursor = 
            SocialNetworkManager.getInstance(this)
              .getStatus(cursor.getLong(INDEX_EX_ID));
          final String value = CursorTools.getFirstStringAndClose(socialNetworkCursor, 13);
	        // If no string comes back, the action still counts as handled and nothing is opened.
	        if (value != null)
	        {
	          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
          }
	        return true;
	      }
	    }
	    
	    return super.onContextItemSelected(item);
	  }
	  
    @Override
    protected Dialog onCreateDialog(int id) 
    {
      switch(id) 
      {
        case DIALOG_CLEAR_ALL_LOGS: 
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(R.string.menu_clearAllLogs);
          // Picking an item only records its index; the delete happens when the positive button is
          // pressed.
          builder.setSingleChoiceItems(R.array.event_clearAllLogs_items, 0, 
              new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mClearAllLogsMode = whichButton;
            }
          });
          builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // clearAllLogs reads mClearAllLogsMode, the index of the last item picked, or 0 if
              // none was picked.
              clearAllLogs();
            }
          });
          builder.setNegativeButton(R.string.button_cancel, null);
          
          return builder.create();
        } 
        
        default:
        {
            // Any other id belongs to ContactCallTools, which builds the dialog using the contact
            // name.
            return mContactCallTools.onCreateDialog(id, mContactName);
        }
      }
    }
    
    private void clearAllLogs()
    {
      // Column and key follow the same mode split as onCreate: _msisdn with the phone number, or
      // _contactid with the URI's last segment.
      final String column = (mContactUri == null) ? "_msisdn" : "_contactid";
      final String key = (mContactUri == null) ? mPhoneNumber : mContactUri.getLastPathSegment();
      switch (mClearAllLogsMode) 
      {
        // Mode 0 deletes type 101 (SMS) rows, mode 1 deletes type 100 (call) rows, and mode 2
        // deletes every row except type 9 statuses. For example, contact ".../42" with mode 2 runs
        // "_contactid = ? and _type <> ?" with {"42", "9"}. Any other mode deletes nothing.
        case 0:
        {
          getContentResolver().delete(Event.CONTENT_URI, 
              column + " = ? and _type = ?",
                new String[] {key, String.valueOf(101)});
          break;
        }
        case 1:
        {
          getContentResolver().delete(Event.CONTENT_URI, 
              column + " = ? and _type = ?",
                new String[] {key, String.valueOf(100)});
          break;
        }
        case 2:
        {
          getContentResolver().delete(Event.CONTENT_URI, 
              column + " = ? and _type <> ?",
                new String[] {key, String.valueOf(9)});
          break;
        }
      }
    }
	  
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // The hardware call key dials this list's number or contact and consumes the event; other
        // keys go to the default handling.
        case KeyEvent.KEYCODE_CALL:
        {
          if (mContactUri == null)
          {
            ContactCallTools.callNumber(this, mPhoneNumber);
          }
          else
          {
            mContactCallTools.call();
          }
          return true;
        }
        }
        return super.onKeyDown(keyCode, event);
    }
    
	  
	  /**
	   * Binds one event row per cursor position. It loads the photo, colors, duration label and
	   * padding once in the constructor, so binding a row needs no resource lookups. bindView
	   * picks bindViewCall, bindViewSms or bindViewSn from the type column.
	   */
	  private static class EventAdapter extends ResourceCursorAdapter 
	  {
	    private final Context mContext;
	    private final Resources mResources;
	    private final SocialNetworkManager mSocialNetworkManager;
	    /**
	     * Default avatar in number mode, otherwise the contact's cached photo; used on incoming,
	     * missed, received and status rows, while outgoing and sent rows show the "me" avatar.
	     */
	    private final Bitmap mContactPhoto;
	    private final ColorStateList mColorCallText;
	    private final ColorStateList mColorCallTextMissed;
	    private final ColorStateList mColorCallDate;
	    private final ColorStateList mColorSmsText;
	    private final ColorStateList mColorSmsDate;
	    private final ColorStateList mColorSnText;
	    private final ColorStateList mColorSnDate;
	    private final String mTextDuration;
	    /**
	     * Six density-independent pixels converted to pixels; used as top and bottom padding
	     * around a status picture.
	     */
	    private final int mPadding;

	    public EventAdapter(Context context, int layout, Cursor c, Uri contactUri) {
	      super(context, layout, c);
	      mContext = context;
	      mResources = context.getResources();
	      mSocialNetworkManager = SocialNetworkManager.getInstance(context);
	      
	      // Load contact picture or use default picture
	      if (contactUri == null)
	      {
          // The default contact picture
          mContactPhoto = BitmapFactory.decodeResource(
              context.getResources(), R.drawable.avatar_default_man_60);
	      }
	      else
	      {
	        // The contact picture
          final ContactAccess contactAccess = ContactAccessFactory.create(context);
          // ContentUris.parseId reads the URI's last path segment as a long, the same id onCreate
          // uses as _contactid.
          mContactPhoto = ContactPhotoCache.getPhoto(
                                  mContext, contactAccess, ContentUris.parseId(contactUri), false);
	      }
	      
	      // Load colors
	      mColorCallText = mResources.getColorStateList(R.color.contactEventItem_call_text);
	      mColorCallTextMissed = mResources.getColorStateList(R.color.contactEventItem_call_text_missed);
	      mColorCallDate = mResources.getColorStateList(R.color.contactEventItem_call_date);
	      mColorSmsText = mResources.getColorStateList(R.color.contactEventItem_sms_text);
	      mColorSmsDate = mResources.getColorStateList(R.color.contactEventItem_sms_date);
	      mColorSnText = mResources.getColorStateList(R.color.contactEventItem_sn_text);
	      mColorSnDate = mResources.getColorStateList(R.color.contactEventItem_sn_date);
	      
	      // Load strings
	      mTextDuration = mResources.getString(R.string.time_for);
	      
	      mPadding = LayoutTools.dipToPx(context, 6);
	    }

	    /**
	     * Per-row view cache stored as the view's tag. textBuffer is reused across binds, so the
	     * row text is copied from the cursor without creating a new String.
	     */
	    private static class Holder
	    {
              public ImageView socialNetworkIcon;
              public TextView text;
              public TextView date;
              public ImageView picture;
              public View container;
              public ImageView photoRight;
              public ImageView photoLeft;
              public CharArrayBuffer textBuffer = new CharArrayBuffer(100);
	    };

	    @Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	            // The superclass inflates the layout passed to the constructor; the lookups below
	            // run once per row view, not once per bind.
	            View v = super.newView(context, cursor, parent);
	            final Holder holder = new Holder();
	            holder.photoRight = (ImageView)v.findViewById(R.id.photoRight);
	            // Bind methods treat a null photoLeft as a layout without it and then use only
	            // photoRight, without changing the container background.
	            holder.photoLeft = (ImageView)v.findViewById(R.id.photoLeft);
	            holder.container = v.findViewById(R.id.container);
	            holder.socialNetworkIcon = (ImageView)holder.container.findViewById(R.id.socialNetworkIcon);
	            holder.text = (TextView)holder.container.findViewById(R.id.text);
	            holder.date = (TextView)holder.container.findViewById(R.id.date);
	            holder.picture = (ImageView)holder.container.findViewById(R.id.picture);
	            v.setTag(holder);
	            return v;
	    }

	    @Override
	    public void bindView(View view, Context context, Cursor cursor) {
        final Holder holder = (Holder) view.getTag();
        final int eventType = cursor.getInt(INDEX_TYPE);
        // Only call and SMS rows are checked for the unread flag; status rows never are.
        boolean checkRead = false;
        
        switch (eventType) 
        {
          case 100: // call
          {
            bindViewCall(cursor, holder);
            checkRead = true;
            break;
          }
          case 9: // social network status
          {
            bindViewSn(cursor, holder);
            break;
          }
          case 101: // SMS
          {
            bindViewSms(cursor, holder);
            checkRead = true;
            break;
          }
        }
        
          if (checkRead) 
          {
            // A read flag of 1 marks the event as read as soon as its row is bound, meaning when
            // it is first displayed. Other values are left alone.
            final int readFlag = cursor.getInt(INDEX_READ);
            switch (readFlag) 
            {
                case 1://a new unread element
                {
                  TEvent.setAsRead(mContext, cursor.getLong(INDEX_ID), 
                          cursor.getLong(INDEX_EX_ID), 
                            eventType, true);
                }
            }
          }
	    }

	    private void bindViewCall(Cursor cursor, Holder holder) 
	    {
        // For call rows, _status holds the call kind (3 missed, 1 incoming, 4 outgoing) and
        // _lparam holds the duration.
        final int status = cursor.getInt(INDEX_STATUS);
        final long duration = cursor.getLong(INDEX_LPARAM);
        final long begin = cursor.getLong(INDEX_BEGIN);
        
	      // The date line gets the duration suffix when the duration is above zero; see getDate.
	      holder.date.setText(getDate(begin, duration));
	      holder.date.setTextColor(mColorCallDate);
	      
	      // Hide Social Network stuff
	      holder.socialNetworkIcon.setVisibility(View.GONE);
	      // Row views are recycled, so padding and a picture left by an earlier status row must be
	      // cleared here.
	      holder.picture.setPadding(0, 0, 0, 0);
	      holder.picture.setImageBitmap(null);
	      
        switch (status) 
        {
            case 3: // missed
            {
              holder.text.setText(R.string.contact_one_missed_call);
              holder.text.setTextColor(mColorCallTextMissed);
              
              // Layouts with a left photo place the contact on the left and the user on the right,
              // each with its own background; layouts without one always use the right photo.
              if (holder.photoLeft != null)
              {
                holder.photoLeft.setVisibility(View.VISIBLE);
                holder.photoRight.setVisibility(View.GONE);
                holder.photoLeft.setImageBitmap(mContactPhoto);
                holder.container.setBackgroundDrawable(mResources.getDrawable(R.drawable.activity_call_missed));
              }
              else
              {
                holder.photoRight.setVisibility(View.VISIBLE);
                holder.photoRight.setImageBitmap(mContactPhoto);
              }
              break;
            }
            case 1: // incoming
            {
              holder.text.setText(R.string.contact_one_call);
              holder.text.setTextColor(mColorCallText);
              
              if (holder.photoLeft != null)
              {
                holder.photoLeft.setVisibility(View.VISIBLE);
                holder.photoRight.setVisibility(View.GONE);
                holder.photoLeft.setImageBitmap(mContactPhoto);
                holder.container.setBackgroundDrawable(mResources.getDrawable(R.drawable.activity_call_in));
              }
              else
              {
                holder.photoRight.setVisibility(View.VISIBLE);
                holder.photoRight.setImageBitmap(mContactPhoto);
              }
              break;
            }
            case 4: // outgoing
            {
              holder.text.setText(R.string.contact_one_call);
              holder.text.setTextColor(mColorCallText);
              
              if (holder.photoLeft != null)
              {
                holder.photoLeft.setVisibility(View.GONE);
                holder.photoRight.setVisibility(View.VISIBLE);
                // Outgoing calls show the user's own avatar instead of the contact photo.
                holder.photoRight.setImageResource(R.drawable.avatars32x32_me);
                holder.container.setBackgroundDrawable(mResources.getDrawable(R.drawable.activity_call_out));
              }
              else
              {
                holder.photoRight.setVisibility(View.VISIBLE);
                holder.photoRight.setImageResource(R.drawable.avatars32x32_me);
              }
              break;
            }
        }
	    }
	    
	    private void bindViewSms(Cursor cursor, Holder holder) 
	    {
	      final int status = cursor.getInt(INDEX_STATUS);
	      final long begin = cursor.getLong(INDEX_BEGIN);
	      
	      // The message body is copied into the reused buffer, and only sizeCopied chars are
	      // shown, so longer text from an earlier row does not leak through.
	      cursor.copyStringToBuffer(INDEX_DATA, holder.textBuffer);
	      holder.date.setText(StringUtils.capitalize(DateTools.formatTodayYesterdayDateTime(mContext, begin)));
	      holder.date.setTextColor(mColorSmsDate);
	      holder.text.setText(holder.textBuffer.data, 0, holder.textBuffer.sizeCopied);
	      holder.text.setTextColor(mColorSmsText);
	      
	      // Hide Social Network stuff
	      holder.socialNetworkIcon.setVisibility(View.GONE);
	      holder.picture.setPadding(0, 0, 0, 0);
	      holder.picture.setImageBitmap(null);
	      
        // For SMS rows, _status 2 is sent and 1 is received; each picks the avatar side and
        // background the same way the call rows do.
        switch (status) 
        {
            case 2: // sent
            {
              if (holder.photoLeft != null)
              {
                holder.photoLeft.setVisibility(View.GONE);
                holder.photoRight.setVisibility(View.VISIBLE);
                holder.photoRight.setImageResource(R.drawable.avatars32x32_me);
                holder.container.setBackgroundDrawable(mResources.getDrawable(R.drawable.activity_text_out));
              }
              else
              {
                holder.photoRight.setVisibility(View.VISIBLE);
                holder.photoRight.setImageResource(R.drawable.avatars32x32_me);
              }
              break;
            }
            case 1: // received
            {
              if (holder.photoLeft != null)
              {
                holder.photoLeft.setVisibility(View.VISIBLE);
                holder.photoRight.setVisibility(View.GONE);
                holder.photoLeft.setImageBitmap(mContactPhoto);
                holder.container.setBackgroundDrawable(mResources.getDrawable(R.drawable.activity_text_in));
              }
              else
              {
                holder.photoRight.setVisibility(View.VISIBLE);
                holder.photoRight.setImageBitmap(mContactPhoto);
              }

              break;
            }
        }
        
	    }
	    
	    private void bindViewSn(Cursor cursor, Holder holder) 
	    {
	      // The _service column selects the social network, whose small icon is shown next to the
	      // text.
	      final SocialNetworkType type = SocialNetworkType.fromId(cursor.getInt(INDEX_SERVICE));
	      cursor.copyStringToBuffer(INDEX_DATA, holder.textBuffer);
	      final long begin = cursor.getLong(INDEX_BEGIN);
	      // For status rows, _lparam is a has-picture flag (1 means yes), not a duration as on
	      // call rows.
	      final boolean hasPhoto = (cursor.getInt(INDEX_LPARAM) == 1);

	      holder.text.setText(holder.textBuffer.data, 0, holder.textBuffer.sizeCopied);
	      holder.text.setTextColor(mColorSnText);
	      
	      // Show the icon of the social network
	      holder.socialNetworkIcon.setVisibility(View.VISIBLE);
	      holder.socialNetworkIcon.setImageResource(type.getDrawableResourceIdSmall());
	      
	      holder.date.setText(StringUtils.capitalize(DateTools.formatTodayYesterdayDateTime(mContext, begin)));
	      holder.date.setTextColor(mColorSnDate);
	      
	      // Load picture
	      if (hasPhoto)
	      {
	        // The picture bytes are fetched by the status's external id, and the padding is added
	        // only while a picture is shown.
	        byte[] imageData = mSocialNetworkManager.getStatusPicture(cursor.getLong(INDEX_EX_ID));
	        holder.picture.setPadding(0, mPadding, 0, mPadding);
	        holder.picture.setImageBitmap(ImageTools.retryDecodeByteArray(imageData, 0, imageData.length));
	      }
	      else
	      {
	        holder.picture.setPadding(0, 0, 0, 0);
	        holder.picture.setImageBitmap(null);
	      }

	      // Statuses always show the contact's photo, never the user's avatar.
	      if (holder.photoLeft != null)
	      {
          holder.photoLeft.setVisibility(View.VISIBLE);
          holder.photoRight.setVisibility(View.GONE);
          holder.photoLeft.setImageBitmap(mContactPhoto);
	        holder.container.setBackgroundDrawable(mResources.getDrawable(R.drawable.activity_sn));
	      }
	      else
	      {
          holder.photoRight.setVisibility(View.VISIBLE);
          holder.photoRight.setImageBitmap(mContactPhoto);
	      }
	    }

	    /**
	     * Returns the capitalized today/yesterday date, and appends the time_for label plus the
	     * formatted duration only when duration is positive. For example, duration 0 gives just
	     * the date; duration 95 gives the date, the label, then DateTools.getDuration(95).
	     */
	    private String getDate(long begin, long duration) {
	      String strDate = StringUtils.capitalize(DateTools.formatTodayYesterdayDateTime(mContext, begin));
	      if (duration > 0) {
	        strDate += mTextDuration + DateTools.getDuration(mContext, duration);
	      }
	      return strDate;
	    }
	    
	  }

}
