package com.dalvato.socialnetwork.matching;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.socialnetwork.client.SocialNetworkFriend;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class matches social network friends with phone book contacts
 * 
 * <p>
 * The matching is done in 2 phases :
 * <ul>
 * <li>
 * exact matches are found. This requires less resources.
 * <li>
 * fuzzy matching on the remaining contacts. This is more resource consuming.
 * </ul>
 * 
 * @see Match
 */
public class MatchingManager {
	private static MatchingManager sInstance;
	private final ContactAccess mContactAccess;
	
	private static final String TAG = MatchingManager.class.getSimpleName() + " - ";
	public static final boolean DEBUG = false;	
	
	/**
	 * Default maximum distance between two names to be considered a match.
	 * The distance is computed with the levenshtein algorithm.
	 */
	private static final int DEFAULT_MAX_MATCH_DISTANCE = 4;
	private int mMaxMatchDistance = DEFAULT_MAX_MATCH_DISTANCE;
	
	/**
	 * Arbitrary limit to consider that strings don't match
	 */
	private static final int HIGHEST_DISTANCE = 10000;

	/**
	 * Both contact queries must return the contact id in column 0 and the display name in column
	 * 1.
	 */
	private static final int INDEX_ID = 0;
	private static final int INDEX_NAME = 1;
	
	public MatchingManager(Context context) {
		mContactAccess = ContactAccessFactory.create(context);
	}
	
	/**
	 * Get a (static) instance
	 */
	public static MatchingManager getInstance(Context context) {
		// Only the first call's context is kept; later calls get the same instance whatever
		// context they pass.
		synchronized (MatchingManager.class) {
			if(sInstance == null) {
				sInstance = new MatchingManager(context);
			}
		}
		return sInstance;
	}
	
	/**
	 * The maximum distance between two names to be considered a match.
	 * 
	 * @see #DEFAULT_MAX_MATCH_DISTANCE for more info
	 */
	public void setMaxMatchDistance(int maxMatchDistance) {
		// Not range-checked; a negative limit rejects every partial candidate, since distances are
		// never below 0.
		mMaxMatchDistance = maxMatchDistance;
	}
	
	/**
	 * Matches the given friends, expected sorted by display name
	 */
	public MatchResults match(ArrayList<SocialNetworkFriend> socialNetworkFriends, Set<Long> alreadyLinkedContacts, MathingProgress matchingProgress) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "Match called on " + socialNetworkFriends.size() + " friends");
		}
		final long start = System.currentTimeMillis();
		
		
		// First identify perfect matches

		// ArrayList instead of HashSet because Match are not naturally compared by value
		ArrayList<Match> perfectMatches = new ArrayList<Match>(socialNetworkFriends.size());
		
		// ArrayList to maintain ordering
		ArrayList<Match> partialMatches = new ArrayList<Match>(socialNetworkFriends.size());
		
		HashSet<SocialNetworkFriend> alreadyMatchedFriends = new HashSet<SocialNetworkFriend>(socialNetworkFriends.size());

		
		// Snapshot taken before findPerfectMatches grows the set; e.g. 12 ids before and 20 after
		// reports 8 contacts linked by exact name.
		int progressAlready = alreadyLinkedContacts.size();
		
		// Adds every exact-match contact id to the caller's alreadyLinkedContacts and each matched
		// friend to alreadyMatchedFriends, so the partial phase skips those friends.
		findPerfectMatches(socialNetworkFriends, perfectMatches, alreadyLinkedContacts, alreadyMatchedFriends);
		
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "Found " + perfectMatches.size() + " perfect matches");
		}
		
		matchingProgress.updateProgress(alreadyLinkedContacts.size() - progressAlready);
		
		// Then do partial matching on what's left
		
		findPartialMatches(socialNetworkFriends, partialMatches, alreadyLinkedContacts, alreadyMatchedFriends, matchingProgress, progressAlready);

		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "Found " + partialMatches.size() + " partial matches");
		}
		
		// Some "partial matches" are actually perfect matches in disguise:
		// they have a distance of 0.
		// Let's move them in the perfect match arraylist
		Iterator<Match> i = partialMatches.iterator();
		// A partial distance of 0 comes from the spaceless normalized comparison, e.g. "Jo-Ann
		// Doe" and "jo ann doe" both become "joanndoe".
		while(i.hasNext()) {
			Match m = i.next();
			if(m.distance == 0) {
				perfectMatches.add(m);
				// Removing through the iterator keeps the loop valid while the list shrinks.
				i.remove();
			}
		}
		
		// Sort both the match sets
		Collections.sort(perfectMatches, Match.COMPARATOR);
		Collections.sort(partialMatches, Match.COMPARATOR);
		
		MatchResults res = new MatchResults();
		res.partialMatches = partialMatches;
		res.perfectMatches = perfectMatches;
		
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "Match took " + (System.currentTimeMillis() - start) + "ms");
		}
		
		return res;
	}

    /**
     * The list overload expects friends sorted by display name; this copies the set into a list
     * and sorts the copy.
     */
    public MatchResults match(Set<SocialNetworkFriend> socialNetworkFriends, Set<Long> alreadyLinkedContacts, MathingProgress matchingProgress) {
        ArrayList<SocialNetworkFriend> friendsArray = new ArrayList<SocialNetworkFriend>(socialNetworkFriends);

        SocialNetworkFriend.sortByDisplayName(friendsArray);

        return match(friendsArray, alreadyLinkedContacts, matchingProgress);
    }
	
	/**
	 * This method does the actual work.
	 * This partial matching phase is *much* more resource intensive than the
	 * perfect matching. Take care of hogging the CPU too much.
	 * 
	 * @param socialNetworkFriends	the social network friends to process
	 * @param partialMatches		where to put the results
	 */
	private void findPartialMatches(ArrayList<SocialNetworkFriend> socialNetworkFriends, ArrayList<Match> partialMatches,
			Set<Long> alreadyLinkedContacts, HashSet<SocialNetworkFriend> alreadyMatchedFriends, MathingProgress matchingProgress, int progressAlready) {
		// One cursor serves every friend and is rewound to before its first row after each friend.
		final Cursor contactCursor = mContactAccess.queryPartialMatches(alreadyLinkedContacts);
		try {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "Finding partial matches on " + (socialNetworkFriends.size() - alreadyMatchedFriends.size()) + " friends" + " and " + contactCursor.getCount() + " contacts");
			}
			
			// Keyed by contact id cast to int; each contact appears in partialMatches at most
			// once, with its lowest distance.
			SparseArray<Match> contactMatches = new SparseArray<Match>();
			
			// Cache the splitted SN friend name, because we will use it repeatedly.
			// Also cache most of the other things
			SparseArray<String[]> cacheSnFriendNameSplit = new SparseArray<String[]>();
			SparseArray<String> cacheSnFriendNameNormalized = new SparseArray<String>();
			// Keyed by contact id cast to int; a contact's normalized name is computed once and
			// reused for every later friend.
			SparseArray<String> cacheContactNameNormalized = new SparseArray<String>();
			
			// Starts from the contacts linked by exact name, so progress continues from the
			// perfect phase.
			int progress = alreadyLinkedContacts.size() - progressAlready;		
					
			// Loop on the remaining social network friends
			for(SocialNetworkFriend snFriend : socialNetworkFriends) {
				
				if(alreadyMatchedFriends.contains(snFriend)) { 
					continue;
				}
				
				// Reports only when the counter is a multiple of 5; starting at 3 it reports at 5,
				// 10, 15.
				if((progress % 5) == 0) {
					matchingProgress.updateContactName(snFriend.displayName);
					matchingProgress.updateProgress(progress);
				}
				progress++;
				
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "Finding matches for friend " + snFriend);
				}
					
				String snFriendName = snFriend.displayName;
				
				String[] snFriendNameSplit = null;
				String snFriendNameNormalized = null;
					
				final int snFriendHashcode = snFriend.snFriendId.hashCode();
				
				// Get the splitted snFriendName
				snFriendNameSplit = cacheSnFriendNameSplit.get(snFriendHashcode);
				if (snFriendNameSplit == null) {
					snFriendNameSplit = fastSplitSpace(keepLettersAndSpace(StringUtils.stripAccents(snFriendName.toLowerCase())));
					cacheSnFriendNameSplit.put(snFriendHashcode, snFriendNameSplit);
				}
				
				// Get the normalized snFriendName
				snFriendNameNormalized = cacheSnFriendNameNormalized.get(snFriendHashcode);
				if (snFriendNameNormalized == null) {
					// Lower-cased, accent-stripped, then reduced to ASCII letters and spaces; a
					// name with none of these becomes empty.
					snFriendNameNormalized = keepLettersAndSpace(StringUtils.stripAccents(snFriendName.toLowerCase()));
					cacheSnFriendNameNormalized.put(snFriendHashcode, snFriendNameNormalized);
				}
				
				// A candidate scoring HIGHEST_DISTANCE never beats this start value, so it never
				// becomes a match even under a higher limit.
				int minDistance = HIGHEST_DISTANCE;
				Match match = null;
				
				// This inner loop is really dangerous.
				// Code with care.
				while(contactCursor.moveToNext()) {
					// Yields on every contact row, because this loop runs once per friend per
					// contact.
					Thread.yield();
					
					String contactName = contactCursor.getString(INDEX_NAME);
										
					if(TextUtils.isEmpty(contactName)) {
						continue;
					}
					
					long contactId = contactCursor.getLong(INDEX_ID);
					
					int distance = 0;
					
					String[] contactNameSplit = null;
					
					// Again, cache every reusable data
					String contactNameNormalized = cacheContactNameNormalized.get((int) contactId);
					if (contactNameNormalized == null) {
						contactNameNormalized = keepLettersAndSpace(StringUtils.stripAccents(contactName.toLowerCase()));
						cacheContactNameNormalized.put((int) contactId, contactNameNormalized);
					}
					
					distance = distance(snFriendName, snFriendNameSplit, contactName, contactNameSplit, snFriendNameNormalized, contactNameNormalized);
					
					// If distance higher than the limit, skip this contact
					if(distance > mMaxMatchDistance) {
						continue;
					}
					
					// Preserve only the best match
					if(distance < minDistance) {
						minDistance = distance;
						match = new Match(contactId, snFriend, distance, contactCursor.getString(INDEX_NAME));
					}
					
					// Stop immediately, we found the ideal match
					if(distance == 0) {
						break;
					}
				}
				
				if (match != null) {
					if (AppConfig.DEBUG) {
						Log.d("PHONEBOOK", TAG + "Found new match: snFriend=" + snFriendName + ", contactId=" + match.androidContactId + "(" + match.androidContactDisplayName + "), distance=" + match.distance);					
					}
					
					// Check for a previous Match with the same ContactId
					Match previousContactMatch = contactMatches.get((int) match.androidContactId);
					if(previousContactMatch != null) {
						if (AppConfig.DEBUG) {
							Log.d("PHONEBOOK", TAG + "Previous match exists");
						}
						// If the new one is better, replace it
						if(match.distance < previousContactMatch.distance) {
							if (AppConfig.DEBUG) {
								Log.d("PHONEBOOK", TAG + "New match is better: replacing");
							}
							partialMatches.remove(previousContactMatch);
							partialMatches.add(match);
							contactMatches.remove((int) previousContactMatch.androidContactId);
							contactMatches.put((int) match.androidContactId, match);
						} else {
							// Else, keep previous one
							if (AppConfig.DEBUG) {
								Log.d("PHONEBOOK", TAG + "Previous match was better: keeping");
							}
						}
					} else {
						// If no previous one, simply add the current one
						partialMatches.add(match);
						contactMatches.put((int) match.androidContactId, match);
					}
				}
				
				// Rewind before the first contact for the next friend
				contactCursor.moveToPosition(-1);
			}
		} finally {
			if(contactCursor != null) {
				contactCursor.close();
			}
		}
		// Ends at the total friend count, whatever the counter reached.
		matchingProgress.updateProgress(socialNetworkFriends.size());
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "findPartialMatches results:");
		}
		for(Match match : partialMatches) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + match);
			}
		}
	}

	
	
	/**
	 * This method does the actual lookup of the perfect matchs.
	 * This is a really simple and fast call
	 * 
	 * @param socialNetworkFriends
	 * @param res
	 */
	private void findPerfectMatches(ArrayList<SocialNetworkFriend> socialNetworkFriends,
            ArrayList<Match> res,
			Set<Long> alreadyLinkedContacts, HashSet<SocialNetworkFriend> alreadyMatchedFriends) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "Finding perfect matches on " + socialNetworkFriends.size() + " friends");
		}
		
		final int len = socialNetworkFriends.size();
		// With no friends, no query runs and nothing is added.
		if (len == 0) return;
		
		// Fill an array that will be used as a selectionArgs
		final SocialNetworkFriend[] snFriends = socialNetworkFriends.toArray(new SocialNetworkFriend[len]);
		final String[] displayNames = new String[len];
		
		int i = 0;
		for(SocialNetworkFriend snFriend : snFriends) {
			displayNames[i++] = snFriend.displayName;
		}
		
		final Cursor contactCursor = mContactAccess.queryPerfectMatches(alreadyLinkedContacts, displayNames);
		try {
			
			int snFriendCursor = 0;
            long androidContactId;
			int lastMatchIndex = -1;
			
			// Loop on the contacts
			while(contactCursor.moveToNext()) {
				// If we have a match: add to result list and move on to the next friend.
				// Else restart right after the last matched friend.

				final String contactName = contactCursor.getString(INDEX_NAME);
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "contactName=" + contactName);
				}
				
				androidContactId = contactCursor.getLong(INDEX_ID);
				
				boolean endOfFriends = false;
				// Walks friends forward until one has exactly this contact name, case-sensitive,
				// so friends and contact rows must come in the same name order.
				while(!contactName.equals(snFriends[snFriendCursor].displayName)) {
					snFriendCursor++;
					if(snFriendCursor != len) {
						if (AppConfig.DEBUG) {
							Log.d("PHONEBOOK", TAG + "socialNetworkFriend.displayName=" + snFriends[snFriendCursor].displayName);
						}
					} else {
						if (AppConfig.DEBUG) {
							Log.d("PHONEBOOK", TAG + "no perfect match for contactName=" + contactName);
						}
						endOfFriends = true;
						break;
					}
				}
				if (endOfFriends) {
					// On a miss, the scan resumes at the friend after the last matched one;
					// friends up to that one are not tried again for later rows.
					snFriendCursor = lastMatchIndex + 1;
				} else {
					// A perfect match occurred
					lastMatchIndex = snFriendCursor;
					res.add(new Match(androidContactId, snFriends[snFriendCursor], 0, contactName));
					
					alreadyLinkedContacts.add(androidContactId);
					alreadyMatchedFriends.add(snFriends[snFriendCursor]);
						
					// Each friend takes at most one perfect match; a second contact with the same
					// name needs a later friend with that name.
					snFriendCursor++;
					
					// Every friend has been consumed, so the remaining contact rows are not read.
					if(snFriendCursor == len) {
						break;
					}
				}
			}
		} finally {
			if(contactCursor != null) {
				contactCursor.close();
			}
		}
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "findPerfectMatches results:");
		}
		for(Match match : res) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + match);
			}
		}
	}
	
	/**
	 * Compute the distance between 2 strings.
	 * Used to determine if it is a match or not
	 * 
	 * @return	distance, or HIGHEST_DISTANCE if really different
	 */
	private int distance(String snFriendName, String[] snFriendNameSplit,
			String contactName, String[] contactNameSplit, String snFriendNameNormalized, String contactNameNormalized) {
		
		int distance;

		int res = HIGHEST_DISTANCE;
		
		// Quick win
		if (snFriendName.equals(contactName)) {
			res = 0;
		} else {

			// Non-space match (distance = levenshtein distance)
			distance = distanceWithoutSpace(snFriendNameNormalized, contactNameNormalized);
			
			// E.g. "Jon Doe" against "john doe" compares "jondoe" with "johndoe", distance 1.
			if(distance < res) {
				res = distance;
			}

			// Invert snFriend firstname and lastname  (+1)
			if (res > 0) {
				// Inversion costs 1 extra: friend "doe jon" against contact "jon doe" gives 0 + 1
				// = 1. A one-word friend name gives HIGHEST_DISTANCE + 1, which never wins.
				distance = distanceInvertFirstSecondWord(snFriendNameSplit, contactNameNormalized) + 1;
				if(distance < res) {
					res = distance;
				}
				
				// Snfriend have fullname, contact has firstname only  (+3)
				if (res > 0) {
					// Dropping the friend's second part costs 3: "ann baker" against "ann" gives 0
					// + 3 = 3, within the default limit of 4, where the spaceless step gave 5.
					distance = distanceKeepOnlyFirstWordSnFriend(snFriendNameSplit, contactNameNormalized) + 3;
					if(distance < res) {
						res = distance;
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * Levenshtein distance between the two names with their spaces removed
	 * 
	 * @param snFriendName
	 * @param contactName
	 * @return	the distance between the 2
	 */
	private int distanceWithoutSpace(String snFriendName, String contactName) {
		return StringUtils.getLevenshteinDistance(removeSpaces(snFriendName), removeSpaces(contactName));
	}
	
	/**
	 * Compare contactName with snFriendNameSplit[1] + " " + snFriendNameSplit[0]
	 * 
	 * @param snFriendNameSplit		the splitted snFriendName. No need to pass snFriendName.
	 * @param contactName			the contact name
	 * @return						if snFriendNameSplit.length == 1, HIGHEST_DISTANCE.
	 * Else, the distance between the 2.
	 * 
	 */
	private int distanceInvertFirstSecondWord(String[] snFriendNameSplit, String contactName) {
		String snFriendNameInverted = "";
		if (snFriendNameSplit.length < 2) {
				return HIGHEST_DISTANCE;
		}
		
		else {
			// The split comes from the normalized friend name, like contactName. Only the first space splits, so
			// "aaa bbb cc" becomes "bbb cc aaa".
			snFriendNameInverted = snFriendNameSplit[1] + " " + snFriendNameSplit[0];
				return StringUtils.getLevenshteinDistance(snFriendNameInverted, contactName);
		}
				
	}
	
	/**
	 * Compare snFriendNameSplit[0] with contactName
	 * 
	 * @param snFriendNameSplit		the splitted snFriendName. No need to pass snFriendName.
	 * @param contactName			the contact name
	 * @return						if snFriendNameSplit.length == 1, HIGHEST_DISTANCE.
	 * Else, the distance between the 2.
	 */
	private int distanceKeepOnlyFirstWordSnFriend(String[] snFriendNameSplit, String contactName) {
		// A one-word name returns HIGHEST_DISTANCE; the spaceless step already compared the whole
		// name.
		if (snFriendNameSplit.length < 2) {
			return HIGHEST_DISTANCE;
		}
		
		return StringUtils.getLevenshteinDistance(snFriendNameSplit[0], contactName);
	}
	
	/**
	 * This method keeps only ASCII letters and spaces
	 */
	private static String keepLettersAndSpace(String s) {
		StringBuilder res = new StringBuilder(s.length());
		final int len = s.length();
		for(int i = 0; i < len; i++) {
			char c = s.charAt(i);
			// Only ASCII letters and ' ' survive: digits, apostrophes, hyphens, tabs and non-ASCII
			// letters are dropped, e.g. "o'neil 2nd" becomes "oneil nd".
			if(('a' <= c && c <= 'z')
				||	('A' <= c && c <= 'Z')
				||	c == ' ') {
				res.append(c);
			}
		}
		return res.toString();
	}
	
	/**
	 * This method removes all the space in a string
	 */
	private static String removeSpaces(String s) {
		StringBuilder res = new StringBuilder(s.length());
		final int len = s.length();
		for(int i = 0; i < len; i++) {
			char c = s.charAt(i);
			if(c != ' ') {
				res.append(c);
			}
		}
		return res.toString();
	}
	
	/**
	 * Splits the string at its first space only, without the regex
	 * compilation of the built-in split method.
	 * 
	 * @param s	the string to split
	 * @return	If the string was
	 * <ul>
	 * <li>aaa : {"aaa"}
	 * <li>aaa bbb cc : {"aaa", "bbb cc"}
	 * <li>aaa bbb : {"aaa", "bbb"}
	 * <li> : {""}
	 * </ul>
	 * 
	 */
	private static String[] fastSplitSpace(String s) {
		// Leading or repeated spaces stay in the parts: "aaa  bbb" gives {"aaa", " bbb"} and "
		// aaa" gives {"", "aaa"}.
		int space = s.indexOf(' ');
		if(space != -1) {
			return new String[] {s.substring(0, space), s.substring(space + 1)};
		} else {
			return new String[] {s};
		}
	}	
	
}
