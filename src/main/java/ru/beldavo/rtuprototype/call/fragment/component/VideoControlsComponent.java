/*
 * Runs the in-call control bar: the hang-up, video, speaker, DTMF, mute and pause buttons, a DTMF
 * dialpad, caller name and number, a duration label and a call-quality indicator. The constructor
 * wires every button to one onClick, sets which buttons are visible and enabled for the given call
 * state, draws their icons from the current call's state, and starts a QualityHandler that reports
 * quality back through onQualityChanged. Each click acts on the current call, redraws all icons
 * from the call's new state, then tells the optional EventListener. hide fades the bar out and
 * makes it invisible when the animation ends; onDestroy must be called to stop the quality
 * updates.
 */
package ru.beldavo.rtuprototype.call.fragment.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovio.mayakmobile.demo.R;
import com.obvovio.rtuclient.call.CallContext;
import com.obvovio.rtuclient.call.fragment.component.CallComponent;

import ru.beldavo.rtuprototype.call.misc.QualityHandler;
import ru.beldavo.rtuprototype.call.widget.DialpadButton;
import ru.beldavo.rtuprototype.call.widget.QualityStatus;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;

public class VideoControlsComponent implements View.OnClickListener, CallComponent,
        Animation.AnimationListener, QualityHandler.OnQualityChangedListener {
    private final View mControlsLayout;
    private final ImageView mIbDecline;
    private final ImageView mIbVideo;
    private final ImageView mIbSpeaker;
    private final ImageView mIbDtmf;
    private final ImageView mIbMute;
    private final ImageView mIbPause;
    private final View mDialpadBaseLayout;
    private final Context mContext;
    private final RtuClientCall mCurrentCall;
    private EventListener mListener;
    private final SoftphoneManager mSoftphoneManager;
    private final TextView mTvDtmfNumbers;
    private final Animation mFideOutAnimation;
    private final View mBaseLayout;
    private final TextView mTvDisplayName;
    private final TextView mTvNumber;
    private final TextView mTvDuration;
    private final QualityHandler mQualityHandler;
    private final QualityStatus mQualityStatus;

    /**
     * The state picks the background and which buttons show. The duration seeds the label until
     * onUpdateDuration supplies new values.
     */
    public VideoControlsComponent(View view, CallContext.State state, int duration) {
        mSoftphoneManager = SoftphoneManager.get(view.getContext());
        mContext = view.getContext();
        mCurrentCall = mSoftphoneManager.getCallManager().getCurrentCall();
        mBaseLayout = view.findViewById(R.id.call_controls_base_layout);
        mControlsLayout = view.findViewById(R.id.controlsLayout);
        if (state == CallContext.State.Video) {
            // Only the established video state gets the bottom shadow gradient, keeping the
            // controls readable over the video.
            mControlsLayout.setBackgroundResource(ru.beldavo.rtuprototype.core.R.drawable.shadow_gradient_bottom);
        }
        mIbDecline = (ImageView) view.findViewById(R.id.ibDecline);
        mIbDecline.setOnClickListener(this);
        mDialpadBaseLayout = view.findViewById(R.id.dailpadBaseLayout);
        // The dialpad starts hidden; the DTMF button opens it, and the close button or back press
        // hides it.
        mDialpadBaseLayout.setVisibility(View.GONE);

        mIbVideo = (ImageView) view.findViewById(R.id.ibVideo);
        mIbVideo.setOnClickListener(this);

        mIbSpeaker = (ImageView) view.findViewById(R.id.ibSpeaker);
        mIbSpeaker.setOnClickListener(this);

        mIbDtmf = (ImageView) view.findViewById(R.id.ibDtmf);
        mIbDtmf.setOnClickListener(this);

        mIbMute = (ImageView) view.findViewById(R.id.ibMute);
        mIbMute.setOnClickListener(this);

        mIbPause = (ImageView) view.findViewById(R.id.ibPause);
        mIbPause.setOnClickListener(this);

        mTvDtmfNumbers = (TextView) view.findViewById(R.id.tvDtmfNumbers);
        // Typed digits build up in this label, so it starts empty.
        mTvDtmfNumbers.setText("");

        mFideOutAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
        // This component listens to the fade-out so it can set the final visibility itself once
        // the animation ends.
        mFideOutAnimation.setAnimationListener(this);

        ImageView ibCloseDialpad = (ImageView) view.findViewById(R.id.ibCloseDialpad);
        ibCloseDialpad.setOnClickListener(this);

        DialpadButton bt0 = (DialpadButton) view.findViewById(R.id.zero);
        bt0.setOnClickListener(this);

        DialpadButton bt1 = (DialpadButton) view.findViewById(R.id.one);
        bt1.setOnClickListener(this);

        DialpadButton bt2 = (DialpadButton) view.findViewById(R.id.two);
        bt2.setOnClickListener(this);

        DialpadButton bt3 = (DialpadButton) view.findViewById(R.id.three);
        bt3.setOnClickListener(this);

        DialpadButton bt4 = (DialpadButton) view.findViewById(R.id.four);
        bt4.setOnClickListener(this);

        DialpadButton bt5 = (DialpadButton) view.findViewById(R.id.five);
        bt5.setOnClickListener(this);

        DialpadButton bt6 = (DialpadButton) view.findViewById(R.id.six);
        bt6.setOnClickListener(this);

        DialpadButton bt7 = (DialpadButton) view.findViewById(R.id.seven);
        bt7.setOnClickListener(this);

        DialpadButton bt8 = (DialpadButton) view.findViewById(R.id.eight);
        bt8.setOnClickListener(this);

        DialpadButton bt9 = (DialpadButton) view.findViewById(R.id.nine);
        bt9.setOnClickListener(this);

        DialpadButton bt_star = (DialpadButton) view.findViewById(R.id.star);
        bt_star.setOnClickListener(this);

        DialpadButton bt_pound = (DialpadButton) view.findViewById(R.id.pound);
        bt_pound.setOnClickListener(this);

        // These use only the buttons and the call, so they can run before the name, number and
        // duration views below are looked up.
        initControlsForState(state);
        updateControls();

        mTvDisplayName = (TextView) view.findViewById(R.id.tvDisplayName);
        mTvNumber = (TextView) view.findViewById(R.id.tvNumber);
        mTvDuration = (TextView) view.findViewById(R.id.tvDuration);
        // The no-argument Handler binds to the looper of the thread running this constructor, so
        // quality callbacks arrive on that thread. It keeps running until onDestroy stops it.
        mQualityHandler = new QualityHandler(new Handler(), mCurrentCall, this);
        mQualityHandler.start();
        mQualityStatus = (QualityStatus) view.findViewById(R.id.qualityStatus);
        // Must come after the three text views above are assigned, since update writes into them.
        update(mCurrentCall, duration);
    }

    private void update(RtuClientCall call, int duration) {
        Utils.setDisplayNameAndNumber(mContext, mSoftphoneManager.getProfileData().getAccountInfo(), call, mTvNumber, mTvDisplayName);
        mTvDuration.setText(ru.beldavo.rtuprototype.common.Utils.durationToString(duration));
    }

    public void setListener(EventListener eventListener) {
        mListener = eventListener;
    }

    /**
     * Audio states hide the video button; outgoing states leave only the speaker usable until the
     * call is set up. A state other than the four listed leaves the layout's defaults untouched.
     */
    private void initControlsForState(CallContext.State state) {
        if (state == CallContext.State.Audio) {
            mIbVideo.setVisibility(View.GONE);
            mIbSpeaker.setVisibility(View.VISIBLE);
            mIbDtmf.setVisibility(View.VISIBLE);
            mIbMute.setVisibility(View.VISIBLE);
            mIbPause.setVisibility(View.VISIBLE);
            // establish state
            enable(mIbVideo, true);
            enable(mIbSpeaker, true);
            enable(mIbDtmf, true);
            enable(mIbMute, true);
            enable(mIbPause, true);
        } else if (state == CallContext.State.Video) {
            mIbVideo.setVisibility(View.VISIBLE);
            mIbSpeaker.setVisibility(View.VISIBLE);
            mIbDtmf.setVisibility(View.VISIBLE);
            mIbMute.setVisibility(View.VISIBLE);
            mIbPause.setVisibility(View.VISIBLE);
            // establish state
            enable(mIbVideo, true);
            enable(mIbSpeaker, true);
            enable(mIbDtmf, true);
            enable(mIbMute, true);
            enable(mIbPause, true);
        } else if (state == CallContext.State.OutgoingAudio) {
            mIbVideo.setVisibility(View.GONE);
            mIbSpeaker.setVisibility(View.VISIBLE);
            mIbDtmf.setVisibility(View.VISIBLE);
            mIbMute.setVisibility(View.VISIBLE);
            mIbPause.setVisibility(View.VISIBLE);
            // establish state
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
            // establish state
            enable(mIbVideo, false);
            enable(mIbSpeaker, true);
            enable(mIbDtmf, false);
            enable(mIbMute, false);
            enable(mIbPause, false);
        }
    }

    /**
     * A disabled button also fades to 20% opacity, so its state is visible as well as enforced.
     */
    private void enable(View button, boolean enable) {
        button.setEnabled(enable);
        if (!enable) {
            button.setAlpha(0.20f);
        } else {
            button.setAlpha(1.00f);
        }
    }

    private void enableAll(boolean enable) {
        enable(mIbVideo, enable);
        enable(mIbSpeaker, enable);
        enable(mIbDtmf, enable);
        enable(mIbMute, enable);
        enable(mIbPause, enable);
    }

    /**
     * Each icon is chosen from the call's live state rather than a local flag, so it matches the
     * call even when the state changed elsewhere. The video icon is only refreshed while that
     * button is visible.
     */
    private void updateControls() {
        if (mIbVideo.getVisibility() == View.VISIBLE) {
            if (mCurrentCall.isVideoStreamEnabled()) {
                mIbVideo.setImageDrawable(getDrawable(ru.beldavo.rtuprototype.core.R.drawable.ic_video_off));
            } else {
                mIbVideo.setImageDrawable(getDrawable(ru.beldavo.rtuprototype.core.R.drawable.ic_video_on));
            }
        }
        if (mCurrentCall.isSpeakerDisabled()) {
            mIbSpeaker.setImageDrawable(getDrawable(ru.beldavo.rtuprototype.core.R.drawable.ic_loud_on));
        } else {
            mIbSpeaker.setImageDrawable(getDrawable(ru.beldavo.rtuprototype.core.R.drawable.ic_loud_off));
        }
        if (mCurrentCall.isMicEnabled()) {
            mIbMute.setImageDrawable(getDrawable(ru.beldavo.rtuprototype.core.R.drawable.ic_mic_off));
        } else {
            mIbMute.setImageDrawable(getDrawable(ru.beldavo.rtuprototype.core.R.drawable.ic_mic_on));
        }
        if (mCurrentCall.isNotPaused()) {
            mIbPause.setImageDrawable(getDrawable(ru.beldavo.rtuprototype.core.R.drawable.ic_pause));
        } else {
            mIbPause.setImageDrawable(getDrawable(ru.beldavo.rtuprototype.core.R.drawable.ic_play));
        }
    }

    private Drawable getDrawable(int id) {
        return mContext.getResources().getDrawable(id);
    }

    /**
     * The view id picks the action. Video, speaker, mute and pause each read the call's current
     * state and flip it, so they are toggles.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ibDecline) {
            mSoftphoneManager.getCallManager().endCurrentCall();
        } else if (view.getId() == R.id.ibDtmf) {
            showDialpad();
        } else if (view.getId() == R.id.ibVideo) {
            if (mCurrentCall.isVideoStreamEnabled()) {
                mCurrentCall.enableVideoStream(false);
            } else {
                mCurrentCall.enableVideoStream(true);
            }
        } else if (view.getId() == R.id.ibSpeaker) {
            if (mCurrentCall.isSpeakerDisabled()) {
                mCurrentCall.enableSpeaker(true);
            } else {
                mCurrentCall.enableSpeaker(false);
            }
        } else if (view.getId() == R.id.ibMute) {
            if (mCurrentCall.isMicEnabled()) {
                mCurrentCall.muteMic(true);
            } else {
                mCurrentCall.muteMic(false);
            }
        } else if (view.getId() == R.id.ibPause) {
            if (mCurrentCall.isNotPaused()) {
                mCurrentCall.pauseCall();
            } else {
                mCurrentCall.resumeCall();
            }
        } else if (view.getId() == R.id.ibCloseDialpad) {
            hideDialpad();
        } else if (view.getId() == R.id.zero) {
            sendDtmf('0');
        } else if (view.getId() == R.id.one) {
            sendDtmf('1');
        } else if (view.getId() == R.id.two) {
            sendDtmf('2');
        } else if (view.getId() == R.id.three) {
            sendDtmf('3');
        } else if (view.getId() == R.id.four) {
            sendDtmf('4');
        } else if (view.getId() == R.id.five) {
            sendDtmf('5');
        } else if (view.getId() == R.id.six) {
            sendDtmf('6');
        } else if (view.getId() == R.id.seven) {
            sendDtmf('7');
        } else if (view.getId() == R.id.eight) {
            sendDtmf('8');
        } else if (view.getId() == R.id.nine) {
            sendDtmf('9');
        } else if (view.getId() == R.id.star) {
            sendDtmf('*');
        } else if (view.getId() == R.id.pound) {
            sendDtmf('#');
        }
        // Runs for every click, including dialpad and hang-up, so all icons are redrawn from the
        // call's state after each action.
        updateControls();
        // dispatch event
        if (mListener != null) {
            // The listener hears about every click after the call action has run and the icons are
            // refreshed, including clicks whose id matched no branch.
            mListener.onControlClicked(view);
        }
    }

    /**
     * The digit is added to the on-screen string before it is sent, so the label shows everything
     * typed since this component was built.
     */
    private void sendDtmf(char c) {
        mTvDtmfNumbers.setText(mTvDtmfNumbers.getText() + String.valueOf(c));
        mCurrentCall.sendDtmf(c);
    }

    @Override
    public void onUpdateDuration(int duration) {
        mTvDuration.setText(ru.beldavo.rtuprototype.common.Utils.durationToString(duration));
    }

    /**
     * View animations do not change visibility by themselves, so onAnimationEnd sets the layout
     * invisible when the fade finishes.
     */
    public void hide() {
        mBaseLayout.startAnimation(mFideOutAnimation);
    }

    /**
     * Shows the bar at once with no animation; if a fade-out is still running, its end will hide
     * the bar again.
     */
    public void show() {
        mBaseLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true only when an open dialpad was just closed, so the caller can treat the back
     * press as handled.
     */
    public boolean onBackPressed() {
        return hideDialpad();
    }

    private boolean hideDialpad() {
        if (mDialpadBaseLayout.getVisibility() != View.GONE) {
            mDialpadBaseLayout.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    private void showDialpad() {
        mDialpadBaseLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Goes through callOnClick, so the normal onClick path runs: the call is toggled, icons are
     * redrawn and the listener is told.
     */
    public void pressPause() {
        mIbPause.callOnClick();
    }

    public void pressMute() {
        mIbMute.callOnClick();
    }

    /**
     * Enables or disables all five call buttons at once, overriding what initControlsForState set
     * up.
     */
    public void setEnabled(boolean enabled) {
        enableAll(enabled);
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // do nothing
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Checks that the finished animation is this bar's fade-out before hiding the base layout.
        if (animation == mFideOutAnimation) {
            mBaseLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // do nothing
    }

    /**
     * Stops the quality polling started in the constructor so it stops calling back into this
     * component.
     */
    public void onDestroy() {
        mQualityHandler.stop();
    }

    /**
     * Maps a 0–5 quality score to bar levels: (0,2)→1, [2,3]→2, (3,4.5]→3, (4.5,5]→4. Zero,
     * negative values, anything above 5 and NaN all give 0. Example: exactly 3 gives 2, and
     * exactly 4.5 gives 3.
     */
    @Override
    public void onQualityChanged(float quality) {
        if (quality > 0 && quality < 2) {
            mQualityStatus.update(1);
        } else if (quality >= 2 && quality <= 3) {
            mQualityStatus.update(2);
        } else if (quality > 3 && quality <= 4.5f) {
            mQualityStatus.update(3);
        } else if (quality > 4.5f && quality <= 5) {
            mQualityStatus.update(4);
        } else {
            mQualityStatus.update(0);
        }
    }

    /**
     * Set through setListener. It is called with the clicked view after every onClick, including
     * clicks made through pressPause and pressMute.
     */
    public interface EventListener {
        void onControlClicked(View view);
    }
}
