/*
 * Holds both halves of one ping: the setters and addProfileData fill the outgoing fields,
 * toPostData renders them as the ping XML, and parseResponse fills action, payload, the
 * immediate-ping flag and the managed-data result from the server's answer. setResponse carries
 * what the last action produced into the next ping's response element. escape is static and is
 * also what ProfileData uses for its attributes.
 */
package remote;

import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import profile.ProfileData;

/**
 * One remote-control exchange with the backup server. The client posts
 * <pre>
 * &lt;ping&gt;&lt;remoteEnabled/&gt;&lt;clientId/&gt;&lt;buildNumber/&gt;&lt;identity/&gt;&lt;pingCounter/&gt;&lt;startTime/&gt;&lt;timeZone/&gt;
 *   &lt;profiles&gt;&lt;profile name="" nextRun=""/&gt;...&lt;/profiles&gt;&lt;response&gt;what the last action gave&lt;/response&gt;&lt;/ping&gt;
 * </pre>
 * and the server answers
 * <pre>
 * &lt;response&gt;&lt;action&gt;100002&lt;/action&gt;&lt;payload/&gt;&lt;pingNow&gt;true&lt;/pingNow&gt;&lt;managedDataResult/&gt;&lt;/response&gt;
 * </pre>
 * where pingNow asks for the next ping at once.
 */
public class ServerPing {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private boolean remoteEnabled;
	private String clientId;
	private int buildNumber;
	private String identity;
	private long pingCounter;
	private long startTime;
	private String timeZone;
	private List<ProfileData> profiles = new ArrayList<ProfileData>();
	private String response = "";
	private int action;
	private String payload;
	private boolean immediatePingRequested;
	private String managedDataResult;

	/**
	 * Ampersands are replaced first so that the entities added after them are not escaped again:
	 * "<&" becomes "&lt;&amp;", not "&amp;lt;&amp;". Null gives an empty string, so toPostData
	 * writes an empty element for any setter never called.
	 */
	public static String escape(String text) {
		if (text == null)
			return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * @return a profile's XML as it travels inside a ping: Base64 of its UTF-8 bytes
	 */
	public static String encodeXml(String xml) {
		return Base64.getEncoder().encodeToString(xml.getBytes(UTF8));
	}

	public static String decodeXml(String encoded) {
		// Trims first because the Base64 decoder rejects characters outside its alphabet, such as
		// whitespace that XML text content may carry at either end; any other invalid input throws
		// IllegalArgumentException.
		return new String(Base64.getDecoder().decode(encoded.trim()), UTF8);
	}

	/**
	 * Fields never set come out as false, 0 or empty elements; profiles appear in the order they
	 * were added, each written by ProfileData with its own escaping.
	 */
	public String toPostData() {
		StringBuilder data = new StringBuilder("<ping>");
		data.append("<remoteEnabled>").append(remoteEnabled).append("</remoteEnabled>");
		data.append("<clientId>").append(escape(clientId)).append("</clientId>");
		data.append("<buildNumber>").append(buildNumber).append("</buildNumber>");
		data.append("<identity>").append(escape(identity)).append("</identity>");
		data.append("<pingCounter>").append(pingCounter).append("</pingCounter>");
		data.append("<startTime>").append(startTime).append("</startTime>");
		data.append("<timeZone>").append(escape(timeZone)).append("</timeZone><profiles>");
		for (ProfileData profile : profiles)
			data.append(profile.toXml());
		data.append("</profiles><response>").append(escape(response)).append("</response></ping>");
		return data.toString();
	}

	/**
	 * Reads the server's answer.
	 * @return false for a body that is not such an answer
	 */
	public boolean parseResponse(String xml) {
		try {
			// Bad XML and a null body both land in the catch and give false.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
			// Only action is required: value gives "" for a missing element and parseInt("")
			// throws, so an answer without a numeric action returns false before any field
			// changes. The later elements are optional and default to an empty string, and pingNow
			// to false.
			action = Integer.parseInt(value(doc, "action"));
			payload = value(doc, "payload");
			immediatePingRequested = value(doc, "pingNow").equalsIgnoreCase("true");
			managedDataResult = value(doc, "managedDataResult");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static String value(Document doc, String tag) {
		NodeList nodes = doc.getElementsByTagName(tag);
		// Takes the first element with that tag anywhere in the document, however deeply nested;
		// its text content joins the text of all its descendants.
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}

	public int getAction() {
		return action;
	}

	public String getPayload() {
		return payload;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public boolean isImmediatePingRequested() {
		return immediatePingRequested;
	}

	public String getManagedDataResult() {
		return managedDataResult;
	}

	public boolean isRemoteEnabled() {
		return remoteEnabled;
	}

	public void setRemoteEnabled(boolean remoteEnabled) {
		this.remoteEnabled = remoteEnabled;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setBuildNumber(int buildNumber) {
		this.buildNumber = buildNumber;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public void setPingCounter(long pingCounter) {
		this.pingCounter = pingCounter;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public void addProfileData(ProfileData profileData) {
		profiles.add(profileData);
	}
}
