package com.dalvato.service.location;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Column index constants below must stay in the same order as PROJECTION. Cursor readers add an
 * offset to them for joined queries.
 */
public class PlaceTools {

    private static final String TAG = "PlaceTools - ";

    public static final int INDEX_LATITUDE = 0;

    public static final int INDEX_LONGITUDE = 1;

    private static Thread _calcDistanceThread = null;

    // Projection for the query of place
    public static final String[] PROJECTION = new String[] {
            "_id", // 0
            "_label", // 1
            "_latitude", // 2
            "_longitude", // 3
            "_street", // 4
            "_town", // 5
            "_state", // 6
            "_country", // 7
            "_zipcode", // 8
            "_distance" // 9
    };

    // Projection for the query of place_id
    private static final String[] PLACEID_PROJECTION = new String[] {
            "_id", // 0
    };

    public static final int PLACE_ID_COLUMN_INDEX = 0;

    public static final int PLACE_LABEL_COLUMN_INDEX = 1;

    public static final int PLACE_LATITUDE_COLUMN_INDEX = 2;

    public static final int PLACE_LONGITUDE_COLUMN_INDEX = 3;

    public static final int PLACE_STREET_COLUMN_INDEX = 4;

    public static final int PLACE_TOWN_COLUMN_INDEX = 5;

    public static final int PLACE_STATE_COLUMN_INDEX = 6;

    public static final int PLACE_COUNTRY_COLUMN_INDEX = 7;

    public static final int PLACE_ZIPCODE_COLUMN_INDEX = 8;

    public static final int PLACE_DISTANCE_COLUMN_INDEX = 9;

    private static final String SEPARATOR_ADDRESS = ", ";
    
    public static final String DISTANCE_DESC_SORT_ORDER = "_distance DESC";
    
    public static final String DISTANCE_ASC_SORT_ORDER = "_distance ASC";
    
    /** The distance in km for a place display to be considered as the current place if hasLatLong */
    private static final double SAME_PLACE_DISTANCE = .8;

    /**
     * Null parts are skipped, but empty strings are still appended. A separator goes in only after
     * non-empty text, so ("", "Paris", null, null, null) gives "Paris". With all parts null the
     * result is null, not "".
     */
    public static String getFormatedAddressEx(String a_strStreet, String a_strTown,
            String a_strState, String a_strCountry, String a_strZipCode) {
        String strToReturn = null;

        if (a_strStreet != null) {
            strToReturn = a_strStreet;
        }
        if (a_strTown != null) {
            // The postal code comes last here, unlike getFormatedAddress, which puts it before the
            // town.
            if (strToReturn != null && strToReturn.length() > 0) {
                strToReturn += SEPARATOR_ADDRESS;
            }
            strToReturn = strToReturn == null ? a_strTown : strToReturn + a_strTown;
        }
        if (a_strState != null) {
            if (strToReturn != null && strToReturn.length() > 0) {
                strToReturn += SEPARATOR_ADDRESS;
            }
            strToReturn = strToReturn == null ? a_strState : strToReturn + a_strState;
        }
        if (a_strCountry != null) {
            if (strToReturn != null && strToReturn.length() > 0) {
                strToReturn += SEPARATOR_ADDRESS;
            }
            strToReturn = strToReturn == null ? a_strCountry : strToReturn + a_strCountry;
        }
        if (a_strZipCode != null) {
            if (strToReturn != null && strToReturn.length() > 0) {
                strToReturn += SEPARATOR_ADDRESS;
            }
            strToReturn = strToReturn == null ? a_strZipCode : strToReturn + a_strZipCode;
        }

        return strToReturn;
    }

    /**
     * Return the address related to these coordinates. Uses the GeoCoder utilities
     * 
     * @return the address found for these coordinates, <code>null</code> if none
     **/
    public static Address getAddress(Context a_Context, double a_Latitude, double a_Longitude) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "getAddress");
        }

        /** Address object */
        Address oAddress = null;
        /** List of address */
        List<Address> oLocateMeListAddress = null;

        /** context is null? */
        if (a_Context == null) {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBOOK", TAG + "getAddress context null");
            }
        } else {

            /** Create an instance of the geocoder */
            Geocoder oGeoCoder = new Geocoder(a_Context);
            // Only the first geocoder result is used. An IOException and an empty result both give
            // null.
            try {
                oLocateMeListAddress = oGeoCoder.getFromLocation(a_Latitude, a_Longitude, 1);
            } catch (IOException e) {
                if (AppConfig.DEBUG) {
                    Log.e("PHONEBOOK", TAG
                            + "Cannot resolve location from longitude and latitude information");
                }
                // A null context also ends in null below, so callers cannot tell a lookup failure
                // from no match.
                return null;
            }
            if (oLocateMeListAddress != null && !oLocateMeListAddress.isEmpty()) {
                /** get the address */
                oAddress = oLocateMeListAddress.get(0);
            }
        }
        return oAddress;

    }

    /**
     * Return address for a string.
     * 
     * @param a_Context Context
     * @param strAddress String
     **/
    public static Address getAddress(Context a_Context, String strAddress) {

        /** Address object */
        Address oAddress = null;
        /** List of address */
        List<Address> oLocateMeListAddress;
        // The IOException is swallowed here, so this overload never throws and returns null on
        // failure.
        try {
            oLocateMeListAddress = getAddresses(a_Context, strAddress, 1);
        } catch (IOException e) {
            oLocateMeListAddress = null;
            e.printStackTrace();
        }
        if (oLocateMeListAddress != null && !oLocateMeListAddress.isEmpty()) {
            /** get the address */
            oAddress = oLocateMeListAddress.get(0);
        }

        return oAddress;
    }

    /** Returns a address list from a location string name */
    public static List<Address> getAddresses(Context a_Context, String strAddress, int maxAddresses)
            throws IOException {
        // A null context returns null, not an empty list. IOException from the geocoder reaches
        // the caller.
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "getAddress: " + strAddress);
        }

        /** Address object */
        List<Address> oLocateMeListAddress = null;

        /** context is null? */
        if (a_Context == null) {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBOOK", TAG + "getAddress context null");
            }

        } else {
            /** Create an instance of the geocoder */
            Geocoder oGeoCoder = new Geocoder(a_Context);
            oLocateMeListAddress = oGeoCoder.getFromLocationName(strAddress, maxAddresses);
        }

        return oLocateMeListAddress;
    }

    /**
     * Try to fill in all missing field of an incomplete address (like a geopoint only address)
     * 
     * @param a_Context Context
     * @param a_Address Address
     * @return address
     */
    public static Address fillAddress(Context a_Context, Address a_Address) {

        /** List of address */
        List<Address> oLocateMeListAddress = PlaceTools.fillAddress(a_Context, a_Address, 1);

        /** get the address */
        return (oLocateMeListAddress == null || oLocateMeListAddress.isEmpty()) ? null
                : oLocateMeListAddress.get(0);
    }

    /**
     * Try to fill in all missing field of an incomplete address (like a geopoint only address)
     * 
     * @param a_Context Context
     * @param a_Address Address
     * @return address
     */
    public static List<Address> fillAddress(Context a_Context, Address a_Address, int maxAddresses) {

        /** List of address */
        List<Address> oLocateMeListAddress = null;

        // On success, a_Address is overwritten in place with the first match's fields. Coordinates
        // the match lacks are cleared. The geocoder's list is returned, not a_Address.
        try {
            /** conversion address to formated address */
            String strAddress = PlaceTools.getFormatedAddress(a_Address);
            oLocateMeListAddress = getAddresses(a_Context, strAddress, maxAddresses);
            if (oLocateMeListAddress != null && !oLocateMeListAddress.isEmpty()) {
                // A null or empty geocoder result leaves a_Address unchanged, and that null or
                // empty list is returned as is.
                Address foundAddress = oLocateMeListAddress.get(0);
                // copy the fields of the matching address found above
                a_Address.setThoroughfare(foundAddress.getThoroughfare());
                a_Address.setLocality(foundAddress.getLocality());
                a_Address.setAdminArea(foundAddress.getAdminArea());
                a_Address.setCountryName(foundAddress.getCountryName());
                a_Address.setPostalCode(foundAddress.getPostalCode());
                if (foundAddress.hasLatitude()) {
                    a_Address.setLatitude(foundAddress.getLatitude());
                }
                else {
                    a_Address.clearLatitude();
                }
                if (foundAddress.hasLongitude()) {
                    a_Address.setLongitude(foundAddress.getLongitude());
                }
                else {
                    a_Address.clearLongitude();
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            // keep the original address when it cannot be resolved
            oLocateMeListAddress = new ArrayList<Address>(1);
            oLocateMeListAddress.add(a_Address);
        }

        return oLocateMeListAddress;

    }

    /**
     * Return the address related to these coordinates. Uses the GeoCoder utilities
     * 
     * @param a_Context Context
     * @param a_Latitude double Latitude
     * @param a_Longitude double Longitude
     * @return the string address with special coordinates
     **/
    public static String getAddressString(Context a_Context, double a_Latitude, double a_Longitude) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "getAddressString");
        }

        /** String to return */
        String strToReturn = null;

        Address oAddress = PlaceTools.getAddress(a_Context, a_Latitude, a_Longitude);

        /** Address found? */
        if (oAddress != null) {
            strToReturn = PlaceTools
                    .getFormatedAddress(oAddress.getThoroughfare(), oAddress.getLocality(),
                            oAddress.getAdminArea(), oAddress.getCountryName(),
                            oAddress.getPostalCode());
        }

        return strToReturn;
    }

    /**
     * Resolve adress. Uses the GeoCoder utilities
     * 
     * @param a_Context Context
     * @param strAddress String address
     * @return the special coordinates
     **/
    public static double[] resolveAdress(Context a_Context, String strAddress) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "resolveAdress");
        }

        /** coordinates */
        double[] iTabReturn = new double[] { 0.0, 0.0 };

        /** oAddress */
        Address oAddress = PlaceTools.getAddress(a_Context, strAddress);

        /** Address found */
        if (oAddress != null) {
            iTabReturn[0] = oAddress.getLatitude();
            iTabReturn[1] = oAddress.getLongitude();
        }

        return iTabReturn;
    }

    /**
     * Transform string to double
     * 
     * @param a_Coordinate coordinate
     * @return coordinate
     */
    public static double transformCoordinate(String a_Coordinate) {
        /** String to return */
        double coordinate = 0.0;

        try {
            // Null, empty or unparsable input gives 0.0, the same value the rest of this class
            // treats as "no coordinate". Example: "48.85°" becomes "48.85", which parses to 48.85.
            coordinate = Double.valueOf(validateCoordinate(a_Coordinate));
        }
        catch (final NumberFormatException e) {
        }
        return coordinate;
    }

    /**
     * Transform string to double
     * 
     * @param a_Latitude coordinate
     * @param a_Longitude coordinate
     * @return coordinate
     */
    public static double[] transformCoordinate(String a_Latitude, String a_Longitude) {
        /** String to return */
        double coordinate[] = new double[] { 0.0, 0.0 };

        try {
            // Each coordinate falls back to 0.0 on its own, so one bad string does not discard the
            // other value.
            coordinate[INDEX_LATITUDE] = Double.valueOf(validateCoordinate(a_Latitude));
        }
        catch (final NumberFormatException e) {
            coordinate[INDEX_LATITUDE] = 0.0;
        }
        try {
            coordinate[INDEX_LONGITUDE] = Double.valueOf(validateCoordinate(a_Longitude));
        }
        catch (final NumberFormatException e) {
            coordinate[INDEX_LONGITUDE] = 0.0;
        }
        return coordinate;
    }

    /**
     * <p>
     * Remove invalid characters from a coordinate field.
     * </p>
     * 
     * @param a_Coordinate coordinate
     * @return coordinate
     */
    public static String validateCoordinate(String a_Coordinate) {

        /** String to return */
        String coordinate = "0.0";

        // Null or empty input returns "0.0". Otherwise only the '°' character is removed, and
        // every other character is kept as is.
        if (a_Coordinate != null && a_Coordinate.length() > 0) {

            /** Degree coordinate */
            StringBuilder strBuilderTemp = new StringBuilder();

            char c = 0;
            /** For each coordinate */
            for (int i = 0; i < a_Coordinate.length(); i++) {

                c = a_Coordinate.charAt(i);
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "a_Coordinate[" + i + "]=" + c);
                }

                // remove degree in decimal or minutes
                if (c == '°') {
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG + "Degree found!");
                    }
                    // Do nothing in that case
                }
                else {
                    strBuilderTemp.append(c);
                }
            }
            coordinate = strBuilderTemp.toString();
        }

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "Return coordinate=" + coordinate);
        }

        return coordinate;
    }

    /**
     * Calculate distance between two points of the earth in km
     * 
     * @param a_Latitude1 double Latitude
     * @param a_Longitude1 double Longitude
     * @param a_Latitude2 double Latitude
     * @param a_Longitude2 double Longitude
     * @return the distance in km between these points
     */
    public static double calculationByDistance(double a_Latitude1, double a_Longitude1,
            double a_Latitude2, double a_Longitude2) {
        /** Radius of the Earth (km) */
        double R = 6371; // km

        /** Coordinates to radian */
        double lat1 = Math.toRadians(a_Latitude1);
        double lat2 = Math.toRadians(a_Latitude2);
        // The spherical law of cosines is used with R = 6371 km. Example: two points on the
        // equator 1 degree of longitude apart give acos(cos(1°)) = 0.01745 rad, times 6371, which
        // is about 111.2 km. For identical or almost identical points, rounding can push the acos
        // argument just above 1, so it is clamped to the [-1, 1] range.
        double dLon = Math.toRadians(a_Longitude2 - a_Longitude1);

        /** Distance to return */
        double d = Math.acos(Math.max(-1.0, Math.min(1.0, Math.cos(dLon) * (Math.cos(lat1) * Math.cos(lat2))
                + Math.sin(lat1) * Math.sin(lat2)))) * R;

        if (AppConfig.VERBOSE) {
            Log.d("PHONEBOOK", TAG + "CalculationByDistance"
                                    + " a_Latitude1 " + a_Latitude1 
                                    + " a_Longitude1 " + a_Longitude1 
                                    + " a_Latitude2 " + a_Latitude2 
                                    + " a_Longitude2 " + a_Longitude2
                                    + " distance " + d);
        }
        return d;
    }

    /**
     * Reads fixed PROJECTION indices with no offset, so the cursor must have been queried with
     * PROJECTION starting at column 0.
     */
    public static String getDisplayAddressFromCursor(Cursor a_Cursor) {
        String strToReturn;

        strToReturn = a_Cursor.getString(PLACE_LABEL_COLUMN_INDEX);
        String town = a_Cursor.getString(PLACE_TOWN_COLUMN_INDEX);
        if (town != null && town.length() > 0) {
            strToReturn += ", " + town;
        }

        String country = a_Cursor.getString(PLACE_COUNTRY_COLUMN_INDEX);

        if (country != null && country.length() > 0) {
            strToReturn += ", " + country;
        }

        return strToReturn;
    }

    /**
     * Drops the label. Use the three-argument overload to keep it.
     */
    public static Address adjustAddressToAccuracy(int accuracy, Address address) {
        return adjustAddressToAccuracy(accuracy, false, address);
    }

    /** Adjust full address to specified accuracy (with gps coordinates) */
    public static Address adjustFullAddressToAccuracy(Context a_Context, int accuracy,
            boolean showlabel, Address address) {
        if (address == null)
            return null;

        // filtered is a new Address without coordinates. Only the geocoded values below give it
        // any, and the caller's address is left untouched.
        Address filtered = adjustAddressToAccuracy(accuracy, showlabel, address);
        String filteredString = "";
        String completeString = "";

        // build basic address (without street)
        if (filtered.getPostalCode() != null && filtered.getPostalCode().length() > 0) {
            // This string holds postal code, town, state, country joined with "," and no space. It
            // is the fallback lookup key.
            filteredString = filteredString.concat(filtered.getPostalCode() + ",");
        }
        if (filtered.getLocality() != null && filtered.getLocality().length() > 0) {
            filteredString = filteredString.concat(filtered.getLocality() + ",");
        }
        if (filtered.getAdminArea() != null && filtered.getAdminArea().length() > 0) {
            filteredString = filteredString.concat(filtered.getAdminArea() + ",");
        }
        if (filtered.getCountryName() != null && filtered.getCountryName().length() > 0) {
            filteredString = filteredString.concat(filtered.getCountryName());
        }

        // conditionally add street
        if (accuracy >= Place.ACCURACY_PINPOINT) {
            // completeString gets a value only at accuracy 5 with a non-empty street. Otherwise it
            // stays "".
            if (filtered.getThoroughfare() != null && filtered.getThoroughfare().length() > 0) {
                completeString = filtered.getThoroughfare() + "," + filteredString;
            }
        }
        // geocode
        Geocoder oGeoCoder = new Geocoder(a_Context);
        // On IOException the filtered address is returned without coordinates. This log is written
        // even when DEBUG is off.
        try {
            List<Address> addresses = oGeoCoder.getFromLocationName(completeString, 1);
            if (addresses != null && addresses.size() > 0) {
                Address calculated = addresses.get(0);
                filtered.setLatitude(calculated.getLatitude());
                filtered.setLongitude(calculated.getLongitude());
            }
            else {
                // The coarser lookup runs only when the street-level lookup returned no result. It
                // does not run after an IOException.
                addresses = oGeoCoder.getFromLocationName(filteredString, 1);
                if (addresses != null && addresses.size() > 0) {
                    Address calculated = addresses.get(0);
                    filtered.setLatitude(calculated.getLatitude());
                    filtered.setLongitude(calculated.getLongitude());
                }
            }
        }
        catch (IOException e) {
            Log.e("PHONEBOOK", TAG + "adjustAddressToAccuracy Geocoding exception");
        }

        return filtered;
    }

    /** Adjust specified address to specified accuracy */
    public static Address adjustAddressToAccuracy(int accuracy, boolean showlabel, Address address) {
        if (address == null)
            return null;

        Address newAddress = new Address(Locale.getDefault());
        if (showlabel && address.getFeatureName() != null && address.getFeatureName().length() > 0) {
            newAddress.setFeatureName(address.getFeatureName());
        }
        // Thresholds: 5 keeps the street, 4 the postal code, 3 the town, 2 the state and 1 the
        // country. At 0 or below, only the label (if requested) survives. The result is always a
        // new Address, so the input is never modified, and coordinates are never copied.
        if (accuracy >= Place.ACCURACY_PINPOINT) {
            if (address.getThoroughfare() != null && address.getThoroughfare().length() > 0) {
                newAddress.setThoroughfare(address.getThoroughfare());
            }
        }
        if (accuracy >= Place.ACCURACY_ZIPCODE) {
            if (address.getPostalCode() != null && address.getPostalCode().length() > 0) {
                newAddress.setPostalCode(address.getPostalCode());
            }
        }
        if (accuracy >= Place.ACCURACY_TOWN) {
            if (address.getLocality() != null && address.getLocality().length() > 0) {
                newAddress.setLocality(address.getLocality());
            }
        }
        if (accuracy >= Place.ACCURACY_STATE) {
            if (address.getAdminArea() != null && address.getAdminArea().length() > 0) {
                newAddress.setAdminArea(address.getAdminArea());
            }
        }
        if (accuracy >= Place.ACCURACY_COUNTRY) {
            if (address.getCountryName() != null && address.getCountryName().length() > 0) {
                newAddress.setCountryName(address.getCountryName());
            }
        }
        return newAddress;
    }

    /** Generates a well formatted address */
    public static String getFormatedAddress(String a_strStreet, String a_strTown, String a_strState,
            String a_strCountry, String a_strZipCode, String a_carSeparator) {
        return getFormatedAddress(Place.ACCURACY_PINPOINT, a_strStreet, a_strTown,
                a_strState, a_strCountry, a_strZipCode, a_carSeparator);
    }

    /** Generates a well formatted address limited to specified accuracy level */
    public static String getFormatedAddress(int accuracy, String a_strStreet, String a_strTown,
            String a_strState, String a_strCountry, String a_strZipCode, String a_carSeparator) {
        // The coordinates set here never reach the output, because adjustAddressToAccuracy copies
        // only text fields.
        Address address = new Address(Locale.getDefault());
        address.setLatitude(0);
        address.setLongitude(0);
        address.setThoroughfare(a_strStreet);
        address.setPostalCode(a_strZipCode);
        address.setLocality(a_strTown);
        address.setAdminArea(a_strState);
        address.setCountryName(a_strCountry);
        return getFormatedAddress(accuracy, false, address, a_carSeparator);
    }

    /** Generates a well formatted address */
    public static String getFormatedAddress(int accuracy, boolean showlabel, Address address,
            String a_carSeparator) {
        // Returns "" rather than null when the address is null or has nothing left after
        // filtering.
        String strToReturn = "";

        address = PlaceTools.adjustAddressToAccuracy(accuracy, showlabel, address);
        if (address != null) {
            // Order is street, then postal code followed by a space, town, state, country. Example
            // with label "Home", ", " separator, street "1 Main St", zip "75001", town "Paris",
            // country "France": "Home - 1 Main St, 75001 Paris, France". Only the country has no
            // separator after it, so a string that ends at a lower field keeps a trailing
            // separator.
            if (address.getThoroughfare() != null && address.getThoroughfare().length() > 0) {
                strToReturn += address.getThoroughfare() + a_carSeparator;
            }
            if (address.getPostalCode() != null && address.getPostalCode().length() > 0) {
                strToReturn += address.getPostalCode() + " ";
            }
            if (address.getLocality() != null && address.getLocality().length() > 0) {
                strToReturn += address.getLocality() + a_carSeparator;
            }
            if (address.getAdminArea() != null && address.getAdminArea().length() > 0) {
                strToReturn += address.getAdminArea() + a_carSeparator;
            }
            if (address.getCountryName() != null && address.getCountryName().length() > 0) {
                strToReturn += address.getCountryName();
            }
            if (address.getFeatureName() != null && address.getFeatureName().length() > 0) {
                // The " - " joiner is added only when some other field was written, so a label
                // alone is returned as is.
                if (strToReturn.length() > 0) {
                    strToReturn = " - " + strToReturn;
                }
                strToReturn = address.getFeatureName() + strToReturn;
            }
        }
        return strToReturn;
    }

    /** Generates a well formatted address */
    public static String getFormatedAddress(String a_strStreet, String a_strTown, String a_strState,
            String a_strCountry, String a_strZipCode) {
        return getFormatedAddress(a_strStreet, a_strTown, a_strState, a_strCountry, a_strZipCode,
                SEPARATOR_ADDRESS);
    }

    /** Generates a well formatted address */
    public static String getFormatedAddressWithLabel(String a_Label, String a_strStreet,
            String a_strTown, String a_strState, String a_strCountry, String a_strZipCode) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(0);
        address.setLongitude(0);
        address.setFeatureName(a_Label);
        address.setThoroughfare(a_strStreet);
        address.setPostalCode(a_strZipCode);
        address.setLocality(a_strTown);
        address.setAdminArea(a_strState);
        address.setCountryName(a_strCountry);
        return getFormatedAddress(Place.ACCURACY_PINPOINT, true, address,
                SEPARATOR_ADDRESS);
    }

    public static String getFormatedAddress(int accuracy, Address address) {
        return getFormatedAddress(accuracy, false, address, SEPARATOR_ADDRESS);
    }

    public static String getFormatedAddress(boolean showlabel, Address address) {
        return getFormatedAddress(Place.ACCURACY_PINPOINT, showlabel, address,
                SEPARATOR_ADDRESS);
    }

    public static String getFormatedAddress(int accuracy, boolean showlabel, Address address) {
        return getFormatedAddress(accuracy, showlabel, address, SEPARATOR_ADDRESS);
    }

    public static String getFormatedAddress(Address address) {
        return getFormatedAddress(Place.ACCURACY_PINPOINT, address);
    }

    /** Generates a well formatted address as a function of accuracy level */
    public static String getFormatedAddress(int accuracy, String a_strStreet, String a_strTown,
            String a_strState, String a_strCountry, String a_strZipCode) {
        return getFormatedAddress(accuracy, a_strStreet, a_strTown, a_strState, a_strCountry,
                a_strZipCode, SEPARATOR_ADDRESS);
    }

    /**
     * Generates a well formatted address (to display). All non <code>null</code> elements are
     * used to generate a string.
     * 
     * @param a_Cursor Cursor
     * @return the well formatted address with special coordinates
     **/
    public static String getFormatedAddressFromCursor(Cursor a_Cursor) {
        return getFormatedAddressFromCursor(Place.ACCURACY_PINPOINT, false,
                a_Cursor, 0);
    }

    public static String getFormatedAddressFromCursor(int accuracy, Cursor a_Cursor) {
        return getFormatedAddressFromCursor(accuracy, false, a_Cursor, 0);
    }

    public static String getFormatedAddressFromCursor(int accuracy, Cursor a_Cursor,
            int iIndexOffset) {
        return getFormatedAddressFromCursor(accuracy, false, a_Cursor, iIndexOffset);
    }

    public static String getFormatedAddressFromCursor(boolean showlabel, Cursor a_Cursor) {
        return getFormatedAddressFromCursor(Place.ACCURACY_PINPOINT, showlabel,
                a_Cursor, 0);
    }

    public static String getFormatedAddressFromCursor(boolean showlabel, Cursor a_Cursor,
            int iIndexOffset) {
        return getFormatedAddressFromCursor(Place.ACCURACY_PINPOINT, showlabel,
                a_Cursor, iIndexOffset);
    }

    public static String getFormatedAddressFromCursor(int accuracy, boolean showlabel,
            Cursor a_Cursor) {
        return getFormatedAddressFromCursor(accuracy, showlabel, a_Cursor, 0);
    }

    /**
     * <p>
     * Generates a well formatted address (to display). All non <code>null</code> elements are
     * used to generate a string.
     * </p>
     * 
     * @param a_Cursor Cursor
     * @param iIndexOffset int
     * @return the well formatted address with special coordinates
     */
    public static String getFormatedAddressFromCursor(Cursor a_Cursor, int iIndexOffset) {
        return getFormatedAddressFromCursor(Place.ACCURACY_PINPOINT, false,
                a_Cursor, iIndexOffset);
    }

    public static String getFormatedAddressFromCursor(int accuracy, boolean showlabel,
            Cursor a_Cursor, int iIndexOffset) {
        String strToReturn = "";

        // A null cursor gives "", not null.
        if (a_Cursor != null) {
            Address address = getAddressFromCursor(a_Cursor, iIndexOffset);
            strToReturn = getFormatedAddress(accuracy, showlabel, address);
        }
        else if (AppConfig.DEBUG) {
            Log.e("PHONEBOOK", TAG + "getFormatedAddressFromCursor invalid parameter");
        }

        return strToReturn;
    }

    private static String removeLineBreaks(String text) {
        // Each control character becomes a space, and a single pass then merges double spaces.
        // Example: "A\r\nB" becomes "A\r B" and then "A  B", which collapses to "A B".
        return text.replace('\f', ' ').replace("  ", " ").replace('\n', ' ').replace("  ", " ")
                .replace('\r', ' ').replace("  ", " ").replace('\t', ' ').replace("  ", " ");
    }

    /**
     * <p>
     * Returns an Address object for the place selected at the current position of <code>a_Cursor</code>.
     * </p>
     * 
     * @param a_Cursor cursor on place data
     * @param iIndexOffset offset is already added to cursor local index
     * @return an Address object for the place selected at the current position of <code>a_Cursor</code>, <code>null</code> if error
     */
    public static Address getAddressFromCursor(final Cursor a_Cursor, final int iIndexOffset) {
        return getAddressFromCursor(a_Cursor, iIndexOffset, null);
    }

    /**
     * <p>
     * Returns an Address object for the place selected at the current position of <code>a_Cursor</code>.
     * </p>
     * 
     * @param a_Cursor cursor on place data
     * @param iIndexOffset offset is already added to cursor local index
     * @return an Address object for the place selected at the current position of <code>a_Cursor</code>, <code>null</code> if error
     */
    public static Address getAddressFromCursor(final Cursor a_Cursor, final int iIndexOffset,
            Context a_Context) {
        Address address;

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "getAddressFromCursor");
        }

        address = null;
        if (a_Cursor != null) {

            address = new Address(Locale.getDefault());
            // Every read adds iIndexOffset. The columns must follow PROJECTION order starting at
            // that offset. Empty values leave the field unset rather than "".
            String value = a_Cursor.getString(iIndexOffset + PLACE_STREET_COLUMN_INDEX);
            if (!TextUtils.isEmpty(value)) {
                address.setThoroughfare(removeLineBreaks(value));
            }
            value = a_Cursor.getString(iIndexOffset + PLACE_TOWN_COLUMN_INDEX);

            if (!TextUtils.isEmpty(value)) {
                address.setLocality(removeLineBreaks(value));
            }
            value = a_Cursor.getString(iIndexOffset + PLACE_STATE_COLUMN_INDEX);
            if (!TextUtils.isEmpty(value)) {
                address.setAdminArea(removeLineBreaks(value));
            }
            value = a_Cursor.getString(iIndexOffset + PLACE_COUNTRY_COLUMN_INDEX);
            if (!TextUtils.isEmpty(value)) {
                address.setCountryName(removeLineBreaks(value));
            }
            value = a_Cursor.getString(iIndexOffset + PLACE_ZIPCODE_COLUMN_INDEX);
            if (!TextUtils.isEmpty(value)) {
                address.setPostalCode(removeLineBreaks(value));
            }
            value = a_Cursor.getString(iIndexOffset + PLACE_LABEL_COLUMN_INDEX);
            if (!TextUtils.isEmpty(value)) {
                address.setFeatureName(removeLineBreaks(value));
            }
            // Passing a context lets missing coordinates be geocoded and saved to the place
            // database as a side effect of this read.
            if (a_Context != null) {
                double[] arrayLatitudeLongitude = PlaceTools.getLatitudeLongitude(a_Context,
                        a_Cursor, iIndexOffset);
                if (arrayLatitudeLongitude != null && arrayLatitudeLongitude.length > 0) {
                    // Each coordinate is set only when non-zero, so a 0.0 value leaves
                    // hasLatitude/hasLongitude false on the returned Address.
                    if (arrayLatitudeLongitude[INDEX_LATITUDE] != 0) {
                        address.setLatitude(arrayLatitudeLongitude[INDEX_LATITUDE]);
                    }
                    if (arrayLatitudeLongitude[INDEX_LONGITUDE] != 0) {
                        address.setLongitude(arrayLatitudeLongitude[INDEX_LONGITUDE]);
                    }
                }
            }
            else {
                // Without a context, the raw stored values are used and no geocoding or write-back
                // happens.
                double lat = a_Cursor.getDouble(iIndexOffset + PLACE_LATITUDE_COLUMN_INDEX);
                if (lat != 0.0) {
                    address.setLatitude(lat);
                }
                lat = a_Cursor.getDouble(iIndexOffset + PLACE_LONGITUDE_COLUMN_INDEX);
                if (lat != 0.0) {
                    address.setLongitude(lat);
                }
            }
        }
        else if (AppConfig.DEBUG) {
            Log.e("PHONEBOOK", TAG + "getAddressFromCursor invalid parameter");
        }

        return address;
    }

    public static Uri placeUri(long a_Id) {
        return Uri.withAppendedPath(Place.CONTENT_URI, Long.toString(a_Id));
    }

    public static long placeId(Uri a_PlaceUri) {
        // A null URI gives -1, which setLatitudeLongitude rejects. A non-numeric last segment
        // throws NumberFormatException.
        return (a_PlaceUri == null) ? -1 : Long.parseLong(a_PlaceUri.getLastPathSegment());
    }

    public static void deletePlace(Uri a_Uri, ContentResolver a_ContentResolver) {
        a_ContentResolver.delete(a_Uri, null, null);
    }

    /**
     * <p>
     * Returns the latitude and longitude coordinates for the place selected at the current position of <code>a_Cursor</code>.
     * </p>
     * <li>get them from local place database, if available</li>
     * <li>else resolve its address, store and return it in a new double[2]</li>
     * <li>Returns always a valid double[2] or null</li>
     * 
     * @param a_Cursor cursor on place data
     * @param a_IndexOffset Offset is already added to cursor local index
     * @return the coordinates of the place selected at the current position of <code>a_Cursor</code>, <code>null</code> if error
     */
    public static double[] getLatitudeLongitude(final Context a_Context, final Cursor a_Cursor,
            final int a_IndexOffset) {
        double[] iTabReturn;

        // The cursor must sit on a row. Before-first, after-last or closed cursors give null
        // rather than an exception.
        if ((a_Cursor == null) || (a_Cursor.isAfterLast()) || (a_Cursor.isBeforeFirst())
                || (a_Cursor.isClosed())) {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBOOK", TAG + "getLatitudeLongitude invalid cursor");
            }
            iTabReturn = null;
        }
        else {
            // The id is read with getInt, and the formatted address is built from the same row
            // with the same offset.
            iTabReturn = getLatitudeLongitude(a_Context, a_Cursor.getInt(a_IndexOffset
                    + PlaceTools.PLACE_ID_COLUMN_INDEX), a_Cursor.getDouble(a_IndexOffset
                    + PlaceTools.PLACE_LATITUDE_COLUMN_INDEX), a_Cursor.getDouble(a_IndexOffset
                    + PlaceTools.PLACE_LONGITUDE_COLUMN_INDEX), getFormatedAddressFromCursor(
                    a_Cursor, a_IndexOffset));
        }
        return iTabReturn;
    }

    /**
     * <li>get them from local place database, if available</li>
     * <li>else resolve its address, store and return it in a new double[2]</li>
     * <li>Returns always a valid double[2] or null</li>
     * 
     * @param a_Context Context
     * @param a_PlaceId place identifier
     * @param a_Lat current latitude to test
     * @param a_Long current longitude to test
     * @param a_Address place address
     * @return double[2], <code>null</code> if the context is null
     */
    public static double[] getLatitudeLongitude(final Context a_Context, final int a_PlaceId,
            final double a_Lat, final double a_Long, final String a_Address) {

        double[] iTabReturn;

        if (a_Context == null) {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBOOK", TAG + "getLatitudeLongitude invalid context");
            }
            iTabReturn = null;
        }
        else {
            // A stored 0.0/0.0 pair is treated as "no coordinates", so a place really located at
            // 0,0 is geocoded again on every call.
            iTabReturn = new double[] { a_Lat, a_Long };

            // try to get coordinate from query
            if (iTabReturn[0] == 0.0 && iTabReturn[1] == 0.0) {
                if (TextUtils.isEmpty(a_Address)) {
                    if (AppConfig.DEBUG) {
                        Log.w("PHONEBOOK", TAG + "getCurrentLatitudeLongitude"
                                + " no place/address is defined");
                    }
                }
                else {
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG + "getLatitudeLongitude resolve address "
                                + a_Address);
                    }

                    iTabReturn = resolveAdress(a_Context, a_Address);

                    // Coordinates are written back to the place only when both are non-zero.
                    // resolveAdress returns {0.0, 0.0} when nothing is found, and in that case the
                    // zeros are returned but not stored.
                    if (iTabReturn[0] != 0.0 && iTabReturn[1] != 0.0) {
                        setLatitudeLongitude(a_Context, a_PlaceId, iTabReturn[0], iTabReturn[1]);
                    }

                }
            }
        }
        return iTabReturn;
    }

    /** set the coordinate in place database */
    public static int setLatitudeLongitude(final Context a_Context, final long a_PlaceId,
            final double a_Latitude, final double a_Longitude) {
        int i;

        // Returns the number of updated rows, or -1 when the id is negative or the context is
        // null.
        if (a_PlaceId < 0) {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBOOK", TAG + "setLatitudeLongitude invalid parameter");
            }
            i = -1;
        }
        else if (a_Context == null) {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBOOK", TAG + "setLatitudeLongitude invalid context");
            }
            i = -1;
        }
        else {
            final ContentValues oContentValues = new ContentValues(2);
            oContentValues.put("_latitude", a_Latitude);
            oContentValues.put("_longitude", a_Longitude);
            i = a_Context.getContentResolver().update(placeUri(a_PlaceId), oContentValues, null,
                    null);
        }
        return i;
    }

    /**
     * Returns the place identifier
     * 
     * @param a_Context Context
     * @param placeGUID guid value
     * @return place ID
     */
    public static String getPlaceID(Context a_Context, String placeGUID) {

        // Returns "" when the guid is empty or no place matches. If several places share the guid,
        // the first row is used.
        String placeID = "";
        if (!TextUtils.isEmpty(placeGUID)) {
            // Make a query.
            Cursor placeCur = a_Context.getContentResolver().query(Place.CONTENT_URI,
                    PLACEID_PROJECTION, "_guid=?", new String[] { placeGUID }, "");

            if (placeCur != null) {
                if (placeCur.moveToFirst()) {
                    placeID = placeCur.getString(PLACE_ID_COLUMN_INDEX);
                }

                placeCur.close();
            }
        }
        return placeID;
    }

    public static Address findNearestPlace(Address currentaddress, Address[] currentaddresses,
            Address[] addresses) {
        Address nearestAddress = null;

        if (addresses == null) {
            return null;
        }

        int level = 0;
        // A place farther than 0.8 km from currentaddress is never chosen by distance.
        double minDist = SAME_PLACE_DISTANCE; //nearest place within .8 km
        for (int i = 0; i < addresses.length; ++i) {
            Address address = addresses[i];
            if (address == null) {
                if (AppConfig.DEBUG)
                    Log.e("PHONEBOOK", TAG + "findNearestPlace: address is null");
                continue;
            }

            // Null entries in addresses are skipped. A null array returns null.
            int ac = getAccuracy(address);    //if the address has the same location add it.

            // The currentaddresses array is indexed by accuracy level minus one, so a place of
            // level 3 is compared with currentaddresses[2]. A match needs exactly equal
            // coordinates (double ==), and 0.0 coordinates never count as a location.
            if ((currentaddresses != null) &&
                address.hasLatitude() && address.hasLongitude() &&
                address.getLatitude() != 0.0 && address.getLongitude() != 0.0 && 
                ac > 0 && ac <= currentaddresses.length && 
                currentaddresses[ac-1] != null &&
                currentaddresses[ac-1].getLatitude() == address.getLatitude() && 
                currentaddresses[ac-1].getLongitude() == address.getLongitude()) {

                // Among places sharing the current location exactly, the highest accuracy level
                // wins. A later distance match with an equal or higher level still replaces it.
                if (ac > level) { //favor the highest level place.
                    nearestAddress = address;
                    level = ac;
                }
            } else {
                if (currentaddress != null && //if the address is the nearest one add it.
                        (address.hasLatitude() && address.hasLongitude() &&
                                address.getLatitude() != 0.0 && address.getLongitude() != 0.0)) {
                    // currentaddress coordinates are used as they are, without a hasLatitude
                    // check.
                    double dist = calculationByDistance(currentaddress.getLatitude(),
                            currentaddress.getLongitude(),
                            address.getLatitude(),
                            address.getLongitude());

                    // minDist starts at SAME_PLACE_DISTANCE, so only places under 0.8 km can win
                    // here. minDist shrinks even when the level test below rejects the place. A
                    // nearer place of lower level therefore raises the bar for later places
                    // without being chosen itself.
                    if (dist < minDist) {
                        minDist = dist;
                        //favor the highest level place given same distance.
                        if (ac >= level) {
                            nearestAddress = address;
                            level = ac;
                        }
                    }
                }
            }
        }
        return nearestAddress;
    }

    public static void calculatePlaceDistances(final Context a_Context, final double a_Latitude,
            final double a_Longitude) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "calculatePlaceDistances" + " lat=" + a_Latitude + " lng=" + a_Longitude);
        }
        // Only one calculation runs at a time through the static field. The previous thread is
        // interrupted but not waited for, so it may still finish the row it is on.
        stopPlaceDistanceCalculation();
        _calcDistanceThread = new Thread("calc distances") {
            @Override
            public void run() {
                Uri oPlaceUri = Place.CONTENT_URI;
                ContentValues oContentValues = new ContentValues(1);
                double oDistance;
                double[] arrayLatLng;
                boolean notificationNeeded = false;
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "calculatePlaceDistances" + " query place Uri "
                            + oPlaceUri.toString());
                }
                // Only places flagged as current place get a distance. Other rows keep their old
                // _distance.
                Cursor oCursor = a_Context.getContentResolver().query(oPlaceUri, PROJECTION, 
                		"_iscurrentplace>0",    //only do ones flagged as current place.
                		null, "");
                if (oCursor != null) {
                    // Thread.interrupted() also clears the flag. An interrupt ends the loop at the
                    // next row, and the cursor below is still closed.
                    while (oCursor.moveToNext() && !Thread.interrupted()) {
                        // Rows stored without coordinates are geocoded here and written back. This
                        // can mean network lookups and extra updates on this background thread.
                        arrayLatLng = PlaceTools.getLatitudeLongitude(a_Context, oCursor, 0);

                        // Rows that still have no coordinates after geocoding are skipped and keep
                        // their old distance.
                        if (arrayLatLng == null || arrayLatLng.length == 0
                                || (arrayLatLng[INDEX_LATITUDE] == 0 && arrayLatLng[INDEX_LONGITUDE] == 0))
                            continue;
                        
                        /** Calculate distance in km */
                        oDistance = calculationByDistance(a_Latitude, a_Longitude,
                                arrayLatLng[INDEX_LATITUDE], arrayLatLng[INDEX_LONGITUDE]);

                        // The distance comparison uses exact double equality, so a row is written
                        // only when the value actually changed. One exception: once an earlier row
                        // has been written, the last row is written even if unchanged. That last
                        // write is the one that goes out without the notification flag, so
                        // observers get exactly one notification per pass that changed anything.
                        if (oDistance == oCursor.getDouble(PLACE_DISTANCE_COLUMN_INDEX) &&
                            (!notificationNeeded || !oCursor.isLast()))
                            continue;

                        oContentValues.clear();
                        oContentValues.put("_distance", oDistance);
                        // The id is read from column 0 without offset, matching the PROJECTION
                        // query above.
                        Uri oUriPlace = PlaceTools.placeUri(oCursor.getLong(PlaceTools.PLACE_ID_COLUMN_INDEX));
                        // only the last update notifies observers
                        if (!oCursor.isLast())
                            oUriPlace = PlaceProvider.appendNotification(oUriPlace, false);
                        if (AppConfig.DEBUG) {
                            Log.d("PHONEBOOK", TAG + "calculatePlaceDistances" + " dist=" + oDistance);
                        }
                        a_Context.getContentResolver().update(oUriPlace, oContentValues, null, null);
                        // Set only after a real write without notification, so the last row is
                        // forced through in the check above only if something earlier changed.
                        notificationNeeded = !oCursor.isLast();
                    }
                    oCursor.close();
                    if (notificationNeeded) {
                        a_Context.getContentResolver().notifyChange(oPlaceUri, null);
                    }
                }
            }
        };

        // Minimum priority keeps the geocoding and update pass from competing with UI work.
        _calcDistanceThread.setPriority(Thread.MIN_PRIORITY);
        _calcDistanceThread.start();

    }

    public static void stopPlaceDistanceCalculation() {
        if (_calcDistanceThread != null) {
            // interrupt only sets the flag. The running thread stops at its next row check, not at
            // once.
            _calcDistanceThread.interrupt();
        }
        _calcDistanceThread = null;
    }

    /** Returns the accuracy level of the address: 0 (none) to 5 (street) */
    public static int getAccuracy(Address a_Address) {
        // Levels are cumulative: each needs every coarser field to be present. With country, state
        // and town present but no postal code, the level is 3, even if a street is set. An address
        // with no country is always 0. These levels match the thresholds in
        // adjustAddressToAccuracy.
        return TextUtils.isEmpty(a_Address.getCountryName()) ? Place.ACCURACY_UNKOWN
                : TextUtils.isEmpty(a_Address.getAdminArea()) ? Place.ACCURACY_COUNTRY
                : TextUtils.isEmpty(a_Address.getLocality()) ? Place.ACCURACY_STATE
                : TextUtils.isEmpty(a_Address.getPostalCode()) ? Place.ACCURACY_TOWN
                : TextUtils.isEmpty(a_Address.getThoroughfare()) ? Place.ACCURACY_ZIPCODE
                : Place.ACCURACY_PINPOINT;
    }

}
