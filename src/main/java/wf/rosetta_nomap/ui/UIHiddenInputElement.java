/*
 * Hidden input whose name and value are read directly from the element's attributes on each call.
 */
package wf.rosetta_nomap.ui;

import wf.rosetta_nomap.html.Element;

public class UIHiddenInputElement
	extends UIInputElement
{
	public UIHiddenInputElement(Element element,
		UIElement parentUIElement,
		String type,
		int id)
	{
		super(element, parentUIElement, type, id);
	}

	@Override
	public String getName()
	{
		return mElement.getAttribute("name");
	}

	@Override
	public String getValue()
	{
		return mElement.getAttribute("value");
	}
}
