/*
 * Provides the sync menu and the save and cancel buttons for settings screens that extend it, and
 * starts a sync of all databases by broadcast. Choosing sync now opens SettingsCheckerActivity for
 * a result. On RESULT_OK the result handler posts mDisplayPopupOrSync to the main-thread handler,
 * which then asks about a critical update, asks about roaming through a dialog, or broadcasts the
 * sync. Accepting the critical update starts the download and closes this screen. A subclass such
 * as SettingsModeActivity calls setSaveCancelButtons after setting its layout, and overrides
 * onClickSave or onClickCancel to change what the buttons do.
 */
package com.dalvato.phonebook.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.ui.MainActivity;
import com.dalvato.phonebook.widget.PopupActivity;
import com.dalvato.phonebook2.R;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.sync.SyncManager;

public class SettingsMenuSyncActivity extends Activity {
    // PopUp
    private static final int DIALOG_ROAMING = 0;

    /**
     * Request code for SettingsCheckerActivity when it is started from the sync-now menu item. A
     * subclass may declare a field of the same name with another value, but this class's menu code
     * still uses 20, and that result is answered here.
     */
    public static final int REQUEST_CODE_CHECK_ACCOUNT = 20;

    /**
     * Request code for the critical-update popup. On RESULT_OK the download starts and this screen
     * closes.
     */
    public static final int REQUEST_CODE_VERSION_CRITICAL = 30;

    private static final String TAG = "SettingsMenuSyncActivity - ";

    /**
     * Menu item ids; both items are added only when AppConfig.ENABLE_SYNC is set.
     */
    public static final int MENU_SYNC_NOW = Menu.FIRST;
    public static final int MENU_SYNC_CANCEL = Menu.FIRST + 1;


    /** UI Thread Handler */
    private final Handler mHandler = new Handler();

    /**
     * Chooses what follows a successful account check. On Wi-Fi with AppConfig.SYNC_OVER_WIFI the
     * roaming question is skipped. Otherwise, when the stored "roaming" flag is false and the
     * network is roaming, the roaming dialog decides. In both branches a "newversion" value of 2
     * shows the critical-update popup instead of syncing. Every other case broadcasts a manual
     * sync with resume set and roaming not allowed.
     */
    private final Runnable mDisplayPopupOrSync = new Runnable() {
        public void run() {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "mDisplayPopupOrSync.run()");

            // Reads the "Settings" file in private mode (0). A missing "newversion" reads as 0 and
            // a missing "roaming" as false, so with nothing stored the update popup never shows
            // and roaming is not pre-approved.
            final SharedPreferences tPrefs = getSharedPreferences(
                    "Settings", 0);

            // Test if we should sync automaticaly or not
            if (AppConfig.SYNC_OVER_WIFI
                    && PhoneStateManager.isWifiNetWork(SettingsMenuSyncActivity.this)) {
                // Same critical-update test as the last branch below; it is repeated here because
                // the Wi-Fi branch bypasses the roaming question.
                if (tPrefs.getInt("newversion", 0) == 2) {
                    PopupActivity.launchPopup(SettingsMenuSyncActivity.this,
                            R.string.update_title, R.string.update_critical_text,
                            R.string.button_yes, R.string.button_no,
                            REQUEST_CODE_VERSION_CRITICAL);
                }
                else
                    startAllBasesSync(SettingsMenuSyncActivity.this, true, false, false, SyncManager.SYNC_TYPE_MANUAL);
            }
            else if (!tPrefs.getBoolean("roaming", false)
                    && PhoneStateManager
                            .isRoamingNetwork(SettingsMenuSyncActivity.this)) {
                // The sync starts only if the roaming question is answered yes.
                showDialog(DIALOG_ROAMING);
            }
            else if (tPrefs.getInt("newversion", 0) == 2) {
                PopupActivity.launchPopup(SettingsMenuSyncActivity.this,
                        R.string.update_title, R.string.update_critical_text,
                        R.string.button_yes, R.string.button_no,
                        REQUEST_CODE_VERSION_CRITICAL);
            }
            else
                startAllBasesSync(SettingsMenuSyncActivity.this, true, false, false, SyncManager.SYNC_TYPE_MANUAL);
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    /**
     * Builds the dialog for the platform's managed-dialog calls; ids other than DIALOG_ROAMING go
     * to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int a_Id) {
        if (a_Id == DIALOG_ROAMING) {
            // Yes starts the sync with roaming allowed; no leaves the screen as it is.
            return new AlertDialog.Builder(this)
                    .setMessage(R.string.popup_roaming)
                    .setPositiveButton(R.string.question_response_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface a_Dialog, int a_Which) {
                            startAllBasesSync(SettingsMenuSyncActivity.this, true, true, false, SyncManager.SYNC_TYPE_MANUAL);
                        }
                    })
                    .setNegativeButton(R.string.question_response_no, null)
                    .create();
        }
        return super.onCreateDialog(a_Id);
    }

    /**
     * Adds both sync items without setting their visibility; onPrepareOptionsMenu decides which
     * one shows each time the menu opens. Returning true keeps the menu enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu a_Menu) {
        super.onCreateOptionsMenu(a_Menu);

        if (AppConfig.ENABLE_SYNC) {
            a_Menu.add(Menu.NONE, MENU_SYNC_NOW, Menu.NONE,
                    R.string.menu_sync_now).setIcon(R.drawable.icon_sync_normal);
            a_Menu.add(Menu.NONE, MENU_SYNC_CANCEL, Menu.NONE,
                    R.string.action_stop_sync).setIcon(Menu.NONE);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The same ENABLE_SYNC flag guards item creation, so findItem finds both items here.
        if (AppConfig.ENABLE_SYNC) {
            final boolean bIsSyncing = SyncManager.isSyncing(this);

            final MenuItem syncNowMenu = menu.findItem(MENU_SYNC_NOW);
            final MenuItem syncCancelMenu = menu.findItem(MENU_SYNC_CANCEL);

            // Sync now shows only while no sync runs and a network is connected. Cancel shows only
            // while a sync runs, so at most one of the two is visible.
            if (!bIsSyncing && PhoneStateManager.isNetworkConnected(this)) {
                syncNowMenu.setVisible(true);
            } else {
                syncNowMenu.setVisible(false);
            }

            if (bIsSyncing) {
                syncCancelMenu.setVisible(true);
            } else {
                syncCancelMenu.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sync now does not sync directly: it opens the account checker, and the sync continues in
     * onActivityResult. Cancel stops the sync through SyncManager. Only sync now reports the
     * selection as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem a_Item) {
        boolean tConsumed = false;

        switch (a_Item.getItemId()) {
            case MENU_SYNC_NOW:
                startActivityForResult(new Intent(this, SettingsCheckerActivity.class),
                        REQUEST_CODE_CHECK_ACCOUNT);
                tConsumed = true;
                break;
            case MENU_SYNC_CANCEL:
                SyncManager.stopSync(this, true);
                break;
            default:
                break;
        }

        return tConsumed;
    }

    /**
     * Results with any other request code are ignored here.
     */
    @Override
    protected void onActivityResult(int a_RequestCode, int a_ResultCode,
            Intent a_Data) {
        if (a_RequestCode == REQUEST_CODE_CHECK_ACCOUNT) {
            if (a_ResultCode == Activity.RESULT_OK) {
                // Posting queues the runnable on this activity's main-thread handler, so the
                // popup, dialog or broadcast happens after this callback returns rather than
                // inside it.
                mHandler.post(mDisplayPopupOrSync);
            }
        }
        else if (a_RequestCode == REQUEST_CODE_VERSION_CRITICAL) {
            if (a_ResultCode == Activity.RESULT_OK) {
                MainActivity.startDownloadNewVersion(this);
                // Once the download has started, the screen closes with RESULT_CANCELED.
                this.setResult(RESULT_CANCELED);
                this.finish();
            }
        }
    }

    /** Sync all databases */
    public static void startAllBasesSync(Context a_Context, boolean a_Resume,
            boolean a_Roaming, boolean a_StopIfNoChange, int a_SyncType) {
        // Every sync from this screen goes out as one broadcast with action
        // com.dalvato.sync.client.phonebook.startsync. The databases and syncmodes arrays are
        // parallel, with three entries each, so entry by entry each listed database gets 200. The
        // four parameters are copied into the extras unchanged; a receiver of the action does the
        // work, and nothing is returned or awaited.
        Intent tIntent = new Intent("com.dalvato.sync.client.phonebook.startsync");
        tIntent.putExtra("synccmd", SyncManager.SYNC_CMD_MULTI_DBS);
        tIntent.putExtra(
                "databases",
                new int[] {
                        32,
                        2,
                        1024
                });
        tIntent.putExtra(
                "syncmodes",
                new int[] { 200,
                        200, 200 });
        tIntent.putExtra("resume", a_Resume);
        tIntent.putExtra("roaming", a_Roaming);
        tIntent.putExtra("synctype", a_SyncType);
        tIntent.putExtra("stopifnochange", a_StopIfNoChange);

        a_Context.sendBroadcast(tIntent);

    }

    /**
     * Call this after setContentView with a layout that holds yes_button and no_button; otherwise
     * findViewById returns null and setOnClickListener fails. Yes goes to onClickSave and no to
     * onClickCancel, so subclasses change the behaviour by overriding those.
     */
    protected void setSaveCancelButtons() {
        final Button tSaveButton = (Button) findViewById(R.id.yes_button);
        tSaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View a_View) {
                onClickSave();
            }
        });

        final Button tCancelButton = (Button) findViewById(R.id.no_button);
        tCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View a_View) {
                onClickCancel();
            }
        });
    }

    /**
     * Only logs here; SettingsModeActivity replaces it to handle its reminder icon.
     */
    public void onClick(View a_View) {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onClick");
    }

    /**
     * The default save stores nothing and closes with RESULT_OK.
     */
    protected void onClickSave() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onClickSave");
        this.setResult(RESULT_OK);
        finish();
    }

    /**
     * Cancel stores nothing and closes with RESULT_CANCELED.
     */
    protected void onClickCancel() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onClickCancel");
        this.setResult(RESULT_CANCELED);
        finish();
    }

}
