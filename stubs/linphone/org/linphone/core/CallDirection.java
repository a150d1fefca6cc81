// Stand-in for the Linphone SDK class org.linphone.core.CallDirection.
package org.linphone.core;

/**
 * Direction of a call. The text form is what the call log database stores.
 */
public enum CallDirection {
    Incoming("CallIncoming"),
    Outgoing("CallOutgoing");

    private final String mText;

    CallDirection(String text) {
        mText = text;
    }

    @Override
    public String toString() {
        return mText;
    }
}
