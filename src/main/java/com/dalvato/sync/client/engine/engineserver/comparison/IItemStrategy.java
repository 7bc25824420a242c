package com.dalvato.sync.client.engine.engineserver.comparison;

import com.dalvato.sync.client.engine.engineclient.TSyncItem;

import java.util.List;

/*
 * The strategy to validate, compare and merge sync items.
 */
public interface IItemStrategy {

    /**
     * Validate a collection of client items.
     * @param a_Items List of client items to validate.
     * @return Validation codes for the input items.
     */
    int[] validate(List<TSyncItem> a_Items);


    /**
     * Returns the server items
     * that were not matched by any of the client items.
     * @return the remaining server items.
     */
    TSyncItem[] getRemainingServerItems();


    /**
     * Compare one client object with
     * a list of server objects.
     * @param a_Status The status of the input items.
     * @param a_ClientItem Data from the client.
     * @param a_ServerItems Array of server data pieces,
     *        candidates for the client item.
     * @return The comparison result.
     */
    BComparisonResult compare(int a_Status,
            TSyncItem a_ClientItem, TSyncItem[] a_ServerItems);

    /**
     * Resolve a conflict between a client item and a server item.
     * @param a_ClientItem Client item.
     * @param a_ServerItem Server item, can be null.
     * @param a_ConflictRule The rule to apply in case of conflict.
     * @return The resulting item.
     */
    TSyncItem resolveConflict(TSyncItem a_ClientItem, TSyncItem a_ServerItem,
            int a_ConflictRule);

    /**
     * Set the shift time between the server clock and the client
     * one, and the rule to apply in case of conflict.
     * @param a_conflictRule The rule applied in case of conflict.
     * @param a_shiftTime The shift time between the client and the server clock.
     */
    void setShiftTimeAndConflictRule(int a_conflictRule, long a_shiftTime);
}
