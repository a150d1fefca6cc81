/*
 * Bundles one or more Linphone call records into a single LinphoneCallLog entry, or stands for a
 * non-call history item. Calls are held in log, and index 0 is the representative that every
 * LinphoneCallLog getter reads; when log is empty or isCall is false they fall back to defaults or
 * to values set from outside, such as mTime and mIncoming. addCall inserts at the front by default
 * and records the remote number of the added call, which findCall compares against. Missed counts
 * come either from an externally set counter or from the calls' seen and missed state.
 */
package ru.beldavo.rtuprototype.core.misc;

import android.net.Uri;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLog;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;

public class CustomCallLog implements LinphoneCallLog, Comparable<CustomCallLog> {

    /**
     * Sorts newest first by delegating to compareTo.
     */
    public static final Comparator<CustomCallLog> DESCENDING_COMPARATOR = new Comparator<CustomCallLog>() {
        public int compare(CustomCallLog o1, CustomCallLog o2) {
            return o1.compareTo(o2);
        }
    };

    private String mNumber = "";
    private String lookup = "";
    private Uri image = null;
    private String infoString = "";
    private boolean isCall = true;
    private String mDescription = "";


    private String mRemoteId = "";
    /**
     * Timestamp reported when no call is held or isCall is false.
     */
    private Long mTime = new Long(0);
    private Uri mThumbnail = null;
    private boolean mSeen = false;
    /**
     * Missed count set from outside; while nonzero it overrides the count from calls, and setSeen
     * resets it to 0.
     */
    private int callAndMessagesCount = 0;
    /**
     * Direction reported only while log is empty.
     */
    private CallDirection mIncoming = CallDirection.Incoming;

    /**
     * Returns the live list, so changes made through it affect this entry directly without
     * updating mNumber.
     */
    public LinkedList<LinphoneCallLog> getLogs() {
        return log;
    }

    LinkedList<LinphoneCallLog> log = new LinkedList<>();

    private boolean mIsNewEntry = false;

    /**
     * Each call goes through addCall(call), which inserts at index 0, so the last list element
     * ends up first and decides the stored number.
     */
    public static CustomCallLog createFromList(List<LinphoneCallLog> list) {
        CustomCallLog customCallLog = new CustomCallLog();
        for (LinphoneCallLog log : list) {
            customCallLog.addCall(log);
        }
        return customCallLog;
    }

    /**
     * 0 means outgoing; any other value means incoming.
     */
    public void setmIncoming(int direction) {
        this.mIncoming = direction == 0 ? CallDirection.Outgoing : CallDirection.Incoming;
    }

    public void addCall(LinphoneCallLog call) {
        addCall(0, call);
    }

    /**
     * LinkedList.add throws when position exceeds the size. mNumber takes the new call's remote
     * number: To for a non-missed outgoing call, From for a missed or incoming one, empty
     * otherwise; so it follows the most recently added call, not the one at index 0.
     */
    public void addCall(int position, LinphoneCallLog call) {
        String number = "";
        if (!Utils.isMissed(call) && call.getDirection() != CallDirection.Incoming) {
            if (call.getDirection() == CallDirection.Outgoing) {
                number = call.getTo().getClearUserName();
            }
        } else {
            number = call.getFrom().getClearUserName();
        }
        mNumber = number;
        log.add(position, call);
    }

    public String getLookup() {
        return lookup;
    }

    public void setLookup(String lookup){
        this.lookup = lookup;
    }

    /**
     * Returns null for an index past the end instead of throwing.
     */
    public LinphoneCallLog getCall(int index) {
        return !log.isEmpty() && log.size() >= index + 1 ? log.get(index) : null;
    }

    /**
     * Derives the call's number by the same rule as addCall and compares it with mNumber, so it
     * tells whether the call is for this entry's number, not whether it is held here; always false
     * on an empty entry.
     */
    public boolean findCall(LinphoneCallLog call) {
        boolean found = false;
        if (!log.isEmpty()) {

            String numberNew = "";

            if (!Utils.isMissed(call) && call.getDirection() != CallDirection.Incoming) {
                if (call.getDirection() == CallDirection.Outgoing) {
                    numberNew = call.getTo().getClearUserName();
                } else {
                    RtuLog.d("findCall cannot find number");
                }
            } else {
                numberNew = call.getFrom().getClearUserName();
            }

            if (mNumber.equals(numberNew))
                found = true;
        }
        return found;
    }

    /**
     * The counter drops only when the call was actually held and is incoming with status Missed.
     */
    public void removeCall(LinphoneCallLog call) {
        if (log.remove(call)) {
            if (call.getDirection().equals(CallDirection.Incoming)) {
                if (call.getStatus().equals(CallStatus.Missed)) {
                    callAndMessagesCount--;
                }
            }
        }
    }

    public int getCallsCount() {
        return log.isEmpty() ? 0 : log.size();
    }

    public void setCallAndMessagesCount(int i){
        callAndMessagesCount = i;
    }



    /**
     * Uses the first call's direction: From for incoming, To otherwise; empty when no call is
     * held, since getDirection then falls back to mIncoming and getFrom or getTo return null.
     */
    public String getRemoteClearUserName() {
        return getDirection() == CallDirection.Incoming ? (getFrom() == null ? "" : getFrom().getClearUserName()) : (getTo() == null ? "" : getTo().getClearUserName());
    }

    @Override
    public LinphoneAddress getFrom() {
        return !log.isEmpty() ? log.get(0).getFrom() : null;
    }

    @Override
    public LinphoneAddress getTo() {
        return !log.isEmpty() ? log.get(0).getTo() : null;
    }

    public LinphoneAddress getLinphoneAddress() {
        return getDirection() == CallDirection.Incoming ? getFrom() : getTo();
    }

    @Override
    public CallDirection getDirection() {
        return !log.isEmpty() ? log.get(0).getDirection() : mIncoming;
    }

    @Override
    public CallStatus getStatus() {
        return !log.isEmpty() ? log.get(0).getStatus() : null;
    }

    @Override
    public boolean getTracked() {
        return true;
    }

    @Override
    public String getStartDate() {
        return !log.isEmpty() ? log.get(0).getStartDate() : null;
    }

    /**
     * Message entries (isCall false) use mTime even when calls are held; compareTo and the
     * ordering in CombinedCallLog depend on this value.
     */
    @Override
    public long getTimestamp() {
        return !log.isEmpty() && isCall ? log.get(0).getTimestamp() : mTime;
    }

    @Override
    public int getCallDuration() {
        return !log.isEmpty() ? log.get(0).getCallDuration() : 0;
    }

    @Override
    public String getCallId() {
        return !log.isEmpty() ? log.get(0).getCallId() : "0";
    }

    @Override
    public CallReason getReason() {
        return !log.isEmpty() ? log.get(0).getReason() : CallReason.None;
    }

    public boolean isEmpty() {
        return log.isEmpty();
    }

    /**
     * Example: counter at 0 and three calls, two missed and one of those seen, gives 1.
     */
    public int getMissedCount() {
        int i;
        if (callAndMessagesCount != 0 ) {
            i = callAndMessagesCount;
        } else if (!log.isEmpty()) {
            i = 0;
            for (LinphoneCallLog callLog : log) {
                if (!callLog.isSeen() && Utils.isMissed(callLog)) {
                    i++;
                }
            }
        } else {
            i = 0;
        }
        return i;
    }

    public List<LinphoneCallLog> getCalls() {
        return log;
    }

    /**
     * With calls held, recomputes the flag as true if any call is a new entry, overwriting what
     * the setters stored; with none, returns the stored flag.
     */
    @Override
    public boolean isNewEntry() {
        if (!log.isEmpty()) {
            mIsNewEntry = false;
            for (int i = 0; i < log.size(); i++) {
                LinphoneCallLog callLog = log.get(i);
                if (callLog.isNewEntry()) {
                    mIsNewEntry = true;
                    break;
                }
            }
        }
        return mIsNewEntry;
    }

    public String getmRemoteId() {
        return mRemoteId;
    }

    public Uri getmThumbnail() {
        return mThumbnail;
    }

    public boolean ismIsNewEntry() {
        return mIsNewEntry;
    }

    public void setmRemoteId(String mRemoteId) {
        this.mRemoteId = mRemoteId;
    }

    public void setmTime(Long mTime) {
        this.mTime = mTime;
    }

    public void setmThumbnail(Uri mThumbnail) {
        this.mThumbnail = mThumbnail;
    }

    public void setmIsNewEntry(boolean mIsNewEntry) {
        this.mIsNewEntry = mIsNewEntry;
    }

    public String getDescription() {
        return this.mDescription;
    }

    public boolean isCall() {
        return this.isCall;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public void setIsCall(boolean isCall) {
        this.isCall = isCall;
    }

    @Override
    public void setIsNewEntry(boolean isNewEntry){
        this.mIsNewEntry = isNewEntry;
    }

    /**
     * Example: "sip:1001@host" gives "1001", the text after "sip:" up to the next "@"; without an
     * "@" the rest after "sip:" is kept, and a value without "sip:" is returned whole.
     */
    public String getMessageClearNumber() {
        String s = mRemoteId;
        if (s.contains("sip:")) {
            int start = s.indexOf("sip:") + 4;
            int end = s.indexOf("@", start);
            s = s.substring(start, end < 0 ? s.length() : end);
        }
        return s;
    }

    /**
     * Resetting the counter makes getMissedCount count unseen missed calls again; every held call
     * is marked too.
     */
    @Override
    public void setSeen(boolean isSeen) {
        callAndMessagesCount = 0;
        if (!log.isEmpty()) {
            for (LinphoneCallLog call : log) {
                call.setSeen(isSeen);
            }
        }
        mSeen = isSeen;
    }

    @Override
    public boolean isSeen() {
        return mSeen;
    }

    /**
     * Negative when this entry is newer, so ascending sorts put the newest first.
     */
    @Override
    public int compareTo(CustomCallLog customCallLog) {
        return (this.getTimestamp() > customCallLog.getTimestamp()) ? -1 : (customCallLog.getTimestamp() > this.getTimestamp()) ? 1 : 0;
    }

    public Uri getImage() {
        return image;
    }

    public void setImage(Uri image) {
        this.image = image;
    }

    public String getInfoString() {
        return infoString;
    }

    public void setInfoString(String infoString) {
        this.infoString = infoString;
    }
}
