/*
 * Edits the presence connection settings kept in the private "rcs" preference file: the proxy,
 * URI, XDMS and XCAP fields as text, and three refresh values as integers. onCreate sets the
 * layout, fillViews copies stored values or AppConfig defaults into the edit fields, and the
 * buttons are wired. onClickSave writes the fields back, hands the three refresh numbers to
 * RefreshTask.init and closes with RESULT_OK.
 */
package com.dalvato.phonebook.settings.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.EditText;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.presence.simple.RefreshTask;

public class SettingsRcsActivity extends SettingsStandardActivity {
    /** Log prefix */
    private static final String TAG = SettingsRcsActivity.class.getSimpleName()+" - ";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        if (AppConfig.DEBUG) Log.d( "PHONEBOOK", TAG+"onCreate" );
        
        // The platform requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_rcs);
        
        // fillViews looks the fields up by id, so it must run after the layout is set.
        this.fillViews();
        this.setSaveCancelButtons();        
    }
    
    /**
     * A null value, or a field missing from the layout, leaves the view unchanged.
     */
    protected void setText(int a_ViewId, String a_Value) {
        if (AppConfig.DEBUG) Log.d( "PHONEBOOK", TAG+"setText" );
        if (a_Value != null) {
            final EditText tView = (EditText) findViewById(a_ViewId);
            if (tView != null) {
                tView.setText(a_Value);
            }
        }
    }

    /**
     * Returns null when the layout has no such field; otherwise returns the current text, which
     * may be empty.
     */
    protected String getEditText(int a_ViewId) {
        if (AppConfig.DEBUG) Log.d( "PHONEBOOK", TAG+"getEditText" );
        
        String tValue = null;
        final EditText tView = (EditText) findViewById(a_ViewId);
        if (tView != null) {
            tValue = tView.getText().toString();
        }
        return tValue;
    }

    /**
     * Returns the decimal value of the text, or the fallback when it is absent or not a number.
     */
    private int parseIntOr(String a_Text, int a_Fallback) {
        // Integer.parseInt also rejects null, so a missing field falls back too. "12 " with a
        // trailing space falls back, while "-5" gives -5.
        try {
            return Integer.parseInt(a_Text);
        } catch (NumberFormatException e) {
            return a_Fallback;
        }
    }

    
    
    /**
     * Every read has an AppConfig default, so with nothing stored the defaults are shown. Integers
     * become decimal text through string concatenation.
     */
    protected void fillViews() {
        if (AppConfig.DEBUG) Log.d( "PHONEBOOK", TAG+"fillView" );
        final SharedPreferences tPrefs = getSharedPreferences(
                "rcs", Context.MODE_PRIVATE);

        this.setText(R.id.proxy_ip, tPrefs.getString("proxy_ip",
                AppConfig.RCS_DEFAULT_PROXY_IP));
        this.setText(R.id.proxy_port, tPrefs.getString("proxy_port",
                AppConfig.RCS_DEFAULT_PROXY_PORT));
        this.setText(R.id.uri, tPrefs.getString("uri",
                AppConfig.RCS_DEFAULT_URI));
        this.setText(R.id.xdms_ip, tPrefs.getString("xdms_ip",
                AppConfig.RCS_DEFAULT_XDMS_IP));
        this.setText(R.id.xdms_port, tPrefs.getString("xdms_port",
                AppConfig.RCS_DEFAULT_XDMS_PORT));
        this.setText(R.id.xcap_root, tPrefs.getString("xcap_root",
                AppConfig.RCS_DEFAULT_XCAP_ROOT));
        this.setText(R.id.xcap_password, tPrefs.getString("xcap_password",
                AppConfig.RCS_DEFAULT_XCAP_PASSWORD));

        this.setText(R.id.refresh_subpub, tPrefs.getInt("refresh_subpub",
                AppConfig.RCS_DEFAULT_REFRESH_SUBPUB) + "");
        this.setText(R.id.refresh_reg, tPrefs.getInt("refresh_reg",
                AppConfig.RCS_DEFAULT_REFRESH_REG) + "");
        this.setText(R.id.refresh_options, tPrefs.getInt("refresh_options",
                AppConfig.RCS_DEFAULT_REFRESH_OPTIONS) + "");
    }

    @Override
    protected void onClickSave() {
        if (AppConfig.DEBUG) Log.d( "PHONEBOOK", TAG+"onClickSave" );
        final SharedPreferences tSettings = getSharedPreferences(
                "rcs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor tEditor = tSettings.edit();

        // Text fields are stored exactly as typed, with no trimming or checks.
        tEditor.putString("proxy_ip", getEditText(R.id.proxy_ip));
        tEditor.putString("proxy_port", getEditText(R.id.proxy_port));
        tEditor.putString("uri", getEditText(R.id.uri));
        tEditor.putString("xdms_ip", getEditText(R.id.xdms_ip));
        tEditor.putString("xdms_port", getEditText(R.id.xdms_port));
        tEditor.putString("xcap_root", getEditText(R.id.xcap_root));
        tEditor.putString("xcap_password", getEditText(R.id.xcap_password));

        // Empty or non-numeric text keeps the value already stored for that setting.
        final int tSubpub = parseIntOr(getEditText(R.id.refresh_subpub), tSettings.getInt(
                "refresh_subpub", AppConfig.RCS_DEFAULT_REFRESH_SUBPUB));
        final int tReg = parseIntOr(getEditText(R.id.refresh_reg), tSettings.getInt(
                "refresh_reg", AppConfig.RCS_DEFAULT_REFRESH_REG));
        final int tOptions = parseIntOr(getEditText(R.id.refresh_options), tSettings.getInt(
                "refresh_options", AppConfig.RCS_DEFAULT_REFRESH_OPTIONS));
        tEditor.putInt("refresh_subpub", tSubpub);
        tEditor.putInt("refresh_reg", tReg);
        tEditor.putInt("refresh_options", tOptions);

        // commit finishes writing before RefreshTask.init is called.
        tEditor.commit();
        // The refresh task gets the same numbers that were just stored.
        RefreshTask.init(tSubpub, tReg, tOptions);

        this.setResult(RESULT_OK);
        finish();
    }

}
