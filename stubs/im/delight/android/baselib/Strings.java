// Stand-in for the app maker's base library (string helpers), written from the app's callers.
package im.delight.android.baselib;

public final class Strings {

	private Strings() { }

	/**
	 * Writes the value in decimal and puts the pad character in front until the text is at least
	 * the given length, e.g. padLeft(5, 2, '0') gives "05" and padLeft(123, 2, '0') gives "123".
	 */
	public static String padLeft(final int value, final int length, final char pad) {
		final String text = String.valueOf(value);
		final StringBuilder out = new StringBuilder(Math.max(length, text.length()));
		for (int i = text.length(); i < length; i++) {
			out.append(pad);
		}
		out.append(text);
		return out.toString();
	}

}
