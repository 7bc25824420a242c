package com.dalvato.phonebook.im.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;

/**
 * Simple activity displaying a header, disabled Yes / No buttons and a waiting animation.
 * The texts are passed into the intent which triggers this activity.
 * Among the various parameters contained in this intent, are the action and the
 * bundle that are broadcasted once the activity is resumed, and the action
 * whose reception ends the waiting.
 */
public class WaitingActivity extends Activity implements View.OnClickListener {

  private final static String TAG = "WaitingActivity ";

  /** Action which starts the animation. */
  public static final String ACTION_START_ANIMATION = "ACTION_START_ANIMATION";
  /** Action fired when the time out is over. */
  public static final String ACTION_TIME_OUT = "ACTION_TIME_OUT";
  /** Extra to pass to the intent which contains the action to use to filter responses. */
  public static final String ACTION_TO_FILTER = "ACTION_TO_FILTER";
  /** Extra to pass to the intent which contains the action to broadcast once the animation is started. */
  public static final String ACTION_TO_BROADCAST = "ACTION_TO_BROADCAST";
  /** Extra to pass to the intent which contains the text of the positive button. */
  public static final String BUTTON_POSITIVE_TEXT = "BUTTON_POSITIVE_TEXT";
  /** Extra to pass to the intent which contains the message in the header. */
  public static final String HEADER_TEXT = "HEADER_TEXT";
  /** Time in millisecond after which the animation is launched. */
  private static final int ANIMATION_WAITING = 500;
  /** Id of the result sent when time out is over. */
  public static final int RESULT_TIME_OUT = Activity.RESULT_FIRST_USER + 1;
  /** Waiting in progress. */
  private boolean mWaitingInProgress = false;

  /** Observer listening the waiting actions. */
  private WaitingActionEndedObserver mWaitingActionEndedObserver = null;
  /** Filter of the responses to the connection. */
  private IntentFilter mIntentFilter;

  /** Intent received when the activity has been started. */
  private Intent mIntentReceived;
  /** Action to filter responses coming from the broadcasted message. */
  private String mActionToFilter;
  /** Action to broadcast once the animation is started. */
  private String mActionToBroadcast;
  /** Bundle to send in the intent action to broadcast. */
  private Bundle mBundleToBroadcast;
  /** Positive button. */
  private Button mButtonPositive;
  /** Negative button. */
  private Button mButtonNegative;
  /** Thread which starts the animation after a short delay. */
  private Thread mAnimationThread;
  /** This thread create a delay before sending the time out action. */
  private Thread mTimeOutThread;

  /**
   * Start loading animation.
   * Start a new thread to watch his time out value.
   * At the end of the animation, the time out value has been raised and the
   * ACTION_TIME_OUT is broadcasted.
   */
  private void startLoadingAnimation() {
    // Set before the time-out thread starts, so the thread's final check sees true unless
    // stopLoadingAnimation runs meanwhile.
    mWaitingInProgress = true;
    // An earlier time-out thread still sleeping is ended so it cannot end this wait.
    if (mTimeOutThread != null) {
        mTimeOutThread.interrupt();
    }
    // A TIME_OUT of zero or less starts no thread, so no ACTION_TIME_OUT is sent from here.
    if (AppConfig.TIME_OUT > 0) {
        mTimeOutThread = new Thread() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                try {
                    if (AppConfig.DEBUG) Log.d("PHONEBOOK", "WaitingActivity begin sleep");
                    // TIME_OUT is in seconds: 30 gives a sleep of 30,000 ms.
                    sleep(AppConfig.TIME_OUT * 1000);
                    if (AppConfig.DEBUG) Log.d("PHONEBOOK", "WaitingActivity end sleep");
                } catch (InterruptedException e) {
                    if (AppConfig.DEBUG) Log.d("PHONEBOOK", "WaitingActivity waiting thread interrupted");
                    return;
                }
                // Reached only after the full sleep; an interrupted thread returns above, and
                // stopLoadingAnimation clears the flag before interrupting, so a stopped wait sends no time-out.
                if (mWaitingInProgress) {
                    // Send time out action.
                    Intent intent = new Intent(ACTION_TIME_OUT);
                    // Only received while the observer is registered, between onResume and
                    // onPause.
                    sendBroadcast(intent);
                }
            }
        };
        mTimeOutThread.start();
    }
  }

  /**
   * Stop the animation.
   */
  private void stopLoadingAnimation() {
    // Cleared before the interrupt so a thread woken early skips the time-out broadcast.
    mWaitingInProgress = false;
    // Kill the thread managing the waiting in progress.
    if ((mTimeOutThread != null) && (!mTimeOutThread.isInterrupted())) {
        mTimeOutThread.interrupt();
    }
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle icicle) {
      super.onCreate(icicle);

      // Blur behind the window, no title.
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
              WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
      // Must come before setContentView, which Android requires for window features.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      
      mIntentReceived = this.getIntent();
      // These extras are also the payload broadcast in onResume; each control extra is read from
      // the intent and then removed from this bundle.
      mBundleToBroadcast = mIntentReceived.getExtras();

      // Without extras there is nothing to filter or broadcast; mIntentFilter stays null, so
      // onResume registers no receiver.
      if (mBundleToBroadcast == null)
      {
          if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "onCreate: no extra in the intent");
          finish();
      } else {
          // Get the action to filter to be able to send back response.
          mActionToFilter = mIntentReceived.getStringExtra(ACTION_TO_FILTER);
          mBundleToBroadcast.remove(ACTION_TO_FILTER);
          // Get the action to broadcast back to the ui action.
          mActionToBroadcast = mIntentReceived.getStringExtra(ACTION_TO_BROADCAST);
          mBundleToBroadcast.remove(ACTION_TO_BROADCAST);
          // Only the action to filter is required; without it no response could end the waiting.
          if (mActionToFilter == null) {
              if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "onCreate, actionToFilter is null");
              finish();
          } else {
              if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onCreate, actionToBroadcast = " + mActionToBroadcast + ", actionToFilter = " + mActionToFilter);
      
              // Get the text of the buttons set before starting the activity.
              String buttonPositiveText = mIntentReceived.getStringExtra(BUTTON_POSITIVE_TEXT);
              mBundleToBroadcast.remove(BUTTON_POSITIVE_TEXT);
              String headerText = mIntentReceived.getStringExtra(HEADER_TEXT);
              mBundleToBroadcast.remove(HEADER_TEXT);
      
              // The observer hears its own start and time-out broadcasts plus the caller's
              // response action.
              mIntentFilter = new IntentFilter(ACTION_START_ANIMATION);
              mIntentFilter.addAction(ACTION_TIME_OUT);
              mIntentFilter.addAction(mActionToFilter);
      
              setContentView(R.layout.waiting_activity);
      
              // Set the header with the text in the intent.
              TextView header = (TextView) findViewById(R.id.header);
              if (headerText != null) {
                  header.setText(headerText);
              }
      
              // Both buttons are disabled; the Yes button gets the text from the intent.
              mButtonPositive = ((Button) findViewById(R.id.yes_button));
              // Both buttons stay disabled during the waiting and only show the texts.
              mButtonPositive.setEnabled(false);
              if (buttonPositiveText != null) {
                  mButtonPositive.setText(buttonPositiveText);
              }
              mButtonNegative = ((Button) findViewById(R.id.no_button));
              mButtonNegative.setEnabled(false);
          }
      }
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onResume()
   */
  @Override
  protected void onResume() {
    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onResume");

    // Drops a receiver left from an earlier resume so only one is registered.
    if (mWaitingActionEndedObserver != null) {
      unregisterReceiver(mWaitingActionEndedObserver);
    }
    
    // Create the observer notified when the waiting ends.
    mWaitingActionEndedObserver = new WaitingActionEndedObserver();
    // mIntentFilter is null when onCreate finished early; the observer is then created but not
    // registered.
    if (mIntentFilter != null) {
        registerReceiver(mWaitingActionEndedObserver, mIntentFilter);
    }
    
    // On the first resume only, start the animation after a short delay, then broadcast the action.
    if (mAnimationThread == null) {
    mAnimationThread = new Thread() {
        @SuppressWarnings("synthetic-access")
        @Override
        public void run() {
            try {
                // Wait a little to start the animation.
                sleep(ANIMATION_WAITING);
            } catch (InterruptedException e) {
                if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "animationThreadException: " + e.getMessage());
            }
            // Send the message to start the animation.
            Intent intent = new Intent(ACTION_START_ANIMATION);
            // ACTION_START_ANIMATION is sent before the caller's action.
            sendBroadcast(intent);
            // Now that we have start the animation we can send the action to broadcast. 
            intent = new Intent(mActionToBroadcast);
            // Carries the caller's remaining extras, without the four control keys removed in
            // onCreate.
            intent.putExtras(mBundleToBroadcast);
            sendBroadcast(intent);
            
        }
    };
    mAnimationThread.start();
    }

    super.onResume();
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onPause()
   */
  @Override
  protected void onPause() {
    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onPause");
    // While paused no broadcast is received, including the time-out and the response.
    if (mWaitingActionEndedObserver != null) {
        unregisterReceiver(mWaitingActionEndedObserver);
        mWaitingActionEndedObserver = null;
    }
    super.onPause();
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onDestroy()
   */
  @Override
  protected void onDestroy() {
      if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onDestroy");
      stopLoadingAnimation();
      if (mWaitingActionEndedObserver != null) {
          unregisterReceiver(mWaitingActionEndedObserver);
          mWaitingActionEndedObserver = null;
      }
  super.onDestroy();
  }

  /* (non-Javadoc)
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.no_button:
        stopLoadingAnimation();
        setResult(RESULT_CANCELED);
        finish();
        break;
      default:
        break;
    }
  }

  /**
   * Ends the waiting when the time out or the filtered action is received,
   * and starts the animation on ACTION_START_ANIMATION.
   */
  public class WaitingActionEndedObserver extends BroadcastReceiver {

      @Override
      public void onReceive(Context a_Context, Intent a_Intent) {
          if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "RegisterActionEndedObserver.onReceive: " + a_Intent.toString());
          String action = a_Intent.getAction();
          if (action.equalsIgnoreCase(ACTION_START_ANIMATION)) {
              startLoadingAnimation();
          }
          else if (action.equalsIgnoreCase(ACTION_TIME_OUT)) {
              stopLoadingAnimation();
              WaitingActivity.this.setResult(RESULT_TIME_OUT);
              finish();
          }
          else {
              // Any action other than the two built-in ones is the caller's response.
              stopLoadingAnimation();
              // Return the received intent as the result.
              WaitingActivity.this.setResult(RESULT_OK, a_Intent);
              finish();
          }
      }
  }

}
