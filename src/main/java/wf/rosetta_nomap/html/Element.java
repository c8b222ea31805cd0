/*
 * An element node named by its tag. getId returns the id attribute and falls back to wf_id when id
 * reads null.
 */
package wf.rosetta_nomap.html;

public class Element extends Node {

  public Element(Document document, String tagName) {
    super(document, 1);
    mName = tagName;
  }
  
  public Element(Document document, Element n) {
    super(document, n);
  }

  public static String getId(Element element) {
      String id = element.getAttribute(Document.ATTRIBUTE_ID);
      if (id == null) {
        id = element.getAttribute(Document.ATTRIBUTE_WF_ID);
      }
      return id;
   }
}
