/*
 * Imports birthdays from the user's Facebook calendar feed through an embedded web view and passes
 * them to the main screen as backup data. After each page load, a script reports whether the user
 * is logged in and whether the page contains a webcal link. The activity then shows one of five
 * panels, or extracts the feed path when on the calendar page. The feed is downloaded over https
 * and parsed as iCalendar on a background thread. Events whose row hash is already among the
 * existing entries are dropped, the rest are encoded into one string for MainActivity, and each
 * failing stage shows its own numbered error code.
 */
package im.delight.birthdays;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import im.delight.android.baselib.Strings;
import im.delight.android.icalendar.Event;
import im.delight.android.icalendar.ICalendar;
import im.delight.android.webrequest.WebRequest;
import im.delight.android.webview.AdvancedWebView;
import im.delight.birthdays.util.CommonSubstrings;
import im.delight.birthdays.util.Contact;
import im.delight.birthdays.util.SyncEncoder;

import java.util.Calendar;
import java.util.List;

/**
 * Serves as the web view's listener and as the object that scripts call. Methods marked
 * JavascriptInterface run on a background thread, so every UI change they cause goes through
 * runOnUiThread.
 */
public class FacebookImport extends SherlockActivity implements AdvancedWebView.Listener {

	/**
	 * Key used both for the launching intent extra and for saved instance state; it holds row
	 * hashes of entries that already exist, which the import skips.
	 */
	public static final String EXTRA_EXISTING_CONTACTS = "existingEntries";
	private static final int SUPPORT_MIN_SDK_LEVEL = Build.VERSION_CODES.KITKAT;
	/**
	 * Sent both by the web view and by the feed download, so the page and the download get the
	 * same user agent.
	 */
	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36";
	
	private ViewGroups mViewGroups;
	private String[] mExistingEntries;
	private TextView mErrorMessage;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_import);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mErrorMessage = (TextView) findViewById(R.id.error_message);
		
		mViewGroups = new ViewGroups();
		mViewGroups.loading = findViewById(R.id.loading);
		mViewGroups.loggedOut = findViewById(R.id.logged_out);
		mViewGroups.loggedIn = findViewById(R.id.logged_in);
		mViewGroups.webview = (AdvancedWebView) findViewById(R.id.webview);
		mViewGroups.error = findViewById(R.id.error);
		
		findViewById(R.id.log_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reveals the web view, which was pointed at the login page in onCreate.
				mViewGroups.setVisible(FacebookImport.this, mViewGroups.webview);
			}
		});
		findViewById(R.id.start_import).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Loading the events page fires onPageFinished, whose detection script reports
				// isCalendarPage and so starts extracting the feed link.
				mViewGroups.webview.loadUrl(Urls.FACEBOOK_CALENDAR);
			}
		});
		findViewById(R.id.log_out).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing cookies ends the web session, so reloading the start page reports a
				// logged-out state.
				deleteAllCookies();
				mViewGroups.webview.loadUrl(Urls.FACEBOOK_LOGIN);
			}
		});
		findViewById(R.id.try_again).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewGroups.webview.loadUrl(Urls.FACEBOOK_LOGIN);
			}
		});
		
		// Registered before the first loadUrl so that load also reaches onPageStarted and
		// onPageFinished.
		mViewGroups.webview.setListener(this, this);
		mViewGroups.webview.setMixedContentAllowed(false);
		// Exposes onPageDetected and onCalendarUrlFound to page scripts under the name the
		// snippets call.
		mViewGroups.webview.addJavascriptInterface(this, JavaScript.NAMESPACE);
		mViewGroups.webview.getSettings().setUserAgentString(USER_AGENT);
		mViewGroups.webview.loadUrl(Urls.FACEBOOK_LOGIN);
		
		final Intent intent = getIntent();
		
		// On recreation, the saved array takes precedence over the intent; if neither supplies it,
		// the field stays null.
		if (savedInstanceState != null) {
			mExistingEntries = savedInstanceState.getStringArray(EXTRA_EXISTING_CONTACTS);
		}
		else if (intent != null) {
			mExistingEntries = intent.getStringArrayExtra(EXTRA_EXISTING_CONTACTS);
		}
	}
	
	@SuppressLint("NewApi")
	private static void deleteAllCookies() {
		final CookieManager cookieManager = CookieManager.getInstance();

	    // removeAllCookies exists only from Lollipop on; older versions use the synchronous
	    // removeAllCookie.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        cookieManager.removeAllCookies(null);
	    }
	    else {
	        cookieManager.removeAllCookie();
	    }
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();

		mViewGroups.webview.onResume();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		mViewGroups.webview.onPause();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		mViewGroups.webview.onDestroy();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        mViewGroups.webview.onActivityResult(requestCode, resultCode, intent);
    }
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Any menu item, including home/up, returns to SyncOverview and closes this screen.
		startActivity(new Intent(this, SyncOverview.class));
		finish();
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mExistingEntries != null) {
			outState.putStringArray(EXTRA_EXISTING_CONTACTS, mExistingEntries);
		}
	}
	
	/**
	 * Runs the snippet as a javascript: URL. It is posted to the UI thread because the web view
	 * must be used there, while callers may be on the bridge thread.
	 */
	private void executeJavaScript(final String jsSnippet) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mViewGroups.webview.loadUrl("javascript:" + jsSnippet);
			}
		});
	}
	
	private String formatErrorMessage(int reasonId) {
		// For example, reason 3 gives the generic message followed by " (E3)".
		return getString(R.string.something_went_wrong) + " (E" + reasonId + ")";
	}

	public static boolean isFeatureAvailable() {
		return Build.VERSION.SDK_INT >= SUPPORT_MIN_SDK_LEVEL;
	}
	
	/* JavaScript callbacks */
	
	@JavascriptInterface
	public void onPageDetected(final boolean isLoggedIn, final boolean isCalendarPage) {
		// Logged in on the calendar page starts link extraction; logged in elsewhere shows the
		// logged-in panel; not logged in shows the logged-out panel.
		if (isLoggedIn) {
			if (isCalendarPage) {
				executeJavaScript(JavaScript.SNIPPET_FIND_CALENDAR_URL);
			}
			else {
				mViewGroups.setVisible(this, mViewGroups.loggedIn);
			}
		}
		else {
			mViewGroups.setVisible(this, mViewGroups.loggedOut);
		}
	}
	
	private static String normalizeEventTitle(String eventTitle) {
		// Null or empty titles are returned unchanged; otherwise the title is trimmed and then
		// common substrings are removed.
		if (eventTitle != null && eventTitle.length() != 0) {
			eventTitle = eventTitle.trim();

			// remove common substrings
			eventTitle = CommonSubstrings.getInstance().removeIn(eventTitle);
		}
		
		return eventTitle;
	}
	
	private static String normalizeFacebookId(String id) {
		// Strips a leading "b" and a trailing "@facebook.com" from the event UID.
		id = CommonSubstrings.removePrefix(id, "b");
		id = CommonSubstrings.removeSuffix(id, "@facebook.com");
		
		return id;
	}
	
	private static String formatDate(Calendar date) {
		// Calendar.MONTH is zero-based, hence the +1. The year is fixed at 1900, so 7 March
		// becomes "1900-03-07".
		final String m = Strings.padLeft(date.get(Calendar.MONTH) + 1, 2, '0');
		final String d = Strings.padLeft(date.get(Calendar.DAY_OF_MONTH), 2, '0');
		return "1900" + "-" + m + "-" + d;
	}
	
	/**
	 * Codes are 1 for a parse failure, 2 for a download failure, 3 for a missing or rejected link
	 * and 4 for a page load error.
	 */
	private void onErrorOccurred(final int errorCode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mErrorMessage.setText(formatErrorMessage(errorCode));
				mViewGroups.setVisible(FacebookImport.this, mViewGroups.error);
			}
		});
	}
	
	private void onReceiveIcalFromFacebook(final String icalText) throws Exception {
		// Any exception from parsing or filtering propagates to the caller, which reports code 1.
		final ICalendar ical = ICalendar.parse(icalText);
		
		final List<Event> events = ical.getEvents();
		
		final StringBuilder backupStr = new StringBuilder();
		
		for (final Event event : events) {
			final String eventTitle = normalizeEventTitle(event.getSummary());
			
			String facebookId = normalizeFacebookId(event.getUid());
			
			final String eventDate = formatDate(event.getDateTimeStart());
			
			boolean eventAlreadyExists = false;
			
			// An event counts as existing when any entry equals the row hash of its normalized
			// title and date; the Facebook id plays no part in the match.
			for (int k = 0; k < mExistingEntries.length; k++) {
				if (mExistingEntries[k].equals(SyncEncoder.getRowHash(eventTitle, eventDate))) {
					eventAlreadyExists = true;
				}
			}
			
			if (!eventAlreadyExists) {
				SyncEncoder.encodeRow(backupStr, eventTitle, eventDate, facebookId, Contact.TYPE_BIRTHDAY, "");
			}
		}
		
		// When every event is a duplicate, an empty string is still passed on.
		onImportComplete(backupStr.toString());
	}
	
	private void onImportComplete(final String backupStr) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Intent mainScreen = new Intent(FacebookImport.this, MainActivity.class);
				mainScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// These extras tell MainActivity to treat the data as a Facebook backup import.
				mainScreen.putExtra("mode", "BACKUP_IMPORT");
				mainScreen.putExtra("importData", backupStr);
				mainScreen.putExtra("importIsFacebook", true);
				startActivity(mainScreen);
			}
		});
	}
	
	private static boolean isCalendarUrl(final String url) {
		return url.startsWith("facebook.com/ical/b.php") || url.startsWith("www.facebook.com/ical/b.php");
	}
	
	@JavascriptInterface
	public void onCalendarUrlFound(final String uncheckedUrl) {
		if (uncheckedUrl != null && isCalendarUrl(uncheckedUrl)) {
			// The link is read from innerHTML, where "&" appears as "&amp;". The webcal scheme is
			// replaced with https for the download.
			String url = "https://" + uncheckedUrl.replace("&amp;", "&");
			
			// The download asks for gzip and uses the same user agent; on success, parsing and
			// filtering run on a new thread.
			new WebRequest().get().to(url).askForGzip(true).asUserAgent(USER_AGENT).executeAsync(new WebRequest.Callback() {
				@Override
				public void onSuccess(final String response) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								onReceiveIcalFromFacebook(response);
							}
							catch (final Exception e) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										onErrorOccurred(1);
									}
								});
							}
						}
					}).start();
				}
				@Override
				public void onError() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onErrorOccurred(2);
						}
					});
				}
			});
		}
		else {
			// Reached when the extraction script found no link, which it passes as null, or when
			// the link has another form.
			onErrorOccurred(3);
		}
	}
	
	@Override
	public void onPageStarted(final String url, final Bitmap favicon) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each page start shows the loading panel until the detection script reports a
				// state.
				mViewGroups.setVisible(FacebookImport.this, mViewGroups.loading);
			}
		});
	}

	@Override
	public void onPageFinished(final String url) {
		// Detection runs after each finished load and drives the panel shown next.
		executeJavaScript(JavaScript.SNIPPET_DETECT_PAGE);
	}

	@Override
	public void onPageError(final int errorCode, final String description, final String failingUrl) {
		// Any page load error shows code 4.
		onErrorOccurred(4);
	}

	@Override
	public void onDownloadRequested(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
		// Download requests and external page requests are ignored.
		return;
	}

	@Override
	public void onExternalPageRequest(final String url) {
		return;
	}
	
	private static class Urls {
		
		public static final String FACEBOOK_CALENDAR = "https://www.facebook.com/events/";
		public static final String FACEBOOK_LOGIN = "https://www.facebook.com/";
		
	}
	
	/**
	 * Holds the five panels; setVisible hides all of them and shows the given one on the UI
	 * thread, so it can be called from any thread.
	 */
	private static class ViewGroups {
		
		public View loading;
		public View loggedOut;
		public View loggedIn;
		public AdvancedWebView webview;
		public View error;
		
		public void setVisible(final Activity activity, final View view) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webview.setVisibility(View.GONE);
					loading.setVisibility(View.GONE);
					loggedOut.setVisibility(View.GONE);
					loggedIn.setVisibility(View.GONE);
					error.setVisibility(View.GONE);
					view.setVisibility(View.VISIBLE);
				}
			});
		}
		
	}
	
	private static class JavaScript {
		
		public static final String SNIPPET_DETECT_PAGE = "(function () { var loggedIn = (document.body.innerHTML.indexOf(' id=\"fbRequestsJewel\" ') !== -1) || (document.body.innerHTML.indexOf(' id=\"fbNotificationsJewel\" ') !== -1); var calendarPage = (document.body.innerHTML.indexOf('webcal://') !== -1); Android.onPageDetected(loggedIn, calendarPage); })();";
		public static final String SNIPPET_FIND_CALENDAR_URL = "(function () { var matches = /\"webcal:\\/\\/((?:www\\.)?facebook\\.com\\/ical\\/b\\.php[^\"]+)\"/.exec(document.body.innerHTML); var icalUrl; if (matches === null) { icalUrl = null; } else { icalUrl = matches[1]; } Android.onCalendarUrlFound(icalUrl); })();";
		/**
		 * Must match the object name the snippets call.
		 */
		public static final String NAMESPACE = "Android";
		
	}

}
