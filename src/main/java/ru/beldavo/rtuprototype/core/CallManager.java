/*
 * Coordinates calls between the Linphone core and the app. newCallState maps each Linphone call id
 * to an RtuClientCall and tracks which call is current. From each state it drives ringing, stream
 * muting, the video preview, a once-per-second duration timer and the end-of-call sound.
 * pendingCall checks a number and fills in a pending RtuClientCall, which the first state of an
 * outgoing call then adopts. Call history is held in a database helper and mirrored in a
 * CombinedCallLog; each insert or removal below touches both. Missed-call and voicemail data are
 * kept in memory for counts.
 */
package ru.beldavo.rtuprototype.core;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.Reason;

import ru.beldavo.rtuprototype.MissedCallsNotificationService;
import ru.beldavo.rtuprototype.OnNeedToRefreshCallLogListListener;
import ru.beldavo.rtuprototype.R;
import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.misc.CombinedCallLog;
import ru.beldavo.rtuprototype.core.misc.CustomCallLog;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;
import ru.beldavo.rtuprototype.model.db.CallLogDbHelper;
import ru.beldavo.rtuprototype.model.db.OnDBActionListener;
import ru.beldavo.rtuprototype.rtuconnection.OnServerMissedCallsActionListener;
import ru.beldavo.rtuprototype.rtuconnection.RtuServerMissedCallInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuVoicemailMessageInfo;

/**
 * Holds per-call state keyed by Linphone call id and a pointer to the current call. It also holds
 * the audio, camera and timer helpers and the call-log caches that the methods below keep in step.
 */
public class CallManager {
    /**
     * Extra key under which updateDurationInfo puts the elapsed seconds into the UPDATE_EVENT_CALL
     * intent.
     */
    public static final String UPDATE_CALL_DURATION_EXTRA = "UPDATE_CALL_DURATION_EXTRA";

    private final Context mContext;
    private final SoftphoneManager mSoftphoneManager;

    private final Vibrator mVibrator;
    private MediaPlayer mRingerPlayer;
    private CustomAudioManager mAudioManager;
    private CameraManager mCameraManager;

    /**
     * Maps a Linphone call-log id to its RtuClientCall. An entry is added on the first state seen
     * for a new id and removed on CallReleased.
     */
    private ConcurrentHashMap<String, RtuClientCall> mCalls;
    /**
     * Id that getCurrentCall resolves through mCalls. When it is null, the pending call, or a
     * throwaway object, stands in for the current call.
     */
    private String mCurrentCallId;
    /**
     * Filled in by pendingCall before Linphone gives the call an id. It is set to null once an
     * outgoing call adopts it, and pendingCall creates a new one on its next use.
     */
    private RtuClientCall mPendingCall;
    private UpdateTimer mUpdateTimer;
    /**
     * Written fully qualified because its simple name is the same as this class. call() hands the
     * actual dialing to it.
     */
    private ru.beldavo.rtuprototype.core.client.CallManager mCallManager;

    /**
     * Count of missed calls added since the last clearMissedCalls. It grows together with
     * mMissedCallsList.
     */
    private int mMissedCalls;
    private ArrayList<LinphoneCallLog> mMissedCallsList = new ArrayList<LinphoneCallLog>();
    /**
     * Guarded by synchronizing on the list itself, both in setVoicemailMessages and in
     * getUnreadVoicemailMessagesCount.
     */
    private ArrayList<RtuVoicemailMessageInfo> mVoicemailMessages = new ArrayList<RtuVoicemailMessageInfo>();


    private final CallLogDbHelper mDbHelper;
    /**
     * In-memory mirror of the database call log. The insert, trim and remove paths below update
     * both so they stay consistent.
     */
    private CombinedCallLog mCombinedCallLog;

    public CustomAudioManager getAudioManager() {
        return mAudioManager;
    }

    private OnNeedToRefreshCallLogListListener mOnNeedToRefreshCallLogListListener;

    /**
     * Order matters here: mCombinedCallLog must exist before rebuildLists loads the database into
     * it. The pending call is created up front so that getCurrentCall has an object to return
     * before any call exists.
     */
    public CallManager(Context context) {
        mContext = context;
        mSoftphoneManager = SoftphoneManager.get(context);
        mCurrentCallId = null;
        mPendingCall = new RtuClientCall(mSoftphoneManager);
        mCalls = new ConcurrentHashMap<String, RtuClientCall>();

        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

        mDbHelper = new CallLogDbHelper(context.getApplicationContext());
        mCombinedCallLog = new CombinedCallLog();
        rebuildLists();

        final AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mAudioManager = new CustomAudioManager(context, am);
        // Any headset plug change turns the speakerphone off, whatever the new state value is.
        mAudioManager.setHeadsetStateListener(new CustomAudioManager.HeadsetStateListener() {
            @Override
            public void onHeadsetStateChanged(int state) {
                mAudioManager.setSpeakerphoneOn(false);
            }
        });

        mCameraManager = new CameraManager(mSoftphoneManager);

        mUpdateTimer = new UpdateTimer(mContext);

        mCallManager = new ru.beldavo.rtuprototype.core.client.CallManager(mContext);
    }

    /**
     * Reloads the mirror from the database rows, which getRawCallLogs sorts by timestamp. Call it
     * after the table has changed outside this class.
     */
    public void rebuildLists() {
        mCombinedCallLog.rebuild(getRawCallLogs());
    }

    /**
     * Linphone call-state callback. It resolves the RtuClientCall, updates it, adjusts the current
     * id, then runs the side effects for the specific state. After that it raises two events and,
     * for a missed call, refreshes the notification. The only path that skips the events is an
     * incoming call rejected during a cellular call.
     */
    public void newCallState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate) {
        RtuLog.d("dbg", "newCallState: " + cstate + " for call " + call.getCallLog().getCallId() + " to " + call.getRemoteContact());
        RtuClientCall rtuCall;
        String callId = call.getCallLog().getCallId();
        if (callId == null) {
            // Call-state events that arrive before Linphone has assigned a call id are routed to
            // the pending call.
            rtuCall = mPendingCall;
        }
        else {
            rtuCall = mCalls.get(callId);
        }

        // An outgoing call's first state adopts the pending call, which holds its video and
        // tracked flags; any other new call id gets a fresh RtuClientCall.
        if (rtuCall == null && (mPendingCall == null || call.getDirection() != CallDirection.Outgoing)) {
            rtuCall = new RtuClientCall(mSoftphoneManager);
            mCalls.put(callId, rtuCall);
        }
        else if (rtuCall == null) {
            RtuLog.d("dbg", "newCallState: switch current call from " + mCurrentCallId + " to " + callId + " as pending");
            rtuCall = mPendingCall;
            mPendingCall = null;
            mCurrentCallId = callId;
            mCalls.put(callId, rtuCall);
        }

        // The state is stored before the branches below, so getCurrentCallState and the raised
        // events already see it.
        rtuCall.update(call, cstate);

        // With no current call, for example after the previous call was released, the call whose
        // state just arrived becomes current.
        if (mCurrentCallId == null) {
            RtuLog.d("dbg", "newCallState: switch current call from " + mCurrentCallId + " to " + callId + " by default");
            mCurrentCallId = callId;
        }

        // An incoming call becomes current even when another call already is.
        if (cstate == LinphoneCall.State.IncomingReceived) {
            RtuLog.d("dbg", "newCallState: switch current call from " + mCurrentCallId + " to " + callId);
            mCurrentCallId = callId;
            mAudioManager.activateHeadsetStateListener(true);
            mAudioManager.activateBluetoothScoStateListener(true);
            RtuLog.d("dbg", "getCalls().length = " + lc.getCalls().length);
            // While a cellular call is active, the new call is terminated through the second-line
            // path. The early return skips ringing, the incoming-call screen and the event raising
            // below.
            if (Utils.isInGsmCall(mContext)) {
                RtuLog.d("dbg", "decline call on second line");
                mSoftphoneManager.getLC().terminateCallOnSecondLine(call);
                return;
            }

            // Audio routing is prepared before the ringtone and the incoming-call screen start.
            setupSoundForIncoming();

            startRinging(lc);

            RtuLog.i("CallManager: start incoming call activity");
            VendorConfig.getInstance(mContext).getApplicationConfig().startIncomingCall(mContext);

        }
        else if (cstate == LinphoneCall.State.OutgoingInit) {
            RtuLog.d("dbg", "newCallState: switch current call from " + mCurrentCallId + " to " + callId);
            mCurrentCallId = callId;
            mAudioManager.activateHeadsetStateListener(true);
            mAudioManager.activateBluetoothScoStateListener(true);

            // The preview is started only when the outgoing call's current parameters have video
            // enabled.
            LinphoneCallParams params = call.getCurrentParamsCopy();

            if (params.getVideoEnabled()) {
                mCameraManager.setupVideoPreview(-1);
            }

        }
        else if (cstate == LinphoneCall.State.Connected) {
            // On connect, the outgoing preview is released, the other streams are muted, SCO is
            // turned on, and the ringtone and vibration stop.
            RtuLog.i("CallManager: connected");
            mCameraManager.releaseVideoPreview();
            setupSoundForConnectedState();
            stopRinging();

        }
        else if (cstate == LinphoneCall.State.Error  || cstate == LinphoneCall.State.CallEnd) {
            // Error and CallEnd share one teardown: the listeners are switched off, ringing stops
            // and the streams are unmuted. endCall then plays the end tone only if this id is the
            // current one, and the timer and the Linphone iterator are stopped.
            mAudioManager.activateHeadsetStateListener(false);
            mAudioManager.activateBluetoothScoStateListener(false);
            stopRinging();
            releaseSound();
            endCall(call.getCallLog().getCallId());
            stopDurationTimer();
            mSoftphoneManager.getLinphoneConnection().stopIterator(mSoftphoneManager.isGcmAvailable());
        }
        else if (cstate == LinphoneCall.State.CallReleased) {
            RtuLog.d("dbg", "newCallState: switch current call from " + mCurrentCallId + " to null");
            // Removes the released call's entry; the current id is cleared only when it is that
            // call, not when a newer call has taken its place.
            mCalls.remove(callId);
            if (callId.equals(mCurrentCallId)) {
                mCurrentCallId = null;
            }
        }
        else if (cstate == LinphoneCall.State.StreamsRunning) {
            RtuLog.i("CallManager: start conversation");
            LinphoneCallParams params = call.getCurrentParamsCopy();
            LinphoneCallParams remoteParams = call.getRemoteParams();
            RtuLog.i("CallManager: local video: " + params.getVideoEnabled() + ", remote video: " + remoteParams.getVideoEnabled());
            // startTimer ignores repeat calls while the timer runs, so re-entering StreamsRunning
            // does not reset the elapsed count.
            startDurationTimer();
        }
        else if (cstate == LinphoneCall.State.OutgoingEarlyMedia) {
            // During early media, the notification, alarm, music, ring and system streams are
            // muted.
            setupSoundForOutgoing();
        }
        else if (cstate == LinphoneCall.State.CallUpdatedByRemote) {
            RtuLog.i("CallManager: call updated by remote");
            // Only logs whether each side has video; the call is not changed.
            LinphoneCallParams params = call.getCurrentParamsCopy();
            LinphoneCallParams remoteParams = call.getRemoteParams();
            RtuLog.i("CallManager: local video: " + params.getVideoEnabled() + ", remote video: " + remoteParams.getVideoEnabled());
        }

        RtuLog.i("RAISE_EVENT", " CallManager -> EVENT_NEW_CALL_STATE");
        // Both events are raised after every handled state, so listeners can re-read the call
        // state and the status.
        mSoftphoneManager.getEventManager().raiseNewEvent(Constants.EVENT_NEW_CALL_STATE);
        RtuLog.i("RAISE_EVENT", " CallManager -> EVENT_UPDATE_STATUS");
        mSoftphoneManager.getEventManager().raiseNewEvent(Constants.EVENT_UPDATE_STATUS);

        //explicit updation of missed calls on notificationPanel
        if(call.getCallLog().getStatus() == LinphoneCallLog.CallStatus.Missed){
            // The notification service is started for every state of a call whose log status is
            // Missed, so it can start several times for one call.
            Intent callNotificationIntent = new Intent(mContext, MissedCallsNotificationService.class);
            callNotificationIntent.putExtra("IS_LOCAL_MISSED_CALL", true);
            mContext.startService(callNotificationIntent);
        }
    }

    ///////////
    // Timer //
    ///////////

    private class UpdateTimer {

        /**
         * Whole seconds since the last fresh start. It goes up by one per tick and is reset to 0
         * only when startTimer actually starts.
         */
        private int mDuration;
        /**
         * Keeps startTimer from resetting a timer that is already counting.
         */
        private boolean mStarted = false;

        /**
         * Runs on the main looper, so every tick and every updateDurationInfo call happens on the
         * main thread.
         */
        private final Handler mHandler;

        public UpdateTimer(Context context) {
            mHandler = new Handler(context.getMainLooper());
        }

        public void startTimer() {
            if (!mStarted) {
                // Clears any posted tick before the count resets, so two loops never run at once.
                // Example: after three ticks, listeners have received 1, 2 and 3.
                stopTimer();

                mDuration = 0;
                mStarted = true;
                startTimerLoop();
            }
        }

        private void startTimerLoop() {
            // Each tick posts the next one 1000 ms after it runs, so the loop keeps going until
            // stopTimer removes the pending post.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDuration++;
                    updateDurationInfo(mDuration);
                    startTimerLoop();
                }
            }, 1000);
        }

        public void stopTimer() {
            mStarted = false;
            // Passing null removes every pending post on this handler. The handler is private to
            // the timer, so only ticks are affected.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private void startDurationTimer() {
        mUpdateTimer.startTimer();
    }

    private void stopDurationTimer() {
        mUpdateTimer.stopTimer();
    }

    /**
     * Undoes setupSoundForConnectedState: the five streams are unmuted, SCO is turned off and the
     * sound mode is released. It runs on Error and CallEnd.
     */
    private void releaseSound() {
        RtuLog.d("releaseSound()");
        mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
        mAudioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        mAudioManager.setStreamMute(AudioManager.STREAM_RING, false);
        mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.releaseSoundMode();
    }

    /**
     * Mutes the five non-call streams, turns on Bluetooth SCO and sets up the audio manager's
     * sound mode for the conversation.
     */
    private void setupSoundForConnectedState() {
        RtuLog.d("setupSoundForConnectedState()");
        mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
        mAudioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        mAudioManager.setStreamMute(AudioManager.STREAM_RING, true);
        mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
        mAudioManager.setBluetoothScoOn(true);
        mAudioManager.initSoundMode();
    }

    ///////////
    // Sound //
    ///////////

    private void setupSoundForIncoming() {
        RtuLog.d("setupSoundForIncoming()");
        // Route incoming call audio to a Bluetooth headset if present
        mAudioManager.setBluetoothScoOn(true);
        // Applies the audio manager's device-specific sound settings check. The outgoing
        // early-media path runs the same check.
        mAudioManager.checkForSamsungS4SnapdragonSoundSettings();
    }

    /**
     * Uses the same mutes as the connected state but leaves SCO and the sound mode untouched.
     */
    private void setupSoundForOutgoing() {
        RtuLog.d("setupSoundForOutgoing()");
        mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
        mAudioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        mAudioManager.setStreamMute(AudioManager.STREAM_RING, true);
        mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
        mAudioManager.checkForSamsungS4SnapdragonSoundSettings();
    }

    ///////////
    // Video //
    ///////////

    public void setVideoPreviewForOutgoing(SurfaceView view, SurfaceHolder.Callback callback) {
        // Hands the preview surface and its callback to CameraManager.
        mCameraManager.setSurfaceHolder(view, callback);
    }

    public boolean setVideoPreviewCameraId(int videoPreviewCameraId) {
        // Returns CameraManager's result for setting up the preview on the given camera.
        return mCameraManager.setupVideoPreview(videoPreviewCameraId);
    }

    public boolean switchVideoPreviewCamera() {
        return mCameraManager.switchVideoPreviewCamera();
    }

    public boolean startVideoPreviewForOutgoing() {
        // Starts the preview again on whichever camera CameraManager currently holds.
        return mCameraManager.setupVideoPreview(mCameraManager.getCurrentCameraId());
    }

    public void stopVideoPreviewForOutgoing() {
        mCameraManager.releaseVideoPreview();
    }

    ///////////
    // Calls //
    ///////////

    private void startRinging(LinphoneCore lc) {
        // get contact ringtone
        String contactNumber = lc.getRemoteAddress().getClearUserName();
        // The remote user name comes from the core's remote address, not from the call. It is
        // looked up through PhoneLookup's filter URI, and the first matching row gives the contact
        // lookup key.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactNumber));

        String contactLookupKey = null;
        Cursor cursor = mContext.getContentResolver().query(lookupUri, new String[] {ContactsContract.PhoneLookup.LOOKUP_KEY}, null, null, null);
        try {
            if (cursor.moveToFirst()){
                contactLookupKey = cursor.getString(0);
            }
        } finally {
            Utils.closeCursor(cursor);
        }

        // The ringtone is chosen in order: the contact's personal ringtone, then the general
        // ringtone, then the system default. Each candidate is dropped if its content URI no
        // longer exists.
        String ringtoneUri = null;
        if (contactLookupKey != null) {
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contactLookupKey);
            ringtoneUri = Utils.getPersonalRingtone(mContext, uri);
            if (ringtoneUri != null) {
                if (!Utils.contentUriExists(mContext, ringtoneUri)) {
                    ringtoneUri = null;
                }
            }
        }

        if (ringtoneUri == null) {
            ringtoneUri = Utils.getGeneralRingtone(mContext);
            if (ringtoneUri != null) {
                if (!Utils.contentUriExists(mContext, ringtoneUri)) {
                    ringtoneUri = null;
                }
            }
        }

        try {
            if (mAudioManager.shouldVibrate() && mVibrator != null) {
                // The pattern means 0 ms wait, 1000 ms on, 1000 ms off. Repeating from index 1
                // keeps cycling on and off until stopRinging cancels it.
                long[] pattern = {0, 1000, 1000};
                mVibrator.vibrate(pattern, 1);
            }

            // A non-null player means ringing has already started, so a second incoming call does
            // not start another player.
            if (mRingerPlayer == null) {
                mRingerPlayer = new MediaPlayer();
                mRingerPlayer.setAudioStreamType(AudioManager.STREAM_RING);

                Uri uri = null;
                if (ringtoneUri == null) {
                    uri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE);
                } else {
                    uri = Uri.parse(ringtoneUri);
                }

                RtuLog.d("set ringtone: " + uri);

                try {
                    mRingerPlayer.setDataSource(mContext, uri);
                } catch (IOException e) {
                    RtuLog.e("cannot set data source to player", e);
                }
                // prepare is synchronous. The looped ringtone plays until stopRinging.
                mRingerPlayer.prepare();
                mRingerPlayer.setLooping(true);
                mRingerPlayer.start();
            } else {
                RtuLog.e("already ringing");
            }
        } catch (Exception e) {
            RtuLog.e("cannot handle incoming call", e);
        }
    }

    /**
     * Can be called more than once. Setting the player to null lets the next startRinging build a
     * new one, and vibration is cancelled whether or not a player existed.
     */
    public void stopRinging() {
        if (mRingerPlayer != null) {
            mRingerPlayer.stop();
            mRingerPlayer.reset();
            mRingerPlayer.release();
            mRingerPlayer = null;
        }

        if (mVibrator != null) {
            mVibrator.cancel();
        }
    }

    public boolean pendingCall(String number, Context ctx, boolean tracked, boolean video) {
        // Same as the full overload, with no display name.
        return pendingCall(number, null, ctx, tracked, video);
    }

    /**
     * Returns false, with a message to the user, when a new call is not allowed or the number
     * cannot form a SIP address. On success it stores the flags on the pending call, opens the
     * outgoing-call screen and starts the fast iterator. No SIP call is placed here.
     */
    public boolean pendingCall(String uriOrUsername, String displayName, Context ctx, boolean tracked, boolean video) {
        RtuLog.i("SoftphoneManager: pendingCall to " + uriOrUsername);
        // The pending call is null after an earlier outgoing call adopted it, so a new one is made
        // here.
        if (mPendingCall == null) {
            mPendingCall = new RtuClientCall(mSoftphoneManager);
        }

        if (!mSoftphoneManager.canCall()) {
            Toast.makeText(ctx, ctx.getString(R.string.cannot_send_new_call), Toast.LENGTH_SHORT).show();
            return false;
        }

        // Validates the number by building a SIP address from it
        try {
            // The address built here is not kept. Only the exception matters:
            // LinphoneCoreException means the number cannot form a SIP URI.
            LinphoneCoreFactory.instance().createLinphoneAddress(
                    Utils.createSipUri(mSoftphoneManager.getProfileData().getSipTransport(),
                            mSoftphoneManager.getProfileData().getSipServer(),
                            mSoftphoneManager.getProfileData().getSipServerPort(mSoftphoneManager.getContext()),
                            uriOrUsername));
        } catch (LinphoneCoreException e) {
            Utils.showAlert(ctx, R.string.incorrect_number);
            return false;
        }
        catch (Exception e) {
            RtuLog.e("Can't call due to unexpected exception", e);
            Toast.makeText(ctx, ctx.getString(R.string.cannot_send_new_call), Toast.LENGTH_SHORT).show();
            return false;
        }

        // The flags are set only after the checks pass, so a rejected number leaves the pending
        // call unchanged.
        mPendingCall.setWithVideo(video);
        mPendingCall.setTracked(tracked);

        VendorConfig.getInstance(ctx).getApplicationConfig().startOutgoingCall(ctx, uriOrUsername, null, tracked, video);
        RtuLog.d("dbg", "start iterator in call initiation");
        mSoftphoneManager.getLinphoneConnection().startFastIterator();

        return true;
    }

    public void call(String uriOrUsername, boolean video) {
        call(uriOrUsername, null, true, video);
    }

    public void call(String uriOrUsername, String displayName, boolean tracked, boolean video) {
        RtuLog.i("SoftphoneManager: call to " + uriOrUsername);
        // clearPendingCall is called on getCurrentCall's result, which is the pending call when no
        // call is current. Then dialing is handed to the client CallManager.
        getCurrentCall().clearPendingCall();

        mCallManager.call(uriOrUsername, displayName, tracked, video);
    }

    /**
     * Answers the core's current call using its default parameters with video set as requested.
     * LinphoneCoreException is only printed.
     */
    public void acceptCall(boolean withVideo) {
        LinphoneCall call = null;
        try {
            call = mSoftphoneManager.getLC().getCurrentCall();
            // Video is switched on for the connection only if it was requested and videoAvailable
            // is true. This runs even when there is no call to accept.
            tryToEnableVideo(withVideo);
            LinphoneCallParams params = mSoftphoneManager.getLC().createDefaultCallParameters();
            params.setVideoEnabled(withVideo);

            if (call != null) {
                mSoftphoneManager.getLC().acceptCallWithParams(call, params);
            }
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }
    }

    private void tryToEnableVideo(boolean toEnable) {
        mSoftphoneManager.getLinphoneConnection().enableVideo(toEnable && mSoftphoneManager.videoAvailable());
    }

    /**
     * Called by the timer every second with the elapsed seconds, and sent to listeners as an
     * UPDATE_EVENT_CALL event.
     */
    public void updateDurationInfo(int duration) {
        mSoftphoneManager.getEventManager().raiseNewEvent(Constants.UPDATE_EVENT_CALL,
                new Intent().putExtra(UPDATE_CALL_DURATION_EXTRA, duration)
        );
    }

    ///////////
    // Calls //
    ///////////

    private List<LinphoneCallLog> getRawCallLogs() {
        // Reads every stored row and sorts the list by timestamp through Utils before it is
        // returned.
        List<LinphoneCallLog> callList = mDbHelper.readCallLogs();
        Utils.sortLinphoneCallLogListByTimestamp(callList);
        return callList;
    }

    /**
     * Walks the core's own call logs, not the database, in array order. It returns the first
     * remote user name that is not the voicemail number, or "" when the logs are empty or all
     * match it. Example: the logs [voicemail, 123] give "123".
     */
    public String getLastNumber() {
        LinphoneCallLog[] callLogs = mSoftphoneManager.getLC().getCallLogs();
        if (callLogs.length == 0)
            return "";

        String lowercaseNumber;
        String voicemailNumber = mSoftphoneManager.getProfileData().getVoicemailNumber();
        for (LinphoneCallLog log: callLogs) {
            lowercaseNumber = Utils.getRemoteClearUserName(log);
            if (!voicemailNumber.equals(lowercaseNumber))
                return lowercaseNumber;
        }

        return "";
    }

    /**
     * Resets only the in-memory counter and list. The database and the mirror are not touched; the
     * notification service is started so it can update.
     */
    public void clearMissedCalls() {
        RtuLog.d("dbg", "clear missed calls");
        mMissedCalls = 0;
        mMissedCallsList.clear();
        Intent callNotificationIntent = new Intent(mContext , MissedCallsNotificationService.class);
        callNotificationIntent.putExtra("IS_LOCAL_MISSED_CALL", true);
        mContext.startService(callNotificationIntent);
    }

    /** Marks the incoming missed calls of the given contact as seen and refreshes the missed calls notification. */
    public void markCallsAsSeen(String userName){
        List<CustomCallLog> list = mCombinedCallLog.getCallLog();
        for (CustomCallLog callLog : list) {
            RtuLog.d("Local Debug Log", "========== Call Manager Get All Calls New Custom Call Log");
            // A log group matches on exact remote user name. The whole group is marked seen, but
            // inside it only incoming missed calls are flagged. Nothing is written to the database
            // here.
            if(callLog.getRemoteClearUserName().equals(userName)){
                callLog.setSeen(true);
                for(LinphoneCallLog linCallLog : callLog.getCalls()){
                    if(linCallLog.getDirection().equals(CallDirection.Incoming) && linCallLog.getStatus().equals(LinphoneCallLog.CallStatus.Missed)){
                        linCallLog.setSeen(true);
                        RtuLog.d("Local Debug Log", "Call id = " + linCallLog.getCallId() + " marked as seen ");
                    }
                }
            }
        }

        Intent callNotificationIntent = new Intent(mContext , MissedCallsNotificationService.class);
        callNotificationIntent.putExtra("IS_LOCAL_MISSED_CALL", true);
        mContext.startService(callNotificationIntent);

    }

    public void clearCallLog() {
        // Drops and recreates the table, then empties the mirror. The missed-call counter and list
        // are left as they are.
        mDbHelper.recreateTable();
        mCombinedCallLog.clear();
    }



    public List<CustomCallLog> getRawCalls() {
        return mCombinedCallLog.getRawCallLog();
    }

    public List<CustomCallLog> getCalls() {
        List<CustomCallLog> list = mCombinedCallLog.getCallLog();
        return list;
    }

    public List<CustomCallLog> getRawMissedCalls() {
        return mCombinedCallLog.getRawMissedCallLog();
    }

    public List<CustomCallLog> getMissedCalls() {
        return mCombinedCallLog.getMissedCallLog();
    }


    /****
     * Stores a new tracked call log entry, keeping the log at most 100 records long
     * and counting incoming missed calls.
     * **/

    public void onNewCall(LinphoneCallLog callLog) {
        RtuLog.i("onNewCall: callId: " + callLog.getCallId() +
                " from:" + callLog.getFrom().toString() +
                ", to:" + callLog.getTo().toString() +
                ", status: " + callLog.getStatus().toString());
        // Untracked logs are ignored completely: they are not stored, counted or mirrored.
        boolean tracked = callLog.getTracked();

        if (tracked) {
            // The row is inserted first. The missed list and the mirror get the object the helper
            // returns, not the callback's log.
            LinphoneCallLog newCallLog = mDbHelper.insert(callLog);

            // The trim happens before the add. With MAX_CALLS entries already present, the last
            // one is removed, so after addCall the count stays at MAX_CALLS.
            if (getCalls().size() >= Constants.MAX_CALLS) {
                removeLastRecord();
            }
            if (callLog.getDirection() == CallDirection.Incoming
                    && callLog.getStatus().toInt() == LinphoneCallLog.CallStatus.Missed.toInt()) {
                addMissedCall(newCallLog);
            }
            mCombinedCallLog.addCall(newCallLog);
        }

    }

    /*****
     * Stores the server missed calls that are not yet in the local database
     * and reports the newly stored ones to the listener.
     * ****/
    public void onServerMissedCallsRecive(ArrayList<RtuServerMissedCallInfo> callLogs,
                                          OnServerMissedCallsActionListener listener) {
        ArrayList<RtuServerMissedCallInfo> newCallLogs = new ArrayList<RtuServerMissedCallInfo>();

        // Only whether a matching row exists is used; the column values are not read.
        String[] columns = {
                "call_from",
                "call_to",
                "call_direction",
                "call_status",
                "call_timestamp",
                "call_duration",
                "call_reason",
                "call_id",
                "is_new_entry"
        };
        for (RtuServerMissedCallInfo callLog : callLogs) {
            // The lookup uses the call id after Utils.removeTerminalIdFromCallId, while the insert
            // below receives the server entry as it is.
            Cursor cursor =  mDbHelper.getCursorWithData("calllog", columns,
                    "call_id=?", new String[] {Utils.removeTerminalIdFromCallId(callLog.getCallId())},
                    null, null, null);
            if (!cursor.moveToFirst()) {
                LinphoneCallLog newLogEntry = mDbHelper.insert(callLog);
                // Every newly stored server entry is counted as missed without checking its
                // direction. Here, unlike in onNewCall, the count is taken before the trim.
                addMissedCall(newLogEntry);

                if (getCalls().size() >= Constants.MAX_CALLS) {
                    removeLastRecord();
                }
                mCombinedCallLog.addCall(newLogEntry);
                newCallLogs.add(callLog);
            }
            // Each cursor is closed inside the loop, one per server entry.
            cursor.close();
        }


        if (newCallLogs.size() > 0) {
            // The listener is called only when something new was stored. It receives the current
            // refresh listener, which is null if none was ever set.
            listener.onServerMissedCallStored(newCallLogs, getOnNeedToRefreshCallLogListListener());
        }
    }

    private void removeLastRecord() {
        // Removes the last element of getCalls() from the mirror and from the database. Both
        // callers invoke it only when the list holds at least MAX_CALLS entries.
        CustomCallLog callToRemove = getCalls().get(getCalls().size() - 1);
        mCombinedCallLog.removeRecord(callToRemove);
        mDbHelper.remove(callToRemove);
    }

    public void removeRecords(List<CustomCallLog> calls, OnDBActionListener mDbCallLogRemovedListener) {
        // The mirror changes at once. The database removal reports back through the listener.
        mCombinedCallLog.removeRecords(calls);
        mDbHelper.remove(calls, mDbCallLogRemovedListener);
    }



    public void removeLinphoneRecords(List<LinphoneCallLog> allLCallsWithTheSameUser, OnDBActionListener mDbCallLogRemovedListener) {
        // Same as removeRecords, but for individual Linphone logs rather than grouped entries.
        mCombinedCallLog.removeLinphoneRecords(allLCallsWithTheSameUser);
        mDbHelper.removeLinphone(allLCallsWithTheSameUser, mDbCallLogRemovedListener);
    }


    public void updateDBStringValue(CustomCallLog callLog, String columnToUpdate, String columnFilter, String filterValue, String newValue) {
        // Writes to the database only. The mirror objects are not changed here.
        mDbHelper.updateStringValue(callLog, columnToUpdate, columnFilter, filterValue, newValue);
    }

    public void updateDBIntegerValue(LinphoneCallLog linphoneCallLog, String columnToUpdate, String columnFilter, String filterValue, int newValue, OnDBActionListener onDBActionListener) {
        // Integer version of the update above, also database-only, with the outcome reported to
        // the listener.
        mDbHelper.updateIntValue(linphoneCallLog, columnToUpdate, columnFilter, filterValue, newValue, onDBActionListener);
    }





    private void addMissedCall(final LinphoneCallLog log) {
        // The count and the list change together. clearMissedCalls is the only place that resets
        // both.
        mMissedCalls++;
        mMissedCallsList.add(log);
    }

    public LinphoneCall.State getCurrentCallState() {
        RtuClientCall call = getCurrentCall();
        // When nothing is current, the state comes from the pending call or from a new
        // placeholder.
        return (call != null) ? call.getState() : LinphoneCall.State.Idle;
    }

    /**
     * Never returns null. It tries the current id in mCalls, then the pending call, then a new
     * object that is not stored anywhere, so changes made to that object are lost.
     */
    public RtuClientCall getCurrentCall() {
        if (mCurrentCallId == null) {
            if (mPendingCall != null)
                return mPendingCall;
            else
                return new RtuClientCall(mSoftphoneManager);
        }
        RtuClientCall call = mCalls.get(mCurrentCallId);
        return (call != null) ? call : new RtuClientCall(mSoftphoneManager);
    }

    public boolean isInCall() {
        RtuClientCall call = getCurrentCall();
        // Delegates to the resolved call, which may be a new placeholder.
        return (call == null) ? false : call.isInCall();
    }

    /**
     * A null id means the current call, and nothing happens if there is none. A known call is
     * terminated in Linphone. The timer stops and the end tone plays only when the null or current
     * id is ended, so ending a background call leaves the timer running.
     */
    public void endCall(String callId) {
        RtuLog.d("Terminate call with id " + callId);
        LinphoneCore lc = mSoftphoneManager.getLC();
        RtuClientCall rtuCall;

        if (callId == null) {
            if (mCurrentCallId == null)
                return;
            RtuLog.d("Terminate default call");
            rtuCall = mCalls.get(mCurrentCallId);
        }
        else {
            rtuCall = mCalls.get(callId);
        }

        if (rtuCall != null) {
            RtuLog.d("Terminate call (linphone)");
            lc.terminateCall(rtuCall.getLinphoneCall());
        }

        if (callId == null || (callId != null && callId.equals(mCurrentCallId))) {
            stopDurationTimer();
            processEndCallActions();
        }
    }

    public void endCurrentCall() {
        // With no current call this is endCall(null), which returns at once.
        endCall(mCurrentCallId);
    }

    /**
     * Terminates every call in the core. It always stops the timer and plays the end tone, even
     * when no call existed.
     */
    public void endCall() {
        LinphoneCore lc = mSoftphoneManager.getLC();
        lc.terminateAllCalls();

        stopDurationTimer();
        processEndCallActions();
    }

    /**
     * Plays the call_ended raw resource once on the voice-call stream, prepared asynchronously.
     * The player releases itself on completion or on error and turns the speakerphone off; setup
     * exceptions are only logged.
     */
    private void processEndCallActions() {
        try {
            MediaPlayer mp = new MediaPlayer();
            mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            mp.setDataSource(mContext, Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/call_ended"));
            mp.setLooping(false);
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    RtuLog.d("dbg", "Call ended player is in prepared state");
                    try {
                        mp.start();
                    } catch (Exception e) {
                        RtuLog.e("exception while starting call ended player: ", e);
                    }
                }
            });
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    RtuLog.d("dbg", "Call ended player is in completed state");
                    try {
                        mp.reset();
                        mp.release();
                    } catch (Exception e) {
                        RtuLog.e("exception while releasing call ended player: ", e);
                    }
                    getAudioManager().setSpeakerphoneOn(false);
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    RtuLog.d("dbg", String.format("Call ended player is in error state (what=%d, extra=%d)", what, extra));
                    try {
                        mp.reset();
                        mp.release();
                    } catch (Exception e) {
                        RtuLog.e("exception while releasing call ended player: ", e);
                    }
                    getAudioManager().setSpeakerphoneOn(false);
                    // Returning true marks the error as handled, so the completion listener does
                    // not also run and release the player a second time.
                    return true;
                }
            });
            mp.prepareAsync();
        } catch (Exception e) {
            RtuLog.e("Exception while starting call ended player: ", e);
        }
    }



    public void declineCall() {
        // Declines every call the core lists, giving Busy as the reason.
        for (LinphoneCall call: mSoftphoneManager.getLC().getCalls()) {
            if (call != null) {
                mSoftphoneManager.getLC().declineCall(call, Reason.Busy);
            }
        }
    }

    public int getMissedEventsCount() {
        // Missed calls counted since the last clearMissedCalls, from both local and server
        // sources.
        return mMissedCalls;
    }

    public List<LinphoneCallLog> getMissedEventsList() {
        // The list goes through the timestamp sort in Utils on every read.
        return Utils.sortLinphoneCallLogListByTimestamp(mMissedCallsList);
    }

    /**
     * Returns true when the size changed, or when a message with the same guid changed its unread
     * flag. Null clears the list and returns false. Example: old [A unread], new [A read] gives
     * true. With equal sizes, a new message that has no guid match in the old list does not set
     * the flag.
     */
    public boolean setVoicemailMessages(List<RtuVoicemailMessageInfo> messages) {
        boolean diff = false;

        synchronized (mVoicemailMessages) {
            if (messages == null)
                mVoicemailMessages.clear();
            else {
                if (mVoicemailMessages.size() == messages.size()) {
                    quickcheckforchanges:
                    for (RtuVoicemailMessageInfo msg: messages) {
                        for (RtuVoicemailMessageInfo msg2: mVoicemailMessages) {
                            if (msg2.equalsByGuid(msg)) {
                                if (msg2.isUnread() != msg.isUnread()) {
                                    diff = true;
                                }
                                break;
                            }
                        }
                        if (diff)
                            break quickcheckforchanges;
                    }
                }
                else
                    diff = true;

                // The list is always replaced and sorted by COMPARATOR, whether or not a
                // difference was found.
                mVoicemailMessages.clear();
                mVoicemailMessages.addAll(messages);
                Collections.sort(mVoicemailMessages, RtuVoicemailMessageInfo.COMPARATOR);
            }
        }

        return diff;
    }

    public int getUnreadVoicemailMessagesCount() {
        int count = 0;
        // Counts under the same lock that setVoicemailMessages uses.
        synchronized (mVoicemailMessages) {
            for (RtuVoicemailMessageInfo message : mVoicemailMessages) {
                if (message.isUnread())
                    count++;
            }
        }
        return count;
    }

    public String getRemoteName() {
        return null;
    }

    /**
     * Uses the core's current call. It returns the contact's display name for the remote user
     * name, falls back to the user name itself, and returns "" when there is no call.
     */
    public String getCurrentCallDisplayName() {
        String name;
        if (mSoftphoneManager.getLC().getCurrentCall() == null) {
            name = "";
        }
        else {
            LinphoneCall currentCall = mSoftphoneManager.getLC().getCurrentCall();
            name = AndroidContactOperations.findDisplayNameForContactByNumber(mContext, currentCall.getRemoteAddress().getClearUserName());
            if (name == null) {
                name = currentCall.getRemoteAddress().getClearUserName();
            }
        }

        return name;
    }

    public void setOnNeedToRefreshCallLogListListener(OnNeedToRefreshCallLogListListener listener) {
        // Stored here and handed to the server missed-call listener whenever new entries are
        // stored.
        mOnNeedToRefreshCallLogListListener = listener;
    }


    public OnNeedToRefreshCallLogListListener getOnNeedToRefreshCallLogListListener() {
        return mOnNeedToRefreshCallLogListListener;
    }
}
