/*
 * Implements a checkbox form input whose value is the element's value attribute when checked and
 * "" otherwise. The CheckBox is created in preConstructUI, so the value, check and script methods
 * need that to have run first. An onChange script installed through replaceContent runs on each
 * change of checked state, including changes made by setValue.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

import wf.rosetta.script.ElementStatement;
import wf.rosetta.script.WfScript;
import wf.rosetta_nomap.html.Element;

public class UICheckboxInputElement extends UIInputElement {
    public static final String DEFAULT_VALUE = "on";
    private CheckBox mCheckBox;
    private WfScript mOnChangeScript = null;

    public UICheckboxInputElement(Element element, UIElement parentUIElement,
            String type, int id) {
        super(element, parentUIElement, type, id, DEFAULT_VALUE);
    }
    
    public void dispose(){
        mOnChangeScript = null;
        super.dispose();
    }

    public String getValue() {
        return isChecked() ? mElement.getAttribute("value") : "";
    }

    /**
     * Checks the box only when the value equals the value attribute exactly. Anything else, null
     * included, unchecks it; for example, with value "yes", setValue("on") unchecks.
     */
    public void setValue(Object v) {
        String value = (String) v;
        if (mElement.getAttribute("value").equals(value))
            mCheckBox.setChecked(true);
        else
            mCheckBox.setChecked(false);
    }

    public boolean isChecked() {
        return mCheckBox.isChecked();
    }

    public int constructUIBeforeChildren(ViewGroup currentContainer,
            ArrayList<View> rowViews, Context context, int width, int widthLeft) {
        int buttonWidth = UIElement.getWidth(mCheckBox, width);
        widthLeft = Screen.addViewToContainer(currentContainer, rowViews,
                mCheckBox, buttonWidth, width, widthLeft);
        return super.constructUIBeforeChildren(currentContainer, rowViews,
                context, width, widthLeft);
    }

    public void preConstructUI(Context context, int width) {
        super.preConstructUI(context, width);
        mCheckBox = new CheckBox(context);
        mCheckBox
                .setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        if (mOnChangeScript != null)
                            mOnChangeScript.execute();
                    }
                });
        // The presence of the checked attribute, whatever its text, starts the box checked.
        if (mElement.hasAttribute("checked"))
            mCheckBox.setChecked(true);
    }
    
    /**
     * Only "onChange" is handled here; its script's child is stored and run by the change
     * listener, and every other function goes to the parent.
     */
    public void replaceContent(ElementStatement statement) {
        if("onChange".equals(statement.getFunction())){
            mOnChangeScript = statement.getScript().getChild();
        }
        else
            super.replaceContent(statement);
    }
    
    /**
     * Scripts read "checked" as the strings "true" or "false"; other attributes come from the
     * parent.
     */
    public String getScriptValue(String attribute){
        if("checked".equals(attribute))
            return mCheckBox.isChecked() ? "true" : "false";
        return super.getScriptValue(attribute);
    }
}
