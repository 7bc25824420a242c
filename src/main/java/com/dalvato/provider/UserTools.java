/*
 * Reads and writes a single user record through a content provider at User.CONTENT_URI. Every
 * query passes no selection and reads only the first row of the cursor. This means the code treats
 * that row as the one current user. Each setter first asks getIdKey or getId for that row's _id.
 * If that returns -1, meaning no row yet, the setter inserts a new row; otherwise it updates the
 * row addressed by appending the id to the URI. The column-index constants are positions inside
 * the matching projection arrays, so an index is only meaningful together with the projection it
 * was written for.
 */
package com.dalvato.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * Provides some methods to manage the data of the user
 */
public class UserTools {

    /**
     * Positions 0 to 12 in USER_PROJECTION, which lists its columns in the same order; reading a
     * cursor built from another projection with these indices returns different columns.
     */
    public static final int ID_COLUMN_INDEX = 0;

    public static final int FIRST_NAME_COLUMN_INDEX = 1;

    public static final int LAST_NAME_COLUMN_INDEX = 2;

    public static final int LOGIN_COLUMN_INDEX = 3;

    public static final int TERM_OF_USE_VALIDATED_COLUMN_INDEX = 4;

    public static final int REGISTERED_COLUMN_INDEX = 5;

    public static final int REG_SUBMITED_COLUMN_INDEX = 6;

    public static final int PASSWORD_COLUMN_INDEX = 7;

    public static final int SYNC_AUTO_COLUMN_INDEX = 8;

    public static final int EXTRA_1_COLUMN_INDEX = 9;

    public static final int EXTRA_2_COLUMN_INDEX = 10;

    public static final int EXTRA_3_COLUMN_INDEX = 11;

    public static final int EXTRA_4_COLUMN_INDEX = 12;

    /**
     * Positions inside USER_PHOTO_PROJECTION, not USER_PROJECTION. Their values overlap the name
     * indices, so index 1 means _photo here but _firstname with USER_PROJECTION.
     */
    public static final int PHOTO_DATA_COLUMN_INDEX = 1;

    public static final int PHOTO_ETAG_COLUMN_INDEX = 2;

    public static final int PHOTO_URL_COLUMN_INDEX = 3;

    /**
     * Positions inside USER_PROFILEINFO_PROJECTION, again overlapping the numbers used by the
     * other projections.
     */
    public static final int DISPLAYNAME_COLUMN_INDEX = 1;

    public static final int BIRTHDAY_COLUMN_INDEX = 2;

    public static final int WEBURL_COLUMN_INDEX = 3;

    public static final int PHOTO_COLUMN_INDEX = 4;

    public static final int AVAILABILITY_COLUMN_INDEX = 5;

    private final static String TAG = "UserTools ";

    /**
     * The trailing number on each entry is the cursor position that the *_COLUMN_INDEX constant
     * above refers to; adding or reordering entries requires changing those constants too.
     */
    public static final String[] USER_PROJECTION = new String[] {
        "user._id", // 0
        "_firstname", // 1
        "_lastname", // 2
        "_login", // 3
        "_termofusevalidated", // 4
        "_registered", // 5
        "_regsubmited", // 6
        "_password", // 7
        "_syncauto", // 8
        "_extra_1", // 9
        "_extra_2", // 10
        "_extra_3", // 11
        "_extra_4", // 12
    };

    public static final String[] USER_PROFILEINFO_PROJECTION = new String[] {
        "user._id", // 0
        "_displayname", // 1
        "_birthday", // 2
        "_weburl", // 3
        "_photo", // 4
        "_availability", // 5
    };

    /**
     * Each narrow projection below keeps _id at position 0 and puts the wanted columns after it.
     * That is why the readers use literal positions such as 1 for the value.
     */
    private static final String[] USER_PROJECTION_REGISTERED = new String[] {
            "user._id", // 0
            "_registered", // 1
    };

    private static final String[] USER_LOGIN = new String[] {
            "user._id", // 0
            "_login", // 1
    };

    private static final String[] USER_EXTRA = new String[] {
            "user._id", // 0
            "_extra_1", // 1
            "_extra_2", // 2
            "_extra_3", // 3
            "_extra_4", // 4
    };

    private static final String[] USER_PASSWORD = new String[] {
            "user._id", // 0
            "_password", // 1
    };

    private static final String[] USER_SYNC_AUTO = new String[] {
            "user._id", // 0
            "_syncauto", // 1
    };

    /**
     * Keeps _firstname and _lastname at positions 1 and 2, so getUserName can reuse
     * FIRST_NAME_COLUMN_INDEX and LAST_NAME_COLUMN_INDEX with this smaller projection.
     */
    private static final String[] USER_NAME = new String[] {
        "user._id", // 0
        "_firstname", // 1
        "_lastname", // 2
    };

    /**
     * Column order here defines PHOTO_DATA_COLUMN_INDEX, PHOTO_ETAG_COLUMN_INDEX and
     * PHOTO_URL_COLUMN_INDEX.
     */
    private static final String[] USER_PHOTO_PROJECTION = new String[] {
        "user._id", // 0
        "_photo", // 1
        "_photo_etag", // 2
        "_photurl", // 3
    };

    /**
     * Gets the formatted user name using the first name and the last
     * name.
     * 
     * @param a_ContentResolver
     * @return a String the formatted user name.
     */
    public static String getUserName(ContentResolver a_ContentResolver) {
        // Stays null when the cursor is null, the table has no row, or both name columns are null.
        String oRet = null;
        final Uri oUri = User.CONTENT_URI;
        final Cursor oCursor = a_ContentResolver.query(oUri, USER_NAME, null, null, "");
        if (null != oCursor) {
            if (oCursor.moveToFirst()) {
                // Joins the names with one space only when both exist. First "Ann" and last "Lee"
                // gives "Ann Lee", a null first name with "Lee" gives "Lee", and "Ann" with a null
                // last name gives "Ann".
                oRet = oCursor.getString(FIRST_NAME_COLUMN_INDEX);

                if (null == oRet) {
                    oRet = oCursor.getString(LAST_NAME_COLUMN_INDEX);
                } else {
                    if (null != oCursor.getString(LAST_NAME_COLUMN_INDEX)) {
                        oRet += " " + oCursor.getString(LAST_NAME_COLUMN_INDEX);
                    }
                }
            }

            // Closed on every path that obtained a cursor, whether or not a row was found.
            oCursor.close();
        }
        return oRet;
    }

    public static String getLogin(ContentResolver a_ContentResolver) {
        // Unlike getUserName, the fallback is an empty string; the column's own value can still
        // come back null when a row exists.
        String ret = "";
        final Uri oUri = User.CONTENT_URI;
        final Cursor cursor = a_ContentResolver.query(oUri, USER_LOGIN, null, null, "");
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                ret = cursor.getString(1);
            }
            cursor.close();
        }

        return ret;
    }

    public static String[] getExtra(ContentResolver a_ContentResolver) {
        // All four slots stay null when there is no row. Slot 0 to 3 hold _extra_1 to _extra_4
        // from cursor positions 1 to 4 of USER_EXTRA.
        String[] ret = new String[4];
        final Uri oUri = User.CONTENT_URI;
        final Cursor cursor = a_ContentResolver.query(oUri, USER_EXTRA, null, null, "");
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                ret[0] = cursor.getString(1);
                ret[1] = cursor.getString(2);
                ret[2] = cursor.getString(3);
                ret[3] = cursor.getString(4);
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * Writes only _login, so on an update every other column keeps its value. On an insert the new
     * row contains just this column plus whatever the provider fills in.
     */
    public static void setLogin(Context p_context, String p_new_login) {
        final ContentValues oValuesToUpdate = new ContentValues();
        oValuesToUpdate.put("_login", p_new_login);

        // -1 is the value getIdKey returns when no row or no cursor exists, and it selects the
        // insert branch.
        long userID = getIdKey(p_context.getContentResolver());
        if (userID == -1) {
            p_context.getContentResolver().insert(User.CONTENT_URI, oValuesToUpdate);
        } else {
            // The row is addressed by appending its numeric _id to the content URI, for example id
            // 7 becomes CONTENT_URI/7.
            final Uri oUpdateUri = Uri.withAppendedPath(User.CONTENT_URI, Long
                    .toString(userID));

            p_context.getContentResolver().update(oUpdateUri, oValuesToUpdate, null, null);
        }
    }

    public static String getPassword(ContentResolver a_ContentResolver) {
        // Returns an empty string when no row exists, so callers cannot tell a missing row from an
        // empty stored value.
        String oRet = "";
        final Uri oUri = User.CONTENT_URI;
        final Cursor oCursor = a_ContentResolver.query(oUri, USER_PASSWORD, null, null, "");
        if (null != oCursor) {
            if (oCursor.moveToFirst()) {
                oRet = oCursor.getString(1);
            }
            oCursor.close();
        }
        return oRet;
    }

    /**
     * Same insert-or-update pattern as setLogin, touching only the _password column.
     */
    public static void setPassword(Context p_context, String p_new_password) {
        final ContentValues oValuesToUpdate = new ContentValues();
        oValuesToUpdate.put("_password", p_new_password);

        long userID = getIdKey(p_context.getContentResolver());
        if (userID == -1) {
            p_context.getContentResolver().insert(User.CONTENT_URI, oValuesToUpdate);
        } else {
            final Uri oUpdateUri = Uri.withAppendedPath(User.CONTENT_URI, Long
                    .toString(userID));
            p_context.getContentResolver().update(oUpdateUri, oValuesToUpdate, null, null);
        }
    }

    public static boolean isAutoSync(ContentResolver a_ContentResolver) {
        // False when there is no cursor or no row.
        boolean bRet = false;
        final Uri oUri = User.CONTENT_URI;
        final Cursor oCursor = a_ContentResolver.query(oUri, USER_SYNC_AUTO, null, null, "");
        if (null != oCursor) {
            if (oCursor.moveToFirst()) {
                // Any positive stored value counts as enabled. For example 1 or 2 gives true,
                // while 0 or a negative value gives false.
                bRet = oCursor.getInt(1) > 0 ? true : false;
            }

            oCursor.close();
        }
        return bRet;
    }

    /**
     * Used by most setters to choose between insert and update. A null resolver returns -1 without
     * querying, so setters then attempt an insert.
     */
    public static long getIdKey(ContentResolver a_ContentResolver) {
        long oRet = -1;
        if (null != a_ContentResolver) {
            final Uri oUri = User.CONTENT_URI;
            // Queries the bare _id column, so the key sits at position 0, matching
            // ID_COLUMN_INDEX.
            final Cursor oCursor = a_ContentResolver.query(oUri, new String[] {
                "_id"
            }, null, null, "");
            if (null != oCursor) {
                if (oCursor.moveToFirst()) {
                    oRet = oCursor.getLong(ID_COLUMN_INDEX);
                }
                oCursor.close();
            }
        }

        return oRet;
    }

    /**
     * Writes every account column in one ContentValues, so an update overwrites all of them,
     * including with nulls passed in. The boolean flags are stored through ContentValues' Boolean
     * put rather than as the ints used by setRegistered and setSubmitted.
     */
    public static void saveUser(Context a_Context, String a_FirstName, String a_LastName,
            String a_Login,
            String a_Password, boolean a_TermOfUseAccepted, boolean a_Registered,
            boolean a_RegSubmited, String a_Extra1, String a_Extra2, String a_Extra3,
            String a_Extra4) {
        final ContentValues oValuesToUpdate = new ContentValues();
        oValuesToUpdate.put("_firstname", a_FirstName);
        oValuesToUpdate.put("_lastname", a_LastName);
        oValuesToUpdate.put("_login", a_Login);
        oValuesToUpdate.put("_termofusevalidated", a_TermOfUseAccepted);
        oValuesToUpdate.put("_registered", a_Registered);
        oValuesToUpdate.put("_regsubmited", a_RegSubmited);
        oValuesToUpdate.put("_password", a_Password);
        // _userid is initialised with the login
        oValuesToUpdate.put("_userid", a_Login);
        oValuesToUpdate.put("_extra_1", a_Extra1);
        oValuesToUpdate.put("_extra_2", a_Extra2);
        oValuesToUpdate.put("_extra_3", a_Extra3);
        oValuesToUpdate.put("_extra_4", a_Extra4);

        // The row lookup happens after the values are built; the same values are used for both the
        // insert and the update branch.
        long userID = getIdKey(a_Context.getContentResolver());
        if (userID == -1) {
            a_Context.getContentResolver().insert(User.CONTENT_URI, oValuesToUpdate);
        } else {
            final Uri oUpdateUri = Uri.withAppendedPath(User.CONTENT_URI, Long
                    .toString(userID));
            a_Context.getContentResolver().update(oUpdateUri, oValuesToUpdate, null, null);
        }
    }

    public static int getSyncStatus(ContentResolver a_ContentResolver) {
        // -1 signals that no row or cursor was available; any stored status is returned as read.
        int oRet = -1;
        final Uri oUri = User.CONTENT_URI;
        final Cursor oCursor = a_ContentResolver.query(oUri, new String[] {
            "_syncstatus"
        }, null, null, "");
        if (null != oCursor) {
            if (oCursor.moveToFirst()) {
                oRet = oCursor.getInt(0);
            }
            oCursor.close();
        }
        return oRet;
    }

    public static long getLastSyncDate(ContentResolver a_ContentResolver) {
        // 0 is returned when no row exists, which callers cannot distinguish from a stored value
        // of 0.
        long oRet = 0;
        final Uri oUri = User.CONTENT_URI;
        final Cursor oCursor = a_ContentResolver.query(oUri, new String[] {
            "_datelastrefresh"
        }, null, null, "");
        if (null != oCursor) {
            if (oCursor.moveToFirst()) {
                oRet = oCursor.getLong(0);
            }
            oCursor.close();
        }
        return oRet;
    }

    /**
     * Stores the status as given; getSyncStatus reads it back from the same _syncstatus column.
     */
    public static void setSyncStatus(ContentResolver a_ContentResolver, int a_SyncStatus) {
        final ContentValues oValuesToUpdate = new ContentValues();
        oValuesToUpdate.put("_syncstatus", a_SyncStatus);

        long userID = getIdKey(a_ContentResolver);
        if (userID == -1) {
            a_ContentResolver.insert(User.CONTENT_URI, oValuesToUpdate);
        } else {
            final Uri oUpdateUri = Uri.withAppendedPath(User.CONTENT_URI, Long.toString(userID));
            a_ContentResolver.update(oUpdateUri, oValuesToUpdate, null, null);
        }
    }

    /**
     * Pairs with getLastSyncDate through the _datelastrefresh column; the long is stored
     * unchanged.
     */
    public static void setLastSyncDate(ContentResolver a_ContentResolver, long a_LastSyncDate) {
        final ContentValues oValuesToUpdate = new ContentValues();
        oValuesToUpdate.put("_datelastrefresh", a_LastSyncDate);

        long userID = getIdKey(a_ContentResolver);
        if (userID == -1) {
            a_ContentResolver.insert(User.CONTENT_URI, oValuesToUpdate);
        } else {
            final Uri oUpdateUri = Uri.withAppendedPath(User.CONTENT_URI, Long.toString(userID));
            a_ContentResolver.update(oUpdateUri, oValuesToUpdate, null, null);
        }
    }

    /**
     * Takes an int rather than a boolean. isLocalRegistered treats only 1 as registered, so
     * passing 2 here would read back as not registered.
     */
    public static void setRegistered(ContentResolver a_ContentResolver, int isRegistered) {
        final ContentValues oValuesToUpdate = new ContentValues();
        oValuesToUpdate.put("_registered", isRegistered);

        long userID = getIdKey(a_ContentResolver);
        if (userID == -1) {
            a_ContentResolver.insert(User.CONTENT_URI, oValuesToUpdate);
        } else {
            final Uri oUpdateUri = Uri.withAppendedPath(User.CONTENT_URI, Long.toString(userID));
            a_ContentResolver.update(oUpdateUri, oValuesToUpdate, null, null);
        }
    }

    /**
     * Writes the _regsubmited flag as an int, the same column saveUser fills from a boolean.
     */
    public static void setSubmitted(ContentResolver a_ContentResolver, int isSubmitted) {
        final ContentValues oValuesToUpdate = new ContentValues();
        oValuesToUpdate.put("_regsubmited", isSubmitted);

        long userID = getIdKey(a_ContentResolver);
        if (userID == -1) {
            a_ContentResolver.insert(User.CONTENT_URI, oValuesToUpdate);
        } else {
            final Uri oUpdateUri = Uri.withAppendedPath(User.CONTENT_URI, Long.toString(userID));
            a_ContentResolver.update(oUpdateUri, oValuesToUpdate, null, null);
        }
    }

    /**
     * Returns null for a null context instead of failing, and otherwise delegates to the resolver
     * overload.
     */
    public static String getUserId(Context a_Context) {
        String oRet = null;
        if (null != a_Context) {
            oRet = getUserId(a_Context.getContentResolver());
        }

        return oRet;
    }

    /**
     * Reads _userid, which saveUser fills with the login and setUserData fills with a numeric id,
     * so the string returned depends on which writer ran last.
     */
    public static String getUserId(ContentResolver a_ContentResolver) {
        String oRet = null;
        if (null != a_ContentResolver) {
            final Uri oUri = User.CONTENT_URI;
            final Cursor oCursor = a_ContentResolver.query(oUri, new String[] {
                "_userid"
            }, null, null, "");
            if (null != oCursor) {
                if (oCursor.moveToFirst()) {
                    oRet = oCursor.getString(0);
                }
                oCursor.close();
            }
        }

        return oRet;
    }

    /**
     * Uses the name userKey for the row's _id to keep it apart from the _userid value being
     * written.
     */
    public static void setUserId(ContentResolver a_ContentResolver, String userID) {
        final ContentValues oValuesToUpdate = new ContentValues();
        oValuesToUpdate.put("_userid", userID);

        long userKey = getIdKey(a_ContentResolver);
        if (userKey == -1) {
            a_ContentResolver.insert(User.CONTENT_URI, oValuesToUpdate);
        } else {
            final Uri oUpdateUri = Uri
                    .withAppendedPath(User.CONTENT_URI, Long.toString(userKey));
            a_ContentResolver.update(oUpdateUri, oValuesToUpdate, null, null);
        }
    }

    /**
     * Returns false for a null resolver, a null cursor or an empty table, as well as for any
     * stored value other than 1.
     */
    public static boolean isLocalRegistered(ContentResolver a_ContentResolver) {
        boolean isRegistered = false;

        // Both log lines are emitted only when AppConfig.DEBUG is set and mark entry and exit of
        // the lookup.
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", "UserTools isLocalRegistered begin");

        if (a_ContentResolver != null) {
            final Uri oUri = User.CONTENT_URI;
            final Cursor cur = a_ContentResolver.query(oUri, USER_PROJECTION_REGISTERED, null,
                    null, "");

            if (cur != null) {
                if (cur.moveToFirst()) {
                    final int registeredValue = cur.getInt(1);

                    // only a value of exactly 1 counts as registered
                    if (registeredValue == 1) {
                        isRegistered = true;
                    } else {
                        isRegistered = false;
                    }
                }

                cur.close();
            }
        }

        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", "UserTools isLocalRegistered end");

        return isRegistered;
    }

    /**
     * Deletes the row addressed by the key getIdKey reports, appended to the content URI.
     */
    public static void deleteUser(ContentResolver a_ContentResolver) {

        long userId = getIdKey(a_ContentResolver);
        final Uri oUpdateUri = Uri.withAppendedPath(User.CONTENT_URI, Long.toString(userId));

        a_ContentResolver.delete(oUpdateUri, null, null);

    }

    public static void saveUser(Context a_Context,
            String a_NickName,
            String a_ContactPoint,
            String a_Password,
            boolean a_TermOfUseAccepted,
            boolean a_Registered) {
    }

    /**
     * Null or empty values are ignored entirely, so no row is created just by calling this with
     * nothing to write.
     */
    public static void updateData(Context p_context, ContentValues a_ContentValues) {
        if (a_ContentValues != null && a_ContentValues.size() > 0) {

            // Chooses insert or update on the same -1 rule used by the single-column setters, so
            // callers can pass any mix of columns.
            long userId = getIdKey(p_context.getContentResolver());

            if (userId == -1) {
                p_context.getContentResolver().insert(User.CONTENT_URI, a_ContentValues);
            } else {
                Uri userUri = Uri.withAppendedPath(User.CONTENT_URI, Long.toString(userId));
                p_context.getContentResolver().update(userUri, a_ContentValues, null, null);
            }
        }
    }

    /**
     * Updates an explicitly given row and never inserts. An id of 0 or below, or null or empty
     * values, makes the call do nothing.
     */
    public static void updateData(Context p_context, ContentValues a_ContentValues, long a_Id) {
        if (a_ContentValues != null && a_ContentValues.size() > 0 && a_Id > 0) {
            Uri userUri = Uri.withAppendedPath(User.CONTENT_URI, Long.toString(a_Id));
            p_context.getContentResolver().update(userUri, a_ContentValues, null, null);
        }
    }

    /**
     * A positive id reads that specific row; 0 or a negative id falls back to the first row of the
     * whole table.
     */
    public static String getPhotoEtag(Context a_Context, long a_UserId) {
        String ret = "";

        if (a_Context != null) {
            Uri uri = User.CONTENT_URI;
            if (a_UserId > 0) {
                uri = Uri.withAppendedPath(User.CONTENT_URI, Long.toString(a_UserId));
            }

            final Cursor oCursor = a_Context.getContentResolver().query(uri, USER_PHOTO_PROJECTION,
                    null, null, "");
            if (null != oCursor) {
                if (oCursor.moveToFirst()) {
                    // Reads position 2 of USER_PHOTO_PROJECTION, the _photo_etag column; an empty
                    // string is returned when no row exists.
                    ret = oCursor.getString(PHOTO_ETAG_COLUMN_INDEX);
                }
                oCursor.close();
            }
        }

        return ret;
    }

    /**
     * Same row selection as getPhotoEtag, reading _photurl at position 3 and returning an empty
     * string when nothing is found.
     */
    public static String getPhotoUrl(Context a_Context, long a_UserId) {
        String ret = "";

        if (a_Context != null) {
            Uri uri = User.CONTENT_URI;
            if (a_UserId > 0) {
                uri = Uri.withAppendedPath(User.CONTENT_URI, Long.toString(a_UserId));
            }

            final Cursor oCursor = a_Context.getContentResolver().query(uri, USER_PHOTO_PROJECTION,
                    null, null, "");
            if (null != oCursor) {
                if (oCursor.moveToFirst()) {
                    ret = oCursor.getString(PHOTO_URL_COLUMN_INDEX);
                }
                oCursor.close();
            }
        }

        return ret;
    }

    /**
     * Returns the raw _photo blob from position 1, or null when the context is null or no row
     * matches.
     */
    public static byte[] getPhotoData(Context a_Context, long a_UserId) {
        byte[] ret = null;

        if (a_Context != null) {
            Uri uri = User.CONTENT_URI;
            if (a_UserId > 0) {
                uri = Uri.withAppendedPath(User.CONTENT_URI, Long.toString(a_UserId));
            }

            final Cursor oCursor = a_Context.getContentResolver().query(uri, USER_PHOTO_PROJECTION,
                    null, null, "");
            if (null != oCursor) {
                if (oCursor.moveToFirst()) {
                    ret = oCursor.getBlob(PHOTO_DATA_COLUMN_INDEX);
                }
                oCursor.close();
            }
        }

        return ret;
    }

    /**
     * Unlike the photo getters, this always appends the id, even when it is 0 or negative, so it
     * never falls back to the first row of the table.
     */
    public static int getAvailability(Context a_Context, long a_UserId) {
	    // 0 is returned for a null context, a null cursor or no matching row.
	    int availability = 0;
	    if (null != a_Context) {
	        final Uri oUri = ContentUris.withAppendedId(User.CONTENT_URI, a_UserId);
	        final Cursor oCursor = a_Context.getContentResolver().query(
	                oUri, new String[] {"_availability"}, null, null, "");
	        if (null != oCursor) {
	            if (oCursor.moveToFirst()) {
	                availability = oCursor.getInt(0);
	            }
	
	            oCursor.close();
	        }
	    }

	    return availability;
	}

    /**
     * Reads _availability from the first row of the table without a row id; the sort order is
     * passed as null here rather than an empty string.
     */
    public static int getAvailability(Context a_Context) {
        int availability = 0;
        if (null != a_Context) {
            final Cursor oCursor = a_Context.getContentResolver().query(
                    User.CONTENT_URI, new String[] {"_availability"}, null, null, null);
            if (null != oCursor) {
                if (oCursor.moveToFirst()) {
                    availability = oCursor.getInt(0);
                }

                oCursor.close();
            }
        }

        return availability;
    }

    /**
     * Same query and -1 fallback as getIdKey; setUserData and setApiUrl use this one to pick
     * insert or update.
     */
    public static long getId(ContentResolver a_ContentResolver) {
        long oRet = -1;
        if (a_ContentResolver != null) {
            final Uri oUri = User.CONTENT_URI;
            final Cursor oCursor = a_ContentResolver.query(oUri, new String[] { "_id" }, null,
                    null, "");
            if (null != oCursor) {
                if (oCursor.moveToFirst()) {
                    oRet = oCursor.getLong(ID_COLUMN_INDEX);
                }
                oCursor.close();
            }
        }
        return oRet;
    }

    /**
     * A null context is rejected before any provider call; the error is logged only when
     * AppConfig.DEBUG is set.
     */
    public static void setUserData(Context a_context, int p_user_id, String p_login,
            String p_password) {
        if (a_context == null) {
            if (AppConfig.DEBUG)
                Log.e("PHONEBOOK", "UserTools setUserData: ERROR CONTEXT = NULL");
            return;
        }
        ContentValues oValuesToUpdate = new ContentValues();
        oValuesToUpdate.put("_password", p_password);
        oValuesToUpdate.put("_login", p_login);
        // The int id is stored in _userid, the same column saveUser fills with the login string.
        oValuesToUpdate.put("_userid", p_user_id);
        long userId = getId(a_context.getContentResolver());
        if (userId == -1) {
            a_context.getContentResolver().insert(User.CONTENT_URI, oValuesToUpdate);
        } else {
            final Uri oUpdateUri = Uri.withAppendedPath(User.CONTENT_URI, Long.toString(userId));
            a_context.getContentResolver().update(oUpdateUri, oValuesToUpdate, null, null);

        }
    }

    /**
     * Stores the API URL to the User provider.
     * 
     * @param a_Context Android context
     * @param a_UrlOn
     */
    public static void setApiUrl(Context a_Context, String a_UrlOn) {
        // TextUtils.isEmpty is true for null and for a zero-length string, so neither value is
        // ever written to _urlon.
        if (a_Context != null && !TextUtils.isEmpty(a_UrlOn)) {

            ContentValues oValuesToUpdate = new ContentValues();
            oValuesToUpdate.put("_urlon", a_UrlOn);

            long userKey = getId(a_Context.getContentResolver());
            if (userKey == -1) {
                a_Context.getContentResolver().insert(User.CONTENT_URI, oValuesToUpdate);
            } else {
                final Uri oUpdateUri = Uri
                        .withAppendedPath(User.CONTENT_URI, Long.toString(userKey));
                a_Context.getContentResolver().update(oUpdateUri, oValuesToUpdate, null, null);
            }
        }
    }

    /**
     * Returns null when no row exists; otherwise a three-element array in the order note, photo,
     * website.
     */
    public static String[] getEtags(Context a_Context) {
        String[] etags = null;

        final Cursor cur = a_Context.getContentResolver().query(User.CONTENT_URI,
                new String[] {
                        "_note_etag", "_photo_etag", "_website_etag"
                }, null, null, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                // Array positions follow the projection order, which saveEtags expects when
                // writing them back.
                etags = new String[] {
                        cur.getString(0), cur.getString(1), cur.getString(2)
                };
            }
            cur.close();
        }

        return etags;
    }

    /**
     * Expects an array of at least three entries in the same order getEtags returns. The update
     * has no selection and never inserts, so it changes whatever rows the provider matches for the
     * bare URI and does nothing to an empty table.
     */
    public static void saveEtags(Context a_Context, String[] a_Etags) {
        // 3 is only the initial capacity of the ContentValues, not a limit on the number of
        // columns.
        ContentValues values = new ContentValues(3);

        values.put("_note_etag", a_Etags[0]);
        values.put("_photo_etag", a_Etags[1]);
        values.put("_website_etag", a_Etags[2]);

        a_Context.getContentResolver().update(User.CONTENT_URI, values, null, null);
    }

    /**
     * Writes only _note_etag, leaving the photo and website etags untouched. Like saveEtags, it
     * updates through the bare URI without inserting a row.
     */
    public static void saveNoteEtag(Context a_Context, String a_NoteEtag) {
        ContentValues values = new ContentValues(3);

        values.put("_note_etag", a_NoteEtag);

        a_Context.getContentResolver().update(User.CONTENT_URI, values, null, null);
    }

}
