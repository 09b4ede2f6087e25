/*
 * Robolectric tests of PreferencesActivity and how MainActivity reacts on return: live summaries,
 * the "mode" extra of the intent sent back (REFRESH after a sort change, RESTART after a language
 * change, none when nothing changed), the language at start, and the text pages. Helpers click
 * list positions, take the next started intent from the application shadow and search view trees.
 * idle() after each click lets posted work run before the assertions.
 */
package im.delight.birthdays;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import static im.delight.birthdays.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		host();
	}

	/**
	 * Moves today plus the given days into 1990, so the birthday comes up in that many days.
	 */
	private static String inDays(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		c.set(Calendar.YEAR, 1990);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/**
	 * Joins the four summaries, each followed by "|", e.g. "Western|Days left|08:00|Default
	 * (system language)|".
	 */
	private static String summaries(PreferencesActivity p) {
		String s = "";
		for (String key : new String[] {"show_zodiac_type", "sort_by", "notification_time", "language_selection"}) {
			s += p.findPreference(key).getSummary() + "|";
		}
		return s;
	}

	private static void click(PreferencesActivity p, int position) {
		p.getListView().performItemClick(null, position, 0);
		idle();
	}

	/**
	 * Each call takes the next intent from the shadow's queue, so two calls return two different
	 * starts.
	 */
	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Depth-first search that includes v itself. The loop stops at the first match and returns
	 * null when no view of the type exists.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return (T) v;
		T t = null;
		for (int i = 0; t == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			t = find(((ViewGroup) v).getChildAt(i), type);
		}
		return t;
	}

	// Live summaries; leaving after a change refreshes the list, leaving without one sends no mode
	@Test
	public void settingsRefreshList() {
		// Zed is due in 1 day and Amy in 9, so days-left order is Zed, Amy and name order is Amy,
		// Zed.
		addBirthday(addPhoneContact(1, "Zed", null), inDays(1));
		addBirthday(addPhoneContact(2, "Amy", null), inDays(9));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		assertEquals(Arrays.asList("Zed", "Amy"), rowNames(main.get()));
		shadowOf(main.get()).clickMenuItem(R.id.mode_preferences);
		PreferencesActivity p = Robolectric.buildActivity(PreferencesActivity.class, started()).setup().get();
		assertEquals("Western|Days left|08:00|Default (system language)|", summaries(p));
		click(p, 2);
		clickItem(1);
		click(p, 3);
		TimePicker t = find(latestDialog().getWindow().getDecorView(), TimePicker.class);
		t.setHour(21);
		t.setMinute(5);
		// -1 is AlertDialog.BUTTON_POSITIVE, which confirms 21:05.
		clickButton(-1);
		assertEquals("Western|Name|21:05|Default (system language)|", summaries(p));
		p.onBackPressed();
		Intent back = started();
		assertEquals("REFRESH", back.getStringExtra("mode"));
		// Handing the REFRESH intent to the running main screen reorders its rows by name.
		main.newIntent(back);
		idle();
		assertEquals(Arrays.asList("Amy", "Zed"), rowNames(main.get()));
		// A fresh settings screen left by up, with nothing changed, starts an intent without
		// "mode".
		p = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		shadowOf(p).clickMenuItem(android.R.id.home);
		assertTrue(p.isFinishing());
		assertFalse(started().hasExtra("mode"));
	}

	// The stored language applies at start, and a change in the settings after RESTART
	@Test
	public void languageAtStartAndAfterRestart() {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("language_selection", "fr").commit();
		// Runs the application's onCreate again so it reads the "fr" just committed.
		app.onCreate();
		assertEquals("fr", app.getResources().getConfiguration().getLocales().toLanguageTags());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<PreferencesActivity> settings = Robolectric.buildActivity(PreferencesActivity.class).setup();
		// Position 4 is the language preference and item 2 is Deutsch.
		click(settings.get(), 4);
		clickItem(2);
		assertTrue(summaries(settings.get()).endsWith("|Deutsch|"));
		settings.get().onBackPressed();
		settings.pause();
		// The locale is checked after back and pause.
		assertEquals("de", app.getResources().getConfiguration().getLocales().toLanguageTags());
		Intent back = started();
		assertEquals("RESTART", back.getStringExtra("mode"));
		main.newIntent(back);
		// On RESTART the main screen finishes. The next started intent then builds a new one whose
		// texts are German.
		assertTrue(main.get().isFinishing());
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class, started()).setup().get();
		assertEquals("de", restarted.getResources().getConfiguration().getLocales().toLanguageTags());
		assertEquals("Briefe", ((TextView) restarted.findViewById(R.id.sub_menu_gifts)).getText());
	}

	// Help, Translate and notification sound open from the settings, show their text, up returns
	@Test
	public void textPages() throws Exception {
		String[] texts = {"new entry.\n\n\nWhy do I", "languages:\n\nwww.app-site.example/translate\n\nThanks",
				"Notification sound\n\nYou can use any sound file", "Step 2\nCopy your sound file (for example an MP3 or OGG file) into the folder named \"Notifications\""};
		PreferencesActivity p = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		for (int i = 0; i < 3; i++) {
			// Positions 6, 7 and 8 open the Help, Translate and sound pages, in the order of
			// texts.
			click(p, 6 + i);
			Intent intent = started();
			Activity page = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			// Each page shows its text in the first child of its ScrollView.
			String text = ((TextView) find(page.getWindow().getDecorView(), ScrollView.class).getChildAt(0)).getText().toString();
			assertTrue(text, text.contains(texts[i]) && text.contains(texts[i == 2 ? 3 : i]));
			shadowOf(page).clickMenuItem(android.R.id.home);
			// Up starts PreferencesActivity again and finishes the page.
			assertEquals(PreferencesActivity.class.getName(), started().getComponent().getClassName());
			assertTrue(page.isFinishing());
		}
	}
}
