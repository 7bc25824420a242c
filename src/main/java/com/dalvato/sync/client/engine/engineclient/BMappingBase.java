package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The BMappingBase class stands as a base class for all the mappings really
 * used and that are used as parameters to mGeneric_Sync services.
 * 
 * The role of the generic sync engine is not to interpret in any way the
 * mappings. It just passes to the connectors dedicated implementations of the
 * mappings for the latter to be able to self initialize properly.
 * <p>
 * All custom attributes of the mappings are only used by the connectors.
 * <p>
 * Mappings are really the bridge actually enabling the engine to be totally
 * isolated from the data representation of connectors.
 */
abstract public class BMappingBase implements IMapping {
  protected long _lastStartSyncDate;
  protected long _lastEndSyncDate;

  protected boolean mModeServer;
  /**
   * Starts true, and nothing in this class ever sets it to false.
   */
  protected boolean _empty = true;

  /**
   * _syncIdsMap is emptied in two ways: getAndRemove takes single entries out, and getLastEntries
   * hands out whatever is left and then drops the whole map.
   */
  protected HashMap _syncIdsMap;
  /**
   * _syncIds buffers pending operations keyed by TSyncId._id until commit(String) applies them. It
   * holds at most one entry per id.
   */
  protected HashMap _syncIds = new HashMap();

  protected String mDbId;

  /**
   * Constructor.
   * 
   * @param a_bServer true in server mode
   */
  public BMappingBase(Object a_Context, int a_DbId, boolean a_bServer) {
    // The database id is kept as its decimal string, so 3 is stored as "3".
    mDbId = Integer.toString(a_DbId);
    mModeServer = a_bServer;
  }

  /**
   * Returns a {@link Iterator} of the missing entries.
   * 
   * @return The last entries.
   */
  public Iterator getLastEntries() {
    Iterator iterator = null;
    // Returns null both when there is no map and when the map is empty. The map is dropped once
    // the iterator is taken, so a second call returns null and later getAndRemove calls find
    // nothing. The iterator still walks the entries that were in the map.
    if (_syncIdsMap != null && _syncIdsMap.size() != 0) {
      iterator = _syncIdsMap.values().iterator();
      _syncIdsMap = null;
    }
    return iterator;
  }

  /**
   * Returns the synchronization start date for the mapping.
   * 
   * @return The synchronization start date.
   */
  public long getLastStartSyncDate() {
    return _lastStartSyncDate;
  }

  /**
   * Returns the synchronization end date for the mapping.
   * 
   * @return The synchronization end date.
   */
  public long getLastEndSyncDate() {
    return _lastEndSyncDate;
  }

  /**
   * Sets the last start synchronization date for the mapping.
   * 
   * @param a_LastStartSyncDate The last start synchronization date to set.
   */
  public void setLastStartSyncDate(long a_LastStartSyncDate) {
    _lastStartSyncDate = a_LastStartSyncDate;
  }

  /**
   * Sets the last end synchronization date for the mapping.
   * 
   * @param a_LastEndSyncDate The last end synchronization date to set.
   */
  public void setLastEndSyncDate(long a_LastEndSyncDate) {
    _lastEndSyncDate = a_LastEndSyncDate;
  }

  /**
   * Verifies if this mapping has valid data.
   * 
   * @return True if the mapping is empty.
   */
  public boolean isEmpty() {
    return _empty;
  }

  /**
   * Adds a new synchronization id to the mapping.
   * 
   * @param a_SyncId The synchronization {@link TSyncId} to add. a_SyncId
   *        is not taken into account when doing normal synchronization. The id
   *        is taken into account when the mapping is commited. This behavior is
   *        useful for undoing synchronization.
   * @param a_Buffered During the commit phase, the state is checked to place
   *        the id in the correct buffer and still be able to undo this commit.
   *        If the boolean is true, the id is automatically put inside the
   *        correct buffer.
   */
  public void add(TSyncId a_SyncId, boolean a_Buffered) {
    if (a_Buffered) {
      // A buffered call only stores the entry and applies nothing. A later buffered call for the
      // same id replaces it, so only the last operation on an id reaches commit. What commit does
      // depends on the entry's state, not on which method buffered it.
      _syncIds.put(a_SyncId._id, a_SyncId);
      if (AppConfig.DEBUG) {
        AndroidDBLogger.debug("addSyncInf() - Buffered, Add Id = " + a_SyncId.getId()
            + " Hash code = " + a_SyncId.getHashcode());
      }
    } else {
      // An unbuffered call is applied to the mapping at once.
      add(a_SyncId);
    }
  }

  /**
   * Returns a unique id {@link TSyncId}.
   * 
   * @param a_Id The unique id name.
   * @return The unique id {@link TSyncId}.
   */
  public TSyncId get(String a_Id) {
    return _syncIds == null ? null : (TSyncId) _syncIds.get(a_Id);
  }

  /**
   * Removes a {@link TSyncId} from the synchronization buffers.
   * 
   * @param a_SyncId The {@link TSyncId} to remove.
   * @return The removed {@link TSyncId}.
   */
  public TSyncId getAndRemove(String a_SyncId) {
    // This removes from the remaining-entries map, not from the commit buffer, so the entry taken
    // here is left out of getLastEntries. It returns null once getLastEntries has run.
    return _syncIdsMap == null ? null : (TSyncId) _syncIdsMap.remove(a_SyncId);
  }

  /**
   * Deletes a synchronization id.
   * 
   * @param a_SyncId The synchronization {@link TSyncId} to delete.
   * @param a_Buffered During the commit phase, the state is checked to place
   *        the id in the correct buffer and still be able to undo this commit.
   *        If the boolean is true, the id is automatically put inside the
   *        correct buffer.
   */
  public void delete(TSyncId a_SyncId, boolean a_Buffered) {
    if (a_Buffered) {
      _syncIds.put(a_SyncId._id, a_SyncId);
      if (AppConfig.DEBUG) {
        AndroidDBLogger.debug("BMapping - delete() - Buffered, Delete Id = "
            + a_SyncId.getId() + " Hash code = " + a_SyncId.getHashcode());
      }
    } else {
      delete(a_SyncId);
    }
  }

  /**
   * Updates a synchronization id.
   * 
   * @param a_SyncId The synchronization {@link TSyncId} to update.
   * @param a_Buffered During the commit phase, the state is checked to place
   *        the id in the correct buffer and still be able to undo this commit.
   *        If the boolean is true, the id is automatically put inside the
   *        correct buffer.
   */
  public void update(TSyncId a_SyncId, boolean a_Buffered) {
    if (a_Buffered) {
      _syncIds.put(a_SyncId._id, a_SyncId);
      if (AppConfig.DEBUG) {
        AndroidDBLogger.debug("BMapping - update() - Buffered, Update Id = "
            + a_SyncId.getId() + " Hash code = " + a_SyncId.getHashcode());
      }
    } else {
      update(a_SyncId);
    }
  }

  /**
   * Updates a synchronization id.
   * 
   * @param a_SyncId The synchronization {@link TSyncId} to update.
   */
  public void update(TSyncId a_SyncId) {
    // The hash code is narrowed with an int cast before it reaches the four-argument update.
    update(a_SyncId.getId(), a_SyncId.mSyncId, (int) a_SyncId.getHashcode(), a_SyncId
        .getStatus());
  }

  /**
   * Sets the unmodified part of the given {@link TSyncId} to the given value to
   * enable the commit of the mapping later.
   * 
   * When commiting a mapping, right after undertaking one of the
   * delete/update/add operations, the engine is able to update the content of
   * the mapping pairs that have been specified at that time. Pairs not
   * specified are not modified. This is particularly useful for synchronization
   * engines that we wish to be cooperative.
   * 
   * <p>
   * Example :
   * <ul>
   * <li>The local and the remote databases are (SLOW SYNC) synchronized :
   * remote {12345:{1,1,ABC},23456:{}} local{ABC:{1,1,12345},DEF:{}}</li>
   * <li>the server sends : {&lt;delete 23456/&gt;,&lt;update 1234/&gt;}</li>
   * <li>the client sends : {&lt;add DEF/&gt;}</li>
   * </ul>
   * Then the update transforms the two mapping into : remote
   * {12345:{1,1,ABC}} local{ABC:{1,1,12345},DEF:{}}
   * </p>
   * 
   * <p>
   * The "setUnchanged" enables later to the SyncClient to commit all the
   * mappings together. So on the local side, if some other attributes are Ok is
   * the second example (to be set "unchanged"), then the mapping will be
   * updated to :
   * 
   * local: {ABC:{1,1,12345}}
   * <p>
   * Note that the client will only push the mapping when the sync will
   * terminate. And it will (uselessly) push the local mapping
   * {ABC:{1,1,12345}} to the server. That mapping could be declared unchanged
   * as well. Then if ever the sync terminates with the server no changes to
   * push nor the client, the mapping will be just commited like for the remote
   * side without the server exchanging.
   * </p>
   * 
   * @param a_SyncId The {@link TSyncId} to set unchanged.
   */
  public void setUnchanged(TSyncId a_SyncId) {
    // Do nothing : to be overrriden.
  }

  /**
   * Commits the buffered synchronization id stored under the given id,
   * according to its state (1 add, 2 update, 3 delete).
   * 
   * @param a_Id The id of the buffered synchronization id.
   */
  public void commit(String a_Id) {
    if (AppConfig.DEBUG) {
      AndroidDBLogger.debug("BMapping, commit() - Id = " + a_Id);
    }
    // A null or empty id is ignored without logging.
    if (a_Id == null || a_Id.length() == 0) {
      return;
    }
    // The entry is removed before dispatch, so each buffered entry commits at most once. A second
    // commit for the same id only logs.
    TSyncId oSyncId = (TSyncId) _syncIds.remove(a_Id);
    if (oSyncId == null) {
      if (AppConfig.DEBUG) {
        AndroidDBLogger.debug("BMapping, commit() - Id = " + a_Id + "doesn't exist");
      }
    } else {
      // State 1 adds, 2 updates and 3 deletes. Any other state is dropped: the entry is already
      // out of the buffer and nothing is applied.
      switch (oSyncId._state) {
      case 1:
        add(oSyncId);
        break;
      case 2:
        update(oSyncId);
        break;
      case 3:
        delete(oSyncId);
        break;
      default:
        if (AppConfig.DEBUG) {
          AndroidDBLogger.debug("BMapping, commit() - unknown state");
        }
        break;
      }
    }
  }
  
  /**
   * Do commit if needed.
   */
  public void commitIfNeeded() {
    // Do nothing
  }
}
