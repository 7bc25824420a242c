/*
 * Shows a fixed list of up to five rows (voice mail, most called, birthday, settings, history) and
 * starts the matching action when a row is tapped. The adapter inflates each row on demand and
 * caches it by position, so the activity can later fetch the history row with getItem and change
 * its visibility. History counts as present when the sync history provider returns at least one
 * row. While none exists, the activity listens between onResume and onPause for a sync-terminated
 * broadcast and checks again. The last two rows exist only when AppConfig.ENABLE_SYNC_OPTIONS_MENU
 * is set.
 */
package com.dalvato.phonebook.ui;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.contact.ui.ContactListActivity;
import com.dalvato.phonebook.settings.ui.HistoryListActivity;
import com.dalvato.phonebook2.R;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.tools.ContactCallTools;

import java.util.Vector;

/**
 * Lists the voice mail, most called, birthday, settings and history entries.
 */
public class MoreActivity extends ListActivity {

    public static final int REQUEST_CODE_SETTINGS = 1;
    /**
     * Implicit action for the settings screen, resolved by whatever activity declares it; if none
     * does, displaySettings catches the failure.
     */
    public static final String ACTION_EDIT_SETTINGS = "com.dalvato.phonebookrogers.ui.EDIT_SETTINGS";
    private static final String TAG = "MoreActivity - ";

    /**
     * Tracks whether mSyncObserver is registered, so registerBroadcast and unregisterBroadcast
     * never repeat themselves; unregistering a receiver Android does not know throws
     * IllegalArgumentException.
     */
    private boolean mSyncObserverRegistered = false;
    private SyncObserver mSyncObserver;

    /** {@inheritDoc} */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more);
        setListAdapter(new BMyGroupsAdapter(this));

        mSyncObserver = new SyncObserver();
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, because a sync that finished while paused was not seen by the
        // receiver, which is unregistered in onPause.
        boolean hasHistory = hasHistory(getBaseContext());
        updateHistoryButton(hasHistory);

        // Listens only while no history exists, so a sync that ends while the screen is shown can
        // reveal the row.
        if (!hasHistory) {
            registerBroadcast();
        }
    }

    /**
     * Shows or hides the history row through the view the adapter cached. Nothing happens when
     * sync options are off, when the list has four rows or fewer, or before getView has built row
     * 4, since getItem then returns null.
     */
    private void updateHistoryButton(boolean hasHistory) {
        if (AppConfig.ENABLE_SYNC_OPTIONS_MENU) {
            ListAdapter listAdapter = getListAdapter();
            if (listAdapter != null && listAdapter.getCount() > 4) {
                // item history is #4
                View view = (View) listAdapter.getItem(4);

                if (view != null) {
                    if (hasHistory) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onPause() {
        super.onPause();
        unregisterBroadcast();
    }

    /** {@inheritDoc} */
    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // Positions follow the row order that getView builds.
        switch (position) {
        case 0:
            final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            final String voiceMail = manager.getVoiceMailNumber();
            // When the phone knows no voice mail number, the system settings screen opens instead
            // of a call.
            if (!TextUtils.isEmpty(voiceMail)) {
                ContactCallTools.callNumber(this, voiceMail);
            } else {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
            break;
        case 1:
            final Intent intentMC = new Intent(this, ContactListActivity.class);
            // EXTRA_MODE tells ContactListActivity which list to show: 1 for this most-called row,
            // 2 for the birthday row below.
            intentMC.putExtra("EXTRA_MODE", 1);
            startActivity(intentMC);
            break;
        case 2:
            final Intent intentB = new Intent(this, ContactListActivity.class);
            intentB.putExtra("EXTRA_MODE", 2);
            startActivity(intentB);
            break;
        case 3:
            displaySettings();
            break;
        case 4:
            final Intent intentH = new Intent(this, HistoryListActivity.class);
            startActivity(intentH);
            break;
        default:
            if (AppConfig.DEBUG)
                Log.e("PHONEBOOK", TAG + "onListItemClick: position = " + position + " unknown!");
        }
    }

    private void displaySettings() {
        try {
            // Started for a result with REQUEST_CODE_SETTINGS; if no activity answers
            // ACTION_EDIT_SETTINGS, the exception is swallowed and the tap does nothing visible.
            startActivityForResult(new Intent(ACTION_EDIT_SETTINGS), REQUEST_CODE_SETTINGS);
        } catch (final ActivityNotFoundException e) {
            if (AppConfig.DEBUG)
                Log.e("PHONEBOOK", TAG + "No activity found for: " + ACTION_EDIT_SETTINGS);
        }
    }

    /**
     * Returns true when the history provider yields at least one row, and false for a null
     * context, a null cursor or an empty result; the cursor is closed before returning. Static so
     * the adapter can call it while building row 4.
     */
    public static boolean hasHistory(Context context) {
        boolean ret = false;
        if (context == null)
            return ret;

        Cursor cursor = context.getContentResolver().query(Sync.History.CONTENT_URI, null, null, null, "_id DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = true;
            }
            cursor.close();
        }

        return ret;
    }

    private void registerBroadcast() {
        if (mSyncObserver != null && !mSyncObserverRegistered) {
            IntentFilter filter = new IntentFilter("com.dalvato.sync.client.phonebook.syncterminated");
            registerReceiver(mSyncObserver, filter);
            mSyncObserverRegistered = true;
        }
    }

    private void unregisterBroadcast() {
        if (mSyncObserver != null && mSyncObserverRegistered) {
            unregisterReceiver(mSyncObserver);
            mSyncObserverRegistered = false;
        }
    }

    /**
     * The adapter of this activities.
     */
    public static class BMyGroupsAdapter extends BaseAdapter {
        /**
         * All five rows; getCount trims this to three when the sync rows are hidden.
         */
        private static final int COUNT = 5;

        private final Context _context;

        /**
         * Row views by position, filled by getView through cache and read back by getItem; the
         * activity relies on slot 4 to reach the history row.
         */
        private final Vector<View> mList;

        private final int mTextColor;

        /**
         * Constructor.
         * 
         * @param context The context.
         */
        public BMyGroupsAdapter(final Context context) {
            super();
            _context = context;
            mTextColor = _context.getResources().getColor(R.color.group_list_item_name);
            mList = new Vector<View>();
        }

        /** {@inheritDoc} */
        @Override
        public int getCount() {
            // Example: with sync options on there are 5 rows; with them off there are 5 - 2 = 3,
            // so positions 3 and 4 are never requested.
            int count = COUNT;
            if (!AppConfig.ENABLE_SYNC_OPTIONS_MENU) {
                // hide the settings and history items
                count -= 2;
            }

            return count;
        }

        /** {@inheritDoc} */
        @Override
        public Object getItem(final int position) {
            View view = null;
            // Returns null, not an exception, for a position whose view has not been built yet.
            if (mList != null && mList.size() > position) {
                view = mList.get(position);
            }
            return view;
        }

        /** {@inheritDoc} */
        @Override
        public long getItemId(final int position) {
            return position;
        }

        /** {@inheritDoc} */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Every listed case overwrites convertView, so each call inflates a fresh row instead
            // of reusing the recycled one.
            View view = convertView;

            switch (position) {
            // answerphone
            case 0:
                view = getIconView(_context, R.string.useful_answerphone, R.drawable.icon_more_voicemail);
                if (view != null) {
                    // Cached for getItem, replacing the view built before for this row.
                    cache(position, view);
                }
                break;
            // most_called
            case 1:
                view = getIconView(_context, R.string.groups_most_called, R.drawable.icon_more_most_called);
                if (view != null) {
                    cache(position, view);
                }
                break;
            // birthday
            case 2:
                view = getIconView(_context, R.string.groups_birthday, R.drawable.icon_more_birthday);
                if (view != null) {
                    cache(position, view);
                }
                break;
            // settings
            case 3:
                view = getIconView(_context, R.string.groups_settings, R.drawable.icon_more_settings);
                if (view != null) {
                    cache(position, view);
                }
                break;
            // history
            case 4:
                view = getIconView(_context, R.string.groups_history, R.drawable.icon_more_history);
                if (view != null) {
                    // Hidden while the provider has no history; SyncObserver can make it visible
                    // later through the cached view.
                    if (!MoreActivity.hasHistory(_context)) {
                        view.setVisibility(View.GONE);
                    }

                    cache(position, view);
                }
                break;
            default:
                view = null;
            }

            return view;
        }

        private void cache(final int position, final View view) {
            // Grows the vector with null slots so set does not throw; for example, caching
            // position 4 in an empty vector first sets its size to 5.
            if (mList.size() <= position) {
                mList.setSize(position + 1);
            }
            mList.set(position, view);
        }

        public View getIconView(Context context, int stringId, int drawableId) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.more_item_list, null, false);
            TextView textView = (TextView) view.findViewById(R.id.name);
            textView.setText(stringId);

            ImageView imageView = (ImageView) view.findViewById(R.id.photo);
            imageView.setImageResource(drawableId);

            return view;
        }
    }

    /**
     * Receives the sync-terminated broadcast and runs the same history check as onResume, updating
     * the cached history row.
     */
    class SyncObserver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean hasHistory = hasHistory(getBaseContext());
            updateHistoryButton(hasHistory);
        }
    }
}
