/*
 * Holds one contact's social-network friend links as an array of (account id, friend id) pairs and
 * exposes them to the sync encoder as a single compound extended field whose values are two
 * strings. load fills the array from the friends linked to the Android contact behind the item's
 * raw id, skipping profile-type accounts. getFilledFields, countValues and getStringArray read the
 * array, and setStringArray appends incoming pairs to it. save then makes the stored links match
 * the array. init must run first, because load, save and delete all use the context it sets.
 */
package com.dalvato.sync.client.pim;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.SocialNetworkService;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.pim.api.IAdditionalPIM;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.utils.BUtils;

import java.util.ArrayList;
import java.util.Map;

public class SocialNetwork implements IAdditionalPIM {

	private static final String TAG = "SocialNetwork - ";

	/**
	 * Field id of the one extended field handled here; isSupported, getType, getAttributes,
	 * getFieldDataType, stringArraySize and isCompound all key on it.
	 */
	private static final int SOCIAL_NETWORK = 5000;

	/**
	 * Component names, in the order getStringArray fills each value: account id first, then friend
	 * id.
	 */
	private static final String[] SN_FRIEND_COMPONENTS = new String[] {"ACCOUNT_ID", "FRIEND_ID"};

	/* projection indexes */
	private static final int INDEX_ID = 0;
	/**
	 * Column positions in the cursor returned by
	 * getLinkedFriendsAndAccountServerIdForAndroidContactIdExcluding; the account id of a link
	 * comes from INDEX_ACCOUNT_SERVER_ID, not INDEX_ID.
	 */
	private static final int INDEX_FRIEND_ID = 1;
	private static final int INDEX_ANDROID_ID = 2;
	private static final int INDEX_EXTRA_1 = 3;
	private static final int INDEX_EXTRA_2 = 4;
	private static final int INDEX_EXTRA_3 = 5;
	private static final int INDEX_ACCOUNT_SERVER_ID = 6;

	private Context mContext;
	/**
	 * Links of the current item; load stores null rather than an empty array when the contact has
	 * no links.
	 */
	private TLinkData[] mSNLinkList;

	/**
	 * Both default to true and are passed to linkFriend as the photo and birthday copy flags when
	 * save creates a link.
	 */
	private boolean mCopyBirthday = true;
	private boolean mCopyPhoto = true;

	public void init(Object a_Context) {
		mContext = (Context) a_Context;
	}

	public void configure(Map a_Params) {
		if(a_Params == null) {
			return;
		}
		try {
			// Boolean.parseBoolean returns false for null, so a missing key turns the option off
			// instead of keeping the default; a non-String value throws and is caught below,
			// possibly after the first flag has already changed.
			mCopyBirthday = Boolean.parseBoolean((String) a_Params.get("valueCopyBirthday"));
			mCopyPhoto = Boolean.parseBoolean((String) a_Params.get("valueCopyPhoto"));
		}
		catch(Exception e) {
			if(AppConfig.DEBUG)
			{Log.e("PHONEBOOK", TAG + "configure(): ", e);}
		}
	}

	public void configure(boolean a_CopyBirthday, boolean a_CopyPhoto) {
		mCopyBirthday = a_CopyBirthday;
		mCopyPhoto = a_CopyPhoto;
	}

	public boolean isSupported(int a_FieldId, int a_AttributesId) {
		if (a_FieldId == SOCIAL_NETWORK) {
			return true;
		}
		return false;
	}

	public void getFields(BFields aFields) {
		aFields.addExtendedField(SOCIAL_NETWORK, "X-VOX-SN-FRIEND");
		aFields.setComponents(SOCIAL_NETWORK, SN_FRIEND_COMPONENTS);
	}

	/**
	 * Writes the field id at a_Pos only when at least one link exists and returns the next free
	 * slot, e.g. a_Pos 3 with links returns 4, without links returns 3.
	 */
	public int getFilledFields(int[] a_Fields, int a_Pos) {
		if (mSNLinkList != null && mSNLinkList.length > 0) {
			a_Fields[a_Pos++] = SOCIAL_NETWORK;
		}
		return a_Pos;
	}

	public int countValues(int a_Field) {
		int count = 0;

		switch (a_Field) {
		case SOCIAL_NETWORK:
			count = (mSNLinkList != null) ? mSNLinkList.length : 0;
		default:
			break;
		}
		return count;
	}

	public void load(PIMItem a_PimItem) {
		SocialNetworkAccess snManager = SocialNetworkAccess.create(mContext);
		// The item id must be a numeric raw contact id (otherwise NumberFormatException); the
		// handle's ContactId is what the link queries use.
		ContactHandle contactHandle = ContactAccessFactory.create(mContext, -1, Integer.parseInt(a_PimItem.getId()));
		long contactId = contactHandle.ContactId;
		// Excluding the profile type keeps the user's own profile link out of the friend list.
		Cursor cur = snManager.getLinkedFriendsAndAccountServerIdForAndroidContactIdExcluding(new SocialNetworkType[] { SocialNetworkType.fromId(SocialNetworkType.ID_PROFILE) } , contactId);
		int iCount = 0;
		if (cur != null) {
			iCount = cur.getCount();
		}
		ArrayList snLinksList = null;
		if(iCount > 0) {
			if(cur.moveToFirst()) {
				snLinksList = new ArrayList(iCount);
				do {
					TLinkData snLink = new TLinkData();
					snLink.AccountId = cur.getInt(INDEX_ACCOUNT_SERVER_ID);
					snLink.FriendId = cur.getString(INDEX_FRIEND_ID);
					snLinksList.add(snLink);
				} while(cur.moveToNext());
			}
			cur.close();
		}
		if(cur != null) {
			cur.close();
		}
		// An empty or missing cursor leaves mSNLinkList null, which getFilledFields and
		// countValues report as no values.
		if(snLinksList == null || snLinksList.size() <= 0) {
			mSNLinkList = null;
		} else {
			mSNLinkList = new TLinkData[snLinksList.size()];
			snLinksList.toArray(mSNLinkList);
		}
	}

	public void save(PIMItem a_PimItem, boolean a_Update) {
		long rawId = Integer.parseInt(a_PimItem.getId());
		ContactHandle contactHandle = ContactAccessFactory.create(mContext, -1, rawId);
	    long contactId = contactHandle.ContactId;

		SocialNetworkService snService = SocialNetworkService.getInstance(mContext);

		SocialNetworkAccess snAccess = SocialNetworkAccess.create(mContext);

		// With no incoming links, the contact is unlinked from every account whose type column
		// (index 1) is not the profile type, so an item synced without this field loses all its
		// friend links.
		if(mSNLinkList == null || mSNLinkList.length <= 0) {
			Cursor accountCursor = snAccess.getAccounts();
			try {
				while(accountCursor.moveToNext()) {
					if(accountCursor.getInt(1) != SocialNetworkType.ID_PROFILE) {
						snAccess.unlinkFriend(accountCursor.getLong(0), contactId);
					}
				}
			} finally {
				if(accountCursor != null) accountCursor.close();
			}
		} else {
			ArrayList links = new ArrayList(mSNLinkList.length);

			// Only on update are old links checked: ones still in mSNLinkList and tied to this
			// same contact are kept in links, every other one is unlinked by friend id.
			if(a_Update) {
				/* Look for old links */
				Cursor cur = snAccess.getLinkedFriendsAndAccountServerIdForAndroidContactIdExcluding(new SocialNetworkType[] { SocialNetworkType.fromId(SocialNetworkType.ID_PROFILE) } , contactId);
				if(cur != null) {
					if(cur.moveToFirst()) {
						do {
							long accountId = cur.getLong(INDEX_ACCOUNT_SERVER_ID);
							String friendId = cur.getString(INDEX_FRIEND_ID);
							TLinkData snLink = getSNLink(accountId, friendId);
							if(snLink != null && contactHandle.ContactId == cur.getLong(INDEX_ANDROID_ID)) {
								links.add(snLink);
							} else {
								snAccess.unlinkFriendId(friendId);
							}
						} while(cur.moveToNext());
					}
					cur.close();
				}
			}

			/* Add the new links */
			if(mSNLinkList != null) {
				for (int i = 0; i < mSNLinkList.length; i++) {
					/* If the link was already in the old link list */
					if(a_Update && links.contains(mSNLinkList[i])) {
						continue;
					}
					//Else create new link
					try {
						// Each link is attempted separately; a SocialNetworkException is logged
						// and the loop goes on with the next pair.
						snService.linkFriend(mSNLinkList[i].AccountId, contactId, mSNLinkList[i].FriendId, mCopyPhoto, mCopyBirthday, null, null, null);
						if(AppConfig.DEBUG)
						{Log.d("PHONEBOOK", TAG + "saveOthers link SN friend" + mSNLinkList[i].FriendId + " with " + contactId);}
					} catch (SocialNetworkException e) {
						if(AppConfig.DEBUG)
						{Log.e("PHONEBOOK", TAG + "saveOthers : " + e);}
						if(AppConfig.DEBUG)
						{Log.e("PHONEBOOK", TAG + "saveOthers Cannot link social network friend");}
					}
				}
			}
		}
	}

	/**
	 * Linear search for the element with both the same account id and friend id; a null friend id
	 * returns null. Called only from save when mSNLinkList is non-empty.
	 */
	private TLinkData getSNLink(long a_AccountId, String a_FriendId) {
		if(a_FriendId != null) {
			for (int i = 0; i < mSNLinkList.length; i++) {
				if(a_AccountId == mSNLinkList[i].AccountId && a_FriendId.equals(mSNLinkList[i].FriendId)) {
					return mSNLinkList[i];
				}
			}
		}
		return null;
	}

	public String[] getStringArray(int a_Field, int a_Index) {
		String[] res = null;

		switch (a_Field) {
		case SOCIAL_NETWORK:
			// An index past the end yields null rather than an exception.
			if (mSNLinkList != null && mSNLinkList.length > a_Index) {
				res = new String[] { Long.toString(mSNLinkList[a_Index].AccountId), mSNLinkList[a_Index].FriendId };
			}
			break;
		default:
			break;
		}
		return res;
	}

	public void setStringArray(int a_Field, int a_Index, int a_Attributes,
			String[] a_Values) {
		// Ignores other fields and any value array that is not exactly an account id and friend
		// id.
		if(a_Field != SOCIAL_NETWORK || a_Values == null || a_Values.length != 2) {
			return;
		}
		int pos = -1;
		if(mSNLinkList == null || mSNLinkList.length == 0) {
			mSNLinkList = new TLinkData[1];
			pos = 0;
			mSNLinkList[pos] = new TLinkData();
		}
		if(pos == -1) {
			// Copies into an array one longer; if the same pair already exists it returns with
			// nothing changed. After the loop pos equals the old length, e.g. two links give a
			// three-slot array and the new pair goes to index 2.
			TLinkData[] accountPt = new TLinkData[mSNLinkList.length + 1];
			for (pos = 0; pos < mSNLinkList.length; pos++) {
				if(mSNLinkList[pos].AccountId == Integer.parseInt(a_Values[0]) && mSNLinkList[pos].FriendId.equals(a_Values[1])) {
					return;
				}
				accountPt[pos] = mSNLinkList[pos];
			}
			mSNLinkList = accountPt;
			mSNLinkList[pos] = new TLinkData();
		}

		mSNLinkList[pos].AccountId = Integer.parseInt(a_Values[0]);
		mSNLinkList[pos].FriendId = a_Values[1];
	}

	@Override
	public int hashCode() {
		if(AppConfig.DEBUG)
		{Log.v("PHONEBOOK", TAG + "hashcode");}
		// Starts at -1, mixes in the length and then each non-null element's account id and friend
		// id; a null array mixes in 0 instead.
		int hashcode = -1;
		if (mSNLinkList != null) {
			hashcode = BUtils.combineHash(hashcode, mSNLinkList.length);
			for (int i = 0; i < mSNLinkList.length; i++) {
				if (mSNLinkList[i] != null) {
					hashcode = BUtils.combineHash(hashcode, mSNLinkList[i].AccountId);
					hashcode = BUtils.createHash(hashcode, mSNLinkList[i].FriendId);
				}
			}
		} else
			hashcode = BUtils.combineHash(hashcode, 0);
		return hashcode;
	}

	static class TLinkData {
		public int AccountId;
		public String FriendId;
	};

	@Override
	public void delete(PIMItem a_PimItem) {
		SocialNetworkAccess snAccess = SocialNetworkAccess.create(mContext);
		ContactHandle contactHandle = ContactAccessFactory.create(mContext, -1, Integer.parseInt(a_PimItem.getId()));
		long contactId = contactHandle.ContactId;
		snAccess.unlinkFriend(contactId);
	}

	@Override
	public int supportedFieldsCount() {
		return 1;
	}

	@Override
	public int getType() {
		return SocialNetwork.SOCIAL_NETWORK;
	}

	@Override
	public int getAttributes(int a_Field, int a_Index) {
		if(a_Field == SocialNetwork.SOCIAL_NETWORK) {
			return 0;
		} else {
			return -1;
		}
	}

	@Override
	public int getFieldDataType(int a_Field) {
		if(a_Field == SOCIAL_NETWORK) {
			return PIMItem.STRING_ARRAY;
		} else {
			return -1;
		}
	}

	@Override
	public int stringArraySize(int a_Field) {
		if(a_Field == SocialNetwork.SOCIAL_NETWORK) {
			// The two strings are the account id and the friend id, matching SN_FRIEND_COMPONENTS.
			return 2;
		} else {
			return -1;
		}
	}

	@Override
	public boolean isCompound(int a_Field) {
		return a_Field == SocialNetwork.SOCIAL_NETWORK;
	}

	@Override
	public void delete(String a_Id) {
		SocialNetworkAccess snAccess = SocialNetworkAccess.create(mContext);
		ContactHandle contactHandle = ContactAccessFactory.create(mContext, -1, Integer.parseInt(a_Id));
		long contactId = contactHandle.ContactId;
		snAccess.unlinkFriend(contactId);
	}
}
