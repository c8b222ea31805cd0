/*
 * Previews a page by running as a JUnit test under Robolectric with native graphics. It serves the
 * pages folder on loopback and uses that server as the proxy. It then launches the activity named
 * by rosetta.activity on the page named by rosetta.page. The main looper is pumped for up to 20
 * seconds, until countTexts shows the first screen is built and frame has drawn it once. Last,
 * print writes a text outline of the views and of any dialog on screen, and the final frame is
 * saved as a 320 by 480 PNG.
 */
package wf.rosetta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import pageserver.PageServer;

import wf.rosetta.ui.RosettaActivity;

/**
 * The start command (see README): serves stubs/pages on loopback, launches the start activity on
 * its start page, prints what the first screen shows and writes a picture of it to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// The port comes from rosetta.port and is 8080 when that property is unset.
		PageServer server = new PageServer(new File("stubs/pages"), Integer.getInteger("rosetta.port", 8080));
		server.useAsProxy();
		System.setProperty(StartActivity.START_URL_PROPERTY,
				server.url(System.getProperty("rosetta.page", "index.html")));
		// The device is a phone with an IMEI, not one that the SmarTone flavour lets skip its checks.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("356000000000001");
		// Defaults to StartActivity; a class named by rosetta.activity that isn't a
		// RosettaActivity makes asSubclass throw ClassCastException.
		RosettaActivity activity = Robolectric.buildActivity(Class.forName(System.getProperty("rosetta.activity",
				StartActivity.class.getName())).asSubclass(RosettaActivity.class)).setup().get();
		View root = activity.getWindow().getDecorView();
		// The loop always runs until the deadline: 20 seconds if the screen never shows, otherwise
		// about one more second after it does.
		long end = System.currentTimeMillis() + 20000;
		boolean shown = false;
		while (System.currentTimeMillis() < end) {
			// Idling runs the UI work posted to the main thread, and the sleep gives background
			// loading threads time between rounds.
			shadowOf(Looper.getMainLooper()).idle();
			// The first screen is up once the load is over and the page added its views.
			if (!shown && !activity.mController.mIsLoading && countTexts(root) > 1) {
				shown = true;
				frame(root); // drawn as a device draws it: images start loading when first drawn
				end = System.currentTimeMillis() + 1000; // images arrive a little later
			}
			Thread.sleep(20);
		}
		System.out.println("Title: " + activity.getTitle());
		print(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			print(dialog.getWindow().getDecorView());
		}
		// Drawn again after the wait, so images that came in during the extra second appear in the
		// saved picture.
		Bitmap picture = frame(root);
		new File("target").mkdirs();
		FileOutputStream out = new FileOutputStream("target/start.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: target/start.png");
		server.stop();
	}

	/**
	 * Measure and layout must come before draw, or the views have no size; everything is forced to
	 * exactly 320 by 480, the size of the bitmap drawn into.
	 */
	private static Bitmap frame(View root) {
		root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 320, 480);
		Bitmap picture = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		return picture;
	}

	/**
	 * Counts this view and every descendant that is a TextView with non-empty text; a title next
	 * to an empty EditText counts 1, which is not yet enough for the screen to count as shown.
	 */
	private static int countTexts(View v) {
		int n = v instanceof TextView && ((TextView) v).getText().length() > 0 ? 1 : 0;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				n += countTexts(((ViewGroup) v).getChildAt(i));
		return n;
	}

	/**
	 * Prints one line per visible view in tree order, and skips a hidden view together with its
	 * whole subtree. The order of the checks matters: EditText and CompoundButton are TextViews
	 * and Buttons too, so they are tested first. A clickable TextView prints as a link even when
	 * its text is empty.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof EditText)
			System.out.println("input: " + ((TextView) v).getText());
		else if (v instanceof CompoundButton)
			System.out.println((((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + ((TextView) v).getText());
		else if (v instanceof Button || (v instanceof TextView && v.isClickable()))
			System.out.println("link: " + ((TextView) v).getText());
		else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("text: " + ((TextView) v).getText());
		else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null)
			System.out.println("image");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
