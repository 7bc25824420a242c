/*
 * Lists the visible social network accounts and offers per-account actions: linking or unlinking
 * friends, deleting the account, changing the profile picture and opening the public profile.
 * Accounts load on a background task into a cursor adapter that looks up each row's latest status
 * and photo as it binds. While the activity is in the foreground it binds to the matching service
 * and listens for its progress broadcasts, and both enable or disable the add button and the
 * friend actions. Slow work runs on LowPriorityThread instances whose results come back through
 * mHandler. The mPaused flag keeps late callbacks from touching the list or finishing the
 * activity.
 */
package com.dalvato.phonebook.socialnetwork.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.app.service.PhonebookServiceFactory;
import com.dalvato.phonebook.tools.ContactPhotoCache;
import com.dalvato.phonebook2.R;
import com.dalvato.service.DeviceService;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.SocialNetworkService;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.socialnetwork.matching.IMatchingService;
import com.dalvato.socialnetwork.matching.MatchingService;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider;
import com.dalvato.tools.CursorTools;
import com.dalvato.tools.ImageTools;
import com.dalvato.tools.LowPriorityThread;
import com.dalvato.widget.AddPhotoActivity;

/**
 * Activity that lists the configured accounts for the social networks
 * supported by the application.
 * 
 */
public class SocialNetworkAccountListActivity extends ListActivity {
	/** TAG string used in Log methods */
	private static final String TAG = SocialNetworkAccountListActivity.class
			.getSimpleName()
			+ " - ";

	/** Context menu item id used to link friends */
	private static final int MENU_ITEM_ADD_FRIENDS = 1;
	/** Context menu item id used to unlink all current friends */
	private static final int MENU_ITEM_REMOVE_FRIENDS = 2;
	/** Context menu item id used to delete the social network account */
	private static final int MENU_ITEM_DELETE = 3;
	/** Context menu item id used to update the profile picture */
	private static final int MENU_ITEM_UPDATE_PROFILE_PICTURE = 4;
	/** Context menu item id used to display the friend profile in a browser */
	private static final int MENU_ITEM_GO_TO_WEBSITE = 5;

	/**
	 * Dialog id passed to showDialog, which leads to onCreateDialog once and to onPrepareDialog
	 * each time the dialog is shown.
	 */
	private static final int DIALOG_DELETE_ACCOUNT = 0;

	/** User interface handler */
	private final Handler mHandler = new Handler();

	/**
	 * Set in onPause and checked by async callbacks, so work finishing after the activity leaves
	 * the foreground neither installs the list nor finishes the activity.
	 */
	private boolean mPaused;

	/**
	 * Id of the account last chosen in the context menu, or -1 until then; deletion, the profile
	 * picture upload and the website action all read it later.
	 */
	private long mSelectedAccount = -1;
	/**
	 * Type of the account last chosen in the context menu; while it is null, onPrepareDialog
	 * leaves the delete confirmation message unset.
	 */
	private SocialNetworkType mSelectedSocialNetworkType = null;

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; while it is null,
	 * onCreateContextMenu treats the matching status as -1.
	 */
	private IMatchingService mMatchingService;
	private ProgressBar mProgressBar;
	private ImageButton mAddButton;
	private Toast mToast;
	private SocialNetworkService mSocialNetworkService;
	private SocialNetworkAccess mSocialNetworkAccess;
	/**
	 * Picture chosen in AddPhotoActivity, read by the upload runnable on its worker thread and
	 * cleared by both the success and failure runnables.
	 */
	private Bitmap mProfilePictureBitmap;

	/**
	 * Called when the activity is created. <br>
	 * Initializes the view and loads the configured accounts.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.social_network_account_list);

		mAddButton = (ImageButton) findViewById(R.id.title_button_add);
		mAddButton.setOnClickListener(mAddOnClickListener);

		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

		mSocialNetworkService = SocialNetworkService.getInstance(this);

		mSocialNetworkAccess = SocialNetworkAccess.create(this);

		// Queries the accounts off the UI thread and installs the adapter in onPostExecute, so the
		// list stays empty until the query returns.
		new AsyncTask<Void, Void, Cursor>() {

			@Override
			protected Cursor doInBackground(Void... params) {
				return mSocialNetworkAccess.getVisibleAccounts();
			}

			@Override
			protected void onPostExecute(Cursor result) {
				// If the activity paused before the query finished, the cursor was never handed to
				// startManagingCursor, so it is closed here.
				if (mPaused) {
					if (result != null) {
						result.close();
					}
					return;
				}

				// From here on the activity manages the cursor's lifecycle.
				startManagingCursor(result);
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + result.getCount()
							+ " configured accounts");
				}
				// The adapter is built with autoRequery set to true, so changes to the underlying
				// data refresh the rows.
				SocialNetworkAccountListAdapter adapter = new SocialNetworkAccountListAdapter(
						SocialNetworkAccountListActivity.this,
						R.layout.social_network_account_list_item, result);
				SocialNetworkAccountListActivity.this.setListAdapter(adapter);
			}

		}.execute((Void[]) null);

		// Registers the activity as the list's context menu listener; without this a long press
		// would never reach onCreateContextMenu.
		getListView().setOnCreateContextMenuListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Cleared here and set in onPause, so the flag is true exactly while the activity is out
		// of the foreground.
		mPaused = false;

		/*
		 * Binding the Matching Service to get progress/status of MAtching
		 * Service
		 */
		DeviceService.bindService(this, PhonebookServiceFactory.class,
				"MatchingService", mConnection);

		// The receiver is registered here and unregistered in onPause, so progress broadcasts only
		// update the add button while the activity is resumed.
		registerReceiver(mBroadcastReceiver,
				new IntentFilter(MatchingService.ACTION_PROGRESS));
	}

	@Override
	protected void onPause() {
		// Set before anything else is released, so that async callbacks arriving from this point
		// on see the activity as paused.
		mPaused = true;
		unregisterReceiver(mBroadcastReceiver);

		unbindService(mConnection);

		super.onPause();
	}

	/**
	 * Called when an item is selected. <br>
	 * Launches the browser on the user's public profile.
	 */
	@Override
	protected void onListItemClick(final ListView l, final View v,
			final int position, final long id) {
		// Gets the url of the users's profile on the social network
		String strURL = mSocialNetworkService.getPublicProfileUrlForUser(id);

		// A null or empty URL does nothing instead of launching the browser.
		if (!TextUtils.isEmpty(strURL)) {
			// Launches the browser
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strURL)));
		}
	}

	/**
	 * Called when a sub-activity is terminated. <br>
	 * Handle the delete of the current social network account and the
	 * update of the profile picture.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		switch (requestCode) {
		// Any result other than RESULT_CANCELED deletes the account stored in mSelectedAccount.
		case RequestCodes.REQUEST_CODE_CONFIRM_DELETE:
			if (resultCode != Activity.RESULT_CANCELED) {
				mSocialNetworkAccess.deleteAccount(mSelectedAccount);
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			}
			break;

		case RequestCodes.PICK_PROFILE_PICTURE:
			// 1: predefined avatar, 2: local image
			if (resultCode == AddPhotoActivity.SELECT_PHOTO_AVATAR) {
				// A missing avatar extra yields -1, which is then passed to decodeResource as the
				// resource id.
				int drawableId = data.getIntExtra("EXTRA_AVATAR_ID", -1);
				mProfilePictureBitmap = BitmapFactory.decodeResource(
						getResources(), drawableId);
			} else if (resultCode == AddPhotoActivity.SELECT_PHOTO_LOCAL) {
				mProfilePictureBitmap = data
						.getParcelableExtra("EXTRA_BITMAP");
			} else {
				mProfilePictureBitmap = null;
			}
			// The upload only starts when a bitmap came back; a cancelled or unknown result leaves
			// the list as it is.
			if (mProfilePictureBitmap != null) {
				// The progress bar and the toast are shown on the UI thread before the upload
				// thread starts; its result returns through mHandler.
				setProgress(true);
				showToast(R.string.userStatusList_toast_profilePicture_inProgress);
				new LowPriorityThread(mUpdateProfilePictureRunnable).start();
			}
			break;

		default:
			break;

		}
	}

	/** Called to initialize the 'option' menu */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.social_network_account_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Launches a refresh of the list of social networks.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled = true;

		switch (menuItem.getItemId()) {
		// Shows the progress bar and refreshes the accounts off the UI thread;
		// mRefreshSocialNetworksSuccessRunnable hides the bar again.
		case R.id.menu_refresh_now:
			setProgress(true);
			new LowPriorityThread(mRefreshSocialNetworksRunnable).start();
			break;
		default:
			handled = super.onOptionsItemSelected(menuItem);
			break;
		}

		return handled;
	}

	/**
	 * Building the context menu <br>
	 * This method is started for every new user long pressed on the list
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view,
			final ContextMenu.ContextMenuInfo menuInfo) {

		// Sync state is read once per menu build; together with the matching status it gates the
		// friend and delete actions.
		final boolean syncing = SyncManager.isSyncing(this);

		// Retrieving the list information
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Retrieving the item focused
		Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
		// Retrieving the social network from data base
		final SocialNetworkType accountType = SocialNetworkType
				.fromId(cursor.getInt(SocialNetworkContentProvider.AccountColumns.INDEX_TYPE));
		// Status of the matching service in background
		int matchingServiceStatus = -1;
		// With no bound service, or when getStatus throws, the status stays -1. The first three
		// items are enabled only when the status equals MatchingService.STATUS_IDLE and no sync is
		// running.
		if (mMatchingService != null) {
			try {
				matchingServiceStatus = mMatchingService.getStatus();
			} catch (RemoteException e) {
				Log.e("PHONEBOOK", TAG + "getStatus", e);
			}
		}
		// Accounts whose type is disabled or hidden get no menu items at all.
		if (accountType.isEnabled() && accountType.isVisible()) {
			menu.setHeaderTitle(accountType.getName());
			menu
					.add(0, MENU_ITEM_ADD_FRIENDS, 0,
							R.string.sn_link_friends).setEnabled(
							matchingServiceStatus == MatchingService.STATUS_IDLE && !syncing);
			menu.add(0, MENU_ITEM_REMOVE_FRIENDS, 0,
					R.string.sn_unlink_friends).setEnabled(
					matchingServiceStatus == MatchingService.STATUS_IDLE && !syncing);
			menu.add(0, MENU_ITEM_DELETE, 0, R.string.sn_unlink_profile)
					.setEnabled(matchingServiceStatus == MatchingService.STATUS_IDLE && !syncing);
			// This item ignores sync and matching state; it depends only on whether the service
			// supports photo updates for this row id.
			menu.add(0, MENU_ITEM_UPDATE_PROFILE_PICTURE, 0,
					R.string.sn_update_profile_picture).setEnabled(
					mSocialNetworkService
							.isUpdateProfilePhotoSupported(info.id));
			// The website item is added with no enabled condition, so it is always available for
			// enabled, visible types.
			menu.add(0, MENU_ITEM_GO_TO_WEBSITE, 0, R.string.sn_goToWebsite);

		}
	}

	/**
	 * Called when an item is selected in the context menu. <br>
	 * Runs the action requested (add friends, remove friends, unlink profile,
	 * etc...)
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled = true;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// The selection is stored before the switch because the dialog, onActivityResult and the
		// upload runnable run later and read these fields.
		mSelectedAccount = info.id;
		Cursor currentItem = (Cursor) getListAdapter().getItem(info.position);
		mSelectedSocialNetworkType = SocialNetworkType.fromId(currentItem
				.getInt(SocialNetworkContentProvider.AccountColumns.INDEX_TYPE));
		switch (item.getItemId()) {

		case MENU_ITEM_ADD_FRIENDS:

			Intent socialNetworkFriendLinkIntent = new Intent(this,
					SocialNetworkMatchActivity.class);
			// The URI is the account content URI with the row's id column appended; for example,
			// id 7 gives CONTENT_URI followed by /7.
			socialNetworkFriendLinkIntent.setData(ContentUris
					.withAppendedId(SocialNetworkContentProvider.AccountColumns.CONTENT_URI, currentItem
							.getLong(SocialNetworkContentProvider.AccountColumns.INDEX_ID)));

			startActivity(socialNetworkFriendLinkIntent);
			break;

		case MENU_ITEM_REMOVE_FRIENDS:

			Intent socialNetworkFriendUnlinkIntent = new Intent(this,
					SocialNetworkFriendUnlinkActivity.class);
			socialNetworkFriendUnlinkIntent.setData(ContentUris
					.withAppendedId(SocialNetworkContentProvider.AccountColumns.CONTENT_URI, currentItem
							.getLong(SocialNetworkContentProvider.AccountColumns.INDEX_ID)));

			startActivity(socialNetworkFriendUnlinkIntent);
			break;

		case MENU_ITEM_DELETE:
			// The delete itself runs only if the user confirms; the positive button calls
			// deleteAccount.
			showDialog(DIALOG_DELETE_ACCOUNT);
			break;

		case MENU_ITEM_UPDATE_PROFILE_PICTURE:
			Intent selectImageIntent = new Intent(this,
					AddPhotoActivity.class);
			selectImageIntent.putExtra("EXTRA_WITH_AVATAR",
					AppConfig.ENABLE_PHOTO_WITH_AVATAR);
			selectImageIntent.putExtra("EXTRA_CROP", true);
			// The chosen picture comes back through onActivityResult under PICK_PROFILE_PICTURE.
			startActivityForResult(selectImageIntent, RequestCodes.PICK_PROFILE_PICTURE);
			break;

		case MENU_ITEM_GO_TO_WEBSITE:
			String websiteUrl = mSocialNetworkService
					.getPublicProfileUrlForUser(mSelectedAccount);
			if (!TextUtils.isEmpty(websiteUrl)) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(websiteUrl)));
			}
			break;

		default:
			// Unknown item ids return false so the framework can pass the selection on.
			handled = false;
			break;
		}

		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_DELETE_ACCOUNT:
			builder.setTitle(R.string.confirmation);
			// A message, even an empty one, is set at build time so that onPrepareDialog has a
			// message area to fill with the account type's name.
			builder.setMessage("");
			builder.setPositiveButton(R.string.question_response_yes,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteAccount();
						}
					});
			// A null listener makes the No button simply dismiss the dialog.
			builder.setNegativeButton(R.string.question_response_no, null);
			break;
		}
		// For ids other than DIALOG_DELETE_ACCOUNT this returns a dialog from an unconfigured
		// builder.
		return builder.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_DELETE_ACCOUNT:
			// セレクトされたアカウントが前もってセットされている
			if (mSelectedSocialNetworkType != null) {
				((AlertDialog) dialog).setMessage(getString(
						R.string.sn_action_profile_unlink,
						mSelectedSocialNetworkType.getName()));
			}
			break;
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}

	//削除処理
	private void deleteAccount() {
		// Deletes the selected account on a background task while a blocking progress dialog is
		// shown.
		new AsyncTask<Void, Void, Void>() {
			ProgressDialog mProgressDialog;

			@Override
			protected void onPreExecute() {
				// The two boolean arguments make the dialog indeterminate and not cancelable, so
				// the user cannot dismiss it while the delete runs.
				mProgressDialog = ProgressDialog.show(
						SocialNetworkAccountListActivity.this, null,
						getString(R.string.wait_msg), true, false);
			}

			@Override
			protected Void doInBackground(Void... params) {
				mSocialNetworkAccess.deleteAccount(mSelectedAccount);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The progress dialog is dismissed on both paths, before the paused check.
				mProgressDialog.dismiss();
				// When paused, the list is still told its data changed, but the activity is not
				// finished.
				if (mPaused) {
					((BaseAdapter) getListAdapter()).notifyDataSetChanged();
					mProgressDialog = null;
					return;
				}
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();
				// Deleting the last account ends the activity with RESULT_OK.
				if (mSocialNetworkAccess.getAccountCount() == 0) {
					setResult(Activity.RESULT_OK);
					finish();
				}
				mProgressDialog = null;
			}
		}.execute((Void[]) null);

	}

	/**
	 * Terminates the activity when the <Return> key is pressed.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean handled = true;

		// Only the first Back press counts; auto-repeated key events go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Swaps the add button for the progress bar. The button becomes INVISIBLE and keeps its layout
	 * space, while the bar becomes GONE when hidden.
	 */
	private void setProgress(boolean progress) {
		mAddButton.setVisibility(progress ? View.INVISIBLE : View.VISIBLE);
		mProgressBar.setVisibility(progress ? View.VISIBLE : View.GONE);
	}

	/**
	 * Called on the Add button is pressed.
	 */
	private final View.OnClickListener mAddOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Starting the wizard is refused while a sync is running; a long toast asks the user
			// to wait.
			if (SyncManager.isSyncing(SocialNetworkAccountListActivity.this)) {
				Toast.makeText(SocialNetworkAccountListActivity.this,
						R.string.toast_please_wait_sync_end, Toast.LENGTH_LONG)
						.show();
			} else {
				startActivity(new Intent(SocialNetworkAccountListActivity.this,
						SocialNetworkConfigureWizardActivity.class));
			}

		}
	};

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "onReceive intent=" + intent);
			}

			// A missing extra reads as false, so any progress broadcast without a finished flag
			// disables the add button.
			boolean finished = intent.getBooleanExtra("EXTRA_PROGRESS_FINISHED", false);
			mAddButton.setEnabled(finished);
		}

	};
	private final ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "onServiceConnected");
			}
			// Converts the raw binder into the AIDL interface that onCreateContextMenu later
			// queries.
			mMatchingService = IMatchingService.Stub.asInterface(service);

			int matchingServiceStatus = -1;
			try {
				matchingServiceStatus = mMatchingService.getStatus();
			} catch (RemoteException e) {
				Log.e("PHONEBOOK", TAG + "getStatus", e);
			}
			// The add button is enabled only when the service reports idle; a failed status call
			// leaves it at -1.
			mAddButton.setEnabled(matchingServiceStatus == MatchingService.STATUS_IDLE);
		}

		public void onServiceDisconnected(ComponentName name) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "onServiceDisconnected");
			}
			mMatchingService = null;
		}
	};

	/**
	 * {@link ResourceCursorAdapter} that displays all the configured accounts
	 * in the application.
	 */
	private static class SocialNetworkAccountListAdapter extends
			ResourceCursorAdapter {
		/**
		 * The adapter keeps its own SocialNetworkAccess instance built from the context it is
		 * given.
		 */
		private final SocialNetworkAccess mSocialNetworkAccess;

		public SocialNetworkAccountListAdapter(final Context context,
				final int layout, final Cursor c) {
			super(context, layout, c, true);

			mSocialNetworkAccess = SocialNetworkAccess.create(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			ImageView friendPhoto = (ImageView) view
					.findViewById(R.id.friendPhoto);
			ImageView socialNetworkIcon = (ImageView) view
					.findViewById(R.id.socialNetworkIcon);
			TextView displayName = (TextView) view.findViewById(R.id.name);
			TextView statusText = (TextView) view
					.findViewById(R.id.statusText);

			int socialNetworkTypeId = c.getInt(SocialNetworkContentProvider.AccountColumns.INDEX_TYPE);
			SocialNetworkType socialNetworkType = SocialNetworkType
					.fromId(socialNetworkTypeId);

			// Each row shows the small drawable of its network type.
			socialNetworkIcon.setImageResource(socialNetworkType
					.getResource().mDrawableResourceIdSmall);

			// Column 8: display name
			displayName.setText(c.getString(SocialNetworkContentProvider.AccountColumns.INDEX_USER_DISPLAY_NAME));

			long accountId = c.getLong(SocialNetworkContentProvider.AccountColumns.INDEX_ID);

			// Column 7 of the statuses: status text
			String latestStatus = CursorTools
					.getFirstStringAndClose(mSocialNetworkAccess
							.getStatusesForUser(accountId), SocialNetworkContentProvider.StatusColumns.INDEX_TEXT);

			statusText.setText(latestStatus);

			// Column 5 of the user: photo
			Cursor userInfo = mSocialNetworkAccess.getUser(accountId);
			byte[] data = CursorTools.getFirstBlobAndClose(userInfo, SocialNetworkContentProvider.FriendColumns.INDEX_PHOTO);

			// An account with no photo blob shows the default contact photo.
			if (data == null) {
				friendPhoto.setImageBitmap(ContactPhotoCache
						.getDefaultPhoto(context));
			} else {
				// The blob is decoded through ImageTools.retryDecodeByteArray, then passed through
				// createMaskBitmap128 before it is shown.
				Bitmap photoBitmap = ImageTools.retryDecodeByteArray(data, 0,
						data.length);
				photoBitmap = ImageTools.createMaskBitmap128(photoBitmap);

				friendPhoto.setImageBitmap(photoBitmap);
			}
		}

	};

	/**
	 * Runs on a LowPriorityThread and catches only SocialNetworkException. Either outcome is
	 * posted through mHandler, because the follow-up runnables touch views.
	 */
	private final Runnable mUpdateProfilePictureRunnable = new Runnable() {

		public void run() {
			boolean failed = false;
			try {
				mSocialNetworkService.updateProfilePhoto(mSelectedAccount,
						mProfilePictureBitmap);
			} catch (SocialNetworkException e) {
				Log.e("PHONEBOOK", TAG + "mUpdateProfilePictureRunnable", e);
				failed = true;
			}
			if (failed) {
				mHandler.post(mUpdateProfilePictureFailureRunnable);
			} else {
				mHandler.post(mUpdateProfilePictureSuccessRunnable);
			}
		}
	};
	/**
	 * Redraws the list so the new picture can appear, after hiding the progress bar and clearing
	 * the stored bitmap.
	 */
	private final Runnable mUpdateProfilePictureSuccessRunnable = new Runnable() {

		public void run() {
			setProgress(false);
			mProfilePictureBitmap = null;
			showToast(R.string.userStatusList_toast_profilePicture_success);
			((ResourceCursorAdapter) getListAdapter()).notifyDataSetChanged();
		}
	};
	/**
	 * Hides the progress bar and clears the stored bitmap without redrawing the list.
	 */
	private final Runnable mUpdateProfilePictureFailureRunnable = new Runnable() {

		public void run() {
			setProgress(false);
			mProfilePictureBitmap = null;
			showToast(R.string.userStatusList_toast_profilePicture_failure);
		}
	};

	/**
	 * Runs off the UI thread and always posts the completion runnable afterwards, which hides the
	 * progress bar.
	 */
	private final Runnable mRefreshSocialNetworksRunnable = new Runnable() {

		public void run() {
			mSocialNetworkService.refreshAccounts();
			mHandler.post(mRefreshSocialNetworksSuccessRunnable);
		}
	};

	private final Runnable mRefreshSocialNetworksSuccessRunnable = new Runnable() {

		public void run() {
			setProgress(false);
		}
	};

	/**
	 * Cancels any toast still showing, so a new message replaces it instead of queuing behind it.
	 */
	private void showToast(int strId) {
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(getApplicationContext(), strId,
				Toast.LENGTH_LONG);
		mToast.show();
	}
}
