/*
 * Loads the list of AuthNode entries and two global flags from the raw auth_config XML resource.
 * load reads the resource, parses it into a DOM, reads the flags from root attributes, then the
 * nodes, then builds a prefix list sorted longest-first. Lookups by server, name, display text,
 * user-name prefix or index then run over the loaded nodes. Text, prefix and index lookups and
 * makeItemList skip hidden nodes, so an item's position in makeItemList is the index
 * tryToSelectNodeByIndex accepts.
 */
package ru.beldavo.rtuprototype.model;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.R;

public class AuthConfig extends ArrayList<AuthNode> {

    /**
     * Pairs a prefix with its owning node so prefixes from all nodes can be sorted together.
     */
    private static class PrefixWithNode {
        public String prefix;
        public AuthNode node;

        public PrefixWithNode(String prefix, AuthNode node) {
            this.prefix = prefix;
            this.node = node;
        }
    }

    /**
     * Filled by buildPrefixMap; tryToSelectNodeByPrefix relies on its longest-first order.
     */
    private List<PrefixWithNode> prefixList = new LinkedList<PrefixWithNode>();

    private boolean manualInputAuthPoint;
    private boolean enableUnrestrictedAccess;

    public static AuthConfig loadConfig(Context context) {
        AuthConfig config = new AuthConfig();
        config.load(context);
        return config;
    }

    /**
     * Compares ServerInfo objects with equals, walking nodes and their server lists in order, so
     * the first match wins; a null server entry stops the whole search with null, even if a later
     * node would match.
     */
    public AuthNode findNodeByServer(String server) {
        AuthNode.ServerInfo userServer = new AuthNode.ServerInfo(server);

        for (AuthNode node : this) {
            for (AuthNode.ServerInfo currentServer : node.getServerList()) {
                if (currentServer == null) {
                    // invalid auth point
                    return null;
                }

                RtuLog.d("findNodeByServer: " + userServer + " & " + currentServer);
                if (currentServer.equals(userServer)) {
                    // found
                    return node;
                }

            }
        }

        return null;
    }

    public void setManualInputAuthPoint(boolean manualInputAuthPoint) {
        this.manualInputAuthPoint = manualInputAuthPoint;
    }

    public void setEnableUnrestrictedAccess(boolean enableUnrestrictedAccess) {
        this.enableUnrestrictedAccess = enableUnrestrictedAccess;
    }

    public boolean isManualInputAuthPoint() {
        return manualInputAuthPoint;
    }

    public boolean isEnableUnrestrictedAccess() {
        return enableUnrestrictedAccess;
    }

    /**
     * Defaults that stay in force when the XML omits the attributes or fails to load.
     */
    public AuthConfig() {
        enableUnrestrictedAccess = false;
        manualInputAuthPoint = true;
    }

    /**
     * Reads the whole resource into a buffer sized by available() and decodes it with the platform
     * default charset; returns null on IOException.
     */
    private String readAuthConfigXml(Context context) {
        InputStream is = context.getResources().openRawResource(R.raw.auth_config);
        String rawConfig = null;
        try {
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            rawConfig = new String(buffer, Charset.defaultCharset());
        } catch (IOException e) {
            rawConfig = null;
            RtuLog.e("AuthConfig: can't read auth_config.xml", e);
        }
        return rawConfig;
    }

    /**
     * If reading or parsing fails, the list stays empty and the flags keep their defaults.
     */
    public void load(Context context) {
        String rawConfig = readAuthConfigXml(context);
        RtuLog.i("AuthConfig: raw config: "+rawConfig);

        if (rawConfig != null) {
            Document doc = null;
            try {
                doc = Utils.createDocumentFromString(rawConfig);
            } catch (Exception e) {
                RtuLog.e("AuthConfig: can't parse auth_config.xml", e);
                return;
            }

            // Must run before buildPrefixMap, which takes its prefixes from the parsed nodes.
            parseXml(doc);
            buildPrefixMap();
            for (PrefixWithNode prefixWithNode : prefixList) {
                RtuLog.d("prefixWithNode { "+prefixWithNode.prefix+", "+prefixWithNode.node.getName()+" }");
            }
        }
    }

    /**
     * Adds one entry per prefix of each node, so a prefix listed by two nodes yields two entries,
     * ordered by node list order under the stable sort.
     */
    private void buildPrefixMap() {
        for (AuthNode node : this) {
            for (String prefix : node.getPrefixList()) {
                prefixList.add(new PrefixWithNode(prefix, node));
            }
        }

        // longest prefixes first, then alphabetical
        Collections.sort(prefixList, new Comparator<PrefixWithNode>() {
            @Override
            public int compare(PrefixWithNode lhs, PrefixWithNode rhs) {
                // Length descending, ties by String.compareTo: "12", "123", "13" sort to "123",
                // "12", "13".
                if (lhs.prefix.length() > rhs.prefix.length()) {
                    return -1;
                } else  if (lhs.prefix.length() < rhs.prefix.length()) {
                    return 1;
                } else {
                    return lhs.prefix.compareTo(rhs.prefix);
                }
            }

        });
    }
    ////////////////////////////// XML Parse //////////////////////////////////////////////////////

    private void parseXml(Document doc) {
        // Flags are read before the nodes; the two parts touch separate state.
        parseCommonParams(doc);
        parseNodes(doc);
    }

    private void parseNodes(Document doc) {

        // getElementsByTagName finds AuthNode elements at any depth in document order, and that
        // order fixes list order for index and first-match lookups.
        NodeList list = doc.getDocumentElement().getElementsByTagName("AuthNode");
        int len = list.getLength();
        for (int i = 0; i < len; i++) {
            Element authNodeElement = (Element) list.item(i);
            AuthNode authNode = AuthNode.parseFromXml(authNodeElement);
            add(authNode);
        }

    }

    private void parseCommonParams(Document doc) {

        Element docElement = doc.getDocumentElement();
        // DOM getAttribute gives "" for an absent attribute, which the isEmpty checks treat as
        // "keep the default".
        String sEnableUnrestrictedAccess = docElement.getAttribute("EnableUnrestrictedAccess");
        String sManualInputAuthPoint = docElement.getAttribute("ManualInputAuthPoint");

        if (sEnableUnrestrictedAccess != null && !sEnableUnrestrictedAccess.isEmpty()) {
            // Only "0" disables; any other non-empty value, e.g. "1" or "no", enables.
            if (sEnableUnrestrictedAccess.equals("0")) {
                enableUnrestrictedAccess = false;
            } else {
                enableUnrestrictedAccess = true;
            }
        }

        if (sManualInputAuthPoint != null  && !sManualInputAuthPoint.isEmpty())  {
            if (sManualInputAuthPoint.equals("0")) {
                manualInputAuthPoint = false;
            } else {
                manualInputAuthPoint = true;
            }
        }
    }

    ///////////////////////TRY SELECT NODE //////////////////////////////////////////////////////////

    public AuthNode findNodeByName(String name){
        // Exact match on name, first in list order; unlike findNodeByText, hidden nodes are
        // included.
        RtuLog.d("dbg", "findNodeByName: ");
        for (AuthNode node : this){
            RtuLog.d("dbg", "findNodeByName (  "+name+" == "+node.getName());
            if (node.getName().equals(name)){
                return node;
            }
        }
        return null;
    }

    /**
     * First visible node whose text equals the given text exactly; null when none.
     */
    public AuthNode findNodeByText(String text){
        RtuLog.d("dbg", "findNodeByText: ");
        for (AuthNode node : this){
            if (node.isHidden()){
                continue;
            }
            RtuLog.d("dbg", "findNodeByText (  "+text+" == "+node.getText());
            if (node.getText().equals(text)){
                return node;
            }
        }
        return null;
    }

    /**
     * Scans longest prefixes first, so the longest matching visible prefix wins, and userName must
     * be strictly longer than the prefix: with "12" and "123", "1234" picks the "123" node, while
     * "123" skips its equal-length prefix and picks the "12" node.
     */
    public AuthNode tryToSelectNodeByPrefix(String userName) {

        RtuLog.d("dbg","try to select by "+userName);
        for (PrefixWithNode pair : prefixList) {
            RtuLog.d("dbg", "compare: "+userName+" "+pair.prefix);
            if (userName.startsWith(pair.prefix) && !pair.node.isHidden()) {
                if (userName.length() > pair.prefix.length()) {
                    return pair.node;
                }
            }
        }

        return null;
    }

    ///////////////////////item list ////////////////////////////////////////////////////////////////

    public String[] makeItemList() {

        // Texts of visible nodes in list order; entry i names the node tryToSelectNodeByIndex(i)
        // returns.
        ArrayList<String> pointList = new ArrayList<String>();

        for (AuthNode node : this) {

            if (!node.isHidden()){
                pointList.add(node.getText());
            }
        }

        String[] items = new String [pointList.size()];

        for (int i = 0; i < pointList.size(); i++) {
            items[i] = pointList.get(i);
        }

        return items;
    }

    /**
     * Counts visible nodes only: with [A, hidden B, C], id 1 returns C; a negative or too large id
     * returns null.
     */
    public AuthNode tryToSelectNodeByIndex(int id){
        int i = 0;
        for (AuthNode node : this) {
            if (node.isHidden()) {
                continue;
            }
            if (i == id){
                return node;
            }
            i++;
        }
        return null;
    }
}
