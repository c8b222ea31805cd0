/*
 * Expands template nodes in a parsed HTML tree using database query results. expandSourceNode
 * walks the tree depth first. At a node with a wf_source attribute it resolves the query URI and
 * runs it through DBManager. For each returned row getReplicateForNode builds a deep copy, and
 * findVariableReplacementStringFor fills the {{key}}, {{value}} and {{counter}} placeholders in
 * its text and attribute values. The copies are inserted as siblings right after the template,
 * which stays in the tree marked wf_expand_source, and the document's onload list drops entries
 * under the template and gains matching a or form copies.
 */
package wf.rosetta_nomap.db;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wf.rosetta_nomap.constants.Variable;
import wf.rosetta_nomap.html.Document;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.FormElement;
import wf.rosetta_nomap.html.Node;
import wf.rosetta_nomap.html.TextNode;
import wf.rosetta_nomap.html.Utility;
import wf.rosetta_nomap.utils.Logging;

//this class manages source attribute redundancy/repetition and expansion

public class DBUILayout
{	
	/**
	 * Matches placeholders such as {{key}}, {{value3}} or {{counter1:4}}; group 1 is the variable
	 * name and group 2 the optional range text, for example "1:4".
	 */
	public static Pattern sVariablePat = Pattern.compile("\\{\\{(key|value|counter)(([0-9])+(:([0-9])+)?)?\\}\\}");
	
	//given a node with a wf_source attribute, insert one copy of it per query result after it
	public static void expandSourceNode(Node node)
	{
		// Stays false only when this node is not a template, and only then are its children
		// searched, so nothing inside a template's subtree is expanded further, even when the
		// query returns no rows.
		boolean hasExpanded = false;
		if(node.hasAttribute("wf_source"))
		{
			Logging.d("DB", "Expanding: "+node.toString());
			node.setAttribute("wf_expand_source", "true");

			// Onload entries under the template are dropped before copying, since each copy
			// registers its own onload elements in getReplicateForNode.
			removeOnLoadElementsHasThisParent(node);
			String query = Variable.replace(node.getAttribute("wf_source"), node.mDocument.mBaseUri);
			ArrayList<DBProvider.DBObject> result = DBManager.query(Uri.parse(query));
			int resultLen = result.size();
			if(resultLen > 0)
			{
				ArrayList<Node> nodeList = new ArrayList<Node>();
				for(int i = 0; i < resultLen; i++)
				{
					DBProvider.DBObject item = result.get(i);
					String counter = Integer.toString(i);
					// The row index becomes the {{counter}} value, so the first row yields "0",
					// the second "1", and so on.
					Node newNode = getReplicateForNode(node, item, counter);
					// Copies lose the template markers so that expandSourceNode does not treat
					// them as templates when it meets them.
					newNode.mAttributes.remove("wf_source");
					newNode.mAttributes.remove("wf_expand_source");
					
					nodeList.add(newNode);
				}
				
				// A template must have a parent, since the copies go into the parent's child list.
				Node parentNode = node.mParentNode;
				int parentNodeLen = (parentNode.mChildNodes == null) ? 0 : parentNode.mChildNodes.size();
				for(int i = 0; i < parentNodeLen; i++)
				{
					Node tempNode = parentNode.mChildNodes.get(i);
					if(tempNode.equals(node))
					{
						// Inserting in reverse at i+1 leaves the copies in row order: with copies
						// c0, c1, c2, c2 goes in first, then c1 ahead of it, then c0, giving
						// template, c0, c1, c2.
						for(int j = nodeList.size() - 1; j >= 0; j--)
						{
							Node newNode = nodeList.get(j);
							parentNode.mChildNodes.add(i+1, newNode);
						}
						break;
					}
				}
			}
			hasExpanded = true;
		}
		
		if(!hasExpanded)
		{
			if(node.mChildNodes == null)
				return;

			ArrayList<Node> childNodeList = node.mChildNodes;
			if(childNodeList != null)
			{
				//iterate over a copy, since expanding inserts nodes into the child list
				ArrayList<Node> clonedChildNodes = (ArrayList<Node>) childNodeList.clone();
				int childNodeListLen = clonedChildNodes.size();
				for(int i = 0; i < childNodeListLen; i++)
				{
					Node childNode = clonedChildNodes.get(i);
					
					expandSourceNode(childNode);
				}
			}
		}
	}
	
	/**
	 * Removes from the document's onload list each element for which Utility.isAncester(node, el)
	 * holds. Indexes are collected in ascending order and removed from last to first, so each
	 * removal leaves the earlier stored indexes valid; removing front first would shift later
	 * elements and delete the wrong ones.
	 */
	public static void removeOnLoadElementsHasThisParent(Node node)
	{
		ArrayList<Element> onLoadElements = node.mDocument.mOnLoadElements;
		
		//use a needRemoveIndexes in order to avoid removing while iterating
		int onLoadElementsLen = onLoadElements.size();
		int[] needRemoveIndexes = new int[onLoadElementsLen];
		int needRemoveCount = 0;
		
		for(int i= 0; i < onLoadElementsLen; i++)
		{
			Element el = onLoadElements.get(i);
			if(Utility.isAncester(node, el))
			{
				needRemoveIndexes[needRemoveCount] = i;
				needRemoveCount++;
			}
		}
		
		for(int i = needRemoveCount - 1; i >= 0; i--)
		{
			onLoadElements.remove(needRemoveIndexes[i]);
		}
	}
	
	/**
	 * Replaces each placeholder in src with the matching field of item, or with counter,
	 * optionally cut to a start:end character range or from start to the end, then trimmed; null
	 * or empty src gives "". Example: {{value2:5}} with value "Hello World" takes substring(2, 5),
	 * "llo", and {{counter1}} with counter "12" takes from index 1, giving "2".
	 */
	public static String findVariableReplacementStringFor(String src, DBProvider.DBObject item, String counter)
	{
		if(src == null || src.equals(""))
		{
			return "";
		}
		Matcher m = sVariablePat.matcher(src);
		StringBuffer result = new StringBuffer();
		
		while(m.find())
		{
			String var = m.group(1);
			Logging.d("DBLayout", "var: "+var);
			int valueRangeStart = 0;
			// -1 means no end was given; it becomes the full length below.
			int valueRangeEnd = -1;
			String valueString = null;
			
			for(int i = 0; i < m.groupCount(); i++)
			{
				Logging.d("DBLayout", "group "+Integer.toString(i)+":"+m.group(i));
			}
			
			//0 is group itself, 1 is key value counter, 2 is the whole range string
			if(m.groupCount() > 2)
			{
				String rangeStr = m.group(2);

				if(rangeStr != null) //with a range in the string
				{
					String[] rangeStrSplit = rangeStr.split(":");
					if(rangeStrSplit.length > 0)
					{
						try 
						{
							// If parsing fails the default stays: start 0, or end -1 meaning the
							// whole length.
							valueRangeStart = Integer.parseInt(rangeStrSplit[0]);
						}
						catch (NumberFormatException e)
						{
							e.printStackTrace();
						}
					}
					if(rangeStrSplit.length > 1)
					{
						try
						{
							valueRangeEnd = Integer.parseInt(rangeStrSplit[1]);
						}
						catch (NumberFormatException e)
						{
							e.printStackTrace();
						}
					}
				}
			}

			
			if(var.equalsIgnoreCase("key"))
			{
				valueString = item.Key;
			}
			else if(var.equalsIgnoreCase("value"))
			{
				valueString = item.Value;
			}
			else if(var.equalsIgnoreCase("counter"))
			{
				valueString = counter;
			}
			
			// Null only when the chosen field of item is null; then nothing is appended here and
			// the placeholder text is copied through unchanged by the next appendReplacement or by
			// appendTail.
			if(valueString != null)
			{
				int valueStringLen = valueString.length();
				
				if(valueRangeEnd == -1)
				{
					valueRangeEnd = valueStringLen;
				}
				
				// Bounds past the length are clamped to it, so {{key9}} on "abc" gives "" instead
				// of throwing; a negative end also means the whole length.
				if(valueRangeStart > valueStringLen)
				{
					valueRangeStart = valueStringLen;
				}
				
				if(valueRangeEnd > valueStringLen || valueRangeEnd < 0)
				{
					valueRangeEnd = valueStringLen;
				}
				
				valueString = valueString.substring(valueRangeStart, valueRangeEnd).trim();
				Logging.d("DBLayout", "value string: "+valueString);
				// quoteReplacement keeps any $ or backslash in database values literal instead of
				// being read as group references.
				m.appendReplacement(result, Matcher.quoteReplacement(valueString));
			}
		}
		
		m.appendTail(result);
		
		return result.toString();
	}
	
	/**
	 * Builds a deep copy of srcNode for one result row, filling placeholders in text and in every
	 * attribute value. Text nodes (type 3) become new TextNodes; other nodes become an Element of
	 * the same name, with children copied recursively and appended. Each element copy is marked
	 * wf_expand_result, joins the onload list if it is an a or form whose wf_style contains
	 * "onload", and is passed to Document.updateIdNodes.
	 */
	public static Node getReplicateForNode(Node srcNode, DBProvider.DBObject item, String counter)
	{
		Document doc = srcNode.mDocument;
		Node newNode;
		if(srcNode.mNodeType == 3) //text node
		{
			newNode = new TextNode(doc, findVariableReplacementStringFor(srcNode.getText(), item, counter));
			newNode.mParentNode = srcNode.mParentNode;
		}
		else
		{
			//deep clone srcNode
			Element temp;
			// Form elements keep their FormElement type, with the tag name always set to "form"
			// rather than copied.
			if(srcNode instanceof FormElement)
			{
				temp = new FormElement(doc, "form");
			}
			else
			{
				temp = new Element(doc, srcNode.mName);
			}
			
			newNode = temp;
			newNode.mParentNode = srcNode.mParentNode;
			
			Set<String> set = srcNode.mAttributes.keySet();
			Iterator<String> itr = set.iterator();
			while(itr.hasNext())
			{
				String str = itr.next();
				String value = srcNode.mAttributes.get(str);
				newNode.mAttributes.put(str, findVariableReplacementStringFor(value, item, counter));
			}
			
			ArrayList<Node> childNodes = srcNode.mChildNodes;
			int childNodesLen = (childNodes == null) ? 0 : childNodes.size();
			for(int i = 0; i < childNodesLen; i++)
			{
				Node child = childNodes.get(i);
				Node newChild = getReplicateForNode(child, item, counter);
				newNode.appendChild(newChild);
			}
			
			newNode.mAttributes.put("wf_expand_result", "true");
			
			//append on load elements
			String tagName = newNode.mName;
			if(tagName.equalsIgnoreCase("a"))
			{
				String wfStyle = newNode.getAttribute("wf_style");
				if(wfStyle != null && wfStyle.indexOf("onload") >= 0)
				{
					doc.mOnLoadElements.add((Element) newNode);
				}
			}
			else if(tagName.equalsIgnoreCase("form"))
			{
				String wfStyle = newNode.getAttribute("wf_style");
				if(wfStyle != null && wfStyle.indexOf("onload") >= 0)
				{
					doc.mOnLoadElements.add((Element) newNode);
				}
			}
			
			//update id nodes
			Document.updateIdNodes(newNode);
		}		
		return newNode;
		
	}
}
