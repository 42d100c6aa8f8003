// Stand-in for WebRTC (org.webrtc), which can't load on a JVM.
package org.webrtc;

public class MediaStream {

    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
