/*
 * Multi-choice dialog for picking one or more connected social network accounts. resetList loads
 * the connected account ids into mAccounts and into a list copy held by the adapter; picked ids
 * are recovered by matching checked positions against mAccounts in iteration order. The Type set
 * by setType decides which rows are enabled and which warning appears, while setWarning supplies
 * its format string. The OK button is enabled only while something is checked, rechecked on show
 * and on every tap.
 */
package com.dalvato.phonebook.socialnetwork.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.phonebook2.R;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkService;
import com.dalvato.socialnetwork.SocialNetworkType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class PickSocialNetworkAccountsDialog extends AlertDialog {
	
	/**
	 * Its iteration order defines the row positions, so it is replaced only together with the
	 * adapter, as resetList does.
	 */
	private Set<Long> mAccounts;

	private Type mType;

	private final ListView mListView;

	private final TextView mWarningTextView;

	private final SocialNetworkService mSocialNetworkService;

	private final SocialNetworkAccess mSocialNetworkAccess;

	/**
	 * String resource with one format argument that receives the comma-separated network names.
	 */
	private int mWarningId;

	protected PickSocialNetworkAccountsDialog(final Context context, final int titleId,
			final OnClickListener positiveOnClickListener) {
		super(context);
		View contentsView = LayoutInflater.from(context).inflate(R.layout.dialog_list_with_note,
				null);
		setView(contentsView);
		mListView = (ListView) contentsView.findViewById(android.R.id.list);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		mWarningTextView = (TextView) contentsView.findViewById(R.id.warning);

		mSocialNetworkService = SocialNetworkService.getInstance(context);
		mSocialNetworkAccess = SocialNetworkAccess.create(context);

		resetList();

		setTitle(titleId);
		// A null listener makes Cancel simply dismiss the dialog.
		setButton(BUTTON_NEGATIVE, context.getString(R.string.button_cancel),
				(OnClickListener) null);
		setButton(BUTTON_POSITIVE, getContext().getString(R.string.button_ok),
				positiveOnClickListener);
		setInverseBackgroundForced(true);
	}

	/**
	 * If the social network accounts has been changed since the creation of this
	 * dialog, then refresh the content.
	 * 
	 */
	public void resetList() {
		mAccounts = mSocialNetworkService.getAccountsConnected();
		mListView.setAdapter(new SocialNetworkAccountListAdapter(getContext(), mAccounts));
	}

	public void setType(Type type) {
		mType = type;
	}

	public void setWarning(int warningId) {
		mWarningId = warningId;
	}

	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// The ListView has already toggled the tapped row's checked state, so the count
			// reflects the new selection.
			getButton(BUTTON_POSITIVE).setEnabled(getPickedSocialNetworkAccountIds().size() > 0);
			updateWarning();
		}
	};

	public Set<Long> getPickedSocialNetworkAccountIds() {
		HashSet<Long> res = new HashSet<Long>();
		int i = 0;
		// Walks mAccounts with a counter i, so the i-th id pairs with row i; with rows 0 and 2
		// checked, the first and third ids are returned.
		for (Long accountId : mAccounts) {
			if (mListView.getCheckedItemPositions().get(i)) {
				res.add(accountId);
			}
			i++;
		}
		return res;
	}

	@Override
	public void show() {
		super.show();
		// Dialog buttons exist only once shown, so the initial enable state is set here rather
		// than in the constructor.
		getButton(BUTTON_POSITIVE).setEnabled(getPickedSocialNetworkAccountIds().size() > 0);
		updateWarning();
	}

	/**
	 * For STATUS neither branch runs, so the warning keeps the visibility the layout gives it.
	 */
	private void updateWarning() {
		// Names the networks whose accounts cannot update a profile photo; the adapter's isEnabled
		// also disables those rows.
		if (mType == Type.PROFILE_PICTURE) {
			HashSet<SocialNetworkType> ids = new HashSet<SocialNetworkType>();
			for (Long accountId : mAccounts) {
				if (!mSocialNetworkService.isUpdateProfilePhotoSupported(accountId)) {
					ids.add(mSocialNetworkAccess.getAccountType(accountId));
				}
			}
			if (ids.size() > 0) {
				boolean first = true;
				StringBuilder snTypes = new StringBuilder();
				for (SocialNetworkType type : ids) {
					// Skips a name already in the text, so each network is listed once.
					if (snTypes.indexOf(type.getName()) < 0) {
						if (!first) {
							snTypes.append(", ");
						} else {
							first = false;
						}
						snTypes.append(type.getName());
					}
				}
				mWarningTextView.setVisibility(View.VISIBLE);
				mWarningTextView.setText(getContext().getString(mWarningId, snTypes));
			} else {
				mWarningTextView.setVisibility(View.GONE);
			}
		} else if (mType == Type.STATUS_WITH_PICTURE) {
			boolean first = true;
			StringBuilder snTypes = new StringBuilder();
			for (Long accountId : mAccounts) {
				if (!mSocialNetworkService.isPostPictureSupported(accountId)) {
					SocialNetworkType type = mSocialNetworkAccess.getAccountType(accountId);
					if (snTypes.indexOf(type.getName()) < 0) {
						if (!first) {
							snTypes.append(", ");
						} else {
							first = false;
						}
						snTypes.append(type.getName());
					}
				}
			}
			if (!first) {
				mWarningTextView.setVisibility(View.VISIBLE);
				mWarningTextView.setText(getContext().getString(mWarningId, snTypes));
			} else {
				mWarningTextView.setVisibility(View.GONE);
			}
		}
	}

	private class SocialNetworkAccountListAdapter extends ArrayAdapter<Long> {

		private final LayoutInflater mInflater;

		private final ArrayList<Long> mAccountList;

		public SocialNetworkAccountListAdapter(Context context, Set<Long> accounts) {
			// The superclass and mAccountList each get their own copy built from the same set,
			// both in its iteration order.
			super(context, 0, new ArrayList<Long>(accounts));
			mAccountList = new ArrayList<Long>(accounts);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.common_list_2_item_check, parent, false);
			} else {
				view = convertView;
			}

			long accountId = mAccountList.get(position);
			SocialNetworkType socialNetworkType = mSocialNetworkAccess.getAccountType(accountId);
			ImageView logo = (ImageView) view.findViewById(R.id.icon);
			logo.setImageResource(socialNetworkType.getResource().mDrawableResourceIdMedium);

			TextView name = (TextView) view.findViewById(R.id.text);
			String accName = mSocialNetworkAccess
					.getAccountDisplayName(socialNetworkType, accountId);
			name.setText(accName);

			CompoundButton checkBox = (CompoundButton) view.findViewById(R.id.check);
			// Recycled views keep their old checkbox state, so it is set from the ListView's
			// checked positions on every bind.
			checkBox.setChecked(mListView.getCheckedItemPositions().get(position));

			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			// For PROFILE_PICTURE, rows of accounts that cannot update a profile photo cannot be
			// tapped or checked.
			if (mType == Type.PROFILE_PICTURE) {
				long accountId = mAccountList.get(position);
				return mSocialNetworkService.isUpdateProfilePhotoSupported(accountId);
			} else {
				return true;
			}
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes the ListView ask isEnabled for each row.
			return false;
		}
	}

	public enum Type {
		PROFILE_PICTURE, STATUS, STATUS_WITH_PICTURE
	}
}
