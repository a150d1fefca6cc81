/*
 * Places outgoing SIP calls for clients that send it message code 10. call reads the number and
 * options from the message data and builds a SIP URI from the RTU profile's transport, server and
 * port. It turns that URI into a Linphone address, sets video on the connection, builds call
 * parameters and sends the INVITE. Only after a successful invite does it raise EVENT_CALL through
 * the shared event delegate, so subscribers learn that a call was started.
 */
package ru.beldavo.rtuprototype.core.service;

import android.content.Context;
import android.os.Message;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;

import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

public class CallDelegate extends ServiceDelegate {

    @Deprecated
    private Context mContext;

    @Deprecated
    private SoftphoneManager mSoftphoneManager;

    private DelegationManager mDelegationManager;

    public CallDelegate(DelegationManager delegationManager) {
        mContext = delegationManager.getContext();
        mDelegationManager = delegationManager;
        mSoftphoneManager = SoftphoneManager.get(mContext);
    }


    /**
     * Returns true only for code 10; every other code is reported as unprocessed.
     */
    @Override
    public boolean interceptMessage(Message msg) {
        RtuLog.d("ServiceMessaging: EventDelegate: received message: " + msg.toString());
        boolean processed = false;
        switch (msg.what) {
            case 10:
                call(msg);
                processed = true;
                break;
        }

        return processed;
    }


    /**
     * Sends a sip invite to the given number.
     *
     * @param anotherMsg Must contain data with "PARAM_CALL_NUMBER"(String) - number to call.
     *                   May contain "PARAM_CALL_DISPLAY_NAME"(String) - display name set on the called address.
     *                   May contain "PARAM_CALL_IS_TRACKED"(true) - whether call state changes are reported.
     *                   May contain "PARAM_CALL_WITH_VIDEO"(false) - if set *true* then call with video when available.
     */
    public void call(Message anotherMsg) {
        String number = anotherMsg.getData().getString("PARAM_CALL_NUMBER");
        String displayName = anotherMsg.getData().getString("PARAM_CALL_DISPLAY_NAME");
        // When the keys are absent, tracking defaults to true and video to false.
        boolean isTracked = anotherMsg.getData().getBoolean("PARAM_CALL_IS_TRACKED", true);
        boolean withVideo = anotherMsg.getData().getBoolean("PARAM_CALL_WITH_VIDEO", false);
        // A message without a number is ignored silently: no call is placed and no event is
        // raised.
        if (number != null) {
            RtuLog.i("SoftphoneManager: call to " + number);
            LinphoneAddress lAddress;
            try {
                // A failure to build the address is logged and ends the attempt before any video
                // or call state is touched.
                String sipUri = Utils.createSipUri(
                        mDelegationManager.rtu().getProfile().getSipTransport(),
                        mDelegationManager.rtu().getProfile().getSipServer(),
                        mDelegationManager.rtu().getProfile().getSipServerPort(),
                        number);
                lAddress = LinphoneCoreFactory.instance().createLinphoneAddress(sipUri);
            } catch (LinphoneCoreException e) {
                RtuLog.e("Call failed", e);
                return;
            }

            if (null != displayName) {
                lAddress.setDisplayName(displayName);
            }
            // Runs before the parameters are built, so the isVideoEnabled check below reads the
            // core after this step has set video on the connection.
            tryToEnableVideo(withVideo);

            LinphoneCallParams params = mSoftphoneManager.getLC().createDefaultCallParameters();

            params.setTracked(isTracked);

            // The call's video flag follows what the core reports at this point, not the withVideo
            // request directly.
            if (!mSoftphoneManager.getLC().isVideoEnabled()) {
                params.setVideoEnabled(false);
                RtuLog.d("video enabled: false");
            } else {
                RtuLog.d("video enabled: true");
                params.setVideoEnabled(true);
            }

            try {
                mSoftphoneManager.getLC().inviteAddressWithParams(lAddress, params);
            } catch (LinphoneCoreException e) {
                RtuLog.e("Can't send INVITE", e);
                return;
            }

            RtuLog.i("RAISE_EVENT", "CallDelegate -> EVENT_CALL");

            // The null source excludes no subscriber, and -1 becomes arg1 of every dispatched
            // message; the event carries the softphone event action.
            mDelegationManager.events().raiseNewEvent(Constants.EVENT_CALL, null, -1);
        }
    }

    private void tryToEnableVideo(boolean withVideo) {
        // Video is requested only when it is both asked for and available; for example, withVideo
        // true with no video available passes false.
        boolean on = withVideo && mSoftphoneManager.videoAvailable();
        mSoftphoneManager.getLinphoneConnection().enableVideo(on);
    }

    @Override
    public void destoyDelegate() {

    }
}
