/*
 * Loads a contact's phone numbers, emails and addresses, then starts a call, SMS, email or map
 * search, directly when exactly one entry exists or through a single shared choice dialog. Callers
 * run load first, then one of the action methods. With several entries the action records its kind
 * in mType and asks the activity to show dialog id 1, whose creation the activity routes to
 * onCreateDialog. When that dialog is dismissed, onDismiss reads the chosen entry and replays the
 * recorded action on it. Static helpers build or launch the intents and report failure as false
 * instead of throwing.
 */
package com.dalvato.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dalvato.widget.MethodsListDialog;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * OLD! DONT USE!!!!
 * Tools functions for calling, sending SMS or Email and show Map.
 */
@Deprecated
public class CallTools implements DialogInterface.OnDismissListener
{
	private Activity mActivity;
	public static final int FLAG_PHONES = 1;
	public static final int FLAG_METHODS = 2;
	/**
	 * Both bits set, so load fetches phones and the other methods together.
	 */
	public static final int FLAG_ALL = FLAG_PHONES | FLAG_METHODS;
	private static final int PHONE = 0;
	private static final int EMAIL = 1;
	private static final int ADDRESS = 2;
	private static final int SMS = 3;
	/**
	 * Which action the open dialog serves; set before showDialog so that onCreateDialog and
	 * onDismiss pick the matching list and action.
	 */
	private int mType;
	public TMethodsField[] mPhones;
	public TMethodsField[] mEmails;
	public TMethodsField[] mAddress;
	private MethodsListDialog mDialog;

	/**
	 * @param a_Activity current activity
	 */
	@Deprecated
	public CallTools(Activity a_Activity) {
		mActivity = a_Activity;
	}


	@Deprecated
	public void load(Uri contactUri, int flags) {
		// All three lists are cleared before filling only those whose flag bit is set, so data
		// from an earlier contact does not linger.
		mPhones = null;
		mEmails = null;
		mAddress = null;
		if ((flags & FLAG_PHONES) > 0) {
			mPhones = TMethodsField.loadPhones(mActivity, contactUri);
		}
		if ((flags & FLAG_METHODS) > 0) {
			loadMethods(contactUri);
		}
	}

	@Deprecated
	public void setPhones(TMethodsField[] phones) {
		mPhones = phones;
	}

	@Deprecated
	private void loadMethods(Uri contactUri) {
		ArrayList<TMethodsField> emails = new ArrayList<TMethodsField>(5);
		ArrayList<TMethodsField> address = new ArrayList<TMethodsField>(5);

		TMethodsField.loadMethods(mActivity, contactUri, emails, address);

		// Empty result lists become null rather than zero-length arrays, which the action methods
		// treat as nothing to do.
		if (emails.size() > 0) {
			mEmails = new TMethodsField[emails.size()];
			emails.toArray(mEmails);
		} else {
			mEmails = null;
		}
		if (address.size() > 0) {
			mAddress = new TMethodsField[address.size()];
			address.toArray(mAddress);
		} else {
			mAddress = null;
		}
	}



	/**
	 * Display a dialog to choose between all the numbers or call directly if only one.
	 */
	@Deprecated
	public void call() {
		if (mPhones != null) {
			if (mPhones.length==1) {
				callNumber(mActivity, mPhones[0].Value);
			} else {
				mType = PHONE;
				// Once the dialog exists it is refilled with the current list here, since
				// showDialog may reuse it rather than call onCreateDialog again.
				if (mDialog != null) {
					mDialog.setPhoneNumbers(mPhones);
				}
				mActivity.showDialog(1);
			}
		}
	}

	/**
	 * Display a dialog to choose between all the phones or send the SMS directly if only one.
	 */
	@Deprecated
	public void sendSms() {
		if (mPhones != null) {
			if (mPhones.length==1) {
				sendSms(mActivity, mPhones[0].Value);
			} else {
				mType = SMS;
				if (mDialog != null) {
					mDialog.setPhoneNumbers(mPhones);
				}
				mActivity.showDialog(1);
			}
		}
	}


	/**
	 * Display a dialog to choose between all the emails or send directly if only one.
	 */
	@Deprecated
	public void sendEmail() {
		if (mEmails != null) {
			if (mEmails.length==1) {
				sendEmail(mActivity, mEmails[0].Value);
			} else {
				mType = EMAIL;
				if (mDialog != null) {
					mDialog.setPhoneNumbers(mEmails);
				}
				mActivity.showDialog(1);
			}
		}
	}

	/**
	 * Displays a Map with coordinates or search on a google-like search
	 */
	@Deprecated
	public void showMap() {
		if (mAddress != null) {
			if (mAddress.length==1) {
				showMap(mActivity, mAddress[0].Value);
			} else {
				mType = ADDRESS;
				if (mDialog != null) {
					mDialog.setPhoneNumbers(mAddress);
				}
				mActivity.showDialog(1);
			}
		}
	}

	/**
	 * Allow to create the dialog box (only 1 for all numbers)
	 * @param id id specified for the dialog
	 * @param title the dialog title
	 * @return the dialog object
	 */
	@Deprecated
	public Dialog onCreateDialog(int id, CharSequence title) {
		// Only id 1 is handled; other ids return null. The list shown depends on mType, set by the
		// action that asked for the dialog.
		Dialog res = null;
		switch(id) {
		case 1:
			switch (mType) {
			case PHONE:
				mDialog = new MethodsListDialog(mActivity, title, mPhones);
				break;
			case EMAIL:
				mDialog = new MethodsListDialog(mActivity, title, mEmails);
				break;
			case ADDRESS:
				mDialog = new MethodsListDialog(mActivity, title, mAddress);
				break;
			case SMS:
				mDialog = new MethodsListDialog(mActivity, title, mPhones);
				break;
			}
			// Registering this object as the dismiss listener is what carries the selection back
			// to onDismiss.
			if (mDialog != null) {
				mDialog.setOnDismissListener(this);
			}
			res = mDialog;
			break;
		default:
			break;
		}
		return res;
	}

	/**
	 * Allow to detect a valid phone number selected
	 * @param dialog the called dialog
	 */
	@Override
	@Deprecated
	public void onDismiss(DialogInterface dialog) {
		if (dialog != null && dialog instanceof MethodsListDialog) {
			// A null selection means the dialog was closed without choosing, so nothing is
			// launched.
			if (((MethodsListDialog)dialog).getSelectedPhoneNumber() != null) {
				switch(mType) {
				case PHONE:
					callNumber(mActivity, ((MethodsListDialog)dialog).getSelectedPhoneNumber().Value);
					break;
				case EMAIL:
					sendEmail(mActivity, ((MethodsListDialog)dialog).getSelectedPhoneNumber().Value);
					break;
				case ADDRESS:
					showMap(mActivity, ((MethodsListDialog)dialog).getSelectedPhoneNumber().Value);
					break;
				case SMS:
					sendSms(mActivity, ((MethodsListDialog)dialog).getSelectedPhoneNumber().Value);
					break;
				}
			}
		}
	}

// Some tools functions (can be used outside of this class)
	@Deprecated
	public static Intent callNumber(String a_PhoneNumber)
	{
		// Builds the call intent without starting it, for callers that launch it themselves.
		Intent i = new Intent();
		i.setAction(Intent.ACTION_CALL);
		i.setData(Uri.parse("tel:" + a_PhoneNumber));

		return i;
	}

	@Deprecated
	public static Intent callVoicemail() {
		Intent i = new Intent();
		i.setAction(Intent.ACTION_CALL);
		i.setData(Uri.parse("voicemail:x"));
		return i;
	}

	@Deprecated
	public static boolean callNumber(Activity a_Activity, String aPhoneNumber) {
		// Returns false for a null number, or when starting the activity throws, for example when
		// no activity handles the intent.
		boolean res = false;
		Intent i = new Intent();
		if (aPhoneNumber != null) {
			try {
				i.setAction(Intent.ACTION_CALL);
				i.setData(Uri.parse("tel:" + aPhoneNumber));
				a_Activity.startActivity(i);
				res = true;
			} catch (Exception e) {
			}
		}
		return res;
	}

	@Deprecated
	public static Intent sendSms(String a_PhoneNumber)
	{
		// The smsto scheme with the number as scheme-specific part addresses a messaging app to
		// that number.
		return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", a_PhoneNumber, null));
	}

	@Deprecated
	public static boolean sendSms(Activity a_Activity, String aPhoneNumber) {
		boolean res = false;
		if (aPhoneNumber != null) {
			try {
				Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", aPhoneNumber, null));
				a_Activity.startActivity(i);
				res = true;
			} catch (Exception e) {
			}
		}
		return res;
	}

	@Deprecated
	public static boolean sendEmail(Activity a_Activity, String aEmailAddress) {
		boolean res = false;
		if (aEmailAddress != null) {
			try {
				Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", aEmailAddress, null));
				a_Activity.startActivity(i);
				res = true;
			} catch (Exception e) {
			}
		}
		return res;
	}

	@Deprecated
	public static boolean showMap(Activity a_Activity, String search) {
		boolean ok = false;
		try {
			// Coordinates 0,0 with a q parameter ask the map app to search the text, e.g. "city
			// hall" becomes geo:0,0?q=city+hall after URL encoding.
			StringBuffer query = new StringBuffer("geo:0,0?q=");
			query.append(URLEncoder.encode(search, "UTF-8"));
			Uri uri = Uri.parse(query.toString());
			showUri(a_Activity, uri);
			ok = true;
		} catch (Exception e) {
		}
		return ok;
	}

	@Deprecated
	public static boolean showUri(Activity a_Activity, Uri uri) {
		// Any failure to start the activity, such as no handler for ACTION_VIEW, yields false.
		boolean ok = false;
		try {
			a_Activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			ok = true;
		} catch (Exception e) {
		}
		return ok;
	}

}
