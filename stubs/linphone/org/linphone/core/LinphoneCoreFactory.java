// Stand-in for the Linphone SDK class org.linphone.core.LinphoneCoreFactory.
package org.linphone.core;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Makes the core and the objects handed to it.
 * <p>
 * The network's side. No network stands behind this stand-in, so another party calling this
 * device enters through one static entry:
 * <pre>
 *     LinphoneCall call = LinphoneCoreFactory.simulateIncomingCall("sip:200@localhost", false);
 * </pre>
 * It hands a call from that SIP address (with or without video offered) to the running core, the
 * last one created and not destroyed (null is returned when there is none, when the core was
 * told the network is unreachable, or when it already has its maximum of calls, setMaxCalls, and
 * refuses the call as busy). The core reports
 * IncomingReceived on its next iterate(); the call rings until it is accepted, declined or ended,
 * or for 30 s (LinphoneCoreImpl.RING_OUT_AFTER_MS), after which it ends as Missed. The far end of
 * an outgoing call answers after 3 s of OutgoingRinging (LinphoneCoreImpl.ANSWER_AFTER_MS) and
 * never hangs up by itself. An ended call (CallEnd) is released (CallReleased) 5 s later
 * (LinphoneCoreImpl.RELEASE_AFTER_MS). These times run on android.os.SystemClock.uptimeMillis(),
 * checked on each iterate().
 */
public abstract class LinphoneCoreFactory {
    private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory() {
    };
    private static volatile LinphoneCoreImpl sCore;
    private static volatile String sLogFile;

    public static LinphoneCoreFactory instance() {
        return INSTANCE;
    }

    /** The network's side: another party calls this device. */
    public static LinphoneCall simulateIncomingCall(String from, boolean video) {
        LinphoneAddressImpl address;
        try {
            address = LinphoneAddressImpl.parse(from);
        } catch (LinphoneCoreException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        LinphoneCoreImpl core = sCore;
        return core != null ? core.receiveCall(address, video) : null;
    }

    /** The configuration files are not read: the core starts from its defaults. */
    public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, String userConfigPath, String factoryConfigPath,
                                           Object userData, Object context) {
        LinphoneCoreImpl core = new LinphoneCoreImpl(listener);
        sCore = core;
        return core;
    }

    static void destroyed(LinphoneCoreImpl core) {
        if (sCore == core) {
            sCore = null;
        }
    }

    public LinphoneAuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new LinphoneCoreImpl.AuthInfo(username, userid, passwd);
    }

    public LinphoneAddress createLinphoneAddress(String uri) throws LinphoneCoreException {
        return LinphoneAddressImpl.parse(uri);
    }

    /** With enable, the core appends a line per registration, call state and DTMF to the file. */
    public void setDebugModeWithFile(boolean enable, String path) {
        sLogFile = enable ? path : null;
    }

    static void log(String line) {
        String file = sLogFile;
        if (file == null) {
            return;
        }
        try {
            FileWriter writer = new FileWriter(file, true);
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + line + "\n");
            writer.close();
        } catch (IOException e) {
            // a log that cannot be written is skipped, like the real engine does
        }
    }
}
