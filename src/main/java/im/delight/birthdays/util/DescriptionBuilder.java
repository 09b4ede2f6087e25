/*
 * Builds display text in one StringBuilder. Callers append plain strings or string resources,
 * optionally wrapped in <b> tags, plus newline and blank-line separators, in order. The result is
 * read with toString, or Base64-encoded between labelled HTML comment markers with toBase64.
 */
package im.delight.birthdays.util;

import android.content.Context;
import android.util.Base64;

public class DescriptionBuilder {

    private static final String LINE_BREAK = "\n";
    private static final String BOLD_OPENING = "<b>";
    private static final String BOLD_CLOSING = "</b>";

    private StringBuilder mBuilder = new StringBuilder();

    public void addString(Context context, int stringResourceID) {
        addString(context, stringResourceID, false);
    }

    public void addString(Context context, int stringResourceID, boolean addHighlighting) {
        addString(context.getString(stringResourceID), addHighlighting);
    }

    public void addString(String string) {
        addString(string, false);
    }

    public void addString(String string, boolean addHighlighting) {
        if (addHighlighting) {
            mBuilder.append(BOLD_OPENING);
        }
        mBuilder.append(string);
        if (addHighlighting) {
            mBuilder.append(BOLD_CLOSING);
        }
    }

    /**
     * Appends the title in bold, a newline, then the plain body.
     */
    public void addTitleAndBody(Context context, int titleResourceID, int bodyResourceID) {
        addString(context, titleResourceID, true);
        addLineBreak();
        addString(context, bodyResourceID);
    }

    public void addLineBreak() {
        addString(LINE_BREAK);
    }

    public void addParagraph() {
        addLineBreak();
        addLineBreak();
    }

    /**
     * Encodes the text with the platform's default charset and NO_WRAP, so the Base64 is one line
     * between header and footer, each ending with a newline. htmlOpeningTag only labels the
     * markers.
     */
    public String toBase64(String htmlOpeningTag) {
        final String HEADER = "<!-- BEGIN BASE64 (" + htmlOpeningTag +") -->";
        final String FOOTER = "<!-- END BASE64 (" + htmlOpeningTag + ") -->";

        return HEADER + LINE_BREAK + Base64.encodeToString(mBuilder.toString().getBytes(), Base64.NO_WRAP) + LINE_BREAK + FOOTER + LINE_BREAK;
    }

    public String toString() {
        return mBuilder.toString();
    }

    @Override
    public int hashCode() {
        return mBuilder.toString().hashCode();
    }

    @Override
    public boolean equals(Object object) {
        // Compares the text against the other object's toString, which for a DescriptionBuilder is
        // its text. hashCode hashes the same text, so the two agree.
        return object instanceof DescriptionBuilder && mBuilder.toString().equals(object.toString());
    }

}
