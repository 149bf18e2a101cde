/*
 * Stand-in for the maker's utility library (PrireDex.PeakPerformance.Utility.Xml), which is not
 * available. Parses text into a DOM, keeping whitespace text nodes, and reads it with XPath and
 * by child name. Text that is not XML gives a reader with no document: getNode then returns null
 * and getNodeList an empty list.
 */
package PrireDex.PeakPerformance.Utility.Xml;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlReader {
	private Document document = null;

	public XmlReader(String p_xml) {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(p_xml)));
		} catch (Exception e) {
			document = null;
		}
	}

	public Node getNode(String p_path) {
		try {
			return document == null ? null : (Node) XPathFactory.newInstance().newXPath().evaluate(p_path, document, XPathConstants.NODE);
		} catch (Exception e) {
			return null;
		}
	}

	public NodeList getNodeList(String p_path) {
		try {
			if (document != null) {
				return (NodeList) XPathFactory.newInstance().newXPath().evaluate(p_path, document, XPathConstants.NODESET);
			}
		} catch (Exception e) {
		}
		return new Nodes();
	}

	public String getAttribute(Node p_node, String p_name) {
		return selectAttribute(p_node, p_name);
	}

	/**
	 * Null when the node has no such attribute or is not an element.
	 */
	public static String selectAttribute(Node p_node, String p_name) {
		if (p_node instanceof Element && ((Element) p_node).hasAttribute(p_name)) {
			return ((Element) p_node).getAttribute(p_name);
		}
		return null;
	}

	public static String selectAttribute(Node p_node, String p_name, String p_default) {
		String l_value = selectAttribute(p_node, p_name);
		return l_value == null ? p_default : l_value;
	}

	/**
	 * First direct child element with the name, or null.
	 */
	public static Node selectNode(Node p_node, String p_childName) {
		NodeList l_list = selectNodeList(p_node, p_childName);
		return l_list.getLength() > 0 ? l_list.item(0) : null;
	}

	public static NodeList selectNodeList(Node p_node, String p_childName) {
		Nodes l_result = new Nodes();
		for (Node l_child = p_node.getFirstChild(); l_child != null; l_child = l_child.getNextSibling()) {
			if (l_child.getNodeType() == Node.ELEMENT_NODE && l_child.getNodeName().equals(p_childName)) {
				l_result.add(l_child);
			}
		}
		return l_result;
	}

	public static String toString(Element p_element) {
		try {
			Transformer l_transformer = TransformerFactory.newInstance().newTransformer();
			l_transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter l_writer = new StringWriter();
			l_transformer.transform(new DOMSource(p_element), new StreamResult(l_writer));
			return l_writer.toString();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * The XML of the node's children; null for a null node.
	 */
	public static String getInnerXml(Node p_node) {
		if (p_node == null) {
			return null;
		}
		StringBuilder l_builder = new StringBuilder();
		for (Node l_child = p_node.getFirstChild(); l_child != null; l_child = l_child.getNextSibling()) {
			if (l_child instanceof Element) {
				l_builder.append(toString((Element) l_child));
			} else if (l_child.getNodeType() == Node.TEXT_NODE || l_child.getNodeType() == Node.CDATA_SECTION_NODE) {
				l_builder.append(escape(l_child.getTextContent()));
			}
		}
		return l_builder.toString();
	}

	static String escape(String p_text) {
		return p_text == null ? "" : p_text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static class Nodes extends ArrayList<Node> implements NodeList {
		private static final long serialVersionUID = 1L;

		@Override
		public Node item(int p_index) {
			return p_index < size() ? get(p_index) : null;
		}

		@Override
		public int getLength() {
			return size();
		}
	}
}
