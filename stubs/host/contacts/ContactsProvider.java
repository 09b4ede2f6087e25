// Stand-in for the host's contacts provider (the test runtime has none), written from the app's
// callers. Runs and tests register it with
// Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
package host.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Raw contacts and their data rows in an in-memory SQLite database, one per provider instance.
 * Served: raw_contacts (query, insert), data (query, insert, update, delete) and data/phones and
 * data/emails (query, update, delete on the data rows of that mimetype). Data is read through a
 * view that adds contact_id, lookup and display_name of each row's raw contact. Selections and
 * their arguments go to SQLite as they are. Other URIs: query gives null, the rest null or 0.
 */
public class ContactsProvider extends ContentProvider {

	private static final int RAW_CONTACTS = 1;
	private static final int DATA = 2;
	private static final int PHONES = 3;
	private static final int EMAILS = 4;

	private static final String TABLE_RAW_CONTACTS = "raw_contacts";
	private static final String TABLE_DATA = "data";
	private static final String VIEW_DATA = "view_data";

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final int match = MATCHER.match(uri);
		final String table;
		if (match == RAW_CONTACTS) {
			table = TABLE_RAW_CONTACTS;
		}
		else if (match == DATA || match == PHONES || match == EMAILS) {
			table = VIEW_DATA;
		}
		else {
			return null;
		}
		final Cursor cursor = mHelper.getReadableDatabase().query(table, projection, restrict(match, selection), restrictArgs(match, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final int match = MATCHER.match(uri);
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		final ContentValues row = (values == null) ? new ContentValues() : new ContentValues(values);
		final long id;
		if (match == RAW_CONTACTS) {
			id = db.insertOrThrow(TABLE_RAW_CONTACTS, null, row);
			// without a contact id given, each raw contact forms a contact of its own
			if (!row.containsKey(ContactsContract.RawContacts.CONTACT_ID)) {
				final ContentValues contactId = new ContentValues();
				contactId.put(ContactsContract.RawContacts.CONTACT_ID, id);
				db.update(TABLE_RAW_CONTACTS, contactId, "_id = ?", new String[] { String.valueOf(id) });
			}
		}
		else if (match == DATA) {
			id = db.insertOrThrow(TABLE_DATA, null, row);
		}
		else {
			return null;
		}
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final int match = MATCHER.match(uri);
		if (match != DATA && match != PHONES && match != EMAILS) {
			return 0;
		}
		final int count = mHelper.getWritableDatabase().update(TABLE_DATA, values, dataRowsOf(match, selection), restrictArgs(match, selectionArgs));
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final int match = MATCHER.match(uri);
		if (match != DATA && match != PHONES && match != EMAILS) {
			return 0;
		}
		final int count = mHelper.getWritableDatabase().delete(TABLE_DATA, dataRowsOf(match, selection), restrictArgs(match, selectionArgs));
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
			case RAW_CONTACTS:
				return ContactsContract.RawContacts.CONTENT_TYPE;
			case DATA:
				return ContactsContract.Data.CONTENT_TYPE;
			case PHONES:
				return Phone.CONTENT_TYPE;
			case EMAILS:
				return Email.CONTENT_TYPE;
			default:
				return null;
		}
	}

	/**
	 * The mimetype that data/phones and data/emails are restricted to, or null.
	 */
	private static String mimetypeOf(final int match) {
		if (match == PHONES) {
			return Phone.CONTENT_ITEM_TYPE;
		}
		else if (match == EMAILS) {
			return Email.CONTENT_ITEM_TYPE;
		}
		return null;
	}

	/**
	 * Adds the mimetype of data/phones and data/emails to the caller's selection, as the first
	 * argument (see restrictArgs).
	 */
	private static String restrict(final int match, final String selection) {
		if (mimetypeOf(match) == null) {
			return selection;
		}
		final String own = ContactsContract.Data.MIMETYPE + " = ?";
		return (selection == null || selection.trim().length() == 0) ? own : own + " AND (" + selection + ")";
	}

	private static String[] restrictArgs(final int match, final String[] selectionArgs) {
		final String mimetype = mimetypeOf(match);
		if (mimetype == null) {
			return selectionArgs;
		}
		final int n = (selectionArgs == null) ? 0 : selectionArgs.length;
		final String[] args = new String[n + 1];
		args[0] = mimetype;
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, n);
		}
		return args;
	}

	/**
	 * Where clause for the data table that picks the rows the selection matches in the view, so
	 * updates and deletes may also select by contact_id, lookup or display_name.
	 */
	private static String dataRowsOf(final int match, final String selection) {
		final String restricted = restrict(match, selection);
		final String where = (restricted == null || restricted.trim().length() == 0) ? "" : " WHERE " + restricted;
		return "_id IN (SELECT _id FROM " + VIEW_DATA + where + ")";
	}

	private void notifyChange(final Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(final Context context) {
			// no name: the database lives in memory as long as the provider
			super(context, null, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_RAW_CONTACTS + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "contact_id INTEGER, "
					+ "account_name TEXT, "
					+ "account_type TEXT, "
					+ "deleted INTEGER NOT NULL DEFAULT 0, "
					+ "raw_contact_is_read_only INTEGER NOT NULL DEFAULT 0, "
					+ "display_name TEXT, "
					+ "lookup TEXT)");

			final StringBuilder data = new StringBuilder();
			data.append("CREATE TABLE ").append(TABLE_DATA).append(" (")
					.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ")
					.append("raw_contact_id INTEGER NOT NULL, ")
					.append("mimetype TEXT NOT NULL");
			for (int i = 1; i <= 15; i++) {
				data.append(", data").append(i).append(" TEXT");
			}
			data.append(")");
			db.execSQL(data.toString());

			db.execSQL("CREATE VIEW " + VIEW_DATA + " AS SELECT " + TABLE_DATA + ".*, "
					+ "r.contact_id AS contact_id, "
					+ "r.lookup AS lookup, "
					+ "r.display_name AS display_name, "
					+ "r.account_type AS account_type "
					+ "FROM " + TABLE_DATA + " JOIN " + TABLE_RAW_CONTACTS + " r ON " + TABLE_DATA + ".raw_contact_id = r._id");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// only one version exists
		}

	}

}
