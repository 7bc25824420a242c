package com.dalvato.socialnetwork.matching;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.phonebook2.R;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.socialnetwork.client.SocialNetworkFriend;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider;
import com.dalvato.tools.LowPriorityThread;
import org.apache.commons.lang3.StringUtils;
import com.dalvato.widget.MyNotificationProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Matches phone book contacts to the friends of one social network account on background threads.
 * Results are published through fields read by the getters; null means still running, stopped, or
 * cleared by stopWork.
 */
public class MatchingService extends IMatchingService.Stub implements IServiceComponent {

    private static final String TAG = MatchingService.class.getSimpleName() + " - ";

    private static final boolean DEBUG = false;

    /** Status of the MatchingService when it is idle */
    public static final int STATUS_IDLE = 0;

    /** Status of the MatchingService while perfect matches are computed */
    public static final int STATUS_WORKING_PERFECT = 1;

    /** Status of the MatchingService while partial matches are computed */
    public static final int STATUS_WORKING_PARTIAL = 2;

    private static final int DEFAULT_MAX_MATCH_DISTANCE = 4;

    public static final int DEFAULT_FOREGROUND_MATCH_LIMIT = 10000;

    /**
     * Intent's action sent when progress state changes. Used to display a
     * progress bar notification.
     */
    public static final String ACTION_PROGRESS = MatchingService.class.getName() + ".ACTION_PROGRESS";

    /**
     * Intent's action used to start the activity from the status bar
     * notification.
     */
    public static final String ACTION_SHOW_ACTIVITY = MatchingService.class.getName()
            + ".ACTION_SHOW_ACTIVITY";

    /**
     * Extra field in the Intent broadcast with ACTION_PROGRESS that
     * indicates whether the progress is about perfect matches or partial matches.
     */
    public static final String EXTRA_PERFECT = "EXTRA_PERFECT";

    /**
     * Extra field in the Intent broadcast with ACTION_PROGRESS that
     * indicates the current index in the progress.
     */
    public static final String EXTRA_PROGRESS_CURRENT_INDEX = "EXTRA_PROGRESS_CURRENT_INDEX";

    /**
     * Extra field in the Intent broadcast with ACTION_PROGRESS that
     * indicates the total in the progress.
     */
    public static final String EXTRA_PROGRESS_TOTAL = "EXTRA_PROGRESS_TOTAL";

    /**
     * Extra field in the Intent broadcast with ACTION_PROGRESS that
     * indicates the name of the contact currently processed.
     */
    public static final String EXTRA_PROGRESS_CURRENT_NAME = "EXTRA_PROGRESS_CURRENT_NAME";

    /**
     * Extra field in the Intent broadcast with ACTION_PROGRESS that
     * indicates whether the process is finished.
     */
    public static final String EXTRA_PROGRESS_FINISHED = "EXTRA_PROGRESS_FINISHED";

    /**
     * Extra field in the Intent broadcast with ACTION_PROGRESS that
     * indicates whether the task has been canceled.
     */
    public static final String EXTRA_PROGRESS_CANCELED = "EXTRA_PROGRESS_CANCELED";

    /**
     * Notification ID of the progress notification.
     */
    public static final int NOTIFICATION_ID = 4200;

    private static final int INDEX_ID = 0;

    private static final int INDEX_NAME = 1;

    private ArrayList<Match> mPerfectMatches;

    private ArrayList<Match> mPartialMatches;

    private List<SocialNetworkFriend> mSnFriends;

    private Context mContext;

    private int mMaxMatchDistance = DEFAULT_MAX_MATCH_DISTANCE;

    private int mForegroundMatchLimit = DEFAULT_FOREGROUND_MATCH_LIMIT;

    /**
     * Set to true when stopWork has been called to tell the matching threads to
     * stop working as soon as possible.
     */
    private volatile boolean mStopRequested;

    private long mAccountId;

    private SocialNetworkType mSocialNetworkType;

    private int mStatus = STATUS_IDLE;

    private NotificationManager mNotificationManager;

    /** Broadcast receiver used to update the status bar notification */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "onReceive intent=" + intent);
            }

            int total = intent.getIntExtra(EXTRA_PROGRESS_TOTAL, 0);
            int progress = intent.getIntExtra(EXTRA_PROGRESS_CURRENT_INDEX, 0);
            String name = intent.getExtras().getString(EXTRA_PROGRESS_CURRENT_NAME);
            boolean finished = intent.getBooleanExtra(EXTRA_PROGRESS_FINISHED, false);
            boolean canceled = intent.getBooleanExtra(EXTRA_PROGRESS_CANCELED, false);

            // Canceled runs do not touch the notification. getExtras is non-null for intents from
            // notifyProgress, because total and index are always put.
            if (!canceled) {
                updateProgress(total, progress, name, finished);
            }
        }

    };

    private SocialNetworkAccess mSocialNetworkAccess;

    private ContactAccess mContactAccess;

    private MyNotificationProgressBar mMyNotificationProgressBar;

    private int mOldTotal;

    /**
     * Nulls both result lists at once, so the getters return null even for runs that had already
     * finished.
     */
    public void stopWork() {
        Log.i("PHONEBOOK", TAG + "stopWork requested");
        mStopRequested = true;
        mPerfectMatches = null;
        mPartialMatches = null;
    }

    public void startPerfectMatches(final List<SocialNetworkFriend> socialNetworkFriends,
            final long accountId) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "startPerfectMatches");
        }

        mPerfectMatches = null;
        mStatus = STATUS_WORKING_PERFECT;
        mStopRequested = false;
        /**
         * Starts the perfect match search in the background using the low
         * priority thread.
         */
        new LowPriorityThread(new Runnable() {

            public void run() {
                // Status and the stop flag are set before the thread starts. Perfect and partial
                // runs share them and the account id, so overlapping runs overwrite each other.
                mAccountId = accountId;
                mSocialNetworkType = mSocialNetworkAccess.getAccountType(accountId);
                ArrayList<Match> perfectMatches = new ArrayList<Match>(socialNetworkFriends.size());
                findPerfectMatches(socialNetworkFriends, perfectMatches, accountId);
                // Results are published only for a run that was not stopped. A stopped run leaves
                // null, which the getters report as not finished.
                if (!mStopRequested) {
                    mPerfectMatches = perfectMatches;
                } else {
                    mPerfectMatches = null;
                }
                mStatus = STATUS_IDLE;
                // The finishing notify uses the list size after linked friends were removed, as
                // both index and total. It carries the canceled flag so the receiver can skip it.
                notifyProgress(true, socialNetworkFriends.size(), socialNetworkFriends.size(), null,
                        true, mStopRequested);
                // The account id is non-zero only while a run is active.
                mAccountId = 0;
            }
        }).start();
    }

    /**
     * This algorithm finds perfect matches between the content of the Phone
     * book and a social network using an exact match based on the display name.
     * Already linked entries are filtered out.
     * 
     * @param socialNetworkFriends List of friends from a social network
     */
    private void findPerfectMatches(List<SocialNetworkFriend> socialNetworkFriends,
            ArrayList<Match> res, long accountId) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "Finding perfect matches on "
                    + socialNetworkFriends.size() + " friends");
        }
        int friendsLen = socialNetworkFriends.size();
        if (friendsLen == 0) {
            /* This would break algorithm below */
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "findPerfectMatches called with 0 friends: returning");
            }
            return;
        }

        /* Building HashSets and filtering out already linked */
        HashSet<Long> alreadyLinkedContacts;
        Cursor friendCursor = mSocialNetworkAccess.getLinkedFriendsForAccountId(accountId);
        try {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "already linked=" + friendCursor.getCount());
            }
            alreadyLinkedContacts = new HashSet<Long>(friendCursor.getCount());
            while (friendCursor.moveToNext()) {
                /* Building the list of already linked contacts Id */
                long colContactId = friendCursor.getLong(SocialNetworkContentProvider.FriendColumns.INDEX_ANDROID_CONTACT_ID);
                alreadyLinkedContacts.add(colContactId);

                /* Removing already linked contacts from the processed friends list */
                Iterator<SocialNetworkFriend> i = socialNetworkFriends.iterator();
                // Removes linked friends from the caller's own list, so that list must allow
                // removal, and callers see it shrink. Each linked row rescans the whole list, so
                // the cost is linked rows times friends.
                while (i.hasNext()) {
                    if (mStopRequested) {
                        return;
                    }
                    SocialNetworkFriend snFriend = i.next();
                    // Column 2 holds the network friend id and column 3 the contact id of the
                    // linked row.
                    String colSnFriendId = friendCursor.getString(SocialNetworkContentProvider.FriendColumns.INDEX_SN_FRIEND_ID);
                    if (snFriend.snFriendId.equals(colSnFriendId)) {
                        i.remove();
                    }
                }
            }
        } finally {
            if (friendCursor != null) {
                friendCursor.close();
            }
        }

        friendsLen = socialNetworkFriends.size();
        if (friendsLen == 0) {
            /* After removing already linked entries, there is no more friend */
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG
                        + "findPerfectMatches 0 fiends after filtering out already linked friends: returning");
            }
            return;
        }

        SocialNetworkFriend.sortByDisplayName(socialNetworkFriends);
        SocialNetworkFriend[] snFriends = socialNetworkFriends
                .toArray(new SocialNetworkFriend[friendsLen]);
        String[] displayNames = new String[friendsLen];
        int i = 0;
        for (SocialNetworkFriend snFriend : snFriends) {
            displayNames[i++] = snFriend.displayName;
        }

        Cursor contactCursor = mContactAccess.queryPerfectMatches(alreadyLinkedContacts, displayNames);
        try {
            /* Keeping track of matches in snFriends */
            int socialNetworkFriendCursor = 0;
            int lastMatchIndex = -1;
            int progress = 0;
            int length = contactCursor.getCount();
            while (contactCursor.moveToNext()) {
                if (mStopRequested) {
                    return;
                }
                String contactName = contactCursor.getString(INDEX_NAME);
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "contactName=" + contactName);
                }
                long androidContactId = contactCursor.getLong(INDEX_ID);

                /**
                 * Iterate as long as there are no match, also incrementing
                 * socialNetworkFriendCursor
                 */
                boolean endOfFriends = false;
                // The walk only moves forward through the friends sorted by sortByDisplayName, so
                // names pair up only when contact rows arrive in the same name order. A contact
                // equal, ignoring case, to a friend behind the cursor is not found.
                while (contactName.compareToIgnoreCase(snFriends[socialNetworkFriendCursor].displayName) != 0) {
                    socialNetworkFriendCursor++;
                    if (socialNetworkFriendCursor == friendsLen) {
                        if (AppConfig.DEBUG) {
                            Log.d("PHONEBOOK", TAG + "no perfect match for contactName="
                                    + contactName);
                        }
                        endOfFriends = true;
                        break;
                    }
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG + "socialNetworkFriend.displayName="
                                + snFriends[socialNetworkFriendCursor].displayName);
                    }
                }
                if (endOfFriends) {
                    // After a miss the cursor restarts one past the last matched friend, so the
                    // friends after that match are tried again for the next contact. Example with
                    // friends Ann, Bob, Carl and contacts Ann, Bill, Bob: Ann matches slot 0 and
                    // the cursor moves to 1. Bill runs off the end and restarts at 1. Bob then
                    // matches slot 1.
                    socialNetworkFriendCursor = lastMatchIndex + 1;
                } else {
                    lastMatchIndex = socialNetworkFriendCursor;
                    res.add(new Match(androidContactId,
                            snFriends[socialNetworkFriendCursor], 0, contactName));
                    socialNetworkFriendCursor++;
                    if (socialNetworkFriendCursor == friendsLen) {
                        // Once the last friend has been matched, no later contact can match, so
                        // the remaining rows are not read.
                        break;
                    }
                }

                // Progress counts contact rows against the cursor's row count, not friends.
                progress++;
                // Broadcasts only every fifth row to limit notification updates.
                if (progress % 5 == 0) {
                    notifyProgress(true, length, progress, contactName, false, false);
                }
            }
        } finally {
            if (contactCursor != null) {
                contactCursor.close();
            }
        }

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "findPerfectMatches results:");
        }
        for (Match match : res) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + match);
            }
        }

        return;
    }

    /**
     * @return null if the match computing is not finished yet.
     */
    public List<Match> getPerfectMatches() {
        return mPerfectMatches;
    }

    public void startPartialMatches(final List<SocialNetworkFriend> socialNetworkFriends,
            final long accountId) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "startPartialMatches");
        }

        mPartialMatches = null;
        mStatus = STATUS_WORKING_PARTIAL;
        mStopRequested = false;
        /**
         * Starts the partial match search in the background using the low
         * priority thread.
         */
        new LowPriorityThread(new Runnable() {

            public void run() {
                /* Partial matches search runs at background priority */
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                mAccountId = accountId;
                mSocialNetworkType = mSocialNetworkAccess.getAccountType(accountId);
                ArrayList<Match> partialMatches = new ArrayList<Match>(socialNetworkFriends.size());
                findPartialMatches(socialNetworkFriends, partialMatches, accountId);
                if (!mStopRequested) {
                    mPartialMatches = partialMatches;
                } else {
                    mPartialMatches = null;
                }
                mStatus = STATUS_IDLE;
                notifyProgress(false, socialNetworkFriends.size(), socialNetworkFriends.size(),
                        null, true, mStopRequested);
                mAccountId = 0;
            }
        }).start();
    }

    private void findPartialMatches(List<SocialNetworkFriend> socialNetworkFriends,
            ArrayList<Match> partialMatches, long accountId) {
        /*
         * Filtering out already linked buddies
         */
        List<SocialNetworkFriend> snFriends = new ArrayList<SocialNetworkFriend>(
                socialNetworkFriends);
        // Filtering works on the copy, so a stop during filtering returns with the caller's list
        // untouched. That list is replaced only after filtering completes.
        HashSet<Long> alreadyLinkedContacts;
        Cursor friendCursor = mSocialNetworkAccess.getLinkedFriendsForAccountId(accountId);
        try {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "already linked=" + friendCursor.getCount());
            }
            alreadyLinkedContacts = new HashSet<Long>(friendCursor.getCount());
            while (friendCursor.moveToNext()) {
                /* Building the list of already linked contacts Id */
                long colContactId = friendCursor.getLong(SocialNetworkContentProvider.FriendColumns.INDEX_ANDROID_CONTACT_ID);
                alreadyLinkedContacts.add(colContactId);

                /* Removing already linked contacts from the processed friends list */
                Iterator<SocialNetworkFriend> i = snFriends.iterator();
                while (i.hasNext()) {
                    if (mStopRequested) {
                        return;
                    }
                    SocialNetworkFriend snFriend = i.next();
                    String colSnFriendId = friendCursor.getString(SocialNetworkContentProvider.FriendColumns.INDEX_SN_FRIEND_ID);
                    if (snFriend.snFriendId.equals(colSnFriendId)) {
                        i.remove();
                    }
                }
            }
        } finally {
            if (friendCursor != null) {
                friendCursor.close();
            }
        }

        // From here the caller's list holds only unlinked friends. The finishing notify in run
        // uses this filtered size.
        socialNetworkFriends.clear();
        socialNetworkFriends.addAll(snFriends);

        /*
         * Filtering out friends already matched by the perfect match search
         */
        HashSet<String> alreadyMatchedFriendIds = new HashSet<String>();
        // Friends are skipped here only when a perfect run has published its results. After
        // stopWork or a stopped run this is null, and every unlinked friend is scanned.
        if (mPerfectMatches != null) {
            for (Match match : mPerfectMatches) {
                alreadyMatchedFriendIds.add(match.socialNetworkFriend.snFriendId);
            }
        }

        Cursor contactCursor = mContactAccess.queryPartialMatches(alreadyLinkedContacts);
        try {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "Finding partial matches on "
                        + (socialNetworkFriends.size() - alreadyMatchedFriendIds.size())
                        + " friends and " + contactCursor.getCount() + " contacts");
            }

            /*
             * contactMatches holds the current best match for each contact, key
             * is contact ID
             */
            SparseArray<Match> contactMatches = new SparseArray<Match>();

            /*
             * Cache for already split snFriend name, key is snFriend hashcode
             */
            SparseArray<String[]> cacheSnFriendNameSplit = new SparseArray<String[]>();

            /*
             * Cache for already normalized snFriend name, key is snFriend hashcode
             */
            SparseArray<String> cacheSnFriendNameNormalized = new SparseArray<String>();

            /*
             * Cache for already normalized contact name, key is contact _ID
             */
            SparseArray<String> cacheContactNameNormalized = new SparseArray<String>();

            /* Metadata */
            int progress = 0;
            int len = socialNetworkFriends.size();

            /*
             * For each buddy in the input list: check with all contacts and compute
             * distances: keep the best match
             */
            for (SocialNetworkFriend snFriend : socialNetworkFriends) {
                if (mStopRequested) {
                    return;
                }
                // progress counts only friends actually scanned, while len includes skipped ones,
                // so the bar can stop short of len. The finishing notify in run sets it to the
                // full count.
                if (!alreadyMatchedFriendIds.contains(snFriend.snFriendId)) {
                    progress++;
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG + "Finding matches for friend " + snFriend);
                    }
                    /*
                     * Fast splitting of friendName: using a custom method: "foo bar" will
                     * return {"foo", "bar"}; but "foo  bar" will return {"foo", " bar"}
                     */
                    String snFriendName = snFriend.displayName;
                    int snFriendHashcode = snFriend.snFriendId.hashCode();
                    String[] snFriendNameSplit = cacheSnFriendNameSplit.get(snFriendHashcode);
                    if (snFriendNameSplit == null) {
                        snFriendNameSplit = fastSplitSpace(snFriendName);
                        cacheSnFriendNameSplit.put(snFriendHashcode, snFriendNameSplit);
                    }

                    /* Normalizing snFriend's name: lowercase accent-free letters only */
                    String snFriendNameNormalized = cacheSnFriendNameNormalized
                            .get(snFriendHashcode);
                    if (snFriendNameNormalized == null) {
                        snFriendNameNormalized = keepLettersAndSpace(StringUtils
                                .stripAccents(snFriendName.toLowerCase()));
                        cacheSnFriendNameNormalized.put(snFriendHashcode, snFriendNameNormalized);
                    }

                    /*
                     * Processing distances computation for each contact, store
                     * smallest distance. Since many contacts can have the same
                     * distance, the first one encountered wins.
                     */
                    int minDistance = HIGHEST_DISTANCE;
                    Match match = null;
                    // Each scanned friend is compared with every contact row, so the work grows as
                    // friends times contacts, each step a Levenshtein computation. Yielding per
                    // row keeps this from starving other threads.
                    while (contactCursor.moveToNext()) {
                        if (mStopRequested) {
                            return;
                        }
                        Thread.yield();
                        String contactName = contactCursor.getString(INDEX_NAME);
                        if (TextUtils.isEmpty(contactName)) {
                            continue;
                        }
                        // Contact ids are narrowed to int for the SparseArray keys. Normalizing
                        // each contact once serves every later friend.
                        long contactId = contactCursor.getLong(INDEX_ID);
                        /* Normalizing contact name: lowercase accent-free letters only */
                        String contactNameNormalized = cacheContactNameNormalized.get((int)contactId);
                        if (contactNameNormalized == null) {
                            contactNameNormalized = keepLettersAndSpace(StringUtils
                                    .stripAccents(contactName.toLowerCase()));
                            cacheContactNameNormalized.put((int)contactId, contactNameNormalized);
                        }

                        /* Computing distance */
                        int distance = distance(snFriendName, snFriendNameSplit, contactName,
                                snFriendNameNormalized, contactNameNormalized);
                        // A candidate over the configured limit is dropped even if it is the best
                        // seen, so match stays null when every contact is too far.
                        if (distance > mMaxMatchDistance) {
                            continue;
                        }
                        if (distance < minDistance) {
                            minDistance = distance;
                            match = new Match(contactId, snFriend, distance,
                                    contactCursor.getString(INDEX_NAME));
                        }
                        // Zero cannot be beaten, so the remaining rows are skipped. The cursor is
                        // repositioned after the scan either way.
                        if (distance == 0) {
                            break;
                        }
                    }

                    if (match != null) {
                        if (AppConfig.DEBUG) {
                            Log.d("PHONEBOOK", TAG + "Found new match: snFriend=" + snFriendName
                                    + ", contactId=" + match.androidContactId + "("
                                    + match.androidContactDisplayName + "), distance="
                                    + match.distance);
                        }
                        // contactMatches keeps at most one match per contact. A later friend
                        // replaces the stored one only with a strictly smaller distance, and on a
                        // tie the earlier friend keeps the contact. The losing friend is not
                        // retried against its next best contact.
                        Match previousContactMatch = contactMatches.get((int)match.androidContactId);
                        if (previousContactMatch != null) {
                            /* Another friend has been tested for this contact */
                            if (AppConfig.DEBUG) {
                                Log.d("PHONEBOOK", TAG + "Previous match exists");
                            }
                            if (match.distance < previousContactMatch.distance) {
                                /*
                                 * The new one has a smaller distance: remove the old, add
                                 * the new one
                                 */
                                if (AppConfig.DEBUG) {
                                    Log.d("PHONEBOOK", TAG
                                            + "New match is better: replacing");
                                }
                                partialMatches.remove(previousContactMatch);
                                partialMatches.add(match);
                                contactMatches
                                        .remove((int)previousContactMatch.androidContactId);
                                contactMatches.put((int)match.androidContactId,
                                        match);
                            } else {
                                /*
                                 * The old one is the best: keep it and forget about
                                 * the new one
                                 */
                                if (AppConfig.DEBUG) {
                                    Log.d("PHONEBOOK", TAG
                                            + "Previous match was better: keeping");
                                }
                            }
                        } else {
                            /*
                             * It is the first time a snFriend is tested for this
                             * contact: add match
                             */
                            partialMatches.add(match);
                            contactMatches.put((int)match.androidContactId,
                                    match);
                        }
                    }

                    /* Returns to the beginning of the result set */
                    contactCursor.moveToPosition(-1);
                    if (progress % 5 == 0) {
                        notifyProgress(false, len, progress, snFriend.displayName, false, false);
                    }
                }
            }
        } finally {
            if (contactCursor != null) {
                contactCursor.close();
            }
        }
        // Replacements are appended at the end, so the list is sorted once after the scan instead
        // of being kept ordered.
        Collections.sort(partialMatches, Match.COMPARATOR);
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "findPartialMatches results:");
        }
        for (Match match : partialMatches) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + match);
            }
        }
    }

    /**
     * @return null if partial matches computing not finished
     */
    public List<Match> getPartialMatches() {
        return mPartialMatches;
    }

    private static final int HIGHEST_DISTANCE = 10000;

    /**
     * Returns the smallest of several scores, with 0 only for exact, case-sensitive equality of
     * the raw names. The normalized names hold only lowercase letters and spaces, and the split
     * words of the raw friend name are normalized the same way before they are compared.
     */
    private int distance(String snFriendName, String[] snFriendNameSplit, String contactName,
            String snFriendNameNormalized, String contactNameNormalized) {
        // Serves as the no-candidate value. Adding a penalty to it gives 10001 or 10003, which
        // never beats it, so one-word friend names fall back to the no-space score alone.
        int res = HIGHEST_DISTANCE;

        /* Exact match: + 0 */
        if (snFriendName.equals(contactName)) {
            /*
             * In case of perfect match, other distances are not computed
             */
            res = 0;
        } else {
            /* Removing all spaces: + 0 */
            int distance;
            distance = distanceWithoutSpace(snFriendNameNormalized, contactNameNormalized);
            if (distance < res) {
                res = distance;
            }

            /* Inverting snFriendName first and second names: + 1 */
            if (res > 0) {
                // Runs only while no zero has been found, since a penalty of at least 1 cannot
                // beat 0. The same holds for the first-word variant below.
                distance = distanceInvertFirstSecondWord(snFriendNameSplit, contactNameNormalized);
                distance += 1; /* Inverting first and second names penalty */
                if (distance < res) {
                    res = distance;
                }
            }
            /* Keeping only the first word of the snFriend name: + 3 */
            if (res > 0) {
                distance = distanceKeepOnlyFirstWordSnFriend(snFriendNameSplit, contactNameNormalized);
                // With the default limit of 4, a first-word Levenshtein of 1 scores 4 and is kept;
                // 2 scores 5 and is dropped.
                distance += 3; /* Partial names penalty. */
                if (distance < res) {
                    res = distance;
                }
            }
        }
        return res;
    }

    /**
     * Computes distance between the snFriend name without spaces and the contact name
     * without space
     * 
     * @param snFriendName SocialNetworkFriend name, may contain spaces or not
     * @param contactName Contact name, may contain spaces or not
     * @return Levenshtein distance without spaces
     */
    private int distanceWithoutSpace(String snFriendName, String contactName) {
        return StringUtils.getLevenshteinDistance(removeSpaces(snFriendName),
                removeSpaces(contactName));
    }

    private int distanceInvertFirstSecondWord(String[] snFriendNameSplit, String contactName) {
        // Only names containing a space have a second part; single words get the no-candidate
        // value.
        if (snFriendNameSplit.length < 2) {
            return HIGHEST_DISTANCE;
        }
        // The second part is everything after the first space, so "Mary Ann Lee" gives "Ann Lee
        // Mary".
        String snFriendNameInverted = keepLettersAndSpace(StringUtils.stripAccents(
                (snFriendNameSplit[1] + " " + snFriendNameSplit[0]).toLowerCase()));
        return StringUtils.getLevenshteinDistance(snFriendNameInverted, contactName);
    }

    private int distanceKeepOnlyFirstWordSnFriend(String[] snFriendNameSplit, String contactName) {
        if (snFriendNameSplit.length < 2) {
            return HIGHEST_DISTANCE;
        }
        return StringUtils.getLevenshteinDistance(
                keepLettersAndSpace(StringUtils.stripAccents(snFriendNameSplit[0].toLowerCase())), contactName);
    }

    private void notifyProgress(boolean perfectMatches, int total, int currentIndex,
            String displayName, boolean finished, boolean canceled) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "notifyProgress");
        }

        Intent intent = new Intent(ACTION_PROGRESS).putExtra(EXTRA_PERFECT, perfectMatches)
                .putExtra(EXTRA_PROGRESS_TOTAL, total)
                .putExtra(EXTRA_PROGRESS_CURRENT_INDEX, currentIndex);
        /* Progress carries contact names: deliver it only inside this application */
        intent.setPackage(mContext.getPackageName());
        /* Putting EXTRA only when needed */
        if (displayName != null) {
            intent.putExtra(EXTRA_PROGRESS_CURRENT_NAME, displayName);
        }
        if (finished) {
            intent.putExtra(EXTRA_PROGRESS_FINISHED, true);
        }
        if (canceled) {
            intent.putExtra(EXTRA_PROGRESS_CANCELED, true);
        }
        mContext.sendOrderedBroadcast(intent, null);
    }

    /**
     * Creates or updates the status bar notification. This method is assumed to
     * be called several times with the same total because it creates the
     * notification only on its first call.
     * 
     * @param total Total in the progression
     * @param progress Progress
     * @param name Name of the contact processed
     */
    public void updateProgress(int total, int progress, String name, boolean finished) {
        String contentTitle, contentText;

        if (progress == total) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "progress == total");
            }
        }

        /*
         * If mMyNotificationProgressBar is null or find matches are finished, creates
         * the notification
         */
        if (mMyNotificationProgressBar != null && !finished) {
            mMyNotificationProgressBar.when = System.currentTimeMillis();
        } else {
            int notifMessageResId = finished ? R.string.background_match_notif_done
                    : R.string.background_match_notif;
            // The run sets mSocialNetworkType before its first progress broadcast, so the title
            // can name the network.
            contentTitle = mContext.getString(notifMessageResId, mSocialNetworkType.getName());
            contentText = contentTitle;
            mMyNotificationProgressBar = new MyNotificationProgressBar(
                    R.drawable.icon_small_phonebook, contentTitle, System.currentTimeMillis());
            PendingIntent contentIntent = PendingIntent
                    .getActivity(
                            mContext,
                            0,
                            new Intent(ACTION_SHOW_ACTIVITY)
                                    .setData(ContentUris.withAppendedId(
                                            SocialNetworkContentProvider.AccountColumns.CONTENT_URI,
                                            mAccountId))
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
            mMyNotificationProgressBar.setLatestEventInfo(mContext, contentTitle, contentText,
                    contentIntent);
            mMyNotificationProgressBar
                    .updateIcon(R.drawable.icon_small_phonebook);

            mMyNotificationProgressBar.flags |= Notification.FLAG_AUTO_CANCEL;
            // Only an unfinished notification is ongoing. The finished one can be swiped away, and
            // auto-cancel removes it when tapped.
            if (!finished) {
                mMyNotificationProgressBar.flags |= Notification.FLAG_ONGOING_EVENT;
            }
        }

        // only update if the max has changed or the work is finished
        if (mOldTotal != total || finished) {
            mMyNotificationProgressBar.setItemCount(total);
            mOldTotal = total;
            mMyNotificationProgressBar.setStepLimitUpdateProgressBar(0);
        }

        mMyNotificationProgressBar.setProgression(name, progress);

        mNotificationManager.notify(NOTIFICATION_ID, mMyNotificationProgressBar);

        // finished so no need for this anymore
        if (finished) {
            mMyNotificationProgressBar = null;
        }
    }

    /**
     * Keeps only ASCII letters and spaces.
     */
    private static String keepLettersAndSpace(String s) {
        // Callers lowercase and strip accents first, so digits, punctuation and letters outside
        // plain Latin are dropped. For example, "o'neil-smith" becomes "oneilsmith". A name made
        // only of such characters becomes empty.
        StringBuilder res = new StringBuilder(s.length());
        for (int i = 0, len = s.length(); i < len; i++) {
            char c = s.charAt(i);
            if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') || c == ' ') {
                res.append(c);
            }
        }
        return res.toString();
    }

    /**
     * Removes only the plain space character, not tabs or other whitespace.
     */
    private static String removeSpaces(String s) {
        StringBuilder res = new StringBuilder(s.length());
        for (int i = 0, len = s.length(); i < len; i++) {
            char c = s.charAt(i);
            if (c == ' ') {
                // skipping
            } else {
                res.append(c);
            }
        }
        return res.toString();
    }

    /**
     * Splits at the first space only, giving one or two parts. "a b c" gives {"a", "b c"}, an
     * empty string gives {""}, and a leading space gives an empty first part.
     */
    private static String[] fastSplitSpace(String s) {
        int space = s.indexOf(' ');
        if (space == -1) {
            return new String[] {
                s
            };
        } else {
            return new String[] {
                    s.substring(0, space), s.substring(space + 1)
            };
        }
    }

    public int getForegroundMatchLimit() {
        return mForegroundMatchLimit;
    }

    public void setSocialNetworkFriends(List<SocialNetworkFriend> socialNetworkFriends) {
        mSnFriends = socialNetworkFriends;
    }

    public List<SocialNetworkFriend> getSocialNetworkFriends() {
        return mSnFriends;
    }

    public long importFriend(SocialNetworkFriend friend) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "importFriend friend=" + friend);
        }

        ContentValues coreValues = new ContentValues();
        final ArrayList<ContentValues> dataValues = new ArrayList<ContentValues>(1);

        // With structured names, first and last names are stored separately. When neither is
        // present, the display name goes into the given name.
        if (mContactAccess.supportStructuredName()) {
            if (friend.firstName != null) {
                coreValues.put("NAME_GIVEN_NAME", friend.firstName);
            }
            if (friend.lastName != null) {
                coreValues.put("NAME_FAMILY_NAME", friend.lastName);
            }
            if (friend.firstName == null && friend.lastName == null) {
                coreValues.put("NAME_GIVEN_NAME", friend.displayName);
            }
        } else {
            coreValues.put("NAME_FORMATTED_NAME", friend.displayName);
        }

        if (friend.birthDayMonth != null && friend.birthDayDay != null) {
            ContentValues birthdayValues = new ContentValues();
            birthdayValues.put("KING", Integer.valueOf(1024));
            // A birthday is added only when both month and day are known, and a missing year is
            // passed as -1.
            int year = friend.birthDayYear != null ? friend.birthDayYear.intValue() : -1;
            String birthDayStr = ContactAccess.formatBirthday(year, friend.birthDayMonth.intValue(),
                    friend.birthDayDay.intValue());
            birthdayValues.put("BIRTHDAY", birthDayStr);
            dataValues.add(birthdayValues);
        }

        return mContactAccess.add(coreValues, dataValues).ContactId;
    }

    public int getStatus() {
        return mStatus;
    }

    // //////////////////////////////////////////////////
    // IServiceComponent
    // //////////////////////////////////////////////////

    public List<IDatabaseComponent> getDatabaseComponents() {
        return null;
    }

    @SuppressWarnings("unchecked")
    public void onCreate(IServiceManager serviceManager,
            ServiceParserConfig.TServiceParameters configParams, Map shareObjects) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onCreate");
        }

        mContext = serviceManager.getContext();

        mContactAccess = ContactAccessFactory.create(mContext);
        mSocialNetworkAccess = SocialNetworkAccess.create(mContext);

        // Config values override the defaults; mForegroundMatchLimit is only read back through its
        // getter.
        mMaxMatchDistance = configParams.getInt("MaxMatchDistance", DEFAULT_MAX_MATCH_DISTANCE);
        mForegroundMatchLimit = configParams.getInt("ForegroundMatchLimit",
                DEFAULT_FOREGROUND_MATCH_LIMIT);

        /*
         * Registers a broadcast receiver so MatchingService can update the
         * status bar notification
         */
        IntentFilter filter = new IntentFilter(MatchingService.ACTION_PROGRESS);
        mNotificationManager = (NotificationManager)mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The receiver stays registered on the service context and drives updateProgress from each
        // progress broadcast.
        mContext.registerReceiver(mBroadcastReceiver, filter);
    }

    public void onUpgrade(int oldVersion, int newVersion) {
    }

    public void onStart(Object params) {
    }

    public boolean isStarted() {
        return true;
    }

    public void onDestroy() {
        mContext.unregisterReceiver(mBroadcastReceiver);
        mContext = null; // we dont call unbindService, so dereference this
    }

    public Object onBind(Object intent) {
        return this;
    }

    public ShareObject getShareObject() {
        return null;
    }

    public interface IThumbnailHelper {

        public abstract Bitmap fetchImageIfNecessary(String avatarThumbnailUrl);
    }

}
