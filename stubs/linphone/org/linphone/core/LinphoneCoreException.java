// Stand-in for the Linphone SDK class org.linphone.core.LinphoneCoreException.
package org.linphone.core;

public class LinphoneCoreException extends Exception {
    LinphoneCoreException(String message) {
        super(message);
    }
}
