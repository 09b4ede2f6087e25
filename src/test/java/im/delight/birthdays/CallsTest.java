/*
 * Robolectric tests of small helpers: country and currency lookups, the description builder's
 * markup and Base64 block, the date parser's accepted forms, two image targets that receive
 * bitmaps, the app store link, and Base64 image decoding. call gives Runnables that append their
 * name to calls when run, so a test checks both that each callback ran and in what order. day
 * parses a string and formats the result back as yyyy-MM-dd for comparison.
 */
package im.delight.birthdays;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import com.squareup.picasso.Picasso;

import im.delight.birthdays.util.DescriptionBuilder;
import im.delight.birthdays.util.FrameLayoutPicassoTarget;
import im.delight.birthdays.util.LocaleInfo;
import im.delight.birthdays.util.PicassoTarget;
import im.delight.birthdays.util.UniversalDateParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final List<String> calls = new ArrayList<String>();

	private Runnable call(final String name) {
		// JUnit makes a new instance for each test method, so calls starts empty in every test.
		return () -> calls.add(name);
	}

	private static String day(final String s) {
		return MyApp.formatYYYYMMDD(UniversalDateParser.getInstance().parse(s));
	}

	// LocaleInfo country and currency lookups.
	@Test
	public void localeInfoLooksUpCodes() {
		// Two-letter country codes map to three-letter ones, and currency lookups accept lower
		// case. An unknown code or null gives null rather than an exception.
		assertEquals("DEU", LocaleInfo.getCountryISO3("DE"));
		assertEquals("EUR", LocaleInfo.getCurrencyISOFromCountryISO2("de"));
		assertEquals("GBP", LocaleInfo.getCurrencyISOFromCountryISO3("gbr"));
		assertNull(LocaleInfo.getCurrencyISOFromCountryISO2("xx"));
		assertNull(LocaleInfo.getCurrencyISOFromCountryISO2(null));
	}

	// DescriptionBuilder text with <b> highlighting and its Base64 block.
	@Test
	public void descriptionBuilderHighlightsAndEncodes() {
		final DescriptionBuilder b = new DescriptionBuilder();
		b.addTitleAndBody(ctx, R.string.sub_menu_sync, R.string.sub_menu_gifts);
		b.addParagraph();
		b.addString("ä", true);
		// Strings added as highlighted are wrapped in <b>. A title and its body are separated by
		// one newline, and addParagraph adds an empty line.
		final String text = "<b>Sync</b>\nGifts\n\n<b>ä</b>";
		assertEquals(text, b.toString());
		// The block is three lines: a begin marker naming the tag, the Base64 of the whole text,
		// and an end marker. The text is short enough that Base64.DEFAULT puts it on one line.
		final String[] lines = b.toBase64("div").split("\n");
		assertEquals("<!-- BEGIN BASE64 (div) -->", lines[0]);
		assertEquals(text, new String(Base64.decode(lines[1], Base64.DEFAULT)));
		assertEquals("<!-- END BASE64 (div) -->", lines[2]);
		final DescriptionBuilder same = new DescriptionBuilder();
		same.addString(text);
		// Equality and hash depend only on the text, so a builder fed the same string in one piece
		// equals one built step by step.
		assertTrue(b.equals(b) && b.equals(same) && b.hashCode() == same.hashCode());
		assertFalse(b.equals(new DescriptionBuilder()));
	}

	// UniversalDateParser formats, "no year" as 1900, date-times and locale fallbacks.
	@Test
	public void universalDateParserReadsItsFormats() {
		assertEquals("1990-05-06", day("1990-05-06"));
		// Dates without a year, given as "--05-06" or with year 0000, come out with year 1900.
		assertEquals("1900-05-06", day("--05-06"));
		assertEquals("1990-05-06", day("06.05.1990"));
		assertEquals("1990-05-06", day("19900506"));
		assertEquals("1900-05-06", day("0000-05-06"));
		assertEquals("1990-05-06", day("1990-05-06T12:30:00.000Z"));
		// The time part of a date-time is dropped and its date kept, even at 22:30 UTC.
		assertEquals("1990-05-06", day("1990-05-06T22:30:00Z"));
		assertEquals("1990-05-06", day("1990-05-06T00:00:00.000+0000"));
		assertEquals("1990-05-06", day("May 6, 1990"));
		// Text that fits no format, and null, give null rather than an exception.
		assertNull(UniversalDateParser.getInstance().parse("soon"));
		assertNull(UniversalDateParser.getInstance().parse(null));
	}

	// PicassoTarget shows the loaded bitmap and runs the callbacks.
	@Test
	public void picassoTargetShowsBitmap() {
		final PicassoTarget target = new PicassoTarget(ctx);
		target.setPicassoCallbacks(call("ok"), call("error"));
		final Bitmap bitmap = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
		target.onBitmapLoaded(bitmap, Picasso.LoadedFrom.NETWORK);
		// The target shows the very bitmap it was handed, not a copy.
		assertSame(bitmap, ((BitmapDrawable) target.getDrawable()).getBitmap());
		target.onBitmapFailed();
		// Each callback ran once, success first and then error.
		assertEquals("[ok, error]", calls.toString());
	}

	// FrameLayoutPicassoTarget sets the bitmap as background and runs the callbacks.
	@Test
	public void frameLayoutPicassoTargetSetsBackground() {
		final FrameLayoutPicassoTarget target = new FrameLayoutPicassoTarget(ctx);
		target.setPicassoCallbacks(call("ok"), call("error"));
		final Bitmap bitmap = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
		target.onBitmapLoaded(bitmap, Picasso.LoadedFrom.DISK);
		assertSame(bitmap, ((BitmapDrawable) target.getBackground()).getBitmap());
		target.onBitmapFailed();
		assertEquals("[ok, error]", calls.toString());
	}

	// openAppStorePage opens the market page, or toasts when nothing can open it.
	@Test
	public void openAppStorePageOpensMarketOrToasts() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MyApp.openAppStorePage(activity);
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=im.delight.birthdays", intent.getDataString());
		// checkActivities(true) makes startActivity fail when no activity can handle the intent,
		// so the second call takes the toast path.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		MyApp.openAppStorePage(activity);
		assertEquals("No app store was found on this device.", ShadowToast.getTextOfLatestToast());
	}

	// bitmapFromString decodes a Base64 PNG, and gives null for bad input.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void bitmapFromStringDecodesPng() {
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(5, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// A 5x7 PNG round-trips through Base64 with its size intact. Invalid Base64, bytes that
		// are not an image, and null all give null.
		final Bitmap bitmap = DatabaseHelper.bitmapFromString(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
		assertEquals(5, bitmap.getWidth());
		assertEquals(7, bitmap.getHeight());
		assertNull(DatabaseHelper.bitmapFromString("%%%"));
		assertNull(DatabaseHelper.bitmapFromString(Base64.encodeToString("no image".getBytes(), Base64.DEFAULT)));
		assertNull(DatabaseHelper.bitmapFromString(null));
	}
}
