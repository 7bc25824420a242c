/*
 * Shows one contact's availability by reading every contact-info row that shares the handle's
 * lookup key. Those rows are folded into one availability, presence and activity text, which are
 * passed to the parent's setDataViews. It also sets the text colour and weight for the
 * hyper-available status and remembers the availability for getAvailability. Callers set the
 * handle first; register adds a content observer that reruns setDataViews on any contact-info
 * change until unregister removes it.
 */
package com.dalvato.phonebook.im.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook2.R;
import com.dalvato.service.im.provider.ContactInfo;

public class AvailabilityContactView extends AvailabilityView {

    private static final String TAG = AvailabilityContactView.class.getSimpleName() + " - ";
    private ContactHandle mContactHandle;
    private boolean mObserverRegistered = false;
    /**
     * Last availability applied. It starts at 0 and keeps its old value when the view is hidden
     * because no handle or no row was found.
     */
    private int mAvailability = 0;

	/**
	 * Built with a Handler created during view construction, so change callbacks are posted to
	 * that thread's looper rather than run on the notifying thread.
	 */
	private final ContentObserver mContactInfoObserver = new ContentObserver(new Handler()) {

    	@Override 
    	public boolean deliverSelfNotifications() {
	        return true;
	    }

	    @Override 
	    public void onChange(boolean selfChange) {
	        if (AppConfig.VERBOSE) {
	        	Log.v("PHONEBOOK", TAG + "mContactInfoObserver: reset availability");
	        }
	        
	        setDataViews();
	    }
    };

    public AvailabilityContactView(Context context) {
        super(context);
    }

    public AvailabilityContactView(Context a_Context, AttributeSet a_Attrs) {
        super(a_Context, a_Attrs);
    }

    public AvailabilityContactView(Context a_Context, AttributeSet a_Attrs, int a_DefStyle) {
        super(a_Context, a_Attrs, a_DefStyle);
    }

    /**
     * Only stores the handle; nothing is shown until setDataViews is called.
     */
    public void setContactHandle(ContactHandle a_ContactHandle) {
        this.mContactHandle = a_ContactHandle;
    }
    
    /**
     * Query the contacts item to get Availibility and Activity 
     * and update the views
     */
    public void setDataViews() {
		if (mContactHandle != null) {
			 // The running maximum starts at 0, so rows whose availability is 0 or below leave it
			 // at 0.
			 int availibility = 0;
			 int presence = 0;
			 String activity = "";
		 
			 boolean bFound = false;

			 if (mContext != null) {
				 // Specify joined table name because of ambiguous column names.
				 // Sort by _presence and _availiability so the highest value first. 
				 Cursor contactsCursor = mContext.getContentResolver().query(
						 	ContactInfo.CONTENT_URI, 
		                    new String[] {
						 			"contactinfo._id",
		                    		"contactinfo._availability",
		                    		"contactinfo._presence",
		                    		"contactinfo._activity"},
		                    "_userid=?", 
		                    new String[] { mContactHandle.LookupKey },
		                    "_presence DESC, _availability DESC");
		 
				 // A null cursor leaves bFound false, which hides the view below.
				 if (contactsCursor != null) {
					 // Availability is the highest value over all rows, while presence and
					 // activity come from the first row read. Example: rows (presence 1,
					 // availability 4) then (presence 0, availability 10) give availability 10 and
					 // presence 1.
					 while (contactsCursor.moveToNext()) {
					 	 int currentAvailibility = contactsCursor.getInt(1);
					 	 if (!bFound) {
					 		 presence = contactsCursor.getInt(2);
					 		 activity = contactsCursor.getString(3);
					 	 }
						 bFound = true;
					
						 if(currentAvailibility > availibility) {
							 availibility = currentAvailibility;
						 }
				 	}
				 	contactsCursor.close();
				 }
			 }
		
        	if (bFound) {
        		// The parent may still hide the view, for example when chat is disabled and the
        		// contact is present.
        		setDataViews(availibility, presence, activity);
        		
				// Hyper-available contact
				if (availibility == ContactInfo.USER_STATUS_CONTACTME) {
          			int nameTextColor = mContext.getResources().getColor(R.color.text_hyper_availability);
               		setTextColor(nameTextColor);
               		setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
               
				} else {
					// Restores the plain style so a view that was earlier styled as
					// hyper-available does not keep the bold colour.
					int nameTextColor = mContext.getResources().getColor(R.color.solid_black);
               		setTextColor(nameTextColor);
               		setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				}
				mAvailability = availibility;
			} else {
				setVisibility(View.GONE);
			}
		} else {				
			setVisibility(View.GONE);
		}
    }

    /**
     * Get availibility of the contact
     * @return User-availability of Contact
     */
    public int getAvailability() {
        return mAvailability;
    }

    /**
     * Register for contact info changes
     */
    public void register() {
        // The flag prevents double registration. notifyForDescendants is true, so changes on URIs
        // below the contact-info URI also trigger a refresh.
        if (!mObserverRegistered && mContext != null) {
            mContext.getContentResolver().registerContentObserver(ContactInfo.CONTENT_URI, true, mContactInfoObserver);
            mObserverRegistered = true;
        }
    }

    /**
     * unregister for contact info changes
     */
    public void unregister() {
        // Only a registered observer is removed, so extra calls are ignored.
        if (mObserverRegistered && mContext != null) {
            mContext.getContentResolver().unregisterContentObserver(mContactInfoObserver);
            mObserverRegistered = false;
        }
    }
}
