package com.dalvato.sync.client.launcher;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.TDbUtils;
import com.dalvato.sync.client.provider.Sync;

/**
 * This class contains all the informations required to synchronize
 */
public class TVoxSyncAccount implements Parcelable {

    // log label / variables
    private static final String TAG = "TVoxSyncAccount - ";

    /**
     * Stored in the type column and matched through "type=?" in the queries below.
     */
    public static final int TYPE_VOXSYNC_ACCOUNT = 0;

    public static final int TYPE_ANDROID_ACCOUNT = 1;

    public static final String INTENT_PARAM = "syncAccount";

    public long Id;

    public String Label;

    public String Username;

    public String Password;

    public String SyncServerUrl;

    public String SyncServerUrlWifi;

    public String Database;

    public int IconId;

    public int Type;

    public int iParam;

    public boolean Default;

    public boolean SyncWhileRoaming;

    public boolean SyncWhileWifi;

    public boolean AutoSync;

    /**
     * All flags start false, including Default, and Type starts at 0, which equals
     * TYPE_VOXSYNC_ACCOUNT.
     */
    public TVoxSyncAccount() {
        // default constructor
    }

    /**
     * Label, IconId, Type and iParam keep their defaults. Type is therefore TYPE_VOXSYNC_ACCOUNT
     * unless set afterwards.
     */
    public TVoxSyncAccount(String a_Login, String a_Password, String a_SyncServerUrl,
            String a_SyncServerUrlWifi, String a_Database, boolean a_SyncWhileRoaming,
            boolean a_SyncWhileWifi, boolean a_AutoSync) {
        this.Username = a_Login;
        this.Password = a_Password;
        this.SyncServerUrl = a_SyncServerUrl;
        this.SyncServerUrlWifi = a_SyncServerUrlWifi;
        this.Database = a_Database;
        this.SyncWhileRoaming = a_SyncWhileRoaming;
        this.SyncWhileWifi = a_SyncWhileWifi;
        this.AutoSync = a_AutoSync;
        // A new account built this way is marked as the selected one. save and create then write
        // selected=1.
        this.Default = true;
    }

    @Override
    public int describeContents() {
        // Holds no file descriptors, so no content flags are reported.
        return 0;
    }

    /**
     * Check if there is a valid username and password
     * 
     * @return true - if there is a valid login and password for this account false - there is no
     *         login and/or password
     */
    public boolean hasLoginAndPassword() {
        // Both values must be non-null and non-empty. An empty string counts the same as null.
        return (((this.Username != null) && (this.Username.length() != 0)) && ((this.Password != null) && (this.Password
                .length() != 0)));
    }

    /**
     * Delete all the accounts from the database
     * 
     * @param a_Context Context
     */
    public static void deleteAll(final Context a_Context) {
        deleteAll(a_Context, Sync.Account.CONTENT_URI);
    }

    /**
     * Delete all the accounts from the database
     * 
     * @param a_Context Context
     * @param a_AccountUri The server provider account table URI
     */
    public static void deleteAll(final Context a_Context, final Uri a_AccountUri) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "deleteAll");
        }
        // A null selection deletes every row behind a_AccountUri.
        a_Context.getContentResolver().delete(a_AccountUri, null, null);
    }

    /**
     * Check if a synchronization is still running
     * 
     * @param a_Context Context
     * @return true - a synchronization is still running false - no synchronization is running
     */
    public static boolean isSyncing(final Context a_Context) {
        return isSyncing(a_Context, Sync.Account.CONTENT_URI);
    }

    /**
     * Check if a synchronization is still running
     * 
     * @param a_Context Context
     * @param a_AccountUri The server provider account table URI
     * @return true - a synchronization is still running false - no synchronization is running
     */
    public static boolean isSyncing(final Context a_Context, final Uri a_AccountUri) {
        boolean iSyncing = false;
        // Only selected accounts of TYPE_VOXSYNC_ACCOUNT are checked, and only the first matching
        // row is read. Any syncing value above 0 counts as syncing.
        Cursor l_Cursor = a_Context.getContentResolver().query(a_AccountUri,
                new String[] {
                    "syncing"
                }, "selected=? AND type=?",
                new String[] {
                        "1", String.valueOf(TYPE_VOXSYNC_ACCOUNT)
                }, null);
        // A null cursor or no selected account both mean not syncing.
        if (l_Cursor == null) {
            return false;
        }
        if (l_Cursor.moveToFirst() == false) {
            l_Cursor.close();
            return false;
        }
        final int l_SyncingValue = l_Cursor.getInt(0);
        if (l_SyncingValue > 0) {
            iSyncing = true;
        }
        l_Cursor.close();
        return iSyncing;
    }

    /**
     * Set the synchronization to syncing or not syncing
     * 
     * @param a_Context Context
     * @param a_Syncing true - is syncing flag is positive false - is syncing flag is negative
     */
    public static void setSyncing(final Object a_Context, final boolean a_Syncing) {
        setSyncing(a_Context, Sync.Account.CONTENT_URI,a_Syncing);
    }

    /**
     * Set the synchronization to syncing or not syncing
     * 
     * @param a_Context Context
     * @param a_Syncing true - is syncing flag is positive false - is syncing flag is negative
     * @param a_AccountUri The server provider account table URI
     */
    public static void setSyncing(final Object a_Context, final Uri a_AccountUri,
            final boolean a_Syncing) {
        // 1) get the account id
        long l_AccountId;
        // a_Context is declared as Object and cast to Context. Passing anything else throws
        // ClassCastException.
        Cursor l_Cursor = ((Context)a_Context).getContentResolver().query(a_AccountUri,
                new String[] {
                    "_id"
                }, "selected=? AND type=?",
                new String[] {
                        "1", String.valueOf(TYPE_VOXSYNC_ACCOUNT)
                }, null);
        // Without a selected TYPE_VOXSYNC_ACCOUNT row there is nothing to flag, so the method
        // returns silently.
        if (l_Cursor == null) {
            return;
        }
        if (l_Cursor.moveToFirst() == false) {
            l_Cursor.close();
            return;
        }
        // Only the first selected row's id is used, and only that row is updated.
        l_AccountId = l_Cursor.getLong(0);
        l_Cursor.close();

        // 2) update the account
        ContentValues l_Values = new ContentValues();
        if (a_Syncing) {
            l_Values.put("syncing", 1);
        } else {
            l_Values.put("syncing", 0);
        }
        ((Context)a_Context).getContentResolver().update(
                ContentUris.withAppendedId(a_AccountUri, l_AccountId), l_Values, null,
                null);
    }

    /**
     * Retrieve the account that is set as selected in the database
     * 
     * @param a_Context Context
     * @param a_Type the type of accounts to check TYPE_VOXSYNC_ACCOUNT or TYPE_ANDROID_ACCOUNT in
     *            the account table
     * @return the selected account (null if none is selected)
     */
    public static TVoxSyncAccount getDefault(final Object a_Context, final int a_Type) {
        return getDefault(a_Context, Sync.Account.CONTENT_URI, a_Type);
    }

    /**
     * Retrieve the account that is set as selected in the database
     * 
     * @param a_Context Context
     * @param a_AccountUri The server provider account table URI
     * @param a_Type the type of accounts to check TYPE_VOXSYNC_ACCOUNT or TYPE_ANDROID_ACCOUNT in
     *            the account table
     * @return the selected account (null if none is selected)
     */
    public static TVoxSyncAccount getDefault(final Object a_Context, final Uri a_AccountUri,
            final int a_Type) {
        Cursor l_Cursor = ((Context)a_Context).getContentResolver().query(a_AccountUri, null,
                "selected=? AND type=?",
                new String[] {
                        "1", String.valueOf(a_Type)
                }, null);
        if ((l_Cursor == null) || (l_Cursor.moveToFirst() == false)) {
            if (l_Cursor != null)
                l_Cursor.close();
            return null;
        }
        // If several rows match, only the first is read.
        final TVoxSyncAccount l_Account = new TVoxSyncAccount();
        l_Account.Id = l_Cursor.getLong(l_Cursor.getColumnIndexOrThrow("_id"));
        l_Account.Label = l_Cursor.getString(l_Cursor.getColumnIndexOrThrow("label"));
        l_Account.Username = l_Cursor
                .getString(l_Cursor.getColumnIndexOrThrow("username"));
        l_Account.Password = l_Cursor
                .getString(l_Cursor.getColumnIndexOrThrow("password"));
        l_Account.Database = l_Cursor
                .getString(l_Cursor.getColumnIndexOrThrow("database"));
        l_Account.SyncServerUrl = l_Cursor
                .getString(l_Cursor.getColumnIndexOrThrow("server"));

        // Handle Mobile Server Url (GSM + WIFI)
        int l_WifiServerUrlIndex = l_Cursor.getColumnIndex("serverWifi");
        if (l_WifiServerUrlIndex != -1) {
            l_Account.SyncServerUrlWifi = l_Cursor.getString(l_WifiServerUrlIndex);
        }

        l_Account.IconId = l_Cursor.getInt(l_Cursor.getColumnIndexOrThrow("icon"));
        l_Account.Type = l_Cursor.getInt(l_Cursor.getColumnIndexOrThrow("type"));
        l_Account.iParam = l_Cursor.getInt(l_Cursor.getColumnIndexOrThrow("iparam"));
        // Only rows with selected=1 are queried, so the loaded account is always the default one.
        l_Account.Default = true;
        int l_Temp = l_Cursor.getInt(l_Cursor.getColumnIndexOrThrow("roaming"));
        if (l_Temp > 0)
            l_Account.SyncWhileRoaming = true;
        else
            l_Account.SyncWhileRoaming = false;
        if (l_Cursor.getInt(l_Cursor.getColumnIndexOrThrow("wifi")) > 0)
            l_Account.SyncWhileWifi = true;
        else
            l_Account.SyncWhileWifi = false;
        if (l_Cursor.getInt(l_Cursor.getColumnIndexOrThrow("autosync")) > 0)
            l_Account.AutoSync = true;
        else
            l_Account.AutoSync = false;
        l_Cursor.close();
        return l_Account;
    }

    /**
     * Modify the account if it already exists
     * 
     * @param a_Context Context
     * @return true - successful false - error
     */
    public boolean save(final Context a_Context) {
        return save(a_Context, Sync.Account.CONTENT_URI);
    }

    /**
     * Modify the account if it already exists
     * 
     * @param a_Context Context
     * @param a_AccountUri The server provider account table URI
     * @return true - successful false - error
     */
    public boolean save(final Context a_Context, final Uri a_AccountUri) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "save");
        }
        // Each field below is written by its own call on this row's URI. The icon, type and iparam
        // columns are never written here and keep their values from create.
        final Uri l_AccountIdUri = Uri.withAppendedPath(a_AccountUri, Long.toString(this.Id));
        final Cursor l_Cursor = a_Context.getContentResolver().query(l_AccountIdUri, null, null,
                null, null);
        // No row with this Id, so nothing is written and false is returned.
        if ((l_Cursor == null) || (l_Cursor.moveToFirst() == false)) {
            if (l_Cursor != null)
                l_Cursor.close();
            return false;
        }
        TDbUtils.setString(a_Context.getContentResolver(), l_AccountIdUri, null,
                "label", this.Label);
        TDbUtils.setString(a_Context.getContentResolver(), l_AccountIdUri, null,
                "username", this.Username);
        TDbUtils.setString(a_Context.getContentResolver(), l_AccountIdUri, null,
                "password", this.Password);
        // Mobile Server Url (GSM + Wifi)
        try {
            TDbUtils.setString(a_Context.getContentResolver(), l_AccountIdUri, null,
                    "serverWifi", this.SyncServerUrlWifi);
        } catch (Exception e) {
            if (AppConfig.DEBUG) {
                Log.w("PHONEBOOK", TAG + "save Sync.Account.SERVER_WIFI does not exist");
            }
        }
        TDbUtils.setString(a_Context.getContentResolver(), l_AccountIdUri, null,
                "server", this.SyncServerUrl);
        TDbUtils.setString(a_Context.getContentResolver(), l_AccountIdUri, null,
                "database", this.Database);
        // clearDefault runs before this row is marked. It resets every selected row of this.Type,
        // including this one, and this row is then set back to 1. Swapping the two steps would
        // leave no account selected.
        if (this.Default) {
            clearDefault(a_Context, a_AccountUri, this.Type);
            TDbUtils.setInt(a_Context.getContentResolver(), l_AccountIdUri, null,
                    "selected", 1);
        } else {
            TDbUtils.setInt(a_Context.getContentResolver(), l_AccountIdUri, null,
                    "selected", 0);
        }
        if (this.SyncWhileRoaming) {
            TDbUtils.setInt(a_Context.getContentResolver(), l_AccountIdUri, null,
                    "roaming", 1);
        } else {
            TDbUtils.setInt(a_Context.getContentResolver(), l_AccountIdUri, null,
                    "roaming", 0);
        }
        if (this.SyncWhileWifi) {
            TDbUtils.setInt(a_Context.getContentResolver(), l_AccountIdUri, null, "wifi",
                    1);
        } else {
            TDbUtils.setInt(a_Context.getContentResolver(), l_AccountIdUri, null, "wifi",
                    0);
        }
        if (this.AutoSync) {
            TDbUtils.setInt(a_Context.getContentResolver(), l_AccountIdUri, null,
                    "autosync", 1);
        } else {
            TDbUtils.setInt(a_Context.getContentResolver(), l_AccountIdUri, null,
                    "autosync", 0);
        }
        l_Cursor.close();
        return true;
    }

    /**
     * Create the account (Doesn't look if it already exists)
     * 
     * @param a_Context Context
     * @return true - successful false - error
     */
    public boolean create(final Context a_Context) {
        return create(a_Context, Sync.Account.CONTENT_URI);
    }

    /**
     * Create the account (Doesn't look if it already exists)
     * 
     * @param a_Context Context
     * @param a_AccountUri The server provider account table URI
     * @return true - successful false - error
     */
    public boolean create(final Context a_Context, final Uri a_AccountUri) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "create");
        }
        // Other selected rows of the same type are left unchanged. Call clearDefault first to keep
        // one selected account per type.
        final ContentValues l_Values = new ContentValues();
        l_Values.put("label", this.Label);
        l_Values.put("username", this.Username);
        l_Values.put("password", this.Password);
        l_Values.put("server", this.SyncServerUrl);
        l_Values.put("serverWifi", this.SyncServerUrlWifi);
        l_Values.put("database", this.Database);
        l_Values.put("icon", this.IconId);
        l_Values.put("type", this.Type);
        l_Values.put("iparam", this.iParam);
        if (this.Default) {
            l_Values.put("selected", Integer.valueOf(1));
        } else {
            l_Values.put("selected", Integer.valueOf(0));
        }
        if (this.SyncWhileRoaming) {
            l_Values.put("roaming", Integer.valueOf(1));
        } else {
            l_Values.put("roaming", Integer.valueOf(0));
        }
        if (this.SyncWhileWifi) {
            l_Values.put("wifi", Integer.valueOf(1));
        } else {
            l_Values.put("wifi", Integer.valueOf(0));
        }
        if (this.AutoSync) {
            l_Values.put("autosync", Integer.valueOf(1));
        } else {
            l_Values.put("autosync", Integer.valueOf(0));
        }
        final Uri l_Uri = a_Context.getContentResolver().insert(a_AccountUri, l_Values);
        if (l_Uri == null) {
            return false;
        }
        // The new row id is taken from the last segment of the returned URI. A non-numeric segment
        // throws NumberFormatException.
        this.Id = Long.parseLong(l_Uri.getLastPathSegment());
        return true;
    }

    /**
     * Clear the default for all the accounts of the given type
     * 
     * @param a_Context Context
     * @param a_Type the type of accounts to check TYPE_VOXSYNC_ACCOUNT or TYPE_ANDROID_ACCOUNT in
     *            the account table
     */
    public static void clearDefault(final Context a_Context, final int a_Type) {
        clearDefault(a_Context, Sync.Account.CONTENT_URI, a_Type);
    }

    /**
     * Clear the default for all the accounts of the given type
     * 
     * @param a_Context Context
     * @param a_AccountUri The server provider account table URI
     * @param a_Type the type of accounts to check TYPE_VOXSYNC_ACCOUNT or TYPE_ANDROID_ACCOUNT in
     *            the account table
     */
    public static void clearDefault(final Context a_Context, final Uri a_AccountUri,
            final int a_Type) {
        final String[] l_ProjectionSelf = new String[] {
                "_id"
        };
        // A null URI or one whose text is empty is ignored, with no query made.
        if ((a_AccountUri == null) || (a_AccountUri.toString().length() == 0))
            return;
        Cursor l_Cursor = a_Context.getContentResolver().query(a_AccountUri, l_ProjectionSelf,
                "selected=? AND type=?",
                new String[] {
                        "1", String.valueOf(a_Type)
                }, null);
        if ((l_Cursor == null) || (l_Cursor.moveToFirst() == false)) {
            if (l_Cursor != null)
                l_Cursor.close();
            return;
        }
        // Every selected row of a_Type is visited, so after this no account of that type stays
        // selected.
        do {
            TDbUtils.setInt(a_Context.getContentResolver(), a_AccountUri, l_Cursor,
                    "selected", 0);
        } while (l_Cursor.moveToNext());
        l_Cursor.close();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in a fixed order that the Parcel constructor reads back in the same
        // order. Adding, removing or reordering a field here without the same change there shifts
        // every later value.
        out.writeLong(this.Id);
        out.writeString(this.Label);
        out.writeString(this.Username);
        out.writeString(this.Password);
        out.writeString(this.SyncServerUrl);
        out.writeString(this.SyncServerUrlWifi);
        out.writeString(this.Database);
        out.writeInt(this.IconId);
        out.writeInt(this.Type);
        out.writeInt(this.iParam);
        // Booleans travel as ints, 1 for true and 0 for false.
        if (this.Default) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
        }
        if (this.SyncWhileRoaming) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
        }
        if (this.SyncWhileWifi) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
        }
        if (this.AutoSync) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
        }
    }

    /**
     * Required by Parcelable to rebuild accounts from a Parcel.
     */
    public static final Parcelable.Creator<TVoxSyncAccount> CREATOR = new Parcelable.Creator<TVoxSyncAccount>() {
        public TVoxSyncAccount createFromParcel(Parcel in) {
            return new TVoxSyncAccount(in);
        }

        public TVoxSyncAccount[] newArray(int size) {
            return new TVoxSyncAccount[size];
        }
    };

    /**
     * Mirrors writeToParcel field by field. Each flag is read as an int, and any value above 0
     * becomes true.
     */
    private TVoxSyncAccount(Parcel in) {
        this.Id = in.readLong();
        this.Label = in.readString();
        this.Username = in.readString();
        this.Password = in.readString();
        this.SyncServerUrl = in.readString();
        this.SyncServerUrlWifi = in.readString();
        this.Database = in.readString();
        this.IconId = in.readInt();
        this.Type = in.readInt();
        this.iParam = in.readInt();
        if (in.readInt() > 0) {
            this.Default = true;
        } else {
            this.Default = false;
        }
        if (in.readInt() > 0) {
            this.SyncWhileRoaming = true;
        } else {
            this.SyncWhileRoaming = false;
        }
        if (in.readInt() > 0) {
            this.SyncWhileWifi = true;
        } else {
            this.SyncWhileWifi = false;
        }
        if (in.readInt() > 0) {
            this.AutoSync = true;
        } else {
            this.AutoSync = false;
        }
    }
}
