/*
 * Static helpers for reading XML through the JDK DOM parser: one parses a file into a Document,
 * and the other picks a parent's child elements by tag name.
 */
package ext.cmg.tools.ffs.report.utils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

abstract public class XmlUtils {
	
	public static Document createDocument(String iFileName) throws Exception {
		// A new default factory is built on each call, and parse or I/O failures propagate to the
		// caller.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(iFileName));
	}
	
	// Only the direct children of iParent, in document order
	public static List<Element> getChildElementListByTagname(String iTagname, Element iParent) {
		List<Element> response = new LinkedList<Element>();
		NodeList children = iParent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// The node-type check skips text and comment children, and a parent without matches
			// yields an empty list, not null.
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(iTagname)) {
				response.add((Element) child);
			}
		}
		return response;
	}
	
}
