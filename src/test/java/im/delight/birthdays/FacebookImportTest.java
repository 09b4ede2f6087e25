/*
 * Robolectric tests of importing birthdays from a calendar feed found through FacebookImport's web
 * page. The test makes the page callbacks itself, then lets the activity download the feed and
 * hand the new rows to MainActivity. setUp starts one local HTTP server per JVM and routes every
 * https URL to it. The server sends ICAL when the query ends in ok and a 404 when it ends in 404;
 * otherwise it sends text that is not a feed. Work done off the main thread is awaited by polling.
 */
package im.delight.birthdays;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import static im.delight.birthdays.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookImportTest {

	/**
	 * Three birthday events. The UID digits become the row id and the year is replaced by 1900, so
	 * Bob Stone's 20240315 becomes 123/1900-03-15. Ada has the same day as a stored contact.
	 */
	private static final String ICAL = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\n"
			+ "BEGIN:VEVENT\r\nUID:b123@facebook.com\r\nSUMMARY:Bob Stone's birthday\r\nDTSTART;VALUE=DATE:20240315\r\nEND:VEVENT\r\n"
			+ "BEGIN:VEVENT\r\nUID:b7@facebook.com\r\nSUMMARY:Ada's birthday\r\nDTSTART;VALUE=DATE:20241210\r\nEND:VEVENT\r\n"
			+ "BEGIN:VEVENT\r\nUID:b9@facebook.com\r\nSUMMARY:James' birthday\r\nDTSTART;VALUE=DATE:20240101\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";

	@Before
	public void setUp() throws Exception {
		host();
		// The property marks that the server and handler already exist.
		// URL.setURLStreamHandlerFactory may be set only once per JVM, so a later setUp must not
		// call it again.
		if (System.getProperty("test.https.port") == null) {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/ical/", x -> {
				String query = x.getRequestURI().getQuery();
				// A query ending in "key=ok" gets the feed, one ending in "x=404" gets a 404, and
				// anything else gets a 200 whose body is not a feed.
				byte[] body = (query.endsWith("ok") ? ICAL : "no feed").getBytes("UTF-8");
				x.sendResponseHeaders(query.endsWith("404") ? 404 : 200, body.length);
				x.getResponseBody().write(body);
				x.close();
			});
			server.start();
			System.setProperty("test.https.port", "" + server.getAddress().getPort());
			// Returning null for other protocols keeps their default handlers; https requests are
			// reopened as plain http to the local port with the same path and query.
			URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
				protected URLConnection openConnection(URL u) throws java.io.IOException {
					return new URL("http://127.0.0.1:" + System.getProperty("test.https.port") + u.getFile()).openConnection();
				}
			});
		}
	}

	private static <T> T await(Supplier<T> s) throws Exception {
		T t = null;
		// Up to 200 tries 50 ms apart, about ten seconds, running the main looper each time;
		// returns null if nothing arrived.
		for (int i = 0; i < 200 && (t = s.get()) == null; i++) {
			idle();
			Thread.sleep(50);
		}
		return t;
	}

	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static String lastUrl(FacebookImport fb) {
		idle();
		return shadowOf((WebView) fb.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	// Sync, Facebook, the page's bridge calls, the feed; new rows are offered and imported
	@Test
	public void facebookImport() throws Exception {
		addBirthday(addPhoneContact(1, "Ada", null), "1900-12-10");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		main.get().findViewById(R.id.sub_menu_sync).performClick();
		SyncOverview sync = Robolectric.buildActivity(SyncOverview.class, started()).setup().get();
		sync.findViewById(R.id.button_facebook).performClick();
		// -1 is AlertDialog.BUTTON_POSITIVE.
		clickButton(-1);
		FacebookImport fb = Robolectric.buildActivity(FacebookImport.class, started()).setup().get();
		// Once the page has finished loading, the activity loads a script that reports back
		// through Android.onPageDetected.
		fb.onPageFinished("https://www.facebook.com/");
		assertTrue(lastUrl(fb).contains("Android.onPageDetected("));
		fb.onPageDetected(true, false);
		// Reporting a logged-in page shows the logged_in view with the start button.
		assertEquals(View.VISIBLE, fb.findViewById(R.id.logged_in).getVisibility());
		fb.findViewById(R.id.start_import).performClick();
		assertEquals("https://www.facebook.com/events/", lastUrl(fb));
		fb.onPageStarted("https://www.facebook.com/events/", null);
		assertEquals(View.VISIBLE, fb.findViewById(R.id.loading).getVisibility());
		fb.onPageDetected(true, true);
		// On the events page the activity loads a script that looks for the calendar link and
		// reports it through Android.onCalendarUrlFound.
		assertTrue(lastUrl(fb).contains("Android.onCalendarUrlFound("));
		// The link arrives without a scheme and with an escaped &amp;, as it would be read from a
		// page; its query ends in ok, so the server sends the feed.
		fb.onCalendarUrlFound("www.facebook.com/ical/b.php?uid=1&amp;key=ok");
		Intent intent = await(() -> started());
		assertEquals("BACKUP_IMPORT", intent.getStringExtra("mode"));
		assertTrue(intent.getBooleanExtra("importIsFacebook", false));
		// Each row is id/date/name/type/. The names have lost their "'s birthday" and "' birthday"
		// endings, and Ada is left out because she is already stored.
		assertEquals("123/1900-03-15/Bob Stone/Birthday/;\n9/1900-01-01/James/Birthday/;\n", intent.getStringExtra("importData"));
		main.newIntent(intent);
		idle();
		// The choice dialog lists only the new rows; confirming adds both beside Ada.
		assertEquals("[Bob Stone, James]", Arrays.toString(shadowOf(latestDialog()).getItems()));
		clickButton(-1);
		List<String> rows = rowNames(main.get());
		Collections.sort(rows);
		assertEquals(Arrays.asList("Ada", "Bob Stone", "James"), rows);
	}

	// Import errors: bad link E3, failed download E2, bad feed E1, page load error E4
	@Test
	public void facebookErrors() throws Exception {
		FacebookImport fb = Robolectric.buildActivity(FacebookImport.class).setup().get();
		TextView message = (TextView) fb.findViewById(R.id.error_message);
		String[] links = {null, "facebook.com/ical/b.php?x=bad", "www.facebook.com/ical/b.php?x=404", "example.com/ical/b.php?x=ok"};
		// Counts down from E4 to E1. First comes a page load error, then links[3] to links[1]: the
		// example.com link gives E3, the 404 download E2, and the 200 body that is not a feed E1.
		for (int e = 4; e > 0; e--) {
			// Clearing the message and hiding the error view first means each round sees only its
			// own error.
			message.setText("");
			fb.findViewById(R.id.error).setVisibility(View.GONE);
			if (e == 4) fb.onPageError(-2, "no connection", "https://www.facebook.com/");
			else fb.onCalendarUrlFound(links[e]);
			// The download runs off the main thread, so the message is polled until its text is
			// set.
			assertEquals("Something went wrong (E" + e + ")", await(() -> message.length() > 0 ? message.getText().toString() : null));
			idle();
			assertEquals(View.VISIBLE, fb.findViewById(R.id.error).getVisibility());
		}
	}
}
