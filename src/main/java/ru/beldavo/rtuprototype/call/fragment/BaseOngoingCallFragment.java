/*
 * Base class for screens of a call already in progress. onAttach takes the current call from the
 * call manager and routes the hardware volume keys to the voice-call stream. Subclasses must call
 * init from onCreateView to inflate their layout and create the shared controls component. Headset
 * and media keys end the call. GSM call events mute and pause the call while a cellular call
 * rings, then restore it when the line goes idle; the controls are disabled in between.
 */
package ru.beldavo.rtuprototype.call.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ru.beldavo.rtuprototype.call.fragment.component.ControlsComponent;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;

public class BaseOngoingCallFragment extends CallFragment {
    private RtuClientCall mCall;
    private Context mContext;
    private Handler mHandler;
    private ControlsComponent mControlsComponent;


    /**
     * The view is inflated without attaching it to the container, because the fragment manager
     * attaches it. Its context is kept for the GSM check and the toast in onResume.
     */
    protected View init(LayoutInflater inflater, int layoutResource, ViewGroup container) {
        View v = inflater.inflate(layoutResource, container, false);
        mContext = v.getContext();
        mControlsComponent = new ControlsComponent(v, getState());
        return v;
    }


    protected ControlsComponent getControlsComponent() {
        // Reached when a subclass reads the controls before calling init.
        if (mControlsComponent == null) {
            throw new RuntimeException("Incorrect layout resource or method BaseOngoingCallFragment.init was not called.");
        }
        return mControlsComponent;
    }

    @Override
    public boolean onBackPressed() {
        return getControlsComponent().onBackPressed();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The call is read once, on attach. If no call is current, the key and event handlers
        // below do nothing.
        mCall = SoftphoneManager.get(activity).getCallManager().getCurrentCall();

        // While this activity is in front, the hardware volume keys adjust call volume instead of
        // media volume.
        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        RtuLog.d("dbg: setVolumeControlStream(STREAM_VOICE_CALL)");
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (mCall != null)
        {
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
             || keyCode == KeyEvent.KEYCODE_HEADSETHOOK
             || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
             || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                )
            {
                mCall.endCall();
                ret = true;
            }
        }

        // Keys not handled here go to CallFragment, which returns false so the host can process
        // them.
        return ret ? ret : super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        boolean ret = false;
        if (mCall != null)
        {
            // Only a repeat count of exactly 2 ends the call here. A single press is handled in
            // onKeyDown instead.
            if (repeatCount == 2
                && (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                 || keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                 || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                 || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                   )
               )
            {
                mCall.endCall();
                ret = true;
            }
        }

        return ret ? ret : super.onKeyMultiple(keyCode, repeatCount, event);
    }



    @Override
    public void onResume() {
        super.onResume();

        // The check runs on every resume, so the toast appears again each time the user comes back
        // during a cellular call.
        if (Utils.isInGsmCall(mContext))
        {
            showNotificationAboutGsmCall();
        }
    }

    private void showNotificationAboutGsmCall() {
        String text = getString(R.string.gsm_alert);
        // The placeholder is replaced as literal text, not as a pattern.
        text = text.replace("$(APP_NAME)", getString(com.terlici.dragndroplist.R.string.app_name));
        Toast toast = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    @Override
    public void onNewEvent(int eventType, Intent data) {
        if (mCall == null) {
            return;
        }

        // 1013 / 1023: GSM call started / finished, pause or resume this call
        if (eventType == Constants.EVENT_GSM_CALL_STATE_RINGING) {
            // Mute and pause are toggled by pressing the control buttons, so the on-screen state
            // and the call state change together. Each press happens only if the current state
            // differs from the wanted one; for example, a call that is already muted is not
            // pressed again.
            if (mCall.isMicEnabled()) {
                getControlsComponent().pressMute();
            }
            mCall.pausePlayBack();
            if (mCall.isNotPaused()) {
                getControlsComponent().pressPauseResume();
            }
            getControlsComponent().setEnabled(false);
        }
        else if (eventType == Constants.EVENT_GSM_CALL_STATE_IDLE) {
            // Mirror of the ringing branch. If the mic is already enabled, pressMute is skipped;
            // the same applies to pause, and then the controls are enabled again.
            if (mCall.isMicEnabled() == false) {
                getControlsComponent().pressMute();
            }
            mCall.resumeBack();
            if (!mCall.isNotPaused()) {
                getControlsComponent().pressPauseResume();
            }
            getControlsComponent().setEnabled(true);
        }
    }

    public RtuClientCall getCurrentCall() {
        return mCall;
    }
}
