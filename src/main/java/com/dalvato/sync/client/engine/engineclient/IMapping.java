package com.dalvato.sync.client.engine.engineclient;

import java.util.Iterator;

/**
 * Provides basic tree methods to manage the mapping database.
 */
public interface IMapping {
    /**
     * Diagnostic function. It displays the different elements it contains.
     */
    void dump();

    /**
     * To load the mappings from the storage support.
     */
    void load();

    /**
     * To save the mappings to the storage support.
     */
    void save();

    /**
     * Adds a new item in the mapping table if it does not exist.
     * 
     * @param syncId
     *            The item to be added.
     */
    void add(TSyncId syncId);

    /**
     * Adds a new item in the mapping table if it does not exist.
     * 
     * @param syncId
     *            The item to be added.
     * @param isModified
     *            <code>true</code> if the item has been modified,
     *            <code>false</code> otherwise.
     */
    void add(TSyncId syncId, boolean isModified);

    /**
     * Delete an item from the mapping table.
     * 
     * @param syncId
     *            The item to be removed.
     */
    void delete(TSyncId syncId);

    /**
     * Delete an item from the mapping table.
     * 
     * @param syncId
     *            The item to be removed.
     * @param isModified
     *            <code>true</code> if the item has been modified,
     *            <code>false</code> otherwise.
     */
    void delete(TSyncId syncId, boolean isModified);

    /**
     * Delete all the item in the mapping table.
     */
    void removeAll();

    /**
     * Removes from the map all of its mappings which value is the one mentioned
     * as a parameter.
     * 
     * @param value
     *            Value in the mapping table.
     */
    void removeWithValue(String value);

    /**
     * Update the item in the mapping table.
     * 
     * @param syncId
     *            The item to be updated.
     */
    void update(TSyncId syncId);

    /**
     * Update the item in the mapping table.
     * 
     * @param syncId
     *            The item to be updated.
     * @param isModified
     *            <code>true</code> if the item has been modified,
     *            <code>false</code> otherwise.
     */
    void update(TSyncId syncId, boolean isModified);

    /**
     * Update the mapping item.
     * 
     * @param key
     *            Key used to retrieve the data inside the table.
     * @param deviceId
     *            Device item id.
     * @param date
     *            Update date.
     * @param updated
     *            Update flag.
     */
    void update(String key, String deviceId, long date, int updated);

    /**
     * Check if the current mapping table is empty
     * 
     * @return <code>true</code> if the database does not contain any item
     *         <code>false</code> otherwise.
     */
    boolean isEmpty();

    /**
     * To set the synid element to its original position in the tree.
     * 
     * @param item
     */
    void setUnchanged(TSyncId item);

    /**
     * To commit and save the changes in the mapping table
     */
    void commit();

    /**
     * To easyly commit and save the changes in the mapping table after an item
     * to prevent saving the mapping table file often.
     */
    void commitIfNeeded();

    /**
     * To commit and save the changes only for a given item.
     * 
     * @param key
     *            The item being changed.
     */
    void commit(String key);

    /**
     * Get a sync item from the mapping table.
     * 
     * @param key
     *            String identifying the item to be retrieved.
     */
    TSyncId get(String key);

    String getItemIdWithSyncId(String syncId);

    TSyncId getAndRemove(String key);

    long getLastStartSyncDate();

    long getLastEndSyncDate();

    void setLastStartSyncDate(long date);

    void setLastEndSyncDate(long date);

    /**
     * Lets a caller test a key before calling get, since this interface does not define what get
     * returns for a missing key.
     */
    boolean exist(String key);

    /**
     * Returns a raw Iterator with no declared element type, so the caller has to cast each
     * element. A wrong cast fails only at run time, with ClassCastException.
     */
    public Iterator getLastEntries();

}
