/*
 * Converts contact lists to and from a plain-text backup in which each row holds five values,
 * Facebook ID, date, name, type word and custom label, joined by "/" and ended by ";" plus a
 * newline. encode writes one row per contact through encodeRow, and decode splits the text back
 * into Row objects, dropping rows it cannot use. getRowHash and getContactHashes build
 * name-plus-date keys, using the same date formatting as encode, so existing contacts and decoded
 * rows can be compared.
 */
package im.delight.birthdays.util;

import im.delight.birthdays.MyApp;

import java.util.ArrayList;
import java.util.List;

public class SyncEncoder {

	private static final String NEWLINE = "\n";
	private static final String DELIMITER_VALUES = "/";
	private static final String DELIMITER_ROWS = ";";

	private static final int ATTRIBUTES_PER_ROW = 5;

	private static final String TYPESTRING_ANNIVERSARY = "Anniversary";
	private static final String TYPESTRING_BIRTHDAY = "Birthday";
	private static final String TYPESTRING_CUSTOM = "Custom";

	/**
	 * Rows are written in list order; an empty list gives an empty string.
	 */
	public static String encode(final List<Contact> list) {
		final StringBuilder backupStr = new StringBuilder();

		for (int i = 0; i < list.size(); i++) {
			final Contact current = list.get(i);

			encodeRow(backupStr, current.getName(), MyApp.formatYYYYMMDD(current.getBirthday()), current.getFacebookID(), current.getType(), current.getCustomLabel());
		}

		return backupStr.toString();
	}

	public static List<Row> decode(final String str) {
		// The -1 limit keeps empty trailing pieces, so for "1/D/Ann/Birthday/x;\n" the split gives
		// the row text and a final "\n" piece, which later fails the five-field check and is
		// skipped.
		final String[] importRows = str.split(DELIMITER_ROWS, -1);
		final int nRows = importRows.length;

		List<Row> out = new ArrayList<SyncEncoder.Row>(nRows);

		for (int i = 0; i < nRows; i++) {
			final String rowStr = importRows[i];

			// attributes: "facebookID", "birthdayStr", "name", "typeStr", "customLabel"
			final String[] attributes = rowStr.split(DELIMITER_VALUES, -1);

			// Any row whose values themselves contain "/" or ";" splits into a different number of
			// pieces and is dropped here.
			if (attributes.length == ATTRIBUTES_PER_ROW) {
				final String name = attributes[2].trim();
				final String dateStr = attributes[1].trim();
				final String typeStr = attributes[3].trim();
				final int type;
				final String customLabel = attributes[4].trim();

				// Matching is exact and case-sensitive, so "birthday" or an empty type word is
				// read as custom.
				if (typeStr.equals(TYPESTRING_ANNIVERSARY)) {
					type = Contact.TYPE_ANNIVERSARY;
				} else if (typeStr.equals(TYPESTRING_BIRTHDAY)) {
					type = Contact.TYPE_BIRTHDAY;
				} else {
					type = Contact.TYPE_CUSTOM;
				}

				// Rows without a name or date are dropped even when the other fields are present.
				if (!name.equals("") && !dateStr.equals("")) {
					// Trimming the ID removes the newline that encodeRow wrote after the previous
					// row's ";", which otherwise starts every row after the first.
					out.add(new Row(name, dateStr, attributes[0].trim(), type, customLabel));
				}
			}
		}

		return out;
	}

	/**
	 * Type codes must match decode: anniversary, birthday, anything else custom. A null
	 * facebookID is written as "". A null label is appended as the text "null", which decode reads
	 * back as a label.
	 */
	public static void encodeRow(final StringBuilder stringBuilder, final String name, final String dateStr, final String facebookID, final int type, final String customLabel) {
		if (stringBuilder == null) {
			throw new RuntimeException("StringBuilder stringBuilder must not be null");
		}

		stringBuilder.append(facebookID == null ? "" : facebookID);
		stringBuilder.append(DELIMITER_VALUES);
		stringBuilder.append(dateStr);
		stringBuilder.append(DELIMITER_VALUES);
		stringBuilder.append(name);
		stringBuilder.append(DELIMITER_VALUES);
		if (type == Contact.TYPE_ANNIVERSARY) {
			stringBuilder.append(TYPESTRING_ANNIVERSARY);
		} else if (type == Contact.TYPE_BIRTHDAY) {
			stringBuilder.append(TYPESTRING_BIRTHDAY);
		} else {
			stringBuilder.append(TYPESTRING_CUSTOM);
		}
		stringBuilder.append(DELIMITER_VALUES);
		stringBuilder.append(customLabel);
		stringBuilder.append(DELIMITER_ROWS);
		stringBuilder.append(NEWLINE);
	}

	/**
	 * The key is plain concatenation, so "Ann" with a given date gives "Ann" followed by that date
	 * string.
	 */
	public static String getRowHash(final String name, final String date) {
		return (name + date);
	}

	public static String[] getContactHashes(final List<Contact> contacts) {
		final int nContacts = contacts.size();

		final String[] existingEntries = new String[nContacts];

		for (int i = 0; i < nContacts; i++) {
			final Contact current = contacts.get(i);

			// Uses the same date formatting as encode, so keys line up with name plus date of rows
			// written by encode, as long as the name has no surrounding whitespace that decode
			// would trim.
			existingEntries[i] = getRowHash(current.getName(), MyApp.formatYYYYMMDD(current.getBirthday()));
		}

		return existingEntries;
	}

	/**
	 * Immutable holder for one decoded row; the type is already mapped to a Contact type constant.
	 */
	public static class Row {

		private final String mName;
		private final String mDateStr;
		private final String mFacebookID;
		private final int mType;
		private final String mCustomLabel;

		public Row(final String name, final String dateStr, final String facebookID, final int type, final String customLabel) {
			mName = name;
			mDateStr = dateStr;
			mFacebookID = facebookID;
			mType = type;
			mCustomLabel = customLabel;
		}

		public String getName() {
			return mName;
		}

		public String getDateStr() {
			return mDateStr;
		}

		public String getFacebookID() {
			return mFacebookID;
		}

		public int getType() {
			return mType;
		}

		public String getCustomLabel() {
			return mCustomLabel;
		}

	}

}
