/*
 * Copies the contacts stored on the SIM card into the phone's contacts through ContactAccess.
 * startQuery opens a cursor on the SIM phonebook provider, and getCount reports its size.
 * invokeImport then walks the cursor: for each row it splits a type suffix off the name, builds a
 * contact with its phone number and comma-separated emails, and reports the row through
 * sendItemName and sendProgress. invokeImport closes and clears the cursor when it ends, so
 * startQuery has to run again before another import.
 */
package com.dalvato.service.impl;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.tools.BImportAbstract;

import java.util.ArrayList;
import java.util.List;

public class SimImport  extends BImportAbstract{

    private static final String TAG							= "SimImport - ";

	/**
	 * Columns requested from the SIM provider and read by position: name, number and a
	 * comma-separated email list. The email column is read only when the cursor has it as its
	 * third column.
	 */
	private static String[] PROJECTION =
	{
        "name", 				// 0
        "number", 			    // 1
        "emails",               // 2
    };

	/**
	 * SimImport Constructor
	 * @param a_Context
	 * @param a_mImportListener
	 */
	public SimImport(Context a_Context, IImportListener a_mImportListener) {
		super(a_Context, a_mImportListener);
	}
	
	@Override
	public boolean startQuery(){
		if( AppConfig.DEBUG )Log.d("PHONEBOOK",TAG+ "startQuery()");
    	Uri uriSIMContacts;
    	// Build.VERSION.SDK is the API level as a string; level 4 and above use the icc authority,
    	// and older releases use the sim one.
    	if (Integer.parseInt(Build.VERSION.SDK) >= 4){
    		uriSIMContacts = Uri.parse("content://icc/adn");
    	} else{
    		uriSIMContacts = Uri.parse("content://sim/adn");
    	}
    	
    	boolean bReturn = false;
		try
		{
			// Returns true whenever the query does not throw, even if the resolver returns a null
			// cursor; invokeImport handles a null cursor by ending at once.
			mCursor = mContext.getContentResolver().query(uriSIMContacts, PROJECTION, null, null, null);
			bReturn = true;
		}
		catch (Exception e)
		{
			if( AppConfig.DEBUG )Log.d("PHONEBOOK",TAG+ "open ",e);
			bReturn = false;
		}
		
		return bReturn;
	}
	
	
	public void invokeImport() throws InterruptedException
	{
		if( AppConfig.DEBUG )Log.d("PHONEBOOK",TAG+ "invokeImport()");
		
		String szPeopleName;
		String szPhoneNumber;
		String szEmails;
        String[] aEmails = null;
        Object[]	aParsedName				= new Object[2];

        // Cleared at the start so that a cancel from a previous run does not stop this one;
        // setting mCanceled during the loop stops the import after the current row.
        mCanceled = false;

        miItemCountTreated = 0;

		// A null cursor ends the import immediately through sendEnd.
		if( mCursor == null )
		{
			if( AppConfig.DEBUG ) Log.d("PHONEBOOK",TAG+ "invokeImport invalid cursor");
			
			sendEnd();
		}
		else
		{

			// Marks an import in progress until the finally block clears the flag and closes the
			// cursor, which also happens when the sleep is interrupted or an insert throws.
			mImportInvoked = true;
			try {
			/* Phonebook copy current contact as we receive them */
			if( mCursor.moveToFirst() )
			{
				if( AppConfig.DEBUG )Log.d("PHONEBOOK",TAG+ "invokeImport nb max contact to migrate " + mCursor.getCount());
				
				ContentValues oContentValuesContact = null;


				// Waits half a second before the first row; an interrupt here propagates as
				// InterruptedException after the finally block has closed the cursor.
				Thread.sleep(500);
				do
				{
					szPeopleName = mCursor.getString(0);
					szPhoneNumber = mCursor.getString(1);
                    szEmails = null;
                    aEmails = null;
                    if (mCursor.getColumnCount() >= 3 && mCursor.getColumnName(2).equalsIgnoreCase("emails")) {
                        szEmails = mCursor.getString(2);

                        if (!TextUtils.isEmpty(szEmails)) {
                            aEmails = szEmails.split(",");
                        }
                    }
					if( AppConfig.DEBUG )
					{
						Log.v("PHONEBOOK", TAG+ "copy - person " + szPeopleName + ", phone = " + szPhoneNumber + ", email = " + szEmails);
					}

					
			   		// parseName strips a "/X" type suffix and writes the results into aParsedName;
			   		// the same array is reused and overwritten for every row.
			   		ContactHandle hResult = parseName(szPeopleName,aParsedName);

                    if (hResult.isEmpty()) {
                        oContentValuesContact = new ContentValues();

                        // The parsed name goes into the given-name field when the contact store
                        // supports structured names, and into the formatted-name field otherwise.
                        if (getContactAccess().supportStructuredName()) {
                            oContentValuesContact.put("NAME_GIVEN_NAME", (String) aParsedName[0]);
                        } else {
                            oContentValuesContact.put("NAME_FORMATTED_NAME", (String) aParsedName[0]);
                        }

                        // Stays null when the row has neither a phone number nor emails; add is
                        // then called with only the name values.
                        List<ContentValues> contactFields = null;

                        if (null != szPhoneNumber && szPhoneNumber.length() > 0) {
                            if (contactFields == null) {
                                contactFields = new ArrayList<ContentValues>();
                            }

                            ContentValues oContentValues = new ContentValues();
                            oContentValues.put("KING", ContactAccess.KIND_PHONE);
                            oContentValues.put("PHONE_NUMBER", szPhoneNumber);
                            // The type comes from the name suffix and is Phone.TYPE_MOBILE when
                            // there is no suffix.
                            oContentValues.put("PHONE_TYPE", (Integer) aParsedName[1]);
                            contactFields.add(oContentValues);
                        }

                        if (aEmails != null && aEmails.length > 0) {
                            if (contactFields == null) {
                                contactFields = new ArrayList<ContentValues>();
                            }

                            for (String email : aEmails) {
                                ContentValues oContentValues = new ContentValues();
                                oContentValues.put("KING", ContactAccess.KIND_EMAIL);
                                oContentValues.put("EMAIL_DATA", email);
                                // Each email gets the same type code as the phone number.
                                oContentValues.put("EMAIL_TYPE", (Integer) aParsedName[1]);
                                contactFields.add(oContentValues);
                            }
                        }

                        // An empty returned handle means the insert failed; the row is still
                        // counted in the progress below.
                        ContactHandle oContactDetail = getContactAccess().add(oContentValuesContact, contactFields);

                        if (oContactDetail.isEmpty() && AppConfig.DEBUG) {
                            Log.v("PHONEBOOK", TAG + "Error inserting contact");
                        }
                    }
                    else
                    {
                        // Adds the phone number and the emails as extra fields on the contact
                        // identified by hResult, with one addField call per field; a failed insert
                        // is only logged.
                        if (null != szPhoneNumber && szPhoneNumber.length() > 0) {
                            ContactAccess.ContactField oContactField = new ContactAccess.ContactField();
                            oContactField.Kind = ContactAccess.KIND_PHONE;
                            oContactField.Type = (Integer) aParsedName[1];
                            oContactField.Data1 = szPhoneNumber;

                            //Second insertion, add a new phone number
                            Uri oUri = getContactAccess().addField(hResult, oContactField);
                            if (oUri == null && AppConfig.DEBUG) {
                                Log.v("PHONEBOOK", TAG + "Error inserting phone");
                            }
                        }

                        if (aEmails != null && aEmails.length > 0) {
                            for (String email : aEmails) {
                                ContactAccess.ContactField oContactField = new ContactAccess.ContactField();
                                oContactField.Kind = 1;
                                // toEmailType maps the phone type to its email equivalent.
                                oContactField.Type = toEmailType((Integer) aParsedName[1]);
                                oContactField.Data1 = email;

                                //Second insertion, add a new email
                                Uri oUri = getContactAccess().addField(hResult, oContactField);
                                if (oUri == null && AppConfig.DEBUG) {
                                    Log.v("PHONEBOOK", TAG + "Error inserting email");
                                }
                            }
                        }
                    }

					// Progress advances by one for each cursor row, whatever the outcome of the
					// insert.
					sendItemName(szPeopleName);
					sendProgress(1);
				}
				while(mCursor.moveToNext() && !mCanceled);
			}
			} finally {
			mCursor.close();
			mCursor = null;

			mImportInvoked = false;
			}
		}
	}

    /**
     * Maps the work, home and other phone types to the matching email types; any other code,
     * including Phone.TYPE_MOBILE, becomes Email.TYPE_MOBILE.
     */
    private static int toEmailType(int iTypePhone) {
        switch (iTypePhone) {
            case Phone.TYPE_WORK: return Email.TYPE_WORK;
            case Phone.TYPE_HOME: return Email.TYPE_HOME;
            case Phone.TYPE_OTHER: return Email.TYPE_OTHER;
            default: return Email.TYPE_MOBILE;
        }
    }
	
	@Override
	public int getCount(){
		// Zero before startQuery and again after invokeImport has closed the cursor.
		return mCursor == null? 0 : mCursor.getCount();
	}


    /**
     * Returns the contact handle, and writes the bare name into aParsedName[0] and the phone type
     * into aParsedName[1]. For example, "Anna/w" has length 6 with '/' at index 4, so the type
     * becomes Phone.TYPE_WORK and the name becomes "Anna". "Bob/x" also loses its suffix but keeps
     * the mobile type, and a null name skips the check and stays null.
     */
    private ContactHandle parseName(String a_strContactName, Object[] aParsedName) {
        int iTypePhone = Phone.TYPE_MOBILE;
        int iLength = 0;
        ContactHandle oContactDetail = ContactAccessFactory.createEmpty();

        if (null != a_strContactName) {
            iLength = a_strContactName.length();
        }
        else
        {
            if( AppConfig.DEBUG ) Log.v("PHONEBOOK",TAG+ "parseName name is NULL");
        }

        // A trailing "/X" suffix gives the phone type
        if ((iLength - 2) >= 0 && a_strContactName.charAt(iLength - 2) == '/') {
            char ch = Character.toUpperCase(a_strContactName.charAt(iLength - 1));

            if (ch == 'W') {
                iTypePhone = Phone.TYPE_WORK;
            } else if (ch == 'M') {
                iTypePhone = Phone.TYPE_MOBILE;
            } else if (ch == 'H') {
                iTypePhone = Phone.TYPE_HOME;
            } else if (ch == 'O') {
                iTypePhone = Phone.TYPE_OTHER;
            }

            // A bare "/H" becomes an empty name with Phone.TYPE_HOME.
            a_strContactName = a_strContactName.substring(0, iLength - 2);
        }

        // No existing contact is looked up: every SIM entry is imported as a new contact
        aParsedName[0] = a_strContactName;
        aParsedName[1] = iTypePhone;

        return oContactDetail;
    } 

}
