package com.dalvato.phonebook.socialnetwork.ui;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.SocialNetworkService;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.socialnetwork.client.SocialNetworkFriend;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Links one friend of a social network account (intent data) to a contact (extra
 * EXTRA_CONTACT_URI): lists the account's friends not linked yet, sorted by name; the picked
 * friend is linked after the photo/birthday choice, then the contact's friends are refreshed.
 */
public class SocialNetworkFriendLinkActivity extends ListActivity {
	private static final String TAG = "SocialNetworkFriendLinkActivity - ";

	/** Extra: the Uri of the contact to link the friend to. */
	public static final String EXTRA_CONTACT_URI = "EXTRA_CONTACT_URI";

	private static final int DIALOG_CHOOSE_DATA = 0;

	private SocialNetworkService mSocialNetworkService;

	private SocialNetworkAccess mSocialNetworkAccess;

	private Uri mAccountUri;

	private long mContactId;

	private SocialNetworkType mSocialNetworkType;

	private final ThumbnailHelper mThumbnailHelper = new ThumbnailHelper();

	private final List<SocialNetworkFriend> mSnFriends = new ArrayList<SocialNetworkFriend>();

	/** The friend picked in the list, linked once the data choice is made. */
	private SocialNetworkFriend mPickedFriend;

	private boolean mPaused;

	@Override
	protected void onCreate(final Bundle a_SavedInstanceState) {
		super.onCreate(a_SavedInstanceState);
		setContentView(R.layout.social_network_friend_link);
		mSocialNetworkService = SocialNetworkService.getInstance(this);
		mSocialNetworkAccess = SocialNetworkAccess.create(this);
		mAccountUri = getIntent().getData();
		final Uri contactUri = getIntent().getParcelableExtra(EXTRA_CONTACT_URI);
		mContactId = ContentUris.parseId(contactUri);
		mSocialNetworkType = mSocialNetworkAccess.getAccountType(ContentUris.parseId(mAccountUri));
		findViewById(R.id.noFriend).setVisibility(View.GONE);
		new RetrieveFriendsAsyncTask().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPaused = false;
	}

	@Override
	protected void onPause() {
		mPaused = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mThumbnailHelper.clear();
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(final ListView a_ListView, final View a_View, final int a_Position, final long a_Id) {
		mPickedFriend = mSnFriends.get(a_Position);
		showDialog(DIALOG_CHOOSE_DATA);
	}

	@Override
	protected Dialog onCreateDialog(final int a_Id) {
		if (a_Id == DIALOG_CHOOSE_DATA) {
			return new ChooseSocialNetworkDataDialog(this, R.string.socialNetwork_matching_dialog_chooseData_title,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface a_Dialog, final int a_Which) {
							new LinkFriendAsyncTask(mPickedFriend,
									((ChooseSocialNetworkDataDialog) a_Dialog).isPhotoChecked(),
									((ChooseSocialNetworkDataDialog) a_Dialog).isBirthdayChecked()).execute();
						}
					});
		}
		return super.onCreateDialog(a_Id);
	}

	/**
	 * Shows the empty state with the given text.
	 */
	private void showNoFriend(final int a_TextResId) {
		final TextView noFriend = (TextView) findViewById(R.id.noFriend);
		noFriend.setText(a_TextResId);
		noFriend.setVisibility(View.VISIBLE);
		getListView().setVisibility(View.GONE);
	}

	/**
	 * Reads the account's friends and keeps those not linked yet, sorted by name.
	 */
	private class RetrieveFriendsAsyncTask extends AsyncTask<Void, Void, List<SocialNetworkFriend>> {
		@Override
		protected List<SocialNetworkFriend> doInBackground(final Void... a_Params) {
			final List<SocialNetworkFriend> friends;
			try {
				friends = new ArrayList<SocialNetworkFriend>(mSocialNetworkService.retrieveFriends(mAccountUri));
			} catch (final SocialNetworkException e) {
				Log.w("PHONEBOOK", TAG + "retrieveFriends", e);
				return null;
			}
			final HashSet<String> linked = new HashSet<String>();
			final Cursor friendCursor = mSocialNetworkAccess.getLinkedFriendsForAccountUri(mAccountUri);
			try {
				while (friendCursor.moveToNext()) {
					linked.add(friendCursor.getString(SocialNetworkContentProvider.FriendColumns.INDEX_SN_FRIEND_ID));
				}
			} finally {
				friendCursor.close();
			}
			final Iterator<SocialNetworkFriend> iterator = friends.iterator();
			while (iterator.hasNext()) {
				if (linked.contains(iterator.next().snFriendId)) {
					iterator.remove();
				}
			}
			SocialNetworkFriend.sortByDisplayName(friends);
			return friends;
		}

		@Override
		protected void onPostExecute(final List<SocialNetworkFriend> a_Result) {
			findViewById(android.R.id.empty).setVisibility(View.GONE);
			if (a_Result == null) {
				showNoFriend(R.string.sn_dialog_error_message);
			} else if (a_Result.isEmpty()) {
				showNoFriend(R.string.socialNetwork_link_noFriend);
			} else {
				mSnFriends.clear();
				mSnFriends.addAll(a_Result);
				setListAdapter(new SocialNetworkFriendAdapter(SocialNetworkFriendLinkActivity.this,
						R.layout.social_network_friend_link_item, mSnFriends, mSocialNetworkType, mThumbnailHelper));
			}
		}
	}

	/**
	 * Links the friend to the contact, then refreshes the contact's friends and finishes.
	 */
	private class LinkFriendAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private final SocialNetworkFriend mFriend;
		private final boolean mCopyPhoto;
		private final boolean mCopyBirthday;

		LinkFriendAsyncTask(final SocialNetworkFriend a_Friend, final boolean a_CopyPhoto, final boolean a_CopyBirthday) {
			mFriend = a_Friend;
			mCopyPhoto = a_CopyPhoto;
			mCopyBirthday = a_CopyBirthday;
		}

		@Override
		protected Boolean doInBackground(final Void... a_Params) {
			try {
				mSocialNetworkService.linkFriend(mAccountUri, mContactId, mFriend, true, mCopyPhoto, mCopyBirthday);
			} catch (final SocialNetworkException e) {
				Log.e("PHONEBOOK", TAG + "linkFriend", e);
				return false;
			}
			try {
				mSocialNetworkService.refreshFriend(mContactId);
			} catch (final SocialNetworkException e) {
				// The link is saved: the statuses come with the next refresh.
				Log.w("PHONEBOOK", TAG + "refreshFriend", e);
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean a_Result) {
			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "linked=" + a_Result);
			if (a_Result) {
				setResult(RESULT_OK);
				finish();
			} else if (!mPaused) {
				showNoFriend(R.string.sn_dialog_error_message);
			}
		}
	}
}
