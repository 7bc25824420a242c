/*
 * Lets the user enter a phone number and sends it in a broadcast that simulates an incoming video
 * call. onCreate fills the text field with the number saved last time. OK saves the edited number
 * to private preferences, broadcasts it under the msisdn extra and closes. Cancel closes without
 * saving or sending.
 */
package com.dalvato.phonebook.videocall.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;

public class VideoCallSimulateIncommingActivity extends Activity implements View.OnClickListener

{
  private static final String TAG = "VideoCallSimulateIncommingActivity - ";
  /**
   * Serves as the preferences file name, as the key inside that file and as the extra name on the
   * broadcast.
   */
  public static final String  MSISDN = "msisdn";

  private String m_MsiSdn;
  private EditText m_EditText;
  private Button m_OKButton;
  private Button m_CancelButton;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.videocallsimulateincomming_activity);

    // Null when nothing has been saved yet, since getMsiSdnPreference defaults to null.
    m_MsiSdn = getMsiSdnPreference();

    m_OKButton = (Button) findViewById(R.id.yes_button);
    m_OKButton.setOnClickListener(this);

    m_CancelButton = (Button) findViewById(R.id.no_button);
    m_CancelButton.setOnClickListener(this);

    m_EditText = (EditText) findViewById(R.id.msisdn_edit_text);
    m_EditText.setText(m_MsiSdn);
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.yes_button:
        m_MsiSdn = m_EditText.getText().toString();
        if (AppConfig.DEBUG)
          Log.d("PHONEBOOK", TAG + "MSISDN = " + m_MsiSdn);
        setMsiSdnPreference(m_MsiSdn);
        sendBroadcast(new Intent("com.dalvato.service.rcs.phonebook.simulateincommingvideocall").putExtra(MSISDN, m_MsiSdn));
        finish();
        break;
      case R.id.no_button:
        finish();
        break;
    }
  }

  private void setMsiSdnPreference(String msisdn)
  {
    final SharedPreferences settings = getSharedPreferences(MSISDN, MODE_PRIVATE);
    final SharedPreferences.Editor editor = settings.edit();
    editor.putString(MSISDN, msisdn);
    // commit writes synchronously, so the value is stored before the activity finishes.
    editor.commit();
  }
  
  private String getMsiSdnPreference()
  {
    final SharedPreferences settings = getSharedPreferences(MSISDN, MODE_PRIVATE);
    return settings.getString(MSISDN, null);
  }
}
