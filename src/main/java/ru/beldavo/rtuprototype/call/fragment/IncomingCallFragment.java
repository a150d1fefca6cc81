/*
 * Shows the screen for a ringing incoming call. It builds incoming, audio and info components on
 * its layout and takes the current call from the call manager. Headset and media keys answer with
 * audio only, volume keys silence the ringer, and a double press of those media keys declines the
 * call. If a cellular call starts ringing, the incoming call is declined.
 */
package ru.beldavo.rtuprototype.call.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvovio.mayakmobile.demo.R;

import ru.beldavo.rtuprototype.call.fragment.component.AudioComponent;
import ru.beldavo.rtuprototype.call.fragment.component.AudioInfoComponent;
import ru.beldavo.rtuprototype.call.fragment.component.IncomingComponent;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;

public class IncomingCallFragment extends CallFragment {
    private IncomingComponent mIncomingComponent;
    private AudioComponent mAudioComponent;
    private AudioInfoComponent mAudioInfoComponent;
    private RtuClientCall mCall;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_incoming_fragment, container, false);

        mIncomingComponent = new IncomingComponent(view);
        mAudioComponent = new AudioComponent(view);
        mAudioInfoComponent = new AudioInfoComponent(view, getState(), getDuration());
        
        // The call is read when the view is created. The key handlers below use it as is; the
        // event handler skips a null call.
        mCall = SoftphoneManager.get(view.getContext()).getCallManager().getCurrentCall();
        
        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Each field is cleared before its component is recycled; this assumes onCreateView ran.
        IncomingComponent incoming = mIncomingComponent;
        mIncomingComponent = null;
        incoming.recycle();
        
        AudioComponent audio = mAudioComponent;
        mAudioComponent = null;
        audio.recycle();
        
        AudioInfoComponent info = mAudioInfoComponent;
        mAudioInfoComponent = null;
        info.recycle();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // A single press of a headset or media key answers the call with audio only.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
         || keyCode == KeyEvent.KEYCODE_HEADSETHOOK
         || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
         || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
            )
        {
            mCall.acceptAudio();
            ret = true;
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
              || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                )
        {
            // The volume key is consumed: it silences the ringing and does not change the volume.
            mCall.stopRinging();
            ret = true;
        }
        else
        {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }


    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        boolean ret = false;

        // Only a repeat count of exactly 2 declines the call. Any other count falls through to
        // CallFragment, which returns false.
        if (repeatCount == 2
            && (   keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
               )
           )
        {
            mCall.declineCall();
            ret = true;
        }
        else
        {
            ret = super.onKeyMultiple(keyCode, repeatCount, event);
        }

        return ret;
    }


    @Override
    public void onNewEvent(int eventID, Intent data) {

        // 1013: GSM call ringing
        if (eventID == Constants.EVENT_GSM_CALL_STATE_RINGING && mCall != null) {
            RtuLog.i("RECEIVE_EVENT", "IncomingCallFragment <- EVENT_GSM_CALL_STATE_RINGING");
            // The incoming call is ended outright instead of being left ringing alongside the
            // cellular call.
            mCall.declineCall();
        }
    }
}
