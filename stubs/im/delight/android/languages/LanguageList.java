// Stand-in for the app maker's language library (language preference list), written from the app's
// callers.
package im.delight.android.languages;

import android.content.Context;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Locale;

/**
 * A list preference offering the system's language (value "") and a fixed set of languages, each
 * shown by its name in its own language. The chosen code is stored under the preference's key and
 * read by Language.setFromPreference.
 */
@SuppressWarnings("deprecation")
public class LanguageList extends ListPreference {

	private static final String[] LANGUAGE_CODES = { "en", "de", "es", "fr", "it", "nl", "pl", "pt", "pt_BR", "ru", "tr" };
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private static String mStandardOptionLabel;

	public LanguageList(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		final CharSequence[] entries = new CharSequence[LANGUAGE_CODES.length + 1];
		final CharSequence[] values = new CharSequence[LANGUAGE_CODES.length + 1];
		entries[0] = getStandardOptionLabel();
		values[0] = "";
		for (int i = 0; i < LANGUAGE_CODES.length; i++) {
			entries[i + 1] = getNativeName(Language.fromCode(LANGUAGE_CODES[i]));
			values[i + 1] = LANGUAGE_CODES[i];
		}
		setEntries(entries);
		setEntryValues(values);
		// unless the XML gives a default, nothing chosen yet means the system's language
		if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "defaultValue") == null) {
			setDefaultValue("");
		}
	}

	/**
	 * Label of the first option, the system's language. Must be set before the list is created.
	 */
	public static void setStandardOptionLabel(final String label) {
		mStandardOptionLabel = label;
	}

	private static String getStandardOptionLabel() {
		if (mStandardOptionLabel != null) {
			return mStandardOptionLabel;
		}
		// without a label, the system's language names itself
		return getNativeName(Resources.getSystem().getConfiguration().locale);
	}

	private static String getNativeName(final Locale locale) {
		final String name = locale.getDisplayName(locale);
		if (name.length() == 0) {
			return locale.toString();
		}
		return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
	}

}
