/*
 * Robolectric tests of app rules: the SyncEncoder text format, next-birthday and age math around
 * 29 February, zodiac boundaries, how the database keeps stored entries apart from phone-contact
 * extras, and the photo cache. Contacts are built in memory from a date string. today() replaces
 * Contact's static mToday by reflection, and tearDown resets it so later tests see the real date.
 */
package im.delight.birthdays;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import im.delight.birthdays.util.Contact;
import im.delight.birthdays.util.SyncEncoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Builds a Contact with id "1", passing the date both parsed and as the original text, so no
	 * database is needed.
	 */
	private static Contact entry(final String name, final String date, final int type, final String fb, final String label) {
		return new Contact("1", name, MyApp.dateFromYYYYMMDDString(date), DatabaseHelper.DB_CONTACT_ID, null, null, type, date, fb, label, false);
	}

	/**
	 * With ignoreToday true, a birthday that falls on today is skipped in favour of the next one,
	 * as the 2024-02-29 case shows.
	 */
	private static String next(final Contact c, final boolean ignoreToday) {
		return MyApp.formatYYYYMMDD(c.getNextBirthday(ignoreToday));
	}

	/**
	 * Months are 1-based here but 0-based in GregorianCalendar, hence m - 1. The field is static,
	 * so the date holds for every Contact until tearDown.
	 */
	private static void today(final int y, final int m, final int d) throws Exception {
		final Field f = Contact.class.getDeclaredField("mToday");
		f.setAccessible(true);
		f.set(null, new GregorianCalendar(y, m - 1, d));
	}

	@After
	public void tearDown() {
		Contact.refreshToday();
	}

	// Rule: SyncEncoder rows round-trip with their type names; malformed rows are dropped.
	@Test
	public void syncEncoderRowFormat() {
		final String text = SyncEncoder.encode(Arrays.asList(
				entry("Ann", "1990-05-06", Contact.TYPE_BIRTHDAY, "123", null),
				entry("Bo", "1900-12-24", Contact.TYPE_ANNIVERSARY, null, null),
				entry("Cy", "2001-02-03", Contact.TYPE_CUSTOM, null, "Party")));
		// Only the last appended row survives: the others have too many fields, too few fields, an
		// empty date and an empty name. That leaves 3 encoded rows plus Eve, 4 in all.
		final List<SyncEncoder.Row> rows = SyncEncoder.decode(text + "/2000-01-01/Too/Many/Birthday/;\n/2000-01-01/Few;\n//Dee/Birthday/;\n/2000-01-01//Birthday/;\n/2000-01-01/Eve/Other/x;");
		assertEquals(4, rows.size());
		assertEquals("Ann 1990-05-06 123 1", rows.get(0).getName() + " " + rows.get(0).getDateStr() + " " + rows.get(0).getFacebookID() + " " + rows.get(0).getType());
		// The double space shows that Bo's null facebook id decodes as an empty string.
		assertEquals("Bo 1900-12-24  2", rows.get(1).getName() + " " + rows.get(1).getDateStr() + " " + rows.get(1).getFacebookID() + " " + rows.get(1).getType());
		assertEquals("Cy 2001-02-03 3 Party", rows.get(2).getName() + " " + rows.get(2).getDateStr() + " " + rows.get(2).getType() + " " + rows.get(2).getCustomLabel());
		// The type name "Other" decodes to type 3 and keeps its label "x".
		assertEquals("Eve 3 x", rows.get(3).getName() + " " + rows.get(3).getType() + " " + rows.get(3).getCustomLabel());
	}

	// Rule: next date and ages around 29 February; year 1900 ("no year") shows no age in the list.
	@Test
	public void leapDayAndNoYear() throws Exception {
		Fixtures.host();
		Fixtures.addBirthday(Fixtures.addPhoneContact(1, "Ada", null), "--05-06");
		Fixtures.addBirthday(Fixtures.addPhoneContact(2, "Bob", null), "1990-05-06");
		final ListView list = Fixtures.startMain().getListView();
		assertEquals(2, list.getChildCount());
		for (int i = 0; i < list.getChildCount(); i++) {
			final View row = list.getChildAt(i);
			final String age = ((TextView) row.findViewById(R.id.newAge)).getText().toString();
			// Each row's age text is empty exactly when the row is Ada, who has no year
			// ("--05-06").
			assertEquals(list.getItemAtPosition(i).toString().equals("Ada"), age.isEmpty());
		}
		final Contact leap = entry("Lea", "2000-02-29", Contact.TYPE_BIRTHDAY, null, null);
		today(2027, 3, 5);
		// 2028 is a leap year, so the 29th is kept.
		assertEquals("2028-02-29", next(leap, false));
		today(2024, 3, 5);
		// 2025 has no 29 February, so the birthday falls back to the 28th.
		assertEquals("2025-02-28", next(leap, false));
		today(2024, 2, 29);
		assertEquals("2024-02-29", next(leap, false));
		assertEquals("2025-02-28", next(leap, true));
		// On the leap day itself, current and new age are both 24.
		assertEquals(24, leap.getCurrentAge());
		assertEquals(24, leap.getNewAge());
		today(2025, 2, 28);
		assertEquals("2025-02-28", next(leap, false));
		assertEquals(24, leap.getCurrentAge());
		// On the substitute day 2025-02-28, the new age is 25 but the current age is still 24. It
		// becomes 25 only on 2025-03-01, as the next lines show.
		assertEquals(25, leap.getNewAge());
		today(2025, 3, 1);
		assertEquals("2026-02-28", next(leap, false));
		assertEquals(25, leap.getCurrentAge());
		// A 1 March birthday is not moved by the leap rules: skipping today gives 2026-03-01.
		assertEquals("2026-03-01", next(entry("Mar", "2001-03-01", 1, null, null), true));
	}

	// Rule: western signs change on their start days; the chinese year and element follow the Chinese new year.
	@Test
	public void zodiacBoundaries() {
		// Capricorn appears at both ends, so signs[m + 1] is the sign that starts in month m + 1.
		// starts[m] is that start day. For January, the 20th gives Capricorn and the 21st gives
		// Aquarius.
		final String[] signs = {"Capricorn", "Aquarius", "Pisces", "Aries", "Taurus", "Gemini", "Cancer", "Leo", "Virgo", "Libra", "Scorpio", "Sagittarius", "Capricorn"};
		final int[] starts = {21, 20, 21, 21, 21, 22, 23, 24, 24, 24, 23, 22};
		for (int m = 0; m < 12; m++) {
			final String date = String.format("2001-%02d-", m + 1);
			assertEquals(signs[m], entry("x", date + (starts[m] - 1), 1, null, null).getZodiac(ctx));
			assertEquals(signs[m + 1], entry("x", date + starts[m], 1, null, null).getZodiac(ctx));
		}
		// Each pair straddles a year change: 9 and 10 February 2024, and 23 and 24 January 1925,
		// change both the animal and the element.
		assertEquals("Rabbit Water", chinese("2024-02-09"));
		assertEquals("Dragon Wood", chinese("2024-02-10"));
		assertEquals("Rat Wood", chinese("1925-01-23"));
		assertEquals("Ox Wood", chinese("1925-01-24"));
		assertEquals("Snake Wood", chinese("2025-03-01"));
		// A date before 1900 still gets an animal and an element.
		assertEquals("Pig Earth", chinese("1899-01-01"));
	}

	private String chinese(final String date) {
		final Contact c = entry("x", date, 1, null, null);
		return c.getChineseZodiac(ctx) + " " + c.getChineseElement(ctx);
	}

	// Rule: stored entries go by row id; phone-contact extras (photo, facebook id, mute, note) go by key with an empty date.
	@Test
	public void databaseKeepsEntriesAndExtrasApart() {
		Fixtures.host();
		Fixtures.addBirthday(Fixtures.addPhoneContact(1, "Ada", null), "1815-12-10");
		final MyApp app = MyApp.getInstance();
		app.addContact(null, "Ann", "1990-05-06", Contact.TYPE_BIRTHDAY, null);
		// Sorting by "name" puts the phone contact Ada at index 0 and the stored entry Ann at
		// index 1.
		List<Contact> list = app.getContacts("name");
		final Contact ada = list.get(0);
		app.setContactMuted(ada, true);
		app.changePhotoPath(ada, "ada.jpg");
		// The facebook id of a phone contact is set by its lookup key, not by the Contact object.
		app.changeFacebookIDForPhoneContact(ada.getLookupID(), "42");
		app.setCustomNote(ada, "note A");
		app.setCustomNote(list.get(1), "note B");
		list = app.getContacts("name");
		assertEquals("[Ada, Ann]", list.toString());
		assertEquals("true ada.jpg 42 note A", list.get(0).isMuted() + " " + list.get(0).getPhotoPath() + " " + list.get(0).getFacebookID() + " " + app.getCustomNote(list.get(0)));
		// Ann was added with a null photo, yet her photo path prints as empty; her facebook id
		// stays null.
		assertEquals("false  null note B", list.get(1).isMuted() + " " + list.get(1).getPhotoPath() + " " + list.get(1).getFacebookID() + " " + app.getCustomNote(list.get(1)));
		app.setContactMuted(list.get(1), true);
		// Passing null clears the stored facebook id, so the reload gives null.
		app.changeFacebookIDForPhoneContact(ada.getLookupID(), null);
		list = app.getContacts("name");
		assertTrue(list.get(1).isMuted());
		assertNull(list.get(0).getFacebookID());
	}

	// Rule: a removed photo leaves the cache's count; a photo file that can't be written changes no row.
	@Test
	public void photoCacheAndFailedPhotoWrite() {
		final MemoryCache cache = new MemoryCache();
		final Contact ann = entry("Ann", "1990-05-06", 1, null, null);
		final Contact bo = entry("Bo", "1990-05-06", 1, null, null);
		// Each 1024×768 ARGB_8888 bitmap takes 1024 × 768 × 4 = 3,145,728 bytes.
		cache.put(ann, Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888));
		cache.remove(ann);
		cache.put(bo, Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888));
		assertNotNull(cache.get(bo));
		Fixtures.host();
		final MyApp app = MyApp.getInstance();
		app.addContact("", "Ann", "1990-05-06", Contact.TYPE_BIRTHDAY, "ann.jpg", "");
		final Contact stored = app.getContacts("name").get(0);
		// A directory made where the photo file would go blocks the write. mkdirs returns true
		// only if it created the directory, so the path was free before.
		assertTrue(new File(ctx.getFilesDir(), stored.hashCode() + ".jpg").mkdirs());
		// The failed write returns null and leaves the stored photo path at "ann.jpg".
		assertNull(app.changePhoto(stored, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), ctx));
		assertEquals("ann.jpg", app.getContacts("name").get(0).getPhotoPath());
	}
}
