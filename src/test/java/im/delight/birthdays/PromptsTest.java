/*
 * Robolectric tests of two dialogs MainActivity can show at start. Each test seeds launch data
 * into the default shared preferences, starts the main screen and reads the title of the latest
 * dialog. It then presses the positive button and checks the intent that was started.
 */
package im.delight.birthdays;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static im.delight.birthdays.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

	/**
	 * Milliseconds in a day (24 × 60 × 60 × 1000), used to backdate the stored timestamps.
	 */
	private static final long DAY = 86400000L;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		host();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private String title() {
		// Gives null when the latest dialog is not showing, so a test can assert that no prompt
		// appeared.
		return !latestDialog().isShowing() ? null : shadowOf(latestDialog()).getTitle().toString();
	}

	// The rate prompt shows on the 7th launch after 3 days and leads to the store page
	@Test
	public void ratePrompt() {
		// A count of 5 and a first launch 4 days back: the first start must show nothing and the
		// second must show the prompt.
		prefs.edit().putLong("launch_count", 5).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * DAY).commit();
		startMain();
		assertNull(title());
		startMain();
		assertEquals("Rate this app", title());
		clickButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=im.delight.birthdays", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	// No notification for 2 days after 3 days of use shows the problems dialog; learn more opens Help
	@Test
	public void notificationProblems() {
		// First launch 4 days back and last notification 3 days back, past the 2-day gap, so one
		// start is enough.
		prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4 * DAY).putLong("last_notification", System.currentTimeMillis() - 3 * DAY).commit();
		startMain();
		assertEquals("Notifications and widgets", title());
		clickButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Help.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
