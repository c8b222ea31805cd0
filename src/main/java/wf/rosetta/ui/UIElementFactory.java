/*
 * Extends the base UI element factory with map support. An element whose tag is wf_map, or a div
 * whose wf_type is "map", becomes a UIMapElement; every other element goes to the base factory
 * with the same arguments. Map elements are numbered from the shared counter and recorded both in
 * uiElements and in the dispose list.
 */
package wf.rosetta.ui;

import java.util.ArrayList;
import java.util.Hashtable;

import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.ui.OnIntentListener;
import wf.rosetta_nomap.ui.OnNavigateListener;
import wf.rosetta_nomap.ui.TextViewTextColor;
import wf.rosetta_nomap.ui.UIElement;
import wf.rosetta_nomap.ui.UpdateUIHandler;

public class UIElementFactory extends
        wf.rosetta_nomap.ui.UIElementFactory {

    public UIElement createUIElement(Element el, UIElement parentUIElement,
            OnNavigateListener nav, UpdateUIHandler updateUIHandler,
            Hashtable<String, UIElement> uiElements,
            OnIntentListener intentListener, int[] counter,
            ArrayList<UIElement> disposeElements,
            Hashtable<String, TextViewTextColor> idTextViews,
            Hashtable<String, UIElement> idUIElements) {
        UIElement uiEl;
        String tagName = el.mName.toLowerCase();
        boolean isMapElement = tagName.equals("wf_map");
        if (!isMapElement) {
            if (tagName.equals("div")) {
                String type = el.getAttribute("wf_type");
                // Comparing from the literal side keeps a div without a wf_type attribute from
                // throwing.
                if ("map".equals(type))
                    isMapElement = true;
            }
        }
        if (isMapElement) {
            uiEl = new UIMapElement(el, parentUIElement, counter[0], nav,
                    updateUIHandler);

            // counter is a one-slot array so that the increment is seen by the caller and by later
            // calls. For example, a counter of 3 stores the map under "3" and leaves 4 for the
            // next element.
            uiElements.put(Integer.toString(counter[0]), uiEl);

            counter[0]++;
            disposeElements.add(uiEl);
        } else {
            uiEl = super.createUIElement(el, parentUIElement, nav,
                    updateUIHandler, uiElements, intentListener, counter,
                    disposeElements, idTextViews, idUIElements);
        }
        return uiEl;
    }
}
