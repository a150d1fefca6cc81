/*
 * Wraps a WindroseWidget incoming-call control inside a LinearLayout and turns its target triggers
 * into accept-audio, accept-video or decline callbacks on a GlowpadListener. The constructor
 * inflates the layout, attaches it and registers a trigger listener that acts only in onTrigger.
 * showVideoTarget swaps the windrose's target and background resource arrays. While the window is
 * visible, an inner timer calls ping on the windrose once a second, and it stops when the window
 * stops being visible.
 */
package ru.beldavo.rtuprototype.call.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.obvovio.mayakmobile.demo.R;

public class NewGlowpadWidget extends LinearLayout
{
    private WindroseWidget mWindrose;
    private UpdateTimer mUpdateTimer;
    private GlowpadListener mListener;

    public NewGlowpadWidget(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mWindrose = null;
        mUpdateTimer = new UpdateTimer();

        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated without attaching so that addView adds it explicitly. The
        // windrose is then looked up inside this view's hierarchy.
        View root = inflater.inflate(R.layout.windrose, this, false);
        addView(root);

        mWindrose = (WindroseWidget) findViewById(R.id.incomingCallWidget);
        mWindrose.setOnTriggerListener(new WindroseWidget.OnTriggerListener()
        {
            @Override
            public void onGrabbed(View v, int handle)
            {

            }

            @Override
            public void onReleased(View v, int handle)
            {

            }

            @Override
            public void onTrigger(View v, int target)
            {
                // Only target indices 0, 2 and 3 are handled; any other index is ignored.
                // mListener is not null-checked, so setListener must be called before a target can
                // be triggered.
                if (target == 0) { // accept
                    mListener.acceptCallAudio();
                } else if (target == 2) { // decline
                    mListener.declineCall();
                } else if (target == 3) { // accept video
                    mListener.acceptCallVideo();
                }
            }

            @Override
            public void onGrabbedStateChange(View v, int handle)
            {

            }

            @Override
            public void onFinishFinalAnimation()
            {

            }
        });
    }

    public void setListener(GlowpadListener listener)
    {
        this.mListener = listener;
    }

    public void showVideoTarget(boolean videoEnabled)
    {
        if (videoEnabled) {
            // The target array and its background array are always switched as a pair.
            mWindrose.setTargetResources(ru.beldavo.rtuprototype.core.R.array.incoming_call_widget_video_targets);
            mWindrose.setTargetBkgResources(ru.beldavo.rtuprototype.core.R.array.incoming_call_widget_video_targets_bkg);
        } else {
            mWindrose.setTargetResources(ru.beldavo.rtuprototype.core.R.array.incoming_call_widget_audio_targets);
            mWindrose.setTargetBkgResources(ru.beldavo.rtuprototype.core.R.array.incoming_call_widget_audio_targets_bkg);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);

        // Visibility drives the timer, so pinging runs only while the window is shown.
        if (visibility == View.VISIBLE) {
            mUpdateTimer.startTimer();
        } else {
            mUpdateTimer.stopTimer();
        }
    }

    public interface GlowpadListener
    {
        void acceptCallAudio();
        void acceptCallVideo();
        void declineCall();
    }

    class UpdateTimer
    {
        /**
         * Each run pings and reposts only while active. stopTimer clears the flag and removes the
         * pending run, which ends the chain.
         */
        boolean active = false;
        Handler mHandler = new Handler();

        public void startTimer()
        {
            active = true;
            if(mHandler != null) {
                // Each run reschedules itself by calling startTimer again, which gives a
                // one-second period.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (active) {
                            mWindrose.ping();
                        }

                        if(active) {
                            startTimer();
                        }
                    }
                }, 1000);
            }
        }

        public void stopTimer()
        {
            active = false;
            // A null token removes every pending callback and message on this handler, not just
            // the timer's.
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
