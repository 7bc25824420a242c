/*
 * Drives a chain of child activities described by an XML resource. loadConfig parses the list, and
 * startActivity launches the entry at a list position with extras built from that entry's
 * parameters. onActivityResult then reads the child's result code to pick the next position.
 * Forward moves follow an explicit _next or _next2 target, or else the following id, and skip
 * entries that cannot launch; going past the list ends the sequence with REQUEST_FACTORY_DONE.
 * Backward moves follow _prev or step back one, and finish with RESULT_CANCELED at -1 or before
 * position 0.
 */
package com.dalvato.widget_ex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.List;

/**
 * <H1>Activity that runs a sequence of activities loaded from an XML configuration.</H1>
 * Each activity of the sequence receives its parameters as intent extras, and its result
 * code decides which activity of the sequence is started next.
 *
 * @see Activity, ActivityParserConfig, TActivityComponentClass
 */
public class FactorySequencerActivity extends Activity
{
  /**
   * Every launch uses this same request code, so onActivityResult ignores requestCode and branches
   * only on resultCode.
   */
  private static final int REQUEST_CODE = 0;
  private static final String TAG = "FactorySequencerActivity - ";
  /**
   * Public keys for intent extras: those used here name extras put on each launched child's
   * intent, except XML_RESSOURCE_ID, read from the sequencer's own intent, and PARAM_VALUE, copied
   * from a child's result.
   */
  public static final String TIMEOUT = "timeout";
  public static final String XML_RESSOURCE_ID = "xmlressourceid";
  public static final String ID = "id";
  public static final String TITLE = "title";
  public static final String URL = "url";
  public static final String FILE = "file";
  public static final String BACKGROUND = "background";
  public static final String TEXT = "text";
  public static final String NB_SLIDE = "nbslide";
  public static final String INDEX_DISPLAY = "indexdisplay";
  public static final String PARAM_VALUE = "value";
  public static final String CHECK_DATA_COUNT = "checkdatacount";

  /**
   * Result codes a child returns to steer the sequence; REQUEST_FACTORY_DONE is also the result
   * the sequencer itself returns to its caller.
   */
  public static final int REQUEST_FACTORY_DONE = 1;
  public static final int REQUEST_NEXT = 2;
  public static final int REQUEST_PREV = 3;
  public static final int REQUEST_NEXT2 = 4;
  /**
   * List index of the running child, saved in onSaveInstanceState so a recreated sequencer still
   * knows which entry answered.
   */
  public int mCurrentPosition = 0;

  private java.util.List<ActivityParserConfig.TActivityComponentClass> mActivityClasses;
  private ActivityParserConfig.TActivityComponentClass mCurrentActivity;

  /**
   * Loads the sequence and starts its first activity
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    if (AppConfig.DEBUG)
      Log.d("PHONEBOOK", TAG+"onCreate");
    super.onCreate(savedInstanceState);
    mActivityClasses = loadConfig();

    // On recreation the position comes back through onRestoreInstanceState instead, so the running
    // child is not launched a second time.
    if (savedInstanceState == null)
    {
      // Start with first activity
      startActivity(mCurrentPosition, null);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  public void startActivity(int id, Intent a_ExtraIntent)
  {
    if (AppConfig.DEBUG)
      Log.d("PHONEBOOK", TAG+"startActivity:"+id);

    // With no parsed entries nothing is launched and the sequencer stays open without finishing.
    if (mActivityClasses == null || mActivityClasses.size() <= 0) {
      return;
    }

    mCurrentActivity = mActivityClasses.get(id);

    Intent intent = new Intent(this, mCurrentActivity._class);

    if (mCurrentActivity._parameters.containsKey(TIMEOUT))
    {
      // A non-numeric timeout string throws NumberFormatException here.
      long l = Long.parseLong(mCurrentActivity._parameters.get(TIMEOUT));
      intent.putExtra(TIMEOUT, l);
    }
    if (mCurrentActivity._background != null)
    {
      // The background name is resolved as a drawable in this package; an unknown name yields id
      // 0, which is still sent.
      int resID = getResources().getIdentifier(mCurrentActivity._background, "drawable", this.getPackageName());
      intent.putExtra(BACKGROUND, resID);
    }
    if (mCurrentActivity._parameters.containsKey(URL))
    {
      intent.putExtra(URL, mCurrentActivity._parameters.get(URL));
    }
    if (mCurrentActivity._parameters.containsKey(FILE))
    {
      intent.putExtra(FILE, mCurrentActivity._parameters.get(FILE));
    }
    if (mCurrentActivity._parameters.containsKey(TITLE))
    {
      // TITLE and TEXT are passed as string resource ids resolved from names, not as the text
      // itself.
      int resID = getResources().getIdentifier(mCurrentActivity._parameters.get(TITLE), "string", this.getPackageName());
      intent.putExtra(TITLE, resID);
    }
    if (mCurrentActivity._text != null)
    {
      int resID = getResources().getIdentifier(mCurrentActivity._text, "string", this.getPackageName());
      intent.putExtra(TEXT, resID);
    }
    if (mCurrentActivity._indexdisplay != null)
    {
      intent.putExtra(INDEX_DISPLAY, mCurrentActivity._indexdisplay);
    }
    if (mCurrentActivity._nbslide != null)
    {
      intent.putExtra(NB_SLIDE, mCurrentActivity._nbslide);
    }
    // Only the PARAM_VALUE string from the previous child's result data is carried forward; its
    // other extras are dropped.
    if((a_ExtraIntent != null) && (a_ExtraIntent.hasExtra(PARAM_VALUE)))
    {
      intent.putExtra(PARAM_VALUE, a_ExtraIntent.getStringExtra(PARAM_VALUE));
    }
    // The string id is parsed into an Integer extra, so a non-numeric id throws before launching.
    intent.putExtra(ID, Integer.valueOf(mCurrentActivity._id));
    startActivityForResult(intent, REQUEST_CODE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (AppConfig.DEBUG)
      Log.d("PHONEBOOK",TAG+"onActivityResult:"+resultCode);
    super.onActivityResult(requestCode, resultCode, data);

    switch (resultCode)
    {
      case REQUEST_FACTORY_DONE:
      {
        manageEndSequence();
      }
        break;
      case REQUEST_NEXT:
      // RESULT_OK is handled like REQUEST_NEXT; any other code, including RESULT_CANCELED, matches
      // no case and launches nothing.
      case RESULT_OK:
      {
        startNextActivity(mCurrentActivity._next, data);
      }
        break;
      case REQUEST_NEXT2:
      {
        startNextActivity(mCurrentActivity._next2, data);
      }
        break;
      case REQUEST_PREV:
      {
        // An explicit _prev of "-1" exits, another number jumps to that position without skipping
        // unlaunchable entries, and a null or empty _prev steps back one; for example, at position
        // 0 with no _prev the position becomes -1 and the sequencer cancels.
        if ((mCurrentActivity._prev != null) && (!mCurrentActivity._prev.equals("")))
        {
          if (mCurrentActivity._prev.equals("-1"))
          {
            this.setResult(RESULT_CANCELED);
            finish();
          }
          else
          {
            mCurrentPosition = Integer.parseInt(mCurrentActivity._prev);
            startActivity(mCurrentPosition, data);
          }
        }
        else
        {
          mCurrentPosition--;
          if (mCurrentPosition < 0)
          {
            this.setResult(RESULT_CANCELED);
            finish();
          }
          else
          {
            startActivity(mCurrentPosition, data);
          }
        }
      }
    }
  }

  protected void onSaveInstanceState(Bundle outState)
  {
    outState.putInt("mCurrentPosition", mCurrentPosition);
    super.onSaveInstanceState(outState);
  }

  protected void onRestoreInstanceState(Bundle inState)
  {
    mCurrentPosition = inState.getInt("mCurrentPosition");
    // Relies on onCreate having already reloaded the list; the bounds check leaves
    // mCurrentActivity unset if the saved position no longer exists.
    if (mCurrentPosition < mActivityClasses.size())
    {
      mCurrentActivity = mActivityClasses.get(mCurrentPosition);
    }
    super.onRestoreInstanceState(inState);
  }

  public java.util.List<ActivityParserConfig.TActivityComponentClass> loadConfig()
  {
    if (AppConfig.DEBUG)
      Log.d("PHONEBOOK",TAG+"loadconfig");

    // Parse the sequencer configuration
    ActivityParserConfig parserConfig = new ActivityParserConfig();

    // Use the resource given by the caller, if any
    Intent intent = getIntent();
    // -1 marks that the caller gave no resource, so the parser's default resource is used.
    int ressourceId = -1;
    if(intent.hasExtra(XML_RESSOURCE_ID))
    {
        ressourceId = intent.getIntExtra(XML_RESSOURCE_ID, -1);
    }

    if(ressourceId != -1)
    {
        if(AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "loadconfig: use a specific file");

        parserConfig.loadAndParse(getResources(), ressourceId);
    }
    else
    {
        parserConfig.loadAndParse(this.getResources());
    }
    return parserConfig.getServiceComponents();
  }

  protected void manageEndSequence()
  {
    if (AppConfig.DEBUG)
      Log.d("PHONEBOOK",TAG+"End of sequence");

    setResult(REQUEST_FACTORY_DONE);
    finish();
  }

  /**
   * Skips the activities that cannot be launched, starting at the given position.
   *
   * @param a_Position first position to check
   * @return position of the next activity to launch
   */
  private int getNextLaunchedActivity(int a_Position)
  {
    ActivityParserConfig.TActivityComponentClass oTActivityComponentClass;
    boolean bContinue;
    // Scans forward while entries refuse to launch; a null entry stops the scan at its own
    // position. For example, with five entries where 2 and 3 cannot launch and 4 can, a start of 2
    // returns 4; if 4 also refuses, it returns 5, which callers treat as the end.
    if (a_Position < mActivityClasses.size())
    {
      bContinue = true;
      while (bContinue && a_Position < mActivityClasses.size())
      {
        oTActivityComponentClass = mActivityClasses.get(a_Position);
        if (oTActivityComponentClass != null)
        {
          if (oTActivityComponentClass.canLaunchActivity())
          {
            bContinue = false;
          }
          else
          {
            if (AppConfig.DEBUG)
              Log.d("PHONEBOOK",TAG+"startNextActivity: " + "SKIPPED activity" + oTActivityComponentClass.toString());

            ++a_Position;
          }
        }
        else
        {
          bContinue = false;
        }
      }
    }

    return a_Position;
  }

  public void startNextActivity(String a_Next, Intent a_ExtraIntent)
  {
    if (AppConfig.DEBUG)
      Log.d("PHONEBOOK",TAG+"startNextActivity:" + a_Next);

    if ((a_Next != null) && (!a_Next.equals("")))
    {
      // The _next text is a list position and is parsed directly, so a non-numeric value throws.
      int nextPosition = getNextLaunchedActivity(Integer.parseInt(a_Next));

      if (nextPosition >= mActivityClasses.size())
      {
        manageEndSequence();
      }
      else
      {
        mCurrentPosition = nextPosition;
        startActivity(mCurrentPosition, a_ExtraIntent);
      }
    }
    else
    {
      // Without an explicit target, the current _id plus one is used as a list position, which
      // assumes ids match list indices; for example, _id "3" scans from position 4.
      mCurrentPosition = getNextLaunchedActivity(Integer.parseInt(mCurrentActivity._id) + 1);
      if (mCurrentPosition >= mActivityClasses.size())
      {
        manageEndSequence();
      }
      else
      {
        startActivity(mCurrentPosition, a_ExtraIntent);
      }
    }
  }
}
