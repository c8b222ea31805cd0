/*
 * Ties a CustomView's lifetime to its UI element. Disposing the element disposes the view and
 * removes it from the factory's list of live views.
 */
package wf.rosetta_nomap.ui.custom;

import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.ui.UIElement;

public class UICustomViewElement extends UIElement {
    private CustomView mCustomView;

    public UICustomViewElement(Element element, UIElement parentUIElement, CustomView cv) {
        super(element, parentUIElement);
        mCustomView = cv;
    }

    @Override
    public void dispose() {
        mCustomView.dispose();
        CustomViewFactory.removeView(mCustomView);
        super.dispose();
    }
}
