/*
 * Manages a single android.hardware.Camera used as a video preview on a SurfaceView, and passes
 * the chosen camera index to the softphone core as its video device. setSurfaceHolder installs
 * surface callbacks that reopen the camera when the surface is changed or recreated and release it
 * when destroyed. setupVideoPreview releases any open camera before opening the requested one, and
 * switchVideoPreviewCamera steps to the next index, which wraps modulo the camera count.
 */
package ru.beldavo.rtuprototype.core;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import ru.beldavo.rtuprototype.common.RtuLog;

public class CameraManager {

	private SoftphoneManager mSoftphoneManager;
	private Camera mCamera;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * -1 until a preview starts; with -1 the setup opens camera 1 when more than one camera
	 * exists, else camera 0.
	 */
	private int mCurrentCameraId;
	private float mPreviewAspect;
	private int mSurfaceWidth;
	private int mSurfaceHeight;

	public CameraManager(SoftphoneManager softphoneManager) {
		mSoftphoneManager = softphoneManager;
		mCamera = null;
		mSurfaceHolder = null;
		mCurrentCameraId = -1;
		mPreviewAspect = 1.0f;
		mSurfaceWidth = 0;
		mSurfaceHeight = 0;
	}

	public int getCurrentCameraId() {
		return mCurrentCameraId;
	}

	public void setSurfaceHolder(SurfaceView surface, final SurfaceHolder.Callback callback) {
		mSurfaceHolder = surface.getHolder();

		if (mSurfaceHolder != null) {
			mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
				// The first surfaceCreated is skipped because surfaceChanged always follows and
				// sets up the preview; a later creation means the surface was recreated, so the
				// camera is reopened.
				private boolean mSurfaceInitialized = false;

				public void surfaceDestroyed(SurfaceHolder holder) {
					mSurfaceWidth = 0;
					mSurfaceHeight = 0;
					releaseVideoPreview();
					if (callback != null) {
						callback.surfaceDestroyed(holder);
					}
				}

				public void surfaceCreated(SurfaceHolder holder) {
					if (mSurfaceInitialized) {
						setupVideoPreview(mCurrentCameraId);
					} else {
						mSurfaceInitialized = true;
					}
					if (callback != null) {
						callback.surfaceCreated(holder);
					}
				}

				public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
					mSurfaceWidth = w;
					mSurfaceHeight = h;
					setupVideoPreview(mCurrentCameraId);
					if (callback != null) {
						callback.surfaceChanged(holder, format, w, h);
					}
				}
			});
			// If a camera is already open, restart its preview on the new holder.
			if (mCamera != null) {
				setupVideoPreview(mCurrentCameraId);
			}
		}
	}

	private boolean internalSetupVideoPreview(int cameraId) {
		boolean result = false;

		try {
			// Opens only when no camera is held; setupVideoPreview releases first, so this holds
			// on that path.
			if (mCamera == null) {
				if (cameraId < 0) {
					if (Camera.getNumberOfCameras() > 1) {
						cameraId = 1;
					} else {
						cameraId = 0;
					}
				} else if (cameraId > Camera.getNumberOfCameras() - 1) {
					// Wraps an index past the end, e.g. with 2 cameras index 2 becomes 0 and index
					// 3 becomes 1.
					cameraId %= Camera.getNumberOfCameras();
				}

				mCamera = Camera.open(cameraId);

				Camera.Parameters parameters = mCamera.getParameters();
				Camera.Size size = parameters.getPreviewSize();
				mPreviewAspect = (float) size.width / (float) size.height;
				RtuLog.d("CameraManager: old preview size=[" + size.width + ", " + size.height + "]");
				if (mSurfaceWidth > 0 && mSurfaceHeight > 0) {
					// Keeps the camera's aspect and matches the surface height, e.g. default
					// 640x480 (aspect 1.333) on a 720-pixel-high surface asks for 540x720. If the
					// camera rejects it, the error is logged and the default size stays.
					parameters.setPreviewSize((int) ((float) mSurfaceHeight / mPreviewAspect), mSurfaceHeight);
					try {
						mCamera.setParameters(parameters);
						RtuLog.d("CameraManager: new preview size=[" + (int) ((float) mSurfaceHeight / mPreviewAspect) + ", " + mSurfaceHeight + "]");
					} catch (RuntimeException e) {
						RtuLog.e("Can't set preview size", e);
					}
				}
				// A fixed 90-degree rotation is applied whatever camera was opened.
				mCamera.setDisplayOrientation(90);

				try {
					mCamera.setPreviewDisplay(mSurfaceHolder);
				} catch (IOException ioe) {
					RtuLog.e("Can't set preview display", ioe);
					// Returns false with the camera still open; the next releaseVideoPreview
					// closes it.
					return result;
				}

				try {
					mCamera.startPreview();
				} catch (Exception e) {
					RtuLog.e("Can't start preview display", e);
					return result;
				}

				// The id is recorded only after the preview has started, so a failed open keeps
				// the previous id.
				mCurrentCameraId = cameraId;

				if (mSoftphoneManager.getLC() != null) {
					int oldCamera = mSoftphoneManager.getLC().getVideoDevice();
					mSoftphoneManager.getLC().setVideoDevice(mCurrentCameraId);
					// Switches the core's video device and updates the current call so it uses the
					// new camera.
					mSoftphoneManager.getCallManager().getCurrentCall().updateCallLight();

					RtuLog.d("CameraManager: change video device #" + oldCamera + " -> #" + mCurrentCameraId);
				}

				result = true;
			}
		} catch (Exception e) {
			RtuLog.e("Can't init camera", e);
		}
		return result;
	}

	public boolean setupVideoPreview(int cameraId) {
		// Without a holder nothing is opened and true is returned.
		boolean result = true;
		if (mSurfaceHolder != null) {
			releaseVideoPreview();               // close prev camera instance
			result = internalSetupVideoPreview(cameraId);
		}
		return result;
	}

	public boolean switchVideoPreviewCamera() {
		return setupVideoPreview(mCurrentCameraId + 1);
	}

	public void releaseVideoPreview() {
		if (mCamera != null) {
			// Stop and release errors are ignored; clearing mCamera in finally lets the next setup
			// open a camera even if release failed.
			try {
				mCamera.stopPreview();
			} catch (Exception ignore) {
			}
			try {
				mCamera.release();
			} catch (Exception ignore) {
			} finally {
				mCamera = null;
			}
		}
	}

}
