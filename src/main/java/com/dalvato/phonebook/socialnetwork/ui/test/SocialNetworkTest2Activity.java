/*
 * A debug screen that binds six buttons to calls on the shared SocialNetworkManager, each one
 * exercising a single account operation. onCreate attaches the listeners. Each listener makes its
 * calls directly inside the click and catches every exception, logging it at error level so that a
 * failure never reaches the activity. Create sets up a MySpace account and links friends, and
 * refresh and delete act on all stored accounts. The three posting buttons first look up a MySpace
 * account id in the accounts cursor and then act on that id.
 */
package com.dalvato.phonebook.socialnetwork.ui.test;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.dalvato.phonebook2.R;
import com.dalvato.socialnetwork.SocialNetworkManager;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.socialnetwork.client.Credentials;
import com.dalvato.socialnetwork.client.SocialNetworkFriend;
import com.dalvato.socialnetwork.client.myspace.MySpaceUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

/**
 * SocialNetwork test activity.
 */
public class SocialNetworkTest2Activity extends Activity  {
	private static final String TAG = SocialNetworkTest2Activity.class.getSimpleName();
	/**
	 * SocialNetworkManager instance.
	 */
	private SocialNetworkManager mSocialNetworkManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.socialnetwork_test);
		
		// Obtained once with this activity as context; every listener reads this field, so it is
		// set before any button is bound.
		mSocialNetworkManager = SocialNetworkManager.getInstance(this);

		Button buttonCreate = (Button)findViewById(R.id.buttonCreate);
		buttonCreate.setOnClickListener(createOnClickListener);

		Button buttonRefreshAll = (Button)findViewById(R.id.buttonRefreshAll);
		// The remaining buttons are optional in the layout: one that is missing is simply left
		// without a listener.
		if (buttonRefreshAll != null) {
			buttonRefreshAll.setOnClickListener(refreshAllOnClickListener);
		}

		Button buttonDeleteAll = (Button)findViewById(R.id.buttonDeleteAll);
		if (buttonDeleteAll != null) {
			buttonDeleteAll.setOnClickListener(deleteAllOnClickListener);
		}
		
		Button buttonPostStatus = (Button)findViewById(R.id.buttonPostStatus);
		if (buttonPostStatus != null) {
			buttonPostStatus.setOnClickListener(postStatusOnClickListener);
		}

		Button buttonPostPicture = (Button)findViewById(R.id.buttonPostPicture);
		if (buttonPostPicture != null) {
			buttonPostPicture.setOnClickListener(postPictureOnClickListener);
		}

		Button buttonUpdateProfilePhoto = (Button) findViewById(R.id.buttonUpdateProfilePhoto);
		if (buttonUpdateProfilePhoto != null) {
			buttonUpdateProfilePhoto
					.setOnClickListener(updateProfilePhotoOnClickListener);
		}
	}

	/**
	 * "Create" button on click listener.
	 */
	private final OnClickListener createOnClickListener = new OnClickListener() {
		/*
		 * (non-Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		public void onClick(View v) {
			try {
				// Fixed test credentials; the verification result is only logged, so account
				// creation goes ahead even when okCredentials is false.
				String email = "tester@mail.example";
				String password = "PASSWORD";
				Credentials credentials = MySpaceUtils.getCredentials(email, password);
				boolean okCredentials = mSocialNetworkManager.verifyCredentials(SocialNetworkType.MYSPACE, credentials);
				Log.i(TAG, "okCredentials = " + okCredentials);

				Uri accountUri = mSocialNetworkManager.createAccount(SocialNetworkType.MYSPACE, credentials);
				Log.i(TAG, "accountUri = " + accountUri);

				Set<SocialNetworkFriend> socialNetworkFriends = mSocialNetworkManager.retrieveFriends(accountUri);
				Log.i(TAG, "socialNetworkFriends = " + socialNetworkFriends);

				// Takes the first three friends in the set's iteration order; with fewer than
				// three, next throws NoSuchElementException, the catch below logs it, and no
				// friend is linked.
				Iterator<SocialNetworkFriend> iterator = socialNetworkFriends.iterator();

				// Contact ids are fixed values, not looked up: friendInfo1 goes to 10, friendInfo2
				// to 11 and friendInfo3 to 12.
				int androidContactId1 = 10;
				SocialNetworkFriend friendInfo1 = iterator.next();
				int androidContactId2 = 11;
				SocialNetworkFriend friendInfo2 = iterator.next();
				int androidContactId3 = 12;
				SocialNetworkFriend friendInfo3 = iterator.next();

				Uri friendUri = mSocialNetworkManager.linkFriend(accountUri, androidContactId1, friendInfo1, true, true, true);
				Log.i(TAG, "friendUri = " + friendUri);

				friendUri = mSocialNetworkManager.linkFriend(accountUri, androidContactId2, friendInfo2, true, true, true);
				Log.i(TAG, "friendUri = " + friendUri);

				friendUri = mSocialNetworkManager.linkFriend(accountUri, androidContactId3, friendInfo3, true, true, true);
				Log.i(TAG, "friendUri = " + friendUri);

				// Refreshes only the newly created account, after all three links are in place.
				mSocialNetworkManager.refreshAccount(accountUri);

				Log.i(TAG, "Done.");
			} catch (Exception e) {
				Log.e(TAG, "Oops", e);
			}
		}
	};

	/**
	 * "Refresh all" button on click listener.
	 */
	private final OnClickListener refreshAllOnClickListener = new OnClickListener() {
		/*
		 * (non-Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		public void onClick(View v) {
			try {
				mSocialNetworkManager.refreshAccounts();
				
				Log.i(TAG, "Done.");
			} catch (Exception e) {
				Log.e(TAG, "Oops", e);
			}
		}
	};

	/**
	 * "Delete all" button on click listener.
	 */
	private final OnClickListener deleteAllOnClickListener = new OnClickListener() {
		/*
		 * (non-Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		public void onClick(View v) {
			try {
				// Ids are collected and the cursor is closed before any deletion, so deleteAccount
				// never runs while the accounts cursor is still open.
				ArrayList<Integer> accountIdList = new ArrayList<Integer>();
				Cursor cursor = mSocialNetworkManager.getAccounts();
				while (cursor.moveToNext()) {
					// Column 0 of the accounts cursor is read as the account id, as the posting
					// listeners also do.
					accountIdList.add(cursor.getInt(0));
				}
				cursor.close();
				
				for (int accountId : accountIdList) {
					mSocialNetworkManager.deleteAccount(accountId);
				}

				Log.i(TAG, "Done.");
			} catch (Exception e) {
				Log.e(TAG, "Oops", e);
			}
		}
	};

	/**
	 * "Post status" button on click listener.
	 */
	private final OnClickListener postStatusOnClickListener = new OnClickListener() {
		/*
		 * (non-Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		public void onClick(View v) {
			try {
				// Stays 0 when no row's type column (index 1) maps to MYSPACE, and postStatus is
				// then called with 0. For example, with a non-MySpace row followed by a MySpace
				// row whose id is 4, the loop skips the first row and breaks on the second with
				// accountId 4.
				long accountId = 0;
				Cursor cursor = mSocialNetworkManager.getAccounts();
				while (cursor.moveToNext()) {
					if (SocialNetworkType.fromId(cursor.getInt(1)) == SocialNetworkType.MYSPACE) {
						accountId = cursor.getInt(0);
						break;
					}
				}
				cursor.close();

				// Appending the current date makes each posted status text differ from the one
				// before.
				String status = "This is my new status, posted on " + new Date();

				mSocialNetworkManager.postStatus(accountId, status);
				
				Log.i(TAG, "Done.");
			} catch (Exception e) {
				Log.e(TAG, "Oops", e);
			}
		}
	};

	/**
	 * "Post picture" button on click listener.
	 */
	private final OnClickListener postPictureOnClickListener = new OnClickListener() {
		/*
		 * (non-Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		public void onClick(View v) {
			try {
				// Same lookup as the status listener: the first MySpace account id, or 0 when
				// there is none.
				long accountId = 0;
				Cursor cursor = mSocialNetworkManager.getAccounts();
				while (cursor.moveToNext()) {
					if (SocialNetworkType.fromId(cursor.getInt(1)) == SocialNetworkType.MYSPACE) {
						accountId = cursor.getInt(0);
						break;
					}
				}
				cursor.close();

				// Decoded into a Bitmap for postPicture, while the profile photo listener sends
				// the same resource as raw bytes.
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_60_18);
				String status = "Photo posted on " + new Date();

				mSocialNetworkManager.postPicture(accountId, bitmap, status);
				
				Log.i(TAG, "Done.");
			} catch (Exception e) {
				Log.e(TAG, "Oops", e);
			}
		}
	};

	/**
	 * "Update profile photo" button on click listener.
	 */
	private final OnClickListener updateProfilePhotoOnClickListener = new OnClickListener() {
		/*
		 * (non-Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		public void onClick(View v) {
			try {
				// Same first-MySpace lookup as above, falling back to 0.
				long accountId = 0;
				Cursor cursor = mSocialNetworkManager.getAccounts();
				while (cursor.moveToNext()) {
					if (SocialNetworkType.fromId(cursor.getInt(1)) == SocialNetworkType.MYSPACE) {
						accountId = cursor.getInt(0);
						break;
					}
				}
				cursor.close();
				
				// The resource bytes are passed unchanged together with a declared mime type, so
				// that type string has to match the resource's actual image format.
				InputStream inputStream = getResources().openRawResource(R.drawable.avatar_60_18);
				String mimeType = "image/png";

				mSocialNetworkManager.updateProfilePhoto(accountId, inputStream, mimeType);
				
				Log.i(TAG, "Done.");
			} catch (Exception e) {
				Log.e(TAG, "Oops", e);
			}
		}
	};

}
