/*
 * Background service that rebuilds the home-screen widgets named in the appWidgetIDs extra, using
 * the layout given in the layout extra. onHandleIntent reads the show_photos preference into
 * mShowPhotos and then calls refresh. refresh fetches contacts with the days_left argument and
 * picks the row count, photo count, age column and detail mode from the layout. For each widget ID
 * it builds fresh RemoteViews: it clears the rows, fills them in list order with contacts that are
 * neither invalid nor muted, loads one photo per pair of rows, and sets a tap to open
 * MainActivity. highlightEvents colours a view's background when its event is zero or fewer days
 * away.
 */
package im.delight.birthdays;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import im.delight.birthdays.util.Contact;

import java.util.List;

public class WidgetRefresh extends IntentService {
	private SharedPreferences mPrefs;
	/**
	 * Stays true when preferences are unavailable; updatePhotos reads it to show or hide the photo
	 * views.
	 */
	private boolean mShowPhotos = true;

	public WidgetRefresh() {
		super("WidgetRefresh");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			if(mPrefs != null) {
				mShowPhotos = mPrefs.getBoolean("show_photos", true);
			}
			
			// A missing layout extra falls back to the 4x1 layout.
			refresh(intent.getIntArrayExtra("appWidgetIDs"), intent.getIntExtra("layout", R.layout.appwidget_4x1));
		}
	}
	
	/**
	 * Maps photo slots 0 to 3 onto the four photo views; any other number yields 0, which
	 * updatePhotos skips.
	 */
	protected static int photoNumberToResourceID(int number) {
		int id = 0;
		
		switch(number) {
			case 0:
				id = R.id.appWidgetPhoto1;
				break;
			case 1:
				id = R.id.appWidgetPhoto2;
				break;
			case 2:
				id = R.id.appWidgetPhoto3;
				break;
			case 3:
				id = R.id.appWidgetPhoto4;
				break;
		}
		
		return id;
	}
	
	protected void updatePhotos(final int nPhotosToShow, Bitmap[] photoToShow, RemoteViews rv) {
		try {
			// With photos off every slot is hidden; otherwise a slot with no loaded bitmap shows
			// the default drawable. An exception stops the remaining slots silently.
			for (int p = 0; p < nPhotosToShow; p++) {
				int photoResource = photoNumberToResourceID(p);
				
				if (photoResource != 0) {
					if(mShowPhotos) {
						if(photoToShow[p] == null) {
							rv.setImageViewResource(photoResource, R.drawable.default_photo);
						}
						else {
							rv.setImageViewBitmap(photoResource, photoToShow[p]);
						}
						
						rv.setViewVisibility(photoResource, View.VISIBLE);
					}
					else {
						rv.setViewVisibility(photoResource, View.GONE);
					}
				}
			}
		}
		catch(Exception e) {}
	}
	
	protected void refresh(int[] appWidgetIds, int layout) {
		int n = appWidgetIds.length;
		int appWidgetId;

		if (n > 0) {
			MyApp app = (MyApp) getApplication();

			List<Contact> contactList = app.getContacts("days_left");
			boolean doShowAgeColumn;
			boolean isDetailsView;
			int nEntriesToShow;
			int nPhotosToShow;
			
			// The layout decides rows, photos, whether age gets its own column, and detail mode;
			// any other layout, such as the text one, gets 4 rows, no photos and the age appended
			// to the name.
			if(layout == R.layout.appwidget_4x2) {
				nEntriesToShow = 8;
				nPhotosToShow = 4;
				doShowAgeColumn = true;
				isDetailsView = false;
			}
			else if(layout == R.layout.appwidget_4x1) {
				nEntriesToShow = 4;
				nPhotosToShow = 2;
				doShowAgeColumn = true;
				isDetailsView = false;
			}
			else if(layout == R.layout.appwidget_3x1) {
				nEntriesToShow = 4;
				nPhotosToShow = 1;
				doShowAgeColumn = true;
				isDetailsView = true;
			}
			else {
				nEntriesToShow = 4;
				nPhotosToShow = 0;
				doShowAgeColumn = false;
				isDetailsView = false;
			}
			
			Resources resources = getResources();
			// Holds the first entry's days count in the details layout; later entries are compared
			// with it.
			int firstPersonDetailDays = -1;
			
			for (int i = 0; i < n; i++) {
				appWidgetId = appWidgetIds[i];
				// Reset for each widget so counts do not carry over between IDs.
				int othersOnSameDay = 0;

				RemoteViews rv = new RemoteViews(getPackageName(), layout);
				// The host applies the update onto the views it shows, so every row is emptied
				// first and rows that no entry fills below stay empty.
				rv.setTextViewText(R.id.person1Date, "");
				for (int row = 1; row <= nEntriesToShow; row++) {
					for (String column : new String[] { "Name", "Age", "Days" }) {
						// Builds IDs such as person3Name by name; getIdentifier returns 0 when the
						// layout lacks that view.
						final int viewID = resources.getIdentifier("person" + row + column, "id", getPackageName());
						rv.setTextViewText(viewID, "");
						highlightTodaysEvents(rv, viewID, null);
					}
				}

				// rows 0-1 -> photo 0 -> R.id.appWidgetPhoto1 (0)
				// rows 2-3 -> photo 1 -> R.id.appWidgetPhoto2 (1)

				Bitmap[] photoToShow = new Bitmap[nPhotosToShow]; // NUMBER OF
																	// PHOTOS
				int layoutNumber = 0; // row 1 (0), row 2 (1), row 3 (2) etc.
				int nContacts = contactList.size();
				int days = 0;
				String othersText = "";

				// check all contacts
				for (int k = 0; k < nContacts; k++) {
					// Uses continue, not break, so the rest of the list is walked but nothing more
					// is placed once all rows are full.
					if (layoutNumber >= nEntriesToShow)
						continue; // ONLY SHOW X ENTRIES

					Contact eintrag = contactList.get(k);

					// skip invalid and muted entries
					if (eintrag.isInvalid() || eintrag.isMuted())	continue;
					
					int layoutNameID = 0;
					int layoutAgeID = 0;
					int layoutDaysID = 0;
					
					// In the details layout every entry maps to row 1's views. Otherwise
					// layoutNumber 2 falls through to the final else, which gives row 3.
					if(layoutNumber == 0 || isDetailsView) {
						layoutNameID = R.id.person1Name;
						layoutAgeID = R.id.person1Age;
						layoutDaysID = R.id.person1Days;
					}
					else if(layoutNumber == 1) {
						layoutNameID = R.id.person2Name;
						layoutAgeID = R.id.person2Age;
						layoutDaysID = R.id.person2Days;
					}
					else if(layoutNumber == 3) {
						layoutNameID = R.id.person4Name;
						layoutAgeID = R.id.person4Age;
						layoutDaysID = R.id.person4Days;
					}
					else if(layoutNumber == 4) {
						layoutNameID = R.id.person5Name;
						layoutAgeID = R.id.person5Age;
						layoutDaysID = R.id.person5Days;
					}
					else if(layoutNumber == 5) {
						layoutNameID = R.id.person6Name;
						layoutAgeID = R.id.person6Age;
						layoutDaysID = R.id.person6Days;
					}
					else if(layoutNumber == 6) {
						layoutNameID = R.id.person7Name;
						layoutAgeID = R.id.person7Age;
						layoutDaysID = R.id.person7Days;
					}
					else if(layoutNumber == 7) {
						layoutNameID = R.id.person8Name;
						layoutAgeID = R.id.person8Age;
						layoutDaysID = R.id.person8Days;
					}
					else {
						layoutNameID = R.id.person3Name;
						layoutAgeID = R.id.person3Age;
						layoutDaysID = R.id.person3Days;
					}
						
					days = eintrag.getDaysUntilBirthday();
					
					if(isDetailsView) {
						if(layoutNumber == 0) {
							firstPersonDetailDays = days;
							
							rv.setTextViewText(R.id.person1Date, app.displayDaysLeft(days));
							
							final String extraAge;
							
							// Age shows only if the year is not 1900 and the new age is at least
							// 1; for example, a new age of 30 gives the name followed by " (30)".
							if (eintrag.getBirthdayYear() != 1900 && eintrag.getNewAge() >= 1) {
								extraAge = " (" + String.valueOf(eintrag.getNewAge()) + ")";
							}
							else {
								extraAge = "";
							}
							
							rv.setTextViewText(layoutNameID, eintrag.getName() + extraAge);
							
							highlightTodaysEvents(rv, layoutNameID, eintrag);
						}
						else {
							// For example, if the first entry is 0 days away and two later ones
							// are too, othersText becomes "+ " followed by the x_others plural for 2.
							if(eintrag.getDaysUntilBirthday() == firstPersonDetailDays) {
								++othersOnSameDay;
							}
							
							if(othersOnSameDay > 0) {
								othersText = "+ " + resources.getQuantityString(R.plurals.x_others, othersOnSameDay, othersOnSameDay);
							}
						}
						
						// In detail mode each entry rewrites row 1's age view, so it ends with the
						// count from the last entry placed. It is highlighted only when the first
						// entry is zero or fewer days away and a later entry shares its day.
						rv.setTextViewText(layoutAgeID, othersText);
						highlightEvents(rv, layoutAgeID, (firstPersonDetailDays <= 0 && othersOnSameDay > 0));
					}
					else {
						final String extraAge;
						
						// With an age column, 30 goes into its own view as "30"; without one, "
						// (30)" is appended to the name.
						if (eintrag.getBirthdayYear() != 1900 && eintrag.getNewAge() >= 1) {
							if(doShowAgeColumn) {
								extraAge = String.valueOf(eintrag.getNewAge());
							}
							else {
								extraAge = " (" + String.valueOf(eintrag.getNewAge()) + ")";
							}
						}
						else {
							extraAge = "";
						}

						if(doShowAgeColumn) {
							rv.setTextViewText(layoutNameID, eintrag.getName());
							rv.setTextViewText(layoutAgeID, extraAge);
						}
						else {
							rv.setTextViewText(layoutNameID, eintrag.getName() + extraAge);
						}

						highlightTodaysEvents(rv, layoutNameID, eintrag);
					}

					// In detail mode only the first entry sets the date and loads a photo; later
					// entries only update the others count.
					if(layoutNumber == 0 || !isDetailsView) {
						if(isDetailsView) {
							rv.setTextViewText(layoutDaysID, MyApp.formatDate(eintrag.getBirthday()));
						}
						else {
							rv.setTextViewText(layoutDaysID, app.displayDaysLeft(days, true));
						}

						// two rows share one photo
						int photoGroup = layoutNumber / 2;
						
						// If getPhoto returns null, the next entry of the same pair gets a try;
						// once a slot holds a bitmap it is kept.
						if(photoGroup < nPhotosToShow && photoToShow[photoGroup] == null) {
							// only load contact photo if none has been loaded yet
							photoToShow[photoGroup] = eintrag.getPhoto(this);
						}
					}

					layoutNumber++;
				}
				
				updatePhotos(nPhotosToShow, photoToShow, rv);
				
				Intent clickOpen = new Intent(this, MainActivity.class);
				clickOpen.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				// Request code 0 and no flags, so every widget shares one PendingIntent for this
				// same intent.
				PendingIntent piText = PendingIntent.getActivity(this, 0, clickOpen, 0);
				rv.setOnClickPendingIntent(R.id.appWidgetContainerLayout, piText);

				// Instruct the widget manager to update the widget
				try {
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
					// Widget manager failures are swallowed so the remaining widget IDs are still
					// updated.
					appWidgetManager.updateAppWidget(appWidgetId, rv);
				}
				catch (Exception e) {}
			}
		}
	}
	
	private void highlightTodaysEvents(final RemoteViews container, int viewID, final Contact contact) {
		// Zero or fewer days counts as today; a null contact clears the highlight, which the
		// row-clearing loop relies on.
		highlightEvents(container, viewID, (contact != null && contact.getDaysUntilBirthday() <= 0));
	}
	
	private void highlightEvents(final RemoteViews container, final int viewID, final boolean isHighlighted) {
		int backgroundColor;
		
		if(isHighlighted) {
			backgroundColor = getResources().getColor(R.color.widget_highlight_color);
		}
		else {
			backgroundColor = Color.TRANSPARENT;
		}
		
		// RemoteViews records setBackgroundColor by method name and applies it when the host draws
		// the widget.
		container.setInt(viewID, "setBackgroundColor", backgroundColor);
	}

}
