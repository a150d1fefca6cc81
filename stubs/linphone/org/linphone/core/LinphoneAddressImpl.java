// Stand-in for the Linphone SDK's address implementation: parses and prints SIP addresses.
package org.linphone.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * [["display name"] <]sip[s]:[user@]host[:port][;param[=value]...][>], user and params as in RFC 3261
 * (no password, no headers).
 */
class LinphoneAddressImpl implements LinphoneAddress {
    private static final Pattern NAMED = Pattern.compile("\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^<\"]*?))\\s*<([^>]*)>\\s*");
    private static final Pattern URI = Pattern.compile("(sips?):(?:([A-Za-z0-9\\-_.!~*'()&=+$,;?/%]+)@)?"
            + "([A-Za-z0-9](?:[A-Za-z0-9\\-.]*[A-Za-z0-9])?|\\[[0-9A-Fa-f:.]+\\])(?::([0-9]{1,5}))?"
            + "((?:;[A-Za-z0-9\\-_.!~*'()%]+(?:=[A-Za-z0-9\\-_.!~*'()%\\[\\]/:&+$]+)?)*)", Pattern.CASE_INSENSITIVE);

    private final String mScheme;
    private final String mUser;
    private final String mHost;
    private final String mPort;
    private final String mParams;
    private String mDisplayName;

    private LinphoneAddressImpl(Matcher uri, String displayName) {
        mScheme = uri.group(1).toLowerCase();
        mUser = uri.group(2);
        mHost = uri.group(3);
        mPort = uri.group(4);
        mParams = uri.group(5);
        mDisplayName = displayName;
    }

    /** A plain sip:user@host address. */
    LinphoneAddressImpl(String user, String host) {
        mScheme = "sip";
        mUser = user;
        mHost = host;
        mPort = null;
        mParams = "";
    }

    static LinphoneAddressImpl parse(String text) throws LinphoneCoreException {
        if (text == null) {
            throw new LinphoneCoreException("Cannot parse a null SIP address");
        }
        String uri = text.trim();
        String displayName = null;
        Matcher named = NAMED.matcher(text);
        if (named.matches()) {
            uri = named.group(3).trim();
            displayName = named.group(1) != null ? named.group(1).replaceAll("\\\\(.)", "$1") : named.group(2);
            if (displayName.isEmpty()) {
                displayName = null;
            }
        }
        Matcher m = URI.matcher(uri);
        if (!m.matches() || (m.group(4) != null && Integer.parseInt(m.group(4)) > 65535)) {
            throw new LinphoneCoreException("Malformed SIP address: " + text);
        }
        return new LinphoneAddressImpl(m, displayName);
    }

    String getHost() {
        return mHost;
    }

    @Override
    public String getClearUserName() {
        if (mUser == null) {
            return "";
        }
        StringBuilder clear = new StringBuilder();
        for (int i = 0; i < mUser.length(); i++) {
            char c = mUser.charAt(i);
            if (c == '%' && i + 2 < mUser.length() && isHex(mUser.charAt(i + 1)) && isHex(mUser.charAt(i + 2))) {
                clear.append((char) Integer.parseInt(mUser.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                clear.append(c);
            }
        }
        return clear.toString();
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    @Override
    public String getUserName() {
        return mUser;
    }

    @Override
    public String getDisplayName() {
        return mDisplayName;
    }

    @Override
    public void setDisplayName(String name) {
        mDisplayName = name;
    }

    @Override
    public String asString() {
        String uri = mScheme + ":" + (mUser != null ? mUser + "@" : "") + mHost + (mPort != null ? ":" + mPort : "") + mParams;
        if (mDisplayName == null || mDisplayName.isEmpty()) {
            return uri;
        }
        return "\"" + mDisplayName.replace("\\", "\\\\").replace("\"", "\\\"") + "\" <" + uri + ">";
    }

    @Override
    public String toString() {
        return asString();
    }
}
