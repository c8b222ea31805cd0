package wf.rosetta_nomap.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TabHost;

import wf.rosetta_nomap.utils.Logging;

/**
 * <p>
 * Container for a tabbed window view. This object holds two children: a set of
 * tab labels that the user clicks to select a specific tab, and a FrameLayout
 * object that displays the contents of that page. The individual elements are
 * typically controlled using this container object, rather than
 * setting values on the child elements themselves.
 * </p>
 * */
public class UITabHost extends TabHost {
	public UITabHost(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public UITabHost(Context context) {
		super(context);

	}

	/**
	 * Host-driven tab changes apply only to normal tab widgets. Custom widgets switch through
	 * setCurrentUITab. The cast requires the tabs view to be a UITabWidget.
	 */
	@Override
	public void setCurrentTab(int index) {
		UITabWidget w = (UITabWidget)findViewById(android.R.id.tabs);
		if (w.mType == UITabWidget.TABWIDGET_NORMAL) {
			super.setCurrentTab(index);
		}
		
		Logging.d("UITabHost","setCurrentTab");
	}
	
	/**
	 * Switches the host's tab without the widget-type check.
	 */
	public void setCurrentUITab(int index) {
		super.setCurrentTab(index);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void dispatchWindowFocusChanged(boolean hasFocus) {
		super.dispatchWindowFocusChanged(hasFocus);
	}

	/**
	 * Touch mode changes are ignored.
	 */
	@Override
	public void onTouchModeChanged(boolean isInTouchMode) {

	}

	/**
	 * UITabWidget.setEnabled ignores the call in custom mode, so there only the focusable flag
	 * changes on the widget.
	 */
	public void setEnabledAndFocusable(boolean isEnabled) {
		setFocusable(isEnabled);
		getTabWidget().setFocusable(isEnabled);
		getTabWidget().setEnabled(isEnabled);
		setEnabled(isEnabled);
	}
}
