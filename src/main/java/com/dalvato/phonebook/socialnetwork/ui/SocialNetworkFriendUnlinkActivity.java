package com.dalvato.phonebook.socialnetwork.ui;

import android.app.ListActivity;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlinks friends of a social network account (intent data): a checkable list of the account's
 * linked friends; the button unlinks the checked ones, the menu checks or unchecks them all.
 */
public class SocialNetworkFriendUnlinkActivity extends ListActivity {
	private static final String TAG = "SocialNetworkFriendUnlinkActivity - ";

	private SocialNetworkAccess mSocialNetworkAccess;

	private long mAccountId;

	private Cursor mFriendCursor;

	@Override
	protected void onCreate(final Bundle a_SavedInstanceState) {
		super.onCreate(a_SavedInstanceState);
		setContentView(R.layout.social_network_friend_unlink);
		mSocialNetworkAccess = SocialNetworkAccess.create(this);
		mAccountId = ContentUris.parseId(getIntent().getData());
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		findViewById(R.id.yes_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View a_View) {
				unlinkCheckedFriends();
			}
		});
		loadFriends();
	}

	@Override
	protected void onDestroy() {
		if (mFriendCursor != null) {
			mFriendCursor.close();
		}
		super.onDestroy();
	}

	/**
	 * (Re)loads the linked friends of the account, none checked.
	 */
	private void loadFriends() {
		final Cursor old = mFriendCursor;
		mFriendCursor = mSocialNetworkAccess.getLinkedFriendsForAccountId(mAccountId);
		getListView().clearChoices();
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_multiple_choice, mFriendCursor,
				new String[] { SocialNetworkContentProvider.FriendColumns.DISPLAY_NAME },
				new int[] { android.R.id.text1 }));
		if (old != null) {
			old.close();
		}
	}

	/**
	 * Unlinks every checked friend, then shows the friends left.
	 */
	private void unlinkCheckedFriends() {
		final SparseBooleanArray checked = getListView().getCheckedItemPositions();
		final List<Long> linkedFriendIds = new ArrayList<Long>();
		for (int i = 0; i < checked.size(); i++) {
			if (checked.valueAt(i) && mFriendCursor.moveToPosition(checked.keyAt(i))) {
				linkedFriendIds.add(mFriendCursor.getLong(SocialNetworkContentProvider.FriendColumns.INDEX_ID));
			}
		}
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "unlinking " + linkedFriendIds);
		for (Long linkedFriendId : linkedFriendIds) {
			mSocialNetworkAccess.unlinkFriendForLinkedFriendId(linkedFriendId);
		}
		loadFriends();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu a_Menu) {
		getMenuInflater().inflate(R.menu.social_network_friend_unlink, a_Menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem a_Item) {
		final int id = a_Item.getItemId();
		if (id == R.id.menu_checkAll || id == R.id.menu_uncheckAll) {
			final ListView listView = getListView();
			for (int i = 0; i < listView.getCount(); i++) {
				listView.setItemChecked(i, id == R.id.menu_checkAll);
			}
			return true;
		}
		return super.onOptionsItemSelected(a_Item);
	}
}
