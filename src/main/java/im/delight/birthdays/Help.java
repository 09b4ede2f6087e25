/*
 * Builds the help screen's plain text by joining the FAQ array resource, with blank lines between
 * entries.
 */
package im.delight.birthdays;

import android.text.TextUtils;

import im.delight.birthdays.util.TextActivity;

public class Help extends TextActivity {
	
	@Override
	public CharSequence getContentText() {
		final CharSequence[] helpFAQs = getResources().getTextArray(R.array.help_faq);
		// n entries need n slots plus n-1 separators; for example, 3 FAQs give 5 slots: FAQ,
		// separator, FAQ, separator, FAQ.
		final CharSequence[] helpOutput = new CharSequence[helpFAQs.length * 2 - 1];
		
		for (int i = 0; i < helpFAQs.length; i++) {
			helpOutput[i * 2 + 0] = helpFAQs[i];
			
			if (i < helpFAQs.length - 1) {
				helpOutput[i * 2 + 1] = "\n\n\n";
			}
		}
		
		return TextUtils.concat(helpOutput);
	}
	
	@Override
	public boolean isHTML() {
		return false;
	}
	
}
