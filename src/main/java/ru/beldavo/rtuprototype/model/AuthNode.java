/*
 * Models one auth point and sends the RTU commands to its servers. A node is built from the XML
 * config, restored from a numbered preferences slot, or rebuilt from a Parcel, and each of these
 * paths adds servers through addServer, which drops case-insensitive duplicates. connect() tries
 * the servers with the default first and records the one that answered. Every other command sends
 * to server(), which prefers that working server and falls back to the default. save() and
 * writeToParcel() keep the default and working servers with the list, so a restored node reaches
 * the same server without connecting again.
 */
package ru.beldavo.rtuprototype.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.rtuconnection.RTUTerminals;
import ru.beldavo.rtuprototype.rtuconnection.RtuAccountInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuClientConnection;
import ru.beldavo.rtuprototype.rtuconnection.RtuCommandErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuConnectionException;
import ru.beldavo.rtuprototype.rtuconnection.RtuContactInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuGroupInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuNetworkErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuServerMissedCallInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuSystemInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuTerminalInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuVoicemailMessageInfo;
import ru.beldavo.rtuprototype.rtuconnection.SIPCredentials;

/**
 * An auth point: the RTU servers of one domain. Nodes come from raw/auth_config
 * (&lt;AuthNode Name Text Hidden ManualInputDomain&gt; with RTUServer, RTUDomain and Prefix
 * children) or are made from a server the user typed (user nodes). The first server added is the
 * default one; connect() finds the working one. The RTU commands go to the working server (the
 * default one until connect() has run) with the node's domain.
 */
public class AuthNode implements Parcelable {

    /**
     * One server address, "host" or "host:port".
     */
    public static class ServerInfo implements Serializable {
        /**
         * Fixed so that ServerInfo objects written with Java serialization can be read back as
         * long as the fields do not change.
         */
        private static final long serialVersionUID = 1L;

        public final String address;

        public ServerInfo(String address) {
            // Null becomes "" and surrounding whitespace is trimmed, so "  host:5060 " and
            // "host:5060" give the same address. Because address is never null, equals and
            // hashCode can call methods on it directly.
            this.address = address == null ? "" : address.trim();
        }

        @Override
        public boolean equals(Object o) {
            // Compares ignoring case, so "Host:5060" equals "host:5060". addServer's duplicate
            // check and List.equals in AuthNode.equals both rely on this.
            return o instanceof ServerInfo && address.equalsIgnoreCase(((ServerInfo) o).address);
        }

        @Override
        public int hashCode() {
            // Lower-cases the address before hashing to follow the case-insensitive equals.
            return address.toLowerCase().hashCode();
        }

        @Override
        public String toString() {
            return address;
        }
    }

    /**
     * The text fields start empty rather than null. setName and setDomain also turn null into "",
     * and equals and hashCode depend on mDomain not being null.
     */
    private String mName = "";
    private String mText = "";
    private String mDomain = "";
    private boolean mIsHidden = false;
    /**
     * Set only by the constructor; it is saved and parceled, so a restored node keeps it.
     */
    private boolean mIsUserNode;
    private boolean mIsManualInputDomain = false;
    /**
     * Prefixes are kept in config order, and duplicates are kept, unlike servers.
     */
    private final List<String> mPrefixList = new ArrayList<String>();
    /**
     * Servers in insertion order, with no case-insensitive duplicates. After the default,
     * connect() tries the others in this order.
     */
    private final List<ServerInfo> mServerList = new ArrayList<ServerInfo>();
    /**
     * The trimmed address of the first server added, unless it is replaced by setDefaultServer or
     * a restored value; it is null until a server is added.
     */
    private String mDefaultServer;
    /**
     * Set by connect() or setWorkingServer(). When it is null or empty, server() falls back to
     * mDefaultServer.
     */
    private String mWorkingServer;

    public AuthNode(boolean isUserNode) {
        mIsUserNode = isUserNode;
        // a node the user makes lets the user type the domain
        mIsManualInputDomain = isUserNode;
    }

    /**
     * getAttribute returns "" for a missing attribute, so a missing Hidden or ManualInputDomain
     * reads as false; only the exact text "1" turns them on.
     */
    public static AuthNode parseFromXml(Element element) {
        AuthNode node = new AuthNode(false);
        node.mName = element.getAttribute("Name");
        node.mText = element.getAttribute("Text");
        node.mIsHidden = "1".equals(element.getAttribute("Hidden"));
        node.mIsManualInputDomain = "1".equals(element.getAttribute("ManualInputDomain"));
        // getElementsByTagName searches every descendant, not only direct children, so nested
        // elements with these tag names are counted too.
        NodeList servers = element.getElementsByTagName(Constants.NODE_RTU_SERVER);
        for (int i = 0; i < servers.getLength(); i++) {
            // Through addServer, the first server in document order becomes the default server.
            node.addServer(servers.item(i).getTextContent());
        }
        NodeList domains = element.getElementsByTagName(Constants.NODE_RTU_DOMAIN);
        // Only the first domain element is used; with none, the domain stays "".
        if (domains.getLength() > 0) {
            node.mDomain = domains.item(0).getTextContent().trim();
        }
        NodeList prefixes = element.getElementsByTagName(Constants.NODE_PREFIX);
        for (int i = 0; i < prefixes.getLength(); i++) {
            // Prefixes are trimmed here, but load() adds them exactly as they were stored.
            node.mPrefixList.add(prefixes.item(i).getTextContent().trim());
        }
        return node;
    }

    ////////////////////////////// storage (prefs "sip_profiles", keys end with the slot) //////////

    /**
     * Returns null when nothing is stored in the slot.
     */
    public static AuthNode load(Context context, int slot) {
        SharedPreferences pref = context.getSharedPreferences(Constants.SIP_PROFILES_STORAGE, Context.MODE_PRIVATE);
        // A stored server count of 0, or no count at all, marks the slot as empty, so a node saved
        // with no servers is never restored.
        int servers = pref.getInt(Constants.SERVER_COUNT + slot, 0);
        if (servers == 0) {
            return null;
        }
        // A slot without the flag is restored as a user node. The constructor then turns on manual
        // domain input, but the stored value read a few lines below overrides it.
        AuthNode node = new AuthNode(pref.getBoolean(Constants.IS_USER_NODE + slot, true));
        node.mName = pref.getString("auth_node_name" + slot, "");
        node.mText = pref.getString("auth_node_text" + slot, "");
        node.mDomain = pref.getString("auth_node_domain" + slot, "");
        node.mIsHidden = pref.getBoolean("auth_node_hidden" + slot, false);
        node.mIsManualInputDomain = pref.getBoolean("auth_node_manual_domain" + slot, false);
        // Server i of slot s is stored under SERVER_VALUE + s + "_" + i; for example, slot 1 with
        // two servers reads keys ending in "1_0" and "1_1". Adding them through addServer makes
        // the first one the provisional default.
        for (int i = 0; i < servers; i++) {
            node.addServer(pref.getString(Constants.SERVER_VALUE + slot + "_" + i, ""));
        }
        int prefixes = pref.getInt(Constants.PREFIX_COUNT + slot, 0);
        for (int i = 0; i < prefixes; i++) {
            node.mPrefixList.add(pref.getString(Constants.PREFIX_VALUE + slot + "_" + i, ""));
        }
        // A stored default replaces the provisional one; if none is stored, the first loaded
        // server stays the default.
        node.mDefaultServer = pref.getString("auth_node_default_server" + slot, node.mDefaultServer);
        // Restored as well, so commands issued after loading go to the server the last connect()
        // found.
        node.mWorkingServer = pref.getString("auth_node_working_server" + slot, null);
        return node;
    }

    /**
     * All keys go into one editor and are committed once, so the slot's values change together.
     * Keys left from a longer earlier server or prefix list stay in the file, but load() reads
     * only up to the new counts. putString with null removes a key, so a null working server comes
     * back from load() as null.
     */
    public void save(Context context, int slot) {
        SharedPreferences.Editor editor = context.getSharedPreferences(Constants.SIP_PROFILES_STORAGE, Context.MODE_PRIVATE).edit();
        editor.putBoolean(Constants.IS_USER_NODE + slot, mIsUserNode);
        editor.putString("auth_node_name" + slot, mName);
        editor.putString("auth_node_text" + slot, mText);
        editor.putString("auth_node_domain" + slot, mDomain);
        editor.putBoolean("auth_node_hidden" + slot, mIsHidden);
        editor.putBoolean("auth_node_manual_domain" + slot, mIsManualInputDomain);
        editor.putInt(Constants.SERVER_COUNT + slot, mServerList.size());
        for (int i = 0; i < mServerList.size(); i++) {
            editor.putString(Constants.SERVER_VALUE + slot + "_" + i, mServerList.get(i).address);
        }
        editor.putInt(Constants.PREFIX_COUNT + slot, mPrefixList.size());
        for (int i = 0; i < mPrefixList.size(); i++) {
            editor.putString(Constants.PREFIX_VALUE + slot + "_" + i, mPrefixList.get(i));
        }
        editor.putString("auth_node_default_server" + slot, mDefaultServer);
        editor.putString("auth_node_working_server" + slot, mWorkingServer);
        editor.commit();
    }

    ////////////////////////////// accessors ///////////////////////////////////////////////////////

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name == null ? "" : name;
    }

    public String getDomain() {
        return mDomain;
    }

    public void setDomain(String domain) {
        // Null becomes "", because equals() and hashCode() call methods on mDomain.
        mDomain = domain == null ? "" : domain;
    }

    /**
     * The text shown in the node list; the name when the config gives none.
     */
    public String getText() {
        return TextUtils.isEmpty(mText) ? mName : mText;
    }

    public boolean isHidden() {
        return mIsHidden;
    }

    public boolean isUserNode() {
        return mIsUserNode;
    }

    public boolean isManualInputDomain() {
        return mIsManualInputDomain;
    }

    public List<String> getPrefixList() {
        // Returns the live list, not a copy, so the caller's changes alter the node and what
        // save() and writeToParcel() write.
        return mPrefixList;
    }

    public List<ServerInfo> getServerList() {
        // Returns the live list; adding to it directly skips addServer's duplicate check and its
        // default setting.
        return mServerList;
    }

    public void addServer(String server) {
        ServerInfo info = new ServerInfo(server);
        // Duplicates are checked ignoring case, so the first spelling of an address is the one
        // kept.
        if (!mServerList.contains(info)) {
            mServerList.add(info);
        }
        // Only the first server ever added becomes the default; later additions never replace it.
        if (mDefaultServer == null) {
            mDefaultServer = info.address;
        }
    }

    public String getDefaultServer() {
        return mDefaultServer;
    }

    public void setDefaultServer(String server) {
        // Adds the server to the list first, so the default is also in the list, and then stores
        // its trimmed form as the default.
        addServer(server);
        mDefaultServer = new ServerInfo(server).address;
    }

    /**
     * The server the RTU commands go to: the one connect() found, the default one on a node it has
     * not run on (one loaded from a slot or typed in, which the edited account's profile gets).
     */
    public String getWorkingServer() {
        return server();
    }

    public void setWorkingServer(String server) {
        // Together with connect(), the only place the working server changes. Null or "" makes
        // server() use the default again.
        mWorkingServer = server;
    }

    private String server() {
        // isEmpty treats null and "" the same way. The result is null only while no default server
        // exists.
        return TextUtils.isEmpty(mWorkingServer) ? mDefaultServer : mWorkingServer;
    }

    ////////////////////////////// RTU commands ////////////////////////////////////////////////////

    /**
     * Logs in on the default server, then on the others in turn, and keeps the first that answers
     * as the working server. A server that answers with an error is the working one too; its error
     * is thrown. When none answers, the last network error is thrown.
     */
    public RtuAccountInfo connect(String userName, String password)
            throws RtuConnectionException, RtuParserErrorException, RtuNetworkErrorException {
        // Builds the order to try: the default first, then the remaining servers in list order,
        // skipping any address already queued.
        List<String> servers = new ArrayList<String>();
        if (mDefaultServer != null) {
            servers.add(mDefaultServer);
        }
        for (ServerInfo info : mServerList) {
            if (!servers.contains(info.address)) {
                servers.add(info.address);
            }
        }
        // Preset so that a node with no servers throws a network error with code -1 instead of
        // returning nothing.
        RtuNetworkErrorException lastError = new RtuNetworkErrorException(-1);
        for (String server : servers) {
            try {
                // Only a network error moves on to the next server; a success or any other error
                // stops the loop here.
                RtuAccountInfo info = RtuClientConnection.getAccountInformation(server, userName, password, mDomain);
                // Recorded before returning, so later commands use this server.
                mWorkingServer = server;
                return info;
            } catch (RtuNetworkErrorException e) {
                RtuLog.e("AuthNode: server " + server + " does not answer", e);
                lastError = e;
            } catch (RtuConnectionException | RtuParserErrorException e) {
                // A server that replied, even with an error or with a reply that could not be
                // parsed, was reachable, so it becomes the working server before the error is
                // rethrown.
                mWorkingServer = server;
                throw e;
            }
        }
        // Reached only when every server failed with a network error, or when there were no
        // servers.
        throw lastError;
    }

    public RtuAccountInfo changePassword(String userName, String password, String newPassword, Context context)
            throws RtuConnectionException, RtuParserErrorException, RtuNetworkErrorException {
        // Like every command below, this uses server(), so on a node where connect() has not run,
        // the call goes to the default server.
        return RtuClientConnection.getAccountInformationWithNewPassword(server(), userName, password, mDomain, newPassword, context);
    }

    public RtuSystemInfo getSystemInfo(String userName, String password) throws RtuNetworkErrorException {
        // Declares only network errors, unlike the other commands.
        return RtuClientConnection.getSystemInfo(server(), userName, password, mDomain);
    }

    public RTUTerminals getUserTerminals(String userName, String password)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
        return RtuClientConnection.getUserTerminal(server(), userName, password, mDomain);
    }

    public RtuTerminalInfo createUserTerminal(String userName, String password, String title, boolean active, String deviceToken)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
        return RtuClientConnection.createUserTerminal(server(), userName, password, mDomain, title, active, deviceToken);
    }

    public boolean editUserTerminal(String userName, String password, String terminalId, String title, boolean active, String deviceToken)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        return RtuClientConnection.editUserTerminal(server(), userName, password, mDomain, terminalId, title, active, deviceToken);
    }

    public SIPCredentials deleteUserTerminal(String userName, String password, String terminalId)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        return RtuClientConnection.deleteUserTerminal(server(), userName, password, mDomain, terminalId);
    }

    public ArrayList<RtuServerMissedCallInfo> getServerMissedCalls(String userName, String password)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException, RtuConnectionException {
        return RtuClientConnection.getServerMissedCalls(server(), userName, password, mDomain);
    }

    public void deleteServerMissedCalls(String userName, String password, ArrayList<String> guids)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException, RtuConnectionException {
        RtuClientConnection.deleteServerMissedCalls(server(), userName, password, mDomain, guids);
    }

    public List<RtuGroupInfo> getGroupList(String userName, String password)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
        return RtuClientConnection.getGroupList(server(), userName, password, mDomain);
    }

    public List<RtuContactInfo> getContactList(String userName, String password, List<RtuGroupInfo> groups)
            throws RtuNetworkErrorException, RtuParserErrorException {
        // The groups are passed through, so the caller fetches them first, for example with
        // getGroupList.
        return RtuClientConnection.getContactListForGroups(server(), userName, password, mDomain, groups);
    }

    public String createGroupContact(String userName, String password, String title)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        return RtuClientConnection.createGroupContact(server(), userName, password, mDomain, title);
    }

    public boolean deleteGroupContact(String userName, String password, String groupGuid)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        return RtuClientConnection.deleteGroupContact(server(), userName, password, mDomain, groupGuid);
    }

    public boolean editGroupContact(String userName, String password, String groupGuid, String title)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        return RtuClientConnection.editGroupContact(server(), userName, password, mDomain, groupGuid, title);
    }

    public String getVCard(String userName, String password, String contactGuid)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        return RtuClientConnection.getVCard(server(), userName, password, mDomain, contactGuid);
    }

    public String createContact(String userName, String password, String contactGuid, String groupGuid, String name,
                                String number, String email, String jid, String vcard)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        return RtuClientConnection.createContact(server(), userName, password, mDomain, contactGuid, groupGuid,
                name, number, email, jid, vcard);
    }

    public boolean addContactToGroup(String userName, String password, String contactGuid, String groupGuid)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        return RtuClientConnection.addContactToGroup(server(), userName, password, mDomain, contactGuid, groupGuid);
    }

    public boolean deleteContact(String userName, String password, String groupGuid, String contactGuid)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        return RtuClientConnection.deleteContact(server(), userName, password, mDomain, groupGuid, contactGuid);
    }

    public boolean editContact(String userName, String password, String guid, String name, String number,
                               String email, String jid, String vcard)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuCommandErrorException {
        return RtuClientConnection.editContact(server(), userName, password, mDomain, guid, name, number, email, jid, vcard);
    }

    public RtuCallForwardingInfo getDoNotDisturbSettings(String userName, String password)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
        return RtuClientConnection.getDoNotDisturbSettings(server(), userName, password, mDomain);
    }

    public boolean editDoNotDisturbSettings(String userName, String password, boolean enabled, String guid)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
        return RtuClientConnection.editDoNotDisturbSettings(server(), userName, password, mDomain, enabled, guid);
    }

    public ArrayList<RtuCallForwardingInfo> getCallForwardingSettings(String userName, String password, RtuVersionInfo version)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
        return RtuClientConnection.getCallForwardingSettings(server(), userName, password, mDomain, version);
    }

    public boolean createCallForwardingSettings(String userName, String password, ArrayList<RtuCallForwardingInfo> list,
                                                RtuVersionInfo version)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
        return RtuClientConnection.createCallForwardingSettings(server(), userName, password, mDomain, list, version);
    }

    public boolean editCallForwardingSettings(String userName, String password, ArrayList<RtuCallForwardingInfo> list)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
        return RtuClientConnection.editCallForwardingSettings(server(), userName, password, mDomain, list);
    }

    public boolean deleteCallForwardingSettings(String userName, String password, ArrayList<RtuCallForwardingInfo> list)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
        return RtuClientConnection.deleteCallForwardingSettings(server(), userName, password, mDomain, list);
    }

    public ArrayList<RtuVoicemailMessageInfo> getVoicemailMessages(String userName, String password)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
        return RtuClientConnection.getVoicemailMessages(server(), userName, password, mDomain);
    }

    public String getIMLoginForNumber(String userName, String password, String number)
            throws RtuNetworkErrorException, RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
        // A reply without im_login gives null; CorePoller strips the login and checks isEmpty(), so
        // that is turned into "" here once.
        String login = RtuClientConnection.getIMLoginForNumber(server(), userName, password, mDomain, number);
        return login == null ? "" : login;
    }

    ////////////////////////////// Object //////////////////////////////////////////////////////////

    /**
     * Two nodes are the same auth point when they have the same domain and servers.
     */
    @Override
    public boolean equals(Object o) {
        // Name, text, prefixes and the chosen servers are not compared, so a node loaded from a
        // slot matches its config node when the domain and server lists agree.
        if (!(o instanceof AuthNode)) {
            return false;
        }
        AuthNode other = (AuthNode) o;
        // List.equals compares element by element with ServerInfo.equals, so the same servers in a
        // different order make the nodes differ, while differences only in letter case do not.
        return mDomain.equals(other.mDomain) && mServerList.equals(other.mServerList);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, using ServerInfo's lower-cased hashes, so
        // equal nodes hash alike.
        return mDomain.hashCode() * 31 + mServerList.hashCode();
    }

    @Override
    public String toString() {
        // Shows the working server as stored, which is null on a node where connect() has not run.
        return "{" + mName + ", " + mDomain + ", " + mServerList + ", working " + mWorkingServer + "}";
    }

    ////////////////////////////// Parcelable //////////////////////////////////////////////////////

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order, and createFromParcel must read them in the same
        // order. Booleans are written as single bytes, 1 or 0.
        dest.writeByte((byte) (mIsUserNode ? 1 : 0));
        dest.writeString(mName);
        dest.writeString(mText);
        dest.writeString(mDomain);
        dest.writeByte((byte) (mIsHidden ? 1 : 0));
        dest.writeByte((byte) (mIsManualInputDomain ? 1 : 0));
        dest.writeStringList(mPrefixList);
        // Servers are written as plain address strings, because ServerInfo is not Parcelable.
        List<String> servers = new ArrayList<String>();
        for (ServerInfo info : mServerList) {
            servers.add(info.address);
        }
        dest.writeStringList(servers);
        // Written after the list so the reader can overwrite the default that addServer sets while
        // rebuilding it.
        dest.writeString(mDefaultServer);
        dest.writeString(mWorkingServer);
    }

    public static final Parcelable.Creator<AuthNode> CREATOR = new Parcelable.Creator<AuthNode>() {
        @Override
        public AuthNode createFromParcel(Parcel in) {
            // The first byte is the user-node flag. The constructor sets manual domain input from
            // it, and the value read two lines below then replaces that.
            AuthNode node = new AuthNode(in.readByte() != 0);
            node.mName = in.readString();
            node.mText = in.readString();
            node.mDomain = in.readString();
            node.mIsHidden = in.readByte() != 0;
            node.mIsManualInputDomain = in.readByte() != 0;
            // readStringList fills the existing final list rather than replacing it.
            in.readStringList(node.mPrefixList);
            List<String> servers = new ArrayList<String>();
            in.readStringList(servers);
            for (String server : servers) {
                // Re-adding through addServer rebuilds the ServerInfo objects and sets a
                // provisional default, which the next read replaces.
                node.addServer(server);
            }
            node.mDefaultServer = in.readString();
            node.mWorkingServer = in.readString();
            return node;
        }

        @Override
        public AuthNode[] newArray(int size) {
            return new AuthNode[size];
        }
    };
}
