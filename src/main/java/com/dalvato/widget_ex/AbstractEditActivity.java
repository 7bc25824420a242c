package com.dalvato.widget_ex;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.dalvato.app.AppConfig;

/**
 * This class override onSaveInstanceState and onRestoreInstanceState methods to
 * save and restore the focus.
 */
public abstract class AbstractEditActivity extends AbstractActivityFloatingButtonBar {

	/** Tag */
	static private final String TAG = "AbstractEditActivity - ";

	/** Identifier of the parent view **/
	public static final int ID_ROOT_PARENT_VIEW = 5000;

	/**
	 * Saves which EditText had focus as two values: the index of its ID_ROOT_PARENT_VIEW ancestor
	 * in mLayout, plus the field id. Otherwise it saves the id of the current focus. mLayout must
	 * be set by the subclass.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// use a focus for the EditText
		final int viewfocus_index = -1;
		final int viewfocus_id = -1;
		// A value of -1 means no indexed focus, so restore falls back to viewfocusbyid.
		outState.putInt("viewfocus", viewfocus_index);
		outState.putInt("viewfocusid", viewfocus_id);
		// save focus on 'EditText' views
		final View viewFocus = mLayout.findFocus();
		if (viewFocus != null) {
			if (viewFocus instanceof EditText) {
				final View viewParent = AbstractEditActivity
						.getParentById(viewFocus,
								AbstractEditActivity.ID_ROOT_PARENT_VIEW);
				if (viewParent != null) {
					// indexOfChild gives -1 when the ancestor is not a direct child of mLayout;
					// restore then takes the id path.
					outState.putInt("viewfocus", mLayout
							.indexOfChild(viewParent));
					outState.putInt("viewfocusid", viewFocus.getId());
				} else {
					final View viewFocusByID = getCurrentFocus();
					if (viewFocusByID != null) {
						outState
								.putInt("viewfocusbyid", viewFocusByID
										.getId());
					}
				}
			}
		} else {
			final View viewFocusByID = getCurrentFocus();
			if (viewFocusByID != null) {
				outState.putInt("viewfocusbyid", viewFocusByID.getId());
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		// restore focus on 'EditText' views
		final int iViewFocus = inState.getInt("viewfocus");
		// The row index separates fields that share the same id in different rows of mLayout.
		if (iViewFocus >= 0) {
			final View viewParentFocus = mLayout.getChildAt(iViewFocus);
			if (viewParentFocus != null) {
				final View viewFocus = viewParentFocus.findViewById(inState
						.getInt("viewfocusid"));
				if (viewFocus != null) {
					viewFocus.requestFocus();
				}
			}
		} else {
			final View viewFocus = findViewById(inState
					.getInt("viewfocusbyid"));
			if (viewFocus != null) {
				viewFocus.requestFocus();
			}
		}
	}

	/**
	 * Get a parent by its ID
	 * 
	 * @param a_view
	 *            start view
	 * @param iId
	 *            parent identifier
	 * @return the parent with this identifier or null if no parent match
	 */
	static protected View getParentById(View a_view, int iId) {
		// Walks up the parents until one has the id. A parent that cannot be cast to View throws,
		// which ends the walk with null.
		if (a_view != null) {
			View vViewParent = (View) a_view.getParent();
			while (vViewParent != null) {
				if (vViewParent.getId() == iId) {
					return vViewParent;
				} else {
					try {
						vViewParent = (View) vViewParent.getParent();
					} catch (Exception e) {
						break;
					}
				}
			}
			if (AppConfig.DEBUG) {
				Log.w("PHONEBOOK", TAG + "getParentById return NULL");
			}
			return null;
		} else {
			if (AppConfig.DEBUG) {
				Log.w("PHONEBOOK", TAG + "getParentById return NULL");
			}
			return null;
		}
	}

}
