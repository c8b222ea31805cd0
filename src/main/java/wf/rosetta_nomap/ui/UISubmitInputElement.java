/*
 * Wraps a submit input around a nested UISubmitButton built from the same element, and hands all
 * view building, text and content replacement to it. The button's text comes from getValue: the
 * element's value attribute after XmlRestore, or the localized INPUT_SUBMIT text when the
 * attribute is absent. A click finds the owning form, looking it up by id from the form attribute
 * when needed, marks this input as the clicked submit button and submits the form. dispose takes
 * the button out of its group before releasing it.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.FormElement;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.html.Utility;
import wf.rosetta_nomap.utils.Localization;
import wf.rosetta_nomap.utils.Logging;
import wf.rosetta_nomap.utils.Utils;

public class UISubmitInputElement extends UIInputElement {
	/**
	 * Copied into each button's mPadding only at construction, so changing it affects buttons
	 * built afterwards, not existing ones.
	 */
	public static int sPadding = 5;
	public UISubmitButton mUIButton;
	public boolean mVibrate = false;

	private String mIconUrl = null;

	public UISubmitInputElement(Element element, UIElement parent, String type, int index, UpdateUIHandler updateUIHandler) {
		super(element, parent, type, index);
		mIconUrl = element.getAttribute("wf_icon");
		// When wf_icon is set, an img child with that src goes into the element's child list
		// before the button is built from the same element.
		if (mIconUrl != null) {
			Element e = new Element(element.mDocument,"img");
			e.setAttribute("src", mIconUrl);
			element.mChildNodes.add(e);
		}

		mUIButton = new UISubmitButton(element, parent, updateUIHandler);
		mUIButton.mPadding = sPadding;

		mTextColor = android.R.color.transparent;
		mSupportReplaceContent = true;

		// Group registration here is undone in dispose via removeGroupElement.
		mUIButton.mGroupElements = UIButtonElement.addGroupElement(mUIButton);
	}

	public static class UISubmitButton extends UIButtonElement {

		public UISubmitButton(Element element, UIElement parent, UpdateUIHandler updateUIHandler) {
			super(element, parent, updateUIHandler);
		}

		@Override
		public void replaceContent(Node n) {
			if (mButton != null) {
				String s = n.getAttribute("value");
				mButton.setText(s);
			} else if (mMenuItem != null) {
				mMenuItem.setTitle(n.getAttribute("value"));
			}
			super.replaceContent(n);
		}
	}

	@Override
	public int constructUIBeforeChildren(ViewGroup currentContainer, ArrayList<View> focusableViews, Context context, int containerWidth, int minAllocatedWidth) {
		// The view comes entirely from the nested button; constructUI below returns null for this
		// wrapper.
		return mUIButton.constructUIBeforeChildren(currentContainer, focusableViews, context, containerWidth, minAllocatedWidth);
	}

	@Override
	public void dispose() {
		// The button leaves its group before it is disposed and its references are cleared, and
		// the superclass dispose runs last.
		mUIButton.mGroupElements = UIButtonElement.removeGroupElement(mUIButton);
		mUIButton.dispose();
		mUIButton.mMenuItem = null;
		mUIButton = null;
		super.dispose();
	}

	@Override
	public String getValue() {
		Localization lc = Localization.getInstance();

		String s = null;
		if (mElement.hasAttribute("value")) {
			s = Utility.XmlRestore(mElement.getAttribute("value"));
		} else {
			s = lc.get(Localization.INPUT_SUBMIT);
		}

		return s;
	}

	@Override
	public ViewGroup constructUI(Context context, int containerWidth) {
		return null;
	}

	public void setTextColor(int color) {
		if (mUIButton.mButton != null) {
			mUIButton.mButton.setTextColor(color);
		}
	}

	@Override
	public void preConstructUI(Context context, int containerWidth) {
		super.preConstructUI(context, containerWidth);
		// The text is set before the button's own preConstructUI runs.
		mUIButton.setButtonText(getValue());
		mUIButton.preConstructUI(context, containerWidth);
		// A toolbar button registers itself with the document; the menu needs this input instead.
		if (mElement.mDocument.mToolbarButtons.remove(mUIButton))
			mElement.mDocument.mToolbarButtons.add(this);
		// The button's clicks are routed to onClick here, so the form lookup and submit below
		// handle them.
		mUIButton.setOnClickListener(this);
		mVibrate = hasStyle("vibrate");
	}

	@Override
	public void replaceContent(Node n) {
		mUIButton.replaceContent(n);
		super.replaceContent(n);
	}

	@Override
	public void onClick(View v) {
		if (!mElement.hasAttribute("disabled")) {
			// The lookup runs only while mForm is null, and a match is cached in mForm. Only forms
			// with a non-null mName and an id attribute are compared, and the first id equal to
			// the form attribute wins.
			if (mForm == null && mElement.hasAttribute("form")) {
				String formName = mElement.getAttribute("form");
				ArrayList<Node> forms = mElement.mDocument.getElementsByTagName("form");
				Logging.d("UI",Integer.toString(forms.size()));
				for (int i=0; i<forms.size(); i++) {
					FormElement f = (FormElement)forms.get(i);
					if (f.mName != null && f.hasAttribute("id")) {
						Logging.d("UI",f.getAttribute("id"));
						if (formName.equals(f.getAttribute("id"))) {
							mForm = f;
							break;
						}
					}
				}
			}

			// With no form found the click does nothing; vibration, 40 ms, needs both
			// UI.CanVibrate and the vibrate style.
			if (mForm != null) {
				if (UI.CanVibrate && mVibrate) {
					Utils.vibrate(mUIButton.mContext, 40L);
				}
				// The clicked button is recorded before submit() runs.
				mForm.mUIForm.mClickedSubmitButton = this;
				mForm.mUIForm.submit();
			}
		}
	}
}
