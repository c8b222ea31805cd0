package wf.rosetta;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Dbg {
	public static void logs() {
		try {
			java.lang.reflect.Field f = wf.rosetta_nomap.utils.Logging.class.getDeclaredField("sAllMobiles");
			f.setAccessible(true);
			f.set(null, true);
		} catch (Exception ex) { throw new RuntimeException(ex); }
		org.robolectric.shadows.ShadowLog.stream = System.out;
	}
	public static void tree(View v, String ind) {
		System.out.println(ind + v.getClass().getSimpleName() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "") + " vis=" + v.getVisibility() + " click=" + v.isClickable() + " " + v.getWidth()+"x"+v.getHeight());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				tree(((ViewGroup) v).getChildAt(i), ind + "  ");
	}
}
