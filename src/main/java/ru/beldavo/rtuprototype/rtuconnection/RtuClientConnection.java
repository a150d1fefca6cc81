/*
 * Static client for the server's XML mobile API, sent over HTTPS. Each request method follows the
 * same path. buildUrl turns a server name into the endpoint URL, RtuRequestBuilder builds an
 * authorized XML request for one command, and executePostRequest posts it, masking passwords in
 * the logs and turning transport failures into RtuNetworkErrorException. A parser then turns the
 * reply into a model object, a string or a boolean. The class keeps no state, so calls can come in
 * any order, and every request method sends the login, password and domain again. Most command
 * methods throw RtuCommandErrorException, with the server's reason, when the reply's result tag is
 * not "true".
 */
package ru.beldavo.rtuprototype.rtuconnection;

import android.content.Context;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.model.RtuVersionInfo;

public class RtuClientConnection {

    private static String buildUrl(String name) {
        String domain = getServerName(name);

        String url = "https://" + domain + "/mobile_request/get.aspx?user";

        return url;
    }

    /**
     * Port 8447 is added only when split(":") gives a single part, that is, when the name has no
     * colon. Any name with a colon comes back unchanged. split drops trailing empty strings, so
     * "host:" also gives one part and becomes "host::8447". A null name throws
     * NullPointerException at the split.
     */
    private static String getServerName(String name) {
        String domain = name;
        String[] parts = domain.split(":");
        if (parts.length == 1) {
            domain = domain + ":8447";
        }
        return domain;
    }

    // Hides password values before a request or response is written to the log
    private static String maskPasswords(String message) {
        // A null message is returned as null, so a null response can still be logged.
        if (message == null) {
            return null;
        }
        // Replaces the text of every password and new_password element, not just the first.
        // Content containing '<' does not match the pattern and is left as is.
        return message.replaceAll("<(password|new_password)>[^<]*</\\1>", "<$1>*****</$1>");
    }

    /**
     * All four caught exceptions are logged with their stack trace and then replaced by
     * RtuNetworkErrorException(-1). The original exception is not attached, so callers see only
     * the code -1. Other runtime exceptions pass through unchanged.
     */
    private static String executePostRequest(String url, String body)
            throws RtuNetworkErrorException {
        try {
            // The request is logged before it is sent, so it still appears in the log when the
            // call then fails.
            RtuLog.logMessage("API Request", "request to " + url, maskPasswords(body), true);
            String response = Utils.executePostRequest2(url, body);
            RtuLog.logMessage("API Response", "from " + url, maskPasswords(response), false);
            return response;
        } catch (NoSuchAlgorithmException e){
            RtuLog.e("NoSuchAlgorithmException: ", e);
            throw new RtuNetworkErrorException(-1);
        } catch (IOException e) {
            RtuLog.e("IOException: ", e);
            throw new RtuNetworkErrorException(-1);
        } catch (KeyManagementException e) {
            RtuLog.e("KeyManagementException: ", e);
            throw new RtuNetworkErrorException(-1);
        } catch (IllegalArgumentException e) {
            RtuLog.e("IllegalArgumentException: ", e);
            throw new RtuNetworkErrorException(-1);
        }
    }

    /**
     * Public access to buildUrl, for callers that need the endpoint URL without sending a request.
     */
    public static String getRtuApiUrl(String server) {
        return buildUrl(server);
    }

    /**
     * Sends the get-user command and parses the reply into an RtuAccountInfo, using the domain.
     * Parser and connection errors come from loadFromXML, and network errors come from
     * executePostRequest.
     */
    public static RtuAccountInfo getAccountInformation(String server, String login, String password, String domain)
        throws RtuConnectionException, RtuParserErrorException, RtuNetworkErrorException
    {
        String rtuApiUrl = RtuClientConnection.buildUrl(server);
        String body = RtuRequestBuilder
                .makeRequest()
                .authorize(login, password, domain)
                .getUser()
                .end()
                .build();

        RtuLog.d(rtuApiUrl);

        // Masks the password by exact text replacement of its element, unlike the pattern used by
        // maskPasswords. executePostRequest then logs its own masked copy of the body.
        RtuLog.d(body.replace("<password>" + password + "</password>", "<password>*****</password>"));

        String response = RtuClientConnection.executePostRequest(rtuApiUrl, body);

        RtuAccountInfo rtuAccountInfo = new RtuAccountInfo();
        rtuAccountInfo.loadFromXML(response, domain);
        rtuAccountInfo.printDebug();

        return rtuAccountInfo;
    }

    /**
     * Unlike the other request methods, parsing problems here return null instead of throwing.
     * Only network failures raise an exception.
     */
    public static RtuSystemInfo getSystemInfo(String server, String login, String password, String domain)
            throws RtuNetworkErrorException
    {
        String url = RtuClientConnection.buildUrl(server);
        String request = RtuRequestBuilder
                .makeRequest()
                .authorize(login, password, domain)
                .getSystemInfo()
                .end()
                .build();

        String response = executePostRequest(url, request);

        RtuLog.d("dbg", "systemInfoResponse: " + response);

        RtuLog.d(response);

        // A null response returns null before any XML parsing is tried.
        if (response == null) {
            return null;
        }

        RtuSystemInfo systemInfo = new RtuSystemInfo();

        try {

            Document document = Utils.createDocumentFromString(response);
            XPathFactory xpathFactory = XPathFactory.newInstance();
            XPath xpath = xpathFactory.newXPath();

            // Each ActiveSIPListenersInfo element holds "[transport:]host[:port]", and each one
            // found adds one SIP listener.
            NodeList pushServerList = (NodeList)xpath.evaluate("//Root/command/ActiveSIPListenersInfo", document, XPathConstants.NODESET);

            Node node;

            for (int i=0; i<pushServerList.getLength(); i++) {
                node = pushServerList.item(i);
                // The port stays a string and is "" when the content gives none.
                String transport, host, port="";
                String content = node.getTextContent();
                String[] tokens = content.split(":");

                //in case when content doesn't have transport type information
                if (!"tcp".equalsIgnoreCase(tokens[0]) && !"udp".equalsIgnoreCase(tokens[0])) {
                    transport = "udp";
                    host = tokens[0];
                    if (tokens.length > 1) {
                        port = tokens[1];
                    }
                } else {
                    transport = tokens[0];
                    host = tokens[1];
                    if (tokens.length > 2) {
                        port = tokens[2];
                    }
                }

                systemInfo.addNewSipListener(transport, host, port);
            }

            Element awakeServerElement = (Element)xpath.evaluate("//Root/command/AwakeServerAddress", document, XPathConstants.NODE);
            // The defaults of 0 and null are set first, so a missing element, or content without a
            // colon, leaves the awake server cleared.
            systemInfo.awakePort = 0;
            systemInfo.awakeServer = null;
            if (awakeServerElement != null) {
                String content = awakeServerElement.getTextContent();
                String[] tokens = content.split(":");
                // Only the first two tokens are used, so "a:5222:x" gives server "a" and port
                // 5222. A port that is not a number makes Integer.valueOf throw
                // NumberFormatException, which leaves this method uncaught.
                if (tokens.length > 1) {
                    systemInfo.awakeServer = tokens[0];
                    systemInfo.awakePort = Integer.valueOf(tokens[1]);
                }
            }

            Element imServerElement = (Element)xpath.evaluate("//Root/command/IMServer", document, XPathConstants.NODE);
            // The IM server follows the same rules as the awake server: it is cleared first, then
            // set only from "host:port" content.
            systemInfo.imPort = 0;
            systemInfo.imServer = null;
            if (imServerElement != null) {
                String content = imServerElement.getTextContent();
                String[] tokens = content.split(":");
                if (tokens.length > 1) {
                    systemInfo.imServer = tokens[0];
                    systemInfo.imPort = Integer.valueOf(tokens[1]);
                }
            }

            RtuLog.d("dbg", "selected push node: " + systemInfo.awakeServer +":" + systemInfo.awakePort);

            Element element = (Element)xpath.evaluate("//Root/command", document, XPathConstants.NODE);

            // A reply without Root/command returns null, even though the SIP listener, awake and
            // IM fields were already filled in above.
            if (element == null) {
                RtuLog.e("Parsing error");
                return null;
            }

            // Searches every VersionInfo under the command element. The first one whose first
            // component text is exactly "Product" and that has a version element sets the version
            // and returns at once.
            NodeList componentList = element.getElementsByTagName("VersionInfo");

            for (int i = 0; i < componentList.getLength(); i++) {
                Element elInfo = (Element) componentList.item(i);
                NodeList nlComponent = elInfo.getElementsByTagName("component");
                if (nlComponent == null || nlComponent.getLength() <= 0)
                    continue;

                Element elProduct = (Element) nlComponent.item(0);
                // The component's first child is read as its text, so an empty component element
                // has no child here and causes a NullPointerException.
                String sComponent = elProduct.getFirstChild().getNodeValue();
                if (sComponent.equals("Product")) {
                    NodeList nl = elInfo.getElementsByTagName("version");
                    if (nl == null || nl.getLength() <= 0)
                        continue;

                    Element elVersion = (Element) nl.item(0);
                    String sVersion = elVersion.getFirstChild().getNodeValue();
                    systemInfo.setVersion(sVersion);
                    return systemInfo;
                }
            }

        } catch (ParserConfigurationException | SAXException | IOException | XPathExpressionException e) {
            RtuLog.e("System info parsing error: ", e);
            return null;
        }

        // Reached when no "Product" VersionInfo is found. The listener and server fields are
        // filled, but no version is set.
        return systemInfo;
    }

    /**
     * Same flow as getAccountInformation, except the authorization in the request carries both the
     * current password and newPassword.
     */
    public static RtuAccountInfo getAccountInformationWithNewPassword(String server,
                                                                      String login,
                                                                      String password,
                                                                      String domain,
                                                                      String newPassword,
                                                                      Context context)
        throws RtuConnectionException, RtuParserErrorException, RtuNetworkErrorException
    {
        String rtuApiUrl = RtuClientConnection.buildUrl(server);

        String body = RtuRequestBuilder
                .makeRequest()
                .authorizeWithNewPassword(login, password, newPassword, domain)
                .getUser()
                .end()
                .build();

        RtuLog.d(rtuApiUrl);

        // Both the current and the new password are masked in the logged copy.
        RtuLog.d(maskPasswords(body));

        String response = RtuClientConnection.executePostRequest(rtuApiUrl, body);

        RtuAccountInfo rtuAccountInfo = new RtuAccountInfo();
        rtuAccountInfo.loadFromXML(response, domain);
        rtuAccountInfo.printDebug();

        return rtuAccountInfo;
    }

    /**
     * The url argument is a server name, as in every request method, and buildUrl turns it into
     * the endpoint. The group list is parsed by RtuGroupInfo.parse.
     */
    public static List<RtuGroupInfo> getGroupList(String url,
                                                  String login,
                                                  String password,
                                                  String domain)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException
    {
        String rtuApiUrl = RtuClientConnection.buildUrl(url);
        String body = RtuRequestBuilder
                .makeRequest()
                .authorize(login, password, domain)
                .getContactList()
                .end()
                .build();

        String response = RtuClientConnection.executePostRequest(rtuApiUrl, body);

        return RtuGroupInfo.parse(response);
    }

    /**
     * The same groups list goes to the request builder and to RtuContactInfo.parse.
     */
    public static List<RtuContactInfo> getContactListForGroups(String url,
                                                              String login,
                                                              String password,
                                                              String domain,
                                                              List<RtuGroupInfo> groups)
            throws RtuNetworkErrorException, RtuParserErrorException
    {
        String rtuApiUrl = RtuClientConnection.buildUrl(url);
        String body = RtuRequestBuilder
                .makeRequest()
                .authorize(login, password, domain)
                .getContactListForGroups(groups)
                .end()
                .build();

        String response = RtuClientConnection.executePostRequest(rtuApiUrl, body);

        return RtuContactInfo.parse(response, groups);
    }

    /**
     * Returns the guid from the server's reply for the newly created group.
     */
    public static String createGroupContact(String url,
                                            String login,
                                            String password,
                                            String domain,
                                            String groupName)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        String rtuApiUrl = RtuClientConnection.buildUrl(url);
        String body = RtuRequestBuilder
                .makeRequest()
                .authorize(login, password, domain)
                .createGroupContact(groupName)
                .end()
                .build();

        String response = RtuClientConnection.executePostRequest(rtuApiUrl, body);

        RtuCommandParser parser = new RtuCommandParser(response);
        // Uses getValueForTag, not the OrThrow variant used by the other command methods. A
        // missing result tag is therefore treated as failure (null does not equal "true"), and the
        // reason in the message can read "null".
        boolean r = "true".equals(parser.getValueForTag("result"));
        if (!r) {
            throw new RtuCommandErrorException("Create group error: " + parser.getValueForTag("reason"),
                    parser.getMessage());
        }

        // On success the reply must also hold a guid tag, which getValueForTagOrThrow requires.
        return parser.getValueForTagOrThrow("guid");
    }

    /**
     * Never returns false: a failed result throws, so every normal return is true.
     */
    public static boolean deleteGroupContact(String url,
                                           String login,
                                           String password,
                                           String domain,
                                           String groupGuid)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        String rtuApiUrl = RtuClientConnection.buildUrl(url);
        String body = RtuRequestBuilder
                .makeRequest()
                .authorize(login, password, domain)
                .deleteGroupContact(groupGuid)
                .end()
                .build();

        String response = RtuClientConnection.executePostRequest(rtuApiUrl, body);

        RtuCommandParser parser = new RtuCommandParser(response);
        // The result must be exactly "true", so "TRUE" or "1" is treated as a failure.
        boolean r = parser.getValueForTagOrThrow("result").equals("true");
        if (!r) {
            throw new RtuCommandErrorException("Delete Group error: " + parser.getValueForTagOrThrow("reason"),
                    parser.getMessage());
        }
        return r;
    }

    /**
     * Like deleteGroupContact, this returns true or throws. The guid names the group and the title
     * is its new name.
     */
    public static boolean editGroupContact(String url,
                                           String login,
                                           String password,
                                           String domain,
                                           String guid,
                                           String title)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        String rtuApiUrl = RtuClientConnection.buildUrl(url);
        String body = RtuRequestBuilder
                .makeRequest()
                .authorize(login, password, domain)
                .editGroupContact(guid, title)
                .end()
                .build();

        String response = RtuClientConnection.executePostRequest(rtuApiUrl, body);

        RtuCommandParser parser = new RtuCommandParser(response);
        boolean r = parser.getValueForTagOrThrow("result").equals("true");
        if (!r) {
            throw new RtuCommandErrorException("Edit group error: " + parser.getValueForTagOrThrow("reason"),
                    parser.getMessage());
        }
        return r;
    }

    /**
     * Uses the opposite rule from the other command methods: any result tag in the reply means an
     * error, and a successful reply carries only the vcard tag.
     */
    public static String getVCard(String url,
                                  String login,
                                  String password,
                                  String domain,
                                  String guid)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        String rtuApiUrl = RtuClientConnection.buildUrl(url);
        String body = RtuRequestBuilder
                .makeRequest()
                .authorize(login, password, domain)
                .getVCard(guid)
                .end()
                .build();

        String response = RtuClientConnection.executePostRequest(rtuApiUrl, body);

        RtuCommandParser parser = new RtuCommandParser(response);
        String vcard = null;

        String r = parser.getValueForTag("result");
        if(r != null){
            throw new RtuCommandErrorException( parser.getValueForTagOrThrow("reason"),
                    parser.getMessage());
        }else{
            // Null when the reply has neither a result tag nor a vcard tag.
            vcard = parser.getValueForTag("vcard");
        }

        return vcard;
    }

    /**
     * The contact guid and group guid are sent as given, and the method returns the guid tag from
     * the reply.
     */
    public static String createContact(String url,
                                       String login,
                                       String password,
                                       String domain,
                                       String contactGuid,
                                       String groupGuid,
                                       String name,
                                       String phone,
                                       String email,
                                       String jid,
                                       String vcard)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        String rtuApiUrl = RtuClientConnection.buildUrl(url);
        String body = RtuRequestBuilder
                .makeRequest()
                .authorize(login, password, domain)
                .createContact(contactGuid, groupGuid, name, phone, email, jid, vcard)
                .end()
                .build();

        String response = RtuClientConnection.executePostRequest(rtuApiUrl, body);

        RtuCommandParser parser = new RtuCommandParser(response);
        boolean r = parser.getValueForTagOrThrow("result").equals("true");
        if (!r) {
            throw new RtuCommandErrorException( parser.getValueForTagOrThrow("reason"),
                    parser.getMessage());
        }
        return parser.getValueForTagOrThrow("guid");
    }

    /**
     * Returns the constant true on success, and throws otherwise.
     */
    public static boolean addContactToGroup(String url,
                                            String login,
                                            String password,
                                            String domain,
                                            String contactGuid,
                                            String groupGuid)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        String rtuApiUrl = RtuClientConnection.buildUrl(url);
        String body = RtuRequestBuilder
                .makeRequest()
                .authorize(login, password, domain)
                .addContactToGroup(contactGuid, groupGuid)
                .end()
                .build();

        String response = RtuClientConnection.executePostRequest(rtuApiUrl, body);

        RtuCommandParser parser = new RtuCommandParser(response);
        boolean r = parser.getValueForTagOrThrow("result").equals("true");
        if (!r) {
            throw new RtuCommandErrorException( parser.getValueForTagOrThrow("reason"),
                    parser.getMessage());
        }
        return true;
    }

    /**
     * The group guid comes before the contact, and both go to the builder in that same order.
     */
    public static boolean deleteContact(String url,
                                        String login,
                                        String password,
                                        String domain,
                                        String groupGuid,
                                        String contact)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        String rtuApiUrl = RtuClientConnection.buildUrl(url);
        String body = RtuRequestBuilder
                .makeRequest()
                .authorize(login, password, domain)
                .deleteContact(groupGuid, contact)
                .end()
                .build();

        String response = RtuClientConnection.executePostRequest(rtuApiUrl, body);

        RtuCommandParser parser = new RtuCommandParser(response);
        boolean r = parser.getValueForTagOrThrow("result").equals("true");
        if (!r) {
            throw new RtuCommandErrorException( parser.getValueForTagOrThrow("reason"),
                    parser.getMessage());
        }
        return r;
    }

    /**
     * Sends the full set of contact fields for the given guid, and returns true or throws.
     */
    public static boolean editContact(String url,
                                      String login,
                                      String password,
                                      String domain,
                                      String guid,
                                      String name,
                                      String phone,
                                      String email,
                                      String jid,
                                      String vcard)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        String rtuApiUrl = RtuClientConnection.buildUrl(url);
        String body = RtuRequestBuilder
                .makeRequest()
                .authorize(login, password, domain)
                .editContact(guid, name, phone, email, jid, vcard)
                .end()
                .build();

        String response = RtuClientConnection.executePostRequest(rtuApiUrl, body);

        RtuCommandParser parser = new RtuCommandParser(response);
        boolean r = parser.getValueForTagOrThrow("result").equals("true");
        if (!r) {
            throw new RtuCommandErrorException( parser.getValueForTagOrThrow("reason"),
                    parser.getMessage());
        }
        return r;
    }

    /**
     * Reading and checking the reply is left entirely to RtuTerminalInfo.parseGetTerminals.
     */
    public static RTUTerminals getUserTerminal(String url,
                                               String login,
                                               String password,
                                               String domain)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
        String rtuApiUrl = RtuClientConnection.buildUrl(url);
        String body = RtuRequestBuilder
                .makeRequest()
                .authorize(login, password, domain)
                .getUserTerminal()
                .end()
                .build();

        String response = RtuClientConnection.executePostRequest(rtuApiUrl, body);
        return RtuTerminalInfo.parseGetTerminals(response);
    }

    /**
     * Sends the same getCallForwardingSettings command as getCallForwardingSettings. Only the
     * parser differs, and it picks out the do-not-disturb data.
     */
    public static RtuCallForwardingInfo getDoNotDisturbSettings(String url,
                                                           String login,
                                                           String password,
                                                           String domain)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
        String rtuApiUrl = RtuClientConnection.buildUrl(url);
        String body = RtuRequestBuilder
                .makeRequest()
                .authorize(login, password, domain)
                .getCallForwardingSettings()
                .end()
                .build();
        String response = RtuClientConnection.executePostRequest(rtuApiUrl, body);
        return RtuCallForwardingInfo.parseGetDoNotDisturbSettings(response);
    }

    /**
     * serverVersion must not be null. Its useOldVmsString() picks which parser reads the reply.
     */
    public static ArrayList<RtuCallForwardingInfo> getCallForwardingSettings(String url,
                                                                 String login,
                                                                 String password,
                                                                 String domain,
		                                                         RtuVersionInfo serverVersion)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException
    {
        String rtuApiUrl = RtuClientConnection.buildUrl(url);
        String body = RtuRequestBuilder
                .makeRequest()
                .authorize(login, password, domain)
                .getCallForwardingSettings()
                .end()
                .build();
        String response = RtuClientConnection.executePostRequest(rtuApiUrl, body);

        return serverVersion.useOldVmsString() ? RtuCallForwardingInfo.parseGetCallForwardingSettingsOld(response)
		                                       : RtuCallForwardingInfo.parseGetCallForwardingSettings(response);
    }

    /**
     * The list that was sent is also given to the parser, which turns the reply into one boolean.
     */
    public static boolean deleteCallForwardingSettings(String url,
                                                       String login,
                                                       String password,
                                                       String domain,
                                                       ArrayList<RtuCallForwardingInfo> callForwardingInfoArrayList)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
        String rtuApiUrl = RtuClientConnection.buildUrl(url);
        String body = RtuRequestBuilder
                .makeRequest()
                .authorize(login, password, domain)
                .deleteCallForwardingSettings(callForwardingInfoArrayList)
                .end()
                .build();
        String response = RtuClientConnection.executePostRequest(rtuApiUrl, body);

        return RtuCallForwardingInfo.parseCallForwardingBoolOperation(response, callForwardingInfoArrayList);
    }

    /**
     * Builds the edit request from the same list that the parser later checks the reply against.
     */
    public static boolean editCallForwardingSettings(String url,
                                                     String login,
                                                     String password,
                                                     String domain,
                                                     ArrayList<RtuCallForwardingInfo> callForwardingInfoArrayList)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
        String rtuApiUrl = RtuClientConnection.buildUrl(url);
        String body = RtuRequestBuilder
                .makeRequest()
                .authorize(login, password, domain)
                .editCallForwardingSettings(callForwardingInfoArrayList)
                .end()
                .build();
        String response = RtuClientConnection.executePostRequest(rtuApiUrl, body);

        return RtuCallForwardingInfo.parseCallForwardingBoolOperation(response, callForwardingInfoArrayList);
    }

    /**
     * serverVersion goes to the builder here, so the request format depends on the server version,
     * while the reply is parsed the same way as for edit and delete.
     */
    public static boolean createCallForwardingSettings(String url,
                                                       String login,
                                                       String password,
                                                       String domain,
                                                       ArrayList<RtuCallForwardingInfo> callForwardingInfoArrayList,
					               RtuVersionInfo serverVersion)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
        String rtuApiUrl = RtuClientConnection.buildUrl(url);
        String body = RtuRequestBuilder
                .makeRequest()
                .authorize(login, password, domain)
                .createCallForwardingSettings(callForwardingInfoArrayList, serverVersion)
                .end()
                .build();
        String response = RtuClientConnection.executePostRequest(rtuApiUrl, body);

        return RtuCallForwardingInfo.parseCallForwardingBoolOperation(response, callForwardingInfoArrayList);
    }

    /**
     * The builder takes the rule guid first and the flag second, the reverse of this method's
     * parameter order.
     */
    public static boolean editDoNotDisturbSettings(String url,
                                                   String login,
                                                   String password,
                                                   String domain,
                                                   boolean isDndOn,
                                                   String dndRuleGuid)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
        String rtuApiUrl = RtuClientConnection.buildUrl(url);
        String body = RtuRequestBuilder
                .makeRequest()
                .authorize(login, password, domain)
                .editDoNotDisterbSettings(dndRuleGuid, isDndOn)
                .end()
                .build();
        String response = RtuClientConnection.executePostRequest(rtuApiUrl, body);

        return RtuCallForwardingInfo.parseDoNotDisturbBoolOperation(response);
    }

    /**
     * The title is sent in the request and also given to parseCreateTerminal along with the reply.
     */
    public static RtuTerminalInfo createUserTerminal(String url,
                                                     String login,
                                                     String password,
                                                     String domain,
                                                     String title,
                                                     boolean active,
                                                     String deviceToken)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
        String rtuApiUrl = RtuClientConnection.buildUrl(url);
        String body = RtuRequestBuilder
                .makeRequest()
                .authorize(login, password, domain)
                .createUserTerminal(title, active, deviceToken)
                .end()
                .build();
        String response = RtuClientConnection.executePostRequest(rtuApiUrl, body);

        return RtuTerminalInfo.parseCreateTerminal(response, title);
    }

    /**
     * On success, returns the login and password tags from the reply as SIPCredentials, each null
     * when its tag is absent.
     */
    public static SIPCredentials deleteUserTerminal(String url,
                                        String login,
                                        String password,
                                        String domain,
                                        String guid)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        String rtuApiUrl = RtuClientConnection.buildUrl(url);
        String body = RtuRequestBuilder
                .makeRequest()
                .authorize(login, password, domain)
                .deleteUserTerminal(guid)
                .end()
                .build();

        String response = RtuClientConnection.executePostRequest(rtuApiUrl, body);

        RtuCommandParser parser = new RtuCommandParser(response);
        boolean r = parser.getValueForTagOrThrow("result").equals("true");
        if (!r) {
            throw new RtuCommandErrorException( parser.getValueForTagOrThrow("reason"),
                    parser.getMessage());
        }

        SIPCredentials result = new SIPCredentials();
        result.login = parser.getValueForTag("login");
        result.password = parser.getValueForTag("password");

        return result;
    }

    /**
     * Updates the terminal's title, active flag and device token by guid, and returns true or
     * throws.
     */
    public static boolean editUserTerminal(String url,
                                      String login,
                                      String password,
                                      String domain,
                                      String guid,
                                      String title,
                                      boolean active,
                                      String deviceToken)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        String rtuApiUrl = RtuClientConnection.buildUrl(url);
        String body = RtuRequestBuilder
                .makeRequest()
                .authorize(login, password, domain)
                .editUserTerminal(guid, title, active, deviceToken)
                .end()
                .build();

        String response = RtuClientConnection.executePostRequest(rtuApiUrl, body);

        RtuCommandParser parser = new RtuCommandParser(response);
        boolean r = parser.getValueForTagOrThrow("result").equals("true");
        if (!r) {
            throw new RtuCommandErrorException( parser.getValueForTagOrThrow("reason"),
                    parser.getMessage());
        }
        return r;
    }

    /**
     * Turns the reply into a list with RtuServerMissedCallInfo.parse.
     */
    public static ArrayList<RtuServerMissedCallInfo> getServerMissedCalls(String url,
                                                                          String login,
                                                                          String password,
                                                                          String domain)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException, RtuConnectionException {
        String rtuApiUrl = RtuClientConnection.buildUrl(url);
        String body = RtuRequestBuilder
                .makeRequest()
                .authorize(login, password, domain)
                .getMissedCalls()
                .end()
                .build();

        String response = RtuClientConnection.executePostRequest(rtuApiUrl, body);
        ArrayList<RtuServerMissedCallInfo> serverMissedCalls = RtuServerMissedCallInfo.parse(response);

        return serverMissedCalls;
    }

    /**
     * The reply is not read, so only network failures are reported, and a server-side rejection
     * passes silently.
     */
    public static void deleteServerMissedCalls(String url,
                                               String login,
                                               String password,
                                               String domain,
                                               ArrayList<String> guidsForDelete)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException, RtuConnectionException {
        String rtuApiUrl = RtuClientConnection.buildUrl(url);
        String body = RtuRequestBuilder
                .makeRequest()
                .authorize(login, password, domain)
                .deleteMissedCalls(guidsForDelete)
                .end()
                .build();

        executePostRequest(rtuApiUrl, body);
    }

    /**
     * Turns the reply into a list with RtuVoicemailMessageInfo.parse.
     */
    public static ArrayList<RtuVoicemailMessageInfo> getVoicemailMessages(String url,
                                                                          String login,
                                                                          String password,
                                                                          String domain)

            throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
        String rtuApiUrl = RtuClientConnection.buildUrl(url);
        String body = RtuRequestBuilder
                .makeRequest()
                .authorize(login, password, domain)
                .getVoicemailMessages()
                .end()
                .build();
        String response = RtuClientConnection.executePostRequest(rtuApiUrl, body);

        return RtuVoicemailMessageInfo.parse(response);
    }

    /**
     * The result tag is not checked. The method returns the im_login tag's value, or null when the
     * reply has none.
     */
    public static String getIMLoginForNumber(String url,
                                             String login,
                                             String password,
                                             String domain,
                                             String contactNumber)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {

        String rtuApiUrl = RtuClientConnection.buildUrl(url);
        String body = RtuRequestBuilder
                .makeRequest()
                .authorize(login, password, domain)
                .getIMLoginForNumber(contactNumber)
                .end()
                .build();

        String response = RtuClientConnection.executePostRequest(rtuApiUrl, body);

        String IMLogin = new RtuCommandParser(response).getValueForTag("im_login");

        return IMLogin;
    }
}
