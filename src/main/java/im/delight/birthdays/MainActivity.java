/*
 * Runs the main screen of the birthday list. It loads the event list from MyApp in a background
 * task and shows it through a custom adapter whose row photos load lazily. Adding, editing,
 * deleting, merging, importing and photo changes all run through chains of dialogs. A reload goes
 * through reloadContacts, which starts a ContactsLoader; when that loader finishes it also handles
 * the current intent's extras and may show a notification-problem dialog or a rating prompt. Phone
 * book entries are written through the ContactsContract provider, while entries whose ID is
 * "TEXTFILE_NO_ID" are changed through MyApp. Fields that must survive a trip to another activity
 * are saved in onSaveInstanceState and restored in onCreate.
 */
package im.delight.birthdays;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;

import im.delight.android.baselib.Social;
import im.delight.android.baselib.UI;
import im.delight.apprater.AppRater;
import im.delight.birthdays.util.CommonSubstrings;
import im.delight.birthdays.util.CompatibleArrayAdapter;
import im.delight.birthdays.util.Contact;
import im.delight.birthdays.util.SyncEncoder;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends SherlockListActivity {
	
	private MyApp mApp;
	
	/**
	 * One hour in milliseconds (60 × 60 × 1000 = 3,600,000); onResume reloads the list when the
	 * last refresh is older than this.
	 */
	private static final long ACTIVITY_REFRESH_INTERVAL = 3600000;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; the three
	 * values must stay distinct.
	 */
	private static final int CONTACT_PICKER_ID = 123;
	private static final int IMAGE_PICKER_ID = 234;
	private static final int MERGE_PICKER_ID = 345;
	/**
	 * Serves both as the cross-fade duration of list photos and as the pause a PhotoLoader makes
	 * while the list is flinging.
	 */
	private static final int DELAY_SHOW_LISTVIEW_PHOTOS = 200; //ms
	
	/**
	 * Intent extra read by checkForIncomingData to choose between the BACKUP_EXPORT, REFRESH,
	 * RESTART and BACKUP_IMPORT handling.
	 */
	public static final String EXTRA_MODE = "mode";
	/**
	 * Boolean extra that only changes the title of the import selection dialog.
	 */
	public static final String EXTRA_IMPORT_IS_FACEBOOK = "importIsFacebook";
	
	/**
	 * Shared by ContactsLoader, ImageLoadTask and ImportTask: each assigns it in onPreExecute and
	 * closes it in onPostExecute, and onDestroy closes whichever dialog was stored last.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Each dialog-building method overwrites this with the dialog it shows, so onDestroy can close
	 * the most recent one.
	 */
	private AlertDialog mAlertDialog;
	
	private SharedPreferences mPrefs;
	private ArrayList<Contact> mContacts;
	private ContactAdapter mAdapter;
	private SimpleDateFormat mWeekDayFormatter;
	private LayoutInflater mInflater;
	
	/**
	 * Photo cache keyed by Contact; PhotoLoader fills it, and removeFromCache drops one entry when
	 * a contact's photo changes.
	 */
	private MemoryCache mPhotoCache;
	/**
	 * Fixed pool created in onCreate that runs the PhotoLoader jobs submitted by the adapter's
	 * getView.
	 */
	private ExecutorService mExecutorService;
	/**
	 * Copied from the show_photos preference by refreshListSettings; when false the adapter hides
	 * photo views and submits no loaders.
	 */
	private boolean mShowPhotos = true;
	
	/**
	 * Time of the last reloadContacts call in ms; it stays 0 until the first load, which makes
	 * onResume reload at once on a fresh start.
	 */
	private long mLastRefresh;
	
	/**
	 * Written by the scroll listener on the main thread and read by PhotoLoader jobs on pool
	 * threads.
	 */
	private boolean mIsFlinging = false;
	
	private View mSubMenu;
	/**
	 * Starts true to match the sub-menu's initial state; setShowSubMenu only animates when the
	 * requested state differs from this flag.
	 */
	private boolean mSubMenuVisible = true;
	
	private View mFilterContainer;
	private EditText mFilterText;
	
	/**
	 * Replaced by the events_per_page integer resource in refreshListSettings; with
	 * mShowPastEvents it decides how many past events the adapter puts at the top.
	 */
	private int mEventsPerPage = 4;
	private boolean mShowPastEvents = false;

	/**
	 * An index into mContacts rather than an ID, so it only identifies the right entry while the
	 * list order stays the same between opening the gallery and receiving the image.
	 */
	private int mCurrentContactToGetPhotoFor = -1;//Save the number of the Contact in the ArrayList
	/**
	 * Only entries with ID "TEXTFILE_NO_ID" are stored here; onActivityResult checks the ID again
	 * before merging.
	 */
	private Contact mCurrentContactToMerge;//Contact to get merged with the one selected in the pick dialog
	/**
	 * The event type and label chosen in the add flow are kept in fields because the contact
	 * picker's result arrives later, in onActivityResult.
	 */
	private int mEventTypeForCurrentAction = 0;
	private String mEventLabelForCurrentAction;
	/**
	 * Task references are kept so onDestroy can cancel any that are still running.
	 */
	private ImportTask mImportTask;
	private ImageLoadTask mImageLoadTask;
	private ContactsLoader mContactsLoader;
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save the current data, for instance when changing screen orientation
		savedInstanceState.putParcelableArrayList("mContacts", mContacts);
		// Every key written here is read back under the same name in onCreate; renaming one side
		// drops that value when the activity is recreated, for example on rotation.
		savedInstanceState.putLong("mLastRefresh", mLastRefresh);
		savedInstanceState.putInt("mCurrentContactToGetPhotoFor", mCurrentContactToGetPhotoFor);
		savedInstanceState.putParcelable("mCurrentContactToMerge", mCurrentContactToMerge);
		savedInstanceState.putInt("mEventTypeForCurrentAction", mEventTypeForCurrentAction);
		savedInstanceState.putString("mEventLabelForCurrentAction", mEventLabelForCurrentAction);
	}
	
	/**
	 * Joins three sections for the details dialog: general, recurring (age and zodiac) and note.
	 * Two line breaks separate sections, but an empty section adds neither breaks nor text, so a
	 * contact with no age, zodiac or note shows only the general block.
	 */
	private String getEventDetailsHTML(Contact eventData) {
		StringBuilder dataHTML = new StringBuilder();
		
		StringBuilder sectionHTML = getEventDetailsHTMLGeneral(eventData);
		dataHTML.append(sectionHTML);
		
		sectionHTML = getEventDetailsHTMLRecurring(eventData);
		if(sectionHTML.length() > 0) {
			dataHTML.append("<br />");
			dataHTML.append("<br />");
		}
		dataHTML.append(sectionHTML);
		
		sectionHTML = getEventDetailsHTMLNote(eventData);
		if(sectionHTML.length() > 0) {
			dataHTML.append("<br />");
			dataHTML.append("<br />");
		}
		dataHTML.append(sectionHTML);
		
		return dataHTML.toString();
	}
	
	/**
	 * Lists the event type, then the date and weekday of the next occurrence. Birthdays and
	 * anniversaries use localized names, other types use the custom label, and a missing or empty
	 * label leaves out the type line.
	 */
	private StringBuilder getEventDetailsHTMLGeneral(Contact eventData) {
		StringBuilder dataHTML = new StringBuilder();
		
		String typeValue = null;
		if (eventData.getType() == Contact.TYPE_BIRTHDAY)
			typeValue = getString(R.string.type_birthday);
		else if (eventData.getType() == Contact.TYPE_ANNIVERSARY)
			typeValue = getString(R.string.type_anniversary);
		else if (eventData.getCustomLabel() != null && eventData.getCustomLabel().length() > 0)
			typeValue = eventData.getCustomLabel();
		if(typeValue != null) {
			dataHTML.append(getString(R.string.event_x, typeValue));
			dataHTML.append("<br />");
		}
		
		// getNextBirthday(false) feeds both the date and the weekday line, so the two lines
		// describe the same day.
		String dateValue = MyApp.formatDate(eventData.getNextBirthday(false));
		dataHTML.append(getString(R.string.date_x, dateValue));
		dataHTML.append("<br />");
		
		String weekdayValue = mWeekDayFormatter.format(eventData.getNextBirthday(false));
		dataHTML.append(getString(R.string.weekday_x, weekdayValue));
		
		return dataHTML;
	}
	
	/**
	 * Builds the age or duration line and the zodiac lines. A birth year of 1900 marks a date
	 * without year (askForDate writes 1900 when the no-year box is checked), so such entries show
	 * no age and no Chinese zodiac, which needs the year.
	 */
	private StringBuilder getEventDetailsHTMLRecurring(Contact eventData) {
		StringBuilder dataHTML = new StringBuilder();
		
		String ageValue = null;
		// An age of 0 is skipped as well. getQuantityString picks the plural form from the same
		// number it formats, so an age of 1 gets the singular wording.
		if(eventData.getBirthdayYear() != 1900 && eventData.getCurrentAge() >= 1)
			ageValue = getResources().getQuantityString(R.plurals.x_years, eventData.getCurrentAge(), eventData.getCurrentAge());
		
		if(ageValue != null) {
			if(dataHTML.length() > 0)
				dataHTML.append("<br />");
			
			// Custom event types get no age line even when ageValue was computed.
			if (eventData.getType() == Contact.TYPE_BIRTHDAY)
				dataHTML.append(getString(R.string.age_x, ageValue));
			else if (eventData.getType() == Contact.TYPE_ANNIVERSARY)
				dataHTML.append(getString(R.string.since_x, ageValue));
		}
		
		// The preference holds "western", "chinese" or "both", defaulting to western; any other
		// value shows no zodiac. Zodiac lines are only built for birthdays.
		String showZodiac = mPrefs.getString("show_zodiac_type", "western");
		String zodiacWesternValue = null, zodiacChineseSymbolValue = null, zodiacChineseElementValue = null;
		
		if (eventData.getType() == Contact.TYPE_BIRTHDAY) {
			if(showZodiac.equals("western") || showZodiac.equals("both"))
				zodiacWesternValue = eventData.getZodiac(this);
			
			if((showZodiac.equals("chinese") || showZodiac.equals("both")) && eventData.getBirthdayYear() != 1900) {
				zodiacChineseSymbolValue = eventData.getChineseZodiac(this);
				zodiacChineseElementValue = eventData.getChineseElement(this);
			}
		}
		
		if(zodiacWesternValue != null && zodiacWesternValue.length() > 0) {
			if(dataHTML.length() > 0)
				dataHTML.append("<br />");
			dataHTML.append(getString(R.string.zodiac_western_x, zodiacWesternValue));
		}
		
		if(zodiacChineseSymbolValue != null && zodiacChineseSymbolValue.length() > 0) {
			if(dataHTML.length() > 0)
				dataHTML.append("<br />");
			
			// A missing element is shown as "-" so the two-argument format string always receives
			// both values.
			if(zodiacChineseElementValue != null && zodiacChineseElementValue.length() > 0)
				dataHTML.append(getString(R.string.zodiac_chinese_x, zodiacChineseSymbolValue, zodiacChineseElementValue));
			else
				dataHTML.append(getString(R.string.zodiac_chinese_x, zodiacChineseSymbolValue, "-"));
		}
		
		return dataHTML;
	}
	
	private StringBuilder getEventDetailsHTMLNote(Contact eventData) {
		StringBuilder dataHTML = new StringBuilder();
		
		// The note comes from MyApp; a null or empty note gives an empty section, which
		// getEventDetailsHTML then leaves out together with its breaks.
		String customNoteValue = mApp.getCustomNote(eventData);
		if(customNoteValue != null && customNoteValue.length() > 0) {
			dataHTML.append(getString(R.string.note_x, customNoteValue));
		}
		
		return dataHTML;
	}
	
	/**
	 * Walks the whole view tree and sets each background drawable's callback to null, which drops
	 * the drawable's reference back to its view.
	 */
	private void unbindDrawables(View view) {
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	    }
	}
	
	@Override
	public void onBackPressed() {
		// While the filter bar is visible, Back closes it and clears the filter instead of leaving
		// the activity.
		if(mFilterContainer.getVisibility() != View.GONE) {
			//pretend the exit filter should get clicked
			mFilterQuitClick.onClick(null);
		} else {
			//normal behavior
			super.onBackPressed();
		}
	}
	
	/**
	 * This hack can be removed when the minimum version has been increased to Android 3 (Honeycomb)
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    boolean result = true;
	    
	    // Below API level 11 the Menu key opens the options menu explicitly on key up; all other
	    // keys, and every key on newer levels, go to the default handling.
	    if(Build.VERSION.SDK_INT < 11 && event.getAction() == KeyEvent.ACTION_UP) {
	    	// Android 2 and lower
	        if (keyCode == KeyEvent.KEYCODE_MENU) {
	        	openOptionsMenu();
	        } else {
	            result = super.onKeyUp(keyCode, event);
	        }
	    } else {
	    	// Android 3 and above
	    	result = super.onKeyUp(keyCode, event);
	    }
	    
	    return result;
	}
	
	/**
	 * Starts WidgetRefresh once per widget provider, each time passing the IDs of that provider's
	 * placed widgets and the layout to render. The four blocks differ only in provider class and
	 * layout, so another widget size needs its own block here.
	 */
	private void updateWidget() {
		AppWidgetManager widgetManager;
		ComponentName widgetComponent;
		int[] widgetIDs;
		Intent widgetUpdateService;
		
		widgetManager = AppWidgetManager.getInstance(getApplicationContext());
		widgetComponent = new ComponentName(getApplicationContext(), WidgetProvider_4x1.class);
		widgetIDs = widgetManager.getAppWidgetIds(widgetComponent);
		widgetUpdateService = new Intent(this, WidgetRefresh.class);
		widgetUpdateService.putExtra("appWidgetIDs", widgetIDs);
		widgetUpdateService.putExtra("layout", R.layout.appwidget_4x1);
		startService(widgetUpdateService);
		
		widgetComponent = new ComponentName(getApplicationContext(), WidgetProvider_4x2.class);
		widgetIDs = widgetManager.getAppWidgetIds(widgetComponent);
		widgetUpdateService = new Intent(this, WidgetRefresh.class);
		widgetUpdateService.putExtra("appWidgetIDs", widgetIDs);
		widgetUpdateService.putExtra("layout", R.layout.appwidget_4x2);
		startService(widgetUpdateService);
		
		widgetComponent = new ComponentName(getApplicationContext(), WidgetProvider_3x1.class);
		widgetIDs = widgetManager.getAppWidgetIds(widgetComponent);
		widgetUpdateService = new Intent(this, WidgetRefresh.class);
		widgetUpdateService.putExtra("appWidgetIDs", widgetIDs);
		widgetUpdateService.putExtra("layout", R.layout.appwidget_3x1);
		startService(widgetUpdateService);
		
		widgetComponent = new ComponentName(getApplicationContext(), WidgetProvider_Text.class);
		widgetIDs = widgetManager.getAppWidgetIds(widgetComponent);
		widgetUpdateService = new Intent(this, WidgetRefresh.class);
		widgetUpdateService.putExtra("appWidgetIDs", widgetIDs);
		widgetUpdateService.putExtra("layout", R.layout.appwidget_text);
		startService(widgetUpdateService);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		System.gc();
		
		// Widgets are refreshed each time the activity leaves the screen, so list changes made
		// here reach them.
		updateWidget();
		
		// trigger a version check
		startService(new Intent(this, VersionChecker.class));
	}
	
	/**
	 * Decodes a file without a bounds pass (no second stream is given), so the sample size stays
	 * 1. Any failure, such as a missing file, returns null, and the stream is closed in every
	 * case.
	 */
	public static Bitmap createBitmapFromFile(File f) {
		Bitmap bmp = null;

		InputStream inputStream = null;
		
		try {
	        inputStream = new BufferedInputStream(new FileInputStream(f), 1024);

	        bmp = createBitmapFromInputStream(inputStream, null, null, null);
		} catch(Exception e) {
		} finally {
			closeStream(inputStream);
		}
		
		return bmp;
	}
	
	public static Bitmap createBitmapFromURL(String imageURL) {
		Bitmap bmp = null;

		InputStream inputStream = null;
		
		try {
	        // The URL is opened and read on the calling thread, so callers must be off the main
	        // thread, as ImportTask's doInBackground is.
	        inputStream = new BufferedInputStream(new URL(imageURL).openStream(), 1024);

	        bmp = createBitmapFromInputStream(inputStream, null, null, null);
		} catch(Exception e) {
		} finally {
			closeStream(inputStream);
		}
		
		return bmp;
	}
	
	/**
	 * A null stream is skipped and errors while closing are ignored.
	 */
	private static void closeStream(Closeable is) {
		if(is != null){
			try{
				is.close();
			} catch(Exception ignore){}
		}
	}
	
	/**
	 * Decodes photoData after reading only the bounds from the separate stream is2 to choose a
	 * power-of-two sample size, then corrects rotation from EXIF when a URI and context are given.
	 * Two streams are needed because the bounds pass consumes is2. Returns null if the bounds pass
	 * throws; any later exception returns whatever bitmap was decoded so far, possibly null or
	 * unrotated.
	 */
	private static Bitmap createBitmapFromInputStream(InputStream photoData, Uri imageUri, Context context, InputStream is2) {
		BitmapFactory.Options o;
		int REQUIRED_SIZE = 256;
		int width_tmp, height_tmp;

		// 1. Compute the scale ( resize the image to have sensible sizes at first )
		int scale = 1;
		if(is2 != null)
		{
			o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			
			try {
				BitmapFactory.decodeStream(is2, null, o);
			} catch(Exception e){
				return null;
			}
			
			width_tmp = o.outWidth;
			height_tmp = o.outHeight;
			
			// Doubles the scale while both halved dimensions stay at least 256. Example: 2000×1500
			// passes at scale 1 (1000×750) and 2 (500×375), then 2000/4/2 = 250 < 256 stops at
			// scale 4, decoding 500×375. An image under 512 px on either side keeps scale 1.
			while(true) {
				if((width_tmp / scale / 2 < REQUIRED_SIZE) || (height_tmp / scale / 2 < REQUIRED_SIZE)){
					break;
				}
				scale *= 2;
			}
		}
		
		// 2. Create the actual Bitmap using the resize-scale computed before
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		// inSampleSize keeps every scale-th pixel in each direction, so scale 4 decodes one
		// sixteenth of the pixels.
		o2.inSampleSize = scale;
		o2.inPurgeable = true;
		o2.inInputShareable = true;
		Bitmap bitmap = null;
		
		try{
			bitmap = BitmapFactory.decodeStream(photoData, null, o2);
			
			if(imageUri != null && context != null){
				//fix the orientation of the photo
				String[] proj = { ImageColumns.DATA };
				// The MediaStore DATA column supplies a file path for ExifInterface; when the
				// query gives no cursor the bitmap stays as decoded, and a missing column throws
				// into the outer catch, which also returns it unrotated.
				Cursor cursor = context.getContentResolver().query(imageUri, proj, null, null, null);
			    if(cursor != null){
				    try {
					    int column_index = cursor.getColumnIndexOrThrow(ImageColumns.DATA);
				    
					    if(cursor.moveToFirst()){
						    ExifInterface exif = new ExifInterface(cursor.getString(column_index));
					    
						    int imageOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						    // Only the three plain rotations are handled; ORIENTATION_NORMAL and
						    // mirrored orientations leave the bitmap as decoded.
						    if(imageOrientation == ExifInterface.ORIENTATION_ROTATE_180){
								Matrix matrix = new Matrix();
								matrix.postRotate(180);
								bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
						    } else if(imageOrientation == ExifInterface.ORIENTATION_ROTATE_90){
								Matrix matrix = new Matrix();
								matrix.postRotate(90);
								bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
						    } else if(imageOrientation == ExifInterface.ORIENTATION_ROTATE_270){
								Matrix matrix = new Matrix();
								matrix.postRotate(270);
								bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
						    }
						}
				    } finally {
					    cursor.close();
				    }
			    }
			}
		} catch(Exception e){ }
				
		return bitmap;
	}
	
	/**
	 * Create a bitmap from the given Uri pointing to the image data
	 * @param imageUri
	 * @return the bitmap or <code>null</code> if the image could not be opened
	 */
	private Bitmap createBitmapFromURI(Uri imageUri) {
		// Both streams are opened before decoding; if either open throws FileNotFoundException the
		// method returns null.
		InputStream photoData, photoData2; //1st stream is used for the real bitmap creation, 2nd one for determining the scale size
		try {
			photoData = getContentResolver().openInputStream(imageUri);
			photoData2 = getContentResolver().openInputStream(imageUri);
		} catch (FileNotFoundException e) {
			return null;
		}
		
		// Passing the URI and this activity as context turns on the EXIF rotation step.
		Bitmap bitmap = createBitmapFromInputStream(photoData, imageUri, this, photoData2);
		
		closeStream(photoData);
		closeStream(photoData2);
		
		return bitmap;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// schedule the next run of the app
		AlarmSetup.scheduleNextRun(this, true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cached photos are released first; cancel(true) then makes any unfinished task call
		// onCancelled instead of onPostExecute, so none of them touches the adapter or dialogs
		// afterwards.
		clearCache();
		
		if(mContactsLoader != null && mContactsLoader.getStatus() != AsyncTask.Status.FINISHED)
			mContactsLoader.cancel(true);
		
		if(mImportTask != null && mImportTask.getStatus() != AsyncTask.Status.FINISHED)
			mImportTask.cancel(true);
		
		if(mImageLoadTask != null && mImageLoadTask.getStatus() != AsyncTask.Status.FINISHED)
			mImageLoadTask.cancel(true);
		
		// The photo loaders' threads end once their queued loads are done.
		mExecutorService.shutdown();
		
		UI.closeDialog(mProgressDialog);
		UI.closeDialog(mAlertDialog);
		
		try{
			// The filter watcher is detached here as well as in hideSearchForm, since the activity
			// can end while the filter bar is open.
			mFilterText.removeTextChangedListener(mFilterWatcher);
		} catch(Exception e){}
		
		// Clears background callbacks through the whole list hierarchy, including every row.
		unbindDrawables(getListView());
		System.gc();
	}
	
	/**
	 * Detects whether the installation has most likely been affected by issues with background processes,
	 * which also affect the delivery of notifications. This is assumed if the app was first launched more
	 * than three days ago and no notification has been shown for more than two days.
	 * 
	 * @param prefs an instance of the default shared preferences instance
	 * @return <code>true</code> if the app is assumed to have background processes problems, <code>false</code> otherwise
	 */
	private static boolean hasProblemsWithNotifications(final SharedPreferences prefs) {
		// Both preferences default to now, so a missing value gives a difference of 0; without
		// date_firstlaunch the result is always false.
		long nowMs = System.currentTimeMillis();
		
		// retrieve timestamps representing the date of installation (or migration) and the last time a notification had been shown
		long firstLaunchMs = prefs.getLong("date_firstlaunch", nowMs);//Note: Asking for a preference that was never set will return the DEFAULT value immediately
		long lastNotificationMs = prefs.getLong("last_notification", nowMs);
		
		// calculate the diff between now and the two previously mentioned time periods
		long msSinceInstall = nowMs - firstLaunchMs;
		long msSinceLastNotification = nowMs - lastNotificationMs;
		
		// calculate some thresholds
		long installDueMs = 1000 * 60 * 60 * 24 * 3;// 3 days
		long lastNotificationDueMs = 1000 * 60 * 60 * 24 * 2;// 2 days
		
		// Thresholds are 1000 × 60 × 60 × 24 × 3 = 259,200,000 ms and × 2 = 172,800,000 ms, both
		// small enough for int arithmetic. Example: installed 5 days ago and last notified 2.5
		// days ago, both differences exceed their thresholds, so the result is true.
		return msSinceInstall > installDueMs && msSinceLastNotification > lastNotificationDueMs;
	}
	
	public void clearCache() {
		mPhotoCache.clear();
	}
	
	/**
	 * Called after a contact's photo changes, so the next PhotoLoader reads the new photo instead
	 * of the cached bitmap.
	 */
	public void removeFromCache(Contact o) {
		mPhotoCache.remove(o);
	}
	
	/**
	 * Set the drawable to be used for a specific {@link ImageView}. It will be displayed with a cross-fade transition from the current image.
	 * @param imageView
	 * @param newDrawable
	 */
	private static void setImageDrawableWithFade(ImageView imageView, Drawable newDrawable) {
		// Three cases: an empty view gets the new drawable without animation, passing the drawable
		// already shown does nothing, and any other drawable is cross-faded in over 200 ms through
		// a two-layer TransitionDrawable.
		Drawable currentDrawable = imageView.getDrawable();
		
		if(currentDrawable != null) {
			if(currentDrawable != newDrawable) {
				Drawable[] arrayDrawable = new Drawable[2];
				arrayDrawable[0] = currentDrawable;
				arrayDrawable[1] = newDrawable;
				
				TransitionDrawable transitionDrawable = new TransitionDrawable(arrayDrawable);
				transitionDrawable.setCrossFadeEnabled(true);
				
				imageView.setImageDrawable(transitionDrawable);
				
				transitionDrawable.startTransition(DELAY_SHOW_LISTVIEW_PHOTOS);
			}
		} else {
			imageView.setImageDrawable(newDrawable);
		}
	}
	
	/**
	 * Checks whether the default locale's language matches the given ISO 639-2 (three-letter) language code
	 * @param languageIso3
	 * @return <code>true</code> if the language matches, <code>false</code> otherwise
	 */
	private static boolean hasLanguage(String languageIso3) {
		try {
			// Both sides are lowercased with Locale.US so the result does not depend on the
			// device's case rules; getISO3Language can throw MissingResourceException, which
			// yields false.
			return Locale.getDefault().getISO3Language().toLowerCase(Locale.US).equals(languageIso3.toLowerCase(Locale.US));
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Decides in onCreate whether the gifts button becomes the letters button.
	 */
	private static boolean hasGermanLanguage() {
		return hasLanguage("deu");
	}
	
	/**
	 * Per-row view cache stored as the row view's tag. position and photoloader let a reused row
	 * cancel its old photo job and let late results see that the row now shows another item.
	 */
	public class ViewHolder {
		public ImageView photo;
		public TextView toptext;
		public TextView bottomtext;
		public TextView subtext;
		public TextView newAge;
		public TextView newAgeVerb;
		public boolean isPastEvent;
		
		public PhotoLoader photoloader = null;
		public Contact contact;
		public int position;
	}
	
	/**
	 * Applies a loaded photo on the main thread, but only if the holder still shows the position
	 * the load started for; a null drawable shows the default photo instead.
	 */
	private class BitmapDisplayer implements Runnable {
        private ViewHolder mViewHolder;
        private int mPosition;
        private Drawable mDrawable;

        public BitmapDisplayer(int position, ViewHolder viewHolder, Drawable drawable) {
        	mPosition = position;
        	mDrawable = drawable;
        	mViewHolder = viewHolder;
        }

        @Override
        public void run() {//executed from the main thread
            // Rows are reused while scrolling, so the holder may already show a different item;
            // then the result is dropped.
            if(mViewHolder.position == mPosition) {// Check list item to be not changed
                mViewHolder.photo.setVisibility(View.VISIBLE);
            	
	            if (mDrawable == null) {
	            	mViewHolder.photo.setImageResource(R.drawable.default_photo);
	            } else {
	            	setImageDrawableWithFade(mViewHolder.photo, mDrawable);
	            }
            }
        }
    }
	
	/**
	 * Runnable that will retrieve the bitmap and queue the BitmapDisplayer to update the UI
	 *
	 */
	private class PhotoLoader implements Runnable{
		/**
		 * Background job for one row: it waits 200 ms while flinging, takes the bitmap from
		 * mPhotoCache or loads it from the contact, caches it, and posts a BitmapDisplayer to the
		 * main thread. Position checks before and after loading skip rows that were reused
		 * meanwhile.
		 */
		private Contact mContact;
		private int mPosition;
        private ViewHolder mViewHolder;
        private volatile boolean mCancelled = false;
		
		public PhotoLoader(int position, Contact contact, ViewHolder viewHolder){
			mPosition = position;
			mContact = contact;
			mViewHolder = viewHolder; 
		}
	      
      /**
       * Only sets the flag, so a job already past its first check still finishes; the position
       * checks then keep its result off the reused row.
       */
      public void cancel(){
      	mCancelled = true;
      }
		
		@Override
		public void run() {
			// mCancelled is volatile, so a cancel() from another thread is either seen here or comes
			// after the early check. While mIsFlinging is set, every load waits
			// DELAY_SHOW_LISTVIEW_PHOTOS (200 ms) first.
			synchronized(this){
				if(mCancelled)//already cancelled by other thread
					return;
				if(mIsFlinging){
					try{
						Thread.sleep(DELAY_SHOW_LISTVIEW_PHOTOS); //give chance to listview to finish previous loading
					} catch(InterruptedException e){ }
				}
			}

			// The same position check runs again after loading, because getView may rebind the
			// holder while the photo is read.
			if(mViewHolder == null || mViewHolder.photo == null || mViewHolder.position != mPosition) {
				return;
			}
			
			// Cache misses go to the contact; a null photo is not cached, so contacts without a
			// photo are looked up again each time their row is bound.
			Bitmap bitmap = mPhotoCache.get(mContact);
			if (bitmap == null) {
				bitmap = mContact.getPhoto(MainActivity.this);
				if(bitmap != null) {
					mPhotoCache.put(mContact, bitmap);
				}
			}
			
			// Check list item to be not changed
			if(mViewHolder.position == mPosition) {
				BitmapDisplayer bd;
				
				if (bitmap == null) {
					bd = new BitmapDisplayer(mPosition, mViewHolder, null);
				} else {
					bd = new BitmapDisplayer(mPosition, mViewHolder, new BitmapDrawable(mViewHolder.photo.getResources(), bitmap));
				}
				
				// Inform main thread to update imageview
				Activity activity = (Activity) mViewHolder.photo.getContext();
				activity.runOnUiThread(bd);
			}
		}
	}
	
	/**
	 * Row text colors created on first use and kept in static fields. 0 means not yet computed;
	 * Color.rgb always sets full alpha, so no computed color equals 0 and each is built only once.
	 */
	private static class Colors {
		
		private static int mName = 0;
		private static int mInfo = 0;
		private static int mNameMuted = 0;
		private static int mInfoMuted = 0;
		private static int mHidden = 0;
		private static int mBlue = 0;
		private static int mGreen = 0;
		
		public static int getName(){
			if(mName == 0)
				mName = Color.rgb(0, 0, 0);
			
			return mName;
		}
		
		public static int getInfo(){
			if(mInfo == 0)
				mInfo = Color.rgb(34, 34, 34);
			
			return mInfo;
		}
		
		public static int getNameMuted() {
			if(mNameMuted == 0)
				mNameMuted = Color.rgb(102, 102, 102);
			
			return mNameMuted;
		}
		
		public static int getInfoMuted() {
			if(mInfoMuted == 0)
				mInfoMuted = Color.rgb(102, 102, 102);
			
			return mInfoMuted;
		}
		
		public static int getHidden() {
			if(mHidden == 0)
				mHidden = Color.rgb(119, 119, 119);
			
			return mHidden;
		}
		
		public static int getBlue() {
			if(mBlue == 0)
				mBlue = Color.rgb(58, 112, 219);
			
			return mBlue;
		}
		
		public static int getGreen() {
			if(mGreen == 0)
				mGreen = Color.rgb(82, 164, 82);
			
			return mGreen;
		}
	}
	
	/**
	 * When past events are enabled, the adapter shows the last mPastEvents items of the list a
	 * second time at the top. Displayed positions below mPastEvents map to the end of the
	 * underlying list and later positions shift down by mPastEvents; getView greys those top rows
	 * and shows the previous age.
	 */
	private class ContactAdapter extends CompatibleArrayAdapter<Contact> {
		
		/**
		 * Recomputed in notifyDataSetChanged; getCount, getItem, the scroll listener and
		 * ContactsLoader all read it, so data changes must go through notifyDataSetChanged.
		 */
		protected volatile int mPastEvents = 0;// number of past events shown at the top of the list
		
		public ContactAdapter(Context context, int textViewResourceId, List<Contact> items) {
			super(context, textViewResourceId, items);
		}
		
		@Override
        public long getItemId(int pos) {
            // Item IDs are simply the displayed positions.
            return pos;
        }
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();

			if(mShowPastEvents) {
				// Example: 20 items with 4 events per page give 20 / 8 = 2 past events, so
				// getCount returns 22. Lists shorter than twice mEventsPerPage get none.
				mPastEvents = super.getCount() / (mEventsPerPage * 2);
			} else {
				mPastEvents = 0;
			}
		}
		
		@Override
		public int getCount() {
			return super.getCount() + mPastEvents;
		}
		
		public int getPastEvents() {
			return mPastEvents;
		}
		
		@Override
		public Contact getItem(int position) {
			return super.getItem(getRealPosition(position));
		}
		
		/**
		 * Maps a displayed position to an index in the underlying list. With 20 items and 2 past
		 * events, positions 0 and 1 become 0 − 2 + 20 = 18 and 19, position 2 becomes 0, and
		 * position 21 becomes 19.
		 */
		protected synchronized int getRealPosition(int position) {
			if(position >= getPastEvents()) {
				position = position - getPastEvents();
			} else {
				position = position - getPastEvents() + super.getCount();
			}
			return position;
		}
		
		/**
		 * A reused row first cancels its previous PhotoLoader and shows the default photo, so the
		 * old picture is not seen while the new one loads.
		 */
		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			Contact o = getItem(position);
			
			ViewHolder holder;
			
			if (v == null) {
				v = mInflater.inflate(R.layout.row, parent, false);
				
				holder = new ViewHolder();
				
				holder.photo = (ImageView)v.findViewById(R.id.contactPhoto);
				holder.toptext = (TextView)v.findViewById(R.id.toptext);
				holder.bottomtext = (TextView)v.findViewById(R.id.bottomtext);
				holder.subtext = (TextView)v.findViewById(R.id.subtext);
				holder.newAge = (TextView)v.findViewById(R.id.newAge);
				holder.newAgeVerb = (TextView)v.findViewById(R.id.newAgeVerb);
				
				v.setTag(holder);
			} else {
				holder = (ViewHolder)v.getTag();
				
				if(holder.photoloader != null)
					holder.photoloader.cancel();
				
				holder.photo.setImageResource(R.drawable.default_photo);
			}
			
			holder.contact = o;
			// position and isPastEvent are set before the PhotoLoader is created, because the
			// loader and BitmapDisplayer compare against holder.position.
			holder.position = position;
			holder.isPastEvent = position < getPastEvents();
			
			if(o != null) {
				if(mShowPhotos) {
					holder.photo.setVisibility(View.VISIBLE);
					holder.photoloader = new PhotoLoader(position, o, holder);
					mExecutorService.submit(holder.photoloader);
				} else {
					holder.photo.setVisibility(View.GONE);
				}
				// View.setAlpha needs API 11; on older levels past-event photos keep full opacity.
				if(Build.VERSION.SDK_INT >= 11) {
					if(holder.isPastEvent) {
						holder.photo.setAlpha(0.5f);
					} else {
						holder.photo.setAlpha(1f);
					}
				}
				
				if(holder.toptext != null) {
					holder.toptext.setText(o.getName());
					
					if(holder.isPastEvent)
						holder.toptext.setTextColor(Colors.getHidden());
					else
						holder.toptext.setTextColor(o.isMuted() ? Colors.getNameMuted() : Colors.getName());
				}
				
				if(holder.bottomtext != null) {
					// Invalid dates show a placeholder. Anniversaries add their type name in
					// parentheses, and custom types add their label only when it is non-empty.
					if(o.isInvalid())
						holder.bottomtext.setText(R.string.invalidDate);
					else if (o.getType() == Contact.TYPE_BIRTHDAY)
						holder.bottomtext.setText(MyApp.formatDate(o.getBirthday()));
					else if (o.getType() == Contact.TYPE_ANNIVERSARY)
						holder.bottomtext.setText(MyApp.formatDate(o.getBirthday()) + " (" + getString(R.string.type_anniversary) + ")");
					else
						holder.bottomtext.setText(MyApp.formatDate(o.getBirthday()) + ((o.getCustomLabel() != null && !o.getCustomLabel().equals("")) ? " (" + o.getCustomLabel() + ")" : ""));
					
					if(holder.isPastEvent)
						holder.bottomtext.setTextColor(Colors.getHidden());
					else
						holder.bottomtext.setTextColor(o.isMuted() ? Colors.getInfoMuted() : Colors.getInfo());
				}
				
				// A value of −1 leaves the countdown text empty.
				final int daysLeft = o.getDaysUntilBirthday();
				
				if(holder.subtext != null) {
					if(o.isInvalid())
						holder.subtext.setText(R.string.pleaseCorrect);
					else if(daysLeft != -1)
						holder.subtext.setText(mApp.displayDaysLeft(daysLeft));
					else
						holder.subtext.setText("");
					
					if(holder.isPastEvent)
						holder.subtext.setTextColor(Colors.getHidden());
					else
						holder.subtext.setTextColor(o.isMuted() ? Colors.getInfoMuted() : Colors.getInfo());
				}
				
				// Past rows repeat events that already happened, so they show the previous age,
				// newAge − 1. No number is shown for dates without year (1900), invalid dates or
				// ages below 1.
				if(holder.newAge != null && holder.newAgeVerb != null) {
					int newAge;
					if(holder.isPastEvent)
						newAge = o.getNewAge() - 1;
					else
						newAge = o.getNewAge();
					
					if(o.getBirthdayYear() == 1900 || o.isInvalid() || newAge < 1) {
						holder.newAge.setText("");
						holder.newAgeVerb.setVisibility(View.INVISIBLE);
					} else {
						// The verb beside the number only shows for upcoming birthdays; for
						// anniversaries, custom types and past rows it is removed from layout.
						if(o.getType() == Contact.TYPE_BIRTHDAY && !holder.isPastEvent)
							holder.newAgeVerb.setVisibility(View.VISIBLE);
						else
							holder.newAgeVerb.setVisibility(View.GONE);
						
						// Three-digit ages use a smaller text size, 18 instead of 28, to fit the
						// space.
						if(newAge >= 100)
							holder.newAge.setTextSize(18.0f);
						else
							holder.newAge.setTextSize(28.0f);
						
						holder.newAge.setText(String.valueOf(newAge));
					}
					
					if(holder.isPastEvent) {
						holder.newAge.setTextColor(Colors.getHidden());
						holder.newAgeVerb.setTextColor(Colors.getHidden());
					} else {
						// Number colors: birthdays in the info gray, anniversaries blue, custom
						// types green; muted entries always use the muted gray and past rows the
						// hidden gray.
						if(o.getType() == Contact.TYPE_BIRTHDAY) {
							holder.newAge.setTextColor(o.isMuted() ? Colors.getInfoMuted() : Colors.getInfo());
							holder.newAgeVerb.setTextColor(o.isMuted() ? Colors.getInfoMuted() : Colors.getInfo());
						} else if(o.getType() == Contact.TYPE_ANNIVERSARY) {
							holder.newAge.setTextColor(o.isMuted() ? Colors.getInfoMuted() : Colors.getBlue());
							holder.newAgeVerb.setTextColor(o.isMuted() ? Colors.getInfoMuted() : Colors.getBlue());
						} else {
							holder.newAge.setTextColor(o.isMuted() ? Colors.getInfoMuted() : Colors.getGreen());
							holder.newAgeVerb.setTextColor(o.isMuted() ? Colors.getInfoMuted() : Colors.getGreen());
						}
					}
				}
			}
			
			return v;
		}
	}
	
	/**
	 * Loads the list in the background with the given sort key. Before loading it remembers the
	 * scroll position; afterwards it restores it, handles pending intent data and shows either the
	 * notification-problem dialog or the rating prompt.
	 */
	private class ContactsLoader extends AsyncTask<String, Void, ArrayList<Contact>> {
		
		private String mSortBy;
		private boolean mPreserveListPosition;
		private int mPreviousListPosition;
		
		public ContactsLoader(String sortBy, boolean preserveListPosition) {
			mSortBy = sortBy;
			mPreserveListPosition = preserveListPosition;
		}
		
		@Override
		protected ArrayList<Contact> doInBackground(String... args) {
			return mApp.getContacts(mSortBy);
		}
		
		@Override
		protected void onPreExecute(){
			try{
				// The past-event rows are subtracted because their count can change with the new
				// data; onPostExecute adds the new count back before restoring the selection.
				if(mPreserveListPosition)
					mPreviousListPosition = getListView().getFirstVisiblePosition() - mAdapter.getPastEvents();
				else
					mPreviousListPosition = 0;
				// The empty view is hidden during loading; the try also covers a list without an
				// empty view, where getEmptyView returns null.
				getListView().getEmptyView().setVisibility(View.GONE);//hide the empty view
			} catch(Exception e){}
			
			mProgressDialog = ProgressDialog.show(MainActivity.this, getString(R.string.pleaseWait), getString(R.string.refreshingList), true);
		}
		protected void onPostExecute(ArrayList<Contact> result) {
			// notifyDataSetChanged must follow setItems, because it recomputes the past-event
			// count used to restore the selection.
			mAdapter.setItems(result);
			mAdapter.notifyDataSetChanged();
			
			//reset the position once the list has been loaded
			getListView().setSelection(mAdapter.getPastEvents() + mPreviousListPosition);
			
			// After the progress dialog closes, intent data is handled with the loaded list in
			// place, since the BACKUP_IMPORT path compares against mContacts. Then, if
			// hasProblemsWithNotifications holds, the help dialog is shown; otherwise the rating
			// prompt is.
			UI.closeDialog(mProgressDialog);
			
			// import data according to the passed intent information
			checkForIncomingData(getIntent());
			
			// show dialog in case the user's device has background processes problems
			if(hasProblemsWithNotifications(mPrefs)) {
				AlertDialog.Builder popup = new AlertDialog.Builder(MainActivity.this);
				popup.setTitle(R.string.notifications_and_widgets);
				popup.setMessage(R.string.notifications_and_widgets_problems);
				popup.setPositiveButton(R.string.learn_more, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
			    		//navigate to the help page
			    		MainActivity.this.startActivity(new Intent(MainActivity.this, Help.class));
					}
					});
				popup.setNegativeButton(R.string.do_ignore, null);
				mAlertDialog = popup.show();
			} else {
				// did not register problem with background processes, show the rating prompt
				try{
					AppRater ar = new AppRater(MainActivity.this, "im.delight.birthdays");
					// The rating prompt waits for at least 3 days and 7 launches; any exception
					// from AppRater is swallowed so the list still works.
					ar.setDaysBeforePrompt(3);
					ar.setLaunchesBeforePrompt(7);
					ar.setPhrases(R.string.rateApp, R.string.fullTextConvinced, R.string.rateNow, R.string.remindLater, R.string.noThanks);
					ar.setPreferenceKeys("apprater", "dontshowagain", "launch_count", "date_firstlaunch");
					ar.setTargetUri(MyApp.getAppStoreUri());
					mAlertDialog = ar.show();
				} catch(Exception e){/* this shouldn't cause the app to crash */}
			}
		}
	}
	
	/**
	 * Turns the image behind a URI into the contact's photo off the main thread, then reloads the
	 * list keeping its scroll position.
	 */
	private class ImageLoadTask extends AsyncTask<Uri, Void, Void> {
		
		private final Contact mContact;
		private Context mContext;
		
		public ImageLoadTask(final Contact contact, Context context) {
			mContact = contact;
			mContext = context;
		}
		
		@Override
		protected void onPreExecute(){
			mProgressDialog = ProgressDialog.show(MainActivity.this, MainActivity.this.getString(R.string.pleaseWait), MainActivity.this.getString(R.string.loading_image), true);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			UI.closeDialog(mProgressDialog);

			reloadContacts(true);
		}
		
		@Override
		protected Void doInBackground(Uri... arg) {
			// A missing URI or contact changes nothing, but onPostExecute still reloads the list.
			if(arg[0] == null || mContact == null){
				//errors, stop here
				return null;
			}
			
			Bitmap bitmap = createBitmapFromURI(arg[0]);
			// A failed decode hands null to changePhoto; the contact and cache are only updated
			// when changePhoto returns a path.
			String newPhotoPath = mApp.changePhoto(mContact, bitmap, mContext);
			
			if(newPhotoPath != null) {
				mContact.setPhotoPath(newPhotoPath);
				removeFromCache(mContact);
			}
			
			return null;
		}
	}
	
	/**
	 * Writes the rows checked in the import dialog as new entries, fetches a profile picture for
	 * rows with a Facebook ID, then scans external storage for photo files. mCheckmarks is indexed
	 * in step with mRows.
	 */
	private class ImportTask extends AsyncTask<String, Void, Boolean> {
		
		private boolean[] mCheckmarks;
		private List<SyncEncoder.Row> mRows;
		
		public ImportTask(List<SyncEncoder.Row> rows, boolean[] checkmarks) {
			mRows = rows;
			mCheckmarks = checkmarks;
		}
		
		@Override
		protected Boolean doInBackground(String... args) {
			boolean result;
			
			int rowCount = mRows.size();
			
			if(mRows != null && rowCount > 0 && mCheckmarks != null && mCheckmarks.length > 0) {
				String facebook_id, contact_name, dateStr;
				int contact_type;
				String custom_type;
				Bitmap contact_image;
				SyncEncoder.Row row;
				
				// All inserts of the loop run inside one MyApp transaction, closed by
				// finishDBTransaction after the loop.
				mApp.startDBTransaction();
				
				for(int r=0; r<rowCount; r++) {
					row = mRows.get(r);
					
					// mCheckmarks[r] belongs to mRows.get(r); the multi-choice dialog wrote the
					// user's choices into it.
					if(mCheckmarks[r]) {
						contact_name = row.getName();
						dateStr = row.getDateStr();
						facebook_id = row.getFacebookID();
						contact_type = row.getType();
						custom_type = row.getCustomLabel();
						
						long contact_id = mApp.addContact(facebook_id, contact_name, dateStr, contact_type, custom_type);
						
						// The profile picture is only fetched when the row has a non-empty
						// Facebook ID and addContact returned a positive ID; the download runs on
						// this background thread and the bitmap is recycled once stored.
						if(facebook_id != null && !facebook_id.equals("") && contact_id > 0) {
							contact_image = createBitmapFromURL("https://graph.facebook.com/" + facebook_id + "/picture?type=large");
							
							if(contact_image != null) {
								mApp.changePhoto(contact_id, contact_image);
								contact_image.recycle();
							}
						}
						
					}
				}
				
				mApp.finishDBTransaction();
				
				result = true;
				
				// The photo file scan runs whether or not rows were imported; only the returned
				// flag differs.
				try{
					importPhotosFromUpgradePrompt();
				} catch(Exception e){}
			} else {
				try{
					importPhotosFromUpgradePrompt();
				} catch(Exception e){}
				
				result = false;
			}
			
			return Boolean.valueOf(result);
		}
		
		/**
		 * After a 5 s pause, looks in the UpcomingEX folder of external storage for each contact's
		 * photo, named by MyApp.formatYYYYMMDD of the date, an underscore, the name's hashCode and
		 * the extension. .jpg is tried before .png, and the first file that decodes is used.
		 */
		protected void importPhotosFromUpgradePrompt() {
			try{
				Thread.sleep(5000);//wait 5 seconds before starting
			} catch(Exception e){}
			
			List<Contact> contacts = mApp.getContacts("days_left");
			if(contacts != null && contacts.size() > 0){
				Context context = getApplicationContext();
				Bitmap bitmap;
				
				final String[] file_extensions = new String[] {".jpg", ".png"};
				String file_path, import_path;
				File import_file;
				final String path = Environment.getExternalStorageDirectory().toString() + File.separator + "UpcomingEX";
				
				for(Contact contact : contacts){
					if(contact != null){
						try{
							for(String ext : file_extensions){
								try{
									// String.hashCode can be negative, so the name part may start
									// with a minus sign.
									import_path = MyApp.formatYYYYMMDD(contact.getBirthday()) + "_" + contact.getName().hashCode() + ext;
									file_path = path + File.separator + import_path;
									import_file = new File(file_path);
									
									if (import_file != null && import_file.exists()) {
										bitmap = createBitmapFromFile(import_file);
										if(bitmap != null){
											mApp.changePhoto(contact, bitmap, context);
											bitmap.recycle();
											break;//extension matched, don't continue with other extensions
										}
									}
								} catch(Exception e){}
							}
						} catch(Exception e){}
					}
				}
			}
		}
		
		@Override
		protected void onPreExecute(){
			mProgressDialog = ProgressDialog.show(MainActivity.this, MainActivity.this.getString(R.string.pleaseWait), MainActivity.this.getString(R.string.importing_entries), true);
		}
		
		@Override
		protected void onPostExecute(Boolean response) {
			UI.closeDialog(mProgressDialog);
			
			// false means the dialog gave no rows or no checkmarks and shows a hint; true reloads
			// the list from the top.
			if (response.booleanValue()) {
				reloadContacts(false);
			} else {
				Toast.makeText(MainActivity.this, getString(R.string.pleaseEnterImportData), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The screen stays on for as long as this activity's window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//prevent the screen from dimming
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		//Set layout
		setContentView(R.layout.main);
		
		mApp = MyApp.getInstance();
		mPhotoCache = new MemoryCache();
		// Five pool threads; extra PhotoLoader jobs wait in the pool's queue.
		mExecutorService = Executors.newFixedThreadPool(5);
		// "EEEE" formats the full weekday name in the default locale for the details dialog.
		mWeekDayFormatter = new SimpleDateFormat("EEEE", Locale.getDefault());
		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mSubMenu = findViewById(R.id.sub_menu);
		
		final Button subMenuGifts = (Button) findViewById(R.id.sub_menu_gifts);
		// When the default language is German (ISO 639-2 "deu"), the gifts button becomes a
		// letters button that opens a store page; other languages get the gift search.
		if(hasGermanLanguage()) {
			subMenuGifts.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_sub_letters, 0, 0);
			subMenuGifts.setText("Briefe");
			subMenuGifts.setOnClickListener(new View.OnClickListener(){
				
				public void onClick(View v) {
					MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=im.delight.letters")));//app-specific-link for letters
				}
				
			});
		} else {
			subMenuGifts.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					MyApp.findGifts(MainActivity.this);
				}
				
			});
		}
		
		findViewById(R.id.sub_menu_search).setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
					MainActivity.this.toggleSearchForm();
			}

		});
		
		findViewById(R.id.sub_menu_sync).setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, SyncOverview.class);
				
				if(mContacts != null) {
					// Lists of up to 500 entries travel as a parcelable extra; larger ones go to
					// SyncOverview through its static supplyContacts and the intent carries no
					// list.
					if(mContacts.size() <= 500) {
						intent.putParcelableArrayListExtra("extra_contact_list", mContacts);
					} else {
						SyncOverview.supplyContacts(mContacts);
					}
				}
				
				MainActivity.this.startActivity(intent);
			}
			
		});
		
		mFilterContainer = findViewById(R.id.filter_container);
		mFilterText = (EditText)findViewById(R.id.filter_text);
		findViewById(R.id.filter_quit).setOnClickListener(mFilterQuitClick);
		
		// Restores the fields saved in onSaveInstanceState; on a fresh start only the empty list
		// is created and the other fields keep their defaults (−1, null, 0).
		if(savedInstanceState != null) {
			//restore the previous state
			mContacts = savedInstanceState.getParcelableArrayList("mContacts");
			mLastRefresh = savedInstanceState.getLong("mLastRefresh", 0);
			mCurrentContactToGetPhotoFor = savedInstanceState.getInt("mCurrentContactToGetPhotoFor", -1);
			mCurrentContactToMerge = savedInstanceState.getParcelable("mCurrentContactToMerge");
			mEventTypeForCurrentAction = savedInstanceState.getInt("mEventTypeForCurrentAction", 0);
			mEventLabelForCurrentAction = savedInstanceState.getString("mEventLabelForCurrentAction");
		} else {
			//start the default state
			mContacts = new ArrayList<Contact>();
		}
		
		// Must run before the adapter's first notifyDataSetChanged, which reads mShowPastEvents
		// and mEventsPerPage.
		refreshListSettings();
		
		// On a fresh start the adapter begins empty; mLastRefresh is 0, so onResume loads the
		// list.
		mAdapter = new ContactAdapter(this, R.layout.row, mContacts);
		setListAdapter(mAdapter);
		
		mAdapter.notifyDataSetChanged();
		
		getListView().setOnItemClickListener(listItemClick);
		
		getListView().setOnScrollListener(new OnScrollListener(){
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A fling sets the flag that makes photo loaders wait 200 ms before loading, and any
				// other state clears it.
				if(scrollState == OnScrollListener.SCROLL_STATE_FLING){
					mIsFlinging = true;
				} else {
					mIsFlinging = false;
				}
				
				// Runs only when the scroll state changes, not on every scroll step. Example with
				// 2 past events: while the first visible row is 0, 1 or 2 and the end of the list
				// is off screen, the sub-menu slides in; scrolling further or reaching the end
				// hides it.
				if(view.getFirstVisiblePosition() <= mAdapter.getPastEvents() && view.getLastVisiblePosition() + 1 < view.getCount()){
					//show the sub menu near the top of the list as long as the end of the list is not visible
					setShowSubMenu(true);
				}else{
					setShowSubMenu(false);
				}
			}
		});
		
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
	}
	
	/**
	 * Reads the list preferences; called from onCreate and, for the REFRESH intent mode, just
	 * before a reload.
	 */
	private void refreshListSettings() {
		mShowPhotos = mPrefs.getBoolean("show_photos", true);
		mEventsPerPage = getResources().getInteger(R.integer.events_per_page);
		mShowPastEvents = mPrefs.getBoolean("show_past_events", false);
	}
	
	/**
	 * Slides the sub-menu by its own height: showing moves it up from one height below into place,
	 * hiding moves it down by one height. Its visibility only changes when the 400 ms animation
	 * ends.
	 */
	private void setShowSubMenu(final boolean visible){
		if(mSubMenuVisible != visible){
			mSubMenuVisible = visible;
			
			TranslateAnimation animation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, visible ? 1.0f : 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, visible ? 0.0f : 1.0f
			);
			animation.setDuration(400);
            animation.setAnimationListener(new AnimationListener(){
            	public void onAnimationEnd(Animation animation){
            		mSubMenu.setVisibility(visible ? View.VISIBLE : View.GONE);
            	}
            	
            	public void onAnimationRepeat(Animation animation) { }
            	public void onAnimationStart(Animation animation) { }
            });
			mSubMenu.startAnimation(animation);
		}
	}
	
	/**
	 * The refresh time is stamped before the asynchronous load starts, so a resume within the next
	 * hour does not start another load; the sort key defaults to days_left.
	 */
	public void reloadContacts(boolean preserveListPosition) {
		mLastRefresh = System.currentTimeMillis();
		
		String sortBy = mPrefs.getString("sort_by", "days_left");
		
		mContactsLoader = new ContactsLoader(sortBy, preserveListPosition);
		mContactsLoader.execute();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Item IDs (second argument) are what onContextItemSelected dispatches on: 0 edit, 1
		// delete, 2 cancel, 3 change picture, 4 open contact, 5 rename, 6 merge, 7 reminder
		// toggle; the third argument only orders them. Entries with ID "TEXTFILE_NO_ID" get rename
		// and merge, phone book entries get open contact.
		if (v.getId() == getListView().getId()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// info.position is a displayed position; the adapter's getItem maps it past the
			// repeated past-event rows.
			Contact o = (Contact) getListAdapter().getItem(info.position);
			
			if(o != null) {
				menu.setHeaderTitle(o.getName());
				menu.add(0, 0, 0, getString(R.string.edit));
				menu.add(0, 3, 2, getString(R.string.changePicture));
				
				if(o.getID().equals("TEXTFILE_NO_ID")) {
					menu.add(0, 5, 1, getString(R.string.change_name));
					menu.add(0, 6, 3, getString(R.string.merge_with_contact));
					menu.add(0, 7, 4, getString(o.isMuted() ? R.string.reminder_on : R.string.reminder_off));
					menu.add(0, 1, 5, getString(R.string.delete));
					menu.add(0, 2, 6, getString(R.string.cancel));
				} else {
					menu.add(0, 4, 1, getString(R.string.open_contact));
					menu.add(0, 7, 3, getString(o.isMuted() ? R.string.reminder_on : R.string.reminder_off));
					menu.add(0, 1, 4, getString(R.string.delete));
					menu.add(0, 2, 5, getString(R.string.cancel));
				}
			}
		}
	}
	
	/**
	 * Shows a date picker dialog that starts at the contact's date, or at 1980 with today's month
	 * and day when the date is invalid. On confirm the date is formatted by MyApp.formatYYYYMMDD,
	 * with year 1900 if the no-year box is checked, and handed to onSuccess.
	 */
	private void askForDate(String windowTitle, final Contact contact, int submitTextRes, final OnDateInputListener onSuccess) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(windowTitle);

		View inputDialog = View.inflate(this, R.layout.ask_for_date, null);
		final DatePicker inputBirthday = (DatePicker) inputDialog.findViewById(R.id.inputBirthday);
		final CheckBox inputNoYear = (CheckBox) inputDialog.findViewById(R.id.inputNoYear);

		// 1900 is the no-year marker, so such dates open with the box checked and the year field
		// hidden.
		inputNoYear.setChecked(contact != null && contact.getBirthdayYear() == 1900);
		UI.setDatePickerYearVisible(inputBirthday, !inputNoYear.isChecked());
		
		inputNoYear.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				UI.setDatePickerYearVisible(inputBirthday, !isChecked);
			}
		});

		final Calendar today = new GregorianCalendar();
		inputBirthday.setVisibility(View.VISIBLE);

		// With a null contact, contact.isInvalid() throws and the catch applies the same 1980
		// default.
		try {
			if(contact.isInvalid()){
				inputBirthday.init(1980, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), null);
			} else {
				inputBirthday.init(contact.getBirthdayYear(), contact.getBirthdayMonth(), contact.getBirthdayDay(), null);
			}
		} catch (Exception e) {
			try {
				inputBirthday.init(1980, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), null);
			} catch(Exception ex) {
			}
		}
		builder.setView(inputDialog);

		builder.setPositiveButton(submitTextRes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				boolean withoutYear = (inputNoYear != null && inputNoYear.isChecked());

				// clearFocus before reading makes the picker take a value still being typed into
				// one of its fields.
				inputBirthday.clearFocus();
				String birthdayStr = MyApp.formatYYYYMMDD(withoutYear ? 1900 : inputBirthday.getYear(), inputBirthday.getMonth(), inputBirthday.getDayOfMonth());
				
				onSuccess.run(birthdayStr);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		mAlertDialog = builder.show();
	}
	
	/**
	 * Name input dialog: a prefilled name gets the cursor at its end, and the untrimmed text is
	 * handed to onSuccess.
	 */
	private void askForName(int windowTitleRes, String defaultName, int submitTextRes, final OnNameInputListener onSuccess) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(windowTitleRes);
		
		View inputDialog = View.inflate(this, R.layout.ask_for_name_dialog, null);
		final EditText inputContactName = (EditText) inputDialog.findViewById(R.id.inputContactName);
		if(defaultName != null) {
			inputContactName.setText(defaultName);
			inputContactName.setSelection(inputContactName.getText().length());
		} else {
			inputContactName.setText("");
		}
		
		UI.setKeyboardVisibility(this, inputContactName, true);
		
		builder.setView(inputDialog);

		builder.setPositiveButton(submitTextRes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onSuccess.run(inputContactName.getText().toString());
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		mAlertDialog = builder.show();
	}
	
	/**
	 * Lets the user choose birthday, anniversary or custom. Custom opens a second dialog for the
	 * label, prefilled from contact when one is given; the fixed types pass an empty label to
	 * onSuccess.
	 */
	private void askForType(int typeTitleRes, final int customLabelTitleRes, final int saveOrContinueRes, final Contact contact, final OnTypeInputListener onSuccess) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(typeTitleRes);
		
		CharSequence[] typeList = new CharSequence[] {getString(R.string.type_birthday), getString(R.string.type_anniversary), getString(R.string.type_custom)};
		builder.setItems(typeList, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int item){
				if(item == 0){
					onSuccess.run(Contact.TYPE_BIRTHDAY, "");
				} else if(item == 1) {
					onSuccess.run(Contact.TYPE_ANNIVERSARY, "");
				} else{
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle(customLabelTitleRes);
					
					View inputDialog = View.inflate(MainActivity.this, R.layout.ask_for_custom_label, null);
					final EditText inputCustomLabel = (EditText) inputDialog.findViewById(R.id.input);
					
					// With a null contact the call throws and the field starts empty.
					try{ inputCustomLabel.setText(contact.getCustomLabel() == null ? "" : contact.getCustomLabel()); }
					catch(Exception e){ inputCustomLabel.setText(""); }
					
					UI.setKeyboardVisibility(MainActivity.this, inputCustomLabel, true);
					builder.setView(inputDialog);
					builder.setPositiveButton(saveOrContinueRes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							onSuccess.run(Contact.TYPE_CUSTOM, inputCustomLabel.getText().toString());
						}
					});
					builder.setNegativeButton(R.string.cancel, null);
					mAlertDialog = builder.show();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		mAlertDialog = builder.show();
	}
	
	/**
	 * Callbacks for the dialog helpers; each runs only when the positive button or a list item is
	 * chosen, not on cancel.
	 */
	public interface OnDateInputListener {
		public void run(String dateStr);
	}
	
	public interface OnNameInputListener {
		public void run(String name);
	}
	
	public interface OnTypeInputListener {
		public void run(int eventTypeInternalID, String customLabel);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The IDs compared below must match those added in onCreateContextMenu; the contact is
		// fetched again from the displayed position.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final int menuItemIndex = item.getItemId();
		final Contact o = (Contact) getListAdapter().getItem(info.position);
		
		if(o != null) {
			if(menuItemIndex == 1) {
				//delete date
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.delete);
				builder.setMessage(R.string.sure_to_delete);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id) {
						// App-stored entries are deleted through MyApp. Phone book entries lose
						// the event rows that match mime type, raw contact, event type and the
						// stored raw date string, in every raw contact returned by
						// getRawContactIDs.
						if(o.getID().equals("TEXTFILE_NO_ID")){
							mApp.deleteContact(o);
						} else {
							// Converts the app's event type to the ContactsContract event type
							// used in the selection.
							int useContactEventType = Contact.EventType.internalToAndroid(o.getType());
							
							try {
								List<Long> rawContactIDs = getRawContactIDs(o.getID(), false);
								for(Long rawContactID : rawContactIDs) {
									if(rawContactID != null) {
										String where = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Event.TYPE + " = ? AND " + ContactsContract.CommonDataKinds.Event.START_DATE + " = ?";
										String[] selection = new String[] { ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, String.valueOf(rawContactID), String.valueOf(useContactEventType), o.getRawBirthdayString() };
									    getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where, selection);
									}
								}
							} catch (Exception e) {}
						}

						// The entry is taken out of the adapter directly; no reload follows.
						mAdapter.remove(o);
						mAdapter.notifyDataSetChanged();

						Toast.makeText(getApplicationContext(), getString(R.string.birthdayDeleted), Toast.LENGTH_SHORT).show();
					}
				});
				builder.setNegativeButton(R.string.no, null);
				mAlertDialog = builder.show();
			} else if(menuItemIndex == 0) {
				//edit got pressed
				askForDate(o.getName(), o, R.string.mode_edit, new OnDateInputListener() {

					public void run(String birthdayStr) {
						// App-stored entries are changed through MyApp; for phone book entries
						// START_DATE is replaced in each event row found by the same selection the
						// delete uses.
						if (o.getID().equals("TEXTFILE_NO_ID")){
							mApp.changeDate(o, birthdayStr, null);
							updateContactInList(o, null, birthdayStr, null, null);
							
							Toast.makeText(getApplicationContext(), R.string.changes_saved, Toast.LENGTH_LONG).show();
						} else {
							int useContactEventType = Contact.EventType.internalToAndroid(o.getType());
							
							List<Long> rawContactIDs = getRawContactIDs(o.getID(), false);
							boolean rawContactUpdateSuccess = false;
							for(Long rawContactID : rawContactIDs) {
								if(rawContactID != null) {
									String where = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Event.TYPE + " = ? AND " + ContactsContract.CommonDataKinds.Event.START_DATE + " = ?";
									String[] selection = new String[] { ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, String.valueOf(rawContactID), String.valueOf(useContactEventType), o.getRawBirthdayString() };
									
									ContentValues values = new ContentValues();
									values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
									values.put(ContactsContract.CommonDataKinds.Event.START_DATE, birthdayStr);
									
									getContentResolver().update(ContactsContract.Data.CONTENT_URI, values, where, selection);
									
									// Becomes true as soon as one non-null raw contact ID is
									// visited; the row count returned by update is not consulted.
									rawContactUpdateSuccess = true;
								}
							}
							
							if(!rawContactUpdateSuccess) {
								Toast.makeText(getApplicationContext(), getString(R.string.could_not_add_to_contact), Toast.LENGTH_LONG).show();
							} else {
								// updateContactInList changes the object in mContacts and re-sorts
								// it without reloading from the provider.
								updateContactInList(o, null, birthdayStr, null, null);
								
								Toast.makeText(getApplicationContext(), R.string.changes_saved, Toast.LENGTH_LONG).show();
							}
						}
					}
				});
			} else if(menuItemIndex == 3) {
				//change picture
				final CharSequence[] pictureModeList = new CharSequence[] {getString(R.string.pick_from_gallery), getString(R.string.pick_predefined_image), getString(R.string.delete_image)};
				// Three choices: index 0 picks from the gallery, 1 uses a built-in image, 2
				// removes the photo.
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(R.string.changePicture);
				builder.setItems(pictureModeList, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	if(which == 0) {
						    // ask for photo from gallery
				    		int contactPos = mContacts.indexOf(o);
							// The position in mContacts, not in the adapter, is stored; −1 means
							// the contact is not in mContacts and nothing is opened.
							if(contactPos > -1) {
				        		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
								
					    		//we have to determine which contact are we saving the photo
				    			mCurrentContactToGetPhotoFor = contactPos;//save the number so that we can restore the photo when coming back
								
								intent.setType("image/*");
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
								
					    		// open gallery
					    		try {
					    			startActivityForResult(intent, IMAGE_PICKER_ID);
					    		} catch (Exception e) {
									Toast.makeText(MainActivity.this, getString(R.string.contacts_app_not_found), Toast.LENGTH_LONG).show();
								}
							}
				    	} else if(which == 1) {
				    		// ask for predefined photo
				    		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				    		builder.setTitle(R.string.pick_predefined_image);
				    		// Indexes 0 to 6 of the default_images array map to raw resources by
				    		// name, so that array's order must match this switch; any other index
				    		// leaves the URI null and nothing happens.
				    		builder.setItems(R.array.default_images, new DialogInterface.OnClickListener(){
				    			public void onClick(DialogInterface dialogInterface, int which){//which = description array index
									Uri newPhotoUri = null;
									String iconBaseURI = "android.resource://im.delight.birthdays/raw/";
									
				    				switch(which){
				    					case 0:
				    						newPhotoUri = Uri.parse(iconBaseURI + "birthday_1");
				    						break;
				    					case 1:
				    						newPhotoUri = Uri.parse(iconBaseURI + "birthday_2");
				    						break;
				    					case 2:
				    						newPhotoUri = Uri.parse(iconBaseURI + "jubilee_1");
				    						break;
				    					case 3:
				    						newPhotoUri = Uri.parse(iconBaseURI + "love_1");
				    						break;
				    					case 4:
				    						newPhotoUri = Uri.parse(iconBaseURI + "wedding_1");
					    					break;
				    					case 5:
				    						newPhotoUri = Uri.parse(iconBaseURI + "death_1");
				    						break;
				    					case 6:
				    						newPhotoUri = Uri.parse(iconBaseURI + "death_2");
				    						break;
				    				}
				    				
									if(newPhotoUri != null){
										mImageLoadTask = new ImageLoadTask(o, MainActivity.this);
										mImageLoadTask.execute(newPhotoUri);
									}
			                    }
				    		});
				    		builder.setNeutralButton(R.string.cancel, null);
				    		mAlertDialog = builder.show();
				    	} else {
				    		// just don't use any image
				    		mApp.changePhoto(o, null, MainActivity.this);
				        	// Removing the photo runs on the main thread, unlike the other two
				        	// choices, which go through ImageLoadTask; the cached bitmap is
				        	// dropped before the reload.
				        	removeFromCache(o);
				        	reloadContacts(true);
				    	}
				    }
				});
				builder.setNeutralButton(R.string.cancel, null);
				mAlertDialog = builder.show();
			} else if(menuItemIndex == 4) {
				//open contact in phonebook
				if(!o.getID().equals("TEXTFILE_NO_ID")) {
					// Only phone book entries have a lookup ID; the contact is opened through
					// CONTENT_LOOKUP_URI with it.
					Uri lookThisContactUp = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, o.getLookupID());
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(lookThisContactUp);
					startActivity(i);
				}
			} else if(menuItemIndex == 5) {
				//rename contact
				if(o.getID().equals("TEXTFILE_NO_ID")) {
					// The current name is passed through CommonSubstrings.removeIn before
					// prefilling; the new name is trimmed and the whole list reloads.
					askForName(R.string.change_name, CommonSubstrings.getInstance().removeIn(o.getName()), R.string.save, new OnNameInputListener() {
						
						public void run(String name) {
							mApp.changeName(o, name.trim());
							reloadContacts(true);
						}
					});
				}
			} else if(menuItemIndex == 6) {
				//merge with contact
				if(o.getID().equals("TEXTFILE_NO_ID")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.merge_with_contact);
					builder.setMessage(R.string.merge_explanation);
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id) {
							// Stored in a field because the picked contact arrives later, in
							// onActivityResult under MERGE_PICKER_ID.
							mCurrentContactToMerge = o;
							
							Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
							try {
								MainActivity.this.startActivityForResult(contactPickerIntent, MERGE_PICKER_ID);
							} catch (Exception e) {
								Toast.makeText(MainActivity.this, getString(R.string.contacts_app_not_found), Toast.LENGTH_LONG).show();
							}
						}
					});
					builder.setNegativeButton(R.string.no, null);
					mAlertDialog = builder.show();
				}
			} else if(menuItemIndex == 7) {
				//toggle contact reminders
				final boolean newMuteStatus = !o.isMuted();
				// Muting changes the entry in place without a reload; the toast names the state
				// after the change.
				mApp.setContactMuted(o, newMuteStatus);
				updateContactInList(o, null, null, newMuteStatus, null);
				
				Toast.makeText(MainActivity.this, getString(newMuteStatus ? R.string.reminder_turned_off : R.string.reminder_turned_on), Toast.LENGTH_SHORT).show();
			}
		}
		
		return true;
	}
	
	/**
	 * Update the data of the contact in the active ListView after it has been changed in any other way
	 * @param contactToChange
	 * @param newName Specify null if not planning to change
	 * @param newBirthdayStr Specify null if not planning to change
	 * @param newMuteStatus Specify null if not planning to change
	 * @param newCustomLabel Specify null if not planning to change
	 */
	protected void updateContactInList(Contact contactToChange, String newName, String newBirthdayStr, Boolean newMuteStatus, String newCustomLabel) {
		// Applies only the non-null changes to the entry at the contact's index, then re-sorts by
		// the sort_by preference (days_left, name or age; any other value keeps the order) and
		// refreshes the adapter. A contact not found in mContacts changes nothing.
		int updatePos = mContacts.indexOf(contactToChange);
		
		if(updatePos != -1) {
			if(newName != null)
				mContacts.get(updatePos).setName(newName);
			if(newBirthdayStr != null) {
				// The parsed Date and the raw string are set together, because delete and edit
				// select provider rows by the raw string.
				Date birthday = MyApp.dateFromYYYYMMDDString(newBirthdayStr);
				mContacts.get(updatePos).setBirthday(birthday);
				mContacts.get(updatePos).setRawBirthdayString(newBirthdayStr);
			}
			if(newMuteStatus != null)
				mContacts.get(updatePos).setMuted(newMuteStatus.booleanValue());
			// A new label is only applied to custom-type entries.
			if(newCustomLabel != null && contactToChange.getType() == Contact.TYPE_CUSTOM)
				mContacts.get(updatePos).setCustomLabel(newCustomLabel);
			
			String sortBy = mPrefs.getString("sort_by", "days_left");
			
			if(sortBy.equals("days_left"))
				Collections.sort(mContacts, Contact.sortByDaysLeft);
			else if(sortBy.equals("name"))
				Collections.sort(mContacts, Contact.sortByName);
			else if(sortBy.equals("age"))
				Collections.sort(mContacts, Contact.sortByAge);
			
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Example: last refresh 90 minutes ago is older than 3,600,000 ms, so the list reloads and
		// ContactsLoader handles the intent data when done; after 30 minutes no reload happens and
		// the intent data is handled here.
		if(mLastRefresh < System.currentTimeMillis() - ACTIVITY_REFRESH_INTERVAL) {
			reloadContacts(false);
		} else {
			checkForIncomingData(getIntent());//just to double-check + this is required on first startup (a new Intent isn't received when starting the app from the home screen, so the previous one will have to be loaded)
		}
		
		// Shows the sub-menu again on every return to the activity.
		setShowSubMenu(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}
	
	@TargetApi(11)
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		
		// Both menu actions go through openMenuItem, which checkForIncomingData also uses for the
		// onOpenMenuItem extra.
		if (id == R.id.mode_add) {
			openMenuItem(id);
		} else if (id == R.id.mode_preferences) {
			openMenuItem(id);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	/**
	 * Collects the contact's lookup key from every Data row that belongs to it, so the same key
	 * can appear once per data row.
	 */
	private List<String> getLookupContactIDs(String contact_id) {
		List<String> lookupContactIDs = new LinkedList<String>();
		
	    String[] projection = new String[] {ContactsContract.Contacts.LOOKUP_KEY};
	    String[] selection = new String[] {contact_id};
	    Cursor c = getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, ContactsContract.Data.CONTACT_ID + " = ?", selection, null);
	    
	    try {
	         while(c.moveToNext()) {
	              lookupContactIDs.add(c.getString(0));
	         }
	    } finally {
	         c.close();
	    }
	    
	    return lookupContactIDs;
	}
	
	/**
	 * Returns IDs of the contact's raw contacts that are not deleted and, on API 11+, not
	 * read-only. With returnOnlyOne it keeps the first row's ID unless a com.google account row
	 * appears, which is then returned alone. Example: rows (5, other account), (9, com.google)
	 * give [9]; without returnOnlyOne they give [5, 9].
	 */
	@TargetApi(11)
	private List<Long> getRawContactIDs(String contact_id, boolean returnOnlyOne) {
		List<Long> rawContactIDs = new LinkedList<Long>();
		
	    String[] projection = new String[] {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_TYPE};
	    String where;
	    if(Build.VERSION.SDK_INT >= 11)
	    	where = ContactsContract.RawContacts.CONTACT_ID + " = ? AND " + ContactsContract.RawContacts.DELETED + " != 1 AND " + ContactsContract.RawContacts.RAW_CONTACT_IS_READ_ONLY + " != 1";
	    else
	    	where = ContactsContract.RawContacts.CONTACT_ID + " = ? AND " + ContactsContract.RawContacts.DELETED + " != 1";//below API level 11 there is no such column
	    String[] selection = new String[] {contact_id};
	    Cursor c = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, where, selection, null);
	    
	    try {
	         while(c.moveToNext()) {
	        	 String account_type = c.getString(1);
	        	 if(account_type != null && account_type.equals("com.google") && returnOnlyOne) {//prefer the Google raw contact if only one is requested
	        		 rawContactIDs.clear();
					 rawContactIDs.add(c.getLong(0));
					 return rawContactIDs;
	        	 }
	        	 
	        	 if(!returnOnlyOne || rawContactIDs.size() == 0) {
		        	 //add every ID unless only one is requested
		        	 rawContactIDs.add(c.getLong(0));
		         }
	         }
	    } finally {
	         c.close();
	    }
	    
	    return rawContactIDs;
	}
	
	/**
	 * Removes the mode extra before acting on it, so the repeated calls from onResume, onNewIntent
	 * and ContactsLoader act on each mode only once. Without a mode, an onOpenMenuItem extra opens
	 * that menu action.
	 */
	protected void checkForIncomingData(Intent i) {
		final String mode = i.getStringExtra(MainActivity.EXTRA_MODE);
		final int onOpenMenuItem = i.getIntExtra("onOpenMenuItem", -1);
		
		if(mode != null) {
			if(mode.equals("BACKUP_EXPORT")) {
				i.removeExtra(MainActivity.EXTRA_MODE);
				
				// show the result of the export operation to the user
				String resultMessage = i.getStringExtra("resultMessage");
				if(resultMessage != null) {
					Toast.makeText(this, resultMessage, Toast.LENGTH_LONG).show();
				}
			} else if(mode.equals("REFRESH")) {
				i.removeExtra(MainActivity.EXTRA_MODE);
				
				// refresh the list and its settings
				refreshListSettings();
				reloadContacts(false);
			} else if(mode.equals("RESTART")) {
				i.removeExtra(MainActivity.EXTRA_MODE);

				UI.restartActivity(this);
			} else if(mode.equals("BACKUP_IMPORT")) {
				i.removeExtra(MainActivity.EXTRA_MODE);
				
				String resultMessage = i.getStringExtra("resultMessage");
				final String importData = i.getStringExtra("importData");
				final boolean importIsFacebook = i.getBooleanExtra(EXTRA_IMPORT_IS_FACEBOOK, false);
				
				if(importData == null) {
					// show the failure message of the import operation
					if(resultMessage != null) {
						Toast.makeText(this, resultMessage, Toast.LENGTH_LONG).show();
					}
				} else if(!importData.equals("")) {
					// store identifiers of all existing contacts for comparison with the new data
					int nContacts = mContacts.size();
					// Existing entries are keyed as name plus formatted date; an imported row
					// whose SyncEncoder.getRowHash is already in this list starts unchecked.
					List<String> existingEntries = new ArrayList<String>(nContacts);
					String entryHash;
					for(int k=0; k<nContacts; k++) {
						entryHash = mContacts.get(k).getName() + MyApp.formatYYYYMMDD(mContacts.get(k).getBirthday());
						existingEntries.add(entryHash);
					}
					
					// decode the given data into a list of rows
					final List<SyncEncoder.Row> importedContacts = SyncEncoder.decode(importData);
					int importedContactsCount = importedContacts.size();
					
					if(importedContactsCount == 0) {
						Toast.makeText(this, getString(R.string.import_none_selected), Toast.LENGTH_LONG).show();
					} else {
						// The dialog writes selection changes into this array through the listener
						// below; ImportTask later reads it by the same index as importedContacts.
						final boolean[] checkMarks_Keys = new boolean[importedContactsCount];//selection changes are written directly into this array
						
						CharSequence[] checkMarks_Values = new CharSequence[importedContactsCount];
						
						// pre-select only the entries that don't exist yet
						SyncEncoder.Row importedContact;
						for(int k=0; k<importedContactsCount; k++) {
							importedContact = importedContacts.get(k);
							
							if(existingEntries.contains(SyncEncoder.getRowHash(importedContact.getName(), importedContact.getDateStr()))) {
								checkMarks_Keys[k] = false;
							} else {
								checkMarks_Keys[k] = true;
							}
							
							checkMarks_Values[k] = importedContact.getName();
						}
						
						AlertDialog.Builder selectEntriesPopup = new AlertDialog.Builder(this);
						selectEntriesPopup.setTitle(importIsFacebook ? R.string.sync_facebook : R.string.doImport);
						selectEntriesPopup.setMultiChoiceItems(checkMarks_Values, checkMarks_Keys, new DialogInterface.OnMultiChoiceClickListener() {
		                    public void onClick(DialogInterface dialog, int which, boolean yesNo) {
		                    	checkMarks_Keys[which] = yesNo;
		                    }
		                });
						selectEntriesPopup.setPositiveButton(R.string.importVerb, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int id) {
					        	mImportTask = new ImportTask(importedContacts, checkMarks_Keys);
					        	mImportTask.execute();
					        }
						});
						selectEntriesPopup.setNegativeButton(R.string.cancel, null);//nothing will happen, user can go back to MainActivity
						mAlertDialog = selectEntriesPopup.show();
					}
				} else {
					// An empty importData string means there were no entries; null means the
					// operation failed, and only its message is shown.
					Toast.makeText(this, getString(R.string.import_none_available), Toast.LENGTH_LONG).show();
				}
			}
		} else if(onOpenMenuItem != -1) {
			openMenuItem(onOpenMenuItem);
		}
	}
	
	private void openMenuItem(int id) {
		// Add flow: the type dialog, then a choice between picking a phone book contact (finished
		// in onActivityResult under CONTACT_PICKER_ID) and entering a name and date for an
		// app-stored entry.
		if (id == R.id.mode_add) {
			askForType(R.string.choose_type, R.string.type_custom, R.string.continueVerb, null, new OnTypeInputListener() {
				
				public void run(int eventTypeInternalID, String customLabel) {
					mEventTypeForCurrentAction = eventTypeInternalID;
					mEventLabelForCurrentAction = customLabel;
					
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle(R.string.caption_adding_mode);
					CharSequence[] typeList = new CharSequence[] {getString(R.string.adding_mode_contacts), getString(R.string.adding_mode_newentry)};
					builder.setItems(typeList, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int item){
							if(item == 0){
								//book selected
								Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
								try {
									MainActivity.this.startActivityForResult(contactPickerIntent, CONTACT_PICKER_ID);
								} catch (Exception e) {
									Toast.makeText(MainActivity.this, getString(R.string.contacts_app_not_found), Toast.LENGTH_LONG).show();
								}
							} else{
								//add selected
								askForName(R.string.mode_add, "", R.string.save, new OnNameInputListener() {
									
									public void run(final String name) {
										askForDate(getString(R.string.dateOfBirth), null, R.string.mode_add, new OnDateInputListener() {
											
											public void run(String birthdayStr) {
												// The empty first argument stores the entry without
												// a Facebook ID; the label defaults to an empty
												// string for the fixed types.
												mApp.addContact("", name.trim(), birthdayStr.trim(), mEventTypeForCurrentAction, mEventLabelForCurrentAction == null ? "" : mEventLabelForCurrentAction);
												reloadContacts(false);
											}
										});
									}
								});
							}
						}
					});
					builder.setNeutralButton(R.string.cancel, null);
					mAlertDialog = builder.show();
				}
			});
		} else if (id == R.id.mode_preferences) {
			startActivity(new Intent(this, PreferencesActivity.class));
		}
	}
	
	/**
	 * Shared by the filter's close button and by onBackPressed, which calls it with a null view.
	 */
	private View.OnClickListener mFilterQuitClick = new View.OnClickListener() {
		public void onClick(View v) {
			hideSearchForm();
		}
	};
	
	private TextWatcher mFilterWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Each change re-filters the adapter with the full current text.
			mAdapter.getFilter().filter(s);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void afterTextChanged(Editable s) {}
		
	};
	
	private AdapterView.OnItemClickListener listItemClick = new AdapterView.OnItemClickListener() {
		// Phone numbers and e-mail addresses of the last clicked contact, read by the nested
		// dialog listeners; both are null for app-stored entries.
		private CharSequence[] email;
		private CharSequence[] phone;
		
		// A click shows the details dialog, whose positive button opens an action list; an entry
		// with an invalid date only shows a toast with its raw stored string.
		public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
			final Contact clickedPerson = (Contact) getListAdapter().getItem(position);
			
			if(clickedPerson != null) {
				boolean showInvalidWarning = clickedPerson.isInvalid();
				
				if(showInvalidWarning) {
					String appendWrongFormat = " (" + clickedPerson.getRawBirthdayString() + ")";
					Toast.makeText(MainActivity.this, getString(R.string.tryOpeningInvalid) + appendWrongFormat, Toast.LENGTH_LONG).show();
				} else {
					// entries from the text file have no phone book data
					if(clickedPerson.getID().equals("TEXTFILE_NO_ID")) {
						phone = null;
						email = null;
					} else {
						phone = Social.getContactPhone(clickedPerson.getLookupID(), MainActivity.this);
						email = Social.getContactEmail(clickedPerson.getLookupID(), MainActivity.this);
					}
					
					AlertDialog.Builder resultPopup = new AlertDialog.Builder(MainActivity.this);
					resultPopup.setTitle(clickedPerson.getName());
					resultPopup.setPositiveButton(R.string.person_actions, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							AlertDialog.Builder actionChooser = new AlertDialog.Builder(MainActivity.this);
							
							CharSequence[] contactItems = MyApp.getContactOptions(phone, email, clickedPerson.getFacebookID(), getApplicationContext());
							
							// gifts, note, contact options and editing
							final CharSequence[] actionItems = new CharSequence[contactItems.length + 3];
							// Layout of actionItems: [0] gifts, [1] note, then the contact
							// options, with edit last. Example: two contact options give 5
							// entries, with edit at index 4.
							actionItems[0] = getString(R.string.buyVerb);
							actionItems[1] = getString((mApp.getCustomNote(clickedPerson) != null && !mApp.getCustomNote(clickedPerson).equals("")) ? R.string.change_note : R.string.save_note);
							for(int w = 0; w < contactItems.length; w++) {
								actionItems[w + 2] = contactItems[w];
							}
							actionItems[actionItems.length - 1] = getString(R.string.edit_entry);
							
							actionChooser.setTitle(R.string.person_actions);
							actionChooser.setItems(actionItems, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if(which < actionItems.length) {
										String congratulationText = Boilerplates.getCongratulationText(MainActivity.this, mPrefs, clickedPerson);
										
										// Actions are matched by label text, so the labels from
										// MyApp.getContactOptions must equal the strings compared
										// here.
										if(actionItems[which].equals(getString(R.string.buyVerb))) {
											MyApp.findGifts(MainActivity.this);
										} else if(actionItems[which].equals(getString(R.string.save_note)) || actionItems[which].equals(getString(R.string.change_note))) {
											View inputNote = View.inflate(MainActivity.this, R.layout.ask_for_note_dialog, null);
											final EditText inputCustomNote = (EditText) inputNote.findViewById(R.id.inputCustomNote);
											inputCustomNote.setText(mApp.getCustomNote(clickedPerson) == null ? "" : mApp.getCustomNote(clickedPerson));
											inputCustomNote.setSelection(inputCustomNote.getText().length());
											UI.setKeyboardVisibility(MainActivity.this, inputCustomNote, true);
											
											AlertDialog.Builder showNote = new AlertDialog.Builder(MainActivity.this);
											showNote.setTitle(clickedPerson.getName());
											showNote.setView(inputNote);
											showNote.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													UI.setKeyboardVisibility(MainActivity.this, inputCustomNote, false);
													mApp.setCustomNote(clickedPerson, inputCustomNote.getText().toString());
												}
											});
											showNote.setNegativeButton(R.string.cancel, null);
											mAlertDialog = showNote.show();
										} else if(actionItems[which].equals(getString(R.string.callVerb))) {
											MyApp.getCallOptions(phone, MainActivity.this);
										} else if(actionItems[which].equals(getString(R.string.smsVerb))) {
											MyApp.getSMSOptions(phone, MainActivity.this, congratulationText);
										} else if(actionItems[which].equals(getString(R.string.emailVerb))) {
											String congratulationSubject = Boilerplates.getCongratulationSubject(MainActivity.this, mPrefs, clickedPerson);
											MyApp.getEmailOptions(email, MainActivity.this, congratulationText, congratulationSubject);
										} else if(actionItems[which].equals(getString(R.string.open_facebook_profile))) {
											Social.openFacebookProfile(MainActivity.this, clickedPerson.getFacebookID());
										} else if(actionItems[which].equals(getString(R.string.edit_entry))) {
											// Edit reopens the long-press menu on the clicked row
											// view.
											openContextMenu(v);
										}
									}
								}
							});
							actionChooser.setNeutralButton(R.string.cancel, null);
							mAlertDialog = actionChooser.show();
						}
					});
					resultPopup.setNegativeButton(R.string.cancel, null);
					// The message is the HTML from getEventDetailsHTML, rendered by Html.fromHtml.
					resultPopup.setMessage(Html.fromHtml(getEventDetailsHTML(clickedPerson)));
					mAlertDialog = resultPopup.show();
				}
			}
		}
	};
	
	private void toggleSearchForm() {
		if(mFilterContainer.getVisibility() == View.VISIBLE) {
			hideSearchForm();
		} else {
			showSearchForm();
		}
	}
	
	/**
	 * The watcher is attached while the form is open and removed again in hideSearchForm.
	 */
	private void showSearchForm() {
		try {
			mFilterText.addTextChangedListener(mFilterWatcher);
		} catch(Exception e){}
		mFilterContainer.setVisibility(View.VISIBLE);
		UI.setKeyboardVisibility(MainActivity.this, mFilterText, true);
	}
	
	private void hideSearchForm() {
		// Clearing the text and filtering with null restores the full list before the watcher is
		// removed.
		mFilterText.setText("");
		mAdapter.getFilter().filter(null);
		UI.setKeyboardVisibility(MainActivity.this, mFilterText, false);
		
		mFilterContainer.setVisibility(View.GONE);
		
		try {
			mFilterText.removeTextChangedListener(mFilterWatcher);
		} catch(Exception e){}
	}

	@Override
	public boolean onSearchRequested() {
		// The system search is not started; the search key only toggles the filter bar.
		toggleSearchForm();
		return false;
	}
	
	@Override
	protected void onNewIntent(Intent i) {
		// Without setIntent, later getIntent calls from onResume and ContactsLoader would still
		// return the old intent.
		setIntent(i);//store the new intent so that getIntent() returns the latest one
		checkForIncomingData(i);
	}

	/**
	 * Acts only on RESULT_OK. For contact picks the contact ID is the last path segment of the
	 * returned URI, and raw contact IDs are fetched both as a single preferred ID and as the full
	 * list before dispatching on the request code.
	 */
	@Override
	@TargetApi(11)
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK) {
			final Uri selectedPerson = (data == null ? null : data.getData());
			final String selectedContactID = (selectedPerson == null ? null : selectedPerson.getLastPathSegment());
			
			List<Long> rawContactIDs = null;
			if(selectedPerson != null) {
				rawContactIDs = getRawContactIDs(selectedContactID, true);
			}
			
			List<Long> allRawContactIDs = null;
			if(selectedPerson != null) {
				allRawContactIDs = getRawContactIDs(selectedContactID, false);
			}
			
			switch (requestCode) {
				case CONTACT_PICKER_ID:
					// contact has been picked
					
					final List<Long> singleRawContactIDs = rawContactIDs;
					// Without a usable raw contact no event can be stored, so only a toast is
					// shown.
					if(singleRawContactIDs == null || singleRawContactIDs.size() == 0) {
						Toast.makeText(getApplicationContext(), getString(R.string.could_not_add_to_contact), Toast.LENGTH_SHORT).show();
					} else {
						askForDate(getString(R.string.dateOfBirth), null, R.string.mode_add, new OnDateInputListener() {
							
							public void run(String birthdayStr) {
								// Inserts one Event row into the preferred raw contact, using the
								// type and label stored by the add flow.
								int useContactEventType = Contact.EventType.internalToAndroid(mEventTypeForCurrentAction);
								
								for(Long rawContactID : singleRawContactIDs) {
									if(rawContactID != null) {
										ContentValues values = new ContentValues();
										values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
										values.put(Data.RAW_CONTACT_ID, rawContactID);
										values.put(ContactsContract.CommonDataKinds.Event.TYPE, useContactEventType);
										values.put(ContactsContract.CommonDataKinds.Event.LABEL, mEventLabelForCurrentAction == null ? "" : mEventLabelForCurrentAction);
										values.put(ContactsContract.CommonDataKinds.Event.START_DATE, birthdayStr);
										getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
									}
								}
								
								reloadContacts(false);
							}
						});
					}
					break;
				case IMAGE_PICKER_ID:
					// image has been picked
					
					if(mCurrentContactToGetPhotoFor > -1) {//recover the last one selected
						// The stored index is used directly; it was saved with the instance state
						// in case the activity was recreated while the gallery was open.
						Contact o = mContacts.get(mCurrentContactToGetPhotoFor);
						if(o != null) {
							Uri selectedImage = (data == null ? null : data.getData());
							mImageLoadTask = new ImageLoadTask(o, MainActivity.this);
							mImageLoadTask.execute(selectedImage);
						}
					}
					break;
				case MERGE_PICKER_ID:
					// contact has been picked
					
					if(mCurrentContactToMerge != null && mCurrentContactToMerge.getID().equals("TEXTFILE_NO_ID")) {//only process this if this Contact is still eligible (just to make sure)
						// Merging writes the app entry's event into the picked phone book contact,
						// moves its photo path and Facebook ID, and then deletes the app entry.
						final List<Long> singleRawContactID_list = rawContactIDs;
						final List<Long> allRawContactIDs_list = allRawContactIDs;
						
						if(singleRawContactID_list == null || singleRawContactID_list.size() == 0 || allRawContactIDs_list == null || allRawContactIDs_list.size() == 0) {
							Toast.makeText(getApplicationContext(), getString(R.string.could_not_add_to_contact), Toast.LENGTH_SHORT).show();
						} else {
							String birthdayStr = MyApp.formatYYYYMMDD(mCurrentContactToMerge.getBirthday());
							int useContactEventType = Contact.EventType.internalToAndroid(mCurrentContactToMerge.getType());
							String useCustomLabel = mCurrentContactToMerge.getCustomLabel() == null ? "" : mCurrentContactToMerge.getCustomLabel();
							
							ContentValues values = new ContentValues();
							values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
							values.put(ContactsContract.CommonDataKinds.Event.TYPE, useContactEventType);
							values.put(ContactsContract.CommonDataKinds.Event.LABEL, useCustomLabel);
							values.put(ContactsContract.CommonDataKinds.Event.START_DATE, birthdayStr);
							int updatedRows = 0;
							// Existing events of the same type are overwritten in every raw
							// contact, with values carrying each raw contact ID in turn; only when
							// no row changed is a new event inserted into the preferred raw
							// contact.
							for(Long rawContactID : allRawContactIDs_list) {
								if(rawContactID != null) {
									String where = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Event.TYPE + " = ?";
									String[] selection = new String[] { ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, String.valueOf(rawContactID), String.valueOf(useContactEventType) };
									values.put(Data.RAW_CONTACT_ID, rawContactID);
									updatedRows += getContentResolver().update(ContactsContract.Data.CONTENT_URI, values, where, selection);
								}
							}
							if(updatedRows == 0) {//we have to manually insert into the first raw contact
								values.put(Data.RAW_CONTACT_ID, singleRawContactID_list.get(0));
								getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
							}
							
							// The photo path and Facebook ID are copied to each lookup key of the
							// picked contact, so MyApp keeps them for the phone book entry.
							List<String> lookupContactIDs = getLookupContactIDs(selectedContactID);
							
							//photo path (if present)
							if(mCurrentContactToMerge.getPhotoPath() != null && !mCurrentContactToMerge.getPhotoPath().equals("")) {
								for(String lookupContactID : lookupContactIDs) {
									mApp.changePhotoPathForPhoneContact(lookupContactID, mCurrentContactToMerge.getPhotoPath());
								}
							}
							
							//facebook id (if present)
							if(mCurrentContactToMerge.getFacebookID() != null && !mCurrentContactToMerge.getFacebookID().equals("")) {
								for(String lookupContactID : lookupContactIDs) {
									mApp.changeFacebookIDForPhoneContact(lookupContactID, mCurrentContactToMerge.getFacebookID());
								}
							}
							
							// The app entry is deleted only after the provider writes, then the
							// list reloads from the top.
							mApp.deleteContact(mCurrentContactToMerge);
							reloadContacts(false);
							
							Toast.makeText(this, getString(R.string.entry_merged), Toast.LENGTH_SHORT).show();
						}
					}
					break;
			}
		}
	}
}
