/*
 * Starts calls, SMS and e-mail to one contact chosen through setContactHandle, and wraps platform
 * intents for dialing, texting, mailing, maps and voicemail. Each instance action loads the
 * contact's matching fields once and caches them. With exactly one field it acts at once, with
 * several it asks the activity to show a list dialog, and with none it does nothing. The activity
 * must forward onCreateDialog here; the dismiss listener then runs the action stored in mAction on
 * the field the user picked.
 */
package com.dalvato.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccess.ContactField;
import com.dalvato.contact.ContactAccess.ContactFieldsIterator;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.widget.ContactFieldListDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ContactCallTools {
    private static final String TAG = "ContactCallTools - ";

    /**
     * Dialog ids passed to the activity's showDialog and removeDialog; they must not clash with
     * ids the activity uses for its own dialogs.
     */
    private static final int DIALOG_PHONE_LIST = 80000;
    private static final int DIALOG_SMS_LIST = 80001;
    private static final int DIALOG_EMAIL_LIST = 80002;
    private static final int DIALOG_ADDRESS_LIST = 80003;

    /**
     * Tells the dismiss listener which action to perform; it starts at -1, which matches no case,
     * so nothing runs.
     */
    private static final int ACTION_CALL = 0;
    private static final int ACTION_SEND_SMS = 1;
    private static final int ACTION_SEND_EMAIL = 2;

    private final Activity mActivity;

    private final ContactAccess mContactAccess;
    private ContactHandle mContactHandle = null;

    /**
     * Per-contact caches, null until first loaded and set back to null when the contact changes.
     */
    private ArrayList<ContactField> mPhones;
    private ArrayList<ContactField> mSms;
    private ArrayList<ContactField> mEmails;

    private int mAction = -1;

    public ContactCallTools(Activity a_Activity) {
        mActivity = a_Activity;
        mContactAccess = ContactAccessFactory.create(a_Activity);
    }

    /**
     * Clears the cached lists and removes the activity's managed dialogs, so the next showDialog
     * rebuilds them with the new contact's fields instead of reusing dialogs built from the
     * previous contact's lists.
     */
    public void setContactHandle(ContactHandle a_ContactHandle) {
        mContactHandle = a_ContactHandle;
        mPhones = null;
        mSms = null;
        mEmails = null;
        mActivity.removeDialog(DIALOG_PHONE_LIST);
        mActivity.removeDialog(DIALOG_SMS_LIST);
        mActivity.removeDialog(DIALOG_EMAIL_LIST);
        mActivity.removeDialog(DIALOG_ADDRESS_LIST);
    }

    /**
     * Loads phone fields on first use, and throws if no contact was set. One number is dialed
     * directly, three numbers bring up the phone list dialog, and zero does nothing.
     */
    public void call() {
        if (mPhones == null) {
            loadPhones();
        }
        if (!mPhones.isEmpty()) {
            if (mPhones.size() == 1) {
                callNumber(mActivity, mPhones.get(0).Data1);
            } else {
                mAction = ACTION_CALL;
                mActivity.showDialog(DIALOG_PHONE_LIST);
            }
        }
    }

    public void sendSms() {
        if (mSms == null) {
            loadSms();
        }
        if (!mSms.isEmpty()) {
            if (mSms.size() == 1) {
                sendSms(mActivity, mSms.get(0).Data1);
            } else {
                mAction = ACTION_SEND_SMS;
                mActivity.showDialog(DIALOG_SMS_LIST);
            }
        }
    }

    public void sendEmail() {
        if (mEmails == null) {
            loadEmails();
        }
        if (!mEmails.isEmpty()) {
            if (mEmails.size() == 1) {
                sendEmail(mActivity, mEmails.get(0).Data1);
            } else {
                mAction = ACTION_SEND_EMAIL;
                mActivity.showDialog(DIALOG_EMAIL_LIST);
            }
        }
    }

    /**
     * Copies every field the iterator yields, then closes it. The list stays cached until
     * setContactHandle resets it.
     */
    private void loadPhones() {
        if (mContactHandle == null) {
            throw new RuntimeException("You must call setContactHandle() first");
        }
        mPhones = new ArrayList<ContactField>();
        // 16 = phone number fields
        ContactFieldsIterator fi = mContactAccess.getAllFields(mContactHandle, ContactAccess.KIND_PHONE, null);
        while (fi.hasNext()) {
            ContactField field = fi.next();
            mPhones.add(field);
        }
        fi.close();
    }

    private void loadSms() {
        if (mContactHandle == null) {
            throw new RuntimeException("You must call setContactHandle() first");
        }
        mSms = new ArrayList<ContactField>();
        // 16 = phone number fields, only mobile numbers are kept
        ContactFieldsIterator fi = mContactAccess.getAllFields(mContactHandle, ContactAccess.KIND_PHONE, null);
        while (fi.hasNext()) {
            ContactField field = fi.next();
            // Keeps only fields whose type equals the mobile type. A contact whose numbers are all
            // home or work numbers therefore gets an empty list, and sendSms does nothing.
            if (android.provider.Contacts.PhonesColumns.TYPE_MOBILE == field.Type) {
                mSms.add(field);
            }
        }
        fi.close();
    }

    private void loadEmails() {
        if (mContactHandle == null) {
            throw new RuntimeException("You must call setContactHandle() first");
        }
        mEmails = new ArrayList<ContactField>();
        // 1 = e-mail fields
        ContactFieldsIterator fi = mContactAccess.getAllFields(mContactHandle, ContactAccess.KIND_EMAIL, null);
        while (fi.hasNext()) {
            ContactField field = fi.next();
            mEmails.add(field);
        }
        fi.close();
    }

    /**
     * Runs on every dismissal, including a cancel. A null selection means nothing was picked, so
     * nothing starts. The cast holds because this listener is attached only to the list dialogs
     * built below.
     */
    private final DialogInterface.OnDismissListener mOnDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface a_Dialog) {
            ContactFieldListDialog dialog = (ContactFieldListDialog) a_Dialog;
            ContactField field = dialog.getSelectedContactField();
            if (field != null) {
                switch (mAction) {
                case ACTION_CALL:
                    callNumber(mActivity, field.Data1);
                    break;
                case ACTION_SEND_SMS:
                    sendSms(mActivity, field.Data1);
                    break;
                case ACTION_SEND_EMAIL:
                    sendEmail(mActivity, field.Data1);
                    break;
                }
            }
        }
    };

    /**
     * Must be called from the activity's onCreateDialog, and returns null for ids it does not own.
     * Each dialog gets the list cached at creation time, which is why setContactHandle removes the
     * dialogs.
     */
    public Dialog onCreateDialog(int a_Id, CharSequence a_Title) {
        Dialog dialog = null;
        switch (a_Id) {
        case DIALOG_PHONE_LIST:
            dialog = new ContactFieldListDialog(mActivity, a_Title, mPhones);
            break;
        case DIALOG_SMS_LIST:
            dialog = new ContactFieldListDialog(mActivity, a_Title, mSms);
            break;
        case DIALOG_EMAIL_LIST:
            dialog = new ContactFieldListDialog(mActivity, a_Title, mEmails);
            break;
        }
        if (dialog != null) {
            dialog.setOnDismissListener(mOnDismissListener);
        }
        return dialog;
    }

    public static Intent getIntentCallNumber(String a_Number) {
        // Emergency numbers open the dialer with the number filled in instead of calling directly,
        // because ACTION_CALL cannot place emergency calls.
        if (PhoneNumberUtils.isEmergencyNumber(a_Number)) {
            return new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", a_Number, null));
        } else {
            // ACTION_CALL places the call without a confirmation step and requires the CALL_PHONE
            // permission.
            return new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", a_Number, null));
        }
    }

    public static void callNumber(Context a_Context, String a_Number) {
        a_Context.startActivity(getIntentCallNumber(a_Number));
    }

    public static Intent getIntentCallVoiceMail() {
        return new Intent(Intent.ACTION_CALL, Uri.fromParts("voicemail", "x", null));
    }

    public static void callVoiceMail(Context a_Context) {
        a_Context.startActivity(getIntentCallVoiceMail());
    }

    /**
     * fromParts encodes the number as the scheme-specific part, so characters such as '#' are
     * escaped rather than read as a fragment.
     */
    public static Intent getIntentSendSms(String a_Number) {
        return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", a_Number, null));
    }

    public static void sendSms(Context a_Context, String a_Number) {
        a_Context.startActivity(getIntentSendSms(a_Number));
    }

    public static Intent getIntentSendEmail(String a_Email) {
        return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", a_Email,
                null));
    }

    public static void sendEmail(Context a_Context, String a_Email) {
        a_Context.startActivity(getIntentSendEmail(a_Email));
    }

    public static Intent getIntentShowMap(String a_Address) {
        String addressEncoded = null;
        try {
            // URL-encodes the free-text address for the geo query; for example, spaces become '+'.
            // UTF-8 is always supported, so the AssertionError marks a case that cannot occur.
            addressEncoded = URLEncoder.encode(a_Address, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        // A geo URI at 0,0 with a q parameter asks a map app to search for the address rather than
        // show fixed coordinates.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + addressEncoded));
    }

    public static void showMap(Context a_Context, String a_Address) {
        // Unlike the other start helpers, this one catches a missing map app and only logs it, so
        // the caller gets no feedback.
        try {
            a_Context.startActivity(getIntentShowMap(a_Address));
        } catch (ActivityNotFoundException e) {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBOOK", TAG + " No application to display Map");
            }
        }
    }

    /**
     * Dispatches on the field kind: e-mail fields open a mail composer, postal fields a map and
     * phone fields a call. Any other kind is ignored.
     */
    public static void startActivity(Context a_Context, ContactField a_Field) {
        // field kinds: 1 = e-mail, 2 = address, 16 = phone number
        switch (a_Field.Kind) {
        case ContactAccess.KIND_EMAIL:
            sendEmail(a_Context, a_Field.Data1);
            break;
        case ContactAccess.KIND_POSTAL:
            showMap(a_Context, a_Field.Data1);
            break;
        case ContactAccess.KIND_PHONE:
            callNumber(a_Context, a_Field.Data1);
            break;
        }
    }

	/**
	 * Writes the ringtone into the contact's ringtone field and then turns off send-to-voicemail,
	 * so the contact's calls ring instead of going straight to voicemail. A null handle makes it a
	 * no-op.
	 */
	public static void setCustomRingtone(ContactAccess a_ContactAccess, ContactHandle a_ContactHandle, String a_Ringtone) {
		if (a_ContactHandle != null) {
			ContactField field = new ContactField();
			// 4096 = custom ringtone field
			field.Kind = ContactAccess.KIND_RINGTONE;
			field.Data1 = a_Ringtone;
			a_ContactAccess.updateField(field, a_ContactHandle);

			setSendVoiceMail(a_ContactAccess, a_ContactHandle, false);
		}
	}

	public static void setSendVoiceMail(ContactAccess a_ContactAccess, ContactHandle a_ContactHandle, boolean a_send) {
		if (a_ContactHandle != null) {
			ContactField field = new ContactField();
			// 8192 = send-to-voicemail field
			field.Kind = ContactAccess.KIND_VOICEMAIL;
			// Stored as the string "1" or "0" in the field's first data value.
			field.Data1 = a_send?"1":"0";
			a_ContactAccess.updateField(field, a_ContactHandle);
		}
	}
}
