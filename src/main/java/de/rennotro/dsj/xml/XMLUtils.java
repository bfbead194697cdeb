package de.rennotro.dsj.xml;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import de.rennotro.dsj.DSJUtils;

/**
 * DOM helpers for the library's XML files (setup file, channel lists, XML graphs).
 * An index of -1 stands for the first element (lookups) or the end (inserts).
 */
public class XMLUtils {

	/** Root element of a setup document created when no file exists yet. */
	static final String SETUP_ROOT = "dsj";

	private static DocumentBuilder builder() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	/** Reads the setup file at path; a missing or unreadable file gives an empty setup document. */
	public static Document getXMLSetup(String path) {
		Document d = null;
		// A file that fails to parse also yields the empty document. Saving that afterwards
		// overwrites the file.
		if(path != null && new File(path).isFile()) d = buildDocument(new File(path));
		if(d == null) {
			try {
				d = builder().newDocument();
				d.appendChild(d.createElement(SETUP_ROOT));
			} catch(Exception e) {
				DSJUtils.logln(1, "XMLUtils: "+e);
			}
		}
		return d;
	}

	/** Parses an XML file; null on failure. */
	public static Document buildDocument(File f) {
		try {
			return strip(builder().parse(f));
		} catch(Exception e) {
			DSJUtils.logln(1, "XMLUtils: could not read "+f+": "+e);
			return null;
		}
	}

	/** Parses XML text, a file path or a URL; null on failure. */
	public static Document buildDocument(String src) {
		if(src == null) return null;
		try {
			String t = src.trim();
			// Trimmed, since an XML declaration after leading white space makes the parser fail.
			if(t.startsWith("<")) return strip(builder().parse(new InputSource(new StringReader(t))));
			// An existing path is read as a file; any other string is handed to the parser as a
			// URI.
			if(new File(t).exists()) return buildDocument(new File(t));
			return strip(builder().parse(t));
		} catch(Exception e) {
			DSJUtils.logln(1, "XMLUtils: could not read xml: "+e);
			return null;
		}
	}

	/** Writes the document to path (indented, UTF-8). */
	public static void saveDocument(Document d, String path) {
		try {
			File f = new File(path).getAbsoluteFile();
			// Creates missing folders so the first save into a new folder works.
			if(f.getParentFile() != null) f.getParentFile().mkdirs();
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(d), new StreamResult(f));
		} catch(Exception e) {
			DSJUtils.logln(1, "XMLUtils: could not save "+path+": "+e);
		}
	}

	/** Element named name below root (a child first, else any descendant); created as a child if absent and create is set. */
	public static Node getContainerNode(Element root, String name, boolean create) {
		// Direct children win over deeper matches, since getElementsByTagName returns all
		// descendants in document order.
		for(Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			if(n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) return n;
		NodeList nl = root.getElementsByTagName(name);
		if(nl.getLength() > 0) return nl.item(0);
		return create ? createElement(root, name) : null;
	}

	/** First element tag below parent whose "name" attribute is name (any if name is null); created if absent and create is set. */
	public static Element getElementByName(Node parent, String tag, String name, boolean create) {
		NodeList nl = elements(parent, tag);
		for(int i = 0; i < nl.getLength(); i++) {
			Element e = (Element)nl.item(i);
			if(name == null || name.equals(e.getAttribute("name"))) return e;
		}
		if(!create) return null;
		Element e = createElement(parent, tag);
		if(name != null) e.setAttribute("name", name);
		return e;
	}

	/** Element tag number index (-1: first) below parent; missing ones up to index are created if create is set. */
	public static Element getElement(Node parent, String tag, int index, boolean create) {
		NodeList nl = elements(parent, tag);
		int i = Math.max(index, 0);
		if(i < nl.getLength()) return (Element)nl.item(i);
		if(!create) return null;
		Element e = null;
		// Creates from the current count up to index and returns the last. With 2 existing and
		// index 4, three are created.
		for(int k = nl.getLength(); k <= i; k++) e = createElement(parent, tag);
		return e;
	}

	/** Appends a new element tag to parent. */
	public static Element createElement(Node parent, String tag) {
		return createElement(parent, tag, -1);
	}

	/** New element tag placed before the index-th existing tag element of parent (-1 or past the end: appended). */
	public static Element createElement(Node parent, String tag, int index) {
		Document d = parent.getNodeType() == Node.DOCUMENT_NODE ? (Document)parent : parent.getOwnerDocument();
		Element e = d.createElement(tag);
		NodeList nl = elements(parent, tag);
		Node before = null;
		if(index >= 0 && index < nl.getLength()) before = nl.item(index);
		// The match may be a deeper descendant, so the new element goes into that element's
		// parent.
		if(before != null) before.getParentNode().insertBefore(e, before);
		else parent.appendChild(e);
		return e;
	}

	/** Removes element tag number index (-1: first) below parent, or every such element if all is set. */
	public static void removeElement(Node parent, String tag, int index, boolean all) {
		NodeList nl = elements(parent, tag);
		if(all) {
			// Removed backwards because the NodeList is live; removing from the front would shift
			// the indexes.
			for(int i = nl.getLength()-1; i >= 0; i--) nl.item(i).getParentNode().removeChild(nl.item(i));
			return;
		}
		int i = Math.max(index, 0);
		if(i < nl.getLength()) nl.item(i).getParentNode().removeChild(nl.item(i));
	}

	/** Attribute as int (decimal or 0x hex); -1 if absent or not a number. */
	public static int getAttValue_int(Element e, String att) {
		try {
			// A missing attribute reads as "", which fails to parse and gives -1.
			String v = e.getAttribute(att).trim();
			// Parsed as long so "0x80000000" fits. "0xFFFFFFFF" becomes -1, the same as absent.
			if(v.startsWith("0x") || v.startsWith("0X")) return (int)Long.parseLong(v.substring(2), 16);
			return Integer.parseInt(v);
		} catch(Exception ex) {
			return -1;
		}
	}

	/** Drops white space between elements, so that indenting on save does not add up over save/load cycles. */
	private static Document strip(Document d) {
		strip((Node)d);
		return d;
	}

	private static void strip(Node n) {
		for(Node c = n.getFirstChild(); c != null; ) {
			// Taken before removal, since a removed node no longer links to its sibling.
			Node next = c.getNextSibling();
			if(c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().length() == 0) n.removeChild(c);
			else strip(c);
			c = next;
		}
	}

	private static NodeList elements(Node parent, String tag) {
		// Document and Element share no getElementsByTagName interface. Any other node type fails
		// the cast.
		if(parent.getNodeType() == Node.DOCUMENT_NODE) return ((Document)parent).getElementsByTagName(tag);
		return ((Element)parent).getElementsByTagName(tag);
	}
}
