package im.delight.birthdays;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.ListView;

import host.contacts.ContactsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for runs and tests: the phone's contacts (a stand-in provider), AsyncTasks run
 * in order, and a few steps a user takes on dialogs.
 */
public final class Fixtures {

	private Fixtures() { }

	/** Registers the contacts provider and makes AsyncTasks run their background part at once. */
	public static void host() {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** Adds a phone contact with one raw contact and returns the raw contact's id. */
	public static long addPhoneContact(final long contactId, final String name, final String accountType) {
		final ContentValues raw = new ContentValues();
		raw.put(RawContacts.CONTACT_ID, contactId);
		raw.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		raw.put(ContactsContract.Contacts.LOOKUP_KEY, "lookup-" + contactId);
		raw.put(RawContacts.ACCOUNT_TYPE, accountType);
		final Uri rawUri = resolver().insert(RawContacts.CONTENT_URI, raw);
		return Long.parseLong(rawUri.getLastPathSegment());
	}

	public static void addData(final long rawContactId, final String mimeType, final String data1, final int data2, final String data3) {
		final ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, mimeType);
		values.put(Data.DATA1, data1);
		values.put(Data.DATA2, data2);
		values.put(Data.DATA3, data3);
		resolver().insert(Data.CONTENT_URI, values);
	}

	public static void addBirthday(final long rawContactId, final String date) {
		addData(rawContactId, Event.CONTENT_ITEM_TYPE, date, Event.TYPE_BIRTHDAY, null);
	}

	public static void addPhone(final long rawContactId, final String number) {
		addData(rawContactId, Phone.CONTENT_ITEM_TYPE, number, Phone.TYPE_MOBILE, null);
	}

	public static void addEmail(final long rawContactId, final String address) {
		addData(rawContactId, Email.CONTENT_ITEM_TYPE, address, Email.TYPE_HOME, null);
	}

	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	public static MainActivity startMain() {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	/** The names of the rows the list shows, top to bottom. */
	public static List<String> rowNames(final MainActivity activity) {
		final ListView list = activity.getListView();
		final List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(list.getAdapter().getItem(i).toString());
		}
		return names;
	}

	public static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Clicks an item of the list in the latest dialog. */
	public static void clickItem(final int index) {
		shadowOf(latestDialog()).clickOnItem(index);
		idle();
	}

	/** Clicks a button (AlertDialog.BUTTON_POSITIVE, ...) of the latest dialog. */
	public static void clickButton(final int which) {
		latestDialog().getButton(which).performClick();
		idle();
	}

}
