/*
 * Holds the content URIs and column names of the sync tables served under the
 * com.dalvato.phonebook.provider authority, so callers build queries from shared constants rather
 * than literals. Each nested class names one table path, and each implements BaseColumns and so
 * also carries _ID and _COUNT.
 */
package com.dalvato.sync.client.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Holder class only; all constants live in its nested classes.
 */
public class Sync {

    /**
     * Sync history
     */
    public static final class History implements BaseColumns {

        /**
         * Each CONTENT_URI in this class shares the same authority and differs only in its path
         * under sync.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.phonebook.provider/sync/history");
        public static final String DEFAULT_SORT_ORDER = "";
        /**
         * Column names are the string values, not the constant names; several tables reuse the
         * same names, such as status, type and dbId.
         */
        public static final String DATE = "date";
        public static final String STATUS = "status";
        public static final String AUTO = "auto";
        public static final String TYPE = "type";
        public static final String SIZE = "size";
        public static final String DURATION = "duration";
        public static final String DB_ID = "dbId";


    }

    /**
     * settings information
     */
    public static final class SettingsServiceInfo implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.phonebook.provider/sync/settingsserviceinfo");
        public static final String DEFAULT_SORT_ORDER = "";
        /**
         * The Wi-Fi status has its own column while the other network's status uses the plain
         * appstatus column; Account follows the same pattern with serverWifi and server.
         */
        public static final String SERVERAPPSTATUS_WIFI = "appstatuswifi";
        public static final String SERVERAPPSTATUS_3G = "appstatus";
    }


    /**
     * Client-server id mapping
     */
    public static final class Ids implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.phonebook.provider/sync/syncids");
        public static final String DEFAULT_SORT_ORDER = "";
        /**
         * Each row pairs an itemId with a syncId, scoped by dbId, and also carries a status, a
         * hashcode and two extra parameter columns.
         */
        public static final String ITEMID = "itemId";
        public static final String SYNCID = "syncId";
        public static final String DB_ID = "dbId";
        public static final String STATUS = "status";
        public static final String HASHCODE = "hashcode";
        public static final String EXTRA_LPARAM = "extraLParam";
        public static final String EXTRA_SPARAM = "extraSParam";
    }

    /**
     * Last synchronization information
     */
    public static final class LastSyncInf implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.phonebook.provider/sync/syncinf");
        public static final String DEFAULT_SORT_ORDER = "";
        public static final String DB_ID = "dbId";
        /**
         * Start and end of the last synchronization are kept in separate columns for each dbId.
         */
        public static final String LAST_START_SYNC = "lastStartSync";
        public static final String LAST_END_SYNC = "lastEndSync";
    }

    /**
     * Accounts
     */
    public static final class Account implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.phonebook.provider/sync/account");
        public static final String DEFAULT_SORT_ORDER = "";
        public static final String LABEL = "label";
        public static final String ICON = "icon";
        public static final String TYPE = "type";
        public static final String DATABASE = "database";
        /**
         * The constant is named DEFAULT but the column is selected, so queries must go through the
         * constant rather than its name.
         */
        public static final String DEFAULT = "selected";
        public static final String USERNAME = "username";
        public static final String PASSWORD = "password";
        public static final String IPARAM = "iparam";
        public static final String WIFI = "wifi";
        public static final String ROAMING = "roaming";
        public static final String SERVER_WIFI = "serverWifi";
        public static final String SERVER_3G = "server";
        public static final String AUTO_SYNC = "autosync";
        public static final String SYNCING = "syncing";


    }

    /**
     * History information
     */
    public static final class DatabaseHistory implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.phonebook.provider/sync/databasehistory");
        public static final String DEFAULT_SORT_ORDER = "";
        public static final String DATABASE_ID = "databaseId";
        public static final String DATABASE = "database";
        public static final String SYNC_ID = "syncId";
        public static final String FIRST = "first";
        public static final String STATUS = "status";
        /**
         * Client and server counts come in pairs for added, updated and deleted, one plain column
         * and one _TOTAL column each, twelve columns in all.
         */
        public static final String CLIENT_ADDED = "clientAdded";
        public static final String CLIENT_UPDATED = "clientUpdated";
        public static final String CLIENT_DELETED = "clientDeleted";
        public static final String CLIENT_ADDED_TOTAL = "clientAddedTotal";
        public static final String CLIENT_UPDATED_TOTAL = "clientUpdatedTotal";
        public static final String CLIENT_DELETED_TOTAL = "clientDeletedTotal";
        public static final String SERVER_ADDED = "serverAdded";
        public static final String SERVER_UPDATED = "serverUpdated";
        public static final String SERVER_DELETED = "serverDeleted";
        public static final String SERVER_ADDED_TOTAL = "serverAddedTotal";
        public static final String SERVER_UPDATED_TOTAL = "serverUpdatedTotal";
        public static final String SERVER_DELETED_TOTAL = "serverDeletedTotal";
        public static final String SYNC_MODE = "syncMode";
    }
}
