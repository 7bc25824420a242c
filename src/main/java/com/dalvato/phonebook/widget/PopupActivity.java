/*
 * Shows a dialog-style activity with an optional title, a message and one or two buttons, and
 * reports which button closed it as the activity result. Callers use the static launchPopup
 * variants, which pack the title, text and button string resources into intent extras and start
 * this activity for a result. onCreate unpacks those extras into fields and configures the views,
 * and onClick turns a button press into RESULT_OK or the negative code before finishing. A zero
 * title or negative-button resource id hides that part of the layout.
 */
package com.dalvato.phonebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;

/**
 * This is a small custom popup activity displaying a text and two buttons
 * (positive & optional negative) <br>
 * 
 * Parameters are passed through the bundle extra of the intent
 * (see static Strings for keys) <br>
 * 
 * Possible improvements: parameterize layout used
 * 
 * 
 */
public class PopupActivity extends Activity implements View.OnClickListener {

    /**
     * Prefix for log messages; the trailing separator lets callers append the method name
     * directly.
     */
    private static final String TAG = "PopupActivity - ";

    /**
     * Int string resource id for the title; onCreate hides the title, icon and separator when it
     * is 0 or absent.
     */
    public static final String INTENT_TITLE = "popuptitle";
    
	// either int resource ID or String
    public static final String INTENT_TEXT = "popuptext";

    /**
     * String message text, read only when INTENT_TEXT yields 0; the launchers here always put the
     * message under this key, already resolved from any resource.
     */
    public static final String INTENT_TEXT_STR = "popuptextstr";
    
    /**
     * Int string resource id for the positive button label; it goes straight to setText(int) with
     * no zero check, so it must name a real resource.
     */
    public static final String INTENT_BUTTON_POSITIVE = "button_positive";
    
    /**
     * Int string resource id for the negative label; 0 or absent hides the negative button
     * entirely.
     */
    public static final String INTENT_BUTTON_NEGATIVE = "button_negative";
    
    public static final String INTENT_BUTTON_1 = "button1";
    public static final String INTENT_BUTTON_2 = "button2";
    
    /**
     * Int result code the negative button returns; the default 0 equals Activity.RESULT_CANCELED,
     * the same code the caller gets when the popup is dismissed with Back.
     */
    public static final String INTENT_BUTTON_CODE_NEGATIVE = "button_code_negative";

    
    /**
     * Boolean extra; true hides the icon even when a title is shown, and absent means false.
     */
    public static final String INTENT_HIDE_ICON = "popuphideicon";
    
    private TextView mPopupTitleView, mPopupTextView;

    private Button mPositiveButton, mNegativeButton;
    
    // either int or String
	private int mTextResID;
	/**
	 * Message text used only when mTextResID is 0; stays null when the extra is missing, leaving
	 * the text view as the layout defines it.
	 */
	private String mTextString;
    private int mButtonPositiveResID;
    private int mButtonNegativeResID;
    /**
     * Value passed to setResult on a negative click.
     */
    private int mButtonCodeNegative;
    /**
     * Title resource id; 0 is the no-title signal tested in onCreate.
     */
    private int mTitleID;

    /**
     * Resolves textResource with the caller's getString before launching, so the popup receives
     * the text as a string and not through INTENT_TEXT.
     */
    public static void launchPopup(final Activity activity,
                                   final int titleResource,
                                   final int textResource,
                                   final int positiveButtonResource,
                                   final int negativeButtonResource,
                                   final int requestCode) {
        launchPopup(activity, titleResource, activity.getString(textResource), positiveButtonResource, negativeButtonResource,
                requestCode);
    }
    
    public static void launchPopup(final Activity activity,
                                   final int titleResource,
                                   final String text,
                                   final int positiveButtonResource,
                                   final int negativeButtonResource,
                                   final int requestCode) {
        // Uses negative code 0, so a negative click reports RESULT_CANCELED.
        launchPopup(activity, titleResource, text, positiveButtonResource, negativeButtonResource, 0,
                requestCode);
    }
    
    /**
     * Full form. Title 0 hides the title bar and negative 0 hides the negative button; the result
     * reaches activity with requestCode.
     */
    public static void launchPopup(final Activity activity,
                                   final int titleResource,
                                   final String text,
                                   final int positiveButtonResource,
                                   final int negativeButtonResource,
                                   int negativeButtonCode,
                                   final int requestCode) {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", "PopupActivity - launchPopup");
        Intent i = new Intent(activity, PopupActivity.class);
        i.putExtra(INTENT_TITLE, titleResource);
        i.putExtra(INTENT_TEXT_STR, text);
        i.putExtra(INTENT_BUTTON_POSITIVE, positiveButtonResource);
        i.putExtra(INTENT_BUTTON_NEGATIVE, negativeButtonResource);
        i.putExtra(INTENT_BUTTON_CODE_NEGATIVE, negativeButtonCode);
        // The caller's onActivityResult receives RESULT_OK for the positive button or
        // negativeButtonCode for the negative one; for example, code 2 arrives as resultCode 2.
        activity.startActivityForResult(i, requestCode);
    }

    /**
     * Title 0 makes onCreate hide the title view, the icon and the separator.
     */
    public static void launchPopupNoTitle(final Activity activity,
                                          final int textResource,
                                          final int positiveButtonResource,
                                          final int negativeButtonResource,
                                          final int requestCode) {
        launchPopup(activity, 0, textResource, positiveButtonResource, negativeButtonResource,
                requestCode);
    }

    /**
     * Like the four-resource form but with a custom negative result code; the text is resolved
     * here, as in the other int overload.
     */
    public static void launchPopupNoTitle(final Activity activity,
			final int textResource,
			final int positiveButtonResource,
			final int negativeButtonResource,
			final int negativeButtonCode,
			final int requestCode) {
		launchPopup(activity, 0, activity.getString(textResource), positiveButtonResource, negativeButtonResource,
		        negativeButtonCode, requestCode);
	}
    
    /**
     * Negative resource 0 hides the negative button, leaving the positive button or Back as the
     * ways to close.
     */
    public static void launchPopupNoNegative(final Activity activity,
                                             final int titleResource,
                                             final int textResource,
                                             final int positiveButtonResource,
                                             final int requestCode) {
        launchPopup(activity, titleResource, textResource, positiveButtonResource, 0,
                requestCode);
    }

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle icicle) {   
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onCreate");
        super.onCreate(icicle);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_activity);
        Bundle extras = getIntent().getExtras();
        // Without extras every field keeps its default, 0 ids and null text, so the title block
        // and the negative button are hidden.
        if (extras != null) {
        	mTitleID = extras.getInt(PopupActivity.INTENT_TITLE);
        	// getInt returns 0 when the key is absent, which selects the string path below.
        	mTextResID = extras.getInt(PopupActivity.INTENT_TEXT);

        	if (mTextResID == 0) {
        		mTextString = extras.getString(PopupActivity.INTENT_TEXT_STR);
        	}
     
        	mButtonPositiveResID = extras.getInt(PopupActivity.INTENT_BUTTON_POSITIVE);
        	mButtonNegativeResID = extras.getInt(PopupActivity.INTENT_BUTTON_NEGATIVE);
        	mButtonCodeNegative = extras.getInt(PopupActivity.INTENT_BUTTON_CODE_NEGATIVE, 0);
	    	// Hiding the icon here is independent of the title; a zero title hides it again below.
	    	if (extras.getBoolean(PopupActivity.INTENT_HIDE_ICON, false)) {
				View view = findViewById(R.id.popup_icon);
				view.setVisibility(View.GONE);
			}
	    	
        } else {
            if (AppConfig.DEBUG)
                Log.e("PHONEBOOK", TAG + "onCreate: no extras in intent");
        }

        mPopupTitleView = (TextView) findViewById(R.id.popup_title);
        // With no title, the icon and separator belong to the missing title row, so all three are
        // hidden.
        if (mTitleID == 0) {
            mPopupTitleView.setVisibility(View.GONE);
            View view = findViewById(R.id.popup_icon);
            view.setVisibility(View.GONE);
            // popup title separator must be hidden too then
            findViewById(R.id.popup_separator).setVisibility(View.GONE);
        }  else {
        	mPopupTitleView.setText(mTitleID);
        }
        
        mPopupTextView = (TextView) findViewById(R.id.popup_text);
        // A positive resource id wins over the string; with neither, the text view keeps whatever
        // the layout defines.
        if (mTextResID > 0) {
        	mPopupTextView.setText(mTextResID);
        } else if (mTextString != null) {
        	mPopupTextView.setText(mTextString);
        } else if (AppConfig.DEBUG)
            Log.e("PHONEBOOK", TAG + "onCreate fail mPopupTextView");

        
        mPositiveButton = (Button) findViewById(R.id.button_positive);
        mPositiveButton.setText(mButtonPositiveResID);
        mPositiveButton.setOnClickListener(this);

        mNegativeButton = (Button) findViewById(R.id.button_negative);
        // A hidden negative button gets no listener, so from this layout only the positive button
        // can reach onClick in that case.
        if (mButtonNegativeResID == 0) {
            mNegativeButton.setVisibility(View.GONE);
        } else {
            mNegativeButton.setText(mButtonNegativeResID);
            mNegativeButton.setOnClickListener(this); 
        }
        
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View v) {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onClick");
        // Branches on the view id because one listener serves both buttons; any other id is
        // ignored and the popup stays open.
        switch (v.getId()) {
            case R.id.button_positive:
                setResult(Activity.RESULT_OK);
                // finish comes after setResult so that the code is delivered when the activity
                // closes.
                finish();
                break;
           
            case R.id.button_negative:
                setResult(mButtonCodeNegative);
                finish();
                break;
           
            default:
                break;
        }
    }

}
