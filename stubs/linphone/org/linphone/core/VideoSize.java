// Stand-in for the Linphone SDK class org.linphone.core.VideoSize.
package org.linphone.core;

public class VideoSize {
    public int width;
    public int height;

    VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
