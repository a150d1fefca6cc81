// Stand-in for the Linphone SDK's core implementation: registration and calls without network or media.
package org.linphone.core;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCallLog.CallReason;
import org.linphone.core.LinphoneCallLog.CallStatus;

/**
 * Time is SystemClock.uptimeMillis(). Requests (register, invite, accept, end, pause, ...) only
 * queue work; iterate() reports it, one state per call per iterate. See LinphoneCoreFactory for
 * the network's side.
 */
class LinphoneCoreImpl implements LinphoneCore {
    /** How long the far end lets an outgoing call ring (OutgoingRinging) before it answers. */
    static final long ANSWER_AFTER_MS = 3000;
    /** How long an incoming call rings (IncomingReceived) unanswered before it ends as missed. */
    static final long RING_OUT_AFTER_MS = 30000;
    /** How long an ended call (CallEnd) lingers, its BYE transaction closing, before CallReleased. */
    static final long RELEASE_AFTER_MS = 5000;

    private final LinphoneCoreListener mListener;
    private final List<LinphoneAuthInfo> mAuthInfos = new ArrayList<LinphoneAuthInfo>();
    private final List<ProxyConfig> mProxyConfigs = new ArrayList<ProxyConfig>();
    private final List<ProxyConfig> mPendingRegistrations = new ArrayList<ProxyConfig>();
    private final List<LinphoneCallImpl> mCalls = new ArrayList<LinphoneCallImpl>();
    private final List<LinphoneCallLog> mCallLogs = new ArrayList<LinphoneCallLog>();
    private final Payload[] mAudioCodecs = {new Payload("PCMU"), new Payload("PCMA"), new Payload("speex"), new Payload("GSM")};
    private final Payload[] mVideoCodecs = {new Payload("H264"), new Payload("VP8")};
    private LinphoneProxyConfig mDefaultProxyConfig;
    private boolean mVideoEnabled;
    private boolean mDestroyed;
    private boolean mReachable = true;
    private int mVideoDevice;
    private String mVideoSizeName = "qvga";
    private int mMaxCalls = Integer.MAX_VALUE;

    LinphoneCoreImpl(LinphoneCoreListener listener) {
        mListener = listener;
    }

    private static long now() {
        return SystemClock.uptimeMillis();
    }

    @Override
    public synchronized void iterate() {
        if (mDestroyed) {
            return;
        }
        List<ProxyConfig> registrations = new ArrayList<ProxyConfig>(mPendingRegistrations);
        mPendingRegistrations.clear();
        for (ProxyConfig cfg : registrations) {
            String problem = mReachable ? registrationProblem(cfg) : "network unreachable";
            LinphoneCoreFactory.log("register " + cfg.mIdentity + ": " + (problem == null ? "ok" : problem));
            mListener.registrationState(this, cfg, problem == null,
                    problem == null ? "Registration successful" : "Registration failed: " + problem);
        }
        long now = now();
        for (LinphoneCallImpl call : new ArrayList<LinphoneCallImpl>(mCalls)) {
            State state = call.step(now);
            if (state == null) {
                continue;
            }
            LinphoneCoreFactory.log(call.toString());
            mListener.callState(this, call, state, state.toString());
            if (state == State.CallEnd) {
                mCallLogs.add(0, call.getCallLog());
                mListener.newCallLog(this, call.getCallLog());
            } else if (state == State.CallReleased) {
                mCalls.remove(call);
            }
        }
    }

    /** Null when the identity and proxy are SIP addresses and an auth info names the identity's user. */
    private String registrationProblem(ProxyConfig cfg) {
        LinphoneAddress identity;
        try {
            identity = LinphoneAddressImpl.parse(cfg.mIdentity);
            LinphoneAddressImpl.parse(cfg.mProxy);
        } catch (LinphoneCoreException e) {
            return e.getMessage();
        }
        String user = identity.getUserName();
        for (LinphoneAuthInfo info : mAuthInfos) {
            if (user != null && (user.equals(info.getUsername()) || user.equals(info.getUserId()))) {
                return null;
            }
        }
        return "no credentials for " + cfg.mIdentity;
    }

    /** Refused (null) beyond the maximum of calls: the engine answers busy and tells the app nothing. */
    synchronized LinphoneCall receiveCall(LinphoneAddressImpl from, boolean video) {
        int calls = 0;
        for (LinphoneCallImpl call : mCalls) {
            calls += call.isEnded() ? 0 : 1;
        }
        if (mDestroyed || !mReachable || calls >= mMaxCalls) {
            return null;
        }
        LinphoneCallImpl call = new LinphoneCallImpl(this, CallDirection.Incoming, localAddress(from), from,
                new LinphoneCallImpl.Params(false, true), video);
        call.then(State.IncomingReceived);
        mCalls.add(call);
        return call;
    }

    /** This side's address: the default identity, else anonymous at the remote's host. */
    private LinphoneAddress localAddress(LinphoneAddress remote) {
        if (mDefaultProxyConfig != null) {
            try {
                return LinphoneAddressImpl.parse(mDefaultProxyConfig.getIdentity());
            } catch (LinphoneCoreException e) {
                // falls back to anonymous
            }
        }
        return new LinphoneAddressImpl("anonymous", ((LinphoneAddressImpl) remote).getHost());
    }

    /** The first enabled video codec, which the far end takes, or null. */
    synchronized PayloadType usedVideoCodec() {
        return firstEnabled(mVideoCodecs);
    }

    private static Payload firstEnabled(Payload[] codecs) {
        for (Payload pt : codecs) {
            if (pt.mEnabled) {
                return pt;
            }
        }
        return null;
    }

    synchronized VideoSize receivedVideoSize() {
        // The size follows this side's preferred size name: "vga" gives 640x480 and any other name
        // gives 320x240. In the real engine the preferred size governs the video this side
        // captures and sends, and the received size comes from the far end's stream.
        return "vga".equals(mVideoSizeName) ? new VideoSize(640, 480) : new VideoSize(320, 240);
    }

    // Setup: settings of the real engine that change nothing here, but the network's reachability and the
    // maximum of calls

    @Override
    public void setContext(Object context) {
    }

    @Override
    public void enableIpv6(boolean enable) {
    }

    @Override
    public void setZrtpSecretsCache(String path) {
    }

    @Override
    public void setPlaybackGain(float gain) {
    }

    @Override
    public void setRing(String path) {
    }

    @Override
    public void setRootCA(String path) {
    }

    @Override
    public void setPlayFile(String path) {
    }

    @Override
    public void setCpuCount(int count) {
    }

    /** Unreachable, the registrations drop and no call comes in; reachable again, they are made again. */
    @Override
    public synchronized void setNetworkReachable(boolean reachable) {
        if (reachable != mReachable) {
            mReachable = reachable;
            refreshRegisters(); // reported on the next iterate()
        }
    }

    @Override
    public void setPresenceInfo(int minutesAway, String alternativeContact, OnlineStatus status) {
    }

    @Override
    public void setStaticPicture(String path) {
    }

    @Override
    public void setUseSipInfoForDtmfs(boolean use) {
    }

    @Override
    public void setUseRfc2833ForDtmfs(boolean use) {
    }

    @Override
    public synchronized void setMaxCalls(int max) {
        mMaxCalls = max;
    }

    @Override
    public void setUserAgent(String name, String version) {
    }

    @Override
    public void enableEchoLimiter(boolean enable) {
    }

    @Override
    public void enableEchoCancellation(boolean enable) {
    }

    @Override
    public synchronized void destroy() {
        mDestroyed = true;
        mCalls.clear();
        LinphoneCoreFactory.destroyed(this);
    }

    // Codecs

    @Override
    public PayloadType[] getAudioCodecs() {
        return mAudioCodecs.clone();
    }

    @Override
    public PayloadType[] getVideoCodecs() {
        return mVideoCodecs.clone();
    }

    @Override
    public synchronized void enablePayloadType(PayloadType pt, boolean enable) {
        ((Payload) pt).mEnabled = enable;
    }

    // Video

    @Override
    public synchronized void setVideoDevice(int id) {
        // The id is stored and returned, but no camera is switched as the real engine does.
        mVideoDevice = id;
    }

    @Override
    public synchronized int getVideoDevice() {
        return mVideoDevice;
    }

    /**
     * The flags are ignored, whereas the real engine uses them to decide whether video is offered
     * and accepted automatically; here video follows only enableVideo, through
     * createDefaultCallParameters, and the call parameters given.
     */
    @Override
    public void setVideoPolicy(boolean autoInitiate, boolean autoAccept) {
    }

    @Override
    public synchronized void enableVideo(boolean capture, boolean display) {
        mVideoEnabled = capture || display;
    }

    @Override
    public synchronized boolean isVideoEnabled() {
        return mVideoEnabled;
    }

    @Override
    public synchronized void setPreferredVideoSizeByName(String name) {
        mVideoSizeName = name;
    }

    /**
     * Bandwidth limits are ignored here, unlike the real engine, which caps its streams by them.
     */
    @Override
    public void setUploadBandwidth(int bw) {
    }

    @Override
    public void setDownloadBandwidth(int bw) {
    }

    /**
     * Nothing is drawn, unlike the real engine, which renders the far end's video and the camera
     * preview in these windows.
     */
    @Override
    public void setVideoWindow(Object window) {
    }

    @Override
    public void setPreviewWindow(Object window) {
    }

    // Registration

    @Override
    public synchronized void clearAuthInfos() {
        mAuthInfos.clear();
    }

    @Override
    public synchronized void clearProxyConfigs() {
        mProxyConfigs.clear();
        mPendingRegistrations.clear();
        mDefaultProxyConfig = null;
    }

    @Override
    public synchronized LinphoneAuthInfo[] getAuthInfosList() {
        return mAuthInfos.toArray(new LinphoneAuthInfo[0]);
    }

    @Override
    public synchronized void addAuthInfo(LinphoneAuthInfo info) {
        mAuthInfos.add(info);
    }

    @Override
    public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) throws LinphoneCoreException {
        // The route is dropped, where the real engine sends requests through it; identity and
        // proxy are checked only when the registration is reported on iterate().
        return new ProxyConfig(identity, proxy, enableRegister);
    }

    @Override
    public synchronized void addProxyConfig(LinphoneProxyConfig cfg) {
        ProxyConfig config = (ProxyConfig) cfg;
        mProxyConfigs.add(config);
        if (config.mRegister) {
            mPendingRegistrations.add(config);
        }
    }

    @Override
    public synchronized void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
        mDefaultProxyConfig = cfg;
    }

    @Override
    public synchronized LinphoneProxyConfig getDefaultProxyConfig() {
        return mDefaultProxyConfig;
    }

    @Override
    public synchronized LinphoneProxyConfig[] getProxyConfigList() {
        return mProxyConfigs.toArray(new LinphoneProxyConfig[0]);
    }

    @Override
    public synchronized void refreshRegisters() {
        for (ProxyConfig cfg : mProxyConfigs) {
            if (cfg.mRegister && !mPendingRegistrations.contains(cfg)) {
                mPendingRegistrations.add(cfg);
            }
        }
    }

    // Calls

    @Override
    public synchronized LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException {
        if (firstEnabled(mAudioCodecs) == null) {
            throw new LinphoneCoreException("No audio codec enabled");
        }
        LinphoneCallImpl.Params offer = (LinphoneCallImpl.Params) params;
        LinphoneCallImpl call = new LinphoneCallImpl(this, CallDirection.Outgoing, localAddress(to), to,
                new LinphoneCallImpl.Params(offer.mVideo, offer.mTracked), offer.mVideo);
        call.then(State.OutgoingInit, State.OutgoingProgress, State.OutgoingRinging);
        mCalls.add(call);
        return call;
    }

    @Override
    public synchronized LinphoneCallParams createDefaultCallParameters() {
        return new LinphoneCallImpl.Params(mVideoEnabled, true);
    }

    @Override
    public synchronized void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
        if (!((LinphoneCallImpl) call).isRinging()) {
            throw new LinphoneCoreException("No incoming call to accept: " + call);
        }
        ((LinphoneCallImpl) call).accept((LinphoneCallImpl.Params) params);
    }

    /**
     * The reason is ignored, where the real engine sends the given reason to the far end; the
     * logged status comes from terminate, so an incoming call that never connected is logged as
     * Declined.
     */
    @Override
    public synchronized void declineCall(LinphoneCall call, Reason reason) {
        ((LinphoneCallImpl) call).terminate(now());
    }

    @Override
    public synchronized void terminateCall(LinphoneCall call) {
        if (call != null) {
            ((LinphoneCallImpl) call).terminate(now());
        }
    }

    @Override
    public synchronized void terminateAllCalls() {
        for (LinphoneCallImpl call : mCalls) {
            call.terminate(now());
        }
    }

    @Override
    public synchronized void terminateCallOnSecondLine(LinphoneCall call) {
        LinphoneCallImpl c = (LinphoneCallImpl) call;
        if (c.isRinging()) {
            c.end(CallStatus.Missed, CallReason.NotAnswered, now());
        } else {
            c.terminate(now());
        }
    }

    @Override
    public synchronized LinphoneCall getCurrentCall() {
        for (LinphoneCallImpl call : mCalls) {
            if (!call.isEnded()) {
                return call;
            }
        }
        return null;
    }

    @Override
    public synchronized LinphoneCall[] getCalls() {
        return mCalls.toArray(new LinphoneCall[0]);
    }

    @Override
    public boolean isIncall() {
        return getCurrentCall() != null;
    }

    @Override
    public LinphoneAddress getRemoteAddress() {
        LinphoneCall call = getCurrentCall();
        return call != null ? call.getRemoteAddress() : null;
    }

    @Override
    public synchronized void pauseCall(LinphoneCall call) {
        if (((LinphoneCallImpl) call).settledIn(State.StreamsRunning)) {
            ((LinphoneCallImpl) call).then(State.Paused);
        }
    }

    @Override
    public synchronized void resumeCall(LinphoneCall call) {
        if (((LinphoneCallImpl) call).settledIn(State.Paused)) {
            ((LinphoneCallImpl) call).then(State.Resuming, State.StreamsRunning);
        }
    }

    /** Renegotiates a running call, with the given video choice when params are given. */
    @Override
    public synchronized void updateCall(LinphoneCall call, LinphoneCallParams params) {
        LinphoneCallImpl c = (LinphoneCallImpl) call;
        if (c.settledIn(State.StreamsRunning)) {
            if (params != null) {
                c.setVideo(params.getVideoEnabled());
            }
            c.then(State.CallUpdating, State.StreamsRunning);
        }
    }

    /** Mutes the current call's microphone, as the engine does: each call starts unmuted; without a call, nothing. */
    @Override
    public synchronized void muteMic(boolean mute) {
        LinphoneCallImpl call = (LinphoneCallImpl) getCurrentCall();
        if (call != null) {
            call.mMicMuted = mute;
        }
    }

    @Override
    public synchronized boolean isMicMuted() {
        LinphoneCallImpl call = (LinphoneCallImpl) getCurrentCall();
        return call != null && call.mMicMuted;
    }

    @Override
    public void pausePlayback() {
    }

    @Override
    public void resumePlayback() {
    }

    /** Sends the digit on the current call once its streams run (kept in the call's toString()). */
    @Override
    public synchronized void sendDtmf(char digit) {
        LinphoneCallImpl call = (LinphoneCallImpl) getCurrentCall();
        if (call != null && call.settledIn(State.StreamsRunning)) {
            call.sendDtmf(digit);
            LinphoneCoreFactory.log(call.toString());
        }
    }

    @Override
    public synchronized LinphoneCallLog[] getCallLogs() {
        return mCallLogs.toArray(new LinphoneCallLog[0]);
    }

    static class ProxyConfig implements LinphoneProxyConfig {
        final String mIdentity;
        final String mProxy;
        boolean mRegister;

        ProxyConfig(String identity, String proxy, boolean register) {
            mIdentity = identity;
            mProxy = proxy;
            mRegister = register;
        }

        @Override
        public String getIdentity() {
            return mIdentity;
        }

        @Override
        public String getProxy() {
            return mProxy;
        }

        @Override
        public void setExpires(int seconds) {
            // registrations here never expire
        }

        @Override
        public void enableRegister(boolean enable) {
            mRegister = enable;
        }
    }

    static class AuthInfo implements LinphoneAuthInfo {
        private final String mUsername;
        private final String mUserId;
        private final String mPassword;

        AuthInfo(String username, String userId, String password) {
            mUsername = username;
            mUserId = userId;
            mPassword = password;
        }

        @Override
        public String getUsername() {
            return mUsername;
        }

        @Override
        public String getUserId() {
            return mUserId;
        }

        @Override
        public String getPassword() {
            return mPassword;
        }
    }

    /** A codec; the far end answers with the fmtp it was offered. */
    static class Payload implements PayloadType {
        private final String mMime;
        private String mRecvFmtp;
        boolean mEnabled = true;

        Payload(String mime) {
            mMime = mime;
        }

        @Override
        public String getMime() {
            return mMime;
        }

        @Override
        public void setRecvFmtp(String fmtp) {
            mRecvFmtp = fmtp;
        }

        @Override
        public String getRecvFmtp() {
            return mRecvFmtp;
        }

        @Override
        public String getSendFmtp() {
            return mRecvFmtp;
        }

        @Override
        public String toString() {
            return mMime + (mEnabled ? " enabled" : " disabled");
        }
    }
}
