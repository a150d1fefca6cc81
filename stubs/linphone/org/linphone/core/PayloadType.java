// Stand-in for the Linphone SDK interface org.linphone.core.PayloadType.
package org.linphone.core;

/**
 * A codec of the core. Whether it is enabled is kept by the core (LinphoneCore.enablePayloadType).
 */
public interface PayloadType {
    String getMime();
    void setRecvFmtp(String fmtp);
    String getRecvFmtp();
    /** The fmtp the far end answered with; the stand-in's far end mirrors the offered one. */
    String getSendFmtp();
}
