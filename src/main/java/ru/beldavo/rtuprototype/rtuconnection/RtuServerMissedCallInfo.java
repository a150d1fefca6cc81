/*
 * Turns the server's answer listing missed calls into objects the call log can keep next to local
 * calls. parse stops on a refused answer, then walks every missed_call element and fills each new
 * object's fields directly. The getters serve those fields as parsed. Direction, status and reason
 * are fixed, and the from and to addresses are rebuilt from the stored numbers on every call. Only
 * the new-entry and seen flags change after parsing.
 */
package ru.beldavo.rtuprototype.rtuconnection;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A call that the server recorded as missed while this terminal was not reachable. It is a
 * LinphoneCallLog (incoming, missed, not answered), so the call log stores it like a local one.
 * The GetMissedCalls answer lists them as
 * missed_call{guid, call_id, number, to, timestamp (ms), duration (s)} inside command.
 */
public class RtuServerMissedCallInfo implements LinphoneCallLog {

    private String mGuid;
    private String mCallId;
    private String mNumber;
    private String mTo;
    /**
     * Milliseconds since the epoch, as getStartDate passes it straight to Date.
     */
    private long mTimestamp;
    private int mCallDuration;
    /**
     * Starts true, so a freshly parsed call counts as new until the call log clears it through
     * setIsNewEntry.
     */
    private boolean mIsNewEntry = true;
    private boolean mIsSeen = false;

    /**
     * A result other than "true" is a refusal; a missing field or a bad number fails the parse.
     */
    public static ArrayList<RtuServerMissedCallInfo> parse(String response)
            throws RtuParserErrorException, RtuCommandErrorException {
        RtuCommandParser parser = new RtuCommandParser(response);
        // Runs before any element is read, so a refusal surfaces as RtuCommandErrorException
        // rather than being read as a list.
        parser.throwIfRefused();

        ArrayList<RtuServerMissedCallInfo> calls = new ArrayList<RtuServerMissedCallInfo>();
        // getElementsByTagName searches every descendant, so missed_call elements are found at any
        // depth below the command element. If there are none, the result is an empty list, not an
        // error.
        NodeList list = parser.getElement().getElementsByTagName("missed_call");
        for (int i = 0; i < list.getLength(); i++) {
            Element element = (Element) list.item(i);
            RtuServerMissedCallInfo call = new RtuServerMissedCallInfo();
            call.mGuid = parser.getValueForTagOrThrow(element, "guid");
            call.mCallId = parser.getValueForTagOrThrow(element, "call_id");
            call.mNumber = parser.getValueForTagOrThrow(element, "number");
            call.mTo = parser.getValueForTagOrThrow(element, "to");
            // Only the two number conversions are wrapped. A non-numeric value such as "12s"
            // becomes a parse error that carries the whole response, and the calls gathered so far
            // are dropped.
            try {
                call.mTimestamp = Long.parseLong(parser.getValueForTagOrThrow(element, "timestamp"));
                // The duration must fit an int. "3000000000" overflows, fails with
                // NumberFormatException and ends the parse like any other bad number.
                call.mCallDuration = Integer.parseInt(parser.getValueForTagOrThrow(element, "duration"));
            } catch (NumberFormatException e) {
                throw new RtuParserErrorException(response, "bad missed call time: " + e.getMessage());
            }
            calls.add(call);
        }
        return calls;
    }

    /**
     * Prefixes "sip:", so "1001" becomes "sip:1001". If the factory rejects the text, the
     * LinphoneCoreException is swallowed and null comes back, so getFrom and getTo can return
     * null.
     */
    private static LinphoneAddress address(String number) {
        try {
            return LinphoneCoreFactory.instance().createLinphoneAddress("sip:" + number);
        } catch (LinphoneCoreException e) {
            return null;
        }
    }

    public String getGuid() {
        return mGuid;
    }

    public String getNumber() {
        return mNumber;
    }

    @Override
    public String getCallId() {
        return mCallId;
    }

    @Override
    public long getTimestamp() {
        return mTimestamp;
    }

    @Override
    public int getCallDuration() {
        return mCallDuration;
    }

    @Override
    public LinphoneAddress getFrom() {
        // A new address object is built on each call; nothing is cached.
        return address(mNumber);
    }

    @Override
    public LinphoneAddress getTo() {
        return address(mTo);
    }

    @Override
    public CallDirection getDirection() {
        return CallDirection.Incoming;
    }

    @Override
    public CallStatus getStatus() {
        return CallStatus.Missed;
    }

    @Override
    public CallReason getReason() {
        return CallReason.NotAnswered;
    }

    @Override
    public boolean getTracked() {
        return false;
    }

    @Override
    public String getStartDate() {
        // Formatted anew on each call, in the default locale's date-time style.
        return DateFormat.getDateTimeInstance().format(new Date(mTimestamp));
    }

    @Override
    public boolean isNewEntry() {
        return mIsNewEntry;
    }

    @Override
    public void setIsNewEntry(boolean isNewEntry) {
        mIsNewEntry = isNewEntry;
    }

    @Override
    public boolean isSeen() {
        return mIsSeen;
    }

    @Override
    public void setSeen(boolean seen) {
        mIsSeen = seen;
    }
}
