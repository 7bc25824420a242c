/*
 * Implements ContactAccess on the Android ContactsContract provider. Reads select data rows with
 * METHODS_PROJECTION and turn each row into a ContactField20 through ContactFieldsIterator20,
 * using fixed column indexes and the type and protocol mappings. Writes collect
 * ContentProviderOperation lists, mostly on URIs marked by addCallerIsSyncAdapter, and apply them
 * in one batch; a create, update or delete intent is then broadcast. Contact-list queries either
 * return a Cursor or run through mNativeQueryHandler, which is created on first use and shared by
 * queries that cancel earlier ones with the same token. Further methods resolve, list, create,
 * join and delete raw contacts per account.
 */
package com.dalvato.contact;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import junit.framework.Assert;

/**
 * Keeps no instance state of its own: it works through mContext, mNativeQueryHandler and
 * mEmptyContactHandle inherited from ContactAccess, and everything declared here is a constant.
 */
public class ContactAccess20 extends ContactAccess {
    /**
     * Positions in METHODS_PROJECTION. The first three columns are the same for every data kind,
     * so ContactField20 reads _ID, MIMETYPE and IS_PRIMARY from 0, 1 and 2 whatever the row holds.
     */
    private static final int ID_COLUMN = 0;
    private static final int MIME_TYPE_COLUMN = 1;
    private static final int IS_PRIMARY_COLUMN = 2;
    /**
     * Each kind stores its values in the generic DATA columns, so index 3 is DATA1, 4 is DATA2 and
     * 5 is DATA3. For a phone row those are the number, type and label, and the email, nickname,
     * event and website indexes below reuse the same three slots.
     */
    private static final int PHONE_NUMBER_COLUMN = 3;
    private static final int PHONE_TYPE_COLUMN = 4;
    private static final int PHONE_LABEL_COLUMN = 5;
    private static final int EMAIL_DATA_COLUMN = 3;
    private static final int EMAIL_TYPE_COLUMN = 4;
    private static final int EMAIL_LABEL_COLUMN = 5;
    /**
     * Postal values sit in DATA1 to DATA10. The formatted address is at 3, followed by type,
     * label, street, PO box, neighborhood, city, region, postcode and country at 4 to 12,
     * following StructuredPostal's column layout.
     */
    private static final int POSTAL_FORMATTED_ADDRESS = 3;
    private static final int POSTAL_TYPE_COLUMN = 4;
    private static final int POSTAL_LABEL_COLUMN = 5;
    private static final int POSTAL_STREET = 6;
    private static final int POSTAL_POBOX = 7;
    private static final int POSTAL_NEIGHBORHOOD = 8;
    private static final int POSTAL_CITY = 9;
    private static final int POSTAL_REGION = 10;
    private static final int POSTAL_POSTCODE = 11;
    private static final int POSTAL_COUNTRY = 12;
    private static final int NICKNAME_COLUMN = 3;
    private static final int NICKNAME_LABEL_COLUMN = 5;
    private static final int NICKNAME_TYPE_COLUMN = 4;
    private static final int NOTE_COLUMN = 3;
    /**
     * Index 11 is DATA9, where Organization keeps the office location; the other organization
     * indexes further down cover DATA1 to DATA8.
     */
    private static final int OFFICE_LOCATION_COLUMN = 11;
    private static final int ORGANIZATION_TYPE_COLUMN = 4;
    private static final int EVENT_COLUMN = 3;
    private static final int EVENT_TYPE_COLUMN = 4;
    private static final int EVENT_LABEL_COLUMN = 5;
    /**
     * Structured-name columns: display name in DATA1 at 3; given, family, prefix, middle and
     * suffix in DATA2 to DATA6; and the three phonetic parts in DATA7 to DATA9 at 9 to 11.
     */
    private static final int DISPLAY_NAME_COLUMN = 3;
    private static final int GIVEN_NAME_COLUMN = 4;
    private static final int FAMILY_NAME_COLUMN = 5;
    private static final int PREFIX_COLUMN = 6;
    private static final int MIDDLE_NAME_COLUMN = 7;
    private static final int SUFFIX_COLUMN = 8;
    /**
     * Read for organization rows, where DATA8 holds the phonetic company name. It shares its index
     * with PHONETIC_MIDDLE_NAME_COLUMN because both kinds use DATA8.
     */
    private static final int PHONETIC_NAME_COLUMN = 10;
    private static final int PHONETIC_GIVEN_NAME_COLUMN = 9;
    private static final int PHONETIC_MIDDLE_NAME_COLUMN = 10;
    private static final int PHONETIC_FAMILY_NAME_COLUMN = 11;
    /**
     * Organization layout: company DATA1, type DATA2, label DATA3, title DATA4 at 6, department
     * DATA5 at 7, job description DATA6 at 8 and symbol DATA7 at 9.
     */
    private static final int COMPANY_COLUMN = 3;
    private static final int COMPANY_LABEL_COLUMN = 5;
    private static final int JOB_COLUMN = 8;
    private static final int DEPARTEMENT_COLUMN = 7;
    /**
     * Index 13 is DATA15, the blob column in which Photo rows keep the image bytes.
     */
    private static final int PHOTO_COLUMN = 13;
    /**
     * IM rows: address DATA1, type DATA2, label DATA3, protocol DATA5 at 7 and custom protocol
     * name DATA6 at 8; DATA4 is not read.
     */
    private static final int IM_DATA_COLUMN = 3;
    private static final int IM_TYPE_COLUMN = 4;
    private static final int IM_PROTOCOL = 7;
    private static final int IM_LABEL = 5;
    private static final int IM_CUSTOM_PROTOCOL = 8;
    private static final int WEBSITE_COLUMN = 3;
    private static final int WEBSITE_TYPE_COLUMN = 4;
    private static final int WEBSITE_LABEL_COLUMN = 5;
    private static final int SYMBOL_COLUMN = 9;
    private static final int TITLE_COLUMN = 6;
    /**
     * Last projection column. It is read for every row, so each ContactField20 knows which raw
     * contact it came from.
     */
    private static final int RAW_CONTACT_ID_COLUMN = 14;
    /**
     * Columns for contact-list cursors, in this order: id, display name, starred flag and photo
     * id. The most-frequently-used projection in getContactsOfGroup keeps these four at the same
     * positions.
     */
    private static final String[] CONTACTS_PROJECTION = new String[] {
        Contacts._ID,
        Contacts.DISPLAY_NAME,
        Contacts.STARRED,
        Contacts.PHOTO_ID
    };
    /**
     * Fifteen columns read for every data row. DATA11 to DATA14 are left out, so DATA15 lands at
     * 13 and RAW_CONTACT_ID at 14. Adding or removing a column here shifts the index constants
     * above, which must then be renumbered together.
     */
    private static final String[] METHODS_PROJECTION = new String[] { 
            Data._ID,                                   
            Data.MIMETYPE,                              
            Data.IS_PRIMARY,                            
            Data.DATA1,                                 
            Data.DATA2,                                 
            Data.DATA3,                                 
            Data.DATA4,                                 
            Data.DATA5,                                 
            Data.DATA6,                                 
            Data.DATA7,                                 
            Data.DATA8,                                 
            Data.DATA9,                                 
            Data.DATA10,                                
            Data.DATA15,                                
            Data.RAW_CONTACT_ID                         
        };
    /**
     * Only the group title is fetched for getGroups.
     */
    private static final String[] GROUPS_PROJECTION = new String[] {
            Groups.TITLE
        };
    /**
     * Group titles compared literally. The My Contacts title is appended to CONTENT_GROUP_URI to
     * list that group's members, and matched against Groups.TITLE when searching an account's
     * group. The starred title is only used to filter groups out in getGroups.
     */
    private static final String GROUP_NAME_MY_CONTACTS = "System Group: My Contacts";
    private static final String GROUP_NAME_STARRED = "Starred in Android";
    
    /**
     * SQL ordering expression giving the number of days from today to a birthday's next
     * occurrence. substr(data1, 6, 5) takes month and day from a YYYY-MM-DD start date and joins
     * them to the current year. If that day is already behind today the difference is negative, so
     * the next year's date is used instead. The result runs from 0 for a birthday today up to
     * about a year, which sorts upcoming birthdays first; the FILTER_BIRTHDAYS query keeps only
     * ten-character dates so the substr positions hold.
     */
    public static final String BIRTHDAY_ORDER_BY =
        "case " +
        "when (julianday(" +
           "substr(date('now', 'start of day'), 1, 4) || '-' || " +
           "substr(data1, 6, 5)) - " +
           "julianday('now', 'start of day') < 0) " +
           
        " then (julianday(" +
           "substr(date('now', 'start of day', '+1 year'), 1, 4) || '-' || " +
           "substr(data1, 6, 5)) - " +
           "julianday('now', 'start of day') ) " +
        
        "else (julianday(" +
           "substr(date('now', 'start of day'), 1, 4) || '-' || " +
           "substr(data1, 6, 5)) - " +
           "julianday('now', 'start of day')) " +
        
        "end";
    
    /**
     * Columns for a birthday row: data row id, owning contact id and the event start date.
     */
    public static final String[] BIRTHDAY_PROJECTION = new String[] {
            Data._ID,
            Data.CONTACT_ID,
            Event.START_DATE
    };

    /**
     * Prefix placed before log messages, which are written under the PHONEBOOK tag.
     */
    private static final String TAG = "ContactAccess20 - ";
  
    // ContactAccess protocol values follow the native protocol values
    private static int toContactAccessProtocol(int a_NativeProtocol) {
    
        // Native protocols without a case here, including Im.PROTOCOL_CUSTOM, come back as
        // IM_PROTOCOL_CUSTOM; the custom protocol's name is carried separately in DATA6.
        int contactAccessProtocol = IM_PROTOCOL_CUSTOM;
        
        switch(a_NativeProtocol) {
            
            case Im.PROTOCOL_AIM :
                contactAccessProtocol = IM_PROTOCOL_AIM;
                break;
                
            case Im.PROTOCOL_MSN :
                contactAccessProtocol = IM_PROTOCOL_MSN;
                break;
            
            case Im.PROTOCOL_YAHOO :
                contactAccessProtocol = IM_PROTOCOL_YAHOO;
                break;
            
            case Im.PROTOCOL_SKYPE :
                contactAccessProtocol = IM_PROTOCOL_SKYPE;
                break;
          
            case Im.PROTOCOL_QQ :
                contactAccessProtocol = IM_PROTOCOL_QQ;
                break;
                
            case Im.PROTOCOL_GOOGLE_TALK :
                contactAccessProtocol = IM_PROTOCOL_GOOGLE_TALK;
                break;
            
            case Im.PROTOCOL_ICQ :
                contactAccessProtocol = IM_PROTOCOL_ICQ;
                break;
                
            case Im.PROTOCOL_JABBER :
                contactAccessProtocol = IM_PROTOCOL_JABBER;
                break;
            
            case Im.PROTOCOL_NETMEETING :
                contactAccessProtocol = IM_PROTOCOL_NETMEETING;
                break;

            default:
                break;
        }
        
        return contactAccessProtocol; 
    }

    /**
     * Inverse of toContactAccessProtocol for the nine named services; any other value becomes
     * Im.PROTOCOL_CUSTOM. Writers in this class call it before storing Im.PROTOCOL, and
     * getDisplayLabel uses it to turn an IM type argument into a protocol.
     */
    private static int toNativeProtocol(int a_ContactAccessProtocol) {
        int nativeProtocol = Im.PROTOCOL_CUSTOM;
        
        switch(a_ContactAccessProtocol) {
            
            case IM_PROTOCOL_AIM :
                nativeProtocol = Im.PROTOCOL_AIM;
                break;
                
            case IM_PROTOCOL_MSN :
                nativeProtocol = Im.PROTOCOL_MSN;
                break;
            
            case IM_PROTOCOL_YAHOO :
                nativeProtocol = Im.PROTOCOL_YAHOO;
                break;
            
            case IM_PROTOCOL_SKYPE :
                nativeProtocol = Im.PROTOCOL_SKYPE;
                break;
          
            case IM_PROTOCOL_QQ :
                nativeProtocol = Im.PROTOCOL_QQ;
                break;
                
            case IM_PROTOCOL_GOOGLE_TALK :
                nativeProtocol = Im.PROTOCOL_GOOGLE_TALK;
                break;
            
            case IM_PROTOCOL_ICQ :
                nativeProtocol = Im.PROTOCOL_ICQ;
                break;
                
            case IM_PROTOCOL_JABBER :
                nativeProtocol = Im.PROTOCOL_JABBER;
                break;
            
            case IM_PROTOCOL_NETMEETING :
                nativeProtocol = Im.PROTOCOL_NETMEETING;
                break;

            default:
                break;
        }
        
        return nativeProtocol;
    }
    
	/**
	 * Maps a stored native type to this library's type for the kind given by a_ContactAccessKind.
	 * A value without a case falls back to TYPE_OTHER; examples are Phone.TYPE_OTHER or a native
	 * phone type this switch does not list. Any kind besides email, IM, phone, organization and
	 * postal also gives TYPE_OTHER. Passing such a result back through toNativeType gives the
	 * kind's TYPE_OTHER, not the original native value.
	 */
	public static int toContactAccessType(int a_ContactAccessKind, int a_NativeType) {
        int contactAccessType = TYPE_OTHER;
         
        switch(a_ContactAccessKind) {
            
            case KIND_EMAIL : /* email */
                switch(a_NativeType) {
                    case Email.TYPE_CUSTOM :
                        contactAccessType = TYPE_CUSTOM;
                        break;
                    
                    case Email.TYPE_HOME :
                        contactAccessType = TYPE_HOME;
                        break;
                    
                    case Email.TYPE_WORK :
                        contactAccessType = TYPE_WORK;
                        break;
                    
                    default :
                        break;
                }
                break;
                
            case KIND_IM : /* im */
                switch(a_NativeType) {
                    case Im.TYPE_CUSTOM :
                        contactAccessType = TYPE_CUSTOM;
                        break;
                    
                    case Im.TYPE_HOME :
                        contactAccessType = TYPE_HOME;
                        break;
                    
                    case Im.TYPE_WORK :
                        contactAccessType = TYPE_WORK;
                        break;
                    
                    default :
                        break;
                }
                break;
                
            case KIND_PHONE : /* phone */
                switch(a_NativeType) {
                    case Phone.TYPE_CUSTOM :
                        contactAccessType = TYPE_CUSTOM;
                        break;
                    
                    case Phone.TYPE_HOME :
                        contactAccessType = TYPE_HOME;
                        break;
                    
                    case Phone.TYPE_MOBILE :
                        contactAccessType = TYPE_MOBILE;
                        break;
                    
                    case Phone.TYPE_WORK :
                        contactAccessType = TYPE_WORK;
                        break;
                    
                    case Phone.TYPE_FAX_WORK :
                        contactAccessType = TYPE_FAX_WORK;
                        break;
                    
                    case Phone.TYPE_FAX_HOME :
                        contactAccessType = TYPE_FAX_HOME;
                        break;
                    
                    case Phone.TYPE_PAGER :
                        contactAccessType = TYPE_PAGER;
                        break;
                    
                    default :
                        break;
                }
                break;
            
            case KIND_ORGANIZATION : /* organization */
                switch(a_NativeType) {
                    case Organization.TYPE_CUSTOM :
                        contactAccessType = TYPE_CUSTOM;
                        break;
                    
                    case Organization.TYPE_WORK :
                        contactAccessType = TYPE_WORK;
                        break;
                    
                    default :
                        break;
                }
                break;
            
            case KIND_POSTAL : /* address */
                switch(a_NativeType) {
                    case StructuredPostal.TYPE_CUSTOM :
                        contactAccessType = TYPE_CUSTOM;
                        break;
                    
                    case StructuredPostal.TYPE_HOME :
                        contactAccessType = TYPE_HOME;
                        break;
                    
                    case StructuredPostal.TYPE_WORK :
                        contactAccessType = TYPE_WORK;
                        break;
                    
                    default :
                        break;
                }
                break;
                
            default:
                    break;
            }
        
        return contactAccessType;
    }
    
    /**
     * Maps this library's type to the native one for a kind. Within the five known kinds an
     * unlisted type falls back to that kind's TYPE_OTHER. For example, KIND_PHONE with TYPE_MOBILE
     * gives Phone.TYPE_MOBILE, while KIND_EMAIL with TYPE_MOBILE gives Email.TYPE_OTHER.
     */
    public static int toNativeType(int a_ContactAccessKind, int a_ContactAccessType) {
        int nativeType = 0;
        
        switch(a_ContactAccessKind) {
            
            case KIND_EMAIL : /* email */
                switch(a_ContactAccessType) {
                    case TYPE_CUSTOM :
                        nativeType = Email.TYPE_CUSTOM;
                        break;
                    
                    case TYPE_HOME :
                        nativeType = Email.TYPE_HOME;
                        break;
                    
                    case TYPE_WORK :
                        nativeType = Email.TYPE_WORK;
                        break;
                    
                    default :
                        nativeType = Email.TYPE_OTHER;
                        break;
                }
                break;
                
            case KIND_IM : /* im */
                switch(a_ContactAccessType) {
                    case TYPE_CUSTOM :
                        nativeType = Im.TYPE_CUSTOM;
                        break;
                    
                    case TYPE_HOME :
                        nativeType = Im.TYPE_HOME;
                        break;
                    
                    case TYPE_WORK :
                        nativeType = Im.TYPE_WORK;
                        break;
                    
                    default :
                        nativeType = Im.TYPE_OTHER;
                        break;
                }
                break;
                
            case KIND_PHONE : /* phone */
                switch(a_ContactAccessType) {
                    case TYPE_CUSTOM :
                        nativeType = Phone.TYPE_CUSTOM;
                        break;
                    
                    case TYPE_HOME :
                        nativeType = Phone.TYPE_HOME;
                        break;
                    
                    case TYPE_MOBILE :
                        nativeType = Phone.TYPE_MOBILE;
                        break;
                    
                    case TYPE_WORK :
                        nativeType = Phone.TYPE_WORK;
                        break;
                    
                    case TYPE_FAX_WORK :
                        nativeType = Phone.TYPE_FAX_WORK;
                        break;
                    
                    case TYPE_FAX_HOME :
                        nativeType = Phone.TYPE_FAX_HOME;
                        break;
                    
                    case TYPE_PAGER :
                        nativeType = Phone.TYPE_PAGER;
                        break;
                    
                    default :
                        nativeType = Phone.TYPE_OTHER;
                        break;
                }
                break;
                
            case KIND_ORGANIZATION : /* organization */
                switch(a_ContactAccessType) {
                    case TYPE_CUSTOM :
                        nativeType = Organization.TYPE_CUSTOM;
                        break;
                    
                    case TYPE_WORK :
                        nativeType = Organization.TYPE_WORK;
                        break;
                    
                    default :
                        nativeType = Organization.TYPE_OTHER;
                        break;
                }
                break;
                
            case KIND_POSTAL : /* address */
                switch(a_ContactAccessType) {
                    case TYPE_CUSTOM :
                        nativeType = StructuredPostal.TYPE_CUSTOM;
                        break;
                    
                    case TYPE_HOME :
                        nativeType = StructuredPostal.TYPE_HOME;
                        break;
                    
                    case TYPE_WORK :
                        nativeType = StructuredPostal.TYPE_WORK;
                        break;
                    
                    default :
                        nativeType = StructuredPostal.TYPE_OTHER;
                        break;
                }
            break;
            
            default:
                // Kinds without their own mapping, such as nickname or website, pass the type
                // through unchanged.
                nativeType = a_ContactAccessType;
                break;
        }
        
        return nativeType;
    }
    
    /**
     * Stores the context in the base class; every query and batch below goes through its
     * ContentResolver.
     */
    public ContactAccess20(Context a_Context) {
        super(a_Context);
    }

    /**
     * Builds a readable label through the platform getTypeLabel helpers, which return a_Label for
     * a custom type and a localized type name otherwise. The type is converted to its native value
     * first. Kinds other than the five handled return null.
     */
    public String getDisplayLabel(int a_Kind, int a_Type, String a_Label) {
        String label = null;
        
        switch(a_Kind) {
          
            case KIND_PHONE: /* phone */
                label = Phone.getTypeLabel(mContext.getResources(), toNativeType(a_Kind, a_Type), a_Label).toString();
                break;
                
            case KIND_EMAIL: /* email */
                label = Email.getTypeLabel(mContext.getResources(), toNativeType(a_Kind, a_Type), a_Label).toString();
                break;
                
            case KIND_POSTAL: /* address */
                label = StructuredPostal.getTypeLabel(mContext.getResources(), toNativeType(a_Kind, a_Type), a_Label).toString();
                break;
                
            case KIND_IM: /* im */
                // For IM, a_Type is read as a ContactAccess protocol, so the label names the
                // service rather than home or work.
                label = Im.getProtocolLabel(mContext.getResources(), toNativeProtocol(a_Type), a_Label).toString();
                break;
                
            case KIND_ORGANIZATION: /* organization */
                label = Organization.getTypeLabel(mContext.getResources(), toNativeType(a_Kind, a_Type), a_Label).toString();
                break;
          
            default:
                break;
        }
        
        return label;
    }
    
    /**
     * Builds an SQL condition matching the mime types of the requested kinds, with one OR-ed
     * clause per bit set in a_FieldsKinds. The result opens a parenthesis and does not close it,
     * so callers append ') AND ' before their own conditions. For KIND_ALL it returns null and
     * callers use no mime-type filter. Example: email plus phone gives '(mimetype='<email type>'
     * OR mimetype='<phone type>'', to which getFields adds ') AND raw_contact_id=?'.
     */
    private String buildSelection(long a_FieldsKinds) {
        
        String selection = null;
        
        /* 8191 selects all kinds, no mimetype filter needed */
        if (a_FieldsKinds != KIND_ALL) {

            StringBuilder strBuilder = new StringBuilder();
            
            /* email */  
            if ((a_FieldsKinds & KIND_EMAIL) == KIND_EMAIL) {
                // The first clause opens the group with '(' and later ones are joined with ' OR '.
                // The order of these checks only fixes the order of the clauses in the SQL, not
                // which rows match.
                if (strBuilder.length() > 0) {
                    strBuilder.append(" OR ");
                }
                else {
                    strBuilder.append("(");
                }
                strBuilder.append(Data.MIMETYPE);
                strBuilder.append("=");
                strBuilder.append("'");
                strBuilder.append(Email.CONTENT_ITEM_TYPE);
                strBuilder.append("'");
            }
            
            /* address */
            if ((a_FieldsKinds & KIND_POSTAL) == KIND_POSTAL) {
                if (strBuilder.length() > 0) {
                    strBuilder.append(" OR ");
                }
                else {
                    strBuilder.append("(");
                }
                strBuilder.append(Data.MIMETYPE);
                strBuilder.append("=");
                strBuilder.append("'");
                strBuilder.append(StructuredPostal.CONTENT_ITEM_TYPE);
                strBuilder.append("'");
            }
          
            /* Im */
            if ((a_FieldsKinds & KIND_IM) == KIND_IM) {
                if (strBuilder.length() > 0) {
                    strBuilder.append(" OR ");
                }
                else {
                    strBuilder.append("(");
                }
                strBuilder.append(Data.MIMETYPE);
                strBuilder.append("=");
                strBuilder.append("'");
                strBuilder.append(Im.CONTENT_ITEM_TYPE);
                strBuilder.append("'");
            }
            
            /* Organisation */
            if ((a_FieldsKinds & KIND_ORGANIZATION) == KIND_ORGANIZATION) {
                if (strBuilder.length() > 0) {
                    strBuilder.append(" OR ");
                }
                else {
                    strBuilder.append("(");
                }
                strBuilder.append(Data.MIMETYPE);
                strBuilder.append("=");
                strBuilder.append("'");
                strBuilder.append(Organization.CONTENT_ITEM_TYPE);
                strBuilder.append("'");
            }
            
            /* phone number */
            if ((a_FieldsKinds & KIND_PHONE) == KIND_PHONE) {
                if (strBuilder.length() > 0) {
                    strBuilder.append(" OR ");
                }
                else {
                    strBuilder.append("(");
                }
                strBuilder.append(Data.MIMETYPE);
                strBuilder.append("=");
                strBuilder.append("'");
                strBuilder.append(Phone.CONTENT_ITEM_TYPE);
                strBuilder.append("'");
            }
            
            /* note */
            if ((a_FieldsKinds & KIND_NOTE) == KIND_NOTE) {
                if (strBuilder.length() > 0) {
                    strBuilder.append(" OR ");
                }
                else {
                    strBuilder.append("(");
                }
                strBuilder.append(Data.MIMETYPE);
                strBuilder.append("=");
                strBuilder.append("'");
                strBuilder.append(Note.CONTENT_ITEM_TYPE);
                strBuilder.append("'");
            }
            /* nickname */
            if ((a_FieldsKinds & KIND_NICKNAME) == KIND_NICKNAME) {
                if (strBuilder.length() > 0) {
                    strBuilder.append(" OR ");
                }
                else {
                    strBuilder.append("(");
                }
                strBuilder.append(Data.MIMETYPE);
                strBuilder.append("=");
                strBuilder.append("'");
                strBuilder.append(Nickname.CONTENT_ITEM_TYPE);
                strBuilder.append("'");
            }
            
            /* name */
            if ((a_FieldsKinds & KIND_NAME) == KIND_NAME) {
                if (strBuilder.length() > 0) {
                    strBuilder.append(" OR ");
                }
                else {
                    strBuilder.append("(");
                }
                strBuilder.append(Data.MIMETYPE);
                strBuilder.append("=");
                strBuilder.append("'");
                strBuilder.append(StructuredName.CONTENT_ITEM_TYPE);
                strBuilder.append("'");
            }
            /* photos */
            if ((a_FieldsKinds & KIND_PHOTO) == KIND_PHOTO) {
                if (strBuilder.length() > 0) {
                    strBuilder.append(" OR ");
                }
                else {
                    strBuilder.append("(");
                }
                strBuilder.append(Data.MIMETYPE);
                strBuilder.append("=");
                strBuilder.append("'");
                strBuilder.append(Photo.CONTENT_ITEM_TYPE);
                strBuilder.append("'");
            }
            /* URL */
            if ((a_FieldsKinds & KIND_WEBSITE) == KIND_WEBSITE) {
                if (strBuilder.length() > 0) {
                    strBuilder.append(" OR ");
                }
                else {
                    strBuilder.append("(");
                }
                strBuilder.append(Data.MIMETYPE);
                strBuilder.append("=");
                strBuilder.append("'");
                strBuilder.append(Website.CONTENT_ITEM_TYPE);
                strBuilder.append("'");
            }
            /* birthday */
            if ((a_FieldsKinds & KIND_BIRTHDAY) == KIND_BIRTHDAY) {
                if (strBuilder.length() > 0) {
                    strBuilder.append(" OR ");
                }
                else {
                    strBuilder.append("(");
                }
                // Birthdays and other events share Event's mime type and differ by Event.TYPE.
                // This inner parenthesis keeps the AND from binding across the surrounding ORs.
                strBuilder.append("(");
                strBuilder.append(Data.MIMETYPE);
                strBuilder.append("=");
                strBuilder.append("'");
                strBuilder.append(Event.CONTENT_ITEM_TYPE);
                strBuilder.append("'");
                strBuilder.append(" AND ");
                strBuilder.append(Event.TYPE);
                strBuilder.append("=");
                strBuilder.append(Event.TYPE_BIRTHDAY);
                strBuilder.append(")");
            }
            /* other events */
            if ((a_FieldsKinds & KIND_OTHER_EVENT) == KIND_OTHER_EVENT) {
                if (strBuilder.length() > 0) {
                    strBuilder.append(" OR ");
                }
                else {
                    strBuilder.append("(");
                }
                // The complement of the birthday clause: event rows of every other type, such as
                // anniversaries and custom events.
                strBuilder.append("(");
                strBuilder.append(Data.MIMETYPE);
                strBuilder.append("=");
                strBuilder.append("'");
                strBuilder.append(Event.CONTENT_ITEM_TYPE);
                strBuilder.append("'");
                strBuilder.append(" AND ");
                strBuilder.append(Event.TYPE);
                strBuilder.append("<>");
                strBuilder.append(Event.TYPE_BIRTHDAY);
                strBuilder.append(")");
            }
            
            // a_FieldsKinds is expected to set at least one of the bits checked above; with none
            // set, the builder stays empty and the empty string is returned.
            selection = strBuilder.toString();
        }
        
        return selection;
    }
    
    
    /**
     * Reads the data rows of the handle's raw contact that are of the requested kinds and whose
     * DATA2 equals a_Type. a_Type is compared with the stored DATA2 as given, without
     * toNativeType, so callers pass the native value. The query URI carries the sync-adapter
     * parameter and is handed to the iterator, so the FieldUri of each returned field carries it
     * too.
     */
    public ContactFieldsIterator getFields(ContactHandle a_ContactHandle, long a_FieldsKinds, int a_Type) {
        
        Assert.assertNotNull(a_ContactHandle);

        Uri uri = addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI);
        
        String selection = buildSelection(a_FieldsKinds);
        
        if (selection != null) {
            // The leading ')' closes the parenthesis left open by buildSelection, so the raw
            // contact condition applies to the whole OR list.
            selection += ") AND " + ContactsContract.Data.RAW_CONTACT_ID + "=?";
        }
        else {
            selection = ContactsContract.Data.RAW_CONTACT_ID + "=?";
        }
        
        selection += " AND " + Data.DATA2 + "=?";
        // Arguments bind in the order of the two '?' marks: raw contact id first, then the type.
        String[] selectionArgs = { String.valueOf(a_ContactHandle.RawContactId), String.valueOf(a_Type)};

        Cursor cursor = mContext.getContentResolver().query(uri, METHODS_PROJECTION, selection, selectionArgs, null);
        
        return new ContactFieldsIterator20(cursor, uri);
    }
    
    /**
     * Same query without the type filter and on the plain Data URI, so fields built from it get a
     * FieldUri with no query parameter.
     */
    public ContactFieldsIterator getFields(ContactHandle a_ContactHandle, long a_FieldsKinds) {
        
        Assert.assertNotNull(a_ContactHandle);

        Uri uri = ContactsContract.Data.CONTENT_URI;
        
        String selection = buildSelection(a_FieldsKinds);
        
        if (selection != null) {
            selection += ") AND " + ContactsContract.Data.RAW_CONTACT_ID + "=?";
        }
        else {
            selection = ContactsContract.Data.RAW_CONTACT_ID + "=?";
        }
        
        String[] selectionArgs = { String.valueOf(a_ContactHandle.RawContactId) };

        // A null cursor from the resolver is accepted by the iterator, which then reports no
        // fields.
        Cursor cursor = mContext.getContentResolver().query(uri, METHODS_PROJECTION, selection, selectionArgs, null);
        
        return new ContactFieldsIterator20(cursor, uri);
    }
    
    /**
     * Iterator that owns a data-row cursor. It moves to the first row on construction and keeps
     * one row of look-ahead in mHasNext. It closes the cursor as soon as the last row has been
     * consumed.
     */
    public class ContactFieldsIterator20 implements ContactAccess.ContactFieldsIterator {
        
        private Cursor mCursor = null;
        private Uri mUri = null;
        private boolean mHasNext;
        
        /**
         * A null or empty cursor leaves the iterator exhausted at once, and an empty cursor is
         * closed here, so callers need not close it themselves.
         */
        public ContactFieldsIterator20(Cursor a_Cursor, Uri a_Uri) {
            super();
            mCursor = a_Cursor;
            mUri = a_Uri;
            if (mCursor != null) {
                // moveToFirst both tests for rows and positions the cursor for the first call to
                // next.
                if (mCursor.moveToFirst()) {
                    mHasNext = true;
                }
                else {
                    mHasNext = false;
                    mCursor.close();
                    mCursor = null;
                }
            }
            else {
                mHasNext = false;
            }
        }
        
        /**
         * Lets a caller stop before the end. It can be called more than once because the cursor
         * reference is cleared after closing.
         */
        public void close() {
            if (mCursor != null) {
                mCursor.close();
            }
            mCursor = null;
        }
        
        /**
         * Counts rows through the cursor, so it returns 0 once iteration has finished or close was
         * called; call it before iterating to get the total.
         */
        public int getCount() {
            int count = 0;
            if (mCursor != null) {
                count = mCursor.getCount();
            }
            
            return count;
        }
        
        /**
         * Precomputed by the constructor and next, so no cursor access happens here.
         */
        public boolean hasNext() {
            return mHasNext;
        }
        
        /**
         * Builds a field from the current row, then advances. Returns null instead of throwing
         * when nothing is left.
         */
        public ContactField next() {
            ContactField20 fieldValues = null;
            
            if (!mHasNext) {
                fieldValues = null;
            }
            else {
                // ContactField20 copies every value out of the row in its constructor, so moving
                // the cursor afterwards does not disturb the returned field.
                fieldValues = new ContactField20(mCursor, mUri);
                // Cleared first so that a null cursor ends the iteration after this field.
                mHasNext = false;
                if (mCursor != null) {
                    mHasNext = mCursor.moveToNext();
                    if (!mHasNext) {
                        // The cursor is closed as soon as the last row has been turned into a
                        // field, so a caller that drains the iterator leaves nothing open.
                        mCursor.close();
                        mCursor = null;
                    }
                }
            }
            
            return fieldValues;
        }
        
        /**
         * Rows can't be removed through this iterator; the call does nothing.
         */
        public void remove() {
        }
    }
    
    /**
     * Field decoded from one data row. Which members are filled, and what each DataN means,
     * depends on the row's mime type.
     */
    public class ContactField20 extends ContactField {
        
        /**
         * Mime types are compared ignoring case. A row of a type not listed only gets its
         * RawContactId, and every other member keeps its initial value; a group membership row
         * returned when no kind filter is applied is one example.
         */
        public ContactField20(Cursor a_Cursor, Uri a_Uri) {

            /* Mime Type */
            String mimetype = a_Cursor.getString(MIME_TYPE_COLUMN);
            RawContactId = a_Cursor.getLong(RAW_CONTACT_ID_COLUMN);
            
            if (StructuredName.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                // Name rows fill Data1 to Data9 without Type or Label: Data1 display name, Data2
                // given, Data3 family, Data4 prefix, Data5 middle, Data6 suffix, and Data7 to
                // Data9 the phonetic given, middle and family names.
                Kind = KIND_NAME;    
                Data1 = a_Cursor.getString(DISPLAY_NAME_COLUMN);
                Data2 = a_Cursor.getString(GIVEN_NAME_COLUMN);
                Data3 = a_Cursor.getString(FAMILY_NAME_COLUMN);
                Data4 = a_Cursor.getString(PREFIX_COLUMN);
                Data5 = a_Cursor.getString(MIDDLE_NAME_COLUMN);
                Data6 = a_Cursor.getString(SUFFIX_COLUMN);
                Data7 = a_Cursor.getString(PHONETIC_GIVEN_NAME_COLUMN);
                Data8 = a_Cursor.getString(PHONETIC_MIDDLE_NAME_COLUMN);
                Data9 = a_Cursor.getString(PHONETIC_FAMILY_NAME_COLUMN);
                Id = a_Cursor.getLong(ID_COLUMN);
                IsPrimary = (a_Cursor.getInt(IS_PRIMARY_COLUMN) == 1);
                FieldUri = ContentUris.withAppendedId(a_Uri, Id);
            }
            else if (Nickname.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                Kind = KIND_NICKNAME;    
                // Nickname and website rows keep the stored native type unconverted and put the
                // label in Data2 instead of Label.
                Type = a_Cursor.getInt(NICKNAME_TYPE_COLUMN);
                Data1 = a_Cursor.getString(NICKNAME_COLUMN);
                Data2 = a_Cursor.getString(NICKNAME_LABEL_COLUMN);
                Id = a_Cursor.getLong(ID_COLUMN);
                IsPrimary = (a_Cursor.getInt(IS_PRIMARY_COLUMN) == 1);
                FieldUri = ContentUris.withAppendedId(a_Uri, Id);
            }
            else if (Organization.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                Kind = KIND_ORGANIZATION;       
                // Organization Type is converted to this library's type. Data1 holds the company,
                // Data2 the title, Data3 the department, Data4 the job description, Data5 the
                // symbol, Data6 the phonetic name and Data7 the office location.
                Type = toContactAccessType(Kind, a_Cursor.getInt(ORGANIZATION_TYPE_COLUMN));
                Label = a_Cursor.getString(COMPANY_LABEL_COLUMN);
                Data1 = a_Cursor.getString(COMPANY_COLUMN);
                Data2 = a_Cursor.getString(TITLE_COLUMN);
                Data3 = a_Cursor.getString(DEPARTEMENT_COLUMN);
                Data4 = a_Cursor.getString(JOB_COLUMN);
                Data5 = a_Cursor.getString(SYMBOL_COLUMN);
                Data6 = a_Cursor.getString(PHONETIC_NAME_COLUMN);
                Data7 = a_Cursor.getString(OFFICE_LOCATION_COLUMN);
                Id = a_Cursor.getLong(ID_COLUMN);
                IsPrimary = (a_Cursor.getInt(IS_PRIMARY_COLUMN) == 1);
                FieldUri = ContentUris.withAppendedId(a_Uri, Id);
            }
            else if (Note.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                Kind = KIND_NOTE;
                Data1 = a_Cursor.getString(NOTE_COLUMN);
                Id = a_Cursor.getLong(ID_COLUMN);
                IsPrimary = (a_Cursor.getInt(IS_PRIMARY_COLUMN) == 1);
                FieldUri = ContentUris.withAppendedId(a_Uri, Id);
            }
            else if (Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                Kind = KIND_PHONE;       
                // Phone, email, postal and IM rows get Type converted by toContactAccessType, so a
                // field read here is fit for updateField, which converts back.
                Type = toContactAccessType(Kind, a_Cursor.getInt(PHONE_TYPE_COLUMN));
                Data1 = a_Cursor.getString(PHONE_NUMBER_COLUMN);
                Label = a_Cursor.getString(PHONE_LABEL_COLUMN);
                IsPrimary = (a_Cursor.getInt(IS_PRIMARY_COLUMN) == 1);
                Id = a_Cursor.getLong(ID_COLUMN);
                FieldUri = ContentUris.withAppendedId(a_Uri, Id);
            }
            else if (Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                Kind = KIND_EMAIL;
                Label = a_Cursor.getString(EMAIL_LABEL_COLUMN);
                Data1 = a_Cursor.getString(EMAIL_DATA_COLUMN);
                Type = toContactAccessType(Kind, a_Cursor.getInt(EMAIL_TYPE_COLUMN));
                Id = a_Cursor.getLong(ID_COLUMN);
                IsPrimary = (a_Cursor.getInt(IS_PRIMARY_COLUMN) == 1);
                FieldUri = ContentUris.withAppendedId(a_Uri, Id);                
            }
            else if (StructuredPostal.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                Kind = KIND_POSTAL;
                Label = a_Cursor.getString(POSTAL_LABEL_COLUMN);
                // Postal layout for fields read here: Data1 formatted address, Data2 street, Data3
                // PO box, Data4 neighborhood, Data5 city, Data6 region, Data7 postcode, Data8
                // country. updateField writes from this same layout. addField and update's
                // TDataType instead put the PO box in Data1 and shift the rest.
                Data1 = a_Cursor.getString(POSTAL_FORMATTED_ADDRESS);
                Data2 = a_Cursor.getString(POSTAL_STREET);
                Data3 = a_Cursor.getString(POSTAL_POBOX);
                Data4 = a_Cursor.getString(POSTAL_NEIGHBORHOOD);
                Data5 = a_Cursor.getString(POSTAL_CITY);
                Data6 = a_Cursor.getString(POSTAL_REGION);
                Data7 = a_Cursor.getString(POSTAL_POSTCODE);
                Data8 = a_Cursor.getString(POSTAL_COUNTRY);
                Type = toContactAccessType(Kind, a_Cursor.getInt(POSTAL_TYPE_COLUMN));
                Id = a_Cursor.getLong(ID_COLUMN);
                IsPrimary = (a_Cursor.getInt(IS_PRIMARY_COLUMN) == 1);
                FieldUri = ContentUris.withAppendedId(a_Uri, Id);
            }    
            else if (Im.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                Kind = KIND_IM;
                Data1 = a_Cursor.getString(IM_DATA_COLUMN);
                // Protocol holds the converted ContactAccess protocol and Data3 the custom
                // protocol name; updateField reads both back from these members.
                Protocol = toContactAccessProtocol(a_Cursor.getInt(IM_PROTOCOL));
                Data3 = a_Cursor.getString(IM_CUSTOM_PROTOCOL);
                Label = a_Cursor.getString(IM_LABEL);
                Type = toContactAccessType(Kind, a_Cursor.getInt(IM_TYPE_COLUMN));
                Id = a_Cursor.getLong(ID_COLUMN);
                IsPrimary = (a_Cursor.getInt(IS_PRIMARY_COLUMN) == 1);
                FieldUri = ContentUris.withAppendedId(a_Uri, Id);
            }
            /* support to photos */
            else if (Photo.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                Kind = KIND_PHOTO;
                // Only the blob is read for photos, so Data1 to Data9 stay unset.
                Blob = a_Cursor.getBlob(PHOTO_COLUMN);
                Id = a_Cursor.getLong(ID_COLUMN);
                IsPrimary = (a_Cursor.getInt(IS_PRIMARY_COLUMN) == 1);
                FieldUri = ContentUris.withAppendedId(a_Uri, Id);
            }
            else if (Website.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                Kind = KIND_WEBSITE;
                Type = a_Cursor.getInt(WEBSITE_TYPE_COLUMN);
                Data1 = a_Cursor.getString(WEBSITE_COLUMN);
                Data2 = a_Cursor.getString(WEBSITE_LABEL_COLUMN);
                Id = a_Cursor.getLong(ID_COLUMN);
                IsPrimary = (a_Cursor.getInt(IS_PRIMARY_COLUMN) == 1);
                FieldUri = ContentUris.withAppendedId(a_Uri, Id);
            }
            else if (Event.CONTENT_ITEM_TYPE.equalsIgnoreCase(mimetype)) {
                // The event type decides the kind: birthdays become KIND_BIRTHDAY and anything
                // else KIND_OTHER_EVENT, matching the two event clauses in buildSelection. Type
                // keeps the native event type, and IsPrimary is not read for events.
                if (a_Cursor.getInt(EVENT_TYPE_COLUMN) == Event.TYPE_BIRTHDAY) {
                    Kind = KIND_BIRTHDAY;
                }
                else {
                    Kind = KIND_OTHER_EVENT;
                }
                Type = a_Cursor.getInt(EVENT_TYPE_COLUMN);
                Data1 = a_Cursor.getString(EVENT_COLUMN);
                Label = a_Cursor.getString(EVENT_LABEL_COLUMN);
                Id = a_Cursor.getLong(ID_COLUMN);
                FieldUri = ContentUris.withAppendedId(a_Uri, Id);
            }
        }
    }
    
    /**
     * Adds caller_is_syncadapter=true to a URI. The provider then treats the change as coming from
     * a sync adapter: edits don't set the raw contact's dirty flag, and a raw contact deleted this
     * way is removed outright instead of being flagged deleted.
     */
    protected static Uri addCallerIsSyncAdapter(Uri a_Uri) {
        return a_Uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
      }

    
    /**
     * Deletes one raw contact and returns the number of rows removed. The delete broadcast,
     * carrying the handle as an extra, is only sent when that number is above zero, so deleting an
     * id that no longer exists sends nothing.
     */
    public int delete(ContactHandle a_ContactHandle) {
        Assert.assertNotNull(a_ContactHandle);
        
        Uri uri = android.content.ContentUris.withAppendedId(
                ContactsContract.RawContacts.CONTENT_URI, a_ContactHandle.RawContactId);
        
        // Sync-adapter mode, so the raw contact row is removed rather than only flagged deleted.
        uri = uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

        int res = mContext.getContentResolver().delete(uri, null, null);
        if (res > 0) {
            // Send broadcast for deletion
            Intent intent = new Intent(ContactAccess.ACTION_DELETE_CONTACT);
            intent.putExtra(ContactAccess.EXTRA_CONTACT_HANDLE, a_ContactHandle);
            sendBroadcast(intent);
        }
        
        return res;
    }
    
    /**
     * Deletes several raw contacts in one batch, with one delete operation per handle. The
     * broadcast carries the whole handle array and is sent whenever applyBatch returns, without
     * checking how many rows each operation removed. When the batch throws, the error is logged
     * and no broadcast is sent.
     */
    public void delete(ContactHandle[] a_ContactHandle) {
        Assert.assertNotNull(a_ContactHandle);
        
        // Sized to the handle count because exactly one operation is queued per handle.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(a_ContactHandle.length);
        
        int index = 0;
        while(index < a_ContactHandle.length) {
            Uri uri = android.content.ContentUris.withAppendedId(
                    ContactsContract.RawContacts.CONTENT_URI, a_ContactHandle[index].RawContactId);
            
            uri = uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
            ops.add(ContentProviderOperation.newDelete(uri).build());
            
            index++;
        }

        try {
            mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            
            // Sends broadcast for deletion
            Intent intent = new Intent(ContactAccess.ACTION_DELETE_CONTACT);
            // Unlike the single delete, the extra here is the handle array.
            intent.putExtra(ContactAccess.EXTRA_CONTACT_HANDLE, a_ContactHandle);
            sendBroadcast(intent);
        } catch (Exception e) {
            Log.e("PHONEBOOK", TAG, e);
        }  
    }  

    /**
     * Creates a raw contact with its data rows in a single batch. Operation 0 inserts the raw
     * contact, and every data insert takes RAW_CONTACT_ID from result 0 through a back reference,
     * so the account insert must stay first in ops. a_CoreValues holds single-valued items:
     * starred, name parts, nickname, photo, URL and birthday. a_DataKingValues holds one
     * ContentValues per multi-valued row. Returns the new contact's handle, or mEmptyContactHandle
     * when the batch fails.
     */
    public ContactHandle add(ContentValues a_CoreValues, List<ContentValues> a_DataKingValues) {

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // One lazily created builder per single-valued kind, so several name keys end up in one
        // structured-name row.
        Builder builderName = null;
        Builder builderPhoto = null;
        Builder builderUrl = null;
        Builder builderBirthday = null;
        Builder builderNickName = null;
        // Builders for the multi-valued rows, in input order; stays null when a_DataKingValues is
        // null.
        List<Builder> builders = null;
        
            // a_CoreValues must not be null, because its entries are read without a check.
            Iterator<Entry<String, Object>> iterator = a_CoreValues.valueSet().iterator();
           
            /* account */        
            ContactAccount appAccount = ContactAccountFactory.createDefaultAccount(mContext);
            // The raw contact goes to the application's default account as the factory reports it.
            Account defaultAccount = new Account(appAccount.name, appAccount.type);
            Builder builderAccount = ContentProviderOperation.newInsert(
                      addCallerIsSyncAdapter(android.provider.ContactsContract.RawContacts.CONTENT_URI));

            // A default account whose type or name is the placeholder 'emptyaccounttype' or
            // 'emptyaccountname' (compared ignoring case) is stored as null, which leaves the raw
            // contact without an account.
            builderAccount = builderAccount.withValue(
                    android.provider.ContactsContract.RawContacts.ACCOUNT_TYPE,
                    (defaultAccount != null && !"emptyaccounttype".equalsIgnoreCase(defaultAccount.type) ? defaultAccount.type : null))
              .withValue(
                    android.provider.ContactsContract.RawContacts.ACCOUNT_NAME,
                    (defaultAccount != null && !"emptyaccountname".equalsIgnoreCase(defaultAccount.name) ? defaultAccount.name : null));

            
            /* Builder Core Values */
            while (iterator.hasNext()) {
                Entry<String, Object> entry = iterator.next();
                
                if ((entry.getKey() ==  "STARRED")) {

                    // Starred is a raw contact column, so it goes on the raw contact insert
                    // instead of a data row.
                    builderAccount = builderAccount.withValue(Contacts.STARRED, entry.getValue());                    
                }
                else if ((entry.getKey() == "NAME_FAMILY_NAME") ||
                           (entry.getKey() == "NAME_GIVEN_NAME") ||
                           (entry.getKey() == "NAME_MIDDLE_NAME") ||
                           (entry.getKey() == "NAME_PREFIX") ||
                           (entry.getKey() == "NAME_SUFFIX")) {
                      
                    // The first name key creates the row; later name keys only add values to it.
                    if (builderName  == null) {
                        builderName = ContentProviderOperation.newInsert(
                                addCallerIsSyncAdapter(android.provider.ContactsContract.Data.CONTENT_URI));
                        // Back reference 0 takes the id of the raw contact inserted by operation
                        // 0.
                        builderName = builderName.withValueBackReference(
                                Contacts.Data.RAW_CONTACT_ID, 0)
                          .withValue(
                              Contacts.Data.MIMETYPE,
                              StructuredName.CONTENT_ITEM_TYPE);
                    }
                    

                    if (entry.getKey() == "NAME_FAMILY_NAME") {
                        builderName = builderName.withValue(StructuredName.FAMILY_NAME, entry.getValue());
                    }
                    else if (entry.getKey() == "NAME_GIVEN_NAME") {                        
                        builderName = builderName.withValue(StructuredName.GIVEN_NAME, entry.getValue());
                    }
                    else if (entry.getKey() == "NAME_MIDDLE_NAME") {
                        builderName = builderName.withValue(StructuredName.MIDDLE_NAME, entry.getValue());
                    }
                    else if (entry.getKey() == "NAME_PREFIX") {
                        builderName = builderName.withValue(StructuredName.PREFIX, entry.getValue());
                    }
                    else if (entry.getKey() == "NAME_SUFFIX") {
                        builderName = builderName.withValue(StructuredName.SUFFIX, entry.getValue());
                    }
                  }
                else if (entry.getKey() == "NICKNAME") {
                    if (builderNickName == null) {
                        builderNickName = ContentProviderOperation.newInsert(
                                addCallerIsSyncAdapter(android.provider.ContactsContract.Data.CONTENT_URI));
                        builderNickName = builderNickName.withValueBackReference(
                                ContactsContract.Data.RAW_CONTACT_ID, 0)
                          .withValue(
                              ContactsContract.Data.MIMETYPE,
                              Nickname.CONTENT_ITEM_TYPE);
                    }
                    // ContentValues keys are unique, so each single-valued builder receives at
                    // most one value per column.
                    builderNickName = builderNickName.withValue(ContactsContract.CommonDataKinds.Nickname.NAME, entry.getValue());
                }
                else if (entry.getKey() == "PHOTO") {
                    if (builderPhoto == null) {
                          builderPhoto = ContentProviderOperation.newInsert(
                                  addCallerIsSyncAdapter(android.provider.ContactsContract.Data.CONTENT_URI));
                          builderPhoto = builderPhoto.withValueBackReference(
                                 ContactsContract.Data.RAW_CONTACT_ID, 0)
                          .withValue(
                             ContactsContract.Data.MIMETYPE,
                             ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                    }
                    // The photo value is passed through as given; the provider expects image bytes
                    // in this column.
                    builderPhoto = builderPhoto.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, entry.getValue());
                }
                else if (entry.getKey() == "URL") {
                    if (builderUrl == null) {
                          builderUrl = ContentProviderOperation.newInsert(
                                  addCallerIsSyncAdapter(android.provider.ContactsContract.Data.CONTENT_URI));
                          builderUrl = builderUrl.withValueBackReference(
                                 ContactsContract.Data.RAW_CONTACT_ID, 0)
                          .withValue(
                             ContactsContract.Data.MIMETYPE,
                             ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                    }
                    builderUrl = builderUrl.withValue(ContactsContract.CommonDataKinds.Website.URL, entry.getValue());
                }
                else if (entry.getKey() == "BIRTHDAY") {
                    if (builderBirthday == null) {
                        builderBirthday = ContentProviderOperation.newInsert(
                                addCallerIsSyncAdapter(android.provider.ContactsContract.Data.CONTENT_URI));
                        builderBirthday = builderBirthday.withValueBackReference(
                                ContactsContract.Data.RAW_CONTACT_ID, 0)
                          .withValue(
                             ContactsContract.Data.MIMETYPE,
                             ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
                    }
                    // The birthday is stored as an Event row with type TYPE_BIRTHDAY, and the date
                    // string is written as given.
                    builderBirthday = builderBirthday.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, entry.getValue())
                                                       .withValue(ContactsContract.CommonDataKinds.Event.TYPE, Event.TYPE_BIRTHDAY);
                }
            }

            /* Data kinds */
            if (a_DataKingValues != null) {
                // Each ContentValues in the list describes one data row; its KING entry names the
                // kind.
                Iterator<ContentValues> iteratorKingValues = a_DataKingValues.iterator();
                Builder builder = null;
                builders = new ArrayList<Builder>();
                
                while (iteratorKingValues.hasNext()) {
                    ContentValues contentValue = iteratorKingValues.next();
                    
                    iterator = contentValue.valueSet().iterator();
                    
                    // Every ContentValues in the list must hold an integer under KING. That entry
                    // matches none of the field keys below and is skipped.
                    int kind = contentValue.getAsInteger("KING");
                    // Reset per ContentValues, so each element produces at most one data row; an
                    // element with no recognized key produces none.
                    builder = null;
                    
                    while (iterator.hasNext()) {
                        Entry<String, Object> entry = iterator.next();
                        
                        switch(kind) {
                            
                            case KIND_PHONE : /* phone */
                            {
                                if ((entry.getKey() == "PHONE_NUMBER") ||
                                     (entry.getKey() == "PHONE_TYPE") ||
                                     (entry.getKey() == "PHONE_LABEL")) {
                                    
                                    if (builder  == null) {
                                        builder = ContentProviderOperation.newInsert(
                                                addCallerIsSyncAdapter(android.provider.ContactsContract.Data.CONTENT_URI));
                                        // Like the core builders, the row's raw contact id is
                                        // taken from result 0.
                                        builder = builder.withValueBackReference(
                                                Phone.RAW_CONTACT_ID, 0)
                                          .withValue(
                                             Contacts.Data.MIMETYPE,
                                             Phone.CONTENT_ITEM_TYPE);
                                        // The builder is listed when created. Builder.withValue
                                        // returns the same builder, so values added afterwards
                                        // still reach the listed instance.
                                        builders.add(builder);
                                    }
                                    if (entry.getKey() == "PHONE_NUMBER") {
                                        builder = builder.withValue(Phone.NUMBER, entry.getValue());
                                    }
                                    else if (entry.getKey() == "PHONE_TYPE") {
                                        // Types arrive as this library's values and are converted
                                        // to native ones before writing; the value must be an
                                        // Integer.
                                        builder = builder.withValue(Phone.TYPE, toNativeType(KIND_PHONE,((Integer)(entry.getValue())).intValue()));
                                    }
                                    else if (entry.getKey() == "PHONE_LABEL"){
                                        builder = builder.withValue(Phone.LABEL, entry.getValue());
                                    }
                                }
                            }
                            break;
                            
                            case KIND_POSTAL : /* address */
                            {
                                if ((entry.getKey() ==  "POSTAL_TYPE") || 
                                     (entry.getKey() == "POSTAL_LABEL") || 
                                     (entry.getKey() == "POSTAL_POBOX") || 
                                     (entry.getKey() == "POSTAL_STREET") || 
                                     (entry.getKey() == "POSTAL_CITY") || 
                                     (entry.getKey() ==  "POSTAL_REGION") || 
                                     (entry.getKey() == "POSTAL_POSTCODE") || 
                                     (entry.getKey() == "POSTAL_COUNTRY")) {
                                      
                                    if (builder  == null) {
                                          builder = ContentProviderOperation.newInsert(
                                                  addCallerIsSyncAdapter(android.provider.ContactsContract.Data.CONTENT_URI));
                                          builder = builder.withValueBackReference(
                                                  ContactsContract.Data.RAW_CONTACT_ID, 0)
                                          .withValue(
                                                 ContactsContract.Data.MIMETYPE,
                                                 StructuredPostal.CONTENT_ITEM_TYPE);
                                        builders.add(builder);
                                    }

                                    if (entry.getKey() == "POSTAL_TYPE") {
                                          builder = builder.withValue(StructuredPostal.TYPE, toNativeType(KIND_POSTAL,((Integer)(entry.getValue())).intValue()));
                                      }
                                      else if (entry.getKey() == "POSTAL_LABEL") {
                                          builder = builder.withValue(StructuredPostal.LABEL, entry.getValue());
                                      }
                                      else if (entry.getKey() == "POSTAL_POBOX") {
                                          builder = builder.withValue(StructuredPostal.POBOX, entry.getValue());
                                      }
                                      else if (entry.getKey() == "POSTAL_STREET") {
                                          builder = builder.withValue(StructuredPostal.STREET, entry.getValue());
                                      }
                                      else if (entry.getKey() == "POSTAL_CITY") {
                                          builder = builder.withValue(StructuredPostal.CITY, entry.getValue());
                                      }
                                      else if (entry.getKey() ==  "POSTAL_REGION") {
                                          builder = builder.withValue(StructuredPostal.REGION, entry.getValue());
                                      }
                                      else if (entry.getKey() == "POSTAL_POSTCODE") {
                                          builder = builder.withValue(StructuredPostal.POSTCODE, entry.getValue());
                                      }
                                      else if (entry.getKey() == "POSTAL_COUNTRY") {
                                          builder = builder.withValue(StructuredPostal.COUNTRY, entry.getValue());
                                      }
                                  }
                            }
                            break;    
                            case KIND_IM : /* im */ {
                                if ((entry.getKey() == "IM_DATA") || 
                                    (entry.getKey() == "IM_PROTOCOL") ||
                                    (entry.getKey() == "IM_CUSTOM_PROTOCOL") || 
                                    (entry.getKey() == "IM_LABEL") ||
                                    (entry.getKey() == "IM_TYPE")) {
                           
                                    if (builder  == null) {
                                        builder = ContentProviderOperation.newInsert(
                                                addCallerIsSyncAdapter(android.provider.ContactsContract.Data.CONTENT_URI));
                                        builder = builder.withValueBackReference(
                                                 ContactsContract.Data.RAW_CONTACT_ID, 0)
                                          .withValue(
                                              ContactsContract.Data.MIMETYPE,
                                              Im.CONTENT_ITEM_TYPE);

                                        builders.add(builder);
                                    }
                       
                                    if (entry.getKey() == "IM_DATA" ) {
                                        builder = builder.withValue(Im.DATA, entry.getValue());
                                    }
                                    else if (entry.getKey() == "IM_PROTOCOL") {
                                        // The protocol is converted with toNativeProtocol, so
                                        // unknown values are stored as Im.PROTOCOL_CUSTOM.
                                        builder = builder.withValue(Im.PROTOCOL, toNativeProtocol((Integer)entry.getValue()));
                                    } 
                                    else if (entry.getKey() == "IM_CUSTOM_PROTOCOL") {
                                        builder = builder.withValue(Im.CUSTOM_PROTOCOL,entry.getValue());
                                    }
                                    else if (entry.getKey() == "IM_TYPE") {
                                        builder = builder.withValue(Im.TYPE , toNativeType(KIND_IM,((Integer)(entry.getValue())).intValue()));
                                    }
                                    else if (entry.getKey() == "IM_LABEL") {
                                        builder = builder.withValue(Im.LABEL, entry.getValue());
                                    }
                                }
                            }
                            break;
                            
                            case KIND_EMAIL : /* email */
                            {
                                if ((entry.getKey() == "EMAIL_DATA") || 
                                     (entry.getKey() == "EMAIL_TYPE") || 
                                     (entry.getKey() == "EMAIL_LABEL")) {
                                    
                                    if (builder  == null) {
                                          builder = ContentProviderOperation.newInsert(
                                                  addCallerIsSyncAdapter(android.provider.ContactsContract.Data.CONTENT_URI));
                                          builder = builder.withValueBackReference(
                                                  ContactsContract.Data.RAW_CONTACT_ID,0)
                                          .withValue(
                                             ContactsContract.Data.MIMETYPE,
                                             Email.CONTENT_ITEM_TYPE);

                                        builders.add(builder);
                                    }

                                    if (entry.getKey() == "EMAIL_DATA") {
                                          builder = builder.withValue(Email.DATA, entry.getValue());
                                      }
                                      else if (entry.getKey() == "EMAIL_TYPE") {
                                          builder = builder.withValue(Email.TYPE, toNativeType(KIND_EMAIL,((Integer)(entry.getValue())).intValue()));
                                      }
                                      else if (entry.getKey() == "EMAIL_LABEL") {
                                          builder = builder.withValue(Email.LABEL, entry.getValue());
                                      }
                                  }
                            }
                            break;
                            
                            case KIND_ORGANIZATION : /* organization */
                            {
                                if ((entry.getKey() == "ORGANIZATION_COMPANY") ||
                                     (entry.getKey() == "ORGANIZATION_TITLE") || 
                                     (entry.getKey() == "ORGANIZATION_TYPE") || 
                                     (entry.getKey() == "ORGANIZATION_LABEL")) {
                                    
                                    if (builder  == null) {
                                          builder = ContentProviderOperation.newInsert(
                                                  addCallerIsSyncAdapter(android.provider.ContactsContract.Data.CONTENT_URI));
                                          builder = builder.withValueBackReference(
                                                  ContactsContract.Data.RAW_CONTACT_ID, 0)
                                          .withValue(
                                              ContactsContract.Data.MIMETYPE,
                                              Organization.CONTENT_ITEM_TYPE);
                                        builders.add(builder);
                                    }
                                    if (entry.getKey() == "ORGANIZATION_COMPANY") {
                                          builder = builder.withValue(Organization.COMPANY, entry.getValue());
                                      }
                                      else if (entry.getKey() == "ORGANIZATION_TITLE") {
                                          builder = builder.withValue(Organization.TITLE, entry.getValue());
                                      }
                                      else if (entry.getKey() == "ORGANIZATION_TYPE") {
                                          builder = builder.withValue(Organization.TYPE, toNativeType(KIND_ORGANIZATION,((Integer)(entry.getValue())).intValue()));
                                      }
                                      else if (entry.getKey() == "ORGANIZATION_LABEL") {
                                          builder = builder.withValue(Organization.LABEL, entry.getValue());
                                      }
                                    }                            
                            }
                            break;
                            
                            case KIND_NOTE : /* note */
                            {
                                if ((entry.getKey() ==  "NOTE")) {
                                    
                                    if (builder  == null) {
                                          builder = ContentProviderOperation.newInsert(
                                                  addCallerIsSyncAdapter(android.provider.ContactsContract.Data.CONTENT_URI));
                                          builder = builder.withValueBackReference(
                                                  ContactsContract.Data.RAW_CONTACT_ID, 0)
                                          .withValue(
                                              ContactsContract.Data.MIMETYPE,
                                              Note.CONTENT_ITEM_TYPE);
                                        builders.add(builder);
                                    }
                                    if (entry.getKey() ==  "NOTE") {
                                        builder = builder.withValue(Note.NOTE, entry.getValue());
                                    }
                                }
                            }
                            break;
                            
                            // Elements with an unknown kind add nothing to the batch.
                            default : 
                            {
                                // Unknown kind
                                break;
                            }
                        }                    
                }
              }
            }

        /*Add data */
        if (builderAccount != null) {
            // The account insert goes first because every data insert back-references result 0.
            // The single-valued rows follow, then the multi-valued rows in input order.
            ops.add(builderAccount.build());
        }
        if (builderName != null) {
              ops.add(builderName.build());
          }
        if (builderNickName != null) {
              ops.add(builderNickName.build());
          }

        if (builderPhoto != null) {
              ops.add(builderPhoto.build());
          }

        if (builderUrl != null) {
              ops.add(builderUrl.build());
          }

        if (builderBirthday != null) {
              ops.add(builderBirthday.build());
          }

        // Builders are only turned into operations here, after every value has been added.
        if (builders != null) {
            Iterator<Builder> it = builders.iterator();
            while(it.hasNext()) {
                ops.add(it.next().build());
            }
        }
        
            /*Apply batch */
            try { 
                // Result 0 belongs to the raw contact insert, whose URI ends with the new raw
                // contact id.
                ContentProviderResult[] res = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                
                /* Refresh contact book */
                if (res[0].uri != null) {
                
                    // Builds the handle from the new raw contact id, with -1 as contact id; the
                    // broadcast URI is then built from the handle's ContactId.
                    ContactHandle contactHandle = ContactAccessFactory.create(mContext, -1, Long.parseLong(res[0].uri.getLastPathSegment()));
                     
                    // Send broadcast for creation
                    Intent intent = new Intent(ContactAccess.ACTION_CREATE_CONTACT,
                            android.content.ContentUris.withAppendedId(Contacts.CONTENT_URI, contactHandle.ContactId));
                    sendBroadcast(intent);

                    return contactHandle;
                } 
            } catch (Exception e) {
                // A failure, including an exception from applyBatch, is logged and the method
                // falls through to the empty handle.
                Log.e("PHONEBOOK", TAG, e);
            }    
        
        // Returned when the batch failed or gave no raw contact URI. It is the shared instance,
        // not a new handle.
        return mEmptyContactHandle;
    }
   
    
    /**
     * Holder for one new value parsed by update; Type keeps the native type. Layout per kind:
     * phone and email Data1 value; note Data1 text; organization Data1 company, Data2 title; name
     * Data2 given, Data3 family, Data4 prefix, Data5 middle, Data6 suffix; postal Data1 PO box,
     * Data3 street, Data4 city, Data5 region, Data6 postcode, Data7 country; IM Data1 address,
     * Data5 native protocol as a decimal string, Data6 custom protocol. There is no equals
     * override, so list lookups compare by identity.
     */
    private class TDataType {
        
        public int Type;    
        public String Label;
        public String Data1;
        public String Data2;
        public String Data3;
        public String Data4;
        public String Data5;
        public String Data6;
        public String Data7;
        
    }

    /**
     * Returns the a_Pos-th entry, counted from 0, among the entries whose Type equals a_Type,
     * skipping nulls; returns null if there are fewer. Example: with [mobile A, home B, mobile C],
     * a_Type mobile and a_Pos 1 return C. Each call scans from the start of the list.
     */
    private TDataType getData(List<TDataType> a_DataTypes, int a_Type, int a_Pos) {
        
        int pos = 0;
    
        // Outch slow !!!
        if ((a_DataTypes == null) || (a_DataTypes.size() == 0)) {
            // A null or empty list has no match.
            return null;
        }
        
        for(TDataType dataType : a_DataTypes) {
            if (dataType != null) {
                if (dataType.Type == a_Type) {
                    if (pos == a_Pos) {
                        return dataType;
                    }
                    pos++;
                }   
            }
        }
        
        return null;
    }
    
    /**
     * Rewrites a raw contact's data from new values. It loads every data row, parses the new
     * values into TDataType holders, then walks the rows pairing each with a new value of the same
     * kind. In merge mode existing rows are kept; otherwise changed rows are rewritten and rows
     * without a counterpart deleted. New values that no row accounted for are inserted, the
     * starred flag is set, and everything runs in one batch. Returns true only when the batch
     * succeeded.
     */
    public boolean update(ContactHandle a_ContactHandle, ContentValues a_CoreValues, List<ContentValues> a_DataKingValues, boolean a_Merge) {
        
        boolean endOperation = false;
        // These flags record that an existing row took the single-valued item, so the end of the
        // method does not insert it a second time.
        boolean nameWrited = false;
        boolean nickNameWrited = false;
        boolean birthdayWrited = false;
        boolean urlWrited = false;
        boolean photoWrited = false;
        // Position of the next new note to pair. Notes are matched to existing note rows by order,
        // not by type.
        int noteIndex = 0;
        
        ArrayList<TDataType> newNotes = null;
        TDataType newName = null;
        
        byte[] newPhoto = null;
        String newUrl = null;
        String newBirthday = null;
        String newNickname = null;
        // Stays 0 when a_CoreValues has no STARRED entry. The final operation writes this value
        // regardless, so omitting the key clears the starred flag.
        int newStarred = 0;
        
        ArrayList<TDataType> newOrganization = null;
        ArrayList<TDataType> newPhone = null;
        ArrayList<TDataType> newEmail = null;
        ArrayList<TDataType> newAddress = null;
        ArrayList<TDataType> newImAddress = null;
        
        // For each native type, counts how many existing rows of that type the loop has met so
        // far. This running count picks which new value of the same type pairs with the current
        // row.
        Map<Integer, Integer> uniqueOrganization = new HashMap<Integer, Integer>();
        Map<Integer, Integer> uniquePhone = new HashMap<Integer, Integer>();
        Map<Integer, Integer> uniqueEmail = new HashMap<Integer, Integer>();
        Map<Integer, Integer> uniqueAddress = new HashMap<Integer, Integer>();
        Map<Integer, Integer> uniqueImAddress = new HashMap<Integer, Integer>();
        
        Assert.assertNotNull(a_ContactHandle);
        
        ContentResolver contentResolver = mContext.getContentResolver();
        // Null projection: every column is fetched, and the loop reads them by name through
        // getColumnIndex.
        Cursor contactCursor = contentResolver.query(
        
                addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI),     
                null, 
                ContactsContract.Data.RAW_CONTACT_ID + "=?", 
                new String[] {String.valueOf(a_ContactHandle.RawContactId)}, 
                null); 

          // With no cursor or no data rows, nothing is changed and false is returned, even if new
          // values were given.
          if (contactCursor == null) {
              return false;
          }
          
          if (!contactCursor.moveToFirst()) {
              contactCursor.close();
              return false;
          }

          /* parse core value */
          if (a_CoreValues != null) {
              Iterator<Entry<String, Object>> iteratorEntry = a_CoreValues.valueSet().iterator();
          
              while(iteratorEntry.hasNext()) {
                  
                  Entry<String, Object> entry = iteratorEntry.next();
                  
                  if (entry.getKey() == "STARRED") {
                      // The value must be an Integer.
                      newStarred = (Integer)entry.getValue();
                  }
                  else if ((entry.getKey() == "NAME_FAMILY_NAME") ||  
                            (entry.getKey() == "NAME_GIVEN_NAME") ||  
                            (entry.getKey() == "NAME_MIDDLE_NAME") ||  
                            (entry.getKey() == "NAME_PREFIX") ||     
                            (entry.getKey() == "NAME_SUFFIX")) {
                      // Name parts are gathered into one holder. Parts not given stay null, and a
                      // rewrite or insert then writes them as null.
                      if (newName == null) {
                          newName = new TDataType();
                      }
                      if (entry.getKey() ==  "NAME_FAMILY_NAME") {
                          newName.Data3 = (String)entry.getValue();
                      }
                      else if (entry.getKey() == "NAME_GIVEN_NAME") {
                          newName.Data2 = (String)entry.getValue();
                      }
                      else if (entry.getKey() == "NAME_MIDDLE_NAME") {
                          newName.Data5 = (String)entry.getValue();
                      }
                      else if (entry.getKey() == "NAME_PREFIX") {
                          newName.Data4 = (String)entry.getValue();
                      }
                      else if (entry.getKey() == "NAME_SUFFIX") {
                          newName.Data6 = (String)entry.getValue();
                      }
                  }
                  else if (entry.getKey() == "NICKNAME") {
                      newNickname = (String)entry.getValue();
                  }
                  else if (entry.getKey() == "PHOTO") {
                      // The photo value must be a byte array.
                      newPhoto= (byte[])entry.getValue();
                  }
                  else if (entry.getKey() == "URL") {
                      newUrl = (String)entry.getValue();
                  }
                  else if (entry.getKey() == "BIRTHDAY") {
                      newBirthday = (String)entry.getValue();
                  }
              }
          }
          
          if (a_DataKingValues != null) {
              Iterator<ContentValues> iteratorKingValues = a_DataKingValues.iterator();
                 
                 while (iteratorKingValues.hasNext()) {
                     ContentValues contentValue = iteratorKingValues.next();
                     
                     Iterator<Entry<String, Object>> iteratorEntry = contentValue.valueSet().iterator();
                     // Each element must hold an integer under KING.
                     int kind = contentValue.getAsInteger("KING");
                     
                     // One holder per element, created on its first recognized key and added to
                     // that kind's list at once.
                     TDataType dataType = null;
                     
                     while (iteratorEntry.hasNext()) {
                         Entry<String, Object> entry = iteratorEntry.next();
                         
                         switch(kind) {
                             
                             case KIND_PHONE : /* phone */
                             {
                                 if ((entry.getKey() == "PHONE_NUMBER") ||
                                      (entry.getKey() == "PHONE_TYPE") ||
                                      (entry.getKey() == "PHONE_LABEL")) {
                                     
                                     if (dataType == null) {
                                         dataType = new TDataType();
                                         
                                         if (newPhone == null) 
                                             newPhone = new ArrayList<TDataType>();
                                        
                                         newPhone.add(dataType);
                                     }
                                     if (entry.getKey() == "PHONE_NUMBER") {
                                         dataType.Data1 = (String)entry.getValue();
                                     }
                                     else if (entry.getKey() == "PHONE_TYPE") {
                                         // Converted to the native type right away, so later
                                         // comparisons with the cursor's TYPE column and the final
                                         // inserts both use native values.
                                         dataType.Type = toNativeType(KIND_PHONE,((Integer)(entry.getValue())).intValue());
                                     }
                                     else if (entry.getKey() == "PHONE_LABEL"){
                                         dataType.Label = (String)entry.getValue();
                                     }
                                 }
                             }
                             break;
                             
                             case KIND_POSTAL : /* address */
                             {
                                 if ((entry.getKey() ==  "POSTAL_TYPE") || 
                                      (entry.getKey() == "POSTAL_LABEL") || 
                                      (entry.getKey() == "POSTAL_POBOX") || 
                                      (entry.getKey() == "POSTAL_STREET") || 
                                      (entry.getKey() == "POSTAL_CITY") || 
                                      (entry.getKey() ==  "POSTAL_REGION") || 
                                      (entry.getKey() == "POSTAL_POSTCODE") || 
                                      (entry.getKey() == "POSTAL_COUNTRY")) {
                                     
                                     if (dataType == null) {
                                         dataType = new TDataType();
                                         
                                         if (newAddress == null) 
                                             newAddress = new ArrayList<TDataType>();
                                        
                                         newAddress.add(dataType);
                                     }
 
                                     if (entry.getKey() == "POSTAL_TYPE") {
                                           dataType.Type = toNativeType(KIND_POSTAL,((Integer)(entry.getValue())).intValue());
                                       }
                                       else if (entry.getKey() == "POSTAL_LABEL") {
                                           dataType.Label = (String) entry.getValue();
                                       }
                                       else if (entry.getKey() == "POSTAL_POBOX") {
                                           // PO box goes to Data1 and street to Data3; Data2 stays
                                           // unused for postal holders.
                                           dataType.Data1 = (String) entry.getValue();               
                                       }
                                       else if (entry.getKey() == "POSTAL_STREET") {
                                           dataType.Data3 = (String) entry.getValue();            
                                           }
                                       else if (entry.getKey() == "POSTAL_CITY") {
                                           dataType.Data4 = (String) entry.getValue();
                                       }
                                       else if (entry.getKey() ==  "POSTAL_REGION") {
                                           dataType.Data5 = (String) entry.getValue();     
                                       }
                                       else if (entry.getKey() == "POSTAL_POSTCODE") {
                                           dataType.Data6 = (String) entry.getValue();     
                                       }
                                       else if (entry.getKey() == "POSTAL_COUNTRY") {
                                           dataType.Data7 = (String) entry.getValue();     
                                       }
                                   }
                             }
                             break;    
                             
                             case KIND_IM : /* im */ {
                                 if ((entry.getKey() == "IM_DATA") || 
                                     (entry.getKey() == "IM_PROTOCOL") ||
                                     (entry.getKey() == "IM_CUSTOM_PROTOCOL") || 
                                     (entry.getKey() == "IM_LABEL") ||
                                     (entry.getKey() == "IM_TYPE")) {
                            
                                     if (dataType == null) {
                                         dataType = new TDataType();
                                         
                                         if (newImAddress == null) 
                                             newImAddress = new ArrayList<TDataType>();
                                        
                                         newImAddress.add(dataType);
                                     }
                                     
                                     if (entry.getKey() == "IM_DATA" ) {
                                         dataType.Data1 = (String)entry.getValue();
                                     }
                                     else if (entry.getKey() == "IM_PROTOCOL") {
                                         // Stored as the decimal string of the native protocol so
                                         // it compares directly with the PROTOCOL column read as a
                                         // string.
                                         dataType.Data5 = String.valueOf(toNativeProtocol(((Integer)entry.getValue()).intValue()));
                                     } 
                                     else if (entry.getKey() == "IM_CUSTOM_PROTOCOL") {
                                         dataType.Data6 = (String)entry.getValue();
                                     } 
                                     else if (entry.getKey() == "IM_TYPE") {
                                         dataType.Type = toNativeType(KIND_IM,((Integer)(entry.getValue())).intValue());
                                     }
                                     else if (entry.getKey() == "IM_LABEL") {
                                         dataType.Label = (String)entry.getValue();
                                     }
                                 }
                             }
                             break;
                             
                             case KIND_EMAIL : /* email */
                             {
                                 if ((entry.getKey() == "EMAIL_DATA") || 
                                      (entry.getKey() == "EMAIL_TYPE") || 
                                      (entry.getKey() == "EMAIL_LABEL")) {
                                     
                                     if (dataType == null) {
                                         dataType = new TDataType();
                                         
                                         if (newEmail == null) 
                                             newEmail = new ArrayList<TDataType>();
                                        
                                         newEmail.add(dataType);
                                     }

                                     if (entry.getKey() == "EMAIL_DATA") {
                                           dataType.Data1 = (String)entry.getValue();
                                       }
                                       else if (entry.getKey() == "EMAIL_TYPE") {
                                           dataType.Type = toNativeType(KIND_EMAIL,((Integer)(entry.getValue())).intValue());
                                       }
                                       else if (entry.getKey() == "EMAIL_LABEL") {
                                           dataType.Label = (String)entry.getValue();
                                       }
                                   }
                             }
                             break;
                             
                             case KIND_NOTE : /* note */
                             {
                                 if ((entry.getKey() ==  "NOTE")) {
                                     if (dataType == null) {
                                         dataType = new TDataType();
                                         
                                         if (newNotes == null) 
                                             newNotes = new ArrayList<TDataType>();
                                        
                                         newNotes.add(dataType);
                                     }
                                     
                                     if (entry.getKey() == "NOTE") {
                                         dataType.Data1 = (String)entry.getValue();
                                     }
                                 }
                             }
                             break;
                             
                             case KIND_ORGANIZATION : /* organization */
                             {
                                 if ((entry.getKey() == "ORGANIZATION_COMPANY") ||
                                      (entry.getKey() == "ORGANIZATION_TITLE") || 
                                      (entry.getKey() == "ORGANIZATION_TYPE") || 
                                      (entry.getKey() == "ORGANIZATION_LABEL")) {
                                     
                                     if (dataType == null) {
                                         dataType = new TDataType();
                                         
                                         if (newOrganization == null) 
                                             newOrganization = new ArrayList<TDataType>();
                                        
                                         newOrganization.add(dataType);
                                     }

                                     if (entry.getKey() == "ORGANIZATION_COMPANY") {
                                           dataType.Data1 = (String) entry.getValue();
                                       }
                                       else if (entry.getKey() == "ORGANIZATION_TITLE") {
                                           dataType.Data2 = (String) entry.getValue();
                                       }
                                       else if (entry.getKey() == "ORGANIZATION_TYPE") {
                                           dataType.Type = toNativeType(KIND_ORGANIZATION,((Integer)(entry.getValue())).intValue());
                                       }
                                       else if (entry.getKey() == "ORGANIZATION_LABEL") {
                                           dataType.Label = (String) entry.getValue();
                                       }
                                     }
                             }
                             break;
                             
                             default :
                             {
                                 // For an unknown kind, the continue moves on to the element's
                                 // next entry, which is also ignored.
                                 continue;
                             }
                         }
                         
                     }
                 }
          }
          
          // foundData lists the new values that an existing row already accounts for. Since
          // TDataType has no equals, contains checks identity, which is what the insert loops at
          // the end rely on.
          ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
          ArrayList<TDataType> foundData = new ArrayList<TDataType>(contactCursor.getCount());

          // The cursor is already on its first row, so a do-while visits every row.
          do {
                  
              String type = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Data.MIMETYPE));        
               
              // Name, nickname, photo and website rows are only touched when core values were
              // given. With a_CoreValues null they stay as they are even when a_Merge is false;
              // birthdays are handled further down regardless.
              if (a_CoreValues != null) {
                   if (Nickname.CONTENT_ITEM_TYPE.equalsIgnoreCase(type)) {
                      long id = contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Data._ID));
                      if (newNickname != null) {
                          String data = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Data.DATA1));
                          
                          // The row is rewritten only when the text differs ignoring case. The
                          // flag is set either way, so no second nickname gets inserted. A contact
                          // with two nickname rows gets both set to the same value.
                          if ((data == null) || (!data.equalsIgnoreCase(newNickname))) {
                              ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id)))
                                      .withValue(ContactsContract.Data.DATA1, newNickname)
                                      .build());
                          }
                          nickNameWrited = true;
                      }
                      else if (!a_Merge) {
                          // In replace mode, a single-valued item that wasn't supplied is deleted.
                          ContentProviderOperation delOp = ContentProviderOperation.newDelete(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build();
                              ops.add(delOp);
                      }
                   }
                   else if (StructuredName.CONTENT_ITEM_TYPE.equalsIgnoreCase(type)) {
                       long id = contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Data._ID));
                       if (newName != null) {
                           String famillyName = contactCursor.getString(contactCursor.getColumnIndex(StructuredName.FAMILY_NAME));
                           String givenName = contactCursor.getString(contactCursor.getColumnIndex(StructuredName.GIVEN_NAME));
                           String middleName = contactCursor.getString(contactCursor.getColumnIndex(StructuredName.MIDDLE_NAME));
                           String prefixName = contactCursor.getString(contactCursor.getColumnIndex(StructuredName.PREFIX));
                           String suffixName = contactCursor.getString(contactCursor.getColumnIndex(StructuredName.SUFFIX));
                           
                           // A part counts as changed when either side is non-null and the stored
                           // value is null or differs ignoring case; both null counts as equal.
                           // Example: stored given name 'ann' against new 'Ann' is equal, while
                           // stored family name null against new 'Lee' is a change. A single
                           // change rewrites all five parts, nulls included.
                           if (((newName.Data3 != null) ||  (famillyName != null)) && ((famillyName == null) || (!famillyName.equalsIgnoreCase(newName.Data3)))
                                   || ((newName.Data2 != null) || (givenName != null)) && ((givenName == null) || (!givenName.equalsIgnoreCase(newName.Data2)))
                                   || ((newName.Data5 != null) || (middleName != null)) && ((middleName == null) || (!middleName.equalsIgnoreCase(newName.Data5)))
                                   || ((newName.Data4 != null) || (prefixName != null)) && ((prefixName == null) || (!prefixName.equalsIgnoreCase(newName.Data4)))
                                   || ((newName.Data6 != null) || (suffixName != null)) && ((suffixName == null) || (!suffixName.equalsIgnoreCase(newName.Data6)))) {
                               ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id)))
                                       .withValue(StructuredName.FAMILY_NAME, newName.Data3)
                                       .withValue(StructuredName.GIVEN_NAME, newName.Data2)
                                       .withValue(StructuredName.MIDDLE_NAME, newName.Data5)
                                       .withValue(StructuredName.PREFIX, newName.Data4)
                                       .withValue(StructuredName.SUFFIX, newName.Data6)
                                       .build());
                           }
                           nameWrited = true;
                       }
                       else if (!a_Merge) {
                           ContentProviderOperation delOp = ContentProviderOperation.newDelete(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build();
                              ops.add(delOp);
                       }
                   }
                   else if (Photo.CONTENT_ITEM_TYPE.equalsIgnoreCase(type)) {
                       long id = contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Data._ID));
                       // The photo is not compared. When a new one is given, it is written over
                       // each existing photo row.
                       if (newPhoto != null) {
                           ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id)))
                                       .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, newPhoto)
                                       .build());
                           photoWrited = true;
                       }
                       else if (!a_Merge) {
                           ContentProviderOperation delOp = ContentProviderOperation.newDelete(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build();
                              ops.add(delOp);
                       }
                   }
                   else if (Website.CONTENT_ITEM_TYPE.equalsIgnoreCase(type)) {
                       long id = contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Data._ID));
                       if (newUrl != null) {
                           String url = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.DATA1));
                           
                           // Website follows the nickname rule: the row is rewritten when the URL
                           // differs ignoring case, and flagged either way.
                           if ((url == null) || (!url.equalsIgnoreCase(newUrl))) {
                               ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id)))
                                       .withValue(ContactsContract.CommonDataKinds.Website.DATA, newUrl)
                                       .build());
                           }
                           urlWrited = true;
                       }
                       else if (!a_Merge) {
                           ContentProviderOperation delOp = ContentProviderOperation.newDelete(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build();
                              ops.add(delOp);
                       }
                   }
              }
              
              // Notes are handled whether or not core values were given. The n-th note row is
              // paired with the n-th new note. Equal text ignoring case marks the note found; in
              // replace mode a different text is rewritten in place. In merge mode a different
              // note is neither marked found nor written here, so it is inserted as an extra row
              // later.
              if (Note.CONTENT_ITEM_TYPE.equalsIgnoreCase(type)) { 
                  long id = contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Data._ID));
                  if (newNotes != null) {
                      // When there are more note rows than new notes, the surplus rows fall to the
                      // else branch below.
                      if (newNotes.size() > noteIndex) {
                          String note = contactCursor.getString(contactCursor.getColumnIndex(Note.NOTE));
                          TDataType newNote = newNotes.get(noteIndex);
                      
                          if ((note != null) && (note.equalsIgnoreCase(newNote.Data1))) {  
                              foundData.add(newNote);
                          }
                          else if (!a_Merge) {
                              foundData.add(newNote);
                              ContentProviderOperation setOp = ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id)))
                              .withValue(Note.NOTE, newNote.Data1).build();
                              ops.add(setOp);
                          }
                          
                          noteIndex++;
                      }
                      else {
                          // Note rows beyond the number of new notes are deleted in replace mode
                          // and kept in merge mode.
                          if (!a_Merge) {
                              ContentProviderOperation delOp = ContentProviderOperation.newDelete(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build();
                              ops.add(delOp);
                          }
                      }
                  }
                  else if (!a_Merge) {
                      ContentProviderOperation delOp = ContentProviderOperation.newDelete(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build();
                      ops.add(delOp);
                  }
              }
              else if (Event.CONTENT_ITEM_TYPE.equalsIgnoreCase(type)) {
                  long id = contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Data._ID));
                  // Only birthday events are handled; other events are left as they are in both
                  // modes.
                  if (contactCursor.getInt(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE)) == Event.TYPE_BIRTHDAY) {
                      if (newBirthday != null) {
                          String birthday = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                          
                          if ((birthday == null) || (!birthday.equalsIgnoreCase(newBirthday))) {
                              ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id)))
                                      .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, newBirthday)
                                      .build());
                          }
                          birthdayWrited = true;
                      }
                      else if (!a_Merge) {
                          ContentProviderOperation delOp = ContentProviderOperation.newDelete(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build();
                              ops.add(delOp);
                      }
                  }
              }
              /* Organization */
              else if (Organization.CONTENT_ITEM_TYPE.equalsIgnoreCase(type)) {
                  // Organizations, phones, emails, IM addresses and postal addresses share one
                  // pairing scheme: the k-th existing row of a native type pairs with the k-th new
                  // value of that type, found through the running count and getData. Example:
                  // existing rows work, work and new list [work X]. The first row pairs with X;
                  // the second asks getData for position 1, gets null and is deleted in replace
                  // mode.
                  long id = contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Data._ID));
                  // With no new organizations at all, each organization row is deleted in replace
                  // mode and kept in merge mode.
                  if ((newOrganization != null) && (newOrganization.size() > 0)) {                        
                      int typeOrganization = contactCursor.getInt(contactCursor.getColumnIndex(Organization.TYPE));
                      Integer typeKey = new Integer(typeOrganization);
                      Integer count = uniqueOrganization.get(typeKey);
                      
                      if (count == null) {
                          count = new Integer(1);
                      }
                      else {
                          count = new Integer(count.intValue() + 1);
                      }
                      uniqueOrganization.put(typeKey, count);
                      // count - 1 turns the running count into the 0-based position getData
                      // expects.
                      TDataType newOrg = getData(newOrganization, typeOrganization, count.intValue() - 1);
                    
                      if (newOrg != null) {
                          String company = contactCursor.getString(contactCursor.getColumnIndex(Organization.COMPANY));
                          String title = contactCursor.getString(contactCursor.getColumnIndex(Organization.TITLE));
                          String label = contactCursor.getString(contactCursor.getColumnIndex(Organization.LABEL));
                          // Equal means company and title are equal ignoring case, with null
                          // matching only null, and for a custom type the label matches too. The
                          // type itself already matches through the pairing.
                          if ((((newOrg.Data1 == null) && (company == null)) || ((company != null) && (company.equalsIgnoreCase(newOrg.Data1)))) &&
                               (((newOrg.Data2 == null) && (title == null)) || ((title != null) && (title.equalsIgnoreCase(newOrg.Data2)))) &&
                               ((newOrg.Type != Organization.TYPE_CUSTOM) || ((label != null) && label.equalsIgnoreCase(newOrg.Label)))) {  
                              foundData.add(newOrg);
                          }
                          else if (!a_Merge) {
                              
                              // Marked found before rewriting so the value is not inserted again
                              // at the end.
                              foundData.add(newOrg);
                              /* custom type */
                              if (newOrg.Type == Organization.TYPE_CUSTOM) {
                                  // Custom types rewrite the label along with company and title.
                                  // The type column is not written because the pairing guarantees
                                  // it already matches.
                                  ContentProviderOperation setOp = ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id)))
                                  .withValue(Organization.COMPANY, newOrg.Data1)
                                  .withValue(Organization.TITLE, newOrg.Data2)
                                  .withValue(Organization.LABEL, newOrg.Label)
                                  .build();
                                  ops.add(setOp);
                              }
                              else {
                                  ContentProviderOperation setOp = ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id)))
                                  .withValue(Organization.COMPANY, newOrg.Data1)
                                  .withValue(Organization.TITLE, newOrg.Data2)
                                  .build();
                                  ops.add(setOp);
                              }
                          }
                      }
                      else if (!a_Merge) {
                          ContentProviderOperation delOp = ContentProviderOperation.newDelete(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build();
                          ops.add(delOp);
                      }
                  }
                  else if (!a_Merge) {
                      ContentProviderOperation delOp = ContentProviderOperation.newDelete(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build();
                      ops.add(delOp);
                  }
              }
              else if (Phone.CONTENT_ITEM_TYPE.equalsIgnoreCase(type)) {
                  long id = contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Data._ID));
                  // Phones use the same pairing as organizations, keyed on the stored Phone.TYPE.
                  if ((newPhone != null) && (newPhone.size() > 0)) {  
                      int typePhone = contactCursor.getInt(contactCursor.getColumnIndex(Phone.TYPE));
                      Integer typeKey = new Integer(typePhone);
                      
                      Integer count = uniquePhone.get(typeKey);
                      
                      if (count == null) {
                          count = new Integer(1);
                      }
                      else {
                          count = new Integer(count.intValue() + 1);
                      }
                      uniquePhone.put(typeKey, count);
                      
                      // Position count - 1 among the new phones of this type.
                      TDataType newPhoneData = getData(newPhone, typePhone, count.intValue() - 1);
                      if (newPhoneData != null) {  
                          String number = contactCursor.getString(contactCursor.getColumnIndex(Phone.NUMBER));                          
                          String label = contactCursor.getString(contactCursor.getColumnIndex(Phone.LABEL));

                          // A phone matches when the stored number equals the new one ignoring
                          // case and, for a custom type, the label matches too; a stored null
                          // number does not match.
                          if (((number != null) && (number.equalsIgnoreCase(newPhoneData.Data1))) &&
                              ((newPhoneData.Type != Phone.TYPE_CUSTOM) || ((label != null) && label.equalsIgnoreCase(newPhoneData.Label)))){
                              foundData.add(newPhoneData);
                          }
                          else if (!a_Merge) {
                              foundData.add(newPhoneData);                            
                              if (newPhoneData.Type == Phone.TYPE_CUSTOM) {
                                  ContentProviderOperation setOp = ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI,id)))
                                                          .withValue(Phone.NUMBER, newPhoneData.Data1)
                                                          .withValue(Phone.LABEL, newPhoneData.Label)
                                                          .build();
                                  ops.add(setOp);
                              }
                              else {
                                  ContentProviderOperation setOp = ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI,id)))
                                                             .withValue(Phone.NUMBER, newPhoneData.Data1)
                                                             .build();
                                  ops.add(setOp);
                              }
                          }
                      }
                      else {
                          // A phone row with no counterpart of its type is deleted in replace mode
                          // and kept in merge mode.
                          if (!a_Merge) {
                              ContentProviderOperation delOp = ContentProviderOperation.newDelete(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build();
                              ops.add(delOp);
                          }
                      }
                  }
                  else if (!a_Merge) {
                      ContentProviderOperation delOp = ContentProviderOperation.newDelete(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build();
                      ops.add(delOp);
                  }
              }
              else if (Email.CONTENT_ITEM_TYPE.equalsIgnoreCase(type)) {
                  long id = contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Data._ID));
                  if ((newEmail != null) && (newEmail.size() > 0)) { 
                      int typeEmail = contactCursor.getInt(contactCursor.getColumnIndex(Email.TYPE));
                      Integer typeKey = new Integer(typeEmail);
                        
                      Integer count = uniqueEmail.get(typeKey);
                        
                      if (count == null) {
                          count = new Integer(1);
                      }
                      else {
                          count = new Integer(count.intValue() + 1);
                      }
                      uniqueEmail.put(typeKey, count);
                      
                      TDataType newEmailData = getData(newEmail, typeEmail, count.intValue() - 1);
                      if (newEmailData != null) {  
                          String data = contactCursor.getString(contactCursor.getColumnIndex(Email.DATA));
                          String label = contactCursor.getString(contactCursor.getColumnIndex(Email.LABEL));
                          // Email uses the phone rule, with the address in place of the number.
                          if (((data != null) && (data.equalsIgnoreCase(newEmailData.Data1)))&&
                              ((newEmailData.Type != Email.TYPE_CUSTOM) || ((label != null) && label.equalsIgnoreCase(newEmailData.Label)))){
                              foundData.add(newEmailData);
                          }
                          else if (!a_Merge) {
                              foundData.add(newEmailData);
                              if (newEmailData.Type == Email.TYPE_CUSTOM) {
                                  ContentProviderOperation setOp = ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id)))
                                                              .withValue(Email.DATA, newEmailData.Data1)
                                                              .withValue(Email.LABEL, newEmailData.Label)
                                                              .build();
                                  ops.add(setOp);
                              }
                              else {
                                  ContentProviderOperation setOp = ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id)))
                                  .withValue(Email.DATA, newEmailData.Data1)
                                  .build();
                                  ops.add(setOp);
                              }
                          }
                      }
                      else if (!a_Merge) {
                          ContentProviderOperation delOp = ContentProviderOperation.newDelete(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build();
                          ops.add(delOp);
                      }
                  }
                  else if (!a_Merge) {
                      ContentProviderOperation delOp = ContentProviderOperation.newDelete(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build();
                      ops.add(delOp);
                  }
              }
              else if (Im.CONTENT_ITEM_TYPE.equalsIgnoreCase(type)) {
                  long id = contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Data._ID));
                  if ((newImAddress != null) && (newImAddress.size() > 0)) { 
                      int typeIm = contactCursor.getInt(contactCursor.getColumnIndex(Im.TYPE));
                      Integer typeKey = new Integer(typeIm);
                        
                      Integer count = uniqueImAddress.get(typeKey);
                        
                      if (count == null) {
                          count = new Integer(1);
                      }
                      else {
                          count = new Integer(count.intValue() + 1);
                      }
                      uniqueImAddress.put(typeKey, count);
                      
                      TDataType newImData = getData(newImAddress, typeIm, count.intValue() - 1);
                      if (newImData != null) {  
                          String data = contactCursor.getString(contactCursor.getColumnIndex(Im.DATA));
                          // The protocol is read as a string to compare with Data5, the decimal
                          // string built while parsing.
                          String protocol = contactCursor.getString(contactCursor.getColumnIndex(Im.PROTOCOL));
                          String customProtocol = contactCursor.getString(contactCursor.getColumnIndex(Im.CUSTOM_PROTOCOL));
                          String label = contactCursor.getString(contactCursor.getColumnIndex(Im.LABEL));
                          
                          // An IM row matches when address and protocol are equal, the custom
                          // protocol name too for a custom protocol, and the label too for a
                          // custom type. A null stored protocol fails at the second test before
                          // the third one reads it.
                          if (((data != null) && (data.equalsIgnoreCase(newImData.Data1))) && 
                              ((protocol != null) && (protocol.equalsIgnoreCase(newImData.Data5))) &&
                              ((!protocol.equalsIgnoreCase(String.valueOf(Im.PROTOCOL_CUSTOM))) || ((customProtocol != null) && (customProtocol.equalsIgnoreCase(newImData.Data6)))) &&
                              ((newImData.Type != Im.TYPE_CUSTOM) || ((label != null) && label.equalsIgnoreCase(newImData.Label)))){
                              foundData.add(newImData);
                          }
                          else if (!a_Merge) {
                              foundData.add(newImData);
                              if (newImData.Type == Im.TYPE_CUSTOM) {
                                  ContentProviderOperation setOp = ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id)))
                                                             .withValue(Im.DATA, newImData.Data1)
                                                             .withValue(Im.LABEL, newImData.Label)
                                                             .withValue(Im.PROTOCOL, newImData.Data5)
                                                             .withValue(Im.CUSTOM_PROTOCOL, newImData.Data6)
                                                             .build();
                                  ops.add(setOp);
                              }
                              else {
                                  ContentProviderOperation setOp = ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id)))
                                  .withValue(Im.DATA, newImData.Data1)
                                  .withValue(Im.PROTOCOL, newImData.Data5)
                                  .withValue(Im.CUSTOM_PROTOCOL, newImData.Data6)
                                  .build();
                                  ops.add(setOp);
                              }
                          }
                      }
                      else if (!a_Merge) {
                          ContentProviderOperation delOp = ContentProviderOperation.newDelete(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build();
                          ops.add(delOp);
                      }
                  }
                  else if (!a_Merge) {
                      ContentProviderOperation delOp = ContentProviderOperation.newDelete(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build();
                      ops.add(delOp);
                  }
              }
              else if (StructuredPostal.CONTENT_ITEM_TYPE.equalsIgnoreCase(type)) {
                  long id = contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Data._ID));
                  if ((newAddress != null) && (newAddress.size() > 0)) { 
                      int typeAddress = contactCursor.getInt(contactCursor.getColumnIndex(StructuredPostal.TYPE));
                      Integer typeKey = new Integer(typeAddress);
                        
                      Integer count = uniqueAddress.get(typeKey);
                        
                      if (count == null) {
                          count = new Integer(1);
                      }
                      else {
                          count = new Integer(count.intValue() + 1);
                      }
                      uniqueAddress.put(typeKey, count);
                      
                      TDataType newAddressData = getData(newAddress, typeAddress, count.intValue() - 1);
                      if (newAddressData != null) {  
                          String pobox = contactCursor.getString(contactCursor.getColumnIndex(StructuredPostal.POBOX));
                          String street = contactCursor.getString(contactCursor.getColumnIndex(StructuredPostal.STREET));
                          String city = contactCursor.getString(contactCursor.getColumnIndex(StructuredPostal.CITY));
                          String region = contactCursor.getString(contactCursor.getColumnIndex(StructuredPostal.REGION));
                          String postcode = contactCursor.getString(contactCursor.getColumnIndex(StructuredPostal.POSTCODE));
                          String country = contactCursor.getString(contactCursor.getColumnIndex(StructuredPostal.COUNTRY));
                          
                          // An address matches when all six parts are equal ignoring case, with
                          // null matching only null. Label and type are not compared, but a
                          // rewrite does set the label.
                          if ((((pobox == null) && (newAddressData.Data1 == null)) || ((pobox != null) && (pobox.equalsIgnoreCase(newAddressData.Data1)))) &&
                              (((street == null) && (newAddressData.Data3 == null)) || ((street  != null) && (street.equalsIgnoreCase(newAddressData.Data3)))) &&
                              (((city == null) && (newAddressData.Data4 == null)) || ((city != null) && (city.equalsIgnoreCase(newAddressData.Data4)))) &&
                              (((region  == null) && (newAddressData.Data5 == null)) || ((region != null) && (region.equalsIgnoreCase(newAddressData.Data5)))) &&
                              (((postcode == null) && (newAddressData.Data6 == null)) || ((postcode != null) && (postcode.equalsIgnoreCase(newAddressData.Data6)))) &&
                              (((country == null) && (newAddressData.Data7 == null)) || ((country != null) && (country.equalsIgnoreCase(newAddressData.Data7))))) {
                              foundData.add(newAddressData);
                          }
                          else if (!a_Merge) {
                              // Rewrites all six parts and the label; the type stays, since the
                              // pairing already matched it.
                              foundData.add(newAddressData);
                              ContentProviderOperation setOp = ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id)))
                                                          .withValue(StructuredPostal.POBOX, newAddressData.Data1)
                                                          .withValue(StructuredPostal.STREET, newAddressData.Data3)
                                                          .withValue(StructuredPostal.CITY, newAddressData.Data4)
                                                          .withValue(StructuredPostal.REGION, newAddressData.Data5)
                                                          .withValue(StructuredPostal.POSTCODE, newAddressData.Data6)
                                                          .withValue(StructuredPostal.COUNTRY, newAddressData.Data7)
                                                          .withValue(StructuredPostal.LABEL, newAddressData.Label)
                                                          .build();
                              ops.add(setOp);
                          }
                      }
                      else if (!a_Merge) {
                          ContentProviderOperation delOp = ContentProviderOperation.newDelete(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build();
                          ops.add(delOp);
                      }
                  }
                  else if (!a_Merge) {
                      ContentProviderOperation delOp = ContentProviderOperation.newDelete(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id))).build();
                      ops.add(delOp);
                  }
              }          
          } while (contactCursor.moveToNext());
           
        // Single-valued items that no existing row took are inserted with the raw contact id given
        // directly, as the raw contact already exists.
        if (!nameWrited && (newName != null)) {
            ContentProviderOperation setOp = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                            .withValue(Contacts.Data.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                                            .withValue(Contacts.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                                            .withValue(StructuredName.FAMILY_NAME, newName.Data3)
                                            .withValue(StructuredName.GIVEN_NAME, newName.Data2)
                                            .withValue(StructuredName.MIDDLE_NAME, newName.Data5)
                                            .withValue(StructuredName.PREFIX, newName.Data4)
                                            .withValue(StructuredName.SUFFIX, newName.Data6)
                                            .build();
            ops.add(setOp);
        }
        if (!nickNameWrited && (newNickname != null)) {
            ContentProviderOperation setOp = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                            .withValue(Contacts.Data.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                                            .withValue(Contacts.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
                                            .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, newNickname)
                                            .build();
        ops.add(setOp);
        }
        // New notes with text that no note row accounted for become new rows; a note whose text is
        // null is skipped.
        if (newNotes != null) {
            Iterator<TDataType> it = newNotes.iterator();
            while (it.hasNext()) {
                TDataType localdataType = it.next();
                if ((localdataType.Data1 != null) && (!foundData.contains(localdataType))) {
                    ContentProviderOperation setOp = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                                    .withValue(Contacts.Data.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                                                    .withValue(Contacts.Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
                                                    .withValue(Note.NOTE, localdataType.Data1)
                                                    .build();
                    ops.add(setOp);
                }
            }
        }
        if (!photoWrited && (newPhoto != null)) {
            ContentProviderOperation setOp = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                            .withValue(Contacts.Data.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                                            .withValue(Contacts.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, newPhoto)
                                            .build();
        ops.add(setOp);
        }
        if (!birthdayWrited && (newBirthday != null)) {
            ContentProviderOperation setOp = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                            .withValue(Contacts.Data.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                                            .withValue(Contacts.Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
                                            .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, newBirthday)
                                            .withValue(ContactsContract.CommonDataKinds.Event.TYPE, Event.TYPE_BIRTHDAY)
                                            .build();
        ops.add(setOp);
        }
        if (!urlWrited && (newUrl != null)) {
            ContentProviderOperation setOp = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                            .withValue(Contacts.Data.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                                            .withValue(Contacts.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
                                            .withValue(Website.URL, newUrl)
                                            .build();
        ops.add(setOp);
        }
        if (newOrganization != null) {
            Iterator<TDataType> it = newOrganization.iterator();
            while (it.hasNext()) {
                TDataType tdataType = it.next();
                // An organization is inserted when it is not found and has a company or a title.
                if ((!foundData.contains(tdataType)) && ((tdataType.Data1 != null) || (tdataType.Data2 != null))){
                    ContentProviderOperation op = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                            .withValue(Contacts.Data.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                                            .withValue(Contacts.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                                            .withValue(Organization.COMPANY, tdataType.Data1)
                                            .withValue(Organization.TITLE, tdataType.Data2)
                                            .withValue(Organization.TYPE, tdataType.Type)
                                            .withValue(Organization.LABEL, tdataType.Label)
                                            .build();
                    ops.add(op);
                }
            }
        }
        if (newPhone != null) {

            Iterator<TDataType> it = newPhone.iterator();
            while (it.hasNext()) {
                TDataType tdataType = it.next();
                // Phones, emails and IM addresses need a non-null Data1 to be inserted.
                if ((!foundData.contains(tdataType)) && (tdataType.Data1 != null)){
                    ContentProviderOperation op = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                            .withValue(Contacts.Data.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                                            .withValue(Contacts.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                                            .withValue(Phone.NUMBER, tdataType.Data1)
                                            .withValue(Phone.TYPE, tdataType.Type)
                                            .withValue(Phone.LABEL, tdataType.Label)
                                            .build();
                    ops.add(op);
                }
            }
        }
        if (newEmail != null) {
            Iterator<TDataType> it = newEmail.iterator();
            while (it.hasNext()) {
                TDataType tdataType = it.next();
                if ((!foundData.contains(tdataType)) && (tdataType.Data1 != null)){
                    ContentProviderOperation op = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                            .withValue(Contacts.Data.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                                            .withValue(Contacts.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                                            .withValue(Email.DATA, tdataType.Data1)
                                            .withValue(Email.TYPE, tdataType.Type)
                                            .withValue(Email.LABEL, tdataType.Label)
                                            .build();
                    ops.add(op);
                }
            }
        }
        if (newImAddress != null) {
            Iterator<TDataType> it = newImAddress.iterator();
            while (it.hasNext()) {
                TDataType tdataType = it.next();
                if ((!foundData.contains(tdataType)) && (tdataType.Data1 != null)){
                    ContentProviderOperation op = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                            .withValue(Contacts.Data.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                                            .withValue(Contacts.Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
                                            .withValue(Im.DATA, tdataType.Data1)
                                            .withValue(Im.TYPE, tdataType.Type)
                                            .withValue(Im.LABEL, tdataType.Label)
                                            .withValue(Im.PROTOCOL, tdataType.Data5)
                                            .withValue(Im.CUSTOM_PROTOCOL, tdataType.Data6)
                                            .build();
                    ops.add(op);
                }
            }
        }
        if (newAddress != null) {
            Iterator<TDataType> it = newAddress.iterator();
            while (it.hasNext()) {
                TDataType tdataType = it.next();
                // An address is inserted when it is not found and has at least one of its six
                // parts.
                if ((!foundData.contains(tdataType)) && ((tdataType.Data1 != null) || (tdataType.Data3 != null)
                        || (tdataType.Data4 != null) || (tdataType.Data5 != null)
                        || (tdataType.Data6 != null) || (tdataType.Data7 != null))) {
                    ContentProviderOperation op = ContentProviderOperation.newInsert(addCallerIsSyncAdapter(ContactsContract.Data.CONTENT_URI))
                                            .withValue(Contacts.Data.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                                            .withValue(Contacts.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                                            .withValue(StructuredPostal.TYPE, tdataType.Type)
                                            .withValue(StructuredPostal.LABEL, tdataType.Label)
                                            .withValue(StructuredPostal.POBOX, tdataType.Data1)
                                            .withValue(StructuredPostal.STREET, tdataType.Data3)
                                            .withValue(StructuredPostal.CITY, tdataType.Data4)
                                            .withValue(StructuredPostal.REGION, tdataType.Data5)
                                            .withValue(StructuredPostal.POSTCODE, tdataType.Data6)
                                            .withValue(StructuredPostal.COUNTRY, tdataType.Data7)
                                            .build();
                    ops.add(op);
                }
            }
        }
        // Appended last, so the starred flag is written on every successful update.
        ContentProviderOperation setOp = ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(android.content.ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, a_ContactHandle.RawContactId)))
                .withValue(RawContacts.STARRED, newStarred)
                .build();
        ops.add(setOp);
        
        // Closed before the batch, since everything it was needed for has been read.
        if (contactCursor != null) {
            contactCursor.close();
        }
        try {
            // All queued changes go to the provider in one applyBatch. The update broadcast and
            // the true result follow only when it returns without an exception.
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
  
            // Send broadcast for modification
            Intent intent = new Intent(ContactAccess.ACTION_UPDATE_CONTACT, 
                    android.content.ContentUris.withAppendedId(Contacts.CONTENT_URI, a_ContactHandle.ContactId));
            sendBroadcast(intent);
            
            endOperation = true;
        } catch (Exception e) {
            Log.e("PHONEBOOK", TAG, e);
        }

        return endOperation;
    }

    /**
     * Returns a display name for the handle from the first source available: contact id, then raw
     * contact id, then lookup key. Returns null when the handle is null, has none of them, or the
     * query finds no row.
     */
    public String getName(ContactHandle a_ContactHandle) {
        
        String result = null;
        Cursor cursor = null;
        if (a_ContactHandle == null) {
            Log.w("PHONEBOOK", TAG + "getName called with an invalid ContactHandle", new Exception());
            return null;
        }
        /*
         * Use the contact id if valid, then the raw contact id, then the lookup key
         */
        if (a_ContactHandle.ContactId > 0) {
            // Ids are numbers concatenated into the selection; no arguments are bound.
            cursor = mContext.getContentResolver().query(Contacts.CONTENT_URI, new String[] { Contacts.DISPLAY_NAME },
                    Contacts._ID + "=" + a_ContactHandle.ContactId, null, null);
        } else if (a_ContactHandle.RawContactId > 0) {
            // Through the raw contact id, this reads DATA1 of the structured-name row, its display
            // name, instead of the contact's display name.
            cursor = mContext.getContentResolver().query(Data.CONTENT_URI, new String[] { Data.DATA1 },
                    Data.RAW_CONTACT_ID + "=" + a_ContactHandle.RawContactId + " AND " + Data.MIMETYPE
                            + "= '" + StructuredName.CONTENT_ITEM_TYPE + "'", null, null);
        } else if (a_ContactHandle.LookupKey != null) {
            // Contacts.getLookupUri with 0 as contact id builds a lookup URI carrying the key; the
            // provider resolves the contact from it.
            Uri uri = Contacts.getLookupUri(0, a_ContactHandle.LookupKey);
            cursor = mContext.getContentResolver().query(uri, new String[] { Contacts.DISPLAY_NAME }, null, null, null);
        } else {
            Log.w("PHONEBOOK", TAG + "getName called with an invalid ContactHandle", new Exception());
            return null;
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first row is used when several match.
                result = cursor.getString(0);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Capability flags: this implementation reads and writes structured names, structured
     * addresses and several notes per contact.
     */
    public boolean supportStructuredName() {
        return true;
    }

    public boolean supportStructuredPostal() {
        return true;
    }

    public boolean supportMultiNotes() {
        return true;
    }

    /**
     * Starts an asynchronous contact-list query under a_Token; mNativeQueryHandler delivers the
     * result together with a_Cookie.
     */
    public void startContactListQuery(int a_Token, Object a_Cookie, String a_Filter) {

        if (mNativeQueryHandler == null) {
            mNativeQueryHandler = new ContactAccess.ASyncQueryHandler(mContext);
        } else {
            // Cancels a pending query with the same token first, so only the latest request for
            // that token reports back.
            mNativeQueryHandler.cancelOperation(a_Token);
        }

        if (a_Filter == null || a_Filter.length() == 0) {
            // Without a filter, every contact is listed, sorted by display name with the locale's
            // collation.
            mNativeQueryHandler.startQuery(a_Token, a_Cookie, Contacts.CONTENT_URI, CONTACTS_PROJECTION, null, null,
                    Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        } else {
            // A non-empty filter goes through CONTENT_FILTER_URI, URI-encoded, so the provider
            // does the name matching.
            Uri uri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(a_Filter));

            mNativeQueryHandler.startQuery(a_Token, a_Cookie, uri, CONTACTS_PROJECTION, null, null,
                    Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        }
    }
    
    /**
     * Appends a condition requiring, for each position i, that the lower-cased character i+1 of
     * columnName be one of the characters in matchingCharacters[i]. Example: [['a','b','c'],
     * ['d','e','f']] on DATA3 appends '(LOWER(SUBSTR(data3,1,1)) IN ('a', 'b', 'c') AND
     * LOWER(SUBSTR(data3,2,1)) IN ('d', 'e', 'f'))'. Returns sb for chaining.
     */
    private StringBuilder createMatchNameWhereClause(StringBuilder sb, ArrayList<char[]> matchingCharacters, String columnName) {

        int nbCharToMatch = matchingCharacters.size();
        sb.append("(");
        for (int i = 0; i < nbCharToMatch; i++) {
            sb.append("LOWER(SUBSTR(").append(columnName);
            // SQL substr positions start at 1, hence i + 1.
            sb.append(",").append(i + 1).append(",1)) IN (");
            char[] tab = matchingCharacters.get(i);
            for (int j = 0; j < tab.length; j++) {
                sb.append("'").append(tab[j]).append("'");
                if (j + 1 < tab.length) {
                    sb.append(", ");
                }
            }
            sb.append(")");
            if (i + 1 < nbCharToMatch) {
                sb.append(" AND ");
            }
        }
        sb.append(")");
        return sb;
    }
    
    /**
     * Two-stage search over data rows. First it finds structured-name rows whose family name
     * (DATA3) or given name (DATA2) starts with the character sets. Then it fetches phone rows
     * that are either the primary phone of those contacts or whose number starts with
     * matchingNumber. mergeNameAndPhoneCursor builds the returned cursor from both.
     */
    public Cursor getFilteredContactList(ArrayList<char[]> matchingCharacters, char[] matchingNumber) {
        
        // Where clause
        StringBuilder where = new StringBuilder("");
        // With no character sets the name query has no extra condition, so every structured-name
        // row comes back and every named contact takes part.
        if(matchingCharacters != null && matchingCharacters.size() > 0) {
        	where.append(" AND (");
            // Family name and given name are tried as alternatives, joined with OR inside one
            // group.
            createMatchNameWhereClause(where, matchingCharacters, Contacts.Data.DATA3);
            where.append(" OR ");
            createMatchNameWhereClause(where, matchingCharacters, Contacts.Data.DATA2);
            where.append(")");
        }
        
        if(AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "startFilteredContactListQuery, where = " + where.toString());
        }
        
        // Search for contact first
        Cursor curName = mContext.getContentResolver().query(Data.CONTENT_URI, 
                new String[]{Data.CONTACT_ID, Contacts.DISPLAY_NAME, Contacts.STARRED, Contacts.PHOTO_ID}, Contacts.Data.MIMETYPE
                + "=?" + where.toString(), new String[]{StructuredName.CONTENT_ITEM_TYPE}, 
                Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        where.delete(0, where.length());
        // The where builder is reused for the phone query. With names found it opens ' AND (' and
        // lists their contact ids for primary phones. Example with contacts 5 and 9 and a number:
        // ' AND (is_primary=1 AND contact_id IN (5,9) OR (REPLACE(...) LIKE ?))'. AND binds before
        // OR, so this selects matched contacts' primary phones or numbers with the prefix.
        if(curName.getCount() > 0) {
            where.append(" AND (");
            
            // Primary contact      
            where.append(Contacts.Data.IS_PRIMARY).append("=1 AND ").append(Data.CONTACT_ID).append(" IN (");
            // Walks from before the first row; isLast keeps the comma off the final id.
            while(curName.moveToNext()) {
                where.append(curName.getLong(0));
                if(!curName.isLast()) {
                    where.append(",");
                }
            }
            where.append(")");
        }
        // Without a number only the mime type is bound; with one, the prefix pattern is added as
        // the second argument.
        String[] phoneSelectionArgs = new String[]{Phone.CONTENT_ITEM_TYPE};
        if(matchingNumber != null && matchingNumber.length > 0) {
            if(curName.getCount() > 0) {
                where.append(" OR (");
            }
            else {
                where.append(" AND (");
            }
            // Normalize phone to add more chance to find something!
            where.append("REPLACE(REPLACE(REPLACE(").append(Contacts.Data.DATA1).append(", ' ', ''), '-', ''), '.', '') LIKE ?)");
            // Spaces, dashes and dots are stripped from the stored number, which must then start
            // with the digits: '0612' matches a stored '06 12 34'.
            phoneSelectionArgs = new String[]{Phone.CONTENT_ITEM_TYPE, new String(matchingNumber) + "%"};
        }
        // Closes the group opened for the name ids.
        if(curName.getCount() > 0) {
            where.append(")");
        }
        
        if(AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "startFilteredContactListQuery, where = " + where.toString());
        }

        // Sorted by name and, within a name, primary phone first.
        Cursor curPhone = mContext.getContentResolver().query(Data.CONTENT_URI, 
                new String[]{Data.CONTACT_ID, Contacts.DISPLAY_NAME, Contacts.STARRED, Contacts.PHOTO_ID, Contacts.Data.DATA1, Contacts.Data.DATA2, 
                    Contacts.Data.DATA3, Contacts.Data._ID}, Contacts.Data.MIMETYPE
                + "=?" + where.toString(), phoneSelectionArgs, 
                Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC, " + Contacts.Data.IS_PRIMARY + " DESC");
      
        MatrixCursor mx = mergeNameAndPhoneCursor(curName, curPhone);
        
        // Both source cursors are closed right after merging, so mergeNameAndPhoneCursor must copy
        // what it needs before returning.
        if(curName != null) {
            curName.close();
        }
        if(curPhone != null) {
            curPhone.close();
        }
        
        return mx;
    }
    
    /**
     * Cancels the pending asynchronous query for the token; before the handler exists there is
     * nothing to cancel.
     */
    public void cancelOperation(int a_Token) {

        if (mNativeQueryHandler != null) {
            mNativeQueryHandler.cancelOperation(a_Token);
        }
    }

    /**
     * Synchronous form of startContactListQuery, returning the cursor, which the caller must
     * close.
     */
    public Cursor queryContactList(String a_Filter) {

        if (a_Filter == null || a_Filter.length() == 0) {
            return mContext.getContentResolver().query(Contacts.CONTENT_URI, CONTACTS_PROJECTION, null, null,
                    Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        } else {
            Uri uri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(a_Filter));

            return mContext.getContentResolver().query(uri, CONTACTS_PROJECTION, null, null,
                    Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        }
    }

    /**
     * Builds a contact id query from filter codes. Starred, most-frequently-used and from-contact
     * each add 'column>?', joined by AND, and take their argument from a_SelectionArgs in the same
     * order. FILTER_GROUP_MY_CONTACTS switches the URI to that group. An unknown code returns
     * null. Only the _ID column is returned.
     */
    public Cursor queryContactList(int[] a_Selection, String[] a_SelectionArgs, int a_SortOrder) {
        StringBuilder selection = new StringBuilder();
        String sortOrder = null;
        Uri uri = Contacts.CONTENT_URI;

        // A null selection is treated as an empty one, leaving no conditions.
        for (int select : (a_Selection == null ? new int[0] : a_Selection)) {
            switch (select) {
            case FILTER_GROUP_MY_CONTACTS:
                uri = Uri.withAppendedPath(Contacts.CONTENT_GROUP_URI, GROUP_NAME_MY_CONTACTS);
                break;

            case FILTER_GROUP_STARRED:
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                selection.append(Contacts.STARRED);
                // '>?' needs a matching entry in a_SelectionArgs; for starred, an argument of '0'
                // selects starred contacts.
                selection.append(">?");
                break;

            case FILTER_GROUP_MOST_FREQUENTLY_USED:
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                selection.append(Contacts.TIMES_CONTACTED);
                selection.append(">?");
                break;

            case FILTER_GROUP_FROM_CONTACT:
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                selection.append(Contacts._ID);
                selection.append(">?");
                break;

            default:
                return null;
            }
        }

        // 0 orders by times contacted; 1 also breaks ties by last contact time; 2 or any other
        // value leaves the ordering to the provider.
        switch (a_SortOrder) {
        case 0:
            sortOrder = Contacts.TIMES_CONTACTED + " DESC";
            break;

        case 1:
            sortOrder = Contacts.TIMES_CONTACTED + " DESC, " + Contacts.LAST_TIME_CONTACTED + " DESC";
            break;

        case 2:
            sortOrder = null;
            break;

        default:
            break;
        }

        // An empty selection string is passed when no condition was added, which matches every
        // contact.
        return mContext.getContentResolver().query(uri, new String[] { Contacts._ID }, selection.toString(),
                a_SelectionArgs, sortOrder);
    }

    /**
     * Deletes the field row at a_FieldUri in sync-adapter mode. Returns false only when the batch
     * throws, so deleting a row that no longer exists still returns true.
     */
    public boolean deleteField(int a_Kind, Uri a_FieldUri) {
        boolean result;
        
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapter(a_FieldUri)).build());
        
        try {
            mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            result = true;
        } catch (Exception e) {
            Log.e("PHONEBOOK", TAG, e);
            result = false;
        }
        
        return result;
    }

    /**
     * Inserts one data row for the handle's raw contact and returns the new row's URI, or null on
     * failure or an unknown kind. Type is written as given, without toNativeType, so the field
     * must already hold native values. Postal fields use the TDataType layout: Data1 PO box, Data3
     * street, Data4 city, Data5 region, Data6 postcode, Data7 country. IM fields take protocol and
     * custom protocol from Data5 and Data6.
     */
    public Uri addField(ContactHandle a_ContactHandle, ContactField a_FieldValues) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        Uri uri = null;
        // A null handle is only logged, in debug builds, and null is returned.
        if (a_ContactHandle == null) {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBOOK", TAG  + "manageField a_ContactHandle null");
            }
        } else {
            switch(a_FieldValues.Kind) {
            case KIND_PHONE: /* phone */
                // Custom phone, email and organization types also store the label; other types
                // leave LABEL unset.
                if (a_FieldValues.Type == Phone.TYPE_CUSTOM) {
                    ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI))
                            .withValue(Phone.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                            .withValue(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                            .withValue(Phone.NUMBER, a_FieldValues.Data1)
                            .withValue(Phone.TYPE, a_FieldValues.Type)
                            .withValue(Phone.LABEL, a_FieldValues.Label)
                            .withValue(Data.IS_PRIMARY, (a_FieldValues.IsPrimary) ? 1 : 0).build());
                }
                else {
                    ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI))
                            .withValue(Phone.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                            .withValue(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                            .withValue(Phone.NUMBER, a_FieldValues.Data1)
                            .withValue(Phone.TYPE, a_FieldValues.Type)
                            .withValue(Data.IS_PRIMARY, (a_FieldValues.IsPrimary) ? 1 : 0).build());
                }
                break;
            case KIND_NAME: /* name */
                ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI))
                        .withValue(StructuredName.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                        .withValue(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.FAMILY_NAME, a_FieldValues.Data3)
                        .withValue(StructuredName.GIVEN_NAME, a_FieldValues.Data2)
                        .withValue(StructuredName.MIDDLE_NAME, a_FieldValues.Data5)
                        .withValue(StructuredName.PREFIX, a_FieldValues.Data4)
                        .withValue(StructuredName.SUFFIX, a_FieldValues.Data6)
                        .build());
                break;
            case KIND_EMAIL: /* email */
                if (a_FieldValues.Type == Email.TYPE_CUSTOM) {
                    ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI))
                            .withValue(Email.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                            .withValue(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                            .withValue(Email.DATA, a_FieldValues.Data1)
                            .withValue(Email.TYPE, a_FieldValues.Type)
                            .withValue(Email.LABEL, a_FieldValues.Label)
                            .withValue(Data.IS_PRIMARY, (a_FieldValues.IsPrimary) ? 1 : 0).build());
                }
                else {
                    ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI))
                            .withValue(Email.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                            .withValue(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                            .withValue(Email.DATA, a_FieldValues.Data1)
                            .withValue(Email.TYPE, a_FieldValues.Type)
                            .withValue(Data.IS_PRIMARY, (a_FieldValues.IsPrimary) ? 1 : 0).build());
                }
                break;
            case KIND_ORGANIZATION: /* organization */
                if (a_FieldValues.Type == Organization.TYPE_CUSTOM) {
                    ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI))
                            .withValue(Organization.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                            .withValue(Organization.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                            .withValue(Organization.COMPANY, a_FieldValues.Data1)
                            .withValue(Organization.TITLE, a_FieldValues.Data2)
                            .withValue(Organization.TYPE, a_FieldValues.Type)
                            .withValue(Organization.LABEL, a_FieldValues.Label)
                            .withValue(Data.IS_PRIMARY, (a_FieldValues.IsPrimary) ? 1 : 0).build());
                }
                else {
                    ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI))
                            .withValue(Organization.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                            .withValue(Organization.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                            .withValue(Organization.COMPANY, a_FieldValues.Data1)
                            .withValue(Organization.TITLE, a_FieldValues.Data2)
                            .withValue(Data.IS_PRIMARY, (a_FieldValues.IsPrimary) ? 1 : 0).build());
                }
                break;
            case KIND_POSTAL: /* address */
                ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI))
                        .withValue(StructuredPostal.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                        .withValue(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(StructuredPostal.TYPE, a_FieldValues.Type)
                        .withValue(StructuredPostal.LABEL, a_FieldValues.Label)
                        .withValue(StructuredPostal.POBOX, a_FieldValues.Data1)
                        .withValue(StructuredPostal.STREET, a_FieldValues.Data3)
                        .withValue(StructuredPostal.CITY, a_FieldValues.Data4)
                        .withValue(StructuredPostal.REGION, a_FieldValues.Data5)
                        .withValue(StructuredPostal.POSTCODE, a_FieldValues.Data6)
                        .withValue(StructuredPostal.COUNTRY, a_FieldValues.Data7)
                        .withValue(Data.IS_PRIMARY, (a_FieldValues.IsPrimary) ? 1 : 0).build());
                break;
            case KIND_NOTE: /* note */
                ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI))
                        .withValue(Note.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                        .withValue(Note.MIMETYPE, Note.CONTENT_ITEM_TYPE)
                        .withValue(Note.NOTE, a_FieldValues.Data1)
                        .build());
                break;
            case KIND_NICKNAME: /* nickname */
                ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI))
                        .withValue(ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                        .withValue(ContactsContract.CommonDataKinds.Nickname.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, a_FieldValues.Data1)
                        .build());
                break;
            case KIND_IM: /* im */
                ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI))
                        .withValue(Im.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                        .withValue(Im.MIMETYPE, Im.CONTENT_ITEM_TYPE)
                        .withValue(Im.DATA, a_FieldValues.Data1)
                        .withValue(Im.TYPE, a_FieldValues.Type)
                        .withValue(Im.LABEL, a_FieldValues.Label)
                        .withValue(Im.PROTOCOL, a_FieldValues.Data5)
                        .withValue(Im.CUSTOM_PROTOCOL, a_FieldValues.Data6)
                        .withValue(Data.IS_PRIMARY, (a_FieldValues.IsPrimary) ? 1 : 0).build());
                break;
            case KIND_PHOTO: /* photo */
                ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI))
                        .withValue(Photo.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                        .withValue(Photo.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                        .withValue(Photo.PHOTO, a_FieldValues.Blob)
                        .build());
                break;
            case KIND_WEBSITE: /* url */
                ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI))
                        .withValue(Website.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                        .withValue(Website.MIMETYPE, Website.CONTENT_ITEM_TYPE)
                        .withValue(Website.URL, a_FieldValues.Data1)
                        .build());
                break;
            case KIND_BIRTHDAY: /* birthday */
                ops.add(ContentProviderOperation.newInsert(addCallerIsSyncAdapter(Data.CONTENT_URI))
                        .withValue(Event.RAW_CONTACT_ID, a_ContactHandle.RawContactId)
                        .withValue(Event.MIMETYPE, Event.CONTENT_ITEM_TYPE)
                        .withValue(Event.START_DATE, a_FieldValues.Data1)
                        .withValue(Event.TYPE, Event.TYPE_BIRTHDAY)
                        .build());
                break;
            case KIND_RINGTONE:
                break;
            default:
                return null;
            }
            
            try {
                ContentProviderResult[] patchResult = mContext.getContentResolver().
                    applyBatch(ContactsContract.AUTHORITY, ops);
                // The batch holds one insert, so result 0 is the new data row's URI.
                uri = patchResult[0].uri;
            } catch (Exception e) {
                Log.e("PHONEBOOK", TAG
                        , e);
            }            
        }
        
        return uri;
    }

    /**
     * Writes a field's values back to the row at its FieldUri, converting Type with toNativeType.
     * The layouts match what ContactField20 reads, so a field read by getFields can be edited and
     * passed straight here. Unknown kinds return false without touching the provider; otherwise
     * the result tells whether the batch ran without an exception.
     */
    public boolean updateField(ContactField a_FieldValues) {
        boolean result;
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        switch(a_FieldValues.Kind) {
        case KIND_PHONE: /* phone */
            // The custom test uses this library's TYPE_CUSTOM, since Type is converted below.
            if (a_FieldValues.Type == TYPE_CUSTOM) {
                ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
                        .withValue(Phone.NUMBER, a_FieldValues.Data1)
                        .withValue(Phone.LABEL, a_FieldValues.Label)
                        .withValue(Phone.TYPE, toNativeType(KIND_PHONE, a_FieldValues.Type))
                        .withValue(Data.IS_PRIMARY, (a_FieldValues.IsPrimary) ? 1 : 0).build());
            }
            else {
                ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
                        .withValue(Phone.NUMBER, a_FieldValues.Data1)
                        .withValue(Phone.TYPE, toNativeType(KIND_PHONE, a_FieldValues.Type))
                        .withValue(Data.IS_PRIMARY, (a_FieldValues.IsPrimary) ? 1 : 0).build());
            }
            break;
        case KIND_NAME: /* name */
            ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
                    .withValue(StructuredName.FAMILY_NAME, a_FieldValues.Data3)
                    .withValue(StructuredName.GIVEN_NAME, a_FieldValues.Data2)
                    .withValue(StructuredName.MIDDLE_NAME, a_FieldValues.Data5)
                    .withValue(StructuredName.PREFIX, a_FieldValues.Data4)
                    .withValue(StructuredName.SUFFIX, a_FieldValues.Data6)
                    .build());
            break;
        case KIND_EMAIL: /* email */
            if (a_FieldValues.Type == TYPE_CUSTOM) {
                ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
                        .withValue(Email.DATA, a_FieldValues.Data1)
                        .withValue(Email.LABEL, a_FieldValues.Label)
                        .withValue(Email.TYPE, toNativeType(KIND_EMAIL, a_FieldValues.Type))
                        .withValue(Data.IS_PRIMARY, (a_FieldValues.IsPrimary) ? 1 : 0).build());
            }
            else {
                ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
                        .withValue(Email.DATA, a_FieldValues.Data1)
                    .withValue(Email.TYPE, toNativeType(KIND_EMAIL, a_FieldValues.Type))
                    .withValue(Data.IS_PRIMARY, (a_FieldValues.IsPrimary) ? 1 : 0).build());
            }
            break;
        case KIND_ORGANIZATION: /* organization */
            if (a_FieldValues.Type == TYPE_CUSTOM) {
                ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
                        .withValue(Organization.COMPANY, a_FieldValues.Data1)
                        .withValue(Organization.TITLE, a_FieldValues.Data2)
                        .withValue(Organization.LABEL, a_FieldValues.Label)
                        .withValue(Organization.TYPE, toNativeType(KIND_ORGANIZATION, a_FieldValues.Type))
                        .withValue(Data.IS_PRIMARY, (a_FieldValues.IsPrimary) ? 1 : 0).build());
            }
            else {
                ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
                        .withValue(Organization.COMPANY, a_FieldValues.Data1)
                        .withValue(Organization.TITLE, a_FieldValues.Data2)
                        .withValue(Organization.TYPE, toNativeType(KIND_ORGANIZATION, a_FieldValues.Type))
                        .withValue(Data.IS_PRIMARY, (a_FieldValues.IsPrimary) ? 1 : 0).build());
            }
            break;
        case KIND_POSTAL: /* address */
            // Postal follows ContactField20's layout: Data2 street, Data3 PO box, Data5 city,
            // Data6 region, Data7 postcode, Data8 country. Data1, the formatted address, is not
            // written.
            ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
                    .withValue(StructuredPostal.POBOX, a_FieldValues.Data3)
                    .withValue(StructuredPostal.STREET, a_FieldValues.Data2)
                    .withValue(StructuredPostal.CITY, a_FieldValues.Data5)
                    .withValue(StructuredPostal.REGION, a_FieldValues.Data6)
                    .withValue(StructuredPostal.POSTCODE, a_FieldValues.Data7)
                    .withValue(StructuredPostal.COUNTRY, a_FieldValues.Data8)
                    .withValue(StructuredPostal.TYPE, toNativeType(KIND_POSTAL, a_FieldValues.Type))
                    .withValue(StructuredPostal.LABEL, a_FieldValues.Label)
                    .withValue(Data.IS_PRIMARY, (a_FieldValues.IsPrimary) ? 1 : 0).build());
            break;
        case KIND_NOTE: /* note */
            ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
                    .withValue(Note.NOTE, a_FieldValues.Data1)
                    .build());
            break;
        case KIND_NICKNAME: /* nickname */
            ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
                    .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, a_FieldValues.Data1)
                    .build());
            break;
        case KIND_IM: /* im */
            // Protocol is converted from this library's value, and Data3 carries the custom
            // protocol name, as ContactField20 sets them.
            ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
                    .withValue(Im.DATA, a_FieldValues.Data1)
                    .withValue(Im.TYPE, toNativeType(KIND_IM, a_FieldValues.Type))
                    .withValue(Im.LABEL, a_FieldValues.Label)
                    .withValue(Im.PROTOCOL, toNativeProtocol(a_FieldValues.Protocol))
                    .withValue(Im.CUSTOM_PROTOCOL, a_FieldValues.Data3)
                    .withValue(Data.IS_PRIMARY, (a_FieldValues.IsPrimary) ? 1 : 0)
                    .withValue(Data.IS_PRIMARY, (a_FieldValues.IsPrimary) ? 1 : 0).build());
            break;
        case KIND_PHOTO: /* photo */
            ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
                    .withValue(Photo.PHOTO, a_FieldValues.Blob)
                    .build());
            break;
        case KIND_WEBSITE: /* url */
            ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
                    .withValue(Website.URL, a_FieldValues.Data1)
                    .build());
            break;
        case KIND_BIRTHDAY: /* birthday */
            ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
                    .withValue(Event.START_DATE, a_FieldValues.Data1)
                    .withValue(Event.TYPE, Event.TYPE_BIRTHDAY)
                    .build());
            break;
        case KIND_RINGTONE: /* ringtone */
            // Writes contact-level columns to FieldUri, which must then address a row carrying
            // them; setting a ringtone also clears send-to-voicemail.
            ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
                    .withValue(Contacts.CUSTOM_RINGTONE, a_FieldValues.Data1)
                    .withValue(Contacts.SEND_TO_VOICEMAIL, 0)
                    .build());
            break;
        case KIND_VOICEMAIL: /* send to voicemail */
            // Data1 must hold a decimal integer. It is parsed while the operation is built, before
            // the try, so a bad value throws to the caller.
            ops.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapter(a_FieldValues.FieldUri))
                    .withValue(Contacts.SEND_TO_VOICEMAIL, Integer.valueOf(a_FieldValues.Data1))
                    .build());
            break;
        default:
            return false;
        }

        // Exceptions from applyBatch are logged and reported as false.
        try {
            mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            result = true;
        } catch (Exception e) {
            Log.e("PHONEBOOK", TAG, e);
            result = false;
        }
        
        return result;
    }

    /**
     * Updates a kind's value on the raw contact named by RawContactId, without a FieldUri. Each
     * update matches every row of that kind for the raw contact, not just the first. Nickname and
     * photo insert a row when none was updated; the name case only updates. Returns true for these
     * three kinds and false for others, and broadcasts an update on the contact URI.
     */
    public boolean updateFirstField(ContactField a_FieldValues) {
        boolean bUpdated;
        
        ContactHandle contactHandle;
        switch (a_FieldValues.Kind) {
        case KIND_NAME: /* name */
            // Only given and family names are written; other name parts keep their stored values.
            ContentValues values = new ContentValues(2);
            values.put(StructuredName.GIVEN_NAME, a_FieldValues.Data2);
            values.put(StructuredName.FAMILY_NAME, a_FieldValues.Data3);

            // Plain Data URI, not sync-adapter mode, so the provider handles this as an ordinary
            // edit.
            mContext.getContentResolver().update(Data.CONTENT_URI, values, Contacts.Data.RAW_CONTACT_ID + "=? AND "
                    + Contacts.Data.MIMETYPE + "=?", new String[] { String.valueOf(a_FieldValues.RawContactId),
                    StructuredName.CONTENT_ITEM_TYPE });
            bUpdated = true;
            contactHandle = ContactAccessFactory.create(mContext, -1, a_FieldValues.RawContactId);
            
            // The broadcast URI comes from a handle built from the raw contact id, with -1 as
            // contact id.
            sendBroadcast(new Intent(ContactAccess.ACTION_UPDATE_CONTACT).setData(contactHandle.getContactBasedUri()));
            break;

        case KIND_NICKNAME: /* nickname */
            values = new ContentValues(1);
            values.put(Nickname.NAME, a_FieldValues.Data1);

                int updated = mContext.getContentResolver().update(Data.CONTENT_URI, values, Contacts.Data.RAW_CONTACT_ID
                        + "=? AND " + Contacts.Data.MIMETYPE + "=?",
                        new String[] { String.valueOf(a_FieldValues.RawContactId), Nickname.CONTENT_ITEM_TYPE });
            
            if (updated == 0)
              {
                // The update matched nothing, so the same values plus mime type and raw contact id
                // make up a new row.
                values.put(Contacts.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
                values.put(Contacts.Data.RAW_CONTACT_ID, a_FieldValues.RawContactId);
            mContext.getContentResolver().insert(Data.CONTENT_URI, values);
              }
            bUpdated = true;
            contactHandle = ContactAccessFactory.create(mContext, -1, a_FieldValues.RawContactId);
            
            sendBroadcast(new Intent(ContactAccess.ACTION_UPDATE_CONTACT).setData(contactHandle.getContactBasedUri()));
            break;

        case KIND_PHOTO: /* photo */
            values = new ContentValues(1);
            values.put(Photo.PHOTO, a_FieldValues.Blob);

            updated = mContext.getContentResolver().update(Data.CONTENT_URI, values,
                    Contacts.Data.RAW_CONTACT_ID + "=? AND " + Contacts.Data.MIMETYPE + "=?",
                    new String[] { String.valueOf(a_FieldValues.RawContactId), Photo.CONTENT_ITEM_TYPE });

            if (updated == 0) {
                values.put(Contacts.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
                values.put(Contacts.Data.RAW_CONTACT_ID, a_FieldValues.RawContactId);
                mContext.getContentResolver().insert(Data.CONTENT_URI, values);
              }
              bUpdated = true;
            contactHandle = ContactAccessFactory.create(mContext, -1, a_FieldValues.RawContactId);

        sendBroadcast(new Intent(ContactAccess.ACTION_UPDATE_CONTACT).setData(contactHandle.getContactBasedUri()));
            break;

        default:
            bUpdated = false;
            if(AppConfig.DEBUG) {
              Log.e("PHONEBOOK", TAG + "updateFirstField FIELD NOT MANAGED");
            }
            break;
        }
        return bUpdated;
    }

    /**
     * Starts an asynchronous contact list for a filter under a_Token; the cookie passed on is
     * null, not a_Cookie. a_OrderBy is appended straight after the sort expression, so it must
     * begin with its own separator, for example ', starred DESC'.
     */
    public void getContactsOfGroup(int a_Token, Object a_Cookie, int a_Filter, String a_GroupName, String a_OrderBy) {
        String where;
        String[] selectionArgs;
        
        if(AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "getContactOfGroup, filter=" + a_Filter + ", gp name=" + a_GroupName);
        }

        // Default columns; the most-frequently-used and birthday cases replace them.
        String[] projection = CONTACTS_PROJECTION;
        
        String sortOrder = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

        // Appended after the name order, so it only decides between rows with equal names.
        if (a_OrderBy != null) {
            sortOrder = sortOrder + a_OrderBy;
        }

        if (mNativeQueryHandler == null) {
            mNativeQueryHandler = new ContactAccess.ASyncQueryHandler(mContext);
        } else {
            // A pending query for the same token is cancelled, so only the latest reports back.
            mNativeQueryHandler.cancelOperation(a_Token);
        }

        Uri uri;

        switch (a_Filter) {
        // Contacts that have at least one phone number.
        case FILTER_GROUP_WITH_PHONES: /* contacts with phone number */
            mNativeQueryHandler.startQuery(a_Token, null, ContactsContract.Contacts.CONTENT_URI, projection,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1", null, sortOrder);
            break;

        case FILTER_GROUP_MY_CONTACTS: /* my contacts */
            // The group is selected by URI path, so no selection is needed.
            uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_GROUP_URI, GROUP_NAME_MY_CONTACTS);

            mNativeQueryHandler.startQuery(a_Token, null, uri, projection, null, null, sortOrder);
            break;

        case FILTER_GROUP_STARRED: /* starred contacts */
            mNativeQueryHandler.startQuery(a_Token, null, ContactsContract.Contacts.CONTENT_URI, projection,
                    ContactsContract.Contacts.STARRED + "=1", null, sortOrder);
            break;

        case FILTER_GROUP_USER: /* user group */
            // User groups are addressed by title appended to CONTENT_GROUP_URI.
            uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_GROUP_URI, a_GroupName);

            mNativeQueryHandler.startQuery(a_Token, null, uri, projection, null, null, sortOrder);
            break;

        case FILTER_GROUP_MOST_FREQUENTLY_USED: /* most frequently contacted */
            // Index 8 is TIMES_CONTACTED (CONTACT_LIST_TIMES_CONTACTED); indexes 0 to 3 match
            // CONTACTS_PROJECTION, and 4 to 7 repeat _ID.
            projection = new String[] {
                    Contacts._ID, 
                    Contacts.DISPLAY_NAME, 
                    Contacts.STARRED, 
                    Contacts.PHOTO_ID, 
                    Contacts._ID, 
                    Contacts._ID, 
                    Contacts._ID, 
                    Contacts._ID, 
                    Contacts.TIMES_CONTACTED
                };
            // Sort and selection replace the name ordering: only contacts contacted at least once,
            // most frequent first.
            sortOrder = Contacts.TIMES_CONTACTED + " DESC";
            if (a_OrderBy != null) {
                sortOrder = sortOrder + a_OrderBy;
            }

            mNativeQueryHandler.startQuery(a_Token, null, ContactsContract.Contacts.CONTENT_URI, projection,
                    Contacts.TIMES_CONTACTED + ">0", null, sortOrder);
            break;
            
        case FILTER_BIRTHDAYS: /* birthdays */
            where = Event.MIMETYPE + " = ? and " + Event.TYPE + " = ? and length(" + Event.START_DATE + ") = 10 ";
            // Only birthdays ten characters long, YYYY-MM-DD, are kept, which is the shape
            // BIRTHDAY_ORDER_BY's substr needs; a_OrderBy is not applied in this case.
            selectionArgs = new String[] {
                    Event.CONTENT_ITEM_TYPE, String.valueOf(Event.TYPE_BIRTHDAY)
            };

            // The birthday list reads the contact id, name, starred flag, date and photo id.
            projection = new String[] { Data.CONTACT_ID, Contacts.DISPLAY_NAME, Contacts.STARRED, Event.START_DATE, Data._ID, Contacts.PHOTO_ID };
            // Queries data rows, not contacts, so a contact with two birthday rows appears twice.
            mNativeQueryHandler.startQuery(a_Token, null, ContactsContract.Data.CONTENT_URI, projection, where, selectionArgs,
                    BIRTHDAY_ORDER_BY + " ASC");
            break;
            
        default:
            // Unknown filters list every contact in name order.
            mNativeQueryHandler.startQuery(a_Token, null, ContactsContract.Contacts.CONTENT_URI, projection, null, null,
                    sortOrder);
            break;
        }
    }

    /**
     * Returns group titles, optionally without the My Contacts and starred groups. With neither
     * flag set, the selection is empty and there are no arguments, which matches every group.
     */
    public Cursor getGroups(boolean excludeMyContacts, boolean excludeStarred) {
        StringBuilder selection = new StringBuilder();
        List<String> selectionArgs = new ArrayList<String>(2);

        if (excludeMyContacts) {
            selection.append(ContactsContract.Groups.TITLE + " != ?");
            selectionArgs.add(GROUP_NAME_MY_CONTACTS);
        }

        if (excludeStarred) {
            if (excludeMyContacts) {
                // The two exclusions are joined by AND, so a title must differ from both.
                selection.append(" and ");
            }

            selection.append(ContactsContract.Groups.TITLE + " != ?");
            selectionArgs.add(GROUP_NAME_STARRED);
        }

        // toArray gives a zero-length array when no exclusion applies.
        return mContext.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, GROUPS_PROJECTION,
                selection.toString(), selectionArgs.toArray(new String[selectionArgs.size()]), null);
    }

    /**
     * Reads the raw contact's starred column; a missing row or cursor counts as not starred.
     */
    public boolean isStarred(ContactHandle a_ContactHandle) {

        int nStarred = 0;
        Assert.assertNotNull(a_ContactHandle);

        Cursor contactCursor = mContext.getContentResolver().query(a_ContactHandle.getRawContactBasedUri(),
                new String[] { ContactsContract.RawContacts.STARRED }, null, null, null);

        if (contactCursor != null) {
            if (contactCursor.moveToFirst()) {
                nStarred = contactCursor.getInt(0);
            }
            contactCursor.close();
        }

        return nStarred > 0;
    }

    public boolean setStarred(ContactHandle a_ContactHandle, boolean a_Favorite) {

        boolean result;

        // A null handle, or one without a positive raw contact id, is rejected without a query.
        if ((a_ContactHandle == null) || (a_ContactHandle.RawContactId <= 0)) {
            result = false;
        } else {
            ContentValues values = new ContentValues(1);
            // Stored as 1 or 0 in the raw contact's starred column.
            values.put(ContactsContract.RawContacts.STARRED, (a_Favorite ? 1l : 0l));

            // True only when exactly one raw contact row was updated.
            result = (mContext.getContentResolver().update(a_ContactHandle.getRawContactBasedUri(), values, null,
                    null) == 1);
        }

        return result;
    }

    /**
     * Finds the contact for a phone number through PhoneLookup. Returns a new empty handle when
     * the number is empty or '-1' or nothing matches. Otherwise it returns a handle with the
     * contact id and lookup key of the first match.
     */
    public ContactHandle getContactHandleWithPhoneNumber(String a_Number) {
        ContactHandle oContactIds;

        if(AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "getContactHandleWithPhoneNumber a_Number " + a_Number);
        }

        oContactIds = ContactAccessFactory.createEmpty();
        
        // '-1' is treated like an empty number.
        if (TextUtils.isEmpty(a_Number) || a_Number.equals("-1")) {
            return  oContactIds;
        }
        
        // The number is URI-encoded into PhoneLookup's filter path.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(a_Number));
        Cursor oCursor = mContext.getContentResolver().query(uri, new String[] { PhoneLookup._ID,
                                                                                 PhoneLookup.LOOKUP_KEY,
                                                                                 PhoneLookup.DISPLAY_NAME}, null, null, null);

        if (oCursor != null) {
            if (!oCursor.moveToFirst()) {
                oCursor.close();
                return oContactIds;
            }
            oContactIds.ContactId = oCursor.getLong(0);
            oContactIds.LookupKey = oCursor.getString(1);
            // The lookup result has no raw contact id; setRawContactId is called after the context
            // is set.
            oContactIds.setContext(mContext, false);
            oContactIds.setRawContactId();
            oCursor.close();
        }

        return oContactIds;
    }

    /**
     * Finds a contact whose stored number ends with a_Number, ignoring spaces and dashes in the
     * stored value: '1234' matches '+99 12-34'. The selection has no mime-type condition, so any
     * data row whose DATA1 ends that way matches. Without a match it returns the shared
     * mEmptyContactHandle, which callers must not modify.
     */
    public ContactHandle getContactHandleWithPhoneNoPrefix(String a_Number) {
        ContactHandle oContactIds;

        oContactIds = mEmptyContactHandle;
        
        if (TextUtils.isEmpty(a_Number) || a_Number.equals("-1")) {
            return  oContactIds;
        }
        
        Cursor phonesCursor = mContext.getContentResolver().query(Data.CONTENT_URI, 
                new String[]{Data.CONTACT_ID, Contacts.Data.RAW_CONTACT_ID, Data.LOOKUP_KEY}, 
                " replace(replace(data1, ' ', ''), '-', '') LIKE ?",
                new String[] { "%" + a_Number }, null);
        if(phonesCursor != null) {
            if(phonesCursor.moveToFirst()) {
                // A fresh handle is made only on a match, so the shared empty handle is not
                // written to.
                oContactIds = ContactAccessFactory.createEmpty();
                oContactIds.ContactId = phonesCursor.getLong(0);
                oContactIds.RawContactId = phonesCursor.getLong(1);
                oContactIds.LookupKey = phonesCursor.getString(2);
                oContactIds.setContext(mContext, false);
            }
            phonesCursor.close();
        }

        return oContactIds;
    }

    /**
     * Finds the contact owning an IM row whose address equals value exactly; returns the shared
     * mEmptyContactHandle when there is none.
     */
    public ContactHandle getContactHandleWithIm(String value) {
        ContactHandle oContactIds;
        
        oContactIds = mEmptyContactHandle;

        // build projection
        String[] projection = new String[] { Data.CONTACT_ID, Contacts.Data.RAW_CONTACT_ID, Data.LOOKUP_KEY };

        // execute query
        Cursor dataCursor = mContext.getContentResolver().query(Data.CONTENT_URI, 
                projection, 
                Contacts.Data.MIMETYPE + "=? and " + Im.DATA + "=?", 
                new String[]{Im.CONTENT_ITEM_TYPE, value},
                null);

        // Only the first matching row is used.
        if (dataCursor != null) {
            if(dataCursor.moveToFirst()) {
                oContactIds = ContactAccessFactory.createEmpty();
                oContactIds.ContactId = dataCursor.getLong(0);
                oContactIds.RawContactId = dataCursor.getLong(1);
                oContactIds.LookupKey = dataCursor.getString(2);
                oContactIds.setContext(mContext, false);
            }
            dataCursor.close();
        }

        return oContactIds;
    }

    /**
     * Contact id and start date of every birthday row, unsorted and without the length check used
     * by getContactsOfGroup.
     */
    public Cursor queryBirthdays() {
        String[] projection = new String[] { Data.CONTACT_ID, Event.START_DATE };
        String[] selectionArgs = new String[] { Event.CONTENT_ITEM_TYPE, String.valueOf(Event.TYPE_BIRTHDAY) };
        return mContext.getContentResolver().query(Data.CONTENT_URI, projection, Event.MIMETYPE + "=? and "
                + Event.TYPE + "=?", selectionArgs, null);
    }

    /**
     * Counts contacts through the unfiltered list query.
     */
    public int getCount() {
        int nCount = 0;
        Cursor oCursor = this.queryContactList(null);
        // getCount is only read after moveToFirst succeeds, so an empty list gives 0.
        if (oCursor.moveToFirst()) {
            nCount = oCursor.getCount();
        }
        oCursor.close();
        return nCount;
    }

    /**
     * True only when the contact's HAS_PHONE_NUMBER column is 1. A missing handle, a non-positive
     * id or a missing row gives false.
     */
    public boolean hasPhoneNumber(ContactHandle a_ContactHandle) {
        boolean ret = false;
        int hasPhoneNumber = 0;

        if ((a_ContactHandle == null) || (a_ContactHandle.ContactId <= 0)) {
            /**
             * If we get an id <= 0, we return false (no NPE here)
             */
            if (AppConfig.DEBUG) {
                Log.e("PHONEBOOK", TAG + "Contact id:" + (a_ContactHandle != null ? String.valueOf(a_ContactHandle.ContactId) : "null"));
            }
            ret = false;        
        } else {
            Cursor contactCursor = mContext.getContentResolver().query(
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, a_ContactHandle.ContactId),
                    new String[] { ContactsContract.Contacts.HAS_PHONE_NUMBER }, null, null, null);

            if (contactCursor != null) {
                if (contactCursor.moveToFirst()) {
                    hasPhoneNumber = contactCursor.getInt(0);
                     
                    if (hasPhoneNumber == 1) {
                        ret = true;
                    } else {
                        ret = false;
                    }
                }
                contactCursor.close();
            }
        }
        return ret;
    }

    /**
     * False for a null handle or a negative raw contact id. Otherwise true when the raw contact
     * row exists and is not flagged deleted. A raw contact id of 0 passes the first check and is
     * looked up.
     */
    public boolean isContactExist(ContactHandle a_ContactHandle) {
        boolean exists;

        // ContactHandle is empty
        if (a_ContactHandle == null || a_ContactHandle.RawContactId < 0) {
            exists = false;
        } else {
            // Request for status
            Cursor contactCursor = mContext.getContentResolver().query(a_ContactHandle.getRawContactBasedUri(),
                    new String[] { RawContacts._ID }, RawContacts.DELETED + "=0", null, null);

            try {
                // On a fresh cursor moveToNext lands on the first row, so any row means the raw
                // contact exists.
                exists = contactCursor.moveToNext();
            } finally {
                if (contactCursor != null) {
                    contactCursor.close();
                }
            }
        }

        return exists;
    }

    /**
     * Sets TIMES_CONTACTED to 0 on every contact and returns the number of rows changed.
     */
    public int resetTimesContacted() {
        ContentValues contentValues = new ContentValues(1);
        contentValues.put(Contacts.TIMES_CONTACTED, 0);
        return mContext.getContentResolver().update(Contacts.CONTENT_URI, contentValues, null, null);
    }

    /**
     * Queries contacts by exact display_names (binary collation, so the match
     * is case sensitive). Contacts whose id is in the Set are excluded.
     */
    public Cursor queryPerfectMatches(Set<Long> alreadyMatchedContacts, String[] displayNames) {
        // Example: ids {3, 8} and two names give '_id not in (3,8) AND (display_name collate
        // binary ='<name 1>' or display_name collate binary ='<name 2>')'. Each name is appended
        // through doubleQuote between the quotes rather than bound as an argument.
        int len = displayNames.length;

        StringBuilder whereClause = new StringBuilder(len * 20);
        whereClause.append(Contacts._ID).append(" not in (").append(TextUtils.join(",", alreadyMatchedContacts))
                .append(") AND (");

        // Names are joined with OR, so a contact matching any one of them is returned.
        for (int i = 0; i < len; i++) {
            if (i != 0) {
                whereClause.append(" or ");
            }
            whereClause.append(Contacts.DISPLAY_NAME);
            whereClause.append(" collate binary ");
            whereClause.append("='");
            doubleQuote(whereClause, displayNames[i]);
            whereClause.append("'");
        }

        whereClause.append(")");

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "whereClause=" + whereClause);
        }

        String[] projection = { Contacts._ID,
                Contacts.DISPLAY_NAME };
        // Binary ordering keeps the sort consistent with the binary comparison above.
        return mContext.getContentResolver().query(Contacts.CONTENT_URI, projection,
                whereClause.toString(), null, Contacts.DISPLAY_NAME
                        + " collate binary ASC");
    }

    /**
     * Returns every contact not already matched, with id and display name, sorted by name; the
     * matching itself is left to the caller.
     */
    public Cursor queryPartialMatches(Set<Long> alreadyMatchedContacts) {
        // Build where clause
        String notIn = Contacts._ID + " not in (" + TextUtils.join(",", alreadyMatchedContacts) + ")";

        String[] projection = { Contacts._ID,
                Contacts.DISPLAY_NAME };
        return mContext.getContentResolver().query(Contacts.CONTENT_URI, projection, notIn, null,
                Contacts.DISPLAY_NAME + " ASC");
    }

    /**
     * This method registers a {@link android.content.BroadcastReceiver} to
     * receive ACTION_CREATE_CONTACT, ACTION_UPDATE_CONTACT and
     * ACTION_DELETE_CONTACT messages.
     * 
     * @param broadcastReceiver
     *            the broadcast receiver to register
     */
    public void registerContactBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "Registering broadcast receiver for contact creation, update, deletion");
        }
        // Create and update share one filter; delete is registered separately just below.
        IntentFilter intentFilter = new IntentFilter(ContactAccess.ACTION_CREATE_CONTACT);
        intentFilter.addAction(ACTION_UPDATE_CONTACT);
        // The delete broadcast carries only the handle extra, no data, so it has its own filter
        // without a data type.
        mContext.registerReceiver(broadcastReceiver, new IntentFilter(ACTION_DELETE_CONTACT));
        try {
            // The filter then only accepts intents whose resolved type is this contact item type,
            // which the create and update intents get from their contact URI data.
            intentFilter.addDataType("vnd.android.cursor.item/contact");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // Must never reach this point
            throw new AssertionError(e);
        }

        // The receiver is registered twice, once per filter; a single unregisterReceiver call
        // removes both registrations.
        mContext.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * This method tells if the CommonDataKinds.Phone.AVAILABLE field can be
     * used in queries.
     */
    public boolean isPhoneAvailableInQueries() {
        // Phone.AVAILABLE is reported as not usable, so callers leave it out of their queries.
        return false;
    }

    /**
     * Returns a JID for each mobile phone row whose raw contact has no Jabber IM address ending in
     * serviceName. Each entry is getJID of the number, followed by '@' and serviceName when
     * serviceName is not empty. Returns null when nothing matches or the query fails.
     */
    public String[] getUnsubscribedContactPhones(String serviceName) {
        String[] result = null;
        Cursor cur = null;
        StringBuilder builder;
        String whereClause;
        int pos = 0;
        
        builder = new StringBuilder();
        // '2' signifies a Phone.TYPE_MOBILE and '7' signifies Im.PROTOCOL_JABBER
        whereClause = Contacts.Data.MIMETYPE + "=? and " + Contacts.Data.DATA2 + "=2 and " + Contacts.Data.RAW_CONTACT_ID;
        // The subquery collects raw contacts that already have a Jabber address ending in the
        // service name; the pattern is bound through the second argument.
        whereClause += " not in ( select " + Contacts.Data.RAW_CONTACT_ID;
        whereClause += " from data";
        whereClause += " where " + Contacts.Data.MIMETYPE +  "='" + Im.CONTENT_ITEM_TYPE + "'";
        whereClause += " and " + Im.PROTOCOL + "=" + Im.PROTOCOL_JABBER;
        whereClause += " and " + Im.DATA + " like ? )";
        
        // Arguments: the phone mime type, then '%' plus the service name for the LIKE in the
        // subquery.
        cur = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
            new String[]{Contacts.Data.DATA1}, whereClause, new String[] { Phone.CONTENT_ITEM_TYPE, "%" + serviceName }, null);
        
        if (cur != null) {
            if (cur.moveToFirst()) {
                // jabber id is assumed to be:
                // <number or alphanumeric user id>@serviceName
                result = new String[cur.getCount()];
                // The array is sized from the row count, and pos bounds the loop so it stays
                // within it.
                do {
                    if (builder.length() > 0) {
                        // clear buffer for reuse
                        builder.delete(0, builder.length());
                    }
                    // Append number
                    builder.append(getJID(cur.getString(0)));
                    // Append @serviceName if non-null
                    if ((serviceName != null) && !TextUtils.isEmpty(serviceName)) {
                        // Example: a number for which getJID returns 'u1', with service 'svc',
                        // becomes 'u1@svc'.
                        builder.append("@");
                        builder.append(serviceName);
                    }
                    result[pos] = builder.toString();
                    
                    
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG + "getUnsubscribedContactPhones: " + pos
                                + " generated jid " + builder.toString());
                    }
                    
                    pos++;
                } while (cur.moveToNext() && pos < result.length);
                cur.close();
            } else {
                if (AppConfig.DEBUG) {
                    Log.e("PHONEBOOK", TAG
                            + "getUnsubscribedContactPhones: could not move to first in cursor");
                }
                // A cursor with no rows is closed, and null is returned rather than an empty
                // array.
                cur.close();
                result = null;
            }
        }
        
        return result;
    }

    /**
     * Registers for the birthday-update action, limited like the create and update filter to
     * intents of the contact item type.
     */
    public void registerContactBirthdayBroadcastReceiver(BroadcastReceiver a_Receiver) {
        IntentFilter intentFilter = new IntentFilter(ContactAccess.ACTION_UPDATE_CONTACT_BIRTHDAY);
        try {
            intentFilter.addDataType("vnd.android.cursor.item/contact");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // Must never reach this point
            throw new AssertionError(e);
        }
        mContext.registerReceiver(a_Receiver, intentFilter);
    }

    /**
     * The contact id of the handle, resolved from its raw contact id when it has none.
     */
    private long resolveContactId(ContactHandle a_ContactHandle) {
        // Looks the contact id up through the raw contact only when the handle lacks one and has a
        // raw contact id. The id found is written into the handle, so the caller's handle changes
        // as a side effect. Returns the handle's ContactId, which stays non-positive when nothing
        // was found.
        if (a_ContactHandle.ContactId <= 0 && a_ContactHandle.RawContactId > 0) {
            Cursor cur = mContext.getContentResolver().query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, a_ContactHandle.RawContactId),
                    new String[] { RawContacts.CONTACT_ID }, null, null, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    a_ContactHandle.ContactId = cur.getLong(0);
                }
                cur.close();
            }
        }
        return a_ContactHandle.ContactId;
    }

    /**
     * The raw contacts (id, account name, account type) of the contact, in id order, only those of
     * a_Accounts when not null.
     */
    private Cursor queryRawContacts(long a_ContactId, ContactAccount[] a_Accounts) {
        // Raw contacts flagged deleted are left out. The contact id is bound as the first
        // argument, and the account pairs follow.
        StringBuilder selection = new StringBuilder(RawContacts.CONTACT_ID + "=? AND " + RawContacts.DELETED + "=0");
        ArrayList<String> args = new ArrayList<String>();
        args.add(String.valueOf(a_ContactId));
        appendAccountsSelection(selection, args, a_Accounts);
        return mContext.getContentResolver().query(RawContacts.CONTENT_URI,
                new String[] { RawContacts._ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE },
                selection.toString(), args.toArray(new String[args.size()]), RawContacts._ID);
    }

    /**
     * Appends ' AND (...)' with one '(account_name=? AND account_type=?)' group per non-null
     * account, joined by OR, and adds name and type to a_Args in that order. Example: two accounts
     * add two groups and four arguments. A null array, an empty one or one holding only nulls adds
     * nothing, so no account filter applies.
     */
    private static void appendAccountsSelection(StringBuilder a_Selection, ArrayList<String> a_Args, ContactAccount[] a_Accounts) {
        if (a_Accounts != null) {
            StringBuilder accounts = new StringBuilder();
            for (ContactAccount account : a_Accounts) {
                if (account != null) {
                    if (accounts.length() > 0) {
                        accounts.append(" OR ");
                    }
                    accounts.append("(" + RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?)");
                    a_Args.add(account.name);
                    a_Args.add(account.type);
                }
            }
            if (accounts.length() > 0) {
                a_Selection.append(" AND (").append(accounts).append(")");
            }
        }
    }

    /**
     * Reads the fields of every live raw contact of the contact, limited to a_Accounts when given.
     * Raw contact ids are bound as '?' placeholders in an IN list, and with no raw contact an
     * empty iterator is returned. A positive a_MaxCount caps the total rows over all raw contacts;
     * rows are ordered by raw contact id, then data id.
     */
    public ContactFieldsIterator getAllFields(ContactHandle a_ContactHandle, long a_FieldsKinds, int a_MaxCount, ContactAccount[] a_Accounts) {
        Assert.assertNotNull(a_ContactHandle);

        ArrayList<String> args = new ArrayList<String>();
        StringBuilder rawIds = new StringBuilder();
        // resolveContactId may write the contact id into the handle before the raw contacts are
        // listed.
        Cursor raw = queryRawContacts(resolveContactId(a_ContactHandle), a_Accounts);
        if (raw != null) {
            while (raw.moveToNext()) {
                // One placeholder per raw contact, with its id added to args in the same order.
                rawIds.append(rawIds.length() > 0 ? ",?" : "?");
                args.add(raw.getString(0));
            }
            raw.close();
        }
        if (args.isEmpty()) {
            // An iterator on a null cursor reports no fields.
            return new ContactFieldsIterator20(null, Data.CONTENT_URI);
        }

        String selection = buildSelection(a_FieldsKinds);
        // Example: phone only and two raw contacts give '(mimetype='<phone type>') AND
        // raw_contact_id IN (?,?)'. For KIND_ALL only the IN condition remains.
        selection = (selection != null ? selection + ") AND " : "") + Data.RAW_CONTACT_ID + " IN (" + rawIds + ")";

        Uri uri = Data.CONTENT_URI;
        Uri queryUri = uri;
        // The limit rides on the query URI, while the iterator gets the plain Data URI, so field
        // URIs carry no limit parameter.
        if (a_MaxCount > 0) {
            queryUri = uri.buildUpon().appendQueryParameter(ContactsContract.LIMIT_PARAM_KEY, String.valueOf(a_MaxCount)).build();
        }
        Cursor cursor = mContext.getContentResolver().query(queryUri, METHODS_PROJECTION, selection,
                args.toArray(new String[args.size()]), Data.RAW_CONTACT_ID + "," + Data._ID);
        return new ContactFieldsIterator20(cursor, uri);
    }

    /**
     * One entry per raw contact of the contact, in id order: a handle of the raw contact carrying
     * its account (label and read-only flag from the device accounts), and the iterator on its
     * fields of the given kinds.
     */
    public Map<ContactHandle, ContactFieldsIterator> getFieldsByAccount(ContactHandle a_ContactHandle, int a_FieldsKinds) {
        // A LinkedHashMap keeps the raw contacts in the id order of the query.
        LinkedHashMap<ContactHandle, ContactFieldsIterator> result = new LinkedHashMap<ContactHandle, ContactFieldsIterator>();
        long contactId = resolveContactId(a_ContactHandle);
        // Device accounts are read once for the whole loop.
        ArrayList<ContactAccount> deviceAccounts = ContactAccountFactory.queryContactAccounts(mContext, null);

        Cursor raw = queryRawContacts(contactId, null);
        if (raw != null) {
            while (raw.moveToNext()) {
                ContactAccount account = ContactAccountFactory.createEmpty(mContext);
                // A raw contact without both account name and type keeps the empty account.
                // Otherwise the matching device account replaces the one built here when indexOf
                // finds it, so the entry carries the device account's label and read-only flag.
                if (raw.getString(1) != null && raw.getString(2) != null) {
                    account.name = raw.getString(1);
                    account.type = raw.getString(2);
                    int index = deviceAccounts.indexOf(account);
                    if (index >= 0) {
                        account = deviceAccounts.get(index);
                    }
                }
                // Each handle names one raw contact, with the shared contact id and lookup key;
                // getFields then reads only that raw contact's rows.
                ContactHandle handle = ContactAccessFactory.create(null, contactId, raw.getLong(0), a_ContactHandle.LookupKey);
                handle.setContext(mContext, false);
                handle.mContactAccount = account;
                // a_FieldsKinds is widened to long for getFields. Each iterator holds an open
                // cursor until it is drained or closed.
                result.put(handle, getFields(handle, a_FieldsKinds));
            }
            raw.close();
        }
        return result;
    }

    /**
     * Inserts a raw contact in the account (no account for an empty one) with its fields.
     *
     * @return the handle of the new raw contact, with its contact id and account
     */
    public ContactHandle createRawContact(ContactAccount a_ContactAccount, ContactField[] a_FieldValues) {
        ContentValues values = new ContentValues(2);
        // A null or empty account stores null account columns, giving a raw contact not tied to
        // any account.
        if (a_ContactAccount != null && !a_ContactAccount.isEmpty()) {
            values.put(RawContacts.ACCOUNT_NAME, a_ContactAccount.name);
            values.put(RawContacts.ACCOUNT_TYPE, a_ContactAccount.type);
        } else {
            values.putNull(RawContacts.ACCOUNT_NAME);
            values.putNull(RawContacts.ACCOUNT_TYPE);
        }
        // Plain URI, not sync-adapter mode. A null result means the insert failed, and an empty
        // handle is returned.
        Uri rawUri = mContext.getContentResolver().insert(RawContacts.CONTENT_URI, values);
        if (rawUri == null) {
            return ContactAccessFactory.createEmpty();
        }
        // The new raw contact id comes from the returned URI; the contact id is not known yet,
        // hence -1.
        ContactHandle handle = ContactAccessFactory.create(null, -1, ContentUris.parseId(rawUri));
        handle.setContext(mContext, false);
        // Fields are added while the context is set with false; setContext is then called again
        // with true once they are in.
        addField(handle, a_FieldValues);
        handle.setContext(mContext, true);
        handle.mContactAccount = a_ContactAccount;
        return handle;
    }

    /**
     * Adds the raw contact to the "My Contacts" group of its Google account.
     */
    public void addToGroupGoogleMyContacts(ContactHandle a_ContactHandle, ContactAccount a_ContactAccount) {
        // Looks for the group titled as My Contacts in the given account. When it exists, the raw
        // contact gets a membership row for the first match; otherwise nothing is written.
        Cursor cur = mContext.getContentResolver().query(Groups.CONTENT_URI, new String[] { Groups._ID },
                Groups.ACCOUNT_NAME + "=? AND " + Groups.ACCOUNT_TYPE + "=? AND " + Groups.TITLE + "=?",
                new String[] { a_ContactAccount.name, a_ContactAccount.type, GROUP_NAME_MY_CONTACTS }, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                ContentValues values = new ContentValues(3);
                // Membership is a data row of the GroupMembership mime type pointing at the
                // group's row id.
                values.put(Data.RAW_CONTACT_ID, a_ContactHandle.RawContactId);
                values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, cur.getLong(0));
                mContext.getContentResolver().insert(Data.CONTENT_URI, values);
            }
            cur.close();
        }
    }

    /**
     * Keeps the raw contacts together in one contact.
     */
    public void joinAggregate(Long[] a_RawContactIds) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Starts at 1 and pairs the first raw contact with each of the others; an array of fewer
        // than two ids gives an empty batch.
        for (int i = 1; i < a_RawContactIds.length; i++) {
            // An update on AggregationExceptions with TYPE_KEEP_TOGETHER is how the provider takes
            // this rule; it then aggregates each pair into one contact.
            ops.add(ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
                    .withValue(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
                    .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, a_RawContactIds[0])
                    .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, a_RawContactIds[i]).build());
        }
        try {
            mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Log.e("PHONEBOOK", TAG + "joinAggregate", e);
        }
    }

    /**
     * Deletes every raw contact of the contact in sync-adapter mode; the broadcast is sent when at
     * least one row was removed.
     */
    public int deleteContact(ContactHandle a_ContactHandle) {
        Assert.assertNotNull(a_ContactHandle);
        // Deletes by contact id, resolving it first when the handle has only a raw contact id, so
        // every raw contact of the contact goes; the broadcast follows only when rows were
        // removed.
        int res = mContext.getContentResolver().delete(addCallerIsSyncAdapter(RawContacts.CONTENT_URI),
                RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(resolveContactId(a_ContactHandle)) });
        if (res > 0) {
            Intent intent = new Intent(ContactAccess.ACTION_DELETE_CONTACT);
            intent.putExtra(ContactAccess.EXTRA_CONTACT_HANDLE, a_ContactHandle);
            sendBroadcast(intent);
        }
        return res;
    }

    /**
     * Removes every raw contact of the account in sync-adapter mode and sends no broadcast.
     */
    public void deleteAllContacts(ContactAccount a_ContactAccount) {
        mContext.getContentResolver().delete(addCallerIsSyncAdapter(RawContacts.CONTENT_URI),
                RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?",
                new String[] { a_ContactAccount.name, a_ContactAccount.type });
    }

    /**
     * Counts the account's distinct contacts; a limit of -1 means no limit.
     */
    public int getCount(ContactAccount a_ContactAccount) {
        int count = 0;
        Cursor cur = queryContactList(new ContactAccount[] { a_ContactAccount }, null, 2, -1);
        if (cur != null) {
            count = cur.getCount();
            cur.close();
        }
        return count;
    }

    public Bitmap getPhoto(ContactHandle a_ContactHandle) {
        Bitmap photo = null;
        // resolveContactId fills ContactId on the handle, which the URI below reads.
        if (resolveContactId(a_ContactHandle) > 0) {
            java.io.InputStream in = Contacts.openContactPhotoInputStream(mContext.getContentResolver(),
                    ContentUris.withAppendedId(Contacts.CONTENT_URI, a_ContactHandle.ContactId));
            if (in != null) {
                // The stream is closed after decoding; a failure to close is only logged. Returns
                // null when there is no contact id, no photo or the bytes don't decode.
                photo = android.graphics.BitmapFactory.decodeStream(in);
                try {
                    in.close();
                } catch (java.io.IOException e) {
                    Log.w("PHONEBOOK", TAG + "getPhoto", e);
                }
            }
        }
        return photo;
    }

    public boolean supportVcard() {
        return true;
    }

    public void sendAsVcard(ContactHandle a_ContactHandle) {
        // When the handle has no lookup key, setContext is called with true before the key is used
        // to build the vCard URI.
        if (a_ContactHandle.LookupKey == null) {
            a_ContactHandle.setContext(mContext, true);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(Contacts.CONTENT_VCARD_TYPE);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, a_ContactHandle.LookupKey));
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an activity.
        mContext.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public boolean supportQuickContact() {
        return true;
    }

    /**
     * Shows the platform quick-contact panel anchored on a_View, in medium size, with no excluded
     * mime types.
     */
    public void showQuickContact(View a_View, ContactHandle a_ContactHandle) {
        ContactsContract.QuickContact.showQuickContact(mContext, a_View, a_ContactHandle.getContactBasedUri(),
                ContactsContract.QuickContact.MODE_MEDIUM, null);
    }

    /**
     * Contact query combining filter codes and a name filter. Codes add fixed conditions, and
     * most-frequently-used and from-contact each take the next a_SelectionArgs entry in code
     * order. A name filter becomes a LIKE condition when the URI is a group URI, and otherwise
     * switches to CONTENT_FILTER_URI. An unknown code returns null.
     */
    public Cursor queryContactList(int[] a_Selection, String[] a_SelectionArgs, String a_NameFilter) {
        StringBuilder selection = new StringBuilder();
        ArrayList<String> args = new ArrayList<String>();
        Uri uri = Contacts.CONTENT_URI;
        int argIndex = 0;

        for (int select : (a_Selection == null ? new int[0] : a_Selection)) {
            String condition;
            switch (select) {
            case FILTER_GROUP_WITH_PHONES:
                condition = Contacts.HAS_PHONE_NUMBER + "=1";
                break;
            case FILTER_GROUP_MY_CONTACTS:
                uri = Uri.withAppendedPath(Contacts.CONTENT_GROUP_URI, GROUP_NAME_MY_CONTACTS);
                // The group is chosen by URI, so no condition is added.
                condition = null;
                break;
            case FILTER_GROUP_STARRED:
                condition = Contacts.STARRED + "=1";
                break;
            case FILTER_GROUP_MOST_FREQUENTLY_USED:
                condition = Contacts.TIMES_CONTACTED + ">?";
                // Arguments are taken from a_SelectionArgs in code order, so the array must hold
                // one entry per argument-taking code.
                args.add(a_SelectionArgs[argIndex++]);
                break;
            case FILTER_GROUP_FROM_CONTACT:
                condition = Contacts._ID + ">?";
                args.add(a_SelectionArgs[argIndex++]);
                break;
            default:
                return null;
            }
            if (condition != null) {
                selection.append(selection.length() > 0 ? " AND " : "").append(condition);
            }
        }
        if (!TextUtils.isEmpty(a_NameFilter)) {
            // A group URI can't be combined with the filter URI, so the name is matched with LIKE
            // '%name%' instead.
            if (uri != Contacts.CONTENT_URI) {
                selection.append(selection.length() > 0 ? " AND " : "").append(Contacts.DISPLAY_NAME + " LIKE ?");
                args.add("%" + a_NameFilter + "%");
            } else {
                uri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(a_NameFilter));
            }
        }
        return mContext.getContentResolver().query(uri, CONTACTS_PROJECTION, selection.toString(),
                args.toArray(new String[args.size()]), Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }

    /**
     * Applies a row limit to the sort-order query by copying at most a_Limit ids into a
     * MatrixCursor. The copy keeps only column 0, which is all the inner query returns. When no
     * limit is needed, the original cursor is returned as is.
     */
    public Cursor queryContactList(int[] a_Selection, String[] a_SelectionArgs, int a_SortOrder, int a_Limit) {
        Cursor cursor = queryContactList(a_Selection, a_SelectionArgs, a_SortOrder);
        if (cursor == null || a_Limit <= 0 || cursor.getCount() <= a_Limit) {
            return cursor;
        }
        MatrixCursor limited = new MatrixCursor(cursor.getColumnNames(), a_Limit);
        // Stops at the limit or when the source runs out.
        while (limited.getCount() < a_Limit && cursor.moveToNext()) {
            limited.addRow(new Object[] { cursor.getLong(0) });
        }
        // The source cursor is closed once copied; the caller owns the returned one.
        cursor.close();
        return limited;
    }

    /**
     * Lists distinct contact ids that have a live raw contact in the given accounts. Raw contacts
     * come sorted by contact id, so repeats are adjacent and a row is added only when the id
     * changes. Example: contact ids 3, 3, 7 give rows 3 and 7. A positive a_Limit caps the number
     * of distinct ids.
     */
    public Cursor queryContactList(ContactAccount[] a_Accounts, String[] a_SelectionArgs, int a_SortOrder, int a_Limit) {
        StringBuilder selection = new StringBuilder(RawContacts.DELETED + "=0");
        ArrayList<String> args = new ArrayList<String>();
        appendAccountsSelection(selection, args, a_Accounts);
        Cursor raw = mContext.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts.CONTACT_ID },
                selection.toString(), args.toArray(new String[args.size()]), RawContacts.CONTACT_ID);
        MatrixCursor ids = new MatrixCursor(new String[] { Contacts._ID });
        if (raw != null) {
            // Starts at -1 so the first raw row is added.
            long last = -1;
            while (raw.moveToNext() && (a_Limit <= 0 || ids.getCount() < a_Limit)) {
                if (raw.getLong(0) != last) {
                    last = raw.getLong(0);
                    ids.addRow(new Object[] { last });
                }
            }
            raw.close();
        }
        return ids;
    }
}
