/*
 * Robolectric tests of backups on external storage. Export writes the contact list to a file, and
 * import reads the newest file and offers its rows. An import with no file reports failure, and
 * the service started when the main screen stops tidies the stored photos. Each test goes through
 * the user's taps, SyncOverview, the confirmation dialog and the SDBackup service, then feeds the
 * activity intent the service starts back into MainActivity. setUp registers the contacts provider
 * and makes AsyncTasks run at once, so the list is loaded before the assertions.
 */
package im.delight.birthdays;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ListView;

import im.delight.birthdays.util.Contact;
import im.delight.birthdays.util.SyncEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	@Before
	public void setUp() {
		Fixtures.host();
	}

	/**
	 * Drives one backup run and returns the intent SDBackup starts for MainActivity. The service
	 * is built and onHandleIntent is called directly on the test thread, so the file work is done
	 * when this returns.
	 */
	private static Intent runBackup(final MainActivity main, final int button) {
		main.findViewById(R.id.sub_menu_sync).performClick();
		// The sub-menu click only records an intent; the SyncOverview activity is built from it by
		// hand.
		final SyncOverview sync = Robolectric.buildActivity(SyncOverview.class, shadowOf(main).getNextStartedActivity()).setup().get();
		sync.findViewById(button).performClick();
		// The export or import button opens a confirmation dialog; only its positive button starts
		// the service.
		Fixtures.clickButton(AlertDialog.BUTTON_POSITIVE);
		final Intent intent = shadowOf(sync).getNextStartedService();
		final SDBackup service = Robolectric.buildIntentService(SDBackup.class, intent).create().get();
		service.onHandleIntent(intent);
		return shadowOf(service).getNextStartedActivity();
	}

	private static void write(final File dir, final String path, final byte[] data) throws Exception {
		final File f = new File(dir, path);
		// Creates missing folders such as Upcoming or UpcomingEX; the result of mkdirs is ignored,
		// so existing folders do no harm.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	private static byte[] png() {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A real 4x4 PNG, so the code under test can decode it as an image.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	// Sync, Export, confirm; SDBackup writes the list to Upcoming/<seconds>.txt; main shows the result.
	@Test
	public void exportWritesBackupAndReports() throws Exception {
		Fixtures.addBirthday(Fixtures.addPhoneContact(1, "Ada", null), "1815-12-10");
		// Taken in seconds before the run, to bound the file name's timestamp from below.
		final long before = System.currentTimeMillis() / 1000;
		final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Fixtures.idle();
		final Intent back = runBackup(main.get(), R.id.button_exportSD);
		final File[] files = new File(Environment.getExternalStorageDirectory(), "Upcoming").listFiles();
		assertEquals(1, files.length);
		final long seconds = Long.parseLong(files[0].getName().replace(".txt", ""));
		// The file name holds Unix seconds and must fall between the two readings; a name in
		// milliseconds would fail this check.
		assertTrue(seconds >= before && seconds <= System.currentTimeMillis() / 1000);
		final List<SyncEncoder.Row> rows = SyncEncoder.decode(new String(Files.readAllBytes(files[0].toPath())));
		assertEquals(1, rows.size());
		assertEquals("Ada", rows.get(0).getName());
		assertEquals("1815-12-10", rows.get(0).getDateStr());
		// The result intent carries the mode; the toast appears only after MainActivity receives
		// it through newIntent.
		assertEquals("BACKUP_EXPORT", back.getStringExtra(MainActivity.EXTRA_MODE));
		main.newIntent(back);
		assertEquals("The backup has been saved.", ShadowToast.getTextOfLatestToast());
	}

	// Sync, Import, confirm; newest backup read, existing rows unchecked, chosen rows and photos stored.
	@Test
	public void importStoresChosenRowsAndPhotos() throws Exception {
		Fixtures.addBirthday(Fixtures.addPhoneContact(1, "Ada", null), "1815-12-10");
		final File ext = Environment.getExternalStorageDirectory();
		// Two backups: 1400000000 is older than 1500000000, so only the second is read and "Old"
		// never shows up.
		write(ext, "Upcoming/1400000000.txt", "/2000-01-01/Old/Birthday/;\n".getBytes());
		write(ext, "Upcoming/1500000000.txt", "/1815-12-10/Ada/Birthday/;\n/1990-05-06/Bob/Anniversary/;\n".getBytes());
		// The photo's name joins the row's date and the hashCode of its name, which lets the
		// import pair it with Bob's row.
		write(ext, "UpcomingEX/1990-05-06_" + "Bob".hashCode() + ".png", png());
		final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Fixtures.idle();
		main.newIntent(runBackup(main.get(), R.id.button_importSD));
		Fixtures.idle();
		final ListView choice = Fixtures.latestDialog().getListView();
		// Ada is already stored, so her row is shown unchecked and Bob's checked. Confirming
		// imports only Bob, which leaves two rows in the list.
		assertEquals(2, choice.getCount());
		assertEquals("Ada", choice.getItemAtPosition(0).toString());
		assertFalse(choice.isItemChecked(0));
		assertTrue(choice.isItemChecked(1));
		Fixtures.clickButton(AlertDialog.BUTTON_POSITIVE);
		final ListView list = main.get().getListView();
		assertEquals(2, list.getCount());
		// Row positions depend on sort order, so Bob is found by his name.
		final Contact bob = (Contact) list.getItemAtPosition(Fixtures.rowNames(main.get()).indexOf("Bob"));
		assertEquals(Contact.TYPE_ANNIVERSARY, bob.getType());
		assertEquals("1990-05-06", MyApp.formatYYYYMMDD(bob.getBirthday()));
		assertNotNull(MyApp.getPhotoFromInternalPath(bob.getPhotoPath(), main.get()));
	}

	// Rule: an import that reads no backup reports the failure, not "no new entries".
	@Test
	public void importWithoutBackupReportsFailure() {
		// Nothing is written under Upcoming here, so the import has no backup to read.
		final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Fixtures.idle();
		main.newIntent(runBackup(main.get(), R.id.button_importSD));
		assertEquals("No backup could be read.", ShadowToast.getTextOfLatestToast());
	}

	// MainActivity.onStop starts VersionChecker; orphan photos go, referenced PNGs become JPEGs.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void versionCheckerCleansPhotos() throws Exception {
		final MyApp app = MyApp.getInstance();
		// Eve's photo is a valid PNG, Zed's file holds text that is not an image, and orphan.jpg
		// belongs to no contact.
		app.addContact("", "Eve", "1990-01-01", Contact.TYPE_BIRTHDAY, "eve.png", "");
		write(app.getFilesDir(), "eve.png", png());
		write(app.getFilesDir(), "orphan.jpg", png());
		app.addContact("", "Zed", "1990-01-02", Contact.TYPE_BIRTHDAY, "zed.png", "");
		write(app.getFilesDir(), "zed.png", "no image".getBytes());
		// stop runs onStop, which starts VersionChecker; the loop skips any other services started
		// before it until VersionChecker's intent comes up.
		Robolectric.buildActivity(MainActivity.class).setup().stop();
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!intent.getComponent().getClassName().equals(VersionChecker.class.getName()));
		Robolectric.buildIntentService(VersionChecker.class, intent).create().get().onHandleIntent(intent);
		final String[] files = app.getFilesDir().list();
		java.util.Arrays.sort(files);
		// Afterwards the orphan is gone, Eve's PNG has been re-encoded as eve.jpg, and Zed's file,
		// which does not decode, is kept as it was.
		assertEquals("[eve.jpg, zed.png]", java.util.Arrays.toString(files));
		// Sorted by name, Eve comes first and Zed second; Eve's record now points at the JPEG.
		assertEquals("eve.jpg", app.getContacts("name").get(0).getPhotoPath());
		assertEquals("zed.png", app.getContacts("name").get(1).getPhotoPath());
		assertNotNull(MyApp.getPhotoFromInternalPath("eve.jpg", app));
	}
}
