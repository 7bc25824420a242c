package com.dalvato.phonebook.birthday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.StartHost;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccess20;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactProviders;
import com.dalvato.phonebook2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The birthday schedule (a service component) sets its daily alarm; when it rings, a contact
 * whose birthday is today gets a birthday notification with the age.
 */
@RunWith(RobolectricTestRunner.class)
public class BirthdayScheduleManagerTest {

	private static void addContact(Context a_Context, String a_Given, String a_Birthday) {
		final ContactAccess.ContactField name = new ContactAccess.ContactField();
		name.Kind = ContactAccess.KIND_NAME;
		name.Data2 = a_Given;
		final ContactAccess.ContactField birthday = new ContactAccess.ContactField();
		birthday.Kind = ContactAccess.KIND_BIRTHDAY;
		birthday.Data1 = a_Birthday;
		((ContactAccess20) ContactAccessFactory.create(a_Context)).createRawContact(
				ContactAccountFactory.createEmpty(a_Context), new ContactAccess.ContactField[] {name, birthday});
	}

	@Test
	public void alarmNotifiesTodaysBirthday() throws Exception {
		ContactProviders.register();
		final Application app = StartHost.startApplication();
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		final Calendar born = Calendar.getInstance();
		// the birth year leap and this year not, or the other way round
		int years = 30;
		while (new GregorianCalendar().isLeapYear(born.get(Calendar.YEAR) - years) == new GregorianCalendar().isLeapYear(born.get(Calendar.YEAR))) {
			years++;
		}
		born.add(Calendar.YEAR, -years);
		addContact(app, "Ada", format.format(born.getTime()));
		born.add(Calendar.DAY_OF_MONTH, 2);
		addContact(app, "Grace", format.format(born.getTime()));

		final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm daily = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.getIntervalMs() == AlarmManager.INTERVAL_DAY
					&& shadowOf(alarm.operation).getSavedIntent().getAction().startsWith(BirthdayScheduleManager.class.getName())) {
				daily = alarm;
			}
		}
		assertNotNull(daily);
		final Calendar ring = Calendar.getInstance();
		ring.setTimeInMillis(daily.getTriggerAtMs());
		assertEquals(8, ring.get(Calendar.HOUR_OF_DAY));

		daily.operation.send();
		ShadowLooper.idleMainLooper();

		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		final View text = shadowOf(notifications).getAllNotifications().get(0).contentView.apply(app, null).findViewById(R.id.text);
		assertEquals("Birthday today, " + years + " years old", ((TextView) text).getText().toString());
	}
}
