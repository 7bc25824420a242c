package com.dalvato.phonebook.preferences.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;

/**
 * SettingsStandardActivity.
 * 
 * Define a standard SettingsActivity list. It defines two options "Save" and "Cancel".
 * These options are shown as MenuOptions at the bottom of the phone screen.
 * It also defines two buttons with the same meaning as the menu options. These buttons
 * are shown with text "Save" and "Cancel".
 */
public class SettingsStandardActivity extends Activity implements View.OnClickListener {

  /** Tag (for the debug). */
  private final static String TAG = "SettingsStandardActivity - ";

  /** Code for the MenuOption "Save". */
  private final static int SAVE_OPTION = 0;
  /** Code for the MenuOption "Cancel". */
  private final static int CANCEL_OPTION = 1;

  /* (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
  }
  
  /**
   * Links the "Save" and "Cancel" button to onClick methods.
   */
  protected void setSaveCancelButtons() {
    /* Save button. */
    Button button = (Button)findViewById(R.id.yes_button);
    // Call after setContentView; the layout must hold yes_button and no_button, or findViewById
    // returns null and this throws.
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View a_View) {
        onClickSave();
      }
    });
    /* Cancel button. */
    button = (Button)findViewById(R.id.no_button);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View a_View) {
        onClickCancel();
      }
    });
  }

  /* (non-Javadoc)
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public void onClick(View a_View) {
    // Only logs; Save and Cancel use the listeners set in setSaveCancelButtons.
    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onClick");
  }

  /**
   * When the "Save" button or the menu option "Save" is clicked on.
   */
  protected void onClickSave() {
    // Subclasses override this; SettingsAccountActivity saves before finishing.
    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onClickSave");
    // Exit with a RESULT_OK activity result.
    setResult(Activity.RESULT_OK);
    finish();
  }

  /**
   * When the "Cancel" button or the menu option "Cancel" is clicked on.
   */
  protected void onClickCancel() {
    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onClickCancel");
    // Exit with a RESULT_CANCELED activity result.
    setResult(Activity.RESULT_CANCELED);
    finish();
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onCreateOptionsMenu");
    boolean correctSize = true;
    // The first two entries give the menu order of Save and Cancel; further entries are ignored.
    int[] settingOptionMenuOrder = this.getResources().getIntArray(R.array.settingsOptionMenuOrder);
    if (settingOptionMenuOrder.length < 2) {
        if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "onCreateOptionsMenu : " +
                  "settings_option_menu_order contains only " + settingOptionMenuOrder.length + " elements (it should be at least 2).");
        // Returning false keeps the options menu from being shown.
        correctSize = false;
    }
    else {
        menu.add(Menu.NONE, SAVE_OPTION, 
                 settingOptionMenuOrder[0], R.string.button_save).setIcon(android.R.drawable.ic_menu_save);
        menu.add(Menu.NONE, CANCEL_OPTION, 
                settingOptionMenuOrder[1], R.string.button_cancel).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
    }
    return correctSize;
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onOptionsItemSelected");
    boolean result = false;
    // Ids 0 and 1 are the items added in onCreateOptionsMenu; any other id returns false so
    // default handling runs.
    switch(item.getItemId()) {
    case SAVE_OPTION:
      onClickSave();
      result = true;
      break;
    case CANCEL_OPTION:
      onClickCancel();
      result = true;
      break;
    }
    return result;
  }
}
