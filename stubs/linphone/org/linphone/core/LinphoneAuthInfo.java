// Stand-in for the Linphone SDK interface org.linphone.core.LinphoneAuthInfo.
package org.linphone.core;

public interface LinphoneAuthInfo {
    String getUsername();
    String getUserId();
    String getPassword();
}
