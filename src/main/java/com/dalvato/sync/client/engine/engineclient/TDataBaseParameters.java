/*
 * Plain per-database record of sync settings and state; SyncLauncher reads DbId, RemoteName,
 * nSyncTask and ConnectorParameters from it, and FirstSync starts at 1.
 */
package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.sync.client.engine.parser.TProperty;

import java.util.HashMap;

public class TDataBaseParameters 
{
	public int 			DbId;					// local db id
	public String 		RemoteName;				// Db name on the server
	public int 			nSyncTask;				// Local idtask
	public TProperty[] 	FilterFields;
	public String 		FilterRecord;
	public HashMap 		FoldersStatus;
	public HashMap 		ItemsStatus;
	public int 			ConflictRules;
	public Object 		ConnectorParameters;
	public TUids[] 		Uids;
	public int 			FirstSync = 1;

	public int[][] ResultsValues;
	public int LastError;
}
