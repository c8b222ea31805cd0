/*
 * A text input whose box masks typed characters: after the base update, the text box gets a
 * password transformation, so the masking is reapplied on each UI update.
 */
package wf.rosetta_nomap.ui;

import android.text.method.PasswordTransformationMethod;

import wf.rosetta_nomap.html.Element;

public class UIPasswordInputElement extends UITextInputElement {
	
	public UIPasswordInputElement(Element element, UIElement parentUIElement, String type, int id,
			UpdateUIHandler updateUIHandler){
		super(element, parentUIElement, type, id, updateUIHandler);
	}
	
	@Override
	public synchronized void onUpdateUI() {
		super.onUpdateUI();
		mTextBox.setTransformationMethod(new PasswordTransformationMethod());
	}
}
