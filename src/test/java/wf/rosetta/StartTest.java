package wf.rosetta;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startPageIsFetchedAndShown() {
		Engine e = Engine.launch("index.html", "Read more");
		e.waitForText("Home");
		assertFalse(Engine.SERVER.requests("analytics.example").isEmpty());
		e.close();
	}
}
