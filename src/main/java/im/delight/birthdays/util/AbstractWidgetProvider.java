package im.delight.birthdays.util;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import im.delight.birthdays.WidgetRefresh;

/**
 * Each widget size only names its layout. An update hands the widget ids and that layout to
 * WidgetRefresh, which fills the widgets.
 */
public abstract class AbstractWidgetProvider extends AppWidgetProvider {

	public abstract int getLayoutID();

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		final Intent widgetUpdateService = new Intent(context, WidgetRefresh.class);
		widgetUpdateService.putExtra("appWidgetIDs", appWidgetIds);
		widgetUpdateService.putExtra("layout", getLayoutID());
		context.startService(widgetUpdateService);
	}

}
