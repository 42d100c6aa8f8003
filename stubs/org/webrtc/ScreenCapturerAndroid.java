// Stand-in for WebRTC (org.webrtc), which can't load on a JVM: the screen-capture device.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid {

    private static ScreenCapturerAndroid capturing;
    private final MediaProjection.Callback callback;
    private String format = "";

    public ScreenCapturerAndroid(Intent permissionData, MediaProjection.Callback callback) {
        this.callback = callback;
    }

    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {}

    public void startCapture(int width, int height, int framerate) {
        changeCaptureFormat(width, height, framerate);
        capturing = this;
    }

    public void changeCaptureFormat(int width, int height, int framerate) {
        format = width + "x" + height + "@" + framerate;
    }

    public void stopCapture() {
        format = "";
        if (capturing == this) capturing = null;
    }

    public void dispose() {
        stopCapture();
    }

    // The system's side: the capture running now (or null) and its format, such as "1280x576@15".
    public static ScreenCapturerAndroid capturing() {
        return capturing;
    }

    public String format() {
        return format;
    }

    // The system ends the projection.
    public void endProjection() {
        stopCapture();
        callback.onStop();
    }
}
