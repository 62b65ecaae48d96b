package com.tibco.devtools.workspace.installer.utils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Small helpers for reading DOM documents.
 */
public class DomUtilities {

	/**
	 * @return a new namespace-aware document builder.
	 */
	public static DocumentBuilder getNamespaceAwareDocumentBuilder() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		try {
			return dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException("No namespace-aware XML parser available.", e);
		}
	}

	/**
	 * @return the value of the attribute, or defaultValue when the element does not have it.
	 */
	public static String getAttributeValue(Element elem, String name, String defaultValue) {
		return elem.hasAttribute(name) ? elem.getAttribute(name) : defaultValue;
	}

	/**
	 * @return the trimmed text of each child element with the given name, in document order.
	 */
	public static List<String> getContentListForNamedChild(Element parent, QName name) {
		List<String> result = new ArrayList<String>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (isNamed(child, name)) {
				result.add(child.getTextContent().trim());
			}
		}
		return result;
	}

	/**
	 * @return the trimmed text of the first child element with the given name; null if there
	 * is none and it is optional.
	 * @throws IllegalArgumentException if there is none and it is not optional.
	 */
	public static String getNamedChildContents(Element parent, QName name, boolean optional) {
		List<String> contents = getContentListForNamedChild(parent, name);
		if (contents.isEmpty()) {
			if (optional) {
				return null;
			}
			throw new IllegalArgumentException("Missing required element " + name);
		}
		return contents.get(0);
	}

	private static boolean isNamed(Node node, QName name) {
		String ns = node.getNamespaceURI() != null ? node.getNamespaceURI() : "";
		return node.getNodeType() == Node.ELEMENT_NODE && name.getNamespaceURI().equals(ns)
				&& name.getLocalPart().equals(node.getLocalName());
	}
}
