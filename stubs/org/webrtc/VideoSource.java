// Stand-in for WebRTC (org.webrtc), which can't load on a JVM.
package org.webrtc;

public class VideoSource {

    private final CapturerObserver capturerObserver = new CapturerObserver() {};

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {}
}
