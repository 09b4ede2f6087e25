/*
 * Base screen that shows one block of scrollable text supplied by a subclass. onCreate builds the
 * view tree in code, a light blue LinearLayout holding a ScrollView holding a padded white
 * TextView, and asks isHTML and getContentText for the text. Selecting any action bar item opens
 * PreferencesActivity and closes this screen.
 */
package im.delight.birthdays.util;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import im.delight.birthdays.PreferencesActivity;
import im.delight.birthdays.R;

public abstract class TextActivity extends SherlockActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Resources r = getResources();

		final LinearLayout layout = new LinearLayout(this);
		final LinearLayout.LayoutParams mainLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layout.setBackgroundColor(r.getColor(R.color.blue_light));

		final ScrollView sv = new ScrollView(this);
		sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		final TextView tv = new TextView(this);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		final int lr = r.getDimensionPixelSize(R.dimen.content_padding_lr);
		final int tb = r.getDimensionPixelSize(R.dimen.content_padding_tb);
		tv.setPadding(lr, tb, lr, tb);
		// Pixel units are required because getDimensionPixelSize has already converted the
		// dimension; a scaled unit would scale it a second time.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimensionPixelSize(R.dimen.TextView_FontSize_Basic));
		tv.setTextColor(0xffffffff);

		final CharSequence contentText = getContentText();

		// HTML parsing applies only to plain String content; other CharSequence values such as
		// already styled text are shown unchanged.
		if (isHTML() && (contentText instanceof String)) {
			tv.setText(Html.fromHtml((String) contentText));
		} else {
			tv.setText(contentText);
		}

		sv.addView(tv);

		layout.addView(sv);

		setContentView(layout, mainLP);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public abstract boolean isHTML();

	public abstract CharSequence getContentText();

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final Intent intent = new Intent(this, PreferencesActivity.class);
		startActivity(intent);
		finish();

		return true;
	}

}
