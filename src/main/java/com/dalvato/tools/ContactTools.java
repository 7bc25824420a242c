/*
 * Wraps one contact of the legacy android.provider.Contacts provider and adds static helpers
 * around it. An instance holds a person's name, note, favorite flag, contact counters,
 * organization, birthday, URL and typed arrays of phones, emails and postal addresses. load fills
 * those fields from the person row and its sub-directories; create or save write the person row
 * first and then saveOthers, which pairs existing sub-rows with the in-memory entries, updating,
 * deleting or inserting them. Instances travel between components as a Parcelable. The static
 * helpers cache default avatar bitmaps, find contact IDs by phone, name or email, build phone
 * WHERE clauses for the call log, and edit favorites, ringtones and voicemail.
 */
package com.dalvato.tools;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CallLog;
import android.provider.Contacts;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.TDbUtils;
import com.dalvato.phonebook2.R;
import com.dalvato.widget.MapCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
@Deprecated
public class ContactTools implements Parcelable {
    private static final String TAG = "ContactTools - ";

    /**
     * Column order here must match the *_COLUMN indexes below, because load reads by position;
     * reorder both together. NAME_ID_COLUMN (0) is also reused to read column 0 of the
     * single-column person projections.
     */
    public static final String[] CONTACT_PROJECTION = {
            Contacts.People._ID, Contacts.People.NAME, Contacts.People.NOTES, Contacts.People.STARRED,
            Contacts.People.TIMES_CONTACTED, Contacts.People.LAST_TIME_CONTACTED };
    public static final int NAME_ID_COLUMN = 0;
    public static final int NAME_COLUMN = 1;
    public static final int NOTES_COLUMN = 2;
    public static final int STARRED_COLUMN = 3;
    public static final int TIMES_CONTACTED_COLUMN = 4;
    public static final int LAST_TIME_CONTACTED_COLUMN = 5;

    /**
     * load reads only positions 1 and 2; the _ID at position 0 is not read by index.
     */
    public static final String[] ORG_PROJECTION = {
            Contacts.Organizations._ID, Contacts.Organizations.COMPANY, Contacts.Organizations.TITLE };
    public static final int ORG_TITLE_COLUMN = 2;
    public static final int ORG_COMPANY_COLUMN = 1;

    /**
     * Each lookup helper reads column 0 of these single-column projections, through either
     * PHONES_ID_COLUMN or NAME_ID_COLUMN, both 0.
     */
    public static final String[] PHONES_PERSON_PROJECTION = { Contacts.Phones.PERSON_ID };
    public static final String[] EMAILS_PERSON_PROJECTION = { Contacts.ContactMethods.PERSON_ID };
    public static final String[] NAME_PERSON_PROJECTION = { Contacts.People._ID };

    /**
     * Used by saveOthers, which reads each phone row's type at position 1 to pair it with an
     * in-memory phone of the same type.
     */
    public static final String[] PHONES_PROJECTION = { Contacts.Phones._ID, Contacts.Phones.TYPE };
    public static final int PHONES_ID_COLUMN = 0;
    public static final int PHONES_TYPE_COLUMN = 1;

    /**
     * saveOthers branches on the kind at position 1 and pairs rows by the type at position 2.
     */
    public static final String[] METHODS_PROJECTION =
            { Contacts.ContactMethods._ID, Contacts.ContactMethods.KIND, Contacts.ContactMethods.TYPE };
    public static final int METHODS_ID_COLUMN = 0;
    public static final int METHODS_KING_COLUMN = 1;
    public static final int METHODS_TYPE_COLUMN = 2;

    public static final int PRESENCE_OFFLINE = 0;
    public static final int PRESENCE_INVISIBLE = 1;
    public static final int PRESENCE_AWAY = 2;
    public static final int PRESENCE_IDLE = 3;
    public static final int PRESENCE_DO_NOT_DISTURB = 4;
    public static final int PRESENCE_AVAILABLE = 5;

    /**
     * getName reads DISPLAY_NAME at position 1, which matches NAME_COLUMN even though NAME_COLUMN
     * was defined for CONTACT_PROJECTION.
     */
    public static final String[] NAME_PROJECTION = { Contacts.People._ID, Contacts.People.DISPLAY_NAME };

    /**
     * isFavorite reads STARRED at position 1 with a literal index, so it depends on this order.
     */
    public static final String[] STARRED_PROJECTION = { Contacts.People._ID, Contacts.People.STARRED };

    // Extra fields stuff
    public static final String BIRTHDAY = "BIRTHDAY";
    /**
     * Both keys are stored in the Extensions NAME column; load, saveOthers and getBirthday match
     * rows against them with case-sensitive equals.
     */
    public static final String URL = "URL";
    public static final String[] EXTRA_PROJECTION =
            { Contacts.Extensions._ID, Contacts.Extensions.NAME, Contacts.Extensions.VALUE };
    public static final int EXTRA_NAME_COLUMN = 1;
    public static final int EXTRA_VALUE_COLUMN = 2;
    /**
     * saveOthers needs only the row id and the name, because it writes the value through the
     * cursor's current row.
     */
    public static final String[] EXTRA_NAME_PROJECTION =
            { Contacts.Extensions._ID, Contacts.Extensions.NAME };

    // photo cache
    public static MapCache<Uri, Bitmap> mPhotosCache;

    // Some defaults stuff
    public static Bitmap BITMAP_PRESENCE_OFFLINE = null;
    public static Bitmap BITMAP_PRESENCE_AWAY = null;
    public static Bitmap BITMAP_LARGE_PRESENCE_OFFLINE = null;

    // Default picture stuff
    public static Bitmap DEFAULT_MAN_60 = null;
    /**
     * These default pictures start null and each is filled once by its matching getDefault*
     * method; afterwards every caller gets the same Bitmap instance, so recycling or drawing into
     * it affects all later callers.
     */
    public static Bitmap DEFAULT_MAN_CUSTOM = null;
    public static Bitmap DEFAULT_MAN_128 = null;
    public static Bitmap DEFAULT_LARGE_MAN_CUSTOM = null;

    /**
     * Holds -1 when the URI is null (see contactId) and 0 on a freshly constructed object that has
     * no URI yet.
     */
    public long mId; // the ID of this contact

    /**
     * Assigned by load, create and save(Context, Uri); save(Context) writes back to whatever this
     * holds.
     */
    public Uri mContactUri; // The URI of this contact if it exist

    public String mFormattedName; // display name

    public String mTitle; // Title for organization
    public String mOrg; // Organization
    public String mNote; // Note
    public String mUrl; // URL
    public String mBirthday; // Birthday

    public int mStarred; // Favorite state
    public int mTimesContacted; // Number of times contacted
    public long mLastTimeContacted; // Last time of the contact

    /**
     * Each entry pairs a Type with a Value. An absent category is null after load; setData
     * replaces these arrays instead of resizing them, so other code holding an old reference does
     * not see later changes.
     */
    public TMethodsField[] mPhones; // Phones numbers
    public TMethodsField[] mAddress; // Postal addresses
    public TMethodsField[] mEmails; // Emails values

    /**
     * Lazily decodes the 60-pixel default avatar, passes it through
     * ImageTools.createMaskBitmapCustom and caches the result in DEFAULT_MAN_CUSTOM. The cache is
     * separate from DEFAULT_MAN_60 even though both start from the same resource, because the two
     * masks differ.
     */
    public static Bitmap getDefaultPhotoManCustom( Context a_Context ) {
        if (DEFAULT_MAN_CUSTOM == null) {
            InputStream is;
            is = a_Context.getResources().openRawResource( R.drawable.avatar_default_man_60 );
            Bitmap bitmap = BitmapFactory.decodeStream( is );
            // A failing close is ignored because the bitmap has already been decoded from the
            // stream by this point.
            try {
                is.close();
            } catch (IOException e) {
                // nothing more to do
            }
            DEFAULT_MAN_CUSTOM = ImageTools.createMaskBitmapCustom( bitmap );
        }

        return DEFAULT_MAN_CUSTOM;
    }

    /**
     * Same lazy pattern as getDefaultPhotoManCustom, but it reads the 128-pixel avatar and uses
     * the large custom mask, caching into DEFAULT_LARGE_MAN_CUSTOM.
     */
    public static Bitmap getDefaultLargePhotoManCustom( Context a_Context ) {
        if (DEFAULT_LARGE_MAN_CUSTOM == null) {
            InputStream is;
            is = a_Context.getResources().openRawResource( R.drawable.avatar_default_man_128 );
            Bitmap bitmap = BitmapFactory.decodeStream( is );
            try {
                is.close();
            } catch (IOException e) {
                // nothing more to do
            }
            DEFAULT_LARGE_MAN_CUSTOM = ImageTools.createMaskLargeBitmapCustom( bitmap );
        }

        return DEFAULT_LARGE_MAN_CUSTOM;
    }

    /**
     * Decodes the 60-pixel avatar once, masks it with createMaskBitmap60 and caches it in
     * DEFAULT_MAN_60.
     */
    public static Bitmap getDefaultPhotoMan60( Context a_Context ) {
        if (DEFAULT_MAN_60 == null) {
            InputStream is;
            is = a_Context.getResources().openRawResource( R.drawable.avatar_default_man_60 );

            Bitmap bitmap = BitmapFactory.decodeStream( is );
            try {
                is.close();
            } catch (IOException e) {
                // nothing more to do
            }

            DEFAULT_MAN_60 = ImageTools.createMaskBitmap60( bitmap );
        }

        return DEFAULT_MAN_60;
    }

    /**
     * Decodes the 128-pixel avatar once, masks it with createMaskBitmap128 and caches it in
     * DEFAULT_MAN_128.
     */
    public static Bitmap getDefaultPhotoMan128( Context a_Context ) {
        if (DEFAULT_MAN_128 == null) {
            InputStream is;
            is = a_Context.getResources().openRawResource( R.drawable.avatar_default_man_128 );

            Bitmap bitmap = BitmapFactory.decodeStream( is );
            try {
                is.close();
            } catch (IOException e) {
                // nothing more to do
            }

            DEFAULT_MAN_128 = ImageTools.createMaskBitmap128( bitmap );
        }

        return DEFAULT_MAN_128;
    }

    /**
     * Linear scan in which the first entry whose Type matches wins and null slots are skipped.
     * Example: [{2,"a"},{2,"b"}] with type 2 returns "a". A null or empty array, or no match,
     * gives null.
     */
    private String getData( TMethodsField[] a_DataType, int a_Type ) {
        if (a_DataType != null && a_DataType.length != 0) {
            for (int i = 0; i < a_DataType.length; i++) {
                if (a_DataType[i] != null && a_DataType[i].Type == a_Type) return a_DataType[i].Value;
            }
        }

        return null;
    }

    /**
     * Returns the array to keep, which may be a new object, so callers must store the result.
     * Non-empty data overwrites the first entry of that type, or appends one; null or empty data
     * removes the first entry of that type. Example: [{1,"x"},{2,"y"}] with (3,"z") gives a
     * length-3 array ending {3,"z"}; with (1,"") it gives [{2,"y"}]. Removing the only entry
     * leaves an empty array, not null.
     */
    private TMethodsField[] setData( TMethodsField[] a_DataType, int a_Type, String a_Data ) {
        int pos = -1;

        if (a_Data != null && a_Data.length() != 0) {
            // A null or empty array is replaced by a single blank slot at pos 0, so the append
            // branch below is skipped.
            if (a_DataType == null || a_DataType.length == 0) {
                a_DataType = new TMethodsField[] { new TMethodsField() };
                pos = 0;
            } else {
                int i;
                for (i = 0; i < a_DataType.length; i++) {
                    if (a_DataType[i] != null && a_DataType[i].Type == a_Type) {
                        pos = i;
                        break;
                    }
                }
            }

            // No entry of this type exists, so the array is copied into one that is a slot longer,
            // and the new field goes at the end (pos equals the old length).
            if (pos == -1) {
                // Append a new data over
                TMethodsField[] dataType = new TMethodsField[a_DataType.length + 1];
                int i;
                for (i = 0; i < a_DataType.length; i++) {
                    dataType[i] = a_DataType[i];
                }

                a_DataType = dataType;
                pos = i;

                a_DataType[pos] = new TMethodsField();
            }

            // Type is set on every path; it matters only for a newly created slot, because a
            // matched slot already has this type.
            a_DataType[pos].Type = a_Type;
            a_DataType[pos].Value = a_Data;
        } else if (a_DataType != null && a_DataType.length > 0) {
            for (int i = 0; i < a_DataType.length; i++) {
                if (a_DataType[i] != null && a_DataType[i].Type == a_Type) {
                    pos = i;
                    break;
                }
            }

            // Only the first match is dropped; further entries of the same type stay and are
            // returned by getData next.
            if (pos > -1) {
                TMethodsField[] dataType = new TMethodsField[a_DataType.length - 1];
                int j = 0;
                for (int i = 0; i < a_DataType.length; i++) {
                    if (i != pos) {
                        dataType[j++] = a_DataType[i];
                    }
                }

                a_DataType = dataType;
            }
        }

        return a_DataType;
    }

    /**
     * Get a phone number from an existing value
     * 
     * @param a_Type The type of the number to look for
     * @return The wanted number or null if not found
     */
    public String getPhoneNumber( int a_Type ) {
        return getData( mPhones, a_Type );
    }

    /**
     * Set a specific phone number
     * 
     * @param a_Type The type of the number to look for
     * @param a_Data The data number to set
     */
    public void setPhoneNumber( int a_Type, String a_Data ) {
        // Passing null or an empty string removes the first phone of this type instead of storing
        // it; the same rule applies to setEmail and setAddress.
        mPhones = setData( mPhones, a_Type, a_Data );
    }

    /**
     * Get an email from an existing value
     * 
     * @param a_Type The type of the email to look for
     * @return The wanted email or null if not found
     */
    public String getEmail( int a_Type ) {
        return getData( mEmails, a_Type );
    }

    /**
     * Set a specific email
     * 
     * @param a_Type The type of the email to look for
     * @param a_Data The email to set
     */
    public void setEmail( int a_Type, String a_Data ) {
        mEmails = setData( mEmails, a_Type, a_Data );
    }

    /**
     * Get an address from an existing value
     * 
     * @param a_Type The type of the address to look for
     * @return The wanted address or null if not found
     */
    public String getAddress( int a_Type ) {
        return getData( mAddress, a_Type );
    }

    /**
     * Set a specific address
     * 
     * @param a_Type The type of the address to look for
     * @param a_Data The data address to set
     */
    public void setAddress( int a_Type, String a_Data ) {
        mAddress = setData( mAddress, a_Type, a_Data );
    }

    /**
     * Leaves every field null or zero; mId stays 0 until a URI is assigned by load, create or
     * save.
     */
    public ContactTools() {}

    /**
     * Load information from contact database
     * 
     * @param a_Context App context
     * @param a_ContactUri The contact
     * @return if succeeded or not
     */
    public boolean load( Context a_Context, Uri a_ContactUri ) {
        // ContentUris.parseId reads the URI's last path segment as a number, so the URI must end
        // in a numeric person id.
        mContactUri = a_ContactUri;
        mId = contactId( mContactUri );

        return load( a_Context );
    }

    /**
     * Load data from database
     * 
     * @param a_Context App context
     * @return false if the contact was not found
     */
    private boolean load( Context a_Context ) {
        // Load all standard information about the contact
        Cursor cur = a_Context.getContentResolver().query( mContactUri, CONTACT_PROJECTION, null, null, null );
        // When the person row is missing, the method returns before touching any other field, so
        // values from an earlier load remain on the object.
        if (!cur.moveToFirst()) {
            cur.close();

            return false;
        } else {
            mFormattedName = cur.getString( NAME_COLUMN );
            mNote = cur.getString( NOTES_COLUMN );
            mStarred = cur.getInt( STARRED_COLUMN );
            mTimesContacted = cur.getInt( TIMES_CONTACTED_COLUMN );
            mLastTimeContacted = cur.getLong( LAST_TIME_CONTACTED_COLUMN );
            cur.close();
        }

        // Load extra fields
        mBirthday = null;
        // Both values are cleared first so that, when the contact has no such extension row, a
        // stale value from a previous load is not kept.
        mUrl = null;
        Uri uri = mContactUri.buildUpon().appendPath( Contacts.Extensions.CONTENT_DIRECTORY ).build();
        if ( (cur =
                a_Context.getContentResolver().query( uri, ContactTools.EXTRA_PROJECTION, null, null, null )) != null ) {
            if (cur.moveToFirst()) {
                do {
                    String name = cur.getString( EXTRA_NAME_COLUMN );
                    if (name != null) {
                        if (name.equals( BIRTHDAY )) mBirthday = cur.getString( EXTRA_VALUE_COLUMN );
                        else if (name.equals( URL )) mUrl = cur.getString( EXTRA_VALUE_COLUMN );

                        // The scan stops once both values are set. Until then a repeated name
                        // overwrites the earlier value: for rows [BIRTHDAY a, BIRTHDAY b, URL u],
                        // mBirthday ends as b.
                        if (mBirthday != null && mUrl != null) break;
                    }
                } while (cur.moveToNext());
            }

            cur.close();
        }

        mPhones = TMethodsField.loadPhones( a_Context, mContactUri );

        // loadMethods fills the two lists in one pass over the contact methods. An empty list is
        // stored as null rather than as an empty array, which matches what writeToParcel sends for
        // a count of 0.
        ArrayList<TMethodsField> emails = new ArrayList<TMethodsField>( 5 );
        ArrayList<TMethodsField> address = new ArrayList<TMethodsField>( 5 );
        TMethodsField.loadMethods( a_Context, mContactUri, emails, address );

        if (emails.size() > 0) {
            mEmails = new TMethodsField[emails.size()];
            emails.toArray( mEmails );
        } else mEmails = null;

        if (address.size() > 0) {
            mAddress = new TMethodsField[address.size()];
            address.toArray( mAddress );
        } else mAddress = null;

        // Only the first organization row is read; further rows are ignored and both fields stay
        // null when there is none.
        mOrg = null;
        mTitle = null;
        uri = mContactUri.buildUpon().appendPath( Contacts.Organizations.CONTENT_DIRECTORY ).build();
        if ( (cur =
                a_Context.getContentResolver().query( uri, ORG_PROJECTION, null, null, null )) != null ) {
            if (!cur.moveToFirst()) {
                cur.close();
            } else {
                mOrg = cur.getString( ORG_COMPANY_COLUMN );
                mTitle = cur.getString( ORG_TITLE_COLUMN );

                cur.close();
            }
        }

        return true;
    }

    /**
     * Create the contact in all cases
     * 
     * @param a_Context App context
     * @return a contact URI
     */
    public Uri create( Context a_Context ) {
        // Only name, notes and starred go into the person row; the counters are not written. If
        // the insert yields a null URI, mId becomes -1 and saveOthers is skipped, so null is
        // returned.
        ContentValues values = new ContentValues( 3 );
        values.put( Contacts.People.NAME, mFormattedName );
        values.put( Contacts.People.NOTES, mNote );
        values.put( Contacts.People.STARRED, mStarred );

        mContactUri =
                Contacts.People.createPersonInMyContactsGroup( a_Context.getContentResolver(), values );
        mId = contactId( mContactUri );

        if (mContactUri != null) saveOthers( a_Context, mContactUri );

        return mContactUri;
    }

    /**
     * Save the contact to its current URI
     * 
     * @param a_Context App context
     */
    public void save( Context a_Context ) {
        save( a_Context, mContactUri );
    }

    /**
     * Save the contact to a specific URI
     * 
     * @param a_Context App context
     * @param a_ContactUri The contact to update
     */
    public void save( Context a_Context, Uri a_ContactUri ) {
        // A null URI makes this a no-op that leaves mContactUri unchanged. Otherwise this object
        // adopts the given URI before writing.
        if (a_ContactUri != null) {
            mContactUri = a_ContactUri;
            mId = contactId( mContactUri );

            ContentValues values = new ContentValues( 3 );
            values.put( Contacts.People.NAME, mFormattedName );
            values.put( Contacts.People.NOTES, mNote );
            values.put( Contacts.People.STARRED, mStarred );

            // Updates the same three person columns as create; times contacted and last contacted
            // are never written back.
            a_Context.getContentResolver().update( a_ContactUri, values, null, null );

            saveOthers( a_Context, a_ContactUri );
        }
    }

    /**
     * Insert a string value in database
     * 
     * @param a_Context Application context
     * @param a_Uri Uri where to insert
     * @param a_ColumnName The name of the column
     * @param a_Name The name of the data
     * @param a_ColumnData The column of the data
     * @param a_Data The data
     */
    private void insertString( Context a_Context, Uri a_Uri,
            String a_ColumnName, String a_Name, String a_ColumnData, String a_Data ) {
        // Name/value insert used for extension rows; null or empty data inserts nothing, so an
        // absent birthday or URL never creates a row.
        if (a_Data != null && a_Data.length() > 0) {
            ContentValues values = new ContentValues( 2 );

            values.put( a_ColumnName, a_Name );
            values.put( a_ColumnData, a_Data );

            a_Context.getContentResolver().insert( a_Uri, values );
        }
    }

    /**
     * Two integer columns plus data, used for contact methods (kind and type); null or empty data
     * inserts nothing.
     */
    private void insertString( Context a_Context, Uri a_Uri,
            String a_ColumnType1, Integer a_Type1, String a_ColumnType2, Integer a_Type2,
            String a_ColumnData, String a_Data ) {
        if (a_Data != null && a_Data.length() > 0) {
            ContentValues values = new ContentValues( 3 );

            values.put( a_ColumnType1, a_Type1 );
            values.put( a_ColumnType2, a_Type2 );
            values.put( a_ColumnData, a_Data );

            a_Context.getContentResolver().insert( a_Uri, values );
        }
    }

    /**
     * One integer column plus data, used for phones (type and number); null or empty data inserts
     * nothing.
     */
    private void insertString( Context a_Context, Uri a_Uri,
            String a_ColumnType, Integer a_Type, String a_ColumnData, String a_Data ) {
        if (a_Data != null && a_Data.length() > 0) {
            ContentValues values = new ContentValues( 2 );

            values.put( a_ColumnType, a_Type );
            values.put( a_ColumnData, a_Data );

            a_Context.getContentResolver().insert( a_Uri, values );
        }
    }

    /**
     * Used for the organization. A row is inserted when either value is non-empty, and the type
     * column is added only in that case. Example: a null title with company "X" inserts a row
     * holding only company and type.
     */
    private void insertString( Context a_Context, Uri a_Uri,
            String a_ColumnType, Integer a_Type, String a_ColumnData1, String a_Data1,
            String a_ColumnData2, String a_Data2 ) {
        ContentValues values = new ContentValues( 3 );
        if (a_Data1 != null && a_Data1.length() > 0) values.put( a_ColumnData1, a_Data1 );

        if (a_Data2 != null && a_Data2.length() > 0) values.put( a_ColumnData2, a_Data2 );

        if (values.size() > 0) {
            values.put( a_ColumnType, a_Type );

            a_Context.getContentResolver().insert( a_Uri, values );
        }
    }

    /**
     * Returns the a_Pos-th entry (counting from 0) among those of type a_Type, skipping other
     * types. Example: [{1,a},{2,b},{1,c}] with a_Pos 1 and type 1 gives c. Note that a_Pos comes
     * before a_Type here, while the private wrappers below take the type first.
     */
    private TMethodsField getData( TMethodsField[] a_DataType, int a_Pos, int a_Type ) {
        if (a_DataType != null && a_DataType.length != 0) {
            for (int i = 0, pos = 0; i < a_DataType.length; i++) {
                if (a_DataType[i] != null && a_DataType[i].Type == a_Type) {
                    if (pos == a_Pos) return a_DataType[i];
                    else pos++;
                }
            }
        }

        return null;
    }

    private TMethodsField getPhoneNumber( int a_Type, int a_Pos ) {
        return getData( mPhones, a_Pos, a_Type );
    }

    private TMethodsField getAddress( int a_Type, int a_Pos ) {
        return getData( mAddress, a_Pos, a_Type );
    }

    private TMethodsField getEmail( int a_Type, int a_Pos ) {
        return getData( mEmails, a_Pos, a_Type );
    }

    /**
     * People._ID is the shared "_id" column name, which is why countMissedCall can also use this
     * projection on the call log.
     */
    private static String[] MIN_PROJECTIONS = { Contacts.People._ID };

    /**
     * Syncs every sub-table of the contact with this object: organization, phones, contact methods
     * and extensions. For phones and methods, the nth existing row of a type is paired with the
     * nth in-memory entry of that type through per-type counters. Paired entries are collected in
     * types; a row is deleted when it has no partner or when TDbUtils.setString returns true for
     * it. Entries left unpaired are inserted afterwards.
     */
    private void saveOthers( Context a_Context, Uri a_ContactUri ) {
        boolean org = false;
        boolean found;
        // Each map goes from a type value to how many rows of that type have been seen so far in
        // the current cursor pass.
        Map<Integer, Integer> phoneTypesCount = new HashMap<Integer, Integer>( 5 );
        Map<Integer, Integer> emailTypesCount = new HashMap<Integer, Integer>( 5 );
        Map<Integer, Integer> addrTypesCount = new HashMap<Integer, Integer>( 5 );

        found = false;
        Uri uri = a_ContactUri.buildUpon().appendPath( Contacts.Organizations.CONTENT_DIRECTORY ).build();
        Cursor cur = a_Context.getContentResolver().query( uri, MIN_PROJECTIONS, null, null, null );
        if (cur.moveToFirst()) {
            org = true;

            // At most one company
            found = TDbUtils.setString( a_Context.getContentResolver(), Contacts.Organizations.CONTENT_URI, cur,
                    Contacts.Organizations.TITLE, mTitle, true );
            // When setString returns true for both title and company, the row is deleted and found
            // is cleared.
            if (TDbUtils.setString( a_Context.getContentResolver(), Contacts.Organizations.CONTENT_URI, cur,
                    Contacts.Organizations.COMPANY, mOrg, true ) && found) {
                TDbUtils.deleteRow( a_Context.getContentResolver(), Contacts.Organizations.CONTENT_URI, cur );
                found = false;
            }
        }
        // A new work organization is inserted only when the contact had no organization row at
        // all: org stays true even when the row above was deleted. If both title and company are
        // empty, the insert writes nothing.
        cur.close();

        // Insert a new organization
        if (!found && !org) insertString( a_Context, uri,
                "type", Contacts.Organizations.TYPE_WORK,
                Contacts.Organizations.TITLE, mTitle,
                Contacts.Organizations.COMPANY, mOrg );

        uri = a_ContactUri.buildUpon().appendPath( Contacts.Phones.CONTENT_DIRECTORY ).build();
        int type;
        TMethodsField dataType;

        // Collects the in-memory phones that were paired with a database row, so the loop after
        // the cursor knows which ones still need an insert.
        ArrayList<TMethodsField> types = new ArrayList<TMethodsField>( 5 );
        cur = a_Context.getContentResolver().query( uri, PHONES_PROJECTION, null, null, null );
        if (cur.moveToFirst()) {
            Integer newTypeCount;
            do {
                // Example of the counters: rows with types [2,2,1] are paired with the type-2
                // entries at positions 0 and 1, then with the type-1 entry at position 0.
                type = cur.getInt( PHONES_TYPE_COLUMN );
                Integer itemType = new Integer( type );
                Integer typeCount = phoneTypesCount.get( itemType );
                if (typeCount == null) newTypeCount = new Integer( 1 );
                else newTypeCount = new Integer( typeCount.intValue() + 1 );

                phoneTypesCount.put( itemType, newTypeCount );
                dataType = getPhoneNumber( type, newTypeCount - 1 );

                found = false;
                if (dataType != null) {
                    types.add( dataType );

                    // The paired number is written to this row with the last flag false, and the
                    // row is deleted if setString returns true; an unpaired row is deleted
                    // outright.
                    found =
                            TDbUtils.setString( a_Context.getContentResolver(), uri, cur,
                                    Contacts.Phones.NUMBER, dataType.Value, false );
                    if (found) TDbUtils.deleteRow( a_Context.getContentResolver(), uri, cur );
                } else TDbUtils.deleteRow( a_Context.getContentResolver(), uri, cur );
            } while (cur.moveToNext());
        }
        cur.close();

        // Save additional entries
        if (mPhones != null) {
            for (int i = 0; i < mPhones.length; i++) {
                // types holds the same object references taken from mPhones, so contains locates
                // paired entries through equals on those objects. Entries with a null Value are
                // skipped, and insertString also skips empty ones.
                if (!types.contains( mPhones[i] )) {
                    String data = mPhones[i].Value;
                    if (data != null) insertString( a_Context, uri, "type", mPhones[i].Type, "number", data );
                }
            }
        }

        // Contact methods
        uri = a_ContactUri.buildUpon().appendPath( Contacts.ContactMethods.CONTENT_DIRECTORY ).build();

        // Emails and addresses share this single list because both come from the same
        // contact-methods table.
        types = new ArrayList<TMethodsField>( 10 );
        cur = a_Context.getContentResolver().query( uri, METHODS_PROJECTION, null, null, null );
        if (cur.moveToFirst()) {
            Integer newTypeCount;
            do {
                // Rows of any kind other than email or postal are neither paired nor deleted, so
                // they survive a save unchanged.
                type = cur.getInt( METHODS_KING_COLUMN );

                if (type == Contacts.KIND_EMAIL) // Retrieve all email addresses
                {
                    type = cur.getInt( METHODS_TYPE_COLUMN );

                    Integer itemType = new Integer( type );
                    Integer typeCount = emailTypesCount.get( itemType );
                    if (typeCount == null) newTypeCount = new Integer( 1 );
                    else newTypeCount = new Integer( typeCount.intValue() + 1 );

                    emailTypesCount.put( itemType, newTypeCount );
                    // Email and address counters are kept apart, so an email and an address that
                    // share a type number each count from position 0.
                    dataType = getEmail( type, newTypeCount - 1 );

                    found = false;
                    if (dataType != null) {
                        types.add( dataType );

                        found =
                                TDbUtils.setString( a_Context.getContentResolver(), uri, cur,
                                        Contacts.ContactMethods.DATA, dataType.Value, false );
                        if (found) TDbUtils.deleteRow( a_Context.getContentResolver(), uri, cur );
                    } else TDbUtils.deleteRow( a_Context.getContentResolver(), uri, cur );
                } else if (type == Contacts.KIND_POSTAL) // Retrieve all postal addresses
                {
                    type = cur.getInt( METHODS_TYPE_COLUMN );

                    Integer itemType = new Integer( type );
                    Integer typeCount = addrTypesCount.get( itemType );
                    if (typeCount == null) newTypeCount = new Integer( 1 );
                    else newTypeCount = new Integer( typeCount.intValue() + 1 );

                    addrTypesCount.put( itemType, newTypeCount );
                    dataType = getAddress( type, newTypeCount - 1 );

                    found = false;
                    if (dataType != null) {
                        types.add( dataType );

                        found =
                                TDbUtils.setString( a_Context.getContentResolver(), uri, cur,
                                        Contacts.ContactMethods.DATA, dataType.Value, false );
                        if (found) TDbUtils.deleteRow( a_Context.getContentResolver(), uri, cur );
                    } else TDbUtils.deleteRow( a_Context.getContentResolver(), uri, cur );
                }
            } while (cur.moveToNext());
        }
        cur.close();

        // Save additional entries
        if (mEmails != null) {
            // Unpaired emails are inserted with KIND_EMAIL and their own type.
            for (int i = 0; i < mEmails.length; i++) {
                if (!types.contains( mEmails[i] )) {
                    String data = mEmails[i].Value;

                    if (data != null) insertString( a_Context, uri,
                            "kind", Contacts.KIND_EMAIL,
                            "type", mEmails[i].Type,
                            "data", data );
                }
            }
        }

        // Save additional entries
        if (mAddress != null) {
            // Unpaired addresses are inserted with KIND_POSTAL and their own type.
            for (int i = 0; i < mAddress.length; i++) {
                if (!types.contains( mAddress[i] )) {
                    String data = mAddress[i].Value;

                    if (data != null) insertString( a_Context, uri,
                            "kind", Contacts.KIND_POSTAL,
                            "type", mAddress[i].Type,
                            "data", data );
                }
            }
        }

        // Additional fields
        found = false;
        // From here on, found marks that a BIRTHDAY row exists, and url marks that a URL row
        // exists.
        boolean url = false;
        uri = a_ContactUri.buildUpon().appendPath( Contacts.Extensions.CONTENT_DIRECTORY ).build();
        cur = a_Context.getContentResolver().query( uri, EXTRA_NAME_PROJECTION, null, null, null );
        // Each existing BIRTHDAY or URL row gets its value written through setString with the last
        // flag true, and the result is ignored. The loop stops once both rows have been seen.
        if (cur.moveToFirst()) {
            String data;
            do {
                data = cur.getString( EXTRA_NAME_COLUMN );
                if (data != null) {
                    if (data.equals( BIRTHDAY )) {
                        TDbUtils.setString( a_Context.getContentResolver(), Contacts.Extensions.CONTENT_URI,
                                cur, Contacts.Extensions.VALUE, mBirthday, true );
                        found = true;
                    } else if (data.equals( URL )) {
                        TDbUtils.setString( a_Context.getContentResolver(), Contacts.Extensions.CONTENT_URI,
                                cur, Contacts.Extensions.VALUE, mUrl, true );
                        url = true;
                    }

                    if (found && url) break;
                }

            } while (cur.moveToNext());
        }
        cur.close();

        // Only missing rows are inserted, and insertString skips null or empty values, so a
        // contact without a birthday gets no birthday row.
        if (!found) insertString( a_Context, uri, Contacts.Extensions.NAME, BIRTHDAY,
                Contacts.Extensions.VALUE, mBirthday );
        if (!url) insertString( a_Context, uri, Contacts.Extensions.NAME, URL,
                Contacts.Extensions.VALUE, mUrl );
    }

    /**
     * Appends the id to People.CONTENT_URI; for example, id 42 gives the people URI ending in /42.
     */
    public static Uri contactUri( long a_Id ) {
        return ContentUris.withAppendedId( Contacts.People.CONTENT_URI, a_Id );
    }

    /**
     * Returns -1 for a null URI; otherwise it parses the last path segment, which throws when that
     * segment is not a number.
     */
    public static long contactId( Uri a_ContactUri ) {
        return (a_ContactUri == null) ? -1 : ContentUris.parseId( a_ContactUri );
    }

    /**
     * Returns null when the query gives no cursor or no row.
     */
    public static String getName( Context a_Context, Uri a_ContactUri ) {
        String name = null;
        Cursor cursor = a_Context.getContentResolver().query( a_ContactUri, NAME_PROJECTION, null, null, null );
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString( NAME_COLUMN );
            }
            cursor.close();
        }
        return name;
    }

    /**
     * Mark a contact as favorite, or remove this flag
     * 
     * @param a_Context App context
     * @param a_ContactUri the contact Uri
     * @param a_Favorite should be favorite or not
     */
    public static void setFavorite( Context a_Context, Uri a_ContactUri, boolean a_Favorite ) {
        // A null URI does nothing; STARRED is written as 1 or 0.
        if (a_ContactUri != null) {
            ContentValues values = new ContentValues( 1 );
            values.put( Contacts.People.STARRED, a_Favorite ? 1L : 0L );
            a_Context.getContentResolver().update( a_ContactUri, values, null, null );
        }
    }

    /**
     * Check if a contact is marked as favorite
     * 
     * @param a_Context The application context
     * @param a_ContactUri the URI of the contact to check
     * @return true on favorite or false if not
     */
    public static boolean isFavorite( Context a_Context, Uri a_ContactUri ) {
        // Any STARRED value above 0 counts as favorite; a missing contact or a null cursor gives
        // false.
        int value = 0;
        Cursor cursor = a_Context.getContentResolver().query( a_ContactUri, STARRED_PROJECTION,
                null, null, null );
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getInt( 1 );
            }
            cursor.close();
        }
        return value > 0;
    }

    /**
     * Return the age from the birthday
     * 
     * @param birthday The birthday date
     * @return The age in years
     */
    public static int getAge( String birthday ) {
        Calendar c = DateTools.toCalendar( birthday );
        return DateTools.getRelativeTimeByYear( c );
    }

    /**
     * Ages of 1 and below, including 0 and negative values, use the singular string. Larger ages
     * are the number followed directly by the plural string, with no separator added here.
     */
    public static String getAge( Context a_Context, String a_Birthday ) {
        int age = getAge( a_Birthday );

        if (age <= 1) {
            return a_Context.getResources().getString( R.string.time_one_year );
        } else {
            return age + a_Context.getResources().getString( R.string.time_years );
        }
    }

    /**
     * Remove spaces and dashes from a phone number
     * 
     * @param a_Phone A phone number
     * @return The phone number without spaces and dashes
     */
    public static String filterPhone( String a_Phone ) {
        // Every space and hyphen is removed, so "06 12-34" becomes "061234"; other characters such
        // as dots, parentheses or a leading plus are kept. A null input gives null. Input and
        // result are logged only in debug builds.
        if (AppConfig.DEBUG) Log.d( "PHONEBOOK", TAG + "filterPhone, input = " + a_Phone );

        String phone = null;

        if (a_Phone != null) {
            phone = a_Phone.replaceAll( "[ -]", "" );
        }

        if (AppConfig.DEBUG) Log.d( "PHONEBOOK", TAG + "filterPhone, result = " + phone );

        return phone;
    }

    /**
     * Returns an array of the same length with each element filtered; a null array gives null, and
     * null elements stay null.
     */
    public static String[] filterPhones( String[] a_Phones ) {
        String[] phones = null;
        if (a_Phones == null) {
            phones = null;
        } else {
            phones = new String[a_Phones.length];
            int i;
            for (i = 0; i < a_Phones.length; i++) {
                phones[i] = filterPhone( a_Phones[i] );
            }
        }

        return phones;
    }

    /**
     * Convert a phone number to a new SQL phone queries
     * 
     * @param a_Phones A list of phone numbers
     * @param a_Filter Does it need to be filtered
     * @return A new phone list for SQL
     */
    public static String[] convertPhones( String[] a_Phones, boolean a_Filter ) {
        // Check the phones list
        String[] phones = null;

        // Keeps at most the last 8 characters and adds a leading % for a LIKE suffix match.
        // Truncation happens before filtering, so separators use up digits: "12 34 56 78 90" (14
        // chars) keeps "56 78 90", which filters to "567890" and becomes "%567890". A null or
        // empty array gives null.
        if (a_Phones == null || a_Phones.length == 0) {
            phones = null;
        } else {
            phones = new String[a_Phones.length];
            int j;
            for (j = 0; j < phones.length; j++) {
                if (a_Phones[j].length() > 8) {
                    phones[j] = a_Phones[j].substring( a_Phones[j].length() - 8 );
                } else phones[j] = a_Phones[j];

                if (a_Filter) phones[j] = "%" + filterPhone( phones[j] );
                else phones[j] = "%" + phones[j];
            }
        }

        return phones;
    }

    /**
     * These are public, non-final statics; createWhere uses them for both sizing and appending, so
     * changing one at runtime changes every clause built afterwards.
     */
    public static String OR = " or ";
    public static String EQUAL = "=";
    public static String LIKE = " LIKE ";

    /**
     * create a WHERE clause
     * 
     * @param a_ColumnName column name
     * @param a_Phones phone numbers
     * @param a_Like use LIKE instead of '='
     * @return the where clause
     */
    public static String createWhere( String a_ColumnName, String[] a_Phones, boolean a_Like ) {
        // Builds one placeholder per phone, joined with OR, for example "number=? or number=?" for
        // two phones. The buffer capacity is precomputed: per phone, column length + operator
        // length + 1 for '?', plus OR between items; here 8+4+8=20, the exact length. A null array
        // gives null, while an empty array gives "".
        int size = 0;
        StringBuffer single;
        String where = null;
        int i;

        if (a_Phones == null) return where;

        for (i = 0; i < a_Phones.length; i++) {
            if (i > 0) size += OR.length();

            if (a_Like) size += a_ColumnName.length() + LIKE.length() + 1;
            else size += a_ColumnName.length() + EQUAL.length() + 1;
        }

        single = new StringBuffer( size );

        for (i = 0; i < a_Phones.length; i++) {
            if (i > 0) single.append( OR );

            single.append( a_ColumnName );
            if (a_Like) single.append( LIKE );
            else single.append( EQUAL );
            single.append( '?' );
        }

        where = single.toString();

        return where;
    }

    /**
     * Count the number of missed calls
     * 
     * @return The number of missed call
     */
    public static int countMissedCall( Context a_Context, String[] a_Phones ) {
        // The phones serve both to count the placeholders and as selection arguments, so each must
        // equal the stored number exactly. Only missed calls whose new flag is still set are
        // counted, and the result is the cursor's row count.
        if (a_Phones == null || a_Phones.length == 0) return 0;

        Cursor cursor = null;
        int count = 0;
        String where = "(" + createWhere( "number", a_Phones, false ) + ") AND type="
                + CallLog.Calls.MISSED_TYPE + " AND new >0";

        cursor = a_Context.getContentResolver().query( CallLog.Calls.CONTENT_URI, MIN_PROJECTIONS,
                where, a_Phones, CallLog.Calls.DEFAULT_SORT_ORDER );
        if (cursor == null) return 0;

        if (!cursor.moveToFirst()) {
            cursor.close();
            return 0;
        }

        count = cursor.getCount(); // Get all entries
        cursor.close();
        cursor = null;

        return count;
    }

    /**
     * Get a birthday from a contact
     * 
     * @param a_Context Application context
     * @param a_ContactUri The contact URI
     * @return The birthday, null if not found
     */
    public static String getBirthday( Context a_Context, Uri a_ContactUri ) {
        // Returns the value of the first BIRTHDAY extension row, or null when the URI is null or
        // no such row exists.
        Uri uri;
        Cursor cur;

        if (a_ContactUri == null) return null;

        String birthday = null;

        uri = a_ContactUri.buildUpon().appendPath( Contacts.Extensions.CONTENT_DIRECTORY ).build();
        if ( (cur =
                a_Context.getContentResolver().query( uri, EXTRA_PROJECTION, null, null, null )) != null ) {
            if (cur.moveToFirst()) {
                String data;
                do {
                    data = cur.getString( EXTRA_NAME_COLUMN );
                    if (data != null && data.equals( ContactTools.BIRTHDAY )) {
                        birthday = cur.getString( EXTRA_VALUE_COLUMN );
                        break;
                    }
                } while (cur.moveToNext());
            }

            cur.close();
        }

        return birthday;
    }

    /**
     * Get a contact ID from an incoming number
     * 
     * @param a_Context App context
     * @param a_Number the exact phone number from database
     * @return The ID of the contact, or -1 if not found
     */
    public static long getContactIdWithPhone( Context a_Context, String a_Number ) {
        // Relies on the provider's phone filter URI for matching and returns the PERSON_ID of the
        // first row, or -1 when there is none.
        long id = -1;
        Cursor cur =
                a_Context.getContentResolver().query( Uri.withAppendedPath( Contacts.Phones.CONTENT_FILTER_URL, a_Number ),
                        PHONES_PERSON_PROJECTION, null, null, null );
        if (cur != null) {
            if (cur.moveToFirst()) id = cur.getLong( PHONES_ID_COLUMN );
            cur.close();
        }

        return id;
    }

    /**
     * Get a contact ID from an incoming number without matching on the contact's prefix
     * 
     * @param a_Context App context
     * @param a_Number the phone number to search against
     * @return The ID of the contact, or -1 if not found
     */
    public static long getContactIdWithPhoneNoPrefix( Context a_Context, String a_Number ) {
        // Stored numbers are compared with spaces and hyphens removed, but a_Number is used as
        // given, so a number that contains those characters cannot match. Example: stored "06
        // 12-34-56" becomes "06123456", which matches "%123456". The first matching row wins.
        long id = -1;
        Cursor cur =
                a_Context.getContentResolver().query( Contacts.Phones.CONTENT_URI,
                        PHONES_PERSON_PROJECTION,
                        " replace(replace(number, ' ', ''), '-', '') LIKE ?",
                        new String[] { "%" + a_Number }, null );
        if (cur != null) {
            if (cur.moveToFirst()) id = cur.getLong( PHONES_ID_COLUMN );
            cur.close();
        }

        return id;
    }

    /**
     * Get a contact ID from a name
     * 
     * @param a_Context App context
     * @param a_Name The name to search against
     * @return The ID of the contact, or -1 if not found
     */
    public static long getContactIdWithName( Context a_Context, String a_Name ) {
        // Uses the people filter URI with the name appended and returns the first row's id, or -1.
        long id = -1;
        Cursor cur =
                a_Context.getContentResolver().query( Uri.withAppendedPath( Contacts.People.CONTENT_FILTER_URI, a_Name ),
                        NAME_PERSON_PROJECTION, null, null, null );
        if (cur != null) {
            if (cur.moveToFirst()) id = cur.getLong( NAME_ID_COLUMN );
            cur.close();
        }

        if (AppConfig.DEBUG) Log.d( "PHONEBOOK", TAG + "getContactIdWithName, " + a_Name + " = " + id );

        return id;
    }

    /**
     * Get a contact ID from an email
     * 
     * @param a_Context App context
     * @param a_Email the exact email address from database
     * @return The ID of the contact, or -1 if not found
     */
    public static long getContactIdWithEmail( Context a_Context, String a_Email ) {
        // Requires an exact data match among email rows; NAME_ID_COLUMN is used here only because
        // it is 0, the PERSON_ID position.
        long id = -1;
        Cursor cursor = a_Context.getContentResolver().query(
                Contacts.ContactMethods.CONTENT_URI,
                EMAILS_PERSON_PROJECTION,
                "kind=? and data=?",
                new String[] {Integer.toString( Contacts.KIND_EMAIL ), a_Email}, null );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong( NAME_ID_COLUMN );
            }
            cursor.close();
        }

        if (AppConfig.DEBUG) Log.d( "PHONEBOOK", TAG + "getContactIdWithEmail, " + a_Email + " = " + id );

        return id;
    }

    /**
     * Delete a contact
     * 
     * @param a_Context App context
     * @param a_ContactUri The contact to delete
     */
    public static void deleteContact( Context a_Context, Uri a_ContactUri ) {
        // Deletes whatever the URI addresses, with no selection; a directory URI would therefore
        // affect every row under it.
        a_Context.getContentResolver().delete( a_ContactUri, null, null );
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel( Parcel out, int flags ) {
        // The write order must match the read order in the private constructor field for field;
        // any change must be made in both places.
        out.writeLong( mId );
        out.writeString( mContactUri != null ? mContactUri.toString() : null );
        out.writeString( mFormattedName );
        out.writeString( mOrg );
        out.writeString( mTitle );
        out.writeString( mNote );
        out.writeInt( mStarred );
        out.writeInt( mTimesContacted );
        out.writeLong( mLastTimeContacted );
        out.writeString( mUrl );
        out.writeString( mBirthday );

        // Each array is written as a count followed by its elements; null and empty both write 0,
        // so both come back as null.
        if (mPhones != null && mPhones.length > 0) {
            out.writeInt( mPhones.length );
            out.writeTypedArray( mPhones, flags );
        } else out.writeInt( 0 );

        if (mAddress != null && mAddress.length > 0) {
            out.writeInt( mAddress.length );
            out.writeTypedArray( mAddress, flags );
        } else out.writeInt( 0 );

        if (mEmails != null && mEmails.length > 0) {
            out.writeInt( mEmails.length );
            out.writeTypedArray( mEmails, flags );
        } else out.writeInt( 0 );
    }

    /**
     * Reads in exactly the order writeToParcel wrote. A null URI string leaves mContactUri null,
     * and a count of 0 leaves the array null.
     */
    private ContactTools( Parcel in ) {
        mId = in.readLong();

        String tmp = in.readString();
        if (tmp != null) mContactUri = Uri.parse( tmp );

        mFormattedName = in.readString();
        mOrg = in.readString();
        mTitle = in.readString();
        mNote = in.readString();
        mStarred = in.readInt();
        mTimesContacted = in.readInt();
        mLastTimeContacted = in.readLong();

        mUrl = in.readString();
        mBirthday = in.readString();

        int count = in.readInt();
        if (count > 0) {
            // readTypedArray fills a pre-sized array, so it must be created with exactly the
            // length that was written.
            mPhones = new TMethodsField[count];

            in.readTypedArray( mPhones, TMethodsField.CREATOR );
        }

        count = in.readInt();
        if (count > 0) {
            mAddress = new TMethodsField[count];

            in.readTypedArray( mAddress, TMethodsField.CREATOR );
        }

        count = in.readInt();
        if (count > 0) {
            mEmails = new TMethodsField[count];

            in.readTypedArray( mEmails, TMethodsField.CREATOR );
        }
    }

    /**
     * Required by Parcelable to rebuild instances through the private constructor.
     */
    public static final Parcelable.Creator<ContactTools> CREATOR
                = new Parcelable.Creator<ContactTools>() {
        @Override
        public ContactTools createFromParcel( Parcel in ) {
            return new ContactTools( in );
        }

        @Override
        public ContactTools[] newArray( int size ) {
            return new ContactTools[size];
        }
    };

    /**
     * Utility convenience function for getting a displayable label
     * for the provided IM auxiliary data from a contact.
     *
     * @param context the context of the application
     * @param a_auxData from the Data column
     * @return a displayable label for the selected type
     */
    public static String getDisplayLabelIm( Context context, String a_auxData ) {
        // A Number from decodeImProtocol is used as an index into the platform imProtocols array,
        // and any other object is used through toString. When decoding fails, an error is logged
        // and "" is returned.
        Resources resources = context.getResources();

        String protocol;
        Object protocolObj = Contacts.ContactMethods.decodeImProtocol( a_auxData );
        if (protocolObj == null) {
            Log.e( "PHONEBOOK", TAG + "Couldn't decode IM protocol: " + a_auxData );
            return "";
        } else if (protocolObj instanceof Number) {
            final int protocolInt = ((Number) protocolObj).intValue();
            final String[] protocols = resources.getStringArray( android.R.array.imProtocols );
            protocol = protocols[protocolInt];
        } else {
            protocol = protocolObj.toString();
        }

        return protocol;
    }

    /**
     * Returns the ids of starred people, or null (never an empty array) when there are none or the
     * query gives no cursor. The loop is bounded by both the cursor and the array length sized
     * from getCount.
     */
    public static long[] getFavoriteIds( Context a_Context ) {
        long[] ids = null;
        final String[] projection = { Contacts.People._ID };

        final Cursor cur = a_Context.getContentResolver().query(
                Contacts.People.CONTENT_URI, projection, "starred=1", null, null );
                
        if (cur != null) {
            if (cur.moveToFirst()) {
                ids = new long[cur.getCount()];
                int i = 0;
                do {
                    ids[i] = cur.getLong( 0 );
                    i++;
                }
                while (cur.moveToNext() && i < ids.length);
                
                cur.close();
            } else {
                cur.close();
            }
        }
        
        return ids;
    }

    /**
     * Writes SEND_TO_VOICEMAIL as 1 or 0 on the person row built from the id, and returns the
     * update's row count, or -1 from the early check.
     */
    public static int sendToVoiceMail( ContentResolver a_ContentResolver, long a_ContactId, boolean a_VoiceMailValue ) {
        if (a_ContentResolver == null && a_ContactId >= 0) {
            return -1;
        }
        final ContentValues values = new ContentValues( 1 );
        values.put( Contacts.People.SEND_TO_VOICEMAIL, a_VoiceMailValue ? 1 : 0 );

        return a_ContentResolver.update( contactUri( a_ContactId ), values, null, null );
    }

    /**
     * Performs two separate updates: send-to-voicemail is cleared first, then CUSTOM_RINGTONE is
     * written. The return value is the row count of the second update only.
     */
    public static int setCustomRingTone( ContentResolver a_ContentResolver, long a_ContactId, String a_CustomRingTone ) {
        if (a_ContentResolver == null && a_ContactId >= 0) {
            return -1;
        }
        sendToVoiceMail( a_ContentResolver, a_ContactId, false );
        final ContentValues values = new ContentValues( 1 );
        values.put( Contacts.People.CUSTOM_RINGTONE, a_CustomRingTone );

        return a_ContentResolver.update( contactUri( a_ContactId ), values, null, null );
    }

    /**
     * Stores null in CUSTOM_RINGTONE through setCustomRingTone, so it also clears
     * send-to-voicemail.
     */
    public static int setDefaultRingTone( ContentResolver a_ContentResolve, long a_ContactId ) {
        return setCustomRingTone( a_ContentResolve, a_ContactId, null );
    }

    /**
     * True when the query returns at least one row; the finally block closes the cursor even if
     * moveToNext throws.
     */
    public static boolean isContactExist( Context context, Uri contactUri ) {
        boolean ret = false;
        final String[] projection = new String[] { Contacts.People._ID };
        Cursor contactCursor = context.getContentResolver().query( contactUri, projection, null, null, null );
        try {
           ret = contactCursor.moveToNext();
        } finally {
            if (contactCursor != null) {
                contactCursor.close();
            }
        }
        return ret;
    }

    /**
     * Builds the person URI from the id with contactUri and checks that URI.
     */
    public static boolean isContactExist( Context context, long contactId ) {
        return isContactExist( context, contactUri( contactId ) );
    }
}
