/*
 * Leaf node holding only a string, never children or attributes.
 */
package wf.rosetta_nomap.html;

public class TextNode extends Node {
    
    public TextNode(Document doc, String text){
        // 3: text node type
        super(doc, 3);
        mText = text;
    }

}
