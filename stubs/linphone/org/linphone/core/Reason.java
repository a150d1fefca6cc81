// Stand-in for the Linphone SDK class org.linphone.core.Reason.
package org.linphone.core;

public enum Reason {
    Busy
}
