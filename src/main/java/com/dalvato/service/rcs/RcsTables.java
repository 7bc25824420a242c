package com.dalvato.service.rcs;

import android.net.Uri;
import android.provider.BaseColumns;

import com.dalvato.service.im.provider.IMProvider;
import com.dalvato.service.impl.BAbstractDatabaseComponent;

public class RcsTables {
 

    /**
     * The provider id.
     */
    public static final String PROVIDER_ID = "rcs";

    /*
     * The list table
     */

    public static final class RscList implements BaseColumns {

    	public static final int BUDDY_LIST = 1;
    	public static final int BLOCKED_CONTACTS = 2;
    	public static final int REVOKED_CONTACTS = 3;
    	
        /**
         * The table name in the database
         */
        public static final String DATABASE_TABLE = "rcslist";
        /**
         * The basic 'create table' command
         */
        public static final String DATABASE_CREATE =
            "create table " + DATABASE_TABLE + " (" +
            RscList.TYPE + " INTEGER PRIMARY KEY, " +
            RscList.ETAG + " TEXT" +        				
            ");";

        /**
         * The content:// style content provider uri
         */
        public static final Uri CONTENT_URI =
            BAbstractDatabaseComponent.getContentUri(IMProvider.PROVIDER_ID, DATABASE_TABLE);
        /**
         * The default sort order for queries on this table
         */
        public static final String DEFAULT_SORT_ORDER = "";
        
        
        /**
         * The type
         * <P>Type: INTEGER</P>
         */
        public static final String TYPE = _ID;

        /**
         * The Etag
         * <P>Type: TEXT</P>
         */
        public static final String ETAG = "_etag";
    }
    
}
