package com.dalvato.sync.client.engine.engineserver.comparison;

import com.dalvato.sync.client.engine.engineclient.TSyncItem;

/** The class that describes an item and its conflict status.
 *
 */
public class TComparisonResult {


    /** The resulting item. */
    public TSyncItem Item;

    /** The conflict status for the item. */
    public int ConflictStatus;

}
