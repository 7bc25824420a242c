package com.dalvato.widget_ex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;

/**
 * Wizard Controller which provide basic operations to navigate to next or previous step.
 */
public class BWizardActivity
{
	/** Log tag management */
	private static final String									TAG	= "BWizardActivity - ";

	/**
	 * Listener interface used to notify onNext*() events
	 */
	public interface IWizardActionClick
	{
		/**
		 * External treatment when "next" button is pressed
		 */
		void onNextClick();

		/**
		 * External treatment when "next2" button is pressed
		 */
		void onNext2Click();

		/**
		 * External treatment when "prev" button is pressed
		 */
		void onPrevClick();
	}

	/**
	 * Timer initiated to automatically perform next.
	 */
	private class TimeOutManager implements Runnable
	{
		/*
		 * (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run()
		{
			// Goes through performClick so a timeout takes the same path as a tap: listener
			// callback first, then next() only when mEndActivity is set. Without a next button,
			// next() runs directly and the listener is not called.
			if(mButtonNext != null)
			{
				if(AppConfig.DEBUG)
				{
					Log.d("PHONEBOOK", TAG + "TimeOutManager, do next");
				}
				mButtonNext.performClick();
			}
			else
			{
				next();

			}
		}
	}

	/**
	 * "background" property if specified as property in initial Intent : extras field
	 */
	public Drawable												mBackground;

	/**
	 * Button corresponding to "next" action
	 */
	public Button													mButtonNext;

	/**
	 * Button corresponding to "next2" action
	 */
	public Button													mButtonNext2;

	/**
	 * Button corresponding to "prev" action
	 */
	public Button													mButtonPrev;

	/**
	 * "indexdisplay" property if specified as a property in initial Intent : extras field
	 */
	public String													mIndexDisplay;

	/**
	 * "nbslide" property if specified as a property in initial Intent : extras field
	 */
	public String													mNbSlide;

	/**
	 * "text" property if specified as a property in initial Intent : extras field
	 */
	public String													mText;

	/** Shared Contact access */
	private ContactAccess									mContactAccess;

	/**
	 * Indicate if the calling activity should be finished after performing the specific action or not. If so the action
	 * is to set a result code and finish activity that lead to change of activity by next wizard element.
	 */
	private boolean												mEndActivity			= true;

	/** Handler for time out */
	protected Handler											mHandler;

	/** Listener to notify onNext*() */
	protected IWizardActionClick					mIWizardActionClick;

	/** Result intent passed to setResult when leaving the screen */
	public Intent													mIntentResult			= null;

	/** Parent activity */
	private Activity											mParent;

	/** Manage the timeout process */
	protected TimeOutManager							mProcessTimeOutManager;

	/** Duration to enable timeout feature : 0 means disabled otherwise, time out is enabled */
	private long													mTimeOut;

	/**
	 * Default constructor
	 */
	public BWizardActivity()
	{
	}

	/**
	 * Creation
	 * @param a_Parent Parent activity which hosts the instance
	 * @param a_IWizardActionClick Callback to customize wizard behavior
	 * @param a_Intent Initialization properties
	 * @param savedInstanceState bundle if resuming activity
	 */
	protected void onCreate(Activity a_Parent, IWizardActionClick a_IWizardActionClick, Intent a_Intent,
													Bundle savedInstanceState)
	{

		if(AppConfig.DEBUG)
		{
			Log.d("PHONEBOOK", TAG + "onCreate");
		}

		// mParent must be set here before next(), prev(), finishFactory() or getContactAccess()
		// are used; the default constructor leaves it null.
		mParent = a_Parent;
		mIWizardActionClick = a_IWizardActionClick;

		// Init general parameters
		if(a_Intent != null)
		{

			Bundle aExtras = a_Intent.getExtras();
			if(aExtras != null)
			{
				// The handler and timer exist only when a "timeout" extra is present. A value of 0
				// or less still creates them, but onResume never posts.
				if(aExtras.containsKey("timeout") == true)
				{
					mHandler = new Handler();
					mProcessTimeOutManager = new TimeOutManager();
					mTimeOut = aExtras.getLong("timeout");
				}

				if(aExtras.containsKey("background") == true)
				{
					// "background" and "text" carry resource ids read as ints, while
					// "indexdisplay" and "nbslide" are plain strings.
					mBackground = mParent.getResources().getDrawable(aExtras.getInt("background"));
				}
				if(aExtras.containsKey("text") == true)
				{
					mText = mParent.getResources().getString(aExtras.getInt("text"));
				}
				if(aExtras.containsKey("indexdisplay") == true)
				{
					mIndexDisplay = aExtras.getString("indexdisplay");
				}

				if(aExtras.containsKey("nbslide") == true)
				{
					mNbSlide = aExtras.getString("nbslide");
				}

			}
		}

	}

	/**
	 * Called when activity pause state
	 */
	protected void onPause()
	{
		if(AppConfig.DEBUG)
		{
			Log.d("PHONEBOOK", TAG + "onPause");
		}

		if(mHandler != null)
		{
			// A timeout pending at pause is dropped and onResume restarts the full delay, so time
			// spent paused never counts toward it.
			mHandler.removeCallbacks(mProcessTimeOutManager);
		}

	}

	/**
	 * Called when activity resume
	 */
	protected void onResume()
	{
		if(AppConfig.DEBUG)
		{
			Log.d("PHONEBOOK", TAG + "onResume");
		}

		// Start timeout manager
		if((mHandler != null) && (mProcessTimeOutManager != null) && (mTimeOut > 0))
		{
			// Removing first keeps at most one pending timeout when onResume runs more than once.
			mHandler.removeCallbacks(mProcessTimeOutManager);
			mHandler.postDelayed(mProcessTimeOutManager, mTimeOut);
		}

	}

	/**
	 * Called on activity destroy
	 */
	protected void onDestroy()
	{
		if(AppConfig.DEBUG)
		{
			Log.d("PHONEBOOK", TAG + "onDestroy");
		}

		clean();
	}

	/**
	 * Manage with specific click listener methods
	 */
	public void activeButtons()
	{
		if(AppConfig.DEBUG)
		{
			Log.d("PHONEBOOK", TAG + "activeButtons");
		}

		if(mButtonNext != null)
		{
			// Must be called after the buttons are assigned; a button that is still null gets no
			// listener.
			mButtonNext.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View a_View)
				{

					if(AppConfig.DEBUG)
					{
						Log.d("PHONEBOOK", TAG + "NEXT1 Clicked");
					}

					if(mIWizardActionClick != null)
					{
						mIWizardActionClick.onNextClick();
					}

					// When mEndActivity is false, the callback runs but the screen stays open and
					// no result is set.
					if(mEndActivity)
					{
						next();
					}

				}
			});
		}

		if(mButtonNext2 != null)
		{
			mButtonNext2.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View a_View)
				{

					if(AppConfig.DEBUG)
					{
						Log.d("PHONEBOOK", TAG + "NEXT2 Clicked");
					}

					if(mIWizardActionClick != null)
					{
						mIWizardActionClick.onNext2Click();
					}

					if(mEndActivity)
					{
						next2();
					}

				}
			});
		}

		if(mButtonPrev != null)
		{
			mButtonPrev.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View a_View)
				{
					if(AppConfig.DEBUG)
					{
						Log.d("PHONEBOOK", TAG + "PREV Clicked");
					}

					if(mIWizardActionClick != null)
					{
						mIWizardActionClick.onPrevClick();
					}

					if(mEndActivity)
					{
						prev();
					}

				}
			});
		}
	}

	/**
	 * stop next call and free associated resources
	 */
	public void clean()
	{
		if(mHandler != null)
		{
			mHandler.removeCallbacks(mProcessTimeOutManager);
			// Nulling both means a later onResume starts no timer, so the timeout stays off for
			// this instance.
			mHandler = null;
		}
		if(mProcessTimeOutManager != null)
		{
			mProcessTimeOutManager = null;
		}
	}

	/**
	 * Finish the wizard with the factory result code
	 */
	protected void finishFactory()
	{
		if(AppConfig.DEBUG)
		{
			Log.d("PHONEBOOK", TAG + "do next");
		}
		clean();

		// Result codes are 1 for factory, 2 for next, 3 for prev and 4 for next2. clean() runs
		// first so a pending timeout cannot navigate again, and setResult must precede finish()
		// for the caller to receive it.
		mParent.setResult(FactorySequencerActivity.REQUEST_FACTORY_DONE, mIntentResult);
		mParent.finish();
	}

	/**
	 * Go to next screen
	 */
	protected void next()
	{
		if(AppConfig.DEBUG)
		{
			Log.d("PHONEBOOK", TAG + "do next");
		}
		clean();

		mParent.setResult(FactorySequencerActivity.REQUEST_NEXT, mIntentResult);
		mParent.finish();
	}

	/**
	 * Go to next2 screen
	 */
	public void next2()
	{
		if(AppConfig.DEBUG)
		{
			Log.d("PHONEBOOK", TAG + "do next2");
		}
		clean();

		mParent.setResult(FactorySequencerActivity.REQUEST_NEXT2, mIntentResult);
		mParent.finish();
	}

	/**
	 * Go to previous screen
	 */
	protected void prev()
	{
		if(AppConfig.DEBUG)
		{
			Log.d("PHONEBOOK", TAG + "do prev");
		}
		clean();

		mParent.setResult(FactorySequencerActivity.REQUEST_PREV, mIntentResult);
		mParent.finish();
	}

	/**
	 * Set the end activity flag to indicate that the activity should be closed after a button action
	 * @param a_EndActivity false to avoid calling of finish() once the specific action is performed
	 */
	public void setEndActivity(boolean a_EndActivity)
	{
		mEndActivity = a_EndActivity;
	}

	/**
	 * Returns true only for keys it acted on, so the host can pass other keys on. BACK and ENTER
	 * go straight to prev() and next(), bypassing the listener and mEndActivity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// Handle Key pressed to move to next or previous step
		boolean aRet = false;
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Only the first BACK event acts and auto-repeats while the key is held are ignored;
			// ENTER has no such check.
			if(event.getRepeatCount() == 0)
			{
				// Do prev screen action
				prev();
				aRet = true;
			}

		}
		else if(keyCode == KeyEvent.KEYCODE_ENTER)
		{
			next();
			aRet = true;
		}

		return aRet;
	}

	/**
	 * @return the shared contact access, created on first use
	 */
	public ContactAccess getContactAccess()
	{
		if(mContactAccess == null)
		{
			// Created on first request and reused for the life of this instance.
			mContactAccess = ContactAccessFactory.create(mParent);
		}
		return mContactAccess;
	}

}
