package im.delight.birthdays;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import host.contacts.ContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;

/**
 * Starts the app as the phone would: the contacts provider (a stand-in) holds two contacts, and
 * MainActivity is built from the manifest, so MyApp runs first. Prints the rows of the list and
 * saves a screenshot to target/start-main.png. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		addPhoneContact(1, "Ada Lovelace", "1815-12-10");
		addPhoneContact(2, "Alan Turing", "1912-06-23");

		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();

		final ListView list = activity.getListView();
		System.out.println("Rows shown: " + list.getChildCount());
		for (int i = 0; i < list.getChildCount(); i++) {
			final View row = list.getChildAt(i);
			System.out.println("  " + text(row, R.id.toptext) + " | " + text(row, R.id.bottomtext) + " | " + text(row, R.id.subtext) + " | " + text(row, R.id.newAge));
		}

		final View screen = activity.getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start-main.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start-main.png");
	}

	private static String text(final View row, final int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void addPhoneContact(final long contactId, final String name, final String birthday) {
		final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		final ContentValues raw = new ContentValues();
		raw.put(RawContacts.CONTACT_ID, contactId);
		raw.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		raw.put(ContactsContract.Contacts.LOOKUP_KEY, "lookup-" + contactId);
		final Uri rawUri = resolver.insert(RawContacts.CONTENT_URI, raw);

		final ContentValues event = new ContentValues();
		event.put(Data.RAW_CONTACT_ID, Long.parseLong(rawUri.getLastPathSegment()));
		event.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
		event.put(Event.TYPE, Event.TYPE_BIRTHDAY);
		event.put(Event.START_DATE, birthday);
		resolver.insert(Data.CONTENT_URI, event);
	}

}
