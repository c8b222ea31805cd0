/*
 * Checks form submission end to end. A test fills the widgets of a form page, submits it, and
 * reads the echo page the server returns, whose lines name each field and value it received.
 * lastEcho gives the most recent request to /echo, so a test can also check the method, content
 * type and cookie that the engine sent.
 */
package wf.rosetta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pageserver.PageServer;
import wf.rosetta_nomap.http.RequestManager;
import wf.rosetta_nomap.utils.Localization;

@RunWith(RobolectricTestRunner.class)
public class FormTest {
	static PageServer.Request lastEcho() {
		List<PageServer.Request> rs = Engine.SERVER.requests("127.0.0.1");
		// Walks from the end so that the latest /echo request wins; returns null when none was
		// made.
		for (int i = rs.size() - 1; i >= 0; i--)
			if (rs.get(i).path.equals("/echo"))
				return rs.get(i);
		return null;
	}

	@Test
	public void getSendsEveryInputTypeAndOnlyTheClickedSubmit() {
		Engine e = Engine.launch("nav/form.html", "Send");
		// Each edit text is found by the value the page gives it, so its lookup must run before
		// its own setText.
		e.findText("hello").setText("typed");
		e.findText("pw").setText("secret");
		e.findText("note").setText("more");
		Engine.all(e.root(), CheckBox.class).get(0).performClick();
		Engine.all(e.root(), RadioButton.class).get(1).performClick();
		Engine.all(e.root(), Spinner.class).get(0).setSelection(1);
		Engine.all(e.root(), SeekBar.class).get(0).setProgress(550);
		// The image button opens a date picker dialog, which then becomes the latest dialog.
		Engine.all(e.root(), ImageButton.class).get(0).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 4 is echoed as 05.
		date.getDatePicker().updateDate(2021, 4, 6);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		e.click("Send");
		// g=5.5 is the echo of progress 550, so waiting for it means waiting for the whole reply.
		e.waitForText("g=5.5");
		assertEquals("GET", lastEcho().method);
		for (String row : new String[] { "t=typed", "p=secret", "h=hid", "n=plain", "c=yes", "r=b", "s=y", "ta=more",
				"d=2021-05-06", "go=Send" })
			assertNotNull(row, e.findText(row));
		// Nothing named or valued "other" may reach the query, which shows that the unclicked
		// submit was left out.
		assertFalse(lastEcho().query.contains("other"));
		e.close();
	}

	/** An input whose form attribute names no form (here the submit) belongs to its own form. */
	@Test
	public void submitOutsideItsFormPostsUrlencoded() {
		Engine e = Engine.launch("nav/form.html", "Outside");
		e.click("Outside");
		e.waitForText("q=posted");
		e.waitForText("w=kept");
		assertEquals("POST", lastEcho().method);
		assertTrue(lastEcho().contentType.startsWith("application/x-www-form-urlencoded"));
		// A second request, made outside the activity, shows whether the cookie set by the POST's
		// reply was kept and sent again.
		RequestManager.getSyncPage(Uri.parse(Engine.SERVER.url("echo?after=post")), null, "utf-8");
		assertEquals("the cookie that the POST's reply set", "sid=7", lastEcho().cookie);
		e.close();
	}

	@Test
	public void toolbarSubmitSendsItsForm() {
		Engine e = Engine.launch("nav/form.html", "Send");
		e.activity.onOptionsItemSelected(MenuTest.item(MenuTest.menu(e), "Tool"));
		e.waitForText("tb=Tool");
		e.waitForText("t=hello");
		e.close();
	}

	@Test
	public void multipartPostSendsTheChosenFile() throws Exception {
		File f = File.createTempFile("upload", ""); // no extension, so no known type
		Files.write(f.toPath(), "12345".getBytes());
		Engine e = Engine.launch("nav/form.html", "Upload");
		// Clicking this localized label makes the activity start a picker for a result, which is
		// read back below.
		e.click(Localization.getInstance().get(31));
		Intent pick = shadowOf(e.activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Hands the picker's result to the activity, which then shows the chosen file's name.
		shadowOf(e.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		e.waitForText(f.getName());
		e.click("Upload");
		// 5 bytes is the length of the "12345" written above.
		e.waitForText("up: " + f.getName() + " (5 bytes)");
		e.waitForText("u=Upload");
		assertTrue(lastEcho().contentType.startsWith("multipart/form-data"));
		e.close();
	}

	@Test
	public void submitReplacesItsScreenSoBackAtTheRootExits() {
		Engine e = Engine.launch("nav/fill.html", "Go");
		e.click("Go");
		e.waitForText("q=start");
		// Back at the only screen finishes the activity. That holds only if the reply replaced the
		// form's screen rather than stacking on top of it.
		NavigationTest.back(e);
		assertTrue(e.activity.isFinishing());
		e.close();
	}
}
