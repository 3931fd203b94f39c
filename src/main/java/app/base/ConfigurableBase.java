package app.base;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import logging.Logger;

/**
 * Base of the classes that read their settings from an XML file.
 */
public class ConfigurableBase {

	protected Document document;

	/**
	 * Parses the file into document.
	 * @return false on any error
	 */
	protected boolean readConfigFile(String path) {
		return parse(new InputSource(new File(path).toURI().toString()), path);
	}

	/**
	 * Parses XML text into document.
	 * @return false on any error
	 */
	protected boolean readConfigText(String xml) {
		return parse(new InputSource(new StringReader(xml.trim())), "XML text");
	}

	private boolean parse(InputSource source, String name) {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
			return true;
		} catch (Exception e) {
			document = null;
			Logger.log(Logger.ERROR, this, "Unable to read " + name + ". " + e.getMessage());
			return false;
		}
	}

	/**
	 * @return the trimmed text of the first element with that tag, "" when there is none
	 */
	public String getEmbeddedNodeValue(String tag) {
		if (document == null)
			return "";
		NodeList nodes = document.getElementsByTagName(tag);
		if (nodes.getLength() == 0)
			return "";
		return nodes.item(0).getTextContent().trim();
	}

	/**
	 * @return the text of the first element with that tag, or defaultValue when it is absent or empty
	 */
	public String getEmbeddedNodeValue(String tag, String defaultValue) {
		String value = getEmbeddedNodeValue(tag);
		return value.length() == 0 ? defaultValue : value;
	}

	/**
	 * @return the number in the first element with that tag, or defaultValue when it is absent or
	 * not a number
	 */
	public int getEmbeddedNodeValueInt(String tag, int defaultValue) {
		try {
			return Integer.parseInt(getEmbeddedNodeValue(tag));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * @return the first element, in document order, with that tag at most depth levels below the
	 * root element; null when there is none
	 */
	public Node goDeepAndGetElementNode(String tag, int depth) {
		if (document == null)
			return null;
		return findElement(document.getDocumentElement(), tag, depth);
	}

	private Element findElement(Element parent, String tag, int depth) {
		if (depth <= 0)
			return null;
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element child = (Element) children.item(i);
			if (child.getTagName().equals(tag))
				return child;
			Element found = findElement(child, tag, depth - 1);
			if (found != null)
				return found;
		}
		return null;
	}
}
