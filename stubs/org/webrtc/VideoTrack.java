// Stand-in for WebRTC (org.webrtc), which can't load on a JVM.
package org.webrtc;

public class VideoTrack {

    private final String id;

    VideoTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
