/*
 * Text view that turns an availability code and a presence flag into a status icon plus label, or
 * hides itself when no icon applies. AvailabilityContactView extends it and uses the context
 * stored here for resources.
 */
package com.dalvato.phonebook.im.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.service.im.provider.ContactInfo;

public class AvailabilityView extends TextView {

	/** Used for logs and traces */
    private static final String TAG = AvailabilityView.class.getSimpleName() + " - "; 
    
    protected Context mContext;
    
    public AvailabilityView(Context context) {
    	
    	super(context);
    	mContext = context;
    }
    
    public AvailabilityView(Context a_Context, AttributeSet a_Attrs) {
    	
    	super(a_Context, a_Attrs);
    	mContext = a_Context;
    }

    public AvailabilityView(Context a_Context, AttributeSet a_Attrs, int a_DefStyle) {
    	
    	super(a_Context, a_Attrs, a_DefStyle);
    	mContext = a_Context;
    }
	
    /**
     * Show the availability icon and text matching the given availability and presence
     */
    public void setDataViews(final int a_iAvailability, final int presence,final String a_AvailabilityText) {
    	if(AppConfig.DEBUG) {
    		Log.d("PHONEBOOK", TAG + "setDataViews a_iAvailability " + a_iAvailability + "presence " + presence + "a_AvailabilityText " + a_AvailabilityText);
    	}
	    // -1 marks "no icon". Real drawable ids are positive, which the > 0 test below relies on.
	    int availabilityRes;
    	String emptyCommentText = "";
    	
    	if (AppConfig.ENABLE_CHAT) {
    		// With chat enabled, only busy, available and contact-me get an icon and a default
    		// label; none and unknown codes stay at -1.
    		switch (a_iAvailability) {
	    	case ContactInfo.USER_STATUS_CON_NONE:
	    		availabilityRes = -1;
	    		break;
	    	case ContactInfo.USER_STATUS_CON_BUSY:
	    		availabilityRes = R.drawable.availability_busy;
	    		emptyCommentText = mContext.getString(R.string.mode_unavailable);
	    		break;
	    	case ContactInfo.USER_STATUS_CON_AVAILABLE:
	    		availabilityRes = R.drawable.availability_online;
	    		emptyCommentText = mContext.getString(R.string.mode_available);
	    		break;
	    	case ContactInfo.USER_STATUS_CONTACTME:
	    		availabilityRes = R.drawable.availability_contactme;
	    		emptyCommentText = mContext.getString(R.string.mode_hyperavailable);
	    		break;
	    	default:
	    		availabilityRes = -1;
    		}
    	}
    	else {
    		availabilityRes = -1;
    	}
    	
    	// Not present: show as offline
    	if (presence == 0) {
    		availabilityRes = R.drawable.availability_offline;
    		emptyCommentText = mContext.getString(R.string.mode_offline);
    	}
    	if(AppConfig.DEBUG) {
    		Log.d("PHONEBOOK", TAG + "setDataViews availabilityRes " + availabilityRes);
    	}
    	if (availabilityRes > 0) {
	    	setVisibility(View.VISIBLE);
	    
            Drawable availabilityIcon = getResources().getDrawable(availabilityRes);
            // Caller text wins; null or empty text falls back to the label chosen above.
            if (TextUtils.isEmpty(a_AvailabilityText)) {
            	setText(emptyCommentText);
            } else {
            	setText(a_AvailabilityText);
            }
            // The icon goes on the left of the text at its own size.
            setCompoundDrawablesWithIntrinsicBounds(availabilityIcon, null, null, null);
	        
	    } else {
	    	setVisibility(View.GONE);
	    }
	}
}
