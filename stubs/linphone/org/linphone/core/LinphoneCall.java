// Stand-in for the Linphone SDK interface org.linphone.core.LinphoneCall.
package org.linphone.core;

public interface LinphoneCall {
    enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
        Connected, StreamsRunning, Paused, PausedByRemote, Resuming, CallUpdating, CallUpdatedByRemote,
        Error, CallEnd, CallReleased
    }

    /** The log of this call; its call id is set from the first state on. */
    LinphoneCallLog getCallLog();
    String getRemoteContact();
    LinphoneAddress getRemoteAddress();
    CallDirection getDirection();
    LinphoneCallParams getCurrentParamsCopy();
    LinphoneCallParams getRemoteParams();
    boolean cameraEnabled();
    void enableCamera(boolean enabled);
    void zoomVideo(float factor, float cx, float cy);
    /** Quality 0..5 while streams run, -1 otherwise. */
    float getCurrentQuality();
    float getAverageQuality();
    float getAudioSmaQuality();
    float getVideoSmaQuality();
    float getReceivedVideoFramerate();
}
