package com.dalvato.sync.client.media.connector.file;

/**
 * A media file to send: its media store id and its type (2 video, 4 photo).
 */
public class TFileId {
	public long Id;
	public int Type;

	public TFileId(long a_Id, int a_Type) {
		Id = a_Id;
		Type = a_Type;
	}
}
