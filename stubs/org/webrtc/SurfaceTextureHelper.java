// Stand-in for WebRTC (org.webrtc), which can't load on a JVM.
package org.webrtc;

public class SurfaceTextureHelper {

    public static SurfaceTextureHelper create(String threadName, EglBase.Context context) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {}
}
