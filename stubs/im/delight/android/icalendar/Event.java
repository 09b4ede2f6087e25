// Stand-in for the app maker's iCalendar library (one event), written from the app's callers.
package im.delight.android.icalendar;

import biweekly.component.VEvent;
import biweekly.property.DateStart;
import biweekly.property.Summary;
import biweekly.property.Uid;
import biweekly.util.DateTimeComponents;
import biweekly.util.ICalDate;

import java.util.Calendar;

/**
 * One event of a calendar. A property the event does not have gives null.
 */
public class Event {

	private final VEvent mEvent;

	Event(final VEvent event) {
		mEvent = event;
	}

	public String getSummary() {
		final Summary summary = mEvent.getSummary();
		return (summary == null) ? null : summary.getValue();
	}

	public String getUid() {
		final Uid uid = mEvent.getUid();
		return (uid == null) ? null : uid.getValue();
	}

	/**
	 * The start in the default time zone. A date without a time (e.g. VALUE=DATE:20001224) gives
	 * midnight of that very day, whatever the time zone.
	 */
	public Calendar getDateTimeStart() {
		final DateStart start = mEvent.getDateStart();
		if (start == null || start.getValue() == null) {
			return null;
		}
		final ICalDate date = start.getValue();
		final Calendar calendar = Calendar.getInstance();
		final DateTimeComponents parts = date.getRawComponents();
		if (!date.hasTime() && parts != null) {
			calendar.clear();
			calendar.set(parts.getYear(), parts.getMonth() - 1, parts.getDate());
		}
		else {
			calendar.setTime(date);
		}
		return calendar;
	}

}
