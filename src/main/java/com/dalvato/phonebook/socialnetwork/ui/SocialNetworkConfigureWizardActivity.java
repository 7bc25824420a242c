/*
 * Routes the setup of a social network account. When started with ACTION_CONFIGURE_ACCOUNT it
 * forwards straight to the network-specific configure screen and finishes. Otherwise it chains
 * three sub-activities through startActivityForResult: pick a network type, configure the account,
 * then link friends to the new account. A cancel at any step ends the wizard. getConfigureIntent
 * maps a type id to its configure activity and attaches the account URI when one is given.
 */
package com.dalvato.phonebook.socialnetwork.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.socialnetwork.SocialNetworkService;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.widget_ex.ActivityTracker;

/**
 * {@link Activity} used to finalize the configuration of a social network
 * account based on the provided intent.
 * 
 */
public class SocialNetworkConfigureWizardActivity extends ActivityTracker {
	/** TAG string used in Log methods */
	private static final String TAG = SocialNetworkConfigureWizardActivity.class
	.getSimpleName() + " - ";

	/**
	 * Extra for an {@link Intent}, corresponds to the
	 * social network type.
	 */
	public static final String INTENT_EXTRA_SNTYPE_ID = "SNTYPE_ID";


	/**
	 * Called when the activity is created. <br>
	 * Starts either the configuration of the given account or the pick of a
	 * social network type.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onCreate");
		}

		Intent intent = getIntent();
		String action = intent.getAction();

		// The type comes from EXTRA_SN_TYPE; if it is missing, -1 reaches getConfigureIntent,
		// which throws AssertionError.
		if (SocialNetworkService.ACTION_CONFIGURE_ACCOUNT.equals(action)) {
			startActivity(getConfigureIntent(this, intent.getIntExtra(
					"EXTRA_SN_TYPE", -1), intent.getData()));
			finish();
	
		} else {
			startActivityForResult(new Intent(this, PickSocialNetworkTypeActivity.class),
					RequestCodes.PICK_SOCIAL_NETWORK_TYPE);
		}
	}

	/**
	 * Called when a sub-activity is terminated. <br>
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// A cancel from any of the three steps ends the whole wizard.
		if (resultCode == RESULT_CANCELED) {
			finish();
			return;
		}

		switch (requestCode) {
		// Social network type picked
		case RequestCodes.PICK_SOCIAL_NETWORK_TYPE:
			// A null URI makes the configure screen start without an existing account.
			startSocialNetworkConfigureActivity(this, data.getIntExtra(
					"EXTRA_OUT_PICKED_SOCIAL_NETWORK_TYPE_ID",
					-1), null);
			break;
		// Account configured
		case RequestCodes.CONFIGURE_SOCIAL_NETWORK:
			// The configure screen returns the new account's URI, which becomes the data of the
			// friend-linking request.
			Uri accountUri = data.getData();
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "ACCOUNT WAS CREATED: " + accountUri);
			}

			Intent socialNetworkFriendLinkIntent = new Intent(this,
					SocialNetworkMatchActivity.class);
			socialNetworkFriendLinkIntent.setData(accountUri);

			startActivityForResult(socialNetworkFriendLinkIntent,
					RequestCodes.LINK_FRIENDS);
			break;

		// Friends matched
		case RequestCodes.LINK_FRIENDS: 
			// The wizard finishes once friend linking returns.
			finish();
			break;

		default:
			break;
		}
	}

	public static void startSocialNetworkConfigureActivity(
			final Activity activity, final int socialNetworkTypeId, final Uri accountUri) {
		Intent intent = getConfigureIntent(activity, socialNetworkTypeId, accountUri);
		activity.startActivityForResult(intent, RequestCodes.CONFIGURE_SOCIAL_NETWORK);
	}

	public static Intent getConfigureIntent(Context context, int socialNetworkTypeId, Uri accountUri) {
		Intent res;
		switch (socialNetworkTypeId) {
		case SocialNetworkType.ID_FACEBOOK:
			res = new Intent(context,
					FacebookSocialNetworkConfigureActivity.class);
			break;
		case SocialNetworkType.ID_TWITTER:
			res = new Intent(context,
					TwitterSocialNetworkConfigureActivity.class);
			break;
		case SocialNetworkType.ID_MYSPACE:
			res = new Intent(context,
					MySpaceSocialNetworkConfigureActivity.class);
			break;
		case SocialNetworkType.ID_LINKEDIN:
			res = new Intent(context,
					LinkedInSocialNetworkConfigureActivity.class);
			break;

		case SocialNetworkType.ID_YAHOO:
			res = new Intent(context,
					YahooSocialNetworkConfigureActivity.class);
			break;

		case SocialNetworkType.ID_SKYROCK:
			res = new Intent(context,
					SkyRockSocialNetworkConfigureActivity.class);
			break;

		default:
			// Any id outside the six handled types throws instead of returning an intent.
			throw new AssertionError("unsupported social network");
		}

		// The URI is attached only when given, so the configure activity sees no data when it
		// creates a new account.
		if (accountUri != null) {
			res.setData(accountUri);
		}
		
		return res;
	}

}
