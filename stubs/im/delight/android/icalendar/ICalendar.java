// Stand-in for the app maker's iCalendar library, written from the app's callers. The parsing
// itself is done by the biweekly library.
package im.delight.android.icalendar;

import biweekly.Biweekly;
import biweekly.component.VEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The events of an iCalendar feed (the first calendar in the text).
 */
public class ICalendar {

	private final List<Event> mEvents;

	private ICalendar(final List<Event> events) {
		mEvents = events;
	}

	/**
	 * Reads the first calendar of the text, throwing when the text holds none.
	 */
	public static ICalendar parse(final String icalText) throws Exception {
		if (icalText == null) {
			throw new Exception("No iCalendar text");
		}
		final biweekly.ICalendar calendar = Biweekly.parse(icalText).first();
		if (calendar == null) {
			throw new Exception("Not an iCalendar feed");
		}
		final List<Event> events = new ArrayList<Event>();
		for (final VEvent vEvent : calendar.getEvents()) {
			events.add(new Event(vEvent));
		}
		return new ICalendar(Collections.unmodifiableList(events));
	}

	/**
	 * The calendar's events in the order of the text; empty when there is none.
	 */
	public List<Event> getEvents() {
		return mEvents;
	}

}
