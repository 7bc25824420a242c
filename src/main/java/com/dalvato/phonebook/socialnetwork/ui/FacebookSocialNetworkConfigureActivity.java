/*
 * Hosts a WebView showing the Facebook login page and turns callbacks from FacebookWebviewClient
 * into an activity result. onCreate wires the client to the WebView and loads the login page. Page
 * start and finish callbacks toggle the progress bar, errors show a retry/cancel dialog, and
 * onSuccess stores the returned credentials. With a data Uri on the launching intent the existing
 * account is updated; without one a Facebook account is created and refreshed, and its Uri is
 * returned, or it is deleted again if the refresh fails. The mPaused flag, set in onResume and
 * onPause, turns the progress, error and success callbacks into no-ops while the activity is in
 * the background.
 */
package com.dalvato.phonebook.socialnetwork.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.SocialNetworkService;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.socialnetwork.client.Credentials;
import com.dalvato.socialnetwork.client.facebook.FacebookUtils;
import com.dalvato.socialnetwork.client.facebook.FacebookWebviewClient;
import com.dalvato.socialnetwork.client.facebook.FacebookWebviewClientListener;
import com.dalvato.widget_ex.ActivityTracker;

public class FacebookSocialNetworkConfigureActivity extends ActivityTracker implements FacebookWebviewClientListener {

	private static final String TAG = FacebookSocialNetworkConfigureActivity.class.getSimpleName() + " - ";
	private static final int DIALOG_ERROR_NETWORK = 0;

	/**
	 * Created during activity construction, so runnables posted from client callbacks run on the
	 * activity's main thread whatever thread the callback came from.
	 */
	private final Handler mHandler = new Handler();

	private FacebookWebviewClient mFacebookWebviewClient;

	private ProgressBar mProgressBar;
	private WebView mWebView;

	/**
	 * True between onPause and onResume, false otherwise and at start; callbacks test it so no
	 * dialog, result or finish starts while the activity is in the background.
	 */
	private boolean mPaused;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.social_network_configure_facebook);

		mWebView = (WebView) findViewById(R.id.webView);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		// The client gets this activity as its listener and reports every login outcome back
		// through the FacebookWebviewClientListener methods below.
		mFacebookWebviewClient = new FacebookWebviewClient(mWebView, this);
		mWebView.setWebViewClient(mFacebookWebviewClient);

		FacebookUtils.loadLoginPage(mWebView);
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
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onDestroy");
		}

		mFacebookWebviewClient.dispose();

		super.onDestroy();
	}

	// FacebookWebviewClientListener implementation
	@Override
	public void onUserPressedCancel() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onUserPressedCancel");
		}

		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onUserPressedExternalLink(String url) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onUserPressedExternalLink");
		}

		// Opens the link in whatever app handles ACTION_VIEW for that Uri instead of inside the
		// login WebView.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	// FacebookWebviewClientListener implementation
	@Override
	public void onAuthGetSessionProblem(SocialNetworkException e) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onAuthGetSessionProblem");
		}

		// While paused the error is dropped rather than queued, so no dialog appears on return.
		if (!mPaused) {
			mHandler.post(new Runnable() {
				public void run() {
					setProgress(false);
					showDialog(DIALOG_ERROR_NETWORK);
				}
			});
		}
	}

	@Override
	public void onPageStarted() {
		if (!mPaused) {
			setProgress(true);
		}
	}

	@Override
	public void onPageFinished() {
		if (!mPaused) {
			setProgress(false);
		}
	}

	// FacebookWebviewClientListener implementation
	@Override
	public void onSuccess(Credentials credentials) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onSuccess");
		}

		if (!mPaused) {
			mHandler.post(new Runnable() {
				public void run() {
					setProgress(true);
				}
			});

			final SocialNetworkService socialNetWorkService = SocialNetworkService.getInstance(this);
			final SocialNetworkAccess socialNetWorkAccess = SocialNetworkAccess.create(this);

			// A data Uri on the launching intent means re-authenticating that existing account;
			// its absence means creating a new one.
			Uri updateAccountUri = getIntent().getData();
			if (updateAccountUri != null) {
				socialNetWorkService.updateAccount(updateAccountUri, credentials);
				// Update path returns RESULT_OK with no data, since the caller already holds the
				// account Uri.
				setResult(Activity.RESULT_OK);
			} else {
				Uri createdAccountUri = socialNetWorkAccess.createAccount(SocialNetworkType.FACEBOOK, credentials);
				try {
					// Refreshing with the new credentials must succeed before the new account is
					// reported to the caller.
					socialNetWorkService.refreshUser(createdAccountUri, true);
				} catch (SocialNetworkException e) {
					Log.e("PHONEBOOK", TAG + "Cannot refresh user after account creation (" + createdAccountUri + ")",
							e);
					// Posts the error dialog, deletes the just-created account so none is left
					// without user data, and returns before finish so the user can retry or cancel
					// from the dialog.
					onAuthGetSessionProblem(e);
					socialNetWorkAccess.deleteAccount(createdAccountUri);
					return;
				}

				// Create path hands the new account's Uri back as the result intent's data.
				setResult(Activity.RESULT_OK, new Intent().setData(createdAccountUri));
			}

			finish();
		}
	}

	// FacebookWebviewClientListener implementation
	@Override
	public void onReceivedError() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onReceivedError");
		}

		if (!mPaused) {
			mHandler.post(new Runnable() {
				public void run() {
					setProgress(false);
					showDialog(DIALOG_ERROR_NETWORK);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_ERROR_NETWORK:
			builder.setTitle(R.string.sn_dialog_error_title);
			builder.setMessage(R.string.sn_dialog_error_message);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setProgress(true);
					// Retry reloads the login page from the start rather than the page that
					// failed.
					FacebookUtils.loadLoginPage(mWebView);
				}
			});
			builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			});
			break;
		// Any other id yields an empty AlertDialog from the bare builder.
		default:
			break;
		}

		dialog = builder.create();

		return dialog;
	}

	private void setProgress(boolean progress) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "setProgress " + progress);
		}

		// INVISIBLE keeps the bar's space in the layout, so hiding it does not shift the WebView.
		mProgressBar.setVisibility(progress ? View.VISIBLE : View.INVISIBLE);
	}
}
