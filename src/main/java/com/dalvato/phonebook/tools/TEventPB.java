package com.dalvato.phonebook.tools;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.dalvato.phonebook2.R;
import com.dalvato.service.event.IEvent;
import com.dalvato.service.event.TEvent;
import com.dalvato.tools.DateTools;
import org.apache.commons.lang3.StringUtils;

public class TEventPB extends TEvent implements IEvent {

	/**
	 * TAG for log
	 */
	static private final String TAG = "TEventPB - ";
	
	/**
	 * Gets the contact data.<br>
	 * @param a_Context
	 * @param a_ContactData
	 * @return a string formatted "contact: data" or "contact"
	 */
	public String getMessageData(Context a_Context, String a_ContactData){
		// a_ContactData must not be null, because the StringBuilder constructor throws on null.
		StringBuilder data = new StringBuilder(a_ContactData);
		String strData = getData();
		// The separator is added only when there is data: "Bob" with "hi" gives "Bob: hi", and
		// "Bob" alone gives "Bob".
		if(!TextUtils.isEmpty(strData))	{
			data.append(": ");
			data.append(strData);
		}
		return data.toString();
	}
	
	/**
	 * Get guid from its contact id.
	 * @param a_Context
	 * @param a_Id Contact id
	 * @return always -1
	 */
	public static long getContactGUID(Context a_Context, long a_Id) {
		return -1;
	}
	
	/**
	 * Get contact id from its guid.
	 * @param a_Context
	 * @param a_Guid Guid of the contact
	 * @return always -1
	 */
	public static long getContactId(Context a_Context, long a_Guid) {
		return -1;
	}

	@Override
	public String getDisplayMainName( Context context, String a_NamePartToSearch) {
		return null;
	}

	@Override
	public String getDisplaySecondName( Context context, String a_NamePartToSearch) {
		return null;
	}

	@Override
	public String getDisplayData( Context context, String a_ContactData) {
		return null;
	}

	/**
	 * @param a_Context
	 * Get the string corresponding to the time of the event, prefixed by the message status for message events
	 * @param a_DisplayFewTimeInfo not used
	 */
	@Override
	public String getDisplayTime(Context a_Context, boolean a_DisplayFewTimeInfo) {
		String DisplayTime = "";
        // Only types 101 to 103 get a status prefix: 2 is sent, 1 is received, 0 is unsent. Any
        // other status gets no prefix.
        switch( Type )
        {
            case 101:
            case 102:
            case 103:
            	if (Status == 2 ) {
            		DisplayTime += a_Context.getResources().getString(R.string.activity_message_sent_suffix);
            		DisplayTime += " ";
            	} else if (Status == 1 ) {
 	            	DisplayTime += a_Context.getResources().getString(R.string.activity_message_received_suffix);
            		DisplayTime += " ";
 	             } else if ( Status == 0 ) {
 	 	            long now = System.currentTimeMillis();
 	 	            long ago = DateTools.getRelativeMinutes(now, this.Begin);
 	 	            // Fewer than one minute since Begin uses the plain unsent text; one minute or
 	 	            // more uses the past-tense text.
 	 	            if (ago < 1) {	// message submitted less than a minute ago
 	 	            	DisplayTime += a_Context.getResources().getString(R.string.activity_message_unsent_suffix);
 	 	            } else {
 	 	            	DisplayTime += a_Context.getResources().getString(R.string.activity_message_unsent_past_suffix);
 	 	            }
		           	DisplayTime += " ";
 	             }
            	break;
            default:
            	break;
         }
        // Events from today show a relative span such as "5 minutes ago". Older events show
        // weekday, date and time, capitalised.
        if (DateUtils.isToday( Begin) ) {
        	    DisplayTime += DateUtils.getRelativeTimeSpanString(Begin, System.currentTimeMillis(), 0L, 0).toString();
         } else {
        	    DisplayTime += StringUtils.capitalize(DateUtils.formatDateTime(a_Context, Begin, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE) );
         }
         return DisplayTime;
	}

	
	@Override
	public String getDisplayTimeNoText(Context a_Context, boolean a_DisplayFewTimeInfo) {
		return null;
	}
	
	/**
	 * Get the data, or an empty string if none
	 * @return
	 */
	private String getData(){
		// A null Data is treated as "", so callers can use isEmpty checks safely.
		return (Data==null ? "" : Data);
	}

	@Override
	public int getDisplayService( Context a_Context) {
		return 0;
	}

}
