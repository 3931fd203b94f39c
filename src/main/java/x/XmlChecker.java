package x;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses a stream once to tell whether it holds well-formed XML.
 */
public class XmlChecker {

	private boolean valid;

	public XmlChecker(InputStream in) {
		try {
			DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			valid = true;
		} catch (Exception e) {
			valid = false;
		}
	}

	public boolean isValid() {
		return valid;
	}
}
