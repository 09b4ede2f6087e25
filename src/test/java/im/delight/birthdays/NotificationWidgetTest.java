/*
 * Robolectric tests of the daily reminder alarm, the notification it posts, the NotificationClick
 * pager that the notification opens, and the home-screen widgets filled by WidgetRefresh. Entries
 * are stored 30 years back, so each person turns 30. Alarms are read from the shadow AlarmManager
 * and fired by broadcasting the intent saved in their PendingIntent; the notification posted with
 * id 1 is then inspected. For widgets, the started refresh intents are captured and handled by
 * calling WidgetRefresh.onHandleIntent directly, and the views the shadow AppWidgetManager holds
 * for a widget id are read.
 */
package im.delight.birthdays;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import im.delight.birthdays.util.Contact;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationWidgetTest {

	/**
	 * The Robolectric application, used for system services, preferences and files.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Fixtures.host();
	}

	/**
	 * Today plus offset days, 30 years back. For example, offset 2 gives an event in 2 days at
	 * which the person turns 30.
	 */
	private static String day(int offset) {
		final Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		c.add(Calendar.YEAR, -30);
		return MyApp.formatYYYYMMDD(c.getTime());
	}

	/**
	 * Stores a type 1 entry with empty first and last string arguments.
	 */
	private static void add(String name, String date) {
		MyApp.getInstance().addContact("", name, date, 1, "");
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private List<Long> alarmTimes() {
		final List<Long> times = new ArrayList<Long>();
		for (ScheduledAlarm a : alarms().getScheduledAlarms()) times.add(a.triggerAtTime);
		return times;
	}

	/**
	 * Delivers the alarm's saved intent as a broadcast and runs the looper so the receiver
	 * finishes. Returns the notification posted with id 1, or null if none was posted.
	 */
	private Notification fire(ScheduledAlarm alarm) {
		app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
		Fixtures.idle();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the pager child whose name field equals name, or null, so no check depends on page
	 * order.
	 */
	private static View page(ViewPager pager, String name) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (text(pager.getChildAt(i), R.id.name).equals(name)) return pager.getChildAt(i);
		}
		return null;
	}

	/**
	 * Creates the refresh service with the given intent and handles it on this thread. Returns the
	 * layout the shadow widget manager then shows for id.
	 */
	private View widget(Intent refresh, int id) {
		Robolectric.buildIntentService(WidgetRefresh.class, refresh).create().get().onHandleIntent(refresh);
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
	}

	// Pausing the list schedules the daily alarm; its broadcast notifies and opens the pages
	@Test
	public void dailyNotification() {
		add("Ann", day(0));
		add("Bob", day(2));
		final long start = System.currentTimeMillis();
		Robolectric.buildActivity(MainActivity.class).setup().pause();
		final ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(alarm.triggerAtTime);
		// The daily alarm is set to 08:00, that is 8 * 60 = 480 minutes after midnight, and lies
		// within the coming 24 hours.
		assertEquals(8 * 60, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
		assertTrue(alarm.triggerAtTime > start && alarm.triggerAtTime <= start + 86400000L);

		final Notification n = fire(alarm);
		// Only Ann's event is today, so Bob, two days ahead, is left out of the notification text.
		assertEquals("Ann (Birthday)", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Firing records the time of the last notification in the preferences.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("last_notification", 0) >= start);
		// After firing, the next scheduled alarm keeps the same trigger time.
		assertEquals(alarm.triggerAtTime, alarms().getNextScheduledAlarm().triggerAtTime);

		// Opening the notification's content intent shows a single page, Ann's.
		final NotificationClick pages = Robolectric.buildActivity(NotificationClick.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		Fixtures.idle();
		final ViewPager pager = (ViewPager) pages.findViewById(R.id.pager);
		assertEquals(1, pager.getAdapter().getCount());
		assertNotNull(page(pager, "Ann"));
	}

	// Pages, congratulate or gift, remind later, arrows, Back key and close
	@Test
	public void notificationPages() {
		final long raw = Fixtures.addPhoneContact(1, "Ann", null);
		Fixtures.addBirthday(raw, day(0));
		Fixtures.addPhone(raw, "123");
		add("Bob", day(2));
		final long start = System.currentTimeMillis();
		// Started without an intent, the pager lists both Ann (today) and Bob (in 2 days) as 2
		// pages.
		final NotificationClick pages = Robolectric.buildActivity(NotificationClick.class).setup().get();
		Fixtures.idle();
		final ViewPager pager = (ViewPager) pages.findViewById(R.id.pager);
		final View ann = page(pager, "Ann"), bob = page(pager, "Bob");
		assertEquals("1 / 2", text(ann, R.id.notification_position));
		// Today's page offers to congratulate; an upcoming one offers to buy a gift instead.
		assertEquals(View.VISIBLE, ann.findViewById(R.id.congratulate).getVisibility());
		assertEquals(View.GONE, ann.findViewById(R.id.open_buy).getVisibility());
		assertEquals(View.GONE, bob.findViewById(R.id.congratulate).getVisibility());
		assertEquals(View.VISIBLE, bob.findViewById(R.id.open_buy).getVisibility());
		assertEquals("In 2 days", text(bob, R.id.days_left));
		assertEquals("turns 30", text(bob, R.id.new_age));

		// Congratulate, then the first option and the first number, dials Ann's phone 123.
		ann.findViewById(R.id.congratulate).performClick();
		Fixtures.clickItem(0);
		Fixtures.clickItem(0);
		assertEquals("tel:123", shadowOf(pages).getNextStartedActivity().getDataString());

		// The arrow buttons move between pages, and Back returns to the previous page instead of
		// closing.
		ann.findViewById(R.id.notification_forward).performClick();
		Fixtures.idle();
		assertEquals(1, pager.getCurrentItem());
		bob.findViewById(R.id.notification_back).performClick();
		Fixtures.idle();
		assertEquals(0, pager.getCurrentItem());
		pager.setCurrentItem(1);
		pages.onBackPressed();
		assertEquals(0, pager.getCurrentItem());

		// Remind later option 1 schedules one alarm an hour (3600000 ms) after the click, so one
		// hour before it lies between start and now. The button is disabled on every page
		// afterwards.
		ann.findViewById(R.id.remind_later).performClick();
		Fixtures.clickItem(1);
		final long postponed = alarmTimes().get(0) - 3600000L;
		assertTrue(alarmTimes().size() == 1 && postponed >= start && postponed <= System.currentTimeMillis());
		assertFalse(ann.findViewById(R.id.remind_later).isEnabled());
		assertFalse(bob.findViewById(R.id.remind_later).isEnabled());
		assertEquals("You will be reminded again later.", ShadowToast.getTextOfLatestToast());

		// Close finishes the activity.
		ann.findViewById(R.id.close).performClick();
		Fixtures.idle();
		assertTrue(pages.isFinishing());
	}

	// Widget host update and MainActivity.onStop fill the widgets through WidgetRefresh
	@Test
	public void widgets() throws Exception {
		// A 7x7 JPEG in the files directory serves as Ann's photo; its width is checked again in
		// the widget image.
		try (OutputStream out = app.openFileOutput("ann.jpg", 0)) {
			Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		MyApp.getInstance().addContact("", "Ann", day(0), 1, "ann.jpg", "");
		add("Bob", day(0));
		add("Cy", day(3));
		// Creating a 3x1 widget starts a refresh service whose intent carries the widget's layout.
		final int small = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider_3x1.class, R.layout.appwidget_3x1);
		final Intent refresh = shadowOf(app).getNextStartedService();
		assertEquals(R.layout.appwidget_3x1, refresh.getIntExtra("layout", 0));
		final View v = widget(refresh, small);
		// Ann and Bob are both today. The first row shows Ann with her new age, and its age field
		// counts the other person.
		assertEquals("Ann (30)", text(v, R.id.person1Name));
		assertEquals("Today", text(v, R.id.person1Date));
		assertEquals("+ 1 other", text(v, R.id.person1Age));
		assertEquals(7, ((BitmapDrawable) ((ImageView) v.findViewById(R.id.appWidgetPhoto1)).getDrawable()).getBitmap().getWidth());

		final int small2 = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider_3x1.class, R.layout.appwidget_3x1);
		final int big = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider_4x2.class, R.layout.appwidget_4x2);
		// Clears earlier service starts, so only those caused by stopping MainActivity are
		// collected.
		shadowOf(app).clearStartedServices();
		Robolectric.buildActivity(MainActivity.class).setup().stop();
		final List<Integer> layouts = new ArrayList<Integer>();
		View w = null;
		Intent bigRefresh = null;
		for (Intent i : shadowOf(app).getAllStartedServices()) {
			if (i.hasExtra("layout")) layouts.add(i.getIntExtra("layout", 0));
			if (i.getIntExtra("layout", 0) == R.layout.appwidget_4x2) w = widget(bigRefresh = i, big);
			if (i.getIntExtra("layout", 0) == R.layout.appwidget_3x1) {
				// each 3x1 widget counts the others on the first day for itself
				assertEquals("+ 1 other", text(widget(i, small), R.id.person1Age));
				assertEquals("+ 1 other", text(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(small2), R.id.person1Age));
			}
		}
		// Stopping MainActivity starts one refresh per widget layout in this order, including the
		// layouts that have no widget here.
		assertEquals(List.of(R.layout.appwidget_4x1, R.layout.appwidget_4x2, R.layout.appwidget_3x1, R.layout.appwidget_text), layouts);
		// The 4x2 widget lists the further entries below the first one: Bob today at 30 and Cy in
		// 3 days.
		assertEquals("Bob", text(w, R.id.person2Name));
		assertEquals("30", text(w, R.id.person2Age));
		assertEquals("Cy", text(w, R.id.person3Name));
		assertEquals("3 d", text(w, R.id.person3Days));
		// a row that no entry fills any more is emptied on the next update
		for (Contact c : MyApp.getInstance().getContacts(null)) {
			if (c.getName().equals("Cy")) MyApp.getInstance().setContactMuted(c, true);
		}
		w = widget(bigRefresh, big);
		assertEquals("", text(w, R.id.person3Name));
		assertEquals("", text(w, R.id.person3Days));
	}

	// rule: muted and invalid entries are left out of the notification and the widgets
	@Test
	public void mutedAndInvalidSkipped() {
		add("Ann", day(0));
		// "garbage" is not a date, so Inv is an invalid entry.
		add("Inv", "garbage");
		add("Cy", day(0));
		add("Dan", day(1));
		for (Contact c : MyApp.getInstance().getContacts(null)) {
			if (c.getName().equals("Ann")) MyApp.getInstance().setContactMuted(c, true);
		}
		// Schedules the daily run directly, without the activity lifecycle.
		AlarmSetup.scheduleNextRun(app, true);
		// With Ann muted and Inv invalid, only Cy is named, although both Ann and Cy are today.
		assertEquals("Cy (Birthday)", fire(alarms().getNextScheduledAlarm()).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		final int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider_Text.class, R.layout.appwidget_text);
		final View w = widget(shadowOf(app).getNextStartedService(), id);
		// The text widget skips both as well and leaves its third row empty.
		assertEquals("Cy (30)", text(w, R.id.person1Name));
		assertEquals("Dan (30)", text(w, R.id.person2Name));
		assertEquals("", text(w, R.id.person3Name));
	}

	// rules: the daily run is today while notification_time is ahead, else tomorrow; remind later keeps it
	@Test
	public void dailyAndPostponedAlarms() {
		add("Ann", day(0));
		// ahead is the start of the current minute plus 2 minutes, and past is 2 minutes before
		// that start. At 10:15:30, for example, these are 10:17 and 10:13, so one time of day is
		// still ahead and the other has passed.
		final long now = System.currentTimeMillis(), ahead = now - now % 60000 + 120000, past = ahead - 240000;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		final SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
		prefs.edit().putString("notification_time", hhmm.format(new Date(ahead))).commit();
		final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause();
		// While the time is still ahead, the alarm is today at exactly that minute.
		assertEquals(List.of(ahead), alarmTimes());
		prefs.edit().putString("notification_time", hhmm.format(new Date(past))).commit();
		// Pausing again replaces the alarm, and the passed time moves it to the same time
		// tomorrow.
		main.resume().pause();
		final Calendar next = Calendar.getInstance();
		next.setTimeInMillis(past);
		next.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(List.of(next.getTimeInMillis()), alarmTimes());

		final ActivityController<NotificationClick> pages = Robolectric.buildActivity(NotificationClick.class).setup();
		Fixtures.idle();
		((ViewPager) pages.get().findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.remind_later).performClick();
		// Remind later option 0 adds a second alarm and keeps the daily one.
		Fixtures.clickItem(0);
		assertTrue(alarmTimes().size() == 2 && alarmTimes().contains(next.getTimeInMillis()));
		// After the pager is recreated, remind later stays disabled, so the postponed state
		// outlives the activity.
		pages.recreate();
		Fixtures.idle();
		assertFalse(((ViewPager) pages.get().findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.remind_later).isEnabled());
	}
}
