/*
 * Acts as the application object that owns one shared DatabaseHelper and exposes thin wrappers
 * around it, along with static helpers for dates, photos, dialogs and intents used by the screens.
 * onCreate must run before any instance wrapper is used, because it publishes the singleton
 * returned by getInstance and creates the static helper that every wrapper delegates to;
 * onTerminate closes and clears that helper. getContacts combines rows stored by the helper with
 * event rows read from the system contacts provider, merges duplicates and sorts the result. The
 * language chosen in preferences is applied at startup and again on each configuration change.
 */
package im.delight.birthdays;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.Data;
import android.view.ViewConfiguration;
import android.widget.Toast;

import im.delight.android.baselib.Social;
import im.delight.android.languages.Language;
import im.delight.birthdays.util.Contact;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/* Note: All database-related operations should be handled by the application-wide class */
public class MyApp extends Application {

	public static final boolean DEBUG = false;

	private Context ctx;
	public static final String USER_AGENT_STRING = "Mozilla/5.0 (Linux; Android; Upcoming) AppleWebKit/123 (KHTML, like Gecko) Upcoming/delight.im Mobile Safari/123";
	public static final String GENERIC_FOLDER_NAME = "Upcoming";
	/**
	 * Static so that every wrapper reaches the same helper; it is null before onCreate and again
	 * after onTerminate, so a wrapper called at those times throws a NullPointerException.
	 */
	private static DatabaseHelper mDB;

	/**
	 * Set in onCreate, so getInstance returns null until the application has been created.
	 */
	private static MyApp mInstance;
	public static MyApp getInstance() { return mInstance; }
	
	public static final String PACKAGE_NAME = "im.delight.birthdays";
	public static final int EMPTY_PHOTO = R.drawable.default_photo;
	public static final String IMAGE_FILETYPE = ".jpg";
	public static final Bitmap.CompressFormat IMAGE_FORMAT = Bitmap.CompressFormat.JPEG;
	public static final int JPEG_QUALITY = 85;
	
	public static final boolean DEMO_ACTIVE = false;
	public static final long DEMO_DATE = 1402813200000L;
	
	public static String formatYYYYMMDD(Date d) {
		return DatabaseHelper.formatYYYYMMDD(d);
	}
	
	public static String getAppStoreUri() {
		return "market://details?id=" + PACKAGE_NAME;
	}
	
	/**
	 * Falls back to a long toast asking the user to visit the store when the market URI can't be
	 * parsed or startActivity throws, for example when no installed app handles market: links.
	 */
	public static void openAppStorePage(final Activity context) {
		Uri appStoreURI = null;
		
		try {
			appStoreURI = Uri.parse( getAppStoreUri() );
		} catch(Exception e) {
			appStoreURI = null;
		}
		
		if(appStoreURI != null) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, appStoreURI);
				context.startActivity(i);
			} catch(Exception e) {
				Toast.makeText(context, context.getString(R.string.visit_app_store), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(context, context.getString(R.string.visit_app_store), Toast.LENGTH_LONG).show();
		}
	}
	
	public void batchUpdateImagePath(String oldLocalPic, String newPath) {
		mDB.batchUpdateImagePath(oldLocalPic, newPath);
	}
	
	/**
	 * Builds the labels for the contact action menu in the fixed order call, SMS, email, Facebook
	 * profile, adding each only when its data exists: any phone number enables both call and SMS,
	 * and a Facebook ID counts only when non-null and non-empty. A null context always yields an
	 * empty array. Example: no phone numbers, one email address and an empty Facebook ID give just
	 * the email label.
	 */
	public static CharSequence[] getContactOptions(CharSequence[] phoneNumbers, CharSequence[] emailAddresses, String facebookID, Context context) {
		if(phoneNumbers != null && phoneNumbers.length > 0) {
			if(emailAddresses != null && emailAddresses.length > 0) {
				if(facebookID != null && !facebookID.equals("") && context != null) {
					CharSequence[] items = {
							context.getString(R.string.callVerb),
							context.getString(R.string.smsVerb),
							context.getString(R.string.emailVerb),
							context.getString(R.string.open_facebook_profile)
					};
					return items;
				} else if(context != null) {
					CharSequence[] items = {
							context.getString(R.string.callVerb),
							context.getString(R.string.smsVerb),
							context.getString(R.string.emailVerb)
					};
					return items;
				}
			} else {
				if(facebookID != null && !facebookID.equals("") && context != null) {
					CharSequence[] items = {
							context.getString(R.string.callVerb),
							context.getString(R.string.smsVerb),
							context.getString(R.string.open_facebook_profile)
					};
					return items;
				} else if(context != null) {
					CharSequence[] items = {
							context.getString(R.string.callVerb),
							context.getString(R.string.smsVerb)
					};
					return items;
				}
			}
		} else {
			if(emailAddresses != null && emailAddresses.length > 0) {
				if(facebookID != null && !facebookID.equals("") && context != null) {
					CharSequence[] items = {
							context.getString(R.string.emailVerb),
							context.getString(R.string.open_facebook_profile)
					};
					return items;
				} else if(context != null) {
					CharSequence[] items = {
							context.getString(R.string.emailVerb)
					};
					return items;
				}
			} else {
				if(facebookID != null && !facebookID.equals("") && context != null) {
					CharSequence[] items = {
							context.getString(R.string.open_facebook_profile)
					};
					return items;
				}
			}
		}
		
		// No options available
		CharSequence[] items = {};
		return items;
	}
	
	/**
	 * Shows the dialog at once and returns it; tapping a number opens the dialer prefilled with a
	 * tel: URI instead of placing the call, and the which check ignores indexes outside the array.
	 */
	public static AlertDialog getCallOptions(final CharSequence[] phoneNumbers, final Activity context) {
		AlertDialog.Builder callOptions = new AlertDialog.Builder(context);
		callOptions.setTitle( context.getString(R.string.callVerb) );
	    callOptions.setItems(phoneNumbers, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	               if(which < phoneNumbers.length) {
	            	    Intent intent = new Intent(Intent.ACTION_DIAL);
	            	    intent.setData(Uri.parse("tel:" + phoneNumbers[which]));
	            	    context.startActivity(intent);
	               }
	           }
	    });
	    callOptions.setNeutralButton(R.string.cancel, null);
	    return callOptions.show();
	}

	/**
	 * The tapped number is normalized through Social.normalizePhoneNumber before the
	 * congratulation text is sent; any exception from sending only produces a short toast.
	 */
	public static AlertDialog getSMSOptions(final CharSequence[] phoneNumbers, final Activity context, final String congratulationText) {
		final AlertDialog.Builder smsOptions = new AlertDialog.Builder(context);
		smsOptions.setTitle(R.string.smsVerb);
	    smsOptions.setItems(phoneNumbers, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	               if(which < phoneNumbers.length) {
	            	   String phoneNumber = Social.normalizePhoneNumber(context, phoneNumbers[which].toString());
	            	   try {
	            		   Social.sendSMS(phoneNumber, congratulationText, R.string.smsVerb, context);
	            	   } catch (Exception e) {
	            		   Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
	            	   }
	               }
	           }
	    });
	    smsOptions.setNeutralButton(R.string.cancel, null);
	    return smsOptions.show();
	}

	/**
	 * Follows the same pattern as getSMSOptions, sending the subject and text to the chosen
	 * address and showing a toast on failure.
	 */
	public static AlertDialog getEmailOptions(final CharSequence[] emailAddresses, final Activity context, final String congratulationText, final String congratulationSubject) {
		final AlertDialog.Builder emailOptions = new AlertDialog.Builder(context);
		emailOptions.setTitle( context.getString(R.string.emailVerb) );
	    emailOptions.setItems(emailAddresses, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	               if(which < emailAddresses.length) {
	            	   try {
	            		   Social.sendMail(emailAddresses[which].toString(), congratulationSubject, congratulationText, R.string.emailVerb, context);
	            	   } catch (Exception e) {
	            		   Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
	            	   }
	               }
	           }
	    });
	    emailOptions.setNeutralButton(R.string.cancel, null);
	    return emailOptions.show();
	}
	
	public void setContactMuted(Contact toSearch, boolean muted) {
		mDB.setContactMuted(toSearch, muted);
	}

	public long addContact(String facebookID, String newName, String newBirthday, int eventType, String customLabel) {
		// Delegates with an empty image file name.
		return addContact(facebookID, newName, newBirthday, eventType, "", customLabel);
	}

	public long addContact(String facebookID, String newName, String newBirthday, int eventType, String imageFile, String customLabel) {
		return mDB.addContact(facebookID, newName, newBirthday, eventType, imageFile, customLabel);
	}
	
	public void startDBTransaction() {
		mDB.startTransaction();
	}

	public void finishDBTransaction() {
		mDB.finishTransaction();
	}
	
	/**
	 * Returns the today string for 0, tomorrow for 1, and otherwise formats the count into the
	 * long or, for widgets, the short resource string; for example 5 with forWidget set fills
	 * x_days_left_short with 5. Negative values also take the formatting branch.
	 */
	public static String displayDaysLeft(int daysLeft, boolean forWidget, Context context) {
		if(daysLeft == 0) {
			return context.getString(R.string.today);
		} else if(daysLeft == 1) {
			return context.getString(R.string.tomorrow);
		} else {
			int stringId = (forWidget) ? R.string.x_days_left_short : R.string.x_days_left;
			return String.format(context.getString(stringId), daysLeft);
		}
	}

	/**
	 * The instance overloads use the application itself as the context, and the overloads without
	 * forWidget use the long form.
	 */
	public String displayDaysLeft(int daysLeft, boolean forWidget) {
		return displayDaysLeft(daysLeft, forWidget, this);
	}
	
	public static String displayDaysLeft(int daysLeft, Context context) {
		return displayDaysLeft(daysLeft, false, context);
	}

	public String displayDaysLeft(int daysLeft) {
		return displayDaysLeft(daysLeft, this);
	}
	
	public String changePhoto(Contact toSearch, Bitmap b, Context context) {
		return mDB.changePhoto(toSearch, b, context);
	}
	
	public void changePhotoPath(Contact toSearch, String relativePath) {
		mDB.changePhotoPath(toSearch, relativePath);
	}
	
	public void changePhotoPathForCustomEntry(String lookupID, String relativePath) {
		mDB.changePhotoPathForCustomEntry(lookupID, relativePath);
	}
	
	public void changePhotoPathForPhoneContact(String lookupID, String relativePath) {
		mDB.changePhotoPathForPhoneContact(lookupID, relativePath);
	}
	
	public void changeFacebookIDForPhoneContact(String lookupID, String facebookID) {
		mDB.changeFacebookIDForPhoneContact(lookupID, facebookID);
	}
	
	public String changePhoto(long rowID, Bitmap b) {
		return mDB.changePhoto(rowID, b);
	}

	public void deleteContact(Contact o) {
		mDB.deleteContact(o);
	}

	public void changeDate(Contact toSearch, String newBirthday, String newCustomLabel) {
		mDB.changeDate(toSearch, newBirthday, newCustomLabel);
	}

	public void changeName(Contact toSearch, String newName) {
		mDB.changeName(toSearch, newName);
	}

	/**
	 * Formats with the default locale's date style and then removes the year 1900 with its nearby
	 * separator, so a date stored with year 1900 shows only day and month; in a US English locale
	 * "Jun 15, 1900" becomes "Jun 15". The separator forms are removed before the bare "1900" so
	 * no stray comma or slash is left. Null input gives null.
	 */
	public static String formatDate(Date date) {
		if(date == null) {
			return null;
		} else {
			String dateFormatted = DateFormat.getDateInstance().format(date);
			return dateFormatted.replace(", 1900", "").replace("/1900", "").replace("1900/", "").replace(" 1900", "").replace("1900", "");
		}
	}
	
	public static String formatYYYYMMDD(int year, int month, int day) {
		return DatabaseHelper.formatYYYYMMDD(year, month, day);
	}
	
	public static Date dateFromYYYYMMDDString(String dateStr) {
		return DatabaseHelper.dateFromYYYYMMDDString(dateStr);
	}

	/**
	 * Builds the full list from entries stored by the helper followed by every event row of the
	 * system contacts provider, then merges and sorts it. sortBy accepts "days_left", "name" or
	 * "age"; null or any other value keeps the merged order.
	 */
	protected ArrayList<Contact> getContacts(String sortBy) {
		Contact.refreshToday();
		
		/* Customly entered entries */
		ArrayList<Contact> contactList = mDB.getContacts();
		
		/* Entries from the phone contacts */
		Uri contentUri = Data.CONTENT_URI;
		final String[] projection = new String[] {
                Event.LOOKUP_KEY,
                Event.DISPLAY_NAME, // 1.
                Event.START_DATE,   // 2.
                Event.CONTACT_ID,   // 3.
                Event.TYPE,         // 4.
                Event.LABEL         // 5.
        };
		// Restricts Data rows to the event MIME type, so only birthdays and other dated contact
		// events are returned.
		final String where = Data.MIMETYPE + " = ?";
		final String[] selectionArgs = { String.valueOf(CommonDataKinds.Event.CONTENT_ITEM_TYPE) };
		final String sortOrder = null;
		Cursor result = getContentResolver().query(contentUri, projection, where, selectionArgs, sortOrder);
		// A null cursor counts as zero rows and skips the loop.
		int resultCount = (result == null) ? 0 : result.getCount();
		List<Contact> phoneContacts = new ArrayList<Contact>(resultCount);
		if(result != null) {
			while(result.moveToNext()) {
				// Columns are read by their position in the projection: 0 lookup key, 1 name, 2
				// start date, 3 contact ID, 4 type, 5 label.
				String phoneContactLookupKey = result.getString(0);
				String dateString = result.getString(2);
				int type = Contact.EventType.androidToInternal( result.getInt(4) );
				// Photo path, Facebook ID and muted flag are fetched from the helper by lookup
				// key, and a row without a lookup key gets null, null and false; the label column
				// is kept only for the custom event type.
				Contact nextEntry = new Contact(
						phoneContactLookupKey /* lookup key */,
						result.getString(1), /* name */
						dateFromYYYYMMDDString(dateString) /* date */,
						result.getString(3) /* contact id */,
						(phoneContactLookupKey == null) ? null : mDB.getPhoneContactPhoto(phoneContactLookupKey) /* photo path */,
						phoneContactLookupKey /* lookup key */,
						type /* event type */,
						dateString /* date as string */,
						(phoneContactLookupKey == null) ? null : mDB.getPhoneContactFacebookID(phoneContactLookupKey) /* facebook id */,
						(type == Contact.TYPE_CUSTOM) ? result.getString(5) : null /* custom event label */,
						(phoneContactLookupKey == null) ? false : mDB.isPhoneContactMuted(phoneContactLookupKey) /* muted status */
				);
				phoneContacts.add(nextEntry);
			}
			result.close();
		}
		
		// Phone entries go after the stored ones, so when a stored entry and a phone entry match,
		// the stored one is the first argument to Contact.merge.
		contactList.addAll(phoneContacts);
		
		contactList = makeContactListUnique(contactList);
		
		if(contactList != null && sortBy != null) {
			if(sortBy.equals("days_left")) {
				Collections.sort(contactList, Contact.sortByDaysLeft);
			} else if(sortBy.equals("name")) {
				Collections.sort(contactList, Contact.sortByName);
			} else if(sortBy.equals("age")) {
				Collections.sort(contactList, Contact.sortByAge);
			}
		}
		
		return contactList;
	}

	/** Merges all entries that appear more than once */
	private ArrayList<Contact> makeContactListUnique(List<Contact> allContacts) {
		ArrayList<Contact> uniqueContacts;
		if(allContacts == null) {
			uniqueContacts = null;
		} else {
			uniqueContacts = new ArrayList<Contact>(allContacts.size());
			for(Contact c : allContacts) {
				int contactFoundPosition = uniqueContacts.indexOf(c);
				if(contactFoundPosition >= 0) {
					Contact mergedContact = Contact.merge(uniqueContacts.get(contactFoundPosition), c);
					uniqueContacts.set(contactFoundPosition, mergedContact);
				} else {
					uniqueContacts.add(c);
				}
			}
		}
		return uniqueContacts;
	}

	public void setCustomNote(Contact o, String note) {
		mDB.setCustomNote(o, note);
	}

	public String getCustomNote(Contact o) {
		return mDB.getCustomNote(o);
	}
	
	/**
	 * Decodes the contact's photo in two passes over the provider stream: the first reads only the
	 * dimensions, the second decodes with a power-of-two sample size. Any exception leaves the
	 * result null.
	 */
	public static Bitmap getContactPhoto(final Context context, final String lookup_key) {
		Bitmap bitmap = null;
		Uri lookUpUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookup_key);
	    Uri contentUri = ContactsContract.Contacts.lookupContact(context.getContentResolver(), lookUpUri);
	    try {
	    	final BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contentUri);
			BitmapFactory.decodeStream(photoStream, null, o);
			if(photoStream != null) photoStream.close();
			
			// Halves the size while both halves stay at least 256 pixels; a 1024 by 768 photo
			// stops after one halving at 512 by 384, because 384 halved is 192, so scale is 2.
			final int REQUIRED_SIZE=256;
			int width_tmp=o.outWidth, height_tmp=o.outHeight;
			int scale=1;
			while(true){
			    if(width_tmp/2 < REQUIRED_SIZE || height_tmp/2 < REQUIRED_SIZE)
			        break;
			    width_tmp/=2;
			    height_tmp/=2;
			    scale*=2;
			}
			
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			o2.inPurgeable = true;
			o2.inInputShareable = true;
			
			// Opened again because the first decode has already read the stream.
			photoStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contentUri);
			bitmap = BitmapFactory.decodeStream(photoStream, null, o2);
			if(photoStream != null) photoStream.close();
	    } catch(Exception e) {
	    	// no picture available
	    }
	    return bitmap;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		mInstance = this;
		
		ctx = this;
	    // Created once here and shared through the static field by all wrappers.
	    mDB = new DatabaseHelper(ctx);
		
	    // force overflow icon in action bar
	    try {
	        ViewConfiguration config = ViewConfiguration.get(this);
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        if(menuKeyField != null) {
	            menuKeyField.setAccessible(true);
	            menuKeyField.setBoolean(config, false);
	        }
	    } catch (Exception ex) {
	        // Ignore
	    }
	    
	    updateLanguage(this);
	}
	
	/**
	 * Both overloads apply the language stored under the preference key "language_selection";
	 * forceUpdate is passed through to Language.setFromPreference.
	 */
	public static void updateLanguage(final ContextWrapper context) {
		updateLanguage(context, false);
	}
	
	public static void updateLanguage(final ContextWrapper context, final boolean forceUpdate) {
		Language.setFromPreference(context, "language_selection", forceUpdate);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplied here so the chosen language stays in effect after a configuration change.
		updateLanguage(this);
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		// Cleared after closing so the static field no longer points at a closed helper.
		if(mDB != null) {
			mDB.close();
		    mDB = null;
		}
	}
	
	/**
	 * Reads a bitmap from a file in the app's private storage by name; a null context or any
	 * failure while opening or decoding returns null, closing the stream if it was opened.
	 */
	public static Bitmap getPhotoFromInternalPath(String photoPath, final Context context) {
		FileInputStream fis = null;
		Bitmap photo = null;
		
		if(context != null) {
			try {
				fis = context.openFileInput(photoPath);
				photo = BitmapFactory.decodeStream(fis);
				fis.close();
			} catch(Exception e) {
				if(fis != null) {
					try {
						fis.close();
					} catch(Exception e2) {
					}
				}
				photo = null;
			}
		}

		return photo;
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the intent, which is started only
	 * when some activity resolves it; otherwise nothing happens.
	 */
	public static void findGifts(final Context context) {
		Uri url = Uri.parse("about:blank");
		Intent intent = new Intent(Intent.ACTION_VIEW, url);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(intent.resolveActivity( context.getPackageManager() ) != null) {
			context.startActivity(intent);
		}
	}
	
}
