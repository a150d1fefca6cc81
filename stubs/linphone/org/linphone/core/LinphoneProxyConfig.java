// Stand-in for the Linphone SDK interface org.linphone.core.LinphoneProxyConfig.
package org.linphone.core;

public interface LinphoneProxyConfig {
    String getIdentity();
    String getProxy();
    void setExpires(int seconds);
    void enableRegister(boolean enable);
}
