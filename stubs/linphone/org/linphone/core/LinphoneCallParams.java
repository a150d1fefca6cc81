// Stand-in for the Linphone SDK interface org.linphone.core.LinphoneCallParams.
package org.linphone.core;

public interface LinphoneCallParams {
    boolean getVideoEnabled();
    void setVideoEnabled(boolean enabled);
    /** Whether the finished call's log is marked tracked (LinphoneCallLog.getTracked()). */
    void setTracked(boolean tracked);
    /** The video codec in use while video runs, else null. */
    PayloadType getUsedVideoCodec();
    VideoSize getReceivedVideoSize();
}
