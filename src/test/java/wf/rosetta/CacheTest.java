/*
 * Each test drives Engine through pages on Engine.SERVER and judges a cache by what reached the
 * server: request counts per path, an If-None-Match header, or no request at all. cutShort feeds a
 * broken body straight to the cache providers, and back returns to the previous screen with a Back
 * key press.
 */
package wf.rosetta;

import static org.junit.Assert.*;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pageserver.PageServer;
import wf.rosetta_nomap.http.CacheProvider;
import wf.rosetta_nomap.http.FetchCacheProvider;

/** The fetch cache, the HTTP cache, the bundled pages of cache.table and the screen cache. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	static List<PageServer.Request> requests(PageServer server, String path) {
		return server.requests("127.0.0.1").stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
	}

	static void back(Engine e) {
		e.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** A body that breaks off after a few bytes, as a dropped connection does. */
	static InputStream cutShort() {
		return new InputStream() {
			int mRead;

			@Override
			public int read() throws IOException {
				// The first ten reads return 'x', and every later read throws.
				if (mRead++ < 10)
					return 'x';
				throw new IOException("connection reset");
			}
		};
	}

	@Test
	public void fetchServesTheStoredCopyAndForceFetchFetchesAgain() {
		Engine e = Engine.launch("elements/caches.html", "Fetch");
		int before = requests(Engine.SERVER, "/elements/Fetched.html").size();
		e.click("Fetch");
		e.waitForText("Fetched page");
		e.close();
		e = Engine.launch("elements/caches.html", "Fetch");
		e.click("Fetch");
		e.waitForText("Fetched page");
		// Two fetch clicks in two launches add only one request, because the second launch serves
		// the stored copy.
		assertEquals(before + 1, requests(Engine.SERVER, "/elements/Fetched.html").size());
		back(e);
		e.click("Force fetch");
		// force_fetch reaches the server even though a copy is stored.
		Engine.waitFor(() -> requests(Engine.SERVER, "/elements/Fetched.html").size() == before + 2, "force_fetch to fetch");
		e.waitForText("Fetched page");
		e.close();
	}

	@Test
	public void aCachedPageIsRevalidatedAndServedOnNotModified() {
		Engine e = Engine.launch("elements/Revalidated.html", "Again");
		View first = e.findText("Again");
		e.click("Again");
		// A new view with the same text shows the page was loaded again rather than left in place.
		Engine.waitFor(() -> e.findText("Again") != null && e.findText("Again") != first, "the page again");
		List<PageServer.Request> got = requests(Engine.SERVER, "/elements/Revalidated.html");
		// The last request carried If-None-Match, so the stored copy was revalidated.
		assertNotNull(got.get(got.size() - 1).ifNoneMatch);
		e.close();
	}

	@Test
	public void aCachedPageIsServedWhenTheServerIsGone() throws Exception {
		PageServer server = new PageServer(new File("stubs/pages"), 0);
		Engine e = Engine.launch(server, "elements/Revalidated.html", "Again");
		// The server is stopped after the first load, so the second load can only come from the
		// cache.
		server.stop();
		View first = e.findText("Again");
		e.click("Again");
		Engine.waitFor(() -> e.findText("Again") != null && e.findText("Again") != first, "the cached page");
		e.close();
	}

	@Test
	public void aBundledPageOfTheCacheTableIsServedWithoutTheNetwork() {
		Engine e = Engine.launch("elements/caches.html", "Bundled");
		e.click("Bundled");
		e.waitForText("Bundled page");
		assertTrue(Engine.SERVER.requests("bundled.example").isEmpty());
		e.close();
	}

	@Test
	public void aFetchLinkShowsTheCachedScreenAtOnceThenRefreshesIt() {
		Engine e = Engine.launch("elements/caches.html", "Echo one");
		e.click("Echo one");
		e.waitForText("n=1");
		back(e);
		e.click("Echo two");
		// Checked right after the click, before any wait, so the earlier screen is shown while the
		// new fetch runs.
		assertNotNull(e.findText("n=1"));
		e.waitForText("n=2");
		e.close();
	}

	@Test
	public void aCachedScreenIsFoundUnderAMixedCasePath() {
		Engine e = Engine.launch("elements/caches.html", "Fetch");
		e.click("Fetch");
		e.waitForText("Fetched page");
		back(e);
		e.click("Fetch");
		// There is no wait after the click, so the page can only come from the screen cache.
		assertNotNull(e.findText("Fetched page"));
		e.close();
	}

	@Test
	public void aBareHostRootIsFetchedAndCached() {
		Engine e = Engine.launch("elements/caches.html", "Root");
		e.click("Root");
		e.waitForText("Root page");
		// The cache entry is looked up under the bare root URI with its trailing slash.
		assertNotNull(FetchCacheProvider.getCacheObject(Uri.parse("http://root.example/")));
		e.close();
	}

	@Test
	public void aBodyCutShortIsNotServedLater() {
		Engine e = Engine.launch("elements/caches.html", "Fetch");
		e.click("Fetch");
		e.waitForText("Fetched page");
		// A body that fails mid-read gives null and leaves no copy behind, so the relaunch below
		// has to fetch the page again.
		assertNull(FetchCacheProvider.saveStreamToCache(Uri.parse(Engine.SERVER.url("elements/Fetched.html")), null,
				null, cutShort()));
		e.close();
		Engine relaunched = Engine.launch("elements/caches.html", "Fetch");
		int fetched = requests(Engine.SERVER, "/elements/Fetched.html").size();
		relaunched.click("Fetch");
		Engine.waitFor(() -> requests(Engine.SERVER, "/elements/Fetched.html").size() == fetched + 1, "the page fetched again");
		relaunched.waitForText("Fetched page");
		relaunched.close();

		Engine again = Engine.launch("elements/Revalidated.html", "Again");
		assertNull(CacheProvider.saveStreamToCache(Engine.SERVER.url("elements/Revalidated.html"), null, null, cutShort()));
		View first = again.findText("Again");
		again.click("Again");
		Engine.waitFor(() -> again.findText("Again") != null && again.findText("Again") != first, "the page again");
		List<PageServer.Request> got = requests(Engine.SERVER, "/elements/Revalidated.html");
		// After the same failure in CacheProvider no validator is left, so the next request is no
		// longer conditional.
		assertNull(got.get(got.size() - 1).ifNoneMatch);
		again.close();
	}
}
