/*
 * Joins the how-to parts into HTML with blank lines between them, numbers parts from the third on
 * as steps, fills in the notifications directory and sound title, and renders the markup.
 */
package im.delight.birthdays;

import android.os.Environment;
import android.text.Html;

import im.delight.birthdays.util.TextActivity;

public class CustomNotificationSound extends TextActivity {

	@Override
	public CharSequence getContentText() {
		String title = getString(R.string.notification_sound);
		String[] tutorialParts = getResources().getStringArray(R.array.custom_sounds_howto);
		
		StringBuilder tutorialHtml = new StringBuilder();
		for(int idx=0; idx<tutorialParts.length; idx++) {
			if(idx > 0) {
				tutorialHtml.append("<br /><br />");
				
				if(idx >= 2) {
					tutorialHtml.append("<b>");
					// Offset by one: part 2 becomes step 1, part 3 becomes step 2.
					tutorialHtml.append(getString(R.string.step_x, idx-1));
					tutorialHtml.append("</b>");
					tutorialHtml.append("<br />");
				}
			}
			
			tutorialHtml.append(tutorialParts[idx]);
		}
		
		return Html.fromHtml(String.format(tutorialHtml.toString(), Environment.DIRECTORY_NOTIFICATIONS, title));
	}

	@Override
	public boolean isHTML() {
		return true;
	}
	
}
