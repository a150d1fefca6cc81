/*
 * Shows the screen for an outgoing video call. It hands its capture surface and itself to the call
 * manager for the local camera preview, which starts on resume and stops on pause. The
 * switch-camera button asks the call manager to change camera. When the surface reports new
 * dimensions, surfaceChanged resizes the surface view to match.
 */
package ru.beldavo.rtuprototype.call.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obvovio.mayakmobile.demo.R;

import ru.beldavo.rtuprototype.call.fragment.component.ControlsComponent;
import ru.beldavo.rtuprototype.call.fragment.component.OutgoingVideoInfoComponent;
import ru.beldavo.rtuprototype.core.CallManager;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

public class OutgoingVideoCallFragment extends CallFragment 
implements View.OnClickListener, SurfaceHolder.Callback {

	private SurfaceView mCaptureSurface;
	private ImageView mIvSwitchCamera;
	private SoftphoneManager mSoftphoneManager;
	
	public OutgoingVideoCallFragment() {}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
		View view = inflater.inflate(R.layout.call_outgoing_video_fragment, container, false);

		mCaptureSurface = (SurfaceView) view.findViewById(R.id.videoCaptureSurface);
		mIvSwitchCamera = (ImageView) view.findViewById(R.id.ivSwitchCamera);        
		mIvSwitchCamera.setOnClickListener(this);
		
		mSoftphoneManager  = SoftphoneManager.get(inflater.getContext());
		
		CallManager cm = mSoftphoneManager.getCallManager();
		
		cm.setVideoPreviewForOutgoing(mCaptureSurface, this);
		
		// Neither component is stored in a field, and nothing here calls them again after
		// construction.
		new OutgoingVideoInfoComponent(view);
		
        new ControlsComponent(view, getState());
		
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mCaptureSurface = null;
		mIvSwitchCamera = null;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}


	@Override
	public void onPause() {
		super.onPause();
		// mSoftphoneManager is set in onCreateView, so onPause and onResume assume the view has
		// been created.
		CallManager cm = mSoftphoneManager.getCallManager();
		cm.stopVideoPreviewForOutgoing();
	}

	@Override
	public void onResume() {
		super.onResume();
		CallManager cm = mSoftphoneManager.getCallManager();
		cm.startVideoPreviewForOutgoing();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.ivSwitchCamera) {
			changeCameraId();
		}
	}

	private void changeCameraId() {
		CallManager cm = mSoftphoneManager.getCallManager();
		cm.switchVideoPreviewCamera();
	}
	
	// SurfaceHolder.Callback
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {	
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// The field is null once the view is destroyed, so surface changes that arrive after that
		// are ignored.
		if (mCaptureSurface != null) {
			ViewGroup.LayoutParams lp = mCaptureSurface.getLayoutParams();
			// For example, if the surface reports 640 by 480, the view's layout params become 640
			// wide and 480 tall.
			lp.height = height;
			lp.width = width;
			mCaptureSurface.setLayoutParams(lp);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
