// Stand-in for the app maker's base library (UI helpers), written from the app's callers.
package im.delight.android.baselib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;

public final class UI {

	private UI() { }

	/**
	 * Dismisses the dialog if there is one and it is showing. Errors, e.g. from a window whose
	 * activity is already gone, are ignored.
	 */
	public static void closeDialog(final Dialog dialog) {
		if (dialog != null) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			catch (Exception e) { }
		}
	}

	/**
	 * Shows or hides the year field of the picker. The field is the platform's internal view with
	 * the id "year"; when the picker or that view is missing, nothing happens.
	 */
	public static void setDatePickerYearVisible(final DatePicker datePicker, final boolean visible) {
		if (datePicker == null) {
			return;
		}
		final int yearId = Resources.getSystem().getIdentifier("year", "id", "android");
		if (yearId == 0) {
			return;
		}
		final View yearView = datePicker.findViewById(yearId);
		if (yearView != null) {
			yearView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Shows the soft keyboard for the view (giving it the focus) or hides it. Showing is posted to
	 * the view, so it also works for a view in a dialog that is not shown yet: the request runs once
	 * the view is attached to its window.
	 */
	public static void setKeyboardVisibility(final Context context, final View view, final boolean visible) {
		if (view == null) {
			return;
		}
		final Context ctx = (context == null) ? view.getContext() : context;
		final InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) {
			return;
		}
		if (visible) {
			view.requestFocus();
			view.post(new Runnable() {
				@Override
				public void run() {
					imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
				}
			});
		}
		else {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Closes the activity and starts a new instance of its class, so that it is built again with
	 * the current configuration (e.g. a changed language). The new instance gets no extras, so the
	 * action that led here is not repeated.
	 */
	public static void restartActivity(final Activity activity) {
		if (activity == null) {
			return;
		}
		final Intent intent = new Intent(activity, activity.getClass());
		activity.finish();
		activity.startActivity(intent);
	}

}
