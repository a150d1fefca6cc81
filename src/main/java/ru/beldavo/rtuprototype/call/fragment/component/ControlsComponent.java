/*
 * Runs the in-call control bar and the DTMF dialpad for the call that is current when the
 * component is created. The constructor binds every button to this one click listener, hides the
 * dialpad and sets which buttons are visible and enabled for the given state. It then draws their
 * icons from the call's media state. Each click is dispatched by view id in onClick and applied to
 * the call, and then the icons are refreshed and the optional EventListener is told. Hiding the
 * bar runs a fade-out whose end callback sets it to GONE.
 */
package ru.beldavo.rtuprototype.call.fragment.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovio.mayakmobile.demo.R;
import com.obvovio.rtuclient.call.CallContext;
import com.obvovio.rtuclient.call.fragment.component.CallComponent;

import ru.beldavo.rtuprototype.call.widget.DialpadButton;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;

public class ControlsComponent implements View.OnClickListener, CallComponent, Animation.AnimationListener {
    /**
     * Optional. It is set through setListener after construction and is told of every click once
     * the call has been acted on.
     */
    private EventListener mListener;

    private final SoftphoneManager mSoftphoneManager;
    private final Context mContext;
    /**
     * Captured once in the constructor, so toggles, DTMF and icon refreshes all use this call even
     * if the manager later reports a different current call.
     */
    private final RtuClientCall mCurrentCall;

    private final View mBaseLayout;
    private final View mControlsLayout;

    private final ImageView mIbDecline;

    // Dialpad
    private final View mDialpadBaseLayout;
    private final ImageView mIbVideo;
    private final ImageView mIbSpeaker;
    private final ImageView mIbDtmf;
    private final ImageView mIbMute;
    private final ImageView mIbPause;

    private final TextView mTvDtmfNumbers;

    /**
     * Fade-out used by hide. This component is its listener, so the bar can be set to GONE once
     * the fade ends.
     */
    private final Animation mFideOutAnimation;

    public ControlsComponent(View baseLayout, CallContext.State state) {
        mSoftphoneManager = SoftphoneManager.get(baseLayout.getContext());
        mContext = baseLayout.getContext();

        mCurrentCall = mSoftphoneManager.getCallManager().getCurrentCall();
        mBaseLayout = baseLayout.findViewById(R.id.call_controls_base_layout);
        mControlsLayout = baseLayout.findViewById(R.id.controlsLayout);
        // Only video calls get the bottom shadow gradient as the background of the controls.
        if (state == CallContext.State.Video) {
            mControlsLayout.setBackgroundResource(ru.beldavo.rtuprototype.core.R.drawable.shadow_gradient_bottom);
        }

        // References to basic buttons
        mIbDecline = (ImageView) baseLayout.findViewById(R.id.ibDecline);
        mIbDecline.setOnClickListener(this);

        // Dialpad references
        mDialpadBaseLayout = baseLayout.findViewById(R.id.dailpadBaseLayout);
        // The dialpad starts hidden. The DTMF button opens it, and the close button or a back
        // press hides it.
        mDialpadBaseLayout.setVisibility(View.GONE);

        mIbVideo = (ImageView) baseLayout.findViewById(R.id.ibVideo);
        mIbVideo.setOnClickListener(this);
        mIbSpeaker = (ImageView) baseLayout.findViewById(R.id.ibSpeaker);
        mIbSpeaker.setOnClickListener(this);

        mIbDtmf = (ImageView) baseLayout.findViewById(R.id.ibDtmf);
        mIbDtmf.setOnClickListener(this);
        mIbMute = (ImageView) baseLayout.findViewById(R.id.ibMute);
        mIbMute.setOnClickListener(this);
        mIbPause = (ImageView) baseLayout.findViewById(R.id.ibPause);
        mIbPause.setOnClickListener(this);

        // DTMF view
        mTvDtmfNumbers = (TextView) baseLayout.findViewById(R.id.tvDtmfNumbers);
        // The typed digits start empty for each new component, and sendDtmf appends to this text.
        mTvDtmfNumbers.setText("");

        mFideOutAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
        mFideOutAnimation.setAnimationListener(this);

        // Close DTMF panel view
        ImageView ibCloseDialpad = (ImageView) baseLayout.findViewById(R.id.ibCloseDialpad);
        ibCloseDialpad.setOnClickListener(this);

        // Init DTMF buttons
        DialpadButton bt0 = (DialpadButton) baseLayout.findViewById(R.id.zero);
        bt0.setOnClickListener(this);
        DialpadButton bt1 = (DialpadButton) baseLayout.findViewById(R.id.one);
        bt1.setOnClickListener(this);
        DialpadButton bt2 = (DialpadButton) baseLayout.findViewById(R.id.two);
        bt2.setOnClickListener(this);
        DialpadButton bt3 = (DialpadButton) baseLayout.findViewById(R.id.three);
        bt3.setOnClickListener(this);
        DialpadButton bt4 = (DialpadButton) baseLayout.findViewById(R.id.four);
        bt4.setOnClickListener(this);
        DialpadButton bt5 = (DialpadButton) baseLayout.findViewById(R.id.five);
        bt5.setOnClickListener(this);
        DialpadButton bt6 = (DialpadButton) baseLayout.findViewById(R.id.six);
        bt6.setOnClickListener(this);
        DialpadButton bt7 = (DialpadButton) baseLayout.findViewById(R.id.seven);
        bt7.setOnClickListener(this);
        DialpadButton bt8 = (DialpadButton) baseLayout.findViewById(R.id.eight);
        bt8.setOnClickListener(this);
        DialpadButton bt9 = (DialpadButton) baseLayout.findViewById(R.id.nine);
        bt9.setOnClickListener(this);
        DialpadButton bt_star = (DialpadButton) baseLayout.findViewById(R.id.star);
        bt_star.setOnClickListener(this);
        DialpadButton bt_pound = (DialpadButton) baseLayout.findViewById(R.id.pound);
        bt_pound.setOnClickListener(this);

        // The order matters: updateControls redraws the video icon only when the video button is
        // visible, and initControlsForState decides that first.
        initControlsForState(state);
        updateControls();
    }

    @Override
    public void onUpdateDuration(int duration) {}

    public void setListener(EventListener listener) {
        mListener = listener;
        RtuLog.d("controls: set listener " + listener + " for component " + toString());
    }

    /**
     * Audio shows every button except video and enables all of them, and Video shows and enables
     * all five. The two outgoing states show the same buttons as their connected counterparts but
     * enable only the speaker. Any other state, such as Incoming, changes nothing and leaves the
     * layout defaults.
     */
    private void initControlsForState(CallContext.State state) {
        RtuLog.d("controls: init controls for component " + toString() + " and state " + state);

        if (state == CallContext.State.Audio) {
            mIbVideo.setVisibility(View.GONE);
            mIbSpeaker.setVisibility(View.VISIBLE);
            mIbDtmf.setVisibility(View.VISIBLE);
            mIbMute.setVisibility(View.VISIBLE);
            mIbPause.setVisibility(View.VISIBLE);

            enable(mIbVideo, true);
            enable(mIbSpeaker, true);
            enable(mIbDtmf, true); // enable by default for audio/video
            enable(mIbMute, true);
            enable(mIbPause, true);
        } else if (state == CallContext.State.Video) {
            mIbVideo.setVisibility(View.VISIBLE);
            mIbSpeaker.setVisibility(View.VISIBLE);
            mIbDtmf.setVisibility(View.VISIBLE);
            mIbMute.setVisibility(View.VISIBLE);
            mIbPause.setVisibility(View.VISIBLE);

            enable(mIbVideo, true);
            enable(mIbSpeaker, true);
            enable(mIbDtmf, true); // enable by default for audio/video
            enable(mIbMute, true);
            enable(mIbPause, true);
        } else if (state == CallContext.State.OutgoingAudio) {
            mIbVideo.setVisibility(View.GONE);
            mIbSpeaker.setVisibility(View.VISIBLE);
            mIbDtmf.setVisibility(View.VISIBLE);
            mIbMute.setVisibility(View.VISIBLE);
            mIbPause.setVisibility(View.VISIBLE);

            enable(mIbVideo, false);
            enable(mIbSpeaker, true);
            enable(mIbDtmf, false);
            enable(mIbMute, false);
            enable(mIbPause, false);
        } else if (state == CallContext.State.OutgoingVideo) {
            mIbVideo.setVisibility(View.VISIBLE);
            mIbSpeaker.setVisibility(View.VISIBLE);
            mIbDtmf.setVisibility(View.VISIBLE);
            mIbMute.setVisibility(View.VISIBLE);
            mIbPause.setVisibility(View.VISIBLE);

            enable(mIbVideo, false);
            enable(mIbSpeaker, true);
            enable(mIbDtmf, false);
            enable(mIbMute, false);
            enable(mIbPause, false);
        }
    }

    /**
     * Disabled buttons are also drawn at 20% opacity so they look dimmed, and enabling restores
     * full opacity.
     */
    private void enable(View button, boolean enable) {
        button.setEnabled(enable);
        if (!enable) {
            button.setAlpha(0.2f);
        } else {
            button.setAlpha(1f);
        }
    }

    /**
     * Applies one flag to all five action buttons regardless of call state or visibility. The
     * decline button is not affected.
     */
    private void enableAll(boolean enable) {
        enable(mIbVideo, enable);
        enable(mIbSpeaker, enable);
        enable(mIbDtmf, enable);
        enable(mIbMute, enable);
        enable(mIbPause, enable);
    }

    // Init settings depend on call model
    private void updateControls() {
        // Each icon shows the action a tap would perform. For example, with the mic enabled the
        // button shows the mic-off icon, because tapping it mutes.
        RtuLog.d("controls: controls update for component " + toString());

        // The video icon is skipped while its button is hidden, as in audio calls.
        if (mIbVideo.getVisibility() == View.VISIBLE) {
            if (mCurrentCall.isVideoStreamEnabled()) {
                mIbVideo.setImageDrawable(getDrawable(ru.beldavo.rtuprototype.core.R.drawable.ic_video_off));
            } else { // If current call have no video stream
                mIbVideo.setImageDrawable(getDrawable(ru.beldavo.rtuprototype.core.R.drawable.ic_video_on));
            }
        }

        if (mCurrentCall.isSpeakerDisabled()) {
            mIbSpeaker.setImageDrawable(getDrawable(ru.beldavo.rtuprototype.core.R.drawable.ic_loud_on));
        } else {
            mIbSpeaker.setImageDrawable(getDrawable(ru.beldavo.rtuprototype.core.R.drawable.ic_loud_off));
        }

        // Mic ON
        if (mCurrentCall.isMicEnabled()) {
            mIbMute.setImageDrawable(getDrawable(ru.beldavo.rtuprototype.core.R.drawable.ic_mic_off));
        } else { // Mic OFF
            mIbMute.setImageDrawable(getDrawable(ru.beldavo.rtuprototype.core.R.drawable.ic_mic_on));
        }

        // Resume/Pause
        if (mCurrentCall.isNotPaused()) {
            mIbPause.setImageDrawable(getDrawable(ru.beldavo.rtuprototype.core.R.drawable.ic_pause));
        } else {
            mIbPause.setImageDrawable(getDrawable(ru.beldavo.rtuprototype.core.R.drawable.ic_play));
        }
    }

    private Drawable getDrawable(int id) {
        return mContext.getResources().getDrawable(id);
    }

    @Override
    public void onClick(View v) {
        RtuLog.d("controls: dispatch click on " + v + " for component " + toString());

        // Dispatches by view id. Each toggle reads the call's current state and requests the
        // opposite, so tapping pause on a call that is not paused pauses it. Decline ends
        // whichever call the manager currently holds, while the other actions go to mCurrentCall.
        if (v.getId() == R.id.ibDecline) {
            mSoftphoneManager.getCallManager().endCurrentCall();
        } else if (v.getId() == R.id.ibDtmf){
            showDialpad();
        } else if (v.getId() == R.id.ibVideo) {
            if (mCurrentCall.isVideoStreamEnabled()) {
                mCurrentCall.enableVideoStream(false);
            } else {
                mCurrentCall.enableVideoStream(true);
            }
        } else if (v.getId() == R.id.ibSpeaker) {
            if (mCurrentCall.isSpeakerDisabled()) {
                mCurrentCall.enableSpeaker(true);
            } else {
                mCurrentCall.enableSpeaker(false);
            }
        } else if (v.getId() == R.id.ibMute) {
            if (mCurrentCall.isMicEnabled()) {
                mCurrentCall.muteMic(true);
            } else {
                mCurrentCall.muteMic(false);
            }
        } else if (v.getId() == R.id.ibPause) {
            if (mCurrentCall.isNotPaused()) {
                mCurrentCall.pauseCall();
            } else {
                mCurrentCall.resumeCall();
            }
        } else if (v.getId() == R.id.ibCloseDialpad) {
            hideDialpad();
        } else if (v.getId() == R.id.zero) {
            sendDtmf('0');
        } else if (v.getId() == R.id.one) {
            sendDtmf('1');
        } else if (v.getId() == R.id.two) {
            sendDtmf('2');
        } else if (v.getId() == R.id.three) {
            sendDtmf('3');
        } else if (v.getId() == R.id.four) {
            sendDtmf('4');
        } else if (v.getId() == R.id.five) {
            sendDtmf('5');
        } else if (v.getId() == R.id.six) {
            sendDtmf('6');
        } else if (v.getId() == R.id.seven) {
            sendDtmf('7');
        } else if (v.getId() == R.id.eight) {
            sendDtmf('8');
        } else if (v.getId() == R.id.nine) {
            sendDtmf('9');
        } else if (v.getId() == R.id.star) {
            sendDtmf('*');
        } else if (v.getId() == R.id.pound) {
            sendDtmf('#');
        }

        // Runs after every click, including decline and dialpad digits, so the icons are redrawn
        // from the call's state after the action.
        updateControls();

        // The listener hears of the click only after the call action and the icon refresh.
        if (mListener != null) {
            mListener.onControlClicked(v);
        }
    }

    /**
     * Appends the key to the digits on screen before sending the tone. With "12" shown, pressing
     * pound shows "12#" and sends '#' to the call.
     */
    private void sendDtmf(char c) {
        mTvDtmfNumbers.setText(mTvDtmfNumbers.getText() + String.valueOf(c));
        mCurrentCall.sendDtmf(c);
    }

    /**
     * Visibility becomes GONE only in onAnimationEnd, so the bar keeps its space while it fades.
     */
    public void hide() {
        mBaseLayout.startAnimation(mFideOutAnimation);
    }

    public void show() {
        // Cancels any fade-out in progress before making the bar visible again.
        mBaseLayout.clearAnimation();
        mBaseLayout.setVisibility(View.VISIBLE);
        RtuLog.d("controls: set view " + mBaseLayout + " visible for controls " + toString());
    }

    /**
     * Returns true only when the dialpad was open and has just been closed, which tells the caller
     * the back press was consumed. Otherwise it returns false so normal back handling runs.
     */
    public boolean onBackPressed() {
        return hideDialpad();
    }

    private boolean hideDialpad() {
        boolean hidden = false;

        if (mDialpadBaseLayout.getVisibility() != View.GONE) {
            mDialpadBaseLayout.setVisibility(View.GONE);
            hidden = true;
        }

        return hidden;
    }

    private void showDialpad() {
        mDialpadBaseLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only the fade-out animation hides the bar.
        if (animation == mFideOutAnimation) {
            mBaseLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Simulates a tap, so the full onClick path runs: the call is paused or resumed, the icons
     * refresh and the listener is notified.
     */
    public void pressPauseResume() {
        mIbPause.callOnClick();
    }

    public void pressMute() {
        mIbMute.callOnClick();
    }

    /**
     * Enables or disables all five action buttons at once, overriding the per-state choice made at
     * construction.
     */
    public void setEnabled(boolean enabled) {
        RtuLog.d("controls: set controls enabled " + enabled + " for controls " + toString());
        enableAll(enabled);
    }

    /**
     * Callback for the owner, called from onClick with the clicked view after the call action and
     * icon refresh.
     */
    public interface EventListener {
        void onControlClicked(View v);
    }
}
