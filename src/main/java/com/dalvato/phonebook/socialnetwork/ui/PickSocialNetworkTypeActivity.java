package com.dalvato.phonebook.socialnetwork.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Activity that allows the user to pick a social network type.
 */
public class PickSocialNetworkTypeActivity extends ListActivity {

	private static final String TAG = PickSocialNetworkTypeActivity.class.getSimpleName() + " - ";

	/**
	 * Extra input field whose value must be a {@link boolean}.<br/>
	 * Specifies if we only want to list the non configured social network types.<br/>
	 * Optional: default will be "true".
	 */
	public static final String EXTRA_IN_EXCLUDE_CONFIGURED = "EXTRA_IN_EXCLUDE_CONFIGURED";
	/**
	 * Extra input field whose value must be a {@link HashSet}.
	 * Specifies a list of social network type ids to exclude.<br/>
	 * Optional: no exclusion by default.
	 */
	public static final String EXTRA_IN_EXCLUDE_SOCIAL_NETWORK_TYPE_IDS = "EXTRA_IN_EXCLUDE_SOCIAL_NETWORK_TYPE_IDS";
	/**
	 * Extra output field whose value is a {@link int} that represents the id of the picked social network type.
	 */
	public static final String EXTRA_OUT_PICKED_SOCIAL_NETWORK_TYPE_ID = "EXTRA_OUT_PICKED_SOCIAL_NETWORK_TYPE_ID";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pick_social_network_type);

		// A missing extra counts as true, so only types that have no account yet are listed unless
		// the caller passes false.
		final boolean exclude = getIntent().getBooleanExtra(EXTRA_IN_EXCLUDE_CONFIGURED, true);

		// gets the social network types to display
		SocialNetworkType[] toPickFrom;
		if (exclude) {
			toPickFrom = SocialNetworkAccess.create(this).getNonConfiguredSocialNetworkTypes();
		} else {
			toPickFrom = SocialNetworkType.getVisibleTypes();
		}
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "toPickFrom=" + Arrays.asList(toPickFrom));
		}

		// filter the ids to exclude
		final HashSet<Integer> toExclude = (HashSet<Integer>) getIntent().getSerializableExtra(
				EXTRA_IN_EXCLUDE_SOCIAL_NETWORK_TYPE_IDS);
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "toExclude=" + toExclude);
		}
		// A null set means the caller passed no exclusions, and the list is shown unchanged.
		// Filtering keeps the source order: ids 1, 2, 3 with {2} excluded give 1, 3.
		if (toExclude != null) {
			final ArrayList<SocialNetworkType> toPickFromTmp = new ArrayList<SocialNetworkType>(toPickFrom.length);
			for (final SocialNetworkType socialNetworkType : toPickFrom) {
				if (!toExclude.contains(socialNetworkType.getId())) {
					toPickFromTmp.add(socialNetworkType);
				}
			}
			toPickFrom = toPickFromTmp.toArray(new SocialNetworkType[toPickFromTmp.size()]);
		}

		final SocialNetworkTypeAdapter adapter = new SocialNetworkTypeAdapter(this, toPickFrom);
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		final SocialNetworkType clickedType = (SocialNetworkType) getListAdapter().getItem(position);
		// Disabled types are listed with a "coming soon" marker, but tapping one does nothing: no
		// result is set and the activity stays open.
		if (clickedType.isEnabled()) {
			setResult(RESULT_OK,
					new Intent().putExtra(EXTRA_OUT_PICKED_SOCIAL_NETWORK_TYPE_ID, clickedType.getId()));
			finish();
		}
	}

	/**
	 * getView is overridden and inflates its own row layout, so the 0 resource given to the super
	 * constructor is not used for list rows.
	 */
	private static class SocialNetworkTypeAdapter extends ArrayAdapter<SocialNetworkType> {
		private final Context mContext;

		public SocialNetworkTypeAdapter(final Context context, final SocialNetworkType[] objects) {
			super(context, 0, objects);
			mContext = context;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View res = convertView;
			// Rows are recycled, so every field below is set on each call and a reused row never
			// keeps the previous type's text, icon or marker.
			if (res == null) {
				res =
						LayoutInflater.from(mContext).inflate(R.layout.pick_social_network_type_item, parent, false);
			}
			final SocialNetworkType socialNetworkType = getItem(position);
			final boolean enabled = socialNetworkType.isEnabled();

			final TextView textView = (TextView) res.findViewById(R.id.text);
			textView.setText(socialNetworkType.getName());

			// Both states are set explicitly, because a recycled row may still show the marker
			// from a disabled type.
			res.findViewById(R.id.coming_soon).setVisibility((enabled ? View.GONE : View.VISIBLE));

			final ImageView imageView = (ImageView) res.findViewById(R.id.icon);
			imageView.setImageResource(socialNetworkType.getResource().mDrawableResourceIdMedium);

			return res;
		}

		@Override
		public boolean isEnabled(final int position) {
			return getItem(position).isEnabled();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
	}

}
