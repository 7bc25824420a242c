package com.dalvato.service.location;

import android.net.Uri;
import android.provider.BaseColumns;

import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * <p>
 * <code>Place</code> is the definition of the table used to store the
 * information associated with a place.
 * </p>
 */
public class Place implements BaseColumns {

    /**
     * Table name.
     */
    public static final String DATABASE_TABLE = "place";

    /**
     * Build a content URI on places database using place ID.
     * 
     * @param pPlaceId
     *            Place ID to access.
     * @return Uri on this place.
     */
    public static Uri getContentUri(final long pPlaceId) {
        // The ID is appended as the last path segment, so ID 7 gives CONTENT_URI followed by "/7".
        // CONTENT_URI uses CONTENT_PLACE, which is declared below it. This works only because
        // CONTENT_PLACE is a compile-time constant and gets inlined; as a non-constant it would
        // still be null when CONTENT_URI is built. The ACCURACY values rise with precision from 0
        // (unknown) to 5 (pinpoint), so they can be compared numerically. DISTANCE_SORT_ORDER
        // lists the nearest place first.
        return Uri.parse(CONTENT_URI + "/" + pPlaceId);
    }

    /**
     * Database creation SQL statement.
     */
     public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE
     + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
     + Place.GUID + " INTEGER, "
     + Place.MODIFIED + " INTEGER, "
     + Place.LABEL + " TEXT, " 
     + Place.LATITUDE + " DOUBLE, " 
     + Place.LONGITUDE + " DOUBLE, " 
     + Place.STREET + " TEXT, " 
     + Place.TOWN + " TEXT, " 
     + Place.STATE + " TEXT, " 
     + Place.COUNTRY + " TEXT, " 
     + Place.ZIPCODE + " TEXT, " 
     + Place.DISTANCE + " DOUBLE, " 
     + Place.LAST_SEEN_TIME + " INTEGER, " 
     + Place.IS_CURRENT_PLACE + " INTEGER default '0', "
     + Place.LINK_ID + " INTEGER default '0', " 
     + Place.WAS_LEFT + " INTEGER default '0'" + ");";


    /**
     * Default sort order.
     */
    public static final String DEFAULT_SORT_ORDER = "";

    /**
     * Sort order : nearest place.
     */
    public static final String DISTANCE_SORT_ORDER = Place.DISTANCE
            + " ASC";

    /**
     * URI used to content places database.
     */
    public static final Uri CONTENT_URI = BAbstractDatabaseComponent.getContentUri(
            "places", Place.CONTENT_PLACE);

    /**
     * Place content.
     */
    public static final String CONTENT_PLACE = "place";

    /**
     * MODIFIED is "_modified" in the database. Type of action associated to the
     * place, last action applied on this address is stored.
     */
    public static final String MODIFIED = "_modified";

    /**
     * GUID is "_guid" in the database. The GUID is the identifier of the place.
     */
    public static final String GUID = "_guid";

    /**
     * LABEL is "_label" in the database. The LABEL is the name of the
     * place.
     */
    public static final String LABEL = "_label";

    /**
     * Field containing geographical latitude of this address.
     */
    public static final String LATITUDE = "_latitude";

    /**
     * Field containing geographical longitude of this address.
     */
    public static final String LONGITUDE = "_longitude";

    /**
     * Field containing geographical street of this address.
     */
    public static final String STREET = "_street";

    /**
     * Field containing geographical Town of this address.
     */
    public static final String TOWN = "_town";

    /**
     * Field containing geographical state of this address.
     */
    public static final String STATE = "_state";

    /**
     * Field containing geographical country of this address.
     */
    public static final String COUNTRY = "_country";

    /**
     * Field containing geographical zipcode of this address.
     */
    public static final String ZIPCODE = "_zipcode";

    /**
     * Field containing geographical distance of this address.
     */
    public static final String DISTANCE = "_distance";

    /**
     * Field containing geographical last seen time of this address.
     */
    public static final String LAST_SEEN_TIME = "_lastseentime";
    
    /**
     * Field indicating the current place
     */
    public static final String IS_CURRENT_PLACE= "_iscurrentplace";
    
    /**
     * Field indicating that user declared he left the place 
     * (meaning it's not automatically detected)
     */
    public static final String WAS_LEFT= "_wasleft";
    
    /**
     * LINK ID is "_linkid" in the database.
     */
    public static final String LINK_ID = "_linkid";
    
    /**
     * Unkown accuracy, this means that no correct address and not latitude/longitude was set
     */
    public static final int ACCURACY_UNKOWN = 0;
    
    /**
     * Place accuracy: only a country name was set
     */
    public static final int ACCURACY_COUNTRY = 1;
    
    /**
     * Place accuracy: only a state name was set
     */
    public static final int ACCURACY_STATE = 2;
    
    /**
     * Place accuracy: only a town name was set
     */
    public static final int ACCURACY_TOWN = 3;
    
    /**
     * Place accuracy: only a zipcode was set
     */
    public static final int ACCURACY_ZIPCODE = 4;
    
    /**
     * Place accuracy pinpoint accuracy using Latitude and longitude
     */
    public static final int ACCURACY_PINPOINT = 5;

}
