package im.delight.birthdays;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.BaseColumns;
import android.util.Base64;
import android.widget.Toast;

import im.delight.birthdays.util.Contact;
import im.delight.birthdays.util.UniversalDateParser;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * One table holds two kinds of rows. Rows with a birthday are user-defined entries addressed by
 * _ID. Rows with an empty birthdayStr hold extras for a phone contact and are keyed by name.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "events";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Contact objects built from this table carry this ID. Methods compare getID() against it to
	 * choose between lookup by _ID and lookup by name.
	 */
	public final static String DB_CONTACT_ID = "TEXTFILE_NO_ID";
	
	public final static String TABLE_CONTACTS = "contacts";
	
	/**
	 * Because (name, birthdayStr) is unique with ON CONFLICT IGNORE, a second row with the same
	 * name and date is silently dropped. The same applies to a second extras row for one name.
	 */
	private static final String CREATE_CONTACTS = "CREATE TABLE " +
		TABLE_CONTACTS + " (" +
		BaseColumns._ID + " integer primary key autoincrement," +
		"eventType" + " int," +
		"name" + " text not null," +
		"facebookID" + " text not null default ''," +
		"customNote" + " text not null default ''," +
		"birthdayStr" + " text not null," +
		"imageFile" + " text not null," +
		"isMuted" + " int default 0," +
		"customLabel" + " text not null default ''," +
		"UNIQUE (name, birthdayStr) ON CONFLICT IGNORE" +
		");";
	
	private final SQLiteDatabase mDB;
	private final Context ctx;

	private HashMap<String, String> mPhoneContactPhotos = new HashMap<String, String>();
	private HashMap<String, String> mPhoneContactFacebook = new HashMap<String, String>();
	private HashMap<String, Boolean> mPhoneContactMute = new HashMap<String, Boolean>();
	
	/**
	 * Returns a string representation of the date in the format YYYY-MM-DD
	 * @param year The year
	 * @param month The month (zero-based)
	 * @param date The date
	 * @return The specified date in the format YYYY-MM-DD
	 */
	public static String formatYYYYMMDD(int year, int month, int date) {
		// The month is zero-based, so (2020, 0, 5) gives "2020-01-05".
		return String.format("%04d", year)+"-"+String.format("%02d", (month+1))+"-"+String.format("%02d", date);
	}
	
	/**
	 * Constructor
	 * @param context The context
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		ctx = context;
		// Opening the writable database here runs onCreate on first use. Every method below uses
		// this one handle.
		mDB = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_CONTACTS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/*
	 * Transactions for bulk operations
	 */
	public void startTransaction() {
		// Must be paired with finishTransaction.
		mDB.beginTransaction();
	}
	/**
	 * Always marks the transaction successful, so this pair gives no rollback path. endTransaction
	 * runs even if marking throws.
	 */
	public void finishTransaction() {
		try {
			mDB.setTransactionSuccessful();
		} finally {
			mDB.endTransaction();
		}
	}
	
	/**
	 * Adds a new entry to the database
	 * @param facebookID An unique Facebook user ID or null
	 * @param newName The new name
	 * @param newBirthday The birthday's date in the format YYYY-MM-DD (or null for no birthday)
	 * @param eventType The event type
	 * @param newImagePath The optional relative path to the thumbnail image file to use (or null for default thumbnail)
	 * @param newCustomLabel The optional custom label to use (or null)
	 * @return The ID of the newly inserted entry
	 */
	public long addContact(String facebookID, String newName, String newBirthday, int eventType, String newImagePath, String newCustomLabel) {
		// These columns are NOT NULL, so nulls become "". An empty birthday makes getContacts
		// treat the row as phone-contact extras rather than an entry.
		if(newName == null) {
			newName = "";
		}
		if(newBirthday == null) {
			newBirthday = "";
		}
		if(newImagePath == null) {
			newImagePath = "";
		}
		if(newCustomLabel == null) {
			newCustomLabel = "";
		}
		if(facebookID == null) {
			facebookID = "";
		}
		
		// Starts from a full record so every column gets a value.
		ContentValues initialValues = makeFullDatabaseRecord();
		initialValues.put("facebookID", facebookID);
		initialValues.put("eventType", eventType);
		initialValues.put("name", newName);
		initialValues.put("birthdayStr", newBirthday);
		initialValues.put("imageFile", newImagePath);
		initialValues.put("customLabel", newCustomLabel);
		return mDB.insertWithOnConflict(TABLE_CONTACTS, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);	
	}
	
	/**
	 * Returns a string representation of the date in the format YYYY-MM-DD
	 * @param d The date
	 * @return The specified date in the format YYYY-MM-DD or an empty string if the parameter was null
	 */
	public static String formatYYYYMMDD(Date d) {
		
		if(d == null) {
			return "";
		}
		
		// SimpleDateFormat is not thread-safe and this instance is shared, so callers are
		// serialized on it.
		synchronized (mDateFormat) {
			return mDateFormat.format(d);
		}
	}
	
	/**
	 * Deletes the entry corresponding to the Contact object
	 * @param o The object which's corresponding database entry should be deleted
	 */
	public void deleteContact(Contact o) {
		if(o == null || o.getLookupID() == null) {
			return;
		}
		
		// For table entries, the lookup ID is the row's _ID as text.
		mDB.delete(TABLE_CONTACTS, BaseColumns._ID + " = ?", new String[] {o.getLookupID()});
	}
	
	/**
	 * Changes the date for a given entry
	 * @param toSearch The Contact object which's corresponding database entry should be changed
	 * @param newBirthday The new date in the format YYYY-MM-DD
	 * @param newCustomLabel The new custom event type label
	 */
	public void changeDate(Contact toSearch, String newBirthday, String newCustomLabel) {
		if(toSearch == null || newBirthday == null || toSearch.getLookupID() == null) {
			return;
		}
		
		ContentValues vals = new ContentValues();
		
		if(newBirthday != null) { vals.put("birthdayStr", newBirthday); }
		if(newCustomLabel != null) { vals.put("customLabel", newCustomLabel); }
		
		// A change that would duplicate another row's name and date is ignored, and this row is
		// left unchanged.
		mDB.updateWithOnConflict(TABLE_CONTACTS, vals, BaseColumns._ID + " = ?", new String[] {toSearch.getLookupID()}, SQLiteDatabase.CONFLICT_IGNORE);
	}
	
	/**
	 * Changes the name for a given user-defined entry
	 * @param toSearch The Contact object which's corresponding database entry should be changed
	 * @param newName The new name
	 */
	public void changeName(Contact toSearch, String newName) {
		if(toSearch == null || newName == null || toSearch.getLookupID() == null) {
			return;
		}
		
		ContentValues vals = new ContentValues();
		
		vals.put("name", newName);
		
		// Ignored if another row already has this name and the same birthday.
		mDB.updateWithOnConflict(TABLE_CONTACTS, vals, BaseColumns._ID + " = ?", new String[] {toSearch.getLookupID()}, SQLiteDatabase.CONFLICT_IGNORE);
	}
	
	/**
	 * Changes the photo's path for the specified Contact object
	 * @param toSearch The Contact object which's thumbnail image should be changed
	 * @param path The relative path to the requested thumbnail image file
	 */
	public void changePhotoPath(Contact toSearch, String path) {
		if(toSearch == null || toSearch.getLookupID() == null) {
			return;
		}
		
		// Table entries are found by _ID. Phone contacts are found by name plus an empty
		// birthdayStr.
		if(toSearch.getID().equals(DB_CONTACT_ID)) {
			changePhotoPathForCustomEntry(toSearch.getLookupID(), path);
		} else {
			changePhotoPathForPhoneContact(toSearch.getLookupID(), path);
		}
	}
	
	/**
	 * Changes the photo's path for a custom (non-device-contact) entry
	 * @param lookupID The lookup ID of the entry in the database to change
	 * @param path The relative path to the requested thumbnail image file
	 */
	public void changePhotoPathForCustomEntry(String lookupID, String path) {
		ContentValues vals = new ContentValues();
		
		vals.put("imageFile", path);
		
		mDB.updateWithOnConflict(TABLE_CONTACTS, vals, BaseColumns._ID + " = ?", new String[] {lookupID}, SQLiteDatabase.CONFLICT_IGNORE);
	}
	
	/**
	 * Changes the photo's path for an entry from the phone's contact list
	 * @param lookupID The lookup ID (name) of the entry in the database to change
	 * @param path The relative path to the requested thumbnail image file
	 */
	public void changePhotoPathForPhoneContact(String lookupID, String path) {
		ContentValues vals = new ContentValues();
		
		vals.put("imageFile", path);
		
		int updated = mDB.updateWithOnConflict(TABLE_CONTACTS, vals, "name = ? AND birthdayStr = ?", new String[] {lookupID, ""}, SQLiteDatabase.CONFLICT_IGNORE);
		if(updated == 0) {
			// the entry doesn't exist yet
			vals.put("name", lookupID);
			// The given name and path override the empty defaults, while birthdayStr stays "",
			// which marks an extras row.
			vals = makeFullDatabaseRecord(vals);
			// create a new entry containing the basic information and our changed picture
			mDB.insertWithOnConflict(TABLE_CONTACTS, null, vals, SQLiteDatabase.CONFLICT_IGNORE);
		}
	}
	
	/**
	 * Makes a full database record with all columns present and set to empty values
	 * @return A {@link ContentValues} object with all columns set to an empty value
	 */
	private static ContentValues makeFullDatabaseRecord() {
		return makeFullDatabaseRecord(null);
	}
	
	/**
	 * Makes a full database record with all columns present and set to empty values and allows to specify values of interest
	 * @param newValues The values of interest (or null)
	 * @return A {@link ContentValues} object with all columns set and the values of interest in their place
	 */
	private static ContentValues makeFullDatabaseRecord(ContentValues newValues) {
		ContentValues vals = new ContentValues();
		vals.put("eventType", 0);
		vals.put("name", "");
		vals.put("facebookID", "");
		vals.put("customNote", "");
		vals.put("birthdayStr", "");
		vals.put("imageFile", "");
		vals.put("isMuted", 0);
		vals.put("customLabel", "");
		if(newValues != null) {
			// Added last so the caller's values replace the defaults.
			vals.putAll(newValues);
		}
		return vals;
	}
	
	/**
	 * Sets the specified Facebook ID for the given lookup ID (name)
	 * @param lookupID The lookup ID (name) of the entry to update
	 * @param facebookID An unique Facebook user ID or null
	 */
	public void changeFacebookIDForPhoneContact(String lookupID, String facebookID) {
		ContentValues vals = new ContentValues();
		
		// The column is NOT NULL, so null clears the association as "".
		vals.put("facebookID", facebookID == null ? "" : facebookID);
		
		int updated = mDB.updateWithOnConflict(TABLE_CONTACTS, vals, "name = ? AND birthdayStr = ?", new String[] {lookupID, ""}, SQLiteDatabase.CONFLICT_IGNORE);
		if(updated == 0) {
			// the entry doesn't exist yet
			vals.put("name", lookupID);
			vals = makeFullDatabaseRecord(vals);
			// create a new entry containing the basic information and our Facebook association
			mDB.insertWithOnConflict(TABLE_CONTACTS, null, vals, SQLiteDatabase.CONFLICT_IGNORE);
		}
	}
	
	/**
	 * Updates all thumbnail image path references in the database currently pointing to an old path to instead point to a new path
	 * @param oldPath The old relative path of the image file (the value to replace)
	 * @param newPath The new relative path of the image file (the replacement)
	 */
	public void batchUpdateImagePath(String oldPath, String newPath) {
		ContentValues vals = new ContentValues();
		vals.put("imageFile", newPath);
		// Repoints every row of both kinds that references oldPath.
		mDB.updateWithOnConflict(TABLE_CONTACTS, vals, "imageFile = ?", new String[] {oldPath}, SQLiteDatabase.CONFLICT_IGNORE);
	}
	
	/**
	 * Changes the photo of the specified entry, converts it to JPEG and saves it to the file storage, updates the database record
	 * @param toSearch The Contact object which should be changed
	 * @param b The new photo to use or null for default thumbnail
	 * @param context The optional context that will enable file deletion functionality
	 * @return The relative path to the newly created thumbnail image file
	 */
	public String changePhoto(Contact toSearch, Bitmap b, Context context) {
		if(toSearch == null || toSearch.getLookupID() == null) {
			return null;
		}
		
		String imageSaveFilename = null;
		ContentValues vals = new ContentValues();
		if(b == null) {
			vals.put("imageFile", "");
			// The old file is deleted only when a context is given. A failed delete is ignored so
			// the row is still cleared.
			if(!toSearch.getPhotoPath().equals("") && context != null) {
				try {
					// delete previous image file if there was one
					context.deleteFile(toSearch.getPhotoPath());
				} catch (Exception e) {
					/* do nothing on failure */
				}
			}
		} else {
			// Only a previous PNG is deleted here. Other files are left in place.
			if(!toSearch.getPhotoPath().equals("") && toSearch.getPhotoPath().endsWith(".png")) {
				if(context != null) {
					// delete previous image file (PNG) if there was one
					try {
						context.deleteFile(toSearch.getPhotoPath());
					} catch(Exception e) {
						/* do nothing on failure */
					}
				}
			}
			
			// Named after the Contact's hash code, for example 1234 gives "1234.jpg". A negative
			// hash gives "-1234.jpg".
			imageSaveFilename = String.valueOf(toSearch.hashCode()) + ".jpg";
			
			try {
				FileOutputStream fos = ctx.openFileOutput(imageSaveFilename, Context.MODE_PRIVATE);
				b.compress(MyApp.IMAGE_FORMAT, MyApp.JPEG_QUALITY, fos); // using JPEG, high quality, but not lossless
				fos.close();
				// The path is recorded only after the file was written and closed.
				vals.put("imageFile", imageSaveFilename);
			} catch(Exception e) {
				// On failure no row is changed and null is returned.
				return null;
			}
		}
		
		if(toSearch.getID().equals(DB_CONTACT_ID)) {
			mDB.updateWithOnConflict(TABLE_CONTACTS, vals, BaseColumns._ID + " = ?", new String[] {toSearch.getLookupID()}, SQLiteDatabase.CONFLICT_IGNORE);
		} else {
			int updated = mDB.updateWithOnConflict(TABLE_CONTACTS, vals, "name = ? AND birthdayStr = ?", new String[] {toSearch.getLookupID(), ""}, SQLiteDatabase.CONFLICT_IGNORE);
			if(updated == 0) {
				// the entry doesn't exist yet
				vals.put("name", toSearch.getLookupID());
				vals = makeFullDatabaseRecord(vals);
				// create a new entry containing the basic information and our changed picture
				mDB.insertWithOnConflict(TABLE_CONTACTS, null, vals, SQLiteDatabase.CONFLICT_IGNORE);
			}
		}
		
		return imageSaveFilename;
	}
	
	/**
	 * Sets a new muted state for the given row in the database
	 * @param toSearch The Contact object which's corresponding database entry to mute/unmute
	 * @param muted The new muting state to apply
	 */
	public void setContactMuted(Contact toSearch, boolean muted) {
		if(toSearch == null || toSearch.getLookupID() == null) {
			return;
		}
		
		ContentValues vals = new ContentValues();
		// Stored as 1 or 0. getContacts reads a muted state only as == 1.
		vals.put("isMuted", muted ? 1 : 0);
		if(toSearch.getID().equals(DB_CONTACT_ID)) {
			mDB.updateWithOnConflict(TABLE_CONTACTS, vals, BaseColumns._ID + " = ?", new String[] {toSearch.getLookupID()}, SQLiteDatabase.CONFLICT_IGNORE);
			toSearch.setMuted(muted);
		} else {
			int updated = mDB.updateWithOnConflict(TABLE_CONTACTS, vals, "name = ? AND birthdayStr = ?", new String[] {toSearch.getLookupID(), ""}, SQLiteDatabase.CONFLICT_IGNORE);
			if(updated == 0) {
				// the entry doesn't exist yet
				vals.put("name", toSearch.getLookupID());
				vals = makeFullDatabaseRecord(vals);
				// create a new entry containing the basic information and our changed muted status
				mDB.insertWithOnConflict(TABLE_CONTACTS, null, vals, SQLiteDatabase.CONFLICT_IGNORE);
			}
			// The in-memory Contact is updated only after the database write.
			toSearch.setMuted(muted);
		}
	}
	
	/**
	 * Changes the photo of the specified entry, converts it to JPEG and saves it to the file storage, updates the database record
	 * @param id The row id of the entry to change the photo for
	 * @param b The new photo to use or null for default thumbnail
	 * @return The relative path to the newly created thumbnail image file
	 */
	public String changePhoto(long id, Bitmap b) {
		String imageSaveFilename;
		
		if(b != null) {
			// For example, id 42 gives "fb_42.jpg". ROWID matches _ID because an integer primary
			// key is the rowid.
			imageSaveFilename = "fb_"+id+".jpg";
			
			try {
				FileOutputStream fos = ctx.openFileOutput(imageSaveFilename, Context.MODE_PRIVATE);
				b.compress(MyApp.IMAGE_FORMAT, MyApp.JPEG_QUALITY, fos); // use JPEG, high quality, but not lossless
				fos.close();
				ContentValues vals = new ContentValues();
				vals.put("imageFile", imageSaveFilename);
				mDB.updateWithOnConflict(TABLE_CONTACTS, vals, "ROWID = ?", new String[] {String.valueOf(id)}, SQLiteDatabase.CONFLICT_IGNORE);
				
				return imageSaveFilename;
			} catch(Exception e) {
				// On failure no row is changed and null is returned.
				Toast.makeText(ctx.getApplicationContext(), "Error: Could not save image file!", Toast.LENGTH_LONG).show();
			}
		}
		
		return null;
	}
	
	private static final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	
	/**
	 * Tries to generate a valid Date object from a date string in the format YYYY-MM-DD
	 * @param dateStr The date string to parse
	 * @return The resulting date object or null if the date string could not be parsed properly
	 */
	public static Date dateFromYYYYMMDDString(String dateStr) {
		return UniversalDateParser.getInstance().parse(dateStr);
	}
	
	/**
	 * Sets the custom note for a specific entry
	 * @param o The Contact object (phone contact or user-defined entry) which should get the custom note
	 * @param text The new custom note to use or null for no custom note
	 */
	public void setCustomNote(Contact o, String text) {
		if(o.getID().equals(DB_CONTACT_ID)) {
			ContentValues vals = new ContentValues();
			vals.put("customNote", text);
			// Only customNote changes, so the unique key is untouched. Under REPLACE, a null note
			// falls back to the column default ''.
			mDB.updateWithOnConflict(TABLE_CONTACTS, vals, BaseColumns._ID + " = ?", new String[] {o.getLookupID()}, SQLiteDatabase.CONFLICT_REPLACE);
		} else {
			ContentValues vals = new ContentValues();
			vals.put("customNote", text);
			int updated = mDB.updateWithOnConflict(TABLE_CONTACTS, vals, "name = ? AND birthdayStr = ?", new String[] {o.getLookupID(), ""}, SQLiteDatabase.CONFLICT_REPLACE);
			if(updated == 0) {
				// the entry doesn't exist yet
				vals.put("name", o.getLookupID());
				vals = makeFullDatabaseRecord(vals);
				// create a new entry containing the basic information and our custom note
				mDB.insertWithOnConflict(TABLE_CONTACTS, null, vals, SQLiteDatabase.CONFLICT_IGNORE);
			}
		}
	}
	
	/**
	 * Returns the custom note for the given entry
	 * @param o The Contact object (phone contact or user-defined entry)
	 * @return The custom note of the given entry
	 */
	public String getCustomNote(Contact o) {
		Cursor c = null;
		
		if(o.getID().equals(DB_CONTACT_ID)) {
			c = mDB.rawQuery("SELECT customNote FROM " + TABLE_CONTACTS + " WHERE "+BaseColumns._ID+" = ?", new String[] {o.getLookupID()});
		} else {
			c = mDB.rawQuery("SELECT customNote FROM " + TABLE_CONTACTS + " WHERE name = ? AND birthdayStr = ?", new String[] {o.getLookupID(), ""});
		}
		
		String out = null;
		if(c != null) {
			// Only the first row is read. Name plus empty birthday is unique, so at most one
			// extras row exists. Without a row the result is null.
			if(c.moveToFirst()) {
				out = c.getString(0);
			}
			try {
				c.close();
			} catch(Exception e) {}
		}
		
		return out;
	}
	
	/**
	 * Returns the cached photo file path for a given contact name
	 * @param lookupKey The contact name whose data we'd like to receive
	 * @return The photo file path of the requested contact in the cache or null if no photo was found
	 */
	public String getPhoneContactPhoto(String lookupKey) {
		// This cache is filled only by getContacts and is empty before its first call. The value
		// is null when no photo was stored.
		return (mPhoneContactPhotos != null && mPhoneContactPhotos.containsKey(lookupKey)) ? mPhoneContactPhotos.get(lookupKey) : null;
	}
	
	/**
	 * Returns the cached Facebook ID for a given contact name
	 * @param lookupKey The contact name whose Facebook ID we'd like to receive
	 * @return The Facebook ID of the requested contact in the cache or null if no Facebook ID was found
	 */
	public String getPhoneContactFacebookID(String lookupKey) {
		return (mPhoneContactFacebook != null && mPhoneContactFacebook.containsKey(lookupKey)) ? mPhoneContactFacebook.get(lookupKey) : null;
	}
	
	/**
	 * Returns the cached muting state for a given contact name
	 * @param lookupKey The contact name whose muting state we'd like to receive
	 * @return The muting state of the requested contact in the cache or false if no entry was found
	 */
	public boolean isPhoneContactMuted(String lookupKey) {
		// Returns false for names with no extras row.
		return (mPhoneContactMute != null && mPhoneContactMute.containsKey(lookupKey)) ? mPhoneContactMute.get(lookupKey).booleanValue() : false;
	}
	
	/**
	 * Rebuilds the phone-contact caches and returns only the rows that have a birthday. The column
	 * indexes are: 0 _ID, 1 eventType, 2 name, 3 birthdayStr, 4 imageFile, 5 facebookID, 6
	 * isMuted, 7 customLabel.
	 */
	protected ArrayList<Contact> getContacts() {
		// clear all cached phone contact details
		mPhoneContactPhotos.clear();
		mPhoneContactFacebook.clear();
		mPhoneContactMute.clear();
		
		final Cursor c = mDB.rawQuery("SELECT "+BaseColumns._ID+", eventType, name, birthdayStr, imageFile, facebookID, isMuted, customLabel FROM " + TABLE_CONTACTS, null);
		ArrayList<Contact> toReturn = new ArrayList<Contact>(c == null ? 20/* some initial estimate */ : c.getCount());
		while(c.moveToNext()) {
			// skip the rows without birthday information as they're just meaningful for phone contacts
			if(c.getString(3).equals("")) {
				// remember transformed data
				mPhoneContactPhotos.put(c.getString(2), c.getString(4).equals("") ? null : c.getString(4));
				mPhoneContactFacebook.put(c.getString(2), c.getString(5).equals("") ? null : c.getString(5));
				mPhoneContactMute.put(c.getString(2), c.getInt(6) == 1);
			} else {
				// build the object
				Date birthday = dateFromYYYYMMDDString(c.getString(3));
				// customLabel is passed only for event type 3, and other types get null. An empty
				// imageFile becomes null.
				toReturn.add(new Contact(c.getString(0), c.getString(2), birthday, DB_CONTACT_ID, c.getString(4).equals("") ? null : c.getString(4), null, c.getInt(1), c.getString(3), c.getString(5), c.getInt(1) == Contact.TYPE_CUSTOM ? c.getString(7) : null, c.getInt(6) == 1));
			}
		}
		
		if(c != null) {
			try {
				c.close();
			} catch (Exception e) { /* ignore on failure */ }
		}
		
		return toReturn;
	}
	
	/**
	 * Returns the Bitmap data from a Base64-encoded string
	 * @param data The Base-64-encoded data string to convert into a Bitmap
	 * @return The Bitmap generated from the specified data or null if an error occured
	 */
	public static Bitmap bitmapFromString(String data) {
		Bitmap bitmap = null;
		if(data != null) {
			byte[] decodedString;
			try {
				// Malformed Base64 throws, and null is returned.
				decodedString = Base64.decode(data, Base64.DEFAULT);
			} catch(Exception e) {
				return bitmap;
			}
			// Returns null when the bytes are not a decodable image.
			bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
		}
		return bitmap;
	}
	
}
