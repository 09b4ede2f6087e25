/*
 * Widget provider that supplies the text layout to AbstractWidgetProvider.
 */
package im.delight.birthdays;

import im.delight.birthdays.util.AbstractWidgetProvider;

public class WidgetProvider_Text extends AbstractWidgetProvider {

	@Override
	public int getLayoutID() {
		return R.layout.appwidget_text;
	}

}
