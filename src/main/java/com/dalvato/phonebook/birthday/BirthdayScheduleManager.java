package com.dalvato.phonebook.birthday;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.app.service.PBEventsManager;
import com.dalvato.service.BScheduleManager;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;

import java.util.Calendar;
import java.util.Map;

/**
 * Schedules the daily birthday refresh.
 */
public class BirthdayScheduleManager extends BScheduleManager {

  private static final String TAG = BirthdayScheduleManager.class.getSimpleName() + " - ";

  /**
   * {@inheritDoc} 
   */
  @Override
  public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters configParams, Map aShareObjects) {
      super.onCreate(serviceManager, configParams, aShareObjects);
      if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onCreate");
  }

  @Override
  public Object onBind(Object aIntent) {
      return null;
  }

  @Override
  public void onUpgrade(int a_OldVersion, int a_NewVersion) {
  }

  @Override
  public void onStart(Object a_Intent) {
      if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onStart");
      super.onStart((Bundle) a_Intent);
      scheduleNextAction(true);
  }
  
  @Override
  public void scheduleNextAction(boolean a_Reset) {
      // Only the hour is overwritten, so minutes and seconds of now carry over: called at
      // 14:37:12, the first alarm is the next day at 08:37:12.
      Calendar calReminder = Calendar.getInstance();
      // On reset the pending alarm for mIntent is cancelled before a new one is set.
      if (a_Reset) {
          mAlarmManager.cancel(mIntent);
      }
      calReminder.add(Calendar.DATE, 1);
      calReminder.set(Calendar.HOUR_OF_DAY, 8);
      mReminderTime = calReminder.getTimeInMillis();
      // After the first alarm it repeats every DAY_IN_MILLIS, that is 86,400,000 ms.
      mReminderPeriod = getRepeatInterval();
      mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
            mReminderTime, mReminderPeriod, mIntent);
  }

  @Override
  public void manageAction(Context a_Context, Intent a_Intent) {
          // The received intent is not read; every action triggers one refresh, with null
          // settings.
          launchAction(a_Context, null);
      }

  @Override
  protected void launchAction(Context a_Context, SharedPreferences a_Settings) {
      if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "Scheduled refresh");
    PBEventsManager.refreshBirthdays(a_Context);
  }
  
  @Override
  protected long getRepeatInterval() { return DateUtils.DAY_IN_MILLIS; }
}
