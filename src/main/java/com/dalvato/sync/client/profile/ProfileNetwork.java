/*
 * Bridges one extended contact field, X_PROFILE_FRIEND, between sync PIM items and the
 * social-network link store for the profile network type. load reads the links of the item's
 * Android contact into mProfileLinkList, getStringArray exposes each link as an account id and
 * user id pair, and setStringArray appends pairs received during sync. save then reconciles the
 * store with that array, unlinking store rows that no longer match and linking the rest, while
 * both delete methods ask the store to unlink the contact. mProfileLinkList is the state these
 * calls share, and init must supply the Context before any store access.
 */
package com.dalvato.sync.client.profile;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.SocialNetworkService;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.pim.api.ContactEx;
import com.dalvato.sync.client.engine.pim.api.IAdditionalPIM;
import com.dalvato.sync.client.engine.pim.api.PIMItem;

import java.util.ArrayList;
import java.util.Map;

public class ProfileNetwork implements IAdditionalPIM {

    private final static String TAG = "ProfileNetwork - ";
    private Context mContext;
    /**
     * One link of the contact, filled in load from cursor columns: AccountId from
     * INDEX_PROFILE_ACCOUNT_SERVER_ID, FriendId from INDEX_FRIEND_ID and UserId from
     * INDEX_EXTRA_1. setStringArray sets only AccountId and UserId and leaves FriendId null.
     * Equality is by reference, which save relies on when it calls unchanged.contains.
     */
    static class TLinkData {
        public String FriendId;
        public String UserId;
        public int AccountId;
    }
    /**
     * Links currently held for the item; null or empty means none. load replaces it whole, each
     * setStringArray call grows it by one, and save, hashCode and the accessors read it.
     */
    private TLinkData[]         mProfileLinkList;
    /**
     * Component names registered for the field, in the same order as the two values getStringArray
     * returns and setStringArray expects: account id first, then user id.
     */
    private static final String[] PROFILE_FRIEND_COMPONENTS = {
        "ACCOUNT_ID",
        "USER_ID"
    };
    /**
     * Column positions in the cursor returned by
     * getLinkedFriendsAndAccountServerIdForAndroidContactIdIncluding; setStringArray also uses
     * INDEX_ID and INDEX_FRIEND_ID as positions 0 and 1 of its two-element value.
     */
    private static final int INDEX_ID = 0;
    private static final int INDEX_FRIEND_ID = 1;
    private static final int INDEX_ANDROID_ID = 2;
    private static final int INDEX_EXTRA_1 = 3;
    private static final int INDEX_EXTRA_2 = 4;
    private static final int INDEX_EXTRA_3 = 5;
    private static final int INDEX_PROFILE_ACCOUNT_SERVER_ID = 6;
    
    @Override
    public void init(Object a_Context) {
        mContext = (Context) a_Context;
    }
   
    @Override
    public void configure(Map a_Params) {
        // Do nothing
    }

    @Override
    public boolean isSupported(int a_FieldId, int a_AttributesId) {
        return (a_FieldId == getType());
    }

    @Override
    public void getFields(BFields a_Fields) {
        a_Fields.addExtendedField(getType(), "X-VOX-SN-PROFILE");
        a_Fields.setComponents(getType(), PROFILE_FRIEND_COMPONENTS);
    }

    @Override
    public int getFilledFields(int[] a_Fields, int a_Pos) {
        int pos = a_Pos;
        if (mProfileLinkList != null && mProfileLinkList.length > 0) {
            a_Fields[pos++] = getType();
        }

        return pos;
    }

    @Override
    public int countValues(int a_Field) {
        int count = 0;

        switch (a_Field) {

        case ContactEx.X_PROFILE_FRIEND:
            if (mProfileLinkList != null) {
                count = mProfileLinkList.length;
            }
            break;
        default:
            break;
        }

        return count;
    }

    @Override
    public void load(PIMItem a_PimItem) {
        ArrayList<TLinkData> profileAccountList = null;
        
        SocialNetworkAccess snManager = SocialNetworkAccess.create(mContext);
        ContactHandle contactHandle = ContactAccessFactory.create(mContext, -1L, Integer.parseInt(a_PimItem.getId()));
        long androidContactId = contactHandle.ContactId;
        SocialNetworkType[] list = {SocialNetworkType.fromId(SocialNetworkType.ID_PROFILE)};
        Cursor friendCursor = snManager.getLinkedFriendsAndAccountServerIdForAndroidContactIdIncluding(list, androidContactId);
        
        int size = 0;
        if (friendCursor != null) {
            size = friendCursor.getCount();
        }
        // Each cursor row becomes one TLinkData in cursor order; three rows give a three-entry
        // list.
        if (size > 0) {
            if ( friendCursor.moveToFirst() ) {
                profileAccountList = new ArrayList<TLinkData>(size);
                do {
                    TLinkData profileAccount = new TLinkData();
                    profileAccount.AccountId = friendCursor.getInt(INDEX_PROFILE_ACCOUNT_SERVER_ID);
                    profileAccount.FriendId = friendCursor.getString(INDEX_FRIEND_ID);
                    profileAccount.UserId = friendCursor.getString(INDEX_EXTRA_1);
                    profileAccountList.add(profileAccount);
                } while (friendCursor.moveToNext());
            }
            friendCursor.close(); 
        }
        if (friendCursor != null) {
            friendCursor.close();
        }

        // No rows, or a null cursor, leave the list null rather than empty, so getFilledFields,
        // countValues and getStringArray then report nothing.
        if (profileAccountList != null && profileAccountList.size() > 0) {
            mProfileLinkList = new TLinkData[profileAccountList.size()];
            profileAccountList.toArray(mProfileLinkList);
        } else {
            mProfileLinkList = null;
        }

    }

    @Override
    public void save(PIMItem a_PimItem, boolean a_Update) {
        String uid = a_PimItem.getId();

        if (TextUtils.isEmpty(uid)) {
            if (AppConfig.DEBUG) {
                Log.v("PHONEBOOK", TAG + "save a_Uid null");
            }
        } else {
            long rawId = Integer.parseInt(a_PimItem.getId());

            ContactHandle contactHandle = ContactAccessFactory.create(mContext, -1L, rawId);
            long androidContactId = contactHandle.ContactId;

            SocialNetworkService snService = SocialNetworkService.getInstance(mContext);
            SocialNetworkAccess snAccess = SocialNetworkAccess.create(mContext);
            
            // With links held and a_Update false, every existing store row for the contact is
            // first checked against the list; with a_Update true that pass is skipped and every
            // held link is linked again.
            if (mProfileLinkList != null && mProfileLinkList.length > 0) {
                ArrayList<TLinkData> unchanged = new ArrayList<TLinkData>(mProfileLinkList.length);
                // first of all remove ID's that have changed
                if (!a_Update) {
                    SocialNetworkType[] list = {SocialNetworkType.fromId(SocialNetworkType.ID_PROFILE)};
                    Cursor friendCursor = snAccess.getLinkedFriendsAndAccountServerIdForAndroidContactIdIncluding(list, androidContactId);
                    // retrieve all known friends for this contact
                    if (friendCursor != null) {
                        if (friendCursor.moveToFirst()) {
                            do {
                                // retrieve the accountID
                                long accountId = friendCursor.getLong(INDEX_PROFILE_ACCOUNT_SERVER_ID);
                                // retrieve the friendId
                                String friendId = friendCursor.getString(INDEX_FRIEND_ID);
                                // retrieve the userId of the cursor
                                String userId = friendCursor.getString(INDEX_EXTRA_1);
                                
                                // for each account, retrieve a potential old friend with corresponding
                                // account + userID
                                // if not found => unlink the friendId / userId / contactId
                                // if found but with a different contactId => unlink the friendId / userId / contactId
                                TLinkData snLink = getProfileLink(accountId, friendId, userId);
                                // A row is unlinked by its friend id when no held entry matches it
                                // or when its Android contact id column differs from this contact;
                                // otherwise the held entry goes into unchanged. Example: held
                                // entry (account 5, user u1, FriendId null) and a row (account 5,
                                // friend f9, user u1) for this same contact keep the entry, so it
                                // is not linked again below.
                                if (snLink == null || androidContactId != friendCursor.getLong(INDEX_ANDROID_ID) ) {
                                    // not found => unlink 
                                    snAccess.unlinkFriendId(friendId);
                                } else {
                                    // found and same androids contact ID
                                    // => keep this TLinkData in the list
                                    unchanged.add(snLink);
                                }
                            } while (friendCursor.moveToNext());
                        }
                        friendCursor.close();
                    }
                }
                if (mProfileLinkList != null ) {
                    for (int i=0; i< mProfileLinkList.length; i++) {
                        // contains compares references, which works because getProfileLink returns
                        // the very instance stored in mProfileLinkList.
                        if (a_Update || !unchanged.contains(mProfileLinkList[i])) {
                            try {
                                snService.linkFriend(mProfileLinkList[i].AccountId, androidContactId, uid, true, true , mProfileLinkList[i].UserId, null, null);
                                
                                if (AppConfig.DEBUG) {
                                    Log.d("PHONEBOOK", TAG + "saveOthers link SN friend" + uid + " mProfileAccountList[i].UserId " + mProfileLinkList[i].UserId + " with " + androidContactId);
                                }
                            } catch (SocialNetworkException e) {
                                if (AppConfig.DEBUG) {
                                    Log.e("PHONEBOOK", TAG + "saveOthers : " + e);
                                }
                                if (AppConfig.DEBUG) {
                                    Log.e("PHONEBOOK", TAG + "saveOthers Cannot link social network friend");
                                }
                            }
                        }
                    }
                }
            } else {
                // With no links held, the contact is unlinked from the first account of the
                // profile type, if the store has one.
                Long profileAccount = snAccess.getFirstAccountIdForType(SocialNetworkType.fromId(SocialNetworkType.ID_PROFILE));
                if (profileAccount != null) {
                    snAccess.unlinkFriend(profileAccount, androidContactId);
                }
            }
            
        }
    }
    
    /**
     * Returns the stored entry whose account, friend id and user id all match, or null. An entry
     * without a friend id matches on account and user id alone. A null friend id never matches.
     */
    private TLinkData getProfileLink(long accountId, String a_MsisdnOrUserId, String a_profileId) {
        TLinkData newLink = null;
        if (a_MsisdnOrUserId != null) {
            for(int i=0; i<mProfileLinkList.length; i++) {
                if (accountId == mProfileLinkList[i].AccountId && (mProfileLinkList[i].FriendId == null || a_MsisdnOrUserId.equals(mProfileLinkList[i].FriendId)) && a_profileId.equals(mProfileLinkList[i].UserId)) {
                    newLink = mProfileLinkList[i];
                    break;
                }
            }
        }
        return newLink;
    }

    @Override
    public String[] getStringArray(int a_Field, int a_Index) {
        String[] value = null;

        if (a_Field == getType()) {
            if (mProfileLinkList != null && mProfileLinkList.length > a_Index) {
                value = new String[2];
                // first the account id
                value[0] = Long.toString(mProfileLinkList[a_Index].AccountId);
                // then the user id
                value[1] = mProfileLinkList[a_Index].UserId;
            }
        }

        return value;
    }

    @Override
    public void setStringArray(int a_Field, int a_Index, int a_Attributes,
            String[] a_Values) {
        if (a_Field == getType() && a_Values != null && a_Values.length == 2) {
            int pos = -1;
            if (mProfileLinkList == null || mProfileLinkList.length == 0) {
                mProfileLinkList = new TLinkData[1];
                mProfileLinkList[0] = new TLinkData();
                pos = 0;
            }

            if (pos == -1) {
                // add link at the end of mProfileLinkList
                TLinkData[] newList = new TLinkData[mProfileLinkList.length + 1];
                // copy existing links
                for (pos = 0; pos < mProfileLinkList.length; pos++) {
                    newList[pos] = mProfileLinkList[pos];
                }
                mProfileLinkList = newList;
                mProfileLinkList[pos] = new TLinkData();
            }

            // accountID => string to int
            mProfileLinkList[pos].AccountId = Integer.parseInt(a_Values[INDEX_ID]);
            // user ID
            mProfileLinkList[pos].UserId = a_Values[INDEX_FRIEND_ID];
        }

    }

    @Override
    public int hashCode() {
        int hashcode = -1;

        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "hashcode");
        }

        if (mProfileLinkList != null) {
            hashcode = combineHash(hashcode, mProfileLinkList.length);

            for (int i = 0; i < mProfileLinkList.length; i++) {
                if (mProfileLinkList[i] != null) {
                    // accountID
                    hashcode = combineHash(hashcode, mProfileLinkList[i].AccountId);
                    // user ID
                    hashcode = createHash(hashcode, mProfileLinkList[i].UserId);
                }
            }
        } else {
            hashcode = combineHash(hashcode, 0);
        }
        return hashcode;
    }

    /**
     * When a_Hashcode is exactly -1 and a_Value is non-null, the value's own hash is returned and
     * the seed is dropped; otherwise the value's hash, or -1 for null, is combined with the seed.
     */
    public static int createHash(int a_Hashcode, String a_Value) {
        int hashcode;
        if ((a_Hashcode == -1) && (a_Value != null)) {
            hashcode = a_Value.hashCode();
        } else {
            if (a_Value == null) {
                hashcode = combineHash(a_Hashcode, -1);
            } else {
                hashcode = combineHash(a_Hashcode, a_Value.hashCode());
            }
        }
        return hashcode;
    }

    /**
     * Mixes the low 16 bits of x shifted by 0, 8 and 16, then of y shifted by 0, 8, 16, 24 and 32
     * (the last always 0), into rc, multiplying by 21 each step with int wraparound. Example:
     * combineHash(0, 1) adds nothing for x, then gives 1, 21, 441, 9261 and finally 194481.
     */
    public static final int combineHash(int x, int y) {
        int rc = 0;
        for (int i = 7; i >= 0; i--) {
            if (i == 4) {
                x = y;
            }
            rc = rc * 21 + (char) x;
            x >>>= 8;
        }
        return rc;
    }

    @Override
    public void delete(String a_Uid) {
        SocialNetworkAccess snManager = SocialNetworkAccess.create(mContext);
        ContactHandle contactHandle = ContactAccessFactory.create(mContext, -1L, Integer.parseInt(a_Uid));
        long androidContactId = contactHandle.ContactId;
        snManager.unlinkFriend(androidContactId);
    }

    @Override
    public void delete(PIMItem a_PimItem) {
        SocialNetworkAccess snManager = SocialNetworkAccess.create(mContext);
        ContactHandle contactHandle = ContactAccessFactory.create(mContext, -1L, Integer.parseInt(a_PimItem.getId()));
        long androidContactId = contactHandle.ContactId;
        snManager.unlinkFriend(androidContactId);
    }

    @Override
    public int supportedFieldsCount() {
        return 1;
    }

    @Override
    public int getType() {
        return ContactEx.X_PROFILE_FRIEND;
    }

    /**
     * The handled field is one compound string-array value of two parts with attributes 0; each of
     * these methods returns -1 for any other field id.
     */
    @Override
    public int getAttributes(int a_Field, int a_Index) {
        return getType() == a_Field ? 0 : -1;
    }

    @Override
    public int getFieldDataType(int a_Field) {
        return getType() == a_Field ? PIMItem.STRING_ARRAY : -1;
    }

    @Override
    public int stringArraySize(int a_Field) {
        return getType() == a_Field ? 2 : -1;
    }

    @Override
    public boolean isCompound(int a_Field) {
        return a_Field == getType();
    }

}
