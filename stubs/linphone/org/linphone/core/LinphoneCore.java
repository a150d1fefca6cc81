// Stand-in for the Linphone SDK interface org.linphone.core.LinphoneCore.
package org.linphone.core;

/**
 * The SIP and media engine. Nothing happens by itself: every registration result and call state
 * is reported to the listener from iterate(), which the app polls.
 */
public interface LinphoneCore {
    // Setup
    void setContext(Object context);
    void enableIpv6(boolean enable);
    void setZrtpSecretsCache(String path);
    void setPlaybackGain(float gain);
    void setRing(String path);
    void setRootCA(String path);
    void setPlayFile(String path);
    void setCpuCount(int count);
    void setNetworkReachable(boolean reachable);
    void setPresenceInfo(int minutesAway, String alternativeContact, OnlineStatus status);
    void setStaticPicture(String path);
    void setUseSipInfoForDtmfs(boolean use);
    void setUseRfc2833ForDtmfs(boolean use);
    void setMaxCalls(int max);
    void setUserAgent(String name, String version);
    void enableEchoLimiter(boolean enable);
    void enableEchoCancellation(boolean enable);
    void destroy();
    void iterate();

    // Codecs
    PayloadType[] getAudioCodecs();
    PayloadType[] getVideoCodecs();
    void enablePayloadType(PayloadType pt, boolean enable);

    // Video
    void setVideoDevice(int id);
    int getVideoDevice();
    void setVideoPolicy(boolean autoInitiate, boolean autoAccept);
    void enableVideo(boolean capture, boolean display);
    boolean isVideoEnabled();
    void setPreferredVideoSizeByName(String name);
    void setUploadBandwidth(int bw);
    void setDownloadBandwidth(int bw);
    void setVideoWindow(Object window);
    void setPreviewWindow(Object window);

    // Registration
    void clearAuthInfos();
    void clearProxyConfigs();
    LinphoneAuthInfo[] getAuthInfosList();
    void addAuthInfo(LinphoneAuthInfo info);
    LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) throws LinphoneCoreException;
    void addProxyConfig(LinphoneProxyConfig cfg);
    void setDefaultProxyConfig(LinphoneProxyConfig cfg);
    LinphoneProxyConfig getDefaultProxyConfig();
    LinphoneProxyConfig[] getProxyConfigList();
    void refreshRegisters();

    // Calls
    LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException;
    LinphoneCallParams createDefaultCallParameters();
    void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException;
    void declineCall(LinphoneCall call, Reason reason);
    void terminateCall(LinphoneCall call);
    void terminateAllCalls();
    /** Refuses an incoming call because the phone is busy on another line; it is logged as missed. */
    void terminateCallOnSecondLine(LinphoneCall call);
    /** The call in progress, ringing ones included, or null. */
    LinphoneCall getCurrentCall();
    LinphoneCall[] getCalls();
    boolean isIncall();
    /** The remote address of the current call, or null. */
    LinphoneAddress getRemoteAddress();
    void pauseCall(LinphoneCall call);
    void resumeCall(LinphoneCall call);
    void updateCall(LinphoneCall call, LinphoneCallParams params);
    void muteMic(boolean mute);
    boolean isMicMuted();
    void pausePlayback();
    void resumePlayback();
    void sendDtmf(char digit);
    /** Finished calls, newest first. */
    LinphoneCallLog[] getCallLogs();
}
