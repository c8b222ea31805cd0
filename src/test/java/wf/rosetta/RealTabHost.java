/*
 * An @Implements class with no @Implementation methods lets every real method of TabHost and
 * TabSpec run, in place of their default shadows.
 */
package wf.rosetta;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code: Robolectric's default shadow keeps tabs in a list of its own and
 * never shows their content, so the engine's tab bars could not be seen.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
