/*
 * Widget provider that supplies the 4x2 layout to AbstractWidgetProvider.
 */
package im.delight.birthdays;

import im.delight.birthdays.util.AbstractWidgetProvider;

public class WidgetProvider_4x2 extends AbstractWidgetProvider {

	@Override
	public int getLayoutID() {
		return R.layout.appwidget_4x2;
	}

}
