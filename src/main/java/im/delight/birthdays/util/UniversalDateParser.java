/*
 * Turns date strings of several shapes into a `Date`. Yearless, day-month-year and eight-digit
 * forms are first rewritten as yyyy-MM-dd, with 1900 standing for a missing or zero year. Strings
 * of 20 or more characters are tried against an ISO date-time pattern and then the plain date
 * pattern; shorter ones use the date pattern only. If that throws, each available locale's medium
 * date format is tried, default locale first. The shared `SimpleDateFormat` objects are used only
 * inside `synchronized` blocks because they are not thread-safe.
 */
package im.delight.birthdays.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Parser that is able to parse dates from various formats into a `Date` object
 */
public final class UniversalDateParser {

	private static final Locale DEFAULT_LOCALE = Locale.getDefault();
	private static final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private static final SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

	private static UniversalDateParser sInstance;

	private final Locale[] mLocales;

	/**
	 * The locale array is built on the first call only.
	 */
	public static UniversalDateParser getInstance() {
		if (sInstance == null) {
			sInstance = new UniversalDateParser();
		}

		return sInstance;
	}

	private UniversalDateParser() {
		mLocales = Locale.getAvailableLocales();
		optimizeLocaleOrder(mLocales);
	}

	/**
	 * Swaps the default locale into index 0 so that it is tried first. If it is absent, the array
	 * is left unchanged.
	 */
	private static void optimizeLocaleOrder(final Locale[] locales) {
		for (int i = 0; i < locales.length; i++) {
			if (locales[i] != null && locales[i].equals(DEFAULT_LOCALE)) {
				if (i > 0) {
					final Locale tmp = locales[0];
					locales[0] = locales[i];
					locales[i] = tmp;
				}

				break;
			}
		}
	}

	public Date parse(String dateStr) {
		Date result = null;
		if (dateStr != null) {
			try {
				// pre-process dates with no year
				if (dateStr.length() == 7) {
					if (dateStr.startsWith("--")) {
						// Drops one dash, so "--03-15" becomes "1900-03-15".
						dateStr = "1900" + dateStr.substring(1);
					}
				}
				else if (dateStr.length() == 6) {
					if (dateStr.startsWith("-")) {
						// For example, "-03-15" becomes "1900-03-15".
						dateStr = "1900" + dateStr;
					}
				}
				else if (dateStr.length() == 5) {
					// Any five-character string gets the year prefix, so "03-15" becomes
					// "1900-03-15".
					dateStr = "1900-" + dateStr;
				}
				// pre-process dates in day-month-year order
				else if (dateStr.matches("[0-9]{2}\\.[0-9]{2}\\.[0-9]{4}") || dateStr.matches("[0-9]{2}\\/[0-9]{2}\\/[0-9]{4}")) {
					// "15.03.1990" or "15/03/1990" becomes "1990-03-15".
					dateStr = dateStr.substring(6, 10) + "-" + dateStr.substring(3, 5) + "-" + dateStr.substring(0, 2);
				}
				else if (dateStr.matches("[0-9]{8}")) {
					// "19900315" becomes "1990-03-15".
					dateStr = dateStr.substring(0, 4) + "-" + dateStr.substring(4, 6) + "-" + dateStr.substring(6, 8);
				}

				// replace anniversaries with no year
				if (dateStr.startsWith("0000")) {
					// A zero year, as in "0000-03-15", is replaced with 1900.
					dateStr = "1900" + dateStr.substring(4);
				}

				// assume date-time format
				if (dateStr.length() >= 20) {
					String modifiedDateStr = dateStr.trim();

					// handle UTC
					if (modifiedDateStr.endsWith("Z")) {
						// The Z pattern letter accepts "+0000" but not a literal "Z".
						modifiedDateStr = dateStr.substring(0, modifiedDateStr.length() - 1) + "+0000";
					}

					// handle spaces instead of the date/time separator
					if (dateStr.charAt(10) == ' ') {
						modifiedDateStr = modifiedDateStr.substring(0, 10) + "T" + modifiedDateStr.substring(11);
					}

					try {
						synchronized (mDateTimeFormat) {
							result = mDateTimeFormat.parse(modifiedDateStr);
						}
					}
					catch (Exception e) {
						// `parse(String)` ignores trailing text, so the date part alone can still
						// match.
						synchronized (mDateFormat) {
							result = mDateFormat.parse(dateStr);
						}
					}
				}
				else {
					synchronized (mDateFormat) {
						result = mDateFormat.parse(dateStr);
					}
				}
			}
			catch (Exception e) {
				// Any failure above ends up here, and null results when no locale matches.
				result = parseLocalDate(dateStr);
			}
		}

		return result;
	}

	private Date parseLocalDate(final String dateStr) {
		for (final Locale locale : mLocales) {
			final Date result = parseLocalDate(dateStr, locale);

			if (result != null) {
				return result;
			}
		}

		return null;
	}

	private synchronized static Date parseLocalDate(final String dateStr, final Locale locale) {
		Date date = null;
		try {
			date = DateFormatPool.get(locale).parse(dateStr);
		}
		catch (final ParseException ignored) {}

		return date;
	}

	private static class DateFormatPool {

		private final static Map<Locale, DateFormat> sInstances = new HashMap<>();

		private synchronized static DateFormat get(final Locale locale) {
			DateFormat dateFormat;

			if (sInstances.containsKey(locale)) {
				dateFormat = sInstances.get(locale);
			}
			else {
				// Non-lenient parsing rejects impossible dates such as February 30 rather than
				// rolling them over.
				dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);

				dateFormat.setLenient(false);

				sInstances.put(locale, dateFormat);
			}

			return dateFormat;
		}

	}

}
