/*
 * Connects a call's remote-video and local-preview surfaces to the softphone's core and turns
 * touches on them into call actions. The constructor finds the two SurfaceViews, layers the
 * preview above the remote video, routes touches on each through its own GestureDetector, and
 * builds an AndroidVideoWindowImpl whose callbacks attach or detach each surface on the core as it
 * is created or destroyed. Double tap toggles zoom on the current call, a single tap on the
 * preview cycles cameras, and touch down and up are passed to the listener. The hosting screen
 * must call onPause, onResume and onDestroy so the core lets go of the render window and the GL
 * view pauses and resumes with it.
 */
package ru.beldavo.rtuprototype.call.fragment.component;

import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.obvovio.mayakmobile.demo.R;
import com.obvovio.rtuclient.call.fragment.component.CallComponent;

import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.VideoSize;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;

public class VideoComponent implements CallComponent {
    private VideoCallFragmentListener mListener;
    private final SoftphoneManager mSoftphoneManager;
    private final RtuClientCall mCurrentCall;
    private SurfaceView mVideoView;
    private SurfaceView mCaptureView;
    private final ImageView mIvSwitchCamera;

    /**
     * Owns both surfaces for the core; onPause and onResume also lock on this object while
     * swapping the core's video window, and onDestroy releases it.
     */
    private AndroidVideoWindowImpl mAndroidVideoWindowImpl;

    /**
     * Not set in the constructor, so it starts at 0. The first double tap therefore takes the
     * reset branch of zoom and applies 1, and the next one computes the fitted ratio.
     */
    private float mZoomFactor;

    public VideoComponent(View view, VideoCallFragmentListener listener) {
        mListener = listener;
        mSoftphoneManager = SoftphoneManager.get(view.getContext());

        // The call is read once here, so switchCamera and the call-parameter read in zoom act on
        // the call that was current when this component was built.
        mCurrentCall = mSoftphoneManager.getCallManager().getCurrentCall();
        mVideoView = (SurfaceView) view.findViewById(R.id.videoSurface);
        mCaptureView = (SurfaceView) view.findViewById(R.id.videoCaptureSurface);
        mCaptureView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        mIvSwitchCamera = (ImageView) view.findViewById(R.id.ivSwitchCamera);

        // Done before the window impl takes the surfaces, so the preview is already stacked above
        // the remote video when it first draws.
        fixZOrder(mVideoView, mCaptureView);


        final GestureDetector videoGestureDetector = new GestureDetector(view.getContext(), new GestureListener(false));
        // Only the preview's listener gets true, so a single tap switches cameras only on the
        // preview; both surfaces still report tap, fling and down to the listener.
        final GestureDetector captureGestureDetector = new GestureDetector(view.getContext(), new GestureListener(true));

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                RtuLog.d("controls: dispatch touch on " + v + " for component " + VideoComponent.this.toString());
                return videoGestureDetector.onTouchEvent(event);
            }
        });
        mCaptureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                RtuLog.d("controls: dispatch touch on " + v + " for component " + VideoComponent.this.toString());
                return captureGestureDetector.onTouchEvent(event);
            }
        });

        // Each ready callback hands a surface to the core, and each destroyed callback clears it.
        // This keeps the core from drawing into a surface that no longer exists.
        mAndroidVideoWindowImpl = new AndroidVideoWindowImpl(mVideoView, mCaptureView,
                new AndroidVideoWindowImpl.VideoWindowListener() {

                    @Override
                    public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
                        mSoftphoneManager.getLC().setVideoWindow(vw);
                        // Keeps the field pointing at the surface the impl actually renders to,
                        // which onPause, onResume and zoom use.
                        mVideoView = surface;
                    }

                    @Override
                    public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
                        // The core can already be gone when the surface is torn down, so the
                        // destroy callbacks check for null.
                        LinphoneCore lc = mSoftphoneManager.getLC();
                        if (lc != null) {
                            lc.setVideoWindow(null);
                        }
                    }

                    @Override
                    public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
                        mCaptureView = surface;
                        mSoftphoneManager.getLC().setPreviewWindow(mCaptureView);
                    }

                    @Override
                    public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {
                        LinphoneCore lc = mSoftphoneManager.getLC();
                        if (lc != null) {
                            lc.setPreviewWindow(null);
                        }
                    }
                }
        );
    }


    /**
     * Cycles to the next camera index, wrapping to the first, then refreshes the call and points
     * the preview at the new camera.
     */
    public void switchCamera() {
        try {
            int cameraId = mSoftphoneManager.getLC().getVideoDevice();
            // Example: device 1 with 2 cameras gives (1 + 1) % 2 = 0. With no cameras the modulus
            // is zero, the integer division throws ArithmeticException, and the catch below
            // handles it.
            cameraId = (cameraId + 1) % AndroidCameraConfiguration.retrieveCameras().length;
            mSoftphoneManager.getLC().setVideoDevice(cameraId);
            mCurrentCall.updateCallLight();
            // re-attach the preview window to the newly selected camera
            if (mCaptureView != null) {
                mSoftphoneManager.getLC().setPreviewWindow(mCaptureView);
            }
        } catch (ArithmeticException ae) {
            RtuLog.e("Cannot swtich camera : no camera");
        }
    }

    @Override
    public void onUpdateDuration(int duration) {
        // do nothing
    }

    /**
     * Clears the touch listener and both surface fields, then releases the window impl, so later
     * pause, resume and capture calls that check for null do nothing.
     */
    public void onDestroy() {
        mCaptureView = null;
        if (mVideoView != null) {
            mVideoView.setOnTouchListener(null);
            mVideoView = null;
        }

        if (mAndroidVideoWindowImpl != null) {
            mAndroidVideoWindowImpl.release();
            mAndroidVideoWindowImpl = null;
        }
    }

    /**
     * The core's render window is detached before the GL view pauses, so the core is not drawing
     * while GL is suspended. The cast needs the layout's video surface to be a GLSurfaceView.
     */
    public void onPause() {
        if (mAndroidVideoWindowImpl != null) {
            synchronized (mAndroidVideoWindowImpl) {
                mSoftphoneManager.getLC().setVideoWindow(null);
            }
        }
        if (mVideoView != null) {
            ((GLSurfaceView) mVideoView).onPause();
        }
    }

    /**
     * Reverse order of onPause: GL resumes first, then the core gets the window back, so rendering
     * restarts only on a live GL surface.
     */
    public void onResume() {
        if (mVideoView != null) {
            ((GLSurfaceView) mVideoView).onResume();
        }
        if (mAndroidVideoWindowImpl != null) {
            synchronized (mAndroidVideoWindowImpl) {
                mSoftphoneManager.getLC().setVideoWindow(mAndroidVideoWindowImpl);
            }
        }
    }

    /**
     * Shared by both surfaces; the flag set at construction decides whether a confirmed single tap
     * also switches cameras.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private final boolean mMyVideo;

        public GestureListener(boolean myVideo) {
            this.mMyVideo = myVideo;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            zoom();
            return true;
        }

        /**
         * This fires only after the detector rules out a double tap, so a double tap zooms without
         * also switching cameras.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mMyVideo) {
                switchCamera();
            }
            onVideoTouchUpAction();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            onVideoTouchUpAction();
            return true;
        }

        /**
         * Returning true here makes the touch listener claim the gesture, so the later events
         * reach the detector and taps, double taps and flings can be recognised.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            onVideoTouchDownAction();
            return true;
        }
    }

    /**
     * Preview and switch-camera icon are always shown and hidden together; the visibility check
     * skips redundant updates.
     */
    public void showCapture() {
        if (mCaptureView.getVisibility() != View.VISIBLE) {
            mCaptureView.setVisibility(View.VISIBLE);
            mIvSwitchCamera.setVisibility(View.VISIBLE);
        }
    }

    public void hideCapture() {
        if (mCaptureView.getVisibility() != View.GONE) {
            mCaptureView.setVisibility(View.GONE);
            mIvSwitchCamera.setVisibility(View.GONE);
        }
    }

    /**
     * The remote video stays below the window, and the preview is put on top as a media overlay so
     * it is drawn above the other surface view.
     */
    private void fixZOrder(SurfaceView video, SurfaceView preview) {

        video.setZOrderOnTop(false);
        preview.setZOrderOnTop(true);
        preview.setZOrderMediaOverlay(true);
    }

    private void onVideoTouchUpAction() {
        RtuLog.d("controls: dispatch onVideoTouchUp event to listener " + mListener + " from fragment " + VideoComponent.this.toString());
        if (mListener != null) {
            mListener.onVideoTouchUpAction();
        }
    }

    private void onVideoTouchDownAction() {
        RtuLog.d("controls: dispatch onVideoTouchDown event to listener " + mListener + " from fragment " + VideoComponent.this.toString());
        if (mListener != null) {
            mListener.onVideoTouchDownAction();
        }
    }


    /**
     * Toggles between 1 and a factor that scales the remote picture to match this view's aspect
     * ratio, zooming around the centre (0.5, 0.5).
     */
    private void zoom() {
        if (mZoomFactor == 1) {
            LinphoneCallParams params = mCurrentCall.getLinphoneCall().getCurrentParamsCopy();

            VideoSize remoteSize = params.getReceivedVideoSize();
            float localRatio = (float) mVideoView.getHeight() / mVideoView.getWidth();
            float remoteRatio = (float) remoteSize.height / remoteSize.width;
            // Example: a 1080x1920 view gives 1920/1080 ≈ 1.78; a 640x480 remote frame gives
            // 480/640 = 0.75; the factor is 1.78 / 0.75 ≈ 2.37.
            mZoomFactor = localRatio / remoteRatio;
        } else {
            resetZoom();
        }
        // The call is fetched again from the call manager here, unlike the call-parameter read
        // above, which uses the stored field.
        mSoftphoneManager.getCallManager().getCurrentCall().zoomVideo(mZoomFactor, 0.5f, 0.5f);
    }

    private void resetZoom() {
        mZoomFactor = 1;
    }
}
