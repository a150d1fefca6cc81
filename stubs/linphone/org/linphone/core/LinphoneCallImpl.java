// Stand-in for the Linphone SDK's call implementation: one call's states, parameters and log.
package org.linphone.core;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;

import org.linphone.core.LinphoneCallLog.CallReason;
import org.linphone.core.LinphoneCallLog.CallStatus;

/**
 * A call moves one queued state per LinphoneCoreImpl.iterate(). The far end is part of the call: it
 * answers an outgoing call after a ring, offers or accepts video as asked, and echoes fmtp.
 */
class LinphoneCallImpl implements LinphoneCall {
    /** The stand-in's link loses nothing, so streams report the top of the 0..5 quality scale. */
    private static final float LINK_QUALITY = 5f;
    /**
     * A fixed rate where the real engine reports the frame rate it measures on the received video.
     */
    private static final float VIDEO_FRAMERATE = 15f;

    private final LinphoneCoreImpl mCore;
    private final CallDirection mDirection;
    private final LinphoneAddress mRemote;
    private final Log mLog;
    private final Params mLocalParams;
    private final Params mRemoteParams;
    private final LinkedList<State> mSteps = new LinkedList<State>();
    private final StringBuilder mDtmfs = new StringBuilder();
    private State mState = State.Idle;
    private boolean mAccepted;
    private boolean mConnected;
    private boolean mEnded;
    private boolean mCameraEnabled = true;
    boolean mMicMuted;
    private long mRingStart;
    private long mConnectedAt;
    private long mEndedAt;

    LinphoneCallImpl(LinphoneCoreImpl core, CallDirection direction, LinphoneAddress local, LinphoneAddress remote,
                     Params localParams, boolean remoteVideo) {
        mCore = core;
        mDirection = direction;
        mRemote = remote;
        mLocalParams = localParams;
        mRemoteParams = new Params(remoteVideo, true);
        boolean out = direction == CallDirection.Outgoing;
        mLog = new Log(out ? local : remote, out ? remote : local, direction, localParams.mTracked);
    }

    void then(State... states) {
        mSteps.addAll(Arrays.asList(states));
    }

    /** True when nothing is queued and the call rests in the given state. */
    boolean settledIn(State state) {
        return !mEnded && mSteps.isEmpty() && mState == state;
    }

    boolean isEnded() {
        return mEnded;
    }

    /** An incoming call not yet accepted and not ended. */
    boolean isRinging() {
        return mDirection == CallDirection.Incoming && !mAccepted && !mEnded;
    }

    void accept(Params params) {
        mAccepted = true;
        mLocalParams.mVideo = params.mVideo;
        then(State.Connected, State.StreamsRunning);
    }

    void setVideo(boolean video) {
        mLocalParams.mVideo = video;
    }

    void sendDtmf(char digit) {
        mDtmfs.append(digit);
    }

    /** The next state to report at time now (ms of uptime), or null when nothing changes. */
    State step(long now) {
        if (mSteps.isEmpty() && mState == State.OutgoingRinging && now - mRingStart >= LinphoneCoreImpl.ANSWER_AFTER_MS) {
            then(State.Connected, State.StreamsRunning);
        } else if (mSteps.isEmpty() && mState == State.IncomingReceived && now - mRingStart >= LinphoneCoreImpl.RING_OUT_AFTER_MS) {
            end(CallStatus.Missed, CallReason.NotAnswered, now);
        }
        if (mSteps.peek() == State.CallReleased && now - mEndedAt < LinphoneCoreImpl.RELEASE_AFTER_MS) {
            return null;
        }
        State next = mSteps.poll();
        if (next == State.OutgoingRinging || next == State.IncomingReceived) {
            mRingStart = now;
        } else if (next == State.Connected) {
            mConnected = true;
            mConnectedAt = now;
        }
        if (next != null) {
            mState = next;
        }
        return next;
    }

    /** Ends the call as the user's side does: answered calls succeed, others are declined or aborted. */
    void terminate(long now) {
        end(mConnected ? CallStatus.Success : mDirection == CallDirection.Incoming ? CallStatus.Declined : CallStatus.Aborted,
                CallReason.None, now);
    }

    void end(CallStatus status, CallReason reason, long now) {
        if (mEnded) {
            return;
        }
        mEnded = true;
        mEndedAt = now;
        mSteps.clear();
        then(State.CallEnd, State.CallReleased);
        mLog.mStatus = status;
        mLog.mReason = reason;
        mLog.mDuration = mConnected ? (int) ((now - mConnectedAt) / 1000) : 0;
    }

    private boolean videoRunning() {
        return mConnected && !mEnded && mLocalParams.mVideo && mRemoteParams.mVideo && mCore.usedVideoCodec() != null;
    }

    private boolean streaming() {
        return mState == State.StreamsRunning && !mEnded;
    }

    @Override
    public LinphoneCallLog getCallLog() {
        return mLog;
    }

    @Override
    public String getRemoteContact() {
        return mRemote.asString();
    }

    @Override
    public LinphoneAddress getRemoteAddress() {
        return mRemote;
    }

    @Override
    public CallDirection getDirection() {
        return mDirection;
    }

    /** Before the call connects: what this side asks for; after: what both sides run. */
    @Override
    public LinphoneCallParams getCurrentParamsCopy() {
        Params current = new Params(mConnected ? videoRunning() : mLocalParams.mVideo, mLocalParams.mTracked);
        if (videoRunning()) {
            current.mUsedVideoCodec = mCore.usedVideoCodec();
            current.mReceivedVideoSize = mCore.receivedVideoSize();
        }
        return current;
    }

    @Override
    public LinphoneCallParams getRemoteParams() {
        return mRemoteParams;
    }

    @Override
    public boolean cameraEnabled() {
        return mCameraEnabled;
    }

    /**
     * The flag is only stored and read back, and no camera is driven, whereas the real call stops
     * or resumes sending camera images.
     */
    @Override
    public void enableCamera(boolean enabled) {
        mCameraEnabled = enabled;
    }

    @Override
    public void zoomVideo(float factor, float cx, float cy) {
        // nothing is rendered
    }

    @Override
    public float getCurrentQuality() {
        return streaming() ? LINK_QUALITY : -1;
    }

    /**
     * This returns the current quality, not an average over the call's life as the real engine
     * computes it.
     */
    @Override
    public float getAverageQuality() {
        return getCurrentQuality();
    }

    @Override
    public float getAudioSmaQuality() {
        return getCurrentQuality();
    }

    @Override
    public float getVideoSmaQuality() {
        return streaming() && videoRunning() ? LINK_QUALITY : -1;
    }

    @Override
    public float getReceivedVideoFramerate() {
        return streaming() && videoRunning() ? VIDEO_FRAMERATE : 0;
    }

    @Override
    public String toString() {
        return "LinphoneCall{" + mLog.mCallId + ", " + mDirection + ", " + mRemote.asString() + ", " + mState
                + ", dtmf=" + mDtmfs + "}";
    }

    /** Call parameters; the core hands out copies. */
    static class Params implements LinphoneCallParams {
        boolean mVideo;
        boolean mTracked;
        PayloadType mUsedVideoCodec;
        VideoSize mReceivedVideoSize = new VideoSize(0, 0);

        Params(boolean video, boolean tracked) {
            mVideo = video;
            mTracked = tracked;
        }

        @Override
        public boolean getVideoEnabled() {
            return mVideo;
        }

        @Override
        public void setVideoEnabled(boolean enabled) {
            mVideo = enabled;
        }

        @Override
        public void setTracked(boolean tracked) {
            mTracked = tracked;
        }

        @Override
        public PayloadType getUsedVideoCodec() {
            return mUsedVideoCodec;
        }

        @Override
        public VideoSize getReceivedVideoSize() {
            return mReceivedVideoSize;
        }
    }

    /** The call's log; status, reason and duration are final once the call has ended. */
    static class Log implements LinphoneCallLog {
        private final LinphoneAddress mFrom;
        private final LinphoneAddress mTo;
        private final CallDirection mDirection;
        private final boolean mTracked;
        private final long mTimestamp = System.currentTimeMillis();
        private final String mCallId = UUID.randomUUID().toString();
        private CallStatus mStatus = CallStatus.Aborted;
        private CallReason mReason = CallReason.None;
        private int mDuration;
        private boolean mNewEntry;
        private boolean mSeen;

        Log(LinphoneAddress from, LinphoneAddress to, CallDirection direction, boolean tracked) {
            mFrom = from;
            mTo = to;
            mDirection = direction;
            mTracked = tracked;
        }

        @Override
        public LinphoneAddress getFrom() {
            return mFrom;
        }

        @Override
        public LinphoneAddress getTo() {
            return mTo;
        }

        @Override
        public CallDirection getDirection() {
            return mDirection;
        }

        @Override
        public CallStatus getStatus() {
            return mStatus;
        }

        @Override
        public boolean getTracked() {
            return mTracked;
        }

        @Override
        public String getStartDate() {
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US).format(new Date(mTimestamp));
        }

        @Override
        public long getTimestamp() {
            return mTimestamp;
        }

        @Override
        public int getCallDuration() {
            return mDuration;
        }

        @Override
        public String getCallId() {
            return mCallId;
        }

        @Override
        public CallReason getReason() {
            return mReason;
        }

        @Override
        public boolean isNewEntry() {
            return mNewEntry;
        }

        @Override
        public void setIsNewEntry(boolean isNewEntry) {
            mNewEntry = isNewEntry;
        }

        @Override
        public boolean isSeen() {
            return mSeen;
        }

        @Override
        public void setSeen(boolean seen) {
            mSeen = seen;
        }
    }
}
