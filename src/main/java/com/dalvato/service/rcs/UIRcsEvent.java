/*
 * Carries out user choices on stored RCS invitation events, with action routing accept, reject and
 * remove. Accept reads the event row: when it holds a contact lookup key, the contact is added to
 * the buddy list at once; otherwise the contact insertion screen is launched for a result and
 * onActivityResult finishes the accept. mEventId, mUri and mDisplayName carry the pending accept
 * over to that callback, so a second accept before the result overwrites them. Reject blocks the
 * sender and deletes the event, while remove only deletes it.
 */
package com.dalvato.service.rcs;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook.contact.ui.ContactListActivity;
import com.dalvato.phonebook2.R;
import com.dalvato.service.event.IEventContext;
import com.dalvato.service.event.TEvent;
import com.dalvato.widget.BActivityLauncher;

public class UIRcsEvent implements IEventContext, BActivityLauncher.IActivityResult
{
  /**
   * Service id
   */
  public final static int  SERVICE_RCS_INVITATION = 2;

  /**
   * Logger id
   */
  public final static String TAG                    = "UIRcsEvent";

  /**
   * Application context
   */
  private Context mContext;

  /**
   * Use id for activity
   */
  private int            mMinRequestCode;

  /**
   * Set by accept and read by onActivityResult; mUri is only set on the insertion-screen path.
   */
  private long           mEventId;

  private String         mUri;

  private String         mDisplayName;

  /**
   * Constructor
   * @param a_Context Android context
   */
  public UIRcsEvent(Context a_Context)
  {
    mContext = a_Context;
  }

  @Override
  public int getServiceId()
  {
    return SERVICE_RCS_INVITATION;
  }

  @Override
  public void action(BActivityLauncher a_Launcher, int a_ActionType, long a_EventId)
  {
    // 0 accepts and keeps the event row, 1 rejects and deletes it, 2 only deletes it; any other
    // value does nothing.
    switch (a_ActionType)
    {
      case 0: // accept
        accept(a_Launcher, a_EventId);
        break;
        
      case 1: // reject
        reject(a_EventId);
        TEvent.delete(mContext, a_EventId);
        break;

      case 2: // remove
        TEvent.delete(mContext, a_EventId);
        break;
    }
  }

  @Override
  public int getRequestCode()
  {
    // One above the base set through setMinRequestCode, e.g. base 100 gives 101; before that call
    // the base is 0, giving 1.
    return mMinRequestCode + 1;
  }

  /**
   * Accept invitation action
   */
  private void accept(BActivityLauncher a_Launcher, long a_EventId)
  {
    Object[] datas = null;
    mEventId = a_EventId;
    // get contacts and entry
    datas = TEvent.getEvent(mContext, a_EventId, new String[] {"_contactlookupkey",
                                                               "_msisdn",
                                                               "_xmppid",
                                                               "_display_name",
                                                               }, new Class[] {String.class,
                                                                               String.class,
                                                                               String.class,
                                                                               String.class });

    if (null == datas)
    {
      Log.e("PHONEBOOK", "UIRcsEvent" + "accept, problem in the TEvent.getEvent querie");
    }
    else
    {
      // Indexes follow the requested columns: 0 lookup key, 1 msisdn, 2 XMPP id, 3 display name.
      final String uid = (String)datas[0];
      final String msisdn = (String)datas[1];
      mDisplayName = (String)datas[3];
      // The msisdn fallback feeds the toast and onActivityResult. The known-contact path below
      // passes it to the buddy list as well.
      if (TextUtils.isEmpty(mDisplayName))
      {
    	  mDisplayName = msisdn;
      }
      
      // Check existence
      if (uid != null && uid.length() != 0)
      {
        if (AppConfig.DEBUG)
        {
          Log.d("PHONEBOOK", "UIRcsEvent" + "accept, uid = " + uid);
        }
        ContactHandle ch = ContactAccessFactory.create(mContext, uid);
        // update event in database
        TEvent.updateStatus(mContext, mEventId, 5);
        TEvent.updateContactIds(mContext, mEventId, ch);

        RcsReceiver.addToBuddyList(mContext, (String) datas[2], mDisplayName, ch);

        // Pop-up alert message
        String toastMessage = mContext.getString(R.string.event_invitation_accepted_toast)
                                       + " " + mDisplayName;
        Toast toast = Toast.makeText(mContext, toastMessage, Toast.LENGTH_LONG);
        toast.show();
      }
      else
      {
        // Not exist, open the contact insertion screen
        try
        {
          // Go to the insert contact screen
          Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT, null, mContext, ContactListActivity.class);
          intent.putExtra("PHONE_NUMBER", msisdn);
          intent.putExtra("CONTACT_ACCESS_TYPE", 2);
          // The raw display name is used here, not the msisdn fallback, so the form's name fields
          // stay empty when the event had no name.
          if (!TextUtils.isEmpty((String) datas[3]))
          {
              intent.putExtra("NAME_GIVEN_NAME", (String) datas[3]);
              intent.putExtra("NAME_FORMATTED_NAME", (String) datas[3]);
          }
          a_Launcher.startActivityForResult(intent, this);
          // Stored only after the launch call returns; if the launch throws, the exception is only
          // logged and mUri keeps its previous value.
          mUri = (String) datas[2];
        }
        catch (Exception e)
        {
          Log.e("PHONEBOOK", "UIRcsEvent", e);
        }
      }
    }

  }
  
  @Override
  public void onActivityResult(int a_ResultCode, Intent a_Data)
  {
    // A cancelled screen or missing result data leaves the event untouched.
    if(a_ResultCode == android.app.Activity.RESULT_OK && a_Data != null)
    {
      // Update database
      TEvent.updateStatus(mContext, mEventId, 5);

      Uri uri = a_Data.getData();
      // The status is already written at this point, so a result without a contact URI marks the
      // event but adds no buddy.
      if (uri == null)
      {
        return;
      }

      long contactId = ContentUris.parseId(uri);

      ContactHandle ch = ContactAccessFactory.create(mContext, contactId);

      // Only a resolved contact with a positive id is added, using the XMPP id and name saved by
      // accept.
      if (ch.ContactId > 0)
      {
        // update event in database
        TEvent.updateContactIds(mContext, mEventId, ch);

        RcsReceiver.addToBuddyList(mContext, mUri, mDisplayName, ch);

        // Pop-up alert message
        String toastMessage = mContext.getString(R.string.event_invitation_accepted_toast)
                                       + " " + mDisplayName;
        Toast toast = Toast.makeText(mContext, toastMessage, Toast.LENGTH_LONG);
        toast.show();
      }
    }
  }

  @Override
  public void setMinRequestCode(int a_MinRequestCode)
  {
    mMinRequestCode = a_MinRequestCode;
  }

  /**
   * Reject invitation action
   */
  private void reject(long a_EventId)
  {
    Object[] datas = null;

    // get contacts and entry
    datas = TEvent.getEvent(mContext, a_EventId, new String[] {"_xmppid",
                                                               "_display_name",
                                                               "_msisdn" }, new Class[] {String.class,
                                                                                         String.class,
                                                                                         String.class,
                                                                                        });
    if (null == datas)
    {
      Log.e("PHONEBOOK", "UIRcsEvent" + "reject, problem in the TEvent.getEvent querie");
    }
    else
    {
      final String msisdn = (String) datas[2];
      String displayName = (String) datas[1];
      // Unlike accept, only a null name falls back to the msisdn; an empty name is kept.
      if (displayName == null){
        displayName = msisdn;
      }
      // Blocks by XMPP id; the event row itself is deleted afterwards by action.
      RcsReceiver.block(mContext, (String) datas[0], displayName);

      // Pop-up alert message
      String toastMessage = mContext.getString(R.string.event_invitation_rejected_toast)
                                     + " " + displayName;
      Toast toast = Toast.makeText(mContext, toastMessage, Toast.LENGTH_LONG);
      toast.show();
    }
  }

}
