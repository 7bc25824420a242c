/*
 * Lets the user edit an existing contact, or create a new one, with one editor block per writable
 * raw contact or account. onCreate reads the intent data URI and then calls buildEntries.
 * buildEntries fills mDisplayedContactFields, either from the provider through ContactAccess20 or
 * with blank name, phone and email fields for each account, and inflates the editors. Widget
 * listeners write edits straight into the shared ContactField objects and queue each one once in
 * the per-handle or per-account save list; markFieldAsDeleted handles removals. Saving runs doSave
 * on an AsyncTask and finishSave returns the contact URI as the result. The edit state survives
 * recreation through onSaveInstanceState and onCreate.
 */
package com.dalvato.contactui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccount20;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccess.ContactField;
import com.dalvato.contact.ContactAccess.ContactFieldsIterator;
import com.dalvato.contact.ContactAccess20;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.contact.ContactHandle20;
import com.dalvato.phonebook2.R;
import com.dalvato.service.event.TEvent;
import com.dalvato.tools.ImageTools;
import com.dalvato.widget.AddPhotoActivity;
import com.dalvato.widget.ApplicationEx;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Subclasses can override canSave, startPickPhotoActivityForResult and startResetPhoto, and can
 * reach mContactAccess and mNewContactFieldsToCreate because they are protected.
 */
public class ContactEditActivity20 extends Activity {
    private static final String TAG = ContactEditActivity20.class.getSimpleName() + " - ";

    /**
     * Group indexes of the expandable list in the More dialog. showAddFieldDialog adds its groups
     * in exactly this order and the child click listener switches on groupPosition with these
     * values, so the order of the addGroupData calls and these numbers must stay in step.
     */
    private static final int MORE_POSITION_PHONE = 0;
    private static final int MORE_POSITION_EMAIL = 1;
    private static final int MORE_POSITION_POSTAL = 2;
    private static final int MORE_POSITION_OTHER = 3;

    /**
     * Request code for AddPhotoActivity. onActivityResult handles only this code itself and hands
     * every other code to the superclass.
     */
    public static final int REQUEST_CODE_SELECT_PHOTO = 11;

    /**
     * Birthdays are kept in Data1 as text in this pattern, for example "1980-01-01". This one
     * shared instance both parses and formats them; SimpleDateFormat is not thread-safe, and here
     * it is only used from UI callbacks.
     */
    private static final SimpleDateFormat BIRTHDAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * URI du contact a editer (null pour un nouveau contact).
     */
    private Uri mData;
    /**
     * Reads a contact's fields grouped by raw contact, and adds, updates and deletes fields or
     * creates raw contacts during the save. onCreate casts the factory result to the 2.0
     * implementation.
     */
    protected ContactAccess20 mContactAccess;

    private LayoutInflater mLayoutInflater;

    /**
     * Informations du contact.
     */
    private LinkedHashMap<ContactHandle, ContactFields> mDisplayedContactFields;

    /**
     * Existing-contact mode only: for each writable raw contact handle, the fields that
     * doSaveExisting will add (no FieldUri) or update. The listeners put a field here the first
     * time it changes. This map stays null for a new contact.
     */
    private HashMap<ContactHandle, ArrayList<ContactField>> mExistingContactFieldsToSave;
    /**
     * Fields already stored in the provider (FieldUri set) that the user removed. doSaveExisting
     * deletes them by URI. Both init paths create this list empty.
     */
    private ArrayList<ContactField> mExistingContactFieldsToDelete;
    /**
     * New-contact mode only: for each account, the fields to write when creating that account's
     * raw contact. An account whose list is still empty at save time gets no raw contact.
     */
    protected HashMap<ContactAccount, ArrayList<ContactField>> mNewContactFieldsToCreate;

    /**
     * Photo button of each editor block, keyed by handle. It is rebuilt by buildEntries so
     * onActivityResult can find the right button again through mPhotoContactHandle after a
     * recreation.
     */
    private LinkedHashMap<ContactHandle, Button> mPhotoImages;
    /**
     * These fields hold the photo context that the photo click listener records before
     * AddPhotoActivity starts: the button, the current photo field, the save list and the photo
     * field list. onActivityResult relies on them because the result arrives outside the listener.
     * Only the button is left out of the instance state; it is looked up again from mPhotoImages
     * when it is null.
     */
    private Button mPhotoImage;
    private ContactField mPhotoContactField;
    private ContactHandle mPhotoContactHandle;
    private ArrayList<ContactField> mPhotoContactFieldsToSave;
    private ArrayList<ContactField> mPhotoFieldList;

    /**
     * True between onPause and onResume. A save that finishes inside that window is parked in
     * mSaveDone and mSaveResult, and onResume completes it with finishSave, so finish and the
     * toast only happen while the activity is in front.
     */
    private boolean mPaused;
    private boolean mSaveDone;
    private Uri mSaveResult;

    /**
     * Id of the managed progress dialog. onCreateDialog builds it and save shows it while doSave
     * runs.
     */
    protected static final int DIALOG_WAIT_SAVING = 0;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onCreate");

        // Null data means a new contact. Otherwise this is the contact URI; doSaveExisting takes
        // the contact id for its broadcasts from it and returns it as the result.
        mData = getIntent().getData();

        requestWindowFeature(Window.FEATURE_NO_TITLE);// Remove title bar
        setContentView(R.layout.contact_edit);

        // On initialise les layout inflater
        mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The factory result must be a ContactAccess20, or this cast throws ClassCastException.
        mContactAccess = (ContactAccess20) ContactAccessFactory.create(this);

        initButtons();

        if (savedInstanceState == null) {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "savedInstanceState=null");
        } else {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "savedInstanceState!=null");
            // On recreation the whole edit state comes from the bundle instead of the provider.
            // buildEntries then finds mDisplayedContactFields non-null and skips
            // initDisplayedFields, so unsaved edits survive. Copying into a new LinkedHashMap
            // gives the declared type whatever Map class the bundle returns.
            mDisplayedContactFields = new LinkedHashMap<ContactHandle, ContactFields>(
                    (Map<ContactHandle, ContactFields>) savedInstanceState.getSerializable("mDisplayedContactFields"));

            mExistingContactFieldsToSave = (HashMap<ContactHandle, ArrayList<ContactField>>) savedInstanceState
                    .getSerializable("mExistingContactFieldsToSave");
            // The lists of ContactField and the handles are restored as parcelables. The keys used
            // here must match those written in onSaveInstanceState.
            mExistingContactFieldsToDelete = savedInstanceState.getParcelableArrayList("mExistingContactFieldsToDelete");
            mNewContactFieldsToCreate = (HashMap<ContactAccount, ArrayList<ContactField>>) savedInstanceState
                    .getSerializable("mNewContactFieldsToCreate");

            mPhotoContactFieldsToSave = savedInstanceState.getParcelableArrayList("mPhotoContactFieldsToSave");
            mPhotoContactHandle = savedInstanceState.getParcelable("mPhotoContactHandle");
            mPhotoContactField = savedInstanceState.getParcelable("mPhotoContactField");
            mPhotoFieldList = savedInstanceState.getParcelableArrayList("mPhotoFieldList");

            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "mNewContactFieldsToCreate=" + mNewContactFieldsToCreate);
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "mDisplayedContactFields=" + mDisplayedContactFields);
        }

        if (mData == null) {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "mData=null new contact");
        } else {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "mData=" + mData + " existing contact");
        }


        // buildEntries must run after the restore above, since it uses the restored maps when they
        // exist and loads fresh data only when they are null.
        buildEntries();
    }

    /**
     * Initialisation des boutons.
     */
    private void initButtons() {
        // Save calls save only when canSave allows it. Cancel returns RESULT_CANCELED and writes
        // nothing, so every queued change is dropped.
        Button btn = null;

        btn = (Button) findViewById(R.id.yes_button);
        btn.setText(R.string.new_contact_save);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canSave()) {
                    save();
                }
            }
        });

        btn = (Button) findViewById(R.id.no_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // The saved state is already read in onCreate, before buildEntries, so nothing is read
        // here.
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onRestoreInstanceState");
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onSaveInstanceState");

        // Every key written here is read back in onCreate under the same name. Any new piece of
        // edit state needs both sides, or it is lost on rotation or process death.
        outState.putSerializable("mDisplayedContactFields", mDisplayedContactFields);

        outState.putSerializable("mExistingContactFieldsToSave", mExistingContactFieldsToSave);
        outState.putParcelableArrayList("mExistingContactFieldsToDelete", mExistingContactFieldsToDelete);
        outState.putSerializable("mNewContactFieldsToCreate", mNewContactFieldsToCreate);

        outState.putParcelableArrayList("mPhotoContactFieldsToSave", mPhotoContactFieldsToSave);
        outState.putParcelable("mPhotoContactHandle", mPhotoContactHandle);
        outState.putParcelable("mPhotoContactField", mPhotoContactField);
        outState.putParcelableArrayList("mPhotoFieldList", mPhotoFieldList);

        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "mNewContactFieldsToCreate=" + mNewContactFieldsToCreate);
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "mDisplayedContactFields=" + mDisplayedContactFields);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onResume");

        // A save that completed while the activity was paused is finished now. The flag is cleared
        // first so that finishSave runs only once.
        mPaused = false;
        if (mSaveDone) {
            mSaveDone = false;
            finishSave(mSaveResult);
        }
    }

    @Override
    protected void onPause() {
        // The flag is set before super.onPause so that a save result delivered from here on is
        // deferred.
        mPaused = true;

        super.onPause();
    }

    /**
     * Remplissage de la liste des entries.
     */
    private void buildEntries() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "buildEntriesForContact");

        // A null map means this is the first start. initDisplayedFields may finish the activity
        // when every raw contact is read-only and then returns false, so no views are built.
        if (mDisplayedContactFields == null) {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "mDisplayedContactFields=null");

            boolean ok = initDisplayedFields();
            if (!ok) {
                return;
            }
        } else {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "mDisplayedContactFields!=null");
        }

        // Rebuilt on every call because each editor block below inflates a new photo button.
        mPhotoImages = new LinkedHashMap<ContactHandle, Button>();

        LinearLayout editors = (LinearLayout) findViewById(R.id.contact_edit_editors);

        // Builds one editor block for each entry, in the map's insertion order: raw contacts in
        // provider order, or accounts in query order.
        for (Entry<ContactHandle, ContactFields> entry : mDisplayedContactFields.entrySet()) {
            final ContactHandle contactHandle = entry.getKey();
            final ContactAccount contactAccount = contactHandle.mContactAccount;

            ContactFields contactFields = entry.getValue();

            LinearLayout contactEditor = (LinearLayout) mLayoutInflater.inflate(
                    R.layout.contact_edit_item_contact_editor, editors, false);

            fillAccountHeader(contactEditor, contactAccount);

            // On ajoute le nom.
            ArrayList<ContactField> contactFieldsToSave;
            // The mode picks the save list that every field helper gets. A new contact uses the
            // list for its account and an existing one uses the list for its handle. These are the
            // same list objects held in the maps, so what the listeners add is what doSave reads.
            if (mData == null) {
                contactFieldsToSave = mNewContactFieldsToCreate.get(contactHandle.mContactAccount);
            } else {
                contactFieldsToSave = mExistingContactFieldsToSave.get(contactHandle);
            }
            addName(contactEditor, contactFieldsToSave, contactFields.names, contactHandle.RawContactId);

            // On ajoute la photo.
            addPhoto(contactEditor, contactFieldsToSave, contactFields.photos, contactHandle);

            // On ajoute les telephones.
            LinearLayout containerPhones = (LinearLayout) contactEditor.findViewById(R.id.contact_edit_container_phones);
            addPhones(containerPhones, contactFieldsToSave, contactFields.phones);

            // On ajoute les emails.
            LinearLayout containerEmails = (LinearLayout) contactEditor.findViewById(R.id.contact_edit_container_emails);
            addEmails(containerEmails, contactFieldsToSave, contactFields.emails);

            // On ajoute les adresses postals.
            LinearLayout containerPostals = (LinearLayout) contactEditor.findViewById(R.id.contact_edit_container_postals);
            addPostals(containerPostals, contactFieldsToSave, contactFields.postals);

            // On ajoute les informations d'organisations.
            LinearLayout containerOrganizations = (LinearLayout) contactEditor
                    .findViewById(R.id.contact_edit_container_organizations);
            addOrganizations(containerOrganizations, contactFieldsToSave, contactFields.organizations);

            // On ajoute les anniversaires et notes.
            LinearLayout containerOthers = (LinearLayout) contactEditor.findViewById(R.id.contact_edit_container_other);
            addOthers(containerOthers, contactFieldsToSave, contactFields.birthdays, contactFields.notes);

            // On ajoute la section More.
            View separator = addSeparator(contactEditor, R.string.contact_edit_separator_more);
            // The More separator is shown unconditionally, overriding the hiding that addSeparator
            // may apply.
            separator.setVisibility(View.VISIBLE);

            final ArrayList<ContactField> list = contactFieldsToSave;
            Button moreBtn = (Button) mLayoutInflater.inflate(R.layout.contact_edit_item_editor_add_more, contactEditor,
                    false);
            moreBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The More dialog can append new fields of any kind into this block's
                    // containers and into its save list.
                    showAddFieldDialog(contactHandle, containerPhones, containerEmails, containerPostals,
                            containerOrganizations, containerOthers, list);
                }
            });
            contactEditor.addView(moreBtn);

            editors.addView(contactEditor, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Initialisation des champs a afficher.
     *
     * @return boolean vrai si tout va bien faux sinon
     */
    private boolean initDisplayedFields() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "mData=" + mData);
        if (mData == null) {
            initDisplayedFieldsNew();
        } else {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "mDisplayedContactFields=null");

            // Handle of the aggregated contact. getFieldsByAccount returns one field iterator for
            // each raw contact that belongs to it.
            ContactHandle mainContactHandle = ContactAccessFactory.create(mData);

            // email, address, organization, phone, note, name, photo and birthday kinds
            int kinds = 1467;
            Map<ContactHandle, ContactFieldsIterator> fieldsByAccount = mContactAccess.getFieldsByAccount(
                    mainContactHandle, kinds);
            int accountCounts = fieldsByAccount.size();

            mDisplayedContactFields =
                    new LinkedHashMap<ContactHandle, ContactFields>(accountCounts);
            mExistingContactFieldsToSave = new HashMap<ContactHandle, ArrayList<ContactField>>(accountCounts);
            mExistingContactFieldsToDelete = new ArrayList<ContactField>(5);

            // Read-only raw contacts get no editor and no save list. If none is writable, the last
            // read-only account seen names the account in the toast below.
            boolean atLeastOneAccount = false;
            ContactAccount readOnlyAccount = null;
            int i = 0;
            for (Entry<ContactHandle, ContactFieldsIterator> entry : fieldsByAccount.entrySet()) {
                ContactHandle contactHandle = entry.getKey();
                ContactFieldsIterator contactFields = entry.getValue();

                ContactAccount contactAccount = contactHandle.mContactAccount;

                if (AppConfig.DEBUG)
                    Log.d("PHONEBOOK", TAG + "==========");
                if (AppConfig.DEBUG)
                    Log.d("PHONEBOOK", TAG + "account=" + contactAccount.type + " / " + contactAccount.name);
                if (AppConfig.DEBUG)
                    Log.d("PHONEBOOK", TAG + "rawContactId=" + contactHandle.RawContactId);

                if (contactAccount.readOnly) {
                    if (AppConfig.DEBUG)
                        Log.d("PHONEBOOK", TAG + "ignoring read only account");

                    readOnlyAccount = contactAccount;
                } else {
                    atLeastOneAccount = true;

                    ArrayList<ContactField> contactFieldsToSave = new ArrayList<ContactField>(20);
                    mExistingContactFieldsToSave.put(contactHandle, contactFieldsToSave);

                    ContactFields displayedContactFields = new ContactFields();
                    mDisplayedContactFields.put(contactHandle, displayedContactFields);

                    // Sorts the fields by Kind into the lists of this editor. Kinds not listed in
                    // the switch are dropped.
                    while (contactFields.hasNext()) {
                        ContactField contactField = contactFields.next();
                        if (AppConfig.DEBUG)
                            Log.d("PHONEBOOK", TAG + "contactField=" + contactField);

                        switch (contactField.Kind) {
                        case ContactAccess.KIND_NAME: // name
                            displayedContactFields.names.add(contactField);
                            break;

                        case ContactAccess.KIND_PHOTO: // photo
                            displayedContactFields.photos.add(contactField);
                            break;

                        case ContactAccess.KIND_PHONE: // phone
                            displayedContactFields.phones.add(contactField);
                            break;

                        case ContactAccess.KIND_EMAIL: // email
                            displayedContactFields.emails.add(contactField);
                            break;

                        case ContactAccess.KIND_POSTAL: // address
                            displayedContactFields.postals.add(contactField);
                            break;

                        case ContactAccess.KIND_ORGANIZATION: // organization
                            displayedContactFields.organizations.add(contactField);
                            break;

                        case ContactAccess.KIND_BIRTHDAY: // birthday
                            displayedContactFields.birthdays.add(contactField);
                            break;

                        case ContactAccess.KIND_NOTE: // note
                            displayedContactFields.notes.add(contactField);
                            break;
                        }
                    }

                    // i counts only the writable raw contacts, so the intent's PHONE_NUMBER and
                    // EMAIL_DATA extras are added to the first writable one only. They are put in
                    // the save list at once, so save writes them even if the user never touches
                    // them. Both take their type from CONTACT_ACCESS_TYPE, which defaults to
                    // TYPE_HOME.
                    if (i == 0) {
                        // On ajoute le numero ou l'adresse email.
                        String number = getIntent().getStringExtra("PHONE_NUMBER");
                        if (number != null) {
                            ContactField contactField = new ContactField();

                            contactField.Kind = ContactAccess.KIND_PHONE;
                            int type =
                                    getIntent().getIntExtra("CONTACT_ACCESS_TYPE", ContactAccess.TYPE_HOME);
                            contactField.Data1 = number;
                            contactField.Type = type;

                            displayedContactFields.phones.add(contactField);
                            contactFieldsToSave.add(contactField);
                        }
                        String email = getIntent().getStringExtra("EMAIL_DATA");
                        if (email != null) {
                            ContactField contactField = new ContactField();

                            contactField.Kind = ContactAccess.KIND_EMAIL;
                            int type =
                                    getIntent().getIntExtra("CONTACT_ACCESS_TYPE", ContactAccess.TYPE_HOME);
                            contactField.Data1 = email;
                            contactField.Type = type;

                            displayedContactFields.emails.add(contactField);
                            contactFieldsToSave.add(contactField);
                        }
                    }
                    i++;
                }
            }

            // Example: a contact made only of raw contacts in read-only accounts leaves
            // atLeastOneAccount false. The user gets a toast, the activity finishes with
            // RESULT_CANCELED, and false stops buildEntries.
            if (!atLeastOneAccount && readOnlyAccount != null) {
                Toast.makeText(
                        ContactEditActivity20.this,
                        getString(R.string.contact_edit_toast_read_only_contact,
                                readOnlyAccount.displayLabel), Toast.LENGTH_LONG).show();

                setResult(RESULT_CANCELED);
                finish();
                return false;
            }
        }
        return true;
    }

    /**
     * Initialisation des champs a afficher pour un nouveau contact.
     */
    private void initDisplayedFieldsNew() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "mDisplayedContactFields=null");

        // New-contact mode: one editor block for each account returned by the query, using the
        // application's parser config.
        ArrayList<ContactAccount> contactAccounts =
                ContactAccountFactory.queryContactAccounts(ContactEditActivity20.this,
                        ((ApplicationEx) getApplication()).getContactAccountParserConfig());

        // If we have more than one account, remove the excluded accounts
        if (contactAccounts.size() > 1) {
            // Accounts that match an excluded entry on both type and name are removed. This
            // happens only when more than one account exists, so a lone account is never removed
            // by this step.
            final ContactAccountParserConfig excludedContactAccountConfig =
                    ((ApplicationEx) getApplication()).getExcludedContactAccountParserConfig();
            for (final Iterator<ContactAccount> i = contactAccounts.iterator(); i.hasNext();) {
                final ContactAccount contactAccount = i.next();
                for (ContactAccount excludedContactAccount : excludedContactAccountConfig
                        .getContactAccountComponents()) {
                    if (contactAccount.type != null && contactAccount.type.equals(excludedContactAccount.type)
                            && contactAccount.name != null && contactAccount.name.equals(excludedContactAccount.name)) {
                        i.remove();
                    }
                }
            }
        }

        // mExistingContactFieldsToSave stays null in this mode; only the create map is filled.
        mDisplayedContactFields = new LinkedHashMap<ContactHandle, ContactFields>(contactAccounts.size());
        mNewContactFieldsToCreate = new HashMap<ContactAccount, ArrayList<ContactField>>(contactAccounts.size());
        mExistingContactFieldsToDelete = new ArrayList<ContactField>(5);

        boolean atLeastOneAccount = false;
        int i = 0;
        for (ContactAccount contactAccount : contactAccounts) {
            if (contactAccount.readOnly) {
                if (AppConfig.DEBUG)
                    Log.d("PHONEBOOK", TAG + "ignoring read only account");
            } else {
                atLeastOneAccount = true;

                // Only the first writable account gets the intent extras (bindName true); every
                // other account starts with blank fields.
                initNewRawContact(contactAccount, i == 0);

                i++;
            }
        }

        // With no writable account, one block is still shown for a fresh ContactAccount20 with
        // default values, and it takes the extras.
        if (!atLeastOneAccount) {
            ContactAccount contactAccount = new ContactAccount20();

            initNewRawContact(contactAccount, true);
        }
    }

    /**
     * Builds one unsaved raw contact (ids -1) with a blank name, a mobile phone and an email
     * shown. A field is queued for creation right away only when bindName is true and its extra is
     * present; otherwise it joins the save list only when the user edits it.
     */
    private void initNewRawContact(ContactAccount contactAccount, boolean bindName) {
        ContactHandle20 contactHandle = new ContactHandle20();
        contactHandle.RawContactId = -1;
        contactHandle.ContactId = -1;
        contactHandle.mContactAccount = contactAccount;

        ArrayList<ContactField> contactFieldsToSave = new ArrayList<ContactField>(6);
        mNewContactFieldsToCreate.put(contactAccount, contactFieldsToSave);

        ContactFields displayedContactFields = new ContactFields();

        ContactField contactField = new ContactField();
        contactField.Kind = ContactAccess.KIND_NAME;
        if (bindName) {
            String givenName = getIntent().getStringExtra("NAME_GIVEN_NAME");
            contactField.Data2 = givenName;
            if (givenName != null) {
                contactFieldsToSave.add(contactField);
            }
        }
        displayedContactFields.names.add(contactField);

        contactField = new ContactField();
        contactField.Kind = ContactAccess.KIND_PHONE;
        contactField.Type = ContactAccess.TYPE_MOBILE;
        if (bindName) {
            String number = getIntent().getStringExtra("PHONE_NUMBER");
            // The same CONTACT_ACCESS_TYPE extra sets the type of both the phone and the email.
            // Only its default differs: mobile here, home for the email.
            int type =
                    getIntent().getIntExtra("CONTACT_ACCESS_TYPE", ContactAccess.TYPE_MOBILE);
            contactField.Data1 = number;
            contactField.Type = type;
            if (number != null) {
                contactFieldsToSave.add(contactField);
            }
        }
        displayedContactFields.phones.add(contactField);

        contactField = new ContactField();
        contactField.Kind = ContactAccess.KIND_EMAIL;
        if (bindName) {
            String email = getIntent().getStringExtra("EMAIL_DATA");
            int type =
                    getIntent().getIntExtra("CONTACT_ACCESS_TYPE", ContactAccess.TYPE_HOME);
            contactField.Data1 = email;
            contactField.Type = type;
            if (email != null) {
                contactFieldsToSave.add(contactField);
            }
        }
        displayedContactFields.emails.add(contactField);

        mDisplayedContactFields.put(contactHandle, displayedContactFields);
    }

    private void addName(LinearLayout contactEditor, ArrayList<ContactField> contactFieldsToSave,
            ArrayList<ContactField> names, long rawContactId) {
        ContactField contactField;
        // When there is no stored name, a blank name field tied to this raw contact id is used. It
        // is not put in the names list, and it is only queued once the user types or picks a
        // title.
        if (names == null || names.size() == 0) {
            contactField = new ContactField();
            contactField.Kind = ContactAccess.KIND_NAME;
            contactField.RawContactId = rawContactId;
        } else {
            contactField = names.get(0);
        }

        EditText firstNameTextView = (EditText) contactEditor.findViewById(R.id.contact_edit_first_name);
        EditText lastNameTextView = (EditText) contactEditor.findViewById(R.id.contact_edit_last_name);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.titles,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner titleSpinner = (Spinner) contactEditor.findViewById(R.id.contact_edit_title);
        titleSpinner.setAdapter(adapter);

        // Fields are filled only from a stored name. The title spinner selects the first entry
        // that equals Data4, ignoring case; with no match it stays on position 0.
        if (names != null && names.size() != 0) {
            firstNameTextView.setText(contactField.Data2);
            lastNameTextView.setText(contactField.Data3);

            int c = adapter.getCount();
            for (int pos = 0; pos < c; pos++) {
                String prefix = adapter.getItem(pos).toString();
                if (prefix.equalsIgnoreCase(contactField.Data4)) {
                    titleSpinner.setSelection(pos);
                    break;
                }
            }
        }

        // given name goes to Data2, family name to Data3
        addDataTextChangedListener(firstNameTextView, contactFieldsToSave, contactField, 2);
        addDataTextChangedListener(lastNameTextView, contactFieldsToSave, contactField, 3);

        // The title listener ignores its first callback, which Spinner delivers when the initial
        // selection is set. Without this, every displayed name would be queued without a user
        // change.
        setTitleOnItemSelectedListener(titleSpinner, contactField, contactFieldsToSave);
    }

    /**
     * Adds the photo.
     *
     * @param contactEditor
     *            the contact editor
     * @param contactFieldsToSave
     *            a reference to a list that will hold the changes
     * @param photos
     *            the photos
     * @param contactHandle
     *            the contact handle
     */
    private void addPhoto(LinearLayout contactEditor, ArrayList<ContactField> contactFieldsToSave,
            ArrayList<ContactField> photos, final ContactHandle contactHandle) {
        // Registers the button so onActivityResult can find it by handle. Only the first photo is
        // shown. A long click to reset is offered only when that photo has a Blob; the click
        // listener is set in every case, with a null field when there is no photo.
        final Button photoImage = (Button) contactEditor.findViewById(R.id.contact_edit_photo);
        mPhotoImages.put(contactHandle, photoImage);

        boolean photoDefined = false;
        ContactField contactField = null;
        if (photos != null && photos.size() != 0) {
            contactField = photos.get(0);
            if (contactField.Blob != null) {
                photoDefined = true;
                photoImage.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeByteArray(contactField.Blob,
                        0, contactField.Blob.length)));
                setPhotoImageOnLongClickListener(photoImage, contactField, photos);
            }

        }
        if (!photoDefined) {
            photoImage.setBackgroundResource(R.drawable.avatar_default_man_60);
            photoImage.setText(R.string.contact_edit_add_picture);
        }

        setPhotoImageOnClickListener(photoImage, contactField, contactFieldsToSave, photos, contactHandle);
    }

    /**
     * The separator is always the first child of the container. The field helpers and delete
     * handlers rely on that through getChildAt(0). It starts hidden or visible depending on the
     * config flag, and adding any field makes it visible.
     */
    private View addSeparator(LinearLayout containerPhones, int sectionTitle) {
        View separator = mLayoutInflater.inflate(R.layout.contact_edit_item_editor_separator, containerPhones, false);

        TextView sectionTitleTextView = (TextView) separator.findViewById(R.id.contact_edit_section_title);
        sectionTitleTextView.setText(sectionTitle);

        containerPhones.addView(separator);

        if (AppConfig.EDIT_CONTACT_HIDE_SECTION_IF_EMPTY) {
            separator.setVisibility(View.GONE);
        } else {
            separator.setVisibility(View.VISIBLE);
        }

        return separator;
    }

    private void addPhones(LinearLayout container, ArrayList<ContactField> contactFieldsToSave,
            ArrayList<ContactField> phones) {
        addSeparator(container, R.string.contact_edit_separator_phones);

        // A null list shows one blank phone editor that belongs to no list. An empty list shows
        // nothing. Otherwise there is one editor for each phone.
        if (phones == null) {
            ContactField contactField = new ContactField();
            contactField.Kind = ContactAccess.KIND_PHONE;

            addTypedField(container, contactFieldsToSave, contactField, null, android.R.array.phoneTypes,
                    InputType.TYPE_CLASS_PHONE, R.string.contact_edit_phone, false);
        } else if (phones.size() > 0) {
            for (ContactField contactField : phones) {
                addTypedField(container, contactFieldsToSave, contactField, phones, android.R.array.phoneTypes,
                        InputType.TYPE_CLASS_PHONE, R.string.contact_edit_phone, false);
            }
        }
    }

    private void addEmails(LinearLayout container, ArrayList<ContactField> contactFieldsToSave,
            ArrayList<ContactField> emails) {
        addSeparator(container, R.string.contact_edit_separator_emails);

        // Same rule as for phones: null gives one blank email editor, empty gives none.
        if (emails == null) {
            ContactField contactField = new ContactField();
            contactField.Kind = ContactAccess.KIND_EMAIL;

            addTypedField(container, contactFieldsToSave, contactField, null, android.R.array.emailAddressTypes,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                    R.string.contact_edit_email, false);
        } else if (emails.size() > 0) {
            for (ContactField contactField : emails) {
                addTypedField(container, contactFieldsToSave, contactField, emails,
                        android.R.array.emailAddressTypes,
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                        R.string.contact_edit_email, false);
            }
        }
    }

    private void addPostals(LinearLayout container, ArrayList<ContactField> contactFieldsToSave,
            ArrayList<ContactField> postals) {
        addSeparator(container, R.string.contact_edit_separator_postals);

        // Only stored addresses are shown. New ones come from the More dialog.
        if (postals != null && postals.size() > 0) {
            for (ContactField contactField : postals) {
                addPostalField(container, contactFieldsToSave, contactField, postals, false);
            }
        }
    }

    private void addOrganizations(LinearLayout containerOrganizations, ArrayList<ContactField> contactFieldsToSave,
            ArrayList<ContactField> organizations) {
        addSeparator(containerOrganizations, R.string.contact_edit_separator_organizations);

        // Only stored organizations are shown; the More dialog adds others.
        if (organizations != null && organizations.size() > 0) {
            for (ContactField contactField : organizations) {
                addOrganizationField(containerOrganizations, contactFieldsToSave, contactField, organizations);
            }
        }
    }

    private void addOthers(LinearLayout container, ArrayList<ContactField> contactFieldsToSave,
            ArrayList<ContactField> birthdays, ArrayList<ContactField> notes) {
        addSeparator(container, R.string.contact_edit_separator_other);

        // At most the first birthday is shown, and only when the config flag enables birthdays.
        if (AppConfig.EDIT_CONTACT_BIRTHDAY_ENABLED && birthdays != null && birthdays.size() > 0) {
            ContactField contactField = birthdays.get(0);

            addBirthdayField(container, contactFieldsToSave, contactField, false, birthdays);
        }

        if (notes != null && notes.size() > 0) {
            for (ContactField contactField : notes) {
                addNoteField(container, contactFieldsToSave, contactField, notes);
            }
        }
    }


    /**
     * Binds Data1 to the text box, sets the type button and the delete button, and returns the
     * EditText so the caller can focus it. When customType is true, the label dialog opens at
     * once; the More dialog passes true when its last type entry is chosen.
     */
    private View addTypedField(LinearLayout container, ArrayList<ContactField> contactFieldsToSave,
            ContactField contactField, ArrayList<ContactField> fieldList, int types, int inputType, int hint,
            boolean customType) {
        final ContactField field = contactField;

        View layout =
                mLayoutInflater.inflate(R.layout.contact_edit_item_editor_typed_field, container, false);

        EditText dataEditText = (EditText) layout.findViewById(R.id.contact_edit_data);
        // setText runs before the watcher is attached, so loading the stored value does not queue
        // the field for saving. If these two steps were swapped, every displayed field would be
        // written on save.
        dataEditText.setText(field.Data1);
        dataEditText.setInputType(inputType);
        dataEditText.setHint(hint);
        addDataTextChangedListener(dataEditText, contactFieldsToSave, field, 1);

        String[] typesArray = getResources().getStringArray(types);

        Button typeButton = (Button) layout.findViewById(R.id.contact_edit_type);
        setTypeButtonText(typeButton, field, typesArray);
        setTypeOnClickListener(typeButton, dataEditText, contactFieldsToSave, field, typesArray);

        ImageButton deleteButton = (ImageButton) layout.findViewById(R.id.contact_edit_delete);
        setDeleteOnClickListener(deleteButton, container, layout, field, fieldList);

        container.addView(layout);

        // Index 0 is the section separator; adding a field always makes it visible.
        View separator = container.getChildAt(0); // separator
        separator.setVisibility(View.VISIBLE);

        if (customType) {
            showCustomTypeDialog(typeButton, field, contactFieldsToSave);
        }

        return dataEditText;
    }

    private View addPostalField(LinearLayout container, final ArrayList<ContactField> contactFieldsToSave,
            ContactField contactField, ArrayList<ContactField> fieldList, boolean customType) {
        final ContactField field = contactField;

        View layout =
                mLayoutInflater.inflate(R.layout.contact_edit_item_editor_postal_field, container, false);

        // Address columns: street in Data2, city in Data5, zip code in Data7, country in Data8. A
        // change in any one of them queues the whole field. After a type is picked, focus returns
        // to the street box.
        EditText streetEditText = (EditText) layout.findViewById(R.id.contact_edit_street);
        streetEditText.setText(field.Data2);
        addDataTextChangedListener(streetEditText, contactFieldsToSave, field, 2);

        EditText cityEditText = (EditText) layout.findViewById(R.id.contact_edit_city);
        cityEditText.setText(field.Data5);
        addDataTextChangedListener(cityEditText, contactFieldsToSave, field, 5);

        EditText zipcodeEditText = (EditText) layout.findViewById(R.id.contact_edit_zipcode);
        zipcodeEditText.setText(field.Data7);
        addDataTextChangedListener(zipcodeEditText, contactFieldsToSave, field, 7);

        EditText countryEditText = (EditText) layout.findViewById(R.id.contact_edit_country);
        countryEditText.setText(field.Data8);
        addDataTextChangedListener(countryEditText, contactFieldsToSave, field, 8);

        // The built-in postal address type array is used both for the button text and for the type
        // dialog.
        String[] typesArray = getResources().getStringArray(android.R.array.postalAddressTypes);

        Button typeButton = (Button) layout.findViewById(R.id.contact_edit_type);
        setTypeButtonText(typeButton, field, typesArray);
        setTypeOnClickListener(typeButton, streetEditText, contactFieldsToSave, field, typesArray);

        ImageButton deleteButton = (ImageButton) layout.findViewById(R.id.contact_edit_delete);
        setDeleteOnClickListener(deleteButton, container, layout, field, fieldList);

        container.addView(layout);

        View separator = container.getChildAt(0); // separator
        separator.setVisibility(View.VISIBLE);

        if (customType) {
            showCustomTypeDialog(typeButton, field, contactFieldsToSave);
        }

        return streetEditText;
    }

    private View addOrganizationField(LinearLayout container, final ArrayList<ContactField> contactFieldsToSave,
            ContactField contactField, ArrayList<ContactField> fieldList) {
        final ContactField field = contactField;

        View layout =
                mLayoutInflater.inflate(R.layout.contact_edit_item_editor_organization_field, container,
                        false);

        // Company goes to Data1 and position to Data2. As elsewhere, the values are set before the
        // watchers are added, so loading them does not queue the field.
        EditText companyEditText = (EditText) layout.findViewById(R.id.contact_edit_company);
        companyEditText.setText(field.Data1);
        addDataTextChangedListener(companyEditText, contactFieldsToSave, field, 1);

        EditText positionEditText = (EditText) layout.findViewById(R.id.contact_edit_position);
        positionEditText.setText(field.Data2);
        addDataTextChangedListener(positionEditText, contactFieldsToSave, field, 2);

        String[] typesArray = getResources().getStringArray(android.R.array.organizationTypes);

        Button typeButton = (Button) layout.findViewById(R.id.contact_edit_type);
        setTypeButtonText(typeButton, field, typesArray);
        setTypeOnClickListener(typeButton, companyEditText, contactFieldsToSave, field, typesArray);

        ImageButton deleteButton = (ImageButton) layout.findViewById(R.id.contact_edit_delete);
        setDeleteOnClickListener(deleteButton, container, layout, field, fieldList);

        container.addView(layout);

        View separator = container.getChildAt(0); // separator
        separator.setVisibility(View.VISIBLE);

        return companyEditText;
    }

    private View addBirthdayField(LinearLayout container, final ArrayList<ContactField> contactFieldsToSave,
            final ContactField contactField, boolean showDateDialog, final ArrayList<ContactField> birthdays) {
        View view =
                mLayoutInflater.inflate(R.layout.contact_edit_item_editor_date_field, container, false);

        // When Data1 does not match BIRTHDAY_FORMAT, the problem is logged and no view is added;
        // the method then returns null.
        String dateToDisplay;
        try {
            Date date = BIRTHDAY_FORMAT.parse(contactField.Data1);
            dateToDisplay = DateUtils.formatDateTime(this, date.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        } catch (ParseException e) {
            Log.w("PHONEBOOK", TAG + "Couldn't parse birtdhay: '" + contactField.Data1 + "'", e);
            return null;
        }

        final ImageButton deleteButton = (ImageButton) view.findViewById(R.id.contact_edit_delete);
        final Button dateButton = (Button) view.findViewById(R.id.contact_edit_data);
        dateButton.setText(dateToDisplay);
        // The delete button is passed to the date listener only for a newly added birthday
        // (showDateDialog true), so cancelling that first picker removes the blank field.
        setDateOnClickListener(dateButton, contactFieldsToSave, contactField, showDateDialog ? deleteButton : null);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConfig.DEBUG)
                    Log.d("PHONEBOOK", TAG + "deleteButton onClick");

                markFieldAsDeleted(contactField, birthdays);

                container.removeView(view);

                // Unlike setDeleteOnClickListener, this hides the separator once only it remains,
                // whatever the config flag says.
                if (container.getChildCount() == 1) {
                    container.getChildAt(0).setVisibility(View.GONE);
                }
            }
        });

        // Inserted at index 1, right after the separator, so the birthday appears above any notes
        // in the same container.
        container.addView(view, 1);

        View separator = container.getChildAt(0); // separator
        separator.setVisibility(View.VISIBLE);

        if (showDateDialog) {
            // For a field just added from the More dialog, the picker opens at once through the
            // button's own listener.
            dateButton.performClick();
        }

        return dateButton;
    }

    private View addNoteField(LinearLayout container, final ArrayList<ContactField> contactFieldsToSave,
            ContactField contactField, ArrayList<ContactField> fieldList) {
        final ContactField field = contactField;

        View layout =
                mLayoutInflater.inflate(R.layout.contact_edit_item_editor_note_field, container, false);

        EditText companyEditText = (EditText) layout.findViewById(R.id.contact_edit_data);
        companyEditText.setText(field.Data1);
        addDataTextChangedListener(companyEditText, contactFieldsToSave, field, 1);

        ImageButton deleteButton = (ImageButton) layout.findViewById(R.id.contact_edit_delete);
        setDeleteOnClickListener(deleteButton, container, layout, field, fieldList);

        container.addView(layout);

        View separator = container.getChildAt(0); // separator
        separator.setVisibility(View.VISIBLE);

        return companyEditText;
    }

    /**
     * Sets the type button text.
     *
     * @param typeButton
     *            the type button
     * @param field
     *            the field
     * @param typesArray
     *            the types array
     */
    private void setTypeButtonText(Button typeButton, final ContactField field, String[] typesArray) {
        // Type 0 means a custom label
        if (field.Type == ContactAccess.TYPE_CUSTOM) {
            // For a custom type the button shows the label, or the first array entry when the
            // label is empty.
            if (TextUtils.isEmpty(field.Label)) {
                typeButton.setText(typesArray[0]);
            } else {
                typeButton.setText(field.Label);
            }
        } else {
            // Otherwise the native type is used as a 1-based index into the array; for example,
            // native type 2 shows typesArray[1]. A native type past the end shows the
            // second-to-last entry, because setTypeOnClickListener treats the last entry as the
            // custom item. With 8 entries and native type 12, 11 > 7 picks typesArray[6].
            int native_type = ContactAccess20.toNativeType(field.Kind, field.Type);
            String text;
            if (native_type - 1 > typesArray.length - 1) {
                text = typesArray[typesArray.length - 2];
            } else {
                text = typesArray[native_type - 1];
            }
            typeButton.setText(text);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Three outcomes: an avatar resource id (-1 when missing), a picked bitmap, or an error
        // toast. For any other result code the bitmap stays null and nothing changes.
        switch (requestCode) {
            case REQUEST_CODE_SELECT_PHOTO:
                Bitmap bitmap = null;
                if (resultCode == AddPhotoActivity.SELECT_PHOTO_AVATAR) { // avatar picked
                    int resId = data.getIntExtra("EXTRA_AVATAR_ID", -1);
                    bitmap = BitmapFactory.decodeResource(this.getResources(), resId);
                } else if (resultCode == AddPhotoActivity.SELECT_PHOTO_LOCAL) { // bitmap picked
                    bitmap = (Bitmap) data.getParcelableExtra("EXTRA_BITMAP");
                } else if (resultCode == AddPhotoActivity.SELECT_PHOTO_ERROR) { // error
                    Toast.makeText(this, R.string.cannot_attach_photo, Toast.LENGTH_SHORT).show();
                }
                if (bitmap != null) {
                    BitmapDrawable photo = new BitmapDrawable(bitmap);

                    // After a recreation mPhotoImage is null because it is not saved. The button
                    // is found again through the restored handle in the rebuilt mPhotoImages.
                    if (mPhotoImage == null) {
                        mPhotoImage = mPhotoImages.get(mPhotoContactHandle);
                    }
                    mPhotoImage.setBackgroundDrawable(photo);
                    mPhotoImage.setText("");

                    // The previous photo is removed first: when it was stored it is queued for
                    // deletion, and it is taken out of every save list and out of the photo list.
                    if (mPhotoContactField != null) {
                        markFieldAsDeleted(mPhotoContactField, mPhotoFieldList); // photo field
                    }

                    ContactField newPhotoContactField = new ContactField();
                    newPhotoContactField.Kind = ContactAccess.KIND_PHOTO;
                    // The new photo is stored as a JPEG byte array at quality 85 in a new field.
                    // It has no FieldUri, so saving adds it.
                    newPhotoContactField.Blob = ImageTools.bitmapToByteArray(bitmap,
                            Bitmap.CompressFormat.JPEG, 85);

                    if (!mPhotoContactFieldsToSave.contains(newPhotoContactField)) {
                        mPhotoContactFieldsToSave.add(newPhotoContactField);
                    }

                    mPhotoContactField = newPhotoContactField;
                    mPhotoFieldList.add(newPhotoContactField);

                    // Both listeners are set again so that the next click or long click works on
                    // the new field instead of the replaced one.
                    setPhotoImageOnClickListener(mPhotoImage, mPhotoContactField, mPhotoContactFieldsToSave,
                            mPhotoFieldList, mPhotoContactHandle);
                    setPhotoImageOnLongClickListener(mPhotoImage, mPhotoContactField, mPhotoFieldList);

                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Sets the name on item selected listener.
     *
     * @param spinner
     *            the spinner
     * @param contactField
     *            the contact field
     * @param contactFieldsToSave
     *            the contact fields to save
     */
    private void setTitleOnItemSelectedListener(Spinner spinner, final ContactField contactField,
            final ArrayList<ContactField> contactFieldsToSave) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Per listener, so each spinner skips its own first selection callback.
            private boolean mFirstTime = true;

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (AppConfig.DEBUG)
                    Log.d("PHONEBOOK", TAG + "onItemSelected mFirstTime=" + mFirstTime);
                if (mFirstTime) {
                    mFirstTime = false;
                } else {
                    String[] values = getResources().getStringArray(R.array.titles);

                    // Data4 holds the chosen title text, which addName later matches to preselect
                    // the spinner.
                    contactField.Data4 = values[position];
                    if (!contactFieldsToSave.contains(contactField)) {
                        contactFieldsToSave.add(contactField);
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setPhotoImageOnClickListener(final Button photoImage, final ContactField contactField,
            final ArrayList<ContactField> contactFieldsToSave, final ArrayList<ContactField> photoFieldList,
            final ContactHandle contactHandle) {
        photoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result arrives in onActivityResult, not in this listener, so the whole photo
                // context is kept in activity fields first.
                mPhotoContactField = contactField;
                mPhotoContactHandle = contactHandle;
                mPhotoImage = photoImage;
                mPhotoContactFieldsToSave = contactFieldsToSave;
                mPhotoFieldList = photoFieldList; // used to keep working on photo fields

                startPickPhotoActivityForResult();
            }
        });
    }

    protected void startPickPhotoActivityForResult() {
        Intent intent = new Intent(this, AddPhotoActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SELECT_PHOTO);
    }

    private void setPhotoImageOnLongClickListener(final Button photoImage, final ContactField contactField,
            final ArrayList<ContactField> photos) {
        photoImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startResetPhoto(photoImage, contactField, photos);
                return true;
            }
        });
    }

    protected void startResetPhoto(final Button photoImage, final ContactField contactField,
            final ArrayList<ContactField> photos) {
        // On confirmation the photo field is marked deleted, the default avatar comes back, and
        // the long-click listener is removed so that the same field cannot be reset twice.
        new AlertDialog.Builder(this)
                .setMessage(R.string.contact_edit_add_picture_message)
                .setTitle(R.string.contact_edit_add_picture_title)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        markFieldAsDeleted(contactField, photos);

                        photoImage.setBackgroundResource(R.drawable.avatar_default_man_60);
                        photoImage.setText(R.string.contact_edit_add_picture);
                        photoImage.setOnLongClickListener(null);
                    }
                }).setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Set the onClick listener that will popup the date dialog.
     *
     * @param dateButton
     *            the button
     * @param contactFieldsToSave
     *            the contact fields
     * @param contactField
     *            the contact field
     * @param deleteButton
     *            the delete button (for this field)
     */
    private void setDateOnClickListener(Button dateButton, final ArrayList<ContactField> contactFieldsToSave,
            final ContactField contactField, final ImageButton deleteButton) {
        dateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker starts at today, or at the stored date when Data1 parses.
                final Calendar calendar = Calendar.getInstance();
                try {
                    Date d = BIRTHDAY_FORMAT.parse(contactField.Data1);
                    calendar.setTime(d); // setting date using the previously saved date, if it exist
                } catch (ParseException e) {
                    // no need to handle this exception
                }

                DatePickerDialog dateDialog = new DatePickerDialog(ContactEditActivity20.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // A fresh Calendar keeps the current time of day, and only the
                                // year, month and day are set. The date is written to Data1 in
                                // BIRTHDAY_FORMAT with the birthday type. The field is queued only
                                // when that moment is before now and it is not queued yet; a later
                                // date still changes Data1 and the button text.
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, monthOfYear);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                Date date = calendar.getTime();
                                contactField.Data1 = BIRTHDAY_FORMAT.format(date);
                                contactField.Type = Event.TYPE_BIRTHDAY; // birthday
                                dateButton.setText(DateUtils.formatDateTime(ContactEditActivity20.this,
                                        date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));

                                if (!contactFieldsToSave.contains(contactField) && date.before(new Date())) {
                                    contactFieldsToSave.add(contactField);
                                }
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
                                .get(Calendar.DAY_OF_MONTH)) {

                    @Override
                    public void onDateChanged(DatePicker view, int year, int month, int day) {
                        // The dialog's onDateChanged is overridden so that, while the user
                        // scrolls, any date after today snaps back to today.
                        Calendar calendar = Calendar.getInstance();
                        // Keeps the picker from moving past today. A date after today is moved
                        // back to today; earlier dates stay free.
                        int curYear = calendar.get(Calendar.YEAR);
                        int curMonth = calendar.get(Calendar.MONTH);
                        int curDay = calendar.get(Calendar.DAY_OF_MONTH);
                        if (year > curYear || (year == curYear
                                && (month > curMonth || (month == curMonth && day > curDay)))) {
                            // The date should not be set after today (past only)
                            view.updateDate(curYear, curMonth, curDay);
                        } else {
                            view.updateDate(Math.min(year, calendar.get(Calendar.YEAR)), month, day);
                        }
                    }
                };

                // hide anyway the field if nothing is selected
                if (deleteButton != null) {
                    // Only for a newly added birthday: Cancel clicks the field's delete button, so
                    // an unset birthday does not stay on screen.
                    dateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                                        deleteButton.performClick();
                                    }
                                }
                            });
                }
                dateDialog.show();
            }
        });
    }

    /**
     * Adds the data text changed listener.
     *
     * @param dataEditText
     *            the data edit text
     * @param contactFieldsToSave
     *            the contact fields to save
     * @param contactField
     *            the contact field
     * @param whichData
     *            the index (1 to 9) of the data column to update
     */
    private void addDataTextChangedListener(final EditText dataEditText,
            final ArrayList<ContactField> contactFieldsToSave, final ContactField contactField, final int whichData) {
        dataEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Runs on every edit and copies the whole text into the Data column picked by
            // whichData (1 to 9). Any other value only queues the field. The contains check keeps
            // a field from being queued twice.
            public void afterTextChanged(Editable s) {
                if (AppConfig.DEBUG)
                    Log.d("PHONEBOOK", TAG + "afterTextChanged");

                String str = s.toString();

                switch (whichData) {
                case 1:
                    contactField.Data1 = str;
                    break;

                case 2:
                    contactField.Data2 = str;
                    break;

                case 3:
                    contactField.Data3 = str;
                    break;

                case 4:
                    contactField.Data4 = str;
                    break;

                case 5:
                    contactField.Data5 = str;
                    break;

                case 6:
                    contactField.Data6 = str;
                    break;

                case 7:
                    contactField.Data7 = str;
                    break;

                case 8:
                    contactField.Data8 = str;
                    break;

                case 9:
                    contactField.Data9 = str;
                    break;
                }

                if (!contactFieldsToSave.contains(contactField)) {
                    contactFieldsToSave.add(contactField);
                }
            }
        });
    }

    private void setTypeOnClickListener(final Button typeButton, final EditText dataEditText,
            final ArrayList<ContactField> contactFieldsToSave, final ContactField contactField,
            final String[] typesArray) {
        typeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ContactEditActivity20.this);
                builder.setTitle(R.string.contact_edit_type_popup_title);
                builder.setItems(typesArray, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The last entry is the custom item and opens the label dialog. Any other
                        // choice uses which + 1 as the 1-based native type; for example, the
                        // second entry (which 1) gives native type 2. The type is then converted,
                        // the label cleared and the field queued.
                        if (which == typesArray.length - 1) {
                            showCustomTypeDialog(typeButton, contactField, contactFieldsToSave);
                        } else {
                            typeButton.setText(typesArray[which]);
                            contactField.Type = ContactAccess20.toContactAccessType(contactField.Kind, which + 1);
                            contactField.Label = null;
                            if (!contactFieldsToSave.contains(contactField)) {
                                contactFieldsToSave.add(contactField);
                            }
                        }
                        dialog.dismiss();
                        // Focus goes back to the field's main text box once the type is chosen.
                        dataEditText.requestFocus();
                    }
                });
                builder.show();
            }
        });
    }

    private void setDeleteOnClickListener(ImageButton deleteButton, final LinearLayout container, final View layout,
            final ContactField field, final ArrayList<ContactField> fieldList) {
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is first dropped from every save list and queued for deletion when
                // stored, then its row is removed. The separator is hidden only when the config
                // flag asks for it and nothing but the separator remains.
                markFieldAsDeleted(field, fieldList);

                container.removeView(layout);

                if (AppConfig.EDIT_CONTACT_HIDE_SECTION_IF_EMPTY) {
                    if (container.getChildCount() == 1) {
                        container.getChildAt(0).setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Flags a field as deleted i.e. removes it from other possible lists.
     *
     * @param field
     *            the field
     * @param fieldList
     *            the field list
     */
    protected void markFieldAsDeleted(ContactField field, ArrayList<ContactField> fieldList) {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "markFieldAsDeleted contactField=" + field);
        // Only stored fields, the ones with a FieldUri, can be deleted in the provider; they are
        // queued once. A field that was never stored simply disappears.
        if (field.FieldUri != null) {
            if (!mExistingContactFieldsToDelete.contains(field)) {
                mExistingContactFieldsToDelete.add(field);
            }
        }

        // The field is removed from every save list in whichever map exists, so a deleted field is
        // neither created nor updated. remove relies on ContactField equality.
        if (mExistingContactFieldsToSave != null) {
            for (ArrayList<ContactField> fields : mExistingContactFieldsToSave.values()) {
                fields.remove(field);
            }
        }
        if (mNewContactFieldsToCreate != null) {
            for (ArrayList<ContactField> fields : mNewContactFieldsToCreate.values()) {
                fields.remove(field);
            }
        }
        // Taking the field out of the displayed list keeps the More dialog's birthday check and
        // the saved instance state in step with the screen.
        if (fieldList != null) {
            fieldList.remove(field);
        }
    }

    /**
     * Fills the account header.
     *
     * @param contactEditor
     *            the contact editor
     * @param contactAccount
     *            the contact account
     */
    private void fillAccountHeader(LinearLayout contactEditor, ContactAccount contactAccount) {

        TextView nameTextView = (TextView) contactEditor.findViewById(R.id.contact_edit_header_account_name);
        TextView typeTextView = (TextView) contactEditor.findViewById(R.id.contact_edit_header_account_type);

        nameTextView.setText(contactAccount.name);
        // Without a display label, the header shows the phone type string and hides the name.
        // INVISIBLE keeps the header's space.
        if (contactAccount.displayLabel == null) {
            typeTextView.setText(getString(R.string.contact_edit_account_type,
                    getString(R.string.contact_edit_account_type_phone)));
            nameTextView.setVisibility(View.INVISIBLE);
        } else {
            typeTextView.setText(getString(R.string.contact_edit_account_type, contactAccount.displayLabel));
            nameTextView.setVisibility(contactAccount.isNameVisible() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void showCustomTypeDialog(final Button typeButton, final ContactField contactField,
            final ArrayList<ContactField> contactFieldsToSave) {
        // Words are capitalized as the user types. Cancel leaves the field's type and label
        // unchanged.
        final EditText label = new EditText(this);
        label.setKeyListener(TextKeyListener.getInstance(false, TextKeyListener.Capitalize.WORDS));
        label.requestFocus();

        final Dialog dialog = new AlertDialog.Builder(this).setView(label)
                .setTitle(R.string.contact_edit_type_custom_popup_title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String labelText = label.getText().toString();
                        if (typeButton != null) {
                            typeButton.setText(labelText);
                        }
                        // OK stores the text as the custom label with TYPE_CUSTOM and queues the
                        // field. typeButton may be null, and then only the field is changed.
                        contactField.Label = labelText;
                        contactField.Type = ContactAccess.TYPE_CUSTOM; // custom label
                        if (!contactFieldsToSave.contains(contactField)) {
                            contactFieldsToSave.add(contactField);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).create();

        label.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // The OK button (button1) is enabled only when the text contains something other
                // than blanks.
                dialog.findViewById(android.R.id.button1).setEnabled(
                        !(s.toString() == null || s.toString().trim().length() <= 0));
            }
        });

        dialog.show();

        // button1 can only be found once the dialog is shown, so OK is disabled right after show.
        // The empty label therefore cannot be confirmed.
        dialog.findViewById(android.R.id.button1).setEnabled(false);
    }

    private void save() {
        // The progress dialog is shown on the UI thread, doSave runs off it, and onPostExecute is
        // back on the UI thread, where the result is finished now or deferred to onResume.
        new AsyncTask<Void, Void, Uri>() {

            @Override
            protected void onPreExecute() {
                ContactEditActivity20.this.showDialog(DIALOG_WAIT_SAVING);
            }

            @Override
            protected Uri doInBackground(Void... params) {
                return doSave();
            }

            @Override
            protected void onPostExecute(Uri result) {
                // While paused, the save result is kept and handled when the activity resumes.
                if (mPaused) {
                    mSaveDone = true;
                    mSaveResult = result;
                } else {
                    finishSave(result);
                }
            }
        }.execute();
    }

    private void finishSave(Uri result) {
        // dismissDialog throws IllegalArgumentException when no dialog with this id was shown
        // through showDialog, for example after a recreation. Showing it first ensures there is
        // one to dismiss.
        showDialog(DIALOG_WAIT_SAVING);
        dismissDialog(DIALOG_WAIT_SAVING);

        // A null result means nothing was written, for example an existing contact with no
        // changes, and the activity returns RESULT_CANCELED even though Save was pressed.
        if (result == null) {
            setResult(RESULT_CANCELED);
        } else {
            Toast.makeText(this, R.string.contact_edit_toast_contact_saved, Toast.LENGTH_SHORT).show();

            setResult(RESULT_OK, new Intent().setData(result));
        }
        finish();
    }


    /**
     * Hook checked before saving. It always allows the save here; subclasses can override it to
     * validate first.
     */
    protected boolean canSave() {
        return true;
    }

    private Uri doSave() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "save");
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "mExistingContactFieldsToSave=" + mExistingContactFieldsToSave);
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "mExistingContactFieldsToDelete=" + mExistingContactFieldsToDelete);
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "mNewContactFieldsToCreate=" + mNewContactFieldsToCreate);

        Uri result;
        // This runs on the AsyncTask's background thread, so both save paths only reach the
        // provider and send broadcasts and touch no views.
        if (mData == null)
            result = doSaveNew();
        else
            result = doSaveExisting();
        return result;
    }

    private Uri doSaveExisting() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "doSaveExisting");

        // modif counts queued saves plus deletions. It only decides whether broadcasts are sent
        // and whether mData is returned.
        int modif = 0;
        boolean birthdayAdded = false;

        // It's an existing contact
        for (Entry<ContactHandle, ArrayList<ContactField>> entries : mExistingContactFieldsToSave.entrySet()) {
            ContactHandle contactHandle = entries.getKey();
            ArrayList<ContactField> fields = entries.getValue();
            modif += fields.size();

            // Create / update contact fields
            for (ContactField field : fields) {
                // A field without a FieldUri was added in this session and is inserted into that
                // raw contact; any other field is updated in place.
                if (field.FieldUri == null) {// the field is new
                    mContactAccess.addField(contactHandle, field);
                } else {// the field is updated
                    mContactAccess.updateField(field);
                }
                // birthdayAdded is set for any written or deleted birthday and triggers the second
                // broadcast below.
                if (field.Kind == ContactAccess.KIND_BIRTHDAY) { // birthday
                    birthdayAdded = true;
                }
            }
        }

        modif += mExistingContactFieldsToDelete.size();
        // Delete contact fields
        for (ContactField contactField : mExistingContactFieldsToDelete) {
            mContactAccess.deleteField(0, contactField.FieldUri);
            
            if (contactField.Kind == ContactAccess.KIND_BIRTHDAY) { // birthday
                birthdayAdded = true;
            } else if (contactField.Kind == ContactAccess.KIND_PHONE) { // phone
                // Remove all reference to this contact (corresponding to this number) in TEvent
                TEvent.removeContactIdsForMsisdn(this, contactField.Data1);
            }
        }

        Uri result = null;
        if (modif > 0) {
            // Broadcasts the update with the contact id parsed from mData. The birthday broadcast
            // is sent as well only when a birthday changed.
            Intent intent = new Intent(ContactAccess.ACTION_UPDATE_CONTACT, Uri.withAppendedPath(
                    Contacts.CONTENT_URI, String.valueOf(ContentUris.parseId(mData))));
            sendBroadcast(intent);

            if (birthdayAdded) {
                intent = new Intent(ContactAccess.ACTION_UPDATE_CONTACT_BIRTHDAY, Uri.withAppendedPath(
                        Contacts.CONTENT_URI, String.valueOf(ContentUris.parseId(mData))));
                sendBroadcast(intent);
            }

            result = mData;
        }
        return result;
    }


    private Uri doSaveNew() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "doSaveNew");

        int rawContactCount = mNewContactFieldsToCreate.size();
        ArrayList<Long> rawContactIds = new ArrayList<Long>(rawContactCount);

        // It's a new contact
        ContactHandle contactHandle = null;
        for (Entry<ContactAccount, ArrayList<ContactField>> entry : mNewContactFieldsToCreate.entrySet()) {

            ContactAccount contactAccount = entry.getKey();
            ArrayList<ContactField> contactFields = entry.getValue();

            // Accounts whose list is empty get no raw contact, so blank editors create nothing.
            if (!contactFields.isEmpty()) {

                ContactField[] contactFieldsArray =
                        contactFields.toArray(new ContactField[contactFields.size()]);

                contactHandle = mContactAccess.createRawContact(contactAccount, contactFieldsArray);
                rawContactIds.add(contactHandle.RawContactId);

                // If the contact is a google account, add this contact to "MyContact" group
                if ("com.google".equals(contactAccount.type)) {
                    mContactAccess.addToGroupGoogleMyContacts(contactHandle, contactAccount);
                }
            }
        }

        int size = rawContactIds.size();
        // With more than one raw contact created, they are joined into one aggregate.
        // contactHandle holds the last one created in the map's iteration order, and its ContactId
        // gives the broadcast URI and the result. Example: two accounts with data create two raw
        // contacts, which are joined. When no list had fields, size is 0 and the result is null.
        if (size > 1) {
            mContactAccess.joinAggregate(rawContactIds.toArray(new Long[size]));
        }

        Uri result = null;
        if (size >= 1) {
            Intent intent = new Intent(ContactAccess.ACTION_CREATE_CONTACT, Uri.withAppendedPath(
                    Contacts.CONTENT_URI, String.valueOf(contactHandle.ContactId)));
            sendBroadcast(intent);

            result = Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(contactHandle.ContactId));
        }
        return result;
    }

    private void showAddFieldDialog(final ContactHandle contactHandle, final LinearLayout containerPhones,
            final LinearLayout containerEmails, final LinearLayout containerPostals,
            final LinearLayout containerOrganizations, final LinearLayout containerOthers,
            final ArrayList<ContactField> contactFieldsToSave) {
        // When this editor already has a birthday, the Birthday entry is left out of the Other
        // group, so this dialog adds at most one birthday to each editor.
        final boolean birthdayPresent = !mDisplayedContactFields.get(contactHandle).birthdays.isEmpty();

        Resources resources = getResources();

        // groupData and childData are parallel lists. Each child list is inserted at its
        // MORE_POSITION index, which works because the calls run in increasing order.
        List<Map<String, ?>> groupData = new ArrayList<Map<String, ?>>();
        List<List<Map<String, ?>>> childData = new ArrayList<List<Map<String, ?>>>();

        addGroupData(groupData, R.string.contact_edit_separator_phones);
        addToExpandableList(resources, childData, MORE_POSITION_PHONE, android.R.array.phoneTypes);

        addGroupData(groupData, R.string.contact_edit_separator_emails);
        addToExpandableList(resources, childData, MORE_POSITION_EMAIL, android.R.array.emailAddressTypes);

        addGroupData(groupData, R.string.contact_edit_separator_postals);
        addToExpandableList(resources, childData, MORE_POSITION_POSTAL, android.R.array.postalAddressTypes);

        addGroupData(groupData, R.string.contact_edit_separator_other);
        String[] labels = resources.getStringArray(R.array.otherLabels);

        if (birthdayPresent) {
            List<CharSequence> otherLabelsAsList = new ArrayList<CharSequence>(Arrays.asList(labels));
            // The last element is "Birthday".
            otherLabelsAsList.remove(otherLabelsAsList.size() - 1);
            labels = otherLabelsAsList.toArray(new String[otherLabelsAsList.size()]);
        }

        ArrayList<Map<String, ?>> children = new ArrayList<Map<String, ?>>();
        // Each entry stores its label under the key "data", the same key the adapter maps to
        // text1.
        for (String label : labels) {
            HashMap<String, CharSequence> curChildMap = new HashMap<String, CharSequence>();
            children.add(curChildMap);
            curChildMap.put("data", label);
        }
        childData.add(MORE_POSITION_OTHER, children);

        // A light-themed context is used for the list and its adapter.
        final Context context = new ContextThemeWrapper(this, android.R.style.Theme_Light);

        ExpandableListView list = new ExpandableListView(context);
        SimpleExpandableListAdapter adapter =
                new SimpleExpandableListAdapter(context, groupData, android.R.layout.simple_expandable_list_item_1,
                        new String[] {"data"}, new int[] {android.R.id.text1}, childData,
                        android.R.layout.simple_expandable_list_item_1, new String[] {"data"}, new int[] {android.R.id.text1});
        list.setAdapter(adapter);
        list.setDivider(new ColorDrawable(0xffd0d0d0));
        list.setDividerHeight(1);
        list.setChildDivider(new ColorDrawable(0xffe0e0e0));
        list.setCacheColorHint(0);

        // The dialog is created before the listener is attached so the listener can dismiss it.
        final AlertDialog dialog =
                new AlertDialog.Builder(this).setView(list).setInverseBackgroundForced(true)
                        .setTitle(R.string.contact_edit_type_popup_title).create();

        setExpandableListOnChildClickListener(list, contactFieldsToSave, dialog, contactHandle, containerPhones,
                containerEmails, containerPostals, containerOrganizations, containerOthers);

        dialog.show();
    }

    private void addGroupData(List<Map<String, ?>> groupData, int separatorTextId) {
        HashMap<String, CharSequence> curGroupMap = new HashMap<String, CharSequence>();
        curGroupMap.put("data", getText(separatorTextId));
        groupData.add(curGroupMap);
    }

    private void addToExpandableList(Resources resources, List<List<Map<String, ?>>> childData, int position,
            int stringArrayId) {
        String[] labels = resources.getStringArray(stringArrayId);

        List<Map<String, ?>> children = new ArrayList<Map<String, ?>>();
        for (int i = 0, len = labels.length; i < len; i++) {
            String label = labels[i];

            HashMap<String, CharSequence> curChildMap = new HashMap<String, CharSequence>();
            children.add(curChildMap);
            curChildMap.put("data", label);
        }
        childData.add(position, children);
    }

    private void setExpandableListOnChildClickListener(ExpandableListView list,
            final ArrayList<ContactField> contactFieldsToSave, final AlertDialog dialog,
            final ContactHandle contactHandle, final LinearLayout containerPhones, final LinearLayout containerEmails,
            final LinearLayout containerPostals, final LinearLayout containerOrganizations,
            final LinearLayout containerOthers) {
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                    long id) {
                // The dialog is closed first, then the chosen field is added and focused.
                dialog.dismiss();

                View view = null;

                boolean customType = false;

                switch (groupPosition) {
                case MORE_POSITION_PHONE: {
                    ContactField newContactField = new ContactField();
                    newContactField.Kind = ContactAccess.KIND_PHONE;

                    // The last entry of a type array means a custom type: the field is added
                    // without a Type and the label dialog opens. Any other entry uses
                    // childPosition + 1 as the native type; for example, the third entry
                    // (childPosition 2) gives native type 3.
                    if (childPosition == getResources().getStringArray(android.R.array.phoneTypes).length - 1) {
                        customType = true;
                    } else {
                        newContactField.Type = ContactAccess20.toContactAccessType(ContactAccess.KIND_PHONE, childPosition + 1);
                    }
                    // The new field goes into the displayed list, so it is kept in the instance
                    // state and delete can remove it. It joins the save list only once the user
                    // edits it.
                    ArrayList<ContactField> fieldList = mDisplayedContactFields.get(contactHandle).phones;
                    fieldList.add(newContactField);
                    view =
                            addTypedField(containerPhones, contactFieldsToSave, newContactField, fieldList,
                                    android.R.array.phoneTypes, InputType.TYPE_CLASS_PHONE, R.string.contact_edit_phone,
                                    customType);

                    view.requestFocus();
                }
                    break;

                case MORE_POSITION_EMAIL: {
                    ContactField newContactField = new ContactField();
                    newContactField.Kind = ContactAccess.KIND_EMAIL;

                    if (childPosition == getResources().getStringArray(android.R.array.emailAddressTypes).length - 1) {
                        customType = true;
                    } else {
                        newContactField.Type = ContactAccess20.toContactAccessType(ContactAccess.KIND_EMAIL, childPosition + 1);
                    }
                    ArrayList<ContactField> fieldList = mDisplayedContactFields.get(contactHandle).emails;
                    fieldList.add(newContactField);
                    view =
                            addTypedField(containerEmails, contactFieldsToSave, newContactField, fieldList,
                                    android.R.array.emailAddressTypes,
                                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                                    R.string.contact_edit_email, customType);

                    view.requestFocus();
                }
                    break;

                case MORE_POSITION_POSTAL: {
                    ContactField newContactField = new ContactField();
                    newContactField.Kind = ContactAccess.KIND_POSTAL;

                    if (childPosition == getResources().getStringArray(android.R.array.postalAddressTypes).length - 1) {
                        customType = true;
                    } else {
                        newContactField.Type = ContactAccess20.toContactAccessType(ContactAccess.KIND_POSTAL, childPosition + 1);
                    }
                    ArrayList<ContactField> fieldList = mDisplayedContactFields.get(contactHandle).postals;
                    fieldList.add(newContactField);
                    view =
                            addPostalField(containerPostals, contactFieldsToSave, newContactField, fieldList,
                                    customType);

                    view.requestFocus();
                }
                    break;

                // Other entries by index: 0 company, 1 note, 2 birthday, the order of otherLabels.
                // When the birthday entry is left out, index 2 is not offered.
                case MORE_POSITION_OTHER:
                    switch (childPosition) {
                    case 0: // Company
                    {
                        ContactField newContactField = new ContactField();
                        newContactField.Kind = ContactAccess.KIND_ORGANIZATION;
                        // A new organization starts with the work type.
                        newContactField.Type = ContactAccess.TYPE_WORK;
                        ArrayList<ContactField> fieldList = mDisplayedContactFields.get(contactHandle).organizations;
                        fieldList.add(newContactField);
                        view =
                                addOrganizationField(containerOrganizations, contactFieldsToSave, newContactField,
                                        fieldList);

                        view.requestFocus();
                    }
                        break;

                    case 1: // Note
                    {
                        ContactField newContactField = new ContactField();
                        newContactField.Kind = ContactAccess.KIND_NOTE;

                        ArrayList<ContactField> fieldList = mDisplayedContactFields.get(contactHandle).notes;
                        fieldList.add(newContactField);
                        view =
                                addNoteField(containerOthers, contactFieldsToSave, newContactField, fieldList);

                        view.requestFocus();
                    }
                        break;

                    case 2: // Birthday
                    {
                        ContactField newContactField = new ContactField();
                        newContactField.Kind = ContactAccess.KIND_BIRTHDAY;
                        // The default date lets addBirthdayField parse and show the field, and the
                        // picker opens on it. The field is queued only once the user picks a date
                        // before now.
                        newContactField.Data1 = "1980-01-01";
                        newContactField.Type = Event.TYPE_BIRTHDAY;

                        ArrayList<ContactField> fieldList = mDisplayedContactFields.get(contactHandle).birthdays;
                        fieldList.add(newContactField);
                        view =
                                addBirthdayField(containerOthers, contactFieldsToSave, newContactField, true,
                                        fieldList);

                        view.requestFocus();
                    }
                        break;
                    }
                    break;
                }
                return true;
            }
        });
    }


    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        // The saving dialog is indeterminate and cannot be cancelled, so the user waits until
        // finishSave dismisses it. Other ids go to the superclass.
        switch (id) {
        case DIALOG_WAIT_SAVING:
            ProgressDialog pDialog = new ProgressDialog(this);
            pDialog.setMessage(getString(R.string.contact_edit_wait_msg));
            pDialog.setIndeterminate(true);
            pDialog.setCancelable(false);
            dialog = pDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

}
