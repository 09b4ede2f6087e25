/*
 * Robolectric tests of the main list screen. They seed entries through MyApp.addContact or the
 * Fixtures phone-contact helpers, start MainActivity with startMain and read the result back
 * through rowNames and each row's views. Dialogs carry the interaction: menu long-presses a row
 * and returns its context menu labels, choose and clickItem pick an item by its position in that
 * list, and details clicks a row and returns the text of the dialog it opens. Entries and
 * preferences stay stored within a test, so a fresh startMain is used after a change to check what
 * was saved.
 */
package im.delight.birthdays;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static im.delight.birthdays.Fixtures.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainListTest {

	/**
	 * Runs the shared Fixtures setup before each test.
	 */
	@Before
	public void setUp() {
		host();
	}

	/**
	 * Returns a yyyy-MM-dd string for the day daysAhead from today, but with the given year, so
	 * the event recurs in daysAhead days. Calendar months are zero-based, hence the +1. A negative
	 * daysAhead gives a day that has just passed this year.
	 */
	private static String day(int daysAhead, int year) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, daysAhead);
		return String.format("%04d-%02d-%02d", year, c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
	}

	/**
	 * Stores an entry with empty first and last string arguments; type 1 is shown as Birthday in
	 * the details dialog.
	 */
	private static void store(String name, String date, int type) {
		MyApp.getInstance().addContact("", name, date, type, "");
	}

	/**
	 * Writes one default preference synchronously with commit, so the next startMain already sees
	 * it. A value that is neither a Boolean nor a String fails with a ClassCastException in the
	 * String cast.
	 */
	private static void pref(String key, Object value) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		(value instanceof Boolean ? e.putBoolean(key, (Boolean) value) : e.putString(key, (String) value)).commit();
	}

	/**
	 * Has Robolectric build the ListView's child views before the child at pos is read.
	 */
	private static View row(MainActivity a, int pos) {
		ListView l = a.getListView();
		shadowOf(l).populateItems();
		return l.getChildAt(pos);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static List<String> menu(MainActivity a, int pos) {
		return menu(row(a, pos));
	}

	/**
	 * Long-presses the row through its parent ListView and runs the looper. It then reads each
	 * label of the context menu dialog in display order, so an index from this list picks the same
	 * item through clickItem.
	 */
	private static List<String> menu(View row) {
		((ListView) row.getParent()).showContextMenuForChild(row);
		idle();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < latestDialog().getListView().getCount(); i++) {
			items.add(latestDialog().getListView().getItemAtPosition(i).toString());
		}
		return items;
	}

	/**
	 * Looks the item up by its label, so a test works whichever entries a row's menu holds, such
	 * as reminder on or reminder off.
	 */
	private static void choose(MainActivity a, int pos, String item) {
		clickItem(menu(a, pos).indexOf(item));
	}

	/**
	 * Finds the row by its displayed name, so the lookup holds under any sort order.
	 */
	private static String details(MainActivity a, String name) {
		return details(a, rowNames(a).indexOf(name));
	}

	/**
	 * Clicks the row as a user would, lets the looper handle the click, and returns the message of
	 * the details dialog that opens.
	 */
	private static String details(MainActivity a, int pos) {
		a.getListView().performItemClick(row(a, pos), pos, pos);
		idle();
		return shadowOf(latestDialog()).getMessage().toString();
	}

	private static void type(int id, String s) {
		((EditText) latestDialog().findViewById(id)).setText(s);
	}

	/**
	 * Before any entry exists, the empty view shows. Ada is both a stored entry and a phone
	 * birthday on the same date, yet only three rows result, so the two merge. Rows run by days
	 * left: Bob 1, Cleo 3, Ada 5.
	 */
	@Test
	public void startListsStoredAndPhoneEventsMergedBySoonest() {
		assertEquals(View.VISIBLE, startMain().getListView().getEmptyView().getVisibility());
		store("Ada", day(5, 1990), 1);
		addBirthday(addPhoneContact(1, "Ada", null), day(5, 1990));
		store("Bob", day(1, 2000), 1);
		addBirthday(addPhoneContact(2, "Cleo", null), day(3, 1980));
		MainActivity a = startMain();
		assertEquals(asList("Bob", "Cleo", "Ada"), rowNames(a));
		assertEquals(View.GONE, a.getListView().getEmptyView().getVisibility());
		assertEquals("Bob", text(row(a, 0), R.id.toptext));
	}

	@Test
	public void addStoresBirthdayAndNoYearCustomEntry() {
		MainActivity a = startMain();
		// Type index 0 with a zero-based month: 0, 2 is stored as Jan 2, 1990. Type index 2 asks
		// for a label first, and without a year the row shows only May 6 and that label.
		add(a, 0, null, "Dora", 1990, 0, 2, false);
		add(a, 2, "Graduation", "Carl", 2001, 4, 6, true);
		a = startMain();
		List<String> r = rowNames(a);
		assertEquals(2, r.size());
		assertEquals("May 6 (Graduation)", text(row(a, r.indexOf("Carl")), R.id.bottomtext));
		assertEquals("Jan 2, 1990", text(row(a, r.indexOf("Dora")), R.id.bottomtext));
	}

	/**
	 * Walks the add flow. It opens the add menu, picks the event type by position and fills the
	 * label dialog when a label is given. Item 1 then chooses manual entry, followed by the name
	 * dialog and the date dialog, each confirmed with the positive button. m is zero-based, as
	 * DatePicker expects.
	 */
	private static void add(MainActivity a, int type, String label, String name, int y, int m, int d, boolean noYear) {
		assertTrue(shadowOf(a).clickMenuItem(R.id.mode_add));
		idle();
		clickItem(type);
		if (label != null) {
			type(R.id.input, label);
			clickButton(BUTTON_POSITIVE);
		}
		clickItem(1);
		type(R.id.inputContactName, name);
		clickButton(BUTTON_POSITIVE);
		((DatePicker) latestDialog().findViewById(R.id.inputBirthday)).updateDate(y, m, d);
		((CheckBox) latestDialog().findViewById(R.id.inputNoYear)).setChecked(noYear);
		clickButton(BUTTON_POSITIVE);
	}

	@Test
	public void rowClickShowsDetailsWithNote() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 10);
		// The stored date falls 10 days from now, in the year 30 years before that day. The person
		// is therefore still 29 and turns 30 at the event; the expected Date line is built from
		// the same calendar.
		store("Bob", day(10, c.get(Calendar.YEAR) - 30), 1);
		MainActivity a = startMain();
		details(a, 0);
		clickButton(BUTTON_POSITIVE);
		// The positive button of the details dialog opens a list of actions. Item 1 edits the
		// note, which is then appended to the details.
		clickItem(1);
		type(R.id.inputCustomNote, "Likes tea");
		clickButton(BUTTON_POSITIVE);
		// The message is checked as a prefix and a suffix because the zodiac sign between them
		// depends on today's date.
		String s = details(a, 0);
		assertTrue(s, s.startsWith("Event: Birthday\nDate: " + DateFormat.getDateInstance().format(c.getTime())
				+ "\nWeekday: " + new SimpleDateFormat("EEEE").format(c.getTime()) + "\n\nAge: 29 years\nZodiac sign: "));
		assertTrue(s, s.endsWith("\n\nNote: Likes tea"));
	}

	@Test
	public void contextMenuChangesStoredEntry() {
		store("Bob", "1990-03-04", 1);
		MainActivity a = startMain();
		choose(a, 0, "Edit date");
		DatePicker p = (DatePicker) latestDialog().findViewById(R.id.inputBirthday);
		// DatePicker months are zero-based, so the stored March reads as month 2. Likewise 6
		// stands for July, shown after the restart as Jul 7, 1991.
		assertEquals(asList(1990, 2, 4), asList(p.getYear(), p.getMonth(), p.getDayOfMonth()));
		p.updateDate(1991, 6, 7);
		clickButton(BUTTON_POSITIVE);
		choose(a, 0, "Rename");
		assertEquals("Bob", ((EditText) latestDialog().findViewById(R.id.inputContactName)).getText().toString());
		// The restarted list shows Bobby without the surrounding spaces.
		type(R.id.inputContactName, " Bobby ");
		clickButton(BUTTON_POSITIVE);
		choose(a, 0, "Change picture");
		// Items 1 and then 0 of the picture dialogs save one non-empty image into the app's files
		// directory; item 2 later removes it again.
		clickItem(1);
		clickItem(0);
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		String[] photos = dir.list();
		assertEquals(1, photos.length);
		assertTrue(new File(dir, photos[0]).length() > 0);
		choose(a, 0, "Turn reminder off");
		assertEquals("Reminder turned off", ShadowToast.getTextOfLatestToast());
		a = startMain();
		assertEquals("Jul 7, 1991", text(row(a, 0), R.id.bottomtext));
		assertEquals("Bobby", text(row(a, 0), R.id.toptext));
		choose(a, 0, "Change picture");
		clickItem(2);
		assertEquals(0, dir.list().length);
		// The reminder entry toggles, so once the reminder is turned on the menu offers to turn it
		// off again.
		choose(a, 0, "Turn reminder on");
		assertTrue(menu(a, 0).contains("Turn reminder off"));
		clickItem(menu(a, 0).indexOf("Delete"));
		clickButton(BUTTON_POSITIVE);
		// After the only entry is deleted, the empty view shows at once, and a new activity also
		// finds no rows.
		assertEquals(View.VISIBLE, a.getListView().getEmptyView().getVisibility());
		assertEquals(0, rowNames(startMain()).size());
	}

	@Test
	public void searchFiltersRowsByName() throws Exception {
		store("Ada", day(1, 1990), 1);
		store("Bob", day(2, 1990), 1);
		store("Mads", day(3, 1990), 1);
		MainActivity a = startMain();
		a.findViewById(R.id.sub_menu_search).performClick();
		View box = a.findViewById(R.id.filter_container);
		assertEquals(View.VISIBLE, box.getVisibility());
		((EditText) a.findViewById(R.id.filter_text)).setText("AD");
		// AD matches Ada and Mads, so the filter ignores case and matches anywhere in the name.
		// poll is needed because the filtered rows appear only after the looper has run.
		assertEquals(asList("Ada", "Mads"), poll(a, 2));
		a.findViewById(R.id.filter_quit).performClick();
		assertEquals(3, poll(a, 3).size());
		assertEquals(View.GONE, box.getVisibility());
		a.findViewById(R.id.sub_menu_search).performClick();
		((EditText) a.findViewById(R.id.filter_text)).setText("bo");
		assertEquals(asList("Bob"), poll(a, 1));
		// Back closes an open filter and restores all rows without finishing the activity.
		a.onBackPressed();
		assertEquals(3, poll(a, 3).size());
		assertEquals(View.GONE, box.getVisibility());
		assertFalse(a.isFinishing());
	}

	/**
	 * Retries up to 250 rounds of 20 ms, about 5 seconds, running the looper each time until n
	 * rows are listed. It returns the rows even if that count was never reached, so the caller's
	 * assertion reports the mismatch.
	 */
	private static List<String> poll(MainActivity a, int n) throws InterruptedException {
		for (int i = 0; i < 250 && rowNames(a).size() != n; i++) {
			Thread.sleep(20);
			idle();
		}
		return rowNames(a);
	}

	@Test // rule: sort_by orders days_left, name, age
	public void sortOrders() {
		store("bea", day(9, 1980), 1);
		store("Al", day(5, 2000), 1);
		store("Cy", day(2, 1990), 1);
		store("dan", day(7, 1900), 1);
		// The default order is by days left: Cy 2, Al 5, dan 7, bea 9.
		assertEquals(asList("Cy", "Al", "dan", "bea"), rowNames(startMain()));
		pref("sort_by", "name");
		// Sorting by name ignores case, since the lowercase bea and dan fall between Al and Cy.
		assertEquals(asList("Al", "bea", "Cy", "dan"), rowNames(startMain()));
		pref("sort_by", "age");
		// Sorting by age puts the youngest first: Al born 2000, Cy 1990, bea 1980, dan 1900.
		assertEquals(asList("Al", "Cy", "bea", "dan"), rowNames(startMain()));
	}

	@Test // rule: past events repeat the last entries on top
	public void pastEventsOnTop() {
		pref("show_past_events", true);
		for (int i = 1; i <= 7; i++) {
			store("E" + i, day(i * 10, 1990), 1);
		}
		// Without passed events, the soonest upcoming entry is on top.
		assertEquals("E1", rowNames(startMain()).get(0));
		// Y and Z fell 1 and 3 days ago. Their next occurrences are about a year away, so they
		// sort last, Z before Y.
		store("Y", day(-1, 1990), 1);
		store("Z", day(-3, 1990), 1);
		MainActivity a = startMain();
		// Y, the most recently passed event, is also repeated above the upcoming ones. That gives
		// 10 rows: Y, E1 to E7, Z, Y.
		assertEquals(asList("Y", "E1", "E2"), rowNames(a).subList(0, 3));
		assertEquals(asList("Z", "Y"), rowNames(a).subList(8, 10));
		ListView l = a.getListView();
		// The list opens scrolled past that repeated row, and a rename keeps it there.
		assertEquals(1, l.getFirstVisiblePosition());
		clickItem(menu(l.getChildAt(0)).indexOf("Rename"));
		type(R.id.inputContactName, "E0");
		clickButton(BUTTON_POSITIVE);
		assertEquals(1, l.getFirstVisiblePosition());
		View past = row(a, 0);
		assertEquals("Y", text(past, R.id.toptext));
		View last = row(a, 9);
		assertEquals("Y", text(last, R.id.toptext));
		// The repeated row shows the age reached at the passed event, one less than the last row
		// shows for the coming one.
		assertEquals(Integer.parseInt(text(last, R.id.newAge)) - 1, Integer.parseInt(text(past, R.id.newAge)));
	}

	@Test // rule: age or since, zodiac per show_zodiac_type, Feb 29 falls on Feb 28 in common years
	public void detailsRules() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 10);
		// A type 2 entry 10 days ahead, 30 years back, shows Since instead of Age in its details.
		// The count is 29 because that day has not come yet.
		store("Wed", day(10, c.get(Calendar.YEAR) - 30), 2);
		store("Bob", "1990-03-04", 1);
		store("Cy", "1990-01-20", 1);
		store("Nora", "1900-05-05", 1);
		store("Leap", "1992-02-29", 1);
		MainActivity a = startMain();
		assertTrue(details(a, "Wed").endsWith("day\n\nSince: 29 years"));
		assertTrue(details(a, "Cy").endsWith(" years\nZodiac sign: Capricorn"));
		pref("show_zodiac_type", "both");
		assertTrue(details(a, "Bob").endsWith(" years\nZodiac sign: Pisces\nChinese zodiac: Horse (Metal)"));
		// With the year 1900, the age line is left out and the zodiac line follows the weekday
		// directly.
		assertTrue(details(a, "Nora").endsWith("day\n\nZodiac sign: Taurus"));
		pref("show_zodiac_type", "chinese");
		assertTrue(details(a, "Cy").endsWith(" years\nChinese zodiac: Snake (Earth)"));
		// The second line of the message is the Date line. "Date: Feb 29, " is 14 characters, so
		// substring(14) is the year of the coming occurrence.
		String d = details(a, "Leap").split("\n")[1];
		assertTrue(d, d.startsWith("Date: Feb 2"));
		// Feb 29 is shown only when that year is a leap year; in other years the entry falls on
		// Feb 28.
		assertEquals(d, new GregorianCalendar().isLeapYear(Integer.parseInt(d.substring(14))), d.startsWith("Date: Feb 29"));
	}

	@Test // rule: stored and phone events merge when name, date, type and label match
	public void mergeOfStoredAndPhoneEvents() {
		store("Ada", "1990-05-05", 1);
		MyApp.getInstance().addContact("", "Eve", "2000-01-01", 3, "Exam");
		long ada = addPhoneContact(1, "Ada", null);
		addBirthday(ada, "1990-05-05");
		addData(ada, Event.CONTENT_ITEM_TYPE, "1990-05-05", Event.TYPE_ANNIVERSARY, null);
		long eve = addPhoneContact(2, "Eve", null);
		addData(eve, Event.CONTENT_ITEM_TYPE, "2000-01-01", Event.TYPE_CUSTOM, "Exam");
		addData(eve, Event.CONTENT_ITEM_TYPE, "2000-01-01", Event.TYPE_CUSTOM, "Prom");
		MainActivity a = startMain();
		// There are four rows. Ada's stored birthday merges with her phone birthday, while her
		// phone anniversary stays separate. Eve's stored custom Exam merges with the phone Exam,
		// and Prom has another label, so it stays separate. Every row, merged or not, offers Open
		// contact.
		assertEquals(4, rowNames(a).size());
		for (int i = 0; i < 4; i++) {
			assertTrue(menu(a, i).contains("Open contact"));
		}
		// Muting the merged Ada row lasts across a restart.
		choose(a, rowNames(a).indexOf("Ada"), "Turn reminder off");
		a = startMain();
		assertTrue(menu(a, rowNames(a).indexOf("Ada")).contains("Turn reminder on"));
		// Entries that differ in name or date do not merge, so both Max and May stay listed.
		store("Max", "1990-06-10", 1);
		store("May", "1990-05-10", 1);
		assertTrue(rowNames(startMain()).containsAll(asList("Max", "May")));
	}
}
