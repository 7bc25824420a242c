/*
 * Defines the schema used by MediaProvider: media type codes, status codes, column names, content
 * URIs and CREATE statements for the files, albums and thumbnails tables. Each nested class pairs
 * a table name with the CONTENT_URI that MediaProvider's matcher maps back to that same table.
 */
package com.dalvato.sync.client.media.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class MediaTables {
	
	/**
	 * Types
	 */
	public static final int TYPE_PHOTO = 1;
	public static final int TYPE_VIDEO = 2;
	public static final int TYPE_LOCAL_PHOTO = 3;
	public static final int TYPE_MUSIC = 4;
	
	/**
	 * Files table
	 */
	public static final class Files implements BaseColumns
	{
		/**
		 * Database table name
		 */
		public static final String DATABASE_TABLE = "files";
		/**
		 * _ID comes from BaseColumns as "_id" and is declared INTEGER PRIMARY KEY, so it is the
		 * rowid that MediaProvider.insert appends to the URI it returns.
		 */
		public static final String GUID = "_guid";
		public static final String TYPE = "_type";
		public static final String SYNCING = "_syncing";
		
		public static final String STATUS = "_status";	// Little type columns to help to know the status 		
		/**
		 * STATUS_NONE is 0 and the other codes run from 1 to 4 in a different order from their
		 * declaration, so compare against the constants rather than relying on their ordering.
		 */
		public static final int STATUS_UPLOAD_KO = 1;
		public static final int STATUS_UPLOADED = 2;
		public static final int STATUS_UPLOADING = 3;
		public static final int STATUS_NONE = 0;
		public static final int STATUS_WAITING = 4;

		/**
		 * Default sort order
		 */
		public static final String DEFAULT_SORT_ORDER = "";

		/**
		 * Content uri
		 */
		public static final Uri CONTENT_URI = 
			Uri.parse("content://com.dalvato.phonebook.provider/" + MediaProvider.PROVIDER_ID + "/files"); 
		/**
		 * IF NOT EXISTS lets onCreate run this statement on a database that already has the table
		 * without an error.
		 */
		public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE + " ("
			+ _ID + " INTEGER PRIMARY KEY, "
			+ SYNCING + " INTEGER, "
			+ GUID + " STRING, "
			+ TYPE + " INTEGER, "
			+ STATUS + " INTEGER"				
			+ ");";
	}

	/**
	 * Albums table
	 */
	public static final class Albums implements BaseColumns
	{
		/**
		 * Database table name
		 */
		public static final String DATABASE_TABLE = "albums";
		public static final String GUID = "_guid";
		public static final String TYPE = "_type";
		public static final String NAME = "_name";
		public static final String FILES_COUNT = "_files_count";

		/**
		 * Default sort order
		 */
		public static final String DEFAULT_SORT_ORDER = "";

		/**
		 * Content uri
		 */
		public static final Uri CONTENT_URI = 
			Uri.parse("content://com.dalvato.phonebook.provider/" + MediaProvider.PROVIDER_ID + "/albums"); 
		/**
		 * This statement already declares TYPE, which is why the ALTER TABLE in MediaProvider that
		 * adds the same column can hit a duplicate-column error and must catch it.
		 */
		public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE + " ("
			+ _ID + " INTEGER PRIMARY KEY, "
			+ TYPE + " INTEGER, "
			+ NAME + " STRING, "
			+ GUID + " STRING, "
			+ FILES_COUNT + " INTEGER"			
			+ ");";
	}

	/**
	 * Thumbnails table
	 */
	public static final class Thumbnails implements BaseColumns
	{
		/**
		 * Database table name
		 */
		public static final String DATABASE_TABLE = "thumbnails";
		
		public static final String NAME = "_name";
		public static final String GUID = "_guid";
		public static final String SIZE = "_size";
		public static final String DATE = "_date";
		public static final String TYPE = "_type";
		public static final String POS  = "_pos";
		public static final String SCREEN = "_screen"; 
		public static final String THUMBNAIL = "_thumbnail"; 

		/**
		 * Default sort order
		 */
		public static final String DEFAULT_SORT_ORDER = "";

		/**
		 * Content uri
		 */
		public static final Uri CONTENT_URI = 
			Uri.parse("content://com.dalvato.phonebook.provider/" + MediaProvider.PROVIDER_ID + "/thumbnails"); 
		/**
		 * SCREEN and THUMBNAIL store raw bytes as BLOBs. The onUpgrade step from version 1 adds
		 * TYPE to thumbnails tables created before it.
		 */
		public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE + " ("
			+ _ID + " INTEGER PRIMARY KEY, "
			+ NAME + " STRING, "
			+ GUID + " STRING, "
			+ SIZE + " INTEGER, "
			+ DATE + " INTEGER, "	
			+ TYPE + " INTEGER, "
			+ POS + " INTEGER, "
			+ SCREEN + " BLOB, "
			+ THUMBNAIL + " BLOB"			
			+ ");";
	}
}
