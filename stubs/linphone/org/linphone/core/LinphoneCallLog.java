// Stand-in for the Linphone SDK interface org.linphone.core.LinphoneCallLog.
package org.linphone.core;

public interface LinphoneCallLog {
    enum CallStatus {
        Success(0), Aborted(1), Missed(2), Declined(3);

        private final int mValue;

        CallStatus(int value) {
            mValue = value;
        }

        public int toInt() {
            return mValue;
        }

        public static CallStatus fromInt(int value) {
            for (CallStatus status : values()) {
                if (status.mValue == value) {
                    return status;
                }
            }
            return Aborted;
        }
    }

    enum CallReason {
        None(0), NotAnswered(1);

        private final int mValue;

        CallReason(int value) {
            mValue = value;
        }

        public int toInt() {
            return mValue;
        }

        public static CallReason fromInt(int value) {
            return value == NotAnswered.mValue ? NotAnswered : None;
        }
    }

    LinphoneAddress getFrom();
    LinphoneAddress getTo();
    CallDirection getDirection();
    CallStatus getStatus();
    boolean getTracked();
    /** Start in the form "EEE MMM dd HH:mm:ss yyyy" (US locale, default time zone). */
    String getStartDate();
    /** Start, ms since the epoch. */
    long getTimestamp();
    /** Seconds from Connected to the end, 0 for a call that never connected. */
    int getCallDuration();
    String getCallId();
    CallReason getReason();
    boolean isNewEntry();
    void setIsNewEntry(boolean isNewEntry);
    boolean isSeen();
    void setSeen(boolean seen);
}
