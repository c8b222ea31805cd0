/*
 * Menu element that, each time its children are requested, tags every child node with the
 * "toolbar" style and returns the element's own child list, not a copy.
 */
package wf.rosetta_nomap.ui;

import java.util.ArrayList;

import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;

public class UIMenuElement extends UIElement {
	public UIMenuElement(Element element, UIElement parentUIElement) {
		super(element, parentUIElement);
	}
	
	@Override
	public ArrayList<Node> getChildNodes() {
		int len = mElement.mChildNodes.size();
		for (int i = 0; i < len; i++) {
			mElement.mChildNodes.get(i).addWfStyle("toolbar");
		}
		
		return mElement.mChildNodes;
	}
}
