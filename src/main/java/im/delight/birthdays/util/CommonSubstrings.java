package im.delight.birthdays.util;

import java.util.Locale;

/**
 * Takes out of an event title the words that calendar feeds put around a name for a birthday, so
 * that the name is left, e.g. "Jane Doe's birthday" or "Birthday of Jane Doe" gives "Jane Doe".
 */
public class CommonSubstrings {

	private static final String[] PREFIXES = { "birthday of ", "birthday: ", "happy birthday, ", "happy birthday ", "geburtstag von ", "anniversaire de ", "cumpleaños de " };
	private static final String[] SUFFIXES = { "'s birthday", "\u2019s birthday", "' birthday", " birthday", "s geburtstag", " geburtstag" };

	private static CommonSubstrings sInstance;

	public static CommonSubstrings getInstance() {
		if (sInstance == null) {
			sInstance = new CommonSubstrings();
		}

		return sInstance;
	}

	private CommonSubstrings() { }

	/**
	 * Removes one known prefix and one known suffix, compared case-insensitively, and trims the
	 * rest. A title that is nothing but those words, or null, is returned unchanged.
	 */
	public String removeIn(final String title) {
		if (title == null) {
			return null;
		}

		String out = title.trim();
		for (String prefix : PREFIXES) {
			if (out.toLowerCase(Locale.ROOT).startsWith(prefix) && out.length() > prefix.length()) {
				out = out.substring(prefix.length());
				break;
			}
		}
		for (String suffix : SUFFIXES) {
			if (out.toLowerCase(Locale.ROOT).endsWith(suffix) && out.length() > suffix.length()) {
				out = out.substring(0, out.length() - suffix.length());
				break;
			}
		}

		return out.trim();
	}

	public static String removePrefix(final String str, final String prefix) {
		if (str != null && prefix != null && str.startsWith(prefix)) {
			return str.substring(prefix.length());
		}

		return str;
	}

	public static String removeSuffix(final String str, final String suffix) {
		if (str != null && suffix != null && str.endsWith(suffix)) {
			return str.substring(0, str.length() - suffix.length());
		}

		return str;
	}

}
