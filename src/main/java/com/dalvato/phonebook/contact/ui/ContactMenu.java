/*
 * Builds and handles the long-press context menu for contact list rows. Both menu methods read the
 * row's cursor from the adapter held here, so the adapter given to the constructor or to
 * setAdapter must be the one currently shown in the list. onCreateContextMenu adds call, SMS,
 * email and edit items with intents attached, plus star, delete and vCard items.
 * onContextItemSelected handles those last three itself, passing deletion to the callback after a
 * confirmation. The birthday flag drops the header title and makes the phone number come from a
 * per-contact lookup instead of the cursor.
 */
package com.dalvato.phonebook.contact.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook.ui.MainActivity;
import com.dalvato.phonebook2.R;
import com.dalvato.tools.ContactCallTools;

/**
 * Contact menu (control display and clicks).
 */
public class ContactMenu {

    /** Interface managing callback call from the activity. */
    public interface ContactMenuCallback {
        /** Call this function when we want to delete one contact */
        public abstract void deleteContactCallback(long contactId);
    }

    /**
     * Initialized in the constructor. This member cannot be null
     */
    private final Context mContext;

    /**
     * Initialized in the constructor.
     */
    private final ContactAccess mContactAccess;

    /** Callback called for notify the delete action */
    private final ContactMenuCallback mCallback;

    /** Adapter used for retrieve the cursor cell informations */
    private Adapter mAdapter;

    /** Display the birthday mode */
    private boolean mBirthdayMode = false;

    /**
     * Construtor of the class
     * 
     * @param context The contact context. It must not be null
     * @param callback Callback used to notify the delete action
     * @param adapter Adapter used for retrieve the cursor cell informations
     */
    public ContactMenu(Context context, ContactMenuCallback callback, Adapter adapter) {
        // Store informations
        mContext = context;
        // Every phone, email, star and vCard operation in this class goes through this instance,
        // built from the same context as the menu.
        mContactAccess = ContactAccessFactory.create(context);

        mCallback = callback;

        // Routed through the setter so that the adapter can be swapped later when the list shows a
        // different adapter, as the owning activity does when it installs a birthday adapter.
        setAdapter(adapter);
    }

    /**
     * @param adapter The adapter to set
     */
    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
    }

    // ///////////////////////////////////////////////////////////////////////
    // CONTEXT MENU GESTION
    // ///////////////////////////////////////////////////////////////////////
    private static final int MENU_ITEM_CALL = Menu.FIRST + 1;

    /**
     * Item ids are offsets from Menu.FIRST; the gaps between them are simply not used.
     * onContextItemSelected tells the items apart by these ids.
     */
    private static final int MENU_ITEM_SEND_SMS = Menu.FIRST + 3;

    private static final int MENU_ITEM_EDIT = Menu.FIRST + 5;

    private static final int MENU_ITEM_DELETE = Menu.FIRST + 6;

    private static final int MENU_ITEM_TOGGLE_STAR = Menu.FIRST + 7;

    private static final int MENU_ITEM_VCARD_SENDTO = Menu.FIRST + 8;

    private static final int MENU_ITEM_SEND_EMAIL = Menu.FIRST + 9;

    /**
     * Called when the context menu for this view is being built. It is not
     * safe to hold onto the context menu after this method returns.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu info is only usable if the list created it as adapter info, which is the source
        // of the pressed row's position.
        AdapterView.AdapterContextMenuInfo info;

        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            // A failed cast leaves the menu without items.
            return;
        }

        // The pressed position indexes the held adapter, whose item is the cursor moved to that
        // row.
        Cursor oCursor = (Cursor) mAdapter.getItem(info.position);
        if (oCursor == null || oCursor.isClosed()) {
            // A missing or closed cursor, e.g. after the adapter's cursor was swapped out, gives
            // an empty menu.
            return;
        }

        // Read once and reused for the main phone lookup and the edit URI.
        final long contactId = oCursor.getLong(ContactAccess.CONTACT_LIST_COLUMN_ID); // _id

        // Birthday rows get no header title.
        if (!mBirthdayMode) {
            menu.setHeaderTitle(oCursor.getString(ContactAccess.CONTACT_LIST_COLUMN_DISPLAY_NAME)); // CONTACTS_NAME
        }

        // inflate menu - all need call, sms, star
        if (mContactAccess.isPhoneAvailableInQueries() && !mBirthdayMode) {
            // CONTACTS_NUMBER
            String number = oCursor.getString(ContactAccess.CONTACT_LIST_COLUMN_NUMBER);
            // An empty number adds neither call nor SMS.
            if (!TextUtils.isEmpty(number)) {
                // CONTACTS_TYPE
                int type = oCursor.getInt(ContactAccess.CONTACT_LIST_COLUMN_TYPE);
                // CONTACTS_LABEL
                String label = oCursor
                        .getString(ContactAccess.CONTACT_LIST_COLUMN_LABEL);
                // Get the Display label required
                String sLabel = mContactAccess.getDisplayLabel(
                        ContactAccess.KIND_PHONE,
                        type, label);
                // The item text is the call string, a space and the display label, so the user
                // sees which number will be dialled.
                menu.add(0, MENU_ITEM_CALL, 0,
                        mContext.getResources().getString(R.string.menu_callNumber) + " " + sLabel)
                        .setIntent(ContactCallTools.getIntentCallNumber(number));
                menu.add(0, MENU_ITEM_SEND_SMS, 0, R.string.menu_sendSMS)
                        .setIntent(ContactCallTools.getIntentSendSms(number));
            }
        } else {
            // Used when the list queries carry no phone columns or in birthday mode; the contact's
            // main phone is looked up by id.
            ContactAccess.ContactField oMainPhone = mContactAccess
                    .getMainPhone(ContactAccessFactory.create(mContext, contactId));
            // No main phone, or one with empty data, adds neither call nor SMS.
            if (oMainPhone != null && !TextUtils.isEmpty(oMainPhone.Data1)) {
                String number = oMainPhone.Data1;
                // Get the Display label required
                String sLabel = mContactAccess.getDisplayLabel(
                        ContactAccess.KIND_PHONE, oMainPhone.Type,
                        oMainPhone.Label);
                menu.add(0, MENU_ITEM_CALL, 0,
                        mContext.getResources().getString(R.string.menu_callNumber) + " " + sLabel)
                        .setIntent(ContactCallTools.getIntentCallNumber(number));
                menu.add(0, MENU_ITEM_SEND_SMS, 0, R.string.menu_sendSMS)
                        .setIntent(ContactCallTools.getIntentSendSms(number));
            }
        }

        // Get data email
        ContactHandle oContactHandle = ContactAccessFactory.create(
                mContext, oCursor
                        .getLong(ContactAccess.CONTACT_LIST_COLUMN_ID));
        // All email fields of the contact are fetched, but only the first one is offered.
        ContactAccess.ContactFieldsIterator oContactFields = mContactAccess.getAllFields(
                oContactHandle,
                ContactAccess.KIND_EMAIL,
                null);
        if (oContactFields != null && oContactFields.getCount() > 0) {
            //Get first element
            ContactAccess.ContactField oContactField = oContactFields.next();
            // An empty first address adds no email item, even if later addresses exist.
            if (oContactField != null && !TextUtils.isEmpty(oContactField.Data1)) {
                menu.add(0, MENU_ITEM_SEND_EMAIL, 0, R.string.menu_sendEmail)
                        .setIntent(ContactCallTools.getIntentSendEmail(oContactField.Data1));
            }
        }

        // CONTACTS_STAR
        int starState = oCursor.getInt(ContactAccess.CONTACT_LIST_COLUMN_STARRED);
        // Zero means not starred; any other value offers removal. Both labels share one id, and
        // the handler toggles from the stored state.
        if (starState == 0) {
            menu.add(0, MENU_ITEM_TOGGLE_STAR, 0, R.string.menu_addStar);
        } else {
            menu.add(0, MENU_ITEM_TOGGLE_STAR, 0, R.string.menu_removeStar);
        }

        // Add edit
        Uri contactUri = ContactAccessFactory.create(mContext, contactId).getContactBasedUri();
        // The edit intent targets the contact URI built from the row id and is launched without
        // going through onContextItemSelected.
        menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_edit_contact)
                .setIntent(new Intent(Intent.ACTION_EDIT, contactUri, mContext,
                        EditContactActivityEx.class));

        // add delete
        menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_deleteContact);

        // The vCard item needs both the build flag and support from the contact access.
        if (AppConfig.ENABLE_CONTACT_SENDASVCARD && mContactAccess.supportVcard()) {
            menu.add(0, MENU_ITEM_VCARD_SENDTO, 0, R.string.menu_vcardSendto);
        }
    }

    /**
     * Called when a context menu item is selected. Returns true if the item
     * was handled.
     */
    public boolean onContextItemSelected(MenuItem item) {
        // Starts as handled; only the default branch reports the item as not handled.
        boolean isDisplayed = true;
        AdapterView.AdapterContextMenuInfo oMenuInfo;
        try {
            oMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }

        // The row is read again at selection time from the menu info position, so the id matches
        // the row the menu was opened on.
        final Cursor oCursor = (Cursor) mAdapter.getItem(oMenuInfo.position);
        if (oCursor == null || oCursor.isClosed()) {
            return false;
        }
        // Final so the confirmation listener can capture it.
        final long contactId = oCursor.getLong(ContactAccess.CONTACT_LIST_COLUMN_ID);

        switch (item.getItemId()) {
            // The dialog uses the pressed view's context. The contact is only deleted when the
            // user taps yes, through the callback, which in the list activity deletes it,
            // broadcasts the change and requeries.
            case MENU_ITEM_DELETE: {
                // alert message before any delete operation is done
                new AlertDialog.Builder(oMenuInfo.targetView.getContext())
                        .setMessage(R.string.action_contact_delete)
                        .setPositiveButton(R.string.question_response_yes,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        mCallback.deleteContactCallback(contactId);
                                    }
                                }).setNegativeButton(R.string.question_response_no, null).show();
                break;
            }
            case MENU_ITEM_TOGGLE_STAR: {
                ContactHandle oContactHandle = ContactAccessFactory.create(mContext, contactId);
                // The new state is the inverse of what isStarred reads now, not of the cursor
                // column, so an out-of-date row still toggles correctly.
                mContactAccess.setStarred(oContactHandle, !mContactAccess.isStarred(oContactHandle));
                // Refresh favorites
                MainActivity.refreshFavorite();
                isDisplayed = true;
                break;
            }

            case MENU_ITEM_VCARD_SENDTO: {
                ContactHandle contactHandle = ContactAccessFactory.create(
                        mContext, contactId);
                // The send is skipped when no handle could be made.
                if (contactHandle != null && mContactAccess != null) {
                    mContactAccess.sendAsVcard(contactHandle);
                }
                isDisplayed = true;
            }
                break;
            // Returning false for call, SMS, email and edit lets the framework start the intent
            // attached to the item.
            default:
                isDisplayed = false;
        }

        return isDisplayed;
    }

    /**
     * Called by the list activity's startQuery before each query, true only for the birthday list.
     */
    public void setBirthdayMode(boolean show) {
        mBirthdayMode = show;
    }

}
