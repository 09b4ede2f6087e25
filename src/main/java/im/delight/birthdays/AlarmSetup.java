/*
 * Wakes the device at set times to notify of contacts whose event falls on the current day.
 * scheduleNextRun hands the alarm service a broadcast back to this receiver. onReceive collects
 * the contacts with zero days left that are neither invalid nor muted, and posts one notification
 * for them if there are any. It then records the time of the run in the default preferences and,
 * for a daily run, schedules the next day's alarm. Daily and one-off runs use different request
 * codes, so each keeps its own pending alarm.
 */
package im.delight.birthdays;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import im.delight.birthdays.util.Contact;
import im.delight.birthdays.util.TimePreference;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Schedules and receives the runs that notify of the day's events. The daily run comes at the
 * notification_time preference and schedules the following one; a run at a given time (remind
 * later) has an alarm of its own, so that the daily one does not replace it.
 */
public class AlarmSetup extends BroadcastReceiver {

	/**
	 * onReceive reads this extra with a default of true, so an intent that lacks it counts as
	 * daily and reschedules.
	 */
	private static final String EXTRA_DAILY = "daily";
	/**
	 * A fixed id, so a later run's notification replaces the earlier one instead of stacking
	 * beside it.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * @param daily true for the daily run at the notification_time preference
	 */
	public static void scheduleNextRun(final Context context, final boolean daily) {
		// The time always comes from the notification_time preference; a caller that wants another
		// moment uses the three-argument overload.
		scheduleNextRun(context, daily, getNextDailyRun(PreferenceManager.getDefaultSharedPreferences(context)));
	}

	public static void scheduleNextRun(final Context context, final boolean daily, final long timeMillis) {
		final Intent intent = new Intent(context, AlarmSetup.class);
		intent.putExtra(EXTRA_DAILY, daily);
		// Request code 0 for daily and 1 for one-off runs gives two separate PendingIntents.
		// Scheduling the same kind again reuses its PendingIntent, so the alarm manager replaces
		// that kind's earlier alarm instead of adding a second one.
		final PendingIntent operation = PendingIntent.getBroadcast(context, daily ? 0 : 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP reads timeMillis as wall-clock time and wakes the device if it is asleep.
		alarmManager.set(AlarmManager.RTC_WAKEUP, timeMillis, operation);
	}

	/**
	 * The next moment, after now, at which the clock shows the notification_time ("HH:mm").
	 */
	private static long getNextDailyRun(final SharedPreferences prefs) {
		// The stored value must parse as "HH:mm"; a malformed string makes getHour or getMinute
		// throw before any alarm is set.
		final String time = prefs.getString(PreferencesActivity.PREF_NOTIFICATION_TIME, PreferencesActivity.PREF_NOTIFICATION_TIME_DEFAULT);

		final Calendar nextRun = Calendar.getInstance();
		nextRun.set(Calendar.HOUR_OF_DAY, TimePreference.getHour(time));
		nextRun.set(Calendar.MINUTE, TimePreference.getMinute(time));
		nextRun.set(Calendar.SECOND, 0);
		nextRun.set(Calendar.MILLISECOND, 0);
		// Example: at 09:15 with a time of 08:00, today's 08:00 has passed, so one day is added
		// and the alarm fires tomorrow at 08:00. At exactly 08:00:00.000 the <= also moves it to
		// tomorrow, so a run never schedules itself for the current moment. Adding to DAY_OF_MONTH
		// rolls over month and year ends.
		if (nextRun.getTimeInMillis() <= System.currentTimeMillis()) {
			nextRun.add(Calendar.DAY_OF_MONTH, 1);
		}

		return nextRun.getTimeInMillis();
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final ArrayList<Contact> todaysEvents = new ArrayList<Contact>();
		// Only contacts with zero days left that are neither invalid nor muted are notified.
		for (Contact contact : MyApp.getInstance().getContacts("days_left")) {
			if (!contact.isInvalid() && !contact.isMuted() && contact.getDaysUntilBirthday() == 0) {
				todaysEvents.add(contact);
			}
		}

		// With no event today no notification is posted, but the run is still recorded and the
		// next one still scheduled.
		if (todaysEvents.size() > 0) {
			showNotification(context, todaysEvents);
		}

		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_notification", System.currentTimeMillis()).apply();

		// Only a daily run reschedules; a remind-later run ends here, so it never starts a second
		// daily chain.
		if (intent.getBooleanExtra(EXTRA_DAILY, true)) {
			scheduleNextRun(context, true);
		}
	}

	private static void showNotification(final Context context, final ArrayList<Contact> events) {
		final StringBuilder text = new StringBuilder();
		for (Contact event : events) {
			// Joins the entries as "Name (type), Name (type)".
			if (text.length() > 0) {
				text.append(", ");
			}
			text.append(event.getName()).append(" (").append(event.getTypeString(context)).append(")");
		}

		final Intent openPages = new Intent(context, NotificationClick.class);
		openPages.putParcelableArrayListExtra("upcomingList", events);
		openPages.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
		// replaced by the latest list of today's contacts.
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openPages, PendingIntent.FLAG_UPDATE_CURRENT);

		final Notification notification = new Notification.Builder(context)
			.setSmallIcon(R.drawable.default_photo)
			.setContentTitle(context.getString(R.string.today))
			.setContentText(text.toString())
			.setContentIntent(contentIntent)
			.setAutoCancel(true)
			.build();

		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

}
