/*
 * Multi-line text input: it reuses the parent's lazy EditText setup with single-line mode off,
 * then fixes the box at four lines aligned to the top and fills it from the value attribute or
 * else from the element's text.
 */
package wf.rosetta_nomap.ui;

import android.view.Gravity;

import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Utility;

public class UITextareaElement extends UITextInputElement {

	public UITextareaElement(Element aElement, UIElement aParentUIElement, String aType, int aElementIndex, UpdateUIHandler aUpdateUIHandler) {
		super(aElement, aParentUIElement, aType, aElementIndex, aUpdateUIHandler);
		
		// This must be set before onUpdateUI runs, because the parent reads it when it creates the
		// EditText.
		mSingleLine = false;
	}
	
	@Override
	public synchronized void onUpdateUI() {
		// The parent creates the EditText on the first call, and each call here then overwrites
		// its text.
		super.onUpdateUI();
		
		int rows = 4;

		mTextBox.setLines(rows);
		mTextBox.setGravity(Gravity.TOP);
		
		if(mElement.hasAttribute("value")) {
			mTextBox.setText(mElement.getAttribute("value"));
			}
		else {
			mTextBox.setText(Utility.getText(mElement));
			}
	}
}
