package com.dalvato.phonebook.contact.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalvato.phonebook2.R;
import com.dalvato.tools.ImageTools;
import com.dalvato.widget_ex.ActivityTracker;

import java.io.IOException;
import java.io.InputStream;

/**
 * Picks one of the built-in avatars and returns its drawable resource id to the caller as
 * "EXTRA_AVATAR_ID" with RESULT_OK.
 */
public class BAvatarLibraryView extends ActivityTracker {
	/**
	 * The GridView which displays the avatars
	 */
	private GridView mGridView;

	@Override
	protected void onCreate(Bundle a_Icicle) {
		super.onCreate(a_Icicle);

		// Window features must be requested before setContentView; Android throws if this is done
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.avatar_library);

		mGridView = (GridView) findViewById(R.id.myGrid);
		mGridView.setAdapter(new AvatarAdapter());

		// Callback when you click on an avatar
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a_Parent, View a_View,
					int a_Position, long a_Id) {
				// The adapter's items are boxed drawable resource ids, so the cast to Integer
				// holds for AvatarAdapter.
				onAvatarClick((Integer) mGridView.getAdapter()
						.getItem(a_Position));

			}
		});
	}

	/**
	 * Called when user clicks on an avatar
	 * 
	 * @param a_AvatarId
	 */
	public void onAvatarClick(Integer a_AvatarId) {
		Intent l_Data = new Intent();
		// The extra carries the drawable resource id, not the grid position.
		l_Data.putExtra("EXTRA_AVATAR_ID", a_AvatarId);
		this.setResult(RESULT_OK, l_Data);
		this.finish();
	}

	/**
	 * The adapter that will put all the avatars in the grid view
	 */
	public class AvatarAdapter extends BaseAdapter {

		/** List of avatar drawables that we wanna display */
		private final Integer[] mAvatarIds = { R.drawable.avatar_60_01,
				R.drawable.avatar_60_02, R.drawable.avatar_60_03,
				R.drawable.avatar_60_04, R.drawable.avatar_60_05,
				R.drawable.avatar_60_06, R.drawable.avatar_60_07,
				R.drawable.avatar_60_08, R.drawable.avatar_60_09,
				R.drawable.avatar_60_10, R.drawable.avatar_60_11,
				R.drawable.avatar_60_12, R.drawable.avatar_60_13,
				R.drawable.avatar_60_14, R.drawable.avatar_60_15,
				R.drawable.avatar_60_16, R.drawable.avatar_60_17,
				R.drawable.avatar_60_18, R.drawable.avatar_60_19,
				R.drawable.avatar_60_20, };

		public int getCount() {
			return mAvatarIds.length;
		}

		public Object getItem(int position) {
			return mAvatarIds[position];
		}

		public long getItemId(int position) {
			// Items have no stable ids of their own, so the position serves as the id.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				// The GridView's item layout (size = 60x60)
				imageView = new ImageView(BAvatarLibraryView.this);
				// These sizes are raw pixels, not density-independent units.
				imageView.setLayoutParams(new AbsListView.LayoutParams(60, 60));
				imageView.setAdjustViewBounds(false);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(2, 2, 2, 2);
			} else {
				imageView = (ImageView) convertView;
			}

			// Loads the bitmap and sets it as the image in the ImageView
			InputStream l_InputStream = getResources().openRawResource(
					mAvatarIds[position].intValue());
			// The bitmap is decoded and masked again on every bind; a recycled ImageView is reused
			// but its old bitmap is not.
			Bitmap l_Bitmap;
			try {
				l_Bitmap = BitmapFactory.decodeStream(l_InputStream);
			} finally {
				try {
					l_InputStream.close();
				} catch (IOException e) {
					// Nothing more to do if closing fails
				}
			}
			imageView.setImageBitmap(ImageTools.createMaskBitmap60(l_Bitmap));

			return imageView;
		}
	}
}
