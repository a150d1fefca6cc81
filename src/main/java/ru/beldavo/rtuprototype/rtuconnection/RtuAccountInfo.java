/*
 * Builds an account model from an XML server response and carries it between components as a
 * Parcelable. loadFromXML parses the text once and stores the DOM in mDocument; the private XPath
 * and DOM helpers read it to fill user attributes, the terminal map and the service list.
 * loadSystemInfo then attaches server data with at least one SIP listener, which
 * getCurrentSipListener and nextListener walk by index. The remaining methods answer
 * feature-availability questions and edit the terminal map in place.
 */
package ru.beldavo.rtuprototype.rtuconnection;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;

public class RtuAccountInfo implements Parcelable {

	/**
	 * Reads the reason attribute of the first error element. Evaluating as STRING yields an empty
	 * string, not null, when no error exists, which is why loadFromXML also checks isEmpty.
	 */
	private String getEror() throws XPathExpressionException {
		XPathFactory xPathFactory = XPathFactory.newInstance();
		XPath xPath = xPathFactory.newXPath();
		return (String) xPath.evaluate("//Root/Errors/error/@reason",
				mDocument, XPathConstants.STRING);
	}

	/**
	 * Evaluated as NUMBER, a missing code attribute gives NaN, and NaN.intValue() is 0, so a
	 * response without errors yields 0.
	 */
	private int getErorCode() throws XPathExpressionException {
		XPathFactory xPathFactory = XPathFactory.newInstance();
		XPath xPath = xPathFactory.newXPath();
		Double errCode = (Double) xPath.evaluate("//Root/Errors/error/@code",
				mDocument, XPathConstants.NUMBER);
		int errCodeI = errCode.intValue();
		return errCodeI;
	}

	/**
	 * Appends key as an attribute name to the settings path, so key must be a plain XML name for
	 * the expression to compile.
	 */
	private String getBaseSettings(String key) throws XPathExpressionException,
			RtuParserErrorException {
		XPathFactory xPathFactory = XPathFactory.newInstance();
		XPath xPath = xPathFactory.newXPath();
		String res = (String) xPath.evaluate("//Root/BaseSettings/settings/@"
				+ key, mDocument, XPathConstants.STRING);
		if (res == null) {
			throw new RtuParserErrorException(source);
		}
		return res;
	}

	/**
	 * Used for attributes the account cannot work without; null becomes a parse error carrying the
	 * raw response.
	 */
	private String getUserAttributeOrThrow(String key)
			throws RtuParserErrorException {

		String userAttribute = getUserAttribute(key);

		if (userAttribute == null) {
			throw new RtuParserErrorException(source);
		}

		return userAttribute;
	}

	/**
	 * The // step matches the key element at any depth under User, and NODE returns the first
	 * match in document order. Its text is the concatenated text of all descendants. A missing
	 * element and a bad expression both give null.
	 */
	private String getUserAttribute(String key) {

		XPathFactory xPathFactory = XPathFactory.newInstance();
		XPath xPath = xPathFactory.newXPath();

        String res = null;
        try {
			Element el = (Element) xPath.evaluate("//Root/command/User//" + key,
                    mDocument, XPathConstants.NODE);
			if (el == null) {
				return null;
			}
			res = el.getTextContent();
			if (res == null)
				res = null;
		} catch (XPathExpressionException e) {
			return res;
		}

		return res;
	}

	/**
	 * Collects every service element in the whole document. A service without a command child is
	 * skipped. Only the first command and number children are read, and number is left null when
	 * absent.
	 */
	private RtuServicesInfo getServices() {
		RtuServicesInfo servicesInfo = new RtuServicesInfo();
		
		NodeList serviceNodeList = mDocument.getElementsByTagName("service");
		for (int i = 0; i < serviceNodeList.getLength(); i++) {
			Element serviceElement = (Element) serviceNodeList.item(i);
			
			NodeList commandList = serviceElement.getElementsByTagName("command");
			if(commandList == null || commandList.getLength() <= 0) {
				continue;
			}
			String command = commandList.item(0).getTextContent();
			
			String number = null;
			NodeList numberList = serviceElement.getElementsByTagName("number");
			if(numberList != null && numberList.getLength() > 0) {
				number = numberList.item(0).getTextContent();
			}
			
			RtuServicesInfo.ServiceInfo serviceInfo = new RtuServicesInfo.ServiceInfo(command, number);
			servicesInfo.add(serviceInfo);
		}
		
		return servicesInfo;
	}
	
	/**
	 * Inserts by id, so an existing entry with the same id is replaced. Each call lowers
	 * availableTerminals by one, and removeTerminalFromList raises it by one. The terminal map
	 * must already be loaded.
	 */
	public void addTerminalToList(RtuTerminalInfo term) {
		terminals.put(term.id, term);
		availableTerminals--;
	}

	public void removeTerminalFromList(String id) {
		terminals.remove(id);
		availableTerminals++;
	}
	
	/**
	 * The id must be present in the map; the terminal parses the description itself.
	 */
	public void setTerminalDesc(String id, String desc) {
		RtuTerminalInfo term = terminals.get(id);
		term.parseDescAndUniqueId(desc);
	}

	public void switchTerminalToSIPMode(String id, SIPCredentials cred) {
		RtuTerminalInfo term = terminals.get(id);
		term.kind = "LatentRTUClient";
		term.user = cred.login;
		term.password = cred.password;
	}

	/**
	 * Returns null when no terminals element exists, and a possibly empty map otherwise. Each
	 * field is the value of the first child node of the first matching tag. A terminal is kept
	 * only when id, type, login and password are all non-empty; otherwise it is logged and
	 * dropped. A repeated id overwrites the earlier entry.
	 */
	private Map<String, RtuTerminalInfo> parseTerminals()
			throws XPathExpressionException, RtuParserErrorException {

		XPathFactory xPathFactory = XPathFactory.newInstance();
		XPath xPath = xPathFactory.newXPath();

		Element term = (Element) xPath.evaluate("//Root/command/User//terminals",
				mDocument, XPathConstants.NODE);

		if (term == null)
			return null;

		NodeList list = term.getElementsByTagName("terminal");

		list.getLength();

		Map<String, RtuTerminalInfo> terminals = null;
		terminals = new HashMap<String, RtuTerminalInfo>();

		for (int i = 0; i < list.getLength(); i++) {

			RtuTerminalInfo terminal = new RtuTerminalInfo();
			Element node = (Element) list.item(i);

			NodeList nl = node.getElementsByTagName("terminal_id");

			if (nl != null && nl.getLength() > 0) {
				Element el = (Element) nl.item(0);
				terminal.id = el.getFirstChild() != null ? el.getFirstChild().getNodeValue() : null;
			}

			nl = node.getElementsByTagName("terminal_type");

			if (nl != null && nl.getLength() > 0) {
				Element el = (Element) nl.item(0);
				terminal.type = el.getFirstChild() != null ? el.getFirstChild().getNodeValue() : null;
			}

			nl = node.getElementsByTagName("login");

			if (nl != null && nl.getLength() > 0) {
				Element el = (Element) nl.item(0);
				terminal.user = el.getFirstChild() != null ? el.getFirstChild().getNodeValue() : null;
			}

			nl = node.getElementsByTagName("password");

			if (nl != null && nl.getLength() > 0) {
				Element el = (Element) nl.item(0);
				terminal.password = el.getFirstChild() != null ? el.getFirstChild().getNodeValue() : null;
			}

			if ((terminal.id != null && !terminal.id.isEmpty())
					&& (terminal.type != null && !terminal.type.isEmpty())
					&& (terminal.user != null && !terminal.user.isEmpty())
					&& (terminal.password != null && !terminal.password
							.isEmpty())) {
				terminals.put(terminal.id, terminal);
			} else {
				RtuLog
						.e("Wrong terminal params have been received or parsing error has occured");
			}

		}

		return terminals;
	}

	/**
	 * mDocument and source are set before any helper runs because the helpers read them. A
	 * non-empty error reason stops loading with a connection exception carrying the reason and
	 * code. The five required user attributes then fail fast, while p_served_user may be absent.
	 * Every parser or XPath exception becomes RtuParserErrorException with the raw text.
	 */
	public void loadFromXML(String xmlString, String domain)
			throws RtuParserErrorException, RtuConnectionException {
		try {
			mDocument = Utils.createDocumentFromString(xmlString.toString());
			source = xmlString;
			
			String error = getEror();
			int errorCode = getErorCode();
			
			if (error != null && !error.isEmpty())
				throw new RtuConnectionException(xmlString, error, errorCode);

			id = getUserAttributeOrThrow("id");
			user = getUserAttributeOrThrow("user");
			password = getUserAttributeOrThrow("password");
			user_caller_id = getUserAttributeOrThrow("user_caller_id");
			name = getUserAttributeOrThrow("name");
			mPServedUser = getUserAttribute("p_served_user");
			terminals = parseTerminals();
			services = getServices();
			this.domain = domain;

		} catch (ParserConfigurationException e) {
			throw new RtuParserErrorException(xmlString);
		} catch (SAXException e) {
			throw new RtuParserErrorException(xmlString);
		} catch (IOException e) {
			throw new RtuParserErrorException(xmlString);
		} catch (XPathExpressionException e) {
			throw new RtuParserErrorException(xmlString);
		}
	}

	// service methods
	public RtuSystemInfo getSystemInfo() {
		return systemInfo;
	};

	/**
	 * Rejects a null system info, a null listener list and an empty one with the same error, so
	 * after success the listener list has at least one entry.
	 */
	public void loadSystemInfo(RtuSystemInfo systemInfo)
			throws RtuConnectionException {

		if (systemInfo == null) {
			throw new RtuConnectionException(source,
					"ActiveSipListeners not found", Constants.RTU_ERROR_CODE_NO_SIP_LISTENERS);
		}
		if (systemInfo.getSipListeners() == null) {
			throw new RtuConnectionException(source,
					"ActiveSipListeners not found", Constants.RTU_ERROR_CODE_NO_SIP_LISTENERS);
		}
		if (systemInfo.getSipListeners().isEmpty()) {
			throw new RtuConnectionException(source,
					"ActiveSipListeners not found", Constants.RTU_ERROR_CODE_NO_SIP_LISTENERS);
		}

		this.systemInfo = systemInfo;
	}

	/**
	 * Logs the id, the names and each terminal's id, type and login; passwords are not written.
	 */
	public void printDebug() {
		RtuLog.d("RTU RESPONSE:");
		RtuLog.d("id = " + this.id);
		RtuLog.d("user = " + this.user);
		RtuLog.d("user_caller_id = " + this.user_caller_id);
		RtuLog.d("name = " + this.name);
		if (terminals != null) {
			Iterator<Map.Entry<String, RtuTerminalInfo>> it = terminals.entrySet()
					.iterator();
			while (it.hasNext()) {
				Map.Entry<String, RtuTerminalInfo> entry = it.next();
				RtuTerminalInfo terminal = entry.getValue();
				RtuLog.d("terminal { " + terminal.id + ", " + terminal.type
						+ ", " + terminal.user + " }");
			}
		} else {
			RtuLog.d("terminals is null");
		}
	}

	/**
	 * Requires loadSystemInfo first; the index changes only through nextListener.
	 */
	public RtuSystemInfo.SipListener getCurrentSipListener() {
		return systemInfo.getSipListeners().get(mCurrentListener);
	}

	/**
	 * Advances the listener index in a cycle and reports whether it moved forward. With 3
	 * listeners, index 0 goes to 1 and returns true, while index 2 wraps to 0 and returns false,
	 * so false marks the wrap back to the start.
	 */
	public boolean nextListener() {

		boolean moved = false;

		if (mCurrentListener + 1 == systemInfo.getSipListeners().size()) {
			mCurrentListener = 0;
		} else {
			mCurrentListener++;
			moved = true;
		}

		return moved;
	}

	/**
	 * Returns an empty string, not null, when no voicemail box access service exists.
	 */
	public String getVoicemailNumber() {
		RtuServicesInfo.ServiceInfo serviceInfo = services.getVoicemailBoxAccess(); 
		return serviceInfo != null ? serviceInfo.number : "";
	}

	/**
	 * Treats the feature as available when no system info is loaded or the server version
	 * satisfies is18. Otherwise it depends on the matching service being listed. The two methods
	 * below follow the same rule.
	 */
	public boolean isDnDAvailable() {
		return systemInfo == null
				|| systemInfo.rtuVersion.is18()
				|| services.getDoNotDistrurb() != null;
	}

	public boolean isCallForwardAvailable() {
		return systemInfo == null
				|| systemInfo.rtuVersion.is18()
				|| services.getCallForvard() != null;
	}

	public boolean isVoiceMailForwardingAvailable() {
		return systemInfo == null
				|| systemInfo.rtuVersion.is18()
				|| services.getVoicemailForwarding() != null;
	}

	/**
	 * Unlike the three checks above, this depends only on the service list, not on system info.
	 */
	public boolean isVoicemailBoxAccessAvailable() {
		return services.getVoicemailBoxAccess() != null;
	}

	/**
	 * Which terminal comes first depends on the map's iteration order, and for the HashMap built
	 * by parseTerminals that order is unspecified. The map must be non-null.
	 */
	public RtuTerminalInfo firstTerminal() {
		Iterator<RtuTerminalInfo> iterator = terminals.values().iterator();
		return iterator.hasNext() ? iterator.next() : null;
	}

	/**
	 * Throws instead of returning null; hasTerminals returns false for a null map and can be used
	 * to test first.
	 */
	public Map<String, RtuTerminalInfo> getTerminals() {
		if (terminals == null)
			throw new RuntimeException("Terminals must be loaded. See loadTerminalsAndAccountInfo()");

		return terminals;
	}

	public void loadTerminals(Map<String, RtuTerminalInfo> terminals) {
		this.terminals = terminals;
	}

	public boolean hasTerminals() {
		return terminals != null && terminals.size() > 0;
	}
	
	public RtuServicesInfo.ServiceInfo findService(String number) {
		return services.findServiceByNumber(number);
	}

	public String getPServedUser() {
		String res = "";
		
		if(mPServedUser != null) {
			res = mPServedUser;
		}
		else
		{
			String d = "ROOT";
			if(!TextUtils.isEmpty(domain)) {
				d = domain+"."+d;
			}
			res = "<sip:"+id+"@"+d+">";
		}
		
		return res;
	}

	public boolean isGcmAvailable() {
		return systemInfo != null && systemInfo.rtuVersion != null ? systemInfo.rtuVersion.isSupportGcm() : false;
	}

	public RtuServicesInfo getServicesInfo() {
		return services;
	}

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
     * every later value. mDocument is not carried, so an unparceled instance keeps only the
     * written fields.
     */
    public static final Parcelable.Creator<RtuAccountInfo> CREATOR = new Parcelable.Creator<RtuAccountInfo>() {

        @Override
        public RtuAccountInfo createFromParcel(Parcel parcel) {
            RtuAccountInfo res = new RtuAccountInfo();
            res.id = parcel.readString();
            res.user = parcel.readString();
            res.password = parcel.readString();
            res.user_caller_id = parcel.readString();
            res.name = parcel.readString();
            res.domain = parcel.readString();
            res.availableTerminals = parcel.readInt();
            res.systemInfo = parcel.readParcelable(getClass().getClassLoader());
            res.source = parcel.readString();
            res.mCurrentListener = parcel.readInt();
            res.terminals = parcel.readHashMap(getClass().getClassLoader());
            res.mPServedUser = parcel.readString();
            res.services = parcel.readParcelable(getClass().getClassLoader());
            return res;
        }

        @Override
        public RtuAccountInfo[] newArray(int i) {
            return new RtuAccountInfo[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(user);
        parcel.writeString(password);
        parcel.writeString(user_caller_id);
        parcel.writeString(name);
        parcel.writeString(domain);
        parcel.writeInt(availableTerminals);
        parcel.writeParcelable(systemInfo, 0);
        parcel.writeString(source);
        parcel.writeInt(mCurrentListener);
        parcel.writeMap(terminals);
        parcel.writeString(mPServedUser);
        parcel.writeParcelable(services, 0);
    }

    public String id, user, password, user_caller_id, name, domain;
	public int availableTerminals;
	public RtuSystemInfo systemInfo = null;
	/**
	 * Parsed response that the helpers query; set only by loadFromXML.
	 */
	private Document mDocument;
	public String source;
	/**
	 * Index into the SIP listener list of the system info.
	 */
	private int mCurrentListener = 0;

	private Map<String, RtuTerminalInfo> terminals;
	private String mPServedUser;
	private RtuServicesInfo services;
}
