/*
 * Turns parsed HTML node trees into plain text, resolves link targets against a base Uri, and adds
 * small helpers for reading a Reader, making random hex tokens, checking ancestry, finding an
 * element and parsing query strings. Text extraction walks the tree depth first through the
 * private getText, which collapses whitespace in each text node and turns br elements into line
 * breaks. The public overload can then decode a fixed set of entities with XmlRestore. All methods
 * are static and share only the entity pattern and the random generator.
 */
package wf.rosetta_nomap.html;

import android.net.Uri;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utility {
    /**
     * Only these named entities and decimal references are matched. Hex forms such as &#x41; and
     * any other names pass through unchanged.
     */
    public static Pattern sXmlSpecialCharPat = Pattern.compile("&(quot|apos|amp|lt|gt|nbsp|copy|reg|euro|trade|#[0-9]+);");
    /**
     * Shared by getRandomString, which is synchronized on the class, so only one thread draws from
     * it at a time.
     */
    private static Random cRandomGenerator = new SecureRandom();

    /**
     * Default mode: newlines collapse like any other whitespace, and entities are decoded
     * afterwards.
     */
    public static String getText(Node n) {
        return getText(n, true);
    }

    /**
     * Never keeps newlines from text nodes. Line breaks come only from br elements.
     */
    public static String getText(Node n, boolean needRestore) {
        return getText(n, false, needRestore);
    }

    public static String getText(Node n, boolean preserveLinebreak, boolean needRestore) {
        String str;
        String txt = n.mText;
        // Capacity hint taken from this node's own text only. An element whose mText is null gets
        // the default capacity. n must not be null here, because mText is read before the private
        // walk checks for null.
        int len = (((txt != null) ? n.mText.length() : 0));
        StringBuffer sb;

        if (len > 0) {
            sb = new StringBuffer(len);
        } else {
            sb = new StringBuffer();
        }
        getText(n, preserveLinebreak, sb);
        str = sb.toString();
        // Entities are restored after whitespace is collapsed, so a space produced by &nbsp;
        // survives next to other spaces.
        if ( needRestore ) str = XmlRestore(str);
        return str;
    }

    public static String XmlRestore(String s) {
        // This is one left-to-right pass and replaced text is never rescanned, so "&amp;lt;"
        // becomes "&lt;", not "<".
        Matcher m = sXmlSpecialCharPat.matcher(s);
        // appendReplacement copies the text before each match plus its replacement into this
        // buffer, and appendTail adds whatever follows the last match.
        StringBuffer myStringBuffer = new StringBuffer();
        String t;
        while (m.find()) {
            // The group is the whole entity, including '&' and ';', so the comparisons below use
            // the full form.
            t = m.group();
            if (t.equals("&quot;")) {
                m.appendReplacement(myStringBuffer, "\"");
                continue;
            }
            if (t.equals("&apos;")) {
                m.appendReplacement(myStringBuffer, "'");
                continue;
            }
            if (t.equals("&amp;")) {
                m.appendReplacement(myStringBuffer, "&");
                continue;
            }
            if (t.equals("&lt;")) {
                m.appendReplacement(myStringBuffer, "<");
                continue;
            }
            if (t.equals("&gt;")) {
                m.appendReplacement(myStringBuffer, ">");
                continue;
            }
            if (t.equals("&nbsp;")) {
                // A non-breaking space becomes an ordinary space, not U+00A0.
                m.appendReplacement(myStringBuffer, " ");
                continue;
            }
            if (t.equals("&copy;")) {
                m.appendReplacement(myStringBuffer, "\u00A9");
                continue;
            }
            if (t.equals("&reg;")) {
                m.appendReplacement(myStringBuffer, "\u00AE");
                continue;
            }
            if (t.equals("&euro;")) {
                m.appendReplacement(myStringBuffer, "\u20AC");
                continue;
            }
            if (t.equals("&trade;")) {
                m.appendReplacement(myStringBuffer, "\u2122");
                continue;
            }
            // The pattern admits only the names above or '#' followed by digits, so any match that
            // reaches here is a decimal reference.
            if (t.indexOf("&#") == 0) {
                try {
                    // "&#65;" yields "65" and then 'A'. The char cast keeps only the low 16 bits
                    // of the number.
                    int c = Integer.parseInt(t.substring(2, t.length() - 1));
                    // A carriage return is dropped entirely, so "&#13;&#10;" yields a single "\n".
                    if (c == 13) {
                        m.appendReplacement(myStringBuffer, "");
                        continue;
                    }
                    // quoteReplacement is needed because "&#36;" gives "$" and "&#92;" gives a
                    // backslash, which appendReplacement would otherwise read as a group reference
                    // or an escape.
                    m.appendReplacement(myStringBuffer, Matcher.quoteReplacement(String.valueOf((char) c)));
                } catch (NumberFormatException e) {
                    // Happens when the digits overflow int, for example "&#99999999999;".
                    // appendReplacement is not called, so the next append copies the entity
                    // through unchanged.
                    e.printStackTrace();
                }
            }
        }
        m.appendTail(myStringBuffer);
        return myStringBuffer.toString();
    }

    /**
     * Visits children in list order. Only node types 3 and 1 add anything, and other node types
     * are skipped together with their subtrees.
     */
    private static void getText(Node n, boolean preserveLinebreak, StringBuffer sb) {
        int numChilds;
        ArrayList<Node> childs;
        if (n != null) {
            switch (n.mNodeType) {
                // text node
                case 3:
                    getTrimText(n.mText, preserveLinebreak, sb);
                    break;
                // element node
                case 1:
                    if (n.mName != null) {
                        // The match is case sensitive, so "BR" adds nothing. The newline goes
                        // straight into the buffer, so it survives even when preserveLinebreak is
                        // false.
                        if (n.mName.equals("br")) {
                            sb.append("\n");
                        }
                    }
                    childs = n.mChildNodes;
                    numChilds = (((childs == null) ? 0 : childs.size()));
                    for (int i = 0; i < numChilds; i++) {
                        getText(childs.get(i), preserveLinebreak, sb);
                    }
                    break;
            }
        }
    }

    /**
     * Works on one text node at a time. The flag starts as true, so leading whitespace is dropped,
     * and each run of whitespace becomes one space, trailing runs included: "  a \n\t b  " gives
     * "a b ".
     */
    private static void getTrimText(String str, boolean preserveLinebreak, StringBuffer sb) {
        char c;
        boolean isPreviousWhiteSpace = true;
        char[] chars = str.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            c = chars[i];
            // When preserveLinebreak is set, '\n' takes the else branch and is kept as is, and it
            // also resets the flag: "a \n b" stays "a \n b".
            if (Character.isWhitespace(c) && (!preserveLinebreak || c != '\n')) {
                if (!isPreviousWhiteSpace) {
                    sb.append(' ');
                }
                isPreviousWhiteSpace = true;
            } else {
                sb.append(c);
                isPreviousWhiteSpace = false;
            }
        }
    }

    /**
     * Returns the base unchanged for an empty path and a new Uri for absolute http, tel or sms
     * targets. A path starting with '?' swaps the query, one starting with '/' keeps scheme and
     * authority, and any other path is resolved with java.net.URI.
     */
    public static Uri buildRelativeUrl(Uri sbaseUri, String relativePath) {
        String absoluteUrl;
        int queryPos;
        int fragmentPos;
        URI baseUri;
        URI uri;
        Uri.Builder b;
        // Applied before any branch, so a '+' anywhere in the target, query included, is sent as
        // an encoded space.
        if (relativePath.indexOf('+') >= 0) relativePath = relativePath.replace("+", "%20");

        // Only these exact prefixes at position 0 count. Other absolute forms, such as https, fall
        // through to URI.resolve.
        if (relativePath.indexOf("http://") == 0 || relativePath.indexOf("tel://") == 0 || relativePath.indexOf("sms://") == 0) {
            sbaseUri = Uri.parse(relativePath);
        } else if (relativePath.length() != 0) {
            if (relativePath.charAt(0) == '?') {
                // replace the query of the base url
                absoluteUrl = sbaseUri.toString();
                if (absoluteUrl.indexOf('?') >= 0) {
                    sbaseUri = Uri.parse(absoluteUrl.substring(0, absoluteUrl.indexOf('?')) + relativePath);
                } else sbaseUri = Uri.parse(absoluteUrl + relativePath);
            } else if (relativePath.charAt(0) == '/') {
                // keep scheme and authority of the base url, take path, query and fragment from the relative path
                b = new Uri.Builder();
                b.scheme(sbaseUri.getScheme());
                b.encodedAuthority(sbaseUri.getAuthority());
                queryPos = relativePath.indexOf('?');
                // The path starts with '/', so queryPos is never 0 and "> 0" just means "present". A '#'
                // is only looked for after the '?'.
                if (queryPos > 0) {
                    fragmentPos = relativePath.indexOf('#', queryPos);
                    b.encodedPath(relativePath.substring(0, queryPos));
                    if (fragmentPos > 0) {
                        b.encodedQuery(relativePath.substring(queryPos + 1, fragmentPos));
                        b.encodedFragment(relativePath.substring(fragmentPos + 1));
                    } else {
                        b.encodedQuery(relativePath.substring(queryPos + 1));
                        // Without a query or fragment in the target, both are set empty, so
                        // nothing of the base's query or fragment is carried over.
                        b.encodedFragment("");
                    }
                } else {
                    // charAt(0) is '/', so a '#' found here is never at 0 and "> 0" means it is
                    // present.
                    fragmentPos = relativePath.indexOf('#');
                    if (fragmentPos > 0) {
                        b.encodedPath(relativePath.substring(0, fragmentPos));
                        b.encodedFragment(relativePath.substring(fragmentPos + 1));
                    } else {
                        b.encodedPath(relativePath);
                        b.encodedFragment("");
                    }
                    b.encodedQuery("");
                }
                sbaseUri = b.build();
            } else {
                baseUri = URI.create(sbaseUri.toString());
                uri = baseUri.resolve(relativePath.replace(" ", "%20"));
                sbaseUri = Uri.parse(uri.toString());
            }
        }
        return sbaseUri;
    }

    /**
     * Reads in 4096-char chunks until read returns -1. On IOException it returns whatever was read
     * before the error. The reader is left open for the caller.
     */
    public static String getTextFromReader(Reader rd) {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int len;
        try {
            for (; ; ) {
                len = rd.read(buf, 0, 4096);
                if (len == -1) break;
                sb.append(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Builds 64 lowercase hex digits, each from nextInt(16), which makes 256 random bits.
     */
    public synchronized static String getRandomString() {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < 64; i++) {
            s.append(Integer.toHexString(cRandomGenerator.nextInt(16)));
        }
        return s.toString();
    }

    /**
     * Starts at node itself, so a node counts as its own ancestor. Each step compares with equals
     * and moves up through mParentNode until the root's null parent.
     */
    public static boolean isAncester(Node ancester, Node node) {
        Node test = node;
        while (test != null) {
            if (test.equals(ancester)) {
                return true;
            }
            test = test.mParentNode;
        }
        return false;
    }

    /**
     * The tag name is compared case insensitively and the attribute value exactly. el itself is
     * tested first. Children are then searched last to first, recursing only into Element nodes,
     * so among several matching descendants the one in the latest subtree wins.
     */
    public static Node findElementByTagAndAttribute(Node el, String tagName, String attName, String attValue) {
        Node tmpEl;
        ArrayList<Node> childs = el.mChildNodes;
        if (el.mName != null && el.mName.equalsIgnoreCase(tagName) && el.hasAttribute(attName)) {
            if (el.getAttribute(attName).equals(attValue)) return el;
        }
        // childs holds the same reference, so this null check also guards the loop below.
        if (el.mChildNodes == null) {
            return null;
        }
        for (int i = childs.size() - 1; i >= 0; i--) {
            Node n = childs.get(i);
            if (n instanceof Element) {
                tmpEl = findElementByTagAndAttribute(n, tagName, attName, attValue);
                if (tmpEl != null) {
                    return tmpEl;
                }
            }
        }
        return null;
    }

    /**
     * Each '&'-separated pair is split on every '=', so "a=b=c" keeps only "b". A repeated key
     * keeps its last value, and an empty string yields a single entry with an empty key and an
     * empty value.
     */
    public static Hashtable<String, String> parseQueryString(String queryString) {
        Hashtable<String, String> dict = new Hashtable<String, String>();
        String[] pairs = queryString.split("&");

        for (int i = 0; i < pairs.length; i++) {
            String pair = pairs[i];
            String[] keyValue = pair.split("=");
            String key = Uri.decode(keyValue[0]);
            // a parameter without '=' gets an empty value
            String value = keyValue.length > 1 ? Uri.decode(keyValue[1]) : "";
            dict.put(key, value);
        }

        return dict;
    }
}
