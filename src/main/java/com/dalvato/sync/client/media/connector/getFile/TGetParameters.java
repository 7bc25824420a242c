package com.dalvato.sync.client.media.connector.getFile;

/**
 * Parameters of a request for files or folders of the server's media store (database 16).
 */
public class TGetParameters {
	public String DatabaseName;
	public String[] Extensions;
	public String FolderGuid;
	public String ItemGuid;
	public String ItemLuid;
	public int Start;
	public int Number;
	public int Width;
	public int Height;
	public Object Context;
	public String DbParameters;
	public boolean NoBody;
}
