/*
 * A form element holding its UI form and a list of UI inputs. Both constructors start an empty
 * input list instead of copying the source's, and release nulls both before the base release.
 */
package wf.rosetta_nomap.html;

import java.util.ArrayList;

import wf.rosetta_nomap.ui.UIFormElement;
import wf.rosetta_nomap.ui.UIInputElement;

public class FormElement extends Element {

  public UIFormElement mUIForm;
  public ArrayList<UIInputElement> mElements;
  
  public FormElement(Document document, String tagName) {
    super(document, tagName);
    
    mElements = new ArrayList<UIInputElement>();
  }  

  public FormElement(Document document, FormElement n) {
    super(document, n);
    
    mElements = new ArrayList<UIInputElement>();
  }  

  public synchronized void release() {
    mUIForm = null;
    mElements = null;
    super.release();
  }

}
