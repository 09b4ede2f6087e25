package im.delight.birthdays;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as the phone would: the contacts provider (a stand-in) holds two contacts, and
 * MainActivity is built from the manifest, so MyApp runs first. Prints the rows of the list and
 * saves a screenshot to target/start-main.png. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Fixtures.host();
		Fixtures.addBirthday(Fixtures.addPhoneContact(1, "Ada Lovelace", null), "1815-12-10");
		Fixtures.addBirthday(Fixtures.addPhoneContact(2, "Alan Turing", null), "1912-06-23");

		final MainActivity activity = Fixtures.startMain();

		final ListView list = activity.getListView();
		System.out.println("Rows shown: " + list.getChildCount());
		for (int i = 0; i < list.getChildCount(); i++) {
			final View row = list.getChildAt(i);
			System.out.println("  " + text(row, R.id.toptext) + " | " + text(row, R.id.bottomtext) + " | " + text(row, R.id.subtext) + " | " + text(row, R.id.newAge));
		}

		final View screen = activity.getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start-main.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start-main.png");
	}

	private static String text(final View row, final int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

}
