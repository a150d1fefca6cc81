/*
 * Shows the screen for a connected video call. It builds video and info components on the layout
 * from init and listens to clicks on the controls. HidePanelsTimer hides the control panels 3000
 * ms after creation, after the last release of a touch on the video, or after a control click. A
 * touch going down shows the panels and holds them. Pause and resume are passed to the video
 * component, and a control click shows or hides the local capture view depending on whether the
 * call's camera is enabled.
 */
package ru.beldavo.rtuprototype.call.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvovio.mayakmobile.demo.R;

import ru.beldavo.rtuprototype.call.fragment.component.ControlsComponent;
import ru.beldavo.rtuprototype.call.fragment.component.VideoCallFragmentListener;
import ru.beldavo.rtuprototype.call.fragment.component.VideoComponent;
import ru.beldavo.rtuprototype.call.fragment.component.VideoInfoComponent;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;

public class VideoCallFragment extends BaseOngoingCallFragment 
    implements VideoCallFragmentListener, ControlsComponent.EventListener {

	private VideoComponent mVideoFragment;
    private VideoInfoComponent mVideoInfoComponent;
    private HidePanelsTimer mHidePanelsTimer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = init(inflater, R.layout.call_video_fragment, container);
        RtuLog.d("dbgcalls", "VideoCallFragment.onCreateView: state = " + getState().toString());

        mVideoFragment = new VideoComponent(view, this);
        
        mVideoInfoComponent = new VideoInfoComponent(view, getDuration());

        getControlsComponent().setListener(this);
        
        RtuLog.d("controls: component " + this.toString() + " uses video fragment " + mVideoFragment + " with controls " + getControlsComponent());
        
        mHidePanelsTimer = new HidePanelsTimer();
        // The panels start visible and hide unless the user touches the video or a control within
        // the delay.
        mHidePanelsTimer.startTimer();
        
        return view;
	}
	
	
	// VideoCallFragmentListener
	
	@Override
	public void onVideoTouchUpAction() {
		showPanels();
		// Releasing the touch restarts the countdown, so the panels hide 3000 ms after the finger
		// lifts.
		mHidePanelsTimer.startTimer();
	}
	
	@Override
	public void onVideoTouchDownAction() {
		showPanels();
		// While the finger is down there is no pending hide, so the panels stay visible.
		mHidePanelsTimer.stopTimer();
	}
	

	// BaseOngoingFragment Callbacks 
	
	@Override
    public void onUpdateDuration(int duration) {
        super.onUpdateDuration(duration);
        if (mVideoInfoComponent != null)
            mVideoInfoComponent.onUpdateDuration(duration);
    }

	// Fragment life-cycle callbacks
	
	@Override
	public void onDetach() {
		// The components are torn down here, in onDetach, and not in onDestroyView. Stopping the
		// timer keeps the delayed hide from running after detach.
		mVideoFragment.onDestroy();
		mHidePanelsTimer.stopTimer();
		mVideoInfoComponent.onDestroy();
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
		mVideoFragment.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mVideoFragment.onResume();
	}

	// Implementation
	
	private void hidePanels() {
		getControlsComponent().hide();
	}
	
	private void showPanels() {
		getControlsComponent().show();
        RtuLog.d("controls: show controls " + getControlsComponent() + " for component " + this.toString());
	}

	class HidePanelsTimer {
		/**
		 * A Handler with no Looper argument binds to the looper of the thread that creates it;
		 * here that is the thread running onCreateView.
		 */
		Handler mHandler = new Handler();
		Runnable mTask = new Runnable() {
			@Override
			public void run() {
				hidePanels();
			}
		};
		
		private static final int TIMER_DELAY_MS = 3000;
		
		public HidePanelsTimer() {
		}
		
		public void startTimer() {
			if (mHandler != null) {
				// Removing the task first keeps at most one hide pending, so each start pushes the
				// deadline out. For example, a start at 2 s moves a hide due at 3 s to 5 s.
				mHandler.removeCallbacks(mTask);
				mHandler.postDelayed(mTask, TIMER_DELAY_MS);
			}
		}
		
		public void stopTimer() {
			mHandler.removeCallbacks(mTask);
		}
	}
    @Override
    public void onNewEvent(int eventType, Intent data) {
    	
    	RtuLog.d("controls: video call fragment received event " + eventType + " with data " + data);
    	
        // The base class handles GSM events first, then the reconnect indicator is updated here.
        super.onNewEvent(eventType, data);

        // Events that arrive while the fragment is not added or has no view are ignored.
        if (isAdded() && mVideoInfoComponent != null)
        {
            // 1080 / 1081: connection lost / restored
            if (eventType == Constants.EVENT_CALL_LOST_CONNECTION)
            {
                mVideoInfoComponent.showReconnect();
            }
            else if (eventType == Constants.EVENT_CALL_STREAMS_RUNNING)
            {
                mVideoInfoComponent.hideReconnect();
            }
        }
    }
    
    @Override
    public void onControlClicked(View controlView) {
    	mHidePanelsTimer.startTimer();
    	// The camera state is read from the underlying call object after the click, so the capture
    	// view follows whatever the control just changed.
    	if (getCurrentCall().getLinphoneCall().cameraEnabled()) {
    		mVideoFragment.showCapture();
    	} else {
    		mVideoFragment.hideCapture();
    	}
    }
}
