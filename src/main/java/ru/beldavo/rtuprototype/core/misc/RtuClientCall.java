/*
 * Tracks one softphone call for the app. update() receives each LinphoneCall state change and
 * stores the call. From that state it drives the wake lock, the hold flag, a once-per-call speaker
 * choice and the video quality level, then snapshots remote identity and video flags for the
 * getters. Accept, decline and end are posted to the SoftphoneManager handler, while mute,
 * speaker, pause, resume and DTMF go straight to the core, audio manager or connection. Quality is
 * a level from 0 to 3 that increaseQuality() and decreaseQuality() move, push into the
 * connection's video config and fmtp level, and may follow with a call update.
 */
package ru.beldavo.rtuprototype.core.misc;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCall;

import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.CustomAudioManager;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

public class RtuClientCall {
    private final SoftphoneManager mSoftphoneManager;
    private final Handler mHandler;

    /**
     * Stamped with the wall-clock time of the last CallUpdating or CallUpdatedByRemote state; the
     * full branch of updateCall(boolean) waits until more than 25000 ms have passed since it.
     */
    private long mLastCallUpdateTime;
    private LinphoneCall mCall;
    /**
     * Starts as Idle and is written by update() and setOutgoingInitState(); the quality methods
     * check it before changing the level.
     */
    private LinphoneCall.State mState;

    private String mRemoteNumber;
    private String mRemoteDisplayName;

    private boolean mIsVideoOnLocalSide;
    private boolean mIsVideoOnRemoteSide;

    private boolean mIsVideoAvailable;
    /**
     * True means the call is not on hold, since isNotPaused() returns it directly; it becomes
     * false only on Paused, PausedByRemote or pauseCall().
     */
    private boolean mHoldDisabled;
    private boolean mIsTracked;
    /**
     * Read in update() when an incoming call reaches StreamsRunning or an outgoing call is at
     * OutgoingInit, to decide whether the speaker goes on.
     */
    private boolean mWithVideo;

    /**
     * Keeps the speaker choice to once per call object; update() clears it whenever a different
     * LinphoneCall is passed in.
     */
    private boolean mAutoSpeakerPerformed;

    /**
     * Kept between MIN_QUALITY_LEVEL and MAX_QUALITY_LEVEL by the increase and decrease methods,
     * and reset to the minimum when a call ends.
     */
    private int mCurrentQuality;

    private Pending mPendingCall;
    private boolean mCallEstablished;
    private PowerManager.WakeLock mWakeLock;

    /**
     * Only setPendingCall() sets it, and only a terminal state in update() clears it.
     */
    private boolean mIsInCall;

    private static final int MIN_QUALITY_LEVEL = 0;
    private static final int MAX_QUALITY_LEVEL = 3;

    public RtuClientCall(SoftphoneManager softphoneManager) {
        mSoftphoneManager = softphoneManager;
        mHandler = mSoftphoneManager.getHandler();
        mIsTracked = true;
        mHoldDisabled = true;
        mWithVideo = false;
        mAutoSpeakerPerformed = false;
        mCallEstablished = false;
        mCurrentQuality = MIN_QUALITY_LEVEL;
        mLastCallUpdateTime = 0;
        mPendingCall = null;
        mState = LinphoneCall.State.Idle;
        mIsInCall = false;
    }

    /**
     * Call this on every state change; the branches below are exclusive, and the snapshot at the
     * end runs for any state whenever a call is stored.
     */
    public void update(LinphoneCall call, LinphoneCall.State state) {
        // Reference comparison, so a new call object re-enables the automatic speaker choice even
        // if the old one never ended.
        if (mCall != call)
            mAutoSpeakerPerformed = false;
        mCall = call;
        mState = state;
        // Terminal states push quality level 0 into the connection's video config and fmtp level,
        // so a later call starts from the lowest level, and the wake lock is released.
        if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.CallReleased || state == LinphoneCall.State.Error) {
            mHoldDisabled = true;
            mCurrentQuality = MIN_QUALITY_LEVEL;
            mSoftphoneManager.getLinphoneConnection().refreshVideoConfig(mCurrentQuality);
            mSoftphoneManager.getLinphoneConnection().refreshVideoFmtpLevel(mCurrentQuality);
            mCallEstablished = false;
            mIsInCall = false;
            releaseWakeLock();
        } else if (state == LinphoneCall.State.Connected) {
            initWakeLock();
            mCallEstablished = true;
            RtuLog.i("RAISE_EVENT", " SoftphoneManager -> EVENT_CALL_LOST_CONNECTION");
            mSoftphoneManager.getEventManager().raiseNewEvent(Constants.EVENT_CALL_STREAMS_RUNNING);
        } else if (state == LinphoneCall.State.Paused || state == LinphoneCall.State.PausedByRemote) {
            // Hold follows the engine state as well as pauseCall() and resumeCall(), so a hold
            // from the remote side also shows in isNotPaused().
            mHoldDisabled = false;
        } else if (state == LinphoneCall.State.Resuming || state == LinphoneCall.State.StreamsRunning) {
            initWakeLock();
            mHoldDisabled = true;

            // Choose the speaker once per incoming call
            if (!mAutoSpeakerPerformed && state == LinphoneCall.State.StreamsRunning && call.getDirection() == CallDirection.Incoming) {
                mAutoSpeakerPerformed = true;
                // The speaker goes on only for a video call with no wired headset; for example, a
                // video call with a headset plugged in gets enableSpeaker(false).
                if (mWithVideo && !mSoftphoneManager.getCallManager().getAudioManager().isWiredHeadsetOn()) {
                    RtuLog.d("[SPEAKER] RtuClienCall.update() calls enableSpeaker(true) " + this);
                    enableSpeaker(true);
                } else {
                    RtuLog.d("[SPEAKER] RtuClienCall.update() calls enableSpeaker(false) " + this);
                    enableSpeaker(false);
                }
            }
        } else if (state == LinphoneCall.State.OutgoingInit) {
            initWakeLock();
            // Same choice as the incoming branch, made at OutgoingInit for outgoing calls, so
            // setWithVideo() has to run before this state arrives for a video call to use the
            // speaker.
            if (!mAutoSpeakerPerformed && state == LinphoneCall.State.OutgoingInit && call.getDirection() == CallDirection.Outgoing) {
                mAutoSpeakerPerformed = true;
                if (mWithVideo && !mSoftphoneManager.getCallManager().getAudioManager().isWiredHeadsetOn()) {
                    RtuLog.d("[SPEAKER] RtuClienCall.update() calls enableSpeaker(true) " + this);
                    enableSpeaker(true);
                } else {
                    RtuLog.d("[SPEAKER] RtuClienCall.update() calls enableSpeaker(false) " + this);
                    enableSpeaker(false);
                }
            }

        } else if (state == LinphoneCall.State.CallUpdating || state == LinphoneCall.State.CallUpdatedByRemote) {
            // On a call update from either side, the current level is pushed again and the time is
            // stamped for updateCall(true).
            initWakeLock();
            mSoftphoneManager.getLinphoneConnection().refreshVideoConfig(mCurrentQuality);
            mSoftphoneManager.getLinphoneConnection().refreshVideoFmtpLevel(mCurrentQuality);
            mLastCallUpdateTime = System.currentTimeMillis();
        }

        // Reads through call, the same object just stored in mCall; these fields feed the getters
        // and isVideo().
        if (mCall != null) {
            mRemoteNumber = call.getRemoteAddress().getClearUserName();
            mRemoteDisplayName = call.getRemoteAddress().getDisplayName();
            mIsVideoAvailable = mSoftphoneManager.videoAvailable();
            mIsVideoOnLocalSide = call.getCurrentParamsCopy().getVideoEnabled();
            mIsVideoOnRemoteSide = call.getRemoteParams().getVideoEnabled();
        }
    }

    public LinphoneCall getLinphoneCall() {
        return mCall;
    }

    public LinphoneCall.State getState() {
        return mState;
    }

    public void setOutgoingInitState() {
        mState = LinphoneCall.State.OutgoingInit;
    }

    public String getRemoteNumber() {
        return mRemoteNumber;
    }
    /**
     * True only when both sides have video in the snapshotted params and the manager reported
     * video available at the last update().
     */
    public boolean isVideo() {
        return isVideoOnLocalSide() && isVideoOnRemoteSide() && mIsVideoAvailable;
    }

    public boolean isVideoOnLocalSide() {
        return mIsVideoOnLocalSide;
    }

    public boolean isVideoOnRemoteSide() {
        return mIsVideoOnRemoteSide;
    }

    public String getRemoteDisplayName() {
        return mRemoteDisplayName;
    }

    public void sendDtmf(char number) {
        mSoftphoneManager.getLinphoneConnection().sendDtmf(String.valueOf(number));
    }

    public boolean isVideoStreamEnabled() {
        return mCall.cameraEnabled();
    }

    public void enableVideoStream(boolean enable) {
        mCall.enableCamera(enable);
    }

    public boolean isMicEnabled() {
        // Mute state is read from the core each time rather than cached here.
        boolean micEnabled = !mSoftphoneManager.getLC().isMicMuted();
        RtuLog.d("RtuClientCall.isMicEnabled() returned " + micEnabled);
        return micEnabled;
    }

    public void muteMic(boolean muteMic) {
        RtuLog.d("RtuClientCall.muteMic(" + muteMic + ")");
        mSoftphoneManager.getLC().muteMic(muteMic);
    }

    public boolean isSpeakerDisabled() {

        // Speaker state is read from the audio manager each time, so it also reflects changes made
        // outside this object.
        CustomAudioManager audioManager = mSoftphoneManager.getCallManager().getAudioManager();
        return !audioManager.isSpeakerphoneOn();
    }

    public void enableSpeaker(boolean enable) {
        RtuLog.d("[SPEAKER] RtuClienCall.enableSpeaker(" + enable + ") " + this);
        CustomAudioManager audioManager = mSoftphoneManager.getCallManager().getAudioManager();
        audioManager.setSpeakerphoneOn(enable);
    }

    public boolean isNotPaused() {
        return mHoldDisabled;
    }

    /**
     * The flag is set at once instead of waiting for update() to report Paused.
     */
    public void pauseCall() {
        mSoftphoneManager.getLC().pauseCall(mCall);
        mHoldDisabled = false;
    }

    public void resumeCall() {
        mSoftphoneManager.getLC().resumeCall(mCall);
        mHoldDisabled = true;
    }

    /**
     * mWithVideo is set on the calling thread before the accept is queued on the handler, so it is
     * in place for the speaker choice in update().
     */
    public void acceptAudio() {
        mWithVideo = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSoftphoneManager.getCallManager().acceptCall(false);
            }
        });
    }

    public void acceptVideo() {
        mWithVideo = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSoftphoneManager.getCallManager().acceptCall(true);
            }
        });
    }

    /**
     * Queued on the handler like the accept methods, so the call is declined only after this
     * method has returned.
     */
    public void declineCall() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                RtuLog.i("RtuClientCall: declineCall()");
                mSoftphoneManager.getCallManager().declineCall();
            }
        });
    }

    /**
     * mCall is read when endCall() is called, not when the runnable runs, so a call stored by
     * update() in between is not ended.
     */
    public void endCall() {
        final LinphoneCall call = mCall;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSoftphoneManager.getCallManager().endCall(call.getCallLog().getCallId());
            }
        });
    }

    /**
     * Playback pause and resume go straight to the core and do not touch the hold flag.
     */
    public void pausePlayBack() {
        mSoftphoneManager.getLC().pausePlayback();
    }

    public void resumeBack() {
        mSoftphoneManager.getLC().resumePlayback();
    }

    /**
     * Stored and returned only; it starts as true.
     */
    public void setTracked(boolean isTracked) {
        mIsTracked = isTracked;
    }

    public boolean isTracked() {
        return mIsTracked;
    }

    public void zoomVideo(float zoomFactor, float x, float y) {
        if (mCall != null) {
            mCall.zoomVideo(zoomFactor, x, y);
        }
    }

    public void stopRinging() {
        mSoftphoneManager.getCallManager().stopRinging();
    }

    public void setWithVideo(boolean withVideo) {
        mWithVideo = withVideo;
    }

    @NonNull
    public String getCallId() {
        // Returns an empty string when no call is stored, so the result is never null, as the
        // annotation promises.
        return mCall == null ? "" : mCall.getCallLog().getCallId();
    }

    /**
     * Re-sends the call with a copy of its current params, with no time or quality checks.
     */
    public void updateCall() {
        if (mCall != null) {
            mSoftphoneManager.getLC().updateCall(mCall, mCall.getCurrentParamsCopy());
        }
    }

    public boolean isCallEstablished() {
        return mCallEstablished;
    }

    /**
     * Takes the same light path that every quality change uses.
     */
    public void updateCallLight() {
        updateCall(false);
    }

    /**
     * With fullUpdate, current params are re-sent only after more than 25000 ms since the last
     * update stamp: stamped at 10000 ms, a call at 30000 does nothing and one at 40000 sends.
     * Without it, the level from the call's send fmtp decides.
     */
    private void updateCall(boolean fullUpdate) {
        RtuLog.d("updateCall: fullUpdate:" + fullUpdate + ", currentQuality: " + mCurrentQuality);
        if (mCall != null) {
            if (fullUpdate) {
                RtuLog.d("mLastCallUpdateTime: " + mLastCallUpdateTime);
                RtuLog.d("System.currentTimeMillis(): " + System.currentTimeMillis());
                if ((System.currentTimeMillis() - mLastCallUpdateTime) > 25000)
                    mSoftphoneManager.getLC().updateCall(mCall, mCall.getCurrentParamsCopy());
            } else {
                RtuLog.d("local fmtp: " + mCall.getCurrentParamsCopy().getUsedVideoCodec().getRecvFmtp());
                RtuLog.d("remote fmtp: " + mCall.getCurrentParamsCopy().getUsedVideoCodec().getSendFmtp());
                String fmtp = mCall.getCurrentParamsCopy().getUsedVideoCodec().getSendFmtp();
                int level = FmtpProfileLevel.qualityLevelForFmtp(fmtp);
                // For example, if the fmtp maps to level 2, quality 1 or 2 triggers an update with
                // null params, while quality 3 skips it.
                if (mCurrentQuality <= level)
                    mSoftphoneManager.getLC().updateCall(mCall, null);
            }
        }
    }

    /**
     * Allowed only in StreamsRunning. Quality 2 with step 3 gives -1, which is clamped to 0; at 0
     * it returns early and pushes nothing.
     */
    public void decreaseQuality (int step) {
        if (mCall != null && mState == LinphoneCall.State.StreamsRunning) {
            RtuLog.d("try to decreaseQuality: " + step);
            if (mCurrentQuality == MIN_QUALITY_LEVEL) {
                return;
            } else if ((mCurrentQuality - step) <= MIN_QUALITY_LEVEL) {
                mCurrentQuality = MIN_QUALITY_LEVEL;
            } else {
                mCurrentQuality = mCurrentQuality - step;
            }
            updateQuality();
        }
    }

    /**
     * Also allowed during CallUpdating and CallUpdatedByRemote. Quality 1 with step 1 gives 2, and
     * quality 2 with step 5 is clamped to 3; at 3 it returns early.
     */
    public void increaseQuality (int step) {
        if (mCall != null && (mState == LinphoneCall.State.StreamsRunning || mState == LinphoneCall.State.CallUpdating || mState == LinphoneCall.State.CallUpdatedByRemote)) {
            RtuLog.d("try to increaseQuality: " + step);
            if (mCurrentQuality == MAX_QUALITY_LEVEL) {
                return;
            } else if ((mCurrentQuality + step) >= MAX_QUALITY_LEVEL) {
                mCurrentQuality = MAX_QUALITY_LEVEL;
            } else {
                mCurrentQuality = mCurrentQuality + step;
            }
            updateQuality();
        }
    }

    /**
     * Pushes the new level into the connection, then runs the light update, which compares that
     * level with the fmtp the call is using.
     */
    private void updateQuality() {
        mSoftphoneManager.getLinphoneConnection().refreshVideoConfig(mCurrentQuality);
        mSoftphoneManager.getLinphoneConnection().refreshVideoFmtpLevel(mCurrentQuality);
        updateCall(false);
    }

    /**
     * The field is nulled after release so that initWakeLock() creates a fresh lock for the next
     * call.
     */
    private void releaseWakeLock() {
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock = null;
        }
    }

    private void initWakeLock() {
        // A lock is created only when this object holds none, so repeated states reuse one lock;
        // when Utils.isHtcOneS() is true, nothing is created.
        if (!Utils.isHtcOneS() && mWakeLock == null) {
            PowerManager pm = (PowerManager) mSoftphoneManager.getContext().getSystemService(Context.POWER_SERVICE);
            // This literal stays as the flag only if the reflective lookup below throws; any
            // Throwable is swallowed.
            int field = 0x00000020;
            try {
                // Get the value from PowerManager.class
                field = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
            } catch (Throwable ignored) {
            }
            // Acquired with no timeout, so the lock stays held until releaseWakeLock() runs on a
            // terminal state.
            mWakeLock = pm.newWakeLock(field, "DoNotDimScreen");
            if (!mWakeLock.isHeld())
                mWakeLock.acquire();
        }
    }

    /**
     * Also marks the object as in a call; clearPendingCall() leaves mIsInCall set.
     */
    public void setPendingCall(Pending pending) {
        mIsInCall = true;
        mPendingCall = pending;
    }

    public void clearPendingCall() {
        mPendingCall = null;
    }

    public Pending getPendingCall(){
        return mPendingCall;
    }

    public boolean isInCall(){
        return mIsInCall;
    }

    /**
     * Holds a number, display name, tracking flag and video flag, all fixed at construction and
     * exposed through getters only.
     */
    public static class Pending {
        private String number;
        private String displayName;
        private boolean isTracked;
        private boolean withVideo;

        public Pending(String number, String displayName, boolean isTracked, boolean withVideo) {
            this.number = number;
            this.displayName = displayName;
            this.isTracked = isTracked;
            this.withVideo = withVideo;
        }

        public String getNumber() {
            return number;
        }

        public String getDisplayName() {
            return displayName;
        }

        public boolean isTracked() {
            return isTracked;
        }

        public boolean isWithVideo() {
            return withVideo;
        }

        @Override
        public String toString() {
            return "Pending{" +
                    "number='" + number + '\'' +
                    ", displayName='" + displayName + '\'' +
                    ", isTracked=" + isTracked +
                    ", withVideo=" + withVideo +
                    '}';
        }
    }

    /**
     * Dumps every field for logs, such as the speaker traces in update().
     */
    @Override
    public String toString() {
        return "RtuClientCall {" +
                "mLastCallUpdateTime=" + mLastCallUpdateTime +
                ", mCall=" + mCall +
                ", mState=" + mState +
                ", mRemoteNumber='" + mRemoteNumber + '\'' +
                ", mRemoteDisplayName='" + mRemoteDisplayName + '\'' +
                ", mIsVideoOnLocalSide=" + mIsVideoOnLocalSide +
                ", mIsVideoOnRemoteSide=" + mIsVideoOnRemoteSide +
                ", mIsVideoAvailable=" + mIsVideoAvailable +
                ", mHoldDisabled=" + mHoldDisabled +
                ", mIsTracked=" + mIsTracked +
                ", mWithVideo=" + mWithVideo +
                ", mAutoSpeakerPerformed=" + mAutoSpeakerPerformed +
                ", mCurrentQuality=" + mCurrentQuality +
                ", mPendingCall=" + mPendingCall +
                ", mCallEstablished=" + mCallEstablished +
                ", mIsInCall=" + mIsInCall +
                '}';
    }
}
