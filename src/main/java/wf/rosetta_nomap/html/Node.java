/*
 * Represents one node of a parsed page tree, where the type code decides its shape: element and
 * document nodes own a child list and an attribute table, while text nodes have neither and hold
 * only a string. The child methods keep each parent link in step with the parent's list, and the
 * tag searches walk the subtree depth-first with each node ahead of its children. The static
 * cloneNode chooses a subclass copy constructor by type, and the copy constructor calls cloneNode
 * again for each child, so copies are deep. After release() the node is left empty, and most
 * methods then return null, false or "" or do nothing.
 */
package wf.rosetta_nomap.html;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import wf.rosetta_nomap.utils.Logging;

// node types: 1 = element, 3 = text, 9 = document
public class Node{
    /**
     * Set once by release(); from then on toString returns "" instead of reading the cleared
     * fields.
     */
    private boolean isReleased = false;
    public int mNodeType;
    public Document mDocument;
    /**
     * Null for text nodes and after release, and then insertChild, appendChild and removeChild do
     * nothing.
     */
    public ArrayList<Node> mChildNodes;
    public String mName;
    public Hashtable<String, String> mAttributes;
    public String mText;
    /**
     * Set by insertChild and appendChild, cleared by removeChild; copies start with null here.
     */
    public Node mParentNode;
    public String mId;


    /**
     * Text nodes get no child list or attribute table; the other types start with room for 4 of
     * each.
     */
    public Node(Document doc, int nodeType) {
        mNodeType = nodeType;
        mDocument = doc;
        if (mNodeType != 3) {
            mChildNodes = new ArrayList<Node>(4);
            mAttributes = new Hashtable<String, String>(4);
        }
    }

    /**
     * The copy has no parent, so the caller must attach it; its children are fresh clones placed
     * in doc, each pointing back to this copy.
     */
    public Node(Document doc, Node node) {
        mNodeType = node.mNodeType;
        mName = node.mName;
        int numChilds = 0;
        int numAttributes = 0;
        if(node.mChildNodes != null) {
            numChilds = node.mChildNodes.size(); 
        }
        if(node.mAttributes != null) {
            numAttributes = node.mAttributes.size();
        }
        // A text source keeps both collections null here, so updateAttributes below returns at its
        // null check.
        if (mNodeType != 3) {
            mChildNodes = new ArrayList<Node>(numChilds+1);
            mAttributes = new Hashtable<String, String>(numAttributes+1);
        }
        mText = node.mText;
        mParentNode = null;
        mDocument = doc;
        mId = node.mId;
        updateAttributes(node);
        if(node.mChildNodes != null) {
            for (int i = 0; i < numChilds; i++) {
                Node childNode = Node.cloneNode(doc, node.mChildNodes.get(i));
                childNode.mParentNode = this;
                mChildNodes.add(childNode);
            }
        }
    }

    /**
     * Children are released from last to first before the list is dropped, so the whole subtree is
     * emptied; this node is not taken out of its parent's list.
     */
    public void release() {
        isReleased = true;

        if (mChildNodes != null) {
            for (int i = mChildNodes.size() - 1; i >= 0; i--) {
                Node n = mChildNodes.get(i);
                n.release();
            }
            mChildNodes.clear();
        }
        if(mAttributes != null) {
            mAttributes.clear();
            mAttributes = null;
        }
        mName = null;
        mText = null;
        mParentNode = null;
        mDocument = null;
        mChildNodes = null;

    }

    /**
     * Does not detach n from any earlier parent, so a node inserted twice sits in two lists with
     * its parent link pointing to the last one.
     */
    public void insertChild(int pos, Node n) {
        if (mChildNodes != null) {
            mChildNodes.add(pos, n);
            n.mParentNode = this;
        }
    }

    public void removeChild(Node n) {
        if (mChildNodes != null) {
            n.mParentNode = null;
            mChildNodes.remove(n);
        }
    }

    public void appendChild(Node n) {
        if (mChildNodes != null) {
            mChildNodes.add(n);
            n.mParentNode = this;
        }
    }

    /**
     * Looks only at direct children and matches names ignoring case; returns null on a text node
     * and an empty list when nothing matches.
     */
    public ArrayList<Node> getElementsByTagNameInChildren(String tagName) {
        if (mChildNodes == null) {
            return null;
        }
        ArrayList<Node> nodes = new ArrayList<Node>(mChildNodes.size());

        ArrayList<Node> childNodes = mChildNodes;
        for (int i = 0, length = childNodes.size(); i < length; i++) {
            Node node = childNodes.get(i);

            if (node.mNodeType != 3) {
                if (node.mName != null && node.mName.equalsIgnoreCase(tagName)) {
                    nodes.add(node);
                }
            }
        }

        return nodes;

    }


    /**
     * Unlike getElementsByTagNameInChildren, this searches the whole subtree and includes this
     * node itself.
     */
    public ArrayList<Node> getElementsByTagName(String tagName) {
        return getElementsByTagName(tagName, false);
    }

    /**
     * Returns the first match in depth-first order, which may be this node, or null when none
     * match.
     */
    public Node getFirstElementByTagName(String tagName) {
        Node n = null;
        ArrayList<Node> nodes = getElementsByTagName(tagName);
        if (nodes.size() > 0) {
            n = nodes.get(0);
        }
        return n;
    }

    public ArrayList<Node> getElementsByTagName(String tagName, boolean needIgnoreExpandSource) {
        ArrayList<Node> nodes = new ArrayList<Node>();
        _getElementsByTagName(tagName, nodes, needIgnoreExpandSource);
        return nodes;
    }

    /**
     * With needIgnoreExpandSource true, a child that has a wf_expand_source attribute, whatever
     * its value, is skipped together with its subtree; this node itself is never tested for that
     * attribute.
     */
    public void _getElementsByTagName(String tagName, ArrayList<Node> nodes, boolean needIgnoreExpandSource) {
        ArrayList<Node> childNodes = mChildNodes;
        if (childNodes != null) {
            int length = childNodes.size();

            if (mNodeType != 3) {
                if (mName != null && mName.equalsIgnoreCase(tagName)) {
                    nodes.add(this);
                }
                Node node;
                for (int i = 0; i < length; i++) {
                    node = childNodes.get(i);
                    
                    if( needIgnoreExpandSource == false || node.getAttribute("wf_expand_source") == null) {
                        node._getElementsByTagName(tagName, nodes, needIgnoreExpandSource);
                    }
                }
            }
        }
    }

    /**
     * Only a direct child of type 1 counts; text and document children do not.
     */
    public boolean hasElementChild(){
        boolean ret = false;
        if(mChildNodes != null){
            ArrayList<Node> childNodes = mChildNodes;
            Node node;
            int length = childNodes.size();

            if (mNodeType != 3) {
                for (int i = 0; i < length; i++) {
                    node = childNodes.get(i);
                    if(node.mNodeType == 1){
                        return true;
                    }
                }
            }
        }
        return ret;
    }

    public String getAttribute(String key) {
        return mAttributes == null ? null : mAttributes.get(key);
    }

    public String getAttribute(String key, String defaultString) {
        if (mAttributes != null) {
            String value = mAttributes.get(key);
            return value == null ? defaultString : value;
        }
        return defaultString;
    }

    public boolean hasAttribute(String key){
        return mAttributes == null ? false : mAttributes.containsKey(key);
    }

    /**
     * A null key or value is dropped without error, as is any call on a text or released node.
     */
    public void setAttribute(String key, String value){
        if(mAttributes != null && key != null && value != null){
            mAttributes.put(key, value);
        }
    }

    /**
     * Copies every entry of node onto this table, replacing equal keys and keeping the rest.
     */
    public void updateAttributes(Node node) {
        if(node.mAttributes == null || mAttributes == null) return;
        Set<String> set = node.mAttributes.keySet();
        Iterator<String> itr = set.iterator();
        String str;
        for(; itr.hasNext();){
            str = itr.next();
            mAttributes.put(str,  node.mAttributes.get(str));
        }
    }

    /**
     * True when each pair in attrs is present here with an equal value; extra attributes here are
     * ignored. For example, {a=1,b=2} matches {a=1} but not {a=2}, and an empty attrs matches any
     * element but never a text node.
     */
    public boolean matchAttributes(Hashtable<String, String> attrs) {
        if (mAttributes != null) {
            Set<String> set = attrs.keySet();
            Iterator<String> itr = set.iterator();
            String str;
            for (; itr.hasNext();) {
                str = itr.next();
                if (mAttributes.containsKey(str) == false) {
                    return false;
                }
                if (mAttributes.get(str).equals(attrs.get(str)) == false) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    public void printTree() {
        printTree(0);
    }

    /**
     * Logs one line per node under the tag "Tree", indented by two spaces per level, going down
     * the subtree depth-first.
     */
    public void printTree(int depth){

        StringBuffer sb = new StringBuffer();
        int i;
        for(i = 0; i < depth; i++){
            sb.append("  ");
        }

        if(mNodeType == 1){
            sb.append(toString());
        } else if(mNodeType == 3){
            sb.append("Text: ");
            sb.append(mText);
        } else if(mNodeType == 9){
            sb.append("Document");
        }
        Logging.d("Tree", sb.toString());

        if(mChildNodes != null){
            for(i = 0; i < mChildNodes.size(); i++){
                Node c = mChildNodes.get(i);
                c.printTree(depth + 1);
            }
        }

    }

    public String getText(boolean needRestore){
        return Utility.getText(this, needRestore);
    }

    /**
     * Uses getText(true), the same form toString uses for text nodes.
     */
    public String getText(){
        return getText(true);
    }

    /**
     * The class test is for FormElement exactly, so any other class with type 1 goes through the
     * Element copy; a text clone keeps only its string, and any type other than 1, 3 or 9 gives
     * null.
     */
    public static Node cloneNode(Document doc, Node n) {
        Node newNode = null;
        if (n.mNodeType == 1) {
            if (n.getClass().equals(FormElement.class)) {
                newNode = new FormElement(doc,(FormElement) n);
            }
            else {
                newNode = new Element(doc,(Element) n);
            }
        }
        else if (n.mNodeType == 3) {
            newNode = new TextNode(doc, n.mText);
        }
        else if (n.mNodeType == 9) {
            newNode = new Document(doc, (Document) n);
        }
        return newNode;
    }

    /**
     * An element prints as its opening tag with values in single quotes and not escaped, in the
     * table's iteration order, so for example <a href='x'>; the children are not printed.
     */
    @Override
    public String toString(){
        if(isReleased) {
            return "";
        }
        if(mNodeType == 3){
            return getText();
        } else if(mNodeType == 1){
            StringBuffer sb = new StringBuffer();
            String str;
            sb.append("<");
            sb.append(mName);
            Set<String> set = mAttributes.keySet();
            Iterator<String> itr = set.iterator();
            for(; itr.hasNext();){
                str = itr.next();
                sb.append(" " + str + "='" + mAttributes.get(str) + "'");
            }
            sb.append(">");
            return sb.toString();
        } else if(mNodeType == 9){
            return "Document Root";
        }

        return super.toString();
    }

    /**
     * Separates the new name with one space unless the list is empty or already ends in a space:
     * "a" then "b" gives "a b", and "a " then "b" also gives "a b". Repeats are not checked.
     */
    public void addWfStyle(String newStyle) {
        if(hasAttribute("wf_style") == false){
            setAttribute("wf_style", "");
        }

        String styles = getAttribute("wf_style");
        if(styles == null) styles = "";
        int len = styles.length();
        if(len > 0 && styles.charAt(styles.length() - 1) != ' '){
            styles += " " + newStyle;
        } else {
            styles += newStyle;
        }
        setAttribute("wf_style", styles);
    }
    
    /**
     * This is a substring test, so "head" is found in "header".
     */
    public boolean hasWfStyle(String targetStyle){
        String styles = getAttribute("wf_style");
        boolean hasStyle = false;
        if(styles != null){
            hasStyle = (styles.indexOf(targetStyle) >= 0);
        }

        return hasStyle;
    }

    /**
     * Only the exact value "true" counts, whereas the tag search skips a child that has the
     * attribute with any value.
     */
    public boolean isExpandSource() {
        String strVal = getAttribute("wf_expand_source");
        return "true".equals(strVal);
    }
}
