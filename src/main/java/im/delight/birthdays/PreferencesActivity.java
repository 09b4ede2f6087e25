/*
 * Settings screen built from the preference XML that shows the current value as the summary of
 * four keys. It records whether any setting changed, and separately whether the language changed,
 * while the screen is open. On back or on a menu item it relaunches MainActivity with a "mode"
 * extra: RESTART after a language change, REFRESH after any other change, and no extra otherwise.
 * The change listener is registered in onResume and removed in onPause, and onPause also applies a
 * language change through MyApp.updateLanguage.
 */
package im.delight.birthdays;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import im.delight.android.languages.LanguageList;
import im.delight.birthdays.util.TimePreference;

@SuppressWarnings("deprecation")
public class PreferencesActivity extends SherlockPreferenceActivity implements OnSharedPreferenceChangeListener {

	/* public preference keys and defaults */
	public static final String PREF_SHOW_PAST_EVENTS = "show_past_events";
	public static final boolean PREF_SHOW_PAST_EVENTS_DEFAULT = false;
	public static final String PREF_SHOW_ZODIAC = "show_zodiac_type";
	public static final String PREF_SHOW_ZODIAC_DEFAULT = "western";
	public static final String PREF_SORT_BY = "sort_by";
	public static final String PREF_SORT_BY_DEFAULT = "days_left";
	public static final String PREF_NOTIFICATION_TIME = "notification_time";
	public static final String PREF_NOTIFICATION_TIME_DEFAULT = "08:00";
	public static final String PREF_LANGUAGE = "language_selection";
	public static final String PREF_SHOW_PHOTOS = "show_photos";
	public static final boolean PREF_SHOW_PHOTOS_DEFAULT = true;


	private boolean mSettingsChanged;
	private boolean mLanguageChanged;
	/**
	 * Parallel to mPreferenceEntries by index; only these keys get a value-based summary.
	 */
	private final String[] mAutoSummaryFields = {PREF_SORT_BY, PREF_SHOW_ZODIAC, PREF_LANGUAGE, PREF_NOTIFICATION_TIME};
	private final int mEntryCount = mAutoSummaryFields.length;
	private Preference[] mPreferenceEntries;

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LanguageList.setStandardOptionLabel(getString(R.string.default_locale));

		addPreferencesFromResource(R.xml.preferences);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		/* init a list of preferences with dynamic summary */
		mPreferenceEntries = new Preference[mEntryCount];
		for (int i=0; i<mEntryCount; i++) {
			// A key missing from the XML leaves a null entry, and every instanceof check in
			// updateSummary then fails, so that key is skipped.
			mPreferenceEntries[i] = getPreferenceScreen().findPreference(mAutoSummaryFields[i]);
		}

		// The flags are reset only here, so changes count until the screen is left, even across a
		// visit to another page.
		mSettingsChanged = false;
		mLanguageChanged = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Summaries are refreshed on every resume.
		for (int i=0; i<mEntryCount; i++) {
			updateSummary(mAutoSummaryFields[i]);
		}

		// Registered after the summaries are refreshed, and unregistered in onPause to match.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	private void returnToMainActivity() {
		final Intent mainActivity = new Intent(this, MainActivity.class);
		// A language change takes precedence, so if both flags are set the mode is RESTART.
		if (mLanguageChanged) {
			mainActivity.putExtra("mode", "RESTART");
		}
		else if (mSettingsChanged) {
			mainActivity.putExtra("mode", "REFRESH");
		}
		startActivity(mainActivity);

		// Finishing this screen keeps it off the back stack under the relaunched main screen.
		finish();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, not only home, leads back to the main screen.
		returnToMainActivity();
		return true;
	}

	@Override
	protected void onPause() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

		// Runs on every pause while the flag is set, so the language is applied before the main
		// screen is shown again.
		if (mLanguageChanged) MyApp.updateLanguage(this, true);

		super.onPause();
	}

	/**
	 * Keys outside mAutoSummaryFields fall through the loop and change no summary.
	 */
	private void updateSummary(String key) {
		for (int i=0; i<mEntryCount; i++) {	
			if (key.equals(mAutoSummaryFields[i])) {
				if (mPreferenceEntries[i] instanceof EditTextPreference) {
					EditTextPreference currentPreference = (EditTextPreference) mPreferenceEntries[i];
					mPreferenceEntries[i].setSummary(currentPreference.getText());
				} else if (mPreferenceEntries[i] instanceof ListPreference) {
					ListPreference currentPreference = (ListPreference) mPreferenceEntries[i];
					mPreferenceEntries[i].setSummary(currentPreference.getEntry());
				} else if (mPreferenceEntries[i] instanceof TimePreference) {
					TimePreference currentPreference = (TimePreference) mPreferenceEntries[i];
					// Shows the stored time text as it is, for example the default "08:00".
					mPreferenceEntries[i].setSummary(currentPreference.getRawText());
				}

				break;
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		updateSummary(key);
		// Any key counts as a change, including keys without a dynamic summary.
		mSettingsChanged = true;
		if (key.equals(PREF_LANGUAGE)) mLanguageChanged = true;
	}

	@Override
	public void onBackPressed() {
		returnToMainActivity();
	}

}
