// Stand-in for the Linphone SDK class org.linphone.mediastream.video.AndroidVideoWindowImpl.
package org.linphone.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Ties the remote video and the camera preview views to the core. Nothing is drawn: it only tells
 * the listener when each view's surface appears and goes away.
 */
public class AndroidVideoWindowImpl {
    public interface VideoWindowListener {
        void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);
        void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);
        void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);
        void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
    }

    private final SurfaceView mRendering;
    private final SurfaceView mPreview;
    private final SurfaceHolder.Callback mRenderingCallback;
    private final SurfaceHolder.Callback mPreviewCallback;

    public AndroidVideoWindowImpl(SurfaceView rendering, SurfaceView preview, final VideoWindowListener listener) {
        mRendering = rendering;
        mPreview = preview;
        mRenderingCallback = new Callback(listener, rendering, true);
        mPreviewCallback = new Callback(listener, preview, false);
        rendering.getHolder().addCallback(mRenderingCallback);
        preview.getHolder().addCallback(mPreviewCallback);
    }

    public void release() {
        mRendering.getHolder().removeCallback(mRenderingCallback);
        mPreview.getHolder().removeCallback(mPreviewCallback);
    }

    private class Callback implements SurfaceHolder.Callback {
        private final VideoWindowListener mListener;
        private final SurfaceView mView;
        private final boolean mIsRendering;

        Callback(VideoWindowListener listener, SurfaceView view, boolean isRendering) {
            mListener = listener;
            mView = view;
            mIsRendering = isRendering;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mIsRendering) {
                mListener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, mView);
            } else {
                mListener.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, mView);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mIsRendering) {
                mListener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
            } else {
                mListener.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
            }
        }
    }
}
