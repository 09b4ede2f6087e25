// Stand-in for the app maker's language library, written from the app's callers.
package im.delight.android.languages;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

public final class Language {

	private Language() { }

	/**
	 * Applies the language stored in the default preferences under the key: "" (or nothing stored)
	 * means the system's language, anything else is a code like "de" or "pt_BR". The default locale
	 * and the configuration of the context's and the application's resources are updated. Without
	 * force nothing is done when the context's resources already use that locale.
	 */
	@SuppressWarnings("deprecation")
	public static void setFromPreference(final Context context, final String key, final boolean force) {
		final String code = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
		final Locale locale;
		if (code == null || code.length() == 0) {
			locale = Resources.getSystem().getConfiguration().locale;
		}
		else {
			locale = fromCode(code);
		}

		if (!force && locale.equals(context.getResources().getConfiguration().locale)) {
			return;
		}

		Locale.setDefault(locale);
		apply(context.getResources(), locale);
		final Context app = context.getApplicationContext();
		if (app != null && app.getResources() != context.getResources()) {
			apply(app.getResources(), locale);
		}
	}

	/**
	 * "pt_BR" (or "pt-BR") gives Portuguese in Brazil, "de" gives German without a country.
	 */
	static Locale fromCode(final String code) {
		final String[] parts = code.trim().split("[_-]", 3);
		if (parts.length >= 2) {
			return new Locale(parts[0], parts[1]);
		}
		return new Locale(parts[0]);
	}

	@SuppressWarnings("deprecation")
	private static void apply(final Resources resources, final Locale locale) {
		final Configuration config = new Configuration(resources.getConfiguration());
		config.setLocale(locale);
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

}
