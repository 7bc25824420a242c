/*
 * Runs one client sync at a time through a BSyncManager, either on the caller's thread or on a
 * low-priority background thread. newInstance creates the shared instance that getInstance
 * returns, and the static _syncInfos and _isSyncing are shared with the static helpers. start
 * records the factory, event sink and flags, then launchSync builds the manager, resumes or
 * initializes it, counts changes, may end early, and calls synchronise, looping again while the
 * server suspends. _count, kept by the synchronized incCount and decCount, limits how many starts
 * are pending, and every return of launchSync lowers it.
 */
package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.utils.BSyncDBLogger;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class SyncLauncher implements Runnable
{
    /**
     * Null until newInstance is called; each later call replaces it.
     */
    private static SyncLauncher _instance;
    /**
     * Set true by start just before launching and cleared on each return of launchSync; it stays
     * true while the loop restarts after a server suspension.
     */
    private static boolean _isSyncing;
    /**
     * Static, so every newInstance call overwrites it for the static helpers too.
     */
    private static BSyncInfos _syncInfos;
    private Thread _thread;
    private ISyncEvent _syncEvent;
    private IConnectorFactory _connectorFactory;
    private int _flags;
    /**
     * Number of accepted starts whose launchSync has not yet returned.
     */
    private int _count;
    /**
     * Non-null only during a sync; every return of launchSync sets it back to null.
     */
    private BSyncManager _syncManager;
    /**
     * -1 means the next pass of launchSync must build and set up a new manager; otherwise it holds
     * the change total summed by checkNumberOfChanges.
     */
    private int _numberOfChanges;
    /**
     * True when at least one database asked to sync even with zero changes, which overrides
     * STOP_IF_NO_CHANGES.
     */
    private boolean _refreshIfEmptyChanges;
    
    /***************************
     * Bit flags for the start * 
     ***************************/
    
    /** No flag set **/
    public static final int NOTHING = 0x0000;
    /** Force the Sync Manager to resume the last suspended sync */
    public static final int FORCE_RESUME = 0x0001;
    /** ask the sync manager to stop at the beginning of the sync if there are no changes */
    public static final int STOP_IF_NO_CHANGES = 0x0002;
    /** Run the sync in the calling thread instead of a new one */
    public static final int NO_THREAD = 0x0004;
    /** do not save the suspend infos **/
    public static final int NO_SUSPEND = 0x0008;
    
    public static SyncLauncher getInstance()
    {
        return _instance;
    }
    
    public static void newInstance(BSyncInfos a_SyncInfos)
    {
        _instance = new SyncLauncher(a_SyncInfos);
    }
    
    private SyncLauncher(BSyncInfos a_SyncInfos)
    {
        _syncInfos = a_SyncInfos;
        _thread = null;
        _numberOfChanges = -1;
    }
    
    public static void removeSuspendedInfos(IConnectorFactory a_ConnectorFactory)
    {
        BSyncManager.removeSuspendedInfos(a_ConnectorFactory, _syncInfos);
    }
    
    /**
     * While a sync runs, asks the live manager whether the client suspended it; otherwise builds a
     * throwaway manager with no factory or event sink to read the saved suspend state from
     * _syncInfos.
     */
    public static boolean isSuspended()
    {
        if (_isSyncing && getInstance()._syncManager != null)
            return getInstance()._syncManager.isSuspendedByClient();
        else
        {
            BSyncManager m = new BSyncManager(null, null, _syncInfos);
            return m.isSuspended();
        }
    }
    
    public int resume(IConnectorFactory a_ConnectorFactory, ISyncEvent a_SyncEvent, int a_Flags)
    {
        // Adding FORCE_RESUME makes launchSync call resume with the saved connector parameters
        // instead of initialize.
        return start(a_ConnectorFactory, a_SyncEvent, a_Flags|FORCE_RESUME); 
    }

    /**
     * Returns the launchSync result when NO_THREAD is set; otherwise 0 once the thread is started,
     * or SYNC_ALREADY_STARTED when too many starts are pending.
     */
    public int start(IConnectorFactory a_ConnectorFactory, ISyncEvent a_SyncEvent, int a_Flags)
    {
        int ret;
        // NO_THREAD waits for any running sync thread, then runs the sync now and returns its
        // result, without the _count check below.
        if ((a_Flags&NO_THREAD) > 0)
        {
            // With Integer.MAX_VALUE as the limit the check always passes, so the count still
            // rises and the decCount in launchSync balances it.
            incCount(Integer.MAX_VALUE);
            waitEndSync();
            _syncEvent = a_SyncEvent;
            _connectorFactory = a_ConnectorFactory;
            _flags = a_Flags;
            _isSyncing = true;
            ret = launchSync();
        }
        else
        {
            // incCount(1) accepts while _count is 0 or 1: with one sync running the count goes
            // from 1 to 2 and this call then waits for it, but with two pending a third call is
            // refused.
            if (!incCount(1))
                ret = CLIENTENUM.RetCode.SYNC_ALREADY_STARTED;
            else
            {
                // Joins the previous sync thread first, so the fields below are not swapped under
                // a running sync.
                waitEndSync();
                _syncEvent = a_SyncEvent;
                _connectorFactory = a_ConnectorFactory;
                _flags = a_Flags;
                _isSyncing = true;
                // The fields are set before the thread starts, so the new thread sees them when
                // run calls launchSync.
                _thread = new Thread(this);
                _thread.setPriority(Thread.MIN_PRIORITY);
                _thread.start();
                ret = 0;
            }
        }
        return ret;
    }
    
    /**
     * Increments only when _count is at most a_Max; synchronized so starts from several threads
     * read and bump the count together.
     */
    private synchronized boolean incCount(int a_Max)
    {
        if (_count > a_Max)
            return false;
        _count++;
        return true;
    }
    
    private synchronized void decCount()
    {
        _count--;
    }
    
    /**
     * Does nothing when no manager exists; failures from the manager are swallowed and only logged
     * in debug builds.
     */
    public void stop(boolean a_ForceCloseConnection)
    {
        if (_syncManager != null)
        {
            try
            {
                _syncManager.stop(a_ForceCloseConnection);
            }
            catch (Throwable e)
            {
                if (AppConfig.DEBUG)
                {
                    BSyncDBLogger.error(e);
                }
            }
        }
    }
    
    /**
     * Counts the databases that getDbIds returns, 0 when it returns null, and resets the change
     * total to 0 as a side effect.
     */
    private int getPimDbCount()
    {
        _numberOfChanges = 0;
        int nbDb = 0;
        int[] ids = getDbIds();
        if (ids != null)
        {
            for (int i=0;i<ids.length;i++)
            {
                nbDb++;
            }
        }
        return nbDb;
    }
    
    /**
     * Returns the list of the sync DBs ids, not including the tasks 2001 and 2002.
     * 
     * @return the DBs ids
     */
    private int[] getDbIds()
    {
        int[] dbIds = null;
        Vector dbIdsList = new Vector();
        // Collects DbId values boxed into Integers; returns null rather than an empty array when
        // no database qualifies.
        Iterator it = _syncInfos.getLastSyncInfos().getDatabases();
        if (it != null && it.hasNext())
        {
            while (it.hasNext())
            {
                TDataBaseParameters dbParam = (TDataBaseParameters)it.next();
                // Exclude the DBs of tasks 2001 and 2002
                if (dbParam.nSyncTask != PARSERENUM.SyncMode.SERVER_GET_ITEMS && dbParam.nSyncTask != PARSERENUM.SyncMode.SERVER_GET_NUMBER_OF_CHANGES)
                {
                    dbIdsList.addElement(dbParam.DbId);
                }
            }
            if (dbIdsList.size() > 0)
            {
                dbIds = new int[dbIdsList.size()];
                int idx = 0;
                Enumeration e = dbIdsList.elements();
                while (e.hasMoreElements())
                {
                    dbIds[idx++] = ((Integer)e.nextElement()).intValue();
                }
            }
        }
        return dbIds;
    }
    
    /**
     * Counts pending changes of one database outside a sync, with "SYNC" false and optional UI
     * parameters; returns -1 when opening or counting throws, and closes the data manager with
     * action 2 whenever it was created.
     */
    public static int getNumberOfChanges(Object a_Context, IConnectorFactory a_ConnectorFactory, Object a_ConnectorParameters, int a_DbId)
    {
        int err = 0;
        BDataManager dataManager = null;
        HashMap connectorParameters = new HashMap();
        connectorParameters.put("SYNC", Boolean.valueOf(false));
        if (a_ConnectorParameters != null)
        {
            connectorParameters.put("UI", a_ConnectorParameters);
        }
        try
        {
            dataManager = new BDataManager(a_ConnectorFactory, null, false, a_DbId, connectorParameters, null, null, a_Context);
            dataManager.open(PARSERENUM.SyncMode.CLIENT_2WAY_SYNC, false);
            dataManager.checkModifications(false);
            err = dataManager.getItemsChanges();
        }
        catch (Exception e)
        {
            if (AppConfig.DEBUG)
            {
                BSyncDBLogger.error(e);
            }
            err = -1;
        }
        if (dataManager != null)
        {
            dataManager.close(2, null, null, null);
        }
        return err;
    }
    
    /**
     * Sums the per-database counts from the manager into _numberOfChanges and emits one
     * NUMBER_OF_CHANGES event per database; the same TSyncInf is reused, its ItemCount overwritten
     * for each event.
     */
    private void checkNumberOfChanges()
    {
        _numberOfChanges = 0;
        int[] ids = _syncManager.getDbIds();
        if (ids != null)
        {
            TSyncInf si = new TSyncInf();
            for (int i=0;i<ids.length;i++)
            {
                si.ItemCount = _syncManager.getNumberOfChanges(ids[i]);
                _numberOfChanges += si.ItemCount;
                if (_syncEvent != null)
                {
                    _syncEvent.event(CLIENTENUM.SyncState.NUMBER_OF_CHANGES, ids[i], si);
                }
            }
        }
    }
    
    /**
     * Stops at the first database whose refreshIfEmptyChanges is true; stays false when the
     * manager has no ids.
     */
    private void checkRefreshIfEmptyChanges()
    {
        _refreshIfEmptyChanges = false;
        int[] ids = _syncManager.getDbIds();
        if (ids != null)
        {
            boolean b;
            for (int i=0;i<ids.length;i++)
            {
                b = _syncManager.refreshIfEmptyChanges(ids[i]);
                if (b)
                {
                    _refreshIfEmptyChanges = b;
                    return;
                }
            }
        }
    }
    
    /**
     * Each return path clears _isSyncing, resets _syncManager and _numberOfChanges, calls decCount
     * and emits END or SUSPENDED when an event sink exists; only a server suspension loops again.
     */
    private int launchSync()
    {
        while (true)
        {
            // The server-suspension branch resets _numberOfChanges, so every pass of the loop
            // comes through here and builds a fresh manager.
            if (_numberOfChanges == -1 || _syncManager == null)
            {
                if (_syncEvent != null)
                {
                    _syncEvent.event(CLIENTENUM.SyncState.INITIALIZING, 0, null);
                    // getPimDbCount runs only when there is an event sink.
                    _syncEvent.event(CLIENTENUM.SyncState.INIT_STAGE_COUNT, getPimDbCount(), null);
                }
                _syncManager = new BSyncManager(_connectorFactory, _syncEvent, _syncInfos);
                if ((_flags&NO_SUSPEND) > 0)
                {
                    _syncManager.setSaveSuspendInfos(false);
                }
                if ((_flags&FORCE_RESUME) > 0)
                {
                    if (AppConfig.DEBUG)
                    {
                        BSyncDBLogger.debug("previous sync was stopped, so resume the sync");
                    }
                    // set SUSPEND ConnectorParameters of the Suspended databases
                    Iterator it = _syncInfos.getLastSyncInfos().getDatabases();
                    // Keyed by RemoteName; entries with a null name or null parameters are
                    // skipped, which also keeps Hashtable.put from throwing on null.
                    Hashtable connectorParameters = new Hashtable(_syncInfos.getLastSyncInfos().getNbDatabases());
                    TDataBaseParameters dbParams;
                    while (it.hasNext())
                    {
                        dbParams = (TDataBaseParameters)it.next();
                        if (dbParams != null && dbParams.RemoteName != null && dbParams.ConnectorParameters != null)
                        {
                            connectorParameters.put(dbParams.RemoteName, dbParams.ConnectorParameters);
                        }
                    }
                    _syncManager.resume(connectorParameters);
                }
                else
                {
                    _syncManager.initialize();
                }
                // Counting changes comes after resume or initialize, as it reads the database ids
                // from the new manager.
                checkNumberOfChanges();
                checkRefreshIfEmptyChanges();
                // A client suspend seen during setup ends the run with STOPPED, which is also
                // stored as the last sync error.
                if (_syncManager.isSuspendedByClient())
                {
                    _syncInfos.getLastSyncInfos().setLastSyncError(CLIENTENUM.RetCode.STOPPED);
                    if (_syncEvent != null)
                    {
                        _syncEvent.event(CLIENTENUM.SyncState.SUSPENDED, CLIENTENUM.RetCode.STOPPED, null);
                    }
                    _isSyncing = false;
                    _syncManager = null;
                    _numberOfChanges = -1;
                    decCount();
                    return CLIENTENUM.RetCode.STOPPED; 
                }
                // Example: two databases with 0 changes each, no refresh request and
                // STOP_IF_NO_CHANGES set end here with NO_ITEM; if either asks for a refresh the
                // sync goes on.
                if (!_refreshIfEmptyChanges && _numberOfChanges == 0 && (_flags&STOP_IF_NO_CHANGES) > 0)
                {
                    _syncManager = null;
                    _numberOfChanges = -1;
                    if (_syncEvent != null)
                    {
                        _syncEvent.event(CLIENTENUM.SyncState.END, CLIENTENUM.RetCode.NO_ITEM, null);
                    }
                    _isSyncing = false;
                    decCount();
                    return CLIENTENUM.RetCode.NO_ITEM;
                }
                if (_syncEvent != null)
                {
                    // The event sink can veto the sync by returning false, which ends the run as
                    // NO_ITEM.
                    boolean b = _syncEvent.event(CLIENTENUM.SyncState.START_SYNC, _flags, null);
                    if (!b)
                    {
                        _syncManager = null;
                        _numberOfChanges = -1;
                        if (_syncEvent != null)
                        {
                            _syncEvent.event(CLIENTENUM.SyncState.END, CLIENTENUM.RetCode.NO_ITEM, null);
                        }
                        _isSyncing = false;
                        decCount();
                        return CLIENTENUM.RetCode.NO_ITEM;
                    }
                }
            }
            int ret = _syncManager.synchronise();
            // A server suspension keeps the run alive: _count and _isSyncing stay as they are, and
            // the next pass resumes with FORCE_RESUME.
            if (_syncManager.isSuspendedByServer())
            {
                _flags |= FORCE_RESUME;
                _numberOfChanges = -1;
                continue;
            }
            else
            {
                // State is cleared before the END or SUSPENDED event, so isSyncing reads false
                // while it is handled.
                _isSyncing = false;
                _numberOfChanges = -1;
                decCount();
                // Still suspended after synchronise, other than by the server: reported as
                // SUSPENDED with the synchronise result.
                if (_syncManager.isSuspended())
                {    
                    _syncManager = null;
                    if (_syncEvent != null)
                    {
                        _syncEvent.event(CLIENTENUM.SyncState.SUSPENDED, ret, null);
                    }
                    return ret;
                }
                else
                {
                    _syncManager = null;
                    if (_syncEvent != null)
                    {
                        _syncEvent.event(CLIENTENUM.SyncState.END, ret, null);
                    }
                    return ret;
                }
            }
        }
    }
    
    /**
     * Thread entry; the result is dropped and reaches the caller only through the END or SUSPENDED
     * events.
     */
    public void run()
    {
        launchSync();
    }
    
    /**
     * Makes the next pass of launchSync rebuild and set up the manager.
     */
    public void resetNumberOfChanges()
    {
        _numberOfChanges = -1;
    }
    
    public boolean isSyncing()
    {
        return _isSyncing;
    }
    
    /**
     * No-op when no sync thread is recorded, and NO_THREAD runs never record one; _thread is
     * cleared even if join is interrupted.
     */
    public void waitEndSync()
    {
        if (_thread != null)
        {
            try
            {
                _thread.join();
            }
            catch (Exception e)
            {
                if (AppConfig.DEBUG)
                {
                    BSyncDBLogger.error(e);
                }
            }
            _thread = null;
        }
    }
}
