package com.dalvato.sync.client.engine.engineclient;

/**
 * What a connector supports, read by the engine to drive it.
 */
public class TConnectorCapabilities {
	public boolean UseHashCode;
	public boolean UseMapping;
	public boolean UseSoftDelete;
	public boolean IsHierarchical;
	public boolean OneItemPerPackage;
	public boolean SupportTruncatedItem;
	public String FolderContentType;
	public String ContentType;
}
