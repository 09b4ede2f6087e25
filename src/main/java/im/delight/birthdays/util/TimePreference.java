/*
 * Shows a 24-hour TimePicker in a preference dialog and stores the chosen time as an "HH:mm"
 * string. The picker is created with the dialog and set from mTime when bound. It is read only
 * when the dialog closes with a positive result. The static getHour and getMinute split such
 * strings for other code, such as AlarmSetup.
 */
package im.delight.birthdays.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * A preference that picks a time of day in a dialog and stores it as "HH:mm" (default 08:00).
 */
public class TimePreference extends DialogPreference {

	private static final String DEFAULT_TIME = "08:00";

	private String mTime = DEFAULT_TIME;
	private TimePicker mPicker;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static int getHour(String time) {
		// Splits at the colon, so "08:30" gives 8 and 30. A non-numeric part throws
		// NumberFormatException, and a string without a colon makes getMinute throw
		// ArrayIndexOutOfBoundsException.
		return Integer.parseInt(time.split(":")[0]);
	}

	public static int getMinute(String time) {
		return Integer.parseInt(time.split(":")[1]);
	}

	/**
	 * Returns the stored time as "HH:mm".
	 */
	public String getRawText() {
		return mTime;
	}

	@Override
	protected View onCreateDialogView() {
		mPicker = new TimePicker(getContext());
		mPicker.setIs24HourView(true);
		return mPicker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		mPicker.setCurrentHour(getHour(mTime));
		mPicker.setCurrentMinute(getMinute(mTime));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			// Taking focus away commits a value still being edited in the picker before it is
			// read.
			mPicker.clearFocus();
			// Locale.US keeps ASCII digits, and %02d pads them: hour 9 and minute 5 give "09:05".
			final String time = String.format(Locale.US, "%02d:%02d", mPicker.getCurrentHour(), mPicker.getCurrentMinute());
			// The change listener can veto the value; then neither mTime nor the stored string
			// changes.
			if (callChangeListener(time)) {
				mTime = time;
				persistString(time);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		final String fallback = (defaultValue == null) ? DEFAULT_TIME : defaultValue.toString();
		// Restoring reads the stored string, falling back to the XML default or 08:00. Otherwise
		// the default is stored at once, so later reads of the preference find it.
		mTime = restoreValue ? getPersistedString(fallback) : fallback;
		if (!restoreValue) {
			persistString(mTime);
		}
	}

}
