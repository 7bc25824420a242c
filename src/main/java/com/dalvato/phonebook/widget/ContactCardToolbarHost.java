/*
 * Adds contact details to each intent the toolbar host prepares: the data URI, an EXTRA_URI
 * string, a phone number extra and a navbarVisibility flag set to false.
 */
package com.dalvato.phonebook.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;

import com.dalvato.widget.ToolbarHost;

public class ContactCardToolbarHost extends ToolbarHost {

	public Uri mContactUri;
    public String mUri;
    public String mPhoneNumber;
    
	public ContactCardToolbarHost(Context context) {
		super(context);
	}

	public ContactCardToolbarHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setContactUri(Uri contactUri, String uri, String phoneNumber) {
        mContactUri = contactUri;
        mUri = uri;
        mPhoneNumber = phoneNumber;
    }
	
	@Override
    protected void addIntentParam(Intent intent) {
		// setContactUri must run before intents are built, or these values go out as null; super
		// runs last, so the base class sees them.
		intent.setData(mContactUri);
		intent.putExtra("navbarVisibility", false);
        intent.putExtra("EXTRA_URI", mUri);
        intent.putExtra("EXTRA_PHONE_NUMBER", mPhoneNumber);
        
        super.addIntentParam(intent);
    }
}
