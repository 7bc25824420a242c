package com.dalvato.service.rcs;

/**
 * One list of the user's XCAP resource lists: its id (1 buddies "rcs", 2 blocked, 3 revoked) and
 * its entries.
 */
public class TListEntry {

	/** List id: 1 buddy list, 2 blocked list, 3 revoked list */
	public long Id;

	public TRlsEntries Entries;

	/**
	 * @return the slot (0..2) of a list id in the 3-slot array of lists, ids 1..3 in order
	 */
	public static int getListPos(long a_ListId) {
		return (int) a_ListId - 1;
	}
}
