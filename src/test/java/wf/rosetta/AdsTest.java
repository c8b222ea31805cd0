/*
 * Robolectric tests of the ads shown around pages, driven through Engine against pages served by
 * Engine.SERVER. The tests steer the SmartAdManager singleton by writing its fields: currentAd
 * picks the next ad, and metas_blackList or metas_mode_online change its settings, which two tests
 * put back after their checks. Ads are found by their bitmap size, 40x10 for the smart ad and
 * 60x12 for the banner.
 */
package wf.rosetta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import jp.Adlantis.Android.AdlantisView;
import kr.co.PELSALIO.DmpControl.PELSALIOAdRequester;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pageserver.PageServer;
import wf.rosetta_nomap.http.SmartAdManager;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	@Test
	public void smartAdShowsItsImageAndAClickNavigates() {
		Engine e = Engine.launch("ads/index.html", "Smart");
		SmartAdManager.currentAd = 0; // the image ad's turn
		e.click("Smart");
		e.waitForText("Smart page");
		ImageView ad = waitForImage(e.root(), 40, 10);
		View clickable = ad;
		// The view holding the ad bitmap need not take clicks itself, so the test climbs to the
		// nearest clickable view and clicks that.
		while (!clickable.isClickable())
			clickable = (View) clickable.getParent();
		clickable.performClick();
		e.waitForText("Landing page");
		// Checks both kinds of ad: there must be no 40x10 image and no AdlantisView.
		assertNull("a page off the whitelist gets no ad", image(e.root(), 40, 10));
		assertNull(Engine.find(e.root(), AdlantisView.class));
		e.close();
	}

	@Test
	public void anAdlantisOrderShowsTheAdlantisView() {
		Engine e = Engine.launch("ads/index.html", "Smart");
		SmartAdManager.currentAd = 1; // the Adlantis ad's turn
		e.click("Smart");
		e.waitForText("Smart page");
		Engine.waitFor(() -> Engine.find(e.root(), AdlantisView.class) != null, "the Adlantis view");
		assertNull(image(e.root(), 40, 10));
		e.close();
	}

	@Test
	public void settingsWithoutABlacklistStillGiveAds() {
		Engine e = Engine.launch("ads/index.html", "Smart");
		SmartAdManager ads = SmartAdManager.getInstance(null);
		// Kept so the manager's list can be put back after the check.
		ArrayList<String> blackList = ads.metas_blackList;
		ads.metas_blackList = null; // as read from metas without a blacklist attribute
		SmartAdManager.currentAd = 0;
		e.click("Smart");
		e.waitForText("Smart page");
		waitForImage(e.root(), 40, 10);
		ads.metas_blackList = blackList;
		e.close();
	}

	@Test
	public void onlineModeWithNoAdShowsThePageAlone() {
		Engine e = Engine.launch("ads/index.html", "Smart");
		SmartAdManager ads = SmartAdManager.getInstance(null);
		ads.metas_mode_online = true; // the ad server answers with an error page
		e.click("Smart");
		e.waitForText("Smart page");
		assertNull(image(e.root(), 40, 10));
		ads.metas_mode_online = false;
		e.close();
	}

	@Test
	public void smartAdOnAPageWithoutACurrentAdFollowsItsHref() throws Exception {
		Engine e = Engine.launch("ads/index.html", "Own");
		// No ad has been current yet, as in a process that has shown none.
		Field current = SmartAdManager.class.getDeclaredField("mCurrentAdObj");
		current.setAccessible(true);
		// Clears the private field by reflection; the click on the first ViewGroup with a click
		// listener must then follow the ad's own href.
		current.set(SmartAdManager.getInstance(null), null);
		e.click("Own");
		e.waitForText("Own ad page");
		Engine.all(e.root(), ViewGroup.class).stream().filter(View::hasOnClickListeners).findFirst().get().performClick();
		e.waitForText("Landing page");
		e.close();
	}

	@Test
	public void mobiderAdShowsTheServersBanner() {
		Engine e = Engine.launch("ads/mobider.html", "Mobider page");
		ImageView banner = waitForImage(e.root(), 60, 12);
		// PageServer keeps the requests per host; the first request to the ad host is checked for
		// its method and form body.
		List<PageServer.Request> asked = Engine.SERVER.requests("uplus.kr");
		assertEquals("POST", asked.get(0).method);
		assertTrue(asked.get(0).body, asked.get(0).body.contains("slotID=S1&"));

		((View) banner.getParent()).performClick();
		// The click starts an activity instead of loading a page, and the shadow returns the
		// intent it was given.
		Intent opened = shadowOf(e.activity).getNextStartedActivity();
		assertEquals("http://uplus.kr/cd/landing.html", opened.getDataString());
		e.close();
	}

	@Test
	public void mobiderAdRequestEndsWhenTheServerNeverAnswers() throws Exception {
		// Backlog 1 and no accept call: the connection is queued but no byte ever comes back, so
		// only the requester's own timeout can end it.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Starts non-null, so assertNull fails both when an ad comes back and when the thread
			// is still waiting after the 30 s join.
			Object[] ad = { "not yet" };
			Thread request = new Thread(() -> ad[0] = PELSALIOAdRequester.requestAd(RuntimeEnvironment.getApplication(),
					"http://127.0.0.1:" + silent.getLocalPort() + "/cd/cdNavi/retrieveImage.dmd", "S1", false));
			// A daemon thread that never returns cannot keep the test JVM alive.
			request.setDaemon(true);
			request.start();
			request.join(30000);
			assertNull("the request ends with no ad", ad[0]);
		}
	}

	private static ImageView waitForImage(View root, int width, int height) {
		// A one-element array, because the lambda can only write through an effectively final
		// reference.
		ImageView[] found = new ImageView[1];
		Engine.waitFor(() -> (found[0] = image(root, width, height)) != null,
				"an image of " + width + "x" + height);
		return found[0];
	}

	/** The visible image view that shows a bitmap of that size, or null. */
	private static ImageView image(View v, int width, int height) {
		// An invisible view hides its whole subtree, so the search does not descend into it.
		// Visible children are searched depth first, and the first match wins.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
			if (b != null && b.getWidth() == width && b.getHeight() == height)
				return (ImageView) v;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ImageView found = image(((ViewGroup) v).getChildAt(i), width, height);
				if (found != null)
					return found;
			}
		return null;
	}

}
