package wf.rosetta;

import static org.junit.Assert.*;

import android.net.Uri;
import android.text.format.Time;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.db.DBManager;

/** Page variables in URLs and form values, and the local DB's list layout. */
@RunWith(RobolectricTestRunner.class)
public class VariablesTest {
	/**
	 * Returns what follows name= in the first screen text that starts with it, or null; with name
	 * cost, the text cost=$5 gives $5.
	 */
	static String field(Engine e, String name) {
		for (String t : e.texts())
			if (t.startsWith(name + "="))
				return t.substring(name.length() + 1);
		return null;
	}

	@Test
	public void pageVariablesFillLinkUrls() {
		// APP_ID is static, so it is set for this test and set back to empty at the end.
		UI.APP_ID = "demo";
		Engine e = Engine.launch("elements/vars.html", "Link");
		DBManager.add(Uri.parse("wf://db/add?key=fruit&value=red"));
		// %24 is the URL encoding of $, so the stored value is $5, as the assertion later expects.
		DBManager.add(Uri.parse("wf://db/add?key=cost&value=%245"));
		// Read before the click, so that d8, formatted %Y%m%d, should equal the date the link was
		// built with.
		Time now = new Time();
		now.setToNow();
		e.click("Link");
		e.waitForText("app=demo");
		// dev is android- followed by exactly 15 digits.
		assertTrue(field(e, "dev").matches("android-\\d{15}"));
		String d14 = field(e, "d14");
		assertTrue(d14.matches("\\d{14}"));
		assertEquals(now.format("%Y%m%d"), field(e, "d8"));
		// d10 and d12 must be prefixes of d14, so all three come from one timestamp format.
		assertEquals(d14.substring(0, 10), field(e, "d10"));
		assertEquals(d14.substring(0, 12), field(e, "d12"));
		assertEquals("red", field(e, "fruit"));
		assertEquals("$5", field(e, "cost"));
		e.close();
		UI.APP_ID = "";
	}

	@Test
	public void linkUrlsReadTheirPagesQueryAndEveryEncodedVariable() {
		UI.APP_ID = "demo";
		// who and an encoded cost come from the page's own query, and the link must read both,
		// together with the app id and the DB value.
		Engine e = Engine.launch("elements/vars.html?who=zoe&cost=%245", "Query link");
		DBManager.add(Uri.parse("wf://db/add?key=fruit&value=red"));
		e.click("Query link");
		e.waitForText("who=zoe");
		assertEquals("zoe", field(e, "who2"));
		assertEquals("$5", field(e, "cost"));
		assertEquals("demo", field(e, "app"));
		assertEquals("red", field(e, "fruit"));
		e.close();
		UI.APP_ID = "";
	}

	@Test
	public void pageVariablesFillFormValues() {
		Engine e = Engine.launch("elements/vars.html?user=ann", "Send");
		DBManager.add(Uri.parse("wf://db/add?key=fruit&value=red"));
		e.click("Send");
		e.waitForText("user=ann");
		assertEquals("red", field(e, "fruit"));
		e.close();
	}

	@Test
	public void dbListLayoutRepeatsItsRowPerEntry() {
		Engine e = Engine.launch("elements/vars.html", "List");
		DBManager.add(Uri.parse("wf://db/add?key=fruit&value=red"));
		DBManager.add(Uri.parse("wf://db/add?key=sky&value=blue"));
		e.click("List");
		e.waitForText("0: fruit is red");
		List<String> texts = e.texts();
		// Rows must follow the order the entries were added, numbered from 0.
		assertTrue(texts.indexOf("0: fruit is red") < texts.indexOf("1: sky is blue"));
		e.click("1: sky is blue");
		// Clicking a row must pass that row's value on as picked.
		e.waitForText("picked=blue");
		e.close();
	}
}
