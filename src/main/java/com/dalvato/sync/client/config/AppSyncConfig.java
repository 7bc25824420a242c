package com.dalvato.sync.client.config;

/**
* Representation of the client configuration (no constructor)
*/
public class AppSyncConfig {
    /** Do we use MD5 authentication */
    public boolean AUTH_MD5;
    /** Do we use DevInf parameter */
    public boolean NO_DEVINF;
    /** Do we use KeepAlive parameter */
    public boolean KEEP_ALIVE;
    /** Do we use the SyncML light */
    public boolean SYNCML_LIGHT;
    /** SyncML client version */
    public String VERSION;
    /** SyncML client name */
    public String PRODUCT_NAME;
    /** SyncML client language */
    public String LANGUAGE;
    /** SyncML auto synced databases */
    public String DBS_AUTO_SYNCED;
    /** SyncML synced databases identifier */
    public int DBS_SYNCED;
    /** SyncML databases identifier (bit set) */
    public int DBS;
    /** Do we backup mode */
    public boolean BACKUP_MODE;

    /** Do we use msgId parameter */
    public boolean ADD_MSG_ID_PARAMETER;

    /**
     * The maximum size of SYNCML active package in bytes.
     */
    public int ADAPTATIVE_MAX_MSG_SIZE;

    /**
     * The adaptative sending message delay.
     */
    public int ADAPTATIVE_DELAY;

    /** Connection time out in ms */
    public int CONNECTION_TIME_OUT;

    /** if JSessionID exist how long do we use it to process new requests */
    public int JSESSIONID_VALIDITY;
    
    /** Max file size supported by the client */
    public long MAX_FILE_SIZE;
    /** Supported music formats */
    public String[] EXT_MUSIC;
    /** Supported photo formats */
    public String[] EXT_PHOTO;
    /** Supported video fotmats */
    public String[] EXT_VIDEO;
    
    /** Msisdns */
    public String MSISDN;

    /**
     * Max GUID size (in octet) supported by the SyncML client.
     */
    public static int SYNC_MAX_GUIDSIZE = 0;

    /**
     * Supported sync modes.
     */
    public static final int[] SYNC_SUPPORTED_MODES = {3, 4, 6};
}
