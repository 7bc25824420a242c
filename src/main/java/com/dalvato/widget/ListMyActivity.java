/*
 * Hosts several child MyActivity objects inside one Android activity, each shown as a full-screen
 * page of a HorizontalViewSwitcher. Subclasses supply pages by overriding addItems and calling
 * addItem; each Item names a class that is instantiated by reflection, and that child's root view
 * becomes a page. The host forwards its own lifecycle, key, menu, dialog and result callbacks
 * either to the current child (mCurrentActivity) or to every child in mListActivity, and uses each
 * child's mActive flag to mark which children are live. setCurrentTab keeps mCurrentTab,
 * mCurrentView and mCurrentActivity in step, and the switcher's scroll callbacks call it when the
 * user swipes. setup has to run after onCreate, because it reads the Bundle that onCreate stores
 * and it creates the switcher that the save and restore methods use.
 */
package com.dalvato.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * List of MyActivity.
 */
public class ListMyActivity extends Activity implements HorizontalViewSwitcher.ScrollNotifier
{
	/** Log tag. */
	private final static String TAG = "ListMyActivity - ";
	
	/**
	 * Interface for global event.
	 */
	public interface IGlobalEvent
	{
		/**
		 * Called on the current child when the switcher reports that a scroll has started, but
		 * only if that child implements this interface.
		 */
		void startScroll();
		
		/**
		 * Called only after the host has already switched to the page where the scroll ended, so
		 * the newly current child receives it.
		 */
		void endScroll();
		
		boolean focusOnSearch();
	}

	/**
	 * Class item.
	 */
	public class Item
	{
		/**
		 * mActivity must be a fully qualified class name that Class.forName can load and
		 * newInstance can construct. The hash code of mTag is passed to init as the child's
		 * numeric id. A non-empty mParam is passed as the "param" extra. mSelected starts as
		 * false.
		 */
		public Item(String a_Tag, String a_Activity, String a_Param)
		{
			mTag = a_Tag;
			mActivity = a_Activity;
			mParam = a_Param;
		}
		
		/** Tag. */
		public String mTag;
		
		/** Activity. */
		public String mActivity;
		
		/** Param. */
		public String mParam;
		
		/** Is selected. */
		public boolean mSelected;
	}

	/**
	 * Creates the child eagerly in its constructor and caches the child's root view lazily.
	 * mActivity stays null when reflection fails, and addToContent checks for that to drop the
	 * item.
	 */
	private class IntentContentStrategy
	{
		private MyActivity mActivity;
		private final Item mItem;
		private View mLaunchedView;

		private IntentContentStrategy(Item a_Item)
		{
			mItem = a_Item;									
			mActivity = newInstance();
		}
		/**
		 * Clear method.
		 */
		public void clear()
		{
			mLaunchedView = null;					
		}
		/**
		 * On the first call, or the first call after clear, it takes the child's mRootView, makes
		 * it focusable in touch mode and lets descendants take focus first. The cast requires that
		 * root view to be a ViewGroup. When a_CallResume is true, the child is marked active and
		 * resumed on every call, even if the view was already cached. For example,
		 * setCurrentTab(2, true) resumes child 2, while addToContent passes false, so adding a
		 * page never resumes it.
		 */
		public View getContentView(boolean a_CallResume)
		{
			if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "getContentView");
			if (mLaunchedView == null && mActivity != null)
			{
				if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "getContentView, init");
				mLaunchedView = mActivity.mRootView;
												
				if (mLaunchedView != null)
				{
					mLaunchedView.setFocusableInTouchMode(true);
					((ViewGroup) mLaunchedView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
				}
			}
									
			if(a_CallResume && mActivity != null)
			{
				mActivity.mActive = true;
				mActivity.onResume();
			}
				
			return mLaunchedView;
		}

		/**
		 * Pauses the child only if its view has been fetched. After clear, mLaunchedView is null
		 * until the next getContentView call.
		 */
		public void tabClosed()
		{
			if (mLaunchedView != null)
			{
				mActivity.mActive = false;
				mActivity.onPause();					
			}
		}

		/**
		 * Loads and constructs the class, calls init with the tag, the tag's hash code, this host,
		 * an optional Intent and the saved state, and then registers the child. If any of the
		 * three caught exceptions occurs, it returns null and the child is registered nowhere.
		 */
		private MyActivity newInstance()
		{
			MyActivity activity = null;
			
			try
			{
				activity = (MyActivity) Class.forName(mItem.mActivity).newInstance();	
				
				// A null or empty parameter selects the init overload without an Intent. For
				// example, Item("a", "x.Y", "") uses the shorter form.
				if(mItem.mParam == null || mItem.mParam.length() == 0)
				{
					activity.init(mItem.mTag, mItem.mTag.hashCode(), ListMyActivity.this, mSavedInstanceState);
				}
				else
				{
					activity.init(mItem.mTag, mItem.mTag.hashCode(), ListMyActivity.this, new Intent().putExtra("param", mItem.mParam), mSavedInstanceState);
				}
				
				// The child is added here, before addToContent appends its TabSpec. A failed
				// instance ends up in neither list, so index i of mListActivity and index i of
				// mTabSpecs name the same page, and setCurrentTab relies on that.
				mListActivity.add(activity);
			}
			catch (IllegalAccessException e)
			{
				if(AppConfig.DEBUG) Log.v("PHONEBOOK", "IllegalAccessException : ", e);
			}
			catch (InstantiationException e)
			{
				if(AppConfig.DEBUG) Log.v("PHONEBOOK", "InstantiationException : ", e);
			}
			catch (ClassNotFoundException e)
			{
				if(AppConfig.DEBUG) Log.v("PHONEBOOK", "ClassNotFoundException : ", e);
			}
			
			return activity;
		}
	}

	/**
	 * TabSpec class.
	 */
	public class TabSpec
	{
		private Item mItem;
		private IntentContentStrategy mContentStrategy;

		/**
		 * Building a TabSpec immediately instantiates and registers the child activity through
		 * IntentContentStrategy.
		 */
		private TabSpec(Context a_Context, Item a_Item) throws ClassNotFoundException
		{
			mItem = a_Item;	
			mContentStrategy = new IntentContentStrategy(mItem);
		}

		String getTag()
		{
			return mItem.mTag;
		}
	}
	
	/** Horizontal view switcher. */
	protected HorizontalViewSwitcher mTabContent = null;
	
	/**
	 * Holds the Bundle given to onCreate. It is passed to each child's init, and setup uses it to
	 * choose between restoring the switcher and showing a_Pos.
	 */
	protected Bundle mSavedInstanceState;

	/** List of tabSpec. */
	protected List<TabSpec> mTabSpecs = new ArrayList<TabSpec>(5);

	/** Current tab. */
	protected int mCurrentTab = -1;

	/** current view. */
	protected View mCurrentView = null;

	/** List of Activity. */
	protected List<MyActivity> mListActivity = new ArrayList<MyActivity>(5);

	/** Current Activity if exist. */
	protected MyActivity mCurrentActivity = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle a_SavedInstanceState)
	{
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onCreate");
		super.onCreate(a_SavedInstanceState);
		
		mSavedInstanceState = a_SavedInstanceState;
	}	
	
	/**
	 * {@inheritDoc}
	 */	
	@Override
	protected void onPostCreate(Bundle icicle)
	{
		super.onPostCreate(icicle);
		
		// Every registered child receives onPostCreate, not only the current one.
		for(MyActivity activity : mListActivity)
		{
			activity.onPostCreate(icicle);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume()
	{
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onResume");
		
		super.onResume();

		// On a fresh instance restored from saved state, setup never made a tab current, so
		// mCurrentActivity is null here and tab 0 is selected and resumed. If the current child is
		// finishing and it is already tab 0, setCurrentTab returns early and nothing is resumed.
		if (mCurrentActivity != null && !mCurrentActivity.isFinishing())
		{
			mCurrentActivity.mActive = true;
			mCurrentActivity.onResume();
		}
		else
		{
			setCurrentTab(0, true);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause()
	{
		if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onPause");
		
		// The child is paused before the host's own super.onPause.
		if (mCurrentActivity != null)
		{
			mCurrentActivity.mActive = false;
			mCurrentActivity.onPause();
		}
		super.onPause();
	}
	
	protected void onStart()
	{
		if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onStart");
		
		// The child is started inactive; mActive only becomes true when onResume or
		// getContentView(true) runs.
		if(mCurrentActivity != null)
		{
			mCurrentActivity.mActive = false;
			mCurrentActivity.onStart();
		}
		
		super.onStart();
	}	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStop()
	{
		if(AppConfig.DEBUG)Log.v("PHONEBOOK", TAG + "onStop");

		if (mCurrentActivity != null)
		{
			mCurrentActivity.mActive = false;
			mCurrentActivity.onStop();			
		}
		
		super.onStop();		
	}	

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy()
	{
		if(AppConfig.DEBUG)Log.v("PHONEBOOK", TAG + "onDestroy");

		// Every child is destroyed, not only the current one. Resetting mCurrentTab to -1 stops a
		// later setCurrentTab from calling tabClosed on a stale index.
		for(MyActivity activity : mListActivity)
		{
			activity.mActive = false;
			activity.onDestroy();
		}
		
		mTabContent = null;
		mCurrentTab = -1;	
		mCurrentView = null;
		mCurrentActivity = null;
		mTabSpecs.clear();
		mListActivity.clear();
		
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onContentChanged()
	{
		if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onContentChanged");
		
		super.onContentChanged();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onWindowFocusChanged(boolean a_HasFocus)
	{
		super.onWindowFocusChanged(a_HasFocus);
		if (mCurrentActivity != null)
		{
			mCurrentActivity.onWindowFocusChanged(a_HasFocus);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onConfigurationChanged, orientation = " + getWindowManager().getDefaultDisplay().getOrientation());
		
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onRestoreInstanceState");
		
		// Exceptions from the framework restore are logged and ignored, so the children and the
		// switcher still get their state.
		try
		{
			super.onRestoreInstanceState(state);			
		}
		catch(Exception e)
		{
			Log.e("ListMyActivity - ", e.getMessage());
		}
		
		for(MyActivity activity : mListActivity)
		{
			activity.onRestoreInstanceState(state);
		}

		// Reads the key written by onSaveInstanceState. This needs the switcher that setup
		// created.
		mTabContent.onRestoreInstanceState(state.getParcelable("tabContentL"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onSaveInstanceState(Bundle a_OutState)
	{
		if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onSaveInstanceState");
		
		super.onSaveInstanceState(a_OutState);
		
		// The switcher state and the state of every child are all written into the same Bundle.
		a_OutState.putParcelable("tabContentL", mTabContent.onSaveInstanceState());
		
		for(MyActivity activity : mListActivity)
		{
			activity.onSaveInstanceState(a_OutState);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data)
	{
		// Only the current child receives activity results.
		mCurrentActivity.onActivityResult(a_RequestCode, a_ResultCode, a_Data);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event)
	{
		// The current child gets the key first. The host's default handling runs only when there
		// is no child or the child returns false; dispatchKeyEvent below follows the same rule.
		return ((mCurrentActivity != null && mCurrentActivity.onKeyDown(a_KeyCode, a_Event)) ? true
				: super.onKeyDown(a_KeyCode, a_Event));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent a_Event)
	{
		return ((mCurrentActivity != null && mCurrentActivity.dispatchKeyEvent(a_Event)) ? true
				: super.dispatchKeyEvent(a_Event));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Dialog onCreateDialog(int a_Id)
	{
		// Dialog creation is delegated to whichever child is current when the dialog is requested.
		return mCurrentActivity.onCreateDialog(a_Id);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem a_Item)
	{
		return mCurrentActivity.onOptionsItemSelected(a_Item);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onContextItemSelected(MenuItem a_Item)
	{
		return mCurrentActivity.onContextItemSelected(a_Item);		
	}	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu a_Menu)
	{
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onCreateOptionsMenu");
		
		// Each child receives the wrapper with its group id set to that child's mActivityId, which
		// is the same id onPrepareOptionsMenu uses to show or hide groups.
		MyMenu myMenu = new MyMenu(a_Menu);
		for(MyActivity activity : mListActivity)
		{
			myMenu.setGroupId(activity.mActivityId);
			activity.onCreateOptionsMenu(myMenu);
		}
		
		return super.onCreateOptionsMenu(a_Menu);
	}	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu a_Menu)
	{
        if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onPrepareOptionsMenu");
        
		// Groups of active children are shown and prepared, and groups of inactive children are
		// hidden. An inactive ToolbarMyActivity is still asked to prepare the menu.
		for(MyActivity activity : mListActivity)
		{
			if(activity.mActive)
			{
				if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onPrepareOptionsMenu, activity = " + activity.mActivityTag);
				a_Menu.setGroupVisible(activity.mActivityId, true);
				activity.onPrepareOptionsMenu(a_Menu);
			}
			else
			{
				a_Menu.setGroupVisible(activity.mActivityId, false);
				
				//prepare special case for ToolbarMyActivity
				if(activity instanceof ToolbarMyActivity)
				{
					activity.onPrepareOptionsMenu(a_Menu);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(a_Menu);
	}
	
	/**
	 * This hook is called by setup after the switcher exists. Subclasses call addItem here, and
	 * the order of those calls sets the tab indexes.
	 */
	protected void addItems()
	{		
	}

	/**
	 * Build the content view, add the items and show the given position.
	 * @param a_Pos
	 */
	public void setup(int a_Pos)
	{
		// A new switcher replaces any previous one and the tab state is reset, so addItems starts
		// from page 0.
		mTabContent = new HorizontalViewSwitcher(this);
		mCurrentTab = -1;
		mCurrentView = null;
		
		setContentView(mTabContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mTabContent.setScrollNotifier(this);

		addItems();
		// When saved state exists, only the switcher's own state is restored here and no tab is
		// made current; onResume selects one later.
		if(mSavedInstanceState != null)
		{
			if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "setup with RestoreInstanceState");
			
			mTabContent.onRestoreInstanceState(mSavedInstanceState.getParcelable("tabContentL"));
		}
		else
		{
			setCurrentTab(a_Pos, false);
		}
	}	

	/**
	 * Add item.
	 * @param a_Item
	 */
	public MyActivity addItem(Item a_Item)
	{
		// Returns the new child, or null. Class-loading failures inside newInstance do not reach
		// this catch; they show up as a null child, which makes addToContent return null.
		TabSpec tabSpec = null;
		try
		{
			tabSpec = new TabSpec(this, a_Item);
		}
		catch (ClassNotFoundException e)
		{
			if(AppConfig.DEBUG) Log.v("PHONEBOOK", "ClassNotFoundException : ", e);
			return null;
		}
		if (tabSpec.mItem == null)
		{
			throw new IllegalArgumentException("you must specify a way to create the tab indicator.");
		}

		if (tabSpec.mContentStrategy == null)
		{
			throw new IllegalArgumentException("you must specify a way to create the tab content");
		}

		return addToContent(tabSpec);
	}

	/**
	 * {@inheritDoc}
	 */
	public void startScroll(int a_Pos)
	{
		// a_Pos is only logged; the notification goes to the current child only if it implements
		// IGlobalEvent.
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "startScroll = " + a_Pos);
		
		if(mCurrentActivity instanceof IGlobalEvent)
		{
			((IGlobalEvent)mCurrentActivity).startScroll();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void endScroll(int a_Pos)
	{
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "endScroll");
		
		// Switching comes first. For example, a swipe from page 0 to page 1 pauses child 0,
		// resumes child 1, and then sends endScroll to child 1.
		setCurrentTab(a_Pos, true);
		
		if(mCurrentActivity instanceof IGlobalEvent)
		{
			((IGlobalEvent)mCurrentActivity).endScroll();
		}
	}

	public MyActivity addToContent(TabSpec a_TabSpec)
	{
		// Items whose child could not be created are skipped and are added to neither mTabSpecs
		// nor the switcher. Added pages are never resumed here.
		if (a_TabSpec.mContentStrategy.mActivity == null)
		{
			return null;
		}
		mTabSpecs.add(a_TabSpec);

		mTabContent.addView(a_TabSpec.mContentStrategy.getContentView(false), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			
		return a_TabSpec.mContentStrategy.mActivity;
	}

	public void reloadChildrensView()
	{		
		// The old switcher is discarded and a new one is built. Every page is re-added in
		// mTabSpecs order, so page indexes stay the same.
		mTabContent.clear();
		mTabContent = new HorizontalViewSwitcher(this);
		mTabContent.setScrollNotifier(this);
	
		setContentView(mTabContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		for(TabSpec tabSpec : mTabSpecs)
		{
			// clear drops the cached view, so getContentView re-reads the child's current
			// mRootView. Passing false leaves each child's paused or resumed state as it was.
			tabSpec.mContentStrategy.clear();
			final View v = tabSpec.mContentStrategy.getContentView(false);
			mTabContent.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));
		}
	}
	
	/**
	 * Set the current screen
	 * @param a_Index
	 */
	public void setCurrentScreen(int a_Index)
	{
		// Updates the tab, resuming the child only if the current child is active, then moves the
		// switcher to that screen.
		final boolean resume = mCurrentActivity != null && mCurrentActivity.mActive;
		setCurrentTab(a_Index, resume);
		
		// setCurrentTab only makes the view current; this line moves the switcher to show that
		// screen.
		mTabContent.showCurrentScreen(a_Index);		
	}
	
	/**
	 * Update the current tab content.
	 * @param a_Index
	 * @param a_OnResume
	 */
	protected void setCurrentTab(int a_Index, boolean a_OnResume)
	{
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "setCurrentTab - a_Index = " + a_Index + ", mCurrentTab = " + mCurrentTab);
		
		// Out-of-range indexes and the already current index are ignored. For example, with 3
		// pages, -1 and 3 do nothing, and repeating the current index does not resume its child
		// again.
		if ((a_Index < 0) || (a_Index >= mTabSpecs.size()) || (a_Index == mCurrentTab))
		{
			return;
		}

		// -1 means no tab has been current yet, so there is nothing to pause.
		if (mCurrentTab != -1)
		{
			mTabSpecs.get(mCurrentTab).mContentStrategy.tabClosed();
		}

		mCurrentTab = a_Index;
		final TabSpec spec = mTabSpecs.get(a_Index);
		mCurrentView = spec.mContentStrategy.getContentView(a_OnResume);
		// This relies on mListActivity and mTabSpecs having the same order.
		mCurrentActivity = mListActivity.get(a_Index);
		
		// A view that has no parent is attached to the switcher before it is made current.
		if (mCurrentView.getParent() == null)
		{
			if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "setCurrentTab - add to parent");
			mTabContent.addView(mCurrentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
		mTabContent.setCurrentView(mCurrentView);
	}
}
