// Stand-in for the Linphone SDK class org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration.
package org.linphone.mediastream.video.capture.hwconf;

/**
 * The device's cameras: one back camera (id 0) and one front camera (id 1).
 */
public class AndroidCameraConfiguration {
    public static AndroidCamera[] retrieveCameras() {
        return new AndroidCamera[] {new AndroidCamera(0, false), new AndroidCamera(1, true)};
    }

    public static class AndroidCamera {
        public final int id;
        public final boolean frontFacing;

        private AndroidCamera(int id, boolean frontFacing) {
            this.id = id;
            this.frontFacing = frontFacing;
        }
    }
}
