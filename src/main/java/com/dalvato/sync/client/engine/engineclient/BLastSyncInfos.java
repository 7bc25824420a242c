package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.sync.client.provider.SyncProvider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * First-sync flags are persisted through the stream methods of the base class, and last-sync
 * history through SyncProvider. _databases holds the current run; _lastSyncDatabases holds its
 * summarized copy.
 */
public class BLastSyncInfos extends BPersistentObject {
	private static final String OBJECT_ID = "lastsyncinfos";

	private long _lastSyncDate;
	private long _lastSyncDuration;
	private int _lastSyncType;
	private boolean _lastSyncAuto;
	private int _lastSyncError;
	private int _lastSyncSize;
	private ArrayList _lastSyncDatabases = new ArrayList();
	private Object _context;
	private long _id;
	private HashMap mFirstSync = new HashMap();
	private boolean mHasChanged;
	private ArrayList _databases;

	public BLastSyncInfos(Object a_Parameter) {
		super(a_Parameter);
		_context = a_Parameter;
		_id = -1;
	}

	@Override
	public void clean() {
		SyncProvider.cleanHistory(_context);
		super.clean();
	}

	@Override
	public void load() {
		// History values overwrite the fields only when a history exists. Otherwise the fields
		// keep their current values.
		super.load();
		SyncProvider.TVoxSyncHistory history = SyncProvider.loadHistory(_context);
		if (history != null) {
			_lastSyncDate = history.Date;
			_lastSyncDuration = history.Duration;
			_lastSyncType = history.Type;
			_lastSyncAuto = history.SyncAuto;
			_lastSyncError = history.Error;
			_lastSyncSize = history.Size;
			_lastSyncDatabases = history.Databases;
		}
	}

	@Override
	public void save() {
		super.save();
		// mHasChanged is passed along but never reset here.
		SyncProvider.saveHistory(_context, _id, _lastSyncDate, _lastSyncDuration, _lastSyncType, _lastSyncAuto, _lastSyncError, _lastSyncSize, _lastSyncDatabases, mHasChanged);
	}

	/**
	 * Defines the first sync flag of a database and saves it if it changed.
	 * 
	 * @param a_DbId
	 * @param a_FirstSync
	 */
	public void setFirstSync(int a_DbId, boolean a_FirstSync) {
		// Only the base object is saved here, and only when the flag for this id is new or
		// different.
		Boolean temp = (Boolean) mFirstSync.get(a_DbId);
		if (temp != null) {
			if (temp.booleanValue() != a_FirstSync) {
				mFirstSync.put(a_DbId, a_FirstSync);
				_hasChanged = true;
				super.save();
			}
		}
		else {
			mFirstSync.put(a_DbId, a_FirstSync);
			_hasChanged = true;
			super.save();
		}
	}

	/**
	 * Gets the first sync flag of a database.
	 * 
	 * @param a_DbId
	 * @return the flag, null if not set
	 */
	public Boolean getFirstSync(int a_DbId) {
		return (Boolean) mFirstSync.get(a_DbId);
	}

	/**
	 * Read BLastSyncInfos from given InputStream
	 * 
	 * @param a_DataInputStream the InputStream
	 * @throws IOException
	 */
	@Override
	public void readInfosFromInputStream(DataInputStream a_DataInputStream) throws IOException {
		Integer key;
		Boolean value;
		int size;

		// Format: an int count, then that many (int id, boolean flag) pairs, matching
		// writeInfosToOutputStream. Entries are merged into the map, which is not cleared first.
		size = a_DataInputStream.readInt();
		for (int i = 0; i < size; i++) {
			key = a_DataInputStream.readInt();
			value = a_DataInputStream.readBoolean();
			mFirstSync.put(key, value);
		}
	}

	/**
	 * Write the BLastSyncInfos in the given OutputStream.
	 * 
	 * @param a_DataOutputStream the OutputStream
	 * @throws IOException
	 */
	@Override
	public void writeInfosToOutputStream(DataOutputStream a_DataOutputStream) throws IOException {
		Iterator entries = mFirstSync.entrySet().iterator();
		// HashMap order is unspecified, and the reader does not depend on it.
		a_DataOutputStream.writeInt(mFirstSync.size());
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();
			a_DataOutputStream.writeInt((Integer) entry.getKey());
			a_DataOutputStream.writeBoolean((Boolean) entry.getValue());
		}
	}

	/**
	 * Define the default values
	 */
	@Override
	public void setDefaultValues() {
	}

	/**
	 * Get the object ID
	 * 
	 * @return the ID
	 */
	@Override
	public String getObjectId() {
		return OBJECT_ID;
	}

	/**
	 * Get last sync size
	 * 
	 * @return the last sync size
	 */
	public int getLastSyncSize() {
		return _lastSyncSize;
	}

	/**
	 * Set last Sync size
	 * 
	 * @param a_Size - size to set
	 */
	public void setLastSyncSize(int a_Size) {
		if (_lastSyncSize != a_Size) {
			_lastSyncSize = a_Size;
			mHasChanged = true;
		}
	}

	/**
	 * Get last sync duration
	 * 
	 * @return the last sync duration
	 */
	public long getLastSyncDuration() {
		return _lastSyncDuration;
	}

	/**
	 * Set last Sync Duration
	 * 
	 * @param a_Duration - duration to set
	 */
	public void setLastSyncDuration(long a_Duration) {
		if (_lastSyncDuration != a_Duration) {
			_lastSyncDuration = a_Duration;
			mHasChanged = true;
		}
	}

	/**
	 * Set last Sync error
	 * 
	 * @param a_Error - error to set
	 */
	public void setLastSyncError(int a_Error) {
		if (_lastSyncError != a_Error) {
			_lastSyncError = a_Error;
			mHasChanged = true;
		}
	}

	/**
	 * Get last sync error
	 * 
	 * @return last sync error set
	 */
	public int getLastSyncError() {
		return _lastSyncError;
	}

	/**
	 * Set last sync type
	 * 
	 * @param a_Type - type to set <ul>
	 *                 <li>0 if backup</li>
	 *                 <li>1 if restore</li></ul>
	 */
	public void setLastSyncType(int a_Type) {
		if (_lastSyncType != a_Type) {
			_lastSyncType = a_Type;
			mHasChanged = true;
		}
	}

	/**
	 * Get last sync type
	 * 
	 * @return last sync type set
	 */
	public int getLastSyncType() {
		return _lastSyncType;
	}

	/**
	 * Set if last sync have been lauched automatically
	 * 
	 * @param a_SyncAuto true if sync is auto. false if it's not.
	 */
	public void setLastSyncAuto(boolean a_SyncAuto) {
		_lastSyncAuto = a_SyncAuto;
	}

	/**
	 * Know if there is the last sync have been lauched automatically
	 * 
	 * @return true if last sync have been luched auto. false if not
	 */
	public boolean isLastSyncAuto() {
		return _lastSyncAuto;
	}

	/**
	 * Set last sync date
	 * 
	 * @param a_Date date to set
	 */
	public void setLastSyncDate(long a_Date) {
		if (_lastSyncDate != a_Date) {
			_lastSyncDate = a_Date;
			mHasChanged = true;
		}
	}

	/**
	 * Get last sync Date set as a long
	 * 
	 * @return date as a java long
	 */
	public long getLastSyncDate() {
		return _lastSyncDate;
	}

	/**
	 * Get last sync results
	 * 
	 * @param a_DbId concerned database
	 * @return a 4x3 array of result counters
	 * 
	 * @throws SyncException if dbId not found or results not initialized
	 */
	public int[][] getLastSyncResults(int a_DbId) throws SyncException {
		TDataBaseParameters parameters = findDatabase(_lastSyncDatabases, a_DbId);
		if (parameters == null) {
			throw new SyncException(SyncException.DATABASE_NOT_FOUND);
		}
		// Results must be 4 rows by 3 columns. Only the length of the first row is checked.
		if (parameters.ResultsValues == null || parameters.ResultsValues.length != CLIENTENUM.Results.HOST_TYPE_COUNT || parameters.ResultsValues[0].length != CLIENTENUM.Results.CMD_TYPE_COUNT) {
			throw new SyncException(SyncException.SYNC_RESULTS_ERROR);
		}
		return parameters.ResultsValues;
	}

	/**
	 * Get one of the last sync results
	 * 
	 * @param a_DbId concerned database
	 * @param a_OwnerId owner Id to find
	 * @param a_ErrorId errorId to find
	 * @return the result counter
	 * 
	 * @throws SyncException if dbId not found
	 */
	public int getLastSyncResultsType(int a_DbId, int a_OwnerId, int a_ErrorId) throws SyncException {
		// Indexes are not range-checked. Owner must be 0..3 and error 0..2, or an
		// ArrayIndexOutOfBoundsException is thrown.
		return getLastSyncResults(a_DbId)[a_OwnerId][a_ErrorId];
	}

	/**
	 * Get the size of the array which hold databaseparameters
	 * 
	 * @return number of items
	 */
	public long getLastNbDatabases() {
		return _lastSyncDatabases.size();
	}

	/**
	 * Get an item out of the array of TDataBaseParameters
	 * @param index
	 * @return an element of the array
	 */
	public TDataBaseParameters getLastDatabase(int index) {
		return (TDataBaseParameters) _lastSyncDatabases.get(index);
	}

	/**
	 * Determine the Sync Result of the last Sync executed.
	 */
	public void determineSyncResult() {
		TDataBaseParameters oldParameters;
		TDataBaseParameters newParameters;
		TSyncResult result;
		Iterator iterator;
		int i;
		// Both are always set by the Type switch before use, because types outside 0..5 are
		// skipped.
		int owner = -1;
		int error = -1;

		if (_databases != null) {
			// The previous list is cleared in place, so a reference obtained earlier from
			// getLastDatabases() ends up empty.
			freeDataBases(_lastSyncDatabases);
			_lastSyncDatabases = new ArrayList();
			for (i = 0; i < _databases.size(); i++) {
				oldParameters = (TDataBaseParameters) _databases.get(i);
				newParameters = new TDataBaseParameters();
				newParameters.DbId = oldParameters.DbId;
				newParameters.RemoteName = oldParameters.RemoteName;
				newParameters.nSyncTask = oldParameters.nSyncTask;
				newParameters.LastError = oldParameters.LastError;
				newParameters.ResultsValues = new int[CLIENTENUM.Results.HOST_TYPE_COUNT][CLIENTENUM.Results.CMD_TYPE_COUNT];
				// initialize results
				// walk through the result, to count the different elements.
				if (oldParameters.ItemsStatus != null) {
					if (oldParameters.ItemsStatus.size() > 0) {
						iterator = oldParameters.ItemsStatus.values().iterator();
						while (iterator.hasNext()) {
							result = (TSyncResult) iterator.next();
							if (result != null) {
								if (result.Type < 0 || result.Type >= CLIENTENUM.ResultType.RESULT_TYPE_COUNT) {
									continue;
								}
								// owner row 0 or 2, error column 0, 1 or 2
								switch (result.Type) {
								case CLIENTENUM.ResultType.ADD_ON_SERVER:
									owner = CLIENTENUM.Results.SERVER_OK;
									error = CLIENTENUM.Results.ADDED;
									break;
								case CLIENTENUM.ResultType.ADD_ON_CLIENT:
									owner = CLIENTENUM.Results.CLIENT_OK;
									error = CLIENTENUM.Results.ADDED;
									break;
								case CLIENTENUM.ResultType.DELETE_ON_SERVER:
									owner = CLIENTENUM.Results.SERVER_OK;
									error = CLIENTENUM.Results.DELETED;
									break;
								case CLIENTENUM.ResultType.DELETE_ON_CLIENT:
									owner = CLIENTENUM.Results.CLIENT_OK;
									error = CLIENTENUM.Results.DELETED;
									break;
								case CLIENTENUM.ResultType.UPDATE_ON_SERVER:
									owner = CLIENTENUM.Results.SERVER_OK;
									error = CLIENTENUM.Results.UPDATED;
									break;
								case CLIENTENUM.ResultType.UPDATE_ON_CLIENT:
									owner = CLIENTENUM.Results.CLIENT_OK;
									error = CLIENTENUM.Results.UPDATED;
									break;
								default:
									break;
								}

								switch (result.nError) {
								case CLIENTENUM.SyncRetCode.SML_RESP_OK:
									if (error != CLIENTENUM.Results.ADDED) {
										newParameters.ResultsValues[owner][error]++;
									}
									break;
								case CLIENTENUM.SyncRetCode.SML_RESP_ADDED:
									error = CLIENTENUM.Results.ADDED;
									newParameters.ResultsValues[owner][error]++;
									break;
								case CLIENTENUM.SyncRetCode.SML_RESP_CONFLICT_MERGE:
								case CLIENTENUM.SyncRetCode.SML_RESP_CONFLICT_CLIENT_WINS:
								case CLIENTENUM.SyncRetCode.SML_RESP_CONFLICT_DUP:
								case CLIENTENUM.SyncRetCode.SML_RESP_CONFLICT:
									error = CLIENTENUM.Results.UPDATED;
									newParameters.ResultsValues[owner][error]++;
									break;
								case CLIENTENUM.SyncRetCode.SML_RESP_COMMAND_FAILED:
									// 8225 replaces only 0 or 8222, so any other earlier error is
									// kept.
									if (newParameters.LastError == 0 || newParameters.LastError == CLIENTENUM.RetCode.SKIPPED_FILES) {
										newParameters.LastError = CLIENTENUM.RetCode.PARTIAL_SYNC;
									}
									break;
								default:
									break;
								}
								// Each counted result increments row owner and row owner+1.
								// Example: Type 3 with nError 201 gives owner 2 and error 0, so
								// cells [2][0] and [3][0] each grow by one. Status 200 with error
								// column 0, status 500 and other statuses touch only row owner+1.
								newParameters.ResultsValues[owner + 1][error]++;
							}
						}
					}
				}
				// A database error replaces the overall error when the overall one is 0 or 8222,
				// or when it is 8225 and the new one is not 8222. Example: overall 8222 and
				// database 8225 gives 8225; a later database with 8222 leaves it at 8225.
				if (newParameters.LastError != 0) {
					if (_lastSyncError == 0 ||
							_lastSyncError == CLIENTENUM.RetCode.SKIPPED_FILES ||
							(newParameters.LastError != CLIENTENUM.RetCode.SKIPPED_FILES &&
									_lastSyncError == CLIENTENUM.RetCode.PARTIAL_SYNC)) {
						_lastSyncError = newParameters.LastError;
					}
				}
				_lastSyncDatabases.add(newParameters);
			}
			// Marked as changed whenever _databases exists, even if no value differs.
			mHasChanged = true;
		}
	}

	/**
	 * Delete databases in default ArrayList
	 */
	public void freeDataBases() {
		freeDataBases(_databases);
	}

	/**
	 * Delete databases
	 * 
	 * @param a_Databases - ArrayList contains objects to free 
	 */
	private void freeDataBases(ArrayList a_Databases) {
		if (a_Databases != null) {
			a_Databases.clear();
		}
	}

	/**
	 * Set a database
	 * 
	 * @param a_ServerName name of remote database
	 * @param a_DbId id of the database
	 * @param a_nSyncTask syncMode of remote database
	 * @param a_ConnectorParam
	 * @param a_Uids
	 * 
	 * @return a TDataBaseParameters object
	 */
	public TDataBaseParameters addDatabase(String a_ServerName, int a_DbId,
			int a_nSyncTask, Object a_ConnectorParam, TUids[] a_Uids) {
		TDataBaseParameters parameters;

		// An existing entry with the same id is updated in place rather than duplicated. Its
		// status and results fields are kept.
		parameters = findDatabase(a_DbId);
		if (parameters == null) {
			parameters = new TDataBaseParameters();
			if (_databases == null) {
				_databases = new ArrayList();
			}
			_databases.add(parameters);
		}
		parameters.DbId = a_DbId;
		parameters.RemoteName = a_ServerName;
		parameters.nSyncTask = a_nSyncTask;
		parameters.ConnectorParameters = a_ConnectorParam;
		parameters.Uids = a_Uids;
		return parameters;
	}

	/**
	 * Find a TDataBaseParameters
	 * 
	 * @param a_DbId
	 * @return object found. Return null if not found.
	 */
	public TDataBaseParameters findDatabase(int a_DbId) {
		return findDatabase(_databases, a_DbId);
	}

	/**
	 * Find a TDataBaseParameters
	 * 
	 * @param a_Databases - array to looking into
	 * @param a_DbId - dbId to look for
	 * @return a TDataBaseParameters. Return null if not found.
	 */
	private TDataBaseParameters findDatabase(ArrayList a_Databases, int a_DbId) {
		TDataBaseParameters parameter;

		if (a_Databases != null) {
			for (int i = 0; i < a_Databases.size(); i++) {
				parameter = (TDataBaseParameters) a_Databases.get(i);
				if (parameter.DbId == a_DbId) {
					return parameter;
				}
			}
		}
		return null;
	}

	/**
	 * Requests the sync Mode of a specific Database
	 * 
	 * @param a_DbId - dbId paramater to look for
	 * @return the sync mode
	 * @throws SyncException
	 */
	public int getSyncMode(int a_DbId) throws SyncException {
		TDataBaseParameters parameter;

		parameter = findDatabase(a_DbId);
		if (parameter == null) {
			throw new SyncException(SyncException.DATABASE_NOT_FOUND);
		}
		return parameter.nSyncTask;
	}

	/**
	 * Get sync database iterator
	 * 
	 * @return iterator
	 */
	public Iterator getDatabases() {
		// Returns null, not an empty iterator, when no database has been added.
		return _databases == null ? null : _databases.iterator();
	}

	/**
	 * Get number of databases.
	 * 
	 * @return number of databases
	 */
	public int getNbDatabases() {
		return _databases == null ? 0 : _databases.size();
	}

	/**
	 * Get database to sync
	 * 
	 * @param a_Index index of database
	 * @return a TDataBaseParameters object
	 */
	public TDataBaseParameters getDatabase(int a_Index) {
		// Throws if no database list exists yet.
		return (TDataBaseParameters) _databases.get(a_Index);
	}

	/**
	 * Know if last sync type is regular backup
	 * 
	 * @return true if it is regular backup  
	 */
	public boolean isRegularBackup() {
		return (BLastSyncInfos.this.getLastSyncType() == CLIENTENUM.SyncTypes.BACKUP &&
				BLastSyncInfos.this.isLastSyncAuto());
	}

	/**
	 * Know if last sync type is manual backup
	 * 
	 * @return true if it is manual backup  
	 */
	public boolean isManualBackup() {
		return (BLastSyncInfos.this.getLastSyncType() == CLIENTENUM.SyncTypes.BACKUP &&
				!BLastSyncInfos.this.isLastSyncAuto());
	}

	/**
	 * Know if last sync type is manual restore
	 * 
	 * @return true if it is manual restore  
	 */
	public boolean isManualRestore() {
		return (BLastSyncInfos.this.getLastSyncType() == CLIENTENUM.SyncTypes.RESTORE &&
				!BLastSyncInfos.this.isLastSyncAuto());
	}

	/**
	 * Know if last sync type is auto restore
	 * 
	 * @return true if it is auto restore  
	 */
	public boolean isAutoRestore() {
		return (BLastSyncInfos.this.getLastSyncType() == CLIENTENUM.SyncTypes.RESTORE &&
				BLastSyncInfos.this.isLastSyncAuto());
	}

	public boolean isBackup() {
		return (BLastSyncInfos.this.getLastSyncType() == CLIENTENUM.SyncTypes.BACKUP);
	}

	public boolean isManual() {
		return !BLastSyncInfos.this.isLastSyncAuto();
	}

	/**
	 * The list is kept by reference, so freeDataBases() then clears the caller's list.
	 */
	public void setDatabases(ArrayList a_Databases) {
		_databases = a_Databases;
	}

	public ArrayList getLastDatabases() { 
		return _lastSyncDatabases;
	}
}
