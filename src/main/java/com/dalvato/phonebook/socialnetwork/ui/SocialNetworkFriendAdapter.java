package com.dalvato.phonebook.socialnetwork.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvato.phonebook2.R;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.socialnetwork.client.SocialNetworkFriend;

import java.util.List;

/**
 * List adapter of social network friends, one row per friend in list order: name, network
 * avatar with the friend's photo loaded over it, and the network's small icon.
 */
public class SocialNetworkFriendAdapter extends ArrayAdapter<SocialNetworkFriend> {

	private final LayoutInflater mInflater;

	private final int mLayoutResId;

	private final SocialNetworkType mSocialNetworkType;

	private final ThumbnailHelper mThumbnailHelper;

	private static class Holder {
		public TextView snNameTextView;

		public ImageView snPhotoDefaultImageView;

		public ImageView snPhotoImageView;

		public ImageView snTypeImageView;

		public Holder(final View v) {
			snNameTextView = (TextView) v.findViewById(R.id.snName);
			snPhotoDefaultImageView = (ImageView) v.findViewById(R.id.snPhotoDefault);
			snPhotoImageView = (ImageView) v.findViewById(R.id.snPhoto);
			snTypeImageView = (ImageView) v.findViewById(R.id.snType);
		}
	}

	public SocialNetworkFriendAdapter(final Context a_Context, final int a_LayoutResId,
			final List<SocialNetworkFriend> a_Friends, final SocialNetworkType a_SocialNetworkType,
			final ThumbnailHelper a_ThumbnailHelper) {
		super(a_Context, a_LayoutResId, a_Friends);
		mLayoutResId = a_LayoutResId;
		mSocialNetworkType = a_SocialNetworkType;
		mThumbnailHelper = a_ThumbnailHelper;
		mInflater = (LayoutInflater) a_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int a_Position, final View a_ConvertView, final ViewGroup a_Parent) {
		View view;
		Holder holder;
		if (a_ConvertView == null) {
			view = mInflater.inflate(mLayoutResId, a_Parent, false);
			holder = new Holder(view);
			view.setTag(holder);
		} else {
			view = a_ConvertView;
			holder = (Holder) view.getTag();
		}

		final SocialNetworkFriend friend = getItem(a_Position);
		holder.snNameTextView.setText(friend.displayName);
		holder.snPhotoDefaultImageView.setImageResource(mSocialNetworkType.getResource().mDrawableResourceIdAvatar);
		if (friend.photoUrl == null) {
			holder.snPhotoImageView.setVisibility(View.GONE);
		} else {
			// Loaded asynchronously over the default avatar
			mThumbnailHelper.getImage(holder.snPhotoImageView, friend.photoUrl, holder.snPhotoDefaultImageView);
		}
		holder.snTypeImageView.setImageResource(mSocialNetworkType.getResource().mDrawableResourceIdVerySmall);
		return view;
	}
}
