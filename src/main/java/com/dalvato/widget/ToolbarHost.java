package com.dalvato.widget;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab frame of a ToolbarActivity: the TabItems found in it (in layout order) form the toolbar; the
 * chosen tab's activity is started in the ToolbarActivity's LocalActivityManager and its window is
 * shown in the FrameLayout with id android:id/tabcontent.
 */
public class ToolbarHost extends LinearLayout {

	private static final String TAG = "ToolbarHost - ";

	/** Tabs of the toolbar, in layout order */
	private final List<TabItem> mTabs = new ArrayList<TabItem>();

	/** Where the window of the current tab's activity is shown */
	private FrameLayout mContent;

	/** Index of the current tab, -1 before the first choice */
	private int mCurrentTab = -1;

	public ToolbarHost(Context a_Context) {
		super(a_Context);
	}

	public ToolbarHost(Context a_Context, AttributeSet a_Attrs) {
		super(a_Context, a_Attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mContent = (FrameLayout) findViewById(android.R.id.tabcontent);
		findTabs(this);
	}

	private void findTabs(ViewGroup a_Group) {
		for (int i = 0; i < a_Group.getChildCount(); i++) {
			final View child = a_Group.getChildAt(i);
			if (child instanceof TabItem) {
				final int index = mTabs.size();
				mTabs.add((TabItem) child);
				child.setOnClickListener(new OnClickListener() {
					public void onClick(View a_View) {
						setCurrentTab(index);
					}
				});
			} else if (child instanceof ViewGroup) {
				findTabs((ViewGroup) child);
			}
		}
	}

	/**
	 * @return the number of tabs of the toolbar
	 */
	public int getTabCount() {
		return mTabs.size();
	}

	/**
	 * @return the tab at this index
	 */
	public TabItem getTab(int a_Index) {
		return mTabs.get(a_Index);
	}

	/**
	 * @return the index of the current tab, -1 if none
	 */
	public int getCurrentTab() {
		return mCurrentTab;
	}

	/**
	 * Shows or hides the bar that holds the tabs.
	 */
	public void setToolbarVisible(boolean a_Visible) {
		if (!mTabs.isEmpty()) {
			((View) mTabs.get(0).getParent()).setVisibility(a_Visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Starts the activity of the tab at this index (or brings it back) and shows it.
	 */
	public void setCurrentTab(int a_Index) {
		if (a_Index < 0 || a_Index >= mTabs.size()) {
			if (AppConfig.DEBUG) {
				Log.w("PHONEBOOK", TAG + "setCurrentTab, no tab " + a_Index);
			}
			return;
		}

		final TabItem tab = mTabs.get(a_Index);
		final Intent intent = new Intent().setClassName(getContext(), tab.getActivity());
		addIntentParam(intent);

		final LocalActivityManager manager = ((ActivityGroup) getContext()).getLocalActivityManager();
		final Window window = manager.startActivity(tab.getActivity(), intent);

		mContent.removeAllViews();
		if (window != null) {
			mContent.addView(window.getDecorView(), new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		for (int i = 0; i < mTabs.size(); i++) {
			mTabs.get(i).setSelected(i == a_Index);
		}
		mCurrentTab = a_Index;
	}

	/**
	 * Hook called with the intent of every tab before its activity starts.
	 */
	protected void addIntentParam(Intent a_Intent) {
	}
}
