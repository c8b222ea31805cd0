package wf.rosetta_nomap.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.net.Uri;

import wf.rosetta_nomap.http.CacheProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {
	@Test
	public void parsesBodyElements() throws Exception {
		CacheProvider.assignContext(RuntimeEnvironment.getApplication());
		Document doc = Parser.parse("<html><head><title>T</title></head><body>"
				+ "<a href=\"next.html\">Next</a><img src=\"a.png\"/></body></html>",
				Uri.parse("http://127.0.0.1/index.html"));
		Node body = doc.getFirstElementByTagName("body");
		assertNotNull(body);
		Node link = body.getFirstElementByTagName("a");
		assertEquals("next.html", link.getAttribute("href"));
		assertEquals("Next", link.getText());
		assertEquals(1, body.getElementsByTagName("img").size());
	}
}
