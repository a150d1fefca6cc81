// Stand-in for the Linphone SDK interface org.linphone.core.LinphoneCoreListener.
package org.linphone.core;

/**
 * Everything the core reports, always from inside LinphoneCore.iterate().
 */
public interface LinphoneCoreListener {
    void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);
    void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, boolean ok, String message);
    /** Called once for every finished call, right after its CallEnd state. */
    void newCallLog(LinphoneCore lc, LinphoneCallLog log);
}
