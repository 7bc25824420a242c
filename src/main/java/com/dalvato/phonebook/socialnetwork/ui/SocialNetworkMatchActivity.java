/*
 * Walks the user through linking the friends of one social network account, given as the intent's
 * data URI, to phone contacts, and then through importing the remaining friends as new contacts.
 * On each resume the activity binds to a matching service and reads its status. It then either
 * fetches friends off the UI thread and starts perfect matching, shows stored partial matches, or
 * resumes showing partial-match progress. Progress broadcasts update the UI and, once finished,
 * pull results from the service. goToMode is the single state switch, where an empty stage falls
 * through to the next (perfect, then partial, then import intro, then finish), and both exit paths
 * stop the service's work.
 */
package com.dalvato.phonebook.socialnetwork.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.NotificationManager;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.app.service.PhonebookServiceFactory;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.phonebook.tools.ContactPhotoCache;
import com.dalvato.phonebook2.R;
import com.dalvato.service.DeviceService;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.SocialNetworkService;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.socialnetwork.client.SocialNetworkFriend;
import com.dalvato.socialnetwork.matching.IMatchingService;
import com.dalvato.socialnetwork.matching.Match;
import com.dalvato.socialnetwork.matching.MatchingService;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider;
import com.dalvato.tools.ImageTools;
import com.dalvato.tools.LowPriorityThread;
import com.dalvato.tools_ex.LayoutTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Background work runs in RetrieveFriendsAsyncTask, in the AsyncTasks of saveLinks and
 * saveImports, and in the two LowPriorityThread bodies; these read and write fields such as
 * mSnFriends, mComputedMatches and mSnFriendsToImport that the UI thread also uses.
 * mMatchingService is null until onServiceConnected runs and is set back to null by
 * onServiceDisconnected, and every call through it can throw RemoteException.
 */
public class SocialNetworkMatchActivity extends ListActivity {

	/** Class tag used for logs */
	private static final String TAG = SocialNetworkMatchActivity.class.getSimpleName()
			+ " - "; //$NON-NLS-1$

	/** URI of the contact to be handled */
	public static final String EXTRA_CONTACT_URI = "EXTRA_CONTACT_URI"; //$NON-NLS-1$

	/** ID of the dialog displaying the problems that can occur. */
	private static final int DIALOG_PROBLEM_NETWORK = 0;

	/** ID of the dialog displaying the choosing data */
	private static final int DIALOG_CHOOSE_DATA = 1;

	/** ID of the waiting popup dialog */
	private static final int DIALOG_WAIT = 2;

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// Enum

	/**
	 * Possible modes.
	 */
	private enum Mode {
		/** Initial state: not yet started */
		STARTING,
		/** No friends for this account */
		NO_FRIENDS,
		/** Waiting for the information to be retrieved from the network */
		RECEIVING_FRIEND_LIST,
		/** Perfect matches are being computed */
		COMPUTING_PERFECT,
		/** Displaying perfect matching results */
		SHOWING_PERFECT,
		/** Showing introduction of partial mode */
		SHOWING_BACKGROUND_PARTIAL_INTRO,
		/** Partial matches are being computed (progress) */
		COMPUTING_PARTIAL,
		/** Displaying partial matching results */
		SHOWING_PARTIAL,
		/** Showing social network friends with introduction */
		SHOWING_IMPORT_INTRO,
		/** Showing social network friends for import */
		SHOWING_IMPORT,
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// Members

	/** Uri of the account to be handled */
	private Uri mAccountUri;

	/** Social network manager. */
	private SocialNetworkAccess mSocialNetworkAccess;

	/** Social network control service. */
	private SocialNetworkService mSocialNetworkService;

	/** Phonebook. */
	private ContactAccess mContactAccess;
	
	/** Social network type. */
	private SocialNetworkType mSocialNetworkType;

	/** Current display mode which reflects the UI */
	private Mode mMode = Mode.STARTING;

	/** Friends for the social network. */
	private List mSnFriends;

	/** Computed matches */
	private List<Match> mComputedMatches;

	/** Text of the sub header first line */
	private TextView mSubHeaderText1;

	/** Text of the sub header second line */
	private TextView mSubHeaderText2;

	/** Sub header The Ok/Next button */
	private Button mOkNextButton;

	/** Cancel button of the sub header */
	private Button mCancelButton;

	/** Progress bar for the matching process */
	private ProgressBar mMatchingProgressBar;

	/** Contact name text */
	private TextView mContactNameText1;

	/** Contact name 2nd text */
	private TextView mContactNameText2;

	/** Select All / Unselect All toggle. True for Select All, false for Unselect All. */
	private boolean mSelectAll;

	/** The service handling the matching */
	private IMatchingService mMatchingService;

	/** Social network friends selected for import */
	private List<SocialNetworkFriend> mSnFriendsToImport;

	/** Matches to save */
	private ArrayList<Match> mMatchesToSave;

	/** Is the activity currently in pause? */
	private boolean mPaused;

	/** Above this friends x contacts product, partial matching runs in the background */
	private int mForegroundMatchLimit = MatchingService.DEFAULT_FOREGROUND_MATCH_LIMIT;

	/**
	 * Shared by both list adapters and by the cache-filling thread, so prefetched thumbnails are
	 * reused when rows are drawn; onDestroy clears it.
	 */
	private final ThumbnailHelper mThumbnailHelper = new ThumbnailHelper();

	/**
	 * Defaults to true and is overwritten from the data dialog's photo checkbox before each save;
	 * saveLinks and saveImports pass it to linkFriend.
	 */
	private boolean mWantPhoto = true;

	/**
	 * Same as mWantPhoto but for the birthday checkbox; it is read only by the background save
	 * tasks, after the dialog has set it.
	 */
	private boolean mWantBirthday = true;

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// Methods

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The account URI must end in a numeric id, because ContentUris.parseId is applied to it
		// when matching starts and when friends are saved.
		mAccountUri = getIntent().getData();

		mSocialNetworkService = SocialNetworkService.getInstance(this);
		mSocialNetworkAccess = SocialNetworkAccess.create(this);
		mContactAccess = ContactAccessFactory.create(this);
		// The account type supplies every icon, name and illustration shown later, so it must be
		// resolved before any mode is drawn.
		mSocialNetworkType = mSocialNetworkAccess.getAccountType(mAccountUri);

		// Set up the window layout
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature just above must come before this call, because the platform rejects
		// window features once content has been set.
		setContentView(R.layout.social_network_match);

		// The layout's yes and no buttons are reused as Next and Cancel. Next stays disabled until
		// SHOWING_PERFECT or SHOWING_PARTIAL enables it, and the computing modes disable it again.
		mOkNextButton = (Button) findViewById(R.id.yes_button);
		mOkNextButton.setText(R.string.button_next);
		mOkNextButton.setOnClickListener(mOkNextOnClickListener);
		mOkNextButton.setEnabled(false);

		mCancelButton = (Button) findViewById(R.id.no_button);
		mCancelButton.setText(R.string.button_cancel);
		mCancelButton.setOnClickListener(mCancelOnClickListener);

		mSubHeaderText1 = (TextView) findViewById(R.id.subHeader_text1);
		mSubHeaderText2 = (TextView) findViewById(R.id.subHeader_text2);
		mMatchingProgressBar = (ProgressBar) findViewById(R.id.matchingProgressBar);
		mContactNameText1 = (TextView) findViewById(R.id.waitingContactText1);
		mContactNameText2 = (TextView) findViewById(R.id.waitingContactText2);

		// Multiple choice is what lets the Next handler read checked row positions and map them
		// back onto mComputedMatches or mSnFriends by index.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// Reads the account owner's own row, whose columns are addressed by FriendColumns indexes
		// just like friend rows.
		final Cursor userCursor = mSocialNetworkAccess.getUser(mAccountUri);
		try {
			// Fill user name
			final boolean found = userCursor.moveToFirst();
			// With no user row the activity toasts and finishes; the return skips the rest of
			// onCreate, and the finally block still closes the cursor.
			if (!found) {
				Log.e("PHONEBOOK", TAG + "Could not find user in database"); //$NON-NLS-1$
				Toast.makeText(this, R.string.socialNetwork_matching_toast_problem,
						Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			((TextView) findViewById(R.id.userName)).setText(userCursor
					.getString(SocialNetworkContentProvider.FriendColumns.INDEX_DISPLAY_NAME));

			// Fill user image
			final byte[] imageData = userCursor
					.getBlob(SocialNetworkContentProvider.FriendColumns.INDEX_PHOTO);
			// A missing photo blob falls back to the shared default photo instead of decoding a
			// null array.
			if (imageData == null) {
				((ImageView) findViewById(R.id.userPhoto)).setImageBitmap(ContactPhotoCache
						.getDefaultPhoto(SocialNetworkMatchActivity.this));
			} else {
				((ImageView) findViewById(R.id.userPhoto)).setImageBitmap(ImageTools
						.retryDecodeByteArray(imageData, 0, imageData.length));
			}
		} finally {
			if (userCursor != null) {
				userCursor.close();
			}
		}
		((ImageView) findViewById(R.id.socialNetworkIcon))
				.setImageResource(mSocialNetworkType.getResource().mDrawableResourceIdSmall);

		((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
				.cancel(MatchingService.NOTIFICATION_ID);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onResume"); //$NON-NLS-1$
		}
		// Cleared here and set in onPause; the onPostExecute handlers of the async tasks check it
		// and skip dialogs and mode changes while the activity is paused.
		mPaused = false;

		// register a broadcast receiver
		final IntentFilter intentFilter = new IntentFilter(MatchingService.ACTION_PROGRESS);
		// Make it more prioritary than other application (normal = 0)
		intentFilter.setPriority(1);

		// The filter has priority 1, so this ordered broadcast reaches the receiver before
		// receivers of normal priority 0, and abortBroadcast in onReceive keeps it from reaching
		// them while this activity is in front.
		registerReceiver(mBroadcastReceiver, intentFilter);

		// The flow is started by onServiceConnected rather than onCreate, so every resume re-reads
		// the service status and can rebuild the current mode after a pause.
		DeviceService.bindService(this, PhonebookServiceFactory.class, "MatchingService",
				mConnection);
	}

	@Override
	protected void onPause() {
		// unregister broadcast receiver
		mPaused = true;

		// Undoes the registration and the binding made in onResume, keeping each pause and resume
		// pair balanced.
		unregisterReceiver(mBroadcastReceiver);

		unbindService(mConnection);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onDestroy"); //$NON-NLS-1$
		}

		// Releases the thumbnails held for this screen; the adapters and the prefetch thread share
		// this helper.
		mThumbnailHelper.clear();

		super.onDestroy();
	}

	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "onServiceConnected"); //$NON-NLS-1$
			}
			// Each bind gets a fresh proxy. All later steps, including the async tasks, use this
			// field.
			mMatchingService = IMatchingService.Stub.asInterface(service);

			// The value stays -1 when getStatus throws. If a later call in the block throws
			// instead, the status already read is kept, and mSnFriends or mForegroundMatchLimit
			// keep their earlier values.
			int status = -1;
			try {
				status = mMatchingService.getStatus();

				mSnFriends = mMatchingService.getSocialNetworkFriends();

				mForegroundMatchLimit = mMatchingService.getForegroundMatchLimit();
			} catch (final RemoteException e) {
				Log.e("PHONEBOOK", TAG + "getStatus", e); //$NON-NLS-1$
			}

			// Only the idle and partial-working statuses are handled. Any other status leaves the
			// mode unchanged, and progress broadcasts move it on later.
			switch (status) {
			case MatchingService.STATUS_IDLE:
				try {
					// An idle service that still holds partial results shows them directly. A null
					// list means no partial run is stored, so friends are fetched again and
					// perfect matching restarts.
					mComputedMatches = mMatchingService.getPartialMatches();
				} catch (final RemoteException e) {
					Log.e("PHONEBOOK", TAG + "getPerfectMatches", e); //$NON-NLS-1$
					break;
				}
				if (mComputedMatches == null) {
					// Retrieve friends from server
					new RetrieveFriendsAsyncTask().execute();
				} else {
					goToMode(Mode.SHOWING_PARTIAL);
				}
				break;

			// Shows the progress UI for a partial run the service is already doing; the receiver
			// fetches the results when the finished flag arrives.
			case MatchingService.STATUS_WORKING_PARTIAL:
				goToMode(Mode.COMPUTING_PARTIAL);
				break;
			}
		}

		public void onServiceDisconnected(final ComponentName className) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "onServiceDisconnected"); //$NON-NLS-1$
			}
			mMatchingService = null;
		}
	};

	/**
	 * Result codes: -1 means fetching friends failed, -2 means starting perfect matching failed, 0
	 * means no unlinked friends, and a positive value is the friend count. A positive result needs
	 * no action here, because the finished broadcast moves the UI to SHOWING_PERFECT.
	 */
	private class RetrieveFriendsAsyncTask extends AsyncTask<Void, Mode, Integer> {
		@Override
		protected Integer doInBackground(final Void... params) {
			// Modes go through publishProgress because goToMode touches views and must run on the
			// UI thread via onProgressUpdate.
			publishProgress(Mode.RECEIVING_FRIEND_LIST);
			try {
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "Retrieving friends"); //$NON-NLS-1$
				}
				final Set<SocialNetworkFriend> snFriends = mSocialNetworkService
						.retrieveFriends(mAccountUri);

				// Copies the returned set into a list, which gives the index order that the list
				// rows and the Next handler rely on, and allows removal by
				// filterOutAlreadyLinkedFriends.
				mSnFriends = new ArrayList<SocialNetworkFriend>(snFriends);
				try {
					// The service is given the list before filtering; a later onServiceConnected
					// reads it back through getSocialNetworkFriends.
					mMatchingService.setSocialNetworkFriends(mSnFriends);
				} catch (final RemoteException e) {
					Log.e("PHONEBOOK", TAG + "setSocialNetworkFriends", e); //$NON-NLS-1$
				}
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + mSnFriends.size() + " friends"); //$NON-NLS-1$
				}

				// The first check catches an account with no friends at all; the one after
				// filtering catches one whose friends are all already linked. Both end in
				// NO_FRIENDS.
				if (mSnFriends.isEmpty()) {
					return 0;
				}

				// Filter out already linked friends
				filterOutAlreadyLinkedFriends(mSnFriends);

				if (mSnFriends.isEmpty()) {
					return 0;
				}
			} catch (final SocialNetworkException e) {
				Log.w("PHONEBOOK", TAG + "retrieveFriends", e); //$NON-NLS-1$
				return -1;
			}

			publishProgress(Mode.COMPUTING_PERFECT);

			try {
				// Perfect matching runs only on the friends left after filtering; its progress and
				// completion arrive through mBroadcastReceiver.
				mMatchingService.startPerfectMatches(mSnFriends, ContentUris
						.parseId(mAccountUri));
			} catch (final RemoteException e) {
				Log.e("PHONEBOOK", TAG + "startPerfectMatches", e); //$NON-NLS-1$
				return -2;
			}

			return mSnFriends.size();
		}

		@Override
		protected void onProgressUpdate(final Mode... values) {
			goToMode(values[0]);
		}

		@Override
		protected void onPostExecute(final Integer result) {
			// Nothing is shown while paused, so neither the error dialog nor the no-friends screen
			// appears on an activity that is not in front.
			if (!mPaused) {
				if (result < 0) {
					showDialog(DIALOG_PROBLEM_NETWORK);
				} else if (result == 0) {
					goToMode(Mode.NO_FRIENDS);
				}
			}
		}
	}

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "onReceive intent=" + intent); //$NON-NLS-1$
			}
			// Missing counts default to 0, so the bar is reset to max 0 and progress 0.
			final int total = intent.getIntExtra("EXTRA_PROGRESS_TOTAL", 0);
			final int progress = intent.getIntExtra(
					"EXTRA_PROGRESS_CURRENT_INDEX", 0);
			final String name = intent.getExtras().getString(
					"EXTRA_PROGRESS_CURRENT_NAME");
			final boolean finished = intent.getBooleanExtra(
					"EXTRA_PROGRESS_FINISHED", false);

			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "total=" + total); //$NON-NLS-1$
			}
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "progress=" + progress); //$NON-NLS-1$
			}
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "name=" + name); //$NON-NLS-1$
			}
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "finished=" + finished); //$NON-NLS-1$
			}

			// Consumes the ordered broadcast here so that lower-priority receivers do not also
			// handle the same progress update.
			abortBroadcast();

			updateProgress(total, progress, name);

			// The current mode picks which result to fetch: COMPUTING_PERFECT reads perfect
			// matches, and any other mode reads partial matches.
			if (finished) {
				if (mMode == Mode.COMPUTING_PERFECT) {
					try {
						mComputedMatches = mMatchingService.getPerfectMatches();
					} catch (final RemoteException e) {
						Log.e("PHONEBOOK", TAG + "getPerfectMatches", e); //$NON-NLS-1$
						showDialog(DIALOG_PROBLEM_NETWORK);
						return;
					}
					goToMode(Mode.SHOWING_PERFECT);
				} else {
					// On RemoteException mComputedMatches keeps its earlier value. SHOWING_PARTIAL
					// treats null as zero matches and moves on to the import intro.
					try {
						mComputedMatches = mMatchingService.getPartialMatches();
					} catch (final RemoteException e) {
						Log.e("PHONEBOOK", TAG + "getPartialMatches", e); //$NON-NLS-1$
					}
					goToMode(Mode.SHOWING_PARTIAL);
				}
			}
		}
	};

	private void updateProgress(final int total, final int progress, final String name) {
		// The max is set before the progress because ProgressBar clamps progress to the current
		// max; with the order reversed, a value above the old max would be cut down.
		mMatchingProgressBar.setMax(total);
		mMatchingProgressBar.setProgress(progress);

		// Each new name goes into whichever of the two text views is hidden, and that view is then
		// shown. For example, if text1 shows A, name B goes into text2, which becomes visible
		// while text1 is hidden; name C then goes back into text1.
		if (name != null) {
			if (mContactNameText1.getVisibility() == View.VISIBLE) {
				mContactNameText2.setText(name);
				LayoutTools.setVisibility(mContactNameText2, View.VISIBLE);
				LayoutTools.setVisibility(mContactNameText1, View.GONE);
			} else {
				mContactNameText1.setText(name);
				LayoutTools.setVisibility(mContactNameText1, View.VISIBLE);
				LayoutTools.setVisibility(mContactNameText2, View.GONE);
			}
		}
	}

	private void initiatePartialMatch() {
		final int friendCount = mSnFriends.size();
		final int contactCount = mContactAccess.getCount();

		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "friendCount=" + friendCount + ", contactCount=" //$NON-NLS-1$ //$NON-NLS-2$
					+ contactCount + ", mForegroundMatchLimit=" + mForegroundMatchLimit); //$NON-NLS-1$
		}

		// The friend count times the contact count estimates the work. For example, 150 friends
		// and 400 contacts give 60000; with a limit of 50000 that is not below the limit, so the
		// background intro is shown. A product equal to the limit also goes to the background
		// path.
		if (friendCount * contactCount < mForegroundMatchLimit) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + friendCount * contactCount + " < " //$NON-NLS-1$
						+ mForegroundMatchLimit + ": fast (foreground) mode"); //$NON-NLS-1$
			}
			// The mode switch comes before the start call, so the bar is reset and the list
			// emptied before the first progress broadcast arrives.
			goToMode(Mode.COMPUTING_PARTIAL);
			try {
				mMatchingService.startPartialMatches(mSnFriends, ContentUris.parseId(mAccountUri));
			} catch (final RemoteException e) {
				Log.e("PHONEBOOK", TAG + "startPerfectMatches", e); //$NON-NLS-1$
				showDialog(DIALOG_PROBLEM_NETWORK);
			}
		} else {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + friendCount * contactCount + " > " //$NON-NLS-1$
						+ mForegroundMatchLimit + ": slow (background) mode"); //$NON-NLS-1$
			}
			// The background path does not start any work here; the work starts only if the user
			// confirms with the intro's OK button.
			goToMode(Mode.SHOWING_BACKGROUND_PARTIAL_INTRO);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.social_network_match, menu);

		// The menu is offered only in the three list modes; onPrepareOptionsMenu applies the same
		// test each time the menu opens.
		return mMode == Mode.SHOWING_PERFECT || mMode == Mode.SHOWING_PARTIAL
				|| mMode == Mode.SHOWING_IMPORT;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem item = menu.findItem(R.id.menu_select_all);
		// mSelectAll decides which of the two items is visible, so exactly one of select all and
		// unselect all is offered.
		item.setVisible(mSelectAll);
		menu.findItem(R.id.menu_unselect_all).setVisible(!mSelectAll);

		return mMode == Mode.SHOWING_PARTIAL || mMode == Mode.SHOWING_PERFECT
				|| mMode == Mode.SHOWING_IMPORT;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int nbItems = getListView().getCount();

		switch (item.getItemId()) {
		// Select all
		case R.id.menu_select_all:
			for (int i = 0; i < nbItems; i++) {
				getListView().setItemChecked(i, true);
			}
			// After every row has been checked, the toggle flips so that the menu offers unselect
			// all next.
			mSelectAll = false;
			break;

		// Unselect all
		case R.id.menu_unselect_all:
			for (int i = 0; i < nbItems; i++) {
				getListView().setItemChecked(i, false);
			}
			mSelectAll = true;
			break;

		default:
			break;
		}

		// Both selection items fall through to the superclass, which returns its own result for
		// them.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog;
		switch (id) {
		case DIALOG_PROBLEM_NETWORK:
			builder.setTitle(R.string.sn_dialog_error_title);
			builder.setMessage(R.string.sn_dialog_error_message);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setNeutralButton(R.string.button_ok, mDialogProblemNetworkOkOnClickListener);
			dialog = builder.create();
			break;

		case DIALOG_CHOOSE_DATA:
			// Its positive listener reads the photo and birthday choices back from this dialog and
			// then saves according to the mode current at click time.
			final ChooseSocialNetworkDataDialog chooseSocialNetworkDataDialog = new ChooseSocialNetworkDataDialog(
					this, R.string.socialNetwork_matching_dialog_chooseData_title,
					mDialogChooseDataPositiveOnClickListener);

			dialog = chooseSocialNetworkDataDialog;
			break;

		case DIALOG_WAIT:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.socialNetwork_matching_dialog_saving_message));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;

		// An unknown id gets an empty alert from the unused builder.
		default:
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	private void goToMode(final Mode mode) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "goToMode " + mMode + " => " + mode); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The mode is stored before the switch, so handlers called from inside the switch see the
		// new mode. Cases that call initiatePartialMatch or initiateImport re-enter goToMode, and
		// the inner mode wins: SHOWING_PERFECT with 0 matches ends in COMPUTING_PARTIAL or
		// SHOWING_BACKGROUND_PARTIAL_INTRO.
		mMode = mode;
		switch (mMode) {
		case STARTING:
			break;

		case NO_FRIENDS:
			mSubHeaderText1.setText(R.string.socialNetwork_matching_subHeaderText1_none);
			LayoutTools.setVisibility(mSubHeaderText2, View.GONE);
			LayoutTools.setVisibility(findViewById(android.R.id.empty), View.GONE);
			LayoutTools.setVisibility(findViewById(R.id.noMatch), View.VISIBLE);
			LayoutTools.setVisibility(mOkNextButton, View.GONE);
			// The cancel button is relabelled OK but keeps mCancelOnClickListener, so leaving this
			// screen still returns RESULT_CANCELED.
			mCancelButton.setText(R.string.button_ok);
			break;

		case RECEIVING_FRIEND_LIST:
			((TextView) findViewById(R.id.waitingText)).setText(getString(
					R.string.socialNetwork_matching_gettingInformation, mSocialNetworkType
							.getName()));
			LayoutTools.setVisibility(mSubHeaderText1, View.GONE);
			mSubHeaderText2.setText(R.string.wait_msg);
			break;

		// Both computing modes share one waiting screen, and the bar becomes determinate so that
		// updateProgress can fill it.
		case COMPUTING_PERFECT:
		case COMPUTING_PARTIAL:
			mOkNextButton.setEnabled(false);
			LayoutTools.setVisibility(mSubHeaderText1, View.GONE);
			mSubHeaderText2.setText(R.string.wait_msg);
			((TextView) findViewById(R.id.waitingText))
					.setText(R.string.socialNetwork_matching_inProgress);
			mMatchingProgressBar.setIndeterminate(false);
			mMatchingProgressBar.setProgress(0);
			// An empty adapter with resource 0 never inflates a row; it replaces any earlier
			// results list while matching runs.
			setListAdapter(new ArrayAdapter<Match>(this, 0));
			break;

		case SHOWING_PERFECT: {
			// Perfect results are all checked by default, so mSelectAll is false and the menu
			// offers unselect all.
			mOkNextButton.setEnabled(true);
			final int computedMatchesSize = mComputedMatches.size();
			LayoutTools.setVisibility(mSubHeaderText1, View.VISIBLE);
			if (computedMatchesSize == 0) {
				// Zero perfect matches skips this screen and goes straight on to partial matching.
				initiatePartialMatch();
			} else {
				mSubHeaderText2.setText(R.string.socialNetwork_matching_subHeaderText2);
				mSubHeaderText1.setText(getString(
						R.string.socialNetwork_matching_subHeaderText1_perfect,
						computedMatchesSize));
				setListAdapter(new MatchingAdapter(this, mComputedMatches, mSocialNetworkType,
						mThumbnailHelper));
				for (int i = 0; i < computedMatchesSize; i++) {
					getListView().setItemChecked(i, true);
				}
				mSelectAll = false;
				// Prefetching starts only when there are rows whose thumbnails are worth loading.
				fillCacheInBackground();
			}
		}
			break;

		case SHOWING_BACKGROUND_PARTIAL_INTRO: {
			findViewById(R.id.background_match_intro).setVisibility(View.VISIBLE);
			// This value is the fallback for any type id that none of the cases below lists.
			int illusId = R.drawable.illus_match_facebook;
			switch (mSocialNetworkType.getId()) {
			case SocialNetworkType.ID_FACEBOOK:
				illusId = R.drawable.illus_match_facebook;
				break;

			case SocialNetworkType.ID_TWITTER:
				illusId = R.drawable.illus_match_twitter;
				break;
				
			case SocialNetworkType.ID_SKYROCK:
				illusId = R.drawable.illus_match_skyrock;
				break;
				
			case SocialNetworkType.ID_MYSPACE:
				illusId = R.drawable.illus_match_myspace;
				break;
				
			case SocialNetworkType.ID_LINKEDIN:
				illusId = R.drawable.illus_match_linkedin;
				break;
				
			case SocialNetworkType.ID_YAHOO:
				illusId = R.drawable.illus_match_yahoo;
				break;
			}
			((ImageView) findViewById(R.id.background_match_intro_illus)).setImageResource(illusId);

			((TextView) findViewById(R.id.background_match_intro_header)).setText(getString(
					R.string.background_match_intro_header, mSocialNetworkType.getName()));

			((TextView) findViewById(R.id.background_match_intro_text)).setText(getString(
					R.string.background_match_intro_text, mSocialNetworkType.getName()));

			((Button) findViewById(R.id.background_match_button_ok))
					.setOnClickListener(mBackgroundMatchIntroOkOnClickListener);

			((Button) findViewById(R.id.background_match_button_cancel))
					.setOnClickListener(mCancelOnClickListener);
		}
			break;

		case SHOWING_PARTIAL: {
			// Unlike perfect results, partial results start unchecked, so mSelectAll is true and
			// the user must pick rows.
			mOkNextButton.setEnabled(true);

			final int computedMatchesSize = mComputedMatches == null ? 0 : mComputedMatches.size();
			LayoutTools.setVisibility(mSubHeaderText1, View.VISIBLE);
			if (computedMatchesSize == 0) {
				// With no partial matches the flow goes straight to the import intro.
				initiateImport();
			} else {
				mSubHeaderText2.setText(R.string.socialNetwork_matching_subHeaderText2);
				mSubHeaderText1.setText(getString(
						R.string.socialNetwork_matching_subHeaderText1_partial,
						computedMatchesSize));
				setListAdapter(new MatchingAdapter(this, mComputedMatches, mSocialNetworkType,
						mThumbnailHelper));
				mSelectAll = true;
				fillCacheInBackground();
			}
		}
			break;

		// Nothing to draw here; initiateImport sets this mode and then fills the intro views
		// itself.
		case SHOWING_IMPORT_INTRO:
			break;

		case SHOWING_IMPORT:
			// Filter out already linked friends
			filterOutAlreadyLinkedFriends(mSnFriends);

			mSubHeaderText1.setText(R.string.socialNetwork_matching_subHeaderText1_import);
			mSubHeaderText2.setText(R.string.socialNetwork_matching_subHeaderText2_import);

			// Sorting happens before the adapter is set, and it changes mSnFriends itself, so row
			// positions stay the same as the list order that the Next handler walks.
			SocialNetworkFriend.sortByDisplayName(mSnFriends);

			findViewById(R.id.import_intro).setVisibility(View.GONE);
			setListAdapter(new SocialNetworkFriendAdapter(this,
					R.layout.social_network_friend_import_item, mSnFriends, mSocialNetworkType,
					mThumbnailHelper));
			mSelectAll = true;
			break;
		}
	}

	/**
	 * Removes, in place, every friend whose network id appears among the account's already linked
	 * friends, so the list passed in must support iterator removal. Callers pass mSnFriends, which
	 * means the filtered result is what later steps see.
	 */
	private void filterOutAlreadyLinkedFriends(final List<SocialNetworkFriend> snFriends) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "filterOutAlreadyLinkedFriends before: " + snFriends); //$NON-NLS-1$
		}
		final Cursor friendCursor = mSocialNetworkAccess
				.getLinkedFriendsForAccountUri(mAccountUri);
		HashSet<String> alreadyLinkedSnFriendIds;
		try {
			// The set is sized to the row count so that loading the ids does not trigger
			// rehashing.
			alreadyLinkedSnFriendIds = new HashSet<String>(friendCursor.getCount());
			while (friendCursor.moveToNext()) {
				alreadyLinkedSnFriendIds
						.add(friendCursor
								.getString(SocialNetworkContentProvider.FriendColumns.INDEX_SN_FRIEND_ID));
			}
		} finally {
			if (friendCursor != null) {
				friendCursor.close();
			}
		}

		final Iterator<SocialNetworkFriend> iterator = snFriends.iterator();
		while (iterator.hasNext()) {
			final SocialNetworkFriend snFriend = iterator.next();
			final String snFriendId = snFriend.snFriendId;
			// Lookup in the hash set keeps filtering linear in the friend count rather than
			// friends times links.
			if (alreadyLinkedSnFriendIds.contains(snFriendId)) {
				iterator.remove();
			}
		}

		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "filterOutAlreadyLinkedFriends after: " + snFriends); //$NON-NLS-1$
		}
	}

	/**
	 * Prefetches thumbnails for the first ThumbnailHelper.CACHE_SIZE matches on a low-priority
	 * thread, so list scrolling finds them already cached.
	 */
	private void fillCacheInBackground() {
		new LowPriorityThread() {
			@Override
			public void run() {
				// Give the user some time to start interacting before
				// fetching the photos
				try {
					// The fixed delay of 3 seconds lets the first rows draw and the user start
					// interacting before downloads compete for resources; an interrupt just ends
					// the wait early.
					Thread.sleep(3 * 1000);
				} catch (final InterruptedException e) {
					// Whatever, this is not terrible, not that important
				}

				int i = 0;
				if (mComputedMatches != null) {
					for (final Match match : mComputedMatches) {
						// Stops at the cache capacity or once the activity is finishing, so it
						// neither evicts earlier fetched thumbnails nor works for a closed screen.
						if (i == ThumbnailHelper.CACHE_SIZE || isFinishing()) {
							return;
						}
						if (match.socialNetworkFriend.photoUrl != null) {
							mThumbnailHelper.fetchImageIfNecessary(match.socialNetworkFriend.photoUrl);
						}
						// Yields between fetches so that other threads can run during the loop.
						Thread.yield();
						i++;
					}
				}
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean handled = false;
		// Only the first press of Back cancels, and auto-repeats are ignored. Other keys return
		// false without calling the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finishCancel();
			handled = true;
		}
		return handled;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// Button management

	private final android.view.View.OnClickListener mCancelOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			finishCancel();
		}
	};

	private final android.view.View.OnClickListener mOkNextOnClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			// Positions follow adapter order, which is the order of mComputedMatches or of the
			// sorted mSnFriends, so index i maps to element i of that list.
			final SparseBooleanArray selectedItemPositionMap = getListView()
					.getCheckedItemPositions();
			// The checked map can also hold entries for positions that were unchecked, so this
			// count is used only as a capacity hint and each position is tested with get.
			final int map_size = selectedItemPositionMap.size();

			switch (mMode) {
			case SHOWING_PERFECT:
			case SHOWING_PARTIAL:
				mMatchesToSave = new ArrayList<Match>(map_size);

				int i = 0;
				// The same list object was given to MatchingAdapter, so walking it with a counter
				// rebuilds exactly the rows the user checked.
				for (final Match match : mComputedMatches) {
					if (selectedItemPositionMap.get(i)) {
						mMatchesToSave.add(match);
					}
					i++;
				}
				break;

			case SHOWING_IMPORT:
				mSnFriendsToImport = new ArrayList<SocialNetworkFriend>(map_size);

				i = 0;
				for (final Object snFriend : mSnFriends) {
					if (selectedItemPositionMap.get(i)) {
						mSnFriendsToImport.add((SocialNetworkFriend) snFriend);
					}
					i++;
				}
				break;
			}

			switch (mMode) {
			case SHOWING_PERFECT:
				// With nothing selected the data dialog is skipped and the flow advances at once,
				// just as it does after a save.
				if (null == mMatchesToSave || mMatchesToSave.isEmpty()) {
					initiatePartialMatch();
				} else {
					showDialog(DIALOG_CHOOSE_DATA);
				}
				break;

			case SHOWING_PARTIAL:
				if (null == mMatchesToSave || mMatchesToSave.isEmpty()) {
					initiateImport();
				} else {
					showDialog(DIALOG_CHOOSE_DATA);
				}
				break;

			case SHOWING_IMPORT:
				if (null == mSnFriendsToImport || mSnFriendsToImport.isEmpty()) {
					startRefreshAccountAndfinishOk();
				} else {
					showDialog(DIALOG_CHOOSE_DATA);
				}
				break;
			}
		}
	};

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// Dialogs Ok button

	private final DialogInterface.OnClickListener mDialogProblemNetworkOkOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(final DialogInterface dialog, final int id) {
			finishCancel();
			return;
		}
	};

	private final DialogInterface.OnClickListener mDialogChooseDataPositiveOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			// The dialog is known to be the ChooseSocialNetworkDataDialog built in onCreateDialog,
			// since this listener is given only to it.
			mWantPhoto = ((ChooseSocialNetworkDataDialog) dialog).isPhotoChecked();
			mWantBirthday = ((ChooseSocialNetworkDataDialog) dialog).isBirthdayChecked();

			switch (mMode) {
			case SHOWING_PERFECT:
				saveLinks();
				break;

			case SHOWING_PARTIAL:
				saveLinks();
				break;

			case SHOWING_IMPORT:
				saveImports();
				break;

			case SHOWING_IMPORT_INTRO:
				// The "import all" path shares the same list object instead of copying it, so the
				// filter below also trims mSnFriends.
				mSnFriendsToImport = mSnFriends;

				// Filter out already linked friends
				filterOutAlreadyLinkedFriends(mSnFriendsToImport);
				saveImports();
				break;
			}
		}
	};

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// SHOWING_BACKGROUND_PARTIAL_INTRO button

	private final View.OnClickListener mBackgroundMatchIntroOkOnClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			// Starts the partial run in the service and closes the activity at once; the service
			// goes on without this screen, and the toast still shows after finish.
			final long accountId = ContentUris.parseId(mAccountUri);
			try {
				mMatchingService.startPartialMatches(mSnFriends, accountId);
			} catch (final RemoteException e) {
				Log.e("PHONEBOOK", TAG + "startPartialMatches", e); //$NON-NLS-1$
			}
			setResult(RESULT_OK);
			finish();

			Toast.makeText(
					SocialNetworkMatchActivity.this,
					getString(R.string.background_match_toast, mSocialNetworkType.getName()),
					Toast.LENGTH_LONG).show();
		}
	};

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// SHOWING_IMPORT_INTRO button

	private final View.OnClickListener mImportIntroAllOnClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			// Opens the data dialog while still in SHOWING_IMPORT_INTRO, so its positive button
			// imports every unlinked friend.
			showDialog(DIALOG_CHOOSE_DATA);
		}
	};

	private final View.OnClickListener mImportIntroSelectOnClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			// Switches to the selectable list so the user can choose which friends to import.
			goToMode(Mode.SHOWING_IMPORT);
		}
	};

	private final View.OnClickListener mImportIntroNoneOnClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			// Declining the import still refreshes the account and returns RESULT_OK.
			startRefreshAccountAndfinishOk();
		}
	};

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// Execution methods

	private void saveLinks() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "saveLinks"); //$NON-NLS-1$
		}
		// Links each selected match in the background behind a wait dialog that cannot be
		// cancelled. A failure on one match is logged and does not stop the others.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				showDialog(DIALOG_WAIT);
			}

			@Override
			protected Void doInBackground(final Void... params) {
				if (null != mMatchesToSave) {
					for (final Match match : mMatchesToSave) {
						try {
							mSocialNetworkService.linkFriend(mAccountUri, match.androidContactId,
									match.socialNetworkFriend, false, mWantPhoto, mWantBirthday);
						} catch (final SocialNetworkException e) {
							Log.e("PHONEBOOK", TAG + "saveLinks", e); //$NON-NLS-1$
						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(final Void result) {
				// Only while not paused are the wait dialog removed and the next stage started,
				// which is partial matching after perfect results or the import intro after
				// partial results.
				if (!mPaused) {
					removeDialog(DIALOG_WAIT);

					switch (mMode) {
					case SHOWING_PERFECT:
						initiatePartialMatch();
						break;

					case SHOWING_PARTIAL:
						initiateImport();
						break;
					}
				}
			}
		}.execute();
	}

	private void saveImports() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "saveImports"); //$NON-NLS-1$
		}
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				showDialog(DIALOG_WAIT);
			}

			@Override
			protected Void doInBackground(final Void... params) {
				// Iterates over a copy, so changes to mSnFriendsToImport on the UI thread (it can
				// be the same object as mSnFriends) do not disturb the loop.
				final List<SocialNetworkFriend> snFriendsToImport = new ArrayList<SocialNetworkFriend>(
						mSnFriendsToImport);
				for (final SocialNetworkFriend snFriend : snFriendsToImport) {
					try {
						// The service creates the contact first, and its id is then linked to the
						// friend. If the import throws, the link for that friend is skipped and
						// the loop goes on.
						final long contactId = mMatchingService.importFriend(snFriend);
						mSocialNetworkService.linkFriend(mAccountUri, contactId, snFriend, false,
								mWantPhoto, mWantBirthday);
					} catch (final RemoteException e) {
						Log.e("PHONEBOOK", TAG + "importFriend", e); //$NON-NLS-1$
					} catch (final SocialNetworkException e) {
						Log.e("PHONEBOOK", TAG + "saveImports", e); //$NON-NLS-1$
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(final Void result) {
				if (!mPaused) {
					removeDialog(DIALOG_WAIT);
					startRefreshAccountAndfinishOk();
				}
			}
		}.execute();
	}

	private void startRefreshAccount() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "refreshFriends"); //$NON-NLS-1$
		}
		// A separate thread lets the refresh continue after the activity finishes; errors are only
		// logged.
		new LowPriorityThread() {
			@Override
			public void run() {
				try {
					mSocialNetworkService.refreshAccount(mAccountUri, true);
				} catch (final SocialNetworkException e) {
					Log.e("PHONEBOOK", TAG + "refreshFriends", e); //$NON-NLS-1$
				}
			}
		}.start();
	}

	private void initiateImport() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "initiateImport"); //$NON-NLS-1$
		}

		// The mode is set first, so the data dialog's listener takes the import-all path if the
		// intro's first button is used.
		goToMode(Mode.SHOWING_IMPORT_INTRO);

		// Filter out already linked friends
		filterOutAlreadyLinkedFriends(mSnFriends);

		// The filter can leave the list empty, and in that case the intro is skipped and the
		// activity finishes with RESULT_OK.
		if (mSnFriends.size() > 0) {
			findViewById(R.id.import_intro).setVisibility(View.VISIBLE);

			// This value is the fallback illustration for type ids that none of the cases lists.
			int illusId = R.drawable.illus_import_facebook;
			switch (mSocialNetworkType.getId()) {
			case SocialNetworkType.ID_FACEBOOK:
				illusId = R.drawable.illus_import_facebook;
				break;

			case SocialNetworkType.ID_TWITTER:
				illusId = R.drawable.illus_import_twitter;
				break;
				
			case SocialNetworkType.ID_SKYROCK:
				illusId = R.drawable.illus_import_skyrock;
				break;
				
			case SocialNetworkType.ID_MYSPACE:
				illusId = R.drawable.illus_import_myspace;
				break;
				
			case SocialNetworkType.ID_LINKEDIN:
				illusId = R.drawable.illus_import_linkedin;
				break;
				
			case SocialNetworkType.ID_YAHOO:
				illusId = R.drawable.illus_import_yahoo;
				break;
			}
			((ImageView) findViewById(R.id.import_intro_illus)).setImageResource(illusId);

			((TextView) findViewById(R.id.import_intro_header)).setText(getString(
					R.string.import_intro_header, mSocialNetworkType.getName()));

			((TextView) findViewById(R.id.import_intro_text1)).setText(getString(
					R.string.import_intro_text1, mSnFriends.size(), mSocialNetworkType.getName()));

			((TextView) findViewById(R.id.import_intro_text2)).setText(getString(
					R.string.import_intro_text2, mSocialNetworkType.getName()));

			((Button) findViewById(R.id.import_button_all)).setText(getString(
					R.string.import_button_all, mSocialNetworkType.getName()));

			((Button) findViewById(R.id.import_button_all))
					.setOnClickListener(mImportIntroAllOnClickListener);

			((Button) findViewById(R.id.import_button_select))
					.setOnClickListener(mImportIntroSelectOnClickListener);

			((Button) findViewById(R.id.import_button_none))
					.setOnClickListener(mImportIntroNoneOnClickListener);
		} else {
			startRefreshAccountAndfinishOk();
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// Finish

	private void startRefreshAccountAndfinishOk() {
		try {
			// Stopping the service's work first ensures the refresh below runs with no matching
			// work still going in the service.
			mMatchingService.stopWork();
		} catch (final RemoteException e) {
			Log.e("PHONEBOOK", TAG + "stopWork", e); //$NON-NLS-1$
		}
		startRefreshAccount();
		setResult(RESULT_OK);
		finish();
	}

	private void finishCancel() {
		try {
			// Cancelling also stops any service work, but unlike the OK path it does not refresh
			// the account.
			mMatchingService.stopWork();
		} catch (final RemoteException e) {
			Log.e("PHONEBOOK", TAG + "stopWork", e); //$NON-NLS-1$
		}
		setResult(RESULT_CANCELED);
		finish();
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// MatchingAdapter

	private static class MatchingAdapter extends ArrayAdapter<Match> {
		/**
		 * Inflates rows that this adapter lays out itself, because the superclass was given
		 * resource 0.
		 */
		private final LayoutInflater mInflater;

		private final SocialNetworkType mSocialNetworkType;

		/**
		 * Its own contact access is used only to look up contact photos for each row.
		 */
		private final ContactAccess mContactAccess;

		private final ThumbnailHelper mThumbnailHelper;

		/**
		 * Caches the row's child views in the view tag so that recycled rows skip repeated
		 * findViewById lookups.
		 */
		private static class Holder {
			public TextView snNameTextView;

			public ImageView snPhotoDefaultImageView;

			public ImageView snPhotoImageView;

			public ImageView snTypeImageView;

			public TextView contactNameTextView;

			public ImageView contactImageView;

			public Holder(final View v) {
				snNameTextView = (TextView) v.findViewById(R.id.snName);
				snPhotoDefaultImageView = (ImageView) v.findViewById(R.id.snPhotoDefault);
				snPhotoImageView = (ImageView) v.findViewById(R.id.snPhoto);
				snTypeImageView = (ImageView) v.findViewById(R.id.snType);
				contactNameTextView = (TextView) v.findViewById(R.id.contactName);
				contactImageView = (ImageView) v.findViewById(R.id.contactPhoto);
			}
		}

		public MatchingAdapter(final Context context, final List<Match> objects,
				final SocialNetworkType socialNetworkType, final ThumbnailHelper thumbnailHelper) {
			// Passes the caller's list itself, so positions stay the same as the indices the Next
			// handler uses on mComputedMatches.
			super(context, 0, objects);

			mSocialNetworkType = socialNetworkType;
			mThumbnailHelper = thumbnailHelper;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mContactAccess = ContactAccessFactory.create(context);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View view;
			Holder holder;
			// First let's verify the convertView is not null
			if (convertView == null) {
				// This a new view we inflate the new layout
				view = mInflater.inflate(R.layout.social_network_match_item, parent, false);
				// Now we can fill the layout with the right values
				holder = new Holder(view);
				// The holder is stored once at inflation and read back on every later reuse of
				// this row view.
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (Holder) view.getTag();
			}

			final Match match = getItem(position);
			final SocialNetworkFriend socialNetworkFriend = match.socialNetworkFriend;

			holder.snNameTextView.setText(socialNetworkFriend.displayName);

			final int drawableResourceIdAvatar = mSocialNetworkType.getResource().mDrawableResourceIdAvatar;
			// The network's default avatar is always set under the photo view, so a friend without
			// a photo or a photo still loading still shows an image.
			holder.snPhotoDefaultImageView.setImageResource(drawableResourceIdAvatar);
			// With no URL the photo view is hidden and the avatar shows; otherwise the helper
			// loads the image asynchronously into the photo view, given both views.
			if (socialNetworkFriend.photoUrl == null) {
				holder.snPhotoImageView.setVisibility(View.GONE);
			} else {
				// Loaded asynchronously
				mThumbnailHelper.getImage(holder.snPhotoImageView, socialNetworkFriend.photoUrl,
						holder.snPhotoDefaultImageView);
			}

			holder.snTypeImageView
					.setImageResource(mSocialNetworkType.getResource().mDrawableResourceIdVerySmall);

			holder.contactNameTextView.setText(match.androidContactDisplayName);
			// Contact photos come from the shared photo cache keyed by the matched contact id.
			holder.contactImageView.setImageBitmap(ContactPhotoCache.getPhoto(getContext(),
					mContactAccess, match.androidContactId, false));

			return view;
		}
	}
}
