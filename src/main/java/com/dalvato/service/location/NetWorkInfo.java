package com.dalvato.service.location;

import android.net.Uri;
import android.provider.BaseColumns;

import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * <p>
 * <code>NetWorkInfo</code> is the definition of the table used to store the
 * network information (WiFi access points and cells) associated with a place.
 * </p>
 */
public final class NetWorkInfo implements BaseColumns {

    /**
     * Table name.
     */
    public static final String DATABASE_TABLE = "networkinfo";
    
    /**
     * Build Uri on networkinfo using ID.
     * @param pNetworkInfoId Network info ID to access.
     * @return Uri on this network info record.
     */
    public static Uri getContentUri(final long pNetworkInfoId) {
        // The ID is appended as the last path segment, so ID 42 gives CONTENT_URI followed by
        // "/42". DATABASE_CREATE uses IF NOT EXISTS, so it leaves an existing table and its
        // columns untouched, and a column change needs its own migration. LINK_ID defaults to 0,
        // which no AUTOINCREMENT place ID equals, so a row inserted without it belongs to no
        // place.
        return Uri.parse(CONTENT_URI + "/" + pNetworkInfoId);
    }

    /**
     * Database creation SQL statement.
     */
    public static final String DATABASE_CREATE = "create table IF NOT EXISTS "
            + DATABASE_TABLE + " (" + _ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + NetWorkInfo.MODIFIED
            + " INTEGER, " + NetWorkInfo.ROUTER_MAC + " TEXT, " + NetWorkInfo.CELL_ID + " INTEGER, "
            + NetWorkInfo.LAC + " INTEGER, " + NetWorkInfo.MNC + " INTEGER, " + NetWorkInfo.MCC + " INTEGER, "
            + NetWorkInfo.STRENGTH + " INTEGER, " + NetWorkInfo.LINK_ID + " INTEGER default '0'" + ");";
    

    /**
     * Default sort order.
     */
    public static final String DEFAULT_SORT_ORDER = "";
    
    /**
     * Network info content.
     */
    public static final String CONTENT_NETWORKINFO = "networkinfo";
    
    /**
     * URI used to content network info table.
     */
    public static final Uri CONTENT_URI = BAbstractDatabaseComponent.getContentUri(
            "places", CONTENT_NETWORKINFO);
    
    /**
     * URL allowing to request place signature(s) using place ID.
     */
    public static final String CONTENT_FILTER_PLACE = "networkinfo/filter_place";
    
    /**
     * URL allowing to request place signature(s) using place ID.
     */
    public static final Uri CONTENT_FILTER_PLACE_URI = BAbstractDatabaseComponent
            .getContentUri("places", CONTENT_FILTER_PLACE);

    /**
     * MODIFIED is "__modified" in the database. Type of action associated to the
     * networkinfo, last action applied on this networkinfo is stored.
     */
    public static final String MODIFIED = "__modified";
    
    /**
     * ROUTER MAC is "_routermac" in the database. The router MAC is the
     * identifier of the router of this place.
     */
    public static final String ROUTER_MAC = "_routermac";
    
    /**
     * CELL ID is "_cellid" in the database. The cell ID allows to identify the 
     * zone of the place
     */
    public static final String CELL_ID = "_cellid";
    
    /**
     * Local Area Code is "_lac" in the database. The LAC is a Local Area Code. 
     * Used to identify region of cells.
     */
    public static final String LAC = "_lac";
    
    /**
     * Mobile Network Code is "_mnc" in the database. The MNC is the unique number 
     * assigned to the phone operator
     */
    public static final String MNC = "_mnc";
    
    /**
     * Mobile Country Code is "_mcc" in the database. The mcc is the unique number 
     * assigned to the country.
     */
    public static final String MCC = "_mcc";
    
    /**
     * Strength is "_strength" in the database. The strength is the wifi or
     * mobile network signal strength
     */
    public static final String STRENGTH = "_strength";

    /**
     * LINK ID is "_linkid" in the database. The LINK ID is the reference to an
     * place id in place table
     */
    public static final String LINK_ID = "_linkid";

}
