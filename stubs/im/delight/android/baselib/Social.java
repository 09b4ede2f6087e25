// Stand-in for the app maker's base library (contact and sharing helpers), written from the app's
// callers.
package im.delight.android.baselib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.LinkedHashSet;
import java.util.Set;

public final class Social {

	private static final String FACEBOOK_PROFILE_URL = "https://www.facebook.com/";

	private Social() { }

	/**
	 * Phone numbers of the contact with the given lookup key, each number once, in the provider's
	 * order. Empty when there is none, the key is null or the contacts cannot be read.
	 */
	public static CharSequence[] getContactPhone(final String lookupKey, final Context context) {
		return queryContactData(context, Phone.CONTENT_URI, Phone.NUMBER, lookupKey);
	}

	/**
	 * Email addresses of the contact with the given lookup key, like getContactPhone.
	 */
	public static CharSequence[] getContactEmail(final String lookupKey, final Context context) {
		return queryContactData(context, Email.CONTENT_URI, Email.ADDRESS, lookupKey);
	}

	private static CharSequence[] queryContactData(final Context context, final Uri uri, final String column, final String lookupKey) {
		final Set<String> values = new LinkedHashSet<String>();
		if (context != null && lookupKey != null) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, new String[] { column }, ContactsContract.Data.LOOKUP_KEY + " = ?", new String[] { lookupKey }, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						final String value = cursor.getString(0);
						if (value != null && value.trim().length() > 0) {
							values.add(value.trim());
						}
					}
				}
			}
			catch (Exception e) {
				// e.g. no permission to read the contacts: treated as no data
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return values.toArray(new CharSequence[values.size()]);
	}

	/**
	 * Keeps only the digits and a leading plus sign, e.g. "+49 (30) 123-45" gives "+493012345".
	 * Null gives null.
	 */
	public static String normalizePhoneNumber(final Context context, final String phoneNumber) {
		if (phoneNumber == null) {
			return null;
		}
		final String trimmed = phoneNumber.trim();
		final StringBuilder out = new StringBuilder(trimmed.length());
		for (int i = 0; i < trimmed.length(); i++) {
			final char c = trimmed.charAt(i);
			if (c >= '0' && c <= '9') {
				out.append(c);
			}
			else if (c == '+' && i == 0) {
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Offers the messaging apps (in a chooser with the given title) to write the text to the number.
	 */
	public static void sendSMS(final String phoneNumber, final String text, final int chooserTitleRes, final Context context) {
		final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
		intent.putExtra("sms_body", text);
		startChooser(context, intent, chooserTitleRes);
	}

	/**
	 * Offers the mail apps (in a chooser with the given title) to write the subject and text to the
	 * address.
	 */
	public static void sendMail(final String to, final String subject, final String text, final int chooserTitleRes, final Context context) {
		final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startChooser(context, intent, chooserTitleRes);
	}

	private static void startChooser(final Context context, final Intent intent, final int titleRes) {
		final Intent chooser = Intent.createChooser(intent, context.getString(titleRes));
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}

	/**
	 * Opens the profile page of the given id. Nothing happens for a missing id or when no app can
	 * show the page.
	 */
	public static void openFacebookProfile(final Context context, final String id) {
		if (context == null || id == null || id.length() == 0) {
			return;
		}
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_PROFILE_URL + Uri.encode(id)));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e) { }
	}

}
