/*
 * A radio button input whose value is its value attribute when checked and empty when not. Each
 * button registers in its form's shared radio list, and checking one unchecks every other entry
 * with the same name attribute. An onChange script set through replaceContent runs on every change
 * of checked state.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.util.ArrayList;

import wf.rosetta.script.ElementStatement;
import wf.rosetta.script.WfScript;
import wf.rosetta_nomap.html.Element;

public class UIRadioInputElement extends UIInputElement implements CompoundButton.OnCheckedChangeListener {
	private RadioButton mRadioButton;
	private WfScript mOnChangeScript;

	public UIRadioInputElement(Element element, UIElement parentUIElement, String type, int id) {
		super(element, parentUIElement, type, id, "on");
	}
	
	@Override
	public String getValue() {
		return isChecked() ? mElement.getAttribute("value") : "";
	}
	
	@Override
	public void setValue(Object v) {
		String value = (String) v;
		// An exact string match checks the button, and setting it to true clears the rest of the
		// group through onCheckedChanged; any other value unchecks it.
		if(mElement.getAttribute("value").equals(value)) {
			mRadioButton.setChecked(true);
		} else {
			mRadioButton.setChecked(false);
		}
	}
	
	public boolean isChecked() {
		return mRadioButton.isChecked();
	}
	
	@Override	
	public  int constructUIBeforeChildren(ViewGroup currentContainer, ArrayList<View> rowViews, 
			Context context, int width, int widthLeft) {
		int radioButtonWidth = UIElement.getWidth(mRadioButton, width);
		widthLeft = Screen.addViewToContainer(currentContainer, rowViews, 
				mRadioButton, radioButtonWidth, width, widthLeft);
		
		return super.constructUIBeforeChildren(currentContainer, rowViews, context, width, widthLeft);
	}

	@Override
	public void preConstructUI(Context context, int width){
		super.preConstructUI(context, width);
		
		mRadioButton = new RadioButton(context);
		// The listener and the list entry are set before the checked attribute is applied, so a
		// later checked button unchecks earlier ones with the same name.
		mRadioButton.setOnCheckedChangeListener(this);

		mForm.mUIForm.mRadioInputList.add(this);
		
		if (mElement.hasAttribute("checked")) {
			mRadioButton.setChecked(true);
		}
	}
	
	// On radio button checked state change: uncheck the others of the same name
	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		if (isChecked) {

			ArrayList<UIRadioInputElement> list = mForm.mUIForm.mRadioInputList;

			int length = list.size();

			for (int i = 0; i < length; i++) {
				UIRadioInputElement item = list.get(i);
				// Unchecking another button fires that button's own listener with isChecked false,
				// which skips this loop but still runs its onChange script.
				if (!item.equals(this) && 
						item.mElement.getAttribute("name").equals(
								this.mElement.getAttribute("name"))) {
					item.mRadioButton.setChecked(false);
				}
			}
		}
		
		// Runs on both checking and unchecking.
		if (mOnChangeScript != null)
			mOnChangeScript.execute();
	}
	
	@Override
	public void replaceContent(ElementStatement statement) {
		String attribute = statement.getFunction();
		if ("onChange".equals(attribute)) {
			mOnChangeScript = statement.getScript().getChild();
		}
		else
			super.replaceContent(statement);
	}
	
	@Override
	public String getScriptValue(String attribute) {
		if ("checked".equals(attribute)) {
			return (mRadioButton.isChecked()) ? "true" : "false";	
		} 
    	return super.getScriptValue(attribute);
    }
}
