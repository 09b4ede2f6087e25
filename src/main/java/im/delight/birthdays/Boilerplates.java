/*
 * Builds the subject and message text for congratulating a contact. Birthdays and anniversaries
 * each get their own string, filled with the contact's name; any other type gets a general string
 * that also names the event type.
 */
package im.delight.birthdays;

import android.content.Context;
import android.content.SharedPreferences;

import im.delight.birthdays.util.Contact;

/**
 * The texts that an SMS or e-mail to a contact carries, by the event's type and the contact's name.
 */
public class Boilerplates {

	public static String getCongratulationText(final Context context, final SharedPreferences prefs, final Contact contact) {
		if (contact.getType() == Contact.TYPE_BIRTHDAY) {
			return context.getString(R.string.congratulation_text_birthday, contact.getName());
		}
		else if (contact.getType() == Contact.TYPE_ANNIVERSARY) {
			return context.getString(R.string.congratulation_text_anniversary, contact.getName());
		}
		else {
			// Any type other than birthday or anniversary lands here, so the text names the event
			// through getTypeString.
			return context.getString(R.string.congratulation_text_custom, contact.getName(), contact.getTypeString(context));
		}
	}

	public static String getCongratulationSubject(final Context context, final SharedPreferences prefs, final Contact contact) {
		return context.getString(R.string.congratulation_subject, contact.getTypeString(context));
	}

}
