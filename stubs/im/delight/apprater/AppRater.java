// Stand-in for the app maker's rating-prompt library, written from the app's callers.
package im.delight.apprater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Asks the user to rate the app once it has been launched often enough over enough days. Counts
 * and dates are kept in the default preferences under the keys given to setPreferenceKeys.
 */
public class AppRater {

	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private final Context mContext;
	private final String mPackageName;
	private int mDaysBeforePrompt = 3;
	private int mLaunchesBeforePrompt = 7;
	private int mTitleRes;
	private int mExplanationRes;
	private int mButtonNowRes;
	private int mButtonLaterRes;
	private int mButtonNeverRes;
	private String mKeyDontShowAgain = "dontshowagain";
	private String mKeyLaunchCount = "launch_count";
	private String mKeyFirstLaunch = "date_firstlaunch";
	private String mTargetUri;

	public AppRater(final Context context, final String packageName) {
		mContext = context;
		mPackageName = packageName;
	}

	public void setDaysBeforePrompt(final int days) {
		mDaysBeforePrompt = days;
	}

	public void setLaunchesBeforePrompt(final int launches) {
		mLaunchesBeforePrompt = launches;
	}

	/**
	 * String resources for the dialog's title, its message and the three buttons.
	 */
	public void setPhrases(final int title, final int explanation, final int buttonNow, final int buttonLater, final int buttonNever) {
		mTitleRes = title;
		mExplanationRes = explanation;
		mButtonNowRes = buttonNow;
		mButtonLaterRes = buttonLater;
		mButtonNeverRes = buttonNever;
	}

	/**
	 * The values live in the default preferences (the app reads the first-launch date there), so
	 * the name of a preferences file is accepted but not used.
	 */
	public void setPreferenceKeys(final String prefsName, final String dontShowAgainKey, final String launchCountKey, final String firstLaunchKey) {
		mKeyDontShowAgain = dontShowAgainKey;
		mKeyLaunchCount = launchCountKey;
		mKeyFirstLaunch = firstLaunchKey;
	}

	/**
	 * Where "rate now" leads, e.g. the app's store page. Without one, the store page of the package
	 * given to the constructor is used.
	 */
	public void setTargetUri(final String uri) {
		mTargetUri = uri;
	}

	/**
	 * Counts this launch and shows the prompt when it is due. Returns the dialog shown, or null
	 * when it is not due, the user declined for good, or the context is no activity.
	 */
	@SuppressWarnings("deprecation")
	public AlertDialog show() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		final long now = System.currentTimeMillis();

		final SharedPreferences.Editor editor = prefs.edit();
		final long launchCount = prefs.getLong(mKeyLaunchCount, 0) + 1;
		editor.putLong(mKeyLaunchCount, launchCount);
		long firstLaunch = prefs.getLong(mKeyFirstLaunch, 0);
		if (firstLaunch == 0) {
			firstLaunch = now;
			editor.putLong(mKeyFirstLaunch, firstLaunch);
		}
		editor.apply();

		if (prefs.getBoolean(mKeyDontShowAgain, false)) {
			return null;
		}
		if (launchCount < mLaunchesBeforePrompt || now < firstLaunch + mDaysBeforePrompt * DAY_MS) {
			return null;
		}
		if (!(mContext instanceof Activity) || ((Activity) mContext).isFinishing()) {
			return null;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mTitleRes);
		builder.setMessage(mExplanationRes);
		builder.setPositiveButton(mButtonNowRes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean(mKeyDontShowAgain, true).apply();
				openTarget();
			}
		});
		builder.setNeutralButton(mButtonLaterRes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putLong(mKeyLaunchCount, 0).putLong(mKeyFirstLaunch, System.currentTimeMillis()).apply();
			}
		});
		builder.setNegativeButton(mButtonNeverRes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean(mKeyDontShowAgain, true).apply();
			}
		});
		return builder.show();
	}

	private void openTarget() {
		final String target = (mTargetUri != null) ? mTargetUri : "market://details?id=" + mPackageName;
		try {
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
		}
		catch (ActivityNotFoundException e) { }
	}

}
