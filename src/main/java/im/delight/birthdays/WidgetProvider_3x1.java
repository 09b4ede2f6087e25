/*
 * Widget provider that supplies the 3x1 layout to AbstractWidgetProvider.
 */
package im.delight.birthdays;

import im.delight.birthdays.util.AbstractWidgetProvider;

public class WidgetProvider_3x1 extends AbstractWidgetProvider {

	@Override
	public int getLayoutID() {
		return R.layout.appwidget_3x1;
	}

}
