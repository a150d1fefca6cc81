// Stand-in for the Linphone SDK class org.linphone.core.OnlineStatus.
package org.linphone.core;

public enum OnlineStatus {
    Online
}
