/*
 * Drives the start activity under Robolectric against one shared page server, and gives tests ways
 * to read and act on its screen. A launch sets the start URL property, builds the activity through
 * its full setup, then polls until an expected text is visible. Every wait goes through waitFor,
 * which keeps running the main looper so that work posted by background threads reaches the views.
 * The screen helpers walk the view tree depth first from a root, and skip any view that is not
 * VISIBLE together with everything under it.
 */
package wf.rosetta;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import pageserver.PageServer;

/**
 * Runs the start activity as Android would, against the page server on loopback: the server is
 * also the JVM's HTTP proxy, so the outside hosts the code names reach it.
 */
public class Engine {
	/**
	 * Created once, when the class loads, and shared by every test and every Engine.
	 */
	public static final PageServer SERVER;

	static {
		try {
			SERVER = new PageServer(new File("stubs/pages"), 0);
			SERVER.useAsProxy();
		} catch (Exception e) {
			// A failure here leaves the class unusable; every later use of Engine throws
			// NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}

	public final ActivityController<StartActivity> controller;
	public final StartActivity activity;

	/** Launches the start activity on a page of the page server and waits for its text to show. */
	public static Engine launch(String page, String expectedText) {
		return launch(SERVER, page, expectedText);
	}

	/** Runs the main looper while the engine's threads work, until the condition holds. */
	public static void waitFor(BooleanSupplier condition, String what) {
		// Gives up after 20 s and checks about every 20 ms. Idling comes before each check, so
		// posted UI work has run by the time the condition is read.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
		}
		fail("timed out waiting for " + what);
	}

	public View root() {
		return activity.getWindow().getDecorView();
	}

	public void waitForText(String text) {
		// The message is built once, before waiting, so the texts it lists are the ones on screen
		// when the wait began.
		waitFor(() -> findText(text) != null, "\"" + text + "\" on screen; it shows " + texts());
	}

	/** The texts of the visible text views, in layout order. */
	public List<String> texts() {
		List<String> out = new ArrayList<String>();
		collect(root(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// A hidden or gone view prunes its whole subtree, whatever its children's own flags say.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Empty text views add nothing, so the list holds only texts a user could read.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** The visible text view that shows exactly this text, or null. */
	public TextView findText(String text) {
		return find(root(), text);
	}

	/** The visible text view under v that shows exactly this text, or null. */
	public static TextView find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		// Buttons and edit texts are TextViews too, so they match by their current text; the first
		// match in depth-first order wins.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Clicks the view that shows this text, or its nearest clickable parent. */
	public void click(String text) {
		waitForText(text);
		View v = findText(text);
		// Climbs until it reaches a clickable view or the parent is no longer a View; in that
		// second case the topmost view is clicked as it is.
		while (!v.isClickable() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performClick();
	}

	public void close() {
		controller.pause().stop().destroy();
	}

	/** Whether a window, an activity's or a dialog's, shows exactly this text. */
	public static boolean shows(android.view.Window w, String text) {
		return find(w.getDecorView(), text) != null;
	}

	private Engine(PageServer server, String page) {
		// Set before the activity is built, so the value is in place when setup runs the
		// activity's creation.
		System.setProperty(StartActivity.START_URL_PROPERTY, server.url(page));
		controller = Robolectric.buildActivity(StartActivity.class).setup();
		activity = controller.get();
	}

	/** Launches the start activity on a page of another page server, e.g. one that a test stops. */
	public static Engine launch(PageServer server, String page, String expectedText) {
		Engine e = new Engine(server, page);
		e.waitForText(expectedText);
		return e;
	}

	/** The visible views of that class under v, in layout order. */
	public static <T extends View> List<T> all(View v, Class<T> type) {
		List<T> out = new ArrayList<T>();
		collect(v, type, out);
		return out;
	}

	/**
	 * The view itself is tested before its children, so a matching container comes before the
	 * matches inside it.
	 */
	private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (type.isInstance(v))
			out.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), type, out);
	}

	/** The first visible view of that class under v, or null. */
	public static <T extends View> T find(View v, Class<T> type) {
		// Every match is collected before the first is taken, so the whole subtree is always
		// walked.
		List<T> found = all(v, type);
		return found.isEmpty() ? null : found.get(0);
	}
}
