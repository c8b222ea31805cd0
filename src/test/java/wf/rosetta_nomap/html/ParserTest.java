/*
 * Tests Parser.parse. Each test first gives CacheProvider the application context, then parses a
 * literal HTML string against a base Uri. The checks cover the Document's element tree, where
 * addTitleBar and removeTitleBar leave the title, and that a parse that fails on mismatched tags
 * throws XmlPullParserException and leaves the app's files directory as it was.
 */
package wf.rosetta_nomap.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.io.File;

import wf.rosetta_nomap.http.CacheProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {
	@Test
	public void parsesBodyElements() throws Exception {
		// Done first in every test, before Parser.parse is called.
		CacheProvider.assignContext(RuntimeEnvironment.getApplication());
		Document doc = Parser.parse("<html><head><title>T</title></head><body>"
				+ "<a href=\"next.html\">Next</a><img src=\"a.png\"/></body></html>",
				Uri.parse("http://127.0.0.1/index.html"));
		Node body = doc.getFirstElementByTagName("body");
		assertNotNull(body);
		Node link = body.getFirstElementByTagName("a");
		assertEquals("next.html", link.getAttribute("href"));
		assertEquals("Next", link.getText());
		// Counts every img element under body, which is one here.
		assertEquals(1, body.getElementsByTagName("img").size());
	}

	@Test
	public void aTitleBarCopiesTheHeadsTitleAndLeavesItsOwnParent() throws Exception {
		CacheProvider.assignContext(RuntimeEnvironment.getApplication());
		Document doc = Parser.parse("<html><head><title>T</title></head><body><p>x</p></body></html>",
				Uri.parse("http://127.0.0.1/index.html"));
		doc.addTitleBar();
		// The head's title must stay under head, while the header element gets its own title under
		// a wf_titlebar element, so addTitleBar copies rather than moves.
		assertEquals("head", doc.getFirstElementByTagName("head").getFirstElementByTagName("title").mParentNode.mName);
		assertEquals("wf_titlebar", doc.mHeaderElement.getFirstElementByTagName("title").mParentNode.mName);

		doc = Parser.parse("<html><body><div wf_style=\"header\"><wf_titlebar>T</wf_titlebar></div></body></html>",
				Uri.parse("http://127.0.0.1/index.html"));
		// removeTitleBar must remove the wf_titlebar that sits inside the header div.
		doc.removeTitleBar();
		assertNull(doc.getFirstElementByTagName("wf_titlebar"));
	}

	@Test
	public void aFailedParseLeavesNoTempFile() throws Exception {
		CacheProvider.assignContext(RuntimeEnvironment.getApplication());
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		// Entries in the files directory before parsing; a failed parse must leave the same count,
		// so any temporary file it wrote is gone again.
		int before = dir.list().length;
		try {
			// The p element is never closed before the body ends, so the XML pull parser rejects
			// the document.
			Parser.parse("<html><body><p>open</body></html>", Uri.parse("http://127.0.0.1/index.html"));
			// Reached only if the parse succeeds, which fails the test.
			fail("mismatched tags parse");
		} catch (XmlPullParserException expected) {
		}
		assertEquals(before, dir.list().length);
	}
}
