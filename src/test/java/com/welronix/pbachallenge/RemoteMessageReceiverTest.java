package com.welronix.pbachallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.notifications.LocalAlarmReceiver;
import com.welronix.system.notifications.LocalNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * A pushed message arrives: the receiver schedules it as a local notification inside its hours
 * (7 am to 9 pm by default), and the alarm posts it when due.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteMessageReceiverTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private TimeZone timeZone;

	/**
	 * The app's contexts, as its start sets them; the device's clock shows the real time, in a
	 * zone where it is now 3 am.
	 */
	@Before
	public void threeInTheMorning() {
		ConcreteApplication.setDefaultContext(context);
		LocalNotification.setMainContext(context);
		timeZone = TimeZone.getDefault();
		Instant now = Instant.now();
		SystemClock.setCurrentTimeMillis(now.toEpochMilli());
		long day = Duration.ofDays(1).toMillis();
		long offset = Duration.ofHours(3).toMillis() - LocalTime.ofInstant(now, ZoneOffset.UTC).toNanoOfDay() / 1_000_000;
		TimeZone.setDefault(new SimpleTimeZone((int) (Math.floorMod(offset + day / 2, day) - day / 2), "ThreeAM"));
	}

	@After
	public void restoreTimeZone() {
		TimeZone.setDefault(timeZone);
	}

	/**
	 * A GCM message with neither title nor body, and a Parse payload that carries an alert, are
	 * dropped; a message with a title and body is scheduled for 7 am and posted then.
	 */
	@Test
	public void pushBeforeItsHoursIsScheduledForSevenAndPostedWhenDue() throws InterruptedException {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msgID", "1"));
		push(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", "{\"alert\":\"Hi\"}"));
		assertNull(alarms.peekNextScheduledAlarm());

		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Bowl").putExtra("body", "Lanes are open"));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		long waitMinutes = Duration.ofMillis(alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()).toMinutes();
		assertTrue("fires in " + waitMinutes + " minutes", waitMinutes >= 239 && waitMinutes <= 240);
		assertTrue(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

		// When due, the device hands the alarm's intent to the receiver it names.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + Duration.ofHours(4).toMillis());
		Intent due = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(LocalAlarmReceiver.class.getName(), due.getComponent().getClassName());
		new LocalAlarmReceiver().onReceive(context, due);
		Notification posted = awaitNotification();
		assertEquals("Bowl", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Lanes are open", posted.extras.getString(Notification.EXTRA_TEXT));
	}

	/** The message, to the receiver that the manifest declares for it. */
	private void push(Intent message) {
		new RemoteMessageReceiver().onReceive(context, message);
	}

	/** The receiver posts on a background thread. */
	private Notification awaitNotification() throws InterruptedException {
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 500 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
			Thread.sleep(10);
		}
		return shadowOf(notifications).getAllNotifications().get(0);
	}
}
