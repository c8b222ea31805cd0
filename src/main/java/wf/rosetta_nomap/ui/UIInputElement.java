/*
 * Wraps a form control that builds no view of its own and stores its value in the element's
 * "value" attribute. When it is constructed, it finds the owning FormElement and adds itself to
 * that form's mElements. Script statements "text" and "value" both write that attribute. The popup
 * and submit helpers forward to the form's UI form and do nothing when the form or its UI form is
 * missing.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Hashtable;

import wf.rosetta.script.ElementStatement;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.FormElement;
import wf.rosetta_nomap.html.Node;

public class UIInputElement extends UIElement {
	public String mType = "text";
	public FormElement mForm;
	public int mID;

	public UIInputElement(Element el, UIElement parentUIElement, String type,
			int id) {
		super(el, parentUIElement);
		mSupportReplaceContent = true;
		mType = type;
		mID = id;
		// The form is looked up here, before registering, so a control with no form is not listed
		// anywhere.
		getForm();
		if (hasForm())
			mForm.mElements.add(this);
	}

	public UIInputElement(Element el, UIElement parentUIElement, String type,
			int id, String defaultValue) {
		this(el, parentUIElement, type, id);
		// A default value never overwrites a value attribute that is already present.
		if (!mElement.hasAttribute("value"))
			mElement.setAttribute("value", defaultValue);
	}

	/**
	 * An explicit form id wins. If the attribute is missing or the id is not found or names no
	 * form, the nearest ancestor named form is used, compared without case.
	 */
	private void getForm() {
		if (mElement.hasAttribute("form"))
			getFormByAttribute();
		if (!hasForm())
			getFormByParent();
	}

	private boolean hasForm() {
		return mForm != null;
	}

	private void getFormByAttribute() {
		String formId = mElement.getAttribute("form");
		Hashtable<String, Node> idNodes = mElement.mDocument.mIDNodesDict;
		// instanceof is false for a missing id, so that case falls back to the search through
		// parents.
		if (idNodes.get(formId) instanceof FormElement)
			mForm = (FormElement) idNodes.get(formId);
	}

	private void getFormByParent() {
		Node tmpEl = mElement.mParentNode;
		// Walks mParentNode up to the root, and the nearest match wins.
		while (tmpEl != null) {
			if (tmpEl.mName != null && tmpEl.mName.equalsIgnoreCase("form")) {
				mForm = (FormElement) tmpEl;
				break;
			}
			tmpEl = tmpEl.mParentNode;
		}
	}

	@Override
	public void dispose() {
		mForm = null;
		super.dispose();
	}

	@Override
	public ViewGroup constructUI(Context context, int width) {
		return null;
	}

	public String getName() {
		return mElement.hasAttribute("name") ? mElement.getAttribute("name")
				: "";
	}

	@Override
	public ArrayList<Node> getChildNodes() {
		return null;
	}

	@Override
	public void setValue(Object v) {
		// v must be a String or null, otherwise the cast throws ClassCastException.
		String value = (String) v;
		mElement.setAttribute("value", value);
	}

	@Override
	public void replaceContent(ElementStatement statement) {
		String attribute = statement.getFunction();
		if ("text".equals(attribute) || "value".equals(attribute)) {
			setValue(statement.getValue());
		} else {
			super.replaceContent(statement);
		}
	}

	/**
	 * Empty hook; this class itself has no popup.
	 */
	public void popup() {
	}

	protected void addPopupIndex() {
		if (hasUIForm())
			mForm.mUIForm.mPopupIndex++;
	}

	protected void addPopupElement() {
		if (hasUIForm())
			mForm.mUIForm.mPopupInputList.add(this);
	}

	private boolean hasUIForm() {
		return hasForm() && mForm.mUIForm != null;
	}

	public void submit() {
		if (hasUIForm())
			mForm.mUIForm.submit();
	}

	public void resetPopupIndex() {
		if (hasUIForm())
			mForm.mUIForm.resetPopupIndex();
	}
}
