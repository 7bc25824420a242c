/*
 * Holds the settings a folder connector reads: context, database name, folder type, extension
 * filter and size limit. The three-argument constructor turns the folder type into a TFileParams
 * media mask and fills Extensions from it; the two-argument one leaves FolderType at zero and
 * Extensions null.
 */
package com.dalvato.sync.client.media.connector.folder;

import com.dalvato.sync.client.media.connector.file.TFileParams;

public class TFolderParameters {
	public static final int TYPE_MUSIC = 1;
	public static final int TYPE_PHOTO_VIDEO = 2;
	public static final int TYPE_NONE = 0;
	public static final int TYPE_UNKNOWN = -1;

	//Contexte d'execution
	public Object Context;

	public String DatabaseName;
	
	public int FolderType;

	/** les extensions de fichiers a synchroniser, par exemple "jpg","avi" */
	public String[] Extensions;

	/** Taille maxi TMediaFileBlob */
	public long SizeMax;

	public TFolderParameters(Object a_Context, String a_DatabaseName) {
		this.Context = a_Context;
		this.DatabaseName = a_DatabaseName;
	}
	public TFolderParameters(Object a_Context, String a_DatabaseName, int folderType) {
		// Folder bits differ from file media bits, so they are mapped: folderType 2 gives 4|2 = 6,
		// and 3 gives 7.
		int type = TYPE_NONE;
		this.Context = a_Context;
		this.DatabaseName = a_DatabaseName;
		this.FolderType = folderType;
		if((folderType&TFolderParameters.TYPE_MUSIC) == TFolderParameters.TYPE_MUSIC) {
			type |= TFileParams.TYPE_MUSIC;
		}
		if((folderType&TFolderParameters.TYPE_PHOTO_VIDEO) == TFolderParameters.TYPE_PHOTO_VIDEO) {
			type |= TFileParams.TYPE_PHOTO | TFileParams.TYPE_VIDEO;
		}
		// An unmatched type stays 0, so getExtensions returns null and the filter record gets no
		// extension clause.
		this.Extensions = TFileParams.getExtensions(type);
	}


}
