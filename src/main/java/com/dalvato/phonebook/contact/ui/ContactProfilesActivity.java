/*
 * Shows the social-network friends linked to one phonebook contact, or an "add contact" screen
 * when the launching intent carries no data URI. In the known-contact case, onCreate loads a
 * managed cursor of linked friends that feeds the list adapter and the link button. The matching
 * service is bound in onResume and released in onPause, so its proxy exists only while the
 * activity is resumed and connected. The link button opens a type picker (request 1001). Its
 * result leads either to account setup (1003 brings back the new account) or straight to friend
 * linking. Refresh runs off the UI thread and reports back through mHandler to the hosting
 * ContactCardActivity's progress indicator.
 */
package com.dalvato.phonebook.contact.ui;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.app.service.PhonebookServiceFactory;
import com.dalvato.phonebook.socialnetwork.ui.PickSocialNetworkTypeActivity;
import com.dalvato.phonebook.socialnetwork.ui.SocialNetworkAccountListActivity;
import com.dalvato.phonebook.socialnetwork.ui.SocialNetworkConfigureWizardActivity;
import com.dalvato.phonebook.socialnetwork.ui.SocialNetworkFriendLinkActivity;
import com.dalvato.phonebook.tools.ContactPhotoCache;
import com.dalvato.phonebook2.R;
import com.dalvato.service.DeviceService;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.SocialNetworkService;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.socialnetwork.matching.IMatchingService;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.ImageTools;
import com.dalvato.tools.LowPriorityThread;
import org.apache.commons.lang3.StringUtils;

import java.util.HashSet;

public class ContactProfilesActivity extends ListActivity {

	private static final String TAG = ContactProfilesActivity.class
			.getSimpleName()
			+ " - ";

	/**
	 * Data URI of the launching intent; null switches the whole activity into unknown-contact
	 * mode.
	 */
	private Uri mContactUri;
	/**
	 * Linked friends of mContactUri, shared by the list adapter and the link button, which walks
	 * it again to collect already-linked network types.
	 */
	private Cursor mLinkedFriendCursor;
	private SocialNetworkAccess mSocialNetworkAccess;
	private SocialNetworkService mSocialNetworkService;
	/**
	 * Created with the activity on the UI thread, so runnables posted from the refresh thread run
	 * back on the main thread.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected; until the asynchronous
	 * bind completes, a link click sees status -1 and does nothing.
	 */
	private IMatchingService mMatchingService;

	/**
	 * When true, no social-network objects are created, so the resume, pause and refresh paths
	 * check this flag before touching them.
	 */
	private boolean mUnknownContact;
	/**
	 * Buddy identifier from the "EXTRA_URI" extra. It is used when adding the unknown contact and
	 * again when result 1010 attaches the new contact to it.
	 */
	private String mBuddyUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContactUri = getIntent().getData();

		if (mContactUri == null) {
			mUnknownContact = true;
		}
		if (mUnknownContact) {
			setContentView(R.layout.contact_unknown_add);
			mBuddyUri = getIntent().getStringExtra("EXTRA_URI");
			findViewById(R.id.button_add).setOnClickListener(
					new View.OnClickListener() {
						/**
						 * {@inheritDoc}
						 */
						@Override
						public void onClick(View v) {
							UnknownContactUtils.addContact(
									ContactProfilesActivity.this, mBuddyUri);
						}
					});

		} else {
			setContentView(R.layout.contact_profiles);
			findViewById(R.id.link).setOnClickListener(mLinkOnClickListener);

			mSocialNetworkService = SocialNetworkService
					.getInstance(ContactProfilesActivity.this);
			mSocialNetworkAccess = SocialNetworkAccess
					.create(ContactProfilesActivity.this);
			mLinkedFriendCursor = mSocialNetworkAccess
					.getLinkedFriendsForAndroidContactUri(mContactUri);
			// A managed cursor follows the activity lifecycle, so it is not closed by hand here.
			startManagingCursor(mLinkedFriendCursor);

			// With at least one linked friend the header switches to its "linked" wording;
			// otherwise the layout's default text stays.
			if (mLinkedFriendCursor.getCount() > 0) {
				((TextView) findViewById(R.id.link_text1))
						.setText(R.string.contactProfiles_link_text1_linked);
			}

			setListAdapter(new LinkedFriendListAdapter(this,
					R.layout.contact_profile_list_item, mLinkedFriendCursor));
			// Registers this activity so a long press on a row calls onCreateContextMenu.
			getListView().setOnCreateContextMenuListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!mUnknownContact) {
			// Bound here and unbound in onPause under the same flag, so each bind has exactly one
			// matching unbind.
			DeviceService.bindService(getApplicationContext(),
					PhonebookServiceFactory.class,
					"MatchingService", mConnection);
		}
	}

	@Override
	protected void onPause() {
		if (!mUnknownContact) {
			getApplicationContext().unbindService(mConnection);
		}
		super.onPause();
	}

	private final ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder iservice) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "onServiceConnected");
			}
			// Wraps the raw binder in the AIDL proxy used for getStatus.
			mMatchingService = IMatchingService.Stub.asInterface(iservice);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "onServiceDisconnected");
			}
			mMatchingService = null;
		}

	};

	private final View.OnClickListener mLinkOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// While a sync runs, linking is refused with a toast rather than queued.
			if (SyncManager.isSyncing(ContactProfilesActivity.this)) {
				Toast
						.makeText(ContactProfilesActivity.this,
								R.string.toast_please_wait_sync_end,
								Toast.LENGTH_LONG).show();
				return;
			}

			// -1 stands for unknown. Only a status of 0 opens the picker; any other value, a
			// RemoteException or a missing connection leaves the click with no visible effect.
			int status = -1;
			try {

				if (mMatchingService != null) {
					status = mMatchingService.getStatus();
				}
			} catch (RemoteException e) {
				Log.e("PHONEBOOK", TAG + "getStatus", e);
			}

			if (status == 0) {
				final Intent intent = new Intent(
						ContactProfilesActivity.this,
						PickSocialNetworkTypeActivity.class);

				// retrieve already linked social network types
				HashSet<Integer> excludedIds = new HashSet<Integer>(
						mLinkedFriendCursor.getCount());
				// Rewinds before iterating because the adapter may have left the shared cursor at
				// any row. Two linked friends on accounts of the same type add a single id to the
				// set.
				mLinkedFriendCursor.moveToPosition(-1);
				while (mLinkedFriendCursor.moveToNext()) {
					SocialNetworkType type = mSocialNetworkAccess
							.getAccountType(mLinkedFriendCursor.getLong(SocialNetworkContentProvider.FriendColumns.INDEX_ACCOUNT_ID));
					excludedIds.add(type.getId());
				}

				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "excludedIds="
							+ excludedIds);
				}

				// Sends the collected type ids so the picker can leave out networks this contact
				// is already linked on.
				intent.putExtra(
						"EXTRA_IN_EXCLUDE_SOCIAL_NETWORK_TYPE_IDS",
						excludedIds);
				intent
						.putExtra(
								"EXTRA_IN_EXCLUDE_CONFIGURED",
								false);

				// Request code 1001 is handled in onActivityResult.
				startActivityForResult(intent, 1001);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// if not cancelled
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {

			case 1001:
				// A missing extra gives -1, which is passed unchanged to SocialNetworkType.fromId.
				int socialNetworkId = data
						.getIntExtra(
								"EXTRA_OUT_PICKED_SOCIAL_NETWORK_TYPE_ID",
								-1);

				Cursor accountCursor = mSocialNetworkAccess
						.getAccountsByType(SocialNetworkType
								.fromId(socialNetworkId));

				try {
					// With no account of the picked type, the configure wizard starts first; the
					// created account's URI comes back under request 1003.
					if (accountCursor.getCount() == 0) {
						// no account, create one

						SocialNetworkConfigureWizardActivity
								.startSocialNetworkConfigureActivity(this,
										socialNetworkId, null);
					} else {
						// retrieve the first account of found accounts
						accountCursor.moveToFirst();
						// When several accounts exist, the first row of the cursor is the one
						// used.
						long accountId = accountCursor.getLong(SocialNetworkContentProvider.AccountColumns.INDEX_ID);

						// Builds the account item URI as the content URI plus "/" and the id, e.g.
						// id 7 gives .../7.
						Uri accountUri = Uri.withAppendedPath(
								SocialNetworkContentProvider.AccountColumns.CONTENT_URI,
								String.valueOf(accountId));

						startFriendLinkingActivity(accountUri);
					}
				} finally {
					// Closed in finally so the cursor is released even if starting the next
					// activity throws.
					if (accountCursor != null) {
						accountCursor.close();
					}
				}
				break;

			case 1003:
				// account was created, we can now start to associate an account
				// to a friend
				Uri accountUri = data.getData();
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "ACCOUNT WAS CREATED: "
							+ accountUri);
				}

				// Continues the 1001 flow now that an account exists.
				startFriendLinkingActivity(accountUri);
				break;

			// The buddy is tied to the newly created contact. This tab then finishes and the
			// parent's own intent is restarted with the contact URI, so the card reopens as a
			// known contact.
			case 1010:
				Uri contact = data.getData();
				UnknownContactUtils.updateContactId(this, mBuddyUri, contact);
				// Reload contact
				finish();
				Intent intent = getParent().getIntent();
				intent.setData(contact);
				startActivity(intent);
				break;
			}
		}
	}

	/**
	 * Start the linking friend activity
	 * 
	 * @param accountUri
	 *            the account uri to use.
	 */
	private void startFriendLinkingActivity(Uri accountUri) {
		// Opens the linking screen on the chosen account and passes mContactUri so it knows which
		// contact to link to.
		final Intent intent = new Intent(this,
				SocialNetworkFriendLinkActivity.class);
		intent.setData(accountUri);
		intent.putExtra("EXTRA_CONTACT_URI", mContactUri);
		startActivity(intent);
	}

	/**
	 * In contact model, we have accounts attached to the contact. Each account
	 * is linked to a friend by the mean of a linked friend.
	 * 
	 * This ListAdapter is used to show all social networks account of a linked
	 * friend.
	 */
	private static class LinkedFriendListAdapter extends ResourceCursorAdapter {

		/**
		 * A separate access instance from the activity's, created from the adapter's context.
		 */
		private final SocialNetworkAccess mSocialNetworkAccess;

		public LinkedFriendListAdapter(Context context, int layout,
				Cursor c) {
			super(context, layout, c);
			mSocialNetworkAccess = SocialNetworkAccess.create(context);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// cursor is a linked friend cursor

			ImageView friendPhoto = (ImageView) view
					.findViewById(R.id.friendPhoto);
			ImageView socialNetworkIcon = (ImageView) view
					.findViewById(R.id.socialNetworkIcon);
			TextView name = (TextView) view.findViewById(R.id.name);
			TextView statusText = (TextView) view.findViewById(R.id.statusText);
			TextView date = (TextView) view.findViewById(R.id.date);

			// set icon
			long accountId = cursor.getLong(SocialNetworkContentProvider.FriendColumns.INDEX_ACCOUNT_ID);
			// The row's account id decides which network icon is shown.
			SocialNetworkType type = mSocialNetworkAccess
					.getAccountType(accountId);

			socialNetworkIcon.setImageResource(type.getResource()
					.mDrawableResourceIdSmall);

			// set account/friend name
			name.setText(cursor.getString(SocialNetworkContentProvider.FriendColumns.INDEX_DISPLAY_NAME));

			// retrieve status of the account
			long linkedFriendId = cursor.getLong(SocialNetworkContentProvider.FriendColumns.INDEX_ID);
			// Queries this friend's statuses on every bind and shows only the first row; the
			// cursor is closed in finally each time.
			Cursor statusCursor = mSocialNetworkAccess
					.getStatusesForFriendId(linkedFriendId);
			try {
				if (statusCursor.moveToFirst()) {
					// set text of status
					statusText.setText(statusCursor.getString(SocialNetworkContentProvider.StatusColumns.INDEX_TEXT));

					// set updated date
					long dateInMs = statusCursor.getLong(SocialNetworkContentProvider.StatusColumns.INDEX_DATE);
					// The date is formatted as today/yesterday/date-time text, then its first
					// letter is capitalized.
					date
							.setText(StringUtils
									.capitalize(DateTools
											.formatTodayYesterdayDateTime(
													context, dateInMs)));
				} else {
					// Rows are recycled, so both fields are cleared or they would keep the
					// previous friend's status.
					statusText.setText(null);
					date.setText(null);
				}
			} finally {
				if (statusCursor != null) {
					statusCursor.close();
				}
			}

			// set image of the account
			byte[] imageBytes = cursor.getBlob(SocialNetworkContentProvider.FriendColumns.INDEX_PHOTO);
			// A friend with no stored photo blob gets the shared default contact photo.
			if (imageBytes == null) {
				friendPhoto.setImageBitmap(ContactPhotoCache
						.getDefaultPhoto(context));
			} else {
				// The blob is decoded and then masked to the 128 size before display.
				Bitmap bitmap = ImageTools.retryDecodeByteArray(imageBytes, 0,
						imageBytes.length);
				bitmap = ImageTools.createMaskBitmap128(bitmap);
				friendPhoto.setImageBitmap(bitmap);
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The row id from the cursor adapter is the linked friend id expected by
		// goToPublicProfile.
		goToPublicProfile(id);
	}

	/**
	 * Start a intent to go to social network website
	 * 
	 * @param linkedFriendId
	 *            the linked friend id
	 */
	private void goToPublicProfile(long linkedFriendId) {
		// Reloads the linked friend by id and reads its account id and network-side friend id. The
		// service turns those into a public profile URL, which opens with ACTION_VIEW.
		Cursor linkedFriendCursor = mSocialNetworkAccess
				.getLinkedFriend(linkedFriendId);
		try {
			linkedFriendCursor.moveToFirst();
			long accountId = linkedFriendCursor.getLong(SocialNetworkContentProvider.FriendColumns.INDEX_ACCOUNT_ID);
			String friendId = linkedFriendCursor.getString(SocialNetworkContentProvider.FriendColumns.INDEX_SN_FRIEND_ID);
			String url = mSocialNetworkService.getPublicProfileUrlForFriendId(
					accountId, friendId);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} finally {
			if (linkedFriendCursor != null) {
				linkedFriendCursor.close();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.contact_profiles, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the items handled here; other ids take the superclass result.
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.menu_my_social_networks:

			startActivity(new Intent(this,
					SocialNetworkAccountListActivity.class));
			break;

		case R.id.menu_refresh_now:
			// Refresh is ignored for an unknown contact because mSocialNetworkService was never
			// created.
			if (mUnknownContact) {
				break;
			}
			// Progress turns on here and off only in mRefreshSocialNetworksSuccessRunnable.
			setProgress(true);
			new LowPriorityThread(mRefreshSocialNetworksRunnable).start();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	private final Runnable mRefreshSocialNetworksRunnable = new Runnable() {
		@Override
		public void run() {

			try {
				// A SocialNetworkException is only logged, so the completion runnable is still
				// posted and progress is cleared.
				mSocialNetworkService.refreshFriend(mContactUri);
			} catch (SocialNetworkException e) {
				Log.e("PHONEBOOK", TAG + "refreshFriend", e);
			}

			mHandler.post(mRefreshSocialNetworksSuccessRunnable);
		}

	};

	private final Runnable mRefreshSocialNetworksSuccessRunnable = new Runnable() {
		public void run() {

			setProgress(false);
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// The same item menu is offered for every row.
		getMenuInflater().inflate(R.menu.contact_profiles_item, menu);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// menuInfo.id is the linked friend row id, the same value onListItemClick receives.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_goToWebsite:
			goToPublicProfile(menuInfo.id);
			break;

		case R.id.menu_unattach:
			mSocialNetworkAccess.unlinkFriendForLinkedFriendId(menuInfo.id);
			break;

		default:
			// False lets other handlers see items this menu does not own.
			result = false;
			break;
		}

		return result;
	}

	private void setProgress(boolean progress) {
		// Requires the activity to be hosted inside a ContactCardActivity; any other parent fails
		// the cast.
		ContactCardActivity activity = (ContactCardActivity) getParent();
		activity.setProgress(progress);
	}
}
