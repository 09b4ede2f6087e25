/*
 * Robolectric tests of how the app reads and writes the events of phone contacts through the
 * contacts provider, and of the actions and texts it offers for a person. Phone data is seeded
 * with the Fixtures helpers or plain ContentValues inserts. The contact picker is answered by
 * returning a contacts URI to the activity, and the written data is checked by querying the event
 * rows back from Data. Person actions run through the details dialog, while context menu actions
 * are started directly with a fake menu item aimed at position 0. MyApp.getContactOptions and
 * Boilerplates are also checked on their own.
 */
package im.delight.birthdays;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static im.delight.birthdays.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import im.delight.birthdays.util.Contact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneContactsTest {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	@Before
	public void setUp() {
		host();
	}

	/**
	 * Lists every event row in the contacts Data table as raw contact id, start date and event
	 * type joined by spaces. This shows exactly which raw contact received which event.
	 */
	private static List<String> events() {
		final List<String> rows = new ArrayList<String>();
		try (Cursor c = app().getContentResolver().query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID, Event.START_DATE, Event.TYPE }, Data.MIMETYPE + " = ?", new String[] { Event.CONTENT_ITEM_TYPE }, null)) {
			while (c.moveToNext()) {
				rows.add(c.getLong(0) + " " + c.getString(1) + " " + c.getInt(2));
			}
		}
		return rows;
	}

	/**
	 * Answers the pending contact picker with RESULT_OK and the URI of the contact with this id,
	 * then runs the looper so the result is handled.
	 */
	private static void pick(MainActivity a, int contactId) {
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/" + contactId)));
		idle();
	}

	/**
	 * Opens the add dialog, picks the event type by position, takes item 0 to pick from contacts,
	 * and answers the picker with contactId.
	 */
	private static void addFromContacts(MainActivity a, int type, int contactId) {
		shadowOf(a).clickMenuItem(R.id.mode_add);
		idle();
		clickItem(type);
		clickItem(0);
		pick(a, contactId);
	}

	/**
	 * month is zero-based, so 4 is stored as May and 11 as December.
	 */
	private static void date(int year, int month, int day) {
		((DatePicker) latestDialog().findViewById(R.id.inputBirthday)).updateDate(year, month, day);
		clickButton(BUTTON_POSITIVE);
	}

	private static void details(MainActivity a) {
		final ListView list = a.getListView();
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
	}

	/**
	 * Opens the first row's details, reaches its action list through the positive button and picks
	 * action which; pickFirst also picks the first number or address. A chooser that wraps the
	 * real intent in EXTRA_INTENT is unwrapped, so callers see the underlying intent. Returns null
	 * when nothing was started.
	 */
	private static Intent action(MainActivity a, int which, boolean pickFirst) {
		details(a);
		clickButton(BUTTON_POSITIVE);
		clickItem(which);
		if (pickFirst) {
			clickItem(0);
		}
		final Intent started = shadowOf(a).getNextStartedActivity();
		return started != null && started.hasExtra(Intent.EXTRA_INTENT) ? (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
	}

	/**
	 * Calls onContextItemSelected with a fake item whose menu info points at list position 0 with
	 * no view. The context action with this id thus runs on the first row without the menu being
	 * shown.
	 */
	private static void menu(MainActivity a, int id) {
		a.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(null, 0, 0);
			}
		});
		idle();
	}

	/**
	 * Starts a fresh MainActivity, so the result reflects stored state, and returns its first list
	 * item.
	 */
	private static Contact first() {
		return (Contact) startMain().getListAdapter().getItem(0);
	}

	// The events of phone contacts are listed with their type or label.
	@Test
	public void listsPhoneEvents() {
		final long ada = addPhoneContact(1, "Ada Lovelace", null);
		addBirthday(ada, "1815-12-10");
		addPhone(ada, "+44 20 7946 0000");
		final long alan = addPhoneContact(2, "Alan Turing", null);
		addData(alan, Event.CONTENT_ITEM_TYPE, "1950-01-01", Event.TYPE_ANNIVERSARY, null);
		addData(alan, Event.CONTENT_ITEM_TYPE, "1936-05-28", Event.TYPE_CUSTOM, "Paper");
		final ListView list = startMain().getListView();
		final List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			final View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.toptext)).getText() + " " + ((TextView) row.findViewById(R.id.bottomtext)).getText());
		}
		// Rows are sorted so the check does not depend on list order. A birthday shows no suffix,
		// an anniversary shows its type, and a custom event shows its label.
		Collections.sort(rows);
		assertEquals(Arrays.asList("Ada Lovelace Dec 10, 1815", "Alan Turing Jan 1, 1950 (Anniversary)", "Alan Turing May 28, 1936 (Paper)"), rows);
	}

	// Add, type, from contacts, picker result, date: the event is written to the (Google) raw contact and listed.
	@Test
	public void addEventToPhoneContact() {
		// Contact 7 has two raw contacts, and the event must land on the com.google one even
		// though the other was inserted first.
		addPhoneContact(7, "Grace Hopper", "com.other");
		final long google = addPhoneContact(7, "Grace Hopper", "com.google");
		final MainActivity a = startMain();
		shadowOf(a).clickMenuItem(R.id.mode_add);
		idle();
		// Type 1 is the anniversary, as the expected event type shows, and item 0 starts the
		// picker.
		clickItem(1);
		clickItem(0);
		final Intent request = shadowOf(a).peekNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, request.getAction());
		assertEquals(Contacts.CONTENT_URI, request.getData());
		pick(a, 7);
		// Month index 4 is stored as 1980-05-06.
		date(1980, 4, 6);
		assertEquals(Arrays.asList(google + " 1980-05-06 " + Event.TYPE_ANNIVERSARY), events());
		assertEquals(Arrays.asList("Grace Hopper"), rowNames(a));
	}

	// Person actions on a phone contact: gift, note, call, SMS, e-mail, profile, edit.
	@Test
	public void personActions() {
		final long raw = addPhoneContact(7, "Grace Hopper", null);
		addBirthday(raw, "1906-12-09");
		addPhone(raw, "+1 555 0100");
		addEmail(raw, "grace@example.org");
		MyApp.getInstance().changeFacebookIDForPhoneContact("lookup-7", "grace.hopper");
		final MainActivity a = startMain();
		final ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Registers a browser for about:blank so the gift action has an activity to resolve to;
		// the action must start exactly this view intent.
		final Intent gift = new Intent(Intent.ACTION_VIEW, Uri.parse("about:blank"));
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(gift, browser);
		assertTrue(gift.filterEquals(action(a, 0, false)));
		// Writing a second note replaces the first one in the details.
		for (String note : new String[] { "Navy", "Admiral" }) {
			action(a, 1, false);
			((EditText) latestDialog().findViewById(R.id.inputCustomNote)).setText(note);
			clickButton(BUTTON_POSITIVE);
			details(a);
			assertTrue(shadowOf(latestDialog()).getMessage().toString().endsWith("Note: " + note));
		}
		// The dial URI keeps the spaces of the stored number, while the SMS URI has them removed.
		assertEquals("tel:+1 555 0100", action(a, 2, true).getDataString());
		final Intent sms = action(a, 3, true);
		assertEquals("smsto:+15550100", sms.getDataString());
		assertEquals("Happy birthday, Grace Hopper!", sms.getStringExtra("sms_body"));
		final Intent mail = action(a, 4, true);
		assertEquals("mailto:grace@example.org", mail.getDataString());
		assertEquals("Congratulations on your Birthday!", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Happy birthday, Grace Hopper!", mail.getStringExtra(Intent.EXTRA_TEXT));
		// The stored profile id becomes the path of a profile web address.
		assertEquals("https://www.facebook.com/grace.hopper", action(a, 5, false).getDataString());
		// Action 6 opens the edit menu, whose first entry is Edit date.
		action(a, 6, false);
		assertEquals("Edit date", latestDialog().getListView().getAdapter().getItem(0).toString());
	}

	// Context menu of a phone row: edit date, open contact, mute, unmute, delete.
	@Test
	public void phoneRowContextMenu() {
		final long raw = addPhoneContact(7, "Grace Hopper", null);
		addBirthday(raw, "sometime in May");
		final MainActivity a = startMain();
		// An unparsable start date marks the entry invalid. Editing its date with menu id 0 writes
		// a proper date and clears that mark.
		assertTrue(((Contact) a.getListAdapter().getItem(0)).isInvalid());
		menu(a, 0);
		date(1906, 11, 10);
		assertEquals(Arrays.asList(raw + " 1906-12-10 " + Event.TYPE_BIRTHDAY), events());
		assertFalse(((Contact) a.getListAdapter().getItem(0)).isInvalid());
		// Menu id 4 opens the contact through its lookup URI.
		menu(a, 4);
		final Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, "lookup-7"), open.getData());
		// Menu id 7 toggles the reminder: off on the first call, on again on the second.
		menu(a, 7);
		assertEquals("Reminder turned off", ShadowToast.getTextOfLatestToast());
		assertTrue(first().isMuted());
		menu(a, 7);
		assertFalse(first().isMuted());
		// Menu id 1 deletes after confirmation, removing the event row from the provider.
		menu(a, 1);
		clickButton(BUTTON_POSITIVE);
		assertEquals(Collections.emptyList(), events());
		assertEquals(Collections.emptyList(), rowNames(a));
	}

	// Merge a stored entry into a phone contact; photo path and Facebook id move with it.
	@Test
	public void mergeStoredEntry() {
		final long raw = addPhoneContact(7, "Grace Hopper", null);
		// A stored entry with a profile id and a photo path.
		MyApp.getInstance().addContact("grace.hopper", "Grace", "1906-12-09", 1, "pic.jpg", "");
		final MainActivity a = startMain();
		// Menu id 6 merges the stored entry into the picked phone contact after confirmation.
		menu(a, 6);
		clickButton(BUTTON_POSITIVE);
		pick(a, 7);
		assertEquals(Arrays.asList(raw + " 1906-12-09 " + Event.TYPE_BIRTHDAY), events());
		assertEquals(Arrays.asList("Grace Hopper"), rowNames(a));
		// The merged entry takes the phone contact's id and name but keeps the stored photo path
		// and profile id.
		final Contact merged = first();
		assertEquals("7", merged.getID());
		assertEquals("pic.jpg", merged.getPhotoPath());
		assertEquals("grace.hopper", merged.getFacebookID());
	}

	/**
	 * Inserts a raw contact with the given flags and returns its id, read from the last segment of
	 * the returned URI.
	 */
	private static long rawContact(int contactId, String accountType, int deleted, int readOnly) {
		final ContentValues values = new ContentValues();
		values.put(RawContacts.CONTACT_ID, contactId);
		values.put(RawContacts.ACCOUNT_TYPE, accountType);
		values.put(RawContacts.DELETED, deleted);
		values.put(RawContacts.RAW_CONTACT_IS_READ_ONLY, readOnly);
		return Long.parseLong(app().getContentResolver().insert(RawContacts.CONTENT_URI, values).getLastPathSegment());
	}

	// Rule: the picked contact's event goes to its first writable, not deleted raw contact; none gives a warning.
	@Test
	public void rawContactChoice() {
		// Contact 8 has a deleted com.google raw contact, a read-only com.google one, then two
		// writable com.other ones. The first writable raw contact that is not deleted wins, even
		// over com.google. Contact 9 has only a read-only raw contact, so adding to it fails with
		// a toast.
		rawContact(8, "com.google", 1, 0);
		rawContact(8, "com.google", 0, 1);
		final long writable = rawContact(8, "com.other", 0, 0);
		rawContact(8, "com.other", 0, 0);
		rawContact(9, "com.google", 0, 1);
		final MainActivity a = startMain();
		addFromContacts(a, 0, 8);
		date(1980, 0, 2);
		assertEquals(Arrays.asList(writable + " 1980-01-02 " + Event.TYPE_BIRTHDAY), events());
		addFromContacts(a, 0, 9);
		assertEquals(app().getString(R.string.could_not_add_to_contact), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Turns the options array into a string such as [Call, Send a text message] for comparison.
	 */
	private static CharSequence options(CharSequence[] phones, CharSequence[] mails, String facebookID, Context context) {
		return Arrays.toString(MyApp.getContactOptions(phones, mails, facebookID, context));
	}

	// Rule: contact options come as call, SMS, e-mail, profile, only those with data, none without a context.
	@Test
	public void contactOptions() {
		final CharSequence[] phones = { "1" }, mails = { "a@b.c" }, none = {};
		// The order is call, SMS, e-mail, profile. Null or empty arrays and a null or empty
		// profile id add nothing, and without a context no option is returned.
		assertEquals("[Call, Send a text message, Send an e-mail, Open Facebook profile]", options(phones, mails, "fb", app()));
		assertEquals("[Call, Send a text message, Send an e-mail]", options(phones, mails, "", app()));
		assertEquals("[Call, Send a text message, Open Facebook profile]", options(phones, none, "fb", app()));
		assertEquals("[Call, Send a text message]", options(phones, null, null, app()));
		assertEquals("[Send an e-mail, Open Facebook profile]", options(null, mails, "fb", app()));
		assertEquals("[Send an e-mail]", options(none, mails, null, app()));
		assertEquals("[Open Facebook profile]", options(none, none, "fb", app()));
		assertEquals("[]", options(null, null, "", app()));
		assertEquals("[]", options(phones, mails, "fb", null));
	}

	/**
	 * Builds an entry with the given type and label; all other arguments are fixed.
	 */
	private static Contact contact(int type, String label) {
		return new Contact("1", "Ada", new Date(), "TEXTFILE_NO_ID", null, null, type, "1815-12-10", null, label, false);
	}

	// Rule: congratulation text and subject follow the event type.
	@Test
	public void congratulationTexts() {
		// Type 1 uses the birthday text, type 2 the anniversary text, and type 3 puts its label
		// into a general text and subject.
		assertEquals("Happy birthday, Ada!", Boilerplates.getCongratulationText(app(), null, contact(1, null)));
		assertEquals("Happy anniversary, Ada!", Boilerplates.getCongratulationText(app(), null, contact(2, null)));
		assertEquals("All the best for your Paper, Ada!", Boilerplates.getCongratulationText(app(), null, contact(3, "Paper")));
		assertEquals("Congratulations on your Anniversary!", Boilerplates.getCongratulationSubject(app(), null, contact(2, null)));
		assertEquals("Congratulations on your Paper!", Boilerplates.getCongratulationSubject(app(), null, contact(3, "Paper")));
	}

}
