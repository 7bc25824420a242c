/*
 * Base screen for IM-enabled activities that switches between a registration panel, a connection
 * panel and the subclass's normal content, based on local registration and the live IM connection
 * state. On resume it creates a single IMConnectionStatus, registers it for connection broadcasts
 * and asks for the current status. Every answer comes back through setConnectionStatus, which
 * stops the spinner and reruns updateLayout. Buttons and the options menu lead to registration,
 * login or connect: the first two start RegistrationActivity for a result, while connect
 * broadcasts the stored credentials. Subclasses call setupRegistrationViews after setting their
 * content, because onResume, updateLayout and the animation helpers use the view fields it fills.
 */
package com.dalvato.phonebook.im.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.tools.RegistrationTools;
import com.dalvato.phonebook2.R;
import com.dalvato.provider.UserTools;
import com.dalvato.service.im.BIMReceiver;
import com.dalvato.widget_ex.ActivityTracker;

abstract public class IMBaseActivity extends ActivityTracker implements View.OnClickListener,
		IMConnectionStatus.SetConnectionStatusListener {

	/** used to trace application behavior */
	private static final String TAG = IMBaseActivity.class.getSimpleName() + " - ";

	/**
	 * Menu.NONE is 0, so this id is 20; onOptionsItemSelected matches on it and passes any other
	 * id to the superclass.
	 */
	private static final int MENU_CONNECT = Menu.NONE + 20;

	/**
	 * Request codes given to startActivityForResult: registration uses REQUEST_REGISTRATION and
	 * login uses REQUEST_LOGIN, so the two results can be told apart by code.
	 */
	public static final int REQUEST_REGISTRATION = 1;
	public static final int REQUEST_LOGIN = 2;
	public static final int REQUEST_CONNECTION = 3;
	public static final int REQUEST_IS_CONNECTED = 4;
	public static final int REQUEST_USER_STATUS = 5;

	protected boolean mIsRegistered = false;
	/**
	 * Set by registration, login and connect; onResume reads it to show the spinner again when the
	 * user returns mid-attempt.
	 */
	protected boolean mLoginInProgress = false;
	/**
	 * When false, onResume and onPause skip the receiver and the status request, and updateLayout
	 * ignores the connection state.
	 */
	protected boolean mIsContentOserverActivated = true;
	/**
	 * Created lazily on the first resume with chat enabled, so it is null before then; that is why
	 * most callers check it.
	 */
	protected IMConnectionStatus mImConnectionStatus;
	private MenuItem mConnectMenuItem;
	private View mRegisterLayout;
	private View mConnectionLayout;
	private TextView mInfoText;
	private Button mRegisterButton;
	private ProgressBar mImageloading;
	private Button mLoginButton;
	private Button mConnectionButton;

	protected void setupRegistrationViews() {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "setupRegistrationViews");

		mRegisterLayout = findViewById(R.id.register_layout);
		mConnectionLayout = findViewById(R.id.connection_layout);

		mRegisterButton = (Button) findViewById(R.id.buttonRegister);
		// With registration disabled the button is hidden and gets no listener; onClick checks the
		// same flag again.
		if (AppConfig.ENABLE_REGISTRATION) {
			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK", TAG + "BUTTON REGISTER ENABLE");

			mRegisterButton.setOnClickListener(this);
		} else {
			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK", TAG + "BUTTON REGISTER DISABLE");

			mRegisterButton.setVisibility(View.GONE);
		}

		mLoginButton = (Button) findViewById(R.id.buttonLogin);
		mLoginButton.setOnClickListener(this);

		mConnectionButton = (Button) findViewById(R.id.buttonConnect);
		mConnectionButton.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "onResume");

		// onResume runs on the UI thread, so runOnUiThread runs this at once; the spinner only
		// appears if an earlier updateLayout found mImageloading.
		if (mLoginInProgress) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					startLoadingAnimation();
				}
			});
		}

		if (!AppConfig.ENABLE_CHAT) {
			setContentView(R.layout.registration_connect);
			findViewById(R.id.root).setBackgroundResource(R.drawable.background1);
			findViewById(R.id.buttonConnect).setVisibility(View.GONE);
			findViewById(R.id.coming_soon).setVisibility(View.VISIBLE);
		} else {
			if( mIsContentOserverActivated ) {
				// Registration is read only once, at creation; later changes are picked up by
				// updateLayout.
				if( null == mImConnectionStatus ) {
					mIsRegistered = RegistrationTools.isLocalRegistered(getContentResolver());
					mImConnectionStatus = new IMConnectionStatus(this, this);
				}
				// Registered on every resume because onPause unregisters it; the flag inside
				// IMConnectionStatus ignores a second register.
				mImConnectionStatus.registerReceiver();
				// If registered, this broadcasts a status request and the reply arrives later
				// through onReceive; otherwise it calls setConnectionStatus(false) right away,
				// which runs updateLayout now.
				isConnected();
			}
			
			// A registered user sees neither panel nor normal content until the status reply lets
			// updateLayout choose the final state.
			if (mIsRegistered) {
				mRegisterLayout.setVisibility(View.GONE);
				mConnectionLayout.setVisibility(View.GONE);
				disableNormalLayout();
			}
		}
	}

	@Override
	protected void onPause() {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "onPause");

		stopLoadingAnimation();

		if ( mIsContentOserverActivated ) {
			if (mImConnectionStatus != null) {
				mImConnectionStatus.unregisterReceiver();
			}
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "onDestroy");

		stopLoadingAnimation();

		// Does nothing if onPause already unregistered, thanks to the flag in IMConnectionStatus.
		if (null != mImConnectionStatus)
			mImConnectionStatus.unregisterReceiver();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "onCreateOptionsMenu");

		super.onCreateOptionsMenu(menu);

		if (AppConfig.ENABLE_CHAT) {
			// The item exists only with chat enabled; onPrepareOptionsMenu checks it for null for
			// that reason.
			mConnectMenuItem = menu.add(0, MENU_CONNECT, 0, getResources().getString(
					R.string.menu_connect));
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "onPrepareOptionsMenu");

		super.onPrepareOptionsMenu(menu);

		if (AppConfig.ENABLE_CHAT && null != mConnectMenuItem) {
			// The title shows the last reported state, but selecting the item always calls connect
			// whatever the title says.
			if (mImConnectionStatus.misConnected) {
				mConnectMenuItem
						.setTitle(getResources().getString(R.string.menu_disconnect));
			} else {
				mConnectMenuItem.setTitle(getResources().getString(R.string.menu_connect));
			}

			// The item stays greyed out while the last reported error is a lost connection.
			if (mImConnectionStatus.miErrorCode == BIMReceiver.ERROR_CONNECTION_LOST) {
				mConnectMenuItem.setEnabled(false);
			} else {
				mConnectMenuItem.setEnabled(true);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "onOptionsItemSelected");

		switch (item.getItemId()) {
		
		case MENU_CONNECT:
			connect();
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Picks one of three states: connected shows normal content, registered shows the register or
	 * connect panel, and not registered shows the register or connect panel depending on
	 * ENABLE_REGISTRATION. For example, a registered user with the initial error code -1 is not
	 * over 0, so the connection panel appears with login enabled.
	 */
	protected void updateLayout() {
		mIsRegistered = RegistrationTools.isLocalRegistered(getContentResolver());

		if ( mIsContentOserverActivated ) {
			// A user who is not registered is forced to disconnected, so a stale connected
			// broadcast cannot reveal the normal layout.
			if (mImConnectionStatus != null && mIsRegistered == false) {
				mImConnectionStatus.misConnected = false;
			}
		}
		
		if (mIsContentOserverActivated && mImConnectionStatus != null
				&& mImConnectionStatus.misConnected) {
			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK", TAG + "updateLayout USER CONNECTED");
			
			mRegisterLayout.setVisibility(View.GONE);
			mConnectionLayout.setVisibility(View.GONE);
			enableNormalLayout();
		} else if (mIsRegistered) {
			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK", TAG + "updateLayout USER REGISTERED");
			
			// A positive error code with registration enabled sends a registered user back to the
			// register panel. mInfoText and mImageloading are rebound to whichever panel is shown,
			// for the animation helpers.
			if (mImConnectionStatus != null && mImConnectionStatus.miErrorCode > 0
					&& AppConfig.ENABLE_REGISTRATION) {
				mRegisterLayout.setVisibility(View.VISIBLE);
				mInfoText = (TextView) mRegisterLayout.findViewById(R.id.textRegister);
				mImageloading = (ProgressBar) mRegisterLayout
						.findViewById(R.id.indeterminateProgressBar);
				mConnectionLayout.setVisibility(View.GONE);
				
				if (mImConnectionStatus.miErrorCode == BIMReceiver.ERROR_CONNECTION_LOST) {
					mRegisterButton.setEnabled(false);
				} else {
					mRegisterButton.setEnabled(true);
				}
			} else {
				mRegisterLayout.setVisibility(View.GONE);
				mConnectionLayout.setVisibility(View.VISIBLE);
				mInfoText = (TextView) mConnectionLayout.findViewById(R.id.textConnect);
				mInfoText.setText(R.string.text_connect);
				mImageloading = (ProgressBar) mConnectionLayout
						.findViewById(R.id.indeterminateProgressBar);
				
				if (mImConnectionStatus.miErrorCode == BIMReceiver.ERROR_CONNECTION_LOST) {
					mLoginButton.setEnabled(false);
				} else {
					mLoginButton.setEnabled(true);
				}
			}
			disableNormalLayout();
		} else {
			// Not registered: the register panel if registration is allowed, otherwise the
			// connection panel.
			if (AppConfig.ENABLE_REGISTRATION) {
				if (AppConfig.DEBUG)
					Log.d("PHONEBOOK", TAG + "updateLayout USER NOT REGISTERED");
				
				mRegisterLayout.setVisibility(View.VISIBLE);
				mInfoText = (TextView) mRegisterLayout.findViewById(R.id.textRegister);
				mImageloading = (ProgressBar) mRegisterLayout
						.findViewById(R.id.indeterminateProgressBar);
				mConnectionLayout.setVisibility(View.GONE);
			} else {
				mRegisterLayout.setVisibility(View.GONE);
				mConnectionLayout.setVisibility(View.VISIBLE);
				mInfoText = (TextView) mConnectionLayout.findViewById(R.id.textConnect);
				mInfoText.setText(R.string.text_connect);
				mImageloading = (ProgressBar) mConnectionLayout
						.findViewById(R.id.indeterminateProgressBar);
			}
			disableNormalLayout();
		}
	}

	/**
	 * Subclass hooks that hide or show the activity's own content while the registration or
	 * connection panels are active.
	 */
	abstract protected void disableNormalLayout();

	abstract protected void enableNormalLayout();

	/**
	 * RegistrationActivity receives LOGIN false here and true from login, plus the current
	 * connection flag.
	 */
	protected void registration() {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "registration");

		if (mImConnectionStatus != null) {
			Intent intent = new Intent(this, RegistrationActivity.class);
			intent.putExtra("LOGIN", false);
			intent.putExtra("CONNECTED", mImConnectionStatus.misConnected);
			startActivityForResult(intent, REQUEST_REGISTRATION);
			mLoginInProgress = true;
		} else {
			if (AppConfig.DEBUG)
				Log.e("PHONEBOOK", TAG + "registration mImConnectionStatus == null");
		}
	}

	protected void login() {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "login");

		if (mImConnectionStatus != null) {
			Intent intent = new Intent(this, RegistrationActivity.class);
			intent.putExtra("LOGIN", true);
			intent.putExtra("CONNECTED", mImConnectionStatus.misConnected);
			startActivityForResult(intent, REQUEST_LOGIN);
		} else {
			if (AppConfig.DEBUG)
				Log.e("PHONEBOOK", TAG + "login mImConnectionStatus == null");
		}
		mLoginInProgress = true;
	}

	protected void connect() {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "connect");

		// Credentials come from the provider; an empty or null user id falls back to login. extra
		// must hold at least three entries, read at indexes 0 to 2.
		String username = UserTools.getUserId(getContentResolver());
		String password = UserTools.getPassword(getContentResolver());
		String[] extra = UserTools.getExtra(getContentResolver());
		if (TextUtils.isEmpty(username)) {
			login();
		} else {
			Intent intent = new Intent("com.dalvato.app.service.phonebook.imservicemanager.connect");
			// Limits delivery to receivers in this app's own package.
			intent.setPackage(getPackageName());
			intent.putExtra("ACCOUNT_USERNAME", username);
			intent.putExtra("ACCOUNT_PASSWORD", password);
			intent.putExtra("ACCOUNT_PRIVATE_ID", extra[0]);
			intent.putExtra("ACCOUNT_XCAP_USERNAME", extra[1]);
			intent.putExtra("ACCOUNT_XCAP_PASSWORD", extra[2]);
			sendBroadcast(intent);

			mRegisterLayout.setVisibility(View.GONE);
			disableNormalLayout();
			mConnectionLayout.setVisibility(View.VISIBLE);

			// The spinner stays until a status broadcast reaches setConnectionStatus.
			mLoginInProgress = true;
			startLoadingAnimation();
		}
	}

	public void onClick(View v) {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "onClick");

		switch (v.getId()) {

		case R.id.buttonConnect:
			connect();
			break;

		case R.id.buttonRegister:
			if (AppConfig.ENABLE_REGISTRATION) {
				registration();
			}
			break;

		case R.id.buttonLogin:
			login();
			break;
		}
	}

	public void isConnected() {
		if (mImConnectionStatus != null) {
			mImConnectionStatus.isConnected();
		}
	}

	/**
	 * The boolean is not used; updateLayout reads misConnected and miErrorCode straight from
	 * mImConnectionStatus.
	 */
	public void setConnectionStatus(boolean connectionStatus) {
		stopLoadingAnimation();
		updateLayout();
	}

	/**
	 * Acts only once updateLayout has bound mImageloading. The prompt becomes "register" when
	 * registration is allowed and the user is not registered, and "connect" otherwise; all three
	 * buttons are shown again.
	 */
	private void stopLoadingAnimation() {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "STOP LOADING ANIMATION");

		if (mImageloading != null) {
			mImageloading.setVisibility(View.INVISIBLE);
			mImageloading.setIndeterminate(false);

			if (AppConfig.ENABLE_REGISTRATION && !mIsRegistered) {
				if (mInfoText != null) {
					mInfoText.setText(R.string.text_register);
				}
			} else {
				if (mInfoText != null) {
					mInfoText.setText(R.string.text_connect);
				}
			}

			mLoginButton.setVisibility(View.VISIBLE);
			mRegisterButton.setVisibility(View.VISIBLE);
			mConnectionButton.setVisibility(View.VISIBLE);
			mConnectionButton.setEnabled(true);
		}
	}

	/**
	 * Hides every button while waiting, so no second attempt can be started until
	 * stopLoadingAnimation shows them again.
	 */
	private void startLoadingAnimation() {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "START LOADING ANIMATION");

		if (mImageloading != null) {
			mImageloading.setVisibility(View.VISIBLE);
			mImageloading.setIndeterminate(true);
			if (mInfoText != null) {
				mInfoText.setText(R.string.waiting_text);
			}

			mLoginButton.setVisibility(View.INVISIBLE);
			mRegisterButton.setVisibility(View.INVISIBLE);
			mConnectionButton.setVisibility(View.INVISIBLE);
		}
	}
}
