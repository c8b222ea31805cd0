/*
 * Turns markup text into a Document tree in one pull-parsing pass, after first copying the input
 * through a temp file with each ampersand escaped. The loop keeps the current parent, that
 * parent's child list and a stack of earlier parents, attaching each new element or text node to
 * the current parent. While building the tree it also writes page facts onto the Document: nodes
 * with ids, meta actions, template and language, header and footer elements, map and web-view
 * flags and onload elements. searchSpecialNodes is a separate pass, run on a parsed tree, that
 * finds timer, script and tab-bar nodes.
 */
package wf.rosetta_nomap.html;

import android.content.Context;
import android.net.Uri;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import wf.rosetta_nomap.http.CacheProvider;
import wf.rosetta_nomap.utils.Localization;
import wf.rosetta_nomap.utils.Logging;

public class Parser{

    public static Document parse(String html, Uri uri) throws XmlPullParserException, IOException {
        return parse(new StringReader(html), uri);
    }

    /**
     * Copies input to a private app file, rewriting every '&' as "&amp;", and returns a reader on
     * that file. For example, "a&b" is read back as "a&b", and "&lt;" is read back as the literal
     * "&lt;". Closes input. The caller must delete the file.
     */
    public static Reader ampReplace( Reader input, String tempFilename) throws IOException{

        FileOutputStream fp = CacheProvider.getPeekContext().openFileOutput(tempFilename, Context.MODE_PRIVATE);
        OutputStreamWriter wtr = new OutputStreamWriter(fp,"utf-8");

        char[] buf = new char[1024];
        int start, index, len;
        // sb holds only the current chunk, because the delete at the end of each pass empties it,
        // so an index found in sb is also a valid index into buf. For example, the chunk "x&y"
        // writes "x", then "&amp;", then "y".
        StringBuilder sb = new StringBuilder(1024);
        while(true){
            len = input.read(buf, 0, 1024);
            if(len == -1){
                break;
            }
            sb.append(buf,0,len);
            start = 0;
            index = sb.indexOf("&", start);
            while(index != -1){
                wtr.write(buf,start,index - start);
                wtr.write("&amp;");
                start = index + 1;
                index = sb.indexOf("&" , index+1);
            }

            // Writes whatever follows the last ampersand in the chunk, or the whole chunk when it
            // has none.
            if(start != len){
                wtr.write(buf,start,len - start);
            }

            sb.delete(0,len);
        }
        
        input.close();
        wtr.close();
        fp.close();
        
        return new InputStreamReader(CacheProvider.getPeekContext().openFileInput(tempFilename), "utf-8");
    }

    public static Document parse(Reader html, Uri uri) throws XmlPullParserException, IOException {

        String tempFilename;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();

        Logging.d("TIME","parsing replace " + Long.toString(System.currentTimeMillis()%100000));
        // Gives each parse its own temp file name. The file is deleted as soon as the reader on it
        // is open, which keeps reading it, so a parse that throws leaves no file behind.
        tempFilename = Utility.getRandomString();
        try {
            html = Parser.ampReplace(html, tempFilename);
        } finally {
            CacheProvider.getPeekContext().deleteFile(tempFilename);
        }
        Logging.d("TIME","parsing replace end " + Long.toString(System.currentTimeMillis()%100000));
        
        // From here on, html is the reader on the escaped copy, not the caller's reader, which
        // ampReplace has closed.
        xpp.setInput(html);
        int eventType = xpp.getEventType();
        // counter counts every start tag and every text or CDATA event, empty ones included;
        // idCounter counts id or wf_id attributes, so an element that has both counts twice and
        // appears twice in idNodes.
        int counter = 0;
        int idCounter = 0;

        Node curElement, txt;
        Element el;
        String tagName, orgText, wfType, attName, attValue, wfStyle;
        // parentStack holds the ancestors of curElement, and childNodes is always curElement's
        // child list, where the next node is added.
        Stack<Node> parentStack = new Stack<Node>();
        int i, length;
        String s;
        Document doc = new Document(uri);
        boolean hasWfSource = false;
        curElement = doc;

        // Both collections are attached to doc before the loop and filled in place.
        ArrayList<Node> idNodes = new ArrayList<Node>(50);
        Hashtable<String, Node> idNodesDict = new Hashtable<String, Node>(50);
        doc.mIDNodes = idNodes;
        doc.mIDNodesDict = idNodesDict;

        ArrayList<String> actions = doc.mActions;
        Hashtable<String, String> atts;
        ArrayList<Node> childNodes = doc.mChildNodes;
        ArrayList<Element> onloadElements = doc.mOnLoadElements;

        Logging.d("TIME","parsing start loop " + Long.toString(System.currentTimeMillis()%100000));
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if(eventType == XmlPullParser.START_TAG) {

                tagName = xpp.getName();

                /* convert <TD> into <td> */
                if("td".equalsIgnoreCase(tagName)){
                    tagName = "td";
                }
                
                if(tagName.equals("form")){
                    el = new FormElement(doc, tagName);
                } else {
                    el = new Element(doc, tagName);
                }
                counter++;
                length = xpp.getAttributeCount();
                atts = el.mAttributes;
                for(i = 0; i < length; i++){
                    attName = xpp.getAttributeName(i);
                    attValue = xpp.getAttributeValue(i);
                    atts.put(attName, attValue);
                    // Attribute names are matched case-sensitively; when an element has both id
                    // and wf_id, mId keeps whichever came later.
                    if(attName.equals("wf_id") || attName.equals("id")){
                        el.mId = attValue;
                        idCounter++;
                        idNodes.add(el);
                        idNodesDict.put(attValue, el);
                    } else if(!hasWfSource && attName.equals("wf_source")){
                        hasWfSource = true;
                    }
                }

                // The element is attached and then becomes the current parent, so its attributes,
                // read above, are complete before the type checks below.
                childNodes.add(el);
                el.mParentNode = curElement;
                parentStack.push(curElement);
                curElement = el;
                childNodes = el.mChildNodes;

                // The branch is picked on a case-sensitive first letter, so an upper-case tag such
                // as DIV never reaches the case-ignoring checks inside.
                char c = tagName.charAt(0);
                if(c == 'd'){
                    if(tagName.equalsIgnoreCase("div")){
                        wfType = atts.get("wf_type");
                        // A div with wf_type is never taken as header or footer, even if it also
                        // has wf_style.
                        if(wfType != null){

                            if(wfType.equalsIgnoreCase("map")){
                                doc.mHasMap = true;
                            }

                            if(wfType.equalsIgnoreCase("web") || wfType.equalsIgnoreCase("webview")){
                                doc.mHasWebView = true;
                            }
                        } else if(atts.containsKey("wf_style") ) {
                            wfStyle = atts.get("wf_style");
                            // curElement is now el, so this tests el's own parent: only a div
                            // placed directly under body counts.
                            if(wfStyle.indexOf("header") >= 0 && 
                                    curElement.mParentNode.mName.equalsIgnoreCase("body")) {
                                doc.mHeaderElement = el;
                            }
                            else if(wfStyle.indexOf("footer") >= 0 
                                    && curElement.mParentNode.mName.equalsIgnoreCase("body")) {
                                doc.mFooterElement = el;
                            }
                        }
                    }
                } else if(c == 'm'){
                    if(tagName.equalsIgnoreCase("meta")){
                        // When a meta has a name attribute, its language attribute is not read.
                        if(atts.containsKey("name")){
                            s = atts.get("name");
                            if(s.equalsIgnoreCase("wf_action")){
                                actions.add(atts.get("content"));
                            } else if(s.equalsIgnoreCase("wf_template")){
                                doc.mTemplate = atts.get("content");
                            }
                        } else if(atts.containsKey("language")){
                            s = atts.get("language");
                            // Codes are matched exactly; any other value leaves the document's
                            // language as it was.
                            if(s.equals("CHT")){
                                doc.mLanguage = Localization.CHINESE;
                            } else if(s.equals("JP")){
                                doc.mLanguage = Localization.JAPANESE;
                            }
                        }
                    }
                } else if(c == 'a'){
                    if(tagName.equalsIgnoreCase("a")) {
                        wfStyle = atts.get("wf_style");
                        if(wfStyle != null && wfStyle.indexOf("onload") >= 0){
                            onloadElements.add(el);
                        }
                    }
                } else if(c == 'f'){
                    if(tagName.equalsIgnoreCase("form")) {
                        wfStyle = atts.get("wf_style");
                        if(wfStyle != null && wfStyle.indexOf("onload") >= 0){
                            onloadElements.add(el);
                        }
                    }
                } else if(c == 'w'){
                    // This test stands apart from the else-if chain below, so wf_web only sets the
                    // web-view flag.
                    if(tagName.equalsIgnoreCase("wf_web")){
                        doc.mHasWebView = true;
                    }
                    if(tagName.equalsIgnoreCase("wf_map")){
                        doc.mHasMap = true;
                    } else if(tagName.equalsIgnoreCase("wf_header")){
                        doc.mHeaderElement = el;
                    } else if(tagName.equalsIgnoreCase("wf_footer")){
                        doc.mFooterElement = el;
                    }
                }
                
            } else if(eventType == XmlPullParser.END_TAG) {
                // Restores the parent saved at the matching start tag, along with its child list.
                curElement = parentStack.pop();
                childNodes = curElement.mChildNodes;
            } else if(eventType == XmlPullParser.TEXT || eventType == XmlPullParser.CDSECT) {
                counter++;
                orgText = xpp.getText();
                // Text and CDATA both become TextNodes under the current parent; whitespace-only
                // text is kept and only empty text is dropped.
                if (orgText.length() > 0) {
                    txt = new TextNode(doc, orgText);
                    childNodes.add(txt);
                    txt.mParentNode = curElement;
                }
            }
            eventType = xpp.next();
        }

        Logging.d("TIME", "parsing end loop " + Long.toString(System.currentTimeMillis()%100000));
        doc.mCounter = counter;
        doc.mIDCounter = idCounter;
        doc.mHasWFSource = hasWfSource;

        // Closes the reader on the escaped copy; nothing closes it if parsing throws first.
        html.close();

        return doc;

    }

    /*
     * look for some nodes in the document.
     */
    public static void searchSpecialNodes(Document doc){
        // Does nothing without a body; the timer search is limited to body, while wf_script is
        // searched across the whole document.
        Node body = doc.getFirstElementByTagName("body");
        if(body == null) return;
        
        doc.setTimerNodes(body.getElementsByTagName("wf_timer"));
        doc.setScriptNode(doc.getFirstElementByTagName("wf_script"));
        
        Node tab = body.getFirstElementByTagName("wf_tabbar");
        // A wf_tabbar marked as expand source is passed over in favour of the first div typed
        // tabbar or custom_tabbar that is not itself marked; if none is found, mTabElement keeps
        // its earlier value.
        if(tab == null || tab.isExpandSource()){
            ArrayList<Node> divs = body.getElementsByTagName("div");
            int numDivs = divs.size();
            Node currentDiv;
            String wfType;
            for(int i = 0;  i < numDivs; i ++ ){
                currentDiv = divs.get(i);
                wfType = currentDiv.getAttribute("wf_type");
                if(currentDiv.isExpandSource() == false && 
                        ("tabbar".equals(wfType) || "custom_tabbar".equals(wfType))) {
                    doc.mTabElement = currentDiv; 
                    break;
                }
            }
        } else {
            doc.mTabElement = tab;
        }
    }

}
