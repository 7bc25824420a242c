/*
 * Runs the birthday refresh from an alarm. Each onStart cancels the pending alarm and sets a
 * repeating RTC_WAKEUP alarm that first fires tomorrow at hour 8 and then repeats at
 * getRepeatInterval. Each delivery that reaches manageAction calls launchAction, which asks
 * PBEventsManager to refresh birthdays. The six action getters give the inherited schedule logic
 * this manager's intent actions, and the three notification handlers do nothing.
 */
package com.dalvato.phonebook.birthday;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.app.service.PBEventsManager;
import com.dalvato.service.impl.BScheduleManager;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;

import java.util.Calendar;
import java.util.Map;

/**
 * Schedules the daily birthday refresh.
 */
public class BirthdayScheduleManager extends BScheduleManager {

  /**
   * Prefix added to each debug message, which is logged under "PHONEBOOK" only when
   * AppConfig.DEBUG is set.
   */
  private static final String TAG = BirthdayScheduleManager.class.getSimpleName() + " - ";

  /**
   * Each action string is prefixed with the full class name and returned by the matching getter
   * below.
   */
  private static final String ACTION_REMINDER_ALARM = "com.dalvato.phonebook.birthday.BirthdayScheduleManager.reminderalarm";

  private static final String ACTION_SET_SCHEDULE = "com.dalvato.phonebook.birthday.BirthdayScheduleManager.setschedule";

  private static final String ACTION_SET_ONOFF_SCHEDULE = "com.dalvato.phonebook.birthday.BirthdayScheduleManager.setonoffschedule";

  private static final String ACTION_TERMINATED = "com.dalvato.phonebook.birthday.BirthdayScheduleManager.actionterminated";

  private static final String ACTION_STARTED = "com.dalvato.phonebook.birthday.BirthdayScheduleManager.actionstarted";

  private static final String ACTION_CANNOT_START = "com.dalvato.phonebook.birthday.BirthdayScheduleManager.actioncannotstart";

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
      // No binding interface is offered, so callers get null.
      return null;
  }

  @Override
  public void onStart(Object a_Intent) {
      if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onStart");
      super.onStart(a_Intent);
      // Passing true cancels any pending alarm first, so a restart leaves a single schedule
      // instead of adding another one.
      scheduleNextAction(true, false);
  }
  
  @Override
  public void scheduleNextAction(boolean a_Reset, boolean a_FirstTime) {
      Calendar calReminder = Calendar.getInstance();
      if (a_Reset) {
          mAlarmManager.cancel(mIntent);
      }
      // Only the day and the hour change, and minutes, seconds and milliseconds keep their current
      // values. A call at 14:35 on the 3rd gives a first alarm at 08:35 on the 4th, even when hour
      // 8 of today is still ahead.
      calReminder.add(Calendar.DATE, 1);
      calReminder.set(Calendar.HOUR_OF_DAY, 8);
      mReminderTime = calReminder.getTimeInMillis();
      // After the first alarm it repeats every DAY_IN_MILLIS, that is 86,400,000 ms.
      mReminderPeriod = getRepeatInterval();
      // RTC_WAKEUP counts in wall-clock time and wakes the device, so the refresh runs even while
      // the device sleeps.
      mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
            mReminderTime, mReminderPeriod, mIntent);
  }

  @Override
  public void manageAction(Context a_Context, Intent a_Intent) {
          // The received intent is not read; every action triggers one refresh.
          launchAction(a_Context);
      }

  @Override
  protected void launchAction(Context a_Context) {
      if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "Scheduled refresh");
    PBEventsManager.refreshBirthdays(a_Context);
  }
  
  @Override
  protected long getRepeatInterval() { return DateUtils.DAY_IN_MILLIS; }

  @Override
  public String getActionReminderAlarm() { return ACTION_REMINDER_ALARM; }

  @Override
  public String getActionSetSchedule() { return ACTION_SET_SCHEDULE; }

  @Override
  public String getActionSetOnOffSchedule() { return ACTION_SET_ONOFF_SCHEDULE; }

  @Override
  public String getActionTerminated() { return ACTION_TERMINATED; }

  @Override
  public String getActionStarted() { return ACTION_STARTED; }

  @Override
  public String getActionCannotStart() { return ACTION_CANNOT_START; }

  /**
   * The terminated, started and cannot-start notifications are accepted and ignored.
   */
  @Override
  public void manageActionTerminated(Intent a_Intent) {
  }

  @Override
  public void manageActionStarted(Intent a_Intent) {
  }

  @Override
  public void manageActionCannotStart(Intent a_Intent) {
  }
}
