/*
 * Launches pages of page elements through Engine and checks how they are built, laid out, drawn
 * and followed: images and image maps, tables, scrolling regions, frames, web views, text styles,
 * albums, toolbars, audio elements and custom views. Geometry and pixel checks first call draw(),
 * which gives the screen a fixed 320x480 size; picture() and top() only work after that. Tests
 * that open links go back with back() to reach the first page again, and the server's request log
 * is used to count reloads. The audio tests share DeviceTest's media player list, so each call to
 * players() starts a new list from that point.
 */
package wf.rosetta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import wf.rosetta_nomap.ui.PostLoadImageButton;
import wf.rosetta_nomap.ui.PostLoadImageView;
import wf.rosetta_nomap.ui.custom.CustomView;
import wf.rosetta_nomap.ui.custom.CustomViewFactory;

/** Page elements and custom views, on pages of stubs/pages/elements. */
@RunWith(RobolectricTestRunner.class)
public class ElementsTest {
	/** Lays the screen out and draws it once, as a device shows a frame. */
	static void draw(Engine e) {
		View root = e.root();
		// Without a measure and layout pass every view has zero size, and picture() could not
		// create a bitmap for it.
		root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 320, 480);
		// The bitmap is thrown away; drawing is needed only because some views act when first
		// drawn.
		root.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
	}

	static Bitmap picture(View v) {
		// Needs a laid-out view; a zero width or height makes createBitmap throw.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Coordinates are in the view's own frame; the event starts and happens at the same
		// instant with no meta keys.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static void back(Engine e) {
		// Only the key-down is sent; tests rely on it alone to go back a page.
		e.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static boolean inside(View v, Class<?> c) {
		// Starts at the parent, so the view itself never counts, and stops when the parent is not
		// a View, such as the window root.
		for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent())
			if (c.isInstance(p))
				return true;
		return false;
	}

	static int top(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		return at[1];
	}

	static long count(String path) {
		// Counts the local server's requests whose path equals the given one exactly.
		return Engine.SERVER.requests("127.0.0.1").stream().filter(r -> r.path.equals(path)).count();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imagesShowWithOverlaysBrokenPlaceholderAndMapAreas() {
		Engine e = Engine.launch("elements/images.html", "Images");
		draw(e);
		// Images load in the background, so the drawn picture is only checked after every image
		// view has a drawable.
		Engine.waitFor(() -> Engine.all(e.root(), PostLoadImageView.class).stream().allMatch(v -> v.getDrawable() != null),
				"the images to show");
		// Drawn again so the freshly loaded images appear with their final sizes.
		draw(e);
		List<PostLoadImageView> images = Engine.all(e.root(), PostLoadImageView.class);
		Bitmap map = picture(images.get(0));
		assertEquals(Color.BLUE, map.getPixel(5, 40));
		assertEquals(Color.RED, map.getPixel(12, 12));
		assertEquals(Color.GREEN, map.getPixel(60, 20));
		Bitmap broken = BitmapFactory.decodeResource(e.activity.getResources(), R.drawable.broken_image);
		// The second image could not load, so it must show the app's broken-image placeholder
		// bitmap.
		assertTrue(((BitmapDrawable) images.get(1).getDrawable()).getBitmap().sameAs(broken));
		// A tap at (75, 25) inside the first image must fall in a map area whose link opens the
		// next page.
		touch(images.get(0), MotionEvent.ACTION_DOWN, 75, 25);
		touch(images.get(0), MotionEvent.ACTION_UP, 75, 25);
		e.waitForText("More to read");
		e.close();
	}

	@Test
	public void progressImageKeepsItsPlaceInItsRowWhileAPageLoads() {
		Engine e = Engine.launch("elements/progress.html", "Go on");
		e.click("Go on");
		e.waitForText("More to read");
		back(e);
		ViewGroup row = (ViewGroup) e.findText("here").getParent();
		// After leaving and coming back, the progress image must still be the first child of the
		// row that holds the text.
		assertEquals(0, row.indexOfChild(Engine.find(row, PostLoadImageView.class)));
		e.close();
	}

	@Test
	public void tableRowAndCellFollowTheirLinksAndCellsTakeBgcolor() {
		Engine e = Engine.launch("elements/table.html", "Cell link");
		View cell = (View) e.findText("Cell link").getParent();
		// The cell is the parent of the text view, and its background carries the bgcolor.
		assertEquals(Color.RED, ((ColorDrawable) cell.getBackground()).getColor());
		e.click("Row link");
		e.waitForText("More to read");
		back(e);
		e.click("Cell link");
		e.waitForText("Read more");
		e.close();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void thRowTitlesItsTableOnceAndSetsNoColumns() {
		Engine e = Engine.launch("elements/table.html", "Spring bulbs");
		draw(e);
		List<String> texts = e.texts();
		// The th title appears once; the data rows still show all their cells.
		assertEquals(1, texts.stream().filter("Spring bulbs"::equals).count());
		assertTrue(texts.containsAll(List.of("Tulip", "4 each", "Iris", "3 each")));
		e.close();
	}

	@Test
	public void headerAndFooterStayOutsideTheScrollingBody() {
		Engine e = Engine.launch("elements/layout.html", "Bottom bar");
		draw(e);
		View header = e.findText("Top bar"), body = e.findText("Body text"), footer = e.findText("Bottom bar");
		assertTrue(top(header) < top(body));
		// 480 is the screen height given by draw(), so the footer ends at the bottom of the
		// screen.
		assertEquals(480, top(footer) + footer.getHeight());
		e.close();
	}

	@Test
	public void scrollersHoldTheirContent() {
		Engine e = Engine.launch("elements/layout.html", "Down one");
		assertTrue(inside(e.findText("Down one"), ScrollView.class));
		assertTrue(inside(e.findText("Across"), HorizontalScrollView.class));
		e.click("Across");
		e.waitForText("More to read");
		e.close();
	}

	@Test
	public void marqueeShowsItsLinesInTurn() {
		Engine e = Engine.launch("elements/layout.html", "First news");
		// Launch waits for the first line; the second must replace it later.
		e.waitForText("Second news");
		e.close();
	}

	@Test
	public void timeShowsTheClockInItsFormat() {
		Time now = new Time();
		now.setToNow();
		// Launch waits for today's date in that format to show.
		Engine e = Engine.launch("elements/layout.html", now.format("%Y-%m-%d"));
		e.close();
	}

	@Test
	public void iframeLoadsItsSrcTakesTargetLinksAgainstTheirOwnUrlAndRefreshes() {
		Engine e = Engine.launch("elements/frames.html", "Frame one");
		// Two requests for the same frame page mean it refreshed at least once.
		Engine.waitFor(() -> count("/elements/tick.html") >= 2, "the auto_refresh iframe to load again");
		e.click("Load two");
		e.waitForText("Frame link");
		// The outer page must stay when a target link loads into the frame.
		assertNotNull(e.findText("Load two"));
		e.click("Frame link");
		// The frame's link resolves against the frame's own address, not the outer page's.
		e.waitForText("Frame three");
		e.close();
	}

	@Test
	public void iframeKeepsRefreshingAfterAPageWithoutABody() {
		Engine e = Engine.launch("elements/refresh.html", "Refreshed below");
		// The frame page has no body; three loads show that refreshing keeps going after it.
		Engine.waitFor(() -> count("/elements/nobody.html") >= 3, "the auto_refresh iframe to load a third time");
		e.close();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void iframeWithoutAWidthLaysItsPageOutInTheWidthItHas() {
		Engine e = Engine.launch("elements/frames.html", "Frame one");
		draw(e);
		assertNotNull(e.findText("Frame one"));
		e.close();
	}

	@Test
	public void webViewLoadsItsSrcAndKeepsTheBodyOutOfAScrollView() {
		Engine e = Engine.launch("elements/web.html", "Above the web view");
		// The web view is added after the page loads, so the test waits for it.
		Engine.waitFor(() -> !Engine.all(e.root(), WebView.class).isEmpty(), "the web view");
		WebView web = Engine.all(e.root(), WebView.class).get(0);
		assertEquals(Engine.SERVER.url("elements/frame1.html"), shadowOf(web).getLastLoadedUrl());
		assertFalse(inside(web, ScrollView.class));
		e.close();
	}

	@Test
	public void textStylesShapeTheirText() {
		Engine e = Engine.launch("elements/text.html", "Normal words");
		float normal = e.findText("Normal words").getTextSize();
		assertTrue(e.findText("Small words").getTextSize() < normal);
		assertEquals(Typeface.BOLD, e.findText("Bold words").getTypeface().getStyle());
		assertEquals(Color.RED, e.findText("Red words").getCurrentTextColor());
		// Only the horizontal bits of the gravity are compared, so vertical gravity set by the
		// layout does not matter.
		assertEquals(Gravity.CENTER_HORIZONTAL, e.findText("Centered words").getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertNotNull(e.findText("Line one\nLine two"));
		e.close();
	}

	@Test
	public void characterReferencesForDollarAndBackslashShow() {
		// Launch waits for the decoded text, so the dollar sign and backslash must come through
		// literally.
		Engine e = Engine.launch("elements/text.html", "Price $5 in C:\\shop");
		e.close();
	}

	@Test
	public void albumShowsItsImages() {
		Engine e = Engine.launch("elements/widgets.html", "Photo");
		Gallery album = Engine.all(e.root(), Gallery.class).get(0);
		// The album's adapter must hold both of the page's images.
		assertEquals(2, album.getAdapter().getCount());
		draw(e);
		// Album images load only after a draw, hence draw() before the wait.
		Engine.waitFor(() -> Engine.all(album, PostLoadImageView.class).get(0).getDrawable() != null, "the album's image");
		e.close();
	}

	@Test
	public void emptyAlbumClosesWithItsPage() {
		Engine e = Engine.launch("elements/album_empty.html", "No photos yet");
		// An empty album still builds a gallery with an empty adapter.
		assertEquals(0, Engine.find(e.root(), Gallery.class).getAdapter().getCount());
		e.close();
	}

	@Test
	public void overlayToolbarArrowsFollowTheirLinks() {
		Engine e = Engine.launch("elements/widgets.html", "Photo");
		e.click("Photo");
		PopupWindow overlay = shadowOf(e.activity.getApplication()).getLatestPopupWindow();
		assertTrue(overlay.isShowing());
		((ViewGroup) overlay.getContentView()).getChildAt(1).performClick();
		e.waitForText("More to read");
		// Following the arrow's link must dismiss the overlay.
		assertFalse(overlay.isShowing());
		e.close();
	}

	/** The toolbar's bgcolor and the body's separator colour are short hex, which Android does not read. */
	@Test
	public void embeddedToolbarButtonsFollowTheirLinks() {
		Engine e = Engine.launch("elements/widgets.html", "Tool two");
		assertTrue(inside(e.findText("Tool two"), HorizontalScrollView.class));
		View bar = Engine.find(e.root(), HorizontalScrollView.class);
		assertEquals(Color.GRAY, ((ColorDrawable) bar.getBackground()).getColor());
		e.click("Tool two");
		e.waitForText("Read more");
		e.close();
	}

	/** The media players created from now on, with their shadows; the page's song prepares after that delay (-1: never). */
	static List<ShadowMediaPlayer> players(int preparationDelay) {
		// Registers the page's song before the players are counted; a later call replaces the
		// earlier delay for that song.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Engine.SERVER.url("elements/song.mp3")),
				new ShadowMediaPlayer.MediaInfo(60000, preparationDelay));
		return DeviceTest.players();
	}

	@Test
	public void audioElementPlaysItsStreamReleasesItAndPlaysAgainAfterAnError() {
		List<ShadowMediaPlayer> players = players(0);
		Engine e = Engine.launch("elements/audio.html", "Play song");
		ImageButton play = Engine.all(e.root(), ImageButton.class).get(0);
		play.performClick();
		// The button is fully opaque only once the stream is prepared.
		Engine.waitFor(() -> play.getImageAlpha() == 255, "the stream to be prepared");
		assertEquals(android.R.drawable.ic_media_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		play.performClick();
		// A second click stops and releases the player and turns the icon back to play.
		assertEquals(android.R.drawable.ic_media_play, shadowOf(play.getDrawable()).getCreatedFromResId());
		assertEquals(State.END, players.get(0).getState());
		play.performClick();
		DeviceTest.waitForState(players, 1, State.STARTED);
		// After a server error, the next click must make a third player.
		players.get(1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		play.performClick();
		DeviceTest.waitForState(players, 2, State.STARTED);
		e.close();
	}

	@Test
	public void audioElementStopsForACallAndPlaysAgainAfterIt() {
		List<ShadowMediaPlayer> players = players(0);
		Engine e = Engine.launch("elements/audio.html", "Play song");
		ImageButton play = Engine.all(e.root(), ImageButton.class).get(0);
		TelephonyManager phone = (TelephonyManager) e.activity.getSystemService(Context.TELEPHONY_SERVICE);
		play.performClick();
		DeviceTest.waitForState(players, 0, State.STARTED);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		DeviceTest.waitForState(players, 0, State.END);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		DeviceTest.waitForState(players, 1, State.STARTED);
		play.performClick();
		// A new list from here counts only players made after it, and from now on the song never
		// finishes preparing.
		List<ShadowMediaPlayer> loading = players(-1);
		play.performClick();
		// The call comes and goes while the stream is still loading.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		play.performClick();
		// The player made before the call and the one made after it give a list of two.
		Engine.waitFor(() -> loading.size() == 2, "a new stream after a call that came while loading");
		e.close();
	}

	@Test
	public void stopAudioButtonShowsItsStopImageWhilePlayingAndStops() {
		// Registered directly because this test does not need the player list.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Engine.SERVER.url("elements/song.mp3")),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		Engine e = Engine.launch("elements/audio.html", "Play song");
		PostLoadImageButton stop = Engine.all(e.root(), PostLoadImageButton.class).get(0);
		draw(e);
		Engine.waitFor(() -> stop.getDrawable() instanceof BitmapDrawable, "the stop button's image");
		// The normal image is 8 pixels high; the stop image shown while playing is 50.
		assertEquals(8, ((BitmapDrawable) stop.getDrawable()).getBitmap().getHeight());
		e.click("Play song");
		Engine.waitFor(() -> ((BitmapDrawable) stop.getDrawable()).getBitmap().getHeight() == 50, "the stop image");
		stop.performClick();
		Engine.waitFor(() -> ((BitmapDrawable) stop.getDrawable()).getBitmap().getHeight() == 8, "the normal image");
		// Stopping must leave the page in place.
		assertNotNull(e.findText("Play song"));
		e.close();
	}

	/** A custom view's post hook adds its pairs to a form post, also to an empty one, keeping the form's text. */
	@Test
	public void customViewAddsItsPairsToAFormPost() throws Exception {
		Hashtable<String, String> hash = new Hashtable<String, String>();
		hash.put("k", "v");
		HttpEntity empty = new UrlEncodedFormEntity(new ArrayList<NameValuePair>(), "utf-8");
		// An empty form gives just the hash's pair.
		assertEquals("k=v", EntityUtils.toString(CustomView.updateEntityWithHash(empty, hash)));
		HttpEntity form = new UrlEncodedFormEntity(List.of(new BasicNameValuePair("t", "café")), "utf-8");
		// UTF-8 turns é into the two bytes C3 A9, so the form's text stays "t=caf%C3%A9" and the
		// pair is appended after an ampersand.
		assertEquals("t=caf%C3%A9&k=v", EntityUtils.toString(CustomView.updateEntityWithHash(form, hash)));
	}

	@Test
	public void customViewShowsAndCustomActionReachesIt() {
		// The view's name must be registered in the factory before the page that uses it is
		// launched.
		CustomViewFactory.getInstance().addCustomViewInFactory("GreetingView");
		Engine e = Engine.launch("elements/custom.html", "Hello from the app");
		e.click("Wave");
		e.waitForText("Action /wave");
		e.close();
	}
}
