// Stand-in for the Linphone SDK interface org.linphone.core.LinphoneAddress.
package org.linphone.core;

/**
 * A SIP address: optional display name, user part, host, port and parameters.
 */
public interface LinphoneAddress {
    /** The user part with %XX escapes decoded, or "" when the address has no user part. */
    String getClearUserName();
    String getUserName();
    String getDisplayName();
    void setDisplayName(String name);
    /** Parses back to an equal address through LinphoneCoreFactory.createLinphoneAddress. */
    String asString();
}
